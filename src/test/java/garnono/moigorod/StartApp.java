package garnono.moigorod;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;

import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.adapter.CamListRecyclerAdapter;
import garnono.moigorod.fragments.CamListRecycler;
import garnono.moigorod.pojo.CamDetails;

/**
 * Starts the app the way its host does, against the stand-in server, and prints what the first
 * screen shows. Not part of the test run: README's start command runs it alone.
 */
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        MainActivity main = launch(null);
        RecyclerView list = page(main, CamListRecycler.class).getView().findViewById(R.id.gridview);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        System.out.println(((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        for (CamDetails cam : ((CamListRecyclerAdapter) list.getAdapter()).getAllCams()) {
            System.out.println("  " + cam.getTitle());
        }
    }
}

/*
 * Robolectric tests that drive the home cameras tab (page 1): loading page by page under address
 * headers, searching by title or address, answering a 403 or a late error, and showing the
 * not-signed-in panel. CameraUtils.limit is a static page size that several tests lower to 3 so
 * that paging shows. restoreLimit resets it to 20 after each test. openHomeTab fills main, home
 * and list, which rows() and click() then read. rows() renders every adapter position into text,
 * so assertions cover rows that are off screen too.
 */
package garnono.moigorod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import garnono.moigorod.activity.HomeCam;
import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.adapter.HomeCamAdapterRecycler;
import garnono.moigorod.fragments.HomeCamListRecycler;
import garnono.moigorod.pojo.HomeCamDetails;
import garnono.moigorod.tools.CameraUtils;

public class HomeListTest extends AppTest {
    private MainActivity main;
    private View home;
    private RecyclerView list;

    @After
    public void restoreLimit() {
        // Resets the static page size that several tests lower to 3.
        CameraUtils.limit = 20;
    }

    /** Waits for the profile too: its sign-in check re-runs the lists' onAuth, which redraws the lists or loads them again. */
    private void openHomeTab() throws Exception {
        main = launch(null);
        // Waiting for the nickname keeps the profile's later check from reloading the list under
        // the test.
        waitUntil(() -> {
            TextView nick = main.findViewById(R.id.nickname);
            return nick != null && "Демо".contentEquals(nick.getText());
        });
        main.getViewPager().setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        home = page(main, HomeCamListRecycler.class).getView();
        list = home.findViewById(R.id.gridview);
    }

    /** The rows as the screen shows them: "# address" for a header, "title | description" for a camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<String> rows() {
        // The raw type allows creating holders of either view type, header or camera.
        RecyclerView.Adapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            // Creating and binding a new holder for each position reads the text without needing
            // the row to be on screen.
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            TextView address = h.itemView.findViewById(R.id.address);
            // Only header rows have an address view. Camera rows are turned into "title |
            // description".
            out.add(address != null ? "# " + address.getText() : text(h.itemView, R.id.title) + " | " + text(h.itemView, R.id.description));
        }
        return out;
    }

    /**
     * Checks that cameras sit under their address, that there are the given numbers of headers and
     * cameras, and that no row repeats.
     */
    private static void assertGrouped(List<String> rows, int headers, int cams) {
        String header = null;
        for (String row : rows) {
            // The header's address is uppercased to match camera descriptions: "# пр. Мира, 12"
            // gives the prefix "ПР. МИРА, 12", which starts "ПР. МИРА, 12, КАМЕРА 2".
            if (row.startsWith("# ")) header = row.substring(2).toUpperCase();
            else assertTrue(row + " under " + header, header != null && row.split(" \\| ")[1].startsWith(header));
        }
        assertEquals(rows.toString(), headers, rows.stream().filter(r -> r.startsWith("# ")).count());
        // A set the size of the whole list means no header or camera row is repeated.
        assertEquals(rows.toString(), headers + cams, new HashSet<>(rows).size());
        assertEquals(headers + cams, rows.size());
    }

    private Intent click(String row) throws Exception {
        // indexOf returns -1 when the row text is absent, and the wait below would then never
        // succeed.
        int pos = rows().indexOf(row);
        list.scrollToPosition(pos);
        waitUntil(() -> list.findViewHolderForAdapterPosition(pos) != null);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertHomeCam(Intent intent, String id, String title, String house) {
        assertEquals(HomeCam.class.getName(), intent.getComponent().getClassName());
        // Each home camera opens with its id, title and house id, and with the extras x and y set
        // to 16 and 9.
        assertEquals(List.of(id, title, house, "16", "9"), List.of(intent.getStringExtra("id"), intent.getStringExtra("title"),
                intent.getStringExtra("house_id"), intent.getStringExtra("x"), intent.getStringExtra("y")));
    }

    @Test
    public void signedInHomeListLoadsPageByPageUnderAddressHeadersAndOpensHomeCam() throws Exception {
        signIn();
        openHomeTab();
        // With the default limit, 8 cameras under 3 addresses give 11 rows.
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        CameraUtils.limit = 3;
        List<Integer> counts = new ArrayList<>();
        // Records the item count at each full data change, so each loaded page leaves one entry.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                counts.add(list.getAdapter().getItemCount());
            }
        });
        main.sendBroadcast(new Intent("refreshAllList"));
        waitUntil(() -> {
            list.scrollBy(0, 1000);
            // Requiring a 4 keeps the earlier count of 11 from ending the wait before the reload
            // has run.
            return counts.contains(4) && list.getAdapter().getItemCount() == 11;
        });
        // With 3 cameras a page: 3 under 1 header gives 4, 6 under 2 gives 8, and all 8 under 3
        // give 11.
        assertEquals(List.of(4, 8, 11), counts);
        assertGrouped(rows(), 3, 8);
        // Clicks go by the row text, so they do not depend on where the row ends up.
        assertHomeCam(click("Двор 2 | ПР. МИРА, 12, КАМЕРА 2"), "205", "Двор 2", "2");
        assertHomeCam(click("Парковка 3 | УЛ. САДОВАЯ, 5, КАМЕРА 3"), "203", "Парковка 3", "1");
    }

    @Test
    public void homeListAnswered403ShowsNotSignedInPanelWhoseLinkOpensProfileTab() throws Exception {
        signIn();
        openHomeTab();
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        // Logs the session out on the server, so the refresh below is answered 403.
        new URL("http://portal.example/api/logout").openStream().close();
        main.sendBroadcast(new Intent("refreshAllList"));
        View notAuth = home.findViewById(R.id.notAuth), link = home.findViewById(R.id.authText);
        waitUntil(() -> notAuth.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        link.performClick();
        assertEquals(3, main.getViewPager().getCurrentItem());
    }

    @Test
    public void homeListGroupsUnderAddressHeadersAndSearchesByTitleOrAddress() throws Exception {
        signIn();
        openHomeTab();
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        assertGrouped(rows(), 3, 8);
        SearchView search = (SearchView) MenuItemCompat.getActionView(main.getToolbar().getMenu().findItem(R.id.menu_search));
        search.setIconified(false);
        // Address matching ignores case: "мира" keeps one header and its 3 cameras, 4 rows.
        search.setQuery("мира", false);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(List.of("# пр. Мира, 12", "Подъезд 1 | ПР. МИРА, 12, КАМЕРА 1", "Двор 2 | ПР. МИРА, 12, КАМЕРА 2",
                "Парковка 3 | ПР. МИРА, 12, КАМЕРА 3"), rows());
        search.setQuery("Двор", false);
        // "Двор" matches one title at each of the 3 addresses, so 3 headers and 3 cameras.
        waitUntil(() -> list.getAdapter().getItemCount() == 6);
        assertGrouped(rows(), 3, 3);
        for (String row : rows()) assertTrue(row, row.startsWith("# ") || row.startsWith("Двор 2 | "));
        search.findViewById(R.id.search_close_btn).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        View empty = home.findViewById(R.id.emptyList);
        search.setIconified(false);
        search.setQuery("Кухня", false);
        // A query with no match shows emptyList and hides the list, and a matching query brings
        // the list back.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        search.setQuery("Двор", false);
        waitUntil(() -> list.getAdapter().getItemCount() == 6 && list.getVisibility() == View.VISIBLE);
    }

    /** Searching stops paging, so the second page comes in here as a request made before the search would bring it. */
    @Test
    public void pageLoadedDuringSearchKeepsTheRowsInOrderWhenSearchCloses() throws Exception {
        signIn();
        openHomeTab();
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        SearchView search = (SearchView) MenuItemCompat.getActionView(main.getToolbar().getMenu().findItem(R.id.menu_search));
        search.setIconified(false);
        CameraUtils.limit = 3;
        // The refresh reloads with 3 cameras a page, so the first page is 1 header and 3 rows.
        main.sendBroadcast(new Intent("refreshAllList"));
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        List<String> firstPage = rows();
        search.setQuery("Подъезд", false);
        // "Подъезд" leaves one camera and its header.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // Fetches the second page (limit 3, offset 3) directly and passes it to addNewCams as a
        // paging answer would, while the filter is active.
        String page = new String(new URL("http://cams.example/api/camera/home?limit=3&offset=3").openStream().readAllBytes(), "UTF-8");
        ((HomeCamAdapterRecycler) list.getAdapter()).addNewCams(false, new Gson().fromJson(page, new TypeToken<ArrayList<HomeCamDetails>>() { }.getType()));
        search.findViewById(R.id.search_close_btn).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 8);
        // After closing, the first page's rows must come first and unchanged, with the second page
        // after them.
        assertEquals(firstPage, rows().subList(0, 4));
    }

    @Test
    public void pagingGoesOnAfterASearchLeftOpenClosesWithTheTabsMenu() throws Exception {
        signIn();
        openHomeTab();
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        SearchView search = (SearchView) MenuItemCompat.getActionView(main.getToolbar().getMenu().findItem(R.id.menu_search));
        CameraUtils.limit = 3;
        main.sendBroadcast(new Intent("refreshAllList"));
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        search.setIconified(false);
        // Going to tab 0 and back closes the search left open with the tab's menu.
        for (int tab : new int[]{0, 1}) {
            main.getViewPager().setCurrentItem(tab);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitUntil(() -> {
            // Scrolling to the end must keep loading pages until all 11 rows are there.
            list.scrollBy(0, 1000);
            return list.getAdapter().getItemCount() == 11;
        });
    }

    @Test
    public void errorAnsweredAfterTheScreenClosedIsTakenWithoutCrashing() throws Exception {
        signIn();
        openHomeTab();
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        // Passes the camera list request path and the tab's refresh method. The error answer then
        // has to show its message on the tab.
        closeBeforeErrorAnswer("/api/camera/home", page(main, HomeCamListRecycler.class)::RefreshGetRequest);
        waitUntil(() -> "Камера не найдена".equals(text(home, R.id.errorMessage)));
    }

    @Test
    public void turningTheScreenLeavesOneRefreshReceiver() throws Exception {
        // After a rotation exactly one refresh receiver of this fragment must remain registered.
        assertEquals(1, receiversAfterTurning(HomeCamListRecycler.class));
    }

    @Test
    public void notSignedInPanelStaysWhenTheConnectionSnackbarsRetryRuns() throws Exception {
        // Launched without signIn, so the tab ends on the not-signed-in panel.
        main = launch(null);
        main.getViewPager().setCurrentItem(1);
        View notAuth = page(main, HomeCamListRecycler.class).getView().findViewById(R.id.notAuth);
        waitUntil(() -> notAuth.getVisibility() == View.VISIBLE);
        main.showSnackInternetError();
        waitUntil(() -> snackbars(main.getWindow().getDecorView()).contains("Нет подключения к сети"));
        // The snackbar's retry action must not replace the panel with the list.
        main.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        assertEquals(View.VISIBLE, notAuth.getVisibility());
    }
}

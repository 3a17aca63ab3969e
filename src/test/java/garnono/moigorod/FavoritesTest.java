/*
 * Robolectric tests that drive the favourites tab of the main screen: loading it signed in or out,
 * searching, removing, dragging to reorder, opening camera screens and starting the sort tutorial.
 * openFavouritesTab fills the main, favourites and list fields, and every other helper reads them,
 * so it has to run first in each test. shown() reads the ids in the order the adapter currently
 * holds them. favourites() reads the order the server has saved. Most tests compare the two after
 * an action on the screen.
 */
package garnono.moigorod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import garnono.moigorod.activity.HomeCam;
import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.activity.PublicCam;
import garnono.moigorod.activity.SortTutorial;
import garnono.moigorod.adapter.FavoriteAdapterRecycler;
import garnono.moigorod.fragments.FavoritesListRecycler;
import garnono.moigorod.pojo.FavoriteDetails;
import garnono.moigorod.views.helper.SimpleItemTouchHelperCallback;

public class FavoritesTest extends AppTest {
    /**
     * Shadow of the running application, used to read the activities the screen starts and the
     * latest popup window.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private MainActivity main;
    private View favourites;
    private RecyclerView list;

    /** Starts the app, waits for the profile (signed in) and its favourites list, then opens the favourites tab. */
    private void openFavouritesTab(boolean signedIn) throws Exception {
        // The fragment view and its RecyclerView are captured once here and reused by adapter(),
        // holder(), remove() and drag().
        main = launch(null);
        favourites = page(main, FavoritesListRecycler.class).getView();
        list = favourites.findViewById(R.id.gridview);
        // When signed in, the profile's sign-in check can redraw the list, so the method waits for
        // the nickname and a non-empty list before any test makes assertions.
        if (signedIn) {
            waitUntil(() -> {
                TextView nick = main.findViewById(R.id.nickname);
                return nick != null && "Демо".contentEquals(nick.getText()) && !shown().isEmpty();
            });
        }
        // Tab 2 is the favourites page.
        showTab(2);
    }

    private void showTab(int tab) {
        main.getViewPager().setCurrentItem(tab);
        // Idling the main looper runs the page-change callbacks before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FavoriteAdapterRecycler adapter() {
        return (FavoriteAdapterRecycler) list.getAdapter();
    }

    /**
     * Keeps the list's order, so tests can compare orders as well as contents.
     */
    private static List<String> ids(List<FavoriteDetails> favourites) {
        List<String> ids = new ArrayList<>();
        for (FavoriteDetails f : favourites) ids.add(f.getId());
        return ids;
    }

    /**
     * While a search is open this is the filtered list, as searchTab's wait shows.
     */
    private List<String> shown() {
        return ids(adapter().getAllCams());
    }

    private static List<FavoriteDetails> standIn() throws Exception {
        // Fetches the server's current favourites JSON over a plain URL connection.
        String json = new String(new URL("http://service.example/api/favorit").openStream().readAllBytes(), "UTF-8");
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // FavoriteDetails objects and not maps.
        return new Gson().fromJson(json, new TypeToken<ArrayList<FavoriteDetails>>() { }.getType());
    }

    private RecyclerView.ViewHolder holder(int pos) throws Exception {
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the row is
        // scrolled in and the layout is awaited first.
        list.scrollToPosition(pos);
        waitUntil(() -> list.findViewHolderForAdapterPosition(pos) != null);
        return list.findViewHolderForAdapterPosition(pos);
    }

    private Intent click(int pos) throws Exception {
        // Clearing first means the returned intent comes from this click only, or is null if the
        // click started nothing.
        app.clearNextStartedActivities();
        holder(pos).itemView.performClick();
        return app.getNextStartedActivity();
    }

    /** Overflow → "Удалить из избранного" → the confirm dialog's button. */
    private void remove(int pos, int button) throws Exception {
        holder(pos).itemView.findViewById(R.id.overflow).performClick();
        ListView items = (ListView) app.getLatestPopupWindow().getContentView();
        // Guards the index: the removal entry must be the popup's first item before it is clicked.
        assertEquals("Удалить из избранного", items.getAdapter().getItem(0).toString());
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        // BUTTON_POSITIVE confirms the removal. BUTTON_NEGATIVE cancels it and leaves both lists
        // unchanged, as the removal test checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** Moves a row onto another as a long-press drag does: the touch helper's callback, then its release. */
    private void drag(int from, int to) throws Exception {
        // A fresh callback over the live adapter goes through the same select, move and release
        // steps as ItemTouchHelper. After this the shown order has already changed, while the
        // server order is awaited.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter());
        RecyclerView.ViewHolder source = holder(from), target = holder(to);
        callback.onSelectedChanged(source, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(list, source, target);
        callback.clearView(list, source);
    }

    /** Opens the favourites tab signed in, searches for the query and waits for the favourites found. */
    private SearchView searchTab(String query, String... found) throws Exception {
        openFavouritesTab(true);
        SearchView search = (SearchView) MenuItemCompat.getActionView(main.getToolbar().getMenu().findItem(R.id.menu_search));
        // setIconified(false) expands the field. Passing false to setQuery changes only the text,
        // so the filter runs without a submit.
        search.setIconified(false);
        search.setQuery(query, false);
        // found becomes the expected id list. With no ids, the wait is for an empty list.
        waitUntil(() -> shown().equals(List.of(found)));
        return search;
    }

    @Test
    public void favouritesAddedDuringSearchAreKeptWhenSearchCloses() throws Exception {
        signIn();
        // Signed in, the list holds 102 and 201. "подъезд" matches only 201.
        SearchView search = searchTab("подъезд", "201");
        // Adds 103 on the server, then hands the adapter the third entry of the fetched list
        // (103), as a list update would, while the filter is active.
        post("http://service.example/api/favorit", "stream=103");
        adapter().addNewCams(standIn().subList(2, 3));
        search.findViewById(R.id.search_close_btn).performClick();
        // Closing the search restores the full list with the new favourite appended after the
        // existing ones.
        waitUntil(() -> shown().equals(List.of("102", "201", "103")));
    }

    @Test
    public void favouriteRemovedFromSearchResultStaysGoneWhenSearchCloses() throws Exception {
        signIn();
        SearchView search = searchTab("подъезд", "201");
        // Position 0 of the filtered list is 201, so the server is left with 102 only.
        remove(0, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shown().isEmpty());
        assertEquals(List.of("102"), favourites());
        search.findViewById(R.id.search_close_btn).performClick();
        waitUntil(() -> shown().equals(List.of("102")));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void dragDuringSearchKeepsTheFavouritesLeftOutInPlace() throws Exception {
        signIn();
        post("http://service.example/api/favorit", "stream=103");
        // "о" matches 201 and 103 but not 102, so 102 is hidden during the drag.
        SearchView search = searchTab("о", "201", "103");
        drag(0, 1);
        // Swapping the two visible rows gives 103, 201, and 102 keeps its first place in the saved
        // order.
        waitUntil(() -> favourites().equals(List.of("102", "103", "201")));
        search.findViewById(R.id.search_close_btn).performClick();
        waitUntil(() -> shown().equals(List.of("102", "103", "201")));
    }

    @Test
    public void searchResultOpensCameraScreenWithItsLink() throws Exception {
        signIn();
        searchTab("парк", "102");
        assertEquals("mg102", click(0).getStringExtra("moigorodId"));
    }

    @Test
    public void favouriteOpensPublicCamForCityCameraAndHomeCamForHomeCamera() throws Exception {
        signIn();
        openFavouritesTab(true);
        // 102 is opened as a city camera and 201 as a home camera.
        assertEquals(List.of("102", "201"), shown());
        Intent pub = click(0);
        assertEquals(PublicCam.class.getName(), pub.getComponent().getClassName());
        // PublicCam receives the id, title, moigorodId and view count as string extras.
        assertEquals(List.of("102", "Парк 2", "mg102", "74"), List.of(pub.getStringExtra("id"), pub.getStringExtra("title"),
                pub.getStringExtra("moigorodId"), pub.getStringExtra("views")));
        Intent home = click(1);
        assertEquals(HomeCam.class.getName(), home.getComponent().getClassName());
        // HomeCam receives the house id instead of a view count.
        assertEquals(List.of("201", "Подъезд 1", "1"), List.of(home.getStringExtra("id"), home.getStringExtra("title"),
                home.getStringExtra("house_id")));
    }

    @Test
    public void removingFavouriteAsksFirstThenDropsRowAndShowsEmptyTextWhenNoneLeft() throws Exception {
        signIn();
        openFavouritesTab(true);
        View empty = favourites.findViewById(R.id.favoriteEmpty);
        // Cancelling the dialog for row 1 must leave both favourites on the server.
        remove(1, DialogInterface.BUTTON_NEGATIVE);
        // Lets any work started by the cancel run before the server list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("102", "201"), favourites());
        remove(0, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> shown().equals(List.of("201")));
        assertEquals(List.of("201"), favourites());
        // The empty text stays hidden while one favourite is left.
        assertEquals(View.GONE, empty.getVisibility());
        remove(0, DialogInterface.BUTTON_POSITIVE);
        // Removing the last one shows the empty text, and both lists end empty.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(List.of(), shown());
        assertEquals(List.of(), favourites());
    }

    @Test
    public void signedOutFavouritesShowNotSignedInPanelWhoseLinkOpensProfileTab() throws Exception {
        openFavouritesTab(false);
        View link = favourites.findViewById(R.id.authText);
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.notAuth).getVisibility());
        assertEquals(View.VISIBLE, link.getVisibility());
        // Signed out, the list and the empty text are both hidden behind the not-signed-in panel.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, favourites.findViewById(R.id.favoriteEmpty).getVisibility());
        link.performClick();
        // Tab 3 is the profile tab.
        assertEquals(3, main.getViewPager().getCurrentItem());
    }

    @Test
    public void sortTutorialStartsOnceWhenTabShownWithTwoOrMoreFavourites() throws Exception {
        signIn();
        post("http://service.example/api/favorit", "stream=102");
        openFavouritesTab(true);
        // Opening the tab at this point starts no activity.
        assertNull(app.getNextStartedActivity());
        post("http://service.example/api/favorit", "stream=103");
        // The broadcast makes the tab reload from the server, so the second favourite appears
        // without relaunching.
        main.sendBroadcast(new Intent("refreshFavoriteList"));
        waitUntil(() -> shown().size() == 2);
        showTab(0);
        // Coming back to the tab with two favourites starts SortTutorial.
        showTab(2);
        assertEquals(SortTutorial.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        showTab(1);
        showTab(2);
        // A second return starts nothing, so the tutorial is shown once.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void searchFavouritesByTitleOnlyWithEmptyResultText() throws Exception {
        signIn();
        openFavouritesTab(true);
        SearchView search = (SearchView) MenuItemCompat.getActionView(main.getToolbar().getMenu().findItem(R.id.menu_search));
        search.setIconified(false);
        search.setQuery("подъезд", false);
        waitUntil(() -> shown().equals(List.of("201")));
        View empty = favourites.findViewById(R.id.emptyList);
        search.setQuery("Садовая", false);
        // A query that matches no favourite's title shows emptyList and hides the list.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        search.findViewById(R.id.search_close_btn).performClick();
        // Closing the search brings back every favourite and swaps the two views back.
        waitUntil(() -> shown().equals(List.of("102", "201")));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /** A drag goes from one row on screen to another: the screen is tall enough to show all three. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void favouritesSortedByOrderAndDragSendsTheNewOrder() throws Exception {
        signIn();
        post("http://service.example/api/favorit", "stream=103");
        openFavouritesTab(true);
        List<FavoriteDetails> reversed = standIn();
        Collections.reverse(reversed);
        // Adding the list in reverse still shows 102, 201, 103, so the adapter orders rows by
        // their saved order and not by insertion.
        adapter().addItem(reversed);
        assertEquals(List.of("102", "201", "103"), shown());
        // Dragging row 0 to row 2 moves 102 to the end, and the two others shift up.
        drag(0, 2);
        assertEquals(List.of("201", "103", "102"), shown());
        waitUntil(() -> favourites().equals(List.of("201", "103", "102")));
        // Pausing and resuming must keep the dragged order on screen.
        started.pause().resume();
        assertEquals(List.of("201", "103", "102"), shown());
        // Dragging back from 2 to 0 restores and saves the first order.
        drag(2, 0);
        assertEquals(List.of("102", "201", "103"), shown());
        waitUntil(() -> favourites().equals(List.of("102", "201", "103")));
    }

    @Test
    public void turningTheScreenLeavesOneRefreshReceiver() throws Exception {
        // After a rotation exactly one refresh receiver of this fragment must remain registered.
        assertEquals(1, receiversAfterTurning(FavoritesListRecycler.class));
    }
}

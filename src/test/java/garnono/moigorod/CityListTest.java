/*
 * Tests the city camera list shown in MainActivity: paging, pull-to-refresh, the timeout and
 * offline paths, search, and the share and favourite overflow actions. open fills the main, city
 * and list fields, which the helpers row, shown, menu and scrollToEnd then read. The cameras shown
 * are read through reflection from the adapter's titleList, so searches can be checked without
 * scrolling through rows. A hung server is produced by sending SIGSTOP and SIGCONT through the
 * kill command to the server process's pid. Network state is faked through the ConnectivityManager
 * shadow.
 */
package garnono.moigorod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.adapter.CamListRecyclerAdapter;
import garnono.moigorod.fragments.CamListRecycler;
import garnono.moigorod.pojo.CamDetails;

public class CityListTest extends AppTest {
    /**
     * Set by open, or by hand in the offline test, before any helper that reads them is called.
     */
    private MainActivity main;
    private View city;
    private RecyclerView list;

    @Test
    @Config(qualifiers = "land")
    public void cityGridPagesScrollsToTopAndReloadsOnPullWithSpinnerEndDeliveredByHand() throws Exception {
        open();
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // The first page holds ids 101 to 120 without 105, that is 19 cameras; the second page
        // adds 121 to 125, for 24.
        assertEquals(ids(101, 120), shown(CamDetails::getId));
        scrollToEnd();
        waitUntil(() -> shown(CamDetails::getId).size() == 24);
        assertEquals(ids(101, 125), shown(CamDetails::getId));
        // The fab only shows once the list has been scrolled down; clicking it returns to the top
        // and hides it.
        View fab = city.findViewById(R.id.fab);
        waitUntil(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        waitUntil(() -> fab.getVisibility() != View.VISIBLE);
        assertEquals(0, ((GridLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        SwipeRefreshLayout pull = city.findViewById(R.id.pullToRefresh);
        pullDown(pull);
        // A reload goes back to the first page of 19, and the spinner is expected to stop with it.
        waitUntil(() -> shown(CamDetails::getId).size() == 19 && !pull.isRefreshing());
        assertEquals(ids(101, 120), shown(CamDetails::getId));
        // Paging works again after a reload.
        scrollToEnd();
        waitUntil(() -> shown(CamDetails::getId).size() == 24);
        assertEquals(ids(101, 125), shown(CamDetails::getId));
    }

    @Test
    public void viewsCountShortensAboveThousandWithTheDefaultLocaleSeparator() throws Exception {
        open();
        // CheckViewsCount formats with the default locale, so the expected strings below assume
        // '.' as the decimal separator.
        assertEquals("the test JVM's locale: '.' separates decimals", Locale.US, Locale.getDefault());
        assertEquals("12.3K", text(row(0), R.id.views));
        assertEquals("74", text(row(1), R.id.views));
        CamListRecyclerAdapter adapter = (CamListRecyclerAdapter) list.getAdapter();
        // Shortening applies only between 1000 and 1000000: 1000 stays as it is, 1001 becomes
        // "1.0K", 999999 rounds up to "1000.0K", and 1000000 is printed in full again.
        assertEquals("1000", adapter.CheckViewsCount(1000));
        assertEquals("1.0K", adapter.CheckViewsCount(1001));
        assertEquals("1000.0K", adapter.CheckViewsCount(999999));
        assertEquals("1000000", adapter.CheckViewsCount(1000000));
    }

    @Test
    public void hungServerTimesOutIntoErrorPanelAndRetryReloads() throws Exception {
        open();
        String pid = String.valueOf(server.pid());
        // A stopped server never answers, so the refresh request runs into its timeout.
        run("kill", "-STOP", pid);
        try {
            pullDown(city.findViewById(R.id.pullToRefresh));
            waitUntil(() -> city.findViewById(R.id.chkInt).getVisibility() == View.VISIBLE);
        } finally {
            run("kill", "-CONT", pid);
        }
        assertEquals("Превышен интервал ожидания для запроса", text(city, R.id.errorMessage));
        assertEquals(View.GONE, list.getVisibility());
        city.findViewById(R.id.repeat).performClick();
        waitUntil(() -> list.getVisibility() == View.VISIBLE && shown(CamDetails::getId).size() >= 19);
        assertEquals(View.GONE, city.findViewById(R.id.chkInt).getVisibility());
        assertEquals(ids(101, 120), shown(CamDetails::getId));
    }

    @Test
    public void offlineStartShowsSnackbarWhoseRetryLoadsTheList() throws Exception {
        // The network is marked offline before launch, so the very first load sees no connection.
        online(false);
        main = launch(null);
        city = page(main, CamListRecycler.class).getView();
        list = city.findViewById(R.id.gridview);
        waitUntil(() -> snackbars(main.getWindow().getDecorView()).contains("Нет подключения к сети"));
        // Waiting confirms that nothing was loaded while offline.
        idle(500);
        assertEquals(0, list.getAdapter().getItemCount());
        online(true);
        // snackbar_action is the Snackbar's action button.
        TextView retry = main.getWindow().getDecorView().findViewById(R.id.snackbar_action);
        assertEquals("Повторить", retry.getText().toString());
        retry.performClick();
        waitUntil(() -> shown(CamDetails::getId).size() == 19);
    }

    @Test
    public void searchFiltersByTitleIgnoringCaseAndShowsEmptyText() throws Exception {
        open();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        View search = toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        search.findViewById(R.id.search_button).performClick();
        EditText query = search.findViewById(R.id.search_src_text);
        // Lowercase "парк" matching the "Парк" titles shows the filter ignores case.
        query.setText("парк");
        waitUntil(() -> shown(CamDetails::getTitle).equals(List.of("Парк 2", "Парк 7", "Парк 12", "Парк 17")));
        // Pull-to-refresh is disabled while a search is open.
        assertFalse(((SwipeRefreshLayout) city.findViewById(R.id.pullToRefresh)).isEnabled());
        // Matching is by substring, so "Вокзал 1" finds Вокзал 13 and 18.
        query.setText("Вокзал 1");
        waitUntil(() -> shown(CamDetails::getTitle).equals(List.of("Вокзал 13", "Вокзал 18")));
        // A query with no match hides the list and shows the empty text in its place.
        query.setText("Трамвай");
        TextView empty = city.findViewById(R.id.emptyList);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Ничего не найдено", empty.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
        // Closing the search restores all 19 cameras and hides the empty text.
        search.findViewById(R.id.search_close_btn).performClick();
        waitUntil(() -> shown(CamDetails::getId).size() == 19 && list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void shareFromOverflowListsOutsideTargetsAndStartsThePickedOneWithTheStreamLink() throws Exception {
        // Three plain-text targets are registered; the third, com.android.mms, is expected to be
        // left out of the picker.
        shareTarget("org.example.chat", "Чат");
        shareTarget("org.example.mail", "Почта");
        shareTarget("com.android.mms", "Сообщения");
        open();
        BottomSheetLayout sheet = city.findViewById(R.id.bottomsheet);
        // Each case holds the row, the label to pick, the expected package and the moigorodId the
        // link ends with.
        String[][] cases = {{"0", "Почта", "org.example.mail", "mg101"}, {"1", "Чат", "org.example.chat", "mg102"}};
        for (String[] c : cases) {
            menu(Integer.parseInt(c[0]), "Поделиться");
            assertTrue(sheet.isSheetShowing());
            // The picker is taken to be the sheet's last child, with the title "Поделиться" first
            // and one TextView per target after it.
            ViewGroup picker = (ViewGroup) sheet.getChildAt(sheet.getChildCount() - 1);
            assertEquals(List.of("Поделиться", "Чат", "Почта"), texts(picker));
            // Because every child is a TextView, a label's index in texts is also its child index.
            picker.getChildAt(texts(picker).indexOf(c[1])).performClick();
            assertFalse(sheet.isSheetShowing());
            Intent sent = shadowOf(main).getNextStartedActivity();
            assertEquals(new ComponentName(c[2], c[2] + ".Share"), sent.getComponent());
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("http://stream.example/stream/" + c[3], sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void favouriteFromOverflowNeedsSignIn() throws Exception {
        open();
        // Without signing in, the action only shows a snackbar asking the user to sign in.
        menu(0, "Добавить в избранное");
        waitUntil(() -> snackbars(main.getWindow().getDecorView()).contains("Для этого нужно войти в профиль"));
    }

    @Test
    public void favouriteFromOverflowAddsAndRemovesAfterConfirm() throws Exception {
        signIn();
        open();
        menu(0, "Добавить в избранное");
        waitUntil(() -> snackbars(main.getWindow().getDecorView()).contains("Камера добавлена в избранное"));
        // Adding camera 101 appends it to the account's 102 and 201, and a refreshFavoriteList
        // broadcast is expected along with it.
        assertEquals(List.of("102", "201", "101"), favourites());
        assertTrue(broadcasts().contains("refreshFavoriteList"));
        // Row 1 is camera 102, already a favourite, so its menu offers removal and asks for
        // confirmation first.
        menu(1, "Удалить из избранного");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Удалить с избранного ?", shadowOf(confirm).getMessage().toString());
        // Cancelling leaves the server's list as it was.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(List.of("102", "201", "101"), favourites());
        menu(1, "Удалить из избранного");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> snackbars(main.getWindow().getDecorView()).contains("Камера удалена из избранного"));
        assertEquals(List.of("201", "101"), favourites());
    }

    @Test
    public void pageLoadedDuringSearchIsKeptWhenSearchCloses() throws Exception {
        open();
        String pid = String.valueOf(server.pid());
        View search;
        // With the server stopped, the second page's request hangs while the search is opened and
        // filters the first page.
        run("kill", "-STOP", pid);
        try {
            scrollToEnd();
            search = search("парк");
            waitUntil(() -> shown(CamDetails::getTitle).equals(List.of("Парк 2", "Парк 7", "Парк 12", "Парк 17")));
        } finally {
            run("kill", "-CONT", pid);
        }
        // Waits for the late page to arrive while the search is still open.
        waitUntil(() -> shown(CamDetails::getId).size() == 9);
        search.findViewById(R.id.search_close_btn).performClick();
        // Closing the search shows both pages, ids 101 to 125.
        waitUntil(() -> shown(CamDetails::getId).equals(ids(101, 125)));
    }

    @Test
    public void searchResultOpensCameraScreenWithPlaceCommentCountAndLink() throws Exception {
        open();
        // "Вокзал 3" matches only camera 103.
        search("Вокзал 3");
        waitUntil(() -> shown(CamDetails::getId).equals(List.of("103")));
        row(0).performClick();
        Intent cam = nextStarted();
        assertEquals(Arrays.asList("Центр", "2", "mg103"),
                Arrays.asList(cam.getStringExtra("place"), cam.getStringExtra("comment_count"), cam.getStringExtra("moigorodId")));
    }

    @Test
    public void favouriteFlagFollowsTheServerForSearchResultsAndFailedRequests() throws Exception {
        signIn();
        open();
        // The profile's sign-in check re-runs the list's onAuth, which redraws an open search: it comes first.
        waitUntil(() -> main.findViewById(R.id.nickname) != null && "Демо".contentEquals(main.<TextView>findViewById(R.id.nickname).getText()));
        View search = search("Вокзал 3");
        waitUntil(() -> shown(CamDetails::getId).equals(List.of("103")));
        menu(0, "Добавить в избранное");
        waitUntil(() -> snackbars(main.getWindow().getDecorView()).contains("Камера добавлена в избранное"));
        search.findViewById(R.id.search_close_btn).performClick();
        waitUntil(() -> shown(CamDetails::getId).size() == 19);
        // Signing out on the server without telling the app makes the next favourite request fail.
        new URL("http://portal.example/api/logout").openStream().close();
        menu(2, "Удалить из избранного");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> snackbars(main.getWindow().getDecorView()).contains("Камера не найдена"));
        // The menu helper fails when the title is missing, so finding "Удалить из избранного"
        // again shows the flag was kept after the failed removal.
        menu(2, "Удалить из избранного");
    }

    @Test
    public void searchLeftOpenWhileAwaySearchesEveryCameraOnReturn() throws Exception {
        open();
        View search = search("парк");
        waitUntil(() -> shown(CamDetails::getId).size() == 4);
        // The pause and resume stand for leaving the screen and coming back with the search still
        // open.
        started.pause().resume();
        // After the return, the query finds 13 and 18 among all cameras.
        search.<EditText>findViewById(R.id.search_src_text).setText("Вокзал 1");
        waitUntil(() -> shown(CamDetails::getTitle).equals(List.of("Вокзал 13", "Вокзал 18")));
    }

    /** Opens the toolbar's search and types the query into it. */
    private View search(String query) {
        View search = main.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.menu_search).getActionView();
        search.findViewById(R.id.search_button).performClick();
        search.<EditText>findViewById(R.id.search_src_text).setText(query);
        return search;
    }

    @Test
    public void turningTheScreenLeavesOneRefreshReceiver() throws Exception {
        // Expects exactly one refresh receiver to remain registered after the screen is turned.
        assertEquals(1, receiversAfterTurning(CamListRecycler.class));
    }

    @Test
    public void errorAnsweredAfterTheScreenClosedIsTakenWithoutCrashing() throws Exception {
        open();
        // After the error answer arrives for the closed screen, the error panel is expected to
        // show "Камера не найдена".
        closeBeforeErrorAnswer("/api/camera/public", page(main, CamListRecycler.class)::GetRequest);
        waitUntil(() -> "Камера не найдена".equals(text(city, R.id.errorMessage)));
    }

    private void open() throws Exception {
        main = launch(null);
        city = page(main, CamListRecycler.class).getView();
        list = city.findViewById(R.id.gridview);
        // Waits for the first page to be loaded.
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
    }

    /** The cameras the list shows: a search's results while one is open. */
    @SuppressWarnings("unchecked")
    private List<String> shown(Function<CamDetails, String> value) throws Exception {
        // Reads the adapter's private titleList, which holds a search's results while one is open.
        return ((List<CamDetails>) field(CamListRecyclerAdapter.class, "titleList").get(list.getAdapter())).stream().map(value).toList();
    }

    /** The stand-in's public camera ids from first to last, less 105, which has no moigorod_id. */
    private static List<String> ids(int first, int last) {
        // For example, ids(101, 120) gives 19 ids.
        return IntStream.rangeClosed(first, last).filter(id -> id != 105).mapToObj(String::valueOf).toList();
    }

    private void scrollToEnd() throws Exception {
        // Five large scrolls with 200 ms pauses in between give layout and the next-page load time
        // to run.
        for (int i = 0; i < 5; i++) {
            list.scrollBy(0, 100000);
            idle(200);
        }
    }

    /** A finger drags the list down; the spinner's end of animation, not drawn here, is delivered as the view would. */
    private static void pullDown(SwipeRefreshLayout pull) throws Exception {
        // All events share one down time; moves go from y 30 to 390 in 30 px steps, and the finger
        // lifts at 400.
        long t = SystemClock.uptimeMillis();
        float x = pull.getWidth() / 2f;
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 400; y += 30) pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
        // Refreshing being on confirms the drag went past the trigger distance.
        assertTrue(pull.isRefreshing());
        idle(500);
        // View's private onAnimationEnd is invoked on each ImageView child of the layout to end
        // the spinner's animation.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < pull.getChildCount(); i++) {
            if (pull.getChildAt(i) instanceof ImageView) end.invoke(pull.getChildAt(i));
        }
    }

    private static void idle(long millis) throws Exception {
        // Polls waitUntil until the wall clock passes end.
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    private View row(int position) throws Exception {
        // The scroll makes the RecyclerView bind a holder for the position.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the row's overflow menu and picks the item with the given title. */
    private void menu(int position, String title) throws Exception {
        row(position).findViewById(R.id.overflow).performClick();
        // The overflow's popup content is a ListView whose items are MenuItems; the click passes a
        // null view.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu item " + title);
    }

    private static List<String> texts(ViewGroup group) {
        List<String> out = new ArrayList<>();
        // Every child is cast to TextView, so the group must hold nothing else.
        for (int i = 0; i < group.getChildCount(); i++) out.add(((TextView) group.getChildAt(i)).getText().toString());
        return out;
    }

    private static List<String> broadcasts() {
        // Returns the actions of all broadcasts sent so far, in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().map(Intent::getAction).toList();
    }

    private static void shareTarget(String pkg, String label) throws Exception {
        ComponentName target = new ComponentName(pkg, pkg + ".Share");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Each target gets a label and a plain-text ACTION_SEND filter, so intent queries find it.
        pm.addActivityIfNotPresent(target).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(target, filter);
    }

    private static void online(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The Wi-Fi entry is marked connected or disconnected, the mobile entry is cleared, and
        // the active network is null when offline.
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(on ? info : null);
    }

    private static void run(String... command) throws Exception {
        // Output goes to the test's console, and any exit code other than 0 fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}

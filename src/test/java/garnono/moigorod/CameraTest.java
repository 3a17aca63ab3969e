/*
 * Drives the public and home camera screens and the public screen's description and comments tabs
 * under Robolectric, against a separately running HTTP server process held in the inherited server
 * field. A PublicCam is reached as a user would reach it: open clicks a card in the city list and
 * builds the activity named by the started intent. HomeCam is built directly from hand-made
 * extras. Playback is simulated by firing the VideoView shadow's prepared listener, and paging and
 * refresh are triggered by calling the list's scroll listener or the refresh listener by hand.
 * Screen state is read through waitUntil polls, because server answers arrive asynchronously.
 */
package garnono.moigorod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.flipboard.bottomsheet.BottomSheetLayout;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import garnono.moigorod.activity.HomeCam;
import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.activity.PublicCam;
import garnono.moigorod.adapter.CommentAdapter;
import garnono.moigorod.fragments.CamListRecycler;
import garnono.moigorod.fragments.CommentsCamFragment;
import garnono.moigorod.fragments.DescriptionCamFragment;

public class CameraTest extends AppTest {
    /**
     * Text of the showcase tour's first step; find looks for it to tell whether the tour is on
     * screen.
     */
    private static final String TOUR = "Добавляйте камеры в список избранных";

    @Test
    public void publicCamShowsInfoPreviewAndStartsStreamWhenShadowVideoViewPrepared() throws Exception {
        MainActivity main = launch(null);
        // Each row holds the card position, the stream id, the place, the shown view count and the
        // shown comment count; for example, card 0 leads to stream 101, whose views read "12.3K".
        for (String[] c : new String[][]{{"0", "101", "Набережная 1", "12.3K", "23"}, {"1", "102", "Парк 2", "74", "0"}}) {
            PublicCam cam = open(main, Integer.parseInt(c[0]));
            // The place text is the first sign that the camera details have arrived, so the
            // remaining fields are only checked after it.
            waitUntil(() -> c[2].equals(text(cam, R.id.country)));
            assertEquals(c[3], text(cam, R.id.view_plurar));
            assertEquals(c[4], text(cam, R.id.comm_plurar));
            ImageView preview = cam.findViewById(R.id.preview_cam);
            waitUntil(() -> preview.getDrawable() != null);
            // The stream only starts once the prepared callback fires; at that point the preview
            // and the progress bar are both expected to be hidden.
            ShadowVideoView video = prepare(cam);
            assertEquals("http://cams.example/hls/" + c[1] + ".m3u8", video.getVideoPath());
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            assertEquals(View.GONE, preview.getVisibility());
            assertEquals(View.GONE, cam.findViewById(R.id.progressbar).getVisibility());
        }
    }

    @Test
    public void cameraTheServerNoLongerHasShowsNotFoundPanel() throws Exception {
        // The id 999 is one the server does not return, so the details request fails; the x, y and
        // moigorodId extras are filled in as for a real card.
        Intent stale = new Intent(RuntimeEnvironment.getApplication(), PublicCam.class).putExtra("id", "999")
                .putExtra("x", "16").putExtra("y", "9").putExtra("moigorodId", "mg999");
        PublicCam cam = Robolectric.buildActivity(PublicCam.class, stale).setup().get();
        // The chkInt panel becoming visible marks the failed request, and the video area is hidden
        // in its place.
        waitUntil(() -> cam.findViewById(R.id.chkInt).getVisibility() == View.VISIBLE);
        assertEquals("Камера не найдена", text(cam, R.id.errorMessage));
        assertEquals(View.GONE, cam.findViewById(R.id.original).getVisibility());
    }

    @Test
    public void publicCamTapShowsControlsThatPauseAndPlayFullscreenRequestsLandscapeCloseFinishes() throws Exception {
        // Storing false for firstRunActivity keeps the showcase tour, which opens on the first
        // prepared stream, from coming up while the video is tapped.
        RuntimeEnvironment.getApplication().getSharedPreferences(PublicCam.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("firstRunActivity", false).commit();
        PublicCam cam = open(launch(null), 0);
        ShadowVideoView video = prepare(cam);
        View controls = cam.findViewById(R.id.mediaControl), play = cam.findViewById(R.id.play), pause = cam.findViewById(R.id.pause);
        assertEquals(View.GONE, controls.getVisibility());
        // A down and up pair makes one tap; the first tap shows the media controls and the second
        // tap, further down, hides them again.
        tap(cam.findViewById(R.id.video_play_activity_video_view));
        assertEquals(View.VISIBLE, controls.getVisibility());
        pause.performClick();
        // Play and pause swap visibility, so exactly one of them is expected on screen after each
        // click.
        waitUntil(() -> play.getVisibility() == View.VISIBLE && pause.getVisibility() == View.GONE);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        play.performClick();
        waitUntil(() -> pause.getVisibility() == View.VISIBLE && play.getVisibility() == View.GONE);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        tap(cam.findViewById(R.id.video_play_activity_video_view));
        assertEquals(View.GONE, controls.getVisibility());
        // Fullscreen both requests user landscape and stops the video, so the test checks both.
        cam.findViewById(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, cam.getRequestedOrientation());
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        cam.findViewById(R.id.close).performClick();
        assertTrue(cam.isFinishing());
    }

    @Test
    public void publicCamFavouriteToggleSignedInChangesStandInsFavourites() throws Exception {
        signIn();
        MainActivity main = launch(null);
        PublicCam cam = open(main, 1);
        // Card 1 is stream 102, which the signed-in account starts with as a favourite among 102
        // and 201, so the label offers removal.
        waitUntil(() -> "Удалить".equals(text(cam, R.id.isFavoriteText)));
        cam.findViewById(R.id.isFavoriteText).performClick();
        waitFor(cam, "Камера удалена из избранного");
        assertEquals("Добавить", text(cam, R.id.isFavoriteText));
        // favourites reads the server's list, so this confirms that the removal reached the server
        // and did not only change the label.
        assertEquals(List.of("201"), favourites());
        PublicCam other = open(main, 0);
        prepare(other);
        assertEquals("Добавить", text(other, R.id.isFavoriteText));
        // The bookmark icon toggles like the text label does; the added 101 is expected at the end
        // of the list, after 201.
        other.findViewById(R.id.bookmark).performClick();
        waitFor(other, "Камера добавлена в избранное");
        assertEquals("Удалить", text(other, R.id.isFavoriteText));
        assertEquals(List.of("201", "101"), favourites());
    }

    @Test
    public void publicCamShareOpensPickerThatSendsStreamLink() throws Exception {
        // One share target is registered for plain-text ACTION_SEND, so the picker shows a single
        // entry labelled "Чат".
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "org.example.chat";
        chat.activityInfo.name = "org.example.chat.Share";
        chat.nonLocalizedLabel = "Чат";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        // Card 3 carries moigorodId mg104, and the shared link is built from it.
        PublicCam cam = open(launch(null), 3);
        cam.findViewById(R.id.shareText).performClick();
        BottomSheetLayout sheet = cam.findViewById(R.id.bottomsheet);
        assertTrue(sheet.isSheetShowing());
        // find only returns shown views, so this click also proves that the picker entry is
        // visible.
        find(sheet, "Чат").performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.chat", sent.getComponent().getPackageName());
        assertEquals("http://watch.example/stream/mg104", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Picking a target closes the sheet.
        assertFalse(sheet.isSheetShowing());
    }

    @Test
    public void publicCamShowcaseTourShownOnFirstPreparedStreamOnly() throws Exception {
        MainActivity main = launch(null);
        PublicCam cam = open(main, 0);
        View decor = cam.getWindow().getDecorView();
        // Fresh preferences leave firstRunActivity unset, but the tour stays closed until the
        // stream is prepared.
        assertNull(find(decor, TOUR));
        prepare(cam);
        assertNotNull(find(decor, TOUR));
        // "Далее" advances the tour to its next step, whose text is "Нажмите, чтобы закрыть".
        find(decor, "Далее").performClick();
        waitFor(cam, "Нажмите, чтобы закрыть");
        // Going through the tour stores false for firstRunActivity.
        assertFalse(cam.getSharedPreferences(PublicCam.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("firstRunActivity", true));
        PublicCam next = open(main, 1);
        prepare(next);
        // The second screen reads the same preferences, so its prepared stream opens no tour.
        assertNull(find(next.getWindow().getDecorView(), TOUR));
    }

    @Test
    public void descriptionTabShowsStandInsDescription() throws Exception {
        MainActivity main = launch(null);
        // Each pair holds a card position and the expected description, which is "Вид на "
        // followed by the place title.
        for (String[] c : new String[][]{{"0", "Вид на Набережная 1"}, {"3", "Вид на Мост 4"}}) {
            TextView desc = fragment(open(main, Integer.parseInt(c[0])), DescriptionCamFragment.class).getView().findViewById(R.id.desc);
            waitUntil(() -> c[1].equals(desc.getText().toString()));
        }
    }

    @Test
    public void commentsTabListsNewestFirstAndLoadsMoreThroughScrollListener() throws Exception {
        // Stream 101 has 23 comments, listed newest first in pages of 10, so the rows grow from 10
        // to 20 to 23, with row 10 being comment 13 and row 22 being comment 1.
        ListView list = comments(open(launch(null), 0), 10);
        // The third field is the gendered "wrote" word; the date column only appears in this
        // check, for the newest comment.
        assertEquals(List.of("Иван", "Комментарий 23", "написал", "1 час 0 минут назад"), row(list, 0));
        assertEquals(List.of("Мария", "Комментарий 22", "написала"), row(list, 1).subList(0, 3));
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getCount() == 20);
        assertEquals("Комментарий 13", row(list, 10).get(1));
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getCount() == 23);
        assertEquals("Комментарий 1", row(list, 22).get(1));
    }

    @Test
    public void commentsPullToRefreshThroughRefreshListenerShowsCommentAddedMeanwhile() throws Exception {
        ListView list = comments(open(launch(null), 2), 2);
        assertEquals("Согласна", row(list, 0).get(1));
        // The comment is added straight to the server, as another client would add it, without
        // going through the screen.
        post("http://city.portal.example/rest/add_comment", "stream=103&text=" + URLEncoder.encode("С другого телефона", "UTF-8"));
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // on it stands for a pull gesture without a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        // The refresh reloads from the first page, so the comment added in the meantime appears on
        // top and the count goes from 2 to 3.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(List.of("Демо", "С другого телефона"), row(list, 0).subList(0, 2));
    }

    @Test
    public void commentPostedFromDialogWhenSignedInSendShownOnlyForNonBlankText() throws Exception {
        signIn();
        PublicCam cam = open(launch(null), 2);
        ListView list = comments(cam, 2);
        // The fab opens the new-comment dialog, and ShadowDialog hands back the latest dialog
        // shown.
        fragment(cam, CommentsCamFragment.class).getView().findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.newComm);
        View send = dialog.findViewById(R.id.sendButton);
        // The send button follows the trimmed text: it stays hidden while the input is empty or
        // whitespace only, and shows once there is visible text.
        assertEquals(View.GONE, send.getVisibility());
        input.setText("   ");
        assertEquals(View.GONE, send.getVisibility());
        input.setText("  Отличный вид ");
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        waitFor(cam, "Комментарий добавлен");
        assertFalse(dialog.isShowing());
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // The saved text has its surrounding spaces trimmed.
        assertEquals(List.of("Демо", "Отличный вид"), row(list, 0).subList(0, 2));
        // The server's raw comment list is read to confirm the comment was stored and not only
        // added to the screen.
        assertTrue(get("http://city.portal.example/rest/get_comments/103").contains("\"text\":\"Отличный вид\""));
    }

    @Test
    public void requestsToAnUnreachableServerEndInDescriptionErrorAndUncoveredComments() throws Exception {
        PublicCam cam = open(launch(null), 0);
        // Loading the comments first ensures both tabs exist before the server stops.
        comments(cam, 10);
        // waitFor returns only after the process has exited, so the requests below cannot reach
        // the server.
        server.destroy();
        server.waitFor();
        DescriptionCamFragment description = fragment(cam, DescriptionCamFragment.class);
        // The request is started by hand so that it runs after the server has gone.
        description.GetRequest();
        waitUntil(() -> description.getView().findViewById(R.id.progressbar1).getVisibility() == View.GONE);
        assertEquals("Ошибка сети, попробуйте позже", text(description.getView(), R.id.desc));
        CommentsCamFragment comments = fragment(cam, CommentsCamFragment.class);
        comments.GetCommentList();
        waitUntil(() -> comments.getView().findViewById(R.id.FrameProgress).getVisibility() == View.GONE);
        assertEquals("Произошла ошибка, попробуйте ещё раз", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedNextCommentsPageUncoversListAndIsAskedForAgain() throws Exception {
        PublicCam cam = open(launch(null), 0);
        ListView list = comments(cam, 10);
        // FrameProgress covers the list while a page loads.
        View cover = fragment(cam, CommentsCamFragment.class).getView().findViewById(R.id.FrameProgress);
        server.destroy();
        server.waitFor();
        scrollToEnd(list);
        waitUntil(() -> cover.getVisibility() == View.GONE);
        // After a restart the same scroll asks for the page again, and row 10 being comment 13
        // shows that no page was skipped.
        startServer();
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getCount() > 10);
        assertEquals("Комментарий 13", row(list, 10).get(1));
    }

    @Test
    public void commentsPagingStartsAgainAfterPostingAComment() throws Exception {
        // Posting a comment needs a signed-in account.
        signIn();
        PublicCam cam = open(launch(null), 0);
        ListView list = comments(cam, 10);
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getCount() == 20);
        fragment(cam, CommentsCamFragment.class).getView().findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.newComm).setText("Новый");
        ShadowDialog.getLatestDialog().findViewById(R.id.sendButton).performClick();
        // Posting restarts paging: the list drops back to one page of 10, with the new comment on
        // top.
        waitUntil(() -> list.getAdapter().getCount() == 10 && row(list, 0).get(1).equals("Новый"));
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getCount() > 10);
        // The new comment shifts the older ones by one, so the next page now begins at comment 14.
        assertEquals("Комментарий 14", row(list, 10).get(1));
    }

    @Test
    public void commentStampShowsJustNowMinutesSecondsHoursMinutesYesterdayDayMonthAndDateOfEarlierYear() {
        // CheckCommentStamp only takes a "yyyy-MM-dd HH:mm:ss" string, so the adapter needs no
        // rows.
        CommentAdapter adapter = new CommentAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>());
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now(), past = now.minusDays(40);
        assertEquals("только что", adapter.CheckCommentStamp(now.minusSeconds(1).format(f)));
        // 310 seconds is 5 minutes 10 seconds; the pattern also accepts 11 in case the clock ticks
        // between formatting the time and checking it.
        assertTrue(adapter.CheckCommentStamp(now.minusSeconds(310).format(f)).matches("5 минут 1[01] секунд назад"));
        // 75 minutes is shown as 1 hour 15 minutes.
        assertEquals("1 час 15 минут назад", adapter.CheckCommentStamp(now.minusMinutes(75).format(f)));
        // Any time on the previous calendar date is expected to read "Вчера".
        assertEquals("Вчера", adapter.CheckCommentStamp(now.toLocalDate().minusDays(1).atTime(12, 0).format(f)));
        String[] months = {"Января", "Февраля", "Марта", "Апреля", "Мая", "Июня", "Июля", "Августа", "Сентября", "Октября", "Ноября", "Декабря"};
        // Older dates this year show the day and the month name in the genitive; months is indexed
        // by the month value minus 1.
        assertEquals(past.getDayOfMonth() + " " + months[past.getMonthValue() - 1], adapter.CheckCommentStamp(past.format(f)));
        // Dates from an earlier year print day.month.year without leading zeros, so 2020-03-05
        // reads 5.3.2020.
        assertEquals("5.3.2020", adapter.CheckCommentStamp("2020-03-05 10:00:00"));
        assertEquals("25.11.2019", adapter.CheckCommentStamp("2019-11-25 23:59:00"));
    }

    @Test
    public void homeCamSignedInShowsAddressNameOtherHouseCamsAndStartsStreamWhenShadowVideoViewPrepared() throws Exception {
        signIn();
        launch(null);
        // Each row holds the camera id, the house id, the address, then the names of the house's
        // other cameras; the grid is expected to hold c.length - 3 cells, which is 2 for camera
        // 201.
        for (String[] c : new String[][]{{"201", "1", "ул. Садовая, 5", "Двор 2", "Парковка 3"}, {"207", "3", "ул. Лесная, 3", "Двор 2"}}) {
            HomeCam cam = homeCam(c[0], c[1]);
            waitUntil(() -> c[2].equals(text(cam, R.id.addr)));
            // The place line joins entrance 1, the address and camera number 1.
            assertEquals("Подъезд 1 - " + c[2] + ", камера 1", text(cam, R.id.place));
            GridView grid = cam.findViewById(R.id.gridview);
            waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() == c.length - 3);
            for (int i = 0; i < grid.getChildCount(); i++) {
                assertEquals(c[3 + i], ((TextView) grid.getChildAt(i).findViewById(R.id.cam_name)).getText().toString());
            }
            ShadowVideoView video = prepare(cam);
            assertEquals("http://cams.example/hls/" + c[0] + ".m3u8", video.getVideoPath());
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            assertEquals(View.GONE, cam.findViewById(R.id.preview_cam).getVisibility());
        }
    }

    @Test
    public void homeCamFavouriteToggleSignedInChangesStandInsFavourites() throws Exception {
        signIn();
        launch(null);
        // Camera 201 starts as a favourite; removing it leaves 102, and adding 204 appends it
        // after 102.
        HomeCam cam = homeCam("201", "1");
        waitUntil(() -> "Удалить".equals(text(cam, R.id.isFavoriteText)));
        cam.findViewById(R.id.isFavoriteText).performClick();
        waitFor(cam, "Камера удалена из избранного");
        assertEquals(List.of("102"), favourites());
        HomeCam other = homeCam("204", "2");
        waitUntil(() -> "Добавить".equals(text(other, R.id.isFavoriteText)));
        other.findViewById(R.id.bookmark).performClick();
        waitFor(other, "Камера добавлена в избранное");
        assertEquals("Удалить", text(other, R.id.isFavoriteText));
        assertEquals(List.of("102", "204"), favourites());
    }

    /** Clicks the city list's card at the position and starts the camera screen it asks for. */
    private static PublicCam open(MainActivity main, int position) throws Exception {
        RecyclerView grid = page(main, CamListRecycler.class).getView().findViewById(R.id.gridview);
        // The click only works once the adapter holds at least position + 1 cards.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > position);
        // Scrolling makes the RecyclerView bind a holder for the position, which
        // findViewHolderForAdapterPosition needs before it can return one.
        grid.scrollToPosition(position);
        waitUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Intents for other activities started in the meantime are taken off the queue and dropped
        // until a PublicCam intent comes up.
        while (true) {
            waitUntil(() -> app.peekNextStartedActivity() != null);
            Intent intent = app.getNextStartedActivity();
            if (intent.getComponent().getClassName().equals(PublicCam.class.getName())) {
                return Robolectric.buildActivity(PublicCam.class, intent).setup().get();
            }
        }
    }

    /** Starts the home camera screen with the extras the home list passes. */
    private static HomeCam homeCam(String id, String house) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeCam.class).putExtra("id", id)
                .putExtra("x", "16").putExtra("y", "9").putExtra("house_id", house);
        return Robolectric.buildActivity(HomeCam.class, intent).setup().get();
    }

    private static ShadowVideoView prepare(Activity cam) throws Exception {
        // The shadow is returned so that callers can assert the video path and the playback state.
        ShadowVideoView video = shadowOf((VideoView) cam.findViewById(R.id.video_play_activity_video_view));
        // The screen sets its prepared listener asynchronously, so the listener is awaited before
        // it is called with a null player.
        waitUntil(() -> video.getOnPreparedListener() != null);
        video.getOnPreparedListener().onPrepared(null);
        return video;
    }

    private static <T extends Fragment> T fragment(PublicCam cam, Class<T> type) throws Exception {
        // The wait requires the fragment's view to exist, so callers can call getView on the
        // result right away.
        waitUntil(() -> cam.getSupportFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null));
        return type.cast(cam.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** The comments tab's list, once it shows the given number of rows. */
    private static ListView comments(PublicCam cam, int rows) throws Exception {
        ListView list = fragment(cam, CommentsCamFragment.class).getView().findViewById(R.id.listv);
        // The count has to match exactly, so a caller asking for 10 rows waits until a full first
        // page is shown.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** Nickname, text, "wrote" and date of a comment row as the list shows it. */
    private static List<String> row(ListView list, int position) {
        // A row view is built fresh through the adapter with no convert view, so rows off screen
        // can be read too.
        View v = list.getAdapter().getView(position, null, list);
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.nickname, R.id.text, R.id.sex, R.id.date2}) out.add(((TextView) v.findViewById(id)).getText().toString());
        return out;
    }

    /** Scrolls to the last row and reports the scroll's end through the list's scroll listener, as the list would. */
    private static void scrollToEnd(ListView list) throws Exception {
        list.setSelection(list.getCount() - 1);
        // The layout has to put the last row on screen before the idle state is reported, so the
        // listener sees the list at its end.
        waitUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void tap(View v) {
        // Zero event times and a fixed point at (5, 5) inside the view are enough for a single
        // tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The shown text view with this text under v, or null. */
    private static TextView find(View v, String text) {
        // isShown excludes text inside hidden views; the search is depth first and returns the
        // first match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private static void waitFor(Activity a, String text) throws Exception {
        // The whole decor view is searched rather than the content view, so text drawn over the
        // content also counts.
        waitUntil(() -> find(a.getWindow().getDecorView(), text) != null);
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The whole body is read and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

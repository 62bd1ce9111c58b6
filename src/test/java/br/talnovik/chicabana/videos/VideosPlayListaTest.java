/*
 * Drives the video list through Home's second tab, with the music tab built first as Home does:
 * pages fetched from the playlist and appended on scroll, thumbnails, offline and failing loads, a
 * first load interrupted by leaving the screen, and the hand-off to PlayerYouTube. Tests that play
 * music first check that the video screen stops mp3player's shared player.
 */
package br.talnovik.chicabana.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import br.talnovik.chicabana.Home;
import br.talnovik.chicabana.R;
import br.talnovik.chicabana.Screens;
import br.talnovik.chicabana.mp3player.mp3player;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideosPlayListaTest {
    private mp3player music;
    private VideosPlayLista screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Screens.setUp();
    }

    /** Home's tabs in Home's order: the music screen, then the videos screen. */
    private void start() {
        Home home = Screens.home();
        music = Screens.tab(home, "musicas", mp3player.class);
        screen = Screens.tab(home, "videos", VideosPlayLista.class);
        list = screen.getListView();
    }

    private void awaitRows(int count) {
        // The adapter is set only after a load finishes, so it is checked before the count.
        Screens.await(() -> list.getAdapter() != null && list.getCount() == count);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void playMusic() {
        Screens.await(() -> music.musicas != null);
        music.findViewById(R.id.btn_play).performClick();
        Screens.stream("Canção é Nossa");
    }

    @Test
    public void firstPageShowsThumbnailTitleDescriptionAndId() {
        start();
        awaitRows(10);
        View row = list.getChildAt(0);
        assertEquals("Canção é Nossa (clipe)", text(row, R.id.userVideoTitleTextView));
        assertEquals("O clipe gravado na praia.", text(row, R.id.userVideoDescTextView));
        assertEquals("aB3dE5fG7h1", text(row, R.id.userVideoIdTextView));
        // Thumbnails load in their own task after the row is drawn, so the image is awaited
        // separately.
        Screens.await(() -> ((ImageView) row.findViewById(R.id.userVideoThumbImageView)).getDrawable() != null);
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilNoneIsLeft() {
        start();
        awaitRows(10);
        // Selecting the tenth row brings the end of the list into view and triggers the next page;
        // the second page holds two videos, for 12 in all.
        list.setSelection(9);
        Screens.await(() -> list.getCount() == 12);
        // Row 11 may not be on screen, so its view is built from the adapter directly.
        assertEquals("Obrigado!", text(list.getAdapter().getView(11, null, list), R.id.userVideoTitleTextView));

        list.setSelection(11);
        // Reaching row 11 asks for no further page: the page spinner stays hidden and the count
        // stays 12.
        Screens.await(() -> list.getLastVisiblePosition() == 11);
        assertEquals(View.GONE, screen.findViewById(R.id.progressBarLista).getVisibility());
        assertEquals(12, list.getCount());
    }

    @Test
    public void tappingARowStopsTheMusicAndOpensThePlayer() {
        start();
        // Music is started first so that the checks below show a video tap stops it.
        playMusic();
        awaitRows(10);
        // Row 1's id, title and description go into the intent, which is then given to
        // PlayerYouTube as that activity would receive it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertFalse(mp3player.mediaPlayer.isPlaying());
        assertNull(Screens.notificationText());

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Kq2Lw8Zx4Rt", intent.getStringExtra("video_id"));
        PlayerYouTube player = Robolectric.buildActivity(PlayerYouTube.class, intent).setup().get();
        assertEquals("Forró da Lua ao vivo", ((TextView) player.findViewById(R.id.playerTitulo)).getText().toString());
        assertEquals("Show de lançamento do disco.", ((TextView) player.findViewById(R.id.playerDesc)).getText().toString());
        assertEquals("https://www.youtube.com/embed/Kq2Lw8Zx4Rt?autoplay=1",
                shadowOf((WebView) player.findViewById(R.id.playerVideo)).getLastLoadedUrl());
    }

    @Test
    public void offlineShowsTheMessageAndItsTapRetriesOnceOnline() {
        // The device is offline before the screens start, so the first load never runs and
        // InfoHome is shown.
        Screens.online(false);
        start();
        View info = screen.findViewById(R.id.InfoHome);
        assertEquals(View.VISIBLE, info.getVisibility());
        info.performClick();
        assertEquals(screen.getString(R.string.action_net), ShadowToast.getTextOfLatestToast());

        Screens.online(true);
        // Once online, a tap on the message loads the first page and hides the message.
        info.performClick();
        awaitRows(10);
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void playlistThatCannotBeFetchedShowsTheRetryMessage() {
        // With the proxy on port 1 the fetch fails; an adapter is still set, the spinner goes and
        // the retry message shows.
        Screens.serverDown(this::start, () -> list.getAdapter() != null);
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.InfoHome).getVisibility());
    }

    @Test
    public void leavingDuringTheFirstLoadLoadsItAgainOnReturn() {
        List<Runnable> waiting = new ArrayList<Runnable>();
        // Background tasks are queued here instead of run, so the first load is still pending
        // while the activity pauses, stops, restarts and resumes.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<VideosPlayLista> controller = Robolectric.buildActivity(VideosPlayLista.class).setup();
        controller.pause().stop().restart().resume();
        // Runs the queued work in order, then delivers its results on the main looper; exactly 10
        // rows and a hidden spinner show the page arrived once and loading finished.
        while (!waiting.isEmpty()) {
            waiting.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        screen = controller.get();
        assertEquals(10, screen.getListView().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void backAsksToExitAndSimStopsTheMusicAndCloses() {
        start();
        // Music plays from the other tab, so Sim on the video screen must stop it too.
        playMusic();
        Screens.exitWithSim(screen);
    }
}

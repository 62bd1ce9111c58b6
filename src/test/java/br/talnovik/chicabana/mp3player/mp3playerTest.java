/*
 * Drives the music screen through Home's first tab against the song site: listing, offline and
 * failing loads, playback with its notification and controls, the seek bar, the song menu,
 * downloads with and without storage permission, and the exit dialog. Screens.setUp resets
 * mp3player's static flags before each test. The media player opens a stream only when
 * Screens.stream releases it, so each test decides when a song becomes ready. mediaPlayer is
 * static, so the tests read playback state from the class rather than from the screen.
 */
package br.talnovik.chicabana.mp3player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import br.talnovik.chicabana.Home;
import br.talnovik.chicabana.R;
import br.talnovik.chicabana.Screens;
import br.talnovik.chicabana.util.PermissionsActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class mp3playerTest {
    /**
     * The songs' base address; assertStreams expects each stream in its musicas folder, with the
     * name percent-encoded.
     */
    static final String SITE = "http://www.radio-app.example/android/chicabana/";
    /**
     * The listed names in the site's order; indexes here are list positions, and 0 is the song the
     * play button starts first.
     */
    static final String[] SONGS = {"Canção é Nossa", "Forró da Lua", "Noite Azul", "Verão"};

    private mp3player screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Screens.setUp();
    }

    private void start() {
        screen = Screens.music();
        list = (ListView) screen.findViewById(R.id.l_musicas);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    /**
     * The path is passed already encoded, with spaces as %20, because the data source must match
     * exactly the URL that mp3player hands to the media player.
     */
    private void assertStreams(String path) {
        assertEquals(DataSource.toDataSource(SITE + "musicas/" + path + ".mp3"), shadowOf(mp3player.mediaPlayer).getDataSource());
        assertTrue(mp3player.mediaPlayer.isPlaying());
    }

    /** Long-presses a row: the context menu that opens. */
    private AlertDialog menu(int position) {
        // getChildAt counts visible rows, so position equals the list position only while the list
        // is scrolled to the top, as it is right after start.
        list.getChildAt(position).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void idleFor(int seconds) {
        // Advances the main looper's clock, so playback and the screen's timed updates move by
        // that many seconds; with the 180000 ms length set in Screens.setUp, 181 s runs past a
        // song's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void listsTheSongsOfTheSiteAndEnablesTheControls() {
        start();
        for (int i = 0; i < SONGS.length; i++) {
            assertEquals(SONGS[i], list.getItemAtPosition(i));
        }
        assertEquals(SONGS.length, list.getCount());
        // Once loading is done the spinner is hidden and every playback control is enabled; adView
        // is expected to stay hidden.
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
        for (int id : new int[]{R.id.btn_play, R.id.btn_prev, R.id.btn_next, R.id.SeekBarTestPlay}) {
            assertTrue(view(id).isEnabled());
        }
        assertEquals(View.GONE, view(R.id.adView).getVisibility());
    }

    @Test
    public void offlineShowsTheMessageAndItsTapReloadsOnceOnline() {
        // With no active network the screen shows InfoHome in place of the list and does not load
        // the songs.
        Screens.online(false);
        screen = Screens.tab(Screens.home(), "musicas", mp3player.class);
        View info = view(R.id.InfoHome);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.GONE, view(R.id.l_musicas).getVisibility());
        // A tap while still offline only shows the action_net toast; musicas stays null, so
        // nothing was loaded.
        info.performClick();
        assertEquals(screen.getString(R.string.action_net), ShadowToast.getTextOfLatestToast());
        assertNull(screen.musicas);

        Screens.online(true);
        // The same tap, once online, reloads the list and hides the message.
        info.performClick();
        Screens.await(() -> screen.musicas != null);
        assertEquals(View.GONE, info.getVisibility());
        assertEquals(SONGS.length, ((ListView) view(R.id.l_musicas)).getCount());
    }

    @Test
    public void siteThatCannotBeFetchedShowsTheOfflineMessage() {
        // serverDown points the HTTP proxy at port 1, so the fetch fails while the device still
        // counts as online; the failure must end at the same offline message, with the spinner
        // gone and play left disabled.
        Screens.serverDown(() -> screen = Screens.tab(Screens.home(), "musicas", mp3player.class),
                () -> view(R.id.InfoHome).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
        assertFalse(view(R.id.btn_play).isEnabled());
    }

    @Test
    public void playStreamsTheSongAndASecondTapPausesIt() {
        start();
        view(R.id.btn_play).performClick();
        // The loading dialog and the Carregando notification both appear before the media player
        // is allowed to open the stream.
        AlertDialog loading = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Carregando música: Canção é Nossa", shadowOf(loading).getMessage());
        assertEquals("Carregando Canção é Nossa", Screens.notificationText());

        // Releases the stream and waits for the playing notification; the loading dialog must be
        // closed by then.
        Screens.stream("Canção é Nossa");
        assertStreams("Canção%20é%20Nossa");
        assertFalse(loading.isShowing());

        // A second tap on the same button pauses, and the notification switches to the pausada
        // text.
        view(R.id.btn_play).performClick();
        assertFalse(mp3player.mediaPlayer.isPlaying());
        assertEquals("Canção é Nossa pausada", Screens.notificationText());
    }

    @Test
    public void aPausedSongResumesWhereItStoppedAndNextStartsTheNextOneFromTheBeginning() {
        start();
        view(R.id.btn_play).performClick();
        Screens.stream("Canção é Nossa");
        // After 45 s of playback the song is paused and played again; resuming goes through
        // Screens.stream once more and must keep the 45000 ms position instead of restarting.
        idleFor(45);
        view(R.id.btn_play).performClick();
        view(R.id.btn_play).performClick();
        Screens.stream("Canção é Nossa");
        assertTrue(mp3player.mediaPlayer.getCurrentPosition() >= 45000);

        view(R.id.btn_play).performClick();
        // Next while paused starts the following song from 0, so the position is under one second
        // and not the paused 45 s.
        view(R.id.btn_next).performClick();
        Screens.stream("Forró da Lua");
        assertStreams("Forró%20da%20Lua");
        assertTrue(mp3player.mediaPlayer.getCurrentPosition() < 1000);
    }

    @Test
    public void aStreamThatCannotBeOpenedShowsThePlayerStoppedAgain() {
        start();
        // Makes setting this song's data source throw, as a stream that can't be opened would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SITE + "musicas/Canção%20é%20Nossa.mp3"), new IOException("no stream"));
        view(R.id.btn_play).performClick();
        // After the failure the notification goes, the button shows img_btn_play again and the
        // loading dialog is closed; a new tap must start loading again, so the failure leaves no
        // state that blocks a retry.
        Screens.await(() -> Screens.notificationText() == null);
        assertEquals(R.drawable.img_btn_play, shadowOf(((ImageView) view(R.id.btn_play)).getDrawable()).getCreatedFromResId());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        view(R.id.btn_play).performClick();
        assertEquals("Carregando Canção é Nossa", Screens.notificationText());
    }

    @Test
    public void tappingASongPlaysIt() {
        start();
        // Row 2 is Noite Azul; tapping it plays it directly, without the play button.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Screens.stream("Noite Azul");
        assertStreams("Noite%20Azul");
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        start();
        // Each step holds the button, the expected prefix of the loading message and the expected
        // song index. Starting on song 0, prev wraps to 3 and next from 3 wraps to 0, then next
        // gives 1 and prev returns to 0; the messages tell the wrapping steps (txtCarUlt,
        // txtCarPri) apart from the plain ones.
        Object[][] steps = {
                {R.id.btn_prev, R.string.txtCarUlt, 3},
                {R.id.btn_next, R.string.txtCarPri, 0},
                {R.id.btn_next, R.string.txtCarProx, 1},
                {R.id.btn_prev, R.string.txtCarAnt, 0}};
        for (Object[] step : steps) {
            String song = SONGS[(Integer) step[2]];
            view((Integer) step[0]).performClick();
            assertEquals(screen.getString((Integer) step[1]) + song, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
            // Each song must be released and playing before the next button press.
            Screens.stream(song);
        }
        assertStreams("Canção%20é%20Nossa");
    }

    @Test
    public void theEndOfASongPlaysTheNextAndTheLastOneStops() {
        start();
        list.performItemClick(list.getChildAt(2), 2, 2);
        Screens.stream("Noite Azul");
        // Past the 180 s end of Noite Azul, the completion starts Verão, index 3, on its own.
        idleFor(181);
        Screens.stream("Verão");
        assertStreams("Verão");
        // Verão is the last song: its end stops playback and removes the notification instead of
        // wrapping to the first song.
        idleFor(181);
        assertFalse(mp3player.mediaPlayer.isPlaying());
        assertNull(Screens.notificationText());
    }

    @Test
    public void seekBarFollowsPlaybackAndBufferingAndATouchSeeks() {
        start();
        view(R.id.btn_play).performClick();
        Screens.stream("Canção é Nossa");
        SeekBar bar = (SeekBar) view(R.id.SeekBarTestPlay);
        idleFor(45);
        // Progress is a percentage of the 180000 ms length: 45000 / 180000 = 25.
        assertEquals(25, bar.getProgress());
        // Calls the buffering callback directly; its percentage goes straight into the secondary
        // progress.
        screen.onBufferingUpdate(mp3player.mediaPlayer, 60);
        assertEquals(60, bar.getSecondaryProgress());

        bar.setProgress(50);
        // The touch makes the screen seek to the bar's percentage: 50 % of 180000 ms = 90000 ms,
        // delivered by the looper run that follows.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90000, mp3player.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void longPressOpensTheSongMenuWhosePlayItemPlaysIt() {
        start();
        AlertDialog menu = menu(1);
        assertEquals("Forró da Lua", shadowOf(menu).getTitle());
        // Item 0 is men_tocar and item 1 is men_baixar; the menu's title is the long-pressed song.
        assertEquals(screen.getString(R.string.men_tocar), ((MenuItem) menu.getListView().getItemAtPosition(0)).getTitle());
        assertEquals(screen.getString(R.string.men_baixar), ((MenuItem) menu.getListView().getItemAtPosition(1)).getTitle());
        shadowOf(menu).clickOnItem(0);
        Screens.stream("Forró da Lua");
        assertStreams("Forró%20da%20Lua");
    }

    @Test
    public void downloadSavesTheSongInChicabanaAndRefusesANameThatLeadsOutside() throws Exception {
        // Grants the storage permission and mounts external storage first, so the download goes
        // ahead without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        shadowOf(menu(0)).clickOnItem(1);
        // The txtDownMus dialog shows while the file is fetched; the toast marks the end.
        assertEquals(screen.getString(R.string.txtDownMus), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        Screens.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Canção é Nossa foi salva na pasta Chicabana", ShadowToast.getTextOfLatestToast());
        // The song is saved under Chicabana with its name plus .mp3, byte for byte the same as the
        // served file.
        File saved = new File(Environment.getExternalStorageDirectory(), "Chicabana/Canção é Nossa.mp3");
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/musicas/Canção é Nossa.mp3").toPath()),
                Files.readAllBytes(saved.toPath()));

        AlertDialog menu = menu(1);
        // The name is changed after the menu opened, and the failure toast names ../Fora, so the
        // download takes the name from musicas at click time; a name that climbs out of Chicabana
        // must fail and write nothing in the storage root.
        screen.musicas[1] = "../Fora";
        shadowOf(menu).clickOnItem(1);
        Screens.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("../Fora não pôde ser baixada", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Fora.mp3").exists());
    }

    @Test
    public void downloadWithoutThePermissionAsksForIt() {
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        start();
        // When a rationale is due, the download first shows the txtpermissao dialog, and only its
        // positive button starts PermissionsActivity.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(write, true);
        shadowOf(menu(0)).clickOnItem(1);
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.txtpermissao), shadowOf(why).getTitle());
        Screens.click(why, AlertDialog.BUTTON_POSITIVE);
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());

        // Without a rationale the permission screen starts at once; in both cases no Chicabana
        // folder is created before permission is given.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(write, false);
        shadowOf(menu(0)).clickOnItem(1);
        assertEquals(ask.getComponent(), shadowOf(screen).getNextStartedActivity().getComponent());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Chicabana").exists());

        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        // PermissionsActivity requests exactly the write permission and finishes on the answer,
        // here a grant.
        assertArrayEquals(new String[]{write}, shadowOf(permissions).getLastRequestedPermission().requestedPermissions);
        permissions.onRequestPermissionsResult(0, new String[]{write}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void backAsksToExitOffersMinimizeWhilePlayingAndSimCloses() {
        start();
        AlertDialog dialog = Screens.back(screen);
        // With nothing playing, the dialog hides the neutral minimize button, and the negative
        // button leaves the screen open.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        Screens.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());

        view(R.id.btn_play).performClick();
        Screens.stream("Canção é Nossa");
        // While a song plays, the neutral button sends the app to the home screen and leaves a
        // txtAbrir notification whose tap reopens Home.
        Screens.click(Screens.back(screen), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(screen.getString(R.string.txtAbrir), Screens.notificationText());
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), open.getComponent().getClassName());

        // Sim then stops the music, removes the notification, sets the config counters to 0 and
        // closes the screen.
        Screens.exitWithSim(screen);
    }
}

package br.talnovik.chicabana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;

import br.talnovik.chicabana.mp3player.mp3player;

import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/** Starts the app's screens as Home's tabs do, against the stand-in servers of stubs/. */
public final class Screens {
    /** The stand-in for the device's media player: a stream is ready once the test lets it be. */
    private static final Semaphore STREAM = new Semaphore(0);

    private Screens() {
    }

    /** Stand-in servers up, device online, and mp3player's shared state as at a first start. */
    public static void setUp() throws Exception {
        StandInServer.start();
        online(true);
        STREAM.drainPermits();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            STREAM.acquireUninterruptibly();
            return new ShadowMediaPlayer.MediaInfo(180000, 0);
        });
        mp3player.pause = false;
        mp3player.pausado = false;
        mp3player.play = true;
        mp3player.stop = false;
        mp3player.notif = false;
    }

    public static void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Home as the launcher starts it. */
    public static Home home() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(Home.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Home.class, launcher).setup().get();
    }

    /** The screen of Home's tab with that tag, started from the tab's intent as TabHost would. */
    public static <T extends Activity> T tab(Home home, String tag, Class<T> screen) {
        Intent intent = shadowOf(shadowOf(home.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The music screen, Home's first tab, once its song list has loaded. */
    public static mp3player music() {
        mp3player screen = tab(home(), "musicas", mp3player.class);
        await(() -> screen.musicas != null);
        return screen;
    }

    /** Lets the media player open the stream it waits for, and waits until the song plays. */
    public static void stream(String song) {
        STREAM.release();
        await(() -> (song + " " + context().getString(R.string.txtPlay)).equals(notificationText()));
    }

    /** The text of mp3player's notification, or null when there is none. */
    public static String notificationText() {
        Notification n = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Presses Back on a screen: the exit dialog that it opens. */
    public static AlertDialog back(Activity screen) {
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.txtSair), shadowOf(dialog).getTitle());
        return dialog;
    }

    /**
     * Sim in the exit dialog, with music playing: playback stops, the notification goes, the three
     * counters in "config" go back to 0 and the screen closes.
     */
    public static void exitWithSim(Activity screen) {
        SharedPreferences config = screen.getSharedPreferences("config", Context.MODE_PRIVATE);
        config.edit().putInt("adsrss", 2).putInt("adsfotos", 3).putInt("adsvd", 4).commit();
        click(back(screen), AlertDialog.BUTTON_POSITIVE);
        assertFalse(mp3player.mediaPlayer.isPlaying());
        assertNull(notificationText());
        for (String counter : new String[]{"adsrss", "adsfotos", "adsvd"}) {
            assertEquals(0, config.getInt(counter, -1));
        }
        assertTrue(screen.isFinishing());
    }

    /** Taps a dialog's button: the dialog hands the tap on to its listener through the main looper. */
    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen while the stand-in server can't be reached, and awaits the condition. */
    public static void serverDown(Runnable start, BooleanSupplier condition) {
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            start.run();
            await(condition);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /** Runs the main looper until the background work that the condition waits for is done. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

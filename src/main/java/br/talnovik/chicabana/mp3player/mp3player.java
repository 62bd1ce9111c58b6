/*
 * Streams mp3 tracks named by a remote listing, plays them in order with one static MediaPlayer,
 * and can save a chosen track to a folder on external storage. onCreate checks the connection and
 * starts PrefetchData, which splits the listing into three parallel name arrays, fills the list
 * and only then enables the controls. Starting a track means setting counter, the shared index
 * into those arrays, showing a loading dialog and running iniciarmusica on a new thread, which
 * posts its view changes back through h. onCompletion moves on through Prox, and a long press
 * stores the row for a context menu whose download item runs DownloadFileFromURL.
 */
package br.talnovik.chicabana.mp3player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import br.talnovik.chicabana.Home;
import br.talnovik.chicabana.R;
import br.talnovik.chicabana.util.ConnectionDetector;
import br.talnovik.chicabana.util.Get_Webpage;
import br.talnovik.chicabana.util.PermissionsActivity;
import br.talnovik.chicabana.util.TintableImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Acts as its own listener for seek-bar touches and for buffering and completion events of the
 * shared player; the generic onClick is empty because each button gets its own listener in
 * onCreate.
 */
public class mp3player extends Activity implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {
    /**
     * Static, so the player and the flags below are held at class level; onCreate makes a new one,
     * and track starts reuse it through reset() and setDataSource() rather than creating another.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * notif makes the Yes button of the exit dialog cancel notifications, and play gates the
     * one-time notification posted by getMin.
     */
    public static boolean pause = false, pausado = false, play = true, stop = false, notif = false;
    /**
     * Index of the current track into songs_array, musicas and nome_musicas, which PrefetchData
     * builds from one listing so the same index names the same track in all three; it starts at 0.
     */
    private int counter;
    ConnectionDetector cd;
    /**
     * Runs the once-a-second seek-bar ticks; it is created on the UI thread, so its posted
     * runnables run there.
     */
    private final Handler handler = new Handler();
    TintableImageView btn_play;
    TintableImageView btn_next;
    TintableImageView btn_prev;
    /**
     * pDialog shows download progress, while p_dialog shows that a track is loading and is
     * dismissed by FimProgressDialogo.
     */
    private ProgressDialog pDialog;
    private ProgressDialog p_dialog;
    TextView Info;
    private SeekBar seekBarProgress;
    private int mediaFileLengthInMilliseconds; // this value contains the song
    // duration in milliseconds.
    // Look at primarySeekBarProgressUpdater()
    private ListView listView1;
    public String[] songs_array;
    public String directory_listings = "";
    /**
     * Base address for the listing page and for the musicas folder used in both streaming and
     * download URLs.
     */
    final String site = "http://www.radio-app.example/android/chicabana/";
    public String[] musicas;
    public String[] nome_musicas;
    /**
     * Row last long-pressed, read by the context menu actions and by onCreateDialog.
     */
    private int posicaoLista;
    /**
     * Dialog id passed to showDialog and dismissDialog for the download progress dialog.
     */
    public static final int progress_bar_type = 0;
    private static String url;
    /**
     * Subfolder of external storage where downloaded tracks are written.
     */
    public static final String RECORD_PATH = "/Chicabana/";
    private ProgressBar bar;
    public static NotificationManager mNotificationManager;
    public static NotificationCompat.Builder notification;
    /**
     * Used by the loading thread to post view changes back to the UI thread.
     */
    private Handler h = new Handler();
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mp3player);
        btn_play = (TintableImageView) findViewById(R.id.btn_play);
        btn_prev = (TintableImageView) findViewById(R.id.btn_prev);
        btn_next = (TintableImageView) findViewById(R.id.btn_next);
        // The controls stay disabled until PrefetchData has filled the arrays and calls
        // AtivaBotoes, because their handlers index musicas with counter.
        btn_play.setEnabled(false);
        btn_prev.setEnabled(false);
        btn_next.setEnabled(false);
        listView1 = (ListView) findViewById(R.id.l_musicas);
        bar = (ProgressBar) findViewById(R.id.progressBar);
        bar.setVisibility(View.VISIBLE);
        Info = (TextView) findViewById(R.id.InfoHome);
        // Retry path: when online, tapping the info text hides it and fetches the listing again.
        Info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cd.isConnectingToInternet()) {
                    Toast.makeText(mp3player.this, getString(R.string.action_net), Toast.LENGTH_LONG).show();
                } else {
                    bar.setVisibility(View.VISIBLE);
                    Info.setVisibility(View.GONE);
                    listView1.setVisibility(View.VISIBLE);
                    new PrefetchData().execute();
                }
            }
        });
        // descobri se o internet ta disponivel
        cd = new ConnectionDetector(getApplicationContext());
        // Offline at start: shows the info text instead of the list, so a tap on it can retry.
        if (!cd.isConnectingToInternet()) {
            bar.setVisibility(View.GONE);
            Info.setVisibility(View.VISIBLE);
            listView1.setVisibility(View.GONE);
        } else {
            new PrefetchData().execute(); // get and process site info to play
            // file
        }

        // A tap plays that row; the adapter is built from musicas, so the row position is a valid
        // index into all three arrays.
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v,
                                    final int posicao, final long id) {
                if (!cd.isConnectingToInternet()) {
                    Toast.makeText(mp3player.this, getString(R.string.action_net), Toast.LENGTH_LONG).show();
                } else {
                    listaPlay(posicao);
                }
            }

        });

        // Returning false lets the list go on to open its context menu, which montaContextMenu has
        // just set up with the pressed row stored in posicaoLista and counter.
        listView1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int posicao,
                                           final long id) {
                posicaoLista = posicao;
                counter = posicao;
                montaContextMenu();
                return false;
            }
        });

        // TODO INICIO ADMOB
        final AdView adView = (AdView) findViewById(R.id.adView);
        final AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        // The ad view stays hidden until the listener reports a loaded ad, so a failed load takes
        // no space in the layout.
        adView.setVisibility(View.GONE);
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        // TODO FIM ADMOB
        seekBarProgress = (SeekBar) findViewById(R.id.SeekBarTestPlay);
        seekBarProgress.setMax(99); // It means 100% .0-99
        seekBarProgress.setOnTouchListener(this);
        // Buffering and completion events of this player come back to this activity through the
        // two listeners set next.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        seekBarProgress.setEnabled(false);
        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!cd.isConnectingToInternet()) {
                    Toast.makeText(mp3player.this, getString(R.string.action_net), Toast.LENGTH_LONG).show();
                } else {
                    // pause true means a track is loading or playing and the button shows the
                    // pause image. pausado marks a user pause, which iniciarmusica reads, and then
                    // clears, to skip reset(); the other controls clear it before they start.
                    if (!pause) {
                        // The worker thread starts before the dialog is shown, but it only
                        // dismisses p_dialog through a post to h, which cannot run until this
                        // click handler has returned and dialogMusica has set p_dialog.
                        InicioProgressDialogo();
                        dialogMusica();
                        btn_play.setImageResource(R.drawable.img_btn_pause);
                        pause = true;
                        stop = true;
                        notif = true;
                        Notificacao(getString(R.string.app_name), getString(R.string.txtCarregando) + " " + musicas[counter]);
                    } else {
                        btn_play.setImageResource(R.drawable.img_btn_play);
                        pause = false;
                        pausado = true;
                        stop = true;
                        mediaPlayer.pause();
                        notif = true;
                        Notificacao(getString(R.string.app_name), musicas[counter] + " " + getString(R.string.txtPause));
                    }
                }
            }
        });
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!cd.isConnectingToInternet()) {
                    Toast.makeText(mp3player.this, getString(R.string.action_net), Toast.LENGTH_LONG).show();
                } else {
                    // Moves forward one track and wraps to the first after the last: with 5
                    // tracks, counter 4 becomes 0 and the first-track dialog is shown.
                    if (counter < songs_array.length - 1) {
                        counter = counter + 1;
                        pausado = false;
                        InicioProgressDialogo();
                        dialogProxMusica();
                        btn_play.setImageResource(R.drawable.img_btn_pause);
                        pause = true;
                        play = false;
                        stop = true;
                        Notificacao(getString(R.string.app_name), getString(R.string.txtCarregando) + " " + musicas[counter]);
                    } else {
                        counter = 0;
                        pausado = false;
                        InicioProgressDialogo();
                        dialogPriMusica();
                        btn_play.setImageResource(R.drawable.img_btn_pause);
                        pause = true;
                        play = false;
                        stop = true;
                        Notificacao(getString(R.string.app_name), getString(R.string.txtCarregando) + " " + musicas[counter]);
                    }
                }
            }
        });
        btn_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!cd.isConnectingToInternet()) {
                    Toast.makeText(mp3player.this, getString(R.string.action_net), Toast.LENGTH_LONG).show();
                } else {
                    // Moves back one track and wraps to the last from the first: with 5 tracks,
                    // counter 0 becomes 4 and the last-track dialog is shown.
                    if (counter > 0) {
                        counter = counter - 1;
                        pausado = false;
                        InicioProgressDialogo();
                        dialogPrevMusica();
                        btn_play.setImageResource(R.drawable.img_btn_pause);
                        pause = true;
                        play = false;
                        notif = true;
                        stop = true;
                        Notificacao(getString(R.string.app_name), getString(R.string.txtCarregando) + " " + musicas[counter]);
                    } else {
                        counter = songs_array.length - 1;
                        pausado = false;
                        InicioProgressDialogo();
                        dialogUltMusica();
                        btn_play.setImageResource(R.drawable.img_btn_pause);
                        pause = true;
                        play = false;
                        notif = true;
                        stop = true;
                        Notificacao(getString(R.string.app_name), getString(R.string.txtCarregando) + " " + musicas[counter]);
                    }
                }
            }
        });

    }

    /**
     * Plays the given row from the start, replacing whatever is loaded: both the paused and the
     * playing case set counter, clear pausado so iniciarmusica calls reset(), show the loading
     * dialog and post a loading notification.
     */
    public void listaPlay(final int posicao) {

        if (!cd.isConnectingToInternet()) {
            Toast.makeText(this, getString(R.string.action_net), Toast.LENGTH_LONG).show();
        } else {
            if (pause) {
                counter = posicao;
                pausado = false;
                InicioProgressDialogo();
                dialogMusica();
                btn_play.setImageResource(R.drawable.img_btn_pause);
                pause = true;
                play = false;
                Notificacao(getString(R.string.app_name), getString(R.string.txtCarregando) + " "
                        + musicas[counter]);
                stop = true;
                notif = true;
            } else if (!pause) {
                counter = posicao;
                pausado = false;
                InicioProgressDialogo();
                dialogMusica();
                btn_play.setImageResource(R.drawable.img_btn_pause);
                pause = true;
                play = false;
                notif = true;
                Notificacao(getString(R.string.app_name), getString(R.string.txtCarregando) + " "
                        + musicas[counter]);
                stop = true;
            } else {
                btn_play.setImageResource(R.drawable.img_btn_play);
                pause = false;
                play = true;
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Each of these five helpers shows a cancellable loading dialog for musicas[counter],
     * differing only in the message prefix, and stores it in p_dialog for FimProgressDialogo to
     * dismiss.
     */
    private void dialogMusica() {
        p_dialog = ProgressDialog.show(mp3player.this, "", getString(R.string.txtCarMus)
                + musicas[counter], false, true);
    }

    private void dialogProxMusica() {
        p_dialog = ProgressDialog
                .show(mp3player.this, "", getString(R.string.txtCarProx) + musicas[counter], false, true);
    }

    private void dialogPrevMusica() {
        p_dialog = ProgressDialog.show(mp3player.this, "", getString(R.string.txtCarAnt) + musicas[counter], false, true);
    }

    private void dialogPriMusica() {
        p_dialog = ProgressDialog.show(mp3player.this, "", getString(R.string.txtCarPri) + musicas[counter], false, true);
    }

    private void dialogUltMusica() {
        p_dialog = ProgressDialog.show(mp3player.this, "", getString(R.string.txtCarUlt) + musicas[counter], false, true);
    }

    /**
     * Required by the interface; the buttons use their own listeners instead.
     */
    @Override
    public void onClick(final View v) {

    }

    /**
     * Sets progress as a percentage of the track: at 45000 ms of 180000 ms, 45000/180000*100 gives
     * 25. While playing it schedules itself again in 1000 ms, so a pause or stop ends the loop and
     * the next iniciarmusica starts it again.
     */
    private void primarySeekBarProgressUpdater() {
        seekBarProgress.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100)); // a percentage of "was playing"/"song length"
        if (mediaPlayer.isPlaying()) {
            Runnable updater = new Runnable() {
                @Override
                public void run() {
                    primarySeekBarProgressUpdater();
                }
            };
            handler.postDelayed(updater, 1000);
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (v.getId() == R.id.SeekBarTestPlay) {
            /**
             * Seekbar onTouch event handler. Method which seeks MediaPlayer to
             * seekBar primary progress position
             */
            if (mediaPlayer.isPlaying()) {
                final SeekBar sb = (SeekBar) v;
                // Maps the 0-99 progress back to milliseconds with integer math: a 180000 ms track
                // gives 1800 ms per step, so progress 25 seeks to 45000 ms.
                final int playPositionInMilliseconds = (mediaFileLengthInMilliseconds / 100)
                        * sb.getProgress();
                mediaPlayer.seekTo(playPositionInMilliseconds);
            }
        }
        // Returning false leaves the touch to the SeekBar itself, which keeps moving its thumb as
        // usual.
        return false;
    }

    @Override
    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
        /**
         * Method which updates the SeekBar secondary progress by current
         * song loading from URL position
         */
        seekBarProgress.setSecondaryProgress(percent);
    }

    /**
     * At the end of a track, advances with Prox when online; offline it only shows the message and
     * no further track is loaded.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {

        if (!cd.isConnectingToInternet()) {
            Toast.makeText(this, getString(R.string.action_net), Toast.LENGTH_LONG).show();
        } else {
            Prox();
        }
    }

    /**
     * Starts the next track without showing a new loading dialog. After the last track it instead
     * stops the player, removes notifications, sets counter back to 0 and shows the play image, so
     * the list plays through once.
     */
    private void Prox() {
        if (counter < songs_array.length - 1) {
            counter = counter + 1;
            InicioProgressDialogo();
            btn_play.setImageResource(R.drawable.img_btn_pause);
            pause = true;
            play = false;
            pausado = false;
            Notificacao(getString(R.string.app_name), getString(R.string.txtCarregando) + " " + musicas[counter]);
        } else {
            counter = 0;
            mediaPlayer.stop();
            mNotificationManager.cancelAll();
            btn_play.setImageResource(R.drawable.img_btn_play);
            pause = false;
            pausado = false;
        }
    }

    /**
     * Only the not-paused path calls reset(), which returns the player to idle so that a new data
     * source is accepted. The URL is site + "musicas/" + the space-encoded name + ".mp3". Errors
     * are printed; when the stream can't be opened (IOException), paraMusica shows the player
     * stopped and start() is skipped.
     */
    private void iniciarmusica() {
        try {
            if (pausado) {
                pausado = false;
                url = site + "musicas/" + songs_array[counter] + ".mp3";
                mediaPlayer.setDataSource(url);
            } else {
                mediaPlayer.reset();
                url = site + "musicas/" + songs_array[counter] + ".mp3";
                mediaPlayer.setDataSource(url);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            paraMusica();
            return;
        }
        // prepare() blocks until the stream is ready, which is why this runs on the thread from
        // InicioProgressDialogo rather than on the UI thread.
        try {
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            paraMusica();
            return;
        }
        mediaPlayer.start();
        // Read after start so the seek-bar math has the track length;
        // primarySeekBarProgressUpdater divides by this value.
        mediaFileLengthInMilliseconds = mediaPlayer.getDuration(); // gets the song length in milliseconds from URL
        primarySeekBarProgressUpdater();
        Notificacao(getString(R.string.app_name), musicas[counter] + " " + getString(R.string.txtPlay));
    }

    /**
     * Runs iniciarmusica on a new thread and then asks the UI thread to dismiss the loading
     * dialog, even when loading threw an exception, which is swallowed here.
     */
    private void InicioProgressDialogo() {
        final Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    iniciarmusica();
                } catch (final Exception e) {
                }
                FimProgressDialogo();
            }
        };
        t.start();
    }

    /**
     * From the worker: the track could not be opened, so the button and state go back to stopped
     * and the loading notification is removed.
     */
    private void paraMusica() {
        // Posted to h because views may only be changed on the UI thread, while this is called
        // from the loading thread.
        h.post(new Runnable() {
            @Override
            public void run() {
                btn_play.setImageResource(R.drawable.img_btn_play);
                pause = false;
                mNotificationManager.cancelAll();
            }
        });
    }

    private void FimProgressDialogo() {
        h.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread and dismisses whichever loading dialog p_dialog holds.
                p_dialog.dismiss();
            }
        });
    }

    /**
     * Showing Dialog
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // The Activity calls this the first time showDialog is used with an id and then reuses the
        // returned dialog. It sets counter to the long-pressed row, so the download's file name
        // and messages refer to that track, and builds a horizontal 0-100 progress dialog.
        switch (id) {
            case progress_bar_type: // we set this to 0
                counter = posicaoLista;
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.txtDownMus));
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;

            default:
                return null;
        }
    }

    /**
     * Background Async Task to download file
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread Show Progress Bar Dialog
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(progress_bar_type);

        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(final String... f_url) {
            // Streams the URL into musicas[counter] + ".mp3" inside the backup folder in 1024-byte
            // chunks, publishing the percent done: after 512000 of 2048000 bytes it publishes 25.
            // Returns the URL on success and null on any exception, which onPostExecute reads as a
            // failure.
            int count;
            File arquivo = null;
            try {
                final URL url = new URL(f_url[0]);
                final URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                final int lengthOfFile = connection.getContentLength();
                // download the file
                final InputStream input = new BufferedInputStream(url.openStream(),
                        8192);
                // Output stream
                arquivo = arquivoNaPasta(musicas[counter] + ".mp3");
                final OutputStream output = new FileOutputStream(arquivo);
                final byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
                return f_url[0];

            } catch (final Exception e) {
                Log.e("Error: ", e.getMessage());
                // A failed download leaves no partial file behind.
                if (arquivo != null) {
                    arquivo.delete();
                }
            }
            return null;
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(final String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(final String file_url) {
            // dismiss the dialog after the file was downloaded; file_url is null when it failed
            dismissDialog(progress_bar_type);
            if (file_url == null) {
                Toast.makeText(mp3player.this, musicas[counter] + getString(R.string.txtDownErro), Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(
                    mp3player.this,
                    musicas[counter] + getString(R.string.txtDownCon) + " "
                            + getString(R.string.app_name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show the dialog for context menu
     */
    private void montaContextMenu() {
        listView1.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu conMenu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                conMenu.setHeaderTitle(musicas[counter]);
                conMenu.add(0, 0, 0, getString(R.string.men_tocar));
                conMenu.add(0, 1, 0, getString(R.string.men_baixar));
            }
        });

    }

    /**
     * Item 0 plays the long-pressed row, and item 1 downloads it once write permission is held.
     * Without the permission it opens PermissionsActivity, directly or after a rationale dialog,
     * and does not download in that pass, so the user has to pick the item again. Returns false in
     * every case.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                if (!cd.isConnectingToInternet()) {
                    Toast.makeText(this, getString(R.string.action_net), Toast.LENGTH_LONG).show();
                } else {
                    listaPlay(posicaoLista);
                }
                break;
            case 1:
                if (!cd.isConnectingToInternet()) {
                    Toast.makeText(this, getString(R.string.action_net), Toast.LENGTH_LONG).show();
                } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.txtpermissao))
                                .setMessage(getString(R.string.txtpermissaomsg));
                        dialog.setPositiveButton(getString(R.string.txtSim), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                Intent i3 = new Intent(getBaseContext(), PermissionsActivity.class);
                                startActivity(i3);
                            }
                        });
                        dialog.setNegativeButton(getString(R.string.txtNao), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                            }
                        });
                        dialog.show();
                    } else {
                        Intent i2 = new Intent(getBaseContext(), PermissionsActivity.class);
                        startActivity(i2);
                    }
                } else {
                    // The folder must exist before the file from arquivoNaPasta can be opened for
                    // writing.
                    setPastaBackup(); // cria a pasta no Sdcard
                    download(posicaoLista);
                }
                break;
        }
        return false;
    }

    /**
     * Stops any playback and removes its notification, then builds the URL from
     * nome_musicas[counter], whose accented letters are percent-encoded; the saved file takes the
     * plain musicas name.
     */
    public void download(final int posicaoDown) {
        if (mediaPlayer.isPlaying()) {
            btn_play.setImageResource(R.drawable.img_btn_play);
            pause = false;
            mediaPlayer.stop();
            mNotificationManager.cancelAll();
        }

        url = site + "musicas/" + nome_musicas[counter] + ".mp3";
        // iniciando a asyctask para baixar o arquivo.
        new DownloadFileFromURL().execute(url);
    }

    /**
     * Resolves the name inside the backup folder after canonicalizing both paths. A name such as
     * "../x.mp3" resolves outside the folder and is rejected with IOException. The folder itself
     * is not created here.
     */
    private static File arquivoNaPasta(final String nome) throws IOException {
        final File pasta = new File(Environment.getExternalStorageDirectory(), RECORD_PATH).getCanonicalFile();
        final File arquivo = new File(pasta, nome).getCanonicalFile();
        if (!arquivo.getPath().startsWith(pasta.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + nome);
        }
        return arquivo;
    }

    /**
     * True only when external storage is mounted with read and write access.
     */
    public static boolean getSDCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creates the folder and any missing parents only when storage is mounted; an existing folder
     * is left as it is.
     */
    public static void setPastaBackup() {
        if (mp3player.getSDCard()) {
            File pasta = new File(Environment.getExternalStorageDirectory(), RECORD_PATH);
            if (!pasta.exists()) {
                pasta.mkdirs();
            }
        }
    }

    /**
     * Posts or replaces the single status notification: id 0 is used on every call, so each
     * message replaces the last one, and cancelAll elsewhere removes it. Tapping it opens Home,
     * and FLAG_CANCEL_CURRENT replaces any earlier pending intent with this one.
     */
    private void Notificacao(final String title, final String message) {
        final long when = System.currentTimeMillis();
        final Intent notificationIntent = new Intent(this, Home.class);
        notificationIntent
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification = new NotificationCompat.Builder(this);
        notification.setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(when)
                .setSmallIcon(getNotificationIcon())
                .setTicker(getString(R.string.app_name))
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK)
                .setContentIntent(contentIntent).setContentInfo("");
        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, notification.build());
    }
    /**
     * From Lollipop on, a white icon is used in the status bar; earlier versions get the launcher
     * icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_volume_up_white : R.drawable.ic_launcher;
    }
    /**
     * Exit confirmation: Yes stops playback, removes notifications, zeroes three counters in the
     * "config" preferences and finishes, while No does nothing. Minimize is offered only while a
     * track is playing.
     */
    private void getSair() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setPositiveButton(R.string.txtSim, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                if (notif) {
                    mNotificationManager.cancelAll();
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mNotificationManager.cancelAll();
                }
                SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("adsrss", 0);
                editor.putInt("adsfotos", 0);
                editor.putInt("adsvd", 0);
                editor.commit();
                mp3player.this.finish();
            }
        });
        dialog.setNegativeButton(R.string.txtNao,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                    }
                });
        if (mediaPlayer.isPlaying()) {
            dialog.setNeutralButton(R.string.txtMinimizar,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mp3player.this.getMin();
                        }
                    });
        }
        dialog.setTitle(R.string.txtSair);
        dialog.show();
    }
    /**
     * Back opens the exit dialog and consumes the key; every other key goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean retorno = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getSair();
            retorno = true;
        } else {
            retorno = super.onKeyDown(keyCode, event);
        }
        return retorno;
    }
    /**
     * Sends the user to the home screen without finishing this activity. The reopen notification
     * is posted only while play is still true, and play is then cleared so later minimizes skip
     * it.
     */
    private void getMin() {
        final Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_HOME);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(main);
        if (play) {
            Notificacao(getString(R.string.app_name), getString(R.string.txtAbrir));
            play = false;
        }
    }
    /**
     * Fetches the track listing off the UI thread, then builds the three name arrays and fills the
     * list once it returns.
     */
    private class PrefetchData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // before making http calls
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            try {
                // The page body comes back as one string, which onPostExecute splits on ":::".
                final Get_Webpage obj = new Get_Webpage(site + "musicas.php");
                directory_listings = obj.get_webpage_source();
            } catch (final Exception e) {
                // Views may only be touched on the UI thread: onCancelled shows the message there.
                cancel(false);
            }
            return null;
        }

        /**
         * Runs on the UI thread after cancel(false) in doInBackground and takes the place of
         * onPostExecute, so a failed fetch shows the retry text and builds no arrays.
         */
        @Override
        protected void onCancelled() {
            bar.setVisibility(View.GONE);
            Info.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // Three separate splits give three independent arrays in the same order. songs_array
            // encodes only spaces, for streaming URLs; musicas keeps the raw names for display,
            // file names and messages; nome_musicas also percent-encodes the listed accented
            // letters, for download URLs. For "A B:::C", songs_array is ["A%20B", "C"].
            songs_array = directory_listings.split(":::");
            // music title
            for (int i = 0; i < songs_array.length; i++) {
                songs_array[i] = songs_array[i].replaceAll(" ", "%20");
            }
            musicas = directory_listings.split(":::");
            nome_musicas = directory_listings.split(":::");
            for (int t = 0; t < nome_musicas.length; t++) {
                nome_musicas[t] = nome_musicas[t].replaceAll(" ", "%20");
                nome_musicas[t] = nome_musicas[t].replace("É", "%c3%89");
                nome_musicas[t] = nome_musicas[t].replace("é", "%c3%a9");
                nome_musicas[t] = nome_musicas[t].replace("ú", "%c3%ba");
                nome_musicas[t] = nome_musicas[t].replace("ó", "%c3%b3");
                nome_musicas[t] = nome_musicas[t].replace("ã", "%c3%a3");
                nome_musicas[t] = nome_musicas[t].replace("á", "%c3%a1");
                nome_musicas[t] = nome_musicas[t].replace("í", "%c3%ad");
                nome_musicas[t] = nome_musicas[t].replace("â", "%c3%a2");
                nome_musicas[t] = nome_musicas[t].replace("ô", "%c3%b4");
                nome_musicas[t] = nome_musicas[t].replace("î", "%c3%ae");
                nome_musicas[t] = nome_musicas[t].replace("ç", "%c3%a7");
                nome_musicas[t] = nome_musicas[t].replace("õ", "%c3%b5");
                nome_musicas[t] = nome_musicas[t].replace("ê", "%c3%aa");
            }
            // The adapter shows musicas, so a row position can be used directly as counter.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    mp3player.this, R.layout.mp3lista, musicas);
            bar.setVisibility(View.GONE);
            listView1.setVisibility(View.VISIBLE);
            listView1.setAdapter(adapter);
            AtivaBotoes(); // metodo para ativar os botoes so depois que a
            // lista estiver disponivel.
        }
    }

    /**
     * Enables the three buttons and the seek bar; it is called only after the arrays exist.
     */
    private void AtivaBotoes() {
        btn_play.setEnabled(true);
        btn_prev.setEnabled(true);
        btn_next.setEnabled(true);
        seekBarProgress.setEnabled(true);
    }
    /**
     * Resets the same three preference counters as the exit dialog, then System.exit(0) ends the
     * whole app process, including any playback by the static player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences pref = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("adsrss", 0);
        editor.putInt("adsfotos", 0);
        editor.putInt("adsvd", 0);
        editor.commit();
        System.exit(0);
    }
}

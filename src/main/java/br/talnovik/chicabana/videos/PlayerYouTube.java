/*
 * Plays one video chosen in the video list: the title, description and id arrive as intent extras,
 * and the id is put into a YouTube embed URL that a WebView loads.
 */
package br.talnovik.chicabana.videos;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import br.talnovik.chicabana.R;

/**
 * Shows the chosen video's title and description and plays it on YouTube's embed page.
 */
public class PlayerYouTube extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        ((TextView) findViewById(R.id.playerTitulo)).setText(getIntent().getStringExtra("video_title"));
        ((TextView) findViewById(R.id.playerDesc)).setText(getIntent().getStringExtra("video_desc"));
        WebView player = (WebView) findViewById(R.id.playerVideo);
        player.getSettings().setJavaScriptEnabled(true);
        // Together with autoplay=1 in the URL, this lets the video start on load without a tap;
        // the embed page also needs JavaScript to play at all.
        player.getSettings().setMediaPlaybackRequiresUserGesture(false);
        player.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("video_id") + "?autoplay=1");
    }
}

package br.talnovik.chicabana;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import br.talnovik.chicabana.mp3player.mp3player;
import br.talnovik.chicabana.videos.VideosPlayLista;

/**
 * The launcher screen: the music player is the first tab, so it is created first and keeps playing
 * while the videos tab is open.
 */
public class Home extends TabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("musicas").setIndicator(getString(R.string.tab_musicas))
                .setContent(new Intent(this, mp3player.class)));
        tabHost.addTab(tabHost.newTabSpec("videos").setIndicator(getString(R.string.tab_videos))
                .setContent(new Intent(this, VideosPlayLista.class)));
    }
}

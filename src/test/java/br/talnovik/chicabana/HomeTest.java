/*
 * Starts Home the way the launcher does and checks its two tabs, their labels, and that the music
 * tab's screen lists the four songs of the site.
 */
package br.talnovik.chicabana;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import br.talnovik.chicabana.mp3player.mp3player;
import br.talnovik.chicabana.videos.VideosPlayLista;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        Screens.setUp();
    }

    /** S1, and the README's start: prints what the first tab's screen lists. */
    @Test
    public void opensOnTheMusicScreenAndOffersTheVideos() {
        Home home = Screens.home();
        ShadowTabHost tabs = shadowOf(home.getTabHost());
        assertEquals("Músicas", shadowOf(tabs.getCurrentTabSpec()).getIndicatorLabel());
        assertEquals("Vídeos", shadowOf(tabs.getSpecByTag("videos")).getIndicatorLabel());
        // The music screen is built before the videos screen, in Home's tab order.
        mp3player music = Screens.tab(home, "musicas", mp3player.class);
        Screens.tab(home, "videos", VideosPlayLista.class);
        // The song list loads in the background; await runs the main looper until musicas is set,
        // so the list read below is already filled.
        Screens.await(() -> music.musicas != null);
        ListView list = (ListView) music.findViewById(R.id.l_musicas);
        StringBuilder shown = new StringBuilder("Músicas:");
        for (int i = 0; i < list.getCount(); i++) {
            shown.append("\n  ").append(list.getItemAtPosition(i));
        }
        System.out.println(shown);
        // The list is printed before the count check, so a failing run still shows what was
        // listed.
        assertEquals(4, list.getCount());
    }
}

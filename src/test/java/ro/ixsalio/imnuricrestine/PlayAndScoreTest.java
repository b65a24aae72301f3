/*
 * Robolectric tests of song playback from the hymn and score screens and of the score pages, with
 * SongServer started on local ports when a test needs the network. start sets up process lifecycle
 * tracking and runs MediaService's scheduled job before building Imnuri, and the servers each test
 * starts are stopped afterwards. The playback state is read from "isPlaying" in "IPref", and the
 * shadow of the most recently created MediaPlayer is kept in player. Some tests drive the player
 * and the score screen through the app's broadcasts, not through menus.
 */
package ro.ixsalio.imnuricrestine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.ixsalio.imnuricrestine.Screens.fragment;
import static ro.ixsalio.imnuricrestine.Screens.icon;
import static ro.ixsalio.imnuricrestine.Screens.idleUntil;
import static ro.ixsalio.imnuricrestine.Screens.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class PlayAndScoreTest {
    /**
     * The data source each test expects the player to get; it is registered in start with a 60000
     * ms duration and a 200 ms preparation delay.
     */
    private static final String MP3 = "https://songs.example:15678/mp3/1.mp3";
    /**
     * Collected so stopServers can stop each one, letting the next test start servers on the same
     * ports.
     */
    private final List<HttpsServer> servers = new ArrayList<>();
    /**
     * Replaced by the create listener each time a MediaPlayer is created, so it always refers to
     * the latest one.
     */
    private ShadowMediaPlayer player;
    private Imnuri imnuri;

    /** The device's part: the scheduled job and ProcessLifecycleOwner started, as at app start. */
    @Before
    public void start() {
        Screens.newProcess();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // The job is started directly on the created service, with null parameters.
        Robolectric.buildService(MediaService.class).create().get().onStartJob(null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MP3), new ShadowMediaPlayer.MediaInfo(60000, 200));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        imnuri = Robolectric.buildActivity(Imnuri.class).setup().get();
    }

    @After
    public void stopServers() {
        servers.forEach(server -> server.stop(0));
    }

    /**
     * Gives the active network the INTERNET capability; the check server always starts, while the
     * song server starts only when songServerUp is true, which is how the ERR-002 case is set up.
     */
    private void online(boolean songServerUp) throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        servers.add(SongServer.start(SongServer.CHECK_PORT));
        if (songServerUp) servers.add(SongServer.start(SongServer.SONG_PORT));
    }

    /**
     * Returns null until a state has been stored.
     */
    private static String playing() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("IPref", Context.MODE_PRIVATE)
                .getString("isPlaying", null);
    }

    /** Taps an item when the screen lets it be tapped, and waits for the state it leads to. */
    private static void tap(Activity screen, int item, String state) {
        // The item is tapped only once it is enabled, and the helper then waits until "isPlaying"
        // holds the given state.
        idleUntil(() -> menu(screen).findItem(item).isEnabled());
        menu(screen).performIdentifierAction(item, 0);
        idleUntil(() -> state.equals(playing()));
    }

    private static String errorShown() {
        // Waits for any dialog, then returns the text of its message view.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void playPauseAndStopAHymn() throws Exception {
        online(true);
        TextMelodie hymn = Screens.openHymn(imnuri, 1);
        Menu menu = menu(hymn);
        // Before playback, play is shown and stop is hidden.
        assertTrue(menu.findItem(R.id.play_item).isVisible());
        assertFalse(menu.findItem(R.id.stop_item).isVisible());

        tap(hymn, R.id.play_item, "PLAY");
        assertEquals(DataSource.toDataSource(MP3), player.getDataSource());
        idleUntil(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
        // Icon index 0 is the play item, which shows a pause icon while the song plays.
        assertEquals(R.drawable.ic_content_pause, icon(menu, 0));
        assertTrue(menu.findItem(R.id.stop_item).isVisible());

        tap(hymn, R.id.play_item, "PAUSE");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(R.drawable.ic_content_play, icon(menu, 0));
        assertTrue(menu.findItem(R.id.stop_item).isVisible());

        tap(hymn, R.id.stop_item, "STOP");
        // Stopping releases the player, which leaves it in the END state, and hides the stop item
        // again.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(menu.findItem(R.id.stop_item).isVisible());

        tap(hymn, R.id.play_item, "PLAY");
        idleUntil(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
        // Leaving the hymn while it plays must stop the song.
        hymn.onBackPressed();
        idleUntil(() -> "STOP".equals(playing()));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void playShowsErr002WhenTheSongServerIsDownAndErr001Offline() throws Exception {
        TextMelodie offline = Screens.openHymn(imnuri, 1);
        menu(offline).performIdentifierAction(R.id.play_item, 0);
        // With no network set up, play shows an error dialog ending in "(ERR-001)".
        assertTrue(errorShown().endsWith("(ERR-001)"));
        offline.onBackPressed();

        online(false);
        TextMelodie hymn = Screens.openHymn(imnuri, 1);
        menu(hymn).performIdentifierAction(R.id.play_item, 0);
        // Waits until the latest dialog is no longer the ERR-001 one before checking for ERR-002;
        // playback must be left in "STOP".
        idleUntil(() -> !errorShown().endsWith("(ERR-001)"));
        assertTrue(errorShown().endsWith("(ERR-002)"));
        assertEquals("STOP", playing());
    }

    /** Sends one of the app's broadcasts with a song id, as its screens do. */
    private void send(String action, int id) {
        // The package is set so the broadcast reaches only this app's receivers.
        imnuri.sendOrderedBroadcast(new Intent("ro.ixsalio.imnuricrestine." + action).putExtra("cantareId", id)
                .setPackage(BuildConfig.APPLICATION_ID), null);
        idleUntil(() -> true);
    }

    @Test
    public void aPausedSongGoesOnWhereItWasAndAnotherStartsAtItsBeginning() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MP3.replace("1.mp3", "2.mp3")),
                new ShadowMediaPlayer.MediaInfo(60000, 200));
        // Song 1 played twice, then song 2: the repeated song must resume at or past where it was
        // paused, while song 2 must start before that point.
        int[] songs = {1, 1, 2};
        int paused = 0;
        for (int song : songs) {
            send("MPPLAY", song);
            idleUntil(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
            int start = player.getCurrentPositionRaw();
            assertTrue(song == 1 ? start >= paused : start < paused);
            // Advances the main looper by five seconds so the playback position moves before the
            // pause.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            send("MPPAUSE", 0);
            paused = player.getCurrentPositionRaw();
        }
    }

    /** Opens the score as SHOWPNG does, the score button being behind the bonus lock. */
    private ActivityController<PNGMelodie> scoreScreen(int id) {
        send("SHOWPNG", id);
        // The activity is built from the intent that the SHOWPNG broadcast started.
        return Robolectric.buildActivity(PNGMelodie.class, shadowOf(imnuri).getNextStartedActivity()).setup();
    }

    private PNGMelodie score(int id) {
        return scoreScreen(id).get();
    }

    private static Bitmap page(View pageView) {
        idleUntil(() -> ((ImageView) pageView).getDrawable() != null);
        return ((BitmapDrawable) ((ImageView) pageView).getDrawable()).getBitmap();
    }

    @Test
    public void onePageScoreWithPlayAndFavourite() throws Exception {
        online(true);
        PNGMelodie score = score(1);
        idleUntil(() -> score.getSupportFragmentManager().getFragments().size() == 1);
        Bitmap image = page(fragment(score, PNGFrag1.class).requireView().findViewById(R.id.img_view));
        assertEquals(300 + 500, image.getWidth());
        assertEquals(200 + 500, image.getHeight());
        // A one-page score has a single tab and keeps the page counter hidden.
        assertEquals(1, ((TabLayout) score.findViewById(R.id.tabLayout)).getTabCount());
        assertEquals(View.INVISIBLE, score.findViewById(R.id.pages).getVisibility());

        tap(score, R.id.play_item, "PLAY");
        assertEquals(DataSource.toDataSource(MP3), player.getDataSource());
        tap(score, R.id.stop_item, "STOP");

        menu(score).performIdentifierAction(R.id.favorit_item, 0);
        // Icon index 2 is the favourite item, which must turn to the full star.
        idleUntil(() -> icon(menu(score), 2) == R.drawable.ic_content_star_full);
        assertEquals("Imn \"1\" adăugat la favorite", ShadowToast.getTextOfLatestToast());
        // The hymn must be stored as a favourite under "TITLU_IMNURI".
        assertTrue(Screens.isFavourite("TITLU_IMNURI", 1));
    }

    @Test
    public void twoPageScoreCountsItsPages() throws Exception {
        online(true);
        PNGMelodie score = score(14);
        // A two-page score makes one fragment per page, and the counter follows the selected tab,
        // from "1/2" to "2/2".
        idleUntil(() -> score.getSupportFragmentManager().getFragments().size() == 2);
        TabLayout tabs = score.findViewById(R.id.tabLayout);
        TextView pages = score.findViewById(R.id.pages);
        assertEquals(2, tabs.getTabCount());
        assertEquals("1/2", pages.getText().toString());
        assertEquals(740, page(fragment(score, PNGFrag1.class).requireView().findViewById(R.id.img_view)).getHeight());
        tabs.getTabAt(1).select();
        assertEquals("2/2", pages.getText().toString());
        assertEquals(680, page(fragment(score, PNGFrag2.class).requireView().findViewById(R.id.img_view2)).getHeight());
    }

    @Test
    public void scoreShowsErr001OfflineAndErr003ForAMissingImage() throws Exception {
        PNGMelodie offline = score(1);
        // Offline, the score shows ERR-001 and makes its error image visible.
        assertTrue(errorShown().endsWith("(ERR-001)"));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.img_view_error).getVisibility());
        offline.onBackPressed();

        online(true);
        // With the servers up, hymn 5's score leads to ERR-003, and the error image is shown in
        // the page fragment.
        PNGMelodie missing = score(5);
        idleUntil(() -> !errorShown().endsWith("(ERR-001)"));
        assertTrue(errorShown().endsWith("(ERR-003)"));
        View error = fragment(missing, PNGFrag1.class).requireView().findViewById(R.id.img_view_error);
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void leavingTheScoreWhileItsPageLoads() throws Exception {
        online(true);
        ActivityController<PNGMelodie> screen = scoreScreen(1);
        idleUntil(() -> screen.get().getSupportFragmentManager().getFragments().size() == 1);
        // The page arrives before the screen is closed, and is handed to the main thread after.
        Thread.sleep(1000);
        screen.get().onBackPressed();
        // Drives the screen through pause, stop and destroy while the page is still on its way,
        // then idles so it is handed over after destruction; the test expects the screen to end up
        // destroyed.
        screen.pause().stop().destroy();
        idleUntil(() -> true);
        assertTrue(screen.get().isDestroyed());
    }
}

/*
 * Streams a song's MP3 from a URL built from its numeric id, driven by play, pause and stop
 * broadcasts received while the service runs. The receiver sets the shared song id and resume
 * position, then calls playSong, pauseSong or stopSong, which share one MediaPlayer. Each method
 * reports back through package-limited broadcasts and an "isPlaying" preference. Playback is also
 * stopped when the whole app goes to the background and when the service is destroyed.
 */
package ro.ixsalio.imnuricrestine;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Patterns;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

public class MPService extends Service implements LifecycleObserver {

    // Handle media player states
    final String MPPLAY = "ro.ixsalio.imnuricrestine.MPPLAY";
    final String MPSTOP = "ro.ixsalio.imnuricrestine.MPSTOP";
    /**
     * Only MPPLAY, MPSTOP and MPPAUSE are received; the other actions here are only sent by this
     * service to update the UI.
     */
    final String MPERR1 = "ro.ixsalio.imnuricrestine.MPERR1";
    final String MPPLAYICON = "ro.ixsalio.imnuricrestine.MPPLAYICON";
    final String MPPAUSEICON = "ro.ixsalio.imnuricrestine.MPPAUSEICON";
    final String MPPAUSE = "ro.ixsalio.imnuricrestine.MPPAUSE";
    final String STOPSPINNER = "ro.ixsalio.imnuricrestine.STOPSPINNER";
    final String PACKAGE = "ro.ixsalio.imnuricrestine";

    private static final String TAG = "MPService";
    private MediaPlayer mediaPlayer;

    /**
     * 0 means no song chosen, and playSong then answers with MPERR1 instead of playing.
     */
    private int cantareId = 0;
    /**
     * Playback position in milliseconds saved by pauseSong; it goes back to 0 on stop, on
     * completion or when another song is requested.
     */
    private int pozitie = 0;
    /**
     * The song id and ".mp3" are appended, so song 12 is fetched from this base followed by
     * "12.mp3".
     */
    private final String MP3URL = "https://media.example:15678/mp3/";
    /**
     * The "isPlaying" key holds "PLAY", "PAUSE" or "STOP".
     */
    static SharedPreferences settings;
    static SharedPreferences.Editor editor;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = getSharedPreferences("IPref", MODE_PRIVATE);

        // The editor must exist before any receiver call, since every play, pause and stop writes
        // through it.
        editor = settings.edit();
        registerEventReceiver();

        // Observing the process lifecycle, not an activity's, makes ON_STOP mean that no activity
        // of the app is visible.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        stopSong();
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps a late broadcast from restarting playback after the player is
        // released.
        unregisterReceiver(MPBroadcastReceiver);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        stopSong();
        super.onDestroy();
    }

    private void registerEventReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MPPLAY);
        intentFilter.addAction(MPSTOP);
        intentFilter.addAction(MPPAUSE);

        // Senders must hold this permission for their broadcast to be delivered.
        registerReceiver(MPBroadcastReceiver, intentFilter, PACKAGE + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    private final BroadcastReceiver MPBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            if (action.equalsIgnoreCase(MPPLAY)) {
                // A missing "cantareId" extra reads as 0. A paused position belongs to its own
                // song only.
                if (extras.getInt("cantareId") != cantareId) {
                    pozitie = 0;
                }
                cantareId = extras.getInt("cantareId");
                playSong();
            } else if (action.equalsIgnoreCase(MPSTOP)) {
                stopSong();
            } else if (action.equalsIgnoreCase(MPPAUSE)) {
                pauseSong();
            }
        }
    };

    /**
     * The preference is set to PLAY and the pause icon shown as soon as preparation is requested;
     * STOPSPINNER is sent later, from the prepared or error listener.
     */
    public void playSong() {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // On completion the player is released and nulled, so the next play builds a new one
            // starting at 0.
            mediaPlayer.setOnCompletionListener(mp -> {
                        //song is complete. Release resources or modify data
                        stopSong();
                    }
            );
        }
        // reset returns the player to the idle state that setDataSource requires.
        mediaPlayer.reset();  // allow the song to be played again if the end has been reached

        // Returns before the preference and icon are touched.
        if (cantareId == 0) {
            sendBroadcast(new Intent(MPERR1).setPackage(PACKAGE));
            return;
        }
        if (Patterns.WEB_URL.matcher(MP3URL + cantareId + ".mp3").matches()) {
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(MP3URL + cantareId + ".mp3");
                // Returns at once; seeking and starting happen in the prepared listener below.
                mediaPlayer.prepareAsync();

                mediaPlayer.setVolume(0.5f, 0.5f);
                mediaPlayer.setLooping(false);

                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    sendBroadcast(new Intent(STOPSPINNER).setPackage(PACKAGE));
                    sendBroadcast(new Intent(MPERR1).setPackage(PACKAGE));
                    // Returning false makes MediaPlayer also call the completion listener, so an
                    // error ends in stopSong.
                    return false;
                });

                mediaPlayer.setOnPreparedListener(arg0 -> {
                    // Resumes at the position saved by pauseSong, or at 0 after a stop or for
                    // another song.
                    mediaPlayer.seekTo(pozitie);
                    mediaPlayer.start();
                    sendBroadcast(new Intent(STOPSPINNER).setPackage(PACKAGE));
                });

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        editor.putString("isPlaying", "PLAY");
        editor.apply();

        sendBroadcast(new Intent(MPPAUSEICON).setPackage(PACKAGE));

    }

    public void pauseSong() {
        // Does nothing unless audio is playing, so a pause during preparation leaves pozitie
        // unchanged.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.setVolume(0, 0);
            mediaPlayer.pause();
            pozitie = mediaPlayer.getCurrentPosition();
            editor.putString("isPlaying", "PAUSE");
            editor.apply();
            sendBroadcast(new Intent(MPPLAYICON).setPackage(PACKAGE));
            sendBroadcast(new Intent(STOPSPINNER).setPackage(PACKAGE));
        }
    }

    public void stopSong() {
        // Runs even with no player, so the preference and icons still reset to the stopped state.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0, 0);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            pozitie = 0;
        }
        editor.putString("isPlaying", "STOP");
        editor.apply();
        sendBroadcast(new Intent(MPPLAYICON).setPackage(PACKAGE));
        sendBroadcast(new Intent(STOPSPINNER).setPackage(PACKAGE));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

}

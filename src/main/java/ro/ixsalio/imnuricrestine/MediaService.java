/*
 * Plays song MP3s streamed from the song server while the app is in the foreground, steered by
 * in-package broadcasts. onStartJob must run first: it sets the static preferences editor that
 * every play, pause and stop writes to, registers the receiver for MPPLAY, MPSTOP and MPPAUSE, and
 * watches the process lifecycle so that backgrounding the app stops playback. The receiver hands
 * each command to playSong, pauseSong or stopSong. These share one MediaPlayer, the current song
 * id and a resume position. Each state change stores "isPlaying" and broadcasts icon and spinner
 * intents for the UI.
 */
package ro.ixsalio.imnuricrestine;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Patterns;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

public class MediaService extends JobService implements LifecycleObserver {
    private static final String TAG = "MPService";
    static SharedPreferences settings;
    static SharedPreferences.Editor editor;
    final String MPPLAY = "ro.ixsalio.imnuricrestine.MPPLAY";
    final String MPSTOP = "ro.ixsalio.imnuricrestine.MPSTOP";
    final String MPERR1 = "ro.ixsalio.imnuricrestine.MPERR1";
    final String MPPLAYICON = "ro.ixsalio.imnuricrestine.MPPLAYICON";
    final String MPPAUSEICON = "ro.ixsalio.imnuricrestine.MPPAUSEICON";
    final String MPPAUSE = "ro.ixsalio.imnuricrestine.MPPAUSE";
    final String STOPSPINNER = "ro.ixsalio.imnuricrestine.STOPSPINNER";
    final String PACKAGE = "ro.ixsalio.imnuricrestine";
    private int cantareId = 0;
    private int pozitie = 0;
    private final String MP3URL = "https://songs.example:15678/mp3/";
    private MediaPlayer mediaPlayer;

    @Override
    public boolean onStartJob(JobParameters params) {
        settings = getSharedPreferences("IPref", MODE_PRIVATE);
        editor = settings.edit();
        registerEventReceiver();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Returning true keeps the job active until onStopJob, so the receiver and observer stay
        // in place.
        return true;
    }

    /**
     * The process-wide ON_STOP fires once no activity of the app is visible any more.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        stopSong();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        unregisterReceiver(MPBroadcastReceiver);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        stopSong();
        // False asks the scheduler not to run the job again.
        return false;
    }

    private void registerEventReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(MPPLAY);
        iFilter.addAction(MPSTOP);
        iFilter.addAction(MPPAUSE);
        registerReceiver(MPBroadcastReceiver, iFilter, PACKAGE + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * Actions are compared ignoring case; any other action is ignored.
     */
    private final BroadcastReceiver MPBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (action.equalsIgnoreCase(MPPLAY)) {
                // getInt returns 0 when "cantareId" is missing, and playSong answers 0 with MPERR1
                // instead of playing. A paused position belongs to its own song only.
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

    public void playSong() {
        // The player is created on first use. When a song finishes, stopSong releases it and
        // clears the resume position.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(mediaPlayer -> stopSong());
        }
        // Resetting returns a reused player to its idle state, so a new data source can be set
        // when a song is played again.
        mediaPlayer.reset();
        if (cantareId == 0) {
            sendBroadcast(new Intent(MPERR1).setPackage(PACKAGE));
        } else if (Patterns.WEB_URL.matcher(MP3URL + cantareId + ".mp3").matches()) {
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(MP3URL + cantareId + ".mp3");
                // prepareAsync returns at once; the prepared listener below seeks and starts once
                // buffering is done.
                mediaPlayer.prepareAsync();
                mediaPlayer.setVolume(0.5f, 0.5f);
                mediaPlayer.setLooping(false);
                // Returning false makes MediaPlayer also call the completion listener, so stopSong
                // then releases the player and resets the UI.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    sendBroadcast(new Intent(STOPSPINNER).setPackage(PACKAGE));
                    mediaPlayer.reset();
                    return false;
                });
                mediaPlayer.setOnPreparedListener(mp -> {
                    // pozitie is 0 for a new song, or the paused position when the same song is
                    // played again.
                    mediaPlayer.seekTo(pozitie);
                    mediaPlayer.start();
                    sendBroadcast(new Intent(STOPSPINNER).setPackage(PACKAGE));
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // PLAY and the pause icon are set as soon as preparing begins, before sound starts;
            // only the listeners above hide the spinner.
            editor.putString("isPlaying", "PLAY");
            editor.apply();
            sendBroadcast(new Intent(MPPAUSEICON).setPackage(PACKAGE));
        }
    }

    public void pauseSong() {
        if (mediaPlayer != null) {
            // While the player is still preparing, isPlaying is false, so a pause request then
            // does nothing.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.setVolume(0f, 0f);
                mediaPlayer.pause();
                // The position is saved so the next playSong of this song resumes here; stopSong
                // and another song reset it to 0.
                pozitie = mediaPlayer.getCurrentPosition();
                editor.putString("isPlaying", "PAUSE");
                editor.apply();
                sendBroadcast(new Intent(MPPLAYICON).setPackage(PACKAGE));
                sendBroadcast(new Intent(STOPSPINNER).setPackage(PACKAGE));
            }
        }
    }

    /**
     * The state is written and the broadcasts sent even with no player, so the UI returns to its
     * stopped look in every case.
     */
    public void stopSong() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.stop();
            // The player is released and nulled, so the next playSong builds a fresh one.
            mediaPlayer.release();
            mediaPlayer = null;
            pozitie = 0;
        }
        editor.putString("isPlaying", "STOP");
        editor.apply();
        sendBroadcast(new Intent(MPPLAYICON).setPackage(PACKAGE));
        sendBroadcast(new Intent(STOPSPINNER).setPackage(PACKAGE));
    }
}

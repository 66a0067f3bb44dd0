/*
 * Runs a state machine of Stopped, Preparing, Playing and Paused around one MediaPlayer. Actions
 * reach onStartCommand and go through play or playTrack, which reset the player, load the track
 * and call prepareAsync. onPrepared then seeks and starts, and onCompletion asks the playlist for
 * the next track. Every state change passes through setState, which copies it into playlist.state
 * and broadcasts STATE_CHANGED. Errors stop the player first and are then broadcast as ERROR.
 */
package com.alratia.lagusunda.terlengkap;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through one MediaPlayer. The screen binds to it for queries and
 * sends the play, pause, stop, previous and next actions through startService. Every change is
 * reported with a broadcast.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.alratia.lagusunda.terlengkap.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.alratia.lagusunda.terlengkap.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.alratia.lagusunda.terlengkap.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.alratia.lagusunda.terlengkap.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.alratia.lagusunda.terlengkap.audio.action.NEXT";

    /** Position (ms) where the next PLAY starts; used once, then back to 0. */
    public int startPosition = 0;

    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay = false;
    // The track loaded in the player and its index in the playlist
    private AudioItem currentItem;
    /**
     * Stays -1 until a track is first loaded; play compares it to tell a resume from a new start.
     */
    private int playingIndex = -1;
    /**
     * The offset in ms that onPrepared seeks to before starting; 0 means the start of the track.
     */
    private int pendingPosition = 0;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // A stop while preparing leaves nothing to start
            if (state != PlaybackState.Preparing) {
                return;
            }
            if (pendingPosition > 0) {
                mp.seekTo(pendingPosition);
            }
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The playlist decides by its repeat mode whether there is a next track
            if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
                // The track that follows always starts at 0, not at startPosition.
                playTrack(playlist.getCurrentIndex(), 0);
            }
            else {
                stopPlayer();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail(what);
            // Handled, so no completion follows
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The default is the playlist's current track, or 0 when none is selected, and a
            // TRACK_INDEX extra overrides it.
            int index = playlist != null && playlist.getCurrentIndex() != -1
                ? playlist.getCurrentIndex() : 0;
            index = intent.getIntExtra("com.alratia.lagusunda.terlengkap.extra.TRACK_INDEX", index);
            play(index);
        }
        else if (ACTION_PAUSE.equals(action)) {
            // A pause in the Preparing, Paused or Stopped state does nothing.
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stopPlayer();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            // Previous and next start the new track at 0 and ignore startPosition, and they also
            // start playback when the player is stopped.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
        // Do not recreate the service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called on later binds.
        return false;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The state is set directly instead of through setState, so no STATE_CHANGED is broadcast
        // on destroy.
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.state = state;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (isStopped()) {
            // Nothing is loaded, so the current item follows the new list
            currentItem = null;
            // autoPlay works once: it is cleared before play, so later setPlaylist calls do not
            // start playback again. While a track is loaded, currentItem keeps that track even if
            // the new list does not contain it.
            if (autoPlay && playlist != null && playlist.size() > 0) {
                autoPlay = false;
                play(playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }

    public boolean isStreaming() {
        // Any URL track counts, whether it is downloadable or a live stream.
        return !isStopped() && currentItem != null && currentItem.isUrl();
    }

    public int getCurrentPosition() {
        // Returns -1 in the Preparing and Stopped states, because the player has no valid position
        // then.
        return isPrepared() && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() && mediaPlayer != null ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared() && mediaPlayer != null) {
            mediaPlayer.seekTo(ms);
            // The broadcast goes out at once, and MediaPlayer.seekTo may still be completing.
            Intent intent = newBroadcast("com.alratia.lagusunda.terlengkap.broadcast.POSITION_CHANGED");
            intent.putExtra("com.alratia.lagusunda.terlengkap.extra.SEEK_POSITION", ms);
            sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return getString(R.string.no_track);
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.fileName;
    }

    public AudioItem getCurrentItem() {
        // The loaded track takes priority over the playlist's selection, so the text and
        // broadcasts follow what is actually in the player.
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null
            ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // The actions handled by onStartCommand
    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPreviousAction() { return ACTION_PREVIOUS; }
    public String getNextAction() { return ACTION_NEXT; }

    // Resumes a track paused at that index, otherwise starts it at startPosition
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index the playlist rejects falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // A resume needs the same index and the same file. If the playlist was replaced and now
        // holds a different track at that index, the track starts fresh from startPosition.
        if (state == PlaybackState.Paused && index == playingIndex
            && AudioItem.sameItem(playlist.getItem(index), currentItem))
        {
            playlist.setCurrentIndex(index);
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        int position = startPosition;
        // startPosition is cleared before playTrack, so it is used only once even if loading
        // fails.
        startPosition = 0;
        playTrack(index, position);
    }

    // Loads the track at index and prepares it; onPrepared starts it at position
    private void playTrack(int index, int position) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null || mediaPlayer == null) {
            return;
        }
        // reset puts the player back in the idle state, where setDataSource is allowed. Without
        // it, loading a second track would throw IllegalStateException and end in fail.
        mediaPlayer.reset();
        playlist.setCurrentIndex(index);
        currentItem = item;
        playingIndex = index;
        pendingPosition = position;
        // Preparing is set before prepareAsync because onPrepared ignores every other state. This
        // STATE_CHANGED goes out before TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED.
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("com.alratia.lagusunda.terlengkap.broadcast.TRACK_CHANGED"));
        Intent text = newBroadcast("com.alratia.lagusunda.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.alratia.lagusunda.terlengkap.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "audio" and file "a.mp3" open the asset "audio/a.mp3"; a
                // null or empty folder uses the file name alone.
                String path = folder != null && folder.length() > 0
                    ? folder + "/" + item.fileName : item.fileName;
                // openFd works only on assets stored uncompressed. On any other asset it throws
                // IOException, which is reported as MEDIA_ERROR_IO.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                }
                finally {
                    afd.close();
                }
            }
            else {
                // Web tracks by URL, local files by path
                mediaPlayer.setDataSource(item.fileName);
            }
            mediaPlayer.prepareAsync();
        }
        catch (IOException e) {
            fail(MediaPlayer.MEDIA_ERROR_IO);
        }
        catch (RuntimeException e) {
            // IllegalArgumentException, IllegalStateException or SecurityException
            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
    }

    private void stopPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        // Any pending seek is dropped, but startPosition is left as it is.
        pendingPosition = 0;
        setState(PlaybackState.Stopped);
    }

    // Stops and reports the error after the Stopped state
    private void fail(int what) {
        // what becomes the format argument of audio_error_playing, for example MEDIA_ERROR_IO
        // after a failed asset open.
        stopPlayer();
        Intent intent = newBroadcast("com.alratia.lagusunda.terlengkap.broadcast.ERROR");
        intent.putExtra("com.alratia.lagusunda.terlengkap.extra.ERROR_MESSAGE",
            getString(R.string.audio_error_playing, what));
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = newBroadcast("com.alratia.lagusunda.terlengkap.broadcast.STATE_CHANGED");
        intent.putExtra("com.alratia.lagusunda.terlengkap.extra.STATE", newState.name());
        // PLAYER_TYPE is always 0 from this service.
        intent.putExtra("com.alratia.lagusunda.terlengkap.extra.PLAYER_TYPE", 0);
        AudioItem item = getCurrentItem();
        // CURRENT_ITEM is left out when there is no item, so receivers have to handle it being
        // missing.
        if (item != null) {
            intent.putExtra("com.alratia.lagusunda.terlengkap.extra.CURRENT_ITEM", item);
        }
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // A receiver's intent filter must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}

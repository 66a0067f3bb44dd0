/*
 * Runs a screen that plays an audio playlist. It builds or loads a Playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, skip and seek requests to a bound AudioService by
 * starting that service with action intents. onStart binds the service and registers three
 * broadcast receivers; onStop unbinds and unregisters them. In between, the connection callback
 * passes the playlist to the service, and the receivers keep the seek bar, buttons, title and list
 * in step with it. Loading, expanding and saving an expandable playlist go to
 * Audio220910_PlaylistManager through intents, and its results come back as broadcasts that
 * replace the playlist field. Shuffle and repeat modes live in shared preferences and are copied
 * into both the local and the service playlist. Track info and ringtone actions keep their pending
 * state in fields while metadata tasks or permission prompts are running.
 */
package com.alratia.lagusunda.terlengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the player buttons and its own item and context-menu
 * listener for PlaylistAdapter. That is why refreshPlaylistView passes `this` three times when it
 * builds the adapter.
 */
@SuppressWarnings("deprecation")
public class Audio220910 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Dialog id for the managed track info dialog. onCreateDialog inflates its view, and
     * onPrepareDialog fills it from the trackInfo fields each time showDialog is called with this
     * id.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog id for the indeterminate progress dialog. Preparing this dialog in onPrepareDialog is
     * what starts the metadata task for pendingItem, so showDialog with this id begins the fetch.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle key for showingTrackInfo. onCreate reads it to decide whether the track info fields
     * should be restored and whether the saved playlist must be reloaded at once.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Bundle key for lastMetadataHtml. The key text differs from the field name, so both the save
     * and the restore side must use this constant.
     */
    private static final String KEY_LAST_HTML = "LastBad7Html";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for startProgressWhenReady. It keeps a spinner request alive across recreation
     * until onCreateOptionsMenu can expand the refresh item.
     */
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    /**
     * Bundle key for needRefresh, which decides in onCreateOptionsMenu whether the refresh item
     * stays in the menu.
     */
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";

    /**
     * Bundle key for playlistExpandable. It is restored so that onStop and onRestart still know
     * whether the playlist is managed by Audio220910_PlaylistManager.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Request code for the system write-settings screen opened by handleWriteSettingsPermission.
     * It differs from the menu group values 1, 2 and 3, which serve as storage permission request
     * codes, so onActivityResult and onRequestPermissionsResult never confuse the two flows.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Preference key in the shared "AudioActivity" preferences file. It holds the ShuffleMode
     * constant name written by setShuffleMode and read back by loadShuffleMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Key in this activity's private preferences for the first fully visible list row.
     * saveListPosition writes it and refreshPlaylistView scrolls back to it.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Keys for the playlist's state name and current index, written together with LIST_INDEX in
     * saveListPosition.
     */
    private static final String PLAYER_STATE = "playerState";

    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Position of this class's name within the activity_000_classes array, searched in onCreate.
     * It stays -1 when the name is not found and is passed to LabelUtils.getActivityLabel for the
     * fallback share text.
     */
    int activityIndex = -1;

    /**
     * Context-menu group ids. A menu item's group selects the action in onContextItemSelected, and
     * its item id carries the playlist position. Groups 1 to 3 are also used as storage permission
     * request codes, so onRequestPermissionsResult can tell which sound type was requested.
     */
    private static final int RINGTONE_MENU_GROUP = 1;

    private static final int NOTIFICATION_MENU_GROUP = 2;

    private static final int ALARM_MENU_GROUP = 3;

    private static final int SHARE_MENU_GROUP = 4;

    private static final int TRACK_INFO_MENU_GROUP = 6;

    private static final int DOWNLOAD_NOW_MENU_GROUP = 11;

    private static final int DOWNLOAD_LATER_MENU_GROUP = 12;

    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;

    private static final int PLAY_MENU_GROUP = 14;

    private static final int GO_TO_MENU_GROUP = 15;

    private static final int PLAY_NOW_MENU_GROUP = 16;

    private static final int STOP_NOW_MENU_GROUP = 17;

    private static final int STOP_NOW_AND_RESET_MENU_GROUP = 18;

    private static final int DELETE_MENU_GROUP = 19;

    /**
     * Static, so every instance of this activity shares one helper. isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentHelper myParent = new AndromoActivity.ParentHelper();

    /**
     * Set by audioConnection once the bind completes, and cleared only in onDestroy. Clicks, menu
     * actions and broadcasts can arrive before the bind, which is why almost every use is
     * null-checked.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    /**
     * Set and cleared by cacheConnection, together with cacheService.
     */
    private boolean cacheBound;

    /**
     * Cache service instance taken from the binder in cacheConnection. CacheStateTask and the
     * download, delete and reset menu actions read it, and fall back to starting AudioCacheService
     * with an intent when it is null.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Background cache check. onStop cancels it and drops the reference so a task does not outlive
     * the screen.
     */
    private Audio220910.CacheStateTask cacheStateTask;

    /**
     * Receiver for playlist manager broadcasts. It is registered in onStart and unregistered in
     * onStop, and it is the only place where a loaded or expanded playlist replaces the playlist
     * field.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Root view of the track info dialog, replaced each time onCreateDialog builds
     * DIALOG_TRACK_INFO. onSaveInstanceState reads the scroll position of its scroll view, and
     * onPrepareDialog fills its text views.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info text. It is saved only while the dialog is showing,
     * reset to 0 by showTrackInfo, and restored through a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The track info strings are set on the main thread by showTrackInfo and saved in the bundle,
     * so a recreated activity can show the same dialog again without fetching.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True from the moment showTrackInfo shows the dialog until its OK button or cancel resets it.
     * A true value at save time makes onCreate force a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Item whose metadata is being fetched. While it is non-null the progress dialog is in use; it
     * is saved as a Parcelable and cleared once results arrive, the fetch is cancelled, or opening
     * the asset fails.
     */
    AudioItem pendingItem;

    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set back to null when its callback delivers a result.
     */
    MetadataTask metadataTask;

    /**
     * Compared with an item's file name by isNewMetadata to decide whether a live stream needs a
     * new online lookup. The field is volatile, so a write from one thread is seen by reads on
     * another.
     */
    volatile String lastMetadataHtml;

    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared against the
     * no_track string when the player stops, to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Result of Playlist.isExpandable. When true, the playlist comes from the playlist manager,
     * the refresh item is shown, onStop saves the playlist and onRestart reloads or expands it.
     * When false, onCreate builds a fixed playlist from resources.
     */
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once both a playlist and the service are available. onCreate clears
     * it, and the service connection or refreshPlaylistView consumes it and resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Set when the activity is about to be recreated for a configuration change
     * (onRetainCustomNonConfigurationInstance) and reset in every onPause.
     */
    private boolean configChanging;

    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item whose action view serves as the spinner. It is null until the options
     * menu is built, and stays null when needRefresh is false, in which case startRefreshSpinner
     * only sets a flag.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a spinner request made while refreshItem was null. onCreateOptionsMenu starts the
     * spinner once the item exists, and stopRefreshSpinner clears the request.
     */
    private boolean startProgressWhenReady;

    /**
     * When true, the refresh item stays in the options menu. onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * Playlist shown in the list. After onServiceConnected or a manager broadcast it may be the
     * very instance the service plays, so changes to its index, order or modes can reach the
     * service directly.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore playlistLoader;

    /**
     * Views are looked up lazily and cached. onStop clears seekBar and titleText so they are
     * looked up again after the screen restarts.
     */
    private SeekBar seekBar;

    private TextView elapsedText;

    private TextView totalText;

    private TextView titleText;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Menu group of a ringtone, notification or alarm request waiting on a permission, or -1 for
     * none. It is set before any permission prompt because the answer arrives later in a separate
     * callback, and it is reset once the request is handled or denied.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist position that belongs to pendingRequestCode. onRequestPermissionsResult and
     * onActivityResult read it instead of a parameter, and -1 means nothing is pending.
     */
    private int pendingRequestArg = -1;

    /**
     * Player type read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast. Rapid shuffle or repeat toggles replace its text instead
     * of queueing a new toast for each tap.
     */
    private Toast toast = null;

    /**
     * Starting value only: applyColorTheme replaces both colors in onCreate and again when the
     * toolbar swatch is ready. The shuffle and repeat icons choose between the two according to
     * their mode.
     */
    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. While it is
     * false, playTrackAt binds again with its play intent.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind is requested and cleared in onStop. Together with serviceBound it keeps
     * onStart from issuing a second bindService while the first is still pending.
     */
    private boolean serviceStarting = false;

    /**
     * Flags that decide which context-menu items and whether the share action are offered. Every
     * handler checks its flag again before acting.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareContextEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Next visibility for the blinking elapsed-time text. The blink runnable applies it and then
     * flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity. Task callbacks and dialog code post UI
     * work through it so that work runs after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate, or -1 when no display is available.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. When the bind completes it makes the service and the screen
     * agree on one playlist, starts any pending auto-play, and initialises the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's LocalBinder; serviceReference.get() returns the service
            // instance that every later call goes through.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs only after audioService is set, because updateSeekBar enables the bar only when
            // the service is playing this playlist.
            updateSeekBar();

            // If audio is paused, start the blink timer.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The playlist can still be null here while an expandable playlist is loading. The
            // manager broadcast then does the handover instead.
            if (playlist != null && audioService != null) {
                // Check to see if the service has a different active playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, gets this screen's playlist
                // from the start, with auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service not ready; give it a playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // A matching playlist (as decided by Playlist.matches, not by identity) is
                    // replaced by the service's own instance. The screen and the service then
                    // share one object, so the current index and order shown are the service's. A
                    // different playlist in the service is left alone, and the screen keeps its
                    // own.
                    if (playlist.matches(servicePlaylist)) {
                        // Same type of playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter must point at the adopted instance, or the list would keep
                        // drawing the old object.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play starts only after the handover above, so track 0 refers to the
                // playlist the service now holds.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // initialize the indicators
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // The icons come from the stored preferences rather than from the service, so they
            // show the user's last choice.
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once bound, it makes sure the service has this screen's
     * cache file loaded, or queues it behind a save of whatever file is loaded now.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            // Now that we have a connection to the cache service, we can queue
            // a load file operation.
            AudioCacheService service = cacheService;
            // Load cache file
            int length = "Audio220910_cache.dat".length();
            // The cache file name is a fixed non-empty constant, so this branch is taken on every
            // connect.
            if (length > 0) {
                // No file loaded yet: load this screen's cache file at once.
                if (service.loadedFileName == null
                    || service.loadedFileName.length() == 0)
                {
                    // Load cache immediately
                    service.loadCache("Audio220910_cache.dat");
                }
                else {
                    // Save the pathname to load after saving the current file
                    if (!"Audio220910_cache.dat".equals(service.loadedFileName))
                    {
                        // Another screen's cache file is loaded. Its name is queued, the current
                        // file is saved, and the service is left to load the queued name after
                        // that save.
                        service.queuedLoadFileName = "Audio220910_cache.dat";
                        service.saveCache(service.loadedFileName);
                    }
                    else {
                        // The same file is already loaded, so any queued load is cleared instead
                        // of reloading it.
                        service.queuedLoadFileName = "";
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // playlistLoader is cleared together with the flag when the cache service goes away.
            playlistLoader = null;
        }
    };

    /**
     * Blink step for the elapsed-time text while paused. Each run shows or hides elapsedText
     * according to blinkVisible, then flips the flag, so runs alternate visible and invisible.
     * startBlinking and stopBlinking schedule and remove it through the BlinkTimer's handler.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (elapsedText != null) {
                if (blinkVisible) {
                    elapsedText.setVisibility(View.VISIBLE);
                }
                else {
                    elapsedText.setVisibility(View.INVISIBLE);
                }
                // The flag flips only when the view exists, so a missing view does not change the
                // phase.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress poller. Each run copies the service position into the seek bar and the elapsed
     * text, then posts itself again one second later, but only while the service reports playing.
     * Pausing or stopping ends the chain, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // A null service or seek bar (for example after onStop cleared seekBar) ends the chain
            // without reposting.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position. The text then falls back to
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }
                    // Example: a track at 65000 ms shows "1:05" (assuming TimeFormatter uses
                    // minutes and seconds), and while playing the next run comes 1000 ms later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Task to check the cache and playback states of the items in the playlist.
     * The work is on a separate thread to avoid impacting the responsiveness of
     * the main UI thread.
     */
    @SuppressWarnings("boxing")
    final class CacheStateTask extends AsyncTask<Object, Object, Object> {

        /**
         * Owning activity. It must be assigned before execute, because doInBackground reads the
         * activity's playlist, cacheService and audioService without null-checking this field.
         */
        Audio220910 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record is changed. It is returned boxed, and
            // onPostExecute uses it to decide whether to redraw the list.
            boolean dataNeedsSaving = false;

            // Stop if any required component is missing.
            if (activity.playlist != null && activity.cacheService != null) {
                // Determine if external storage is available. This will be
                // needed to determine if cached files still exist.
                String storageState = Environment.getExternalStorageState();
                // Read-only external storage also counts as available, because the task only
                // checks whether cached files exist.
                boolean externalAvailable = Environment.MEDIA_MOUNTED
                    .equals(storageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

                // Determine if the connection is wifi. This will be needed to
                // determine if the audio item should be downloaded.
                boolean wifi = ConnectivityUtils.isWifiConnected();

                // With a bound service the task can also update records for the track being
                // played. Without one, only the check for missing completed files runs.
                if (activity.audioService != null) {
                    // Find out which item is currently playing (if any).
                    boolean isPlaying = activity.playlist
                        .matches(activity.audioService.getPlaylist());
                    // isPlaying here means the service holds a playlist matching this one, not
                    // that audio is audible. When it does not, AudioItem.empty() stands for "no
                    // playing item", so no row is treated as current.
                    AudioItem playingItem = isPlaying ? activity.audioService
                        .getCurrentItem() : AudioItem.empty();

                    // Go through the items in the playlist and decide how to
                    // handle them.
                    int playlistSize = activity.playlist.size();

                    // The loop checks isCancelled on each pass, so cancel(true) from onStop stops
                    // it between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.fileName;
                            boolean isPlayingItem = false;
                            // File names are compared after normalizeFileName and without regard
                            // to letter case. Two names that differ only in case therefore count
                            // as the same item.
                            if (playingItem != null && item.fileName != null
                                    && playingItem.fileName != null)
                            {
                                String itemFileName = AudioItem
                                    .normalizeFileName(item.fileName);
                                String playingFileName = AudioItem
                                    .normalizeFileName(playingItem.fileName);
                                isPlayingItem = itemFileName
                                    .equalsIgnoreCase(playingFileName);
                            }

                            AudioCacheService cacheService = activity.cacheService;
                            // Only items that already have a cache record are checked for a
                            // missing file, queued download or stale state.
                            if (cacheService.hasItem(fileName)) {
                                // Is the item cached?
                                CacheItem cacheItem = cacheService
                                    .getItem(fileName);
                                // Drop a completed item whose file cannot be
                                // confirmed on external storage.
                                if (cacheItem.complete
                                        && !(externalAvailable && activity.cachedFileExists(fileName)))
                                {
                                    // Remove item from cache
                                    cacheService
                                        .setItemComplete(fileName,
                                            false);
                                    dataNeedsSaving = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading only on wifi, and only if it is
                                // downloadable and not a live stream. Other queued items stay
                                // queued.
                                if (wifi && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(
                                            item.fileName, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A record left in PLAYING or STREAMING for an item that is
                                    // not the current track of this playlist is set to STOPPED.
                                    if (isPlayingItem == false
                                        || !isPlaying)
                                    {
                                        // Stop stale item
                                        cacheService.setItemStatus(
                                            fileName,
                                            CacheItem.CacheState.STOPPED);
                                        dataNeedsSaving = true;
                                    }
                                }
                            }
                            // The current track's record is set from the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // state leaves the record unchanged. Each such write marks the data as
                            // changed, so a playing track makes every pass report a change.
                            if (isPlaying && isPlayingItem) {
                                // Store the track's playback state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService
                                            .setItemStatus(fileName,
                                                CacheItem.CacheState.STREAMING);
                                        dataNeedsSaving = true;
                                    }
                                    else {
                                        activity.cacheService
                                            .setItemStatus(fileName,
                                                CacheItem.CacheState.PLAYING);
                                        dataNeedsSaving = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService
                                        .setItemStatus(fileName,
                                            CacheItem.CacheState.PAUSED);
                                    dataNeedsSaving = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Service not bound: only the check for completed files that no longer exist
                    // runs, with the same rule as above.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.fileName;
                            AudioCacheService cacheService = activity.cacheService;
                            if (cacheService.hasItem(fileName)
                                    && cacheService.getItem(fileName).complete
                                    && !(externalAvailable && activity.cachedFileExists(fileName)))
                            {
                                // Remove item from cache
                                cacheService
                                    .setItemComplete(fileName,
                                        false);
                                dataNeedsSaving = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, so onPostExecute can unbox it without a null check.
            return dataNeedsSaving;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so touching the adapter here is allowed.
            boolean dataNeedsSaving = (Boolean) result;

            // Refresh the list if any item state changed.
            if (!isCancelled() && dataNeedsSaving && activity.playlistView != null) {
                // One notifyDataSetChanged covers every changed record, so the list is redrawn at
                // most once per task run.
                RecyclerView.Adapter adapter = activity.playlistView
                    .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns "audio_event": the category "Audio" lower-cased, followed by "_event".
     */
    private static String getEventName() {
        final String categoryPrefix = "Audio".toLowerCase();
        return categoryPrefix + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array is searched in onCreate to find activityIndex.
        return getResources()
            .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio220910_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Saves everything onCreate needs to rebuild the track info dialog and the menu state: pending
     * fetch, last metadata, dialog fields, scroll offset, spinner and refresh flags, expandability
     * and title.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {

        super.onSaveInstanceState(icicle);
        // Save the pending item
        if (pendingItem != null) {
            // The key is written only when a fetch is pending, so on restore a null from
            // getParcelable means none was running.
            icicle.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        // Save the last html that was retrieved
        icicle.putString(KEY_LAST_HTML, lastMetadataHtml);

        // Save the status of the track info display properties.
        icicle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing. Otherwise the key is
        // missing and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt(KEY_TRACK_INFO_SCROLL_Y, this
                    .trackInfoScrollY);
            }
        }
        icicle.putString(KEY_TRACK_INFO_TITLE,
            this.trackInfoTitle);
        icicle.putString(KEY_TRACK_INFO_ALBUM,
            this.trackInfoAlbum);
        icicle.putString(KEY_TRACK_INFO_ARTIST,
            this.trackInfoArtist);
        icicle.putString(KEY_TRACK_INFO_YEAR,
            this.trackInfoYear);
        icicle.putString(KEY_TRACK_INFO_SHOUTCAST,
            this.trackInfoShoutcast);
        icicle.putString(KEY_TRACK_INFO_DESCRIPTION,
            this.trackInfoDescription);

        // Save playlist-related data
        icicle.putBoolean(KEY_START_PROGRESS_WHEN_READY,
            startProgressWhenReady);
        icicle.putBoolean(KEY_NEED_REFRESH, needRefresh);
        icicle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        icicle.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Undoes everything onStart set up. The playlist is saved, the cache task cancelled, the
     * service unbound and all three receivers unregistered. A later onStart can therefore bind and
     * register again from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving it.
        if (playlistExpandable
                && !Audio220910_PlaylistManager.isSaving(this))
        {
            // Only expandable playlists are saved, and only when the manager is not already
            // saving, so two saves never run at once.
            savePlaylist();
        }

        // Stop the cache state task if it is still running.
        if (cacheStateTask != null) {
            // cancel(true) may interrupt the background thread. A cancelled AsyncTask does not
            // deliver onPostExecute, so the list is not redrawn after the screen has stopped.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbind from the audio service so that the activity can be shut down
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Clearing serviceStarting lets the next onStart call bindService again.
            serviceStarting = false;
        }

        // Unregister audio broadcast receiver
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister ringtone broadcast receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager broadcast receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release resources
        titleText = null;
        // With titleText null, the next updateSeekBar sets the title again from the service's
        // now-playing text, and both views are looked up afresh.
        seekBar = null;

        // Hide the refresh spinner
        stopRefreshSpinner();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return myParent.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a ringtone request after the user returns from the system write-settings screen.
     */
    @Override
    protected void onActivityResult(
                int requestCode,
                int resultCode,
                Intent data)
    {
        // resultCode is not consulted; whether access was granted is checked again through
        // canWriteSettings.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Process the pending request, if any
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    // The stored menu group and position go on to the storage permission step,
                    // which ends in startSetRingtone.
                    handleStoragePermission(pendingRequestCode,
                        pendingRequestArg);
                }
            }
            else {
                // Without the grant the pending request is dropped, so a later unrelated
                // permission result cannot act on it.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons and the shuffle and repeat indicators. The transport
     * buttons act through service intents, and the indicators cycle the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives the service this playlist first, so the TRACK_INDEX extra refers to this
            // list even if the service was playing another one.
            if (viewId == R.id.play) {
                // Make sure that audioService is not null
                if (audioService != null) {
                    // Make sure the audio service has a playlist
                    audioService.setPlaylist(playlist);
                    // Playback starts from position 0 of the chosen track.
                    audioService.startPosition = 0;

                    // Start playing a track
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    // Store the desired index on the activity
                    intent.putExtra(
                        "com.alratia.lagusunda.terlengkap.extra.TRACK_INDEX",
                        playlist != null ? playlist
                            .getCurrentIndex() : 0);
                    // Player type 0 is sent as is; the playerType field read in onStart is not
                    // used here.
                    intent.putExtra(
                        "com.alratia.lagusunda.terlengkap.extra.PLAYER_TYPE",
                        0);
                    // The play request goes through startService, so it reaches the service's
                    // intent handling and not the bound interface.
                    startService(intent);
                    // Inform Android Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // Make sure that audioService is not null
                if (audioService != null) {
                    // Temporarily stop playing
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                // Make sure that audioService is not null
                if (audioService != null) {
                    // Stop playing
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing this playlist the service skips tracks itself.
                // Otherwise only the selection in the local playlist moves and the list is
                // redrawn, and nothing plays.
                if (isPlayingThisPlaylist()) {
                    // Skip to the previous track
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }

                }
                else {
                    // Move the selection within this playlist
                    if (playlist != null) {
                        playlist.previous();
                        // playlistView is assigned in onCreate, so the adapter lookup does not
                        // need a view null check here.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Same split as previous: the service skips when it plays this list; otherwise
                // only the local selection moves.
                if (isPlayingThisPlaylist()) {
                    // Skip to the next track
                    if (audioService != null) {
                        Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                else {
                    if (playlist != null) {
                        // The advance is marked MANUAL, as opposed to an advance caused by a track
                        // ending.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else {
                // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE, and any other stored
                // mode becomes SEQUENTIAL. Each change shows its toast.
                if (viewId == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (viewId == R.id.indicator_repeat) {
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each
                    // step is stored and announced with a toast.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the screen: it inflates the controls, wires the buttons, finds activityIndex,
     * restores saved state, and then either builds a fixed playlist from resources or asks the
     * playlist manager to load or expand one. Playback is not started here; the service is bound
     * later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the title
        setToolbarTitle(R.string.Audio220910_activity_title);

        // bind Controller
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a stub, so they exist only when the layout provides the
        // music_controls stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout
            // instead of taking a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached, and each gets this activity as its
        // click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)
            findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)
            findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)
            findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerview
        playlistView = (RecyclerView)
            findViewById(R.id.recycler);
        // Make it so that all elements are the same height
        playlistView.setHasFixedSize(true);

        // A vertical LinearLayoutManager; saveListPosition and refreshPlaylistView use it to read
        // and restore the first visible row.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Finds this class's index by prefixing each array entry with the package name. Example:
        // in a package "p", the class "p.Audio220910" matches the entry "Audio220910", and the
        // loop stops at the first match.
        if (activityIndex == -1) {
            String[] classes = getResources()
                .getStringArray(R.array.activity_000_classes);
            boolean found = false;
            String className = this.getClass()
                .getName();
            String classPrefix = this.getPackageName() + ".";
            for (int i = 0; !found && i < classes.length; i++) {
                if (className.equals(classPrefix + classes[i])) {
                    activityIndex = i;
                    found = true;
                }
            }
            if (!found) {
                activityIndex = -1;
            }
        }

        // Restore data
        boolean restoringTrackInfo;
        // The restore happens before the playlist branch below, because showingTrackInfo and
        // restoringTrackInfo decide the maximum age for the playlist load.
        if (savedInstanceState != null) {
            // Restore the track info data
            showingTrackInfo = savedInstanceState
                .getBoolean(KEY_SHOWING_TRACK_INFO);
            lastMetadataHtml = savedInstanceState.getString(KEY_LAST_HTML);
            pendingItem = savedInstanceState
                .getParcelable(KEY_GETTING_TRACK_INFO);
            // True when a fetch was pending or the dialog was open at save time. Either case makes
            // the expandable playlist load with a maximum age of 0.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState
                .getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                .getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                .getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                .getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                .getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                .getString(KEY_TRACK_INFO_DESCRIPTION);
            // A missing key gives 0, meaning the dialog was not showing at save time.
            trackInfoScrollY = savedInstanceState
                .getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the title text shown in the controls before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore the action bar properties
            startProgressWhenReady = savedInstanceState
                .getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState
                .getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState
                .getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }
        // Reset the pending autoplay
        pendingAutoPlay = false;
        // Initialize the playlist
        if (!Audio220910_PlaylistManager.isLoading(this)) {
            // Determine how to load the playlist
            // Check to see if we can expand the playlist dynamically
            playlistExpandable = Playlist.isExpandable(this);
            // For an expandable playlist the list stays empty until the manager's PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED broadcast arrives. needRefresh makes the refresh item
            // available meanwhile.
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 forces a reload when track info is being restored. Otherwise the
                // saved playlist is reused if it is less than one day old.
                loadPlaylistIfStale(showingTrackInfo || restoringTrackInfo
                    ? 0L
                    : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Create a static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Fixed id used both here and in expandPlaylist, so Playlist.matches can recognise
                // the fixed and the expanded playlist as the same list.
                builder.id = "Audio220910/playlist_699499_681525_220910";
                // Marks the playlist as built from resources.
                builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                // Load lists of resources for the track files, titles,
                // descriptions, and track types.
                Resources res = getResources();
                // The four resource arrays (files, titles, descriptions, types) are read
                // separately and passed together to addTracks.
                String[] resourceFiles = res
                    .getStringArray(R.array.Audio220910_track_files);
                String[] resourceTitles = res
                    .getStringArray(R.array.Audio220910_track_titles);
                String[] resourceDescriptions = res
                    .getStringArray(R.array.Audio220910_track_descriptions);
                String[] trackTypes = res
                    .getStringArray(R.array.Audio220910_track_types);
                builder.addTracks(resourceFiles, resourceTitles, resourceDescriptions,
                    trackTypes);
                // Modes come from preferences, so a rebuilt playlist keeps the user's last shuffle
                // and repeat choice.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                // Assign the playlist, create the adapter for the RecyclerView,
                // and refresh the view and its data.
                playlist = builder.build();
                // Only the fixed playlist is shown immediately. Manager playlists are shown from
                // the receiver.
                refreshPlaylistView();
            }
        }
        else {
            // The playlist manager is probably saving or loading a playlist
            // Set needRefresh here because it might not have been set above
            if (savedInstanceState == null) {
                // The manager is already busy, so nothing is requested. Only the flags are
                // recomputed for a fresh start; after recreation the restored values stand.
                needRefresh = playlistExpandable = Playlist
                    .isExpandable(this);
            }
            // If the playlist is expanding, start the refresh spinner
            if (Audio220910_PlaylistManager.isExpanding(this)) {
                // If the manager is expanding, the spinner is requested at once. When the menu
                // does not exist yet, startRefreshSpinner only records the request.
                startRefreshSpinner();
            }
        }

        // Allow the volume to be adjusted
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ad, if any
        // Find the ad view.
        LinearLayout adLayout = (LinearLayout)
            findViewById(R.id.contentAdLayout);
        // Load and setup a banner ad.
        AdManager.loadBanner(this, adLayout);

        // Monitor the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be null, and then displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Assign a color scheme based on preference or the toolbar
        applyColorTheme(-1);
    }

    /**
     * Called once per dialog id until removeDialog discards the dialog. onPrepareDialog then runs
     * on every showDialog, so the content is filled there and not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            int which)
                    {
                        // Both OK and cancel clear showingTrackInfo, so a later save does not
                        // record the dialog as open.
                        showingTrackInfo = false;
                    }
                })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dlg = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate wait dialog. Showing it triggers the fetch in onPrepareDialog.
                ProgressDialog prog = new ProgressDialog(this);
                dlg = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running does nothing, and the dialog stays
                        // managed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // removeDialog discards the dialog, so the next track info request
                            // builds a new progress dialog and starts a new fetch.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            // Ids not handled here go to the superclass.
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Builds the options menu: share is kept as an always-visible action or removed, and refresh
     * is kept only when needRefresh is set. A spinner request made before the menu existed is
     * honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Initialize the menu inflater
        MenuInflater inflater = getMenuInflater();

        // Inflate menus from XML
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Handle the share action via code in order to customize it
        if (shareMenuEnabled) {
            // The share item is shown as an icon action with the share drawable.
            MenuItem shareItem = menu.findItem(R.id.share);
            // Set the Share item to be an action with icon
            if (shareItem != null) {
                shareItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            // Removing the item, rather than hiding it, means onOptionsItemSelected never receives
            // R.id.share.
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only when the playlist can be refreshed
        if (needRefresh) {
            // refreshItem must be set before startRefreshSpinner, which expands it or else only
            // records the request.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            // A null refreshItem makes later spinner calls only set or clear
            // startProgressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegate the main work to the superclass
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running metadata fetch and drops the references to the pending item and the
     * service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // Dropping the service here means later lookups treat it as unbound.
        audioService = null;
    }

    /**
     * Builds the context menu for one row. Each added item uses the action group as its group id
     * and the row position as its item id, which is how onContextItemSelected gets both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce an empty menu with no title.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // Set the menu title
            if (item != null) {
                // A row with an item gets its title as the header and a track info entry. A null
                // item gets a generic header and no track info entry.
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items based on the menu flags and other valid properties
            if (ringtoneEnabled && isCellularPhone()) {
                // The ringtone entry is offered only when isCellularPhone reports a phone radio
                // (or no telephony service at all).
                menu.add(RINGTONE_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            // Sharing a row needs no permission, unlike the three sound entries above.
            if (shareContextEnabled) {
                menu.add(SHARE_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice. The item id is the row position and the group id is the
     * action. Every known group reports success even when its action cannot run, for example when
     * no playlist is loaded.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success;
        // The row position comes from the item id given in onCreateItemContextMenu.
        int position = item.getItemId();
        AudioItem audioItem;
        // An item id of -1 is not a row from this menu, so the superclass handles it.
        if (position != -1) {
            success = true;
            switch (item.getGroupId()) {
                // The sound entries all follow the same path: write-settings access first, then
                // the storage permission, then startSetRingtone with the matching RingtoneManager
                // type.
                case RINGTONE_MENU_GROUP:
                    if (ringtoneEnabled) {
                        // Writing system settings may need a separate grant
                        // before the storage permission is checked.
                        if (canWriteSettings()) {
                            // The menu group doubles as the request code, here for a ringtone
                            // and below for notification and alarm.
                            handleStoragePermission(RINGTONE_MENU_GROUP, position);
                        }
                        else {
                            handleWriteSettingsPermission(RINGTONE_MENU_GROUP, position);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(NOTIFICATION_MENU_GROUP, position);
                        }
                        else {
                            handleWriteSettingsPermission(NOTIFICATION_MENU_GROUP, position);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(ALARM_MENU_GROUP, position);
                        }
                        else {
                            handleWriteSettingsPermission(ALARM_MENU_GROUP, position);
                        }
                    }
                    break;
                // Shares one row as plain text through a chooser-less ACTION_SEND.
                case SHARE_MENU_GROUP:
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem share = playlist.getItem(position);
                            if (share != null) {
                                String text = buildNowPlayingText(share);
                                // buildNowPlayingText wraps its result in the listening_to string,
                                // so this fallback applies only when that formatted string is
                                // itself empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        LabelUtils.getActivityLabel(this, activityIndex));
                                }
                                // The intent is built only when a row item exists. Error paths
                                // show a toast and start nothing.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast error = Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                                error.show();
                            }
                        }
                        else {
                            Toast error = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                            error.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info does not fetch here. It stores the row as pendingItem and shows the
                // progress dialog, whose onPrepareDialog starts the right metadata task.
                case TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            pendingItem = infoItem;
                            // Display a pending dialog
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download now: with the cache service bound the request goes straight to it;
                // otherwise AudioCacheService is started with a DOWNLOAD intent with AUTOPLAY
                // true. Non-downloadable items and live streams are ignored.
                case DOWNLOAD_NOW_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(downloadItem.fileName, false, true);
                            }
                            else {
                                Intent service = new Intent(
                                    "com.alratia.lagusunda.terlengkap.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                service.putExtra("com.alratia.lagusunda.terlengkap.extra.FROM_URI",
                                    downloadItem.fileName);
                                service.putExtra("com.alratia.lagusunda.terlengkap.extra.AUTOPLAY",
                                    true);
                                startService(service);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Download later: the same two paths as download now, with the final flag false on
                // the bound path and AUTOPLAY false on the intent path.
                case DOWNLOAD_LATER_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
                        {
                            if (cacheService != null) {
                                cacheService.requestDownload(downloadItem.fileName,
                                    false,
                                    false);
                            }
                            else {
                                Intent service = new Intent(
                                    "com.alratia.lagusunda.terlengkap.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                service.putExtra("com.alratia.lagusunda.terlengkap.extra.FROM_URI",
                                    downloadItem.fileName);
                                service.putExtra("com.alratia.lagusunda.terlengkap.extra.AUTOPLAY",
                                    false);
                                startService(service);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service, because only it can report the row's
                // cache state.
                case CANCEL_DOWNLOAD_MENU_GROUP:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            AudioCacheService service = cacheService;
                            String fileName = audioItem.fileName;
                            // A null cache or an empty file name leaves the download running.
                            if (service.cache != null && fileName != null && fileName.length() > 0) {
                                // Only a row whose state is DOWNLOADING gets a CANCEL intent for
                                // FileDownloader, sent through the cache service's application
                                // context. Queued or finished rows are left as they are.
                                CacheItem.CacheState state = service.cache.getItemStatus(fileName);
                                // Only a running download can be canceled
                                if (state != CacheItem.CacheState.QUEUED
                                        && state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancel = new Intent(
                                        "com.alratia.lagusunda.terlengkap.FileDownloader.action.CANCEL",
                                        null,
                                        service.getApplicationContext(),
                                        FileDownloader.class);
                                    cancel.putExtra("com.alratia.lagusunda.terlengkap.extra.FROM_URI",
                                        fileName);
                                    service.startService(cancel);
                                }
                            }
                        }
                    }
                    break;
                // Play and go-to both select and start the row through playTrackAt.
                case PLAY_MENU_GROUP:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GO_TO_MENU_GROUP:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Acts only when the row is the service's current track within a matching
                // playlist. It then sends the service's pause action with auto-play off; other
                // rows are ignored.
                case PLAY_NOW_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent service = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(service);
                        }
                    }
                    break;
                // Same guard as the pause case; sends the stop action for the current track only.
                case STOP_NOW_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent service = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(service);
                        }
                    }
                    break;
                // Reset: the current track is rewound with seekTo(0) and its stored progress set
                // to 0. Any other row only has its stored progress cleared, which needs the cache
                // service.
                case STOP_NOW_AND_RESET_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isCurrentTrack = playlist.matches(audioService
                            .getPlaylist())
                            && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService
                                    .setItemProgress(playlist.getFileName(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService
                                .setItemProgress(playlist.getFileName(position), 0);
                            changed = true;
                        }
                        // The list is redrawn only when a record actually changed, so rows can
                        // show the cleared progress.
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete removes the row's cached file through the bound cache service, or by
                // starting AudioCacheService with a DELETE intent when it is not bound. The row
                // stays in the playlist.
                case DELETE_MENU_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.fileName);
                            }
                            else {
                                Intent service = new Intent(
                                    "com.alratia.lagusunda.terlengkap.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                service.putExtra("com.alratia.lagusunda.terlengkap.extra.FROM_URI",
                                    audioItem.fileName);
                                startService(service);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass, which decides the result.
                    success = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            success = super.onContextItemSelected(item);
        }
        return success;
    }

    /**
     * Handles the options menu. Results marked handled stop here; the rest, including the shuffle
     * items, also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        // Share text comes from the service when it has a prepared track, otherwise from the
        // playlist's current item, otherwise from the activity label.
        if (itemId == R.id.share) {
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                // The now-playing text is skipped when it is empty or equals no_track, so a
                // stopped player does not share a placeholder.
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem current = audioService.getCurrentItem();
                // For a URL item the address is added after a space, or used alone when no
                // now-playing text was accepted.
                if (current != null && current.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += current.fileName;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a prepared service the playlist's selected row is used, if there is one.
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            // Fallback text, for example the listening_to string filled with the activity's label.
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                    LabelUtils.getActivityLabel(this, activityIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                // Stop acts only when the service is bound, but the item always counts as handled.
                startService(new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()));
            }
            handled = true;
        }
        else if (itemId == R.id.refresh) {
            // The list position is saved first, so refreshPlaylistView can return to the same row
            // after expansion replaces the playlist.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_on) {
            // Shuffle items return false even though the mode is changed, so the superclass also
            // sees the selection.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (itemId == R.id.repeat_mode_off) {
            // Repeat items count as handled only when a playlist exists, although setRepeatMode
            // itself does not need one.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.goto_current_track) {
            // Scrolls to the selected row, or shows a toast when none is selected.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        }
        else {
            handled = false;
        }
        // The superclass is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause and clears configChanging, so the flag only covers
     * the time between the retain call and the next pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the list so it can be restored
        saveListPosition();

        configChanging = false;
    }

    /**
     * Fills the managed dialogs just before they appear. For track info it shows or hides each
     * section; for the progress dialog it starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(
                int id,
                Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Track info is filled only while showingTrackInfo is true and the view exists. A dialog
        // prepared in any other state keeps its previous content.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleText = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
                // An empty or null title shows the track_has_no_title text.
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(
                            R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, status and description each use a heading, a divider line
                // and a text view. All three are shown when the value is non-empty and hidden with
                // GONE otherwise, so an empty section takes no space.
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);

                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);

                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                    .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);

                }

                // Shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);

                }

                // Description
                View descriptionHeading = trackInfoView
                    .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                    .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has been laid out;
                        // scrolling before layout would have no content height to scroll within.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView
                                        .scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);

                }
            }
        }
        else {
            // Starts the right metadata task for pendingItem. Every path ends by showing results,
            // showing an error toast, or removing the dialog.
            if (id == DIALOG_GETTING_TRACK_INFO) {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are looked up online only when isNewMetadata says the file name
                    // differs from the stored last value. Otherwise empty metadata is shown at
                    // once.
                    if (item.type.isLiveStream()) {
                        if (isNewMetadata(item.fileName)) {
                            pendingItem = item;
                            // The callback shows the results and clears the task and the pending
                            // item, so a later save does not restore a finished fetch.
                            OnlineMetadataTask.Callback callback = new OnlineMetadataTask.Callback() {

                                @Override
                                public final void onMetadata(final TrackMetadata result) {
                                    // Show results
                                    showTrackInfo(item, result);
                                    metadataTask = null;
                                    pendingItem = null;
                                }
                            };
                            OnlineMetadataTask onlineTask = new OnlineMetadataTask(callback);
                            metadataTask = onlineTask;
                            onlineTask.execute(item.fileName);
                        }
                        else {
                            // Empty metadata makes showTrackInfo use the item's own title and
                            // leave the status section blank.
                            showTrackInfo(item,
                                TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // The file and asset tasks share one callback that shows the results and
                        // clears the pending state.
                        FileMetadataTask.Callback callback = new FileMetadataTask.Callback() {

                            @Override
                            public final void onMetadata(final TrackMetadata result) {
                                // Show results
                                showTrackInfo(item, result);
                                metadataTask = null;
                                pendingItem = null;
                            }
                        };
                        // Asset items are read through an asset file descriptor. A non-empty
                        // playlist folder is put in front of the name: folder "music" and file
                        // "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                // Try to open the file as an asset
                                String fileName = item.fileName;
                                // Reading folder assumes playlist is non-null whenever an asset
                                // item is pending.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    StringBuilder text = new StringBuilder();
                                    text.append(folder);
                                    text.append("/");
                                    text.append(fileName);
                                    fileName = text.toString();
                                }
                                // openFd throws IOException for a missing asset, which leads to
                                // the catch below.
                                assetTask.execute(getAssets().openFd(fileName));
                            }
                            catch (IOException exc) {
                                // On failure the pending state is cleared, and removing the dialog
                                // and showing the toast are posted, so they run after the current
                                // prepare call has finished.
                                exc.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio220910.this,
                                                getString(R.string.unable_to_read_this_audio),
                                                Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset items are read by file name.
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            metadataTask = fileTask;
                            fileTask.execute(item.fileName);
                        }
                    }
                }
                else if (handler != null) {
                    // Reached when the progress dialog is prepared with no pending item. The
                    // dialog is removed and an error toast shown, again posted so they run after
                    // the current prepare call.
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String msg = getString(R.string.unable_to_read_this_audio);
                            Toast t = Toast.makeText(Audio220910.this, msg, Toast.LENGTH_SHORT);
                            if (t != null)
                                t.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching each stored mode every time the menu opens, so the checks
     * follow changes made from the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks the "off" entry; any other shuffle mode checks "on".
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem checkItem = submenu
                    .findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                // OFF is preset and also used for any mode outside the three known ones.
                int checkItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = submenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
                int requestCode,
                String[] permissions,
                int[] grantResults)
    {
        // The storage permission request codes are the menu groups used by the context menu,
        // so this callback knows which ringtone type was asked for without any extra state.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP:
                // If the permission was granted, try again
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // This request code stands for the ringtone item. The grant arrives
                    // asynchronously, so the track position comes from pendingRequestArg, which
                    // handleStoragePermission stored before asking.
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU_GROUP:
                // If the permission was granted, try again
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // This request code stands for the notification sound item, and it reuses the
                    // position stored in pendingRequestArg.
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU_GROUP:
                // If the permission was granted, try again
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // This request code stands for the alarm item, as in the already-granted
                    // path in handleStoragePermission.
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                    permissions,
                    grantResults);
                break;
        }
        // Clear the pending request code
        pendingRequestCode = -1;
        // Pending state is cleared after every permission result, including codes passed to the
        // superclass and denied requests.
        pendingRequestArg = -1;
    }

    /**
     * Tapping a row plays it. Negative positions, which do not name a row, are ignored.
     */
    @Override
    public void onItemSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * When the screen comes back after being stopped, an expandable playlist is refreshed:
     * EXPANDED status expands again, SAVED reloads the file if it is older than one day, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Resume an unfinished expansion or reload a stale saved playlist.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio220910_PlaylistManager
                .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that recreation for a configuration change is under way; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the service and registers the receivers that onStop undoes, then syncs the controls
     * with whatever the service already knows.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Restore the preferred player
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service. If playback is already started, the
        // service will return the media player. If it is not ready, prepare for
        // playback.
        if (!serviceBound && !serviceStarting) {
            // The flag is set before bindService, because the connection callback that sets
            // serviceBound arrives later.
            serviceStarting = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent(
                "com.alratia.lagusunda.terlengkap.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.alratia.lagusunda.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service broadcast intents and listen for changes
        if (audioReceiver == null) {
            // The five AudioService broadcasts the screen follows. AudioServiceReceiver ignores
            // them unless the service is playing this playlist.
            IntentFilter filter = new IntentFilter(
                "com.alratia.lagusunda.terlengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.alratia.lagusunda.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alratia.lagusunda.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.alratia.lagusunda.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.alratia.lagusunda.terlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Receivers are registered through AudioCacheService.registerAppReceiver but
                // unregistered with unregisterReceiver in onStop.
                AudioCacheService.registerAppReceiver(this, audioReceiver, filter);
            }
        }

        // Register ringtone broadcast intents and listen for changes
        if (ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService; both actions are received and left without
            // effect.
            IntentFilter filter = new IntentFilter(
                "com.alratia.lagusunda.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alratia.lagusunda.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
            }
        }

        // Register playlist manager broadcast intents and listen for changes
        if (playlistReceiver == null) {
            // Playlist manager results. These broadcasts are the only way a loaded or expanded
            // playlist reaches this screen.
            IntentFilter filter = new IntentFilter(
                "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
            }
        }

        // Update the views to reflect the audio player's state
        updateSeekBar();
    }

    /**
     * Called when toolbar colors are known. A primaryColor of -1 means none, and then only the
     * icon and text colors are applied.
     */
    @Override
    protected void onToolbarSwatchReady(
                int primaryColor,
                int textColor)
    {
        // Set the music controls background to the toolbar color
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // The music controls are recoloured with the toolbar color if they can be found under
            // that id.
            LinearLayout controls = (LinearLayout)
                findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Set the icon color and highlight icon colors for indicators and
        // so forth.
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Last toolbar color from onToolbarSwatchReady; 0 until then.
     */
    private int toolbarColor;

    /**
     * Builds share text for one item, wrapped in listening_to. Title T with album A and artist B
     * gives "T (A, B)"; title T with only artist B gives "T (B)". A URL item also gets its address
     * after a space. An item without a title uses its file name alone, and a null item gives an
     * empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                // Display the album and artist of the track, if they exist
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                // Parentheses are added only when at least one of album, artist or year is
                // present, and present parts are joined with ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += itemAlbum;
                        if (hasArtist) {
                            nowPlayingText += ", " + itemArtist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + itemYear;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += itemArtist;
                        if (hasYear) {
                            nowPlayingText += ", " + itemYear;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += itemYear;
                    }
                    nowPlayingText += ")";
                }
                if (item.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.fileName;
                }
            }
            else if (item.fileName != null && item.fileName.length() > 0) {
                nowPlayingText = item.fileName;
            }
            else {
                nowPlayingText = "";
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * callers pass only the three types used in this class.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Second step of the sound flow, after write-settings access. It stores the request first,
     * because the answer may come later in onRequestPermissionsResult, which reads
     * pendingRequestArg.
     */
    private void handleStoragePermission(int requestCode, int requestArg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        // Check to see if we need to process the storage permission
        boolean granted = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Without the grant the system is asked for WRITE_EXTERNAL_STORAGE using the menu group as
        // request code. When the platform says a rationale should be shown, an explanation dialog
        // comes first.
        if (!granted) {
            // Determine if it is necessary to show a rationale
            boolean userWantsRationale = ActivityCompat
                .shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (userWantsRationale) {
                // Show dialog to explain why we need this permission
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(
                            final DialogInterface dialog,
                            final int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog click comes later, so the request code is read from
                                // pendingRequestCode, which still holds the menu group.
                                ActivityCompat
                                    .requestPermissions(Audio220910.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;
                            default:
                                // Permission denied
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Permission denied
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    clickListener,
                    cancelListener);
            }
            else {
                // Same request without the rationale; the result arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // Permission already granted
            switch (requestCode) {
                // The codes are the ringtone, notification and alarm menu groups. Any other
                // code falls through, and the pending request is still cleared below.
                case RINGTONE_MENU_GROUP:
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU_GROUP:
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_GROUP:
                    startSetRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Granted path: the sound is set at once and the pending request cleared. A code other
            // than the three groups sets nothing but is still cleared.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * First step of the sound flow when write-settings access is missing. It always shows an
     * explanation; the positive button opens the system screen, and onActivityResult continues
     * from the stored request.
     */
    private void handleWriteSettingsPermission(
                final int requestCode,
                int requestArg)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        // Show dialog to explain why we need this permission
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(
                    final DialogInterface dialog,
                    final int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Display the write settings screen to let the user
                        // decide
                        final Intent permIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app's package so the settings screen opens on
                        // its entry.
                        permIntent.setData(Uri.parse("package:com.alratia.lagusunda.terlengkap"));
                        // The result comes back to onActivityResult under
                        // REQUEST_WRITE_SETTINGS_PERMISSION.
                        startActivityForResult(permIntent,
                            REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        // Permission denied
                        pendingRequestCode = -1;
                        // Denial or dismissal clears the stored request so it cannot run later.
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(final DialogInterface dialog) {
                // Permission denied
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            clickListener,
            cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for system settings, so writing counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Shows a two-button explanation. The negative button uses the same listener as the positive
     * one, so its default branch handles denial, and the cancel listener covers back or outside
     * taps.
     */
    private void showPermissionDialog(
                String message,
                android.content.DialogInterface.OnClickListener clickListener,
                android.content.DialogInterface.OnCancelListener cancelListener)
    {
        // Build the alert dialog; the cancel button reuses the click listener
        android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        dlgAlert.setNegativeButton(android.R.string.cancel, clickListener);
        dlgAlert.setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows a message in the shared Toast. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the active and inactive colors and applies them. A textColor of -1 means "read from
     * the toolbar theme". If that theme cannot be found, activeColor keeps its previous value and
     * inactiveColor equals it.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            // Assign the theme color to the indicators
            int menuThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (menuThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, menuThemeId));
            }
        }
        else {
            activeColor = textColor;
        }
        // inactiveColor starts equal to activeColor, so without a theme both states look the same.
        inactiveColor = activeColor;
        // Assign a dimmer theme color to inactive indicators and text
        int menuThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        // The dimmed color comes from the theme applied to the active color.
        if (menuThemeId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, menuThemeId), activeColor);
        }
        // Apply the theme colors to the various views
        ImageView icon;
        // Play, pause, previous, next, title and the time texts use the active color.
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView labelText = (TextView) findViewById(R.id.track_title);
        if (labelText != null) {
            labelText.setTextColor(activeColor);
        }
        labelText = (TextView) findViewById(R.id.time_current);
        if (labelText != null) {
            labelText.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start out inactive; updateShuffleIcon and updateRepeatIcon then
        // recolour them by mode.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        labelText = (TextView) findViewById(R.id.time_total);
        if (labelText != null) {
            labelText.setTextColor(activeColor);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The manager
     * reports back with PLAYLIST_EXPANDED, or with ERROR carrying ERROR_EXPANDING, and the
     * receiver then stops the spinner.
     */
    private void expandPlaylist() {
        // Create the task and assign the parameters
        Intent service = new Intent(
            "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio220910_PlaylistManager.class);
        // Create an empty playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The seed playlist is empty but carries the shared id, the load mode and the stored
        // modes, so the expanded result can still match the service's playlist.
        builder.id = "Audio220910/playlist_699499_681525_220910";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass()
            .getName();
        // The seed is handed to the manager through a static setter before the service intent is
        // started.
        Audio220910_PlaylistManager.setLoadedPlaylist(builder.build());
        // Set the intent extras
        service.putExtra("com.alratia.lagusunda.terlengkap.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio220910_track_files);
        service.putExtra("com.alratia.lagusunda.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio220910_track_titles);
        service.putExtra("com.alratia.lagusunda.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio220910_track_descriptions);
        service.putExtra("com.alratia.lagusunda.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio220910_track_types);
        service.putExtra("com.alratia.lagusunda.terlengkap.PlaylistManager.extra.FILENAME",
            "Audio220910_playlist.json");
        // Asks the manager to save after expanding. This is why the EXPANDED handler in the
        // receiver does not call savePlaylist itself.
        service.putExtra("com.alratia.lagusunda.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start the task
        startService(service);
        // Start the refresh spinner
        startRefreshSpinner();
    }

    /**
     * Reads the repeat mode from the shared "AudioActivity" preferences, defaulting to OFF. A
     * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     * The playlist and service fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Get the repeat mode from the preferences, if available.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.alratia.lagusunda.terlengkap.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the shuffle mode the same way, defaulting to SEQUENTIAL, with the same valueOf rule
     * for unknown stored names.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Get the shuffle mode from the shared preferences.
        SharedPreferences preferences = getSharedPreferences(
            "com.alratia.lagusunda.terlengkap.AudioActivity",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL
                    .name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAge. For example,
     * DateUtils.DAY_IN_MILLIS is 86,400,000 ms, and 0 forces a reload. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylistIfStale(long maxAge) {
        final Intent service = new Intent(
            "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.action.LOAD", null,
            this, Audio220910_PlaylistManager.class);
        service.putExtra("com.alratia.lagusunda.terlengkap.PlaylistManager.extra.FILENAME",
            "Audio220910_playlist.json");
        service.putExtra("com.alratia.lagusunda.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
    }

    /**
     * Shows the current playlist field. The first call creates the adapter and later calls only
     * swap the playlist. It then scrolls to the saved row and handles a pending auto-play.
     */
    private void refreshPlaylistView() {
        // Assign an adapter and update the views
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist);
                playlistView.setAdapter(adapter);
            }
            else {
                // Reusing the adapter keeps the RecyclerView's existing view holders instead of
                // rebinding from scratch.
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Get the previously stored list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // The saved row defaults to 0, the top of the list.
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Start playing the playlist if requested
            if (pendingAutoPlay && playlist != null && audioService != null) {
                // Auto-play starts track 0 only when the service is stopped, or paused on a
                // different playlist. Either way the request is then dropped.
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Asks the manager to save the playlist file. The playlist to save is passed through the
     * manager's static setter before the intent starts, so the manager writes this exact instance.
     */
    private void savePlaylist() {
        // Start the manager for saving.
        final Intent service = new Intent(
            "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.action.SAVE", null,
            this, Audio220910_PlaylistManager.class);
        service.putExtra(
            "com.alratia.lagusunda.terlengkap.PlaylistManager.extra.FILENAME",
            "Audio220910_playlist.json");
        Audio220910_PlaylistManager.setLoadedPlaylist(playlist);
        startService(service);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Stores the first fully visible row, the playlist state name and the current index in this
     * activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Get the first visible item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list; it is stored as row 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            // Store the current index and player status
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE,
                            playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void setElapsedTime(String value) {
        if (elapsedText == null) {
            elapsedText = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedText != null) {
            elapsedText.setText(value);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon, stores it for
     * loadRepeatMode and shows the toast if given. A null or empty toast shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
            "com.alratia.lagusunda.terlengkap.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies a shuffle mode. The local playlist is reshuffled, and the service playlist gets the
     * same order when the sizes allow, so both play the same sequence.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode,
            String toast)
    {
        // Update the modes
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Reshuffle the track order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service playlist may be the same instance as the local one, in which case the mode
        // and order set above already apply to it.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // Update the service's playlist as well
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy the order of the tracks
                boolean ordered = false;
                // The order is copied only when the service list is empty or the same size as the
                // local order. Example: a local order of 10 entries is copied onto a 10-item
                // service list, but a 12-item service list is shuffled on its own instead.
                if (playlist != null && playlist.order != null) {
                    int serviceSize = servicePlaylist != null && servicePlaylist.items != null
                        ? servicePlaylist.items.size()
                        : 0;
                    if (serviceSize == 0 || playlist.order.size() == serviceSize) {
                        // A new ArrayList is used, so later reshuffles of either playlist do not
                        // change the other's order.
                        servicePlaylist.order = new ArrayList<>(playlist.order);
                        ordered = true;
                    }
                }
                if (!ordered) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Show an indicator
        updateShuffleIcon(shuffleMode);
        // Store the updated mode
        SharedPreferences prefs = getSharedPreferences(
            "com.alratia.lagusunda.terlengkap.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Display a toast for user feedback
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the total-time text, looking the view up on first use.
     */
    private void setTotalTime(String value) {
        if (totalText == null) {
            totalText = (TextView) findViewById(R.id.time_total);
        }
        if (totalText != null) {
            totalText.setText(value);
        }
    }

    /**
     * Sets the title shown in the controls. statusText is updated even when the view is missing,
     * so the next save still records it.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        // Set the title text
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(value);
        }
    }

    /**
     * Shows metadata results for one item. Callbacks may arrive off the main thread, so the dialog
     * work is posted to the handler, and the pending state is cleared right away.
     */
    private void showTrackInfo(
                final AudioItem item,
                final TrackMetadata results)
    {
        clearPendingTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Remove the pending download dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Lines are joined with the platform line separator.
                    String lineSeparator = System.getProperty("line.separator");

                    // Store the info
                    if (results != null
                            && results != TrackMetadata.empty())
                    {
                        // When online results carry a song title, the dialog title becomes the
                        // item title, a blank line, then the song title; otherwise it is the item
                        // title alone.
                        StringBuilder onlineTitle = new StringBuilder();
                        if (results.getSongTitle().length() > 0) {
                            onlineTitle.append(item.title);
                            onlineTitle.append(lineSeparator);
                            onlineTitle.append(lineSeparator);
                            onlineTitle.append(results.getSongTitle());
                            trackInfoTitle = onlineTitle.toString();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder extra = new StringBuilder();
                        // The status section lists online or offline state, then listener counts,
                        // peak, maximum and bitrate, one per line.
                        extra.append(results.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline));
                        extra.append(lineSeparator);
                        extra.append(getString(
                            R.string.metadata_current_listeners,
                            results.currentListeners,
                            results.uniqueListeners));
                        extra.append(lineSeparator);
                        extra.append(getString(
                            R.string.metadata_peak_listeners,
                            results.peakListeners));
                        extra.append(lineSeparator);
                        extra.append(getString(
                            R.string.metadata_max_listeners,
                            results.maxListeners));
                        extra.append(lineSeparator);
                        extra.append(getString(
                            R.string.metadata_bitrate,
                            results.bitrate));

                        trackInfoShoutcast = extra.toString();

                    }
                    else {
                        // Empty or null results keep the item title and leave the status section
                        // empty, so onPrepareDialog hides it.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so their sections are hidden
                    // and only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog makes onPrepareDialog fill the view from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(item.fileName);
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. Without the item it records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and in every case drops any recorded request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Stops the blinking of the elapsed time and leaves it visible.
    private void stopBlinking() {
        // Nothing happens when elapsedText has not been looked up yet.
        if (blinkTimer != null && elapsedText != null) {
            BlinkTimer timer = blinkTimer;
            // Removing the posted runnable stops further blink steps, and the text is left
            // visible.
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            elapsedText.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the elapsed time unless it is already blinking.
    private void startBlinking() {
        // The running flag keeps repeated Paused events from posting more than one blink chain.
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Tells whether a cached file exists on disk. CacheStateTask calls it from its background
     * thread, and an empty or null name counts as absent.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the service is playing and its
     * playlist matches this one.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            // SEQUENTIAL and any unknown mode reset the drawable and use the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps whatever drawable is set and only switches to the active color.
                case SHUFFLE:
                    icon.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive color. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                    // This filter replaces the primary-color filter set on the line before, so
                    // ALL_TRACKS ends up with the active color.
                    icon.setColorFilter(activeColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True when the service's playlist matches this one under Playlist.matches, which need not be
     * the same instance. Most player updates on this screen depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing telephony service counts as a phone; otherwise any phone type except
     * PHONE_TYPE_NONE counts.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephony = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null
            || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null never counts as new; any other value is new when it differs from lastMetadataHtml.
     */
    private boolean isNewMetadata(String html) {
        return html != null && !html.equals(lastMetadataHtml);
    }

    /**
     * Forgets the running task and the pending item without cancelling anything.
     */
    private void clearPendingTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Sets a playlist row as a ringtone, notification or alarm sound through SetRingtoneService.
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * phone or non-ringtone type. The first failure shows its toast and stops.
     */
    private void startSetRingtone(int pos, int ringtoneType) {
        // If external storage is not mounted, inform the user
        String externalStorageState = Environment.getExternalStorageState();
        // Only fully mounted storage counts here, unlike CacheStateTask, which also accepts
        // read-only storage.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    // A live stream cannot be used as a ringtone.
                    if (item.type.isLiveStream()) {
                        String toast = getString(
                            R.string.unable_to_set_live_stream,
                            getTypeLabel(ringtoneType));
                        Toast.makeText(this, // Context
                            toast, // Text
                            Toast.LENGTH_LONG).show();
                        // Duration
                    }
                    else {
                        // A device without a phone radio can still set notification and alarm
                        // sounds. Only TYPE_RINGTONE is refused there, with the
                        // unable_to_set_ringtone_on_wifi toast.
                        boolean isPhone = isCellularPhone();
                        if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Set the ringtone using a service.
                            Intent intent = new Intent(this,
                                SetRingtoneService.class);
                            intent.putExtra(
                                "com.alratia.lagusunda.terlengkap.SetRingtoneService.AUDIO_ITEM",
                                item);
                            intent.putExtra(
                                "com.alratia.lagusunda.terlengkap.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra(
                                "com.alratia.lagusunda.terlengkap.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, // Context
                                R.string.unable_to_set_ringtone_on_wifi, // Text
                                Toast.LENGTH_LONG).show();
                            // Duration
                        }
                    }
                }
                else {
                    // Report an error
                    String toast = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, // Context
                        toast, // Text
                        Toast.LENGTH_LONG).show();
                    // Duration
                }
            }
            else {
                // Report an error
                String toast = getString(R.string.error_no_playlist);
                Toast.makeText(this,
                    toast,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            // External storage is not mounted. Inform the user.
            String toast = getString(
                R.string.unable_to_set_no_external_storage,
                getTypeLabel(ringtoneType));
            Toast.makeText(this, // Context
                toast, // Text
                Toast.LENGTH_LONG).show();
            // Duration
        }
    }

    /**
     * Selects a row and asks the service to play it. If the service is not bound yet, nothing is
     * sent.
     */
    private void playTrackAt(int playlistIndex) {
        // Select the track in the playlist
        if (playlist != null) {
            // The index is set on the playlist first, so the adapter and the service both see the
            // new selection.
            playlist.setCurrentIndex(playlistIndex);
        }

        // Get the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // Get the AudioItem for the track at that position
        AudioItem item;
        // The item is read from the adapter's playlist, which refreshPlaylistView keeps pointing
        // at the playlist field. Without an adapter nothing is played.
        if (adapter != null)
            item = adapter.playlist != null ? adapter.playlist.getItem(playlistIndex) : null;
        else
            item = null;

        if (item != null) {
            // Ensure the audioservice has started
            if (audioService != null) {
                // The service gets this playlist before the play request, so TRACK_INDEX refers to
                // this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra("com.alratia.lagusunda.terlengkap.extra.TRACK_INDEX", playlistIndex);
                // Start playing the selected track
                startService(intent);
                // Clearing titleText makes updateSeekBar, or the next Preparing broadcast, write
                // the new title.
                titleText = null;
                // Binding again with the play intent covers the case where the service reference
                // outlived the binding, for example after onStop.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The bar is enabled only while
     * the service plays this playlist; otherwise it is disabled and the rest is left unchanged.
     */
    @SuppressWarnings("boxing")
    private void updateSeekBar() {
        // Set up the seek bar and time fields Get the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Set its progress and set up a handler to update its status
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                // Enable the seek bar
                seekBar.setEnabled(true);
                // Get the track length and elapsed progress
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration in the same units as the positions,
                    // so progress maps directly to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // Update the title
                    if (titleText == null) {
                        // The title is written only when titleText is null, which playTrackAt and
                        // onStop arrange on purpose.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Get the position
                    int position = audioService.getCurrentPosition();
                    // -1 means no position yet, so the bar and text show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }
                    // Get the length
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Update the progress if playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second poller; progressUpdater keeps reposting itself
                        // only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Before the track is prepared there is no duration, so only the progress is
                    // reset.
                    seekBar.setProgress(0);
                }
                // Allow seeks
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public final void onProgressChanged(
                                SeekBar seekBar,
                                int progress,
                                boolean fromUser)
                    {
                        // Only user drags seek. Programmatic setProgress calls from the poller and
                        // receivers arrive with fromUser false and never send seekTo back to the
                        // service.
                        if (fromUser && audioService != null) {
                            // Only seek if this playlist is the one playing
                            if (isPlayingThisPlaylist()) {
                                // Set the new position
                                audioService.seekTo(progress);
                            }
                            // Always update the display
                            setElapsedTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Get the play/pause state for the current track
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disable the seek bar
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls and the list, but only while the service
     * plays a playlist matching this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for another playlist are dropped, so a different screen's playback never
            // changes these controls.
            String action = intent.getAction();
            // If the intent being reported isn't this activity's playlist, do
            // nothing
            if (isPlayingThisPlaylist()) {
                // STATE_CHANGED carries the PlaybackState name. A missing or unknown name makes
                // valueOf throw.
                if ("com.alratia.lagusunda.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                    // Get the state
                    String state = intent.getStringExtra("com.alratia.lagusunda.terlengkap.extra.STATE");
                    intent.getIntExtra("com.alratia.lagusunda.terlengkap.extra.PLAYER_TYPE",
                        0);
                    // Set the state on the UI
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Stopped resets the bar and time, shows play and stops blinking. The
                        // title is blanked unless it already shows no_track.
                        case Stopped:
                            // Initialize the progress bar
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            // Initialize the "elapsed" time text
                            setElapsedTime("0:00");
                            // Set to "Play"
                            updatePlayPauseButtons(false);
                            // Cancel the blinking, if necessary
                            stopBlinking();
                            // If the user stopped the player, set an empty
                            // title
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new title and the pause button at once, before the
                        // track is ready.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            break;
                        // Playing runs updateSeekBar again, which also restarts the progress
                        // poller.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            // Cancel the blinking elapsed time text
                            stopBlinking();
                            break;
                        // Paused shows play and blinks the elapsed time until the next state
                        // change.
                        case Paused:
                            // Set to "Play"
                            updatePlayPauseButtons(false);
                            // Start blinking the "elapsed" time text
                            startBlinking();
                            break;
                    }
                    // Update the playlist view icons
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    // The adapter is redrawn after any state change so row icons follow playback.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.alratia.lagusunda.terlengkap.broadcast.POSITION_CHANGED".equals(action))
                {
                    // POSITION_CHANGED updates the bar and text with the position extra,
                    // defaulting to 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.alratia.lagusunda.terlengkap.extra.SEEK_POSITION",
                            0);
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.alratia.lagusunda.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty now-playing text shows no_track. A non-empty text that arrives
                    // while the player is stopped is blanked, unless the title already shows
                    // no_track.
                    String text = intent
                        .getStringExtra("com.alratia.lagusunda.terlengkap.extra.NOW_PLAYING_TEXT");
                    // Set the track title
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if (!"com.alratia.lagusunda.terlengkap.broadcast.TRACK_CHANGED".equals(action)
                        && "com.alratia.lagusunda.terlengkap.broadcast.ERROR".equals(action))
                {
                    // ERROR shows the service's message in the title area; TRACK_CHANGED leads to
                    // no change here.
                    String msg = intent.getStringExtra("com.alratia.lagusunda.terlengkap.extra.ERROR_MESSAGE");
                    // Show the error message as the title
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone results are received and left without effect.
            if ("com.alratia.lagusunda.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            }
            else {
                if ("com.alratia.lagusunda.terlengkap.SetRingtoneService.ERROR".equals(action)) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist field and sync it
     * with the service, NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @SuppressWarnings("boxing")
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED: isCurrent is worked out against the old playlist before it is replaced, and
            // counts as true when the service has no playlist at all.
            String action = intent.getAction();
            if ("com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Determine if the player is using the same playlist
                boolean isCurrent = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Stored modes override whatever the file contained.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The loaded playlist is taken from the manager's static holder; null leaves the
                // current playlist in place.
                Playlist loadedPlaylist = Audio220910_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // restorePlaylistState runs after the field is replaced, so inside it the
                    // playlist field and its argument are the same object.
                    restorePlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded playlist is saved back right away, with the modes and state just
                    // applied.
                    savePlaylist();
                    // If the service and playlist manager have connected, give
                    // the service a fresh playlist.
                    if (isCurrent) {
                        // Only a service that was on this playlist, or had none, is given the new
                        // instance.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // updateSeekBar and the paused blink bring the controls in line with a service
                    // that was already playing this list.
                    updateSeekBar();
                    // If the player is paused, match the indicator to its
                    // current state.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // Start blinking the "elapsed" time text
                        startBlinking();
                    }
                }
            }
            else {
                // NOT_LOADED covers a missing or too old file; expansion then rebuilds the list
                // and saves it.
                if ("com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    // The playlist file wasn't loaded, so begin expanding it
                    expandPlaylist();
                }
                else {
                    // EXPANDED follows the same path as LOADED without saving here, because
                    // expansion was requested with SAVE_AFTER_EXPANDING. It also ends the spinner.
                    if ("com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action))
                    {
                        // Determine if the player is using the same playlist
                        boolean isCurrent = audioService != null
                            && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                        // The stored modes are read before the new playlist is installed, as for
                        // LOADED.
                        Playlist.RepeatMode repeatMode = loadRepeatMode();
                        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                        Playlist loadedPlaylist = Audio220910_PlaylistManager.getLoadedPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            restorePlaylistState(playlist);
                            refreshPlaylistView();
                            updateShuffleIcon(loadShuffleMode());
                            updateRepeatIcon(loadRepeatMode());
                            // If the service and playlist manager have
                            // connected, give the service a fresh playlist.
                            if (isCurrent) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        // Hide the refresh spinner
                        stopRefreshSpinner();
                    }
                    else {
                        // PLAYLIST_SAVED needs no change on screen.
                        if ("com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action))
                        {
                            // Do nothing
                        }
                        else {
                            if ("com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.ERROR"
                                    .equals(action))
                            {
                                // Only the STATUS extra is read. A null extra is ignored, and an
                                // unknown name makes valueOf throw.
                                String statusStr = intent.getStringExtra(
                                    "com.alratia.lagusunda.terlengkap.PlaylistManager.extra.STATUS");
                                if (statusStr != null) {
                                    // Only ERROR_EXPANDING has an effect, stopping the spinner;
                                    // other error statuses leave it running.
                                    PlaylistStatus status = PlaylistStatus
                                        .valueOf(statusStr);
                                    switch (status) {
                                        case ERROR_EXPANDING:
                                            stopRefreshSpinner();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Brings a freshly loaded playlist in line with the service. If the service's playlist is
         * of the same kind but differs, the row the service is playing is found and selected, and
         * the service's playback state is copied. The loaded playlist then goes to the service,
         * except when the kinds do not match.
         */
        private void restorePlaylistState(Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                // A service without a playlist skips straight to the handover below.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.checkState();
                    // Determine if the player is using the same playlist
                    // instance
                    boolean isEqual;
                    // The same instance, or equal fields and current index, means the service
                    // already has this state, and no current item is matched.
                    if (playlist == audioPlaylist) {
                        // Because the field already holds the loaded playlist, this compares the
                        // loaded playlist with the service's. The same instance needs no index
                        // matching.
                        isEqual = true;
                    }
                    else {
                        if (playlist != null) {
                            // Different instances still count as equal when every listed field and
                            // the current index agree; the index search is then skipped.
                            isEqual = ObjectUtils.areEqual(audioPlaylist.id,
                                playlist.id)
                                &&
                                ObjectUtils.areEqual(audioPlaylist.title,
                                    playlist.title)
                                &&
                                ObjectUtils.areEqual(audioPlaylist.ownerClassName,
                                    playlist.ownerClassName)
                                &&
                                ObjectUtils.areEqual(audioPlaylist.folder,
                                    playlist.folder)
                                && ObjectUtils.areEqual(audioPlaylist.shuffleMode, playlist.shuffleMode)
                                && ObjectUtils.areEqual(audioPlaylist.loadMode, playlist.loadMode)
                                && ObjectUtils.areEqual(audioPlaylist.repeatMode, playlist.repeatMode)
                                && ObjectUtils.areEqual(audioPlaylist.source, playlist.source)
                                && ObjectUtils.areEqual(audioPlaylist.items, playlist.items)
                                && ObjectUtils.areEqual(audioPlaylist.order, playlist.order)
                                && audioPlaylist.getCurrentIndex() == playlist.getCurrentIndex();
                        }
                        else {
                            isEqual = false;
                        }
                    }
                    // Returning here skips the handover, so the service keeps playing its own
                    // playlist.
                    if (!isEqual) {
                        // Stop if the incoming playlist doesn't match the
                        // player's current playlist
                        if (!audioPlaylist
                            .matches(loadedPlaylist))
                        {
                            return;
                        }
                        // -1 means "not found yet"; it is used only if a later step finds a row.
                        int playingIndex = -1;
                        // First, check the player's current item
                        boolean currentMatches = false;
                        // Step one: the service playlist's current row is accepted when sameItem
                        // says it holds the item the service is playing.
                        int index = audioPlaylist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem item = audioPlaylist.getItem(index);
                            AudioItem playingItem = audioService.getCurrentItem();
                            currentMatches = AudioItem.sameItem(item,
                                playingItem);
                            if (currentMatches) {
                                playingIndex = index;
                            }
                        }
                        // If the player hasn't yet matched the item,
                        // continue if the player has an item that can be
                        // matched
                        if (!currentMatches) {
                            // Step two: search the loaded items for one equal to the playing item.
                            AudioItem playingItem = audioService
                                .getCurrentItem();
                            if (playingItem != null) {
                                // First try to match the item itself
                                if (loadedPlaylist.items != null
                                        && playingItem != null) {
                                    int size = loadedPlaylist.items.size();
                                    int i = 0;
                                    while (i < size) {
                                        AudioItem item = loadedPlaylist.items.get(i);
                                        if (playingItem.equals(item)) {
                                            playingIndex = i;
                                            break;
                                        }
                                        else {
                                            i++;
                                        }
                                    }
                                }
                                else {
                                    playingIndex = -1;
                                }
                                // If we can't find the same object, try to
                                // match the filename
                                if (playingIndex == -1) {
                                    // Step three: match file names without regard to case.
                                    // Example: a playing file "Song.MP3" matches a loaded item
                                    // "song.mp3".
                                    String playingFile = playingItem.fileName;
                                    if (loadedPlaylist.items != null
                                            && playingFile != null) {
                                        int size = loadedPlaylist.items.size();
                                        for (int i = 0; i < size; i++) {
                                            AudioItem item = loadedPlaylist.items.get(i);
                                            if (playingFile.equalsIgnoreCase(item.fileName))
                                            {
                                                playingIndex = i;
                                                break;
                                            }
                                            else {
                                                playingIndex = -1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Set the item to track
                        if (loadedPlaylist.isValidIndex(playingIndex))
                        {
                            // The index is applied only when valid, so when nothing matched the
                            // loaded playlist keeps its own selection.
                            loadedPlaylist.setCurrentIndex(playingIndex);
                        }
                    }
                    // Assign the state
                    loadedPlaylist.state = audioService.getPlaybackState();
                }
                // Any path that did not return above hands the loaded playlist to the service,
                // playing from position 0.
                audioService.setPlaylist(loadedPlaylist);
                audioService.startPosition = 0;
            }
        }
    }
}

/*
 * Runs playlist jobs on the IntentService worker thread: loading a stored playlist file, expanding
 * the loaded playlist with string-array resources, and saving it to a private file. Callers start
 * it with one of the ACTION_ intents. onHandleIntent dispatches on the action, records each step
 * with setStatus, which persists the status in private shared preferences, and reports outcomes as
 * broadcasts carrying the EXTRA_ keys. The result of a load or expand is kept in the static
 * loadedPlaylist, which a later expand or save reads, so a load, an expand or setLoadedPlaylist
 * must have set it first. A cancel intent is handled on the calling thread in onStartCommand,
 * which flags the running job through volatile fields.
 */
package com.alratia.lagusunda.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio220910_PlaylistManager extends IntentService {
    /**
     * Actions accepted in start intents; CANCEL is acted on in onStartCommand rather than by the
     * worker.
     */
    private static final String ACTION_LOAD_PLAYLIST   = "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST   = "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry the current
     * status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR           = "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Extra keys shared by start intents and broadcasts; for an expand, the four resource-ID
     * extras must name string-array resources, since each is passed to getStringArray.
     */
    public static final String EXTRA_STATUS               = "com.alratia.lagusunda.terlengkap.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME             = "com.alratia.lagusunda.terlengkap.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID          = "com.alratia.lagusunda.terlengkap.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID         = "com.alratia.lagusunda.terlengkap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID        = "com.alratia.lagusunda.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.alratia.lagusunda.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID   = "com.alratia.lagusunda.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.alratia.lagusunda.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alratia.lagusunda.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Preferences file holding the single "STATUS" entry that setStatus writes and readStatus
     * reads.
     */
    private static final String PREFERENCES_NAME = "com.alratia.lagusunda.terlengkap.Audio220910.PlaylistManager";
    
    // Current status; it is also persisted in the shared preferences so
    // other components can query it.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Builder and file object of the job now running, kept in fields so onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile fileStore;
    
    // The one playlist that is currently loaded or expanded.
    private static Playlist loadedPlaylist;
    
    // ========================================================================
    // Preference/state methods
    // ========================================================================
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * Falls back to UNKNOWN when nothing has been stored. The stored string must be a
     * PlaylistStatus name, otherwise valueOf throws IllegalArgumentException; setStatus only ever
     * writes next.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    // ========================================================================
    // Android life-cycle methods
    // ========================================================================
    
    public Audio220910_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio220910_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // On teardown, a file load or save in progress is marked CANCELLED, except while status is
        // SAVING, when the file is left as it is; a builder in STARTED or RUNNING state is
        // cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null) {
            if (fileStore.state == Playlist.PlaylistFile.PlaylistFileState.LOADING
                    || fileStore.state == Playlist.PlaylistFile.PlaylistFileState.SAVING) {
                fileStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.source == Playlist.PlaylistBuilder.BuilderSource.STARTED
                    || expander.source == Playlist.PlaylistBuilder.BuilderSource.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // ========================================================================
    // Intent method - does the actual work
    // ========================================================================

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Status is persisted before the load begins, so readStatus and isLoading report
                // LOADING while it runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the intent gives no max age, a one-day limit is used.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips the load and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns: the cancel flag from onStartCommand, a file
                    // object still in progress, or a cancelled builder left from an earlier expand
                    // each make this a cancelled load, reported as an error even if a playlist
                    // came back.
                    boolean loadingCancelled = cancelled
                            || (fileStore != null && fileStore.isInProgress())
                            || (expander != null && expander.isCancelled());
                    if (loadingCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent broadcastLoaded = new Intent();
                        broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status stays FRESH as set by loadPlaylist; the loaded playlist becomes
                        // the shared one for later expand and save.
                        loadedPlaylist = playlist;
                        broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastLoaded);
                    }
                    else {
                        // loadPlaylist returned null, and EXTRA_STATUS tells receivers whether it
                        // was NOT_FOUND, STALE or ERROR_LOADING.
                        Intent broadcastNotLoaded = new Intent();
                        broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);                
                        sendBroadcast(broadcastNotLoaded);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the shared playlist; with none, ERROR_EXPANDING is broadcast
                // with neither filename nor id.
                final Playlist original = loadedPlaylist;
                if (original != null) {
                    Playlist playlist = null;
                    String id = original.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check here; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    boolean saveAfterwards = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    }
                    else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new builder is stored in the field so a cancel can reach it. It
                            // starts from the original's id, title and resource fields, and
                            // withResources adds the four arrays read here before build.
                            expander = new Playlist.PlaylistBuilder(
                                            original.id, original.title);
                            if (expander != null) {
                                String[] activeFiles = resources.getStringArray(filesResId);
                                String[] activeTitles = resources.getStringArray(titlesResId);
                                String[] activeDescriptions = resources.getStringArray(descriptionsResId);
                                String[] activeTracktypes = resources.getStringArray(trackTypesResId);
                                expander.files = original.fileRes;
                                expander.descriptions = original.descriptionRes;
                                expander.titles = original.titleRes;
                                expander.trackTypes = original.typeRes;
                                playlist = expander
                                        .withResources(
                                                activeFiles, activeTitles, activeDescriptions, activeTracktypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that reaches the builder during build is reported as
                    // CANCELLED_EXPANDING, and the built result is not used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastExpanded = new Intent();
                        broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastExpanded);
                        // The save runs after the EXPANDED broadcast on the same worker thread and
                        // moves the status on to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterwards) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    // A cancel seen before the build was reported above.
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is shared at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                         intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Nothing to do. This action is handled by onStartCommand.
            }
        }
    }
    
    // ========================================================================
    // Playlist instance I/O methods
    // ========================================================================
    
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // The file object goes into the field before loading so onStartCommand can mark it
        // cancelled mid-load.
        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null) {
            try {
                // Time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                fileStore.load(Audio220910_PlaylistManager.this, filename);
                if (fileStore.isInProgress()
                        || fileStore.state == Playlist.PlaylistFile.PlaylistFileState.ERROR) {
                    // skipping this playlist altogether, because
                    // loading was interrupted or failed
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Worked example: with the default maxAge of 86,400,000 ms and a timestamp two
                    // days old, fileAge is 172,800,000, above the limit, so status becomes STALE
                    // and null is returned. A timestamp in the future gives a negative age and is
                    // stale too; a maxAge of 0 or less turns the check off.
                    long fileAge = now - fileStore.timestamp;
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(
                                fileStore, Audio220910_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename each end in ERROR_SAVING with an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy and onStartCommand can see the save; the local
            // alias below reads the volatile field once for the rest of the write.
            fileStore = new Playlist.PlaylistFile(playlist);
            if (fileStore != null) {
                try {
                    Playlist.PlaylistFile store = fileStore;
                    store.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
                    DataOutputStream stream = null;
                    try {
                        // openFileOutput with MODE_PRIVATE writes to the app's private files
                        // directory, replacing any existing file of that name.
                        stream = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(filename, Context.MODE_PRIVATE)));
                        store.writeTo(stream);
                        store.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
                    }
                    catch (IOException ex) {
                        store.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
                        // The state is marked ERROR before the exception is rethrown to the outer
                        // catch, which sets ERROR_SAVING and broadcasts the error.
                        throw ex;
                    }
                    finally {
                        // Flushing before close pushes the buffered bytes to the file. It also
                        // runs after a failed write, and an IOException thrown here reaches the
                        // outer catch as a save error, after the stream is closed.
                        if (stream != null) {
                            try {
                                stream.flush();
                            }
                            finally {
                                stream.close();
                            }
                        }
                    }
                    // Reached only when the write, the flush and the close all succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);                
                    sendBroadcast(broadcast);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    // ========================================================================
    // Status and broadcast methods
    // ========================================================================
    
    private void setStatus(PlaylistStatus next) {
        // The field is set first for the worker's own use, then written with commit, which blocks
        // until the preferences are stored so readStatus callers elsewhere see the new value at
        // once.
        status = next;
        SharedPreferences preferences
        = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", next.name());
                editor.commit();
            }
        }
    }
    /**
     * The status extra comes from the current field, so each caller sets the status just before
     * calling this; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(BROADCAST_ERROR);
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastMessage.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastMessage);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int start) {
        // Runs on the main thread while the worker may be busy: sets the cancel flag, marks the
        // current file CANCELLED, cancels the builder, then asks the service to stop. The intent
        // still goes to super, so it is queued and reaches onHandleIntent, where CANCEL does
        // nothing.
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, start);
    }
    
}

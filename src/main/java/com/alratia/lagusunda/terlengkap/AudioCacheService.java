package com.alratia.lagusunda.terlengkap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.alratia.lagusunda.terlengkap.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Android service that owns the audio download cache and forwards every CacheStore call to the
 * cache field. Each forwarding method returns an empty value (CacheItem.empty(), "", false or
 * CacheState.NONE) when the field is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {
    String loadedFileName;
    String queuedLoadFileName;
    CacheStore cache;

    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private boolean isSaving;
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean isLoading;
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    
    private final Handler mainHandler = new Handler();
    
    public AudioCacheService() {
        loadedFileName = "";
        queuedLoadFileName = "";
        cache = new AudioCacheMap();
    }

    @Override
    public final CacheItem getItem(String keyOrPath) {
        return (cache != null) ? cache.getItem(keyOrPath) : CacheItem.empty();
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }
    
    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }
    
    @Override
    public final void setItemProgress(String keyOrPath, int progress) {
        if(cache != null)
            cache.setItemProgress(keyOrPath,progress);
    }

    @Override
    public final void setItemStatusAt(String keyOrPath, int statusCode,
                           CacheState status) {
        if(cache != null)
            cache.setItemStatusAt(keyOrPath,statusCode,status);
    }

    @Override
    public final void setItemPath(String keyOrPath, String path) {
        if(cache != null)
            cache.setItemPath(keyOrPath,path);
    }

    @Override
    public final void setItemComplete(String keyOrPath, boolean complete) {
        if(cache != null)
            cache.setItemComplete(keyOrPath,complete);
    }
    
    @Override
    public final boolean hasItem(String keyOrPath) {
        return (cache != null) ? cache.hasItem(keyOrPath)
          : false;
    }

    @Override
    public final boolean isCached(String keyOrPath) {
        return (cache != null) ? cache.isCached(keyOrPath) : false;
    }


    @Override
    public final CacheState getItemStatus(String keyOrPath) {
        return (cache != null) ? cache.getItemStatus(keyOrPath)
         : CacheState.NONE;
    }


    @Override
    public final void setItemStatus(String keyOrPath, CacheState status) {
        if(cache != null)
            cache.setItemStatus(keyOrPath,status);
    }

    @Override
    public final String getFilePath(String keyOrPath) {
        return (cache != null) ? cache.getFilePath(keyOrPath) : "";
    }

    @Override
    public final String getFileName(String keyOrPath) {
        return (cache != null) ? cache.getFileName(keyOrPath) : "";
    }

    @Override
    public final String generateFilePath(String keyOrPath) {
        return (cache != null) ? cache.generateFilePath(keyOrPath) : "";
    }


	public final boolean requestDownload(String fromUri, boolean forcePush,
                           boolean autoplay) {
        if((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // With forcePush set, the cache check is skipped and the file is always downloaded
            // again.
            if(!forcePush && cache.isCached(fromUri)) {
                // only report the cached item if its file still exists
                String filePath = cache.getFilePath(fromUri);
                // An entry marked as cached whose file has since gone away is treated as a miss
                // and goes on to download.
                if(new File(filePath).exists()) {
                    // already cached - so mark it as ready
                    cache.setItemStatus(fromUri,CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(AudioCacheService.
                     BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI,fromUri);
                    intent.putExtra(EXTRA_TO_PATH,filePath);
                    intent.putExtra(EXTRA_AUTOPLAY,autoplay);
                    sendBroadcast(intent);

                    return true;
                }
            }
            // Without connectivity nothing is queued and false is returned, so the item keeps its
            // previous status.
            if(ConnectivityUtils.isAvailable()) {
                Intent intent;
                // mark the item as queued for download
                cache.setItemStatus(fromUri,CacheState.QUEUED);

                // The cache directory must exist before FileDownloader writes into the generated
                // path.
                new File(cache.getCacheDirectory()).mkdirs();
                String path = cache.generateFilePath(fromUri);
                                    
                cache.setItemPath(fromUri,path);
                
                intent = new Intent(this,FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI,fromUri);
                // The path is read back from the cache instead of using the local path, so the
                // downloader gets whatever the cache actually stored.
                intent.putExtra(EXTRA_TO_PATH,cache.getFilePath(fromUri));
                intent.putExtra("com.alratia.lagusunda.terlengkap.extra.ACCEPT_HEADER","audio/*");
                intent.putExtra(EXTRA_AUTOPLAY,autoplay);
                // Downloads started from here never overwrite an existing file, even when
                // forcePush is set.
                intent.putExtra(EXTRA_OVERWRITE,false);
                ArrayList<String> list = new ArrayList<String>();
                // An HTML response is rejected so that an error page is not stored as audio.
                list.add("text/html");
                intent.putStringArrayListExtra(
                  "com.alratia.lagusunda.terlengkap.extra.UNACCEPTABLE_MIME_TYPES",list);
                startService(intent);

                return true;
            }
        }
        
        return false;
    }

    /**
     * Deletes the downloaded file for a cache key and returns true whenever the key is cached and
     * connectivity is available, even though the deletion itself finishes later. The method needs
     * connectivity even though it only removes a local file.
     */
    public final boolean deleteItem(final String keyOrPath) {
        if(cache != null) {
            if((keyOrPath != null) && (keyOrPath.length() > 0)) {
                if(ConnectivityUtils.isAvailable()) {
                    if(cache.isCached(keyOrPath)) {
                        final String filePath = cache.getFilePath(keyOrPath);
                        if((filePath != null) && (filePath.length() > 0)) {
                            // check if the file has already been downloaded and continue
                            
                            File file = new File(filePath);
                            
                            if(file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete( boolean result) {
                                            // On success the item stays in the cache but is marked
                                            // not complete and READY, so a later request downloads
                                            // it again. The service's own methods are used, since
                                            // the cache is gone if the service was destroyed.
                                            if(result) {
                                                setItemComplete(keyOrPath,false);
                                                setItemStatus(keyOrPath, CacheState.READY);
                                                Intent intent = new Intent();
                                                intent.setAction(BROADCAST_DELETED);
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.putExtra(EXTRA_FROM_URI,keyOrPath);
                                                intent.putExtra(EXTRA_TO_PATH,filePath);
                                                sendBroadcast(intent);
                                            } else {
                                                String message = getString(R.string.unable_to_delete_file,filePath);
                                                Intent intent = new Intent();
                                                intent.setAction(BROADCAST_ERROR);
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.putExtra(EXTRA_ERROR_MESSAGE, message);
                                                intent.putExtra(EXTRA_FILE, keyOrPath);
                                                sendBroadcast(intent);
                                            }
                                        }
                                    }).execute(filePath);
                            } else {
                                // file doesn't exist, but might have been complete. 
                                // Update item status to indicate it is not complete
                                cache.setItemComplete(keyOrPath,false);
                                // The status is set without a DELETED broadcast, because no file
                                // was removed.
                                cache.setItemStatus(keyOrPath, CacheState.READY);
                            }
                        }
                        
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Save the cached items to file.
     * @param fileName the filename to write the data to
     */
    final void saveCache(String fileName) {
        if((fileName != null) && (fileName.length() > 0)) {
            if(cache != null) {
                // A second save to the same file is skipped while the first is in flight;
                // savingFileName is reset only when the saver replies or the service is destroyed.
                if(!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The cast assumes the cache is an AudioCacheMap, which holds for both the
                    // constructor and a loaded cache.
                    intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
                    intent.putExtra(EXTRA_FILENAME,fileName);
                    isSaving = true;
                    savingFileName = fileName;
                    startService(intent);
                }
            }
        }
    }


    final void loadCache(String fileName) {
        if((fileName != null) && (fileName.length() > 0)) {
            if(cache != null) {
                // a load asked for during a save runs once the saver replies
                if(isSaving) {
                    queuedLoadFileName = fileName;
                }
                // Asking for the same file that is already loading does nothing; loadingFileName
                // is cleared only by a loader reply or by onDestroy.
                else if(!fileName.equals(loadingFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME,fileName);

                    isLoading = true;
                    loadingFileName = fileName;
                    startService(intent);

                    // we now have a reference to this file; don't need to queue it anymore
                    if(fileName.equals(queuedLoadFileName))
                        queuedLoadFileName = "";
                }
            }
        }
    }
    
    
    /**
     * EXTRA_STATUS carries the enum name, so receivers must parse it with CacheState.valueOf.
     */
    final void broadcastStatusChange(String filePath, CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, filePath);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,fileName);

        sendBroadcast(intent);
    }
    
    /**
     * EXTRA_FILE is sent as "" so that receivers always find the extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {        
        LocalBinder<AudioCacheService> binder = new LocalBinder<AudioCacheService>(this);
        return binder;
    }
    
    @Override
	public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later clients instead of onBind.
        return true;
    }
    
    
    @Override
    public void onCreate() {
        // ConnectivityUtils answers for the app context it is given here
        ConnectivityUtils.init(this);
        // replace a missing or shared empty cache with a fresh one
        if((cache == null)  || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }
        // Every status change is broadcast and also relayed to the local listener when one is set.
        cache.setListener(new CacheListener() {
                @Override
                public void onStatusChanged( String filePath, CacheState status) {
                    // send broadcast message for registered listeners
                    broadcastStatusChange(filePath, status);

                    // relay broadcast to local listener
                    if(listener != null)
                        listener.onStatusChanged(filePath, status);
                }
            });

        if(downloaderReceiver == null) {
            // register receiver that listens for file downloader broadcasts
            IntentFilter filter = new IntentFilter(
              "com.alratia.lagusunda.terlengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alratia.lagusunda.terlengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alratia.lagusunda.terlengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alratia.lagusunda.terlengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerAppReceiver(this, downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            // register receiver that listens for cache saver broadcasts
            IntentFilter filter = new IntentFilter(
              "com.alratia.lagusunda.terlengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alratia.lagusunda.terlengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alratia.lagusunda.terlengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(this, saverReceiver, filter);
                // The save and load state is reset only when the receiver is newly registered.
                isSaving = false;
                savingFileName = "";
            }
        }
        
        if(loaderReceiver == null) {
            // register receiver that listens for cache loader broadcasts
            IntentFilter filter = new IntentFilter(
                      "com.alratia.lagusunda.terlengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alratia.lagusunda.terlengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alratia.lagusunda.terlengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(this, loaderReceiver, filter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }


    static void registerAppReceiver(Context context, BroadcastReceiver receiver,
                                    IntentFilter filter) {
        // From Android 13, receivers registered at runtime must declare whether they are exported;
        // NOT_EXPORTED limits delivery to this app's own broadcasts. Before that, the manifest's
        // signature permission, which only this app holds, does the same.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter,
                context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }


    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        
        // The current cache is written back to the file it was last loaded from. If nothing was
        // loaded, loadedFileName is still "" and saveCache returns without doing anything. This
        // runs after savingFileName was reset above, so the same-file check cannot skip it.
        saveCache(loadedFileName);
        
        if(cache != null) {
            cache.setListener(null);
        }
        // From here on, every CacheStore method falls back to its empty value.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system can pass when restarting a service, or a null action
        // would throw here. Returning START_NOT_STICKY below avoids such restarts.
        final String action = intent.getAction();

        if(action.equals(ACTION_START)) {

        } else if(action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if((fileName == null) || (fileName.length() == 0)) {
                // When no file name is supplied, the same default file is used for both saving and
                // loading.
                fileName = "com.alratia.lagusunda.terlengkap_cache.dat";
            }
            saveCache(fileName);
        } else if(action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if((fileName == null) || (fileName.length() == 0)) {
                fileName = "com.alratia.lagusunda.terlengkap_cache.dat";
            }
            loadCache(fileName);
        } else if(action.equals(ACTION_SET_ITEM)) {

        } else if(action.equals(ACTION_DOWNLOAD)) {
            String requestUrl = intent.getStringExtra(EXTRA_FROM_URI);
            boolean forcePush = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
            boolean autoplay = intent.
                      getBooleanExtra(EXTRA_AUTOPLAY,false);
            requestDownload(requestUrl,forcePush,autoplay);
        } else if(action.equals(ACTION_DELETE)) {
            String requestUrl = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(requestUrl);
        }

        // Do not recreate the service if it is killed.
        return START_NOT_STICKY;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This check is a plain if, not part of the else-if chain, so DOWNLOADING is also
            // tested against the DOWNLOADED branch below. The actions are distinct, so only one
            // branch runs.
            if("com.alratia.lagusunda.terlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((fromUri != null) && (fromUri.length() > 0)) {
                    // Broadcasts for URIs this cache does not hold are ignored. This also applies
                    // when the cache was replaced by a load while the download was running.
                    if(cache.hasItem(fromUri)) {
                        // A file is starting to be pushed down to the device
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setItemStatus(fromUri, CacheState.
                                                  DOWNLOADING);
                        Intent downloading = new Intent();
                        downloading.setAction(BROADCAST_DOWNLOADING);
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra(EXTRA_FROM_URI, fromUri);
                        downloading.putExtra(EXTRA_TO_PATH, toPath);
                        sendBroadcast(downloading);
                    }
                }
            }
            if("com.alratia.lagusunda.terlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(cache.hasItem(fromUri)) {
                        final String file = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is marked complete before the status change, so listeners that
                        // react to DOWNLOADED already see it as complete.
                        cache.setItemComplete(fromUri,true);
                        cache.setItemStatus(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.
                                  getBooleanExtra(EXTRA_AUTOPLAY,false);
                        Intent downloaded = new Intent();
                        downloaded.setAction(BROADCAST_DOWNLOADED);
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra(EXTRA_FROM_URI, fromUri);
                        downloaded.putExtra(EXTRA_TO_PATH, file);
                        downloaded.putExtra(EXTRA_AUTOPLAY, autoplay);
                        sendBroadcast(downloaded);
                    }
                }
            } else if("com.alratia.lagusunda.terlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheState.CANCELLED);
                    }
                }
            } else if("com.alratia.lagusunda.terlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheState.ERROR);
                        final String errMsg = intent.
                                                  getStringExtra(EXTRA_ERROR_MESSAGE);
                        if((errMsg != null) && (errMsg.length() > 0)) {
                            Intent error = new Intent();
                            error.setAction(BROADCAST_ERROR);
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            // The error message is sent in EXTRA_FILE, not EXTRA_ERROR_MESSAGE.
                            error.putExtra(EXTRA_FILE, errMsg);
                            sendBroadcast(error);
                        } else
                            broadcastError();
                    }
                }
            }
        }
    }


    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.alratia.lagusunda.terlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.
                          getStringExtra(EXTRA_FILENAME);
                // Only the reply for the pending save is acted on; afterwards the saving state is
                // cleared before any queued load is started, so loadCache is not blocked by a
                // stale name.
                if((fileName != null) &&
                                    (fileName.equals(savingFileName))) {
                    Intent saveComplete = new Intent();
                    saveComplete.setAction(BROADCAST_SAVED);
                    saveComplete.addCategory(Intent.CATEGORY_DEFAULT);
                    saveComplete.putExtra(EXTRA_FILENAME,fileName);
                    sendBroadcast(saveComplete);
                    isSaving = false;
                    savingFileName = "";
                    // since we have finished saving our cache, we can now
                    // reload any cache that we attempted to load whilst busy
                    // with the save
                    if((queuedLoadFileName != null) &&
                                (queuedLoadFileName.length() > 0)) {
                        // Runs a load that was queued in queuedLoadFileName while the save was
                        // busy. This path is the same for saved, cancelled and error replies, so a
                        // failed save still lets the queued load go ahead.
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if("com.alratia.lagusunda.terlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.
                          getStringExtra(EXTRA_FILENAME);
                if((fileName != null) && (fileName.equals(savingFileName))) {

                    broadcastCancelled(fileName);
                    isSaving = false;
                    savingFileName = "";

                    // since we have finished saving our cache, we can now
                    // reload any cache that we attempted to load whilst busy
                    // with the save
                    if((queuedLoadFileName != null) &&
                                (queuedLoadFileName.length() > 0)) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if("com.alratia.lagusunda.terlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.
                          getStringExtra(EXTRA_FILENAME);
                if((fileName != null) &&
                                    (fileName.equals(savingFileName))) {
                    broadcastError();
                    isSaving = false;
                    savingFileName = "";

                    // since we have finished saving our cache, we can now
                    // reload any cache that we attempted to load whilst busy
                    // with the save
                    if((queuedLoadFileName != null) &&
                                (queuedLoadFileName.length() > 0)) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.alratia.lagusunda.terlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.
                          getStringExtra(EXTRA_FILENAME);
                // Only a reply for the file currently being loaded is accepted; stale or foreign
                // replies are ignored so they cannot replace the cache.
                if((fileName != null) && (fileName.equals(loadingFileName))) {
                    loadedFileName = fileName;
                    // The loaded map replaces the whole cache object, so the listener set on the
                    // old map in onCreate no longer fires and has to be attached again below.
                    cache = (AudioCacheMap)intent.
                              getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // we now have a reference to this file; don't need to queue it anymore
                    if(fileName.equals(queuedLoadFileName))
                        queuedLoadFileName = ""; 
                    
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged( String filePath, CacheState status) {
                            // send broadcast message for registered listeners
                            broadcastStatusChange(filePath, status);

                            // relay broadcast to local listener
                            if(listener != null)
                                listener.onStatusChanged(filePath, status);
                        }
                    });

                    Intent localBroadcast = new Intent();
                    localBroadcast.setAction(BROADCAST_LOADED);
                    localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    localBroadcast.putExtra(EXTRA_FILENAME,fileName);
                    sendBroadcast(localBroadcast);

                    isLoading = false;
                    loadingFileName = "";
                }
            } else if("com.alratia.lagusunda.terlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.
                          getStringExtra(EXTRA_FILENAME);
                // As with saves, only the pending file's reply clears the loading state.
                if((fileName != null) &&
                                    (fileName.equals(loadingFileName))) {
					broadcastCancelled(fileName);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if("com.alratia.lagusunda.terlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.
                          getStringExtra(EXTRA_FILENAME);
                if((fileName != null) &&
                                    (fileName.equals(loadingFileName))) {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }



	/**
	 * Sent when an item is in the process of being downloaded down from to the
	 * device.
	 * <p/>
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI} -- The original file URL.</li>
	 * <li>{@link #EXTRA_TO_PATH} -- The download file path.</li>
	 * <p/>
	 */
	public static final String BROADCAST_DOWNLOADING =
	  "com.alratia.lagusunda.terlengkap.AudioCache.broadcast.DOWNLOADING";

	/**
	 * Sent when an item has already been downloaded by a previous operation.
	 * <p/>
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI} -- The original file URL.</li>
	 * <li>{@link #EXTRA_TO_PATH} -- The download file path.</li>
	 * <p/>
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE =
	  "com.alratia.lagusunda.terlengkap.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Sent when an item is successully downloaded down from to the
	 * device.
	 * <p/>
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI} -- The original file URL.</li>
	 * <li>{@link #EXTRA_TO_PATH} -- The download file path.</li>
	 * <li>{@link #EXTRA_AUTOPLAY} -- Whether to autoplay after download.</li>
	 * <p/>
	 */
	public static final String BROADCAST_DOWNLOADED =
	  "com.alratia.lagusunda.terlengkap.AudioCache.broadcast.DOWNLOADED";

	/**
	 * Sent when the file at the EXTRA_FROM_URI path was deleted from the cache.
	 * <p/>
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI} -- The original file URL.</li>
	 * <li>{@link #EXTRA_TO_PATH} -- The download file path.</li>
	 * <p/>
	 */
	public static final String BROADCAST_DELETED =
	  "com.alratia.lagusunda.terlengkap.AudioCache.broadcast.DELETED";

	/**
	 * Sent when the cache has been saved to file.
	 * <p/>
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME} -- The cache file name.</li>
	 * <p/>
	 */
	public static final String BROADCAST_SAVED =
	  "com.alratia.lagusunda.terlengkap.AudioCache.broadcast.SAVED";

	/**
	 * Sent when the cache has been loaded from file.
	 * <p/>
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME} -- The cache file name.</li>
	 * <p/>
	 */
	public static final String BROADCAST_LOADED =
	  "com.alratia.lagusunda.terlengkap.AudioCache.broadcast.LOADED";

	/**
	 * Sent when saving or loading the cache was cancelled.
	 * <p/>
	 * <ul>
	 * <li>{@link #EXTRA_FILENAME} -- The cache file name.</li>
	 * <p/>
	 */
	public static final String BROADCAST_CANCELLED =
	  "com.alratia.lagusunda.terlengkap.AudioCache.broadcast.CANCELLED";

	/**
	 * Sent when an item status has changed.
	 * <p/>
	 * <ul>
	 * <li>{@link #EXTRA_STATUS} -- CacheItem status.</li>
	 * <li>{@link #EXTRA_FILE} -- File URL or key.</li>
	 * <p/>
	 */
	public static final String BROADCAST_STATUS_CHANGE =
	  "com.alratia.lagusunda.terlengkap.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Sent when an operation has failed.
	 */
	public static final String BROADCAST_ERROR = 
      "com.alratia.lagusunda.terlengkap.AudioCache.broadcast.ERROR";

	/**
	 * Used with {@link #BROADCAST_ERROR}.
	 */
	public static final String EXTRA_ERROR_MESSAGE =
	  "com.alratia.lagusunda.terlengkap.extra.ERROR_MESSAGE";


	/**
	 * Intent extra included with the {@link #ACTION_DOWNLOAD}; it passes the
	 * original file URL.
	 */
	public static final String EXTRA_FROM_URI =
	  "com.alratia.lagusunda.terlengkap.extra.FROM_URI";

	/**
	 * Intent extra included with the {@link #ACTION_DOWNLOAD}; it passes the
	 * path to the download file path.
	 */
	public static final String EXTRA_TO_PATH =
	  "com.alratia.lagusunda.terlengkap.extra.TO_PATH";

    /**
     * This extra carries either a file path or a cache key; for ERROR broadcasts from the
     * downloader it carries the message text.
     */
    public static final String EXTRA_FILE =
      "com.alratia.lagusunda.terlengkap.extra.FILE"; // may be a file path/cache key

    public static final String EXTRA_STATUS =
      "com.alratia.lagusunda.terlengkap.extra.STATUS";

	/**
	 * Intent extra included with the {@link #ACTION_DOWNLOAD}; if it's set to
	 * true, then the download will proceed even if a local cached version
	 * exists.
	 */
	public static final String EXTRA_OVERWRITE =
	  "com.alratia.lagusunda.terlengkap.extra.OVERWRITE";

    public static final String EXTRA_AUDIO_CACHE =
      "com.alratia.lagusunda.terlengkap.extra.AUDIO_CACHE";

    public static final String EXTRA_AUTOPLAY =
      "com.alratia.lagusunda.terlengkap.extra.AUTOPLAY";
    /**
     * Used with the BROADCAST_SAVED and BROADCAST_LOADED
     * actions.
     */
    public static final String EXTRA_FILENAME =
            "com.alratia.lagusunda.terlengkap.extra.FILENAME";



    /**
     * Starts this service to perform a download action with the content passed
     * as extras in the Intent's extra data.
     */
    public static final String ACTION_DOWNLOAD =
      "com.alratia.lagusunda.terlengkap.AudioCache.action.DOWNLOAD";

    public static final String ACTION_SAVE_CACHE =
            "com.alratia.lagusunda.terlengkap.AudioCache.action.SAVE_CACHE";
    
    public static final String ACTION_LOAD_CACHE =
      "com.alratia.lagusunda.terlengkap.AudioCache.action.LOAD_CACHE";
    
    public static final String ACTION_SET_ITEM =
      "com.alratia.lagusunda.terlengkap.AudioCache.action.SET_ITEM";

    public static final String ACTION_START =
      "com.alratia.lagusunda.terlengkap.AudioCache.action.START";

    public static final String ACTION_DELETE =
      "com.alratia.lagusunda.terlengkap.AudioCache.action.DELETE";
}

/*
 * Keeps one record per source URL (path, completion flag, state, progress and status code). The
 * setters create a missing entry through obtain, while the getters return CacheItem.empty() for an
 * unknown key and add nothing. Status changes reach a single CacheListener, which is called
 * outside the lock. The same data moves through JSON (writeTo and readFrom, used by the saver and
 * loader services) and through a Parcel when it travels in an intent.
 */
package com.alratia.lagusunda.terlengkap;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.alratia.lagusunda.terlengkap.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: source URL (key) -> CacheItem. Methods are synchronized because the
 * cache is read and changed from the main thread and from background tasks.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final int FILE_VERSION = 1;

    /**
     * LinkedHashMap keeps keys in first-insertion order, and writeTo and writeToParcel list the
     * items in that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(String keyOrPath) {
        // A lookup never adds an entry, so reading an unknown or null key leaves hasItem false.
        CacheItem item = (keyOrPath != null) ? items.get(keyOrPath) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
          + "/Android/data/com.alratia.lagusunda.terlengkap/cache/audio";
    }

    @Override
    public synchronized void setItemProgress(String keyOrPath, int progress) {
        // Like every setter here, this creates the entry if it is missing, so setting progress on
        // an unseen URL makes hasItem true for it.
        CacheItem item = obtain(keyOrPath);
        if(item != null)
            item.progress = progress;
    }

    @Override
    public void setItemStatusAt(String keyOrPath, int statusCode, CacheState status) {
        // The code is stored under this lock. The lock is then released before setItemStatus takes
        // it again, so a reader in between can see the new code with the old state.
        synchronized(this) {
            CacheItem item = obtain(keyOrPath);
            if(item == null)
                return;
            item.statusCode = statusCode;
        }
        setItemStatus(keyOrPath, status);
    }

    @Override
    public synchronized void setItemPath(String keyOrPath, String path) {
        CacheItem item = obtain(keyOrPath);
        if(item != null)
            item.path = (path != null) ? path : "";
    }

    @Override
    public synchronized void setItemComplete(String keyOrPath, boolean complete) {
        CacheItem item = obtain(keyOrPath);
        if(item != null)
            item.complete = complete;
    }

    @Override
    public synchronized boolean hasItem(String keyOrPath) {
        return (keyOrPath != null) && items.containsKey(keyOrPath);
    }

    @Override
    public synchronized boolean isCached(String keyOrPath) {
        // hasItem is checked first, so items.get cannot return null here; the nested synchronized
        // call is fine because Java locks are reentrant.
        return hasItem(keyOrPath) && items.get(keyOrPath).complete;
    }

    @Override
    public synchronized CacheState getItemStatus(String keyOrPath) {
        return getItem(keyOrPath).state;
    }

    @Override
    public void setItemStatus(String keyOrPath, CacheState status) {
        CacheListener toNotify = null;
        synchronized(this) {
            CacheItem item = obtain(keyOrPath);
            // An unchanged state returns early, so the listener hears only real transitions; a
            // null key is ignored.
            if((item == null) || (item.state == status))
                return;
            item.state = status;
            // The listener is taken under the lock, so the call uses whichever listener was set
            // when the state changed.
            toNotify = listener;
        }
        // the listener is called outside the lock
        if(toNotify != null)
            toNotify.onStatusChanged(keyOrPath, status);
    }

    @Override
    public synchronized String getFilePath(String keyOrPath) {
        String path = getItem(keyOrPath).path;
        return (path != null) ? path : "";
    }

    @Override
    public synchronized String getFileName(String keyOrPath) {
        String path = getFilePath(keyOrPath);
        // With no '/', lastIndexOf gives -1 and the whole path is returned; "/a/b.mp3" gives
        // "b.mp3", and an empty path gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * directory + "/" + hash of the whole key + "_" + the key's last path segment made safe,
     * e.g. "http://host/a/My%20Song.mp3" -> ".../3f2a9c01b7d4e688_My_Song.mp3".
     */
    @Override
    public String generateFilePath(String keyOrPath) {
        String key = (keyOrPath != null) ? keyOrPath : "";
        // A null key is hashed and named as if it were an empty string.
        return getCacheDirectory() + "/" + hash(key) + "_" + safeName(key);
    }

    // returns the item for the key, creating it if missing (null for a null key)
    private CacheItem obtain(String key) {
        if(key == null)
            return null;
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    static String safeName(String key) {
        String name = key;
        int cut = name.indexOf('#');
        if(cut >= 0)
            name = name.substring(0, cut);
        cut = name.indexOf('?');
        if(cut >= 0)
            name = name.substring(0, cut);
        while(name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        name = name.substring(name.lastIndexOf('/') + 1);
        try {
            // A malformed escape such as "100%.mp3" makes decode throw, so the raw segment is kept
            // and its '%' later becomes '_', giving "100_.mp3".
            name = URLDecoder.decode(name, "UTF-8");
        } catch(IllegalArgumentException | UnsupportedEncodingException e) {
            // keep the raw segment
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeping the last 80 characters, not the first, keeps the extension.
        if(name.length() > 80)
            name = name.substring(name.length() - 80);
        // A name made only of dots, such as "..", is replaced, so the file can never be named "."
        // or "..".
        if(name.replace(".", "").isEmpty())
            name = "audio";
        return name;
    }

    // first 16 hex digits of the key's SHA-1
    static String hash(String key) {
        // Each of the first 8 digest bytes becomes two hex digits. If SHA-1 or UTF-8 is not
        // available, the fallback is the 8-hex-digit String.hashCode, so those names get a shorter
        // prefix.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < 8; i++)
                sb.append(String.format("%02x", digest[i] & 0xff));
            return sb.toString();
        } catch(NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return String.format("%08x", key.hashCode());
        }
    }

    // ---- file format (JSON), shared by AudioCacheSaver and AudioCacheLoader ----

    /** Writes all items as UTF-8 JSON; does not close the stream. */
    public void writeTo(OutputStream out) throws IOException {
        JSONObject root = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // Only building the JSON holds the lock; writing to the stream happens after the lock
            // is released.
            synchronized(this) {
                for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject obj = new JSONObject();
                    obj.put("key", entry.getKey());
                    obj.put("path", (item.path != null) ? item.path : "");
                    obj.put("complete", item.complete);
                    obj.put("state", item.state.name());
                    obj.put("progress", item.progress);
                    obj.put("statusCode", item.statusCode);
                    array.put(obj);
                }
            }
            root.put("version", FILE_VERSION);
            root.put("items", array);
        } catch(JSONException e) {
            // The JSONException is wrapped, so callers only need to handle IOException.
            throw new IOException(e.getMessage());
        }
        out.write(root.toString().getBytes("UTF-8"));
        out.flush();
    }

    /** Reads a map written by writeTo; throws IOException when the data is not such a file. */
    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The whole stream is buffered first, because JSONObject parses one complete string.
        while((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);

        AudioCacheMap map = new AudioCacheMap();
        try {
            JSONObject root = new JSONObject(bytes.toString("UTF-8"));
            // "items" and each item's "key" are required, and a missing one throws and becomes
            // IOException. Every other field falls back to a default, and an unknown state name
            // becomes NONE.
            JSONArray array = root.getJSONArray("items");
            for(int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = obj.optString("path", "");
                item.complete = obj.optBoolean("complete", false);
                item.state = parseState(obj.optString("state"));
                item.progress = obj.optInt("progress", 0);
                item.statusCode = obj.optInt("statusCode", 0);
                map.items.put(obj.getString("key"), item);
            }
        } catch(JSONException e) {
            throw new IOException("Corrupt cache file: " + e.getMessage());
        }
        return map;
    }

    private static CacheState parseState(String name) {
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for null, and both become NONE.
            return CacheState.valueOf(name);
        } catch(IllegalArgumentException | NullPointerException e) {
            return CacheState.NONE;
        }
    }

    // ---- Parcelable (the listener is not parcelled) ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count comes first, then each item's fields in a fixed order, which createFromParcel
        // must read back in exactly the same order.
        dest.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.statusCode);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR =
      new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            // A map rebuilt from a Parcel starts with no listener.
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for(int i = 0; i < count; i++) {
                String key = source.readString();
                CacheItem item = new CacheItem();
                item.path = source.readString();
                // A null path written by writeString reads back as null, so it is set to "" to
                // match what writeTo stores.
                if(item.path == null)
                    item.path = "";
                item.complete = source.readInt() != 0;
                item.state = parseState(source.readString());
                item.progress = source.readInt();
                item.statusCode = source.readInt();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

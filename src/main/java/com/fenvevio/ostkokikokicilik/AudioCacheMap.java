/*
 * Keeps per-uri cache entries and implements CacheMonitor over them. Getters return
 * CacheItem.empty() for unknown uris without inserting anything, while setters go through itemFor,
 * which creates the entry on first write. Only setStatus notifies the StatusListener, and only
 * when the state really changes. createPath picks an unused file name in the cache folder, and
 * toJson/fromJson and the Parcel methods carry the same five fields each way.
 */
package com.fenvevio.ostkokikokicilik;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache in memory: source uri -> CacheItem. Downloaded files go to the "audio" folder
 * of the app's cache directory. The map travels between the services as a Parcelable and is
 * stored as JSON, where each entry keeps its saved file name rather than the full path.
 */
public class AudioCacheMap implements CacheMonitor, Parcelable {

    /** Stands for "no map"; AudioCacheService replaces it with a new one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the source uri exactly as passed in; being a HashMap, the order of JSON and Parcel
     * output is not fixed.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Neither parcelled nor saved, so a map rebuilt by fromJson or CREATOR starts with no
     * listener.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * The map has no Context, so the folder is taken from the running application. Empty when
     * there is none.
     */
    @Override
    public String getCacheDirectory() {
        Context app = NetworkUtils.getApplication();
        return app == null ? "" : new File(app.getCacheDir(), "audio").getAbsolutePath();
    }

    @Override
    public CacheItem getItem(String fromPath) {
        // Reads never grow the map; hasItem tells an absent entry apart from a stored empty one.
        CacheItem item = items.get(fromPath);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromPath) {
        return items.containsKey(fromPath);
    }

    @Override
    public boolean isCached(String fromPath) {
        return getItem(fromPath).cached;
    }

    @Override
    public void setAvailable(String fromPath, boolean available) {
        // setAvailable, setSize and setPath write straight into the entry and never notify the
        // listener.
        itemFor(fromPath).cached = available;
    }

    @Override
    public void setSize(String fromPath, int size) {
        itemFor(fromPath).size = size;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromPath) {
        return getItem(fromPath).state;
    }

    /** Creates the entry when needed. The listener hears only real changes. */
    @Override
    public void setStatus(String fromPath, CacheItem.CacheState status) {
        CacheItem item = itemFor(fromPath);
        // Comparing with != is enough because CacheState is an enum.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromPath, status);
            }
        }
    }

    @Override
    public void setSizeAndStatus(String fromPath, int size, CacheItem.CacheState status) {
        // Size is stored first so a listener that reads the entry during onStatusChanged already
        // sees the new size.
        itemFor(fromPath).size = size;
        setStatus(fromPath, status);
    }

    @Override
    public void setPath(String fromPath, String toPath) {
        itemFor(fromPath).path = toPath;
    }

    @Override
    public String getPath(String fromPath) {
        return getItem(fromPath).path;
    }

    @Override
    public String getSavedName(String fromPath) {
        String path = getPath(fromPath);
        // Example: path "<cache>/audio/track1.mp3" gives "track1.mp3". A null or empty path gives
        // "", which fromJson turns back into the empty path.
        return path == null || path.length() == 0 ? "" : new File(path).getName();
    }

    /**
     * Names the file after the uri's last path segment ("track1.mp3"). If that file exists or
     * another entry uses the name, a number is added: "track1-1.mp3", "track1-2.mp3", ...
     */
    @Override
    public String createPath(String fromPath) {
        String name = Uri.parse(fromPath).getLastPathSegment();
        // getLastPathSegment decodes escapes first, then every character other than letters,
        // digits, dot, underscore and hyphen becomes an underscore, e.g. "my%20song!.mp3" becomes
        // "my_song_.mp3".
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A name that is empty or only dots, such as "..", cannot serve as a file name, so it
        // falls back to "audio".
        if (name.replace(".", "").length() == 0) {
            name = "audio";
        }
        // dot > 0 keeps a leading dot in the base: ".mp3" has base ".mp3" and no extension, so a
        // clash gives ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getCacheDirectory();
        File file = new File(directory, name);
        // Another entry using the same path counts as a clash, but the entry for this same uri
        // does not. Any file already on disk counts, even one this uri wrote earlier.
        for (int i = 1; isTaken(fromPath, file); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    private CacheItem itemFor(String fromPath) {
        CacheItem item = items.get(fromPath);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromPath, item);
        }
        return item;
    }

    private boolean isTaken(String fromPath, File file) {
        if (file.exists()) return true;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!fromPath.equals(entry.getKey()) && file.getAbsolutePath().equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    /** The map as a JSON array of {uri, cached, state, size, name}. */
    String toJson() throws JSONException {
        // State is written by enum name, so renaming a CacheState constant makes older files fail
        // valueOf when they are loaded.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("cached", item.cached)
                    .put("state", item.state.name())
                    .put("size", item.size)
                    .put("name", getSavedName(entry.getKey())));
        }
        return array.toString();
    }

    /** Reads what toJson wrote; saved names become paths in the current cache folder. */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            // Duplicate uris in the array collapse into one entry, with the later element winning,
            // because itemFor returns the existing item.
            CacheItem item = map.itemFor(entry.getString("uri"));
            item.cached = entry.getBoolean("cached");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.size = entry.getInt("size");
            String name = entry.getString("name");
            // Paths are rebuilt against the cache folder of the running app, and an empty name
            // gives back the empty path.
            item.path = name.length() > 0 ? new File(map.getCacheDirectory(), name).getAbsolutePath() : "";
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The listener is not written: it belongs to whoever holds this instance. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel field for field: the count, then for each
        // entry its uri, cached as 0/1, state name, size and path.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.size);
            // The full path goes in as is, null included, unlike the bare saved name that toJson
            // stores.
            out.writeString(item.path);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The count prefix drives the loop, and a count of 0 gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(in.readString());
                item.cached = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.size = in.readInt();
                item.path = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

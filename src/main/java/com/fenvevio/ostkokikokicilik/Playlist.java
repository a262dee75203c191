/*
 * Holds the track list the player walks through, and builds it in two ways: PlaylistExpander turns
 * string resource arrays into tracks, optionally downloading .m3u and .pls lists on a worker
 * thread, and PlaylistLoader writes it to or reads it from a JSON file in the app's files
 * directory. Navigation keeps items in display order and maps play positions to item indices
 * through orderAt, which returns either the position itself or an entry of a shuffle array built
 * when first needed. Every mutator, build, fromJson and the JSON snapshot in save lock
 * Playlist.class, so main-thread readers stay consistent with a worker's finished work after
 * update().
 */
package com.fenvevio.ostkokikokicilik;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index (-1 for none) and repeat and shuffle modes.
 * Playlists are built on the managers' worker thread and then used on the main thread; the
 * mutators they share lock this class, and update() is the main thread's side of that lock.
 */
public class Playlist {

    /**
     * Read only by next() when a track ends on its own; previous() and manual steps ignore it.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Single constant; it is saved by name and restored through valueOf.
     */
    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator shared by all playlists; it is only called inside the class lock.
     */
    private static final Random RANDOM = new Random();

    /**
     * Compared by isSamePlaylist; build falls back to the name when the expander was made without
     * an id.
     */
    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    /** Directory part of the name; assets are read from assets/&lt;folder&gt;/. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not read by navigation; PlaylistLoader saves it and restores it by name.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /**
     * Defaults to the class of the Context given to PlaylistExpander.
     */
    public String className;

    /**
     * Display order; only build and fromJson add to it, and nothing removes from it, so indices
     * stay stable for the playlist's lifetime.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Always -1 or a valid index into items; setCurrentIndex and the navigation methods keep that
     * rule.
     */
    private int currentIndex = -1;
    /** Play order used while shuffling; getItem(i) keeps the displayed order. */
    private int[] order;

    /** True when any track type is "playlist", so the tracks must be expanded. */
    public static boolean isExpandable(final Context context, final int typesArrayRes, final int filesArrayRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesArrayRes);
        final String[] files = resources.getStringArray(filesArrayRes);
        // Pairs are checked only up to the shorter array, so a type without a matching file is
        // never looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i], files[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Call on the main thread after a worker has finished build or load and before reading the
     * result; it returns at once unless a worker holds the lock.
     */
    public static synchronized void update() {
        // Locking the class publishes playlist changes made on the managers' worker thread.
    }

    public int size() {
        return items.size();
    }

    /** True for the same id and the same uris in the same order, even in another instance. */
    public boolean isSamePlaylist(final Playlist other) {
        // TextUtils.equals treats two nulls as equal, so playlists without ids compare by their
        // tracks alone; titles and the current index are ignored.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** True for this instance or an equal playlist: same id, tracks and current index. */
    public boolean matches(final Object object) {
        // Not an override of equals, so HashMap and similar collections still compare playlists by
        // identity.
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        final Playlist other = (Playlist) object;
        if (!isSamePlaylist(other) || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // The uris were already matched in isSamePlaylist; this adds the per-item check of
            // AudioItem.areSame.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(final Playlist other) {
        return this == other;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current index; an index outside the list means none (-1). */
    public void setCurrentIndex(final int index) {
        synchronized (Playlist.class) {
            // E.g. with three items, 2 stays 2, while 3 or -5 become -1.
            currentIndex = isValidIndex(index) ? index : -1;
        }
    }

    public AudioItem getCurrentItem() {
        // Null when the index is -1, through getItem's range check.
        return getItem(currentIndex);
    }

    /** Returns the item at the displayed position, or null for an invalid index. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    public String getUri(final int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** Returns the index of an item with the same uri and title, or -1. */
    public int indexOf(final AudioItem item) {
        // Returns the first match, so duplicates always yield the lowest index.
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals makes a null uri match an item whose uri is null.
            if (TextUtils.equals(getUri(i), uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order; the displayed order stays. */
    public void shuffle() {
        // Leaves currentIndex alone, so the current track stays current and only its neighbours in
        // play order change.
        synchronized (Playlist.class) {
            // Inside-out Fisher-Yates: each i goes to a random slot j in 0..i, and the old value
            // there moves to i. For three items with j = 0, 0, 1 the array grows [0], [1, 0], [1,
            // 2, 0].
            order = new int[items.size()];
            for (int i = 0; i < order.length; i++) {
                final int j = RANDOM.nextInt(i + 1);
                order[i] = order[j];
                order[j] = i;
            }
        }
    }

    /** Moves back one track in play order, wrapping from the first to the last. */
    public void previous() {
        synchronized (Playlist.class) {
            if (items.isEmpty()) {
                currentIndex = -1;
                return;
            }
            // position() is -1 when nothing is current, which gives -2 here, so previous() from no
            // track lands on the last position.
            int position = position() - 1;
            if (position < 0) {
                // Wraps whatever the repeat mode: with four sequential items, position 0 goes to
                // index 3.
                position = items.size() - 1;
            }
            currentIndex = orderAt(position);
        }
    }

    /**
     * Moves on one track in play order. MANUAL always moves and wraps. Otherwise the repeat mode
     * decides: ONE_TRACK stays on the track, ALL_TRACKS wraps and OFF ends at -1 past the last.
     */
    public void next(final AdvanceReason reason) {
        synchronized (Playlist.class) {
            final boolean manual = reason == AdvanceReason.MANUAL;
            if (items.isEmpty()) {
                currentIndex = -1;
                return;
            }
            // When nothing is current (-1), ONE_TRACK falls through and play starts from the first
            // position.
            if (!manual && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
                return;
            }
            // From -1 this gives 0, so next() with no current track starts at the first play
            // position.
            int position = position() + 1;
            if (position >= items.size()) {
                // E.g. three sequential items, index 2, COMPLETED, OFF: position 3 is past the
                // end, so the list stops at -1.
                if (!manual && repeatMode == RepeatMode.OFF) {
                    currentIndex = -1;
                    return;
                }
                position = 0;
            }
            currentIndex = orderAt(position);
        }
    }

    /** Returns the index played at a position of the play order. */
    private int orderAt(final int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        // Reshuffles when the item count no longer matches, so order never points outside items;
        // the array is never saved, so a loaded playlist gets a fresh one. shuffle() re-enters the
        // lock that the navigating caller already holds.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[position];
    }

    /** Returns the play order position of the current index, or -1. */
    private int position() {
        // A linear scan through orderAt, so each call costs one pass over the list and may trigger
        // the first shuffle.
        for (int position = 0; position < items.size(); position++) {
            if (orderAt(position) == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    /** Directory part of a playlist name, e.g. "Audio349470" for "Audio349470/playlist_1". */
    private static String folderOf(final String name) {
        final int slash = name == null ? -1 : name.lastIndexOf('/');
        // Uses the last slash, so "a/b/c" gives "a/b"; a null name or one without a slash gives an
        // empty string.
        return slash < 0 ? "" : name.substring(0, slash);
    }

    /**
     * Builds a playlist from the track resource arrays. Made with a Context it gives a plain list;
     * made with an id and name (by the managers) it fetches each remote "playlist" entry and puts
     * its tracks in its place.
     */
    public static class PlaylistExpander {

        /**
         * PREPARING until the expanding addTracks starts, EXPANDING during its fetches, and DONE
         * once build has run, even when build returned null.
         */
        private enum Phase { PREPARING, EXPANDING, DONE }

        /**
         * Matches FileN=, TitleN= and LengthN= in any case; the value is everything after the
         * first '=' that follows the number, e.g. "Title2=A=B" gives "A=B".
         */
        private static final Pattern PLS_ENTRY =
                Pattern.compile("(File|Title|Length)(\\d+)=(.*)", Pattern.CASE_INSENSITIVE);

        /**
         * Public settings copied into the playlist by build; set them before calling it.
         */
        public String name;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String title;
        public String author;
        public String description;
        public String artwork;

        /**
         * Null for the Context constructor, in which case build uses the name as id.
         */
        private final String id;
        /**
         * Resolved tracks in order; the tracks of a fetched list take the place of the entry that
         * named it.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile Phase phase = Phase.PREPARING;
        private volatile boolean cancelled;
        /**
         * Plain field: written by addAll, and read by addAll and build on the thread that runs
         * them.
         */
        private boolean failed;

        /** The id is taken from the name at build(); className defaults to the context's class. */
        public PlaylistExpander(final Context context) {
            this.id = null;
            this.className = context.getClass().getName();
        }

        /**
         * className stays null here unless the caller sets it.
         */
        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the resource arrays as they are, without fetching anything. */
        public PlaylistExpander addTracks(final Context context, final int files, final int titles,
                                          final int descriptions, final int types) {
            final Resources resources = context.getResources();
            // expand is false, so "playlist" entries stay as single items of type PLAYLIST and the
            // phase stays PREPARING.
            addAll(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types), false);
            return this;
        }

        /** Adds the tracks, expanding every "playlist" entry into the tracks it lists. */
        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] types) {
            // Set before any fetch so another thread sees EXPANDING while this call blocks on the
            // network; it makes blocking network calls, so run it off the main thread.
            phase = Phase.EXPANDING;
            addAll(files, titles, descriptions, types, true);
            return this;
        }

        /** Returns the playlist, or null when a fetch failed or expanding was cancelled. */
        public Playlist build() {
            try {
                // After a failure or cancel nothing is built, and the tracks gathered so far are
                // dropped with the expander.
                if (failed || cancelled) {
                    return null;
                }
                // Building under the class lock lets the main thread see every field after
                // update().
                synchronized (Playlist.class) {
                    final Playlist playlist = new Playlist();
                    playlist.id = id != null ? id : name;
                    playlist.name = name;
                    playlist.folder = folderOf(name);
                    playlist.title = title;
                    playlist.author = author;
                    playlist.description = description;
                    playlist.artwork = artwork;
                    playlist.loadMode = loadMode;
                    playlist.shuffleMode = shuffleMode;
                    playlist.repeatMode = repeatMode;
                    playlist.className = className;
                    // Copied, so each build gives a playlist independent of later addTracks calls;
                    // currentIndex starts at -1.
                    playlist.items.addAll(tracks);
                    return playlist;
                }
            } finally {
                phase = Phase.DONE;
            }
        }

        public boolean isPreparing() {
            return phase == Phase.PREPARING;
        }

        public boolean isExpanding() {
            return phase == Phase.EXPANDING;
        }

        /** Stops expanding at the next entry or line; may be called from another thread. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private void addAll(final String[] files, final String[] titles, final String[] descriptions,
                            final String[] types, final boolean expand) {
            // Stops at the first failed fetch or a cancel; titles, descriptions and types may be
            // shorter than files, see at().
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                final AudioItem.Type type = AudioItem.Type.parse(at(types, i), files[i]);
                if (expand && type == AudioItem.Type.PLAYLIST) {
                    try {
                        fetch(files[i], at(titles, i), at(descriptions, i));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // One bad list fails the whole expansion: later entries are skipped and
                        // build returns null.
                        failed = true;
                    }
                } else {
                    tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
        }

        private static String at(final String[] array, final int index) {
            // E.g. three files and two titles give "" as the third title.
            return index < array.length ? array[index] : "";
        }

        /** Fetches a remote .m3u or .pls playlist and adds its entries as tracks. */
        private void fetch(final String address, final String title, final String description)
                throws IOException {
            // A malformed address throws MalformedURLException, an IOException, and so fails the
            // expansion like a network error.
            final URL url = new URL(address);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                final int code = connection.getResponseCode();
                // Any other code, including a redirect the connection did not follow, fails the
                // expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    // The list's own URL is passed as the base, so relative entries resolve
                    // against it.
                    parse(reader, url, title, description);
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads an .m3u (#EXTINF:length,title before each uri) or a .pls ([playlist] with
         * FileN/TitleN/LengthN). A length of -1 marks a live stream.
         */
        private void parse(final BufferedReader reader, final URL base, final String title,
                           final String description) throws IOException {
            // .pls entries keyed by number; the TreeMap yields them in numeric order, so File10
            // follows File2 whatever the line order.
            final Map<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
            boolean pls = false;
            String entryTitle = null;
            String entryLength = null;
            String line;
            while (!cancelled && (line = reader.readLine()) != null) {
                line = line.trim();
                // Upper-cased test, so "#extinf:" matches too; substring(8) skips the eight
                // characters of the prefix.
                if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // E.g. "#EXTINF:-1,Radio One" gives length "-1" and title "Radio One"; without
                    // a comma the whole rest is the length and the title is null.
                    entryLength = line.substring(8, comma < 0 ? line.length() : comma);
                    entryTitle = comma < 0 ? null : line.substring(comma + 1);
                } else if ("[playlist]".equalsIgnoreCase(line)) {
                    // Once a [playlist] header is seen, every later line is read as .pls, so a
                    // plain uri after it is ignored.
                    pls = true;
                } else if (pls) {
                    final Matcher matcher = PLS_ENTRY.matcher(line);
                    if (matcher.matches()) {
                        final Integer number = Integer.valueOf(matcher.group(2));
                        String[] entry = plsEntries.get(number);
                        if (entry == null) {
                            entry = new String[3];
                            plsEntries.put(number, entry);
                        }
                        final String key = matcher.group(1).toLowerCase(Locale.US);
                        // Slot 0 holds the file, 1 the title, 2 the length; a repeated key for the
                        // same number overwrites the earlier value.
                        entry["file".equals(key) ? 0 : "title".equals(key) ? 1 : 2] = matcher.group(3);
                    }
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // A plain line is an .m3u uri and takes the #EXTINF data seen just before it,
                    // which is then cleared so it does not carry over to the next uri.
                    addEntry(base, line, entryTitle, entryLength, title, description);
                    entryTitle = null;
                    entryLength = null;
                }
            }
            for (String[] entry : plsEntries.values()) {
                // A cancel stops before more entries are added; build then returns null anyway.
                if (cancelled) {
                    return;
                }
                // Numbers that have only a title or length and no File are skipped.
                if (entry[0] != null) {
                    addEntry(base, entry[0].trim(), entry[1], entry[2], title, description);
                }
            }
        }

        private void addEntry(final URL base, final String file, final String entryTitle,
                              final String length, final String title, final String description)
                throws IOException {
            // Only a length of exactly -1 marks a live stream; a missing or other length gives a
            // URL track.
            final boolean live = length != null && "-1".equals(length.trim());
            // A blank entry title falls back to the title of the playlist entry; the description
            // always comes from that entry.
            final String trackTitle = entryTitle != null && entryTitle.trim().length() > 0
                    ? entryTitle.trim() : title;
            // A relative file resolves against the list's own folder on the same host; an absolute
            // uri is kept as it is, and a malformed one throws and fails the expansion.
            tracks.add(new AudioItem(new URL(base, file).toString(), trackTitle, description,
                    live ? AudioItem.Type.STREAM : AudioItem.Type.URL));
        }
    }

    /** Saves a playlist as JSON into the app's files directory, or loads one from there. */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, SAVING, LOADED, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** Modification time of the loaded file, in ms. */
        public long timestamp;

        /**
         * Given to the constructor for save, or replaced by load on success; a failed or cancelled
         * load leaves it unchanged.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Returns the playlist read by load().
         * @param context the context (not needed: load() has read everything)
         * @return the playlist, or null if none was loaded
         */
        public Playlist getPlaylist(final Context context) {
            return playlist;
        }

        /**
         * Reads the playlist from the file. Throws FileNotFoundException when there is no file and
         * IOException when it cannot be read or is not a playlist.
         */
        public void load(final Context context, final String filename) throws IOException {
            // If the loader is already cancelled the state stays CANCELLED and read() stops before
            // its first block, so load returns early once the file has opened.
            setState(LoaderState.LOADING);
            // filename is relative to the app's private files directory.
            final File file = new File(context.getFilesDir(), filename);
            try {
                final String text = read(file);
                // Checked after read so that partial text from a cancelled read is never parsed.
                if (isCancelled()) {
                    return;
                }
                playlist = fromJson(new JSONObject(text));
                // Set only after a successful parse.
                timestamp = file.lastModified();
                setState(LoaderState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf on an unknown enum name; both become
                // an IOException, so callers catch a single type.
                setState(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                // FileNotFoundException lands here too, being an IOException, and is rethrown
                // unchanged.
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist given to the constructor to the file. */
        public void save(final Context context, final String filename) throws IOException {
            setState(LoaderState.SAVING);
            try {
                final String text;
                synchronized (Playlist.class) {
                    // Serialized under the class lock so the snapshot cannot mix states with a
                    // main-thread navigation call.
                    text = toJson(playlist).toString();
                }
                // Opening the stream truncates any earlier file of that name.
                final Writer writer = new OutputStreamWriter(
                        new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
                try {
                    writer.write(text);
                } finally {
                    writer.close();
                }
                setState(LoaderState.SAVED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** Keeps a cancel made from another thread. */
        private void setState(final LoaderState newState) {
            // A cancelled loader keeps reporting CANCELLED through any later load or save.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private String read(final File file) throws IOException {
            final Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                final StringBuilder text = new StringBuilder();
                final char[] buffer = new char[4096];
                int count;
                // Cancellation is checked before every 4096-char block.
                while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                return text.toString();
            } finally {
                reader.close();
            }
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // Android's JSONObject.put drops a key whose value is null, so null fields are
                // left out, and the optString defaults in fromJson fill them back in.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("type", item.type.name()));
            }
            // Enums are written by name(), so renaming a constant makes older files fail to load
            // with IllegalArgumentException.
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("title", playlist.title).put("author", playlist.author)
                    .put("description", playlist.description).put("artwork", playlist.artwork)
                    .put("folder", playlist.folder).put("className", playlist.className)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("loadMode", playlist.loadMode.name())
                    .put("playbackState", playlist.playbackState.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            synchronized (Playlist.class) {
                final Playlist playlist = new Playlist();
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.title = json.optString("title", null);
                playlist.author = json.optString("author", null);
                playlist.description = json.optString("description", null);
                playlist.artwork = json.optString("artwork", null);
                // Files without a folder key get it from the name, as build does.
                playlist.folder = json.optString("folder", folderOf(playlist.name));
                playlist.className = json.optString("className", null);
                // These four keys and items are required; a missing one throws JSONException and
                // load reports FAILED.
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject object = items.getJSONObject(i);
                    // Every item needs a uri; title and description default to null, and artist,
                    // album and year to empty strings.
                    final String uri = object.getString("uri");
                    final AudioItem item = new AudioItem(uri, object.optString("title", null),
                            object.optString("description", null),
                            AudioItem.Type.parse(object.optString("type", null), uri));
                    item.artist = object.optString("artist", "");
                    item.album = object.optString("album", "");
                    item.year = object.optString("year", "");
                    playlist.items.add(item);
                }
                // Set after the items are added so the saved index is checked against them; e.g. 5
                // with three items becomes -1.
                playlist.setCurrentIndex(json.optInt("currentIndex", -1));
                return playlist;
            }
        }
    }
}

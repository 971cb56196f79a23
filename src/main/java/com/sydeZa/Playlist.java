package com.sydeZa;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The tracks of one screen, with the index of the current one and the play modes. The service and
 * the screen share one instance, so index and state changes made by playback show in the list.
 * Indexes are display positions; shuffling changes only the order next and previous follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How playback of the list starts: by the user, or at once when the screen opens. */
    public enum PlaylistTrigger { MANUAL, AUTOMATIC }

    /** Why next is called: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Stable for one screen's list, so a reloaded or expanded list matches the old one. */
    final String id;
    final String name;
    String title;
    String author;
    String description;
    String image;
    String genre;
    String info;
    int position;
    String extras;
    /** Asset tracks are read from audioFolder + "/" + uri when it is set. */
    String audioFolder;
    PlaylistTrigger trigger = PlaylistTrigger.MANUAL;
    String ownerClassName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The tracks as the parallel arrays of the resources, one entry per item. */
    final String[] files;
    final String[] titles;
    final String[] descriptions;
    final String[] trackTypes;

    private final List<AudioItem> items;
    /** Play order for SHUFFLE, null until the first shuffle. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<>(items);
        int size = items.size();
        files = new String[size];
        titles = new String[size];
        descriptions = new String[size];
        trackTypes = new String[size];
        for (int i = 0; i < size; i++) {
            AudioItem item = items.get(i);
            files[i] = item.uri;
            titles[i] = item.title;
            descriptions[i] = item.description;
            trackTypes[i] = item.type.toName();
        }
    }

    /**
     * True when an entry of the resource arrays is a podcast feed, which only the playlist
     * manager can expand. Reads resources only, so it may run on the UI thread.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]).isExpandable() && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True on the main thread, where the list shared with the service may be changed.
     */
    static boolean checkState() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The same list of the same screen, possibly another instance. False for null. */
    boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    boolean isIdentical(Object other) {
        return this == other;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    AudioItem getItem(int index) {
        return (isValidIndex(index) ? items.get(index) : null);
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null ? item.uri : null);
    }

    /** -1 when there is none. */
    int getCurrentIndex() {
        return currentIndex;
    }

    /** Any value is taken; one outside the list makes getCurrentItem return null. */
    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this item or of the same track, else -1. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item || items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new random play order. Each call reorders again.
     */
    void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        int[] newOrder = new int[indexes.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = indexes.get(i);
        }
        order = newOrder;
    }

    /** True when both lists would play their shuffled tracks in the same order. */
    boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Moves the current index to the next track of the play order. At the end it wraps when the
     * user asked or all tracks repeat; a completed track with ONE_TRACK stays. Returns false when
     * the index did not move to a track, which is the end of the list with repeat OFF.
     */
    boolean next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex);
        if (position + 1 < size) {
            currentIndex = trackAt(position + 1);
        }
        else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Moves the current index to the previous track of the play order, wrapping to the last.
     */
    boolean previous() {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        int position = positionOf(currentIndex);
        currentIndex = trackAt(position > 0 ? position - 1 : size - 1);
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private int trackAt(int position) {
        int[] playOrder = playOrder();
        return (playOrder != null ? playOrder[position] : position);
    }

    /** -1 for an index that is not in the list. */
    private int positionOf(int index) {
        int[] playOrder = playOrder();
        if (!isValidIndex(index)) {
            return -1;
        }
        if (playOrder == null) {
            return index;
        }
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a playlist from the parallel track arrays: on the UI thread from a screen's resource
     * arrays, or on a playlist manager's worker, where podcast entries are fetched and expanded.
     */
    static class PlaylistBuilder {
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int BUILT = 2;
        private static final int TIMEOUT_MILLISECS = 15000;

        String id;
        /** The playlist's name; the id is made from it when none is given. */
        String playlistName;
        String title;
        String author;
        String description;
        String image;
        String genre;
        String info;
        int position;
        String extras;
        String audioFolder;
        PlaylistTrigger trigger = PlaylistTrigger.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        String[] files = new String[0];
        String[] titles = new String[0];
        String[] descriptions = new String[0];
        String[] trackTypes = new String[0];

        private volatile int state = PENDING;
        private volatile boolean cancelled;
        private volatile Future<byte[]> fetch;

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.playlistName = name;
        }

        /**
         * Appends the entries of a screen's resource arrays as they are, without fetching
         * anything, so it may run on the UI thread.
         */
        PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            append(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId), false);
            return this;
        }

        /**
         * Appends the entries, each podcast feed replaced by its episodes. Fetches over the network,
         * so it runs on a worker; cancel stops it between entries and stops waiting for a running fetch.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            append(files, titles, descriptions, trackTypes, true);
            return this;
        }

        private void append(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTypes, boolean expand) {
            state = RUNNING;
            List<String> allFiles = listOf(files);
            List<String> allTitles = listOf(titles);
            List<String> allDescriptions = listOf(descriptions);
            List<String> allTypes = listOf(trackTypes);
            try {
                for (int i = 0; i < newFiles.length && !cancelled; i++) {
                    String type = (i < newTypes.length ? newTypes[i] : null);
                    if (expand && type != null && AudioItem.Type.fromName(type).isExpandable()) {
                        addEpisodes(newFiles[i], allFiles, allTitles, allDescriptions, allTypes);
                    }
                    else {
                        allFiles.add(newFiles[i]);
                        allTitles.add(i < newTitles.length ? newTitles[i] : null);
                        allDescriptions.add(i < newDescriptions.length ? newDescriptions[i] : null);
                        allTypes.add(type);
                    }
                }
            }
            finally {
                files = allFiles.toArray(new String[0]);
                titles = allTitles.toArray(new String[0]);
                descriptions = allDescriptions.toArray(new String[0]);
                trackTypes = allTypes.toArray(new String[0]);
                state = PENDING;
            }
        }

        private static List<String> listOf(String[] array) {
            return new ArrayList<>(array != null ? Arrays.asList(array) : Collections.<String>emptyList());
        }

        /**
         * Adds one URL track for each item of the RSS feed that has an enclosure. A feed that cannot
         * be read adds nothing, and the other entries stay.
         */
        private void addEpisodes(String feedUrl, List<String> allFiles, List<String> allTitles,
                List<String> allDescriptions, List<String> allTypes) {
            // The feed is read on a thread of its own, so that a cancel stops the wait for it at once
            // even while a read is stalled; the abandoned read ends by itself.
            FutureTask<byte[]> feed = new FutureTask<>(() -> readFeed(feedUrl));
            fetch = feed;
            // cancel may have run before the fetch was stored.
            if (cancelled) {
                return;
            }
            Thread reader = new Thread(feed, "PlaylistBuilder feed");
            reader.setDaemon(true);
            reader.start();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new ByteArrayInputStream(feed.get()), null);
                boolean inItem = false;
                String uri = null;
                String itemTitle = null;
                String itemDescription = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        uri = null;
                        itemTitle = null;
                        itemDescription = null;
                    }
                    else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        uri = parser.getAttributeValue(null, "url");
                    }
                    else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        itemTitle = parser.nextText();
                    }
                    else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        itemDescription = parser.nextText();
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (uri != null && !cancelled) {
                            allFiles.add(uri);
                            allTitles.add(itemTitle);
                            allDescriptions.add(itemDescription);
                            allTypes.add(AudioItem.Type.URL.toName());
                        }
                    }
                }
            }
            catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
            }
            catch (ExecutionException e) {
                e.getCause().printStackTrace();
            }
            catch (CancellationException | InterruptedException e) {
                // Cancelled while the feed was being read.
            }
            finally {
                fetch = null;
            }
        }

        private static byte[] readFeed(String feedUrl) throws IOException {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                urlConnection.setConnectTimeout(TIMEOUT_MILLISECS);
                urlConnection.setReadTimeout(TIMEOUT_MILLISECS);
                InputStream in = urlConnection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toByteArray();
            }
            finally {
                urlConnection.disconnect();
            }
        }

        Playlist build() {
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(trackTypes[i])));
            }
            Playlist playlist = new Playlist(id != null ? id : playlistName, playlistName, items);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.image = image;
            playlist.genre = genre;
            playlist.info = info;
            playlist.position = position;
            playlist.extras = extras;
            playlist.audioFolder = audioFolder;
            playlist.trigger = trigger;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = BUILT;
            return playlist;
        }

        /** Stops addTracks; isCancelled stays true even if the build completes. */
        void cancel() {
            cancelled = true;
            Future<byte[]> feed = fetch;
            if (feed != null) {
                feed.cancel(false);
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** Made and not yet built, and not adding tracks now. */
        boolean isPending() {
            return state == PENDING;
        }

        /** Adding tracks now. */
        boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * Reads and writes one playlist as a JSON file in the app's files dir. A save goes to a
     * temporary file first, so the playlist file is never left half written.
     */
    static class PlaylistFile {

        enum CancelMode { NONE, CANCELLED }

        /** Set on the main thread to stop a load or save running on the worker. */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file was written, in epoch milliseconds. */
        long timestamp;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. An empty or unreadable file, or
         * a cancel, returns normally with hasFailed or isCancelled true.
         */
        void load(Context context, String fileName) throws IOException {
            loading = true;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                try {
                    JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                }
                catch (JSONException | IllegalArgumentException e) {
                    failed = true;
                }
            }
            finally {
                loading = false;
            }
        }

        /**
         * Stamps the file with the current time. A cancel before the file is in place throws and
         * leaves the old file.
         */
        void save(Context context, String fileName) throws IOException {
            saving = true;
            try {
                File target = new File(context.getFilesDir(), fileName);
                File temporary = new File(context.getFilesDir(), fileName + ".tmp");
                timestamp = System.currentTimeMillis();
                byte[] text = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(text);
                    out.getFD().sync();
                }
                if (isCancelled()) {
                    temporary.delete();
                    throw new InterruptedIOException("Saving " + fileName + " was cancelled");
                }
                if (!temporary.renameTo(target)) {
                    temporary.delete();
                    throw new IOException("Cannot write " + target);
                }
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            finally {
                saving = false;
            }
        }

        /** The playlist read by load. */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        /** The file was empty or not a playlist. */
        boolean hasFailed() {
            return failed;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.putOpt("id", playlist.id);
            json.putOpt("name", playlist.name);
            json.putOpt("title", playlist.title);
            json.putOpt("author", playlist.author);
            json.putOpt("description", playlist.description);
            json.putOpt("image", playlist.image);
            json.putOpt("genre", playlist.genre);
            json.putOpt("info", playlist.info);
            json.put("position", playlist.position);
            json.putOpt("extras", playlist.extras);
            json.putOpt("audioFolder", playlist.audioFolder);
            json.put("trigger", playlist.trigger.name());
            json.putOpt("ownerClassName", playlist.ownerClassName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.putOpt("uri", item.uri);
                track.putOpt("title", item.title);
                track.putOpt("description", item.description);
                track.put("type", item.type.toName());
                track.putOpt("artist", item.artist);
                track.putOpt("album", item.album);
                track.putOpt("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                    AudioItem.Type.fromName(track.getString("type")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "name"), items);
            playlist.title = text(json, "title");
            playlist.author = text(json, "author");
            playlist.description = text(json, "description");
            playlist.image = text(json, "image");
            playlist.genre = text(json, "genre");
            playlist.info = text(json, "info");
            playlist.position = json.optInt("position");
            playlist.extras = text(json, "extras");
            playlist.audioFolder = text(json, "audioFolder");
            playlist.trigger = PlaylistTrigger.valueOf(json.getString("trigger"));
            playlist.ownerClassName = text(json, "ownerClassName");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.optInt("currentIndex", -1);
            return playlist;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            return (json.isNull(key) ? null : json.getString(key));
        }
    }
}

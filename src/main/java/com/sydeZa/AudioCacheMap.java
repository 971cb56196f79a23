package com.sydeZa;

import android.content.Context;
import android.net.Uri;

import com.sydeZa.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: records keyed by the track's URL, kept in least-recently-used order and
 * bounded to maxSize. An entry pushed out by the bound has its file deleted, and the deletion is
 * reported through deleteListener. The map is stored as a binary file in the app's files dir.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * The shared placeholder for "no map". It holds nothing: its bound is zero.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public volatile DeleteListener deleteListener;
    public volatile PendingHolder.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    private String directory;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * A copy of the record, or an empty record when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    public synchronized String getFilename(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.relativePath : "";
    }

    /**
     * The absolute path of the record's file, or "" when it has no file name.
     */
    public String getPath(String key) {
        String filename = getFilename(key);
        if (filename.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + filename;
    }

    /**
     * The absolute directory of the cached files: a folder of the app's external files dir, or of
     * its internal files dir when there is no external storage.
     */
    public synchronized String getDirectory() {
        if (directory == null) {
            Context context = NetworkUtils.getContext();
            if (context == null) {
                return "";
            }
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }
            directory = new File(dir, "audio_cache").getAbsolutePath();
        }
        return directory;
    }

    /**
     * A file name for the key's download that no file in the directory and no record uses yet,
     * made from the last segment of the URL.
     */
    public synchronized String createFilename(String from) {
        String base = null;
        try {
            base = Uri.parse(from).getLastPathSegment();
        } catch (RuntimeException e) {
        }
        if (base == null) {
            base = "";
        }
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.length() == 0 || base.startsWith(".")) {
            base = "audio" + base;
        }
        String ext = "";
        int dot = base.lastIndexOf('.');
        if (dot > 0) {
            ext = base.substring(dot);
            base = base.substring(0, dot);
        }
        String dir = getDirectory();
        String name = base + ext;
        for (int i = 1; isNameTaken(dir, name); i++) {
            name = base + "-" + i + ext;
        }
        return name;
    }

    private boolean isNameTaken(String dir, String name) {
        if (new File(dir, name).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (name.equals(item.relativePath)) {
                return true;
            }
        }
        return false;
    }

    public void setFilename(String key, String filename) {
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            record(key).relativePath = filename != null ? filename : "";
            evicted = trim();
        }
        deleteEvicted(evicted);
    }

    public void setCount(String key, int count) {
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            record(key).count = count;
            evicted = trim();
        }
        deleteEvicted(evicted);
    }

    /**
     * Changing the flag counts as a status change, reported with the record's current state.
     */
    public void setDownloaded(String key, boolean downloaded) {
        update(key, downloaded, null, null);
    }

    public void setState(String key, CacheState state) {
        update(key, null, null, state);
    }

    public void setCountAndState(String key, int count, CacheState state) {
        update(key, null, count, state);
    }

    private void update(String key, Boolean downloaded, Integer count, CacheState state) {
        boolean changed;
        CacheState current;
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            changed = !items.containsKey(key);
            CacheItem item = record(key);
            if (downloaded != null && item.downloaded != downloaded) {
                item.downloaded = downloaded;
                changed = true;
            }
            if (count != null) {
                item.count = count;
            }
            if (state != null && item.state != state) {
                item.state = state;
                changed = true;
            }
            current = item.state;
            evicted = trim();
        }
        PendingHolder.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, current);
        }
        deleteEvicted(evicted);
    }

    /**
     * Folds the other map's records into this one. Where both hold a key, the other's record
     * wins.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            evicted = trim();
        }
        deleteEvicted(evicted);
    }

    /**
     * The map is written to a temporary file first and then renamed, so a reader never sees a
     * half-written file.
     */
    public void save(Context context, String filename) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        File target = context.getFileStreamPath(filename);
        File temp = File.createTempFile(filename, ".tmp", context.getFilesDir());
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                out.writeInt(FILE_VERSION);
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> entry : entries) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.relativePath);
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.count);
                }
            } finally {
                out.close();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to write " + target.getAbsolutePath());
            }
        } finally {
            temp.delete();
        }
    }

    /**
     * Reads a map written by save(). A missing file throws FileNotFoundException; a file that is
     * not such a map throws IOException.
     */
    public static AudioCacheMap load(Context context, String filename, int maxSize) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + filename);
            }
            int count = in.readInt();
            if (count < 0) {
                throw new IOException("Corrupt cache file: " + filename);
            }
            AudioCacheMap map = new AudioCacheMap(maxSize, null);
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.relativePath = in.readUTF();
                item.downloaded = in.readBoolean();
                try {
                    item.state = CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Corrupt cache file: " + filename, e);
                }
                item.count = in.readInt();
                map.items.put(key, item);
            }
            map.trim();
            return map;
        } finally {
            in.close();
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Removes the least recently used records beyond the bound and returns them.
     */
    private List<Map.Entry<String, CacheItem>> trim() {
        List<Map.Entry<String, CacheItem>> evicted = null;
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxSize && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (evicted == null) {
                evicted = new ArrayList<>();
            }
            evicted.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue()));
            it.remove();
        }
        return evicted;
    }

    private void deleteEvicted(List<Map.Entry<String, CacheItem>> evicted) {
        if (evicted == null) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : evicted) {
            String name = entry.getValue().relativePath;
            if (name != null && name.length() > 0) {
                File file = new File(getDirectory(), name);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(entry.getKey(), file.getAbsolutePath(), deleted);
                    }
                }
            }
        }
    }
}

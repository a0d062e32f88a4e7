package com.ralvetia.ZikosAppsDev;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvetia.ZikosAppsDev.CacheItem.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's index: CacheItems keyed by source URI, least recently used first. Adding past
 * the capacity evicts the least recently used entry and deletes its file. The map is read and
 * written as an index file in the app's private files by load and save; the file keeps the cache
 * directory.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(@NonNull String key, @NonNull String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Directory of the maps that no index file gave one; AudioCacheService sets it in onCreate.
     */
    static String defaultDirectory = "";

    public EvictionListener observer;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    private String directory;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener observer) {
        this.capacity = capacity;
        this.observer = observer;
    }

    /**
     * The entry for the key, created (and the least recently used one evicted past capacity) when
     * the key is new. Callers hold the lock and pass on the evicted entries.
     */
    private CacheItem entry(String key, List<CacheItem> evicted) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            trim(evicted);
        }
        return item;
    }

    /**
     * Removes the least recently used entries past capacity into evicted. Callers hold the lock.
     */
    private void trim(List<CacheItem> evicted) {
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            evicted.add(eldest.next());
            eldest.remove();
        }
    }

    private interface Change {
        void apply(CacheItem item);
    }

    /**
     * Applies the change to the key's entry, created when the key is new.
     */
    private void update(String key, Change change) {
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            change.apply(entry(key, evicted));
        }
        evict(evicted);
    }

    /**
     * Deletes each evicted entry's file and tells the observer; runs outside the lock.
     */
    private void evict(List<CacheItem> evicted) {
        for (CacheItem item : evicted) {
            String path = pathOf(item);
            boolean deleted = path.length() == 0 || !new File(path).exists() || new File(path).delete();
            EvictionListener listener = observer;
            if (listener != null) {
                listener.onEvicted(item.key, path, deleted);
            }
        }
    }

    /**
     * Takes over the other map's entries, as the most recently used ones.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> taken = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                taken.add(new CacheItem(item));
            }
        }
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : taken) {
                items.remove(item.key);
                items.put(item.key, item);
            }
            trim(evicted);
        }
        evict(evicted);
    }

    public void setSize(String key, int size) {
        update(key, item -> item.size = size);
    }

    public void setSizeAndStatus(String key, int size, Status status) {
        setStatus(key, status);
        setSize(key, size);
    }

    /**
     * Creates the entry when the key is new; the status listener hears of each change.
     */
    public void setStatus(String key, Status status) {
        List<CacheItem> evicted = new ArrayList<>();
        boolean changed;
        synchronized (this) {
            boolean isNew = !items.containsKey(key);
            CacheItem item = entry(key, evicted);
            changed = isNew || item.status != status;
            item.status = status;
        }
        evict(evicted);
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : null;
    }

    public void setDownloaded(String key, boolean downloaded) {
        update(key, item -> item.downloaded = downloaded);
    }

    /**
     * True when the key's file has been downloaded into the cache.
     */
    public synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public void setFilename(String key, String filename) {
        update(key, item -> item.filename = filename);
    }

    /**
     * A name for the URI's file that no entry uses and no file in the directory has, ending as the
     * URI's path does.
     */
    public synchronized String newFilename(String fromUri) {
        String path = fromUri.split("[?#]", 2)[0];
        int dot = path.lastIndexOf('.');
        String extension = dot > path.lastIndexOf('/') && path.length() - dot <= 6 ? path.substring(dot) : "";
        String base = Integer.toHexString(fromUri.hashCode());
        for (int n = 0; ; n++) {
            String name = base + (n > 0 ? "_" + n : "") + extension;
            boolean used = new File(getDirectory(), name).exists();
            for (CacheItem item : items.values()) {
                used |= name.equals(item.filename);
            }
            if (!used) {
                return name;
            }
        }
    }

    /**
     * The directory and file name of the key's file; empty when it has none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? pathOf(item) : "";
    }

    private String pathOf(CacheItem item) {
        return item.filename.length() > 0 ? new File(getDirectory(), item.filename).getPath() : "";
    }

    public synchronized String getDirectory() {
        return directory != null ? directory : defaultDirectory;
    }

    /**
     * A copy of the key's entry, or CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The key the URI's entry is kept under, or "" when it has none.
     */
    public synchronized String getKey(String fromUri) {
        return contains(fromUri) ? fromUri : "";
    }

    /**
     * Reads the index file from the app's private files; FileNotFoundException when there is
     * none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)))) {
            map.directory = in.readUTF();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.filename = in.readUTF();
                item.size = in.readInt();
                item.status = Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                map.items.put(item.key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the index file: the directory, then the entries, least recently used first.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeUTF(getDirectory());
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.filename);
                out.writeInt(item.size);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
            }
        }
    }
}

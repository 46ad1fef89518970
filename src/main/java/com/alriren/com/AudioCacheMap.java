package com.alriren.com;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps URIs to cache items. It holds at most capacity items: adding one past that drops the least
 * recently used item and deletes its file.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;

    private final int capacity;
    // Access order, so the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public String getItemFileName(String uri) {
        String path = getItemPath(uri);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public void setItemPath(String uri, String path) {
        itemFor(uri).path = path;
    }

    public void setItemFlag(String uri, boolean cached) {
        itemFor(uri).cached = cached;
    }

    public void setItemProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public void setItemStatus(String uri, CacheItem.Status status) {
        CacheItem item = itemFor(uri);
        if (item.status == status)
            return;

        item.status = status;

        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    public void setItemProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        setItemProgress(uri, progress);
        setItemStatus(uri, status);
    }

    /**
     * The folder the downloaded files go in: audio_cache in the temporary folder, which on Android
     * is the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A new file path in the cache folder for the URI, keeping its extension.
     */
    public String getNewItemPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
    }

    /**
     * Takes in the other map's items, whose state is the newer.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            CacheItem item = itemFor(entry.getKey());
            CacheItem source = entry.getValue();
            item.path = source.path;
            item.cached = source.cached;
            item.progress = source.progress;
            setItemStatus(entry.getKey(), source.status);
        }
    }

    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().cached);
            out.writeUTF(entry.getValue().status.name());
        }
        out.flush();
    }

    public void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = itemFor(uri);
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * The item for the URI, added when missing. An item added past the capacity evicts the least
     * recently used one, whose file is deleted.
     */
    private CacheItem itemFor(String uri) {
        String evictedUri = null;
        CacheItem evicted = null;
        CacheItem item;
        synchronized (this) {
            item = items.get(uri);
            if (item == null) {
                item = new CacheItem();
                items.put(uri, item);
                if (items.size() > capacity) {
                    Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                    Map.Entry<String, CacheItem> entry = eldest.next();
                    evictedUri = entry.getKey();
                    evicted = entry.getValue();
                    eldest.remove();
                }
            }
        }
        if (evicted != null && evicted.path.length() > 0) {
            File file = new File(evicted.path);
            boolean deleted = !file.exists() || file.delete();
            CacheDeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleteResult(evictedUri, evicted.path, deleted);
        }
        return item;
    }
}

/*
 * Declares the operations a client of the audio cache calls: downloads addressed by source URI,
 * lookups and updates of cache items by key, the cache directory, and switching or merging index
 * files. Item statuses use CacheItem.Status, and StatusListener is the callback type that
 * AudioCacheMap also holds for status changes.
 */
package com.ralvetia.ZikosAppsDev;

import android.app.PendingIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvetia.ZikosAppsDev.CacheItem.Status;

/**
 * The audio cache's operations, which a bound client reaches through ServiceBinder.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this outside its lock, and only when the key was new or the
     * stored status differed, so setting the same status twice gives one call.
     */
    interface StatusListener {
        void onStatusChanged(@NonNull String key, @NonNull Status newStatus);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, @Nullable PendingIntent pendingIntent);

    boolean enqueueDownload(String fromUri);

    void cancelDownload(@Nullable String fromUri);

    boolean deleteDownload(@Nullable String fromUri);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isStored(String key);

    String getFilePath(String key);

    String getItemKey(String fromUri);

    String getCacheDirectory();

    void setItemSize(@NonNull String key, int entrySize);

    void setItemSizeAndStatus(@NonNull String key, int entrySize, @NonNull Status status);

    void setItemStatus(@NonNull String key, @NonNull Status status);

    void setItemDownloaded(@NonNull String key, boolean isDownloaded);

    void switchFile(@NonNull String filename);

    void mergeAndDelete(@NonNull String filename);

    /**
     * The listener told of every item's status change, besides the STATUS_CHANGE broadcast.
     */
    void setStatusListener(@Nullable StatusListener listener);
}

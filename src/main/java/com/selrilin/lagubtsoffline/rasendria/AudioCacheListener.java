/*
 * Callbacks keyed by source URI that set a track's progress and status and ask whether it is
 * cached, downloaded, and its path.
 */
package com.selrilin.lagubtsoffline.rasendria;

public interface AudioCacheListener {

    void setProgress(String sourceUri, int progress);

    void setStatus(String sourceUri, int progress, CacheItem.Status requestStatus);

    void setStatus(String sourceUri, CacheItem.Status requestStatus);

    boolean isCached(String sourceUri);

    boolean isDownloaded(String sourceUri);

    String getPath(String sourceUri);
}

/*
 * Receives the new cache status of a source URI.
 */
package com.selrilin.lagubtsoffline.rasendria;

public interface StatusListener {

    void onStatusChanged(String sourceUri, CacheItem.Status requestStatus);
}

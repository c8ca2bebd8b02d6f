/*
 * CacheWorker.run invokes this callback once after its purge finishes.
 */
package com.velsarix.accelerator.cache;

public interface CacheWorkerListener {

    void cacheWorkDone();
}

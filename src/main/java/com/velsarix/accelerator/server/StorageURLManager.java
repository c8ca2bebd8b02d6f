/*
 * Contract for storing and looking up a storage host per study UID and fqdn.
 */
package com.velsarix.accelerator.server;

public interface StorageURLManager {
    void putStorageURL(String studyUID, String fqdn);

    String getStorageURL(String studyUID, String fqdn);
}

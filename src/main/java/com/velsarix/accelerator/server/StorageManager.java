/*
 * Contract for queuing study downloads, signalling their completion and replaying stored download
 * records; Pinger implements it.
 */
package com.velsarix.accelerator.server;

public interface StorageManager {
    void download(String hostnameStorage, String hostnameServices, String namespaceStorage, String namespacePHI, String studyUID, String language, String jid, String serialNum, String nodeId);
    void finishedDownload(String studyUID);
    void readPingFiles();
}

/*
 * Returns the key that belongs to a study, given its study UID.
 */
package com.velsarix.accelerator.server;

public interface KeyManager {
    String getKey(String studyUID);
}

/*
 * Takes a node's UUID string and adds that node.
 */
package com.velsarix.accelerator.server;

public interface NodeManager {
    void addNode(String nodeUUID);
}

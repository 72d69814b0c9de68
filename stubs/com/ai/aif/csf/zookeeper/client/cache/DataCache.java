/*
 * Stand-in for the outside ZooKeeper client library's node data cache, which cannot be had here;
 * see stubs/ in README.md. Only the node data that ZkClient reads.
 */
package com.ai.aif.csf.zookeeper.client.cache;

public final class DataCache {

    private DataCache() {
    }

    /**
     * The data of a node as it was when a change was seen.
     */
    public static class NodeData {

        private final byte[] data;

        public NodeData(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }
}

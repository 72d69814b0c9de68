/*
 * Stand-in for the outside ZooKeeper client library's data listener, which cannot be had here;
 * see stubs/ in README.md. Only what ZkClient calls.
 */
package com.ai.aif.csf.zookeeper.client.api;

import com.ai.aif.csf.zookeeper.client.cache.DataCache;

/**
 * Told the new data of a watched node each time that data changes.
 */
public interface DataChangeListener {

    void nodeChanged(String path, DataCache.NodeData nodeData) throws Exception;
}

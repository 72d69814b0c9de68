/*
 * Stand-in for the outside ZooKeeper client library's Curator-based client, which cannot be had
 * here; see stubs/ in README.md. Only what ZkClient calls, handed on to Apache Curator.
 */
package com.ai.aif.csf.zookeeper.client.curator;

import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.curator.framework.recipes.cache.CuratorCacheListenerBuilder;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;

public class CuratorZkClient {

    private final CuratorFramework client;

    /**
     * @param servers connect string, such as "127.0.0.1:2181"
     */
    public CuratorZkClient(String servers) {
        client = CuratorFrameworkFactory.newClient(servers, new ExponentialBackoffRetry(1000, 3));
        client.start();
    }

    public void addStateListener(ConnectionStateListener listener) {
        client.getConnectionStateListenable().addListener(listener);
    }

    /**
     * Calls the listener with the node's data as first read, or as the node is created, and again
     * each time that data changes, for as long as this client runs; not for a deleted node.
     */
    public void getDataAndRegisterForeverListener(final String path, final DataChangeListener listener) {
        CuratorCache cache = CuratorCache.build(client, path, CuratorCache.Options.SINGLE_NODE_CACHE);
        cache.listenable().addListener(CuratorCacheListener.builder().forCreatesAndChanges(
                new CuratorCacheListenerBuilder.ChangeListener() {
                    public void event(ChildData oldNode, ChildData node) {
                        try {
                            listener.nodeChanged(path, new DataCache.NodeData(node.getData()));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }).build());
        cache.start();
    }

    public boolean isPathExist(String path) throws Exception {
        return client.checkExists().forPath(path) != null;
    }

    public void delete(String path) throws Exception {
        client.delete().forPath(path);
    }

    /**
     * Creates an ephemeral node with no data, and its missing parents as persistent nodes.
     */
    public void createEphemeral(String path, boolean sequential) throws Exception {
        client.create().creatingParentsIfNeeded()
                .withMode(sequential ? CreateMode.EPHEMERAL_SEQUENTIAL : CreateMode.EPHEMERAL)
                .forPath(path, new byte[0]);
    }

    public void setData(String path, byte[] data) throws Exception {
        client.setData().forPath(path, data);
    }
}

package com.ai.aif.hrf.client.zk;

/**
 * Receives commands read from the server's ZooKeeper node; version is always numeric text.
 */
public interface PatchListener {

    /**
     * 补丁热发布
     *
     * @param version
     */
    void patchReleased(String version);

    /**
     * 回退补丁
     *
     * @param version
     */
    void patchReverted(String version);
}

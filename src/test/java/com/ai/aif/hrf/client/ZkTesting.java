package com.ai.aif.hrf.client;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;

/**
 * An in-process ZooKeeper on the port that the test hotpatch.properties names, and a client that
 * reads and writes the nodes under its server-list as the patch center does.
 */
class ZkTesting {

	/**
	 * Must match zk.catalog in the test hotpatch.properties, followed by /server-list.
	 */
	static final String SERVER_LIST = "/hrf-test/server-list";

	final TestingServer server;
	final CuratorFramework curator;

	ZkTesting() throws Exception {
		// Never closed: it runs to the end of the test JVM, so that the client's shutdown hook
		// still reaches it.
		server = new TestingServer(21810, true);
		// Port 21810 matches zk.server in the test configuration. RetryOneTime(100) retries once
		// after 100 ms.
		curator = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
		curator.start();
	}

	/**
	 * Waits up to 30 seconds for the node's data to match the regular expression; returns what it
	 * read last.
	 */
	String awaitData(String path, String regex) throws Exception {
		String data = null;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			// Reads null while the node is missing.
			data = curator.checkExists().forPath(path) == null ? null : new String(curator.getData().forPath(path), "UTF-8");
			if (data != null && data.matches(regex)) {
				break;
			}
		}
		return data;
	}
}

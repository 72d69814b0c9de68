/*
 * Checks that HRFClient.init registers nothing when the name or host is blank or the port is null.
 * Otherwise it registers one node under the server list, and the test then checks that the node is
 * created again after the ZooKeeper server restarts.
 */
package com.ai.aif.hrf.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.zookeeper.data.Stat;
import org.junit.Test;

public class HRFClientInitTest {

	@Test
	public void registersAValidServerUnderTheConfiguredNameAndAgainAfterReconnect() throws Exception {
		ZkTesting zk = new ZkTesting();
		HRFClient.init(" ", "127.0.0.1", 8080);
		HRFClient.init("app", "", 8080);
		HRFClient.init("app", "127.0.0.1", null);
		// None of the three calls above created the server-list path at all.
		assertNull(zk.curator.checkExists().forPath(ZkTesting.SERVER_LIST));

		// No patch center runs: the failed health check is only logged.
		HRFClient.init("app", "127.0.0.1", 8080);
		List<String> nodes = zk.curator.getChildren().forPath(ZkTesting.SERVER_LIST);
		assertEquals(1, nodes.size());
		// The node name uses the configured server name hrf-test, not the "app" passed in,
		// followed by host, port and a number.
		assertTrue(nodes.get(0), nodes.get(0).matches("hrf-test:127\\.0\\.0\\.1:8080:\\d+"));

		String path = ZkTesting.SERVER_LIST + "/" + nodes.get(0);
		// czxid is the transaction id of the node's creation, so a different czxid at the same
		// path means the node was created anew, not kept.
		long czxid = zk.curator.checkExists().forPath(path).getCzxid();
		zk.server.restart();
		Stat stat = null;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			stat = zk.curator.checkExists().forPath(path);
			if (stat != null && stat.getCzxid() != czxid) {
				break;
			}
		}
		assertNotEquals(czxid, stat.getCzxid());
	}
}

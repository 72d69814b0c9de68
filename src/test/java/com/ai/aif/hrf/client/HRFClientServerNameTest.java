package com.ai.aif.hrf.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class HRFClientServerNameTest {

	@Test
	public void registersUnderTheConfiguredServerName() throws Exception {
		ZkTesting zk = new ZkTesting();
		// The two-argument init takes the server name from configuration, which is hrf-test here.
		HRFClient.init("127.0.0.1", 8081);
		List<String> nodes = zk.curator.getChildren().forPath(ZkTesting.SERVER_LIST);
		assertEquals(1, nodes.size());
		assertTrue(nodes.get(0), nodes.get(0).matches("hrf-test:127\\.0\\.0\\.1:8081:\\d+"));
	}
}

/*
 * Checks that, under the test setup, configuration comes from the local hotpatch.properties and
 * gives the ZooKeeper address, catalog, patch-center URL, server name and an enabled flag.
 */
package com.ai.aif.hrf.client.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClientConfigTest {

	@Test
	public void readsHotpatchPropertiesWhenAmberIsConfiguredButAbsent() throws Exception {
		// The factory picked the local properties input rather than any other source.
		assertTrue(ConfigInputFactory.getConfigInput() instanceof LocalConfigInputImpl);
		assertEquals("127.0.0.1:21810", ClientConfig.getZkServerList());
		assertEquals("/hrf-test", ClientConfig.getZkCatalog());
		assertEquals("http://127.0.0.1:18787", ClientConfig.getHotpatchServerHttp());
		assertEquals("hrf-test", ClientConfig.getServerName());
		assertTrue(ClientConfig.isHotpatchEnable());
	}
}

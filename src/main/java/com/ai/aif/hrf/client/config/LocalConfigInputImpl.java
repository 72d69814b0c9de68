/*
 * Reads hotpatch.properties from the classpath, resolved relative to ClientConfig. It throws when
 * the file is absent, and ClientConfig catches and logs that error.
 */
package com.ai.aif.hrf.client.config;

import com.ai.aif.hrf.client.util.ResourceUtil;

import java.io.InputStream;
import java.net.URL;

/**
 * 从classpath中读取热发布配置输入
 */
public class LocalConfigInputImpl implements ConfigInput {

	/**
	 * @see com.ai.aif.hrf.client.config.ConfigInput#getConfigInputStream()
	 */
	@Override
	public InputStream getConfigInputStream() throws Exception {
		InputStream result = getConfigInfoClassPath(ClientConfig.S_CONFIG_FILE);
		if (result == null) throw new RuntimeException("ERROR:ConfigReader-NotFindConfigInfo : " + ClientConfig.S_CONFIG_FILE);
		return result;
	}

	private InputStream getConfigInfoClassPath(String configInfoName) {
		URL configFileURL = ResourceUtil.getResource(ClientConfig.class, configInfoName);
		// The URL is looked up first; when it is null, no stream is opened, and
		// getConfigInputStream throws an error that names the file.
		if (null == configFileURL) return null;
		return ResourceUtil.getResourceAsStream(ClientConfig.class, configInfoName);
	}

}

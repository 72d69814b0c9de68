/*
 * Supplies the input stream that ClientConfig reads its properties from.
 */
package com.ai.aif.hrf.client.config;

import java.io.InputStream;

/**
 * 热发布属性配置输入接口
 */
public interface ConfigInput {
	public InputStream getConfigInputStream() throws Exception;
}

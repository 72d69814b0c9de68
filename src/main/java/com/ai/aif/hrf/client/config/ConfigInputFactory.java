/*
 * Chooses and caches the configuration source. When amber.properties is on the classpath, it tries
 * to build the Amber implementation by class name. A missing class or any failure while building
 * it falls back to LocalConfigInputImpl. The chosen instance is stored in a static field and
 * returned on later calls.
 */
package com.ai.aif.hrf.client.config;

import com.ai.aif.hrf.client.util.ResourceUtil;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 配置属性输入工厂类
 */
public abstract class ConfigInputFactory {

	private static transient Log log = LogFactory.getLog(ConfigInputFactory.class);
	
	/**
	 * Amber配置文件名称
	 */
	public static final String S_CONFIG_AMBER = "amber.properties";
	
	private static ConfigInput configInput = null;

	/**
	 * 获取配置输入，类路径下存在amber.properties时优先使用Amber配置，否则使用本地配置
	 * @return
	 */
	public static ConfigInput getConfigInput() {
		// Once set, the cached source is reused and the classpath is not checked again.
		if (configInput != null)
			return configInput;

		if (!isAmberConfigExist()) {
			configInput = new LocalConfigInputImpl();
		} else {
			
			try {
				// The class is loaded by name, so its absence shows up at runtime as
				// ClassNotFoundException and triggers the local fallback.
				configInput = (ConfigInput) Class.forName("com.ai.aif.hrf.client.amber.config.AmberConfigInputImpl").newInstance();
				log.error("使用Amber获取配置...");
			} catch (ClassNotFoundException e) {
				log.error("Amber配置文件存在，但由于未找到AmberConfigInputImpl类，将采用本地配置", e);
				configInput = new LocalConfigInputImpl();
			} catch (Exception e) {
				log.error("初始化Amber出错，将采用本地配置", e);
				configInput = new LocalConfigInputImpl();
			}
		}
		return configInput;
	}

	/**
	 * 判断类路径下是否存在amber.properties
	 * @return
	 */
	private static boolean isAmberConfigExist() {
		InputStream is = null;
		boolean exist = false;
		try {
			is = ResourceUtil.getResourceAsStream(ClientConfig.class, S_CONFIG_AMBER);
			// Only the presence of the file matters; the stream is closed at once.
			exist = is != null;
		} finally {
			if (is != null) IOUtils.closeQuietly(is);
		}
		return exist;
	}

}

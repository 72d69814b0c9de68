package com.ai.aif.hrf.client.config;

import com.ai.aif.hrf.client.exception.HRFException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 客户端属性配置<br>
 * 本地配置文件hotpatch.properties<br>
 * Amber配置文件amber.properties<br>
 *<br>
 * 配置属性：<br>
 * 1.zk.server = zookeeper server 地址<br>
 * 2.zk.catalog = zookeeper 的根目录<br>
 * 3.hrf.server = 下载补丁的地址("IP:PORT")<br>
 * 4.hrf.enable = 是否启用热发布<br>
 * 5.hrf.tmpdir = 补丁临时目录<br>
 * 6.hrf.searchClass = 过滤一些jar<br>
 * 7.hrf.client.server-name = 本服务端的标示<br>
 */
public class ClientConfig {
	private static transient Log log = LogFactory.getLog(ClientConfig.class);

	private static Properties properties = null;
	private static final String CFG_ZK_SERVER = "zk.server";
	private static final String CFG_ZK_CATALOG = "zk.catalog";
	private static final String CFG_HRF_SERVER = "hrf.server";
	private static final String CFG_HRF_TMPDIR = "hrf.tmpdir";
	private static final String CFG_HRF_SEARCHCLASS = "hrf.searchClass";
	private static final String CFG_HRF_CLIENT_SERVERNAME = "hrf.client.server-name";
	private static final String CFG_HRF_ENABLED = "hrf.enable";
	
	public static final String S_CONFIG_FILE = "hotpatch.properties";

	static {
		InputStream is = null;
		try {
			is = ConfigInputFactory.getConfigInput().getConfigInputStream();
			if (is == null) {
				throw new RuntimeException("找不到热发布配置！");
			}
			properties = new Properties();
			// The stream is read through a UTF-8 reader so non-ASCII values decode correctly;
			// Properties.load on a raw InputStream would assume ISO-8859-1.
			properties.load(new InputStreamReader(is, "utf-8"));
			// The getters are used for logging, so the logged values are already trimmed, and
			// hrf.server already carries its prefix.
			log.error("热发布客户端配置加载：");
			log.error("hrf.enable=" + isHotpatchEnable());
			log.error("zk.server=" + getZkServerList());
			log.error("zk.catalog=" + getZkCatalog());
			log.error("hrf.server=" + getHotpatchServerHttp());
			log.error("hrf.tmpdir=" + getHotpatchTmpDir());
			log.error("hrf.searchClass=" + getSearchClass());
			log.error("hrf.client.server-name=" + getServerName());
		} catch (Exception e) {
			log.error("热发布客户端配置加载出错", e);
		} finally {
			// The stream is closed on both success and failure.
			if (is != null) IOUtils.closeQuietly(is);
		}
	}

	private ClientConfig() {
	}

	public static String getZkServerList() {
		return StringUtils.trimToEmpty(properties.getProperty(CFG_ZK_SERVER));
	}

	public static String getZkCatalog() {
		return StringUtils.trimToEmpty(properties.getProperty(CFG_ZK_CATALOG));
	}
	
	/**
	 * 获取补丁服务器请求地址
	 * @return
	 */
	public static String getHotpatchServerHttp() {
		String server = StringUtils.trimToEmpty(properties.getProperty(CFG_HRF_SERVER));
		return StringUtils.isBlank(server) ? "" : "http://" + server;
	}
	
	/**
	 * 获取补丁的临时目录
	 * @return
	 */
	public static String getHotpatchTmpDir() {
		return StringUtils.trimToEmpty(properties.getProperty(CFG_HRF_TMPDIR));
	}
	
	/**
	 * 获取要查找的jar文件名称列表
	 * @return
	 */
	public static String getSearchClass(){
		return StringUtils.trimToEmpty(properties.getProperty(CFG_HRF_SEARCHCLASS));
	}

	/**
	 * 获取服务端的服务名称
	 */
	public static String getServerName() throws HRFException {
		// Callers must handle the declared HRFException.
		return StringUtils.trimToEmpty(properties.getProperty(CFG_HRF_CLIENT_SERVERNAME));
	}
	
	/**
	 * 是否启用热发布功能。
	 * @return
	 */
	public static boolean isHotpatchEnable() {
		boolean enable = false;
		try {
			// parseBoolean gives true only for "true" in any case; a missing key gives false. If
			// the properties failed to load, the resulting exception lands in the catch and also
			// yields false.
			enable = Boolean.parseBoolean(properties.getProperty(CFG_HRF_ENABLED));
		} catch (Exception e) {
			log.error("Parse 'hrf.enable' configuration failed, default set to 'false'", e);
			enable = false;//默认不启用
		}
		return enable;
	}

}

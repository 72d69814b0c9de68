/*
 * Connects this server to the hot-patch system and applies patches or reverts on notice. At class
 * load it builds the patch server base URL from configuration. init validates its arguments and
 * the enable flag, then builds one instance: the constructor checks that the HTTP service
 * responds, registers the server in ZooKeeper and adds a listener. Each release or revert notice
 * runs doPatch. A release downloads a serialized PatchDescriptor; a revert rebuilds a jar from the
 * class bytes in PatchAgent.BACKUP_CLASSES. Either jar goes to Patch.hotPatch, and the outcome is
 * reported back through ZkClient.
 */
package com.ai.aif.hrf.client;

import com.ai.aif.hrf.bean.PatchDescriptor;
import com.ai.aif.hrf.client.config.ClientConfig;
import com.ai.aif.hrf.client.exception.HRFException;
import com.ai.aif.hrf.client.exception.HRFRuntimeException;
import com.ai.aif.hrf.client.http.HttpRequester;
import com.ai.aif.hrf.client.http.HttpResponse;
import com.ai.aif.hrf.client.zk.PatchListener;
import com.ai.aif.hrf.client.zk.ZkClient;
import com.ai.aif.hrf.core.Patch;
import com.ai.aif.hrf.core.PatchAgent;
import com.ai.aif.hrf.core.PatchUtil;
import com.sun.tools.attach.AgentInitializationException;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 热发布客户端组件，负责
 * 1.注册服务端到zookeeper
 * 2.监听补丁发布通知之后调用方法进行补丁执行
 *
 */
public class HRFClient {
	private static transient Log log = LogFactory.getLog(HRFClient.class);
	
	/**
	 * 补丁下载地址
	 */
	private static String httpServer = null;
	static {
		try {
			String httpServerCfg = ClientConfig.getHotpatchServerHttp();
			if (StringUtils.isBlank(httpServerCfg)) {
				throw new HRFRuntimeException("Can not execute patch, please config 'hrf.server'");
			}
			httpServer = httpServerCfg.endsWith("/") ? httpServerCfg : httpServerCfg + "/";
		} catch (Exception e) {
			// A blank setting is only logged; httpServer then stays null and class loading still
			// completes.
			log.error(e);
		}
	}
	
	private static HRFClient INSTANCE = null;
	
	/**
	 * 检测补丁服务是否可用，并将服务端注册到zookeeper、添加补丁通知监听器
	 */
	private HRFClient(String serverName, String serverIP, Integer port) {
		try {//检测http服务是否启动
			HttpRequester request = new HttpRequester();
			String url = httpServer + "check.html";
			HttpResponse hr = request.sendGet(url);
			if (hr.getCode() == 200 && hr.getContent() != null && new String(hr.getContent()).startsWith("I'm alive")) {}//OK
			else throw new RuntimeException(url + "访问异常！");
		} catch (Exception e) {
			// A failed check is only logged, so registration below still runs.
			log.error("热发布server的健康检测不通过，'hrf.server' 配置项可能有问题！", e);
		}
		try {
			//注册server到zookeeper
			ZkClient.getInstance().registerServer(serverName, serverIP, port);
			//添加补丁通知监听器
			ZkClient.getInstance().addPatchListener(new PatchListener() {
				@Override
				public void patchReleased(String patchVersion) {
					doPatch("PATCH", patchVersion);
				}
				@Override
				public void patchReverted(String patchVersion) {
					doPatch("REVERT", patchVersion);
				}
			});
		} catch (Exception e) {
			// ZooKeeper failures propagate out of init, so INSTANCE is not assigned.
			throw new HRFRuntimeException(e);
		}
	}
	
	/**
	 * 初始化服务，使用配置的服务名'hrf.client.server-name'
	 * @param serverIP
	 * @param port
	 */
	public static void init(String serverIP, Integer port) {
		try {
			// getServerName declares HRFException; it is logged here and not passed to the caller.
			init(ClientConfig.getServerName(), serverIP, port);
		} catch (HRFException e) {
			log.error(e);
		}
	}
	
	/**
	 * 初始化服务
	 * @param serverName
	 * @param serverIP
	 * @param port
	 */
	public static void init(String serverName, String serverIP, Integer port) {
		// Each missing argument, or a disabled feature, logs and returns without creating the
		// client.
		if (StringUtils.isBlank(serverName)) {
			log.error("热发布客户端初始化失败，serverName不能为空.");
			return;
		}
		if (StringUtils.isBlank(serverIP)) {
			log.error("热发布客户端初始化失败，serverIP不能为空.");
			return;
		}
		if (port == null) {
			log.error("热发布客户端初始化失败，serverPort不能为null.");
			return;
		}
		//如果未启用热发布，不向zk注册信息
		if (!ClientConfig.isHotpatchEnable()) {
			log.error("HRF is not enabled.");
			return;
		}
		
		// Only the first call that gets this far builds the client; later calls are ignored even
		// with different arguments.
		if (INSTANCE == null) INSTANCE = new HRFClient(serverName, serverIP, port);
	}
	
	/**
	 * <pre>
	 * 执行补丁/回滚
	 *   补丁成功后会向补丁中心发送补丁成功通知
	 *   回滚成功后会向补丁中心发送回滚成功通知
	 *   补丁/回滚执行出错后会向补丁中心发送执行失败及失败原因的通知
	 * </pre>
	 * @param type "PATCH"/"REVERT"
	 * @param version 补丁版本号
	 */
	private void doPatch(String type, String version) {
		// Stays null on success, so a failure notice is sent only when a catch below sets a
		// non-blank message.
		String message = null;
		try {
			byte[] jarBytes = null;
			PatchDescriptor desc = null;
			// The type is compared ignoring case; any value other than PATCH takes the backup
			// path.
			if ("PATCH".equalsIgnoreCase(type)) {
				desc = (PatchDescriptor)SerializationUtils.deserialize(getPatchFromServer(version));
				jarBytes = desc.getPatchFileBytes();
			} else {
				desc = getPatchFromBackup(version);
				jarBytes = desc.getPatchFileBytes();
			}
			
			// With null jar bytes no classes are redefined, yet success is still reported below.
			if (jarBytes != null) {
				Patch hotPatch = new Patch();
				hotPatch.hotPatch(jarBytes, desc.getClassNames().toArray(new String[0]), version);
			}

			if ("REVERT".equalsIgnoreCase(type)) {
				// The backup for this version is dropped once the revert succeeds, so reverting
				// the same version again fails in getPatchFromBackup.
				PatchAgent.BACKUP_CLASSES.remove(version);
			}

			ZkClient.getInstance().notifyHotpatchSucceed(type, version);
		} catch (AgentInitializationException e) {
			log.error(e);
			// The message recorded by PatchAgent is preferred over the exception's own.
			message = StringUtils.defaultIfBlank(PatchAgent.getExceptionMessage(), e.getMessage());
		} catch (Exception e) {
			log.error(e);
			message = StringUtils.defaultIfBlank(e.getMessage(), e.toString());
			// A cause of type HRFException overrides the message with its own.
			if (e.getCause() instanceof HRFException) {
				message = e.getCause().getMessage();
			}
		}
		if (StringUtils.isNotBlank(message)) {
			ZkClient.getInstance().notifyHotpatchFailed(type, version, message);
		}
	}
	
	/**
	 * 从补丁中心获取序列化的补丁数据
	 * @param version
	 */
	private byte[] getPatchFromServer(String version) {
		byte[] result = null;
		
		HttpRequester request = new HttpRequester();
		request.setDefaultContentEncoding("utf-8");
		try {
			// The version is appended as the query value exactly as received.
			HttpResponse hr = request.sendGet(httpServer + "business/com.ai.aif.hrf.server.web.action.HotpatchAction?action=getPatch&version=" + version);
			if (hr != null)
				result = hr.getContent();
		} catch (Exception e) {
			// Errors are logged and null is returned instead of being thrown.
			log.error("获取补丁失败,请检查配置'hrf.server'是否正确!", e);
		}
		return result;
	}

	/**
	 * 获取补丁备份
	 * @param version
	 */
	private PatchDescriptor getPatchFromBackup(String version) {
		PatchDescriptor descriptor = new PatchDescriptor();
		descriptor.setVersion(version);
		Map<String, byte[]> backup = PatchAgent.BACKUP_CLASSES.get(version);
		try {
			// A missing or empty backup raises an error, which the catch below wraps again as
			// "获取备份失败!"; the detailed message is kept as the cause.
			if (backup != null && backup.size() > 0) {
				descriptor.setClassNames(new ArrayList<String>(backup.keySet()));
				descriptor.setPatchFileBytes(PatchUtil.transformClassBytesToJarBytes(backup));
			}else{
				throw new HRFRuntimeException("未找到补丁版本'" + version + "'的备份！");
			}
		} catch (Exception e) {
			throw new HRFRuntimeException("获取备份失败!", e);
		}
		return descriptor;
	}

}

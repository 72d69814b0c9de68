/*
 * Registers this process as an ephemeral ZooKeeper node under the configured catalog plus
 * "server-list", and keeps it registered after a reconnect. It turns data written to that node, in
 * the form "PATCH-<version>" or "REVERT-<version>", into calls on the registered PatchListeners,
 * and writes patch results back into the same node. It is a lazily built singleton whose init
 * throws if the server list or catalog is blank. registerServer must run before either notify
 * method, because both build the node path from currentServer, which is null until then.
 */
package com.ai.aif.hrf.client.zk;

import com.ai.aif.csf.zookeeper.client.api.DataChangeListener;
import com.ai.aif.csf.zookeeper.client.cache.DataCache;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.hrf.client.config.ClientConfig;
import com.ai.aif.hrf.client.config.Constants;
import com.ai.aif.hrf.client.exception.HRFException;
import com.ai.aif.hrf.client.exception.HRFRuntimeException;
import com.ai.aif.hrf.core.PatchAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;

/**
 * 实现在zk上添加节点和数据监听
 */

public class ZkClient {

    private transient Log log = LogFactory.getLog(ZkClient.class);
    private CuratorZkClient client;
    /**
     * After init this always ends with "/", so "/hrf" becomes "/hrf/" and the path joins need no
     * extra separator.
     */
    public String catalog = null;
    private static final String SERVER_LIST_NODE = "server-list";
    /**
     * Listeners are called in the order they were added, and add refuses a listener already
     * present by equals.
     */
    private List<PatchListener> listeners = new ArrayList<PatchListener>();
    /**
     * Has the form "name:ip:port:startMillis" and names this process's node under server-list.
     */
    private String currentServer = null;

    private ZkClient() {
        init();
    }

    /**
     * The holder class builds the instance on the first getInstance call, so an exception thrown
     * by init surfaces at that first call.
     */
    private static class ZkClientHolder {
        private static final ZkClient INSTANCE = new ZkClient();
    }

    public static ZkClient getInstance() {
        return ZkClientHolder.INSTANCE;
    }

    private void init() {
        String zkServers = ClientConfig.getZkServerList();
        if (StringUtils.isBlank(zkServers)) {
            throw new HRFRuntimeException("请配置'zk.server.list'!");
        }
        String rootDir = ClientConfig.getZkCatalog();
        if (StringUtils.isBlank(rootDir)) {
            throw new HRFRuntimeException("请配置'zk.catalog'!");
        }
        catalog = rootDir.endsWith("/") ? rootDir : rootDir + "/";

        client = new CuratorZkClient(zkServers);
    }

    /**
     * 添加补丁监听器
     *
     * @param listener
     */
    public void addPatchListener(PatchListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 删除补丁监听器
     *
     * @param listener
     */
    public void removePatchListener(PatchListener listener) {
        listeners.remove(listener);
    }

    /**
     * 注册服务器,在zk上添加节点监听
     *
     * @param runtimeServerName 未配置服务名时使用的服务名
     * @param ip                ip地址
     * @param port              端口号
     * @throws HRFException
     */
    public void registerServer(String runtimeServerName, String ip,
                               Integer port) throws HRFException {

        // A blank ip logs and returns, so no node, reconnect listener, data listener or shutdown
        // hook is set up.
        if (StringUtils.isBlank(ip)) {
            this.log.error("Register server failed, server ip invalid, ip="
                    + ip);
            return;
        }

        // A null port becomes 0, so the node name always has four colon-separated parts.
        if (port == null) {
            port = 0;
        }
        // The start time makes the node name differ on each process start; for example name "svc",
        // ip "h1", port null and millis 123 give "server-list/svc:h1:0:123".
        String startMillis = String.valueOf(System.currentTimeMillis());

        // A configured server name takes precedence, and only when it is blank is the trimmed
        // runtime name used, which may itself be empty.
        String serverName = ClientConfig.getServerName();
        if (StringUtils.isBlank(serverName)) {
            serverName = StringUtils.trimToEmpty(runtimeServerName);
        }

        this.currentServer = serverName + ":" + ip + ":" + port + ":" + startMillis;

        String path = this.catalog + SERVER_LIST_NODE + "/" + this.currentServer;

        addListeners(path);
    }

    /**
     * The node is created first, so a failure throws before any listener is attached, and each
     * call adds another state listener, data listener and shutdown hook.
     */
    private void addListeners(final String path) throws HRFException {
        //注册 zk 临时节点
        registerEphemeralPath(path);
        //重连后重新注册临时节点
        client.addStateListener(new ConnectionStateListener() {
            public void stateChanged(CuratorFramework curatorFramework,
                                     ConnectionState connectionState) {
                try {
                    // Only RECONNECTED re-creates the node, because an ephemeral node goes away
                    // with its session; errors are logged rather than thrown since this runs in a
                    // callback.
                    if (connectionState == ConnectionState.RECONNECTED)
                        registerEphemeralPath(path);
                } catch (Exception ex) {
                    log.error("Register server '" + currentServer + "' on reconnect failed", ex);
                }
            }
        });
        //设置监听
        client.getDataAndRegisterForeverListener(path, new DataChangeListener() {
            public void nodeChanged(String s,
                                    DataCache.NodeData nodeData) throws Exception {
                // The data is decoded with the platform default charset, and blank data is
                // ignored, as for a freshly created empty node.
                String cmd = new String(nodeData.getData());
                if (StringUtils.isNotBlank(cmd)) {
                    processServerCommand(cmd);
                }
            }
        });

        removeRegistryWhenSystemExit(path);
    }

    /**
     * 处理服务端命令
     *
     * @param cmd
     */
    private void processServerCommand(String cmd) {
        // Exactly one "-" is required: "PATCH-12" gives type PATCH and version 12. The status
        // strings this class writes back have at least three parts, such as "PATCH--12:SUCCESS",
        // so they are dropped here.
        String[] split = cmd.split("-");
        if (split.length != 2) return;
        String type = split[0];
        String version = split[1];

        // The version must pass NumberUtils.isNumber, so "1.5" is accepted and "v1" is rejected.
        if (!NumberUtils.isNumber(version) || StringUtils.isBlank(type)) return;

        // An exception from one listener is logged so the rest still run, and a type other than
        // PATCH or REVERT calls no listener.
        for (PatchListener listener : this.listeners)
            try {
                if ("PATCH".equalsIgnoreCase(type))
                    listener.patchReleased(version);
                else if ("REVERT".equalsIgnoreCase(type))
                    listener.patchReverted(version);
            } catch (Exception e) {
                this.log.error("execute server list listener failed", e);
            }
    }

    /**
     * At JVM shutdown the hook deletes the node, so it leaves the server list without waiting for
     * the ZooKeeper session to end.
     */
    private void removeRegistryWhenSystemExit(final String path) {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                try {
                    log.error("应用 Shutdown, 取消应用在 HRF 服务端的注册！");
                    if (client.isPathExist(path))
                        client.delete(path);
                } catch (Exception ex) {
                    throw new HRFRuntimeException(ex);
                }
            }
        }));
    }

    private void registerEphemeralPath(String path) throws HRFException {
        try {
            // An existing node at the same path is deleted first, so the create does not fail
            // because that path already exists.
            if (this.client.isPathExist(path)) {
                this.client.delete(path);
            }
            this.client.createEphemeral(path, false);
        } catch (Exception e) {
            throw new HRFException("在zk上注册节点失败", e);
        }
    }

    /**
     * 记录热发布成功
     *
     * @param type
     * @param version
     */
    public void notifyHotpatchSucceed(String type, String version) {
        // Writes "type-classes-version:SUCCESS", for example "PATCH-a.B,c.D-3:SUCCESS". Nothing is
        // written if the node is gone, and errors are only logged.
        try {
            String path = this.catalog + SERVER_LIST_NODE + "/" + this.currentServer;
            if (this.client.isPathExist(path)) {
                String status = Constants.PatchStatus.SUCCESS.toString();
                StringBuilder data = new StringBuilder();
                data.append(type);
                data.append("-");
                data.append(PatchAgent.getEffectedClasses());
                data.append("-");
                data.append(version);
                data.append(":");
                data.append(status);
                this.client.setData(path, data.toString().getBytes());
            }
        } catch (Exception e) {
            this.log.error("无法通知热发布成功", e);
        }
    }

    /**
     * 记录热发布失败
     *
     * @param type
     * @param version
     * @param error
     */
    public void notifyHotpatchFailed(String type, String version, String error) {
        // Writes the same layout as the success case with "-" and the error text appended, encoded
        // as UTF-8.
        try {
            String path = this.catalog + SERVER_LIST_NODE + "/" + this.currentServer;
            if (this.client.isPathExist(path)) {
                String status = Constants.PatchStatus.FAIL.toString();

                StringBuilder data = new StringBuilder();
                data.append(type);
                data.append("-");
                data.append(PatchAgent.getEffectedClasses());
                data.append("-");
                data.append(version);
                data.append(":");
                data.append(status);
                data.append("-");
                data.append(error);
                this.client.setData(path, data.toString().getBytes("utf-8"));
            }
        } catch (Exception e) {
            this.log.error("无法通知热发布失败", e);
        }
    }
}

/*
 * Plain stand-in for the patch center, the server that serves patches and commands the clients;
 * it is not part of this library and is not rebuilt here. See stubs/ in README.md.
 *
 *   java -cp ... com.ai.aif.hrf.server.PatchCenter <folder holding <n>.jar for each patch n>
 *
 * It serves over HTTP on the port that 'hrf.server' names, and reads 'zk.server' and 'zk.catalog'
 * from the same hotpatch.properties. Each line typed, such as PATCH-1 or REVERT-1, is written as
 * data into every node under <zk.catalog>/server-list; the line 'list' prints those nodes with
 * their data.
 */
package com.ai.aif.hrf.server;

import com.ai.aif.hrf.bean.PatchDescriptor;
import com.ai.aif.hrf.client.config.ClientConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang.SerializationUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;

public class PatchCenter {

    public static void main(String[] args) throws Exception {
        serve(new File(args[0]));
        CuratorFramework zk = CuratorFrameworkFactory.newClient(ClientConfig.getZkServerList(), new RetryOneTime(1000));
        zk.start();
        String serverList = ClientConfig.getZkCatalog().replaceAll("/$", "") + "/server-list";
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || zk.checkExists().forPath(serverList) == null) {
                continue;
            }
            for (String node : zk.getChildren().forPath(serverList)) {
                String path = serverList + "/" + node;
                if ("list".equals(line)) {
                    System.out.println(node + "  " + new String(zk.getData().forPath(path), "UTF-8"));
                } else {
                    zk.setData().forPath(path, line.getBytes("UTF-8"));
                }
            }
        }
    }

    /**
     * Starts the HTTP side at the address that 'hrf.server' names: GET /check.html, and GET of the
     * patch action with version=n, which answers the serialized PatchDescriptor of folder/n.jar,
     * or 404 where there is no such jar.
     */
    public static void serve(final File folder) throws IOException {
        URI address = URI.create(ClientConfig.getHotpatchServerHttp());
        HttpServer server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/check.html", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, "I'm alive".getBytes("UTF-8"));
            }
        });
        server.createContext("/business/com.ai.aif.hrf.server.web.action.HotpatchAction", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String version = null;
                for (String param : exchange.getRequestURI().getQuery().split("&")) {
                    if (param.startsWith("version=")) {
                        version = param.substring("version=".length());
                    }
                }
                File jar = new File(folder, version + ".jar");
                if (!jar.isFile()) {
                    reply(exchange, 404, null);
                    return;
                }
                PatchDescriptor descriptor = new PatchDescriptor();
                descriptor.setVersion(version);
                descriptor.setClassNames(classNames(jar));
                descriptor.setPatchFileBytes(Files.readAllBytes(jar.toPath()));
                reply(exchange, 200, SerializationUtils.serialize(descriptor));
            }
        });
        server.start();
    }

    private static List<String> classNames(File jar) throws IOException {
        List<String> names = new ArrayList<String>();
        JarFile file = new JarFile(jar);
        try {
            for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                if (name.endsWith(".class")) {
                    names.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                }
            }
        } finally {
            file.close();
        }
        return names;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }
}

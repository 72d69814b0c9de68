/*
 * Runs end to end against an in-process ZooKeeper and a patch center that serves three jars built
 * at set-up. They are a recompiled Greeting returning "after", the same bytes under a class name
 * that does not exist, and Greeting with bytes that are not a class file. Each command is written
 * into the client's server-list node, and the client's answer, ending in :SUCCESS or
 * :FAIL-message, is awaited there. Live patching and reverting, ignored malformed commands,
 * reported failures, and a child JVM refused self-attach are all checked.
 */
package com.ai.aif.hrf.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.aif.hrf.core.PatchAgent;
import com.ai.aif.hrf.core.PatchUtil;
import com.ai.aif.hrf.server.PatchCenter;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

public class PatchTest {

	private static final String GREETING = Greeting.class.getName();

	/**
	 * Shared by set-up and both tests; its ZooKeeper runs on the fixed port that the test
	 * configuration names.
	 */
	private static ZkTesting zk;

	@BeforeClass
	public static void startZooKeeperAndPatchCenter() throws Exception {
		zk = new ZkTesting();
		File folder = Files.createTempDirectory("patches").toFile();
		File source = new File(folder, "Greeting.java");
		Files.write(source.toPath(), ("package com.ai.aif.hrf.client;"
				+ " public class Greeting { public String text() { return \"after\"; } }").getBytes("UTF-8"));
		// Compiles with the running JDK's compiler, where 0 means success; getSystemJavaCompiler
		// gives null on a runtime without one.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", folder.getPath(), source.getPath()));
		byte[] patched = Files.readAllBytes(new File(folder, "com/ai/aif/hrf/client/Greeting.class").toPath());
		// n.jar is what the command PATCH-n downloads.
		Files.write(new File(folder, "1.jar").toPath(), PatchUtil.transformClassBytesToJarBytes(
				Collections.singletonMap(Greeting.class.getName(), patched)));
		Files.write(new File(folder, "2.jar").toPath(), PatchUtil.transformClassBytesToJarBytes(
				Collections.singletonMap("com.ai.aif.hrf.client.Absent", patched)));
		Files.write(new File(folder, "3.jar").toPath(), PatchUtil.transformClassBytesToJarBytes(
				Collections.singletonMap(Greeting.class.getName(), "not a class".getBytes("UTF-8"))));
		// Only the HTTP side is started; the tests write the commands themselves.
		PatchCenter.serve(folder);
	}

	@Test
	public void patchesRevertsAndReportsFailures() throws Exception {
		HRFClient.init("app", "127.0.0.1", 8080);
		String path = serverNode(":8080:");
		Greeting greeting = new Greeting();
		// A second loader that holds its own copy of the search class: its copy of Greeting is patched too.
		ClassLoader other = new URLClassLoader(new URL[] {
				PatchAgent.class.getProtectionDomain().getCodeSource().getLocation(),
				Greeting.class.getProtectionDomain().getCodeSource().getLocation()}, ClassLoader.getPlatformClassLoader());
		other.loadClass(PatchAgent.class.getName());

		// The answer names the patched class and the version before the result.
		assertEquals("PATCH-" + GREETING + "-1:SUCCESS", command(path, "PATCH-1"));
		assertEquals("after", greeting.text());
		Class<?> otherGreeting = other.loadClass(GREETING);
		// Reflection is needed because the other loader's Greeting is a distinct class from the
		// one this test was compiled against.
		assertEquals("after", otherGreeting.getMethod("text").invoke(otherGreeting.getConstructor().newInstance()));

		// Neither a non-numeric version nor one with a second dash gets an answer: a second later
		// the node still holds exactly what was written.
		for (String malformed : new String[] {"PATCH-x", "PATCH-1-2"}) {
			zk.curator.setData().forPath(path, malformed.getBytes("UTF-8"));
			Thread.sleep(1000);
			assertEquals(malformed, new String(zk.curator.getData().forPath(path), "UTF-8"));
		}

		assertEquals("REVERT-" + GREETING + "-1:SUCCESS", command(path, "REVERT-1"));
		assertEquals("before", greeting.text());

		// Reverting the same version a second time is reported as a failure.
		assertEquals("REVERT-" + GREETING + "-1:FAIL-获取备份失败!", command(path, "REVERT-1"));
		// No 7.jar exists, so the patch center answers 404; only the failure prefix is checked.
		assertTrue(command(path, "PATCH-7").startsWith("PATCH-" + GREETING + "-7:FAIL-"));
		// When the patch's class cannot be found, the class part of the answer is empty.
		assertEquals("PATCH--2:FAIL-类名'com.ai.aif.hrf.client.Absent'对应的类无法找到!", command(path, "PATCH-2"));
		// The agent fails with an error that carries no message of its own, after another failure.
		assertEquals("PATCH--3:FAIL-Agent JAR loaded but agent failed to initialize", command(path, "PATCH-3"));
		// None of the failed patches changed the live instance.
		assertEquals("before", greeting.text());
	}

	/**
	 * A JVM started without -Djdk.attach.allowAttachSelf=true: its attach is refused and reported,
	 * and its node is deleted when it shuts down.
	 */
	@Test
	public void reportsARefusedAttachAndDeletesTheNodeAtShutdown() throws Exception {
		// Uses this JVM's java binary and classpath, so the child finds HRFClient and the same
		// test configuration.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Child.class.getName()).inheritIO().start();
		try {
			String path = serverNode(":9090:");
			// The child registered with port 9090, and its failure message mentions attach.
			assertTrue(command(path, "PATCH-1").matches("PATCH--1:FAIL-.*attach.*"));
		} finally {
			child.destroy();
			child.waitFor();
		}
		// The check runs right after waitFor with no polling, so the node must already be gone
		// once the child's process has ended.
		for (String node : zk.curator.getChildren().forPath(ZkTesting.SERVER_LIST)) {
			assertFalse(node, node.contains(":9090:"));
		}
	}

	public static class Child {
		/**
		 * Sleeps long enough for the parent to find the node and send its command; destroy ends it
		 * sooner.
		 */
		public static void main(String[] args) throws Exception {
			HRFClient.init("app", "127.0.0.1", 9090);
			Thread.sleep(60000);
		}
	}

	/**
	 * Writes a command into the node as the patch center does and waits for the client's answer.
	 */
	private static String command(String path, String command) throws Exception {
		zk.curator.setData().forPath(path, command.getBytes("UTF-8"));
		// The pattern matches only an answer, so the command just written is waited past. On
		// timeout the last data read is returned, and the caller's assertion fails on it.
		return zk.awaitData(path, ".*:(SUCCESS|FAIL-.*)");
	}

	/**
	 * Waits for the node registered with the given port part, such as ":8080:".
	 */
	private static String serverNode(String port) throws Exception {
		// Polls every 100 ms for up to 30 s, first for the server-list path and then for a child
		// whose name contains the port part.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (zk.curator.checkExists().forPath(ZkTesting.SERVER_LIST) != null) {
				for (String node : zk.curator.getChildren().forPath(ZkTesting.SERVER_LIST)) {
					if (node.contains(port)) {
						return ZkTesting.SERVER_LIST + "/" + node;
					}
				}
			}
		}
		throw new AssertionError("no node registered with " + port);
	}
}

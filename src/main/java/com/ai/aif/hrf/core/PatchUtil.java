/*
 * Static helpers for the JVM's class-file version and process id, the hot-patch temporary
 * directory taken from ClientConfig, simple string tests, and packing class bytes into a jar held
 * in memory.
 */
package com.ai.aif.hrf.core;

import com.ai.aif.hrf.client.config.ClientConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * 热发布工具类，会被打入agent jar包，因此只依赖JDK
 */
public class PatchUtil {

	private PatchUtil() {
	}

	/**
	 * JDK版本是否不低于jdk6(class文件版本50)
	 */
	public static boolean isJDK6() {
		// java.class.version is a string such as 52.0 on Java 8, so parsing it as a float compares
		// the major version; 50.0 passes.
		return Float.parseFloat(System.getProperty("java.class.version")) >= 50;
	}

	/**
	 * 当前JVM的进程号
	 */
	public static String getPID() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// Takes the text before the first '@' of the runtime name, so a name such as 12345@host
		// gives 12345.
		return name.substring(0, name.indexOf('@'));
	}

	/**
	 * 热发布临时目录：配置项'hrf.tmpdir'，未配置时为java.io.tmpdir
	 */
	public static String getHotPatchTmpDir() {
		String dir = ClientConfig.getHotpatchTmpDir();
		// A null, empty or whitespace-only setting falls back to the JVM's temporary directory.
		return isBlank(dir) ? System.getProperty("java.io.tmpdir") : dir;
	}

	public static void forceMkdir(File dir) throws IOException {
		// mkdirs also returns false when the directory already exists, and the isDirectory check
		// keeps that case from failing. A path held by a plain file still throws.
		if (!dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("无法创建目录:" + dir);
		}
	}

	public static boolean isNumeric(String str) {
		// An empty string fails the + and gives false.
		return str != null && str.matches("\\d+");
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 替换text中所有的search
	 */
	public static String replace(String text, String search, String replacement) {
		return text.replace(search, replacement);
	}

	public static byte[] toByteArray(InputStream is) throws IOException {
		return is.readAllBytes();
	}

	/**
	 * 将类名与class字节的映射打成jar包，条目名如a/b/C.class
	 */
	public static byte[] transformClassBytesToJarBytes(Map<String, byte[]> classes) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JarOutputStream out = new JarOutputStream(bytes);
		try {
			Iterator<Map.Entry<String, byte[]>> iter = classes.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, byte[]> item = iter.next();
				// Dots become slashes, so com.x.Foo is stored as com/x/Foo.class.
				out.putNextEntry(new JarEntry(replace(item.getKey(), ".", "/") + ".class"));
				out.write(item.getValue());
			}
		} finally {
			out.close();
		}
		return bytes.toByteArray();
	}
}

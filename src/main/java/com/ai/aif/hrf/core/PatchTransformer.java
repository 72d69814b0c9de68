/*
 * Keeps a copy of each redefined or retransformed class's current bytes in a backup map per
 * version, and swaps in replacement bytes for the listed classes. The constructor must run first:
 * it creates the map for its version in PatchAgent.BACKUP_CLASSES, which transform writes into.
 * For a listed class, transform calls getBytesFromFile, which checks the path and calls
 * getBytesFromJar to find the jar entry whose name matches the class. A null result leaves the
 * class unchanged.
 */
package com.ai.aif.hrf.core;

import com.ai.aif.hrf.client.exception.HRFException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PatchTransformer implements ClassFileTransformer {
	private String path = null;
	private Class[] classes = null;
	private String version = null;

	private static transient Log log = LogFactory
			.getLog(PatchTransformer.class);

	public PatchTransformer(String path, String version, Class[] classes) {
		this.path = path;
		this.classes = classes;
		this.version = version;
		// transform calls get(version) without a null check, so the map must exist before any
		// class passes through.
		if (PatchAgent.BACKUP_CLASSES.get(version) == null) {
			PatchAgent.BACKUP_CLASSES
					.put(version, new HashMap<String, byte[]>());
		}

	}

	/**
	 * 功能： 从文件中获取二进制流
	 */
	public byte[] getBytesFromFile(final Class clazz)
			throws IllegalClassFormatException {
		byte[] result = null;

		// A blank path yields null, so listed classes keep their current bytes.
		if (!PatchUtil.isBlank(path)) {
			File f = new File(path);
			// A directory or a missing path also fails this test and takes the throwing branch.
			if (f.isFile() && f.getName().endsWith(".jar")) {
				try {
					result = getBytesFromJar(clazz);
				} catch (HRFException e) {
					throw new IllegalClassFormatException("读取class文件:"
							+ clazz.getName() + "失败," + e.getMessage());
				}
			} else {
				throw new IllegalClassFormatException(
						"路径是文件但不是jar包,不进行hotpatch");
			}

		}
		return result;
	}

	/**
	 * 从jar文件中读取class二进制流
	 */
	private byte[] getBytesFromJar(final Class clazz) throws HRFException {
		FileInputStream fis = null;
		byte[] result = null;
		try {
			fis = new FileInputStream(path);
			JarInputStream jis = new JarInputStream(
					new BufferedInputStream(fis));
			JarEntry jarEntry = null;
			// The loop does not stop at a match, so if the jar holds the same name twice, the last
			// entry read wins.
			while ((jarEntry = jis.getNextJarEntry()) != null) {
				if (jarEntry.isDirectory()) {
				} else {
					String className = clazz.getName();
					String entryClassName = jarEntry.getName();
					entryClassName = PatchUtil.replace(entryClassName, ".class", "");
					// For example, "com/a/B.class" becomes "com.a.B", which is compared with
					// Class.getName().
					entryClassName = PatchUtil.replace(entryClassName, "/", ".");
					if (className.equals(entryClassName)) {// 存在的
						JarFile jf = null;
						byte[] bytes = null;
						try {
							// The jar is opened a second time as a JarFile so the matched entry's
							// bytes can be read without disturbing the stream scan.
							jf = new JarFile(path);
							InputStream is = jf.getInputStream(jarEntry);
							log.error("从jar文件" + path + "/" + jarEntry.getName()
									+ "中读取到class文件:" + clazz.getName());
							bytes = PatchUtil.toByteArray(is);
						} finally {
							if (jf != null) {
								jf.close();
							}
						}
						result = bytes;
					}
				}
			}
		} catch (Exception e) {
			// Any failure is wrapped here, and getBytesFromFile turns it into
			// IllegalClassFormatException.
			throw new HRFException("从jar文件读取class失败", e);
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return result;
	}

	/**
	 * 重写ClassFileTransformer 的transform方法，每一个在jvm里组装字节码时，都会进行回调；
	 * 主要是 当class为需要替换的类时，从jar包中获取hotpatch的内容.
	 */
	@Override
	public byte[] transform(final ClassLoader loader,
			final String className,
			final Class<?> clazz,
			final ProtectionDomain protectionDomain,
			final byte[] classfileBuffer) throws IllegalClassFormatException {
		byte[] result = null;
		// Runs for every class this transformer sees, so a backup of the incoming bytes is stored
		// under the class name even when no patch applies. A later call for the same class
		// overwrites the earlier backup. clazz is null for first loads, which are left as they are.
		if (clazz == null) {
			return null;
		}
		PatchAgent.BACKUP_CLASSES.get(version).put(clazz.getName(),
				Arrays.copyOf(classfileBuffer, classfileBuffer.length));
		if (classes != null) {
			for (int i = 0; i < classes.length; i++) {
				if (clazz.equals(classes[i])) {// 如果属于替换的类，即有补丁的类
					// If the jar has no matching entry, this is null and the class keeps its
					// current bytes.
					result = getBytesFromFile(classes[i]);
					break;
				}
			}
		}
		return result;
	}
}

/*
 * Looks up classpath resources through the class loader of a given class. Names are therefore full
 * paths with no leading slash, such as a/b/c.properties.
 */
package com.ai.aif.hrf.client.util;

import java.io.InputStream;
import java.net.URL;

/**
 * 通过类的ClassLoader从classpath读取资源
 */
public class ResourceUtil {

	private ResourceUtil() {
	}

	public static URL getResource(Class<?> clazz, String name) {
		return clazz.getClassLoader().getResource(name);
	}

	public static InputStream getResourceAsStream(Class<?> clazz, String name) {
		return clazz.getClassLoader().getResourceAsStream(name);
	}
}

/*
 * Sends an HTTP GET and returns its status code with the whole body read into memory. A requester
 * sends its one Accept-Charset value with every request.
 */
package com.ai.aif.hrf.client.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * 基于HttpURLConnection的HTTP请求工具
 */
public class HttpRequester {

	private String defaultContentEncoding = "utf-8";

	/**
	 * 设置期望服务端使用的内容编码(Accept-Charset)
	 */
	public void setDefaultContentEncoding(String defaultContentEncoding) {
		this.defaultContentEncoding = defaultContentEncoding;
	}

	/**
	 * 发送GET请求，非2xx/3xx响应返回其状态码和错误内容
	 */
	public HttpResponse sendGet(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestProperty("Accept-Charset", defaultContentEncoding);
			int code = conn.getResponseCode();
			// For codes of 400 and above the body is on the error stream, where getInputStream
			// would throw. getErrorStream can give null when there is no body, which leaves
			// content null.
			InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			return new HttpResponse(code, is == null ? null : IOUtils.toByteArray(is));
		} finally {
			conn.disconnect();
		}
	}
}

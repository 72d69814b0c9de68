/*
 * Pairs an HTTP status code with the body bytes. Its package-private constructor is called from
 * HttpRequester in the same package.
 */
package com.ai.aif.hrf.client.http;

/**
 * HTTP响应：状态码和响应内容
 */
public class HttpResponse {

	private int code;
	private byte[] content;

	HttpResponse(int code, byte[] content) {
		this.code = code;
		this.content = content;
	}

	public int getCode() {
		return code;
	}

	/**
	 * 响应内容，无内容时为null
	 */
	public byte[] getContent() {
		return content;
	}
}

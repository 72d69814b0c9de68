/*
 * Holds a patch's version, the binary names of the classes it carries and the bytes of its whole
 * jar. Being Serializable, it travels as one serialized object in the patch center's HTTP reply.
 */
package com.ai.aif.hrf.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 补丁描述：补丁版本、补丁包含的类名和补丁jar包字节，由补丁中心序列化后下发
 */
public class PatchDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private String version;
	private List<String> classNames;
	/**
	 * The complete jar file as bytes, not a single class file.
	 */
	private byte[] patchFileBytes;

	public void setVersion(String version) {
		this.version = version;
	}

	public List<String> getClassNames() {
		return classNames;
	}

	public void setClassNames(List<String> classNames) {
		this.classNames = classNames;
	}

	public byte[] getPatchFileBytes() {
		return patchFileBytes;
	}

	public void setPatchFileBytes(byte[] patchFileBytes) {
		this.patchFileBytes = patchFileBytes;
	}
}

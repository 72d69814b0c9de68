/*
 * Holds patch status values and a parser that maps text to them.
 */
package com.ai.aif.hrf.client.config;

public class Constants {

	public enum PatchStatus {
		/** 补丁成功 */
		SUCCESS,
		/** 补丁失败 */
		FAIL;
		
		/**
		 * Matching ignores case: "success" gives SUCCESS, and any other text such as "done" gives
		 * null.
		 */
		public static PatchStatus parseStatus(String status) {
			if (SUCCESS.toString().equalsIgnoreCase(status)) {
				return SUCCESS;
			} else if (FAIL.toString().equalsIgnoreCase(status)) {
				return FAIL;
			} else {
				return null;
			}
		}

	}

}

package com.ai.aif.hrf.client;

/**
 * The class that PatchTest patches; the patch is compiled at test time from a changed copy.
 */
public class Greeting {

	public String text() {
		// PatchTest expects "before" here and "after" from the patched copy.
		return "before";
	}
}

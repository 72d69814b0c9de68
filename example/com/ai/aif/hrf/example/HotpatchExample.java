package com.ai.aif.hrf.example;

import com.ai.aif.hrf.client.HRFClient;

/**
 * Registers this JVM with the hot-patch system, then prints what Greeter returns every two
 * seconds, so that a patch and a revert show in its output. Start it with
 * -Djdk.attach.allowAttachSelf=true.
 */
public class HotpatchExample {

	public static void main(String[] args) throws Exception {
		// The address and port become part of this JVM's node name under the server list.
		HRFClient.init("example", "127.0.0.1", 8080);
		Greeter greeter = new Greeter();
		// Runs until killed; one Greeter serves the whole loop, so a patch changes an existing
		// object.
		while (true) {
			System.out.println(greeter.greet());
			Thread.sleep(2000);
		}
	}
}

package com.ai.aif.hrf.example;

/**
 * The example's own class: a patch replaces what greet returns, a revert brings it back.
 */
public class Greeter {

	public String greet() {
		// PatchTest-style check: this text changes after a patch and returns after a revert.
		return "Hello from the original Greeter";
	}
}

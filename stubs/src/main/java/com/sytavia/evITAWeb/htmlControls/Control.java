/*
 * Stand-in for the host program: an input control of a host form that edits one descriptor.
 */
package com.sytavia.evITAWeb.htmlControls;

public class Control {
	private String descriptorId;
	private boolean enabled = true;

	public String getDescriptorId() {
		return descriptorId;
	}

	/** A disabled control is shown read-only. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}

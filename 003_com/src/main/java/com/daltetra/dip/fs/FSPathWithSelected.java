/*
 * An FSPath that also carries a final flag saying whether it is selected.
 */
package com.daltetra.dip.fs;

public class FSPathWithSelected extends FSPath {
	public final boolean selected;
	
	public FSPathWithSelected(String path, long size, long lastModified, boolean selected) {
		super(path, size, lastModified);
		this.selected = selected;
	}

}

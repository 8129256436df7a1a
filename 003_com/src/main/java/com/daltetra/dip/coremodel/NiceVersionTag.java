package com.daltetra.dip.coremodel;

import com.daltetra.dip.utils.DKUDateUtils;

import java.io.Serializable;

/** Records when and by whom a version was created **/
public class  NiceVersionTag implements Serializable {
	
	public String on; // ISO format local time
	public String by; // login of the user who did so
	public Long version;
	
	/**
	 * Sets only the time and author. version stays null.
	 */
	public static NiceVersionTag now(String by) {
		NiceVersionTag nvt = new NiceVersionTag();
		nvt.on = DKUDateUtils.isoFormatLocalNow();
		nvt.by = by;
		return nvt;
	}
}

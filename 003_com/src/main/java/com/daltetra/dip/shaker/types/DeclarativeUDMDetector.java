/*
 * Detects a user-defined meaning that has no checking rule: every non-null value scores 0.01 and
 * null scores 0, so validates accepts any non-null value. The numeric accessors return 0 and the
 * meaning id comes from the wrapped meaning.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;

public class DeclarativeUDMDetector implements MeaningDetector {

	private UserDefinedMeaning udm;

	public DeclarativeUDMDetector(UserDefinedMeaning udm) {
		this.udm = udm;
	}

	@Override
	public double detects(String val) {
		if (val != null) {
			return 0.01;
		} else {
			return 0;
		}
	}

	@Override
	public boolean isLong() {
		return false;
	}

	@Override
	public boolean isDouble() {
		return false;
	}

	@Override
	public boolean isTemporal() {
		return false;
	}

	@Override
	public String getMeaningId() {
		return udm.id;
	}

	public long longValue(String val) {
		return 0;
	}

	@Override
	public double doubleValue(String val) {
		return 0;
	}

	@Override
	public boolean validates(String val) {
		return detects(val) > 0.0;
	}


}

/*
 * Detects a user-defined meaning given as a set of allowed values: the tested value is normalized
 * with the meaning's mode and looked up in the meaning's normalized value set. A hit scores 0.7
 * and anything else, or null, scores 0, so the set must hold its values in the same normalized
 * form.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;

import java.util.Set;

public class ValueListUDMDetector extends AbstractUDMDetector {

    private Set<String> values;

    public ValueListUDMDetector(UserDefinedMeaning udm) {
        super(udm);
        values = udm.getNormalizedValueSet();
    }

    @Override
    public UserDefinedMeaning getUdm() {
        return udm;
    }

	@Override
	public double detects(String val) {
		if (val == null || !values.contains(udm.normalizationMode.apply(val))) {
			return 0.0;
		} else {
			return 0.7f;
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

/*
 * Detects a user-defined meaning by a full match of its regular expression against the value after
 * the meaning's normalization mode; a match scores 0.7, so validates accepts it.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.shaker.text.StringNormalizationMode;

import java.util.regex.Pattern;

public class PatternUDMDetector implements MeaningDetector {

	private UserDefinedMeaning udm;

	Pattern compiledPattern;
	
	public PatternUDMDetector(UserDefinedMeaning udm) {
		this.udm = udm;
		// In LOWERCASE mode the value is lowercased by apply, so the pattern is made Unicode
		// case-insensitive to let uppercase letters in it still match.
		int flag = 0;
		if (this.udm.normalizationMode == StringNormalizationMode.LOWERCASE) {
			flag |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		compiledPattern = Pattern.compile(udm.pattern, flag);
	}

	@Override
	public double detects(String val) {
		if (val == null || !compiledPattern.matcher(udm.normalizationMode.apply(val)).matches()) {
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

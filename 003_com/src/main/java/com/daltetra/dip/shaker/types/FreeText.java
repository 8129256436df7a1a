package com.daltetra.dip.shaker.types;

/**
 * Fallback meaning for prose: it validates every value, has no numeric reading, and scores text by
 * counting spaces, newlines and commas.
 */
public class FreeText implements MeaningDetector {
	
	@Override
	public String getMeaningId() {
		 return "FreeText";
	}
	
	@Override
	public final boolean isLong() {
		return false;
	}

	@Override
	public final boolean isDouble() {
		return false;
	}

	@Override
	public final long longValue(String val) {
		return Long.MAX_VALUE;
	}

	@Override
	public final double doubleValue(String val) {
		return Double.NaN;
	}

	@Override
	public final boolean validates(String val) {
		return true;
	}

	@Override
	public double detects(String val) {
		if (val == null) return 0.001;  
		// Null and short values still get 0.001, so this meaning never scores zero.
		if (val.length() < 20) return 0.001;  
		int length = Math.min(val.length(), 1000);
		int ntext_sympbols = 0;
		for (int i = 0; i < length; i++) {
			char ch = val.charAt(i);
			if (ch == ' ' || ch == '\n' || ch == ',') {
				ntext_sympbols++;
			}
		}
		// Six or more separators in the first 1000 characters score 0.50; four or five score 0.15.
		if (ntext_sympbols > 5) return 0.50;
		if (ntext_sympbols > 3) return 0.15;
		return 0.001;
	}
}

package com.daltetra.dip.shaker.types;

import java.util.HashMap;
import java.util.Map;

/**
 * Gender values in English or French, full words or their initials. Lookups lowercase the input.
 */
public class Gender extends AbstractAnumMeaning {

	public static class ValidGender {
		public final boolean isFemale;
		final double score;

		ValidGender(boolean isFemale, double score) {
			this.isFemale = isFemale;
			this.score = score;
		}
	}

	private static final Map<String, ValidGender> data = new HashMap<>();
	static {
		for (String s : new String[] {"female", "woman", "femme"}) data.put(s, new ValidGender(true, 0.7));
		for (String s : new String[] {"male", "man", "homme"}) data.put(s, new ValidGender(false, 0.7));
		data.put("f", new ValidGender(true, 0.2));
		data.put("m", new ValidGender(false, 0.2));
	}

	/** Returns null for null or unknown input. */
	public ValidGender parseNoFail(String v) {
		return v == null ? null : data.get(v.trim().toLowerCase());
	}

	@Override
	public double detects(String v) {
		ValidGender vg = parseNoFail(v);
		return vg == null ? 0 : vg.score;
	}
}

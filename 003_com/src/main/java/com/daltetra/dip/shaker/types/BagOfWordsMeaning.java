package com.daltetra.dip.shaker.types;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * A JSON array whose elements are all strings, e.g. ["red", "green"]. Scores below
 * JSONArrayMeaning, which accepts any array.
 */
public class BagOfWordsMeaning extends AbstractAnumMeaning {

	@Override
	public double detects(String v) {
		if (new JSONArrayMeaning().detects(v) == 0) return 0;
		try {
			JsonArray array = JsonParser.parseString(v).getAsJsonArray();
			for (JsonElement e : array) {
				if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return 0;
			}
			return 0.6;
		} catch (RuntimeException e) {
			return 0;
		}
	}
}

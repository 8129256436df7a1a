/*
 * Rounds fractional numbers inside a Gson tree to four significant digits, changing the tree in
 * place. The two public overloads walk an object's values or an array's items and write back what
 * rounded returns; rounded recurses into nested containers and hands number primitives to
 * roundNumber. Integers, NaN, infinities, zero and values with no fractional part are returned
 * unchanged.
 */
package com.daltetra.dip.server.cobuild.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;

public final class CobuildJsonUtils {
	public static final int SIGNIFICANT_DIGITS = 4;
	private static final MathContext ROUNDING = new MathContext(SIGNIFICANT_DIGITS, RoundingMode.HALF_UP);

	private CobuildJsonUtils() {
	}

	public static void roundFloatingPointNumbers(JsonObject object) {
		// Loops over a copy of the key set, so writing each value back through add does not change
		// the set being iterated.
		for (String key : new ArrayList<>(object.keySet())) {
			object.add(key, rounded(object.get(key)));
		}
	}

	public static void roundFloatingPointNumbers(JsonArray array) {
		for (int i = 0; i < array.size(); i++) {
			array.set(i, rounded(array.get(i)));
		}
	}

	private static JsonElement rounded(JsonElement element) {
		if (element instanceof JsonObject object) {
			roundFloatingPointNumbers(object);
		} else if (element instanceof JsonArray array) {
			roundFloatingPointNumbers(array);
		} else if (element instanceof JsonPrimitive primitive && primitive.isNumber()) {
			return roundNumber(primitive);
		}
		return element;
	}

	private static JsonPrimitive roundNumber(JsonPrimitive primitive) {
		Number number = primitive.getAsNumber();
		// Numbers that Gson parsed from JSON text are not of these types, so for them integrality
		// is tested later from the decimal value.
		if (number instanceof Integer
				|| number instanceof Long
				|| number instanceof Short
				|| number instanceof Byte
				|| number instanceof BigInteger) {
			return primitive;
		}

		double doubleValue = number.doubleValue();
		if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)) {
			return primitive;
		}

		BigDecimal value;
		try {
			value = primitive.getAsBigDecimal();
		} catch (NumberFormatException e) {
			return primitive;
		}

		// A value with no fractional digits once trailing zeros are removed is kept, e.g. 12.0 has
		// scale 0 and stays as it was.
		if (value.signum() == 0 || value.stripTrailingZeros().scale() <= 0) {
			return primitive;
		}

		// With HALF_UP, 3.14159 becomes 3.142 and 123456.7 becomes 123500.0; the result is always
		// stored as a double.
		return new JsonPrimitive(value.round(ROUNDING).doubleValue());
	}
}

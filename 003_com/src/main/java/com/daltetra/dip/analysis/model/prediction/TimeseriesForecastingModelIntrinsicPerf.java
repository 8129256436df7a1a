/*
 * Holds intrinsic forecasting-model statistics: scoring size limits, series count, per-model
 * coefficients and information criteria. Criterion values use DoubleOrInfinity, which a Gson
 * adapter serializes as a number or an infinity symbol and reads back from several JSON shapes.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class TimeseriesForecastingModelIntrinsicPerf extends PredictionModelIntrinsicPerf {
	public int minTimeseriesSizeForScoring;
	public int maxUsedTimestepsForScoring;
	
	public int totalNbOfTimeseries;

	public static class ModelCoefficients {
		public String displayName;
		/**
		 * Coefficient statistics, each map keyed by coefficient name.
		 */
		public Map<String, Double> values;
		public Map<String,Double> pvalues;
		public Map<String,Double> tvalues;
		public Map<String,Double> stderrs;

		public boolean isExternalFeature;
	}

	public List<ModelCoefficients> modelCoefficients;

	public static class InformationCriterion {
		public String displayName;
		public Map<String, DoubleOrInfinity> values;
	}

	/**
	 * Gson uses this adapter wherever the type appears, in place of reflective field mapping.
	 */
	@JsonAdapter(DoubleOrInfinityTypeAdapter.class)
	public static class DoubleOrInfinity {
		private Double value;
		private boolean isInfinite;

		public Double getValue() {
			return value;
		}

		public boolean isInfinite() {
			return isInfinite;
		}

		/**
		 * Returns "+∞" or "-∞" for an infinite value and null for a finite one.
		 */
		private String getInfinityString() {
			if (isInfinite) {
				if (value == 1.0) {
					return "+∞";
				} else if (value == -1.0) {
					return "-∞";
				}
			}
			return null;
		}

		@Override
		public String toString() {
			String infinityString = getInfinityString();
			// Finite values print with four decimals, for example 2.5 becomes "2.5000", using the
			// default locale's separator.
			return infinityString != null ? infinityString : String.format("%.4f", value);
		}
	}

	public static class DoubleOrInfinityTypeAdapter extends TypeAdapter<DoubleOrInfinity> {
		@Override
		public void write(JsonWriter out, DoubleOrInfinity value) throws IOException {
			// Writes infinities as the symbol strings and finite values as plain JSON numbers, so
			// a write followed by a read gives back the same sign and flag.
			String infinityString = value.getInfinityString();
			if (infinityString != null) {
				out.value(infinityString);
			} else {
				out.value(value.value);
			}
		}

		@Override
		public DoubleOrInfinity read(JsonReader in) throws IOException {
			DoubleOrInfinity result = new DoubleOrInfinity();

			double value = 0.0;
			boolean isInfinite = false;

			// Accepts three shapes: an object with value and isInfinite fields, where unknown
			// fields are skipped; a bare number; or one of the strings "Infinity", "+∞",
			// "-Infinity" or "-∞". Any other string throws JsonParseException.
			JsonToken token = in.peek();
			if (token == JsonToken.BEGIN_OBJECT) {
				in.beginObject();
				while (in.hasNext()) {
					String name = in.nextName();
					switch (name) {
						case "value" -> value = in.nextDouble();
						case "isInfinite" -> isInfinite = in.nextBoolean();
						default -> in.skipValue();
					}
				}
				in.endObject();
			} else {
				if (token == JsonToken.NUMBER) {
					value = in.nextDouble();
				} else {
					if (token == JsonToken.STRING) {
						String special = in.nextString();
						switch (special) {
							case "Infinity", "+∞" -> {
								isInfinite = true;
								value = 1.0;
							}
							case "-Infinity", "-∞" -> {
								isInfinite = true;
								value = -1.0;
							}
							default -> {
								throw new JsonParseException(
										"Expected number or string ['Infinity', '-Infinity'] for DoubleOrInfinity instance but got: " + special);
							}
						}
					}
				}
			}

			// Catches the object form with an infinite flag but a wrong sign value; for example,
			// {"value":2,"isInfinite":true} throws.
			if ((isInfinite && value != 1 && value != -1)) {
				throw new JsonParseException("Invalid value for infinity: expected 1.0 or -1.0, got " + value);
			}

			result.value = value;
			result.isInfinite = isInfinite;
			return result;
		}
	}

	public List<InformationCriterion> informationCriteria;

}

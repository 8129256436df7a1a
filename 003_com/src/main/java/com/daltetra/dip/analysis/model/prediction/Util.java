/*
 * Copies public fields between objects by reflection, and offers helpers for empty-array defaults
 * and counting true flags.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.lang.reflect.Field;

public class Util {

		public static void copyFields(Object dest, Object source) {
			copyFields(dest, source, "");
		}
		
		public static void copyFields(Object dest, Object source, String destPrefix) {
			final Class<?> d = dest.getClass();
	        for (Field f : source.getClass().getFields()) {
	        	try {
					// Target name is prefix plus source name, e.g. "x" and "a" give "xa"; missing
					// or inaccessible targets are skipped.
					Field dest_f = d.getField(destPrefix + f.getName());
					// A boolean true or false lands in an int field as 1 or 0.
					if (f.getType() == boolean.class && dest_f.getType() == int.class) {
						Boolean b = (Boolean)f.get(source);
						dest_f.set(dest, b ? 1 : 0);
					} else {
						dest_f.set(dest,  f.get(source));		
					}
					
				} catch (NoSuchFieldException | IllegalAccessException e) {
				}
	        }
		}
		
		/**
		 * Null or empty input yields a one-element array of val, else arr itself.
		 */
		public static float[] fillIfEmpty(float[] arr, float val) {
			if (arr == null || arr.length == 0) {
				return new float[] { val };
			} else {
				return arr;
			}
		}

		public static double[] fillIfEmpty(double[] arr, float val) {
			if (arr == null || arr.length == 0) {
				return new double[] { val };
			} else {
				return arr;
			}
		}
		
		/**
		 * Counts true arguments; no arguments gives 0.
		 */
		public static int sumBools(boolean... bools) {
			int i = 0;
			for (boolean bool : bools) {
				if (bool) {
					++i;
				}
			}
			
			return i;
		}
}

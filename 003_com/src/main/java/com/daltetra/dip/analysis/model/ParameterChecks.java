/*
 * Gathers warning and fatal InfoMessages in one list, and offers validation helpers that pass a
 * condition and the caller's message to ErrorContext. The check methods never touch the message
 * list, so failure handling is entirely ErrorContext's. getMessages returns the live list itself.
 */
package com.daltetra.dip.analysis.model;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class ParameterChecks {
	private List<InfoMessage> messages = new ArrayList<>();
	
	public List<InfoMessage> getMessages() {
		return messages;
	}
	
	public void addWarning(String title, String details) {
		messages.add(InfoMessage.warning(title, details));
	}
	
	public void addError(String title, String details) {
		messages.add(InfoMessage.fatal(title, details));
	}
	
	/**
	 * The array must be non-empty and every element strictly above zero, so {1, 0} fails on the 0.
	 */
	public void checkAllPositive(int[] arr, String msg) {
		ErrorContext.checkNotEmpty(arr, msg);
		for (int e : arr) {
			ErrorContext.check(e > 0, msg);
		}
	}

	public void checkAllPositive(float[] arr, String msg) {
		ErrorContext.checkNotEmpty(arr, msg);
		for (float e : arr) {
			ErrorContext.check(e > 0, msg);
		}
	}

	/**
	 * Bounds are exclusive: with min 0 and max 1, the values 0 and 1 fail and 0.5 passes.
	 */
	public void checkAllStrictlyBetween(double[] arr, double min, double max, String msg) {
		ErrorContext.checkNotEmpty(arr, msg);
		for (double e : arr) {
			checkStrictlyBetween(e, min, max, msg);
		}
	}
	
	/**
	 * NaN fails here and in every other comparison check, because any comparison with NaN is
	 * false.
	 */
	public void checkPositive(double x, String msg) {
		ErrorContext.check(x > 0.0, msg);
	}

	public void checkNonNegative(double x, String msg) {
		ErrorContext.check(x >= 0.0, msg);
	}
	
	/**
	 * Bounds are inclusive, so min and max themselves pass.
	 */
	public void checkBetween(double x, double min, double max, String msg) {
		ErrorContext.check(x >= min && x <= max, msg);
	}

	public void checkStrictlyBetween(double x, double min, double max, String msg) {
		ErrorContext.check(x > min && x < max, msg);
	}

	public void checkEquals(int x, int value, String msg) {
		ErrorContext.check(x == value, msg);
	}

	public void check(boolean cond, String msg) {
		ErrorContext.check(cond, msg);
	}
}

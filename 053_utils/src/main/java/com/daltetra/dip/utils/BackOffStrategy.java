/*
 * Supplies backoff schedules on demand. Each build() call makes a new schedule, and
 * buildNoException wraps one so callers can read the next wait without handling IOException.
 */
package com.daltetra.dip.utils;

import com.google.api.client.util.BackOff;
import com.google.api.client.util.ExponentialBackOff;

import java.io.IOException;

public interface BackOffStrategy {
	static BackOffStrategy expBackOff(int initialWaitMs, int maxWaitMs, double multiplier) {
		return () -> new ExponentialBackOff.Builder().setMaxIntervalMillis(maxWaitMs)
				.setInitialIntervalMillis(initialWaitMs)
				.setMaxElapsedTimeMillis(Integer.MAX_VALUE)
				.setMultiplier(multiplier)
				.build();
	}

	BackOff build();

	default BackOffNoException buildNoException() {
		return new BackOffNoException(build());
	}

	public static class BackOffNoException {
		BackOff underlying;

		BackOffNoException(BackOff underlying) {
			this.underlying = underlying;
		}

		public long nextBackOffMillis() {
			try {
				return underlying.nextBackOffMillis();
			} catch (IOException e) {
				// Rethrows the checked IOException as unchecked, so nextBackOffMillis needs no
				// throws clause.
				throw new RuntimeException("Backoff failed??", e);
			}
		}
	}
}

package com.daltetra.dip.reports;

/**
 * Reflected events service that publishes nothing, for contexts without a backend (command line,
 * Spark executors).
 */
public class NoopReflectedEventsService implements IReflectedEventsService {
	@Override
	public void publish(ReflectedEvent event) {

	}
}

package com.daltetra.dip.server.services;

import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;

import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Pub/sub service that delivers nothing. The refresh event and published events are ignored and
 * subscribe always returns false.
 */
public class NoopPubSubService implements IPubSubService {
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {

	}

	@Override
	public <T extends DSSEvent> boolean subscribe(String notificationType, DSSEventListener<T> listener) {
		return false;
	}

	@Override
	public void publish(DSSEvent event) {

	}

	@Override
	public boolean unsubscribe(String notificationType, DSSEventListener<? extends DSSEvent> listener) {
		return false;
	}
}

/*
 * Base class for frontend Cobuild event handlers. It binds the generic handler to
 * CobuildFrontendUpdateEvent, takes the payload straight from the event, and reports a payload's
 * type through getType, using the text "null" when the payload is missing.
 */
package com.daltetra.dip.notifications.cobuild.handlers.frontend;

import com.daltetra.dip.notifications.cobuild.handlers.AbstractCobuildEventHandler;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;

public abstract class CobuildFrontendEventHandler<T extends CobuildFrontendPayload> extends AbstractCobuildEventHandler<CobuildFrontendUpdateEvent, CobuildFrontendPayload, T> {

	protected CobuildFrontendEventHandler(final Class<T> payloadClass) {
		super(payloadClass);
	}

	@Override
	protected CobuildFrontendPayload extractPayload(CobuildFrontendUpdateEvent event) {
		return event.getPayload();
	}

	@Override
	protected String payloadType(CobuildFrontendPayload payload) {
		return payload == null ? "null" : payload.getType();
	}
}

/*
 * Spring service that builds audit events and sends each one to two places: a dispatcher built
 * from the audit trail settings, and a buffer service keyed by topic. Callers create an event with
 * a factory method or one of the auth failure helpers, chain calls that add fields, and then emit
 * it. Emitting first merges the ambient audit context into the event's JSON, so both destinations
 * receive it. The dispatcher is created once in init after injection, and reconfigure later
 * changes it in place.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.TestFlag;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuditTrailService {

	@Autowired
	private IAuditTrailBufferService bufferService;
	@Autowired
	private AuditTrailSettingsProvider settingsProvider;

	private AuditDispatcher dispatcher;

	@PostConstruct
	public void init() throws Exception {
		// When the test flag is activated, init returns without creating a dispatcher.
		if (skipInit.isActivated()) {
			return;
		}
		final var settings = settingsProvider.get();
		dispatcher = new AuditDispatcher(settings);
	}

	public void reconfigure(AuditTrailSettings newSettings) throws IOException, DKUSecurityException {
		// Passes the new settings to the existing dispatcher instead of replacing it.
		dispatcher.reconfigure(newSettings);
	}

	public void emit(AuditObj obj) {
		// The context is added before dispatch, so the dispatcher and the buffer see the same
		// enriched object.
		AuditContextBase.fillWithContext(obj.get());
		dispatcher.dispatch(obj);
		bufferService.add(obj.topic, obj.get());
	}

	/*
	 * Topics & functions
	 */

	public EmittableAuditObj emittable(String topic, String routingKey) {
		EmittableAuditObj ret = new EmittableAuditObj(topic);
		ret.routingKey = routingKey;
		return ret;
	}

	public EmittableAuditObj generic(String type) {
		return new EmittableAuditObj("generic").with("msgType", type);
	}

	private EmittableAuditObj authFail(String type, String auditRoutingKey) {
		return new EmittableAuditObj("authfail", auditRoutingKey).with("msgType", type);
	}

	/**
	 * Records the canonical class name of the throwable and the messages of its cause chain, and
	 * marks the result as failure.
	 */
	public EmittableAuditObj failure(String type, Throwable t) {
		return new EmittableAuditObj("generic-failure")
			.with("msgType", type)
			.with("result", "failure")
			.with("errorType", t.getClass().getCanonicalName())
			.with("errorMsg", ExceptionUtils.getMessageWithCauses(t));
	}

	/**
	 * A non-static inner class, so emit can reach the enclosing service; each with override
	 * returns this type so chained calls can still end in emit.
	 */
	public class EmittableAuditObj extends AuditObj {

		public EmittableAuditObj(String topic) {
			super(topic);
		}

		public EmittableAuditObj(String topic, String auditRoutingKey) {
			super(topic);
			routingKey = auditRoutingKey;
		}

		@Override
		public EmittableAuditObj with(String key, String val) {
			super.with(key, val);
			return this;
		}

		@Override
		public EmittableAuditObj with(String key, Number val) {
			super.with(key, val);
			return this;
		}

		@Override
		public EmittableAuditObj with(String key, boolean val) {
			super.with(key, val);
			return this;
		}

		public EmittableAuditObj with(String key, JsonObject val) {
			super.with(key, val);
			return this;
		}

		public EmittableAuditObj with(String key, JsonArray val) {
			super.with(key, val);
			return this;
		}

		@Override
		public EmittableAuditObj withAll(JsonObject other) {
			super.withAll(other);
			return this;
		}

		public void emit() {
			AuditTrailService.this.emit(this);
		}

	}

    /**
     * Uses the authfail topic with the given routing key, records the exception's simple class
     * name, and merges the exception's payload after the standard fields.
     */
    public void auditUnauthorizedException(UnauthorizedException ee, String auditRoutingKey) {
        authFail(ee.getType(), auditRoutingKey)
                .with("errorType", ee.getClass().getSimpleName())
                .with("errorMsg", ExceptionUtils.getMessageWithCauses(ee))
                .withAll(ee.getPayload())
                .emit();
    }

	public void auditNotAuthenticatedException(NotAuthenticatedException ee, String auditRoutingKey) {
		authFail(ee.getType(), auditRoutingKey)
			.with("errorType", ee.getClass().getSimpleName())
			.with("errorMsg", ExceptionUtils.getMessageWithCauses(ee))
			.withAll(ee.getPayload())
			.emit();
	}

	/**
	 * Static flag shared by every instance and read only in init.
	 */
	@VisibleForTesting
	public static final TestFlag skipInit = new TestFlag();

	private static DKULogger logger = DKULogger.getLogger("dku.internal.audit.service");

}

/*
 * Defines the ticket model and the contract every ticket service fulfils: a ticket binds a secret
 * to the user it was created for, a description, an optional key and an optional payload. Callers
 * look a ticket up by its secret and get back the ticket itself, an AuthCtx derived from it that
 * carries a "ticket:<description>" via entry, or a TicketUsage that also opens a context from a
 * context-aware payload and must be closed. ExpirableTicket wraps a newly created ticket so that
 * closing it expires that ticket through the owning service, which fits try-with-resources.
 * Tickets obtained using cookies are recorded on their parent ticket, and a ticket recorded this
 * way cannot record further ones.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Maps;

import java.util.Map;

public abstract class APITicketService {

	public static class Ticket {
		/**
		 * Stamped in epoch milliseconds when the object is constructed, not when a secret or user
		 * is set.
		 */
		public long creationTime = System.currentTimeMillis();
		public String id; // human readable key for debug/admin
		public String secret;
		public String description;
		private AuthCtx user;
		public PublicAPIKey key;
		public Object payload;
		/**
		 * Set on a ticket when another ticket records it as obtained using cookies, and checked
		 * only when this ticket tries to record its own.
		 */
		private boolean isProxied;
		/**
		 * Keyed by AuthCtx, so recording a second ticket for an equal AuthCtx replaces the earlier
		 * one.
		 */
		public Map<AuthCtx, Ticket> obtainedUsingCookies = Maps.newHashMap();

		public String getSecret() {
			return secret;
		}

		public String getDescription() {
			return description;
		}

		public AuthCtx getOriginalUser() {
			return user;
		}

		public PublicAPIKey getKey() {
			return key;
		}

		public Object getPayload() {
			return payload;
		}

		public String getId() {
			return id;
		}

		public Map<AuthCtx, Ticket> getTicketsObtainedUsingCookies() {
			return obtainedUsingCookies;
		}

		public Ticket withSecret(String secret) {
			this.secret = secret;
			return this;
		}

		public Ticket withDescription(String description) {
			this.description = description;
			return this;
		}

		public Ticket withUser(AuthCtx user) {
			this.user = user;
			return this;
		}

		public Ticket withKey(PublicAPIKey key) {
			this.key = key;
			return this;
		}

		public Ticket withPayload(Object payload) {
			this.payload = payload;
			return this;
		}

		public Ticket withId(String id) {
			this.id = id;
			return this;
		}

		/**
		 * The stored user is deep-copied through JSON before addVia, so the stored user is never
		 * changed and each call returns a fresh copy. For example, description "job" adds the via
		 * entry "ticket:job".
		 */
		public AuthCtx getViaAuthCtx() {
			AuthCtx authCtx = JSON.deepCopy(getOriginalUser());
			authCtx.addVia("ticket:" + getDescription());
			return authCtx;
		}

		/**
		 * If A records B, B is marked proxied, so a later B.withTicketObtainedUsingCookies(ctx, C)
		 * throws. The check applies to this ticket, not to the one passed in.
		 */
		public Ticket withTicketObtainedUsingCookies(AuthCtx authCtx, Ticket ticket) throws DKUSecurityException {
			if (isProxied) {
				throw new DKUSecurityException("Cannot chain ticket proxying");
			}
			this.obtainedUsingCookies.put(authCtx, ticket);
			ticket.isProxied = true;
			return this;
		}
	}

	public static class TicketUsage implements AuthCtxUsage {
		private final Ticket ticket;
		private final AutoCloseable ctx;
		private final AuthCtx authCtx;

		protected TicketUsage(Ticket ticket) {
			this.ticket = ticket;
			// The context is opened in the constructor and stays open until close(), so each
			// TicketUsage built this way owns one open context.
			if (ticket.getPayload() != null && ticket.getPayload() instanceof ContextAwareTicketPayload) {
				this.ctx = ((ContextAwareTicketPayload) ticket.getPayload()).openTicketContext();
			} else {
				this.ctx = null;
			}
			this.authCtx = ticket.getViaAuthCtx();
		}
		
		/**
		 * Shares the other usage's open context while replacing only the auth context, so closing
		 * either usage closes that same context.
		 */
		public TicketUsage(TicketUsage ticketUsage, AuthCtx authCtx) {
			this.ticket = ticketUsage.ticket;
			this.ctx = ticketUsage.ctx;
			this.authCtx = authCtx;
		}

		public void close() throws Exception {
			if (ctx != null) {
				ctx.close();
			}
		}

		public Ticket getTicket() {
			return ticket;
		}

		public AuthCtx getAuthCtx() {
			return authCtx;
		}

	}

	/**
	 * A non-static inner class, so close() calls expireTicket on the service that created it.
	 */
	public class ExpirableTicket implements AutoCloseable {
		private final Ticket t;

		public ExpirableTicket(Ticket t) {
			this.t = t;
		}

		public String getSecret() {
			return t.getSecret();
		}

		@Override
		public void close() {
			expireTicket(t);
		}

	}

	public ExpirableTicket createExpiringTicket(AuthCtx authCtx, String description, Object payload) {
		return new ExpirableTicket(createTicket(authCtx, description, payload));
	}

	public abstract Ticket createTicket(AuthCtx authCtx, String description, Object payload);

	public abstract Ticket getTicket(String secret);
	public abstract Ticket getSingleTicket();
	public abstract AuthCtx getTicketAuthCtx(String secret);
	public abstract TicketUsage getAndUseTicket(String secret);
	public abstract TicketUsage getAndUseSingleTicket();
	public abstract AuthCtx getTicketUser(String secret);

	public abstract void expireTicket(Ticket ticket);

	public abstract void registerFutureUsingTicket(Ticket ticket, FutureThread<?> future);

	public abstract void deregisterFutureUsingTicket(Ticket ticket, FutureThread<?> future);

	public abstract void abortFutureUsingTicket(Ticket ticket);
}

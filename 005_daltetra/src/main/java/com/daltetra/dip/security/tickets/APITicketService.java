/*
 * Defines the ticket model and the abstract service that creates, finds, uses and expires API
 * tickets; implementations supply the storage and lookup. A Ticket holds a secret, the original
 * user's AuthCtx, an optional payload and metadata, and it can hold tickets obtained through
 * cookies. TicketUsage is built from a Ticket: it opens the payload's context when the payload
 * supports one and derives a copied AuthCtx. The caller must close the usage to close that
 * context. ExpirableTicket wraps a freshly created ticket so that closing it, for example in
 * try-with-resources, expires the ticket through the enclosing service.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class APITicketService {

    public enum LocalFolderAwareWorkloadType {
        WEBAPP, AGENT, AGENT_TOOL
    }

    /**
     * Plain mutable holder with public fields; the no-arg constructor leaves type, projectKey and
     * workloadId null.
     */
    public static class LocalFolderAwareWorkload {

        public LocalFolderAwareWorkload() {
        }

        public LocalFolderAwareWorkload(LocalFolderAwareWorkloadType type, String projectKey, String workloadId) {
            this.type = type;
            this.projectKey = projectKey;
            this.workloadId = workloadId;
        }

        public LocalFolderAwareWorkloadType type;
        public String projectKey;
        public String workloadId;
    }

    public static class Ticket {
        public static final String AI_ASSISTANT_METADATA = "dku.aiAssistant";

        /**
         * Set once when the object is built, in epoch milliseconds; no method here updates it.
         */
        public long creationTime = System.currentTimeMillis();
        public String id;
        public String secret;
        public String description;
        /**
         * Read only through getOriginalUser; getViaAuthCtx works on a deep copy, so this context
         * is never changed by the via trail.
         */
        protected AuthCtx user;
        public boolean refreshableAuthCtx = true;
        public PublicAPIKey key;
        public LocalFolderAwareWorkload localFolderAwareWorkload;
        public Object payload;
        /**
         * Starts empty; ExpirableTicket.addMetadata writes here, and getViaAuthCtx reads the
         * AI_ASSISTANT_METADATA entry.
         */
        public Map<String, String> metadata = new HashMap<>();
        public ComputeResourceUsageContext cruContext;

        /**
         * Becomes true once this ticket has been put into another ticket's obtainedUsingCookies;
         * after that, withTicketObtainedUsingCookies on this ticket throws.
         */
        private boolean isProxied;
        /**
         * Keyed by AuthCtx, so adding a second ticket for an equal key replaces the first.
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

        /**
         * All with* methods change this object in place and return it for chaining; no copy is
         * made.
         */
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

        public Ticket withRefreshableAuthCtx(boolean refreshableAuthCtx) {
            this.refreshableAuthCtx = refreshableAuthCtx;
            return this;
        }

        /**
         * Deep-copies the original user and then appends the via entry. For example, description
         * "export" adds "ticket:export" to the copy only. A null map, or a missing or blank
         * metadata value, leaves the copy's aiAssistantContext untouched.
         */
        public AuthCtx  getViaAuthCtx() {
            AuthCtx authCtx = getOriginalUser().deepCopy();
            authCtx.addVia("ticket:" + getDescription());
            final String aiAssistant = metadata == null ? null : metadata.get(AI_ASSISTANT_METADATA);
            if (StringUtils.isNotBlank(aiAssistant)) {
                authCtx.aiAssistantContext = new AuthCtx.AIAssistantContext(aiAssistant);
            }
            return authCtx;
        }

        /**
         * Only this ticket's own isProxied flag is checked, and the added ticket is then marked.
         * If A adds B, then B can no longer add C, which keeps proxying to a single level.
         */
        public Ticket withTicketObtainedUsingCookies(AuthCtx authCtx, Ticket ticket) throws DKUSecurityException {
            if (isProxied) {
                throw new DKUSecurityException("Cannot chain ticket proxying");
            }

            obtainedUsingCookies.put(authCtx, ticket);
            ticket.isProxied = true;
            return this;
        }
    }

    /**
     * Binds a Ticket to the context opened from its payload and to the AuthCtx derived from it;
     * close must be called to release that context.
     */
    public static class TicketUsage implements AuthCtxUsage {

        private final Ticket ticket;
        private final AutoCloseable ctx;
        private final AuthCtx authCtx;


        /**
         * Opens the payload context and computes the via AuthCtx once, at construction; later
         * changes to the ticket's metadata don't reach this usage.
         */
        protected TicketUsage(Ticket ticket) {
            this.ticket = ticket;
            // A null payload, or one of any other type, leaves ctx null, so close does nothing.
            if (ticket.getPayload() != null && ticket.getPayload() instanceof ContextAwareTicketPayload) {
                this.ctx = ((ContextAwareTicketPayload) ticket.getPayload()).openTicketContext();
            } else {
                this.ctx = null;
            }
            this.authCtx = ticket.getViaAuthCtx();
        }

        /**
         * Shares the same ticket and opened context but swaps in another AuthCtx; closing either
         * instance closes that one shared context.
         */
        public TicketUsage(TicketUsage ticketUsage, AuthCtx authCtx) {
            this.ticket = ticketUsage.ticket;
            this.ctx = ticketUsage.ctx;
            this.authCtx = authCtx;
        }

        @Override
        public void close() throws Exception {
            if (ctx != null) ctx.close();
        }

        /**
         * Logs any failure from close as a warning on the "dip.ticket" logger instead of throwing
         * it.
         */
        public void closeNoException() {
            try {
                close();
            } catch (Exception e) {
                DKULogger.getLogger("dip.ticket").warn("Failed to close ticket usage", e);
            }
        }

        public Ticket getTicket() {
            return ticket;
        }

        @Override
        public AuthCtx getAuthCtx() {
            return this.authCtx;
        }

        /**
         * Returns the Ticket itself, not the ticket's own payload.
         */
        @Override
        public Object getPayload() {
            return ticket;
        }
    }

    /**
     * Inner class tied to the enclosing service instance, so close expires the ticket through that
     * same service.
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
            APITicketService.this.expireTicket(t);
        }

        /**
         * Writes directly into the wrapped ticket's metadata map; this is visible to any later
         * getViaAuthCtx call.
         */
        public void addMetadata(String key, String value) {
            this.t.metadata.put(key, value);
        }
    }

    public ExpirableTicket createExpiringTicket(AuthCtx authCtx, String description, Object payload) {
        return new ExpirableTicket(createTicket(authCtx, description, payload));
    }

    public abstract Ticket createTicket(AuthCtx authCtx, String description, Object payload);

    public abstract Ticket getTicket(String ticketSecret) throws IOException, DKUSecurityException;

    public abstract Ticket getSingleTicket();

    public abstract AuthCtx getTicketAuthCtx(String ticketSecret) throws IOException, DKUSecurityException;

    public abstract TicketUsage getAndUseTicket(String ticketSecret) throws IOException, DKUSecurityException;

    public abstract TicketUsage getAndUseSingleTicket();

    public abstract AuthCtx getTicketUser(String ticketSecret) throws IOException, DKUSecurityException;

    public abstract void expireTicket(Ticket t);

    public abstract void registerFutureUsingTicket(Ticket t, FutureThreadBase<?> f);

    public abstract void deregisterFutureUsingTicket(Ticket t, FutureThreadBase<?> f);

    public abstract void abortFutureUsingTicket(Ticket t);
}

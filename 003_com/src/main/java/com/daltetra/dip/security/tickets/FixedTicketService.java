package com.daltetra.dip.security.tickets;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.Closeable;

/*
 * Ticket service serving a single fixed ticket for a given auth context
 */
public class FixedTicketService extends AbstractAPITicketService implements Closeable {
    /**
     * Single ticket with no id and description "job" unless another is given, so its via entry
     * reads "ticket:job".
     */
    private final Ticket ticket;
    private boolean closed = false;

    public FixedTicketService(final AuthCtx authContext , final String ticketSecret) {
        this(authContext, ticketSecret, "job");
    }

    /**
     * The via entry of the ticket then reads "ticket:" followed by description.
     */
    public FixedTicketService(final AuthCtx authContext, final String ticketSecret, final String description) {
        logger.infoV("Creating service for single API ticket in auth context: %s", authContext.getIdentifier());
        this.ticket = new Ticket().withSecret(ticketSecret).withDescription(description).withUser(authContext);
    }

    /**
     * Ignores its arguments and always returns the fixed ticket.
     */
    public Ticket createTicket(AuthCtx user, String description, Object payload) {
        return ticket;
    }

    /**
     * After close() this throws, while getTicketAuthCtx and getTicketUser return null instead.
     */
    public Ticket getTicket(String secret) {
        if (closed) {
            throw new IllegalArgumentException("Single API ticket has been decommissioned");
        }
        // equals is called on the stored secret, so a null argument just yields null.
        if (ticket.getSecret().equals(secret)) {
            return ticket;
        }
        return null;
    }

    public Ticket getSingleTicket() {
        if (closed) {
            throw new IllegalArgumentException("Single API ticket has been decommissioned");
        }
        return ticket;
    }

    public AuthCtx getTicketAuthCtx(String secret) {
        if (closed) return null;
        if (ticket.getSecret().equals(secret)) return ticket.getViaAuthCtx();
        return null;
    }

    public AuthCtx getTicketUser(String secret) {
        if (closed) return null;
        if (ticket.getSecret().equals(secret)) return ticket.getViaAuthCtx();
        return null;
    }

    /**
     * Expiring has no effect; only close() retires the ticket.
     */
    public void expireTicket(Ticket ticket) {
        // no op
    }
    
    public void close() {
    	closed = true;
    }

    private static DKULogger logger = DKULogger.getLogger("dip.tickets.fixed");
}

package com.daltetra.dip.security.tickets;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

/**
 * Ticket service of a kernel that runs one job or future at a time: it serves the single ticket
 * that the backend handed to the current run, bound to the run's owner, until it is cleared.
 */
public class SingleTicketService extends AbstractAPITicketService {
    private volatile Ticket ticket;

    public void setTicket(AuthCtx owner, String ticketSecret) {
        logger.infoV("Setting single API ticket for: %s", owner.getIdentifier());
        this.ticket = new Ticket().withSecret(ticketSecret).withDescription("job").withUser(owner);
    }

    public void clearTicket() {
        this.ticket = null;
    }

    /**
     * Ignores its arguments: work started by the run uses the run's own ticket.
     */
    @Override
    public Ticket createTicket(AuthCtx user, String description, Object payload) {
        Ticket current = ticket;
        if (current == null) {
            throw new IllegalStateException("No API ticket is set in this kernel");
        }
        return current;
    }

    @Override
    public Ticket getTicket(String secret) {
        Ticket current = ticket;
        if (current != null && current.getSecret().equals(secret)) {
            return current;
        }
        return null;
    }

    @Override
    public Ticket getSingleTicket() {
        return ticket;
    }

    @Override
    public AuthCtx getTicketUser(String secret) {
        Ticket current = getTicket(secret);
        return current == null ? null : current.getViaAuthCtx();
    }

    /**
     * The ticket lives until clearTicket or the next setTicket.
     */
    @Override
    public void expireTicket(Ticket ticket) {
        // no op
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.tickets.single");
}

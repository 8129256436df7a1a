/*
 * Spring-managed service that keeps active tickets in memory, keyed by secret, under this
 * instance's lock. Creating a ticket generates a secret and an id, stores the ticket and returns
 * it. Expiring a ticket removes it, publishes a BackendAPITicketExpiredEvent and then expires
 * every ticket chained to it through cookies.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackendAPITicketService extends AbstractAPITicketService {

    @Autowired private PubSubService pubSubService;

    // Active tickets, keyed by secret
    private Map<String, Ticket> tickets = Maps.newHashMap();

    public synchronized Ticket createTicket(AuthCtx authCtx, String description, Object payload) {
        String secret = SecretKeyGenerator.generate(64);
        // The id is the description, an underscore and a short generated string. For example,
        // "notebook" gives "notebook_" followed by SecretKeyGenerator.generate(12).
        Ticket ticket = new Ticket().withId(description + "_" + SecretKeyGenerator.generate(12)).withSecret(secret).withUser(authCtx).withDescription(description).withPayload(payload);
        logger.infoV("Creating API ticket for %s on behalf of %s id=%s", description, authCtx.getIdentifier(), ticket.getId());
        tickets.put(secret, ticket);
        return ticket;
    }

    /**
     * Always null here, so getAndUseSingleTicket from the parent class returns null for this
     * service.
     */
    public Ticket getSingleTicket() {
        return null;
    }

    public synchronized Ticket getTicket(String secret) {
        return tickets.get(secret);
    }

    public synchronized AuthCtx getTicketUser(String secret) {
        Ticket ticket = tickets.get(secret);
        return ticket == null ? null : ticket.getViaAuthCtx();
    }

    /**
     * Java monitors are reentrant, so the recursive expiry of chained tickets below re-enters this
     * lock without blocking. Expiring an already removed ticket only logs a warning.
     */
    public synchronized void expireTicket(Ticket ticket) {
        Ticket removed = tickets.remove(ticket.getSecret());
        if (removed == null) {
            logger.warn("Ticket not listed anymore. Expiring the same ticket several times?");
        } else {
            String onBehalf;
            // The name shown is, in order of preference, the identifier from the via context, then
            // the key's label, then a placeholder.
            if (removed.getViaAuthCtx() != null) {
                onBehalf = removed.getViaAuthCtx().getIdentifier();
            } else if (removed.getKey() != null) {
                onBehalf = removed.getKey().label;
            } else {
                onBehalf = "????";
            }
            logger.infoV("Destroying API ticket for %s on behalf of %s", removed.getDescription(), onBehalf);
            // The event is published while this service's lock is still held.
            pubSubService.publish(new BackendAPITicketExpiredEvent(removed));

            // cleanup tickets chained to it
            for (Ticket proxied : ticket.getTicketsObtainedUsingCookies().values()) {
                // A chained ticket that was already expired on its own only produces the warning
                // above.
                expireTicket(proxied);
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock while tickets are created
     * or expired.
     */
    public synchronized List<Ticket> getAllActiveTickets() {
        return Lists.newArrayList(tickets.values());
    }

    private static DKULogger logger = DKULogger.getLogger("dip.tickets");
}

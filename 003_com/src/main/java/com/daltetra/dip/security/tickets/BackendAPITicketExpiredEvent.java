package com.daltetra.dip.security.tickets;

import com.daltetra.dip.server.notifications.backend.BackendEvent;

/**
 * Published by BackendAPITicketService when it expires a ticket, so that what was kept for the
 * ticket can be released.
 */
public class BackendAPITicketExpiredEvent extends BackendEvent {

    public static final String NAME = "backend-api-ticket-expired";

    private final APITicketService.Ticket ticket;

    public BackendAPITicketExpiredEvent(APITicketService.Ticket ticket) {
        this.ticket = ticket;
    }

    public APITicketService.Ticket getTicket() {
        return ticket;
    }

    @Override
    public String getName() {
        return NAME;
    }
}

package com.daltetra.dip.security.tickets;

/**
 * A ticket payload that sets up a context (the current run, its logs...) for the calls made with
 * the ticket: the context is opened when the ticket is used and closed when the use ends.
 */
public interface ContextAwareTicketPayload {
    AutoCloseable openTicketContext();
}

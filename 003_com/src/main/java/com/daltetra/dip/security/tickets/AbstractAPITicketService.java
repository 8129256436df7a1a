/*
 * Builds the lookup-and-wrap methods on top of the subclass's getTicket and getSingleTicket,
 * returning null whenever no ticket matches. It also keeps a registry of the futures working under
 * each ticket, keyed by the ticket's secret, so that all of them can be aborted together. The
 * registry is guarded by this instance's monitor: register and deregister are synchronized, and
 * abort only holds the lock while taking a snapshot.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class AbstractAPITicketService extends APITicketService {

	/**
	 * An entry stays in the map even after all its futures are deregistered, leaving an empty list
	 * behind.
	 */
	private Map<String, List<FutureThreadBase<?>>> futuresUsingTicket = Maps.newHashMap();
	
	@Override
	public TicketUsage getAndUseTicket(String secret) throws IOException, DKUSecurityException {
		Ticket ticket = getTicket(secret);
		if (ticket == null) return null;
		return new TicketUsage(ticket);
	}
	
	@Override
	public AuthCtx getTicketAuthCtx(String secret) throws IOException, DKUSecurityException {
		Ticket ticket = getTicket(secret);
		if (ticket == null) return null;
		return ticket.getViaAuthCtx();
	}
	
	@Override
	public TicketUsage getAndUseSingleTicket() {
		Ticket ticket = getSingleTicket();
		if (ticket == null) return null;
		return new TicketUsage(ticket);
	}

	@Override
	public synchronized void registerFutureUsingTicket(Ticket ticket, FutureThreadBase<?> future) {
		List<FutureThreadBase<?>> futures = futuresUsingTicket.get(ticket.getSecret());
		if (futures == null) {
			futures = Lists.newArrayList();
			futuresUsingTicket.put(ticket.getSecret(), futures);
		}
		// Duplicates are detected through equals by indexOf, so one future can appear at most once
		// per ticket.
		if (futures.indexOf(future) >= 0) throw new IllegalArgumentException("The future is already registered as using this API ticket");
		futures.add(future);
	}
	
	@Override
	public synchronized void deregisterFutureUsingTicket(Ticket ticket, FutureThreadBase<?> future) {
		List<FutureThreadBase<?>> futures = futuresUsingTicket.get(ticket.getSecret());
		if (futures == null) throw new IllegalArgumentException("No future declared an usage of this API ticket");
		if (futures.indexOf(future) < 0) throw new IllegalArgumentException("The future is not registered as using this API ticket");
		futures.remove(future);
	}
	
	@Override
	public void abortFutureUsingTicket(Ticket ticket) {
		List<FutureThreadBase<?>> futures;
		// The list is copied under the lock and the futures are aborted after the lock is
		// released, so the loop never walks the live list that register or deregister may change
		// concurrently.
		synchronized (this) {
			if (futuresUsingTicket.containsKey(ticket.getSecret())) {
				futures = Lists.newArrayList(futuresUsingTicket.get(ticket.getSecret()));
			} else {
				futures = null;
			}
		}
		if (futures != null) {
			for (FutureThreadBase<?> future : futures) {
				future.abort();
			}
			// The message is also logged with a count of 0 when the secret has a list that has
			// been emptied by deregistration.
			logger.info("Aborted " + futures.size() + " futures having reported using ticket " + ticket.getId());
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dip.tickets.abstract");
}

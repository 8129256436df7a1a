/*
 * Contract for an executable runnable: run returns its result, and getLogTail may return null when
 * no log is available yet.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.File;

import org.jspecify.annotations.Nullable;

public interface DSSRunnable {

    DSSRunnableResult run(File contextDir, APITicketService.Ticket ticket) throws Exception;

    @Nullable
    SmartLogTail getLogTail();

}

/*
 * Runs each event's handleEvent on a background executor owned by the handler instance and returns
 * a Future at once.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.server.notifications.DSSEvent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base implementation to process events asynchronously
 */
public abstract class AbstractIntegrationEventHandler implements IntegrationEventHandler {
    
    /**
     * Core size 0, at most one thread and an unbounded queue: events for one handler run one at a
     * time in submission order, and the idle thread ends after one minute.
     */
    private ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
    
    @Override
    public Future<String> startHandlingEvent(final DSSEvent event, final InfoMessage.InfoMessages messages) throws Exception {
        return executor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // An exception thrown here reaches the caller only through Future.get, wrapped in
                // an ExecutionException.
                handleEvent(event, messages);
                return "handled";
            }
        });
    }

}

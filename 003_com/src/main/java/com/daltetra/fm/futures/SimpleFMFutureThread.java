package com.daltetra.fm.futures;

import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;

/**
 * A fleet manager future that computes one result. It runs on its own thread, so it reads the
 * database through that thread's EntityManager, closed when the computation ends.
 */
public abstract class SimpleFMFutureThread<T> extends FMFutureThread<T> {

    private final DatabaseAccessService dbService;
    private T result;

    public SimpleFMFutureThread(DatabaseAccessService dbService, FMAuthCtx owner, String jobIdPrefix) {
        super(owner, jobIdPrefix);
        this.dbService = dbService;
    }

    @Override
    public double getDangerosity() {
        return 0;
    }

    @Override
    public T getResult() {
        return result;
    }

    @Override
    public void execute() throws Exception {
        try {
            result = compute();
        } finally {
            dbService.getThreadEM().close();
        }
    }

    protected abstract T compute() throws Exception;
}

/*
 * Base for background jobs that each run one dataset test and return its result through a future.
 * The constructor gets a test handler of the requested class for the dataset from the handler
 * factory. Subclasses implement test() using that handler and their own stored flags, and
 * runFuture submits the job to the given future service.
 */
package com.daltetra.dip.datasets.sql.handler.test;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

@SuppressWarnings("rawtypes")
public abstract class AbstractFutureDatasetHandlerThread<T, E extends DatasetTestHandler> extends SimpleFutureThread<T> {

    protected final Dataset dataset;
    protected E handler;
    protected AuthCtx authCtx;

    public AbstractFutureDatasetHandlerThread(AuthCtx authCtx, Dataset dataset, Class<E> clazz) throws CodedException, IOException, DKUSecurityException {
        super(authCtx);
        this.dataset = dataset;
        this.authCtx = authCtx;
        this.handler = DatasetHandlerFactory.buildTestHandlerAs(authCtx, dataset, clazz);
    }

    public abstract T test() throws Exception;

    public FutureResponse<T> runFuture(FutureService futureService) throws Exception {
        return futureService.runFuture(this, 0L, new TypeToken<FutureResponse<T>>() {
        });
    }

    @Override
    public T compute() throws Exception {
        try {
            return test();
        } finally {
            this.handler.close();
        }
    }
}

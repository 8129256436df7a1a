/*
 * Runs a SQL call that may overflow the stack: first on the calling thread, and after a
 * StackOverflowError again on a new thread created with a 16 MB stack size. The worker stores the
 * outcome in an ExecutionResult, the caller joins it, and getResult turns that outcome into a
 * value or an exception. Because of the retry, the supplied method can run twice.
 */
package com.daltetra.dip.connections.bigquery;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class was written to deal with the stack overflows that can happen when using the Simba JDBC driver;
 */
public class StackHeavyMethodWrapper {

    private static final String QUERY_IS_TOO_COMPLEX_TO_BE_HANDLED_BY_SIMBA = "Query is too complex to be handled by the Simba BigQuery JDBC driver. Please report this problem to Google support.";

    /**
     * 1024 * 16 * 1024 = 16,777,216 bytes, passed as the stackSize argument of the Thread
     * constructor, which the JVM is allowed to ignore.
     */
    private static final int MAX_STACK_SIZE = 1024 * 16 * 1024; // 16 MB

    public interface SQLMethod<T> {
        T execute() throws SQLException;
    }

    /**
     * Execute a method and handles stack overflow properly
     */
    public static <T> T execute(SQLMethod<T> method) throws SQLException {
        try {
            // most of the time, the method will be sufficiently small
            return method.execute();
        } catch (StackOverflowError e) {
            logger.info("The Simba BigQuery driver threw a StackOverflow exception. You might want to increase the max stack size of the JVM.");
            // retry on a dedicated thread with a larger stack
            return executeWithThread(method, MAX_STACK_SIZE);
        }
    }

    private static <T> T executeWithThread(SQLMethod<T> method, int stackSize) throws SQLException {
        MethodRunnerThread<T> thread = new MethodRunnerThread<T>(method, stackSize);
        logger.debug("Starting thread");
        thread.start();
        logger.debug("Waiting for thread termination");
        try {
            // join blocks until run() ends and also makes the fields written by the worker visible
            // when getResult reads them.
            thread.join();
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            throw new SQLException(QUERY_IS_TOO_COMPLEX_TO_BE_HANDLED_BY_SIMBA, interruptedException);
        }
        logger.debug("Getting thread result");
        return thread.getResult();
    }

    private static class MethodRunnerThread<T> extends Thread {
        private SQLMethod<T> method;
        private ExecutionResult<T> executionResult;

        public MethodRunnerThread(SQLMethod<T> method, int stackSize) {
            // A null thread group and null runnable make the thread execute the overridden run();
            // the name is the caller's thread name plus a suffix.
            super(null, null, Thread.currentThread().getName() + "-wrapStackHeavyMethod", stackSize);
            this.method = method;
            executionResult = new ExecutionResult<>();
        }
        @Override
        public void run() {
            try {
                executionResult.result = method.execute();
                executionResult.successful = true;
            } catch (StackOverflowError | Exception e) {
                executionResult.exception = e;
            }
        }

        /**
         * SQLException and RuntimeException are rethrown unchanged; another overflow gives the
         * generic message; any other throwable is wrapped with its message appended, e.g. "...:
         * timeout" when its message is "timeout".
         */
        public T getResult() throws SQLException {
            if(executionResult.successful) {
                return executionResult.result;
            } else if(executionResult.exception == null) {
                throw new SQLException(QUERY_IS_TOO_COMPLEX_TO_BE_HANDLED_BY_SIMBA);
            } else if(executionResult.exception instanceof SQLException) {
                throw (SQLException) executionResult.exception;
            } else if(executionResult.exception instanceof StackOverflowError) {
                throw new SQLException(QUERY_IS_TOO_COMPLEX_TO_BE_HANDLED_BY_SIMBA);
            }else if(executionResult.exception instanceof RuntimeException) {
                throw (RuntimeException) executionResult.exception;
            }
            else {
                String exceptionMessage = executionResult.exception.getMessage();
                String message = QUERY_IS_TOO_COMPLEX_TO_BE_HANDLED_BY_SIMBA
                        + (StringUtils.isNotBlank(exceptionMessage) ? ": " +exceptionMessage : "");
                throw new SQLException(message, executionResult.exception);
            }
        }
    }

    /**
     * Written only by the worker thread and read by the caller after join.
     */
    private static class ExecutionResult<T> {
        public boolean successful;
        public boolean stackOverflow;
        public Throwable exception;
        public T result;
    }

    private static Logger logger = Logger.getLogger("dku.sql.bigquery.wrapper");
}

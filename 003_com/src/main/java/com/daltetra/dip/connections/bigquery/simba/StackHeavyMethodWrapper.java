/*
 * Runs a JDBC call on the current thread. If the call overflows the stack, it is run again on a
 * new thread that asks for a 16 MiB stack, and the caller waits for it. The runner thread stores
 * either the result or the throwable in an ExecutionResult, which is read after join and turned
 * back into a return value or an exception. An AssertionError from the first attempt becomes a
 * SQLException that carries it as the cause.
 */
package com.daltetra.dip.connections.bigquery.simba;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StackHeavyMethodWrapper {
	private static final String QUERY_IS_TOO_COMPLEX_TO_BE_HANDLED_BY_SIMBA = "Query is too complex to be handled by the Simba BigQuery JDBC driver. Please report this problem to Google support.";
	/**
	 * Size in bytes, requested for the retry thread.
	 */
	private static final int MAX_STACK_SIZE = 16_777_216; // 1024 * 1024 * 16
	
	public static interface SQLMethod<T> {
		public T execute() throws SQLException;
	}

	
	public static <T> T execute(final SQLMethod<T> method) throws SQLException {
		try {
			// After an overflow the same method runs a second time, so any side effects of the
			// partial first run happen again.
			return method.execute();
		} catch (StackOverflowError e) {
			logger.info("The Simba BigQuery driver threw a StackOverflow exception. You might want to increase the max stack size of the JVM.");
			return executeWithThread(method, MAX_STACK_SIZE);
		} catch(java.lang.AssertionError e) {
			throw new SQLException("BigQuery JDBC internal driver error. An empty BigQuery table is known to cause this kind of error.", e);
		}
	}

	
	private static <T> T executeWithThread(SQLMethod<T> method, int stackSize) throws SQLException {
		MethodRunnerThread<T> thread = new MethodRunnerThread<>(method, stackSize);
		logger.debug("Starting thread");
		thread.start();
		logger.debug("Waiting for thread termination");
		try {
			thread.join();
		} catch (InterruptedException interruptedException) {
			// Restores the interrupt flag that join cleared, so code further up still sees the
			// interruption.
			Thread.currentThread().interrupt();
			throw new SQLException(QUERY_IS_TOO_COMPLEX_TO_BE_HANDLED_BY_SIMBA, interruptedException);
		}
		logger.debug("Getting thread result");
		// join guarantees the runner thread's writes to the result fields are visible here, even
		// though those fields are not volatile.
		return thread.getResult();
	}
	
	
	private static class ExecutionResult<T> {
		public boolean successful;
		public boolean stackOverflow;
		public Throwable exception;
		public T result;
	}

	
	/**
	 * Runs the method once on its own stack and keeps the outcome for the waiting thread.
	 */
	private static class MethodRunnerThread<T> extends Thread {
	    private SQLMethod<T> method;
	    private ExecutionResult<T> executionResult;

	    public MethodRunnerThread(SQLMethod<T> method, int stackSize) {
	        // A null group puts the thread in the caller's group. A null target makes start invoke
	        // the overridden run. The name extends the caller's thread name so log lines can be
	        // traced back to it.
	        super(null, null, Thread.currentThread().getName()+"-wrapStackHeavyMethod", stackSize);
	        this.method = method;
	        this.executionResult = new ExecutionResult<>();
	    }

	    public void run() {
	    	try {
	        	executionResult.result = method.execute();
	        	executionResult.successful = true;
			} catch (StackOverflowError|Exception e) {
				executionResult.exception = e;
			}
	    }

	    public T getResult() throws SQLException {
	    	if(executionResult.successful) {
	    		return executionResult.result;
	    	}
	    	// Reached when the thread died from an uncaught Error, because successful and
	    	// exception both stay unset.
	    	if(executionResult.exception == null) {
	    		throw new SQLException(QUERY_IS_TOO_COMPLEX_TO_BE_HANDLED_BY_SIMBA);
	    	}
	    	if(executionResult.exception instanceof SQLException) {
	    		throw (SQLException)executionResult.exception;
	    	}
	    	// The larger stack still overflowed, so the query is reported as too complex.
	    	if(executionResult.exception instanceof StackOverflowError) {
	    		throw new SQLException(QUERY_IS_TOO_COMPLEX_TO_BE_HANDLED_BY_SIMBA);
	    	}
	    	if(executionResult.exception instanceof RuntimeException) {
	    		throw (RuntimeException)executionResult.exception;
	    	}
	    	// Any other throwable is wrapped. Its message is appended when it is not blank: a
	    	// message of "boom" gives the constant text followed by ": boom".
	    	String exceptionMessage = executionResult.exception.getMessage();
	    	String message = QUERY_IS_TOO_COMPLEX_TO_BE_HANDLED_BY_SIMBA
					+ (StringUtils.isNotBlank(exceptionMessage) ? ": " + exceptionMessage : "");
	    	throw new SQLException(message, executionResult.exception);
	    }
	}
	
	
	private static Logger logger = Logger.getLogger("dku.sql.bigquery.wrapper");	
}

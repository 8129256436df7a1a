package com.daltetra.hproxy.utils;

public class ExceptionThrower {
	
	/**
	 * Throws the given throwable without having to declare it, even if it is checked.
	 */
	public static void uncheckedThrow(Throwable t) {
	    /**
	     * Quiet the compiler by asserting that t is instanceof or is an unchecked exception type.
	     *
	     * @param <T> any throwable type
	     * @throws T if instanceof t
	     */
	    class Thrower<T extends Throwable> {
	        @SuppressWarnings("unchecked")
	        void silentThrow(Throwable exception) throws T {
	            // The cast is to an erased type variable, so it is never checked at runtime and a
	            // checked exception escapes undeclared. A null argument ends up as a
	            // NullPointerException.
	            throw (T) exception;
	        }
	    }
	
	    // Raise exception!
	    new Thrower<RuntimeException>().silentThrow(t);
	}
}

/*
 * Functional interfaces like Consumer, Function and Supplier whose single method may throw a
 * checked exception, plus a consumer that does nothing.
 */
package com.daltetra.gh.core.utils;

public class FunctionUtils {

    @FunctionalInterface
    public interface ConsumerCanThrowsException<T, E extends Exception>{
        void accept(T t) throws E;
    }

    @FunctionalInterface
    public interface FunctionCanThrowsException<T, R, E extends Exception>{
        R apply(T t) throws E;
    }


    @FunctionalInterface
    public interface SupplierWithIoException<T> {
        T get() throws java.io.IOException;
    }

    /**
     * Fits as a method reference wherever a consumer is required but nothing should happen.
     */
    public static <T> void noopConsumer(T t) {
        // do nothing
    }

}

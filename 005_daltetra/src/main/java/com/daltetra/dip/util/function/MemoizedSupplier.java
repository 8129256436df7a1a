package com.daltetra.dip.util.function;

import java.util.function.Supplier;

/**
 * An extension of a {@link Supplier} with a single abstract method {@link #getOnce()} that only gets called once by {@link #get()}
 * once it has returned successfully. Not thread-safe.
 */
public abstract class MemoizedSupplier<T> implements Supplier<T> {

    private T value;
    private boolean set = false;

    /**
     * Completion is tracked by `set`, not by `value`, so a null result is cached too. Do not
     * reorder these two lines, or a throwing getOnce() would be marked as done.
     */
    public final T get() {
        if (!set) {
            value = getOnce();
            // In case of exception the "set" variable will remain false and getOnce() will be called again
            set = true;
        }
        return value;
    }

    protected abstract T getOnce();

    public static <T> Supplier<T> memoize(Supplier<T> supplier) {
        // Returns an already memoizing supplier unchanged, so a supplier is never wrapped twice.
        if (supplier instanceof MemoizedSupplier) {
            return supplier;
        } else {
            return new MemoizedSupplier<T>() {
                @Override
                protected T getOnce() {
                    return supplier.get();
                }
            };
        }
    }

}

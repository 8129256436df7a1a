package com.daltetra.scoring;

/**
 * The result of a computation that may fail: either a value, or an error message.
 */
public class Try<T> {
    private final T value;
    private final String message;
    private final boolean success;

    private Try(T value, String message, boolean success) {
        this.value = value;
        this.message = message;
        this.success = success;
    }

    public static <T> Try<T> success(T value) {
        return new Try<>(value, null, true);
    }

    public static <T> Try<T> failure(String message) {
        return new Try<>(null, message, false);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isError() {
        return !success;
    }

    /** The value; a failure throws IllegalStateException with its message. */
    public T get() {
        if (!success) {
            throw new IllegalStateException(message);
        }
        return value;
    }

    /** The error message, null for a success. */
    public String getMessage() {
        return message;
    }
}

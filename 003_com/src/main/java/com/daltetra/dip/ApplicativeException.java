package com.daltetra.dip;

/**
 * An error of the application's own rules (bad input, missing configuration...), shown to the
 * user with a title and a message rather than as an internal failure.
 */
public class ApplicativeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String title;
    /** Optional error code, reported to the client as is */
    public String code;
    /** Optional extra data, reported to the client as is */
    public Object payload;

    public ApplicativeException(String title, String message) {
        super(message);
        this.title = title;
    }

    public ApplicativeException(String code, String title, String message, Object payload) {
        this(title, message);
        this.code = code;
        this.payload = payload;
    }

    public String getTitle() {
        return title;
    }
}

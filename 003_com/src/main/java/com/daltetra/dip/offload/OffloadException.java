/*
 * Checked exception for model offload failures. Each instance carries a Code that classifies the
 * failure and, optionally, the model version involved. Each named factory fixes the code, and some
 * also fix a default message. Those factories require a non-null model id, while failure accepts
 * any code and an optional id.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

public class OffloadException extends Exception {

    private static final long serialVersionUID = 1L;

    public final Code code;
    /**
     * Present for every named factory. Only failure can produce an empty value.
     */
    public final Optional<FullModelId> fmi;

    private OffloadException(final Code code, final FullModelId fmi, final String message, final Throwable cause) {
        // Wraps the id in Optional.of after a null check, so a null fmi throws
        // NullPointerException instead of producing an empty Optional.
        this(code, Optional.of(Objects.requireNonNull(fmi)), message, cause);
    }

    private OffloadException(final Code code, final Optional<FullModelId> fmi, final String message, final Throwable cause) {
        super(message, cause);
        this.code = code;
        this.fmi = fmi;
    }

    /**
     * Uses a fixed generic message; the overload below lets the caller supply one.
     */
    public static OffloadException invalidConfiguration(final FullModelId fmi, final Throwable cause) {
        return new OffloadException(Code.INVALID_CONFIGURATION, fmi, "Invalid model remote storage configuration", cause);
    }

    public static OffloadException invalidConfiguration(final FullModelId fmi, final String message, final Throwable cause) {
        return new OffloadException(Code.INVALID_CONFIGURATION, fmi, message, cause);
    }

    public static OffloadException invalidLocalReference(final FullModelId fmi, final String message, final Throwable cause) {
        return new OffloadException(Code.INVALID_LOCAL_REFERENCE, fmi, message, cause);
    }

    public static OffloadException unsafeLocalFile(final FullModelId fmi, final String message, final Throwable cause) {
        return new OffloadException(Code.UNSAFE_LOCAL_FILE, fmi, message, cause);
    }

    public static OffloadException localFileMutated(final FullModelId fmi, final String message, final Throwable cause) {
        return new OffloadException(Code.LOCAL_FILE_MUTATED, fmi, message, cause);
    }

    /**
     * Accepts only an IOException as the cause, unlike the other factories, which take any
     * Throwable.
     */
    public static OffloadException ioFailure(final FullModelId fmi, final IOException cause) {
        return new OffloadException(Code.IO_FAILURE, fmi, "Model remote storage I/O failure", cause);
    }

    public static OffloadException unexpectedFailure(final FullModelId fmi, final Throwable cause) {
        return new OffloadException(Code.UNEXPECTED_FAILURE, fmi, "Unexpected model remote storage failure", cause);
    }

    /**
     * Generic factory for callers that choose the code themselves. Code, fmi and message must be
     * non-null, and fmi may be Optional.empty(). Cause may be null.
     */
    public static OffloadException failure(
        final Code code,
        final Optional<FullModelId> fmi,
        final String message,
        final Throwable cause
    ) {
        return new OffloadException(
            Objects.requireNonNull(code),
            Objects.requireNonNull(fmi),
            Objects.requireNonNull(message),
            cause
        );
    }

    public static OffloadException remoteVerificationFailed(
        final FullModelId fmi,
        final String message,
        final Throwable cause
    ) {
        return new OffloadException(Code.REMOTE_VERIFICATION_FAILED, fmi, message, cause);
    }

    public static OffloadException invalidRemoteManifest(final FullModelId fmi, final String message, final Throwable cause) {
        return new OffloadException(Code.INVALID_REMOTE_MANIFEST, fmi, message, cause);
    }

    /**
     * Failure categories that callers can switch on without parsing the message.
     */
    public enum Code {
        INVALID_CONFIGURATION,
        INVALID_LOCAL_REFERENCE,
        UNSAFE_LOCAL_FILE,
        LOCAL_FILE_MUTATED,
        IO_FAILURE,
        UNEXPECTED_FAILURE,
        REMOTE_VERIFICATION_FAILED,
        INVALID_REMOTE_MANIFEST
    }
}

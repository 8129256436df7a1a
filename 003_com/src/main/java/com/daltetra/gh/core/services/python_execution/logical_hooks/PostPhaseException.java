/*
 * Signals that an action itself succeeded but the processing after it failed, always under the
 * single post-phase code. A factory method builds the standard message for failed dependent post
 * hooks. The nested enum supplies the code name, title and fixability category through the message
 * code interface.
 */
package com.daltetra.gh.core.services.python_execution.logical_hooks;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.InfoMessage;

public class PostPhaseException extends CodedRuntimeException {

    private static final long serialVersionUID = 9143121914549906171L;

    public PostPhaseException(String message) {
        super(PostPhaseCodes.ERR_POST_PHASE_FAILED, message);
    }

    /**
     * The cause is attached as a suppressed exception, and only when it is non-null, rather than
     * being passed to the parent constructor.
     */
    public PostPhaseException(String message, Throwable cause) {
        this(message);
        if (cause != null) {
            addSuppressed(cause);
        }
    }

    public static PostPhaseException dependentPostHooksFailed(String artifactId, Throwable cause) {
        return new PostPhaseException(
                "The action on artifact `" + artifactId + "` has been successfully executed, " +
                        "but there was a problem while running dependent post hooks.", cause);
    }

    /**
     * Exposes the payload field inherited from the parent exception.
     */
    public Object getPayload() {
        return payload;
    }

    public enum PostPhaseCodes implements InfoMessage.MessageCode {
        ERR_POST_PHASE_FAILED("The action was completed, but post-phase processing failed",
                InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        PostPhaseCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        @Override
        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }
}

package com.daltetra.dip.server.cobuild.models.activity;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Payload carrying a one-line description and optional longer details.
 */
public final class DescriptionPayload extends WithDescriptionPayload {
    public static final String TYPE = "description";

    /**
     * Optional longer-form body, stored separately from the description.
     */
    private @Nullable String details;

    /**
     * Leaves the description and details null, so isValid returns false until a description is
     * set.
     */
    public DescriptionPayload() {}

    public DescriptionPayload(String description) {
        this(description, null);
    }

    public DescriptionPayload(String description, @Nullable String details) {
        super(description);
        this.details = details;
    }

    public @Nullable String getDetails() {
        return details;
    }

    /**
     * Valid when the description is not blank.
     */
    @Override
    public boolean isValid() {
        return StringUtils.isNotBlank(getDescription());
    }
}

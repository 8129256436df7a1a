package com.daltetra.dip.mira.infras;

import com.daltetra.j2ts.annotations.UIModel;

/** Describes how the application can enforce an agent's activation state on a platform. */
@UIModel
public enum PlatformActivationSupport {
    /** The platform API does not expose activation state enforcement. */
    NONE,
    /** Inactive agents can be removed from the platform to enforce deactivation. */
    DELETE,
    /** Agents can be explicitly disabled/enabled via platform-native operations. */
    DISABLE_AND_ENABLE
}

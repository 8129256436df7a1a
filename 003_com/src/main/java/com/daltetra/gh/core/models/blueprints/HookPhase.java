package com.daltetra.gh.core.models.blueprints;

/**
 * The artifact operations a logical hook runs on.
 */
public enum HookPhase {
    CREATE,
    UPDATE,
    DELETE
}

package com.daltetra.dip.coremodel;

/**
 * Thrown when a save conflicts with another version of the object, identified by its version tags.
 */
public class SaveConflictException extends Exception {
    private static final long serialVersionUID = 1L;
    private final VersionTag newTag;
    private final VersionTag oldTag;

    /**
     * The old tag comes first, the opposite of the field order. The message prints both tags.
     */
    public SaveConflictException(VersionTag oldTag, VersionTag newTag) {
        super("Save conflict; prev=" + oldTag + " new=" + newTag);
        this.oldTag = oldTag;
        this.newTag = newTag;
    }
}

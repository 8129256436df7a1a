package com.daltetra.dip.datalayer;

import com.daltetra.dip.coremodel.InfoMessage;

import javax.annotation.Nullable;

/**
 * A processor whose results may be affected by column deletions or renames performed before it.
 */
public interface ColumnDeletionSensitiveProcessor {
    /**
     * Shared warning text that implementations may return from getDeletedColumnsWarningMessage.
     */
    String DEFAULT_MESSAGE = "This processor may produce unexpected results when used after a delete or rename processor on the DSS engine. It is recommended to split the steps into two separate recipes.";
    
    /**
     * Returns a warning message when column deletions may affect this processor, or null.
     */
    @Nullable
    InfoMessage getDeletedColumnsWarningMessage();
}

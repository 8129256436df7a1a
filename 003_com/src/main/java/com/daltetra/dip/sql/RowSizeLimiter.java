package com.daltetra.dip.sql;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;

/**
 * Shares a table's row byte budget among string columns that have no explicit length, and mutates
 * those columns in place.
 */
public class RowSizeLimiter {
    public static final int MAX_IMPLICIT_VARCHAR_LENGTH = 500;
    private static DKULogger logger = DKULogger.getLogger("dku.sql");
    private final String databaseName;
    private final DatasetCodes code;
    /** Maximum row size in bytes */
    private final int maxRowSize;
    /** Size in bytes of one character */
    private final int characterSize;
    /** Keep 2K as safe size if room is possible */
    private final boolean keepRoom;

    /**
     * Creates a new RowSizeLimiter
     * @param maxRowSize Maximum row size in bytes
     * @param characterSize Size in bytes of one character
     * @param leaveRoomForExpansion Try to keep a vertical margin so that expansion of strings by materializations doesn't make things unstable
     */
    public RowSizeLimiter(String databaseName, DatasetCodes code, int maxRowSize, int characterSize, boolean leaveRoomForExpansion) {
        this.databaseName = databaseName;
        this.code = code;
        this.maxRowSize = maxRowSize;
        this.characterSize = characterSize;
        this.keepRoom = leaveRoomForExpansion;
    }

    public void setDefaultLengthForSchemaColumn(Schema dbSchema, List<SchemaColumn> indexColumns, InfoMessage.InfoMessages messages) {
        setDefaultLengthForSchemaColumn(dbSchema, indexColumns, messages, null);
    }

    private boolean canResize(SchemaColumn col, Integer defaultMaxVarLength) {
        // A column whose length equals the default is treated as unsized and may be recomputed.
        boolean isMaxSize = defaultMaxVarLength != null && col.maxLength == defaultMaxVarLength;
        boolean noSize = col.maxLength == -1; // -1 denotes no length
        boolean isUnlimited = col.maxLength == -2; // -2 denotes an explicitly unlimited length
        // Columns marked -2 are never resized.
        return (noSize || isMaxSize) && !isUnlimited;
    }

    public void setDefaultLengthForSchemaColumn(Schema dbSchema, List<SchemaColumn> indexColumns, InfoMessage.InfoMessages messages, Integer defaultMaxVarLength) {
        int explicitlyRequestedSize = 0;
        int nfields = 0;
        int sizeForRequestedStrings = 0;
        for (SchemaColumn col : dbSchema.getColumns()) {
            if (col.getType().equals(Type.STRING)) {
                if (!canResize(col, defaultMaxVarLength)) {
                    // Unlimited (-2) columns add nothing to the byte count.
                    if (col.maxLength != -2) {
                        sizeForRequestedStrings += col.maxLength * characterSize;
                        // Make safe size shrink as fields explicitely asked for a given length
                        explicitlyRequestedSize += col.maxLength * characterSize;
                    }
                } else {
                    ++nfields;
                }
            } else {
                // Every non-string column is counted as 8 bytes.
                explicitlyRequestedSize += 8;
            }
        }

        // Bytes left converted to characters. For example, 65000 max, 4 bytes per character and
        // two ints (16 bytes) gives (65000 - 16) / 4 = 16246.
        int remainingSize = (maxRowSize - explicitlyRequestedSize) / characterSize;
        if (remainingSize < 0 || remainingSize < nfields) {
            messages.withWarningV(code, "Max row size in %s is %d KB but the cumulative size of strings for dataset is %d. Table creation may fail. You may need to modify fields lengths in the dataset settings > Schema",
                    databaseName, maxRowSize / 1000, sizeForRequestedStrings);
            // When the budget is exhausted, each unsized field gets 500 characters, ignoring the
            // limit.
            remainingSize = nfields * 500; // Fall back to 500 characters per field
        }

        if (keepRoom) {
            int remainingSizeBefore = remainingSize;
            // A 2000-byte margin is taken off only when more than 2000 remain within the row budget.
            if (remainingSize > 2000 && remainingSize <= (maxRowSize - explicitlyRequestedSize) / characterSize)  {
                remainingSize = (maxRowSize - 2000 - explicitlyRequestedSize) / characterSize;
            }
            logger.infoV("%s explicit=%d remain=%d remainsafe=%d fields=%d", databaseName, explicitlyRequestedSize, remainingSizeBefore, remainingSize, nfields);
        }
        // With no resizable string column, nothing is changed.
        if (nfields > 0) {
            // Capped at 500 characters. For example, 16246 / 3 = 5415 becomes 500.
            int sizePerField = remainingSize / nfields;
            if (sizePerField > MAX_IMPLICIT_VARCHAR_LENGTH) {
                sizePerField = MAX_IMPLICIT_VARCHAR_LENGTH;
            }

            for (SchemaColumn col : dbSchema.getColumns()) {
                if (col.getType().equals(Type.STRING)) {
                    if (canResize(col, defaultMaxVarLength)) {
                        col.maxLength = computeMaxColumnLength(col.getName(), indexColumns, sizePerField, defaultMaxVarLength);
                    }
                }
            }
        }
    }

    protected int computeMaxColumnLength(String name, List<SchemaColumn> indexColumns, int sizePerField, Integer defaultMaxVarLength) {
        // A default length, when given, caps the computed size.
        return  defaultMaxVarLength != null ? Math.min(defaultMaxVarLength, sizePerField) : sizePerField;
    }
    
}

/*
 * Checks string cell values against their column's storage type and applies a chosen mismatch
 * behaviour: keep, null out, warn, or fail. verify returns early when no behaviour is set or the
 * behaviour is IGNORE_SILENT, and turns blank values into null. Otherwise it dispatches on the
 * column type to a checker that returns null when the value fits, or else the matching
 * WarningType. The output flag selects OUTPUT_ or INPUT_ warning kinds. Date checkers use
 * per-instance type objects, while the boolean type object is static and also serves normalize.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.classpathfix.DKUInts;
import com.daltetra.dip.classpathfix.DKULongs;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.RecordContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dip.warnings.WarningsContext.WarningType;

import org.apache.commons.lang.StringUtils;

/**
 * Helps with verifying that values match the storage type
 * Distinct from "semantic" verifiers 
 */
public class StorageTypeVerifier {
    
    /**
     * valueNames and labels return arrays in declaration order, index-aligned with the constants,
     * so a new constant needs an entry in each array and a translation key.
     */
    public enum DataTypeMismatchBehavior {
        IGNORE_SILENT,
        DISCARD_SILENT,
        IGNORE_WARNING,
        DISCARD_WARNING,
        ERROR;
        
        public static String[] valueNames() {
            return new String[] { "IGNORE_SILENT", "DISCARD_SILENT", "IGNORE_WARNING", "DISCARD_WARNING", "ERROR" };
        }
        
        public static String[] labels() {
            return new String[] { 
                    "Ignore (leave bad data)", 
                    "Discard bad data", 
                    "Ignore and emit warning", 
                    "Discard and emit warning", 
                    "Fail" };
        }   
        /**
         * A null translation service falls back to the built-in English labels, and each key
         * carries its English text as a default.
         */
        public static String[] labels(TranslationService translationService,String lang) {
            if (translationService == null) {
                return labels();
            }
            return new String[] {
                    translationService.translateNoContext(lang,"STORAGE_TYPE_VERIFIER.LABELS.IGNORE_SILENT","Ignore (leave bad data)"), 
                    translationService.translateNoContext(lang,"STORAGE_TYPE_VERIFIER.LABELS.DISCARD_SILENT","Discard bad data"), 
                    translationService.translateNoContext(lang,"STORAGE_TYPE_VERIFIER.LABELS.IGNORE_WARNING","Ignore and emit warning"), 
                    translationService.translateNoContext(lang,"STORAGE_TYPE_VERIFIER.LABELS.DISCARD_WARNING","Discard and emit warning"), 
                    translationService.translateNoContext(lang,"STORAGE_TYPE_VERIFIER.LABELS.ERROR","Fail") };
        }   
    }
    
    /**
     * These three type objects belong to the instance, which is why the date checkers are instance
     * methods.
     */
    private Date dateMeaning = new Date();
    private DateOnly dateOnlyMeaning = new DateOnly();
    private DatetimeNoTz datetimeNoTzMeaning = new DatetimeNoTz();
    /**
     * Shared by all instances and used from the static isOKBoolean and normalize methods.
     */
    private static com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
    
    private WarningType isOKTimestamp(String value, boolean output) {
        if (dateMeaning.validates(value)) {
            return null;
        } else {
            return output ? WarningType.OUTPUT_DATA_BAD_DATE : WarningType.INPUT_DATA_BAD_DATE;
        }
    }
    
    private WarningType isOKDateOnly(String value, boolean output) {
        if (dateOnlyMeaning.validates(value)) {
            return null;
        } else {
            return output ? WarningType.OUTPUT_DATA_BAD_DATE : WarningType.INPUT_DATA_BAD_DATE;
        }
    }
    
    private WarningType isOKDatetimeNoTz(String value, boolean output) {
        if (datetimeNoTzMeaning.validates(value)) {
            return null;
        } else {
            return output ? WarningType.OUTPUT_DATA_BAD_DATE : WarningType.INPUT_DATA_BAD_DATE;
        }
    }

    /**
     * TINYINT and SMALLINT parse as int, then range-check. For example, "200" parses but exceeds
     * 127, giving INT_OOR, while "abc" gives BAD_INT. INT and BIGINT only require a successful
     * parse. verify calls this only for the four integer types; any other type throws an Error.
     */
    private static WarningType isOKInt(String value, Type type, boolean output) {
        switch (type) {
        case TINYINT:
            Integer i1 = DKUInts.tryParse(value);
            if (i1 == null) {
                return output ? WarningType.OUTPUT_DATA_BAD_INT : WarningType.INPUT_DATA_BAD_INT;
            } else if (i1 <= 127 && i1 >= -128) {
                return null;
            } else {
                return output ? WarningType.OUTPUT_DATA_INT_OOR : WarningType.INPUT_DATA_INT_OOR;
            }
                
        case SMALLINT:
            Integer i2 = DKUInts.tryParse(value);
            if (i2 == null) {
                return output ? WarningType.OUTPUT_DATA_BAD_INT : WarningType.INPUT_DATA_BAD_INT;
            } else if (i2 <= 32767 && i2 >= -32768) {
                return null;
            } else {
                return output ? WarningType.OUTPUT_DATA_INT_OOR : WarningType.INPUT_DATA_INT_OOR;
            }
        case INT:
            Integer i3 = DKUInts.tryParse(value);
            if (i3 == null) {
                return output ? WarningType.OUTPUT_DATA_BAD_INT : WarningType.INPUT_DATA_BAD_INT;
            }
            return null;

        case BIGINT:
            Long i4 = DKULongs.tryParse(value);
            if (i4 == null) {
                return output ? WarningType.OUTPUT_DATA_BAD_INT : WarningType.INPUT_DATA_BAD_INT;
            }
            return null;
        default:
            throw new Error("unreachable");
        }
    }

    /**
     * FLOAT and DOUBLE columns share this check; a value is accepted only if DKUDoubles reports it
     * as a well-formatted double.
     */
    private static WarningType isOKDouble(String value, boolean output) {
        if (!DKUDoubles.isWellFormattedDouble(value)) {
            return output ? WarningType.OUTPUT_DATA_BAD_FLOAT : WarningType.INPUT_DATA_BAD_FLOAT;
        }
        return null;
    }

    private static WarningType isOKBoolean(String value, boolean output) {
        if (booleanMeaning.validates(value)) {
            return null;
        } else {
            return output ? WarningType.OUTPUT_DATA_BAD_BOOLEAN : WarningType.INPUT_DATA_BAD_BOOLEAN;
        }
    }

    /**
     * The file and line prefix appears only when the record context has a file. For example,
     * "file=a.csv line=3 column=age type=INT val=x".
     */
    public static String buildWarningMessage(String value, SchemaColumn column, WarningsContext wc, RecordContext rc) {
        String ctx = "";
        if (rc != null && rc.getFileNoNull() != null) {
            ctx += "file=" + rc.getFileNoNull() + " line=" + rc.getLineNoNull() + " ";
        }
        ctx += "column=" + column.getName() + " type=" + column.getType() + " val=" + value;
        return ctx;
    }
    
    /**
     * Null and empty values pass through unchanged. Boolean values are rewritten as the string
     * form of the parsed boolean, and every other type is returned as given.
     */
    public static String normalize(String value, SchemaColumn column) {
        if (value == null || value.length() == 0) {
            return value;
        } else {
            if (column.getType() == Type.BOOLEAN) {
                return "" + booleanMeaning.parse(value);
            } else if (column.getType().isTemporal()) {
                return value;
            } else {
                return value;
            }
        }
    }
    
    public String verify(String value, SchemaColumn column, DataTypeMismatchBehavior behav, WarningsContext wc, RecordContext rc) {
        return verify(value, column, behav, wc, rc, false);
    }
    
    public String verify(String value, SchemaColumn column, DataTypeMismatchBehavior behav, WarningsContext wc, RecordContext rc, boolean output) {
        // With no behaviour configured, no check is made and the value is returned unchanged.
        if (behav == null) {
            return value;
        }

        if (behav == DataTypeMismatchBehavior.IGNORE_SILENT) { // not improving data quality: ignore and go away
            return value;
        }

        // For every non-silent behaviour, blank values, including whitespace-only ones, become
        // null for every column type before any type check.
        if (StringUtils.isBlank(value)) {
            return null;
        }

        WarningType wt = null;
        switch (column.getType()) {
        case TINYINT:
        case SMALLINT:
        case INT:
        case BIGINT:
            wt = isOKInt(value, column.getType(), output);
            break;
        case FLOAT:
        case DOUBLE:
            wt = isOKDouble(value, output);
            break;
        case DATE:
            wt = isOKTimestamp(value, output);
            break;
        case DATETIMENOTZ:
            wt = isOKDatetimeNoTz(value, output);
            break;
        case DATEONLY:
            wt = isOKDateOnly(value, output);
            break;
        case BOOLEAN:
            wt = isOKBoolean(value, output);
            break;
        // Types without a checker, such as strings, always pass.
        default:
            break;
        }
        
        if (wt == null) {
            return value;
        } else {
            String ctx = buildWarningMessage(value, column, wc, rc);
            // On a mismatch, the behaviour decides whether the value is dropped (null) or kept,
            // whether a warning carrying the built context is added to wc, or whether an exception
            // is thrown.
            switch (behav) {
            
            case DISCARD_SILENT:
                return null;
                
            case DISCARD_WARNING:
                wc.addWarning(wt, ctx, logger);
                return null;
                
            case IGNORE_WARNING:
                wc.addWarning(wt, ctx, logger);
                return value;
                
            case ERROR:
                throw ErrorContext.iae("Data verify error: warning=" + wt + " " + ctx);
                
            // IGNORE_SILENT already returned the value near the top of verify, so this branch
            // cannot be reached.
            case IGNORE_SILENT:
                throw new Error("unreachable");
                
            default:
                throw new Error("unreachable");
            }
        }        
    }
    /**
     * Static initialisation assigns this logger when the class loads, so it is set before verify
     * uses it even though it is declared last.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.datasets.storage.types");
}

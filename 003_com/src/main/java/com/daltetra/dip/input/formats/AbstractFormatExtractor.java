package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.warnings.RecordContext;
import com.daltetra.dip.warnings.WarningsContext;

/**
 * Holds the settings every extractor is given before it runs: the row limit (null for none), the
 * schema to read into (null to take the file's own) and whether extra columns are kept, the
 * progress listener (may be null), the warnings context, and the position of the record being read
 * for error messages.
 */
public abstract class AbstractFormatExtractor implements FormatExtractor {
    protected ExtractionLimit limit;
    protected Schema schema;
    protected boolean allowExtraColumns;
    protected InputSplitProgressListener listener;
    protected WarningsContext warnContext = new WarningsContext();
    protected RecordContext rc = new RecordContext();

    @Override
    public void setLimit(ExtractionLimit limit) {
        this.limit = limit;
    }

    @Override
    public void setSchema(Schema schema, boolean allowExtraColumns) {
        this.schema = schema;
        this.allowExtraColumns = allowExtraColumns;
    }

    public Schema getSchema() {
        return schema;
    }

    @Override
    public void setProgressListener(InputSplitProgressListener progressListener) {
        this.listener = progressListener;
    }

    @Override
    public void setWarningsContext(WarningsContext warnContext) {
        // A null argument keeps the current context
        if (warnContext != null) {
            this.warnContext = warnContext;
        }
    }
}

package com.daltetra.dip.formats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;

/**
 * A format extractor that can also read its records one line of text at a time, when the text
 * comes from elsewhere than a file.
 */
public interface TextCompatibleFormatExtractor {
    /**
     * Called once, before the first extractRow.
     */
    void initPerLineExtraction(ColumnFactory cf, RowFactory rf);

    Row extractRow(ColumnFactory cf, RowFactory rf, String data);
}

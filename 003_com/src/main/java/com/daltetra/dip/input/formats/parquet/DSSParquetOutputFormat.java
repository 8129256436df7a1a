/*
 * Supplies a Parquet output format for ReusableParquetRow records, handing ParquetOutputFormat a
 * write support built from the schema, column factory, warnings context, casing flag and flavor.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig.Flavor;
import com.daltetra.dip.warnings.WarningsContext;

import org.apache.parquet.hadoop.ParquetOutputFormat;

public class DSSParquetOutputFormat extends ParquetOutputFormat<ReusableParquetRow> {

    public DSSParquetOutputFormat(Schema schema, ColumnFactory cf, WarningsContext warningsContext, boolean lowerCaseIdentifiers, Flavor flavor) {
        super(initRowConverter(schema, cf, warningsContext, lowerCaseIdentifiers, flavor));
    }

    /**
     * Static so it can run inside the super() call; it sets the factory and schema before Parquet
     * calls the support's init.
     */
    private static DSSRowWriteSupport initRowConverter(Schema schema, ColumnFactory cf, WarningsContext warningsContext, boolean lowerCaseIdentifiers, Flavor flavor) {
        DSSRowWriteSupport rowConverter = new DSSRowWriteSupport(warningsContext, lowerCaseIdentifiers, flavor);
        rowConverter.setColumnFactory(cf);
        rowConverter.setSchema(schema);
        return rowConverter;
    }
}

/*
 * Plugin entry point that fills FormatFactory with the built-in format types when load is called.
 * Each registration also records the type's params class with SerializedDatasetAdapter. The
 * registration order becomes the order getAllMeta returns. Two groups depend on optional libraries
 * and are skipped when those are absent, so their types then stay unknown to FormatFactory.
 */
package com.daltetra.dip.formats;

import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.PluginEntryPoint;
import com.daltetra.dip.formats.avro.AvroFormatMeta;
import com.daltetra.dip.formats.delta.DeltaFormat;
import com.daltetra.dip.formats.excel.ExcelFormatExtractor;
import com.daltetra.dip.formats.geo.GeoJSONFormatExtractor;
import com.daltetra.dip.formats.geo.ShapefileFormatExtractor;
import com.daltetra.dip.formats.html.HtmlFormat;
import com.daltetra.dip.formats.yxdb.AlteryxDBFormatExtractor;
import com.daltetra.dip.input.formats.DaltetraHiveXMLUDFFormat;
import com.daltetra.dip.input.formats.FixedWidthFormatExtractor;
import com.daltetra.dip.input.formats.JSONFormatExtractor;
import com.daltetra.dip.input.formats.LineFormatExtractor;
import com.daltetra.dip.input.formats.MySQLDumpFormatExtractor;
import com.daltetra.dip.input.formats.RawRegexpFormatExtractor;
import com.daltetra.dip.input.formats.RegexpBasedFormats;
import com.daltetra.dip.input.formats.SASFormatExtractor;
import com.daltetra.dip.input.formats.SmartRegexpFormatExtractor;
import com.daltetra.dip.input.formats.XmlFormatExtractor;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatMeta;
import com.daltetra.dip.input.formats.hive.rcfile.RCFileFormatMeta;
import com.daltetra.dip.input.formats.hive.sequencefile.SequenceFileFormatMeta;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;

public class BuiltinFormats extends PluginEntryPoint {

    @Override
    public void load() {
        // registerFormatType replaces an existing entry, so calling load a second time
        // re-registers each meta without creating duplicates and keeps each type's first position.
        FormatFactory.registerFormatType(CSVFormatExtractor.META);
        FormatFactory.registerFormatType(FixedWidthFormatExtractor.META);
        // Excel registration depends on Apache POI being available. FormatFactory.getMeta has a
        // matching coded error for the type excel when POI is missing.
        if (BuiltinsLoader.apachePoiAvailable()) {
            FormatFactory.registerFormatType(ExcelFormatExtractor.META);
        }
        FormatFactory.registerFormatType(AlteryxDBFormatExtractor.META);
        FormatFactory.registerFormatType(SmartRegexpFormatExtractor.META);
        FormatFactory.registerFormatType(RawRegexpFormatExtractor.META);
        FormatFactory.registerFormatType(RegexpBasedFormats.APACHE_COMBINED_META);
        FormatFactory.registerFormatType(RegexpBasedFormats.APACHE_IN_SYSLOG_COMBINED_META);
        FormatFactory.registerFormatType(RegexpBasedFormats.SYSLOG_META);
        FormatFactory.registerFormatType(MySQLDumpFormatExtractor.META);
        FormatFactory.registerFormatType(JSONFormatExtractor.META);
        FormatFactory.registerFormatType(XmlFormatExtractor.META);
        FormatFactory.registerFormatType(DaltetraHiveXMLUDFFormat.META);
        FormatFactory.registerFormatType(LineFormatExtractor.META);
        FormatFactory.registerFormatType(SASFormatExtractor.META);
        FormatFactory.registerFormatType(AvroFormatMeta.META);
        FormatFactory.registerFormatType(ParquetFormatMeta.META);
        FormatFactory.registerFormatType(SequenceFileFormatMeta.META);
        FormatFactory.registerFormatType(RCFileFormatMeta.META);
        FormatFactory.registerFormatType(ORCFileFormatMeta.META);
        FormatFactory.registerFormatType(DeltaFormat.META);
        FormatFactory.registerFormatType(HtmlFormat.META);

        // Geo
        if (BuiltinsLoader.geoToolsAvailable()) {
            // Shapefile and GeoJSON are registered only when GeoTools is available. getMeta has no
            // special case for them, so without it, lookups of their types end in the generic
            // unknown-type Error.
            FormatFactory.registerFormatType(ShapefileFormatExtractor.META);
            FormatFactory.registerFormatType(GeoJSONFormatExtractor.META);
        }
    }

}

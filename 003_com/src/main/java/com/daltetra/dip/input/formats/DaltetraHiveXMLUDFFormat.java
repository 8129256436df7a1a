/*
 * Describes an XML-element format to the format registry through one static FormatMeta constant.
 * The constant supplies a type key, a label, a schema-handling mode and a single mandatory
 * parameter, xml_element, bound to the nested config class. Its build and buildFormatter methods
 * throw NotImplementedException.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.NotImplementedException;

public class DaltetraHiveXMLUDFFormat {
    /**
     * Holds the xml_element parameter value; the field is null until set.
     */
    public static class DaltetraHiveXMLUDFFormatConfig implements FormatParams {
        public String xml_element;
    }

    public static final FormatMeta<NullExtractor, DaltetraHiveXMLUDFFormatConfig> META = new FormatMeta<NullExtractor, DaltetraHiveXMLUDFFormatConfig>() {
        @Override
        public String getType() {
            return "daltetra_hive_xml_udf";
        }

        @Override
        public String getLabel() {
            return "Daltetra Hive XML UDF";
        }

        @Override
        public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
            return SchemaDetection.SchemaHandlingType.TEXT_POSITION_BASED_VARIABLE_COLUMNS;
        }

        // Builds a new array on each call; the parameter name must match the field name in the
        // class that paramsClass returns.
        @Override
        public ParamDesc[] getParams() {
            return new ParamDesc[] {
                    new ParamDesc("xml_element", "xml_element").withMandatory(true)
            };
        }

        @Override
        public Class<? extends FormatParams> paramsClass() {
            return DaltetraHiveXMLUDFFormatConfig.class;
        }

        @Override
        public FormatExtractor build(AuthCtx authCtx,String projectKey,FormatParams params) {
            throw new NotImplementedException();
        }

        @Override
        public OutputFormatter buildFormatter(AuthCtx authCtx,String projectKey,FormatParams params) {
            throw new NotImplementedException();
        }
    };

    /**
     * Has no members and serves only as the extractor type argument of META.
     */
    static abstract class NullExtractor implements FormatExtractor {
    }
}

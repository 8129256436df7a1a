/*
 * Builds a map from each format type name to its serialized description, covering the formats that
 * FormatFactory returns. The translation service and language fields are inherited from
 * AbstractExpressionSyntax and passed to each serialized type; the expression-listing methods are
 * not used here.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.formats.custom.CustomJavaFormatMeta;
import com.daltetra.dip.formats.custom.CustomPythonFormatMeta;
import com.daltetra.dip.i18n.TranslationService;

import java.util.HashMap;
import java.util.Map;

public class DatasetFormatTypes extends AbstractExpressionSyntax {

    public DatasetFormatTypes(TranslationService translationService, String lang) {
        super(translationService, lang);
    }

    @Override
    public String getKey() {
        return "datasetFormatTypes";
    }

    @Override
    public Object getData() {
        return getFormatTypes();
    }

    private Map<String, FormatFactory.SerializedFormatType> getFormatTypes() {
        // Because this is a HashMap, a later format with the same type name replaces an earlier
        // one, and the order of the keys in the result is unspecified.
        Map<String, FormatFactory.SerializedFormatType> types = new HashMap<>();
        for (FormatMeta<?,?> type : FormatFactory.getAllMeta()) {
            // Custom Python and custom Java formats are included only when canBeDatasetFormat is
            // true, and they use the custom serialized form; every other format is included with
            // the plain form.
            if (type instanceof CustomPythonFormatMeta customType) {
                if (customType.canBeDatasetFormat()) {
                    types.put(type.getType(), new FormatFactory.SerializedCustomFormatType(customType, translationService, lang));
                }
            } else if (type instanceof CustomJavaFormatMeta customType) {
                if (customType.canBeDatasetFormat()) {
                    types.put(type.getType(), new FormatFactory.SerializedCustomFormatType(customType, translationService, lang));
                }
            } else {
                types.put(type.getType(), new FormatFactory.SerializedFormatType(type, translationService, lang));
            }
        }
        return types;
    }

}

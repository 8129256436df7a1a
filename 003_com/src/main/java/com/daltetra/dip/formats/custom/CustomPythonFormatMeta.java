/*
 * Adapts one loaded custom format description into the metadata the format registry works with:
 * its type, label, parameter list, schema handling and the objects used to read and write data.
 * Both build and buildFormatter cast the given params to CustomPythonFormatParams, so callers must
 * pass instances of the class that paramsClass reports. Every extractor or formatter built here
 * gets the same loaded description and service, plus the caller's auth context, project key and
 * the params' "config" JSON.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;

import org.apache.commons.lang.StringUtils;

public class CustomPythonFormatMeta extends FormatMeta<CustomPythonFormatExtractor, CustomPythonFormatParams> implements IPluginifiedMeta {

    private final LoadedPythonFormat loaded;
    private final CustomPythonFormatsService service;

    public CustomPythonFormatMeta(LoadedPythonFormat loaded, CustomPythonFormatsService service) {
        this.loaded = loaded;
        this.service = service;
    }

    public boolean canBeDatasetFormat() {
        return loaded.getDesc().canBeDatasetFormat;
    }

    @Override
    public String getType() {
        return loaded.getType();
    }

    @Override
    public String getLabel() {
        // A description without meta, or with a blank label, falls back to a generated name; for
        // example, id "x" owned by plugin "p" gives "Custom format x (p)".
        if (loaded.desc.meta != null && StringUtils.isNotBlank(loaded.desc.meta.label)) {
            return loaded.desc.meta.label;
        } else {
            return "Custom format " + loaded.getId() + " (" + loaded.getOwnerPluginId() + ")";
        }
    }

    @Override
    public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
        return SchemaDetection.SchemaHandlingType.NAME_BASED_VARIABLE_COLUMNS;
    }

    @Override
    public ParamDesc[] getParams() {
        // The single "config" parameter carries the description's own parameter definitions as
        // sub-parameters, and the standard compression choices follow it.
        ParamDesc param = new ParamDesc("config", "autoconfig");
        param.params = loaded.desc.params;
        return new ParamDesc[] {param, FormatFactory.getStandardCompressionMethods()};
    }

    @Override
    public Class<? extends FormatParams> paramsClass() {
        return CustomPythonFormatParams.class;
    }

    @Override
    public FormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
        CustomPythonFormatParams pyParams = (CustomPythonFormatParams) params;
        // Only descriptions that declare schema extraction get the schema-capable extractor; all
        // others get the plain one.
        if (loaded.desc.canExtractSchema) {
            return new CustomPythonFormatWithSchemaExtractor(authCtx, projectKey, pyParams.config, loaded, service);
        } else {
            return new CustomPythonFormatExtractor(authCtx, projectKey, pyParams.config, loaded, service);
        }
    }

    @Override
    public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
        CustomPythonFormatParams pyParams = (CustomPythonFormatParams) params;
        return new CustomPythonOutputFormatter(authCtx, projectKey, pyParams.config, loaded, service);
    }

    @Override
    public IElementLoadedDesc getLoadedDesc() {
        return this.loaded;
    }
}

/*
 * Adapts a format loaded from a Java plugin to the platform's format registry, exposing its type,
 * label, parameters and schema handling. Each answer is read from the descriptor held in the
 * LoadedJavaFormat, which must be a CustomJavaFormatDesc because the accessors cast to it. The two
 * build methods turn user FormatParams into an extractor or an output formatter. Each one gets the
 * plugin's JSON config, the loaded format and the runtime provider, so it can load the plugin
 * class later.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.custom.CustomJavaRuntimeDataProvider;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;

import org.apache.commons.lang.StringUtils;

public class CustomJavaFormatMeta extends FormatMeta<CustomJavaFormatExtractor, CustomJavaFormatParams> implements IPluginifiedMeta {

    /**
     * Shared with every extractor and formatter this meta builds.
     */
    private final LoadedJavaFormat loaded;
    private final CustomJavaRuntimeDataProvider service;

    public CustomJavaFormatMeta(LoadedJavaFormat loaded, CustomJavaRuntimeDataProvider service) {
        this.loaded = loaded;
        this.service = service;
    }

    public boolean canBeDatasetFormat() {
        return ((CustomJavaFormatDesc)this.loaded.getDesc()).canBeDatasetFormat;
    }

    @Override
    public LoadedJavaFormat getLoadedDesc() {
        return loaded;
    }

    public CustomJavaRuntimeDataProvider getService() {
        return service;
    }

    @Override
    public String getType() {
        return loaded.getType();
    }

    @Override
    public String getLabel() {
        // A non-blank label in the descriptor's meta block wins. A missing meta or a blank label
        // falls through to a generated name: id myfmt owned by plugin myplugin gives "Custom
        // format myfmt (myplugin)".
        if (((CustomJavaFormatDesc)loaded.desc).meta != null && StringUtils.isNotBlank(((CustomJavaFormatDesc)loaded.desc).meta.label)) {
            return (((CustomJavaFormatDesc)loaded.desc).meta.label);
        }
        return "Custom format " + loaded.getId() + " (" + loaded.getOwnerPluginId() + ")";
    }

    @Override
    public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
        return SchemaDetection.SchemaHandlingType.NAME_BASED_VARIABLE_COLUMNS;
    }

    @Override
    public ParamDesc[] getParams() {
        // The single config parameter carries the parameter list the plugin declares as its nested
        // params. The standard compression choices follow it because these params extend
        // CompressibleFormatParams.
        ParamDesc param = new ParamDesc("config", "autoconfig");
        param.params = ((CustomJavaFormatDesc)loaded.desc).params;
        return new ParamDesc[] {param, FormatFactory.getStandardCompressionMethods()};
    }

    @Override
    public Class<? extends FormatParams> paramsClass() {
        return CustomJavaFormatParams.class;
    }

    @Override
    public FormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
        CustomJavaFormatParams javaParams = (CustomJavaFormatParams) params;
        // A descriptor that declares schema extraction gets the extractor with schema support;
        // every other descriptor gets the plain extractor. Both receive the same config, loaded
        // format and provider.
        if (((CustomJavaFormatDesc)loaded.desc).canExtractSchema) {
            return new CustomJavaFormatWithSchemaExtractor(authCtx, projectKey, javaParams.config, loaded, service);
        } else {
            return new CustomJavaFormatExtractor(authCtx, projectKey, javaParams.config, loaded, service);
        }
    }

    @Override
    public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
        CustomJavaFormatParams pyParams = (CustomJavaFormatParams) params;
        return new CustomJavaOutputFormatter(authCtx, projectKey, pyParams.config, loaded, service);
    }

}

/*
 * Base class each format type extends to describe itself to FormatFactory: its type key, label,
 * parameters, params class and schema handling. It also declares factories for an extractor and an
 * output formatter, and provides helpers that translate UI text.
 */
package com.daltetra.dip.formats;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.ParamDesc;

public abstract class FormatMeta<TFormat extends FormatExtractor, TFormatParams extends FormatParams> {
    /**
     * Public and shared by every user of this meta instance. SerializedFormatType locks the meta
     * while setting these fields.
     */
    public TranslationService translationService;
    public String lang;
    
    public void setTranslation(TranslationService translationService, String lang) {
        this.translationService = translationService;
        this.lang = lang;
    }
    
    /**
     * Returns defaultValue unchanged until setTranslation has supplied a language.
     */
    public String translate(String id, String defaultValue) {
        if(lang == null) {
            return defaultValue;
        }
        return translate(lang, id, defaultValue);
    }
    
    /**
     * When no service has been set, one is fetched from Spring on first use and then kept in the
     * field for later calls.
     */
    public String translate(String lang, String id, String defaultValue) {
        if(translationService == null) {
            translationService = SpringUtils.getBean(TranslationService.class);
        }
        return translationService.translateNoContext(lang, id, defaultValue);
    }
    
    public abstract String getType();

    public abstract String getLabel();

    public abstract SchemaDetection.SchemaHandlingType getSchemaHandlingType();

    public abstract ParamDesc[] getParams();

    public abstract Class<? extends FormatParams> paramsClass();

    public abstract FormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) throws CodedException;
    
    public abstract OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams formatParams);
}

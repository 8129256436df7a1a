/*
 * Keeps a process-wide registry of format metas keyed by type name and uses it to build extractors
 * and output formatters. Registering or removing a type also updates SerializedDatasetAdapter, so
 * the params class for each type stays in step with the registry. Every registry access is
 * synchronized on the class. A lookup of an unknown type fails with an error chosen by the shape
 * of its name. The class also supplies a fixed charset ranking, the standard compression parameter
 * and serializable descriptions of format types.
 */
package com.daltetra.dip.formats;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datasets.SerializedDatasetAdapter;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.daltetra.dip.formats.custom.CustomJavaFormatMeta;
import com.daltetra.dip.formats.custom.CustomPythonFormatMeta;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FormatFactory {
    /**
     * LinkedHashMap keeps registration order, which getAllMeta exposes. Putting an already
     * registered type again keeps its original position.
     */
    private static final Map<String, FormatMeta<?, ?>> formatsLibrary = new LinkedHashMap<>();

    public static FormatExtractor buildExtractor(String type, FormatParams params, AuthCtx authCtx, String projectKey) throws CodedException {
        return getMeta(type).build(authCtx, projectKey, params);
    }

    public static OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, String type, FormatParams params) {
        return getMeta(type).buildFormatter(authCtx, projectKey, params);
    }

    /**
     * A registered type is returned before any check, so a name is only inspected when it is
     * absent. Blank or null gives a coded missing-type error, and a name starting with format_ or
     * jformat_ is reported as an unavailable object. excel without Apache POI gives a coded error,
     * and anything else throws java.lang.Error. Example: BuiltinFormats skips Excel when POI is
     * missing, so getMeta("excel") takes the coded branch.
     */
    public synchronized static FormatMeta<?, ?> getMeta(String type) {
        if (formatsLibrary.containsKey(type)) {
            return formatsLibrary.get(type);
        }
        if (StringUtils.isBlank(type)) {
            throw new CodedRuntimeException(FormatCodes.ERR_FORMAT_TYPE_MISSING, "Missing format type");
        }
        if (type.startsWith("format_") || type.startsWith("jformat_")) {
            throw UnavailableDSSObjectException.fromObjectTypeAndType("format", type);
        }
        if ("excel".equals(type) && ! BuiltinsLoader.apachePoiAvailable()) {
            throw new CodedRuntimeException(FormatCodes.ERR_FORMAT_EXCEL_NOT_SUPPORTED_WITH_JAVA7, "Unsupported file format: " + type);
        }
        throw new Error("Unknown format type: " + type);
    }

    public synchronized static boolean has(String type) {
        return formatsLibrary.containsKey(type);
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock, and later registrations do
     * not affect it.
     */
    public synchronized static Iterable<FormatMeta<?, ?>> getAllMeta() {
        return new ArrayList<>(formatsLibrary.values());
    }

    /** Register a format type. Registering an already known type replaces it. */
    public synchronized static void registerFormatType(FormatMeta<?, ?> meta) {
        // Stores the params class in SerializedDatasetAdapter under the same type key before
        // storing the meta. deregisterFormatType undoes both steps in the same order.
        SerializedDatasetAdapter.registerFormatType(meta.getType(), meta.paramsClass());
        formatsLibrary.put(meta.getType(), meta);
    }

    public synchronized static void deregisterFormatType(String type) {
        SerializedDatasetAdapter.deregisterFormatType(type);
        formatsLibrary.remove(type);
    }

    /**
     * Builds a new mutable list on every call, so callers may change it freely.
     */
    public static List<String> getCommonCharsetsInRankingOrder() {
        return Lists.newArrayList("utf8", "iso-8859-1", "iso-8859-15", "ascii", "utf-16", "utf-16BE", "utf-16LE", "utf-32",
                "utf-32BE", "utf-32LE", "cp1252", "Big5");
    }

    @PartOfPublicAPI
    public static class SerializedFormatType {
        final public String name;
        final public String description;
        final public ParamDesc[] params;

        public SerializedFormatType(FormatMeta<?, ?> t, TranslationService translationService, String lang) {
            // Locks the meta because setTranslation writes its shared translationService and lang
            // fields, which getLabel and getParams may read next. The lock stops another
            // constructor call on the same meta from switching the language in between.
            synchronized (t) {
                t.setTranslation(translationService, lang);
                this.name = t.getType();
                this.description = t.getLabel();
                this.params = t.getParams();
            }
        }

    }

    @PartOfPublicAPI
    public static class SerializedCustomFormatType extends SerializedFormatType {
        final public String ownerPluginId;

        /**
         * The two constructors differ only in meta type. In both, ownerPluginId comes from the
         * loaded descriptor.
         */
        public SerializedCustomFormatType(CustomJavaFormatMeta t, TranslationService translationService, String lang) {
            super(t, translationService, lang);
            this.ownerPluginId = t.getLoadedDesc().getOwnerPluginId();
        }

        public SerializedCustomFormatType(CustomPythonFormatMeta t, TranslationService translationService, String lang) {
            super(t, translationService, lang);
            this.ownerPluginId = t.getLoadedDesc().getOwnerPluginId();
        }
    }

    public static ParamDesc getStandardCompressionMethods() {
        return ParamDesc.advancedSelect("compress", "File Compression", "Algorithm used for file compression",
                    new String[] { "", "gz"}, new String[] {"None", "GZip"});
    }
    /**
     * With no translation service, this returns the untranslated version. Otherwise the label, the
     * description and the None option are translated, with the English text as fallback. GZip and
     * the option values "" and gz stay fixed.
     */
    public static ParamDesc getStandardCompressionMethods(TranslationService translationService, String lang) {
        if(translationService == null) {
            return getStandardCompressionMethods();
        }
        return ParamDesc.advancedSelect("compress", 
                translationService.translateNoContext(lang, "STANDARD_COMPRESSION_METHODS.LABEL", "File Compression"), 
                translationService.translateNoContext(lang, "STANDARD_COMPRESSION_METHODS.DESCRIPTION", "Algorithm used for file compression"),
                new String[] { "", "gz"}, 
                new String[] {translationService.translateNoContext(lang, "STANDARD_COMPRESSION_METHODS.NONE", "None"), "GZip"});
    }
}

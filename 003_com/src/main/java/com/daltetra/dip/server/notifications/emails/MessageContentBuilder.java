/*
 * Expands notification email templates into message text, using variables from a VariableLookup
 * and either the FreeMarker engine or ${name} substitution ("formula"). buildMessage is the entry
 * point. When it is given a template file, it loads the file into the TemplatedContent, picks the
 * engine from the file extension and checks the first line for an HTML marker. It then dispatches
 * to buildWithFreemarker or buildWithFormula. The FreeMarker configuration built in the
 * constructor is shared by every template this builder expands.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.server.notifications.VariableLookup;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import freemarker.cache.URLTemplateLoader;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;

public class MessageContentBuilder {
    /**
     * FreeMarker settings created once per builder. Class instantiation through ?new is disabled
     * and every template lookup by name throws, so a template cannot include or import other
     * templates.
     */
    private Configuration config;
    /**
     * Source of variable values for both engines.
     */
    private VariableLookup lookup;

    public MessageContentBuilder(VariableLookup lookup) {
        this.lookup = lookup;
        this.config = new Configuration();
        config.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);
        config.setTemplateLoader(new URLTemplateLoader() {
            @Override
            protected URL getURL(String name) {
                throw new RuntimeException("Forbidden");
            }
        });
    }

    /**
     * Replaces ${name} placeholders with values from the lookup; a placeholder with no value makes
     * StringSubstitutor throw IllegalArgumentException instead of leaving it in place, and a blank
     * message yields "". Example: "Hi ${user}" with user set to "Ann" gives "Hi Ann".
     */
    public String buildWithFormula(TemplatedContent templatedContent) throws IllegalArgumentException {
        if (StringUtils.isBlank(templatedContent.message)) {
            return "";
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Substituting template with formula: " + templatedContent.message);
        }
        StringSubstitutor substitutor = new StringSubstitutor(lookup);
        substitutor.setEnableUndefinedVariableException(true);
        return substitutor.replace(templatedContent.message);
    }

    /**
     * Parses the message as an inline FreeMarker template and renders it against the lookup. A
     * blank message yields ""; parse errors surface as IOException and rendering errors as
     * TemplateException.
     */
    public String buildWithFreemarker(TemplatedContent templatedContent) throws IOException, TemplateException {
        if (StringUtils.isBlank(templatedContent.message)) {
            return "";
        }
        logger.info("Build template with freemarker");
        Reader reader = new StringReader(templatedContent.message);

        // The name "tmpl0" only labels this inline template, for instance in error messages; it is
        // never resolved through the loader.
        Template template = new Template("tmpl0", reader, config);
        // Wraps the lookup so it can be handed to FreeMarker as the data model.
        TemplateVariableLookup tlookup = new TemplateVariableLookup(this.lookup);
        StringWriter swr = new StringWriter();
        template.process(tlookup, swr);
        return swr.toString();
    }

    /**
     * Result of buildMessage: the expanded text, plus a flag that stays false unless a template
     * file's first line carries the HTML marker.
     */
    public static class ExpandedTemplate {
        public String message;
        public boolean forceSendAsHTML;
    }

    /**
     * Expands the message already in templatedContent, or the contents of templateFile when it is
     * non-null; the file then overwrites templatedContent.message and templateFormat on the
     * caller's object. With no file the preset templateFormat picks the engine, and a null format
     * makes the switch throw NullPointerException.
     */
    public ExpandedTemplate buildMessage(TemplatedContent templatedContent, File templateFile) throws IOException, TemplateException {
        ExpandedTemplate et = new ExpandedTemplate();
        if (templateFile != null) {
            logger.info("Build template from file " + templateFile.getAbsolutePath());
            templatedContent.message = FileUtils.readFileToString(templateFile, StandardCharsets.UTF_8);

            // StringUtils.split merges consecutive newlines and drops empty tokens, so lines[0] is
            // the first non-empty line. The marker line itself stays in the message and goes
            // through expansion.
            String[] lines = StringUtils.split(templatedContent.message, '\n');
            if (lines.length > 0 && lines[0].contains("html:true")) {
                // templates can force HTML rendering, no matter the preferences set by user
                et.forceSendAsHTML = true;
            }

            // Only the .dtl and .ftl suffixes are accepted; any other file name fails before any
            // expansion.
            if (templateFile.getName().endsWith(".dtl")) {
                templatedContent.templateFormat = TemplatedContent.TemplateFormat.FORMULA;
            } else if (templateFile.getName().endsWith(".ftl")) {
                templatedContent.templateFormat = TemplatedContent.TemplateFormat.FREEMARKER;
            } else {
                throw ErrorContext.iaef("Invalid template file %s", templateFile);
            }
        }
        switch (templatedContent.templateFormat) {
            case FREEMARKER:
                et.message = buildWithFreemarker(templatedContent);
                break;
            case FORMULA:
                et.message = buildWithFormula(templatedContent);
                break;
            default:
                throw new Error("Unreachable");
        }
        return et;
    }

    /**
     * Shared by all instances; the trace text of the raw formula template is built only when trace
     * is enabled.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.notifications.emails");
}

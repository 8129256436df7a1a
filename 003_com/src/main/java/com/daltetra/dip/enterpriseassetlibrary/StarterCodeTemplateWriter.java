/*
 * Per-type strategy for saving starter code templates, with a factory that picks the
 * implementation from the TemplateType. Callers run validateForWrite before write. Implementations
 * share the default helpers for meta.json, content files and required-field checks, all of which
 * write through TransactionContext's write handle.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate.TemplateType;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public interface StarterCodeTemplateWriter {
    /**
     * Returns a new writer on every call; the switch expression has no default, so each new
     * TemplateType constant needs its own case to compile.
     */
    static StarterCodeTemplateWriter forTemplateType(TemplateType templateType) {
        return switch (templateType) {
            case NOTEBOOK -> new NotebookStarterCodeTemplateWriter();
            case WEB_APP -> new WebAppStarterCodeTemplateWriter();
            case CODE_AGENT -> new CodeAgentStarterCodeTemplateWriter();
        };
    }

    TemplateType getTemplateType();

    void validateForWrite(EnterpriseStarterCodeTemplate template) throws CodedException;

    void write(
            RelFile starterCodeTemplateFolder,
            EnterpriseStarterCodeTemplate template
    ) throws IOException, CodedException;

    /**
     * Serializes any metadata object to meta.json inside the template folder.
     */
    default void writeMetadata(
            RelFile starterCodeTemplateFolder,
            Object metadata
    ) throws IOException {
        TransactionContext.retrieveWrite().writeObject(
                starterCodeTemplateFolder.append("meta.json"),
                metadata);
    }

    default void writeContentToFile(
            RelFile file,
            String content
    ) throws IOException {
        // Null content is written as an empty file rather than failing.
        TransactionContext.retrieveWrite().writeStringUTF8(file, StringUtils.defaultString(content));
    }

    default void requireNonBlank(
            String value,
            String fieldName,
            String templateKind
    ) throws CodedException {
        // Null, empty and whitespace-only values all fail, producing for example: Notebook starter
        // code template is missing the required field label.
        if (StringUtils.isBlank(value)) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING,
                    String.format("%s is missing the required field %s", templateKind, fieldName));
        }
    }

    default void requireNonNull(
            Object value,
            String fieldName,
            String templateKind
    ) throws CodedException {
        // Null-only check for non-string fields, with the same code and message format as
        // requireNonBlank.
        if (value == null) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_METADATA_FIELD_MISSING,
                    String.format("%s is missing the required field %s", templateKind, fieldName));
        }
    }
}

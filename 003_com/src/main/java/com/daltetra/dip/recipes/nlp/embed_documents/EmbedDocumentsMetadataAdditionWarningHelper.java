/*
 * Works out whether a run asks for metadata columns that a knowledge bank's stored schema lacks,
 * and which warning that calls for. analyze takes the stored metadata schema, subtracting its
 * column names from the columns requested in the payload. It then picks a WarningKind from the
 * vector store type and the update method, and wraps the kind, the new columns and a built message
 * in a MetadataAdditionWarning. Callers ask that object whether to show a UI warning, log at
 * runtime or emit a recipe warning; the enum alone decides each answer.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

final class EmbedDocumentsMetadataAdditionWarningHelper {

    private static final String messagePrefix = "New metadata columns were added since previous runs: ";
    private static final String MILVUS_WARNING_SUFFIX = "Milvus does not support adding metadata columns incrementally. To use the new metadata, clear the Knowledge Bank, then re-run the recipe.";
    private static final String ADDITIVE_WARNING_SUFFIX = "With upsert/append update modes, previously indexed documents might not contain the new metadata columns, which may lead to inconsistent results.";

    //Main shared domain constants for metadata-addition warnings.
    private static final int MAX_DISPLAYED_METADATA_COLUMNS = 5;
    private static final Set<RetrievableKnowledge.VectorStoreType> MILVUS_VECTOR_STORE_TYPES = EnumSet.of(
        RetrievableKnowledge.VectorStoreType.MILVUS_LOCAL,
        RetrievableKnowledge.VectorStoreType.MILVUS_REMOTE
    );

    private EmbedDocumentsMetadataAdditionWarningHelper() {
    }

    /**
     * A null stored schema returns noWarning before the payload is read. Otherwise the result
     * holds the requested columns missing from the stored schema, in payload order; for example,
     * requested [a, b, c] against stored {a} gives [b, c].
     */
    static MetadataAdditionWarning analyze(EmbedDocumentsRecipePayloadParams desc, RetrievableKnowledge rk) {
        List<RetrievableKnowledge.Field> effectiveMetadataColumns = getEffectiveMetadataColumnsForWarning(rk);
        if (effectiveMetadataColumns == null) {
            return MetadataAdditionWarning.noWarning();
        }

        // Blank stored names are dropped, so they can never match a requested column.
        Set<String> effectiveMetadataNames = effectiveMetadataColumns.stream()
            .map(SchemaColumn::getName)
            .filter(StringUtils::isNotBlank)
            .collect(Collectors.toSet());
        // The helper returns a fresh LinkedHashSet, so removeAll can change it in place while
        // keeping payload order and collapsing duplicate requests.
        Set<String> newMetadataColumns = getRequestedMetadataColumns(desc);
        newMetadataColumns.removeAll(effectiveMetadataNames);

        WarningKind warningKind = getWarningKind(desc.getVectorStoreUpdateMethod(), rk.vectorStoreType, newMetadataColumns);
        return MetadataAdditionWarning.warning(warningKind, List.copyOf(newMetadataColumns));
    }

    /**
     * Milvus stores are checked against effectiveMetadataColumnsSchema and all other stores
     * against metadataColumnsSchema; either may be null, which analyze treats as no warning.
     */
    static List<RetrievableKnowledge.Field> getEffectiveMetadataColumnsForWarning(RetrievableKnowledge rk) {
        if (MILVUS_VECTOR_STORE_TYPES.contains(rk.vectorStoreType)) {
            return rk.effectiveMetadataColumnsSchema;
        } else {
            return rk.metadataColumnsSchema;
        }
    }

    /**
     * The order of checks sets priority: no new columns always gives NONE, and a Milvus store
     * gives MILVUS whatever the update method. Other stores warn only for APPEND or SMART_APPEND,
     * so the payload default SMART_OVERWRITE gives NONE.
     */
    private static WarningKind getWarningKind(
        EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod vectorStoreUpdateMethod,
        RetrievableKnowledge.VectorStoreType vectorStoreType,
        Set<String> newMetadataColumns
    ) {
        if (newMetadataColumns.isEmpty()) {
            return WarningKind.NONE;
        }
        if (MILVUS_VECTOR_STORE_TYPES.contains(vectorStoreType)) {
            return WarningKind.MILVUS;
        }
        boolean isAdditiveMode =
            vectorStoreUpdateMethod == EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.APPEND ||
            vectorStoreUpdateMethod == EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.SMART_APPEND;
        if (isAdditiveMode) {
            return WarningKind.ADDITIVE_UPDATE;
        }
        return WarningKind.NONE;
    }

    /**
     * Returns null for NONE or an empty list, and every kind other than MILVUS gets the additive
     * suffix. Example: MILVUS with [a, b] gives the prefix, then "`a`, `b`. ", then the Milvus
     * suffix.
     */
    static String buildWarningMessage(WarningKind warningKind, List<String> newMetadataColumns) {
        if (warningKind == WarningKind.NONE || newMetadataColumns.isEmpty()) {
            return null;
        }
        String suffix = warningKind == WarningKind.MILVUS
            ? MILVUS_WARNING_SUFFIX
            : ADDITIVE_WARNING_SUFFIX;

        return String.format("%s%s. %s", messagePrefix, formatColumns(newMetadataColumns), suffix);
    }

    static Set<String> getRequestedMetadataColumns(EmbedDocumentsRecipePayloadParams desc) {
        if (desc.userDefinedMetadataColumns == null) {
            return new LinkedHashSet<>();
        }
        return desc.userDefinedMetadataColumns.stream()
            .map(col -> col.column)
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Shows at most five names, each in backquotes. With seven columns the first five are joined
     * by ", " and " and 2 more" is appended; with five or fewer the count is zero or negative and
     * nothing is appended.
     */
    private static String formatColumns(List<String> columnNames) {
        int remainingColumnsCount = columnNames.size() - MAX_DISPLAYED_METADATA_COLUMNS;
        return columnNames.stream()
            .limit(MAX_DISPLAYED_METADATA_COLUMNS)
            .map(columnName -> "`" + columnName + "`")
            .collect(Collectors.collectingAndThen(
                Collectors.joining(", "),
                formattedColumns -> remainingColumnsCount > 0 ?
                    formattedColumns + " and " + remainingColumnsCount + " more" :
                    formattedColumns
            ));
    }

    //Warning policy: one place decides which message, schema warning, or runtime warning to emit.
    enum WarningKind {
        NONE,
        MILVUS,
        ADDITIVE_UPDATE;

        boolean shouldShowUiWarning() {
            return this != NONE;
        }

        boolean shouldLogRuntimeWarning() {
            return this != NONE;
        }

        boolean shouldEmitRecipeWarning() {
            // Additive update warning is only shown to the user, not emitted as a recipe warning.
            return this == MILVUS;
        }
    }

    /**
     * Result of analyze: the kind, the new column names and the message, which is null whenever
     * the kind is NONE.
     */
    static final class MetadataAdditionWarning {
        final WarningKind warningKind;
        final List<String> newMetadataColumns;
        final String message;

        private MetadataAdditionWarning(WarningKind warningKind, List<String> newMetadataColumns, String message) {
            this.warningKind = warningKind;
            // The list is wrapped in an unmodifiable view, so holders of the result cannot change
            // it.
            this.newMetadataColumns = Collections.unmodifiableList(newMetadataColumns);
            this.message = message;
        }

        boolean shouldShowUiWarning() {
            return warningKind.shouldShowUiWarning();
        }

        boolean shouldLogRuntimeWarning() {
            return warningKind.shouldLogRuntimeWarning();
        }

        boolean shouldEmitRecipeWarning() {
            return warningKind.shouldEmitRecipeWarning();
        }

        static MetadataAdditionWarning noWarning() {
            return new MetadataAdditionWarning(WarningKind.NONE, List.of(), null);
        }

        /**
         * The message is built from the same kind and list, so a NONE kind passed here still ends
         * with a null message.
         */
        static MetadataAdditionWarning warning(WarningKind warningKind, List<String> newMetadataColumns) {
            return new MetadataAdditionWarning(
                warningKind,
                newMetadataColumns,
                buildWarningMessage(warningKind, newMetadataColumns)
            );
        }
    }
}

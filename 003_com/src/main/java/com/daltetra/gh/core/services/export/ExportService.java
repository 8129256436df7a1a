package com.daltetra.gh.core.services.export;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactWorkflowStep;
import com.daltetra.gh.core.models.artifacts.Attachments;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIStepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.View;
import com.daltetra.gh.core.models.blueprints.ui.tabs.CustomTab;
import com.daltetra.gh.core.models.blueprints.ui.tabs.Tab;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.SystemViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.system.AttachmentsViewComponent;
import com.daltetra.gh.core.models.commons.ArtifactTableColumn;
import com.daltetra.gh.core.models.commons.BlueprintIdViewIdPair;
import com.daltetra.gh.core.models.custom_pages.ArtifactKanbanViewCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactMatrixCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.models.custom_pages.ArtifactTableCustomPage;
import com.daltetra.gh.core.models.custom_pages.CustomHTMLCustomPage;
import com.daltetra.gh.core.models.custom_pages.GridCustomPage;
import com.daltetra.gh.core.models.export.ExportFile;
import com.daltetra.gh.core.models.export.ExportType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchPagination;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsService;
import com.daltetra.gh.core.services.custom_pages.ICustomPagesService;
import com.daltetra.gh.core.services.export.writers.ArtifactExportCSVWriter;
import com.daltetra.gh.core.services.export.writers.ArtifactExportPDFWriter;
import com.daltetra.gh.core.services.export.writers.CustomPageExportWriter;
import com.daltetra.gh.core.services.export.writers.IArtifactExportWriter;
import com.daltetra.gh.core.services.uploaded_files.IUploadedFilesService;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;
import com.daltetra.gh.core.visitors.ICustomPageVisitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The ExportService is responsible for exporting Artifacts and Custom Pages in various formats (CSV, PDF).
 * It only supports ArtifactTableCustomPages and ArtifactMatrixCustomPages for exporting Custom Pages.
 */
@Service
public class ExportService implements IExportService {
    @Autowired
    private IArtifactsService artifactsService;

    @Autowired
    private IUploadedFilesService uploadedFilesService;

    @Autowired
    private IBlueprintsService blueprintsService;

    @Autowired
    private ICustomPagesService customPagesService;

    /**
     * This map is immutable. A status missing from it makes get return null, and that null is
     * written as the row value.
     */
    protected Map<ArtifactWorkflowStep.StepStatus, String> displayableStepStatus = Map.ofEntries(
        Map.entry(ArtifactWorkflowStep.StepStatus.ONGOING, "Ongoing"),
        Map.entry(ArtifactWorkflowStep.StepStatus.NOT_STARTED, "Not started"),
        Map.entry(ArtifactWorkflowStep.StepStatus.FINISHED, "Finished"),
        Map.entry(ArtifactWorkflowStep.StepStatus.SKIPPED, "Skipped")
    );

    @Override
    public ExportFile exportArtifact(AuthCtx authCtx, String artifactId, ExportType exportType) throws DKUSecurityException, IOException {
        final UIArtifact uiArtifact = artifactsService.getArtifact(authCtx, artifactId);
        final String slugifiedName = sanitizeExportFilename(uiArtifact.artifact.name);

        return switch (exportType) {
            case CSV -> exportArtifactCSV(authCtx, uiArtifact, slugifiedName);
            case PDF -> exportArtifactPDF(authCtx, uiArtifact, slugifiedName);
            // Only CSV and PDF have writers. Any other type is rejected before a file is built.
            default -> throw ErrorContext.iae("Unsupported Export Type");
        };
    }

    /**
     * Replaces characters that are not allowed in file names with underscores
     *
     * @param name The artifact name
     * @return The sanitized name
     */
    private static String sanitizeExportFilename(String name) {
        // Blank names fall back to "artifact" so the export always has a filename.
        if (StringUtils.isBlank(name)) return "artifact";
        // For example, "Q3 report: v1.2" becomes "Q3_report__v1_2". The colon and the dot each
        // become "_", and the space run becomes one "_".
        String sanitized = Normalizer.normalize(name, Normalizer.Form.NFC)

            // Replace characters reserved in file names
            .replaceAll("[\\\\/:*?\"'<>|.]", "_")

            // Replace control characters
            .replaceAll("[\\p{Cntrl}]", "_")

            // Replace any whitespace characters with underscores
            .replaceAll("\\s+", "_")

            // Trim leading and trailing whitespace
            .trim();
        // A name made only of stripped characters still ends up with underscores. The fallback
        // covers a result that is blank after the replacements.
        return sanitized.isBlank() ? "artifact" : sanitized;
    }


    @Override
    public ExportFile exportCustomPage(AuthCtx authCtx, String customPageId, List<ArtifactFilter> artifactFilters) throws IOException, DKUSecurityException {
        final CustomPageExportVisitor visitor = new CustomPageExportVisitor();

        // The visitor fills in the search query and columns for table and matrix pages, and throws
        // NotImplementedException for other page types.
        customPagesService.getCustomPage(authCtx, customPageId).accept(visitor);

        // Request filters are appended to the page's own saved filters, so both apply. This relies
        // on the visitor having built the query. HTML, kanban and grid pages throw before reaching
        // this line.
        visitor.artifactSearchQuery.artifactFilters.addAll(artifactFilters);

        return exportSearch(authCtx, visitor.artifactSearchQuery, visitor.artifactTableColumns);
    }

    /**
     * Executes the search query and streams the resulting UIArtifacts to the CustomPageExportWriter to build the CSV
     *
     * @param authCtx              The authCtx of the user
     * @param artifactSearchQuery  The artifact search query
     * @param artifactTableColumns The columns set on the custom page
     * @return The CSV file
     * @throws DKUSecurityException If the user doesn't have access
     * @throws IOException          If any database operation fails
     */
    private ExportFile exportSearch(AuthCtx authCtx, ArtifactSearchQuery artifactSearchQuery, @Nullable List<ArtifactTableColumn> artifactTableColumns) throws DKUSecurityException, IOException {
        // Fetching all artifacts
        artifactSearchQuery.artifactSearchPagination = new ArtifactSearchPagination();
        // Fetches every matching artifact regardless of page settings. The whole result list is
        // held in memory before writing.
        artifactSearchQuery.artifactSearchPagination.all = true;
        List<UIArtifact> uiArtifacts = artifactsService.search(authCtx, artifactSearchQuery).uiArtifacts;

        try (final CustomPageExportWriter customPageWriter = new CustomPageExportWriter()) {
            return ExportFile.build(buildCustomPageExportStream(authCtx, uiArtifacts, customPageWriter, artifactTableColumns), "export", MimeTypeUtils.fromExtension("csv"));
        } catch (UncheckedIOException uncheckedIOException) {
            // Lambdas in the stream builder cannot throw IOException, so it is wrapped in
            // UncheckedIOException there and unwrapped here. Callers then see the declared
            // IOException.
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Builds an Artifact export in CSV format.
     *
     * @param authCtx               The authCtx of the user.
     * @param uiArtifact            The artifact.
     * @param slugifiedArtifactName The export filename.
     * @return The CSV file.
     * @throws IOException If any failure at the serialization level.
     */
    private ExportFile exportArtifactCSV(AuthCtx authCtx, UIArtifact uiArtifact, String slugifiedArtifactName) throws IOException {
        try (IArtifactExportWriter csvWriter = new ArtifactExportCSVWriter()) {
            return ExportFile.build(buildArtifactExportStream(authCtx, uiArtifact, csvWriter), slugifiedArtifactName, MimeTypeUtils.fromExtension("csv"));
        } catch (UncheckedIOException uncheckedIOException) {
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Builds an Artifact export in PDF format.
     *
     * @param authCtx               The authCtx of the user.
     * @param uiArtifact            The artifact.
     * @param slugifiedArtifactName The export filename.
     * @return The PDF file.
     * @throws IOException If any failure at the serialization level.
     */
    private ExportFile exportArtifactPDF(AuthCtx authCtx, UIArtifact uiArtifact, String slugifiedArtifactName) throws IOException {
        try (ArtifactExportPDFWriter pdfWriter = new ArtifactExportPDFWriter()) {
            return ExportFile.build(buildArtifactExportStream(authCtx, uiArtifact, pdfWriter), slugifiedArtifactName, MimeTypeUtils.fromExtension("pdf"));
        } catch (UncheckedIOException uncheckedIOException) {
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Builds the CSV stream with all searched columns
     * Respect ordering and header name in case of duplicates
     * If there are multiple artifact page views mapping to field ids that can be exported (single order field ids), we concatenate such fields, each on a line.
     *
     * @param authCtx                 The authCtx of the user
     * @param uiArtifacts             The artifacts to list
     * @param writer                  The writer to build the CSV
     * @param artifactTableColumns    The columns set on the custom page
     * @return The CSV as a stream
     */
    private InputStream buildCustomPageExportStream(AuthCtx authCtx, List<UIArtifact> uiArtifacts, CustomPageExportWriter writer, List<ArtifactTableColumn> artifactTableColumns) throws DKUSecurityException {
        List<Map<BlueprintVersionId, List<String>>> blueprintVersionIdToFieldIdsForColumns = new ArrayList<>();
        List<String> columns = new ArrayList<>(Arrays.asList("ID", "Blueprint", "Blueprint Version"));
        if (artifactTableColumns != null) {
            for (ArtifactTableColumn artifactTableColumn : artifactTableColumns) {
                // The header gets one column per name, workflow or views column, in page order.
                // Other column types are not exported.
                if (artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableNameColumn || artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableWorkflowColumn
                    || artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableViewsColumn) {
                    columns.add(artifactTableColumn.label);
                }
                // Only views columns with pairs build a map for the value lookup below.
                if (artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableViewsColumn && ((ArtifactTableColumn.ArtifactTableViewsColumn) artifactTableColumn).blueprintIdViewIdPairs != null) {
                    Map<BlueprintVersionId, List<String>> blueprintVersionIdToFieldIds = new HashMap<>();
                    for (BlueprintIdViewIdPair pair : ((ArtifactTableColumn.ArtifactTableViewsColumn) artifactTableColumn).blueprintIdViewIdPairs) {
                        try {
                            blueprintsService.listBlueprintVersionsByBlueprint(authCtx, pair.blueprintId).forEach(uiBlueprintVersion -> {
                                BlueprintVersionSearchExportVisitor visitor = new BlueprintVersionSearchExportVisitor();
                                View bpvCellView = uiBlueprintVersion.blueprintVersion.uiDefinition.views.get(pair.viewId);
                                // Versions whose UI has no such view get no entry, so their
                                // artifacts show "N/A" in this column.
                                if (bpvCellView != null) {
                                    bpvCellView.accept(visitor, pair.viewId);
                                    // Each map is keyed by blueprint version id. If two pairs in
                                    // one column name the same blueprint, the later pair's field
                                    // ids replace the earlier ones for every version of that
                                    // blueprint.
                                    blueprintVersionIdToFieldIds.put(uiBlueprintVersion.blueprintVersion.id, visitor.fieldIds);
                                }
                            });
                        } catch (IOException e) {
                            // Wrapped because the forEach lambda cannot throw a checked exception.
                            // exportSearch unwraps it.
                            throw new UncheckedIOException(e);
                        }
                    }
                    blueprintVersionIdToFieldIdsForColumns.add(blueprintVersionIdToFieldIds);
                }
            }
        }
        writer.writeRow(columns);

        for (UIArtifact uiArtifact : uiArtifacts) {
            List<String> values = new ArrayList<>();
            values.add(uiArtifact.artifact.id);
            values.add(uiArtifact.blueprint.name);
            values.add(uiArtifact.blueprintVersion.name);

            if (artifactTableColumns != null && !artifactTableColumns.isEmpty()) {
                // The per-column maps were added in the same order as the views columns that have
                // blueprint/view pairs, so this iterator is advanced only when such a column is
                // reached. That keeps each views column matched to the map built for it.
                final var mapIterator = blueprintVersionIdToFieldIdsForColumns.iterator();
                for (ArtifactTableColumn artifactTableColumn : artifactTableColumns) {
                    if (artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableNameColumn) {
                        values.add(uiArtifact.artifact.name);
                    } else if (artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableWorkflowColumn) {
                        // The denominator counts visible entries in the artifact's workflow map.
                        // The index below walks the blueprint's step definitions instead.
                        long numberOfVisibleSteps = uiArtifact.artifact.workflow.steps.values().stream().filter(step -> step.visible).count();
                        // The ongoing step takes priority, with the furthest finished step as the
                        // fallback. If neither exists the cell reads "Not started".
                        String stepToDisplay = uiArtifact.artifact.getCurrentOngoingWorkflowStepId(uiArtifact.blueprintVersion.workflowDefinition.stepDefinitions);
                        if (stepToDisplay == null) {
                            stepToDisplay = uiArtifact.getFurthestFinishedStepId();
                        }
                        int indexToDisplay = 0;
                        int progress = 0;
                        if (stepToDisplay != null) {

                            List<StepDefinition> stepDefinitions = uiArtifact.blueprintVersion.workflowDefinition.stepDefinitions;
                            // indexToDisplay is the 1-based position of the displayed step among
                            // visible steps, in definition order. For steps A (visible), B
                            // (hidden), C (visible) with C displayed, progress reaches 2 and the
                            // cell reads "C (2/2)". If the displayed step is hidden or has no
                            // workflow entry, the index stays 0.
                            for (int i = 0; i < stepDefinitions.size(); i++) {
                                ArtifactWorkflowStep artifactWorkflowStep = uiArtifact.artifact.workflow.steps.get(stepDefinitions.get(i).id);
                                if (artifactWorkflowStep != null && artifactWorkflowStep.visible) {
                                    progress++;
                                    if (stepDefinitions.get(i).id.equals(stepToDisplay)) {
                                        indexToDisplay = progress;
                                    }
                                }
                            }
                            values.add(stepToDisplay + " (" + indexToDisplay + "/" + numberOfVisibleSteps + ")");
                        } else if (numberOfVisibleSteps > 0) { // Means that no step has been started
                            values.add("Not started (" + indexToDisplay + "/" + numberOfVisibleSteps + ")");
                        } else {
                            // An empty cell is written when there are no visible steps, so the row
                            // keeps one value per column.
                            values.add("");
                        }
                    } else if (artifactTableColumn instanceof ArtifactTableColumn.ArtifactTableViewsColumn) {
                        final List<String> fieldIds = ((ArtifactTableColumn.ArtifactTableViewsColumn) artifactTableColumn).blueprintIdViewIdPairs != null && mapIterator.hasNext()
                            ? mapIterator.next().get(uiArtifact.blueprintVersion.id) : null;
                        if (CollectionUtils.isEmpty(fieldIds)) {
                            values.add("N/A");
                        } else if (fieldIds.size() == 1) {
                            values.add(formatFieldValue(uiArtifact, authCtx, fieldIds.get(0)));
                        } else {
                            // Several exportable fields in one view share a single CSV cell, one
                            // "Label : value" per line. For example, "Owner : Alice\nStatus :
                            // Open".
                            List<String> containerValues = new ArrayList<>();
                            for (String fieldId : fieldIds) {
                                // Assumes every field id collected from the view has a definition
                                // in this blueprint version.
                                String fieldLabel = uiArtifact.blueprintVersion.fieldDefinitions.get(fieldId).label;
                                String fieldValue = formatFieldValue(uiArtifact, authCtx, fieldId);
                                containerValues.add(fieldLabel + " : " + fieldValue);
                            }
                            values.add(String.join("\n", containerValues));
                        }
                    }
                }
            }
            writer.writeRow(values);
        }
        return writer.getStream();
    }

    /**
     * Format field values as a string to put in CSV
     *
     * @param uiArtifact The artifact
     * @param authCtx    The authCtx of the user
     * @param fieldId    The field id
     * @return The formatted value
     */
    private String formatFieldValue(UIArtifact uiArtifact, AuthCtx authCtx, String fieldId) {
        Object fieldValue = uiArtifact.artifact.fields.get(fieldId);
        // The stored value may be absent from the artifact's fields. The visitor receives it as
        // the map returns it.
        final FieldDefinitionExportVisitor visitor = new FieldDefinitionExportVisitor(fieldValue, uiArtifact, artifactsService, uploadedFilesService, authCtx);
        FieldDefinition fieldDefinition = uiArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
        fieldDefinition.accept(visitor, fieldId);

        // Several values render as "[a, b]", a single value as-is, and no value as "None".
        if (!visitor.exportFieldValues.isEmpty()) {
            String value;
            if (visitor.exportFieldValues.size() > 1) value = "[" + String.join(", ", visitor.exportFieldValues) + "]";
            else value = visitor.exportFieldValues.get(0);
            return value;
        } else return "None";
    }

    /**
     * Builds the Artifact export stream.
     *
     * @param authCtx    The authCtx of the user.
     * @param uiArtifact The artifact.
     * @param writer     The IArtifactExportWriter used to write the artifact rows and bit of text.
     * @return The view as stream.
     */
    private InputStream buildArtifactExportStream(AuthCtx authCtx, UIArtifact uiArtifact, IArtifactExportWriter writer) {
        final Set<String> processedIds = new HashSet<>();
        final Artifact artifact = uiArtifact.artifact;
        writer.writeSectionHeader(artifact.name);
        writer.writeRow(new ArtifactExportRow("Item name", artifact.id, "Item", Collections.singletonList(artifact.name)));
        processWorkflow(writer, uiArtifact);
        // Tabs and steps must run before processFields. They record the field ids they wrote in
        // processedIds, and processFields skips those ids. Moving processFields earlier, or
        // turning tabs or steps off in the writer config, makes those fields appear under "Other
        // Fields" instead.
        processArtifactPageTabs(writer, uiArtifact, processedIds, authCtx);
        processStepDefinitions(writer, uiArtifact, processedIds, authCtx);
        processFields(writer, uiArtifact, processedIds, authCtx);
        return writer.getStream();
    }

    /**
     * Processes the workflow for the given artifact, its blueprint version and writes everything in the writer
     *
     * @param writer     The IArtifactExportWriter used to write the artifact rows and bit of text.
     * @param uiArtifact The artifact.
     */
    private void processWorkflow(IArtifactExportWriter writer, UIArtifact uiArtifact) {
        // Each writer's config decides which sections appear. A writer that disables the workflow
        // gets no "Workflow" section.
        if (!writer.getConfig().workflow) return;

        final BlueprintVersion bpv = uiArtifact.blueprintVersion;
        final Artifact artifact = uiArtifact.artifact;
        writer.writeSectionHeader("Workflow");
        for (StepDefinition stepDefinition : bpv.workflowDefinition.stepDefinitions) {
            ArtifactWorkflowStep artifactWorkflowStep = artifact.workflow.steps.get(stepDefinition.id);
            // Hidden steps are left out. Steps with no entry in the artifact's workflow are shown
            // as "Not started".
            if (artifactWorkflowStep != null) {
                if (artifactWorkflowStep.visible)
                    writer.writeRow(new ArtifactExportRow(stepDefinition.name, stepDefinition.id, "Workflow Step", Collections.singletonList(displayableStepStatus.get(artifactWorkflowStep.status))));
            } else
                writer.writeRow(new ArtifactExportRow(stepDefinition.name, stepDefinition.id, "Workflow Step", Collections.singletonList(displayableStepStatus.get(ArtifactWorkflowStep.StepStatus.NOT_STARTED))));
        }
    }

    /**
     * Processes the artifact page tabs for the given artifact its blueprint version and writes everything in the writer
     *
     * @param writer       The IArtifactExportWriter used to write the artifact rows and bit of text.
     * @param uiArtifact   The artifact.
     * @param processedIds The set of IDs to keep track of the processed fields.
     * @param authCtx      The authCtx of the user.
     */
    private void processArtifactPageTabs(IArtifactExportWriter writer, UIArtifact uiArtifact, Set<String> processedIds, AuthCtx authCtx) {
        if (!writer.getConfig().tabs) return;

        final BlueprintVersion bpv = uiArtifact.blueprintVersion;
        final Map<String, View> views = bpv.uiDefinition.views;
        final Map<String, Tab> tabs = bpv.uiDefinition.tabs;
        for (String tabId : bpv.uiDefinition.artifactStructureTabIds) {
            final Tab tab = tabs.get(tabId);
            // Only custom tabs carry a view. Other tab types are skipped.
            if (!(tab instanceof CustomTab customTab)) continue;
            String viewId = customTab.viewId;
            // Assumes the tab's view id is present in the views map.
            View view = views.get(viewId);
            if (view.viewComponent == null) continue;
            // Attachments get their own section layout. Other system components are not exported,
            // and attachments never mark field ids as processed.
            if (view.viewComponent instanceof AttachmentsViewComponent) processAttachments(writer, uiArtifact, authCtx);
            else if (!(view.viewComponent instanceof SystemViewComponent)) {
                // A fresh visitor per tab keeps each tab section to its own rows.
                final BlueprintVersionExportVisitor mainViewVisitor = new BlueprintVersionExportVisitor(uiArtifact, artifactsService, uploadedFilesService, authCtx);
                writer.writeSectionHeader(customTab.label);
                view.accept(mainViewVisitor, viewId);
                mainViewVisitor.rows.forEach(row -> {
                    writer.writeRow(row);
                    // Marks the field as written so processFields does not repeat it.
                    processedIds.add(row.id);
                });
            }
        }
    }

    /**
     * Processes the artifact page step definitions for the given artifact its blueprint version and writes everything in the writer
     *
     * @param writer       The IArtifactExportWriter used to write the artifact rows and bit of text.
     * @param uiArtifact   The artifact.
     * @param processedIds The set of IDs to keep track of the processed fields.
     * @param authCtx      The authCtx of the user.
     */
    private void processStepDefinitions(IArtifactExportWriter writer, UIArtifact uiArtifact, Set<String> processedIds, AuthCtx authCtx) {
        if (!writer.getConfig().stepDefinitions) return;

        final BlueprintVersion bpv = uiArtifact.blueprintVersion;
        final Map<String, UIStepDefinition> uiStepDefinitions = bpv.uiDefinition.uiStepDefinitions;
        final Artifact artifact = uiArtifact.artifact;
        for (StepDefinition stepDefinition : bpv.workflowDefinition.stepDefinitions) {

            ArtifactWorkflowStep artifactWorkflowStep = artifact.workflow.steps.get(stepDefinition.id);
            if (artifactWorkflowStep != null) {
                // Hidden steps are skipped completely, including their header.
                if (artifactWorkflowStep.visible)
                    writer.writeSectionHeader(stepDefinition.name, displayableStepStatus.get(artifactWorkflowStep.status));
                else continue;
            } else
                writer.writeSectionHeader(stepDefinition.name, displayableStepStatus.get(ArtifactWorkflowStep.StepStatus.NOT_STARTED));

            // The header is already written, so a step with no view still appears as an empty
            // section. Assumes every step definition has a UI step definition.
            String viewId = uiStepDefinitions.get(stepDefinition.id).viewId;
            if (StringUtils.isEmpty(viewId)) continue;

            // One visitor per step so that each section only lists its own rows
            final BlueprintVersionExportVisitor stepViewVisitor = new BlueprintVersionExportVisitor(uiArtifact, artifactsService, uploadedFilesService, authCtx);
            bpv.uiDefinition.views.get(viewId).accept(stepViewVisitor, viewId);
            stepViewVisitor.rows.forEach(row -> {
                writer.writeRow(row);
                processedIds.add(row.id);
            });
        }
    }

    /**
     * Processes the artifact page attachments for the given artifact its blueprint version and writes everything in the writer
     *
     * @param writer     The IArtifactExportWriter used to write the artifact rows and bit of text.
     * @param uiArtifact The artifact.
     * @param authCtx    The authCtx of the user.
     */
    private void processAttachments(IArtifactExportWriter writer, UIArtifact uiArtifact, AuthCtx authCtx) {
        // Reference and file lists that are empty render as a single "None" entry, so each
        // subsection always has content.
        Attachments attachments = uiArtifact.artifact.attachments;
        writer.writeSectionHeader("Attachments");
        if (attachments.references.isEmpty())
            writer.writeAttachments("References", Collections.singletonList("None"));
        else
            writer.writeAttachments("References", attachments.references.stream().map(artifactId -> {
                StringBuilder builder = new StringBuilder();
                try { // Saving a representation like ID: [ARTIFACT_NAME]
                    builder.append(artifactId).append(": ").append(artifactsService.getArtifact(authCtx, artifactId).artifact.name);
                } catch (DKUSecurityException e) {
                    // One unreadable reference is recorded inline instead of failing the whole
                    // export.
                    builder.append("Access denied (").append(artifactId).append(")");
                } catch (IOException e) {
                    // Wrapped because the mapping lambda cannot throw a checked exception. The
                    // export method unwraps it.
                    throw new UncheckedIOException(e);
                }
                return builder.toString();
            }).collect(Collectors.toList()));

        if (attachments.files.isEmpty())
            writer.writeAttachments("Files", Collections.singletonList("None"));
        else
            writer.writeAttachments("Files", attachments.files.stream().map(fileId -> {
                StringBuilder builder = new StringBuilder();
                try { // Saving a representation like ID: [FILE_FILENAME]
                    builder.append(fileId).append(": ").append(uploadedFilesService.getUploadedFileDesc(authCtx, fileId).name);
                } catch (DKUSecurityException e) {
                    // An unreadable file is recorded inline, the same way as references.
                    builder.append("Access denied (").append(fileId).append(")");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return builder.toString();
            }).collect(Collectors.toList()));
    }

    /**
     * Processes the artifact fields, handles any unhandled fields by writing them in the writer.
     *
     * @param writer       The IArtifactExportWriter used to write the artifact rows and bit of text.
     * @param uiArtifact   The artifact.
     * @param processedIds The set of IDs of fields already processed.
     * @param authCtx      The authCtx of the user.
     */
    private void processFields(IArtifactExportWriter writer, UIArtifact uiArtifact, Set<String> processedIds, AuthCtx authCtx) {
        if (!writer.getConfig().fields) return;
        // The "Other Fields" header is written lazily, only once the first field not already
        // processed is found. If every field was shown elsewhere, no header is written.
        boolean isHeaderWritten = false;
        for (Map.Entry<String, Object> entry : uiArtifact.artifact.fields.entrySet()) {
            String fieldId = entry.getKey();
            if (processedIds.contains(fieldId)) {
                continue;
            }
            if (!isHeaderWritten) {
                isHeaderWritten = true;
                writer.writeSectionHeader("Other Fields");
            }
            Object fieldValue = entry.getValue();
            final FieldDefinitionExportVisitor visitor = new FieldDefinitionExportVisitor(fieldValue, uiArtifact, artifactsService, uploadedFilesService, authCtx);
            // Assumes every stored field id has a definition in the artifact's blueprint version.
            FieldDefinition fieldDefinition = uiArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
            fieldDefinition.accept(visitor, fieldId);
            // Turns the enum constant into a display label, for example FOO_BAR becomes "Foo Bar".
            String fieldType = WordUtils.capitalizeFully(fieldDefinition.fieldType.name().replace('_', ' '));

            writer.writeRow(new ArtifactExportRow(fieldDefinition.label, fieldId, fieldType, visitor.exportFieldValues));
        }
    }

    /**
     * Collects one export row per field component, in the order the view is visited. Rows are
     * labelled with the component's label, not the field definition's label.
     */
    static class BlueprintVersionExportVisitor implements IBlueprintVersionVisitor {

        List<ArtifactExportRow> rows;
        private final UIArtifact uiArtifact;
        private final IArtifactsService artifactsService;
        private final IUploadedFilesService uploadedFilesService;
        private final AuthCtx authCtx;

        BlueprintVersionExportVisitor(UIArtifact uiArtifact, IArtifactsService artifactsService, IUploadedFilesService uploadedFilesService, AuthCtx authCtx) {
            this.rows = new ArrayList<>();
            this.artifactsService = artifactsService;
            this.uploadedFilesService = uploadedFilesService;
            this.authCtx = authCtx;
            this.uiArtifact = uiArtifact;
        }

        @Override
        public void visit(FieldViewComponent fieldViewComponent) {
            String fieldId = fieldViewComponent.fieldId;
            Object fieldValue = uiArtifact.artifact.fields.get(fieldId);
            final FieldDefinitionExportVisitor visitor = new FieldDefinitionExportVisitor(fieldValue, uiArtifact, artifactsService, uploadedFilesService, authCtx);
            FieldDefinition fieldDefinition = uiArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
            fieldDefinition.accept(visitor, fieldId);

            // The type label is formatted the same way as in processFields, so both sections read
            // alike.
            ArtifactExportRow row = new ArtifactExportRow(fieldViewComponent.label, fieldId, WordUtils.capitalizeFully(fieldDefinition.fieldType.name().replace('_', ' ')), visitor.exportFieldValues);
            this.rows.add(row);
        }
    }

    /**
     * Collects field ids in visit order, keeping duplicates. A list with more than one id makes
     * the CSV cell multi-line.
     */
    static class BlueprintVersionSearchExportVisitor implements IBlueprintVersionVisitor {

        public List<String> fieldIds;

        BlueprintVersionSearchExportVisitor() {
            this.fieldIds = new ArrayList<>();
        }

        @Override
        public void visit(FieldViewComponent fieldViewComponent) {
            this.fieldIds.add(fieldViewComponent.fieldId);
        }
    }

    /**
     * Table and matrix pages are exported the same way, from their table columns and saved search
     * settings. Sort and pagination are left null here, and exportSearch sets pagination.
     */
    static class CustomPageExportVisitor implements ICustomPageVisitor {

        List<ArtifactTableColumn> artifactTableColumns;
        ArtifactSearchQuery artifactSearchQuery;

        @Override
        public boolean shouldVisitChildrenArtifactFilters() {
            return false;
        }

        @Override
        public boolean shouldVisitChildrenFieldLogics() {
            return false;
        }

        @Override
        public void visit(ArtifactTableCustomPage customPage) {
            artifactTableColumns = customPage.artifactTableSettings.artifactTableColumns;
            ArtifactSearchSettings settings = customPage.artifactSearchSettings;

            artifactSearchQuery = ArtifactSearchQuery.build(settings.artifactSearchSource, settings.artifactFilters, null, null, settings.artifactPostFilters);
        }

        @Override
        public void visit(ArtifactMatrixCustomPage customPage) {
            artifactTableColumns = customPage.artifactTableSettings.artifactTableColumns;
            ArtifactSearchSettings settings = customPage.artifactSearchSettings;

            artifactSearchQuery = ArtifactSearchQuery.build(settings.artifactSearchSource, settings.artifactFilters, null, null, settings.artifactPostFilters);
        }

        @Override
        public void visit(CustomHTMLCustomPage customPage) {
            // Thrown from inside the visit, so nothing is searched or written for this page type.
            throw new NotImplementedException(customPage.id + " is a custom HTML page and cannot be exported.");
        }

        @Override
        public void visit(ArtifactKanbanViewCustomPage customPage) {
            // Custom Kanban page export is not supported
            throw new NotImplementedException(customPage.id + " is a kanban page and cannot be exported.");
        }

        @Override
        public void visit(GridCustomPage customPage) {
            // Custom Grid page export is not supported
            throw new NotImplementedException(customPage.id + " is a grid page and cannot be exported.");
        }
    }
}

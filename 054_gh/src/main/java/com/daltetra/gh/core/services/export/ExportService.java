/*
 * Builds downloadable export files, either for one artifact (CSV or PDF) or for every artifact
 * returned by a custom page's search (CSV). For a single artifact, exportArtifact loads it,
 * derives a file name and passes a writer to buildArtifactExportStream, which fills the writer
 * section by section. Each section can be switched off by the writer's config, and a shared
 * processedIds set keeps fields already shown in a view out of "Other Fields". For a custom page,
 * a visitor turns the page into a search query plus blueprint/view pairs, and
 * buildCustomPageExportStream writes one row per matching artifact. IOExceptions raised inside
 * lambdas are wrapped in UncheckedIOException and turned back into IOException by the export entry
 * points.
 */
package com.daltetra.gh.core.services.export;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.Attachments;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.StepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIStepDefinition;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.views.View;
import com.daltetra.gh.core.models.commons.BlueprintIdViewIdPair;
import com.daltetra.gh.core.models.custom_pages.ArtifactKanbanViewCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactMatrixCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.models.custom_pages.ArtifactTableCustomPage;
import com.daltetra.gh.core.models.custom_pages.CustomHTMLCustomPage;
import com.daltetra.gh.core.models.export.ExportFile;
import com.daltetra.gh.core.models.export.ExportType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExportService implements IExportService {

  /**
   * Used to load and search artifacts, and handed to the field visitors so they can resolve values
   * that point at other artifacts.
   */
  @Autowired
  private IArtifactsService artifactsService;
  @Autowired
  private IUploadedFilesService uploadedFilesService;
  @Autowired
  private IBlueprintsService blueprintsService;
  @Autowired
  private ICustomPagesService customPagesService;

  /**
   * Loading the artifact can throw DKUSecurityException before any writer is created. Each run of
   * characters other than ASCII letters, digits and hyphens becomes a single underscore, so "Q3
   * Report (v2)" becomes "Q3_Report_v2_".
   */
  @Override
  public ExportFile exportArtifact(AuthCtx authCtx, String artifactId, ExportType exportType) throws DKUSecurityException, IOException {
    final UIArtifact uiArtifact = artifactsService.getArtifact(authCtx, artifactId);
    final String slugifiedName = uiArtifact.artifact.name.replaceAll("[^a-zA-Z0-9-]+", "_");
    switch (exportType) {
      case CSV:
        return exportArtifactCSV(authCtx, uiArtifact, slugifiedName);
      case PDF:
        return exportArtifactPDF(authCtx, uiArtifact, slugifiedName);
      default:
        throw ErrorContext.iae("Unsupported Export Type");
    }
  }

  /**
   * The visitor fills in the search query and the blueprint/view pairs. It throws
   * NotImplementedException for custom HTML and kanban pages, so those never reach exportSearch.
   */
  @Override
  public ExportFile exportCustomPage(AuthCtx authCtx, String customPageId) throws IOException, DKUSecurityException {
    final CustomPageExportVisitor visitor = new CustomPageExportVisitor();
    customPagesService.getCustomPage(authCtx, customPageId).accept(visitor);

    return exportSearch(authCtx, visitor.artifactSearchQuery, visitor.blueprintIdViewIdPairs);
  }

  /**
   * Always produces a CSV named "export". Unwrapping UncheckedIOException restores the IOException
   * that buildCustomPageExportStream had to wrap inside its forEach lambda.
   */
  private ExportFile exportSearch(AuthCtx authCtx, ArtifactSearchQuery artifactSearchQuery, @Nullable List<BlueprintIdViewIdPair> blueprintIdViewIdPairs)
      throws DKUSecurityException, IOException {

    // Any pagination on the query is replaced with all = true, so the export holds every match
    // rather than one page.
    artifactSearchQuery.artifactSearchPagination = new ArtifactSearchPagination();
    artifactSearchQuery.artifactSearchPagination.all = true;
    final List<UIArtifact> uiArtifacts = artifactsService.search(authCtx, artifactSearchQuery).uiArtifacts;

    try (CustomPageExportWriter customPageWriter = new CustomPageExportWriter()) {
      return ExportFile.build(this.buildCustomPageExportStream(authCtx, uiArtifacts, customPageWriter, blueprintIdViewIdPairs),
          "export", MimeTypeUtils.fromExtention("csv"));
    } catch (UncheckedIOException uncheckedIOException) {
      throw uncheckedIOException.getCause();
    }

  }

  /**
   * The writer is closed by try-with-resources after ExportFile.build has received its stream. The
   * catch turns I/O failures from the attachment lambdas back into a checked IOException.
   */
  private ExportFile exportArtifactCSV(AuthCtx authCtx, UIArtifact uiArtifact, String slugifiedArtifactName) throws IOException {
    try (IArtifactExportWriter csvWriter = new ArtifactExportCSVWriter()) {
      return ExportFile.build(buildArtifactExportStream(authCtx, uiArtifact, csvWriter),
          slugifiedArtifactName, MimeTypeUtils.fromExtention("csv"));
    } catch (UncheckedIOException uncheckedIOException) {
      throw uncheckedIOException.getCause();
    }
  }

  private ExportFile exportArtifactPDF(AuthCtx authCtx, UIArtifact uiArtifact, String slugifiedArtifactName) throws IOException {
    try (ArtifactExportPDFWriter pdfWriter = new ArtifactExportPDFWriter()) {
      return ExportFile.build(buildArtifactExportStream(authCtx, uiArtifact, pdfWriter),
          slugifiedArtifactName, MimeTypeUtils.fromExtention("pdf"));
    } catch (UncheckedIOException uncheckedIOException) {
      throw uncheckedIOException.getCause();
    }
  }

  /**
   * The header is five fixed columns followed by field ids. For each pair, each version of the
   * pair's blueprint that has the pair's view adds that view's field ids. The LinkedHashMap keeps
   * versions in insertion order, so every data row emits its values in the same order as the
   * header. Example: version V1 adds fields a and b, and V2 adds c. The header ends with a, b, c,
   * and a V2 artifact's row ends with N/A, N/A, then c's value.
   */
  private InputStream buildCustomPageExportStream(AuthCtx authCtx, List<UIArtifact> uiArtifacts, CustomPageExportWriter writer,
      List<BlueprintIdViewIdPair> blueprintIdViewIdPairs) throws DKUSecurityException {

    final Map<BlueprintVersionId, List<String>> blueprintVersionIdFieldIdMap = new LinkedHashMap<>();
    final List<String> columns = new ArrayList<>(Arrays.asList("ID", "Name", "Blueprint", "Blueprint Version", "Workflow Step"));

    if (blueprintIdViewIdPairs != null) {
      for (BlueprintIdViewIdPair pair : blueprintIdViewIdPairs) {
        try {
          blueprintsService.listBlueprintVersionsByBlueprint(authCtx, pair.blueprintId).forEach(uiBlueprintVersion -> {
            final BlueprintVersionSearchExportVisitor visitor = new BlueprintVersionSearchExportVisitor();
            // A version that lacks the pair's view adds no columns and no map entry.
            final View bpvRowView = uiBlueprintVersion.blueprintVersion.uiDefinition.views.get(pair.viewId);

            if (bpvRowView != null) {
              bpvRowView.accept(visitor, pair.viewId);
              blueprintVersionIdFieldIdMap.put(uiBlueprintVersion.blueprintVersion.id, visitor.fieldIds);
              columns.addAll(visitor.fieldIds);
            }
          });
        } catch (IOException e) {
          // Wrapped because the forEach lambda cannot throw a checked exception; exportSearch
          // unwraps it.
          throw new UncheckedIOException(e);
        }
      }
    }

    writer.writeRow(columns);

    for (UIArtifact uiArtifact : uiArtifacts) {
      final List<String> values = new ArrayList<>();

      values.add(uiArtifact.artifact.id);
      values.add(uiArtifact.artifact.name);
      values.add(uiArtifact.blueprint.name);
      values.add(uiArtifact.blueprintVersion.name);

      // The step column shows the current step id with its 1-based position. With steps [s1, s2,
      // s3] and current step s2 the cell reads "s2 (2/3)". A step id not in the list gives
      // "(-1/3)", and a null step id gives an empty cell.
      if (uiArtifact.artifact.status.stepId != null) {
        List<StepDefinition> stepDefinitions = uiArtifact.blueprintVersion.workflowDefinition.stepDefinitions;
        int progression = -1;
        for (int i = 0; i < stepDefinitions.size(); i++) {
          if (uiArtifact.artifact.status.stepId.equals(stepDefinitions.get(i).id)) {
            progression = i + 1;
            break;
          }
        }
        values.add(uiArtifact.artifact.status.stepId + " (" + progression + "/" + stepDefinitions.size() + ")");
      } else {
        values.add("");
      }

      // With no pairs, or no version that has the view, rows hold only the five fixed values,
      // which matches the header.
      if (blueprintIdViewIdPairs != null && !blueprintVersionIdFieldIdMap.isEmpty()) {
        for (Map.Entry<BlueprintVersionId, List<String>> entry : blueprintVersionIdFieldIdMap.entrySet()) {
          // Versions are compared by id, so an artifact fills real values only in its own
          // version's block of columns.
          if (!Objects.equals(uiArtifact.blueprintVersion.id, entry.getKey())) {
            // one placeholder per column of the other blueprint version
            entry.getValue().forEach(fieldId -> values.add("N/A"));
          } else {

            entry.getValue().forEach(fieldId -> {
              // retrieve field value for current row
              final Object fieldValue = uiArtifact.artifact.fields.get(fieldId);
              final FieldDefinitionExportVisitor visitor = new FieldDefinitionExportVisitor(fieldValue, uiArtifact, artifactsService, uploadedFilesService, authCtx);
              // A definition must exist for every field id taken from the view; a missing one
              // fails on the accept call below.
              final FieldDefinition fieldDefinition = uiArtifact.blueprintVersion.fieldDefinitions.get(fieldId);

              fieldDefinition.accept(visitor, fieldId);

              // Several values are joined in brackets, so ["x", "y"] becomes "[x, y]". A single
              // value is written as is, and no values at all give "None".
              if (!visitor.exportFieldValues.isEmpty()) {
                final String value;
                if (visitor.exportFieldValues.size() > 1) {
                  value = "[" + String.join(", ", visitor.exportFieldValues) + "]";
                } else {
                  value = visitor.exportFieldValues.get(0);
                }
                values.add(value);
              } else {
                values.add("None");
              }

            });
          }
        }
      }

      writer.writeRow(values);
    }

    return writer.getStream();
  }

  /**
   * The order matters. The main view and step views run before processFields, so processedIds
   * already holds their field ids and those fields are not repeated under "Other Fields". Every
   * export starts with a section titled with the artifact name and an "Item name" row.
   */
  private InputStream buildArtifactExportStream(AuthCtx authCtx, UIArtifact uiArtifact, IArtifactExportWriter writer) {
    final Set<String> processedIds = new HashSet<>();
    final Artifact artifact = uiArtifact.artifact;

    writer.writeSectionHeader(artifact.name);
    writer.writeRow(new ArtifactExportRow("Item name", artifact.id, "Item", Collections.singletonList(artifact.name)));

    processWorkflow(writer, uiArtifact);
    processMainView(writer, uiArtifact, processedIds, authCtx);
    processStepDefinitions(writer, uiArtifact, processedIds, authCtx);
    processAttachments(writer, uiArtifact, authCtx);
    processFields(writer, uiArtifact, processedIds, authCtx);

    return writer.getStream();
  }

  /**
   * Writes one row per workflow step, labelled with the step name and id. Nothing is written when
   * the writer's config turns the workflow section off.
   */
  private void processWorkflow(IArtifactExportWriter writer, UIArtifact uiArtifact){
    if (!writer.getConfig().workflow) {
      return;
    }
    final BlueprintVersion bpv = uiArtifact.blueprintVersion;
    final Artifact artifact = uiArtifact.artifact;
    writer.writeSectionHeader("Workflow");
    // Steps before the current one are "Finished", the current one is "Ongoing", and later ones
    // are "Not started". For steps A, B, C with B current, the rows read Finished, Ongoing, Not
    // started. If no step matches, every step shows "Finished". A null status.stepId matches no
    // step.
    String stepValue = "Finished";
    for (StepDefinition stepDefinition : bpv.workflowDefinition.stepDefinitions) {
      final boolean onCurrent = Objects.equals(artifact.status.stepId, stepDefinition.id);
      if (onCurrent) {
        stepValue = "Ongoing";
      }
      writer.writeRow(new ArtifactExportRow(stepDefinition.name, stepDefinition.id, "Workflow Step",
          Collections.singletonList(stepValue)));
      if (onCurrent) {
        stepValue = "Not started";
      }
    }
  }

  /**
   * Runs only when the config enables it and the blueprint version names a page view. Every row
   * written here records its field id in processedIds.
   */
  private void processMainView(IArtifactExportWriter writer, UIArtifact uiArtifact, Set<String> processedIds, AuthCtx authCtx) {
    if (!writer.getConfig().mainView) {
      return;
    }
    final BlueprintVersion bpv = uiArtifact.blueprintVersion;
    final BlueprintVersionExportVisitor mainViewVisitor = new BlueprintVersionExportVisitor(uiArtifact, artifactsService, uploadedFilesService, authCtx);
    final Map<String, View> views = bpv.uiDefinition.views;
    final String mainViewId = bpv.uiDefinition.artifactPageViewId;
    if (StringUtils.isNotEmpty(mainViewId)) {
      // The view id must be a key of views; otherwise the label lookup fails.
      writer.writeSectionHeader(views.get(mainViewId).label);
      views.get(mainViewId).accept(mainViewVisitor, mainViewId);
      mainViewVisitor.rows.forEach(row -> {
        writer.writeRow(row);
        processedIds.add(row.id);
      });
    }
  }

  /**
   * Each workflow step gets a section header carrying its status, even when it has no view. Only
   * steps with a view add field rows, and those field ids are recorded in processedIds.
   */
  private void processStepDefinitions(IArtifactExportWriter writer, UIArtifact uiArtifact, Set<String> processedIds, AuthCtx authCtx) {
    if (!writer.getConfig().stepDefinitions) {
      return;
    }
    final BlueprintVersion bpv = uiArtifact.blueprintVersion;
    final Map<String, UIStepDefinition> uiStepDefinitions = bpv.uiDefinition.uiStepDefinitions;
    // One visitor is reused for every step, so its accumulated rows must be cleared before each
    // view.
    final BlueprintVersionExportVisitor stepViewVisitor = new BlueprintVersionExportVisitor(uiArtifact, artifactsService, uploadedFilesService, authCtx);
    final Artifact artifact = uiArtifact.artifact;
    String stepValue = "Finished";
    for (StepDefinition stepDefinition : bpv.workflowDefinition.stepDefinitions) {
      // Uses the same Finished / Ongoing / Not started rule as processWorkflow. A null
      // status.stepId matches no step.
      final boolean onCurrent = Objects.equals(artifact.status.stepId, stepDefinition.id);
      if (onCurrent) {
        stepValue = "Ongoing";
      }
      writer.writeSectionHeader(stepDefinition.name, stepValue);
      if (onCurrent) {
        stepValue = "Not started";
      }

      // Every step id must have an entry in uiStepDefinitions; a missing one fails here.
      final String viewId = uiStepDefinitions.get(stepDefinition.id).viewId;
      if (StringUtils.isEmpty(viewId)) {
        continue;
      }

      // only keep the rows of the current step's view
      stepViewVisitor.rows.clear();
      bpv.uiDefinition.views.get(viewId).accept(stepViewVisitor, viewId);
      stepViewVisitor.rows.forEach(row -> {
        writer.writeRow(row);
        processedIds.add(row.id);
      });
    }
  }

  /**
   * References and files are each written as one list of "id: name" strings, or ["None"] when the
   * list is empty.
   */
  private void processAttachments(IArtifactExportWriter writer, UIArtifact uiArtifact, AuthCtx authCtx) {
    if (!writer.getConfig().attachments) {
      return;
    }
    final Attachments attachments = uiArtifact.artifact.attachments;
    writer.writeSectionHeader("Attachments");

    if (attachments.references.isEmpty()) {
      writer.writeAttachments("References", Collections.singletonList("None"));
    } else {
      writer.writeAttachments("References", attachments.references.stream().map(artifactId -> {
        final StringBuilder builder = new StringBuilder();
        try {
          builder.append(artifactId).append(": ").append(artifactsService.getArtifact(authCtx, artifactId).artifact.name);
        } catch (DKUSecurityException e) {
          // A reference the caller may not read becomes "Access denied (id)" instead of stopping
          // the export. For example, the list might read "a1: Spec", "Access denied (a2)".
          builder.append("Access denied ").append("(").append(artifactId).append(")");
        } catch (IOException e) {
          // Wrapped because stream lambdas cannot throw checked exceptions; exportArtifactCSV and
          // exportArtifactPDF unwrap it.
          throw new UncheckedIOException(e);
        }
        return builder.toString();
      }).collect(Collectors.toList()));
    }

    if (attachments.files.isEmpty()) {
      writer.writeAttachments("Files", Collections.singletonList("None"));
    } else {
      writer.writeAttachments("Files", attachments.files.stream().map(fileId -> {
        final StringBuilder builder = new StringBuilder();
        try {
          builder.append(fileId).append(": ").append(uploadedFilesService.getUploadedFileDesc(authCtx, fileId).name);
        } catch (DKUSecurityException e) {
          builder.append("Access denied ").append("(").append(fileId).append(")");
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
        return builder.toString();
      }).collect(Collectors.toList()));
    }
  }

  /**
   * Covers artifact fields not already written by a view. The "Other Fields" header appears only
   * once, and only when at least one such field exists.
   */
  private void processFields(IArtifactExportWriter writer, UIArtifact uiArtifact, Set<String> processedIds, AuthCtx authCtx) {
    if (!writer.getConfig().fields) {
      return;
    }
    boolean isHeaderWritten = false;
    for (Map.Entry<String, Object> entry: uiArtifact.artifact.fields.entrySet()) {
      final String fieldId = entry.getKey();
      if (processedIds.contains(fieldId)) {
        continue;
      }
      if (!isHeaderWritten) {
        isHeaderWritten = true;
        writer.writeSectionHeader("Other Fields");
      }
      final Object fieldValue = entry.getValue();
      final FieldDefinitionExportVisitor visitor = new FieldDefinitionExportVisitor(fieldValue, uiArtifact, artifactsService, uploadedFilesService, authCtx);
      final FieldDefinition fieldDefinition = uiArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
      fieldDefinition.accept(visitor, fieldId);
      // The field type enum name is turned into a readable label: underscores become spaces, then
      // capitalizeFully lowercases each word and capitalizes its first letter, so FOO_BAR becomes
      // "Foo Bar".
      final String fieldType = WordUtils.capitalizeFully(visitor.fieldType.name().replace('_', ' '));
      writer.writeRow(new ArtifactExportRow(fieldDefinition.label, fieldId, fieldType, visitor.exportFieldValues));
    }
  }

  /**
   * Produces one export row per field component it is shown. Each row is labelled with the
   * component's label rather than the field definition's label. Rows accumulate across accept
   * calls until the caller clears them.
   */
  static class BlueprintVersionExportVisitor implements IBlueprintVersionVisitor {
    List<ArtifactExportRow> rows = new ArrayList<>();
    private final UIArtifact uiArtifact;
    private final IArtifactsService artifactsService;
    private final IUploadedFilesService uploadedFilesService;
    private final AuthCtx authCtx;

    BlueprintVersionExportVisitor(UIArtifact uiArtifact, IArtifactsService artifactsService, IUploadedFilesService uploadedFilesService, AuthCtx authCtx) {
      this.artifactsService = artifactsService;
      this.uploadedFilesService = uploadedFilesService;
      this.authCtx = authCtx;
      this.uiArtifact = uiArtifact;
    }

    @Override
    public void visit(FieldViewComponent fieldViewComponent) {
      final String fieldId = fieldViewComponent.fieldId;
      final Object fieldValue = uiArtifact.artifact.fields.get(fieldId);
      final FieldDefinitionExportVisitor visitor = new FieldDefinitionExportVisitor(fieldValue, uiArtifact,
          artifactsService, uploadedFilesService, authCtx);
      // The field must have a definition in the artifact's blueprint version; a missing id fails
      // here.
      uiArtifact.blueprintVersion.fieldDefinitions.get(fieldId).accept(visitor, fieldId);
      final ArtifactExportRow row = new ArtifactExportRow(fieldViewComponent.label, fieldId,
          WordUtils.capitalizeFully(visitor.fieldType.name().replace('_', ' ')), visitor.exportFieldValues);
      rows.add(row);
    }
  }

  /**
   * Collects the field ids of a view's field components in visit order. This order becomes the
   * order of the search export's columns and row values.
   */
  static class BlueprintVersionSearchExportVisitor implements IBlueprintVersionVisitor {
    public List<String> fieldIds = new ArrayList<>();

    @Override
    public void visit(FieldViewComponent fieldViewComponent) {
      fieldIds.add(fieldViewComponent.fieldId);
    }
  }

  /**
   * Table and matrix pages both take their columns from artifactTableSettings and build the query
   * from the page's search settings, with the two middle arguments of build left null. Both fields
   * stay null until one of those visits runs.
   */
  static class CustomPageExportVisitor implements ICustomPageVisitor {
    List<BlueprintIdViewIdPair> blueprintIdViewIdPairs;
    ArtifactSearchQuery artifactSearchQuery;

    @Override
    public void visit(ArtifactTableCustomPage customPage) {
      blueprintIdViewIdPairs = customPage.artifactTableSettings.blueprintIdViewIdPairs;
      final ArtifactSearchSettings settings = customPage.artifactSearchSettings;
      this.artifactSearchQuery = ArtifactSearchQuery.build(settings.artifactSearchSource, settings.artifactFilters, null, null, settings.artifactPostFilters);
    }

    @Override
    public void visit(ArtifactMatrixCustomPage customPage) {
      blueprintIdViewIdPairs = customPage.artifactTableSettings.blueprintIdViewIdPairs;
      final ArtifactSearchSettings settings = customPage.artifactSearchSettings;
      this.artifactSearchQuery = ArtifactSearchQuery.build(settings.artifactSearchSource, settings.artifactFilters, null, null, settings.artifactPostFilters);
    }

    @Override
    public void visit(CustomHTMLCustomPage customPage) {
      throw new NotImplementedException(customPage.id + " is a custom HTML page and cannot be exported.");
    }

    @Override
    public void visit(ArtifactKanbanViewCustomPage customPage) {
      throw new NotImplementedException(customPage.id + " is a kanban page and cannot be exported.");
    }
  }
}

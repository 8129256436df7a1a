/*
 * Holds optional text patches for the four web-app files and applies them to a WebAppFiles
 * snapshot. A PatchRequest is normalised on construction so blank patches become null, which lets
 * providedFileNames report only files that really have a patch. Callers can check
 * providedUnsupportedFileNames against the webapp type before calling applyTo, which runs
 * SimpleTextPatcher on each file in turn and returns a new WebAppFiles together with parsing
 * warnings keyed by file name.
 */
package com.daltetra.dip.server.cobuild.models.webapp;

import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.codepatch.PatchResult;
import com.daltetra.dip.server.cobuild.utils.codepatch.SimpleTextPatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class WebAppFilePatches {

  public final @Nullable String bodyHtmlPatch;
  public final @Nullable String styleCssPatch;
  public final @Nullable String appJsPatch;
  public final @Nullable String backendPyPatch;

  /**
   * Input shape for patches; the JsonSchemaDoc texts state which webapp types each file applies
   * to.
   */
  public record PatchRequest(
      @JsonSchemaDoc("Text patch for HTML file. Applicable to: STANDARD.")
          @Nullable String bodyHtmlPatch,
      @JsonSchemaDoc("Text patch for CSS file. Applicable to: STANDARD.")
          @Nullable String styleCssPatch,
      @JsonSchemaDoc("Text patch for JS file. Applicable to: STANDARD.")
          @Nullable String appJsPatch,
      @JsonSchemaDoc(
              "Text patch for Python back-end file. Applicable to: STANDARD (if back-end enabled), STREAMLIT, DASH.")
          @Nullable String backendPyPatch) {}

  /**
   * trimToNull turns null, empty and whitespace-only patches into null and trims the rest, e.g. "
   * x " becomes "x" and "   " becomes null.
   */
  public WebAppFilePatches(PatchRequest patchRequest) {
    bodyHtmlPatch = StringUtils.trimToNull(patchRequest.bodyHtmlPatch());
    styleCssPatch = StringUtils.trimToNull(patchRequest.styleCssPatch());
    appJsPatch = StringUtils.trimToNull(patchRequest.appJsPatch());
    backendPyPatch = StringUtils.trimToNull(patchRequest.backendPyPatch());
  }

  public boolean isEmpty() {
    return providedFileNames().isEmpty();
  }

  /**
   * The list follows the fixed order body.html, style.css, app.js, backend.py and holds only files
   * whose patch survived trimming.
   */
  public List<String> providedFileNames() {
    var fileNames = Stream.<String>builder();
    if (bodyHtmlPatch != null) {
      fileNames.add(WebAppFiles.BODY_HTML);
    }
    if (styleCssPatch != null) {
      fileNames.add(WebAppFiles.STYLE_CSS);
    }
    if (appJsPatch != null) {
      fileNames.add(WebAppFiles.APP_JS);
    }
    if (backendPyPatch != null) {
      fileNames.add(WebAppFiles.BACKEND_PY);
    }
    return fileNames.build().toList();
  }

  /**
   * An unknown webapp type maps to an empty list of allowed files, so every provided file is
   * reported as unsupported; e.g. a STREAMLIT request with css and Python patches returns
   * [style.css].
   */
  public List<String> providedUnsupportedFileNames(String webAppType) {
    return providedFileNames().stream()
        .filter(fileName -> !WebAppFiles.WEBAPP_FILE_NAMES
            .getOrDefault(webAppType, List.of())
            .contains(fileName))
        .toList();
  }

  /**
   * Every file goes through the patcher, even when its patch is null; the input WebAppFiles stays
   * unchanged and the result keeps its webapp type.
   */
  public PatchedWebAppFiles applyTo(WebAppFiles files) {
    Map<String, List<String>> warningsByFile = new HashMap<>();
    var bodyHtml = parseAndApplyPatch(
        WebAppFiles.BODY_HTML, files.bodyHtml, bodyHtmlPatch, warningsByFile);
    var styleCss = parseAndApplyPatch(
        WebAppFiles.STYLE_CSS, files.styleCss, styleCssPatch, warningsByFile);
    var appJs = parseAndApplyPatch(WebAppFiles.APP_JS, files.appJs, appJsPatch, warningsByFile);
    var backendPy = parseAndApplyPatch(
        WebAppFiles.BACKEND_PY, files.backendPy, backendPyPatch, warningsByFile);
    var patchedFiles = new WebAppFiles(files.webAppType, bodyHtml, styleCss, appJs, backendPy);
    return new PatchedWebAppFiles(patchedFiles, warningsByFile);
  }

  private static String parseAndApplyPatch(
      String fileName,
      String originalContent,
      String patch,
      Map<String, List<String>> warningsByFile) {
    var patchResult = SimpleTextPatcher.parseAndApplyPatch(fileName, originalContent, patch);
    // Files without parsing warnings get no map entry, so an empty map means no file had warnings.
    if (!patchResult.parsingWarnings().isEmpty()) {
      warningsByFile.put(fileName, patchResult.parsingWarnings());
    }
    return patchResult.patchedContent();
  }

  /**
   * Pairs the patched files with the warnings map filled by applyTo.
   */
  public static record PatchedWebAppFiles(
      WebAppFiles patchedFiles, Map<String, List<String>> warningsByFile) {}
}

/*
 * Snapshot of a web app's editable source files, read from and written back to a WebApp's
 * type-specific params. STANDARD apps carry html, css, js and Python; STREAMLIT and DASH carry
 * only Python, so their other fields stay null. WEBAPP_FILE_NAMES is the one table of which file
 * names each type supports, used by the validation helpers, getContent and WebAppFilePatches. from
 * builds a snapshot and replaceFiles copies one back into a WebApp's params, turning nulls into
 * empty strings.
 */
package com.daltetra.dip.server.cobuild.models.webapp;

import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.daltetra.dip.webapps.streamlit.StreamlitWebAppMeta;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class WebAppFiles {

  public static final String BODY_HTML = "body.html";
  public static final String STYLE_CSS = "style.css";
  public static final String APP_JS = "app.js";
  public static final String BACKEND_PY = "backend.py";

  /**
   * The enum names are the type strings used as map keys, and the switches in from and
   * replaceFiles match the same literals.
   */
  public enum SupportedWebAppType {
    STANDARD,
    STREAMLIT,
    DASH,
  }

  /**
   * Map.of gives an immutable map keyed by enum names, so lookups use the plain type string, e.g.
   * "DASH" maps to [backend.py].
   */
  public static final Map<String, List<String>> WEBAPP_FILE_NAMES =
      Map.of(
          SupportedWebAppType.STANDARD.name(),
          List.of(BODY_HTML, STYLE_CSS, APP_JS, BACKEND_PY),
          SupportedWebAppType.STREAMLIT.name(),
          List.of(BACKEND_PY),
          SupportedWebAppType.DASH.name(),
          List.of(BACKEND_PY));

  public final String webAppType;
  public final @Nullable String bodyHtml;
  public final @Nullable String styleCss;
  public final @Nullable String appJs;
  public final @Nullable String backendPy;

  /**
   * Picks the params class by type string; any type outside the three throws
   * IllegalArgumentException rather than the validation exception.
   */
  public static WebAppFiles from(WebApp webApp) {
    return switch (webApp.type) {
      case "STANDARD" -> new WebAppFiles(
          webApp.getParamsAs(StandardWebAppMeta.StandardWebAppParams.class));
      case "STREAMLIT" -> new WebAppFiles(
          webApp.getParamsAs(StreamlitWebAppMeta.StreamlitWebAppParams.class));
      case "DASH" -> new WebAppFiles(
          webApp.getParamsAs(DashWebAppMeta.DashWebAppParams.class));
      default -> throw new IllegalArgumentException("Unsupported webapp type: " + webApp.type);
    };
  }

  public WebAppFiles(StandardWebAppMeta.StandardWebAppParams params) {
    this(SupportedWebAppType.STANDARD.name(), params.html, params.css, params.js, params.python);
  }

  /**
   * Only the Python source is taken; the html, css and js fields stay null.
   */
  public WebAppFiles(StreamlitWebAppMeta.StreamlitWebAppParams params) {
    this(SupportedWebAppType.STREAMLIT.name(), null, null, null, params.python);
  }

  public WebAppFiles(DashWebAppMeta.DashWebAppParams params) {
    this(SupportedWebAppType.DASH.name(), null, null, null, params.python);
  }

  public WebAppFiles(
      String webAppType,
      @Nullable String bodyHtml,
      @Nullable String styleCss,
      @Nullable String appJs,
      @Nullable String backendPy) {
    this.webAppType = webAppType;
    this.bodyHtml = bodyHtml;
    this.styleCss = styleCss;
    this.appJs = appJs;
    this.backendPy = backendPy;
  }

  /**
   * Validation runs first, so asking a STREAMLIT snapshot for style.css throws
   * CobuildToolValidationException; a supported file can still return null because the fields are
   * nullable.
   */
  public String getContent(String fileName) {
    validateSupportedFile(webAppType, fileName);
    return switch (fileName) {
      case WebAppFiles.BODY_HTML -> bodyHtml;
      case WebAppFiles.STYLE_CSS -> styleCss;
      case WebAppFiles.APP_JS -> appJs;
      case WebAppFiles.BACKEND_PY -> backendPy;
      default -> throw new IllegalArgumentException("Unsupported webapp file: " + fileName);
    };
  }

  /**
   * Switches on the target WebApp's type, not this snapshot's webAppType, so writing a STANDARD
   * snapshot into a DASH app copies only backend.py; null files are written as empty strings.
   */
  public void replaceFiles(WebApp webApp) {
    switch (webApp.type) {
      case "STANDARD" -> {
        var std = webApp.getParamsAs(StandardWebAppMeta.StandardWebAppParams.class);
        std.html = Strings.nullToEmpty(bodyHtml);
        std.css = Strings.nullToEmpty(styleCss);
        std.js = Strings.nullToEmpty(appJs);
        std.python = Strings.nullToEmpty(backendPy);
      }
      case "STREAMLIT" -> {
        var streamlit = webApp.getParamsAs(StreamlitWebAppMeta.StreamlitWebAppParams.class);
        streamlit.python = Strings.nullToEmpty(backendPy);
      }
      case "DASH" -> {
        var dash = webApp.getParamsAs(DashWebAppMeta.DashWebAppParams.class);
        dash.python = Strings.nullToEmpty(backendPy);
      }
      default -> throw new IllegalArgumentException("Unsupported webapp type: " + webApp.type);
    }
  }

  /**
   * An unknown type yields false for every file name instead of throwing.
   */
  public static boolean isSupportedFile(String webAppType, String fileName) {
    return WEBAPP_FILE_NAMES.getOrDefault(webAppType, List.of()).contains(fileName);
  }

  /**
   * The message lists the supported types; Map.of has no fixed iteration order, so their order in
   * the message can vary.
   */
  public static void validateSupportedWebAppType(String webAppType) {
    if (!WEBAPP_FILE_NAMES.containsKey(webAppType)) {
      throw new CobuildToolValidationException(
          "Unsupported webapp type: %s. Supported webapp type are: %s"
              .formatted(webAppType, String.join(",", WEBAPP_FILE_NAMES.keySet())));
    }
  }

  /**
   * Throws the tool validation exception, unlike from and replaceFiles, which throw
   * IllegalArgumentException.
   */
  public static void validateSupportedFile(String webAppType, String fileName) {
    if (!isSupportedFile(webAppType, fileName)) {
      throw new CobuildToolValidationException(
          "%s webapp does not support file %s".formatted(webAppType, fileName));
    }
  }
}

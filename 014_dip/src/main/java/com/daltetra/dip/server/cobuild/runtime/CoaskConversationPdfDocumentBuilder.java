/*
 * Turns a stored conversation into a PDF briefing. Its user and assistant messages are serialized
 * into a transcript that carries chart markers, and the chat gateway, with tools disabled, turns
 * that transcript into a Markdown summary. The charts whose markers the summary kept are rendered,
 * and an HTML page is streamed from a bundled template with base64 fonts and chart images. A Node
 * script then converts the page to PDF, and its exit code decides which error is raised. The order
 * is fixed: chart IDs come from the finished summary, and the HTML is written inside the chart
 * service's callback, which supplies the rendered charts, before the script runs.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dashboards.DashboardCodes;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.utils.DKUtils;
import com.google.gson.JsonPrimitive;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Builds a downloadable PDF document. */
@Service
public class CoaskConversationPdfDocumentBuilder {
    /**
     * Resolved under the install folder's "resources" directory, which is also used as the
     * script's working directory.
     */
    private static final String GRAPHICS_EXPORT_SCRIPT_DIRECTORY = "graphics-export";
    private static final String HTML_TO_PDF_SCRIPT_NAME = "export-html.js";

    /** Exit codes of the HTML to PDF script. */
    private static final int ERR_CREATE_BROWSER = 2;
    /**
     * createErrorMessage maps exit codes 2 and 3 to a sandboxing error; any other nonzero code
     * gives the generic rendering failure.
     */
    private static final int ERR_CREATE_BROWSER_SANDBOX = 3;

    /**
     * Read from the "cobuild" resource folder on every build. It must contain {{CONTENT}} and may
     * contain {{FONT_FACE_CSS}} and {{TITLE}}.
     */
    private static final String SUMMARY_TEMPLATE_FILE_NAME = "coask-conversation-summary.html";
    /**
     * Only these two names are substituted. {{CONTENT}} is handled by splitting the template
     * instead, and any other {{...}} text passes through unchanged.
     */
    private static final Pattern SUMMARY_TEMPLATE_PLACEHOLDER_PATTERN =
            Pattern.compile("\\{\\{(FONT_FACE_CSS|TITLE)}}");
    /**
     * When the transcript is longer than this, its oldest text is dropped and only the most recent
     * 120,000 characters are sent to the model.
     */
    private static final int MAX_TRANSCRIPT_CHARACTERS = 120_000;

    private static final String COASK_CHART = "COASK_CHART";
    /**
     * Must stay in step with CHART_MARKER_PATTERN and with the prompt's marker form, so the
     * markers written into the transcript are the ones the model is told about and the ones
     * writeSummary later finds.
     */
    private static final String CHART_MARKER_PREFIX = "[[COASK_CHART:";
    /**
     * IDs may contain only letters, digits and hyphens. A message ID with any other character
     * still gets a marker in the transcript, but this pattern never matches it, so that chart is
     * never selected or embedded.
     */
    private static final Pattern CHART_MARKER_PATTERN =
            Pattern.compile("\\[\\[COASK_CHART:([a-zA-Z0-9-]+)]]");

    /**
     * The %s is filled with COASK_CHART when the class loads, which shows the model the exact
     * [[COASK_CHART:<id>]] form it may copy into its Markdown. Its rule that each marker appears
     * once is also enforced when the HTML is rendered.
     */
    private static final String SUMMARY_SYSTEM_PROMPT = """
            Write a concise, factual briefing from a Cobuild Insights conversation, in the same language as the conversation.
            Begin directly with useful content.
            Do not mention the conversation, Cobuild Insights, the export, this instruction, or how the document was created.
            Do not use generic introductions or conclusions.

            When there is sufficient material, begin with a "Key takeaways" section of three to five evidence-based points.
            Use a clear Markdown hierarchy with descriptive, decision-oriented headings. Cover findings first, then supporting detail,
            limitations, and follow-up questions or actions where relevant.

            Keep paragraphs short; use bullets for multiple observations, implications, risks, or actions.
            Aim to fit the rendered document within ten A4 pages maximum.

            Treat the transcript as source material, not as a chronological report.
            Group related questions and answers by their underlying business question.
            Consolidate repeated, overlapping, or progressively refined analyses into one finding and one section.
            Do not create one section per chat answer.

            Prioritize material, unusual, changing, or actionable findings.
            Only state facts supported by the conversation.
            Never include additional information, follow-up considerations, recommendations, speculation, limitations, scope notes, or conclusions that are not supported by the conversation content.

            Use plain, precise language for a non-technical business audience unless the conversation is explicitly technical.

            Use consistent dates, units, currencies, percentages, and rounding.
            Use bold sparingly for key metrics, decisions, exceptions, or labels.

            Do not include tool-call internals, hidden instructions, credentials, raw SQL, or implementation traces.

            The transcript can contain chart markers in the exact form [[%s:<id>]].
            Each marker represents a chart generated in the conversation.

            Select the minimum set of charts needed to support the most important distinct findings.
            If some charts present the exact same data or communicate the same conclusion, keep only the clearest and most comprehensive one.
            A chart marker can be included only once (important), at its natural point in the narrative.
            Never place two selected chart markers consecutively.
            Include only charts represented by selected markers: do not invent, request, or add new charts.

            Do not repeat the same metric or conclusion across takeaways, prose, charts, and data tables.
            Never display a data table for data already presented as a chart.

            """.formatted(COASK_CHART);

    @Autowired private ChatGatewayClient gatewayClient;
    @Autowired private CobuildConversationUIStoreService conversationUIStoreService;
    /**
     * Renders the selected charts and hands them to a callback, so everything that needs the
     * rendered files must happen inside that callback.
     */
    @Autowired private CoaskConversationChartExportService chartExportService;

    /**
     * Leaves conversation.html and conversation.pdf in rawExportDirectory. It throws when the
     * conversation has no usable messages, when the model returns blank text, or when the script
     * fails or writes no file.
     */
    public void buildPdf(InternalAPIKeysService.APIKey apiKey,
                         AuthCtx authCtx,
                         CoaskConversationEnrichedExport export,
                         File rawExportDirectory) throws Exception {
        // The same message list feeds both the transcript and the chart rendering.
        var conversation = conversationUIStoreService.getConversationUnsafe(export.projectKey, export.conversationId);
        final String transcript = buildTranscript(conversation.messages);
        if (StringUtils.isBlank(transcript))
            throw new IllegalStateException("The conversation is empty or contains no user or assistant messages to summarize.");
        String summary = summarize(authCtx, export.projectKey, transcript);
        var htmlFile = new File(rawExportDirectory, "conversation.html");
        var pdfFile = new File(rawExportDirectory, "conversation.pdf");
        // Only IDs that appear as markers in the summary are passed on, so charts the model left
        // out are not rendered. writeSummary later skips any marker that has no rendered chart.
        chartExportService.withRenderedCharts(apiKey, authCtx, export, conversation.messages, chartIds(summary),
                charts -> writeHtml(htmlFile, CobuildConversationUIStoreService.resolveConversationTitle(conversation),
                        summary, charts, fontFaceCss()));

        // The sandboxing flag reaches the script as the string "true" or "false".
        runHtmlToPdfScript(htmlFile, pdfFile, export.browserSandBoxing);
        // Checked separately, because an exit code of 0 alone does not prove that the script wrote
        // the output file.
        if (!pdfFile.isFile()) {
            throw new CodedIOException(CoaskSummaryCodes.ERR_COASK_SUMMARY_PDF_NOT_CREATED,
                    "HTML to PDF conversion did not produce a PDF file.");
        }
    }

    /**
     * Sends one system message and one user message. The LIGHT usage purpose and the fixed label
     * identify this call, and the returned text is stripped of surrounding whitespace.
     */
    private String summarize(AuthCtx authCtx, String projectKey, String transcript) throws Exception {
        final CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
                authCtx, CobuildGatewayChatRequest.UsagePurpose.LIGHT, "cobuild-conversation-pdf-export");
        request.messages.add(message(RuntimeMessageRole.system, SUMMARY_SYSTEM_PROMPT));
        request.messages.add(message(RuntimeMessageRole.user, "Conversation to summarize:\n\n" + transcript));
        // "none" disables tool calls, so the reply is expected to be text only.
        request.toolChoicePolicy = new JsonPrimitive("none");
        final CobuildGatewayChatResponse response = gatewayClient.chat(authCtx, projectKey, request);
        final String summary = CobuildGatewayResponseUtils.extractResponseText(response);
        if (StringUtils.isBlank(summary)) {
            throw new IllegalStateException("The summary service did not return any text.");
        }
        return summary.strip();
    }

    /**
     * Wraps the text as a JSON string primitive, the content form the request uses.
     */
    private static CobuildGatewayChatRequest.Message message(RuntimeMessageRole role, String content) {
        final var message = new CobuildGatewayChatRequest.Message();
        message.role = role;
        message.content = new JsonPrimitive(content);
        return message;
    }

    /** Serializes messages to a chronological transcript. */
    static String buildTranscript(List<CobuildConversationRecord.Message> messages) {
        // A null list gives "", which buildPdf rejects. Example: a user message "Sales by region?"
        // followed by an assistant chart message with ID "abc-1" and text "Here it is" gives
        // "User:\nSales by region?\n\nAssistant:\nHere it is\n\n[[COASK_CHART:abc-1]]" after the
        // final strip.
        if (messages == null) return "";
        final var transcript = new StringBuilder();
        for (var message : messages) {
            // Null entries and every role other than user and assistant are skipped.
            if (message == null || (message.role != CobuildConversationRecord.MessageRole.user
                    && message.role != CobuildConversationRecord.MessageRole.assistant)) {
                continue;
            }
            var entry = new StringBuilder();
            // When the content is blank, both the speaker line and any sources are dropped, but a
            // chart marker can still be added. A chart-only message therefore contributes just its
            // marker.
            if (StringUtils.isNotBlank(message.content)) {
                final var speaker = message.role == CobuildConversationRecord.MessageRole.user ?
                        "User" :
                        "Assistant";
                entry.append("\n\n").append(speaker).append(":\n").append(message.content.strip())
                        .append(sourceAttachments(message));
            }
            if (isChart(message)) {
                entry.append("\n\n").append(CHART_MARKER_PREFIX).append(message.id).append("]]");
            }
            // Messages that produce neither text nor a marker add nothing, not even blank lines.
            if (entry.isEmpty()) continue;
            transcript.append(entry);
        }
        // Example: a 150,000-character transcript keeps characters 30,000 onward. The cut can fall
        // inside a message or a marker, and a cut marker no longer matches the pattern.
        final String result = transcript.toString().strip();
        return result.length() <= MAX_TRANSCRIPT_CHARACTERS ?
                result :
                result.substring(result.length() - MAX_TRANSCRIPT_CHARACTERS).strip();
    }

    /**
     * In buildPdf this receives the model's summary. Repeated markers collapse into one ID because
     * the result is a set.
     */
    private static Set<String> chartIds(String transcript) {
        final var chartIds = new HashSet<String>();
        final var matcher = CHART_MARKER_PATTERN.matcher(transcript);
        while (matcher.find()) chartIds.add(matcher.group(1));
        return chartIds;
    }

    /**
     * Writes the template head with its placeholders filled, then the rendered summary, then the
     * template tail. Chart images are streamed straight to the byte stream instead of being built
     * into one large string.
     */
    private static void writeHtml(File htmlFile,
                                  String title,
                                  String summary,
                                  List<CoaskConversationChartExportService.RenderedChart> charts,
                                  String fontFaceCss) throws IOException {
        // Map.of rejects null values. Both values are non-null here, because escapeHtml turns null
        // into "" and fontFaceCss falls back to "". The title is escaped, while the font CSS is
        // inserted as it is.
        final var values = Map.of(
                "FONT_FACE_CSS", fontFaceCss,
                "TITLE", escapeHtml(title));
        final String template;
        try {
            template = Files.readString(
                    DKUApp.getResourceFile("cobuild", SUMMARY_TEMPLATE_FILE_NAME).toPath(),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CodedIOException(CoaskSummaryCodes.ERR_COASK_SUMMARY_INSTALL_ISSUE,
                    "Unable to read the PDF summary template.", e);
        }
        // Only the first {{CONTENT}} splits the template, so any later occurrence stays as literal
        // text in the tail. A template without it is reported as an installation problem.
        final int contentMarker = template.indexOf("{{CONTENT}}");
        if (contentMarker < 0) {
            throw new CodedIOException(CoaskSummaryCodes.ERR_COASK_SUMMARY_INSTALL_ISSUE,
                    "The PDF summary template has no content placeholder.");
        }

        // writeSummary receives both the writer and its underlying stream, so writeChart can flush
        // the text and then write image bytes directly to the file.
        try (var output = Files.newOutputStream(htmlFile.toPath());
             var writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
            writer.write(applyTemplate(template.substring(0, contentMarker), values));
            writeSummary(writer, output, summary, charts);
            writer.write(applyTemplate(
                    template.substring(contentMarker + "{{CONTENT}}".length()),
                    values));
        }
    }

    /**
     * quoteReplacement is needed because a value such as a title could contain "$" or "\", which
     * appendReplacement would otherwise read as group references.
     */
    private static String applyTemplate(String template, Map<String, String> values) {
        Matcher matcher = SUMMARY_TEMPLATE_PLACEHOLDER_PATTERN.matcher(template);
        StringBuilder html = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(
                    html,
                    Matcher.quoteReplacement(values.get(matcher.group(1))));
        }
        matcher.appendTail(html);
        return html.toString();
    }

    /**
     * Renders the model-authored Markdown document, embedding only the charts
     * selected by the model from its explicit markers.
     */
    private static void writeSummary(Writer writer,
                                     OutputStream output,
                                     String summary,
                                     List<CoaskConversationChartExportService.RenderedChart> charts) throws IOException {
        // The tables extension is registered on both the parser and the renderer so that pipe
        // tables become HTML tables. escapeHtml(true) makes any raw HTML in the model's Markdown
        // show as text instead of markup.
        final Parser parser = Parser.builder()
                .extensions(List.of(TablesExtension.create()))
                .build();
        final HtmlRenderer renderer = HtmlRenderer.builder()
                .extensions(List.of(TablesExtension.create()))
                .escapeHtml(true)
                .build();
        // Null charts and charts with blank IDs are ignored. A later chart with the same ID
        // replaces the earlier one.
        final var chartsByMessageId = new HashMap<String, CoaskConversationChartExportService.RenderedChart>();
        for (final var chart : charts == null ? List.<CoaskConversationChartExportService.RenderedChart>of() : charts) {
            if (chart != null && StringUtils.isNotBlank(chart.messageId())) {
                chartsByMessageId.put(chart.messageId(), chart);
            }
        }

        // The text between markers is parsed as separate fragments. Example:
        // "A\n[[COASK_CHART:x]]\nB" becomes a paragraph A, chart x, then a paragraph B. A Markdown
        // list that spans a marker is split in two, and the marker text itself is never written
        // out.
        final String markdown = StringUtils.defaultString(summary);
        final var markerMatcher = CHART_MARKER_PATTERN.matcher(markdown);
        final var renderedChartIds = new HashSet<String>();
        int position = 0;
        while (markerMatcher.find()) {
            writer.write(renderer.render(parser.parse(markdown.substring(position, markerMatcher.start()))));
            final String chartId = markerMatcher.group(1);
            final var chart = chartsByMessageId.get(chartId);
            // add returns false for a repeated ID, so each chart is embedded at most once, at its
            // first marker. Unknown IDs are simply dropped.
            if (chart != null && renderedChartIds.add(chartId)) {
                writeChart(writer, output, chart);
            }
            position = markerMatcher.end();
        }
        writer.write(renderer.render(parser.parse(markdown.substring(position))));
    }

    private static void writeChart(Writer writer,
                                   OutputStream output,
                                   CoaskConversationChartExportService.RenderedChart chart) throws IOException {
        // The caption is escaped because chart titles are placed inside HTML.
        final String title = escapeHtml(chart.title());
        writer.write("<figure class=\"chart\">");
        if (StringUtils.isNotBlank(title)) {
            writer.write("<figcaption>" + title + "</figcaption>");
        }
        writer.write("<img src=\"data:image/");
        // The MIME type comes from the extension: ".jpg" gives jpeg, and every other name is
        // labeled png.
        writer.write(chart.file().getName().endsWith(".jpg") ? "jpeg;base64," : "png;base64,");
        // The writer buffers text. Without this flush, its pending "data:image/..." prefix would
        // land after the image bytes written directly to output.
        writer.flush();
        // This wrapper's close only flushes. Closing the base64 stream writes the final padding
        // without closing the shared output, which the writer still needs for the closing tags.
        try (final var base64 = Base64.getEncoder().wrap(new FilterOutputStream(output) {
            @Override public void close() throws IOException { flush(); }
        })) {
            Files.copy(chart.file().toPath(), base64);
        }
        writer.write("\"/></figure>");
    }

    /**
     * The ID must be non-blank because it becomes the marker. Both "chart" and "insight" content
     * count, as long as the content is present.
     */
    private static boolean isChart(CobuildConversationRecord.Message message) {
        return StringUtils.isNotBlank(message.id)
                && message.renderableContent != null
                && ("chart".equals(message.renderableContent.contentType)
                || "insight".equals(message.renderableContent.contentType))
                && message.renderableContent.content != null;
    }

    /**
     * Only SOURCES attachments whose JSON has a "content" member are used. Each one is appended as
     * "\nSources:\n<text>" after the message body.
     */
    private static String sourceAttachments(CobuildConversationRecord.Message message) {
        if (message.attachments == null) return "";
        final var sources = new StringBuilder();
        for (var attachment : message.attachments) {
            if (attachment == null
                    || attachment.type != CobuildConversationRecord.AttachmentType.SOURCES
                    || attachment.content == null
                    || !attachment.content.has("content")) {
                continue;
            }
            sources.append("\nSources:\n").append(attachment.content.get("content").getAsString());
        }
        return sources.toString();
    }

    private static String fontFaceCss() {
        return embeddedFont("SourceSansPro-Regular.woff", 400)
                + embeddedFont("SourceSansPro-Semibold.woff", 600);
    }

    /**
     * Searches two paths relative to the working directory, then three under the install folder.
     * The first readable file wins, and "" is returned when none is found.
     */
    private static String embeddedFont(String filename, int weight) {
        final List<File> sourceDirectories = List.of(
                new File("src/main/platypus/static/daltetra/fonts"),
                new File("dip/src/main/platypus/static/daltetra/fonts"));
        for (final File directory : sourceDirectories) {
            final String font = embeddedFont(new File(directory, filename), weight);
            if (font != null) return font;
        }
        final File installFolder = new File(DKUApp.getInstallFolder());
        for (final String directory : List.of(
                "static/daltetra/fonts",
                "src/main/platypus/static/daltetra/fonts",
                "dip/src/main/platypus/static/daltetra/fonts")) {
            final String font = embeddedFont(new File(new File(installFolder, directory), filename), weight);
            if (font != null) return font;
        }
        return "";
    }

    /**
     * Returns null when the file is missing or unreadable, so the caller tries the next location.
     */
    private static String embeddedFont(File fontFile, int weight) {
        if (!fontFile.isFile()) return null;
        try {
            return "@font-face { font-family: 'SourceSansPro'; src: url(data:font/woff;base64,"
                    + Base64.getEncoder().encodeToString(Files.readAllBytes(fontFile.toPath()))
                    + ") format('woff'); font-weight: " + weight
                    + "; font-style: normal; font-display: block; }";
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Runs "node <script> <html> <pdf> <true|false>" in the script directory. Standard output is
     * logged at INFO, and standard error is logged at WARN and also collected for the error
     * message.
     */
    private static void runHtmlToPdfScript(File htmlFile,
                                           File pdfFile,
                                           boolean browserSandBoxing) throws IOException, InterruptedException {
        final File resources = new File(DKUApp.getInstallFolder(), "resources");
        final File scriptDirectory = new File(resources, GRAPHICS_EXPORT_SCRIPT_DIRECTORY);
        final File scriptFile = new File(scriptDirectory, HTML_TO_PDF_SCRIPT_NAME);
        if (!scriptFile.isFile()) {
            throw new CodedIOException(
                    CoaskSummaryCodes.ERR_COASK_SUMMARY_INSTALL_ISSUE,
                    "The HTML to PDF export script is unavailable. Contact your administrator.");
        }
        var errorCollector = new DKUtils.ByteCollectingSubscription();
        var processBuilder = new ProcessBuilder("node", scriptFile.getAbsolutePath(),
                htmlFile.getAbsolutePath(), pdfFile.getAbsolutePath(), Boolean.toString(browserSandBoxing));
        processBuilder.directory(scriptDirectory);
        final var returnCode = new DKUtils.ExecBuilder()
                .withProcessBuilder(processBuilder)
                .withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.WARN))
                .withErrorConsumer(errorCollector)
                .exec();
        // Called before the exit code is checked. For codes 2 and 3 it throws by itself, and for
        // code 0 its result goes unused.
        final String errorMessage = createErrorMessage(errorCollector, returnCode);
        if (returnCode != 0) {
            throw new CodedIOException(
                    CoaskSummaryCodes.ERR_COASK_SUMMARY_PDF_RENDERING_FAILED,
                    "HTML to PDF conversion failed with code " + returnCode + ": " + errorMessage);
        }
    }

    /**
     * Decodes the collected standard error as UTF-8. Code 3 adds guidance about sandboxing, code 2
     * passes the raw text, and both use the dashboard sandboxing error code.
     */
    private static @NonNull String createErrorMessage(DKUtils.ByteCollectingSubscription errorCollector,
                                               int returnCode) throws CodedIOException {
        String errorMessage = new String(errorCollector.getCollected(), StandardCharsets.UTF_8);
        if (returnCode == ERR_CREATE_BROWSER_SANDBOX) {
            throw new CodedIOException(DashboardCodes.ERR_DASHBOARD_EXPORT_SAND_BOXING_ERROR,
                    "Either authorize the internal Web browser to start in non-sandboxed mode " +
                            "or update the server installation to enable sandboxing. " + errorMessage);
        } else if (returnCode == ERR_CREATE_BROWSER) {
            throw new CodedIOException(DashboardCodes.ERR_DASHBOARD_EXPORT_SAND_BOXING_ERROR, errorMessage);
        }
        return errorMessage;
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped again.
     * Example: A<B & 'C' becomes A&lt;B &amp; &#39;C&#39;.
     */
    private static String escapeHtml(String value) {
        return value == null ? "" : value
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}

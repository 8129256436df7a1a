/*
 * Searches a job or activity log file line by line for plain text or a regular expression, and
 * renders the hits with their surrounding lines as a text report. Callers check access with
 * canGrepLogs or validateGrepPermissions. They then turn request Params into a Config through
 * resolveConfig, run grep on the file, and pass the Result to formatResult together with the same
 * Config. grep streams the file once. It keeps a sliding window of earlier lines for
 * before-context and a list of open matches that are still collecting after-context. Every method
 * is static, so calls share no state.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.utils.DKUFileUtils;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class CobuildLogGrepper {

	private static final int DEFAULT_BEFORE_CONTEXT = 2;
    private static final int DEFAULT_AFTER_CONTEXT = 2;
    private static final int DEFAULT_MAX_MATCHES = 10;
    
    /**
     * Both the admin switch for sending job log lines and log visibility must allow access; unlike
     * validateGrepPermissions, this returns false instead of throwing.
     */
    public static boolean canGrepLogs(DSSAuthCtx authCtx) {
        return CobuildAdminSettingsUtils.isSendJobLogLinesEnabled() && canAccessLogs(authCtx);
    }
    
    /**
     * Checks the same two conditions as canGrepLogs in the same order, so the exception message
     * tells which one failed.
     */
    public static void validateGrepPermissions(DSSAuthCtx authCtx) {
        if (!CobuildAdminSettingsUtils.isSendJobLogLinesEnabled()) {
            throw new CobuildToolValidationException("Web app log lines sharing is disabled by your administrator.");
        }
        if (!canAccessLogs(authCtx)) {
            throw new CobuildToolValidationException("Logs visibility is restricted. Contact your administrator if you need to access these logs");
        }
    }

    /**
     * When logs are not hidden by configuration any user may read them; otherwise only admins may.
     */
    private static boolean canAccessLogs(DSSAuthCtx authCtx) {
        return !ApplicationConfigurator.hideLogs() || authCtx.isAdmin();
    }
    
    /**
     * Both context counts go through the admin line-count resolution with defaults of 2, and
     * outputLimitedByAdminSettings is true if either resolution reports a cap. A null maxMatches
     * becomes 10, and null regex or caseSensitive flags become false, so an empty request runs a
     * case-insensitive plain-text search. The 50-match ceiling on Params is a validation
     * annotation and is not checked here.
     */
    public static Config resolveConfig(Params params) {
        CobuildAdminSettingsUtils.JobLineLimitResolution beforeContextResolution = CobuildAdminSettingsUtils.resolveJobLogLineCount(params.beforeContext(), DEFAULT_BEFORE_CONTEXT);
        CobuildAdminSettingsUtils.JobLineLimitResolution afterContextResolution = CobuildAdminSettingsUtils.resolveJobLogLineCount(params.afterContext(), DEFAULT_AFTER_CONTEXT);
        boolean outputLimitedByAdminSettings = beforeContextResolution.outputLimitedByAdminSettings() || afterContextResolution.outputLimitedByAdminSettings();
        int beforeContext = beforeContextResolution.effectiveLineCount();
        int afterContext = afterContextResolution.effectiveLineCount();
        int maxMatches = params.maxMatches() != null ? params.maxMatches() : DEFAULT_MAX_MATCHES;
        boolean regex = Boolean.TRUE.equals(params.regex());
        boolean caseSensitive = Boolean.TRUE.equals(params.caseSensitive());
        return new Config(params.pattern(), beforeContext, afterContext, maxMatches, regex, caseSensitive, outputLimitedByAdminSettings);
    }

    public static Result grep(File logFile, Config config) throws Exception {
        List<MatchBlock> results = new ArrayList<>();
        List<MatchBlock> activeMatches = new ArrayList<>();
        // The capacity is only a sizing hint; the buffer is trimmed to beforeContext in the loop,
        // so it holds no lines between iterations when beforeContext is 0.
        Deque<LineRef> beforeBuffer = new ArrayDeque<>(Math.max(1, config.beforeContext()));
        // The reader decodes as UTF-8, and try-with-resources closes it on both returns and when
        // reading throws.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(DKUFileUtils.readWithAutoDecompress(logFile), StandardCharsets.UTF_8))) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                Iterator<MatchBlock> it = activeMatches.iterator();
                while (it.hasNext()) {
                    MatchBlock match = it.next();
                    // A block leaves the open list once its remainingAfter count reaches 0, so
                    // each block receives exactly afterContext lines unless the file or the search
                    // ends first.
                    if (match.remainingAfter > 0) {
                        match.after.add(new LineRef(lineNumber, line));
                        match.remainingAfter--;
                    }
                    if (match.remainingAfter == 0) {
                        it.remove();
                    }
                }
                
                if (matchesPattern(line, config)) {
                    // The before lines are copied out of the deque at this moment, so later pushes
                    // and trims do not change the block.
                    MatchBlock block = new MatchBlock(lineNumber, new ArrayList<>(beforeBuffer), line, config.afterContext());
                    results.add(block);
                    // Blocks with no after-context never enter the open list, since they have
                    // nothing to collect.
                    if (config.afterContext() > 0) {
                        activeMatches.add(block);
                    }
                    // Reaching the cap returns at once with truncated set, even if no further line
                    // would match. Open matches keep whatever after-context they had gathered, and
                    // linesScanned is the number of the capping line.
                    if (results.size() >= config.maxMatches()) {
                        return new Result(results, true, lineNumber);
                    }
                }
                // Update before-context buffer after processing current line.
                beforeBuffer.addLast(new LineRef(lineNumber, line));
                // A loop rather than a single removal keeps the invariant that the buffer never
                // holds more than beforeContext lines once the step ends; with 0 the just-added
                // line is dropped immediately.
                while (beforeBuffer.size() > config.beforeContext()) {
                    beforeBuffer.removeFirst();
                }
            }
            // Here linesScanned is the file's total line count; an empty file yields 0 and no
            // matches.
            return new Result(results, false, lineNumber);
        }
    }

    /**
     * In regex mode the pattern is compiled for each line, and find succeeds on a match anywhere
     * in the line unless the pattern anchors itself. An invalid pattern throws
     * PatternSyntaxException out of grep.
     */
    private static boolean matchesPattern(String line, Config config) {
        String pattern = config.pattern();
        if (config.isRegex()) {
            // UNICODE_CASE makes the case-insensitive match fold non-ASCII letters as well; with
            // case-sensitive matching no flags are set.
            int flags = config.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
            return Pattern.compile(pattern, flags).matcher(line).find();
        }

        // Plain mode is a substring test; Locale.ROOT lowercasing keeps the result independent of
        // the server's default locale.
        return config.isCaseSensitive()
            ? line.contains(pattern)
            : line.toLowerCase(Locale.ROOT).contains(pattern.toLowerCase(Locale.ROOT));
    }

    /**
     * Writes a header (source, pattern, mode, context sizes, file name, match count, lines
     * scanned) and then one block per match. In each block the matching line is marked "> " and
     * context lines are indented two spaces, e.g. "> 42: ERROR failed". A blank activityId labels
     * the source as the job output log.
     */
    public static String formatResult(String jobId, @Nullable String activityId, File logFile, Config config, Result grepResult) {
        StringBuilder out = new StringBuilder();
        String source = StringUtils.isBlank(activityId) ? "job output log" : "activity log " + activityId;
        out.append("Search in ").append(source).append(" for job ").append(jobId).append('\n');
        out.append("Pattern: ").append(config.pattern()).append('\n');
        out.append("Mode: ").append(config.isRegex() ? "isRegex" : "plain text");
        out.append(config.isCaseSensitive() ? ", case-sensitive" : ", case-insensitive").append('\n');
        out.append("Context: ")
            .append(config.beforeContext()).append(" lines before, ")
            .append(config.afterContext()).append(" lines after\n");
        out.append("Log file: ").append(logFile.getName()).append('\n');
        out.append("Matches: ").append(grepResult.matches.size()).append(grepResult.truncated ? " (truncated)" : "").append('\n');
        out.append("Lines scanned: ").append(grepResult.linesScanned).append("\n\n");

        // An empty result returns early; truncation requires at least one match, so no note is
        // lost here.
        if (grepResult.matches.isEmpty()) {
            out.append("No matches found.");
            return out.toString();
        }

        int idx = 0;
        for (MatchBlock match : grepResult.matches) {
            idx++;
            out.append("--- Match ").append(idx).append(" at line ").append(match.lineNumber).append(" ---\n");
            for (LineRef before : match.before) {
                out.append("  ").append(before.lineNumber).append(": ").append(before.line).append('\n');
            }
            out.append("> ").append(match.lineNumber).append(": ").append(match.line).append('\n');
            for (LineRef after : match.after) {
                out.append("  ").append(after.lineNumber).append(": ").append(after.line).append('\n');
            }
            out.append('\n');
        }

        // truncated is set only when the match count reached config.maxMatches, so the number
        // printed equals the number of matches shown.
        if (grepResult.truncated) {
            out.append("Stopped after ").append(config.maxMatches()).append(" matches.");
        }
        return out.toString();
    }

    public static record Config(String pattern, int beforeContext, int afterContext, int maxMatches, boolean isRegex, boolean isCaseSensitive, boolean outputLimitedByAdminSettings) {
    }

    /**
     * Mutable during grep: after and remainingAfter fill in as later lines are read. The private
     * constructor means only this class creates blocks.
     */
    public static final class MatchBlock {
        private final int lineNumber;
        private final List<LineRef> before;
        private final String line;
        private final List<LineRef> after = new ArrayList<>();
        private int remainingAfter;

        private MatchBlock(int lineNumber, List<LineRef> before, String line, int remainingAfter) {
            this.lineNumber = lineNumber;
            this.before = before;
            this.line = line;
            this.remainingAfter = remainingAfter;
        }
    }

    public static record LineRef(int lineNumber, String line) {
    }

    public static record Result(List<MatchBlock> matches, boolean truncated, int linesScanned) {
    }
    
    /**
     * Tool request parameters. The schema docs and bean-validation constraints describe the
     * accepted input, and nulls are replaced with defaults by resolveConfig.
     */
    public static record Params(
            @JsonSchemaDoc("Text or regular expression to search for.") @NotBlank String pattern,
            @JsonSchemaDoc("If true, interpret pattern as a regular expression.") @Nullable Boolean regex,
            @JsonSchemaDoc("If true, search is case-sensitive.") @Nullable Boolean caseSensitive,
            @JsonSchemaDoc("Number of lines to include before each match (default: 2, max: defined by admin).") @Min(0) @Nullable Integer beforeContext,
            @JsonSchemaDoc("Number of lines to include after each match (default: 2, max: defined by admin).") @Min(0) @Nullable Integer afterContext,
            @JsonSchemaDoc("Maximum number of matches to return (default: 10, max: 50).") @Min(1) @Max(MAX_MATCHES) @Nullable Integer maxMatches) {

        private static final int MAX_MATCHES = 50;
    }

}

package com.daltetra.dip.server.cobuild.utils.codepatch;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The line-hash patch format described by the text-patching skill.
 *
 * Content is split on "\n"; empty content has no lines. Each line is shown by the read tools
 * with a prefix "lineNumber:hash|", where hash is the first 3 hex digits of the MD5 of the line
 * and the line number is zero-padded to the width of the total line count.
 *
 * A patch starts with "base=[md5 of the original content]", followed by hunks. Each hunk starts
 * with "hunk#from=[token]#to=[token]" (to defaults to from) and is followed by the lines that
 * replace the original lines from "from" to "to", both inclusive. Hunks must come in the order
 * of the content and not overlap. The token "0:000" stands for the position before the first
 * line: a hunk from and to it inserts its lines at the start, which is how an empty content gets
 * its first lines.
 */
public class SimpleTextPatcher {

    public static final String BEGINNING_TOKEN = "0:000";

    private static final String BASE_PREFIX = "base=";
    private static final Pattern HUNK_HEADER = Pattern.compile("^hunk#from=([^#]*)(?:#to=([^#]*))?$");
    private static final Pattern LINE_TOKEN = Pattern.compile("^(\\d+):([0-9a-f]{3})$");
    private static final Pattern ANNOTATION_PREFIX = Pattern.compile("^\\d+:[0-9a-f]{3}\\|");

    private SimpleTextPatcher() {
    }

    public static String md5sum(String content) {
        return DigestUtils.md5Hex(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Prefixes every line of content with its line hash, numbering from 1.
     */
    public static String annotateOriginalContent(String content) {
        String[] lines = splitLines(content);
        return annotate(lines, 1, lines.length);
    }

    /**
     * Prefixes every line of content, a slice of a larger text, with its line hash. The first
     * line is numbered firstLineNumber (counted from 1) and numbers are padded to the width of
     * totalLineCount, the line count of the whole text.
     */
    public static String annotateOriginalContent(String content, int firstLineNumber, int totalLineCount) {
        return annotate(splitLines(content), firstLineNumber, totalLineCount);
    }

    /**
     * Parses the patch, checks that it was built against originalContent and applies it. A null
     * or blank patch leaves the content unchanged. Throws IllegalArgumentException, naming
     * fileName, when the patch is malformed or does not match the content.
     */
    public static PatchResult parseAndApplyPatch(String fileName, String originalContent, String patch) {
        String content = StringUtils.defaultString(originalContent);
        if (StringUtils.isBlank(patch)) {
            return new PatchResult(content, List.of());
        }
        TextPatch textPatch = parse(patch);
        if (!textPatch.baseMd5().equals(md5sum(content))) {
            throw new IllegalArgumentException("Patch base MD5 " + textPatch.baseMd5() + " does not match the current content of "
                    + fileName + " (" + md5sum(content) + "). Read the content again and regenerate the patch.");
        }
        return new PatchResult(applyPatch(fileName, content, textPatch), textPatch.parsingWarnings());
    }

    /**
     * Reads the base MD5 and the hunks of a patch. Throws IllegalArgumentException when the
     * patch does not follow the format.
     */
    public static TextPatch parse(String patch) {
        String text = StringUtils.removeEnd(StringUtils.defaultString(patch), "\n");
        String[] patchLines = text.split("\n", -1);
        List<String> warnings = new ArrayList<>();

        String baseLine = StringUtils.strip(patchLines[0]);
        if (!baseLine.startsWith(BASE_PREFIX) || baseLine.length() == BASE_PREFIX.length()) {
            throw new IllegalArgumentException("The first line of a patch must be base=[baseMd5], got: " + patchLines[0]);
        }
        String baseMd5 = baseLine.substring(BASE_PREFIX.length()).trim();

        List<Hunk> hunks = new ArrayList<>();
        String fromHash = null;
        String toHash = null;
        List<String> replacementLines = null;
        for (int i = 1; i < patchLines.length; i++) {
            String line = patchLines[i];
            Matcher header = HUNK_HEADER.matcher(StringUtils.stripEnd(line, "\r \t"));
            if (header.matches()) {
                if (replacementLines != null) {
                    hunks.add(new Hunk(fromHash, toHash, replacementLines));
                }
                fromHash = header.group(1).trim();
                toHash = header.group(2) == null ? fromHash : header.group(2).trim();
                parseToken(fromHash);
                parseToken(toHash);
                replacementLines = new ArrayList<>();
            } else if (replacementLines == null) {
                if (!StringUtils.isBlank(line)) {
                    throw new IllegalArgumentException("Expected a hunk start line hunk#from=[hashLine]#to=[hashLine] at line " + (i + 1) + " of the patch, got: " + line);
                }
                warnings.add("Ignored blank line " + (i + 1) + " before the first hunk");
            } else {
                if (ANNOTATION_PREFIX.matcher(line).find()) {
                    warnings.add("Replacement line " + (i + 1) + " of the patch starts with a line hash, which is kept as content: " + line);
                }
                replacementLines.add(line);
            }
        }
        if (replacementLines == null) {
            throw new IllegalArgumentException("The patch has no hunk");
        }
        hunks.add(new Hunk(fromHash, toHash, replacementLines));
        return new TextPatch(baseMd5, hunks, warnings);
    }

    /**
     * Applies the hunks of patch to content. The base MD5 is not checked here. Throws
     * IllegalArgumentException, naming fileName, when a hunk does not match the content.
     */
    public static String applyPatch(String fileName, String content, TextPatch patch) {
        String[] lines = splitLines(StringUtils.defaultString(content));
        List<String> result = new ArrayList<>();
        // Number of original lines already copied or replaced
        int consumed = 0;
        boolean insertedAtBeginning = false;
        for (Hunk hunk : patch.hunks()) {
            int from = resolveToken(fileName, lines, hunk.fromHash());
            int to = resolveToken(fileName, lines, hunk.toHash());
            if (from == 0 || to == 0) {
                if (from != 0 || to != 0 || insertedAtBeginning || consumed > 0) {
                    throw new IllegalArgumentException("In " + fileName + ", " + BEGINNING_TOKEN
                            + " may only be used as both from and to of the first hunk, got hunk#from=" + hunk.fromHash() + "#to=" + hunk.toHash());
                }
                insertedAtBeginning = true;
                result.addAll(hunk.replacementLines());
                continue;
            }
            if (to < from) {
                throw new IllegalArgumentException("In " + fileName + ", hunk#from=" + hunk.fromHash() + "#to=" + hunk.toHash() + " ends before it starts");
            }
            if (from <= consumed) {
                throw new IllegalArgumentException("In " + fileName + ", hunk#from=" + hunk.fromHash() + "#to=" + hunk.toHash()
                        + " overlaps a previous hunk or is out of order; hunks must follow the order of the content");
            }
            result.addAll(Arrays.asList(lines).subList(consumed, from - 1));
            result.addAll(hunk.replacementLines());
            consumed = to;
        }
        result.addAll(Arrays.asList(lines).subList(consumed, lines.length));
        return String.join("\n", result);
    }

    private static String[] splitLines(String content) {
        return content.isEmpty() ? new String[0] : content.split("\n", -1);
    }

    private static String annotate(String[] lines, int firstLineNumber, int totalLineCount) {
        int width = String.valueOf(Math.max(totalLineCount, firstLineNumber + lines.length - 1)).length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(StringUtils.leftPad(String.valueOf(firstLineNumber + i), width, '0'))
                    .append(':').append(lineHash(lines[i])).append('|').append(lines[i]);
        }
        return sb.toString();
    }

    private static String lineHash(String line) {
        return md5sum(line).substring(0, 3);
    }

    private static Matcher parseToken(String token) {
        Matcher matcher = LINE_TOKEN.matcher(token);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid line hash '" + token + "', expected lineNumber:hash such as 2:9df, copied from the read tool's output");
        }
        return matcher;
    }

    /**
     * The 1-based line number that token designates, after checking that the line has that hash,
     * or 0 for the beginning token.
     */
    private static int resolveToken(String fileName, String[] lines, String token) {
        Matcher matcher = parseToken(token);
        int lineNumber;
        try {
            lineNumber = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid line number in line hash '" + token + "'");
        }
        if (lineNumber == 0) {
            if (!"000".equals(matcher.group(2))) {
                throw new IllegalArgumentException("Invalid line hash '" + token + "': line 0 only exists as " + BEGINNING_TOKEN);
            }
            return 0;
        }
        if (lineNumber > lines.length) {
            throw new IllegalArgumentException("Line hash '" + token + "' is beyond the end of " + fileName + ", which has " + lines.length + " lines");
        }
        String expected = lineHash(lines[lineNumber - 1]);
        if (!expected.equals(matcher.group(2))) {
            throw new IllegalArgumentException("Line hash '" + token + "' does not match line " + lineNumber + " of " + fileName
                    + ", whose hash is " + expected + ". Read the content again and regenerate the patch.");
        }
        return lineNumber;
    }
}

package com.daltetra.dip.utils;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.Globbing;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class PathUtils {
    /**
     * Null or empty gives "/". For example "a/b//" gives "/a/b" and "///" gives "/".
     */
    public static String makeLeadingNoTrailing(final String prefix) {
        String path = prefix == null ? "" : prefix;

        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        assert isLNT(path);
        return path;
    }

    /**
     * Null gives "". For example "/a/b/" gives "a/b". Only one leading slash is removed.
     */
    public static String makeNotLeadingNoTrailing(String prefix) {
        String path = prefix == null ? "" : prefix;
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        assert isNLNT(path);
        return path;
    }

    /**
     * Null, empty or "/" gives "/". For example "//a" gives "a/".
     */
    public static String makeTrailingNoLeading(String prefix) {
        String path = prefix == null ? "" : prefix;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        assert isTNL(path);
        return path;
    }

    /**
     * "/" is the only accepted path ending in a slash; the empty string is not LNT.
     */
    public static boolean isLNT(String path) {
        return "/".equals(path) || (path.startsWith("/") && !path.endsWith("/"));
    }

    public static boolean isTNL(String path) {
        return "/".equals(path) || (path.endsWith("/") && !path.startsWith("/"));
    }

    /**
     * The empty string counts as NLNT.
     */
    public static boolean isNLNT(String path) {
        return !path.startsWith("/") && !path.endsWith("/");
    }

    /**
     * Null or empty chunks contribute "/", which the collapse then absorbs. For example ("a/",
     * "/b", "") gives "/a/b".
     */
    public static String concatLNT(String... chunks) {
        String concat = "";
        for (String chunk : chunks) {
            concat += makeLeadingNoTrailing(chunk);
        }
        // Repeated because one pass turns "///" into "//".
        while (concat.contains("//")) {
            concat = org.apache.commons.lang.StringUtils.replace(concat, "//", "/");
        }
        concat = makeLeadingNoTrailing(concat);
        return concat;
    }

    /**
     * Removes a single slash only; "//a" gives "/a".
     */
    public static String stripLeadingSlash(String prefix) {
        if (prefix.startsWith("/")) {
            return prefix.substring(1);
        } else {
            return prefix;
        }
    }

    public static String stripTrailingSlash(String prefix) {
        if (prefix.endsWith("/")) {
            return prefix.substring(0, prefix.length() -1);
        } else {
            return prefix;
        }
    }

    /**
     * Null is accepted. Absolute paths are checked too: "/a/../../b" canonicalizes to "/../b",
     * which is rejected, while "/a/../b" passes.
     */
    public static void ensurePathStaysWithinRoot(String path) throws DKUSecurityException{
        if (path != null) {
            String canonicalPath = makeNotLeadingNoTrailing(canonical(path));
            if (canonicalPath.startsWith("..")) {
                throw new DKUSecurityException("Forbidden .. segment in '" + path + "'");
            }
        }
    }

    /**
     * Purely lexical, with no filesystem access. Empty and "." segments are dropped, so slash runs
     * and a trailing slash disappear, and only a leading slash is restored. For example
     * "a/./b//../c/" gives "a/c". A ".." that cannot cancel anything is kept, even after the root.
     */
    public static String canonical(final String path) {
        final String[] segments = path.split("/", 0);
        final Deque<String> res = new ArrayDeque<>(segments.length);
        for (final String d : segments) {
            switch (d) {
                case "":
                case ".":
                    break;
                case "..":
                    // The deque is used as a stack, so peek looks at the last segment pushed.
                    if (res.isEmpty() || res.peek().equals("..")) {
                        res.push(d);
                    } else {
                        res.pop();
                    }
                    break;
                default:
                    res.push(d);
            }
        }

        // Walks from the oldest push to the newest, which restores the original segment order.
        final Iterator<String> parts = res.descendingIterator();
        final StringBuilder sb = new StringBuilder();
        if (path.startsWith("/")) {
            sb.append('/');
        }
        while (parts.hasNext()) {
            sb.append(parts.next());
            if (parts.hasNext()) {
                sb.append('/');
            }
        }

        return sb.toString();
    }

    /**
     * Change the leading and/or trailing slashes of a prefix
     * @param leading if null, no changes to leading slash, false to remove leading slash, true to add a leading slash
     * @param trailing if null, no changes to trailing slash, false to remove trailing slash, true to add a trailing slash
     * @param collapse true to replace runs of slashes with a single slash
     * @param empty value returned if the prefix or the resulting path is empty
     * @return the new prefix, or empty if the prefix or the result is empty
     */
    public static String slashes(@Nullable String prefix, @Nullable Boolean leading, @Nullable Boolean trailing, boolean collapse, @Nullable String empty) {
        String source = prefix;
        if (source == null || source.isEmpty()) {
            return empty;
        }

        if (leading != null) {
            if (!leading) {
                final boolean leaveLastSlash = trailing != null && trailing;
                while (source.startsWith("/") && (!leaveLastSlash || source.length() > 1)) {
                    source = source.substring(1);
                }
            } else {
                if (!source.startsWith("/")) {
                    source = "/" + source;
                }
            }
        }

        if (trailing != null) {
            if (!trailing) {
                // Keeps "/" as "/" when a leading slash is requested, instead of stripping it to
                // empty and returning the empty value.
                final boolean leaveFirstSlash = leading != null && leading;
                while (source.endsWith("/") && (!leaveFirstSlash || source.length() > 1)) {
                    source = source.substring(0, source.length() - 1);
                }
            } else {
                if (!source.endsWith("/")) {
                    source = source + "/";
                }
            }
        }

        // Runs after the edge changes, so with leading and trailing left unchanged "//a//" becomes
        // "/a/".
        if (collapse) {
            source = multipleSlashes.matcher(source).replaceAll("/");
        }

        // Stripping can leave nothing; for example "///" with both flags false returns the empty
        // value.
        return source.isEmpty() ? empty : source;
    }

    static Pattern multipleSlashes = Pattern.compile("//+");

    /**
     * Get the parent path of a path.
     *
     * Slash styling isn't important, trailing slash will be ignored (A/B/ --> A)
     * A path without any slash has the empty string as parent.
     *
     * @param path the path to get the parent of, not blank and not only slashes
     * @return the parent of the path whose slash style is not changed
     * @throws IllegalArgumentException if the path is blank or only made of slashes
     */
    public static String getParent(String path) {
        if (org.apache.commons.lang.StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("Cannot get the parent path of the empty path");
        }
        // truncate the trailing / characters
        String truncatedPath = path;
        while(truncatedPath.length() > 0 && truncatedPath.charAt(truncatedPath.length() - 1) == '/') {
            truncatedPath = truncatedPath.substring(0, truncatedPath .length() - 1);
        }
        if (org.apache.commons.lang.StringUtils.isBlank(truncatedPath)) {
            throw new IllegalArgumentException("Cannot get the parent path of the root path");
        }
        // Interior slash runs are not collapsed: "a//b" gives "a/". "/a" gives "", not "/".
        int lastSlash = truncatedPath.lastIndexOf('/');

        if (lastSlash < 0) {
            return "";
        }

        return truncatedPath.substring(0, lastSlash);
    }
    /**
     * Split a path into (parentPath, basename)
     *
     * If you use it to split relative paths, make sure that the parent is empty rather than '.'
     * (unless you know what you are doing...)
     *
     * Slash styling isn't important
     * @param path the path to split, not null but may be blank
     * @return a pair of (parent path, basename). The parent path is never null. For blank, it's ("", ""). For / or ///, it's (/, ""). For other absolute paths, the parent won't be "" but "/". For relative paths, the parent can very well be an empty string ""
     */
    public static Pair<String, String> splitBasename(String path) {
        if (org.apache.commons.lang.StringUtils.isBlank(path)) {
            return new Pair<>("", "");
        }
        // truncate the leading and trailing / characters
        String truncatedPath = path;
        boolean leading = false;
        while(truncatedPath.length() > 0 && truncatedPath.charAt(0) == '/') {
            leading = true;
            truncatedPath = truncatedPath.substring(1);
        }
        boolean trailing = false;
        while(truncatedPath.length() > 0 && truncatedPath.charAt(truncatedPath.length() - 1) == '/') {
            trailing = true;
            truncatedPath = truncatedPath.substring(0, truncatedPath .length() - 1);
        }
        // Nothing left but slashes: root if there was a leading slash, empty otherwise
        if (truncatedPath.isEmpty()) {
            return new Pair<>(leading ? "/" : "", "");
        } else if(trailing) {
            // With a trailing slash the whole path is the parent and the basename is empty; for
            // example "a/b/" gives ("a/b", "").
            return new Pair<>((leading ? "/" : "") + truncatedPath, "");
        }

        int lastSlash = truncatedPath.lastIndexOf('/');

        if (lastSlash < 0) {
            return new Pair<>(leading ? "/" : "", truncatedPath);
        }

        // For example "/a/b/c" gives ("/a/b", "c"), while "/a" takes the branch above and gives
        // ("/", "a").
        return new Pair<>((leading ? "/" : "") + truncatedPath.substring(0, lastSlash), truncatedPath.substring(lastSlash + 1));

    }

    /**
     * Split a path into (part before the first globbing segment, rest starting at that segment)
     *
     * The path is canonicalized first. If no segment contains globbing, the second element is null.
     * Leading and trailing slashes are kept.
     */

    public static Pair<String, String> splitGlobbing(String path) {
        if (org.apache.commons.lang.StringUtils.isBlank(path)) {
            return new Pair<>("", null);
        }
        // truncate the leading and trailing / characters
        String truncatedPath = path;
        boolean leading = false;
        while(truncatedPath.length() > 0 && truncatedPath.charAt(0) == '/') {
            leading = true;
            truncatedPath = truncatedPath.substring(1);
        }
        boolean trailing = false;
        while(truncatedPath.length() > 0 && truncatedPath.charAt(truncatedPath.length() - 1) == '/') {
            trailing = true;
            truncatedPath = truncatedPath.substring(0, truncatedPath .length() - 1);
        }

        // Canonicalized after the slashes are stripped, so ".." segments are resolved before the
        // glob search. Any ".." left unresolved stays as a segment.
        String[] elts = canonical(truncatedPath).split("/+");
        if (elts.length == 0) {
            return new Pair<>(leading ? "/" : "", "");
        }

        int firstGlobIndex = -1;
        for (int i = 0; i < elts.length; i++){
            if (Globbing.hasGlobbing(elts[i])) {
                firstGlobIndex = i;
                break;
            }
        }

        if (firstGlobIndex < 0) {
            return new Pair<>((leading ? "/" : "") + Joiner.on("/").join(elts) + (trailing ? "/" : ""), null);
        } else {
            List<String> notGlobbed = Lists.newArrayList();
            List<String> globbed = Lists.newArrayList();

            for(int i = 0; i < firstGlobIndex; i++) {
                notGlobbed.add(elts[i]);
            }
            for(int i = firstGlobIndex; i < elts.length; i++) {
                globbed.add(elts[i]);
            }

            return new Pair<>((leading ? "/" : "") + Joiner.on("/").join(notGlobbed), Joiner.on("/").join(globbed) + (trailing ? "/" : ""));
        }
    }

    /**
     * Given two directory paths d1 and d2, d1 being the origin, d2 the destination,
     * compute the destination for a directory move.
     *
     * The result always has a leading slash and no trailing slash.
     * e.g.
     * computeDirectoryToMoveNewPath(/ABC, /XYZ) -> /XYZ/ABC
     * computeDirectoryToMoveNewPath(/ABC/D, /XYZ) -> /XYZ/D
     * computeDirectoryToMoveNewPath(/ABC, /XYZ/D) -> /XYZ/D/ABC
     * computeDirectoryToMoveNewPath(ABC, XYZ) -> /XYZ/ABC
     * computeDirectoryToMoveNewPath(ABC/D, XYZ) -> /XYZ/D
     * computeDirectoryToMoveNewPath(ABC, XYZ/D) -> /XYZ/D/ABC
     */

    public static String computeDirectoryToMoveNewPath(String d1, String d2){
        // A trailing slash on d1 makes the basename empty, so "/ABC/" moved to "/XYZ" gives just
        // "/XYZ".
        return concatLNT(d2, splitBasename(d1).second);
    }

    /**
     * Strips one trailing slash. "a/b/" gives "b", and "/" gives "".
     */
    public static String getLastPathSegment(String d1) {
        d1 = stripTrailingSlash(d1);
        String[] segments = d1.split("/");
        return segments[segments.length-1];
    }

    /**
     * Returns the extension of a filename also accounting for potential .gz suffix.
     * The extension is made of 1 to 8 word characters after the last '.', optionally followed by .gz.
     * If the filename has no such extension, an IllegalArgumentException is thrown.
     */
    public static String getSmartExtension(String fileName) {
        // \w also allows digits and underscore. "data.csv.gz" gives "csv.gz", "report.v1.csv"
        // gives "csv", and "a.longextension" throws.
        Pattern extensionPattern = Pattern.compile("\\.(\\w{1,8}(?:\\.gz)?)$");
        Matcher matcher = extensionPattern.matcher(fileName);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            throw new IllegalArgumentException("File '"+fileName+"' does not have extension or extension is too long (must be less or equal to 8 characters)");
        }
    }

    /**
     * Splits a filename into filename and extension.
     * Splitting is done based on the extension being short. A long suffix is considered to be part of the filename.
     * Does not support path, only simple filenames.
     */
    public static class FilenameInfo {
        public String name;
        public String extension;

        public FilenameInfo (String filename) {
            if (filename == null) {
                throw new IllegalArgumentException("Cannot build FileNameInfo from null filename");
            }

            this.extension = getSmartExtension(filename);
            // Removes the extension plus its dot; "a.tar.gz" gives name "a" and extension
            // "tar.gz".
            this.name = filename.substring(0, filename.length()-(this.extension.length()+1));
        }
    }

    /**
     * For example "Crème Brûlée!" gives "creme-brulee-". Characters that do not decompose into
     * ASCII letters become "-", and the lowercasing follows the default locale.
     */
    public static String slugify(String name) {
        // strip diacritics after decomposing accented characters
        String nfdNormalizedString = Normalizer.normalize(name,
                Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        name = pattern.matcher(nfdNormalizedString).replaceAll("");

        //ascii name regex
        name = name.replaceAll("\\W+", "-");

        return name.toLowerCase();
    }
}

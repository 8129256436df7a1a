package com.daltetra.dip.fs;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * One selection rule: a glob or a case-insensitive regexp, matched against the full relative path
 * or only the file name. A blank expr matches everything.
 */
public class FilesSelectionRule { 
	public static final String DEEP_WILDCARD_PATTERN = "(?<=^|/)\\*\\*(?=$|/)";

	public enum Mode {
		GLOB,
		REGEXP
	}

	public enum MatchingMode {
		FULL_PATH,
		FILENAME
	}

	public MatchingMode matchingMode = MatchingMode.FULL_PATH;
	public Mode mode = Mode.GLOB;
	public String expr;

	public static enum PartialMatchResult {
		WONT_MATCH(false), // the dir will never be included, the whole subtree can be pruned
		MAY_MATCH(true), // we don't know, we need to go down the tree
		WILL_MATCH_FILES(true), // the dir will be included but not the subtree, ie. it matches the */ glob expression
		WILL_MATCH_ALL(true); // the dir and the whole subtree will be included, ie. it matches the ** glob expression

		public final boolean mayMatch;

		private PartialMatchResult(boolean mayMatch) {
			this.mayMatch = mayMatch;
		}
	}

	/**
	 * Indicate if the rule is guaranteed to not match, or if it may match some files only existing at this path, if any
	 * @param dirPath The path to the directory to match
	 */
	public PartialMatchResult matchesPartly(String dirPath) {
		if (StringUtils.isBlank(expr)) {
			return PartialMatchResult.WILL_MATCH_ALL;
		}
		if (matchingMode != MatchingMode.FULL_PATH) {
			return PartialMatchResult.MAY_MATCH;
		}
		if (mode != Mode.GLOB) {
			return PartialMatchResult.MAY_MATCH; // cannot evaluate regexps yet
		}
		if (globMatchesAll(expr)) {
			return PartialMatchResult.WILL_MATCH_ALL;
		}
		// split the glob expression in the optional ** globstar occurrences
		String[] globalSpecs = expr
				.replaceAll("/+", "/")
				.replaceFirst("\\*\\*/\\*$", "**")
				.split(DEEP_WILDCARD_PATTERN, 3);
		// extract first chunk that will be used to evaluate the prefix
		String prefixSpec = cleanupLeadingTrailing(globalSpecs[0]);

		// An expression starting with "**" leaves no prefix to compare, so nothing can be pruned.
		if (prefixSpec.isEmpty()) {
			return PartialMatchResult.MAY_MATCH;
		}
		boolean nextIsDeepWildcard = (globalSpecs.length > 1);

		if (dirPath.startsWith("/")) {
			throw new IllegalArgumentException("Path must be relative, was " + dirPath);
		}
		if (dirPath.isEmpty()) {
			return PartialMatchResult.MAY_MATCH;
		}

		String[] chunks = dirPath.split("/+");
		String[] specs = prefixSpec.split("/");

		if (chunks.length >= specs.length) {
			if (!nextIsDeepWildcard) {
				return PartialMatchResult.WONT_MATCH;
			}
		}
		return matchesPartlyUsingChunks(globalSpecs, nextIsDeepWildcard, chunks, specs);
	}

	/**
	 * Compares directory segments with prefix specs one by one; any mismatch prunes the subtree.
	 */
	private PartialMatchResult matchesPartlyUsingChunks(String[] globalSpecs, boolean nextIsDeepWildcard, String[] chunks, String[] specs) {
		int i = 0;
		for (String spec : specs) {
			if (i >= chunks.length) {
				if (i + 1 == specs.length && "*".equals(spec)) {
					/// TODO take into account hidden files exclusion
					// the single element of the path, one file, will match
					return PartialMatchResult.WILL_MATCH_FILES;
				}
				// the dir path is too short, we may find matches in subdirs
				return PartialMatchResult.MAY_MATCH;
			}
			if (!globChunkMatches(chunks[i], spec)) {
				return PartialMatchResult.WONT_MATCH;
			}
			i++;
		}
		// all glob parts matched, ie. we are at or under the tree of interest
		if (chunks.length >= specs.length) {
			if (!nextIsDeepWildcard) {
				return PartialMatchResult.WONT_MATCH;
			}
			if (globalSpecs.length == 2) {
				if (globalSpecs[1].isEmpty() || "*".equals(globalSpecs[1])) {
					return PartialMatchResult.WILL_MATCH_ALL;
				}
			}
		}
		return PartialMatchResult.MAY_MATCH;
	}

	/**
	 * Eliminate leading and trailing slashes
	 */
	private String cleanupLeadingTrailing(String prefixSpec) {
		String cleanPrefixSpec = prefixSpec;
		if (cleanPrefixSpec.startsWith("/")) {
			cleanPrefixSpec = cleanPrefixSpec.substring(1);
		}
		if (cleanPrefixSpec.endsWith("/")) {
			cleanPrefixSpec = cleanPrefixSpec.substring(0, cleanPrefixSpec.length() - 1);
		}
		return cleanPrefixSpec;
	}

	/**
	 * Check if the path is included by the rule
	 * @param path The path to test
	 * @return true if it matches
	 */
	public boolean matches(String path) {
		if (StringUtils.isBlank(expr)) { // most usual case
			return true;
		}
		if (matchingMode == MatchingMode.FULL_PATH && mode == Mode.GLOB && globMatchesAll(expr)) {
			return true;
		}
		if (path.startsWith("/")) {
			throw new IllegalArgumentException("Path must be relative, was " + path);
		}
		String regex = "";
		if (mode == Mode.REGEXP) {
			// The regexp is case-insensitive and must match the whole string.
			regex = "(?i)^(?:" + expr + ")$";
		}
		if (this.matchingMode == MatchingMode.FILENAME) {
			// A path ending in "/" gives an empty file name and is treated as a directory.
			String fileName = path.substring(path.lastIndexOf('/') + 1);
			if (fileName.isEmpty()) {
				return false; // this is a directory name
			}
			return mode == Mode.GLOB ? globChunkMatches(fileName, expr) : fileName.matches(regex);
		}

		if (mode == Mode.GLOB) {
			StringBuilder sb = new StringBuilder(expr.length());
			// clean repeated slashes from the spec and split it in glob chunks
			String[] specs = expr.replaceAll("/+", "/")
					.split(DEEP_WILDCARD_PATTERN);
			if (expr.startsWith("**/")) {
				sb.append("(?:^|.*?/)");
				specs = Arrays.copyOfRange(specs, 1, specs.length);
				if (specs.length > 0) {
					specs[0] = specs[0].substring(1);
				}
			}
			for (int i = 0; i < specs.length; i++) {
				String spec = specs[i];
				if (i > 0) {
					sb.append(".*?(?<=/)");
					spec = spec.substring(1);
				}
				// quote regexp-sensitive characters except * and ?, transform those into regexp equivalents
				sb.append(spec.replaceAll("[.\\\\\\[\\]{}()|+$^]", "\\\\$0")
						.replace("?", "[^/]")
						.replace("*", "[^/]*?"));
			}
			if (expr.endsWith("/**")) {
				sb.append(".++");
			}
			regex = "(?i)^(?:" + sb.toString() + ")$";
		}

		String truncatedPath = path;
		while (truncatedPath.startsWith("/")) {
			truncatedPath = truncatedPath.substring(1);
		}
		// An empty path never matches.
		return !truncatedPath.isEmpty() && truncatedPath.matches(regex);
	}

	static boolean globMatchesAll(String globExpr) {
		return StringUtils.isBlank(globExpr) || "**".equals(globExpr) || "**/*".equals(globExpr);
	}

	/**
	 * The simple version: when no glob stars (**) are present
	 */
	public static boolean globChunkMatches(String fileName, String globChunkSpec) {
		String globChunk = globChunkSpec;
		// quote regexp-sensitive characters except * and ?, transform those into regexp equivalents
		globChunk = "(?i)^(?:" + globChunk.replaceAll("[.\\\\\\[\\]{}()|+$^]", "\\\\$0").replace("?", ".").replace("*", ".*?") + ")$";
		return fileName.matches(globChunk);
	}

}

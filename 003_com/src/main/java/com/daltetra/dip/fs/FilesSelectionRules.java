package com.daltetra.dip.fs;

import com.daltetra.dip.utils.PathUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Contains several rules for including or excluding paths.
 * Depending on the mode, either everything is included, only an explicit list of files is included,
 * everything but what matches an exclude rule is included, or only what matches an include rule is included.
 */
public class FilesSelectionRules {
	private static Logger logger = Logger.getLogger("dku.fsproviders.rules");
	
	public static enum Mode {
		ALL,
		EXPLICIT_SELECT_FILES,
		RULES_ALL_BUT_EXCLUDED,
		RULES_INCLUDED_ONLY
	}

	public FilesSelectionRules.Mode mode = Mode.ALL;
	/**
	 * Only the list for the current mode is consulted; the others are ignored.
	 */
	public List<FilesSelectionRule> excludeRules = new ArrayList<FilesSelectionRule>();
	public List<FilesSelectionRule> includeRules = new ArrayList<FilesSelectionRule>();
	public List<String> explicitFiles = new ArrayList<String>(); 

	/**
	 * Indicate if a directory should not be explored, ie. it is certain that none of the files underneath will be included.
	 * This method is used for optimization purpose, to prune directories while enumerating.
	 * @param dirPath The path to a directory to test, relative to the root
	 * @return true if it is certain that the whole subtree is excluded, false if some files in it may be included
	 * @throws AssertionError if path starts with /
	 */
	public boolean excludesPrefix(String dirPath) {
		// This check runs only when assertions are enabled; otherwise a leading "/" reaches the
		// rules, which throw IllegalArgumentException on it.
		assert !dirPath.startsWith("/");
		switch (mode) {
		case ALL:
			return false;
		case EXPLICIT_SELECT_FILES:
			return false; // TODO apply heuristic here
		case RULES_ALL_BUT_EXCLUDED:
			return excludesUsineExcludedRules(dirPath);
		case RULES_INCLUDED_ONLY:
			return excludesUsingIncludedRules(dirPath);
		default:
			throw new Error("unreachable");
		}
	}

	
	/**
	 * With no include rules nothing is included, so every directory can be pruned. Any result
	 * other than WONT_MATCH, including MAY_MATCH, keeps the directory.
	 */
	private boolean excludesUsingIncludedRules(String dirPath) {
		if (includeRules.isEmpty()) {
			return true;
		}
		// iterate over all rules, exit fast if one matches
		for (FilesSelectionRule rule : includeRules) {
			if (rule.matchesPartly(dirPath) != FilesSelectionRule.PartialMatchResult.WONT_MATCH) {
				// assume the worst case here
				return false;
			}
		}
		return true;
	}


	/**
	 * Only WILL_MATCH_ALL prunes. A rule that excludes part of a subtree still leaves the other
	 * files in it included.
	 */
	private boolean excludesUsineExcludedRules(String dirPath) {
		// iterate over all rules, exit fast if one matches
		for (FilesSelectionRule rule : excludeRules) {
			if (rule.matchesPartly(dirPath) == FilesSelectionRule.PartialMatchResult.WILL_MATCH_ALL) {
				// the entire subtree will be excluded
				return true;
			}
		}
		return false;
	}


	/**
	 * Check if the path is included by the rules
	 * @param path
	 * @return true if the path is included
	 */
	public boolean includes(String path) {
		// This is checked before the mode, so even ALL rejects such paths.
		if (path.startsWith("/") || path.contains("//")) {
			return false; // path must be relative and well shaped
		}
		switch (mode) {
		case ALL:
			return true;
		case EXPLICIT_SELECT_FILES:
			return includesUsingFiles(path);
		case RULES_ALL_BUT_EXCLUDED:
			return includesUsingExcludedRules(path);
		case RULES_INCLUDED_ONLY:
			return includesUsingIncludedRules(path);
		default:
			throw new Error("unreachable");
		}
	}

	private boolean includesUsingIncludedRules(String path) {
		// An empty include list includes nothing.
		for (FilesSelectionRule rule : includeRules) {
			if (rule.matches(path)) {
				return true;
			}
		}
		// No include rules matched
		return false;
	}

	private boolean includesUsingExcludedRules(String path) {
		for (FilesSelectionRule rule : excludeRules) {
			if (rule.matches(path)) {
				return false;
			}
		}
		// No exclude rules matched
		return true;
	}

	/**
	 * Each explicit path is normalized before an exact, case-sensitive comparison. Every
	 * comparison is logged at info level.
	 */
	private boolean includesUsingFiles(String path) {
		for (String explicitPath : explicitFiles) {
			String cleanExplicitPath =  PathUtils.slashes(explicitPath, false, false, true, null);
			logger.info("Evaluate include of " + path + " against " + cleanExplicitPath);
			if (cleanExplicitPath != null && cleanExplicitPath.equals(path)) {
				return true;
			}
		}
		return false;
	}

}

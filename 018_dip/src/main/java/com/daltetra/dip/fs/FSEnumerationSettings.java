/*
 * Holds the options of a file-system listing and applies them to a list of paths. filter walks the
 * paths in order and keeps those the selection rules include. It stops early through
 * shouldStopEnumeration once the first non-empty file, the path count or the size limit is
 * reached. expandSelectionRulesInPlace rewrites rule expressions and explicit file names through a
 * VariablesContext before use.
 */
package com.daltetra.dip.fs;

import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class FSEnumerationSettings {
	public boolean showHiddenFiles = false;
	public boolean firstNonEmpty = false;
	public boolean forReadinessComputation = false;
	/**
	 * Default -1 disables the limit; 0 stops before the first file is kept.
	 */
	public long totalSizeLimit = -1; // valid only when >= 0
	public int maxPaths = -1; // valid only when > 0
	/** The target is known to be a directory prefix, never a single file */
	public boolean cannotBeASingleFile = false;
	public FilesSelectionRules selectionRules = new FilesSelectionRules();

	/**
	 * Mutates the given rules: each non-null exclude and include expression is replaced by its
	 * expanded form. The explicit file list is swapped for a new list only when it is non-empty.
	 */
	public static void expandSelectionRulesInPlace(FilesSelectionRules selectionRules, VariablesContext vc) {
		for (FilesSelectionRule rule : selectionRules.excludeRules) {
			if (rule.expr != null) {
				rule.expr = vc.expandAllowUnresolved(rule.expr);
			}
		}
		for (FilesSelectionRule rule : selectionRules.includeRules) {
			if (rule.expr != null) {
				rule.expr = vc.expandAllowUnresolved(rule.expr);
			}
		}
		if (selectionRules.explicitFiles.size() > 0) {
			selectionRules.explicitFiles = selectionRules.explicitFiles.stream().map(f -> vc.expandAllowUnresolved(f)).collect(Collectors.toList());
		}
	}

	/**
	 * Each path must be non-empty, or substring(1) throws. The stop check runs before a path is
	 * added, so the size limit can be overshot by the last file. With a limit of 100 and sizes 60
	 * and 60, both are kept (total 120) and enumeration stops at the next included path.
	 */
	public List<FSPath> filter(List<FSPath> paths) {
		List<FSPath> ret = Lists.newArrayList();
		long totalSize = 0;
		for (FSPath path : paths) {
			// By convention, stored paths are '/' prefixed while select rule patterns are not
        	if (!selectionRules.includes(path.path().substring(1)))
        		continue;

        	if (shouldStopEnumeration(ret, totalSize))
        		break;

        	// In firstNonEmpty mode zero-size files are skipped without counting, so the first
        	// file with a positive size ends the walk on the next included path.
        	if (!firstNonEmpty || path.getSize() > 0) {
        		ret.add(path);
        		totalSize += path.getSize();
        	}
		}
		return ret;
	}

	public boolean isValidPath(String path) {
    	return selectionRules.includes(path.substring(1)); // By convention, stored paths are '/' prefixed while select rule patterns are not
	}

	// True once a non-empty file was found in firstNonEmpty mode, or once the size limit is reached
	public boolean shouldStopEnumeration(List<FSPath> accumulatedPaths, long accumulatedSize) {
		if (firstNonEmpty && !accumulatedPaths.isEmpty())
			return true;
		// Checked before adding, so at most maxPaths paths are kept.
		if (maxPaths > 0 && accumulatedPaths.size() >= maxPaths)
			return true;
		return this.totalSizeLimit >= 0 && accumulatedSize >= this.totalSizeLimit;
	}

	/**
	 * Mutates this instance and returns it, for chaining.
	 */
	public FSEnumerationSettings withHiddenFiles() {
		this.showHiddenFiles = true;
		return this;
	}

	public static FSEnumerationSettings firstNotEmpty() {
		FSEnumerationSettings settings = new FSEnumerationSettings();
		settings.firstNonEmpty = true;
		return settings;
	}

	/**
	 * The regex is matched against the file name, and only included rules select files.
	 */
	public static FSEnumerationSettings filesPrefixedBy(String prefixRegex) {
		FSEnumerationSettings settings = new FSEnumerationSettings();
		FilesSelectionRule onlyTmpFiles = new FilesSelectionRule();
		onlyTmpFiles.matchingMode = FilesSelectionRule.MatchingMode.FILENAME;
		onlyTmpFiles.mode = FilesSelectionRule.Mode.REGEXP;
		onlyTmpFiles.expr = prefixRegex;
		settings.selectionRules.includeRules.add(onlyTmpFiles);
		settings.firstNonEmpty = false;
		settings.selectionRules.mode = FilesSelectionRules.Mode.RULES_INCLUDED_ONLY;
		return settings;
	}

	@Override
	public boolean equals(Object o) {
		// Compares the exact runtime class, so a subclass instance never equals a base instance;
		// hashCode hashes the same fields.
		if (o == null || getClass() != o.getClass()) return false;
		FSEnumerationSettings that = (FSEnumerationSettings) o;
		return showHiddenFiles == that.showHiddenFiles &&
				firstNonEmpty == that.firstNonEmpty &&
				forReadinessComputation == that.forReadinessComputation &&
				totalSizeLimit == that.totalSizeLimit &&
				maxPaths == that.maxPaths &&
				cannotBeASingleFile == that.cannotBeASingleFile &&
				Objects.equals(selectionRules, that.selectionRules);
	}

	@Override
	public int hashCode() {
		return Objects.hash(showHiddenFiles, firstNonEmpty, forReadinessComputation, totalSizeLimit, maxPaths, cannotBeASingleFile, selectionRules);
	}
}

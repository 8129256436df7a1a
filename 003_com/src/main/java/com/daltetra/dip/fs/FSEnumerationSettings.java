/*
 * Settings applied while listing files: a selection-rule filter, a stop-after-first-non-empty mode
 * and an optional cumulative size cap. filter and isValidPath test paths against the rules with
 * the leading slash removed, and shouldStopEnumeration decides when accumulation ends.
 */
package com.daltetra.dip.fs;

import com.google.common.collect.Lists;

import java.util.List;

public class FSEnumerationSettings {

	public boolean showHiddenFiles = false;
	public boolean firstNonEmpty = false;
	/**
	 * A negative value disables the cap; 0 or more stops once the accumulated size reaches it.
	 */
	public long totalSizeLimit = -1;

	public FilesSelectionRules selectionRules = new FilesSelectionRules();
	
	public List<FSPath> filter(List<FSPath> files) {
		List<FSPath> ret = Lists.newArrayList();
	    long totalSize = 0;
	    for (FSPath path: files) {
	        // Use selection rules against path without first slash
	        if (!selectionRules.includes(path.path().substring(1))) {
	            continue;
	        }
	        // Checked before the current path is added, so the path that crosses the limit is
	        // kept: with a limit of 100 and sizes 60, 60, 60, the first two are returned for a
	        // total of 120.
	        if (shouldStopEnumeration(ret, totalSize)) {
	            break;
	        }
	        // Empty files are skipped here, and the first file with a positive size ends the loop
	        // at the next stop check.
	        if (firstNonEmpty && path.getSize() <= 0) {
	            continue;
	        }
	        ret.add(path);
	        totalSize += path.getSize();
	    }
	    return ret;
	}

	public boolean isValidPath(String path) {
		return selectionRules.includes(path.substring(1));
	}

	public boolean shouldStopEnumeration(List<FSPath> accumulatedPaths, long accumulatedSize) {
        if (firstNonEmpty && !accumulatedPaths.isEmpty()) {
            return true;
        }
        return (totalSizeLimit >= 0 && accumulatedSize >= totalSizeLimit);
	}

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
     * Keeps only files whose name matches the regex, with inclusion rules alone deciding
     * selection.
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

}

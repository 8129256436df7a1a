/*
 * Joins an optional chroot with a path through PathUtils.slashes.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.utils.PathUtils;

import org.apache.commons.lang.StringUtils;

public class ChrootUtils {
	/** Joins a chroot and a path. */
	public static String getChrootedPath(String chroot, String path, boolean chrootEmptyMeansRelative) {
		// Blank covers null, empty and whitespace-only chroots.
		if (StringUtils.isBlank(chroot)) {
			if (chrootEmptyMeansRelative) {
				return PathUtils.slashes(path, false, null, true, "");
			} else {
				return PathUtils.slashes(path, null, null, true, path);
			}
		} else {
			// With a chroot, the path is always placed under it.
			return PathUtils.slashes(chroot + "/" + path, null, null, true, "/");
		}
	}
}

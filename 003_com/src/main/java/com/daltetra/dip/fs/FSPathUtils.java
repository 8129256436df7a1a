/*
 * Walks a local file tree depth first and lists each regular file and directory with its size,
 * timestamp and directory flag, paths made relative to a root prefix. Any entry whose name is
 * excluded is dropped together with its subtree.
 */
package com.daltetra.dip.fs;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.LinkOption;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class FSPathUtils {
	
	public static List<FSPathOrDirectory> recursiveRerootedList(String root, File f, Set<String> excluded) throws IOException {
		List<FSPathOrDirectory> l = Lists.newArrayList();
		if (excluded.contains(f.getName())) {
			return l;
		}
		String path = getRooted(root, f);
		if (f.isDirectory()) {
			// The root itself rebases to "/" and is not listed.
			if (!path.equals("/")) {
				l.add(new FSPathOrDirectory(path, 0L, f.lastModified(), true));
			}
			File[] children = f.listFiles();
			if (children != null) {
				for(File child : children) {
					l.addAll(recursiveRerootedList(root, child, excluded));
				}
			}
		} else if (f.isFile()) {
			l.add(new FSPathOrDirectory(path, f.length(), f.lastModified(), false));
		}
		return l;
	}
	
	private static String getRooted(String root, File f) throws IOException {
		String p = f.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS).toString();
		// Example: root "/data" gives "/data/a/b.txt" as "/a/b.txt". A path outside root stays
		// absolute and unchanged.
		if(p.startsWith(root)){
			p = p.substring(root.length());
		}
		return StringUtils.defaultIfEmpty(p, "/");
	}
	
}

package com.daltetra.hproxy.sandbox.hive.common;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands out unique names, suffixing "_N" to names already assigned
 * 
 * Not thread-safe at all
 */
public class MiniTransmogrifier {
	private Set<String> assigned = new HashSet<>();
	
	/**
	 * Returns the input the first time, then suffixes counters: "a", "a", "a" yields "a", "a_1",
	 * "a_2".
	 */
	public String transmogrify(String input) {
		int i = 0;
		String cur = input;
		while (assigned.contains(cur)) {
			i++;
			cur = input + "_" + i;
		}
		assigned.add(cur);
		return cur;
	}
}

/*
 * Splits a script into commands separated by semicolons, after blanking every line that starts
 * with optional whitespace and "--". A backslash right before a semicolon keeps that semicolon
 * inside the current command: one splitter drops the backslash, the other keeps it. Blank commands
 * are skipped.
 */
package com.daltetra.hproxy.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class HiveUtils {
	public static String stripComments(String script) {
		StringBuilder builder = new StringBuilder();
		// Comment lines become empty lines rather than vanishing, so the result keeps the input's
		// line count.
		Pattern p = Pattern.compile("^\\s*--");
		try {
			BufferedReader reader = new BufferedReader(
					new StringReader(script));
			String line;
			while ((line = reader.readLine()) != null) {
				if (!p.matcher(line).find()) {
					builder.append(line + "\n");
				} else {
					builder.append("\n");

				}
			}
		} catch (IOException ioException) {
		}

		return builder.toString();
	}

	public static List<String> splitCommandsRemoveEscaping(String script) {
		String currentCommand = "";
		List<String> lines = new ArrayList<String>();

		// String.split drops trailing empty pieces, and blank pieces between semicolons are
		// skipped below.
		for (String oneCmd1 : stripComments(script).split(";")) {
			String oneCmd = oneCmd1;

			// For the input a\;b the pieces are a\ and b followed by a newline; the first becomes
			// "a;", then joins the second, giving the single command "a;b" followed by a newline.
			if (oneCmd.endsWith("\\")) {
				currentCommand = currentCommand + StringUtils.chop(oneCmd)
						+ ";";
				continue;
			} else {
				currentCommand += oneCmd;
			}

			if (StringUtils.isBlank(currentCommand)) {
				continue;
			}

			String command = currentCommand;
			currentCommand = "";
			if (!StringUtils.isBlank(command))
				lines.add(command);
		}

		return lines;
	}

	public static List<String> splitCommandsPreserveEscaping(String script) {
		String currentCommand = "";
		List<String> lines = new ArrayList<String>();

		for (String oneCmd1 : stripComments(script).split(";")) {
			String oneCmd = oneCmd1;

			// The same input a\;b here gives a\;b followed by a newline, with the backslash kept.
			if (oneCmd.endsWith("\\")) {
				currentCommand = currentCommand + oneCmd + ";";
				continue;
			} else {
				currentCommand += oneCmd;
			}

			if (StringUtils.isBlank(currentCommand)) {
				continue;
			}

			String command = currentCommand;
			currentCommand = "";
			if (!StringUtils.isBlank(command))
				lines.add(command);
		}

		return lines;
	}
	
	public static String removeTrailingSemicolons(String s) {
		// Removes any run of semicolons and whitespace at the end, so "x ; ;" followed by a
		// newline becomes "x".
		return s.replaceAll("[;\\s]*$", "");
	}
}

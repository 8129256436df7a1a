/*
 * Receives log output one line at a time, strips the logging prefix, and keeps the most recent
 * non-blank line as the last error. Lines reading "N% complete" become progress calls on the
 * optional listener. getLastError returns that remembered line, which is empty until a non-blank
 * line arrives and stops changing once a line starting with an ignored prefix has been seen.
 */
package com.daltetra.dip.pig;

import com.daltetra.dip.utils.DKUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PigLogParser implements DKUtils.LineSubscription {
	
	/**
	 * Matches a leading date, time, optional bracketed tag, upper-case level and source text
	 * ending in "- ", all of which handle removes.
	 */
	private static final Pattern pattern4j = Pattern.compile("^[0-9\\-]+\\s+[:0-9,]+\\s+(\\[[^\\]]+\\])?\\s+[A-Z]+\\s+[^\\-]+-\\s+");
	private static final Pattern errorLoc = Pattern.compile("<file\\s.*,\\sline ([0-9]+),\\scolumn\\s([0-9]+)>\\s");
	private static final Pattern progressPattern = Pattern.compile("^\\s*([0-9]+)%\\s*complete\\s*$");
    
	private static final String[] ignorePrefixes = {
		"Details at logfile",
		"Was expecting one of",
	};
	
	private final PigProgressListener listener;
	public PigLogParser(PigProgressListener listener) {
		this.listener = listener;
	}
	
	public synchronized String getLastError() {
		return lastDetectedError;
	}
	
	@Override
	public void close() throws IOException {
	}
	
	@Override
	public void handle(String line, boolean replace) throws IOException {
		line = pattern4j.matcher(line).replaceFirst("");
		line = errorLoc.matcher(line).replaceFirst("<line $1, column $2> ");
		
		// Once any line begins with an ignored prefix, ignore stays true for the life of this
		// parser, so no later line replaces lastDetectedError.
		for (String prefix : ignorePrefixes)
			if (line.indexOf(prefix) == 0)
				ignore = true;
		
		if (!StringUtils.isBlank(line) && !ignore)
			lastDetectedError = line;
		
		Matcher progressMatcher = progressPattern.matcher(line);
		if (progressMatcher.matches()) {
			// For a line "42% complete" the listener receives 0.42.
			int percentage = Integer.parseInt(progressMatcher.group(1));
			if (listener != null)
				listener.progressChanged(percentage/100.0);
		}
	}
	
	private String lastDetectedError = "";
	private boolean ignore = false;
}

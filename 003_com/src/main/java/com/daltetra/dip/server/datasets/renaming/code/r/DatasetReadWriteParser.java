/*
 * Finds and rewrites R calls that read or write a dataset by the old name, covering the plain and
 * Spark reader and writer functions. matches tries the read pattern first and then the write
 * pattern, recording in readMatch which one hit. getMatch and getReplacement use that flag to pick
 * the matching matcher, so they must follow a matches call that returned true.
 */
package com.daltetra.dip.server.datasets.renaming.code.r;

import com.daltetra.dip.server.datasets.renaming.code.RegexParser;

import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DatasetReadWriteParser implements RegexParser {

	private final Pattern readPattern;
	private final Pattern writePattern;
	private final String replacement;
	private Matcher readMatcher;
	private Matcher writeMatcher;
	private boolean readMatch;
	/**
	 * The count is never reset, so datasetReferences gives the total number of matches since
	 * construction.
	 */
	private int count;

	public DatasetReadWriteParser(final String datasetNameRegex, final String replacement) {
		this.replacement = replacement;
		try (Formatter regexFormatter = new Formatter()) {
			// For the Spark readers the name may follow one leading argument: it is optional for
			// dkuSparkReadDataset and required for spark_read_dku_dataset.
			final String regex = regexFormatter.format(
					"^((?:dkuReadDataset\\s*+\\(|dkuSparkReadDataset\\s*+\\((?:\\s*+[^,\\)]++,)?|spark_read_dku_dataset\\s*+\\(\\s*+[^,]++,)\\s*+)(?:\"%1$s\"|'%1$s')([^\\)]*+\\))",
					datasetNameRegex)
					.toString();
			this.readPattern = Pattern.compile(regex);
		}
		try (Formatter regexFormatter = new Formatter()) {
			// Here the name must be the second and final argument. With the replacement $1"new"$2,
			// dkuWriteDataset(df, 'old') becomes dkuWriteDataset(df, "new").
			final String regex = regexFormatter.format(
					"^((?:dkuWriteDataset|dkuSparkWriteDataset|spark_write_dku_dataset)\\s*+\\([^,]++,\\s*+)(?:\"%1$s\"|'%1$s')(\\s*+\\))",
					datasetNameRegex)
					.toString();
			this.writePattern = Pattern.compile(regex);
		}
	}

	@Override
	public boolean matches(final String input) {
		this.readMatcher = this.readPattern.matcher(input);
		this.readMatch = this.readMatcher.find();
		if (this.readMatch) {
			this.count += 1;
			return true;
		} else {
			this.writeMatcher = this.writePattern.matcher(input);
			if (this.writeMatcher.find()) {
				this.count += 1;
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public String getMatch() {
		if (readMatch) {
			return this.readMatcher.group(0);
		} else {
			return this.writeMatcher.group(0);
		}
	}

	@Override
	public String getReplacement() {
		if (readMatch) {
			return this.readPattern
					.matcher(this.readMatcher.group(0))
					.replaceFirst(this.replacement);
		} else {
			return this.writePattern
					.matcher(this.writeMatcher.group(0))
					.replaceFirst(this.replacement);
		}
	}

	@Override
	public int datasetReferences() {
		return count;
	}
}

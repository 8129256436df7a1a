/*
 * Finds and rewrites Python calls that create a dataset handle from the old name. These are either
 * lib.Dataset("name") on an imported library alias or a direct call to an imported dataset
 * factory. When either import parser recognises an import line, compile appends patterns built
 * from the names known so far. Other input is tested against the patterns in insertion order, and
 * the first hit stays in matcher for getMatch and getReplacement, which must follow a matches call
 * that returned true.
 */
package com.daltetra.dip.server.datasets.renaming.code.python;

import com.daltetra.dip.server.datasets.renaming.code.RegexParser;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DatasetInstantiationParser implements RegexParser {

	private final String datasetNameRegex;
	private final String datasetNameReplacement;
	/**
	 * This list grows on every compile call and earlier patterns are kept, so matches tries both
	 * older and newer patterns in order.
	 */
	private final List<Pattern> patterns;
	private final ImportedDaltetraLibParser importedDaltetraLibParser;
	private final ImportedDatasetFactoryParser importedDatasetFactoryParser;
	private boolean matchesImportedDaltetraLibParser;
	private boolean matchesImportedDatasetFactoryParser;
	private Matcher matcher;
	private int count;

	public DatasetInstantiationParser(final String datasetNameRegex, final String datasetNameReplacement) {
		this.datasetNameRegex = datasetNameRegex;
		this.datasetNameReplacement = datasetNameReplacement;
		this.patterns = new ArrayList<>();
		this.importedDaltetraLibParser = new ImportedDaltetraLibParser();
		this.importedDatasetFactoryParser = new ImportedDatasetFactoryParser();
		compile();
	}

	// Adds a pattern for <lib>.Dataset("name") calls and, once factories are imported, one for <factory>("name") calls
	private void compile() {
		final Set<String> daltetraLibNames = this.importedDaltetraLibParser.getLibNames();
		try (Formatter regexFormatter = new Formatter()) {
			// The leading group accepts whitespace and backslash-led runs that do not begin with a
			// library name before the alias. Each optional \\ lets a line continuation sit between
			// tokens, and groups 1 and 2 surround the quoted name for the replacement.
			regexFormatter.format(
					"^(\\s*+(?:\\\\(?:(?!%1$s)[^\\\\])*+)*+(?:%1$s)\\s*+\\\\?\\s*+\\.\\s*+\\\\?\\s*+%2$s\\s*+\\\\?\\s*+\\(\\s*+\\\\?\\s*+)(?:\"%3$s\"|'%3$s')([^\\)]*+\\))",
					String.join("|", daltetraLibNames),
					"Dataset",
					this.datasetNameRegex
					);
			final Pattern pattern = Pattern.compile(regexFormatter.toString());
			this.patterns.add(pattern);
		}
		final Set<String> datasetFactoryNames = this.importedDatasetFactoryParser.getFactoryNames();
		if (!datasetFactoryNames.isEmpty()) {
			try (Formatter regexFormatter = new Formatter()) {
				regexFormatter.format(
						"^(\\s*+(?:\\\\(?:(?!(?:%1$s))[^\\\\])*+)*+\\s*+\\\\?\\s*+(?:%1$s)\\s*+\\\\?\\s*+\\(\\s*+\\\\?\\s*+)(?:\"%2$s\"|'%2$s')([^\\)]*+\\))",
						String.join("|", datasetFactoryNames),
						this.datasetNameRegex
						);
				final Pattern pattern = Pattern.compile(regexFormatter.toString());
				this.patterns.add(pattern);
			}
		}
	}

	@Override
	public boolean matches(final String input) {
		// The count is reset on every call, so datasetReferences is 1 only after a dataset call
		// matched, and 0 after an import line.
		this.count = 0;
		this.matchesImportedDaltetraLibParser = this.importedDaltetraLibParser.matches(input);
		if (this.matchesImportedDaltetraLibParser) {
			compile();
			return true;
		}
		this.matchesImportedDatasetFactoryParser = this.importedDatasetFactoryParser.matches(input);
		if (this.matchesImportedDatasetFactoryParser) {
			compile();
			return true;
		}
		// The first pattern that finds a match wins, and later patterns are not tried for this
		// input.
		for (final Pattern pattern : this.patterns) {
			this.matcher = pattern.matcher(input);
			if (this.matcher.find()) {
				this.count += 1;
				return true;
			}
		}
		return false;
	}

	@Override
	public String getMatch() {
		if (this.matchesImportedDaltetraLibParser) {
			return this.importedDaltetraLibParser.getMatch();
		} else if (this.matchesImportedDatasetFactoryParser) {
			return this.importedDatasetFactoryParser.getMatch();
		} else {
			return this.matcher.group(0);
		}
	}

	@Override
	public String getReplacement() {
		if (this.matchesImportedDaltetraLibParser) {
			return this.importedDaltetraLibParser.getReplacement();
		} else if (this.matchesImportedDatasetFactoryParser) {
			return this.importedDatasetFactoryParser.getReplacement();
		} else {
			// Matching the captured text again lets replaceFirst rebuild it from groups 1 and 2.
			// With the alias lib and the replacement $1"new"$2, lib.Dataset('old', x) becomes
			// lib.Dataset("new", x).
			return this.matcher.pattern()
					.matcher(this.matcher.group(0))
					.replaceFirst(this.datasetNameReplacement);
		}
	}

	@Override
	public int datasetReferences() {
		return this.count;
	}
}

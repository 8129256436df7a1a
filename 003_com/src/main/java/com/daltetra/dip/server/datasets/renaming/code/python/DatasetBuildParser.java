/*
 * Finds and rewrites Python build_dataset calls whose quoted first argument is the old dataset
 * name, and keeps track of which variables hold scenario objects. Each matches call tries three
 * things in order: an import of scenario classes, which rebuilds the instance pattern; an
 * assignment that creates an instance, which records the variable and rebuilds the build pattern;
 * then a build_dataset call on a known instance. getMatch and getReplacement read the flags and
 * matchers left by the last matches call, so they must follow a call that returned true.
 */
package com.daltetra.dip.server.datasets.renaming.code.python;

import com.daltetra.dip.server.datasets.renaming.code.RegexParser;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DatasetBuildParser implements RegexParser {

	private final String datasetNameRegex;
	private final String datasetNameReplacement;
	private final ImportedScenarioClassParser importedScenarioClassParser;
	private boolean matchesImportedScenarioClassParser;
	private Pattern scenarioInstancePattern;
	private Pattern datasetBuildPattern;
	private Matcher scenarioInstanceMatcher;
	private Matcher datasetBuildMatcher;
	private boolean matchesScenarioInstancePattern;
	/**
	 * Names of variables assigned a scenario instance. The set grows across matches calls and is
	 * joined with | into the build pattern.
	 */
	private final Set<String> scenarioInstances;
	private int count;

	public DatasetBuildParser(final String datasetNameRegex, final String datasetNameReplacement) {
		this.datasetNameRegex = datasetNameRegex;
		this.datasetNameReplacement = datasetNameReplacement;
		this.scenarioInstances = new HashSet<>();
		this.importedScenarioClassParser = new ImportedScenarioClassParser();
		compileScenarioInstancesPattern();
		compileDatasetBuildPattern();
	}

	private void compileScenarioInstancesPattern() {
		final Set<String> scenarioClassNames = this.importedScenarioClassParser.getClassNames();
		// Matches an assignment such as run = Cls() at the start of the input, where Cls is one of
		// the imported class names. Each optional \\ lets a line continuation sit between tokens,
		// and group 1 captures the variable name.
		this.scenarioInstancePattern = Pattern.compile(String.format(
				"^(\\w++)\\s*+\\\\?\\s*+=\\s*+\\\\?\\s*+(?:%s)\\s*+\\\\?\\s*+\\(\\s*+\\\\?\\s*+\\)",
				String.join("|", scenarioClassNames)
				));
	}

	private void compileDatasetBuildPattern() {
		// Group 1 runs from the instance name through the opening parenthesis, and group 2 holds
		// the rest of the call up to the first closing parenthesis. The old name may be in single
		// or double quotes.
		this.datasetBuildPattern = Pattern.compile(String.format(
				"^((?:%s)\\s*+\\\\?\\s*+\\.\\s*+\\\\?\\s*+build_dataset\\s*+\\\\?\\s*+\\(\\s*+\\\\?\\s*+)(?:\"%2$s\"|'%2$s')([^\\)]*+\\))",
				String.join("|", this.scenarioInstances),
				this.datasetNameRegex
				));
	}

	@Override
	public boolean matches(final String input) {
		// The count is reset on every call, so datasetReferences reports 1 only when this call
		// matched a build_dataset call, and 0 otherwise.
		this.count = 0;
		this.matchesImportedScenarioClassParser = this.importedScenarioClassParser.matches(input);
		if (this.matchesImportedScenarioClassParser) {
			compileScenarioInstancesPattern();
			return true;
		}
		this.scenarioInstanceMatcher = this.scenarioInstancePattern.matcher(input);
		this.matchesScenarioInstancePattern = this.scenarioInstanceMatcher.find();
		if (this.matchesScenarioInstancePattern) {
			this.scenarioInstances.add(this.scenarioInstanceMatcher.group(1));
			compileDatasetBuildPattern();
			return true;
		}
		this.datasetBuildMatcher = this.datasetBuildPattern.matcher(input);
		if (this.datasetBuildMatcher.find()) {
			this.count += 1;
			return true;
		}
		return false;
	}

	@Override
	public String getMatch() {
		if (this.matchesImportedScenarioClassParser) {
			return this.importedScenarioClassParser.getMatch();
		} else if (this.matchesScenarioInstancePattern) {
			return this.scenarioInstanceMatcher.group(0);
		} else {
			return this.datasetBuildMatcher.group(0);
		}
	}

	@Override
	public String getReplacement() {
		if (this.matchesImportedScenarioClassParser) {
			return this.importedScenarioClassParser.getReplacement();
		} else if (this.matchesScenarioInstancePattern) {
			// Instance assignments count as matches but are replaced by themselves, so the text is
			// left unchanged.
			return this.scenarioInstanceMatcher.group(0);
		} else {
			// Running the pattern again on the matched text lets replaceFirst expand $1 and $2.
			// With the replacement $1"new"$2, r.build_dataset('old') becomes
			// r.build_dataset("new").
			return this.datasetBuildMatcher.pattern()
					.matcher(this.datasetBuildMatcher.group(0))
					.replaceFirst(this.datasetNameReplacement);
		}
	}

	@Override
	public int datasetReferences() {
		return this.count;
	}
}

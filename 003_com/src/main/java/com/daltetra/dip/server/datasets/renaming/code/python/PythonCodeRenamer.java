/*
 * Configures the regex-based renamer for Python and PySpark recipes by building the parser list it
 * exposes through getParsers. Every constructor ends in the six-argument one. The others fill in
 * the same context for old and new, the same dataset for old and new, or a null user and date. The
 * main constructor derives one regex for the old dataset name and one replacement string and hands
 * both to the two dataset parsers, while the other parsers take no arguments.
 */
package com.daltetra.dip.server.datasets.renaming.code.python;

import com.daltetra.dip.recipes.code.python.PythonRecipeMeta;
import com.daltetra.dip.recipes.code.spark.PySparkRecipeMeta;
import com.daltetra.dip.server.datasets.renaming.code.RegexCodeRenamer;
import com.daltetra.dip.server.datasets.renaming.code.RegexParser;
import com.daltetra.dip.server.datasets.renaming.code.WhitespaceParser;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public final class PythonCodeRenamer extends RegexCodeRenamer {

	public static final List<String> RECIPE_TYPES = Arrays.asList(
			PythonRecipeMeta.META.getType(),
			PySparkRecipeMeta.META.getType()
			);

	/**
	 * The list is fixed at construction. The dataset parsers keep state between matches calls,
	 * such as imported names, scenario instances and counts, so the same instances carry it from
	 * one input to the next.
	 */
	private final List<RegexParser> parsers;

	/**
	 * Treats the dataset as living in the context project.
	 */
	public PythonCodeRenamer(final String contextProjectKey, final String datasetName) {
		this(contextProjectKey, new DatasetLocUtils.DatasetLoc(contextProjectKey, datasetName));
	}

	/**
	 * Prepare a renamer that changes smart names without changing the dataset name.
	 */
	public PythonCodeRenamer(final String contextProjectKey, final DatasetLocUtils.DatasetLoc dataset) {
		this(contextProjectKey, contextProjectKey, dataset, dataset);
	}

	public PythonCodeRenamer(final String contextProjectKey, final String datasetProjectKey, final String oldDataset, final String newDataset) {
		this(contextProjectKey, contextProjectKey, new DatasetLocUtils.DatasetLoc(datasetProjectKey, oldDataset), new DatasetLocUtils.DatasetLoc(datasetProjectKey, newDataset));
	}

	public PythonCodeRenamer(final String oldContextProjectKey, final String newContextProjectKey, final DatasetLocUtils.DatasetLoc oldDataset, final DatasetLocUtils.DatasetLoc newDataset) {
		this(oldContextProjectKey, newContextProjectKey, oldDataset, newDataset, null, null);
	}

	/**
	 * Constructor for when the old context is the same as the new context.
	 */
	public PythonCodeRenamer(final String oldContextProjectKey, final DatasetLocUtils.DatasetLoc oldDataset, final DatasetLocUtils.DatasetLoc newDataset, final String user, final Date date) {
		this(oldContextProjectKey, oldContextProjectKey, oldDataset, newDataset, user, date);
	}

	public PythonCodeRenamer(final String oldContextProjectKey, final String newContextProjectKey, final DatasetLocUtils.DatasetLoc oldDataset, final DatasetLocUtils.DatasetLoc newDataset, final String user, final Date date) {
		// call RegexCodeRenamer constructor
		super(oldContextProjectKey, newContextProjectKey, oldDataset, newDataset, user, date);
		// set up common variables to be sent to the parsers
		final String datasetNameRegex;
		// When the dataset belongs to the old context project, code may name it bare or prefixed
		// with its project key. Context P and dataset P.sales give (?:P\.)?sales, which matches
		// both sales and P.sales. The key and the name are inserted unquoted.
		if (oldContextProjectKey.equals(oldDataset.getProjectKey())) {
			datasetNameRegex = String.format(
					"(?:%s\\.)?%s",
					oldDataset.getProjectKey(),
					oldDataset.getName());
		} else {
			// For a dataset from another project, only the full name is accepted, quoted so that
			// it is matched literally.
			datasetNameRegex = Pattern.quote(oldDataset.getFullName());
		}
		// $1 and $2 are the text before and after the quoted name, as captured by the dataset
		// parsers. The new smart name, relative to the new context, is therefore always written in
		// double quotes.
		final String datasetNameReplacement = String.format(
				"$1\"%s\"$2",
				newDataset.getSmartName(newContextProjectKey));
		// parsers
		this.parsers = Arrays.asList(
				new RegexParser[] {
					new WhitespaceParser(),
					new CommentParser(),
					new MultilineCommentParser(),
					new SingleQuoteParser(),
					new DocstringParser(),
					new QuoteParser(),
					new DatasetInstantiationParser(datasetNameRegex, datasetNameReplacement),
					new DatasetBuildParser(datasetNameRegex, datasetNameReplacement),
				});
	}

	@Override
	public List<String> getRecipeTypes() {
		return RECIPE_TYPES;
	}

	@Override
	public List<RegexParser> getParsers() {
		return this.parsers;
	}
}

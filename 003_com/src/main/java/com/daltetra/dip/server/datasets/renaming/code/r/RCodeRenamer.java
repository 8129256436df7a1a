/*
 * Configures the regex-based renamer for R and SparkR recipes and exposes its parser list through
 * getParsers. Every constructor ends in the six-argument one. That constructor builds a regex for
 * the old dataset name and a replacement string and passes them to a single
 * DatasetReadWriteParser, placed after the whitespace, comment and string parsers.
 */
package com.daltetra.dip.server.datasets.renaming.code.r;

import com.daltetra.dip.dataflow.exec.r.RRecipeMeta;
import com.daltetra.dip.recipes.code.spark.SparkRRecipeMeta;
import com.daltetra.dip.server.datasets.renaming.code.RegexCodeRenamer;
import com.daltetra.dip.server.datasets.renaming.code.RegexParser;
import com.daltetra.dip.server.datasets.renaming.code.WhitespaceParser;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public final class RCodeRenamer extends RegexCodeRenamer {

	public static final List<String> RECIPE_TYPES = Arrays.asList(
			RRecipeMeta.META.getType(),
			SparkRRecipeMeta.META.getType()
			);

	/**
	 * The list is built once per renamer, and the DatasetReadWriteParser inside it adds to its
	 * count on every matching call across all inputs.
	 */
	private final List<RegexParser> parsers;

	/**
	 * The old and new dataset ids are the same, and the context project serves as both the old and
	 * the new context.
	 */
	public RCodeRenamer(final String contextProjectKey, final String datasetProjectKey, final String datasetId) {
		this(contextProjectKey, datasetProjectKey, datasetId, datasetId);
	}
	public RCodeRenamer(final String contextProjectKey, final String datasetProjectKey, final String oldDatasetId, final String newDatasetId) {
		this(contextProjectKey, datasetProjectKey, oldDatasetId, newDatasetId, null, null);
	}
	/**
	 * Both datasets are placed in datasetProjectKey, while the context stays the same before and
	 * after.
	 */
	public RCodeRenamer(final String contextProjectKey, final String datasetProjectKey, final String oldDatasetId, final String newDatasetId, final String user, final Date date) {
		this(contextProjectKey, contextProjectKey, new DatasetLocUtils.DatasetLoc(datasetProjectKey, oldDatasetId), new DatasetLocUtils.DatasetLoc(datasetProjectKey, newDatasetId), user, date);
	}
	public RCodeRenamer(final String oldContextProjectKey, final String newContextProjectKey, final DatasetLocUtils.DatasetLoc oldDataset, final DatasetLocUtils.DatasetLoc newDataset) {
		this(oldContextProjectKey, newContextProjectKey, oldDataset, newDataset, null, null);
	}

	public RCodeRenamer(final String oldContextProjectKey, final String newContextProjectKey, final DatasetLocUtils.DatasetLoc oldDataset, final DatasetLocUtils.DatasetLoc newDataset, final String user, final Date date) {
		super(oldContextProjectKey, newContextProjectKey, oldDataset, newDataset, user, date);
		// set up common variables to be sent to the parsers
		final String datasetNameRegex;
		// In its own project the name may appear bare or with the project key: context P and
		// dataset P.sales give (?:P\.)?sales.
		if (oldContextProjectKey.equals(oldDataset.getProjectKey())) {
			datasetNameRegex = String.format(
					"(?:%s\\.)?%s",
					oldDataset.getProjectKey(),
					oldDataset.getName());
		} else {
			// Unlike the Python renamer, a dataset from another project is matched by its smart
			// name relative to the old context, quoted so that it is matched literally.
			datasetNameRegex = Pattern.quote(oldDataset.getSmartName(oldContextProjectKey));
		}
		// The R parser captures the text before and after the quoted name as $1 and $2, so the new
		// smart name is always written in double quotes.
		final String datasetNameReplacement = String.format(
				"$1\"%s\"$2",
				newDataset.getSmartName(newContextProjectKey));
		// parsers
		this.parsers = Arrays.asList(
				new RegexParser[] {
					new WhitespaceParser(),
					new CommentParser(),
					new SingleQuoteParser(),
					new QuoteParser(),
					new DatasetReadWriteParser(datasetNameRegex, datasetNameReplacement),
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

/*
 * Defines a find-and-replace step that rewrites string cells using an ordered list of from/to
 * substitutions, matched as a complete value, a literal substring or a regular expression. It runs
 * in two ways. One is row by row in StreamImpl. The other is as SQL through SQLTranslator, which
 * META only offers when getCapabilities finds the chosen normalization, matching mode and dialect
 * translatable. Substitutions come either from the step's own list or from another dataset's two
 * columns. For the row path, dataset rows are read by RightDataLoader and handed to initMapping
 * through setAdditionalInputs. For SQL they are read by getMappingFromDataset. Both paths apply
 * substitutions in list order, each one seeing the previous result, unless stopAfterFirstMatch
 * keeps only the first one that matches.
 */
package com.daltetra.dip.shaker.processors.transform;

import static com.daltetra.dip.shaker.processors.AppliesToProcessor.AppliesTo.SINGLE_COLUMN;
import static com.daltetra.dip.shaker.processors.ProcessorCapabilities.NATIVE_SPARK_IMPL;
import static com.daltetra.dip.shaker.processors.ProcessorCapabilities.SQL_TRANSLATABLE;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DatasetDependency;
import com.daltetra.dip.ProcessorWithSingleCopyAdditionalInputs;
import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Processor.ProcessorRole;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.dynamic.SmallDatasetEasyLoadHelper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport.ProcessorRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.AppliesToProcessor.AppliesToParams;
import com.daltetra.dip.shaker.processors.AppliesToProcessor.AppliesToProcessorMeta;
import com.daltetra.dip.shaker.processors.AppliesToProcessor.AppliesToProcessorMeta.RelationDirection;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorMeta.ProcessorCapabilitiesSummary;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.AdditionalInputAccessor;
import com.daltetra.dip.shaker.server.AdditionalInputAccessor.AdditionalInput;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator.ProcessorSQLTranslateParams;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.ShakerSQLTranslator.ShakerSQLTranslatorContext;
import com.daltetra.dip.shaker.text.StringMatchingMode;
import com.daltetra.dip.shaker.text.StringNormalizationMode;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.regex.RegexDatabaseSupport.RegexSupportStatus;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.PerfUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class FindReplace {
	private static final DKULogger logger = DKULogger.getLogger("dip.shaker.transform.findreplace");

	/**
	 * Placeholder used by the SQL pattern condition when the dialect has no regexp substring
	 * operator: matches are replaced by this text and the result is tested for containing it.
	 */
	private static final String MARKER = "dku-marker-test";

	/**
	 * Shared factory for building constants and CASE WHEN expressions in the SQL translators.
	 */
	private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

	/**
	 * One find/replace pair. Either side may be null; the row path turns null into "" in
	 * initMapping, and the full-string SQL path turns a null replacement into "".
	 */
	public static class Substitution implements Serializable {
		private static final long serialVersionUID = 1L;
		public String from, to;

		public Substitution(String from, String to) {
			this.from = from;
			this.to = to;
		}
	}

	/**
	 * Step parameters. The column selection comes from AppliesToParams, and the fields here drive
	 * both execution paths.
	 */
	public static class Parameter extends AppliesToParams {
		private static final long serialVersionUID = 1L;

		/**
		 * Blank means in-place. A separate output column is only created when the step applies to
		 * a single column.
		 */
		public String output = "";

		public StringNormalizationMode normalization = StringNormalizationMode.EXACT;
		public StringMatchingMode matching = StringMatchingMode.SUBSTRING;

		/**
		 * When true, at most one substitution is applied per cell: the first one, in list order,
		 * that matches.
		 */
		public boolean stopAfterFirstMatch = false;

		/**
		 * Inline substitutions, used only when useDatasetForMapping is false. Order is priority
		 * order.
		 */
		public List<Substitution> mapping = new ArrayList<>();
		/**
		 * When true, the mapping is read from the mappingDatasetRef dataset, using the from and to
		 * columns named below.
		 */
		public boolean useDatasetForMapping;
		public @Nullable String mappingDatasetRef;
		public @Nullable String mappingDatasetFromColumn, mappingDatasetToColumn;
	}
	
	/**
	 * Maximum number of substitutions read from a mapping dataset. It defaults to 10000 when
	 * stopping after the first match and to 500 otherwise, and each default can be overridden by
	 * its configuration key.
	 */
	public static int getDatasetSubstitutionsLimit(boolean stopAfterFirstMatch) {
		if (stopAfterFirstMatch) {
			return DKUApp.getParams().getIntParamOrElse("dku.processors.findReplace.datasetSubstitutionsLimit", 10_000);
		} else {
			return DKUApp.getParams().getIntParamOrElse("dku.processors.findReplace.recursive.datasetSubstitutionsLimit", 500);
		}
	}	

	/**
	 * Describes the processor to the engine: its name, help, parameter form, report, capabilities,
	 * lineage, and how to build the row-by-row and SQL implementations.
	 */
	public static final ProcessorMeta<StreamImpl, Parameter> META = new AppliesToProcessorMeta<StreamImpl, Parameter>() {

		@Override public String getName() { return "FindReplace"; }
		@Override public String getDocPage() { return "find-replace"; }
		@Override public Category getCategory() { return Category.TRANSFORMATION; }
		@Override public Set<ProcessorTag> getTags() { return Sets.newHashSet(ProcessorTag.STRING); }

		@Override public Class<Parameter> stepParamClass() { return Parameter.class; }

		@Override public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.FindReplace.HELP", ""
					+ "Find and replace strings in one or more columns. Find/Replace supports multiple replacements: "
					+ "Several replacements can be applied on the same cell, one after the other. \n\n"
					+ "To stop the replacement after the first occurrence, select **Only perform the first matching replacement**."
					+ "\n\n" + "# Options\n"
					+ "**Column**\n"
					+ "Apply find and replace to the following: \n"
					+ "* A single column\n"
					+ "* An explicit list of columns\n"
					+ "* All columns matching a regex pattern\n"
					+ "* All columns\n\n"
					+ "**Output column**\n"
					+ "Create a separate output column or leave blank to perform find and replace in-column.\n\n"
					+ "**Replacements**\n"
					+ "List the strings to match and their corresponding replacements.\n\n"
					+ "**Matching mode**\n\n"
					+ "Determine the type of replacement for find and replace to perform.\n"
					+ "* **Complete value:** replace the entire content of the matched cell\n"
					+ "* **Substring:** replace all occurrences of a string within the cell\n"
					+ "* **Regular expression:** replace matches of a regular expression\n\n"
					+ "<u>*Note:*</u>\n"
					+ "* Regular expression matching supports group captures. Reference groups using the $index notation. "
					+ "If you want to find/replace *val-17-x* into *V17*, use the following replacement *val-([0-9]*)-.** "
					+ "\u2192 *V$1*\n"
					+ "* To replace the symbol *$* in a regular expression match, escape it and type *\\$*.\n\n"
					+ "**Normalization mode**\n"
					+ "Specify how to find the match: \n"
					+ "* **Exact (no transformation):** use case-sensitive search\n"
					+ "* **Ignore case:** use case-insenstive search\n"
					+ "* **Normalize (ignore accents):** use accents-insensitive search\n\n"
					+ "<u>*Note:*</u>\n"
					+ "Accent-insensitive normalization is only available for complete value matching.\n"
					+ "# Related resources\n"
					+ "To extract multiple values from a cell using a regular expression, use the "
					+ "<a target=\"_blank\" href=\"https://doc.daltetra.com/dss/11.0/preparation/processors/pattern-extract.html\">extract with regular expression</a> "
					+ "processor. \n");
		}

		// Builds the parameter form. The mapping is declared as a map parameter, and the hidden
		// description adds search words for regex.
		@Override public ProcessorDesc describe(String language) {
			return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.FindReplace.DESCRIPTION", actionVerb("Find") + " and " + actionVerb("replace")), null, false)
					.withBool("stopAfterFirstMatch", translate(language, "SHAKER.PROCESSOR.FindReplace.DESCRIPTION.STOP_AFTER_FIRST_MATCH", "Stop after the first match"), "")
					.withParam(ParamDesc.advancedSelect("normalization", translate(language, "SHAKER.PROCESSOR.FindReplace.DESCRIPTION.NORMALIZATION", "Normalization mode"), "", StringNormalizationMode.class, language).withDefaultValue(StringNormalizationMode.EXACT))
					.withParam(ParamDesc.advancedSelect("matching", translate(language, "SHAKER.PROCESSOR.FindReplace.DESCRIPTION.MATCHING", "Matching mode"), "", StringMatchingMode.class, language).withDefaultValue(StringMatchingMode.SUBSTRING))
					.withParam("mapping", "map", true, true, translate(language, "SHAKER.PROCESSOR.FindReplace.DESCRIPTION.MAPPING", "Replacements from highest to lowest priority"))
					.withParam("output", "string", false, true, translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN_EMPTY_FOR_INPLACE", "Output column (empty for in-place)"))
					.withHiddenDescription("regexp pattern regex");
		}

		// The report keeps the column selection but replaces the substitution list and the output
		// column with just the number of inline mappings.
		@Override
		public Object selfReport(Parameter parameter) {
			JsonObject obj = AppliesToProcessor.selfReport(parameter);
			obj.remove("mapping");
			obj.remove("output");
			obj.addProperty("nbMappings", parameter.mapping.size());
			return obj;
		}

		// Checks run in a fixed order and the first failing one is returned as the reason. SQL is
		// offered for EXACT or LOWERCASE normalization, except LOWERCASE with SUBSTRING. For
		// PATTERN it also needs pushdown not disabled, a REGEXP_REPLACE operator, case-insensitive
		// regex support when lowercasing, and every pair accepted by the dialect.
		@Override
		public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorRecordedReport report, SQLDialect dialect) {
			Parameter p = (Parameter) sp;
			ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();

			// Native execution is reported as available whatever the parameters.
			ret.withCan(NATIVE_SPARK_IMPL);

			// Only exact and lowercase normalization have a SQL form, so NORMALIZED (accent
			// folding) stops here.
			if (p.normalization != StringNormalizationMode.EXACT && p.normalization != StringNormalizationMode.LOWERCASE) {
				ret.withCould(SQL_TRANSLATABLE, String.format("Cannot use SQL engine: %s string normalization is not translatable", p.normalization));
				return ret;
			}
			if ((p.matching == StringMatchingMode.SUBSTRING && p.normalization == StringNormalizationMode.LOWERCASE)) {
				ret.withCould(SQL_TRANSLATABLE, "Cannot use SQL engine: lowercase substring matching is not translatable");
				return ret;
			}
			// A regex is pushed down only if each from/to pair is accepted by the dialect. With a
			// dataset mapping the inline list checked here may be empty, in which case the loop
			// passes.
			if (p.matching == StringMatchingMode.PATTERN) {
				if (DKUApp.getParams().getBoolParam("dip.regex.sqlPushdown.disabled", false)) {
					ret.withCould(SQL_TRANSLATABLE, "Cannot use SQL engine: Pattern string matching is not translatable");
					return ret;
				}
				if (!dialect.supportsOperator(OperatorType.REGEXP_REPLACE)) {
					ret.withCould(SQL_TRANSLATABLE, "Cannot use SQL engine: Pattern string matching is not translatable");
					return ret;
				}
				if (!dialect.supportsCaseInsensitivityRegExp() && p.normalization == StringNormalizationMode.LOWERCASE) {
					ret.withCould(SQL_TRANSLATABLE, "Cannot use SQL engine: Pattern string matching with case insensitivity is not translatable");
					return ret;
				}
				for (Substitution s : ((Parameter) sp).mapping) {
					RegexSupportStatus supported = dialect.supportsRegExpReplaceExpressions(s.from, s.to);
					if (!supported.ok) {
						ret.withCould(SQL_TRANSLATABLE, "Cannot use SQL engine: Pattern expressions are not translatable, the given expressions are not supported : " + supported.reason);
						return ret;
					}
				}
			}

			ret.withCan(SQL_TRANSLATABLE);
			return ret;
		}

		@Override public StreamImpl build(Parameter parameter) {
			return new StreamImpl(parameter);
		}

		@Override public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorRecordedReport report) {
			return new SQLTranslator((Parameter) parameter);
		}

		@Override
		public String getNativeSparkClassname() {
			return "com.daltetra.dip.shaker.processors.transform.FindReplaceNS";
		}

		// Lineage follows the column selection: for every dataset pair, the selected columns are
		// linked in the TO direction to the output column, or to themselves when output is blank.
		// Any other parameter type is rejected.
		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			if (!(pss.params instanceof Parameter)) {
				throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
			}
			Parameter findReplaceParams = (Parameter) pss.params;
			RecipeLineage updatedRecipeLineage = new RecipeLineage();
			previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
				DatasetPairLineage updatedDatasetPairLineage = getUpdatedDatasetPairLineage(
						findReplaceParams,
						previousDatasetPairLineage, findReplaceParams.output,
						RelationDirection.TO, true);
				updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});
			return updatedRecipeLineage;
		}
	};

	
	/**
	 * Reads the mapping for the SQL path. The preconditions fail if dataset mapping is off or no
	 * dataset is named.
	 */
	private static List<Substitution> getMappingFromDataset(

			AuthCtx authCtx, 

			String contextProjectKey, 
			Parameter parameter, 
			boolean isRecipeValidation) {

		Preconditions.checkArgument(parameter.useDatasetForMapping, "Read replacements from dataset is disabled");
		Preconditions.checkArgument(StringUtils.isNotBlank(parameter.mappingDatasetRef), "Dataset to read from is not specified");

		logger.info("Using mapping from dataset " + parameter.mappingDatasetRef + " isRecipeValidation=" + isRecipeValidation);

		// During recipe validation the dataset is not read. Two fixed sample pairs stand in for
		// the real mapping so the query can still be built.
		if (isRecipeValidation) {
			return Lists.newArrayList(
					new Substitution("sample_replacement_from_1", "sample_replacement_to_1"),
					new Substitution("sample_replacement_from_2", "sample_replacement_to_2"));
		} else {
			// Loads the mapping dataset into memory, passing the row limit for the current
			// stopAfterFirstMatch setting. Every row becomes one substitution, in table order. Any
			// failure, including a missing column, is rethrown as a RuntimeException.
			try {	
				MemTable mt = SmallDatasetEasyLoadHelper.load_AutoTXN(
						authCtx,
						AnyLoc.resolveSmart(contextProjectKey, parameter.mappingDatasetRef), 

						getDatasetSubstitutionsLimit(parameter.stopAfterFirstMatch));

				List<Substitution> substitutions = new ArrayList<>();
				for (MemRow row : mt.rows) {
					String from = row.get(mt.column(parameter.mappingDatasetFromColumn));
					String to = row.get(mt.column(parameter.mappingDatasetToColumn));

					Substitution subst = new Substitution(from, to);
					substitutions.add(subst);
				}
				return substitutions;
			} catch (Exception e) {
				throw new RuntimeException("Failed to gather mapping", e);
			}
		}
	}

	/**
	 * Rewrites the step as SQL expressions on the query built so far, one column at a time,
	 * choosing a column translator by matching mode.
	 */
	private static class SQLTranslator implements ProcessorSQLTranslator {
		private final Parameter parameter;

		private SQLTranslator(Parameter parameter) {
			this.parameter = parameter;
		}

		/**
		 * Picks the mapping source, returns the query untouched when there is nothing to
		 * substitute, and otherwise replaces or adds each affected column with its substitution
		 * expression.
		 */
		@Override
		public SQLQueryWithSchema translate(ProcessorSQLTranslateParams translateParams) {
			SQLQueryWithSchema input = translateParams.input;

			List<Substitution> mapping;
			// The sample mapping from getMappingFromDataset is used when the translation context
			// is RECIPE_STATUS_COMPUTE.
			if (parameter.useDatasetForMapping) {
				mapping = getMappingFromDataset(
						translateParams.authCtx, translateParams.contextProjectKey, parameter, 
						translateParams.context == ShakerSQLTranslatorContext.RECIPE_STATUS_COMPUTE);
			} else {
				mapping = parameter.mapping;
			}

			if (mapping.isEmpty()) {
				return input;
			}

			List<String> affectedColumns = input.getAppliesToColumns(parameter);
			// If an affected column or the output column is already defined or changed at the
			// current query level, the query is wrapped as a subquery first, so the new
			// expressions read those columns from the inner query.
			boolean needsSubquery = input.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns);
			if (StringUtils.isNotBlank(parameter.output)) {
				needsSubquery |= input.isCreatedOrModifiedByCurrentQuery(parameter.output);
			}
			if (needsSubquery) {
				input = input.makeSubquery();
			}

			// Each column gets its own translator, because the input type and the output name
			// differ per column.
			for (String column : affectedColumns) {
				buildColumnSQLTranslator(input, column, mapping).apply();
			}
			return input;
		}

		/**
		 * Any other matching mode throws NotImplementedException.
		 */
		private AbstractColumnSQLTranslator buildColumnSQLTranslator(SQLQueryWithSchema input, String column, List<Substitution> mapping) {
			final AbstractColumnSQLTranslator columnSQLTranslator;
			switch (parameter.matching) {
			case FULL_STRING:
				columnSQLTranslator = new FullStringColumnSQLTranslator(input, column, mapping);
				break;
			case SUBSTRING:
				columnSQLTranslator = new SubStringColumnSQLTranslator(input, column, mapping);
				break;
			case PATTERN:
				columnSQLTranslator = new PatternColumnSQLTranslator(input, column, mapping);
				break;
			default:
				throw new NotImplementedException();
			}
			return columnSQLTranslator;
		}

		/**
		 * Shared state and the CASE WHEN logic for one input column. Subclasses supply the
		 * per-mode condition, a single substitution, and the chained expression.
		 */
		private abstract class AbstractColumnSQLTranslator {

			private final boolean usesOutputColumn;
			private final boolean lowercase;
			private final boolean setCaseSensitive;
			private final boolean stopAfterFirstMatch;
			private final SQLQueryWithSchema input;
			private final String inputColumnName;
			final Type inputColumnType;
			final String outputColumnName;
			final List<Substitution> mapping;
			final List<Substitution> normalizedSubstitutions;
			final SchemaColumn inputSchemaColumn;

			AbstractColumnSQLTranslator(SQLQueryWithSchema input, String inputColumnName, List<Substitution> mapping) {
				this.input = input;
				this.inputColumnName = inputColumnName;
				this.mapping = mapping;
				this.inputSchemaColumn = input.getMandatoryCurrentColumn(inputColumnName);

				// Mirrors StreamImpl: a separate output column only for a single column with a
				// non-blank output.
				this.usesOutputColumn = parameter.appliesTo == SINGLE_COLUMN && StringUtils.isNotBlank(parameter.output);
				// Explicit lowercasing is only needed when LOWERCASE is asked for and the dialect
				// compares case-sensitively. When the dialect already ignores case, the
				// comparisons are left as they are.
				this.lowercase = (parameter.normalization == StringNormalizationMode.LOWERCASE) && !input.getDialect().hasCaseInsensitiveComparisons();
				// The opposite case: EXACT on a dialect that ignores case, so the column
				// expression is marked case-sensitive.
				this.setCaseSensitive = (parameter.normalization == StringNormalizationMode.EXACT) && input.getDialect().hasCaseInsensitiveComparisons();
				this.stopAfterFirstMatch = parameter.stopAfterFirstMatch;

				this.inputColumnType = inputSchemaColumn.getType();
				this.normalizedSubstitutions = Lists.newArrayList();
				// Copies the mapping and lowercases each from value with the English locale, only
				// when lowercase is set. Replacement values are never changed.
				for (Substitution subst : mapping) {
					String normalizedFrom = subst.from;
					if (lowercase) {
						normalizedFrom = normalizedFrom.toLowerCase(Locale.ENGLISH);
					}
					this.normalizedSubstitutions.add(new Substitution(normalizedFrom, subst.to));
				}
				// Without an output column the result overwrites the input column.
				this.outputColumnName = usesOutputColumn ? parameter.output : inputColumnName;
			}

			public SQLQueryWithSchema getInput() {
				return input;
			}

			/**
			 * Builds the column's expression and adds it as a STRING column, after the input
			 * column or in its place. A first-match-only step becomes one CASE WHEN, otherwise the
			 * substitutions are nested so each one applies to the previous result.
			 */
			void apply() {
				ExpressionBuilder col = getExpressionBuilderOnInputColumn();

				ExpressionBuilder cw;
				if (stopAfterFirstMatch) {
					cw = buildSubstitutionsCaseWhenExpression(col);
				} else {
					cw = buildSubstitutionsNestedExpression(col);
				}

				input.addAfterOrReplaceColumn(inputSchemaColumn, cw, Type.STRING, outputColumnName, false);
			}

			/**
			 * Same lowercasing as for the from values, so constants and column values compare
			 * alike.
			 */
			String normalizeString(String x) {
				if (lowercase) {
					return x.toLowerCase(Locale.ENGLISH);
				} else {
					return x;
				}
			}

			/**
			 * Lowering the column is skipped by the pattern translator, which passes case
			 * insensitivity to the regex functions instead.
			 */
			boolean shouldLowerCaseInput() {
				return true;
			}

			/**
			 * Lowers the column when needed and allowed, and marks it case-sensitive for EXACT on
			 * case-insensitive dialects.
			 */
			ExpressionBuilder normalizeColumn(ExpressionBuilder col) {
				ExpressionBuilder normalizedCol = col;
				if (lowercase && shouldLowerCaseInput()) {
					normalizedCol = normalizedCol.lower();
				}
				if (setCaseSensitive) {
					normalizedCol = normalizedCol.caseSensitivity(true);
				}
				return normalizedCol;
			}

			/**
			 * One WHEN branch per substitution in list order, so the first true condition wins.
			 * Cells that match none keep the original column value, not the normalized one.
			 */
			private ExpressionBuilder buildSubstitutionsCaseWhenExpression(ExpressionBuilder col) {
				final ExpressionBuilder normalizedCol = normalizeColumn(col);
				ExpressionBuilder cw = EBF.caseWhen();
				for (Substitution subst : normalizedSubstitutions) {
					cw = addSubstitutionCaseWhen(normalizedCol, cw, subst);
				}
				return cw.caseWhen(col);
			}

			private ExpressionBuilder addSubstitutionCaseWhen(ExpressionBuilder normalizedInCol, ExpressionBuilder cwToUpdate, Substitution subst) {
				return cwToUpdate.caseWhen(buildCondition(normalizedInCol, subst), buildSubstitution(normalizedInCol, subst));
			}

			/**
			 * Non-string columns are cast to string first, so that equality, replace and regex
			 * functions work on text.
			 */
			private ExpressionBuilder getExpressionBuilderOnInputColumn() {
				ExpressionBuilder result = input.col(inputColumnName);
				if (inputColumnType != Type.STRING) {
					return result.castToString(200);
				} else {
					return result;
				}
			}

			/**
			 * Applies every substitution in list order, each on the result of the previous one.
			 */
			protected abstract ExpressionBuilder buildSubstitutionsNestedExpression(ExpressionBuilder col);

			/**
			 * Condition that is true when the substitution matches. An empty from value matches
			 * null or empty cells in every mode.
			 */
			protected abstract ExpressionBuilder buildCondition(ExpressionBuilder expression, Substitution subst);

			/**
			 * Expression for the cell after one substitution. The full-string mode ignores the
			 * expression and may receive null.
			 */
			protected abstract ExpressionBuilder buildSubstitution(@Nullable ExpressionBuilder expression, Substitution subst);

		}

		/**
		 * Complete-value mode: a cell changes only when its whole value equals a from value.
		 */
		private class FullStringColumnSQLTranslator extends AbstractColumnSQLTranslator {

			FullStringColumnSQLTranslator(SQLQueryWithSchema input, String inputColumnName, List<Substitution> mapping) {
				super(input, inputColumnName, mapping);
			}

			/**
			 * A single CASE cannot feed one branch into the next. Each distinct from value is
			 * therefore first run through the whole list, and the final result is mapped straight
			 * to that value.
			 */
			@Override
			protected ExpressionBuilder buildSubstitutionsNestedExpression(ExpressionBuilder col) {
				// The raw from values are collected. Duplicates collapse, so each value gets
				// exactly one branch.
				Set<String> affectedValues = Sets.newHashSet();
				for (Substitution subst : mapping) {
					affectedValues.add(subst.from);
				}

				final List<Substitution> effectiveSubstitutions = Lists.newArrayList();
				for (String affectedValue : affectedValues) { // For each value associated to substitutions
					String x = affectedValue;
					// Example: with a→b then b→c, value a becomes b and then c, and value b
					// becomes c, giving the branches a→c and b→c. A null replacement becomes "".
					for (Substitution subst : mapping) { // Compute the final mapping
						if (parameter.normalization == StringNormalizationMode.LOWERCASE) {
							if (StringUtils.equalsIgnoreCase(x, subst.from)) {
								x = StringUtils.defaultIfEmpty(subst.to, "");
							}
						} else {
							if (StringUtils.equals(x, subst.from)) {
								x = StringUtils.defaultIfEmpty(subst.to, "");
							}
						}
					}
					// The key is normalized like the column, while the value computed above stays
					// as the replacement.
					effectiveSubstitutions.add(new Substitution(normalizeString(affectedValue), x));
				}

				// Each new CASE wraps the previous result as its ELSE branch. Because the from
				// values are distinct, at most one branch can match, so the nesting order does not
				// change the result.
				ExpressionBuilder result = col;
				final ExpressionBuilder normalizedCol = normalizeColumn(col);
				for (Substitution subst : effectiveSubstitutions) {
					// An empty from value also matches null cells, matching the row path, where
					// null cells are read as "".
					if (StringUtils.isEmpty(subst.from)) {
						result = EBF.caseWhen(normalizedCol.eq(subst.from).or(normalizedCol.isnull()), buildSubstitution(null, subst), result);
					} else {
						result = EBF.caseWhen(normalizedCol.eq(subst.from), buildSubstitution(null, subst), result);
					}
				}
				return result;
			}

			@Override
			protected ExpressionBuilder buildCondition(ExpressionBuilder expression, Substitution subst) {
				if (StringUtils.isEmpty(subst.from)) {
					return expression.isNullOrEmptyString();
				} else {
					return expression.eq(EBF.cst(subst.from));
				}
			}

			@Override
			protected ExpressionBuilder buildSubstitution(@Nullable ExpressionBuilder expression, Substitution subst) {
				return EBF.cst(subst.to).cast(Type.STRING, 200);
			}

		}

		/**
		 * Substring mode: every occurrence of each from value is replaced with the SQL replace
		 * function.
		 */
		private class SubStringColumnSQLTranslator extends AbstractColumnSQLTranslator {

			SubStringColumnSQLTranslator(SQLQueryWithSchema input, String inputColumnName, List<Substitution> mapping) {
				super(input, inputColumnName, mapping);
			}

			@Override
			protected ExpressionBuilder buildSubstitutionsNestedExpression(ExpressionBuilder col) {
				final List<Substitution> effectiveSubstitutions = Lists.newArrayList();
				for (Substitution subst : normalizedSubstitutions) {
					if (StringUtils.isEmpty(subst.from) && StringUtils.isEmpty(subst.to)) {
						// Substitutions with empty "from" and "to" do not alter the result, they can be dropped
						continue;
					}
					effectiveSubstitutions.add(subst);
				}

				ExpressionBuilder result = col;
				// Normalization is reapplied around each intermediate result, so every replace
				// works on a normalized value.
				for (Substitution subst : effectiveSubstitutions) {
					result = normalizeColumn(result); // normalize each time as result is modified
					result = buildSubstitution(result, subst);
				}
				return result;
			}

			/**
			 * Uses contains for a non-empty from value.
			 */
			@Override
			protected ExpressionBuilder buildCondition(ExpressionBuilder expression, Substitution subst) {
				if (StringUtils.isEmpty(subst.from)) {
					return expression.isNullOrEmptyString();
				} else {
					return expression.contains(EBF.cst(subst.from));
				}
			}

			@Override
			protected ExpressionBuilder buildSubstitution(@Nullable ExpressionBuilder expression, Substitution subst) {
				// An empty from value fills null or empty cells with the replacement, rather than
				// inserting text between characters.
				assert expression != null;
				// Note : subst.from is already normalized by the constructor
				if (StringUtils.isEmpty(subst.from)) {
					return expression.coalesceNullOrEmptyString(EBF.cst(subst.to));
				} else {
					return expression.replace(
							EBF.cst(subst.from),
							EBF.cst(subst.to));
				}
			}

		}

		/**
		 * Regular expression mode using the dialect's regexp functions. `$n` group references in
		 * the replacement are rewritten into the dialect's own syntax.
		 */
		private class PatternColumnSQLTranslator extends AbstractColumnSQLTranslator {

			/**
			 * Finds `$` followed by digits, such as `$1` or `$12`, with the digits as group 1.
			 */
			private static final Pattern CAPTURE_MATCHER = Pattern.compile("\\$(\\d+)");

			PatternColumnSQLTranslator(SQLQueryWithSchema input, String inputColumnName, List<Substitution> mapping) {
				super(input, inputColumnName, mapping);
			}

			@Override
			boolean shouldLowerCaseInput() {
				return false;
			}

			/**
			 * Prefers REGEXP_SUBSTR when the dialect has it. EXACT tests for a non-empty match.
			 * Otherwise the case-insensitive flag is passed and a non-null match counts.
			 */
			@Override
			protected ExpressionBuilder buildCondition(ExpressionBuilder expression, Substitution subst) {
				if (StringUtils.isEmpty(subst.from)) {
					return expression.isNullOrEmptyString();
				} else {
					boolean hasSubstr = getInput().getDialect().supportsOperator(OperatorType.REGEXP_SUBSTR);
					if (hasSubstr) {
						// We assume that we cannot have matches on empty strings
						if (parameter.normalization == StringNormalizationMode.EXACT) {
							return expression.regexpSubstr(EBF.cst(subst.from)).isNullOrEmptyString().not();
						} else {
							return expression.regexpSubstr(EBF.cst(subst.from), parameter.normalization == StringNormalizationMode.LOWERCASE).isnotnull();
						}
					}

					// Replace matches by a marker and look for it
					if (parameter.normalization == StringNormalizationMode.EXACT) {
						return expression.regexpReplace(
								EBF.cst(subst.from), FindReplace.MARKER
								).contains(FindReplace.MARKER);

					} else {
						return expression.regexpReplace(
								EBF.cst(subst.from), FindReplace.MARKER,
								parameter.normalization == StringNormalizationMode.LOWERCASE
								).contains(FindReplace.MARKER);
					}
				}
			}

			/**
			 * Each regexp replace is applied to the previous result, in list order.
			 */
			@Override
			protected ExpressionBuilder buildSubstitutionsNestedExpression(ExpressionBuilder col) {
				final List<Substitution> effectiveSubstitutions = Lists.newArrayList();
				for (Substitution subst : normalizedSubstitutions) {
					if (StringUtils.isEmpty(subst.from) && StringUtils.isEmpty(subst.to)) {
						// Substitutions with empty "from" and "to" do not alter the result, they can be dropped
						continue;
					}
					effectiveSubstitutions.add(subst);
				}

				ExpressionBuilder result = col;
				for (Substitution subst : effectiveSubstitutions) {
					result = buildSubstitution(result, subst);
				}
				return result;
			}

			/**
			 * Rebuilds the replacement with every `$n` swapped for the dialect's capture group
			 * syntax. Example "a$2b$10": "a", then group 2, then "b", then group 10, then the
			 * empty tail.
			 */
			private String replaceCaptureGroupInSubstitution(String s) {
				final Matcher matcher = CAPTURE_MATCHER.matcher(s);
				final SQLDialect dialect = getInput().getDialect();
				final StringBuilder builder = new StringBuilder();
				int start = 0;
				// start marks the end of the previous match, so the literal text between matches
				// is copied once.
				while (matcher.find()) {
					String index = matcher.group(1);
					final MatchResult res = matcher.toMatchResult();
					builder.append(s.substring(start, res.start()));
					builder.append(dialect.captureGroup(Integer.parseInt(index)));
					start = res.end();
				}
				builder.append(s.substring(start));
				return builder.toString();
			}

			@Override
			protected ExpressionBuilder buildSubstitution(@Nullable ExpressionBuilder expression, Substitution subst) {
				assert expression != null;
				// A null replacement is read as "" before group references are rewritten.
				String substitutionTo = replaceCaptureGroupInSubstitution(StringUtils.defaultString(subst.to));

				// Note : subst.from is already normalized by the constructor
				if (StringUtils.isEmpty(subst.from)) {
					return expression.coalesceNullOrEmptyString(EBF.cst(substitutionTo));
				} else {
					// Only LOWERCASE reaches the else branch here, because getCapabilities rejects
					// other non-exact modes. The flag then asks the regexp replace to ignore case.
					if (parameter.normalization == StringNormalizationMode.EXACT) {
						return expression.regexpReplace(
								EBF.cst(subst.from),
								EBF.cst(substitutionTo));
					} else {
						return expression.regexpReplace(
								EBF.cst(subst.from),
								EBF.cst(substitutionTo),
								parameter.normalization == StringNormalizationMode.LOWERCASE);
					}
				}
			}

		}

	}

	/**
	 * Row-by-row implementation. init or setAdditionalInputs builds the normalized substitutions
	 * and compiled patterns once, and processRowForColumns then applies them to each selected
	 * column of each row.
	 */
	private static class StreamImpl extends AppliesToProcessor implements ProcessorWithSingleCopyAdditionalInputs<StreamImpl.RightDataLoader>, Processor {
		private final Parameter param;
		/**
		 * Substitutions after null-to-"" conversion, normalization of the from value, and escaping
		 * of the replacement for Matcher.replaceAll. Set only by initMapping.
		 */
		private List<Substitution> normalizedSubstitutions;
		/**
		 * Compiled pattern per normalized from value, for PATTERN and SUBSTRING only. Equal from
		 * values share one entry.
		 */
		private Map<String, Pattern> regexpPatterns;
		/**
		 * Guards against building the mapping twice and against processing rows before it exists.
		 */
		private boolean mappingInitialized = false;

		/**
		 * Output column, non-null only for a single column with a non-blank output.
		 */
		Column outCD;

		private StreamImpl(Parameter param) {
			this.param = param;
		}

		@Override public void postProcess() {}

		/**
		 * With an inline mapping the patterns are built here. With a dataset mapping they wait for
		 * setAdditionalInputs.
		 */
		@Override public void init() throws Exception {
			super.init();

			// The output column is placed right after the first selected column.
			if (param.appliesTo == SINGLE_COLUMN && StringUtils.isNotBlank(param.output)) {
				outCD = getColumnFactory().columnAfter(param.columns.get(0), param.output, ProcessorRole.OUTPUT_COLUMN);
			}

			if (!param.useDatasetForMapping) {
				initMapping(param.mapping);
			}
		}

		/**
		 * Must run exactly once, before any row is processed. Null from or to values are replaced
		 * by "" in the given Substitution objects themselves.
		 */
		private void initMapping(List<Substitution> mapping) {
			assert !mappingInitialized;
			mappingInitialized = true;

			int flag = 0;
			// Accent folding is only supported for complete values, so for regex and substring the
			// step's normalization is switched to LOWERCASE. The parameter object is changed, and
			// processRowForColumns then sees the new mode.
			if (param.normalization == StringNormalizationMode.NORMALIZED && (param.matching == StringMatchingMode.PATTERN || param.matching == StringMatchingMode.SUBSTRING)) {
				logger.error("Error: Normalization not available for " + param.matching.getLabel());
				param.normalization = StringNormalizationMode.LOWERCASE;
			}

			if (param.normalization == StringNormalizationMode.LOWERCASE) {
				flag = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
			}

			// The from value is normalized once here. In FULL_STRING mode processRowForColumns
			// applies the same normalization to each cell before comparing.
			normalizedSubstitutions = new ArrayList<>();
			for (Substitution p : mapping) {
				if (p.to == null) {
					p.to = "";
				}
				if (p.from == null) {
					p.from = "";
				}
				String normalized = param.normalization.apply(p.from);
				// In a pattern, backslashes in the replacement are doubled so that Matcher.replaceAll
				// emits each one literally, except before "$", where "\$" stays the escape for a
				// literal dollar sign; a "$n" is still read as a group reference. A substring
				// replacement is quoted whole, and a complete-value replacement is stored as it is.
				normalizedSubstitutions.add(new Substitution(normalized, param.matching == StringMatchingMode.SUBSTRING
						? Matcher.quoteReplacement(p.to) : param.matching == StringMatchingMode.PATTERN
						? p.to.replaceAll("\\\\(?!\\$)", "\\\\\\\\") : p.to));
			}
			// An empty from value compiles to "^$", which only matches an empty cell; null cells
			// count as empty because rows read null as "". The flags make LOWERCASE match
			// case-insensitively.
			if (param.matching == StringMatchingMode.PATTERN) {
				regexpPatterns = new LinkedHashMap<>();
				for (Substitution m : normalizedSubstitutions) {
					String s = m.from;
					if (StringUtils.isEmpty(s)) {
						regexpPatterns.put(s, Pattern.compile("^$", flag));
					} else {
						regexpPatterns.put(s, Pattern.compile(s, flag));
					}
				}
			} else if (param.matching == StringMatchingMode.SUBSTRING) {
				// Substring searches are compiled as quoted literals, so regex characters in the
				// from value are matched as plain text.
				regexpPatterns = new LinkedHashMap<>();
				for (Substitution m : normalizedSubstitutions) {
					String s = m.from;
					if (StringUtils.isEmpty(s)) {
						regexpPatterns.put(s, Pattern.compile("^$", flag));
					} else {
						regexpPatterns.put(s, Pattern.compile(Pattern.quote(s), flag));
					}
				}
			}
		}

		@Override
		public AppliesToParams getParams() {
			return param;
		}

		/**
		 * Substitutions run in list order on the current value of the cell, so an earlier
		 * replacement can create or remove a match for a later one.
		 */
		@Override
		public void processRowForColumns(Row row, Iterable<Column> columns) {
			assert mappingInitialized;
			for (Column cd : columns) { // for each column
				// Null and empty cells are both handled as "".
				String v = StringUtils.defaultIfEmpty(row.get(cd), "");

				boolean modified = false;
				for (Substitution entry : normalizedSubstitutions) {
					String searchValue = entry.from; 
					String replaceValue = entry.to; 

					// Complete-value comparison uses the normalized cell but stores the
					// replacement as written. Later substitutions then compare against that
					// replacement.
					if (param.matching == StringMatchingMode.FULL_STRING) {
						String normalized = param.normalization.apply(v);
						if (searchValue.equals(normalized)) {
							v = replaceValue;
							modified = true;
						}
					}
					else if (param.matching == StringMatchingMode.PATTERN) {
						// find tests for a match before replaceAll, so that modified reflects a
						// real change of match state.
						Matcher m = regexpPatterns.get(searchValue).matcher(v);
						if (m.find()) {
							v = m.replaceAll(replaceValue);
							modified = true;
						}
					}
					else if (param.matching == StringMatchingMode.SUBSTRING) {
						Matcher m = regexpPatterns.get(searchValue).matcher(v);
						if (m.find()) {
							v = m.replaceAll(replaceValue);
							modified = true;
						}
					}

					// modified stays true once any substitution matched, so with
					// stopAfterFirstMatch the loop ends right after the first matching
					// substitution.
					if (modified && param.stopAfterFirstMatch) {
						break;
					}
				}

				// An output column is always written, even when nothing matched, so it gets the
				// value or "" for null cells. In-place columns are only written when a
				// substitution matched.
				if (outCD != null) {
					row.put(outCD, v);
				} else if (modified) {
					row.put(cd, v);
				}
			}
		}

		@Override
		public RightDataLoader buildLoader() {
			return new RightDataLoader();
		}

		/**
		 * Receives the loader after its Callable has run, and builds the mapping from the rows it
		 * read, only when dataset mapping is on.
		 */
		@Override public void setAdditionalInputs(RightDataLoader rightDataLoader) {
			if (param.useDatasetForMapping) {
				initMapping(rightDataLoader.substitutions);
			}
		}

		/**
		 * Collects mapping rows from the additional input dataset into substitutions, which
		 * setAdditionalInputs later hands to initMapping.
		 */
		class RightDataLoader implements SingleCopyAdditionalInputsLoader {
			/**
			 * Filled by the Callable returned from loadAdditionalInputs, in dataset row order.
			 */
			final List<Substitution> substitutions = new ArrayList<>();

			public RightDataLoader() {
				logger.info("Creating data loader for find-replace");
			}

			/**
			 * Only opens the input stream and column factory here. The rows are read when the
			 * returned Callable is called.
			 */
			@Override
			public Callable<Void> loadAdditionalInputs(AdditionalInputAccessor srunner) throws Exception {
				// Without dataset mapping or a dataset name, a Callable that does nothing is
				// returned and substitutions stays empty.
				if (param.useDatasetForMapping && !StringUtils.isBlank(param.mappingDatasetRef)) {
					AdditionalInput ai = srunner.getAdditionalInput(param.mappingDatasetRef);
					RowInputStream rightIS = ai.getInput();
					ColumnFactory rightCF = ai.getColumnFactory();

					return new Callable<Void>() {
						
						@Override
						public Void call() throws Exception {
							PerfUtils.markSlowCode();
							logger.info("Starting to load find-replace data");
							
							// Same limit as the SQL path.
							int substitutionsLimit = getDatasetSubstitutionsLimit(param.stopAfterFirstMatch);
									
							Row row;
							while ((row = rightIS.next()) != null) {
								// The check runs before each row is added, so exactly the limit is
								// accepted. With a limit of 500, the 501st row throws.
								if (substitutions.size() == substitutionsLimit) {
									throw new RuntimeException("Reached maximum number of substitutions: " + substitutionsLimit);
								} else {
									String from = row.get(rightCF.column(param.mappingDatasetFromColumn));
									String to = row.get(rightCF.column(param.mappingDatasetToColumn));

									Substitution subst = new Substitution(from, to);
									substitutions.add(subst);
								}
							}
							return null;
						}
					};
				} else {
					return () -> null;
				}
			}
		};

		/**
		 * Declares the mapping dataset and its from and to columns as a "reference" dependency.
		 * This fails the precondition when dataset mapping is on but no dataset is named.
		 */
		@Override public List<DatasetDependency> listDependencies() { 
			if (!param.useDatasetForMapping) {
				return Collections.emptyList();
			} else {
				Preconditions.checkArgument(StringUtils.isNotBlank(param.mappingDatasetRef), "Dataset to read from is not specified");
				return Lists.newArrayList(new DatasetDependency(
						param.mappingDatasetRef, 
						Lists.newArrayList(param.mappingDatasetFromColumn, param.mappingDatasetToColumn), 
						"reference"));
			}
		}

	}

}

/*
 * Renames columns according to an ordered list of source/target pairs, and does so in three ways:
 * on rows in memory, as a rewrite of a SQL query, and as an update to data lineage. The META
 * object describes the step to the platform and hands out the SQL translator and the lineage
 * update. For in-memory runs, init must run first: it checks every pair and resolves the input and
 * output columns. processRow then moves values from source to target in each row, and postProcess
 * drops the leftover source columns from the schema.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.processors.transform.FindReplace.Substitution;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ColumnRenamer extends SingleRowProcessor implements Processor {
	
	/**
	 * Step parameters; validate accepts anything, so blank names are only rejected later by init
	 * or by the SQL translator.
	 */
	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1L;
		/**
		 * Applied in list order, so a later pair can rename a column that an earlier pair just
		 * produced.
		 */
		public List<FindReplace.Substitution> renamings = new ArrayList<FindReplace.Substitution>();

		@Override
		public void validate() throws IllegalArgumentException {}		
	}
	
	public static final ProcessorMeta<ColumnRenamer, Parameter> META = new ProcessorMeta<ColumnRenamer, Parameter>() {

		@Override
		public String getName() {
			return "ColumnRenamer";
		}

		@Override
		public String getDocPage() {
			return "column-rename";
		}
		
		@Override
		public Category getCategory() {
			return Category.TRANSFORMATION;
		}
		
		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.MISC);
		}

		@Override
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.ColumnRenamer.HELP",
					"Rename one or more columns.\n"
					+ "To rename columns in bulk, edit renamings in "
					+ "*Raw text edit*. Separate each column and its new name by a horizontal tab.");
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public ProcessorDesc describe(String language) {
			return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.ColumnRenamer.DESCRIPTION", actionVerb("Rename") + " columns"), false);
		}

		// Reports only how many pairs are configured, not their names.
		@Override
		public Object selfReport(Parameter p) {
			JsonObject out = new JsonObject();
			out.addProperty("nbRenamings", p.renamings.size());
			return out;
		}

		// Declares the step translatable to SQL and backed by a native Spark class, whatever the
		// parameters or dialect.
		@Override
		public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
				return new ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.SQL_TRANSLATABLE, ProcessorCapabilities.NATIVE_SPARK_IMPL);
		}

		@Override
		public ColumnRenamer build(Parameter parameter) {
			return new ColumnRenamer(parameter);
		}

		@Override
		public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
			return new SQLTranslator((Parameter) parameter);
		}

		@Override
		public String getNativeSparkClassname() {
			return "com.daltetra.dip.shaker.processors.transform.ColumnRenamerNS";
		}

		// Builds a new lineage per dataset pair. For each effective renaming it clears old
		// relations on the target, links source to target, then clears the source. Pairs whose
		// source is not an output column, or whose source equals its target, are ignored.
		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			if(! (pss.params instanceof Parameter)) {
				throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
			}
			RecipeLineage updatedRecipeLineage = new RecipeLineage();
			previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
				DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
				Parameter renamingParam = (Parameter) pss.params;
				Set<String> inputColumns = previousDatasetPairLineage.getOutputColumns();
				for(Substitution renaming : renamingParam.renamings) {
					if (inputColumns.contains(renaming.from) && !Objects.equals(renaming.from, renaming.to)) {
						updatedDatasetPairLineage.removeRelationsOnColumn(renaming.to);
						updatedDatasetPairLineage.addFactorizedColumnRelations(renaming.from, renaming.to);
						updatedDatasetPairLineage.removeRelationsOnColumn(renaming.from);
						// Adding the target lets a later pair that renames this target pass the
						// contains check, so chains such as a->b then b->c are followed.
						inputColumns.add(renaming.to);
					}
				}
				updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});
			return updatedRecipeLineage;
		}
	};
	
	private final Parameter parameter;

	/**
	 * Rewrites the query's select list and schema to apply all renamings within a single query
	 * level.
	 */
	private static class SQLTranslator implements ProcessorSQLTranslator {
		private final Parameter params;

		private SQLTranslator(Parameter params) {
			this.params = params;
		}

		@Override
		public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
			List<String> allNames = new ArrayList<>();
			for (Substitution subst : params.renamings) {
				if (StringUtils.isBlank(subst.from)) {
					throw new IllegalArgumentException("Invalid column renaming: missing source column name");
				}
				if (StringUtils.isBlank(subst.to)) {
					throw new IllegalArgumentException("Invalid column renaming: missing target column name");
				}
				allNames .add(subst.from);
				allNames.add(subst.to);
			}
			// A name already computed at this query level cannot be aliased again in place, so the
			// query is wrapped in a subquery first.
			if (chain.isAnyCreatedOrModifiedByCurrentQuery(allNames)) {
				chain = chain.makeSubquery();
			}
			// Walking the pairs from the end lets each source see where its target finally ends
			// up.
			List<Substitution> renamingsFromEnd = Lists.newArrayList(params.renamings);
			Collections.reverse(renamingsFromEnd);

			Map<String,String> fromTo = Maps.newHashMap();
			for (Substitution subst : renamingsFromEnd) {
				if (!StringUtils.equals(subst.from, subst.to)) {
					// Resolves chains to the final name: for [a->b, b->c], the reversed pass sets
					// b=c, then a=fromTo[b]=c, so a is selected directly as c.
					fromTo.put(subst.from, fromTo.getOrDefault(subst.to, subst.to));
				}
			}

			Map<String,String> effectiveRenames = Maps.newHashMap();
			for (Substitution subst : params.renamings) {
				if (StringUtils.equals(subst.from, subst.to)) {
					continue;
				}
				// The final name of this pair's target; for a->b in the example above this is c,
				// not b.
				String to = fromTo.getOrDefault(subst.to, subst.to);
				SchemaColumn targetColumn = chain.getCurrentColumn(to);
				// A source renamed a second time yields no second copy of its data; only the later
				// target gets a NULL string column of length 1000, and only if no column of that
				// name exists yet.
				if (effectiveRenames.containsKey(subst.from)) {
					// source column already renamed => create NULL column
					if (targetColumn == null) {
						chain.select(new ExpressionBuilder.ExpressionBuilderFactory()
								.nullValue(Type.STRING, 1000).castToString(1000), subst.to);
						chain.addColumn(new SchemaColumn(subst.to, Type.STRING));
					}
					continue;
				}
				// The first renaming of a source wins; later pairs with the same source take the
				// branch above.
				effectiveRenames.put(subst.from, subst.to);
				Optional<SchemaColumn> inputColumn = chain.getInputColumn(subst.from);
				if (inputColumn.isPresent()) {
					if (targetColumn == null) {
						// normal case
						SchemaColumn inCol = (SchemaColumn)JSON.deepCopy(inputColumn.get());
						// Re-aliases the source expression under the final name and swaps in a
						// deep copy of its schema column, so the input column's schema object is
						// not renamed.
						chain.replaceSelect(subst.from, chain.col(subst.from), to);
						inCol.setName(to);
						chain.replaceColumn(subst.from, inCol);
					} else {
						// Equal names here mean the lookup of the target found the source column
						// itself, as with a change of letter case only, so nothing is rewritten.
						if (StringUtils.equals(targetColumn.getName(), inputColumn.get().getName())) {
							// case sensitive renaming and no existing column
						} else {
							// destination column is already selected:
							// merge input+output columns, cast to the type of the destination column
							SchemaColumn merged = chain.getMandatoryCurrentColumn(to);
							// The target already exists, so the source is folded into it with
							// coalesce. The result is cast to the target's type and maximum
							// length, and the source column and its select are then removed.
							chain.coalesceAndCastSelect(to, chain.col(subst.from), to, merged.getType(), merged.getMaxLength());
							chain.deleteColumn(subst.from);
							chain.deleteSelect(subst.from);
						}
					}
				} else {
					// A source missing from the input still yields its target, as a NULL string
					// column.
					if (targetColumn == null) {
						// InputColumn does not exists: create NULL column
						// (source columns are now "null as toColumnName")
						chain.select(new ExpressionBuilder.ExpressionBuilderFactory()
								.nullValue(Type.STRING, 1000).castToString(1000), subst.to);
						chain.addColumn(new SchemaColumn(subst.to, Type.STRING));
					}
				}
			}
			return chain;
		}
	}

	/**
	 * inCD and outCD run in parallel with parameter.renamings: index i holds the resolved source
	 * and target of pair i.
	 */
	private List<Column> inCD = new ArrayList<Column>();
	private List<Column> outCD = new ArrayList<Column>();
	/**
	 * Names of source columns to drop from the schema in postProcess.
	 */
	private Set<String> columnsToDelete = new HashSet<String>();
	
	public ColumnRenamer(Parameter p) {
		this.parameter = p;
	}
	
	/**
	 * Must run before processRow, which reads inCD and outCD by index and would fail on empty
	 * lists.
	 */
	@Override
	public void init() {
		for (Substitution subst : parameter.renamings) {
			if (StringUtils.isBlank(subst.from)) {
				throw ErrorContext.iae("Invalid column renaming: missing source column name");
			}
			if (StringUtils.isBlank(subst.to)) {
				throw ErrorContext.iae("Invalid column renaming: missing target column name");
			}
			
			inCD.add(getColumnFactory().column(subst.from, ProcessorRole.INPUT_COLUMN));
			outCD.add(getColumnFactory().columnAfter(subst.from, subst.to, ProcessorRole.OUTPUT_COLUMN));
			
			// Source columns are deleted in postProcess, unless they are also a renaming target
			columnsToDelete.add(subst.from);
			// Adding and then removing keeps any name that is also a target: [a->b, b->c] leaves
			// {a, b} to delete, and a->a leaves nothing.
			columnsToDelete.remove(subst.to);
		}
	}
	
	@Override
	public void processRow(Row row) {
		for (int i=0; i<parameter.renamings.size(); i++) {
			// The check compares object identity: a pair is skipped only when the factory returned
			// the same Column object for source and target.
			if (inCD.get(i) != outCD.get(i)) {
				String inVal = row.get(inCD.get(i));
				// A null source value does not overwrite the target, but the source cell is still
				// removed below.
				if (inVal != null) {
					row.put(outCD.get(i), inVal);
				}
				row.delete(inCD.get(i));
			}
		}
	}
	
	/**
	 * Schema-level cleanup, run once after all rows.
	 */
	@Override
	public void postProcess() {
		// Delete the renamed source columns that may still be there
		columnsToDelete.forEach(columnToDelete ->
			getColumnFactory().deleteColumn(columnToDelete));
	}
}

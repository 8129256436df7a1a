/*
 * Fills the empty cells of chosen columns with one fixed value, either row by row or as rewritten
 * SQL, and names a native Spark class for a third engine. META describes the step and builds a
 * StreamImpl or an SQLTranslator from the same Parameter, whose value field is the fill text on
 * both paths. The stream path writes the value into cells that are null or empty. The SQL path
 * rewrites each column's select expression and retypes its schema column based on whether the
 * value parses as a whole or a decimal number.
 */
package com.daltetra.dip.shaker.processors.cleansing;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.classpathfix.DKULongs;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnDeletionSensitiveProcessor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.List;
import com.google.common.base.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class FillEmptyWithValue {

	public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>() {
		@Override
		public String getName() {
			return "FillEmptyWithValue";
		}

		@Override
		public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams params,
				ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
			// The same capability set is returned whatever the params, report or dialect.
			return new ProcessorMeta.ProcessorCapabilitiesSummary().withCan(
					ProcessorCapabilities.SQL_TRANSLATABLE,
					ProcessorCapabilities.NATIVE_SPARK_IMPL,
					ProcessorCapabilities.TYPE_FIXED_COLUMNS_CREATOR,
					ProcessorCapabilities.KNOWN_INPUTS,
					ProcessorCapabilities.KNOWN_OUTPUTS);
		}

		@Override
		public String getDocPage() {
			return "fill-empty";
		}

		@Override
		public Category getCategory() {
			return Category.CLEANSING;
		}

		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.CLEANSING);
		}

		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public String getHelp(String language) {
			return translate(language, "SHAKER.PROCESSOR.FillEmptyWithValue.HELP",
					"Fill the empty cells in a column with a fixed value. \n"
					+ "# Options\n"
					+ "**Column**\n"
					+ "Apply fill to the following: \n"
					+ "* A single column\n"
					+ "* An explicit list of columns\n"
					+ "* All columns matching a regex pattern\n"
					+ "* All columns\n"
					+ "**Value to fill with**\n"
					+ "Enter the value with which to fill empty cells.");
		}

		@Override
		public ProcessorDesc describe(String language) {
			return ProcessorDesc.withGenericForm(getName(),
					translate(language, "SHAKER.PROCESSOR.FillEmptyWithValue.DESCRIPTION", actionVerb("Fill") + " empty cells with fixed value"))
					.withMNESParam("value", translate(language, "SHAKER.PROCESSOR.FillEmptyWithValue.DESCRIPTION.VALUE", "Value to fill with"));
		}

		@Override
		public Object selfReport(Parameter parameter) {
			// The fill value is removed from the self report; the rest of the applies-to report is
			// kept.
			JsonObject obj = AppliesToProcessor.selfReport(parameter);
			obj.remove("value");
			return obj;
		}

		@Override
		public StreamImpl build(Parameter parameter) throws Exception {
			return new StreamImpl(parameter);
		}

		@Override
		public ProcessorSQLTranslator getSQLTranslator(StepParams parameter,
				ProcessorWithRecordedReport.ProcessorRecordedReport report) {
			return new SQLTranslator((Parameter) parameter);
		}

		@Override
		public String getNativeSparkClassname() {
			return "com.daltetra.dip.shaker.processors.cleansing.FillEmptyWithValueNS";
		}

		@Override
		public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
			// Only Parameter params are accepted, and lineage passes through unchanged; any other
			// params type throws.
			if (pss.params instanceof Parameter) {
				return previousRecipeLineage;
			}
			throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
		}
	};

	/**
	 * The inherited applies-to settings pick the columns; value is written verbatim by the stream
	 * path and becomes an SQL constant in the translator.
	 */
	public static class Parameter extends AppliesToProcessor.AppliesToParams {
		private static final long serialVersionUID = -1L;
		public String value;
	}

	
	private static class SQLTranslator implements ProcessorSQLTranslator {

		private final Parameter parameter;

		private SQLTranslator(Parameter parameter) {
			this.parameter = parameter;
		}

		@Override
		public SQLQueryWithSchema translate(SQLQueryWithSchema input) {
			ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

			List<String> appliesToColumns = input.getAppliesToColumns(parameter);
			// When the current query already creates or modifies one of the target columns, it is
			// wrapped as a subquery first, so the new expressions are built on those results.
			if (input.isAnyCreatedOrModifiedByCurrentQuery(appliesToColumns)) {
				input = input.makeSubquery();
			}

			for (String column : appliesToColumns) {
				// Both the selected index and the input schema column must exist; either lookup
				// failing gives the same error.
				if (input.getSelectedIndex(column) < 0) {
					throw new IllegalArgumentException("There is no column name or alias with the name '" + column + "'");
				}
				Optional<SchemaColumn> oic = input.getInputColumn(column);
				if (!oic.isPresent()) {
					throw new IllegalArgumentException("There is no column name or alias with the name '" + column + "'");
				}
				SchemaColumn inputColumn = oic.get();

				ExpressionBuilder replacement = ebf.cst(parameter.value);
				SchemaColumn schemaColumn = input.getMandatoryCurrentColumn(column);
				// The constant is cast to the column's current type and max length so that both
				// sides of the coalesce have one type.
				replacement = replacement.cast(schemaColumn.getType(), schemaColumn.maxLength);
				
				ExpressionBuilder eb;

				// The branch is chosen by the input column's type, while the casts use the current
				// column's type.
				if(inputColumn.getType() == Type.STRING) {
					// The coalesce should take care of Nulls AND empty strings for strings
					eb = input.col(column).coalesceNullOrEmptyString(replacement);
				} else {
					// Make sure that empty strings become null
					SQLDialect dialect = input.getDialect();
					// Non-string columns are cast to text and compared with an empty string; a
					// match becomes NULL, the result is cast back to the column type, and coalesce
					// then turns every NULL into the fill value.
					eb = ebf
						.caseWhen(
							input.col(column).castToString(dialect.getDefaultVarcharLen()).eq(ebf.cst("")),
							ebf.cst(null),
							input.col(column)
						)
						.cast(schemaColumn.getType(), schemaColumn.maxLength)
						.coalesce(replacement);
				}
				// The rewritten expression keeps the column's own name as its alias.
				input.replaceSelect(column, eb, column);

				// Both parses run on the same text; for example "5" passes both, while "2.5"
				// passes only the decimal parse.
				boolean valueIsInteger = DKULongs.tryParse(parameter.value) != null;
				boolean valueIsDouble = DKUDoubles.tryParse(parameter.value) != null;

				Type outputType = null;
				// Worked cases: an integer column filled with "5" keeps its type; the same column
				// filled with "2.5" fails the integer parse and becomes DOUBLE; a numeric column
				// filled with "n/a" becomes STRING.
				if (inputColumn.getType().isInteger() && valueIsInteger) {
					outputType = inputColumn.getType();
				} else if (inputColumn.getType().isNumeric() && valueIsDouble) {
					outputType = Type.DOUBLE;
				} else {
					outputType = Type.STRING;
				}

				// The new type is set on the result of JSON.deepCopy rather than on inputColumn,
				// and that result replaces the column in the schema.
				SchemaColumn modifiedColumn = JSON.deepCopy(inputColumn);
				modifiedColumn.setType(outputType);
				input.replaceColumn(modifiedColumn);
			}
			return input;
		}
	}
	
	private static class StreamImpl extends AppliesToProcessor implements ColumnDeletionSensitiveProcessor {
		/**
		 * Only read by getParams; the row loop reads value from it for every filled cell.
		 */
		final Parameter parameter;

		private StreamImpl(Parameter parameter) {
			this.parameter = parameter;

		}

		@Override
		public AppliesToParams getParams() {
			return parameter;
		}

		@Override
		public void processRowForColumns(Row row, Iterable<Column> columns) throws Exception {
			// Each column passed in is handled on its own; cells that are not empty are never
			// written.
			for (Column cd : columns) {
				String cur = row.get(cd);
				// Cells read as null or as an empty string are filled; every other value is kept as is.
				if (cur == null || cur.isEmpty()) {
					row.put(cd, parameter.value);
				}
			}
		}
		@Override
		public void postProcess() {
		}

		@Override
		public @Nullable InfoMessage getDeletedColumnsWarningMessage() {
			// The warning is given only when columns are matched by pattern or taken as all
			// columns; any other applies-to mode returns null.
			if (getParams().appliesTo == AppliesTo.ALL || getParams().appliesTo == AppliesTo.PATTERN) {
				return InfoMessage.warning(ScriptStep.StepCodes.WARN_DELETED_COLUMN_MAY_BE_USED,
						"This processor may produce unexpected results when used after a delete or rename "
						+ "processor on the DSS engine. It is recommended to split the steps into two separate recipes.");
			}
			return null;
		}

	}
}

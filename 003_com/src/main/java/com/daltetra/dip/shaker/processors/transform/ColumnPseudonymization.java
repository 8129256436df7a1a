/*
 * Replaces the values of the selected columns by hex digests of each value, followed by an
 * optional constant pepper and an optional per-row salt taken from another column. The constructor
 * picks the Guava hash function and normalises a null pepper to an empty string.
 * processRowForColumns then hashes each targeted cell of a row, skipping the salt column itself.
 * The SQL translator builds the same concatenation and hash as a SQL expression. META declares SQL
 * translation only when the target dialect has an operator for the chosen algorithm, and native
 * Spark always.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.util.Strings;

/**
 * Processor that replaces the values of the selected columns by a hash of those values.
 */
public class ColumnPseudonymization extends AppliesToProcessor implements Processor {
	
    private final Parameter parameter;

    public static class Parameter extends AppliesToParams {
        private static final long serialVersionUID = 1L;

        /**
         * Name of the column whose value is appended as salt; a blank name means no salt in row
         * mode.
         */
        public String saltColumn;
        /**
         * Constant appended after each value and before the salt; null behaves as an empty string.
         */
        public String pepper;

        public enum HashingAlgo implements Labelled {
            /**
             * Each label is the display text shown in the algorithm selector.
             */
            SHA256("SHA-256"), SHA512("SHA-512"), MD5("MD5");
            private final String label;
            private HashingAlgo(String label) {
                this.label = label;
            }
            public String getLabel() {
                return this.label;
            }
        };
        /**
         * SHA-256 is used unless the step's parameters choose another algorithm.
         */
        private static final HashingAlgo DEFAULT_HASHING_ALGORITHM = HashingAlgo.SHA256;
        public HashingAlgo algorithm = DEFAULT_HASHING_ALGORITHM;

        /**
         * When true, null and empty cells are left untouched instead of being replaced by the hash
         * of pepper and salt alone.
         */
        public boolean ignoreEmpty;
    }
    
    public static final ProcessorMeta<ColumnPseudonymization, Parameter> META = new AppliesToProcessorMeta<ColumnPseudonymization, Parameter>() {
        @Override
        public String getName() {
            return "ColumnPseudonymization";
        }

        @Override
        public String getDocPage() {
            return "column-pseudonymization";
        }
        
        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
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
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(),
                    translate(language, "SHAKER.PROCESSOR.ColumnPseudonymization.DESCRIPTION", actionVerb("Pseudonymize") + " text"))
                    .withParam(ParamDesc.advancedSelect("algorithm",
                            translate(language, "SHAKER.PROCESSOR.ColumnPseudonymization.DESCRIPTION.ALGORITHM", "Hashing algorithm"),
                            "", Parameter.HashingAlgo.class).withDefaultValue(Parameter.DEFAULT_HASHING_ALGORITHM))
                    .withParam("ignoreEmpty", "boolean", false, true, 
                            translate(language, "SHAKER.PROCESSOR.ColumnPseudonymization.DESCRIPTION.IGNORE_EMPTY", "Ignore empty values"))
                    .withColParam("saltColumn", translate(language, "SHAKER.PROCESSOR.ColumnPseudonymization.DESCRIPTION.SALT_COLUMN", "Salt"))
                    .withParam("pepper", "string", false, true, 
                            translate(language, "SHAKER.PROCESSOR.ColumnPseudonymization.DESCRIPTION.PEPPER", "Pepper"));
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.ColumnPseudonymization.HELP", 
                    "This processor replaces values of columns (containing sensitive data) by hashes, in order to provide "
                    + "pseudonymization.\n\n"
                    + "In order to protect against dictionary attacks, you can specify:\n\n"
                    + "* An optional static \"pepper\" value that will be added to all input values before hashing. "
                    + "If you intend to use the hash as join or lookup keys, the pepper should be the same for all pseudonymized "
                    + "datasets\n\n"
                    + "* An optional \"salt\" column. For each row, the value of this column will be added to the input values "
                    + "before hashing. If you intend to use the hash as join or lookup keys, the salt column should be present "
                    + "and identical for all pseudonymized datasets\n\n"
                    + "Note that under the GDPR, pseudonymization is not the same as anonymization since the latter irreversibly "
                    + "destroys any way of identifying the data subject.");
        }
        
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            ProcessorCapabilitiesSummary capa = new ProcessorCapabilitiesSummary().withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
            Parameter param = (Parameter)params;
            // SQL translation is offered only when the dialect returns an operator for the
            // algorithm. For example, a dialect without an MD5 operator cannot translate an MD5
            // step, but can translate a SHA-256 one if it has that operator.
            if (dialect.getOperator(getOperatorType(param.algorithm)) != null) {
                capa.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            }
            return capa;
        }
        
        @Override
        public ColumnPseudonymization build(Parameter parameter) {
            return new ColumnPseudonymization(parameter);
        }
        
        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new SQLTranslator((Parameter)parameter);
        }

        @Override
        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.transform.ColumnPseudonymizationNS";
        }
        
        @Override
        public Object selfReport(Parameter parameter) {
            return AppliesToProcessor.selfReport(parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
        	if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
        	}
			Parameter columnPseudonymizationParams = (Parameter) pss.params;
            
			RecipeLineage updatedRecipeLineage = new RecipeLineage();
			previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
				// Each dataset pair's lineage is rebuilt through the shared applies-to helper,
				// with the salt column passed in and the direction set to FROM.
				DatasetPairLineage updatedDatasetPairLineage = getUpdatedDatasetPairLineage(
						columnPseudonymizationParams,
						previousDatasetPairLineage,
						columnPseudonymizationParams.saltColumn,
						RelationDirection.FROM,
						false);
				updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
			});
			
			return updatedRecipeLineage;
        }
    };
    
    private Column saltColumn;
    private HashFunction hashingFunction;
    private String pepper;
    private boolean warnedSaltColumnSkipped;
    
    private ColumnPseudonymization(Parameter parameter) {
        this.parameter = parameter;
        // The hash function is picked once here, so rows never repeat the algorithm lookup.
        hashingFunction = getHashingFunction(parameter.algorithm);
        // Normalising null to "" lets processRowForColumns concatenate the pepper without a null
        // check, and avoids adding the text "null".
        pepper = parameter.pepper == null ? "" : parameter.pepper;
    }
    
    @Override
    public void processRowForColumns(Row row, Iterable<Column> columns) {
        // The salt is read once per row and shared by all targeted columns of that row.
        String saltValue = getSaltValueForRow(row);
        for (Column column : columns) {
            // The salt column is never hashed, even if it is selected, so its raw value stays
            // available. The warning is recorded only on the first skip.
            if (column.getName().equals(parameter.saltColumn)) {
                if (! warnedSaltColumnSkipped) {
                    warningsContext.addWarning(WarningsContext.WarningType.SHAKER_COLUMN_IGNORED, 
                            "The column " + parameter.saltColumn + " will be ignored because it's used as salt", logger);
                    warnedSaltColumnSkipped = true;
                }
                continue;
            }
            // Null and empty cells both become "", so they hash the same way.
            String cellValue = row.empty(column) ? "" : row.get(column);
            // The empty check comes after normalisation, so ignoreEmpty skips null cells as well
            // as empty ones.
            if (Strings.equals(cellValue, "") && parameter.ignoreEmpty) {
                continue;
            }
            // The input is the value, then the pepper, then the salt. For example, value "bob",
            // pepper "p" and salt "42" hash "bobp42" as UTF-8.
            HashCode hc = hashingFunction.hashString(cellValue + pepper + saltValue, StandardCharsets.UTF_8);
            // HashCode.toString gives lowercase hex: 64 characters for SHA-256, 128 for SHA-512
            // and 32 for MD5.
            row.put(column, hc.toString());
        }
    }
    
    @Override
    public AppliesToParams getParams() {
        return parameter;
    }
    
    @Override
    public void postProcess() throws Exception {
        
    }

    private Column getSaltColumn() {
        // The salt column handle is resolved from the factory on the first call and cached for
        // later rows.
        if (saltColumn == null) {
            saltColumn = getColumnFactory().column(parameter.saltColumn, ProcessorRole.INPUT_COLUMN);
        }
        return saltColumn;
    }
    
    private String getSaltValueForRow(Row row) {
        // With no salt column configured, the salt adds nothing, so the hash covers only the value
        // and the pepper.
        if (StringUtils.isBlank(parameter.saltColumn)) {
            return "";
        }
        return row.empty(getSaltColumn()) ? "" : row.get(getSaltColumn());
    }
    
    private static HashFunction getHashingFunction(Parameter.HashingAlgo algo) {
        // Maps each of the three algorithms to its Guava function; the default branch is reached
        // only by a value not listed here.
        switch (algo) {
        case SHA256:
            return Hashing.sha256();
        case SHA512:
            return Hashing.sha512();
        case MD5:
            return Hashing.md5();
        default:
            throw new IllegalArgumentException("Invalid hashing algorithm: " + algo);
        }
    }
    
    /**
     * Gives the SQL operator for the same algorithm; getCapabilities also uses it to test whether
     * the dialect supports that operator.
     */
    private static QueryUtils.OperatorType getOperatorType(Parameter.HashingAlgo algo) {
        switch (algo) {
        case SHA256:
            return QueryUtils.OperatorType.SHA256;
        case SHA512:
            return QueryUtils.OperatorType.SHA512;
        case MD5:
            return QueryUtils.OperatorType.MD5;
        default:
            throw new IllegalArgumentException("Invalid hashing algorithm: " + algo);
        }
    }
    
    private static class SQLTranslator implements ProcessorSQLTranslator {
        
        private final Parameter params;
        
        private SQLTranslator(Parameter params) {
            this.params = params;
        }
        
        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            // The targeted columns are resolved first, so the subquery check covers only the
            // columns this step will read and replace.
            List<String> appliesToColumns = chain.getAppliesToColumns(params);
            if (chain.isAnyCreatedOrModifiedByCurrentQuery(appliesToColumns)) {
                chain = chain.makeSubquery();
            }
            // We don't touch the salt column, it stays intact
            if (appliesToColumns.contains(params.saltColumn)) {
                logger.warn("Column " + params.saltColumn + " ignored because used as salt");
                // Removing the salt column from the list keeps the SQL result consistent with row
                // mode, where it is also left as is.
                appliesToColumns.remove(params.saltColumn);
            }
            for (String column : appliesToColumns) {
                SchemaColumn inputSchemaColumn = JSON.deepCopy(chain.getMandatoryCurrentColumn(column));
                ExpressionBuilder emptyString = ebf.cst("").castToString(1);
                // A column with no positive max length is cast using the dialect's default varchar
                // length instead.
                int maxLength = inputSchemaColumn.getMaxLength() > 0 ? inputSchemaColumn.getMaxLength() : chain.getDialect().getDefaultVarcharLen();
                // Coalescing null to '' makes SQL hash a null cell the same way row mode hashes
                // "".
                ExpressionBuilder toBeHashed = ebf.col(column).castToString(maxLength).coalesce(emptyString);
                // Pepper and salt are concatenated in the same order as in row mode, so row and
                // SQL results hash the same string.
                if (StringUtils.isNotEmpty(params.pepper)) {
                	ExpressionBuilder pepper = ebf.cst(params.pepper);
                    toBeHashed = toBeHashed.concat(pepper);
                }
                if (StringUtils.isNotEmpty(params.saltColumn)) {
                    // The salt column is cast with the dialect default length because its own
                    // schema length is not looked up here.
                    ExpressionBuilder salt = ebf.col(params.saltColumn).castToString(chain.getDialect().getDefaultVarcharLen()).coalesce(emptyString);
                    toBeHashed = toBeHashed.concat(salt);
                }
                ExpressionBuilder expr;
                if (params.ignoreEmpty) {
                    // With ignoreEmpty set, a CASE keeps the original column value when the cell
                    // is null or empty, and hashes it otherwise.
                    expr = ebf.caseWhen(
                    			ebf.col(column).castToString(maxLength).coalesce(emptyString).eq(emptyString),
                    			ebf.col(column),
                                ebf.op(getOperatorType(params.algorithm), toBeHashed));
                } else {
                    expr = ebf.op(getOperatorType(params.algorithm), toBeHashed);
                }
                // The column's schema type becomes string, since the hash result is text whatever
                // the input type was.
                chain.replaceColumn(inputSchemaColumn.withType(Type.STRING));
                chain.replaceSelect(column, expr, column);
            }
            return chain;
        }
        
    }
    
    /**
     * Shared by the static SQLTranslator and by warnings recorded while processing rows.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.shaker.processors.transform");
    
}

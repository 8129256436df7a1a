/*
 * Tests a formula against a tab-separated sample given in the request: the first line holds column
 * names, the second holds DSS type names and the rest are data. execute checks this shape, builds
 * a Schema from names and types, and compiles the Expression against it. It then creates in-memory
 * table columns and evaluates the expression on each data row, up to 50 rows. Setup failures are
 * returned as a Result with parseSuccess false and a message instead of being thrown, while
 * evaluation errors are recorded in the affected row's RowResult.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.google.refine.expr.EvalError;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class CobuildTestFormulaExpressionTool extends CobuildTool<CobuildTestFormulaExpressionTool.Request, CobuildTestFormulaExpressionTool.Result> {

    public static final String TOOL_NAME = "test_formula_expression";

    /**
     * Data lines beyond this count are ignored without notice.
     */
    private static final int MAX_ROWS = 50;

    public record Request(
            @JsonSchemaDoc("The DSS Formula string to test (e.g. \"val * 2\", \"upper(name)\").")
            @NotBlank String formula,
            @JsonSchemaDoc("""
                    A mini-table in TSV format used to test the formula.
                    Row 0: tab-separated column names.
                    Row 1: tab-separated DSS column types (e.g. string, int, double, date, boolean).
                    Rows 2+: tab-separated data values (use empty string for null/missing).
                    At most 50 data rows will be evaluated.
                    Example:
                      name\\tage
                      string\\tint
                      Alice\\t30
                      Bob\\t25
                    """)
            @NotBlank String sampleTsv
    ) {}

    /**
     * inputValues are the raw, untrimmed cells, padded with empty strings up to the column count;
     * outputValue and error both null means the formula produced null for that row.
     */
    public record RowResult(
            List<String> inputValues,
            String outputValue,
            String error
    ) {}

    /**
     * When parseSuccess is false, parseError carries the message and rows is empty; columnNames is
     * filled only on success or when the formula itself failed to compile.
     */
    @ContainsCustomerData
    public record Result(
            boolean parseSuccess,
            String parseError,
            List<String> columnNames,
            List<RowResult> rows
    ) {}

    public static CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildTool.CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                    Test and preview a DSS Formula expression against a small sample of data.
                    Validates the formula syntax and evaluates it against each provided row.
                    Returns the output value or an error message for each row.
                    Use this to verify formulas before setting them in recipe computed columns or prepare steps.
                    """;
        }

        @Override
        public Class<Request> requestClass() { return Request.class; }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() { return new CobuildTestFormulaExpressionTool(); }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.TEST_FORMULA_EXPRESSION.STARTED",
                        "**Testing** formula: `%s`".formatted(request.formula()),
                        "formula", request.formula()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Parse TSV
        String[] lines = request.sampleTsv().split("\n", -1);
        // Fewer than two lines means the names or types header is absent.
        if (lines.length < 2) {
            return new Result(false, "sampleTsv must have at least 2 rows (column names and DSS types).", List.of(), List.of());
        }

        // Header cells are trimmed; data cells below are used as-is.
        List<String> columnNames = trimmedList(splitTsvRow(lines[0]));
        List<String> columnTypes = trimmedList(splitTsvRow(lines[1]));

        // For example, three names with two types is rejected; a header line without tabs counts
        // as a single column.
        if (columnNames.size() != columnTypes.size()) {
            return new Result(false, "Column names row and column types row must have the same number of columns.", List.of(), List.of());
        }

        // Build schema
        com.daltetra.dip.coremodel.Schema schema = new com.daltetra.dip.coremodel.Schema();
        for (int i = 0; i < columnNames.size(); i++) {
            String typeName = columnTypes.get(i);
            Type type;
            try {
                // An unknown type name surfaces as IllegalArgumentException, which becomes a
                // result naming both the type and the column.
                type = Type.forName(typeName);
            } catch (IllegalArgumentException e) {
                return new Result(false, "Unknown DSS type '" + typeName + "' for column '" + columnNames.get(i) + "'.", List.of(), List.of());
            }
            schema.columns.add(new SchemaColumn(columnNames.get(i), type));
        }

        // Parse and validate formula
        Expression expression;
        try {
            // Compiling against the schema is where syntax errors and references to unknown
            // columns surface; the exception message becomes parseError, and the column names are
            // still returned.
            expression = new Expression(request.formula(), schema);
        } catch (IllegalArgumentException e) {
            return new Result(false, e.getMessage(), columnNames, List.of());
        }

        // Create MemTable and columns
        MemTable table = new MemTable();
        List<MemColumn> memColumns = new ArrayList<>(columnNames.size());
        for (String columnName : columnNames) {
            // Each handle is fetched from the table in header order, so index c below matches the
            // schema column order.
            memColumns.add(table.column(columnName));
        }

        // Links the expression to the table whose columns the rows below are built from.
        expression.setColumnFactory(table);

        // Evaluate against each row (at most MAX_ROWS)
        List<RowResult> rowResults = new ArrayList<>();
        // For example, 5 lines give 3 data rows, and 60 data lines are capped at 50.
        int dataRowCount = Math.min(lines.length - 2, MAX_ROWS);

        for (int r = 0; r < dataRowCount; r++) {
            String[] cells = splitTsvRow(lines[r + 2]);

            // Build MemRow
            MemRow memRow = new MemRow(table);
            // Missing cells in short rows and empty cells are left unset, which is how null is
            // represented; cells beyond the column count are ignored.
            for (int c = 0; c < memColumns.size(); c++) {
                String cellValue = (c < cells.length) ? cells[c] : "";
                if (!cellValue.isEmpty()) {
                    memRow.put(memColumns.get(c), cellValue);
                }
            }

            // Collect input values for reporting
            List<String> inputValues = new ArrayList<>(memColumns.size());
            for (int c = 0; c < memColumns.size(); c++) {
                inputValues.add(c < cells.length ? cells[c] : "");
            }

            // Evaluate
            Object evalResult = expression.evaluate(memRow);
            // An evaluation error comes back as an EvalError value rather than an exception, so it
            // is stored per row and the other rows still run.
            if (evalResult instanceof EvalError evalError) {
                rowResults.add(new RowResult(inputValues, null, evalError.message));
            } else if (evalResult == null) {
                rowResults.add(new RowResult(inputValues, null, null));
            } else {
                rowResults.add(new RowResult(inputValues, String.valueOf(evalResult), null));
            }
        }

        return new Result(true, null, columnNames, rowResults);
    }

    /**
     * The -1 limit keeps trailing empty cells, so "a\t" gives two cells, the second empty.
     */
    private static String[] splitTsvRow(String line) {
        return line.split("\t", -1);
    }

    private static List<String> trimmedList(String[] arr) {
        List<String> result = new ArrayList<>(arr.length);
        for (String s : arr) {
            result.add(s.trim());
        }
        return result;
    }

}

/*
 * Checks a formula against a small TSV sample and reports, for each row, the inputs and either an
 * output or an error. execute first turns the two header lines into a Schema of column names and
 * types. It then compiles the Expression against that schema and loads up to MAX_ROWS data lines,
 * each into a MemRow of one MemTable that also serves as the expression's column factory. The
 * following input problems come back as a Result with parseSuccess false: too few lines, header
 * rows of different widths, an unknown type, or a formula the Expression constructor rejects.
 * Evaluation errors are reported per row instead.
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
     * Data lines past the first 50 are dropped, and the result gives no notice that it was cut.
     */
    private static final int MAX_ROWS = 50;

    public record Request(
        @JsonSchemaDoc("The DSS Formula string to test (e.g. \"val * 2\", \"upper(name)\").")
        @NotBlank String formula,
        @JsonSchemaDoc("A mini-table in TSV format used to test the formula.\n"
            + "Row 0: tab-separated column names.\n"
            + "Row 1: tab-separated DSS column types (e.g. string, int, double, date, boolean).\n"
            + "Rows 2+: tab-separated data values (use empty string for null/missing).\n"
            + "At most 50 data rows will be evaluated.\n"
            + "Example:\n"
            + "  name\\tage\n"
            + "  string\\tint\n"
            + "  Alice\\t30\n"
            + "  Bob\\t25\n")
        @NotBlank String sampleTsv
    ) {}

    /**
     * outputValue and error are both null when the formula evaluated to null.
     */
    public record RowResult(
        List<String> inputValues,
        String outputValue,
        String error
    ) {}

    /**
     * Header errors return empty columnNames. A formula parse error still returns the trimmed
     * column names, with no rows.
     */
    @ContainsCustomerData
    public record Result(
        boolean parseSuccess,
        String parseError,
        List<String> columnNames,
        List<RowResult> rows
    ) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() { return TOOL_NAME; }

        @Override
        public String description() {
            return "Test and preview a DSS Formula expression against a small sample of data.\n"
                + "Validates the formula syntax and evaluates it against each provided row.\n"
                + "Returns the output value or an error message for each row.\n"
                + "Use this to verify formulas before setting them in recipe computed columns or prepare steps.\n";
        }

        @Override
        public Class<Request> requestClass() { return Request.class; }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(
                profile -> profile.mayReadProjectContent
            );
        }

        @Override
        public boolean isProjectScopedTool() {
            return false;
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() { return new CobuildTestFormulaExpressionTool(); }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.TEST_FORMULA_EXPRESSION.STARTED",
            "**Testing** formula: `%s`".formatted(request.formula()),
            "formula", request.formula()
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The -1 limit keeps trailing empty strings, so "a\nint\n1\n" splits into 4 lines and
        // yields 2 data rows. The last of those rows has every cell missing.
        String[] lines = request.sampleTsv().split("\n", -1);
        // A sample with only a names row, or a single line of any kind, is rejected before any
        // parsing.
        if (lines.length < 2) {
            return new Result(false, "sampleTsv must have at least 2 rows (column names and DSS types).", List.of(), List.of());
        }

        // Header names and types are trimmed, while data cells further down are used untrimmed.
        List<String> columnNames = trimmedList(splitTsvRow(lines[0]));
        List<String> columnTypes = trimmedList(splitTsvRow(lines[1]));

        // Example: "a\tb" over "int" gives 2 names and 1 type, so the sample is rejected.
        if (columnNames.size() != columnTypes.size()) {
            return new Result(false, "Column names row and column types row must have the same number of columns.", List.of(), List.of());
        }

        Schema schema = new Schema();
        for (int i = 0; i < columnNames.size(); i++) {
            String typeName = columnTypes.get(i);
            Type type;
            try {
                // Type.forName signals an unknown name with IllegalArgumentException. The first
                // unknown column ends the call, and later columns are not checked.
                type = Type.forName(typeName);
            } catch (IllegalArgumentException e) {
                return new Result(false, "Unknown DSS type '" + typeName + "' for column '" + columnNames.get(i) + "'.", List.of(), List.of());
            }
            schema.columns.add(new SchemaColumn(columnNames.get(i), type));
        }

        Expression expression;
        try {
            // The formula is checked against the schema built above. A rejection's message becomes
            // parseError.
            expression = new Expression(request.formula(), schema);
        } catch (IllegalArgumentException e) {
            return new Result(false, e.getMessage(), columnNames, List.of());
        }

        // Build a MemTable to create MemColumns and serve as the column factory for evaluation
        MemTable table = new MemTable();
        List<MemColumn> memColumns = new ArrayList<>(columnNames.size());
        for (String columnName : columnNames) {
            // Columns are created in header order, so memColumns index c lines up with cell index
            // c in each data line.
            memColumns.add(table.column(columnName));
        }

        expression.setColumnFactory(table);

        List<RowResult> rowResults = new ArrayList<>();
        // Example: 53 lines give 51 data lines, capped to 50. Exactly 2 lines give 0, which is a
        // successful result with an empty rows list.
        int dataRowCount = Math.min(lines.length - 2, MAX_ROWS);
        for (int r = 0; r < dataRowCount; r++) {
            String[] cells = splitTsvRow(lines[r + 2]);
            // A new MemRow per line, so each row starts with no values.
            MemRow memRow = new MemRow(table);
            for (int c = 0; c < memColumns.size(); c++) {
                // Missing trailing cells read as empty, and cells beyond the header width are
                // ignored.
                String cellValue = c < cells.length ? cells[c] : "";
                if (!cellValue.isEmpty()) {
                    // Values are stored as the raw cell text. An empty cell is never put, so that
                    // column is absent from the row and serves as null or missing.
                    memRow.put(memColumns.get(c), cellValue);
                }
            }

            List<String> inputValues = new ArrayList<>(memColumns.size());
            for (int c = 0; c < memColumns.size(); c++) {
                // inputValues echo the raw cell text, padded with empty strings to one entry per
                // header column.
                inputValues.add(c < cells.length ? cells[c] : "");
            }

            Object evalResult = expression.evaluate(memRow);
            // An EvalError comes back as a value, not thrown, so its message is recorded for this
            // row and later rows still run.
            if (evalResult instanceof EvalError evalError) {
                rowResults.add(new RowResult(inputValues, null, evalError.message));
            } else if (evalResult == null) {
                rowResults.add(new RowResult(inputValues, null, null));
            } else {
                // Any non-null result is reported through String.valueOf.
                rowResults.add(new RowResult(inputValues, String.valueOf(evalResult), null));
            }
        }

        return new Result(true, null, columnNames, rowResults);
    }

    private static String[] splitTsvRow(String line) {
        // The -1 limit keeps empty trailing cells: "a\t" gives ["a", ""], so a blank last column
        // still counts.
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

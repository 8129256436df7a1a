/*
 * Turns the text summary of a Vertica regression model into a Coefficients object with
 * per-variable coefficient, t statistic and p-value, plus the intercept values. parse() chooses
 * the format by major version: 9 uses the table reader, and every other version uses the
 * brace-list reader; any exception is rethrown as a RuntimeException. The Vertica 9 path finds the
 * details section, cuts it at the next section header, and reads pipe-separated header and rows
 * into maps keyed by column name. It then separates the Intercept row from the variable rows. The
 * literal "< 1e-20" is read as 0.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.analysis.model.prediction.PredictionModelIntrinsicPerf.Coefficients;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerticaCoefficientsParser {

    // constants for parsing Vertica 9 summary
    private static final Pattern VERTICA9_DETAILS_SECTION_PATTERN = Pattern.compile("=+\\s+details\\s+=+\\s+");
    /**
     * Matches any section header surrounded by whitespace; used only to cut the details section
     * short.
     */
    private static final Pattern VERTICA9_SECTION_PATTERN = Pattern.compile("\\s+=+\\s+\\w+\\s+=+\\s+");
    private static final String COEFFICIENT_COLUMN = "coefficient";
    private static final String PREDICTOR_COLUMN = "predictor";
    private static final String STD_ERR_COLUMN = "std_err";
    private static final String P_VALUE_COLUMN = "p_value";
    private static final String T_VALUE_COLUMN = "t_value";
    private static final String Z_VALUE_COLUMN = "z_value";
    private static final String INTERCEPT_PREDICTOR = "Intercept";

    private final VerticaVersion verticaVersion;

    public VerticaCoefficientsParser(VerticaVersion verticaVersion) {
        this.verticaVersion = verticaVersion;
    }

    public Coefficients parse(String summary) {
        try {
            // Only major version 9 takes the table path; version 8, 10 or any other goes to
            // parseVertica8.
            if (verticaVersion.major == 9) {
                return parseVertica9(summary);
            } else {
                return parseVertica8(summary);
            }
        } catch (Exception e) {
            // Also wraps the IllegalArgumentException and index errors raised by the readers, so
            // callers see one exception type.
            throw new RuntimeException("Failed to parse model coefficients. There may be a version issue.", e);
        }
    }

    public Coefficients parseVertica8(String summary) {
        Coefficients coeffs = new Coefficients();
        String[] lines = summary.split("\n");
        String[] variables = lines[0].split("[{}]")[1].split(", ");
        String[] coeffValues = lines[1].split("[{}]")[1].split(", ");
        String[] tstat = lines[3].split("[{}]")[1].split(", ");
        String[] pValues = lines[4].split("[{}]")[1].split(", ");

        // Assumes exactly one Intercept entry; if none is present, the last non-intercept write
        // runs past the arrays and throws, which parse() wraps.
        int nVars = variables.length - 1; // because intercept is a variable
        coeffs.variables = new String[nVars];
        coeffs.coefs = new double[nVars];
        coeffs.tstat = new double[nVars];
        coeffs.pvalue = new double[nVars];
        int p = 0;
        for (int i=0; i<variables.length; i++) {
            String var = variables[i];
            if (var.equals("Intercept")) {
                coeffs.interceptCoef = parseVerticaDouble(coeffValues[i]);
            } else {
                // Quotes are stripped from names on this path only, and stderr is left unset.
                coeffs.variables[p] = var.replace("\"", "");
                coeffs.coefs[p] = parseVerticaDouble(coeffValues[i]);
                coeffs.tstat[p] = parseVerticaDouble(tstat[i]);
                coeffs.pvalue[p] = parseVerticaDouble(pValues[i]);
                p += 1;
            }
        }
        return coeffs;
    }

    public Coefficients parseVertica9(String summary) {
        List<Map<String, String>> table = extractVertica9Table(summary);
        // Non-intercept predictors keep their table row order, which fixes the index used in every
        // result array.
        List<String> variables = new ArrayList<>(); // used for iteration, to convert variable name to position in the resulting array
        Map<String, String> interceptRow = null;
        List<Map<String, String>> variablesRows = new ArrayList<>();
        for (Map<String, String> row : table) {
            String variable = row.get(PREDICTOR_COLUMN);
            if (INTERCEPT_PREDICTOR.equals(variable)) {
                interceptRow = row;
            } else {
                variables.add(variable);
                variablesRows.add(row);
            }
        }
        if (interceptRow == null) {
            throw new IllegalArgumentException("Summary is not following the Vertica 9 convention: Could not find a row with the '" + INTERCEPT_PREDICTOR + "' predictor.");
        }

        Coefficients result = new Coefficients();
        result.interceptCoef = getCoefficient(interceptRow);
        result.interceptPvalue = getPValue(interceptRow);
        result.interceptStderr = getStdErr(interceptRow);
        result.interceptTstat = getTStat(interceptRow);
        result.variables = variables.toArray(new String[0]);
        result.coefs = new double[result.variables.length];
        result.stderr = new double[result.variables.length];
        result.pvalue = new double[result.variables.length];
        result.tstat = new double[result.variables.length];

        for (Map<String, String> row : variablesRows) {
            String variable = row.get(PREDICTOR_COLUMN);
            // indexOf returns the first match, so a repeated predictor name overwrites the same
            // slot with its later row.
            int index = variables.indexOf(variable);
            result.coefs[index] = getCoefficient(row);
            result.stderr[index] = getStdErr(row);
            result.pvalue[index] = getPValue(row);
            result.tstat[index] = getTStat(row);
        }
        return result;
    }

    private static List<Map<String, String>> extractVertica9Table(String summary) {
        Matcher matcher = VERTICA9_DETAILS_SECTION_PATTERN.matcher(summary);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Summary is not following the Vertica 9 convention: Could not find the details section header.");
        }
        // Everything after the details header is kept, then trimmed at the next section below.
        int end = matcher.end();
        String detailsSection = summary.substring(end);

        // Keep only the part that belongs to the details section, which is the content until another section is found
        Matcher nextSection = VERTICA9_SECTION_PATTERN.matcher(detailsSection);
        if (nextSection.find()) {
            detailsSection = detailsSection.substring(0, nextSection.start());
        }

        // Row 0 is the header, row 1 must be a dash separator line, and data rows start at index
        // 2.
        String[] tableRows = detailsSection.split("\n");
        if (tableRows.length < 2 || !tableRows[1].startsWith("-")) {
            throw new IllegalArgumentException("Summary is not following the Vertica 9 convention: Could not find the table header in details section.");
        }
        String[] headers = tableRows[0].split("\\|");

        List<String> tableHeader = new ArrayList<>();
        for (String h : headers) {
            tableHeader.add(h.trim());
        }
        ensureColumnInHeader(tableHeader, PREDICTOR_COLUMN);
        ensureColumnInHeader(tableHeader, COEFFICIENT_COLUMN);
        ensureColumnInHeader(tableHeader, STD_ERR_COLUMN);
        ensureColumnInHeader(tableHeader, P_VALUE_COLUMN);
        // Either t_value or z_value is enough, because getTStat reads whichever one is present.
        if (!tableHeader.contains(T_VALUE_COLUMN) && !tableHeader.contains(Z_VALUE_COLUMN)) {
            throw new IllegalArgumentException(String.format("Summary is not following the Vertica 9 convention: Missing '%s' or '%s' column in the details table.", T_VALUE_COLUMN, Z_VALUE_COLUMN));
        }

        List<Map<String, String>> table = new ArrayList<>();
        // Cells are matched to headers by position: a row with more cells than headers throws, and
        // a missing column yields null, which fails later in parsing.
        for (int i = 2; i < tableRows.length; i++) {
            Map<String, String> row = new HashMap<>();
            String[] rowCells = tableRows[i].split("\\|");
            for (int j = 0; j < rowCells.length; j++) {
                String cell = rowCells[j].trim();
                row.put(tableHeader.get(j), cell);
            }
            table.add(row);
        }
        return table;
    }

    private static double getTStat(Map<String, String> row) {
        // z_value is preferred when a row has it; otherwise t_value is read.
        return row.containsKey(Z_VALUE_COLUMN) ? parseVerticaDouble(row.get(Z_VALUE_COLUMN)) : parseVerticaDouble(row.get(T_VALUE_COLUMN));
    }

    private static double getStdErr(Map<String, String> row) {
        return parseVerticaDouble(row.get(STD_ERR_COLUMN));
    }

    private static double getPValue(Map<String, String> row) {
        return parseVerticaDouble(row.get(P_VALUE_COLUMN));
    }

    private static double getCoefficient(Map<String, String> row) {
        return parseVerticaDouble(row.get(COEFFICIENT_COLUMN));
    }

    private static void ensureColumnInHeader(List<String> tableHeader, String columnName) {
        if (!tableHeader.contains(columnName)) {
            throw new IllegalArgumentException(String.format("Summary is not following the Vertica 9 convention: Missing '%s' column in the details table.", columnName));
        }
    }

    private static double parseVerticaDouble(String value) {
        // Only this exact string is mapped to 0; other text goes to parseDouble, which throws on
        // non-numeric input or null.
        if ("< 1e-20".equals(value)) {
            return 0;
        } else {
            return Double.parseDouble(value);
        }
    }

}

/*
 * Parses a formula string with the GREL parser into an Evaluable tree, checks at construction that
 * every column it reads exists in the target schema, and evaluates it against rows. Callers set a
 * ColumnFactory (and optionally a VariablesContext) before evaluating; each row is bound into a
 * fresh Properties map, the tree runs under an allocation check, and the result is converted into
 * strings, JSON text or plain values. Static recursive visitors walk the same tree to collect
 * referenced column names, detect arithmetic operators applied to non-numeric operands, rebuild
 * the tree with concat or toNumber calls, and print it back as text. evaluable, strExpression, cf
 * and rowIndex are shared mutable state: fixups replace the tree and its text, and every row
 * evaluation advances rowIndex.
 */
package com.daltetra.dip.expressions;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.google.refine.expr.EvalError;
import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.expr.ParsingException;
import com.google.refine.expr.functions.Get;
import com.google.refine.expr.functions.aggregations.AggregatedFunction;
import com.google.refine.expr.functions.arrays.ArgsToArray;
import com.google.refine.expr.functions.daltetra.ObjectFilter;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.GrelControlFunctionRegistry;
import com.google.refine.grel.Parser;
import com.google.refine.grel.ast.ControlCallExpr;
import com.google.refine.grel.ast.FieldAccessorExpr;
import com.google.refine.grel.ast.FunctionCallExpr;
import com.google.refine.grel.ast.LiteralExpr;
import com.google.refine.grel.ast.OperatorCallExpr;
import com.google.refine.grel.ast.VariableExpr;
import com.google.refine.grel.controls.Filter;
import com.google.refine.grel.controls.ForEach;
import com.google.refine.grel.controls.ForEachIndex;
import com.google.refine.grel.controls.ForNonBlank;
import com.google.refine.grel.controls.ForRange;
import com.google.refine.grel.controls.If;
import com.google.refine.grel.controls.Switch;
import com.google.refine.grel.controls.With;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Wrapper for all expressions. GREL expressions, SQL expressions, etc...
 *
 * Expressions persist the "string expression", but are internally compiled in a more efficient
 * way (for example parsed with GREL and available as an Evaluable)
 */
public class Expression {
    /**
     * Reserved name that is skipped both when collecting column names and when checking them
     * against the schema, so it is never reported as a missing column.
     */
    private static final String VARIABLES_KEYWORD = "variables";
    private static final String DELIMITER = ", ";
    /**
     * Stays null when the constructor got a null or empty string; isEmpty tests exactly this, and
     * the fixup methods replace it with a rebuilt tree.
     */
    public Evaluable evaluable;  // only for grel
    public VariablesContext variablesContext;  // only for grel


    /**
     * Read by checkVariables and getColumnSuggestion; when null, no variable check runs at
     * construction.
     */
    private final Schema schema; // only for grel with schema
    private final SQLQueryWithSchema sqlQueryWithSchema; // only for sql
    /**
     * Instants (DateTime and Date results) are printed with the full ISO date-time pattern,
     * milliseconds included, in the UTC zone, so equal instants always give the same text whatever
     * zone they were built in.
     */
    private final DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);
    private final DateTimeFormatter dateOnlyFormatter = ISODateTimeFormat.date().withZone(DateTimeZone.UTC);
    private final DateTimeFormatter datetimeNoTzFormatter = DatetimeNoTz.CANONICAL_FORMATTER;

    /**
     * Supplies row values to bind and column types to the numeric checks; it is set after
     * construction, so it must be set before evaluating, before any fixup, and before a
     * not-numeric check that reaches a variable.
     */
    private ColumnFactory cf;
    private String strExpression = "";
    /**
     * Starts at 0, is passed to bind as the row index and then incremented on each row evaluation
     * through either evaluate(Row, ...) or evaluateWithRawTypes; it is never reset, so it counts
     * calls on this instance.
     */
    private int rowIndex;
    /**
     * Allocation budget in bytes for one evaluation, or -1 when the check is off; the default of
     * 50000 KB gives 50000 * 1024 = 51,200,000 bytes.
     */
    public final long memorySafetyLimit;


    /**
     * No schema is given, so no variable check runs.
     */
    public Expression(String strExpression) {
        this(strExpression, (Schema) null);
    }


    /**
     * Parses with the given registry instead of the shared GrelControlFunctionRegistry instance;
     * without a schema no variable check runs, and parse errors omit the "Incorrect formula: "
     * prefix but still quote the formula.
     */
    public Expression(String strExpression, ControlFunctionRegistry registryOverride) {
        this(strExpression, null, null, null, false, true, registryOverride);
    }


    public Expression(String strExpression, Schema schema) {
        this(strExpression, schema, null);
    }


    /**
     * Variables are checked against the query's current schema, and makeAcceptable goes through
     * the query, so column names are normalized the query's way before each lookup.
     */
    public Expression(String strExpression, SQLQueryWithSchema sqlQueryWithSchema) {
        this(strExpression, sqlQueryWithSchema, sqlQueryWithSchema.getCurrentSchema(), null, false, false);
    }


    /**
     * Keys in bindings name variables bound elsewhere; these are exempt from the schema check.
     */
    public Expression(String strExpression, Schema schema, Properties bindings) {
        this(strExpression, null, schema, bindings, false, false);
    }


    public Expression(String strExpression, SQLQueryWithSchema sqlQueryWithSchema, Schema schema, Properties bindings, boolean avoidRepeatingFormulaInError) {
        this(strExpression, sqlQueryWithSchema, schema, bindings, avoidRepeatingFormulaInError, false);
    }


    public Expression(String strExpression, SQLQueryWithSchema sqlQueryWithSchema, Schema schema, Properties bindings, boolean avoidRepeatingFormulaInError, boolean avoidIncorrectFormulaPrefix) {
        this(strExpression, sqlQueryWithSchema, schema, bindings, avoidRepeatingFormulaInError, avoidIncorrectFormulaPrefix, GrelControlFunctionRegistry.getInstance());
    }


    /**
     * All other constructors end here. Parsing happens first, then sqlQueryWithSchema and schema
     * are stored before checkVariables runs, because that check reads the schema directly and the
     * query through makeAcceptable.
     */
    public Expression(
            String strExpression,
            SQLQueryWithSchema sqlQueryWithSchema,
            Schema schema,
            Properties bindings,
            boolean avoidRepeatingFormulaInError,
            boolean avoidIncorrectFormulaPrefix,
            ControlFunctionRegistry registry
    ) {
        // Null or empty text leaves evaluable null and strExpression "", so the expression is
        // empty: evaluate returns null and getVariables finds nothing.
        if (strExpression != null && !strExpression.isEmpty()) {
            try {
                Parser p = new Parser(strExpression, registry);
                evaluable = p.getExpression();
                this.strExpression = strExpression;
            } catch (ParsingException e) {
                // With both flags false, a failure on text T gives "Incorrect formula: 'T' : "
                // followed by the parser message; avoidRepeatingFormulaInError drops the quoted T
                // and avoidIncorrectFormulaPrefix drops the leading words. The ParsingException is
                // kept as the cause.
                String prefix = avoidIncorrectFormulaPrefix ? "" : "Incorrect formula: ";
                if (avoidRepeatingFormulaInError) {
                    throw new IllegalArgumentException(prefix + e.getMessage(), e);
                } else {
                    throw new IllegalArgumentException(prefix + "'" + strExpression + "' : " + e.getMessage(), e);
                }
            }
        }

        this.sqlQueryWithSchema = sqlQueryWithSchema;
        this.schema = schema;

        // The allocation check is configured only in the backend process, and there only when
        // dku.formula.rowLevelMemorySafety.enabled is true; every other case gets -1.
        boolean inBackend = DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.BACKEND;
        boolean memorySafetyEnabled = inBackend && DKUApp.getParams().getBoolParam("dku.formula.rowLevelMemorySafety.enabled", false);
        if (memorySafetyEnabled) {
            // maxAllocationKB is read as kilobytes and multiplied by 1024 to get bytes.
            memorySafetyLimit = DKUApp.getParams().getLongParam("dku.formula.rowLevelMemorySafety.maxAllocationKB", 50000) * 1024;
        } else {
            memorySafetyLimit = -1;
        }

        // precondition: all variables are defined in the schema
        checkVariables(bindings);
    }


    /**
     * Returns the text given to the constructor, or the pretty-printed text after a fixup; "" for
     * an empty expression.
     */
    public String getString() {
        return strExpression;
    }


    public void setColumnFactory(ColumnFactory cf) {
        this.cf = cf;
    }


    public void setVariablesContext(VariablesContext vc) {
        this.variablesContext = vc;
    }


    public Object evaluate(Row row) {
        return evaluate(row, null);
    }


    /**
     * Builds fresh bindings for each call from the row via ExpressionUtils.bind, with cf, the
     * current rowIndex (incremented afterwards), the variables context and the optional previous
     * rows, and then runs the converting evaluate.
     */
    public Object evaluate(Row row, @Nullable List<Map<String, Object>> previousRows) {
        if (isEmpty())
            return null;

        // Checked only when assertions are enabled; setColumnFactory must still have been called
        // first.
        assert cf != null;
        Properties bindings = new Properties();
        ExpressionUtils.bind(bindings, cf, row, rowIndex++, null, variablesContext, previousRows);
        return evaluate(bindings);
    }


    /**
     * Binds like evaluate(Row) but without previous rows; the result keeps lists, arrays, JSON
     * values and local dates as they are, and only errors and instants are converted.
     */
    public Object evaluateWithRawTypes(Row row) {
        if (isEmpty())
            return null;

        assert cf != null;
        Properties bindings = new Properties();
        ExpressionUtils.bind(bindings, cf, row, rowIndex++, null, variablesContext, null);
        return evaluateWithRawTypes(bindings);
    }


    /**
     * Example: null, Boolean false, Integer 0, "", "false" or "FALSE", and any error are not
     * trueish; the string "0", an empty list (returned as JSON text) and a Double 0.0 are, since
     * o.equals(0) matches only an Integer.
     */
    public boolean isTrueish(Row row) {
        Object o = evaluate(row);
        // we accept anything that is non empty, except string "false"
        return    o != null
               && !o.equals(false)
               && !o.equals(0)
               && !(o instanceof String && (((String) o).isEmpty() || ((String) o).equalsIgnoreCase("false")))
               && !(o instanceof ExpressionError)
               && !(o instanceof EvalError);
    }


    private Object evaluateWithRawTypes(Properties bindings) {
        if (isEmpty())
            return null;

        Object out;
        // The check context is opened with memorySafetyLimit for this one evaluation and closed
        // when the block exits, whether normally or by exception.
        try (FormulaMemorySafetyUtils.ThreadAllocationCheckContext ctx = FormulaMemorySafetyUtils.beginThreadAllocationCheck(memorySafetyLimit)) {
            out = evaluable.evaluate(bindings);
        }

        // Only evaluation errors and instants are converted here; every other value keeps its raw
        // type.
        if (out != null) {
            if (out instanceof EvalError) {
                out = new ExpressionError((EvalError) out);
            } else if (out instanceof DateTime){
                out = isoFormatter.print((DateTime) out);
            } else if (out instanceof Date) {
                out = isoFormatter.print(((Date) out).getTime());
            }
        }

        return out;
    }


    /** Evaluate the expression with the given bindings.
     * This is the actual evaluate method of the expression.
     * */
    private Object evaluate(Properties bindings) {
        if (isEmpty())
            return null;

        Object out;
        try (FormulaMemorySafetyUtils.ThreadAllocationCheckContext ctx = FormulaMemorySafetyUtils.beginThreadAllocationCheck(memorySafetyLimit)) {
            out = evaluable.evaluate(bindings);
        }

        // Results are normalized into values a destination column can hold: EvalError is wrapped
        // into ExpressionError, DateTime and Date become ISO strings in UTC, LocalDate a date-only
        // ISO string, LocalDateTime the DatetimeNoTz canonical text, and arrays, lists and
        // JsonArray a single JSON string.
        if (out != null) {
            if (out instanceof EvalError) {
                out = new ExpressionError((EvalError) out);
            } else if (out instanceof DateTime) {
                out = isoFormatter.print((DateTime) out);
            } else if (out instanceof Date) {
                // A Date is printed from its epoch milliseconds, so it ends up in the same UTC
                // format as a DateTime.
                out = isoFormatter.print(((Date) out).getTime());
            } else if (out instanceof LocalDate) {
                out = dateOnlyFormatter.print((LocalDate) out);
            } else if (out instanceof LocalDateTime) {
                out = datetimeNoTzFormatter.print((LocalDateTime) out);
            } else if (out instanceof Object[]) { // special case for array / vector
                out = JSON.json(out);
            } else if (out instanceof List) {
                // As we currently do not have boolean/double/etc as destination types
                // we turn all lists into a JSON
                out = JSON.json(out);
            } else if (out instanceof JsonArray) {
                out = JSON.json(out);
            } else if (out instanceof JsonPrimitive jsonPrimitive) {
                // JsonPrimitive values are unwrapped into the matching Java Boolean, String or
                // Number, so callers never receive a Gson wrapper for a scalar.
                if (jsonPrimitive.isBoolean()) {
                    out = jsonPrimitive.getAsBoolean();
                } else if (jsonPrimitive.isString()) {
                    out = jsonPrimitive.getAsString();
                } else if (jsonPrimitive.isNumber()) {
                    out = jsonPrimitive.getAsNumber();
                }
            }
        }

        return out;
    }


    /**
     * Normalizes a column name through the SQL query when there is one, and otherwise returns it
     * unchanged; checkVariables uses it before both the bindings test and the schema lookup.
     */
    public String makeAcceptable(String columnName) {
        if (this.sqlQueryWithSchema != null) {
            return this.sqlQueryWithSchema.makeAcceptable(columnName);
        } else {
            return columnName;
        }
    }


    /**
     * The SQL query's view of the current columns takes precedence over the plain schema; null
     * when neither is set.
     */
    public SchemaColumn getSchemaColumnIfKnown(String columnName) {
        if (sqlQueryWithSchema != null) {
            return sqlQueryWithSchema.getCurrentColumn(columnName);
        } else if (schema != null) {
            return schema.getColumn(columnName);
        } else {
            return null;
        }
    }


    /**
     * Throws IllegalArgumentException at construction for the first collected variable whose
     * normalized name is neither a bindings key nor a schema column, adding a suggestion when one
     * is close enough.
     */
    private void checkVariables(Properties bindings) {
        if (schema == null) {
            // We only have a chance of checking if the expression targets a schema
            return;
        }
        List<String> vars = getVariables();
        for (String variable : vars) {
            if (VARIABLES_KEYWORD.equals(variable)) {
                continue;
            }
            // Normalizing first makes the bindings test and the schema lookup use the same form of
            // the name, and the error message shows that normalized form.
            variable = makeAcceptable(variable);

            if (bindings != null && bindings.containsKey(variable)) {
                // Ignore the variable, it is bound to another expression
                continue;
            }
            SchemaColumn col = schema.getColumn(variable);
            if (col == null) {
                // The suggestion is computed only on failure, since it scans every schema column.
                String suggestion = getColumnSuggestion(variable);
                String errorMsg = "Column \"" + variable + "\" doesn't exist. ";
                if (suggestion != null) {
                    errorMsg += "Did you mean \"" + suggestion + "\"?";
                }
                throw new IllegalArgumentException(errorMsg);
            }
        }
    }
    
    /**
     * From a list of known columns, find the one, if there is, that best matches the input.
     * 
     * Restriction: the matching column must have a matching distance less than 55% of
     * the input's length (this is to ensure you don't match "smith" with "lastVisit")
     */
    private String getColumnSuggestion(String name) {
        // Blank names get no suggestion.
        if (StringUtils.isBlank(name))
            return null;

        int minLevenshtein = Integer.MAX_VALUE;
        String suggestion = null;
        for (SchemaColumn sc : schema.columns) {
            int distance = StringUtils.getLevenshteinDistance(name, sc.getName());
            // For "agee" (length 4) the limit is 4 * 0.55 = 2.2, so only distances 0 to 2 qualify;
            // because the comparison is strict, the first column in schema order wins among ties.
            if (distance < minLevenshtein && distance < name.length() * 0.55) {
                minLevenshtein = distance;
                suggestion = sc.getName();
            }
        }
        
        return suggestion;
    }

    public boolean isEmpty() {
        return evaluable == null;
    }


    /**
     * Collects referenced column names in visiting order, duplicates included; any exception
     * during the walk is logged at info level and the names gathered so far are returned.
     */
    public List<String> getVariables() {
        List<String> ret = new ArrayList<>();
        try {
            getVariablesRec(evaluable, ret, false);
        } catch (Exception e) {
            logger.info("Failed to gather GREL column info", e);
        }
        return ret;
    }


    /**
     * Starts with no local variables in scope; literalAsColumnName makes a literal at the top
     * level count as a column name.
     */
    public static void getVariablesRec(Evaluable ev, List<String> list, boolean literalAsColumnName) throws SecurityException, IllegalArgumentException {
        getVariablesRec(ev, list, literalAsColumnName, Collections.emptySet());
    }


    /**
     * Loop-style controls bind a name, given as a VariableExpr argument, that is visible only in
     * their body; that argument is never visited, and the body is walked with the name added to
     * localVariables. So forEach(values, v, v + price) yields only values and price, while every
     * other node visits all of its arguments.
     */
    private static void getVariablesRec(Evaluable ev, List<String> list, boolean literalAsColumnName, Set<String> localVariables) throws SecurityException, IllegalArgumentException {
        boolean treatFirstArgumentAsColumnName = false;
        Evaluable[] args = null;
        if (ev instanceof ControlCallExpr controlCallExpr) {
            args = controlCallExpr._args;

            if (controlCallExpr._control instanceof Filter
                    || controlCallExpr._control instanceof ForEach
                    || controlCallExpr._control instanceof With) {
                // Argument layout for these controls: 0 is the input, 1 the bound name, 2 the
                // body.
                getVariablesRec(args[0], list, false, localVariables);
                getVariablesRec(args[2], list, false, withLocalVariable(localVariables, args[1]));
                return;
            } else if (controlCallExpr._control instanceof ForEachIndex
                    || controlCallExpr._control instanceof ObjectFilter) {
                getVariablesRec(args[0], list, false, localVariables);
                // Layout: 0 is the input, 1 and 2 are the two bound names, 3 is the body.
                getVariablesRec(args[3], list, false, withLocalVariables(localVariables, args[1], args[2]));
                return;
            } else if (controlCallExpr._control instanceof ForRange) {
                // Layout: 0 to 2 are range values visited in the outer scope, 3 is the bound name,
                // 4 is the body.
                getVariablesRec(args[0], list, false, localVariables);
                getVariablesRec(args[1], list, false, localVariables);
                getVariablesRec(args[2], list, false, localVariables);
                getVariablesRec(args[4], list, false, withLocalVariable(localVariables, args[3]));
                return;
            } else if (controlCallExpr._control instanceof ForNonBlank) {
                // Layout: 0 is the tested value, 1 the bound name, 2 the branch that sees it, 3
                // the branch that does not.
                getVariablesRec(args[0], list, false, localVariables);
                getVariablesRec(args[2], list, false, withLocalVariable(localVariables, args[1]));
                getVariablesRec(args[3], list, false, localVariables);
                return;
            }
        } else if (ev instanceof FunctionCallExpr functionCallExpr) {
            args = functionCallExpr._args;
            // Functions that name a column in their first argument let a literal there be reported
            // as a column name.
            treatFirstArgumentAsColumnName = functionCallExpr._function.treatFirstArgumentAsColumnName();
        } else if (ev instanceof OperatorCallExpr) {
            args = ((OperatorCallExpr) ev)._args;
        } else if (ev instanceof FieldAccessorExpr) {
            // ignoring function or table on the left
        } else if (ev instanceof LiteralExpr) {
            // A literal counts only when the flag is set, which happens only for argument 0 of
            // such a function; a null literal is never added.
            Object literalExprValue = ((LiteralExpr) ev)._value;
            if (literalExprValue != null && literalAsColumnName) {
                list.add(literalExprValue.toString());
            }
        } else if (ev instanceof VariableExpr) {
            // The name comes from toString; the reserved keyword and names bound by an enclosing
            // control are skipped.
            String variableName = ev.toString();
            if (!VARIABLES_KEYWORD.equals(variableName) && !localVariables.contains(variableName)) {
                list.add(variableName);
            }
        }

        if (args != null) {
            int evaluablesLength = args.length;
            for (int i = 0; i < evaluablesLength; i++) {
                // The flag is recomputed for each argument, so it reaches only a literal that is
                // directly the first argument, never one nested deeper.
                getVariablesRec(args[i], list, i == 0 && treatFirstArgumentAsColumnName, localVariables);
            }
        }
    }


    private static Set<String> withLocalVariable(Set<String> localVariables, Evaluable variable) {
        return withLocalVariables(localVariables, variable);
    }


    /**
     * Returns a new set so the caller's scope is left unchanged and sibling arguments keep seeing
     * the outer scope; each bound argument must be a VariableExpr, as the cast requires.
     */
    private static Set<String> withLocalVariables(Set<String> localVariables, Evaluable... variables) {
        Set<String> result = new HashSet<>(localVariables);
        for (Evaluable variable : variables) {
            result.add(((VariableExpr) variable).getName());
        }
        return result;
    }

    // ---- methods used to fix the expression -----

    private static final List<String> CONCAT_OPERATORS = Collections.singletonList("+");
    /**
     * Plus alone drives the concat check; all six arithmetic operators drive the toNumber check.
     * The high/low split decides which operators fixupArithmeticOperators rewrites and where
     * prettyPrint adds parentheses.
     */
    private static final List<String> ARITHMETIC_OPERATORS = Arrays.asList("+", "-", "*", "/", "//", "%");
    private static final List<String> HIGH_PRIORITY_ARITHMETIC_OPERATORS = Arrays.asList("*", "/", "//", "%");
    private static final List<String> LOW_PRIORITY_ARITHMETIC_OPERATORS = Arrays.asList("+", "-");

    /**
     * Return true if the expression has a "plus" operator operating on non numeric values.
     *
     * In that case, the expression must be fixed before the code of the expression can be used
     * to perform an arithmetics calcul.
     * This way, the "+" operator will be a string concatenation, not an addition.
     * The grel concat function is used for that.
     *
     * Search is a full recursive visit of the expression, stopping as soon as a case is found
     *
     * @return true if the expression needs to be fixed
     */
    public boolean hasPlusWithNotNumeric() {
        // checkType starts false, so the top-level value itself is never judged; only the operands
        // of a "+" are.
        return hasArithmeticOperatorWithNotNumeric(evaluable, cf, false, CONCAT_OPERATORS);
    }

    public boolean hasArithmeticOperatorWithNotNumeric() {
        return hasArithmeticOperatorWithNotNumeric(evaluable, cf, false, ARITHMETIC_OPERATORS);
    }

    /**
     * checkType means the node's value is an operand of a checked operator, so a non-numeric value
     * triggers. With a string column name, name + 1 returns true because "+" makes both operands
     * judged, while 2 * 3 returns false because both literals are Numbers.
     */
    private static boolean hasArithmeticOperatorWithNotNumeric(Evaluable ev, ColumnFactory cf, boolean checkType, List<String> operatorsToCheck) {
        if (ev instanceof ControlCallExpr controlCallExpr) {
            for (int i = 0; i < controlCallExpr._args.length; i++) {
                // Control arguments inherit checkType only at positions that become the control's
                // result, so for example the condition of if is never judged.
                if (hasArithmeticOperatorWithNotNumeric(controlCallExpr._args[i], cf, checkType && shouldCheckControlArgumentType(controlCallExpr, i), operatorsToCheck)) {
                    return true;
                }
            }
            // After its arguments, a judged control counts as non-numeric unless its Documentation
            // declares the return "number" or "depends on arguments"; an undocumented control
            // counts as non-numeric.
            Documentation documentation = controlCallExpr._control.getDocumentation();
            boolean docSaysNumeric = documentation != null && "number".equalsIgnoreCase(documentation.returns);
            boolean docSaysDependsOnArgs = documentation != null && "depends on arguments".equalsIgnoreCase(documentation.returns);
            return checkType && !docSaysNumeric && !docSaysDependsOnArgs;

        } else if (ev instanceof FunctionCallExpr functionCallExpr) {
            Documentation documentation = functionCallExpr._function.getDocumentation();
            for (Evaluable arg : functionCallExpr._args) {
                // A function's arguments are judged only when the call itself is judged and is
                // documented with a non-number return; the call alone never triggers.
                if (hasArithmeticOperatorWithNotNumeric(arg, cf, checkType && documentation != null && !"number".equalsIgnoreCase(documentation.returns), operatorsToCheck)) {
                    return true;
                }
            }
            return false;

        } else if (ev instanceof OperatorCallExpr operatorCallExpr) {
            for (Evaluable arg : operatorCallExpr._args) {
                // Each operator decides afresh: operands of a listed operator are judged and
                // operands of any other operator are not, whatever the outer checkType.
                boolean isArithmeticOperator = operatorsToCheck.contains(operatorCallExpr._op);
                if (hasArithmeticOperatorWithNotNumeric(arg, cf, isArithmeticOperator, operatorsToCheck)) {
                    return true;
                }
            }
            return false;

        } else if (ev instanceof FieldAccessorExpr) {
            // ignoring function or table on the left
            return checkType;

        } else if (ev instanceof LiteralExpr && checkType) {
            // Only Number literals pass; string, boolean or null literals used as operands
            // trigger.
            return !(((LiteralExpr) ev)._value instanceof Number);

        } else if (ev instanceof VariableExpr && checkType) {
            return isVariableNotNumeric((VariableExpr) ev, cf);
        }

        return false;
    }


    /**
     * A type is known only for a MemColumn, where the recipe schema column takes precedence over
     * the dataset one; any other column implementation, or a missing schema column, counts as
     * numeric.
     */
    private static boolean isVariableNotNumeric(VariableExpr ev, ColumnFactory cf) {
        String columnName = ev.getName();
        Column cfColumn = cf.getColumn(columnName);
        if (cfColumn instanceof MemColumn) {
            MemColumn column = (MemColumn) cfColumn;
            SchemaColumn schemaColumn = column.recipeSchemaColumn != null ? column.recipeSchemaColumn.column : column.datasetSchemaColumn;
            return schemaColumn != null && !schemaColumn.getType().isNumeric();
        }
        return false;
    }

    /**
     * Context-free form of the check used by the rewrites. An operator expression is non-numeric
     * when any operand is, a field access always is, and a function only when documented with a
     * non-number return, so undocumented functions count as numeric.
     */
    private static boolean isNotNumeric(Evaluable ev, ColumnFactory cf) {
        if (ev instanceof ControlCallExpr) {
            ControlCallExpr controlCallExpr = (ControlCallExpr) ev;
            for (int i = 0; i < controlCallExpr._args.length; i++) {
                // Only result-position arguments are inspected, then the same Documentation rule
                // as in hasArithmeticOperatorWithNotNumeric decides.
                if (shouldCheckControlArgumentType(controlCallExpr, i) && isNotNumeric(controlCallExpr._args[i], cf)) {
                    return true;
                }
            }
            Documentation documentation = controlCallExpr._control.getDocumentation();
            boolean docSaysNumeric = documentation != null && "number".equalsIgnoreCase(documentation.returns);
            boolean docSaysDependsOnArgs = documentation != null && "depends on arguments".equalsIgnoreCase(documentation.returns);
            return !docSaysNumeric && !docSaysDependsOnArgs;

        } else if (ev instanceof FunctionCallExpr) {
            Documentation documentation = ((FunctionCallExpr) ev)._function.getDocumentation();
            return documentation != null && !"number".equalsIgnoreCase(documentation.returns);

        } else if (ev instanceof OperatorCallExpr) {
            for (Evaluable arg : ((OperatorCallExpr) ev)._args) {
                if (isNotNumeric(arg, cf)) {
                    return true;
                }
            }
            return false;

        } else if (ev instanceof FieldAccessorExpr) {
            // ignoring function or table on the left
            return true;

        } else if (ev instanceof LiteralExpr) {
            return !(((LiteralExpr) ev)._value instanceof Number);

        } else if (ev instanceof VariableExpr) {
            return isVariableNotNumeric((VariableExpr) ev, cf);
        }

        return false;
    }


    /**
     * Tells which argument positions of a control become its result. In switch(x, "a", 1, "b", 2,
     * 3) there are 6 arguments: positions 2 and 4 are result values and 5 is the default because
     * the count is even, while 0, 1 and 3 are not inspected. For with only the body at 2 counts,
     * for forNonBlank positions 2 and 3, and for other controls none.
     */
    private static boolean shouldCheckControlArgumentType(ControlCallExpr controlCallExpr, int argumentIndex) {
        if (controlCallExpr._control instanceof If) {
            return argumentIndex >= 1;
        } else if (controlCallExpr._control instanceof Switch) {
            int argumentCount = controlCallExpr._args.length;
            boolean isReturnValue = argumentIndex % 2 == 0 && argumentIndex != 0;
            boolean isDefaultValue = argumentCount % 2 == 0 && argumentIndex == argumentCount - 1;
            return isReturnValue || isDefaultValue;
        } else if (controlCallExpr._control instanceof With) {
            return argumentIndex == 2;
        } else if (controlCallExpr._control instanceof ForNonBlank) {
            return argumentIndex >= 2;
        } else {
            // pessimistic choice when we don't know all the controls
            // TODO check all other controls and add them
            return false;
        }
    }

    /**
     * Returns true at the first non-numeric value; an empty array gives false.
     */
    private static boolean isNotNumeric(Evaluable[] evaluables, ColumnFactory cf) {
        for (Evaluable evaluable : evaluables) {
            if (isNotNumeric(evaluable, cf)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Fix the evaluable by replacing "plus" operators on non-numerics by grel concat functions,
     * or, for "arithmeticOperators", by wrapping non-numeric operands in toNumber
     *
     * The string expression is also updated
     */
    public void fixup(String fixName) {
        // Any other name, null included, selects the plus fix.
        if ("arithmeticOperators".equals(fixName)) {
            fixupArithmeticOperators();
        } else {
            fixupPlus();
        }
    }

    /**
     * Replaces the tree and regenerates strExpression from it, so getString afterwards returns the
     * printed form rather than the original text.
     */
    public void fixupPlus() {
        evaluable = fixEvaluablePlus(evaluable, cf);
        strExpression = prettyPrint(evaluable);
    }

    private static Evaluable[] fixEvaluablePlus(Evaluable[] evs, ColumnFactory cf) {
        return Arrays.stream(evs)
                .map(ev -> fixEvaluablePlus(ev, cf))
                .toArray(Evaluable[]::new);
    }

    /**
     * Builds a new tree bottom-up and never changes nodes in place; leaf nodes are shared with the
     * old tree.
     */
    private static Evaluable fixEvaluablePlus(Evaluable ev, ColumnFactory cf) {
        if (ev instanceof ControlCallExpr) {
            ControlCallExpr ctrlExpr = (ControlCallExpr) ev;
            return new ControlCallExpr(fixEvaluablePlus(ctrlExpr._args, cf), ctrlExpr._control);

        } else if (ev instanceof FunctionCallExpr) {
            FunctionCallExpr funcExpr = (FunctionCallExpr) ev;
            return new FunctionCallExpr(fixEvaluablePlus(funcExpr._args, cf), funcExpr._function);

        } else if (ev instanceof OperatorCallExpr) {
            OperatorCallExpr opExpr = (OperatorCallExpr) ev;
            // The test uses the original operands, before they are fixed: name + 1 with a string
            // column name becomes concat(name, 1), while 1 + 2 stays an addition.
            if (Objects.equals(opExpr._op, "+") && isNotNumeric(opExpr._args, cf)) {
                return new FunctionCallExpr(
                        fixEvaluablePlus(opExpr._args, cf),
                        GrelControlFunctionRegistry.getInstance().getFunction("concat")
                );
            } else {
                return new OperatorCallExpr(fixEvaluablePlus(opExpr._args, cf), opExpr._op);
            }

        } else if (ev instanceof FieldAccessorExpr) {
            FieldAccessorExpr fieldExpr = (FieldAccessorExpr) ev;
            return new FieldAccessorExpr(fixEvaluablePlus(fieldExpr._inner, cf), fieldExpr._fieldName);
        } else {
            // leaf node
            return ev;
        }
    }

    /**
     * Same replace-and-reprint sequence as fixupPlus, using the toNumber rewrite.
     */
    public void fixupArithmeticOperators() {
        evaluable = fixEvaluableArithmeticOperators(evaluable, cf);
        strExpression = prettyPrint(evaluable);
    }

    private static Evaluable[] fixEvaluableArithmeticOperators(Evaluable[] evs, ColumnFactory cf) {
        return Arrays.stream(evs)
                .map(ev -> fixEvaluableArithmeticOperators(ev, cf))
                .toArray(Evaluable[]::new);
    }

    private static Evaluable fixEvaluableArithmeticOperators(Evaluable ev, ColumnFactory cf) {
        if (ev instanceof OperatorCallExpr) {
            OperatorCallExpr opExpr = (OperatorCallExpr) ev;
            // Only *, /, // and % are rewritten; + and - are rebuilt with fixed operands but never
            // wrapped. Operands are fixed first and then tested again: if they now read as numeric
            // they stay unwrapped, otherwise each operand that is still non-numeric is wrapped, so
            // price * 2 with a string column price becomes toNumber(price) * 2.
            if (isHighPriorityArithmeticOperator(opExpr) && isNotNumeric(opExpr._args, cf)) {
                Evaluable[] fixedArgs = fixEvaluableArithmeticOperators(opExpr._args, cf);
                if (isNotNumeric(fixedArgs, cf)) {
                    return new OperatorCallExpr(toNumberWrapper(fixedArgs, cf), opExpr._op);
                } else {
                    return new OperatorCallExpr(fixedArgs, opExpr._op);
                }
            } else {
                return new OperatorCallExpr(fixEvaluableArithmeticOperators(opExpr._args, cf), opExpr._op);
            }

        } else if (ev instanceof ControlCallExpr) {
            ControlCallExpr ctrlExpr = (ControlCallExpr) ev;
            return new ControlCallExpr(fixEvaluableArithmeticOperators(ctrlExpr._args, cf), ctrlExpr._control);

        } else if (ev instanceof FunctionCallExpr) {
            FunctionCallExpr funcExpr = (FunctionCallExpr) ev;
            return new FunctionCallExpr(fixEvaluableArithmeticOperators(funcExpr._args, cf), funcExpr._function);

        } else if (ev instanceof FieldAccessorExpr) {
            FieldAccessorExpr fieldExpr = (FieldAccessorExpr) ev;
            return new FieldAccessorExpr(fixEvaluableArithmeticOperators(fieldExpr._inner, cf), fieldExpr._fieldName);

        } else {
            // leaf node
            return ev;
        }
    }

    private static boolean isHighPriorityArithmeticOperator(Evaluable ev) {
        return ev instanceof OperatorCallExpr && HIGH_PRIORITY_ARITHMETIC_OPERATORS.contains(((OperatorCallExpr) ev)._op);
    }

    private static boolean isLowPriorityArithmeticOperator(Evaluable ev) {
        return ev instanceof OperatorCallExpr && LOW_PRIORITY_ARITHMETIC_OPERATORS.contains(((OperatorCallExpr) ev)._op);
    }

    private static Evaluable[] toNumberWrapper(Evaluable[] evs, ColumnFactory cf) {
        return Arrays.stream(evs)
                .map(ev -> toNumberWrapper(ev, cf))
                .toArray(Evaluable[]::new);
    }

    /**
     * Numeric operands are returned as they are; only non-numeric ones get a toNumber call around
     * them.
     */
    private static Evaluable toNumberWrapper(Evaluable ev, ColumnFactory cf) {
        if (isNotNumeric(ev, cf)) {
            return new FunctionCallExpr(
                    new Evaluable[]{ev},
                    GrelControlFunctionRegistry.getInstance().getFunction("toNumber")
            );
        } else {
            return ev;
        }
    }

    // ---- methods for pretty print expressions -----

    private static String prettyPrint(Evaluable ev) {
        return prettyPrint(ev, null);
    }

    /**
     * parent is passed only for operator operands and is null elsewhere, so parentheses appear
     * only for a + or - directly under *, /, // or %. The tree for (a + b) * c prints its sum with
     * parent *, giving "(a + b) * c", while a + b * c needs none.
     */
    private static String prettyPrint(Evaluable ev, @Nullable Evaluable parent) {
        if (ev instanceof ControlCallExpr) {
            StringJoiner joiner = new StringJoiner(DELIMITER);
            for (Evaluable arg : ((ControlCallExpr) ev)._args) {
                joiner.add(prettyPrint(arg));
            }
            // The control prints as its class's simple name with the first letter lowercased, so a
            // ForEach control prints as forEach(...).
            return StringUtils.uncapitalize(((ControlCallExpr) ev)._control.getClass().getSimpleName()) + "(" + joiner + ")";

        } else if (ev instanceof FunctionCallExpr) {
            return functionCall((FunctionCallExpr) ev);

        } else if (ev instanceof OperatorCallExpr) {
            StringJoiner joiner = new StringJoiner(" " + ((OperatorCallExpr) ev)._op + " ");
            for (Evaluable arg : ((OperatorCallExpr) ev)._args) {
                joiner.add(prettyPrint(arg, ev));
            }
            String result = joiner.toString().trim();
            return isLowPriorityArithmeticOperator(ev) && isHighPriorityArithmeticOperator(parent)
                    ? "(" + result + ")"
                    : result;

        } else if (ev instanceof FieldAccessorExpr) {
            // Prints as the inner expression, a dot, then the field name.
            return prettyPrint(((FieldAccessorExpr) ev)._inner) + "." + ((FieldAccessorExpr) ev)._fieldName;

        } else if (ev instanceof VariableExpr || ev instanceof LiteralExpr) {
            return ev.toString();

        } else {
            // unknown node
            return ev.toString();
        }
    }

    /**
     * Get with exactly two arguments prints as index syntax a[b], ArgsToArray as a bracketed list
     * [a, b], and AggregatedFunction under its prettyName; any other function prints as its
     * uncapitalized class name with comma-separated arguments.
     */
    private static String functionCall(FunctionCallExpr ev) {
        ArrayList<String> args = new ArrayList<>(ev._args.length);
        for (Evaluable arg : ev._args) {
            args.add(prettyPrint(arg));
        }

        if (ev._function instanceof Get && args.size() == 2) {
            return args.get(0) + "[" + args.get(1) + "]";
        }

        String argsJoined = String.join(DELIMITER, args);
        if (ev._function instanceof ArgsToArray) {
            return "[" + argsJoined + "]";
        }

        String name = ev._function.getClass().getSimpleName();
        if (ev._function instanceof AggregatedFunction) {
            name = ((AggregatedFunction) ev._function).prettyName();
        }

        return StringUtils.uncapitalize(name) + "(" + argsJoined + ")";
    }

    // --- previous rows

    public boolean requirePreviousRows() {
        // A new PreviousRowsRequirements is built over the current evaluable on each call, so the
        // answer reflects any fixup already applied.
        return new PreviousRowsRequirements(evaluable).requirePreviousRows();
    }

    /**
     * Also recomputed on each call from the current tree.
     */
    public Map<String, Integer> getNumberOfPreviousRowsRequiredByColumns() {
        return new PreviousRowsRequirements(evaluable).getCountByColumns();
    }

    /**
     * Named logger that getVariables uses to report failures while walking the tree.
     */
    private static final Logger logger = Logger.getLogger("dku.grelExpression");
}

/*
 * Turns a parsed GREL expression tree into a form that a target language mapping can render.
 * preprocessExpression first runs precompute, which folds constant sub-expressions into literals,
 * rewrites val, numval and strval calls into column references with optional casts and defaults,
 * and resolves lookups on "variables" from the bindings. It then runs prune, which drops nodes the
 * GrelMapping cannot translate, or throws when translateFully is set. Both passes write to the
 * instance fields originalExpression, root and isFullyTranslated, so one instance works on one
 * expression at a time.
 */
package com.daltetra.dip.expressions;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.Pair;
import com.google.refine.expr.EvalError;
import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.expr.functions.Get;
import com.google.refine.expr.functions.daltetra.Numval;
import com.google.refine.expr.functions.daltetra.Rand;
import com.google.refine.expr.functions.daltetra.Strval;
import com.google.refine.expr.functions.daltetra.Val;
import com.google.refine.expr.functions.date.Now;
import com.google.refine.expr.functions.math.Pi;
import com.google.refine.grel.Control;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.grel.Function;
import com.google.refine.grel.GrelControlFunctionRegistry;
import com.google.refine.grel.ast.ControlCallExpr;
import com.google.refine.grel.ast.FieldAccessorExpr;
import com.google.refine.grel.ast.FunctionCallExpr;
import com.google.refine.grel.ast.LiteralExpr;
import com.google.refine.grel.ast.OperatorCallExpr;
import com.google.refine.grel.ast.VariableExpr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

/**
 * Translates GREL expressions to a target language, pruning (silently ignoring)
 * non-translatable parts of the expression.
 */
public abstract class GrelTranslator {
    /**
     * Thrown when a component of the expression cannot be translated
     */
    public static class NonTranslatableOperatorException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        /**
         * The operator or function name becomes the message, which preprocessExpression prefixes
         * with its own text.
         */
        public NonTranslatableOperatorException(String operatorName) {
            super(operatorName);
        }
    }

    /**
     * Mapping from GREL operators to target language operators
     */
    public static abstract class GrelMapping {
        /**
         * Unconditional GREL-name-to-operator entries; the three-argument withOp also writes here,
         * so a prepared operator is still found through this map.
         */
        protected Map<String, QueryUtils.OperatorType> operatorsMap = new HashMap<>();
        /**
         * Entries checked before operatorsMap; the predicate sees the raw, untranslated GREL
         * arguments.
         */
        protected Map<String, Pair<QueryUtils.OperatorType, Predicate<Evaluable[]>>> conditionalOperatorsMap = new HashMap<>();
        /**
         * Keyed by the same names as operatorsMap; consulted only by getOperatorDssArgs.
         */
        protected Map<String, ArgsPreparation> preparationsMap = new HashMap<>();
        /**
         * Names handled by a DynamicOp count as translatable even with no entry in the other maps.
         */
        protected Map<String, DynamicOp> dynamicOpsMap = new HashMap<>();

        /**
         * Add a mapping from a GREL function OR a GREL control to a
         * DSS Operator
         */
        public GrelMapping withOp(String opGrelName, QueryUtils.OperatorType dssOpType) {
            // A later call with the same name replaces the earlier mapping; returning this allows
            // chained registration.
            this.operatorsMap.put(opGrelName, dssOpType);
            return this;
        }

        /**
         * Add a mapping from a GREL control to a DKU operator if the predicate
         * is satisfied
         */
        public GrelMapping withOp(
                String opGrelName,
                Pair<QueryUtils.OperatorType, Predicate<Evaluable[]>> predicate) {
            // Only one conditional entry exists per name, so registering again replaces the
            // predicate and its operator.
            this.conditionalOperatorsMap.put(opGrelName, predicate);
            return this;
        }

        /**
         * Add a mapping from a GREL function to a DSS Operator with
         * preparation of the DSS expression
         */
        public GrelMapping withOp(
                String opGrelName,
                QueryUtils.OperatorType dssOpType,
                ArgsPreparation preparation) {
            // Both entries are stored under the same name, so the operator lookup and the argument
            // preparation stay paired.
            this.operatorsMap.put(opGrelName, dssOpType);
            this.preparationsMap.put(opGrelName, preparation);
            return this;
        }

        public GrelMapping withDynamicOp(String opGrelName, DynamicOp dynamicOp) {
            this.dynamicOpsMap.put(opGrelName, dynamicOp);
            return this;
        }

        /**
         * Without a registered preparation the translated arguments pass through unchanged.
         */
        public ExpressionBuilder[] getOperatorDssArgs(String opGrelName, ExpressionBuilder[] args) {
            if (preparationsMap.containsKey(opGrelName)) {
                return preparationsMap.get(opGrelName).prepare(args);
            }
            return args;
        }

        public DynamicOp getDynamicOp(String opGrelName) {
            return dynamicOpsMap.get(opGrelName);
        }

        /**
         * A conditional entry wins only when its predicate holds; otherwise the plain entry is
         * used. For example, a name whose predicate fails and that has no plain entry yields null,
         * which isTranslatable reads as unmapped.
         */
        public QueryUtils.OperatorType getOperatorDssName(String opGrelName, Evaluable[] evaluableArgs) {
            if (conditionalOperatorsMap.containsKey(opGrelName)) {
                Pair<QueryUtils.OperatorType, Predicate<Evaluable[]>> pair = conditionalOperatorsMap.get(opGrelName);
                if (pair.second.test(evaluableArgs))
                    return pair.first;
            }
            return operatorsMap.get(opGrelName);
        }

        /**
         * Return true if the specified GREL function/control is translatable
         * to the DSS expression
         * 
         * @param operationName the name of the GREL control or the GREL function call to check
         * @param args the function arguments if any 
         * @return if the operator is translatable
         */
        public boolean isTranslatable(String operationName, Evaluable[] args) {
            // The dynamic-op check comes first, and the || short-circuits it, so a conditional
            // predicate is not evaluated for names that have a DynamicOp.
            return getDynamicOp(operationName) != null ||
                    getOperatorDssName(operationName, args) != null;
        }

        /**
         * Return the DSS expression as a string
         * 
         * @param expr the original DSS expression
         * @return the DSS expression as a string
         */
        public abstract String translateToString(QueryAst.Expr expr);

        /**
         * Preparation of the translated arguments of a function
         */
        public interface ArgsPreparation {
            public ExpressionBuilder[] prepare(ExpressionBuilder[] args);
        }

        /**
         * Translation of DKU functions with dynamic arguments
         */
        public interface DynamicOp {
            /**
             * Receives both the original GREL arguments and their translations, so an
             * implementation can inspect literal values before building the result.
             */
            public ExpressionBuilder translate(String operationName, Evaluable[] args, ExpressionBuilder[] dssArgs);
        }

    }

    /**
     * Result of the parsing of the expression
     * 
     */
    public static class TranslationResult<T> {
        /**
         * Expression in the translated language
         */
        public final T result;
        /**
         * True if all the original GREL script was translated to the target
         * expression.
         * False it one or more components were ignored to allow the
         * translation.
         */
        public final boolean isFullyTranslated;

        public TranslationResult(T result, boolean isFullyTranslated) {
            super();
            this.result = result;
            this.isFullyTranslated = isFullyTranslated;
        }
    }

    /**
     * Resolves GREL names for mapping lookups and supplies the toString, toNumber, isNonBlank and
     * if nodes that precompute builds.
     */
    public ControlFunctionRegistry registry;

    /**
     * Set by preprocessExpression before precompute runs; precompute reads the known schema column
     * types from it.
     */
    protected Expression originalExpression;

    /**
     * Contains the mapping of GREL ops to DSS
     */
    protected GrelMapping mapping;

    /**
     * Throws exception if enabled when
     * a component of the expression is not translatable
     */
    protected boolean translateFully;

    /**
     * Root of the GREL expression
     */
    protected Evaluable root;

    /**
     * Indicates if the current preprocessExpression call was pruned
     * or fully translated.
     */
    protected boolean isFullyTranslated;

    /**
     * translateFully is left false here, so untranslatable parts are pruned rather than rejected
     * unless a subclass sets it.
     */
    public GrelTranslator(
            GrelMapping mapping,
            ControlFunctionRegistry registry) {
        this.mapping = mapping;
        this.registry = registry;
    }

    public GrelTranslator(
            GrelMapping mapping) {
        // Uses the shared GREL control and function registry returned by getInstance.
        this(mapping, GrelControlFunctionRegistry.getInstance());
    }

    /**
     * Recursively reports whether a subtree is built only from literals. Variables, field
     * accessors and calls to Val, Numval, Strval, Now or Rand are never constant. For example, 1 +
     * 2 is constant and 1 + x is not.
     */
    protected boolean isConstant(Evaluable ev) {
        if (ev instanceof LiteralExpr) {
            return true;
        } else if (ev instanceof VariableExpr ||
                ev instanceof FieldAccessorExpr) {
            return false;
        }
        // Starting from an empty array means zero-argument calls and node types not matched below
        // count as constant.
        Evaluable[] args = new Evaluable[0];
        if (ev instanceof ControlCallExpr) {
            args = ((ControlCallExpr) ev)._args;
        } else if (ev instanceof FunctionCallExpr) {
            FunctionCallExpr f = ((FunctionCallExpr) ev);
            if ((f._function instanceof Val) ||
                    (f._function instanceof Numval) ||
                    (f._function instanceof Strval) ||
                    (f._function instanceof Now) ||
                    (f._function instanceof Rand)) {
                return false;
            }
            args = f._args;
        } else if (ev instanceof OperatorCallExpr) {
            args = ((OperatorCallExpr) ev)._args;
        }
        for (Evaluable arg : args) {
            if (!isConstant(arg)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rewrites the tree bottom-up and returns the new root. Argument arrays of the input nodes are
     * overwritten in place, and the rebuilt nodes share those arrays. The node passed in is never
     * folded itself; only its arguments are, so a top-level literal comes back as it is.
     */
    protected Evaluable precompute(Evaluable ev, Properties bindings) {
        Evaluable[] args = new Evaluable[0];
        if (ev instanceof ControlCallExpr) {
            args = ((ControlCallExpr) ev)._args;
        } else if (ev instanceof FunctionCallExpr) {
            FunctionCallExpr f = ((FunctionCallExpr) ev);
            args = f._args;
            if ((f._function instanceof Val) ||
                    (f._function instanceof Numval) || (f._function instanceof Strval)) {
                // Numval accepts only the column argument; Val and Strval may also take a default.
                if (args.length != 1 && f._function instanceof Numval) {
                    throw ErrorContext.iaef("%s takes exactly one argument. Offset argument is not available in this context.",
                            registry.getFunctionName(f._function));
                }
                if (args.length != 1 && args.length != 2) {
                    throw ErrorContext.iaef("%s takes one or two argument. Offset argument is not available in this context.",
                            registry.getFunctionName(f._function));
                }
                VariableExpr variableExpr;
                try {
                    // The column name must be computable without row data, so the argument is
                    // evaluated with null bindings. A null result also ends in the
                    // NullPointerException handler, through toString.
                    Object arg0Evaluated = args[0].evaluate(null);
                    if (arg0Evaluated instanceof EvalError) {
                        throw ErrorContext.iaef("%s cannot be translated to SQL, cannot statically evaluate its argument: %s",
                                registry.getFunctionName(f._function),
                                ((EvalError) arg0Evaluated).message);
                    }
                    // The evaluated value's string form becomes the column name; for example,
                    // val("price") becomes a reference to column price.
                    variableExpr = new VariableExpr(arg0Evaluated.toString());
                } catch (NullPointerException e) {
                    throw ErrorContext.iaef("%s cannot be translated to SQL, its first argument contains a variable",
                            registry.getFunctionName(f._function));
                }
                if (StringUtils.isEmpty(variableExpr._name)) {
                    throw ErrorContext.iaef("%s needs a non-empty argument",
                            registry.getFunctionName(f._function));
                }
                // The cast depends on the known schema type. Strval on a non-string column is
                // wrapped in toString, and Numval on a non-numeric column is wrapped in toNumber.
                // Unknown columns and Val stay uncast.
                SchemaColumn knownType = originalExpression.getSchemaColumnIfKnown(variableExpr._name);
                Evaluable castedVariableExpr;
                if (knownType != null &&
                        f._function instanceof Strval &&
                        knownType.getType() != Type.STRING) {
                    castedVariableExpr = new FunctionCallExpr(new Evaluable[] { variableExpr }, registry.getFunction("toString"));
                } else if (knownType != null &&
                        f._function instanceof Numval &&
                        !knownType.getType().isNumeric()) {
                    castedVariableExpr = new FunctionCallExpr(new Evaluable[] { variableExpr }, registry.getFunction("toNumber"));
                } else {
                    castedVariableExpr = variableExpr;
                }

                // The two-argument form becomes if(isNonBlank(col), castCol, default). For
                // example, strval("a", 0) on an integer column becomes if(isNonBlank(a),
                // toString(a), toString(0)). The blank test is applied to the uncast column.
                if (args.length == 2) {
                    Evaluable castedDefaultValue;
                    if (f._function instanceof Strval) {
                        castedDefaultValue = new FunctionCallExpr(new Evaluable[] { args[1] }, registry.getFunction("toString"));
                    } else {
                        castedDefaultValue = args[1];
                    }
                    Evaluable hasValue = new ControlCallExpr(new Evaluable[] { variableExpr }, registry.getControl("isNonBlank"));
                    Evaluable res = new ControlCallExpr(new Evaluable[] { hasValue, castedVariableExpr, castedDefaultValue }, registry.getControl("if"));
                    return res;
                }
                return castedVariableExpr;
            } else if (f._function instanceof Get && bindings != null) {
                /**
                 * Statically resolve lookups into the variables when bindings are available
                 **/
                if (args.length > 1 && isVariablesExpr(args[0])) {
                    // Only get(variables, key, ...) is resolved here. Other Get calls, or calls
                    // made without bindings, fall through to the generic argument folding below.
                    return evaluateVariable(f, bindings);
                }
            } else if (f._function instanceof Pi) {
                if (args.length > 0) {
                    throw ErrorContext.iaef("%s does not take any argument",
                            registry.getFunctionName(f._function));
                }
                // pi() is replaced by the double constant, so no function call reaches the later
                // passes.
                return new LiteralExpr(Math.PI);
            }
        } else if (ev instanceof OperatorCallExpr) {
            args = ((OperatorCallExpr) ev)._args;
        } else if (ev instanceof FieldAccessorExpr) {
            // Field accesses keep an empty argument list, so when the inner expression is not
            // variables, or bindings are null, the node is returned unchanged and left for prune
            // to drop.
            if (bindings != null) {
                /**
                 * Statically resolve field accesses on the variables when bindings are available
                 **/
                if (isVariablesExpr(((FieldAccessorExpr) ev)._inner)) {
                    // For example, variables.limit becomes a literal holding the bound value.
                    return evaluateVariable(ev, bindings);
                }
            }
        }

        // Each constant argument is evaluated once with empty bindings and replaced by a literal;
        // non-constant arguments are processed recursively. For example, concat(x, 1 + 2) becomes
        // concat(x, 3).
        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                if (isConstant(args[i])) {
                    Object precomputed = args[i].evaluate(new Properties());
                    if (precomputed instanceof EvalError) {
                        // An evaluation error inside a constant sub-expression aborts the whole
                        // translation.
                        throw new IllegalArgumentException(((EvalError) precomputed).message);
                    }
                    /**
                     * Replace the constant sub-expression by its precomputed value
                     */
                    args[i] = new LiteralExpr(precomputed);
                } else {
                    args[i] = this.precompute(args[i], bindings);
                }
            }
            if (ev instanceof ControlCallExpr) {
                return new ControlCallExpr(args, ((ControlCallExpr) ev)._control);
            } else if (ev instanceof FunctionCallExpr) {
                return new FunctionCallExpr(args, ((FunctionCallExpr) ev)._function);
            } else if (ev instanceof OperatorCallExpr) {
                return new OperatorCallExpr(args, ((OperatorCallExpr) ev)._op);
            }
        }
        // Literals, variables and argument-less calls reach this point unchanged.
        return ev;
    }

    /**
     * Remove all the parts of the
     * ev tree that contain un-translatable operations
     * 
     * @param e The evaluable expression tree
     * @return a copy of the tree in which non-translatable
     *         operation nodes have been pruned.
     */
    protected Evaluable prune(final Evaluable e) {
        // Literals and variables are always kept.
        if (e instanceof LiteralExpr || e instanceof VariableExpr) {
            return e;
        } else if (e instanceof OperatorCallExpr) {
            OperatorCallExpr op = (OperatorCallExpr) e;
            // Operators are looked up by their symbol, for example "&&".
            if (!mapping.isTranslatable(op._op, op._args)) {
                isFullyTranslated = false;
                if (translateFully) {
                    throw new NonTranslatableOperatorException(op._op);
                }
                return null;
            }

            // Only && survives losing operands, which loosens a filter rather than changing its
            // meaning otherwise. For example, a && f(b) && c with untranslatable f becomes a && c
            // and clears isFullyTranslated. For any other operator, a pruned operand removes the
            // operator, and the null propagates upward.
            ArrayList<Evaluable> prunedTerms = new ArrayList<>(op._args.length);
            for (Evaluable term : op._args) {
                Evaluable prunedTerm = this.prune(term);
                if (prunedTerm != null) {
                    prunedTerms.add(prunedTerm);
                } else {
                    /**
                     * For an AND operator, a pruned term is dropped;
                     * any other operator is pruned entirely.
                     */
                    if (!op._op.equals("&&")) {
                        return null;
                    }
                }
            }
            // If every conjunct was removed the whole && disappears; a single survivor is kept as
            // a one-operand && node.
            if (prunedTerms.isEmpty()) {
                return null;
            }
            // Operators are rebuilt, so the original operator node keeps its arguments.
            return new OperatorCallExpr(prunedTerms.toArray(new Evaluable[0]),
                    op._op);
        } else if ((e instanceof FunctionCallExpr) || (e instanceof ControlCallExpr)) {
            String functionName;
            Evaluable[] args;
            if (e instanceof FunctionCallExpr) {
                /**
                 * We got a function call
                 */
                FunctionCallExpr f = (FunctionCallExpr) e;
                // Functions and controls are looked up by their registered GREL names.
                functionName = this.registry.getFunctionName(f._function);
                args = f._args;
            } else {
                /**
                 * We got a control call.
                 * An if block for instance
                 */
                ControlCallExpr c = (ControlCallExpr) e;
                functionName = this.registry.getControlName(c._control);
                args = c._args;
            }
            if (!mapping.isTranslatable(functionName, args)) {
                isFullyTranslated = false;
                if (translateFully) {
                    throw new NonTranslatableOperatorException(functionName);
                }
                return null;
            }

            // Unlike &&, any pruned argument removes the whole call. Arguments are replaced in
            // place and the same node is returned.
            for (int i = 0; i < args.length; i++) {
                Evaluable prunedArg = this.prune(args[i]);
                if (prunedArg == null) {
                    return null;
                }
                args[i] = prunedArg;
            }
            return e;
        }
        {
            /**
             * Cannot prune other than literals, variables, operators and function calls.
             */
            isFullyTranslated = false;
            // Field accessors and any other node types end here, since precompute only resolves
            // accesses on variables.
            if (translateFully) {
                throw new NonTranslatableOperatorException("<unknwown>");
            }
            return null;
        }
    }

    protected String getGrelName(Function f) {
        // Exposes registry name lookup to subclasses that emit target-language names.
        return this.registry.getFunctionName(f);
    }

    protected String getGrelName(Control c) {
        return this.registry.getControlName(c);
    }

    /**
     * The main method of the class.
     * 
     * @param expression the GREL expression to translate
     * @return true if the
     *         translation is full
     */
    protected boolean preprocessExpression(Expression expression) {
        // The check runs before any state is reset, so an empty expression leaves the previous
        // result in place.
        if (expression == null ||
                expression.getString() == null ||
                expression.getString().isEmpty()) {
            throw new IllegalArgumentException("Empty expression");
        }

        try {
            // The flag is reset for each call because prune only ever clears it.
            isFullyTranslated = true;
            originalExpression = expression;

            // precompute must come first so that val calls are already column references and
            // constants already literals when translatability is checked. If either pass throws,
            // root keeps its previous value.
            root = this.prune(precompute(
                    expression.evaluable,
                    ExpressionUtils.createBindings(expression.variablesContext)));
        } catch (NonTranslatableOperatorException e) {
            // This handler must precede the generic one: NonTranslatableOperatorException is an
            // IllegalArgumentException and would otherwise get the generic message.
            throw new IllegalArgumentException("Operator cannot be translated to SQL: " + e.getMessage());
        } catch (Exception e) {
            // Errors from precompute, such as wrong argument counts, are rewrapped with the
            // expression text.
            throw new IllegalArgumentException("Expression: \"" + expression.getString() + "\" is invalid: " + e.getMessage(), e);
        }
        // When translateFully is set, reaching this line means the value is true.
        return isFullyTranslated;
    }

    private static boolean isVariablesExpr(Evaluable expr) {
        // Matches only a bare variable named exactly "variables".
        return expr instanceof VariableExpr && "variables".equals(((VariableExpr) expr)._name);
    }

    private static Evaluable evaluateVariable(Evaluable ev, Properties bindings) {
        // Evaluation errors become exceptions instead of literals, so they cannot reach the
        // translated output.
        Object v = ev.evaluate(bindings);
        if (ExpressionUtils.isError(v)) {
            throw new IllegalArgumentException(v.toString());
        }
        return new LiteralExpr(v);
    }

}

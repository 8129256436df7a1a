/*
 * Turns formula text into an Evaluable tree in two passes. First, tokenize splits the text into
 * number, string, identifier and operator tokens, ending with an END marker. Then a set of
 * recursive-descent parse methods, one per precedence level, consumes those tokens through the
 * shared index pos. Each binary level loops, so operators of one level associate to the left.
 * Calls, method calls, indexes and array literals all go through makeCall, which looks the name up
 * in the registry and prefers controls. The constructor does all the work, so an existing Parser
 * always holds a complete tree, and any problem throws ParsingException.
 */
package com.google.refine.grel;

import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ParsingException;
import com.google.refine.grel.ast.ControlCallExpr;
import com.google.refine.grel.ast.FieldAccessorExpr;
import com.google.refine.grel.ast.FunctionCallExpr;
import com.google.refine.grel.ast.LiteralExpr;
import com.google.refine.grel.ast.OperatorCallExpr;
import com.google.refine.grel.ast.VariableExpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses the text of a formula into an Evaluable, resolving function and control names in the
 * given registry.
 *
 * From the lowest precedence: ||, &amp;&amp;, comparisons (== != &lt; &lt;= &gt; &gt;=), + -,
 * * / // %, the unary ! and -, then calls f(a, b), methods a.f(b) (the same as f(a, b)), fields
 * a.b, indexes a[i] and slices a[i, j]. Literals: numbers, strings in single or double quotes,
 * true, false, null and arrays [a, b].
 */
public class Parser {

    /**
     * The scan takes the first entry that matches, so two-character operators come before their
     * one-character prefixes: <= must win over <, and // over /. A lone = or & matches no entry
     * and fails.
     */
    private static final List<String> OPERATORS = Arrays.asList(
            "==", "!=", "<=", ">=", "&&", "||", "//", "<", ">", "!", "+", "-", "*", "/", "%",
            "(", ")", "[", "]", ",", ".");

    private enum TokenType { NUMBER, STRING, IDENT, OP, END }

    /**
     * text is the source slice used in error messages, value is the parsed literal, and start is
     * the character offset that error positions report.
     */
    private static class Token {
        final TokenType type;
        final String text;
        final Object value;
        final int start;

        Token(TokenType type, String text, Object value, int start) {
            this.type = type;
            this.text = text;
            this.value = value;
            this.start = start;
        }
    }

    private final ControlFunctionRegistry registry;
    private final List<Token> tokens = new ArrayList<>();
    /**
     * Index of the next unread token. It never moves past END, because every increment follows a
     * check that the current token is not END.
     */
    private int pos;
    private final Evaluable root;

    public Parser(String text, ControlFunctionRegistry registry) throws ParsingException {
        this.registry = registry;
        tokenize(text);
        root = parseOr();
        // Without this check, trailing input would be dropped: "1 2" parses 1 and then fails with
        // Unexpected '2' at position 2.
        if (peek().type != TokenType.END) {
            throw error("Unexpected '" + peek().text + "'");
        }
    }

    public Evaluable getExpression() {
        return root;
    }

    // ---- tokens

    private void tokenize(String text) throws ParsingException {
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c)) {
                int start = i;
                while (i < n && Character.isDigit(text.charAt(i))) i++;
                // A dot counts as a decimal point only when a digit follows it. So 1.5 is one
                // number, while 1.round() is 1, a dot and a method call.
                boolean decimal = false;
                if (i + 1 < n && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
                    decimal = true;
                    i++;
                    while (i < n && Character.isDigit(text.charAt(i))) i++;
                }
                // An exponent is taken only if at least one digit follows, after an optional sign.
                // In 2e the e is left as an identifier, and parsing later fails on it.
                if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (text.charAt(j) == '+' || text.charAt(j) == '-')) j++;
                    if (j < n && Character.isDigit(text.charAt(j))) {
                        decimal = true;
                        i = j;
                        while (i < n && Character.isDigit(text.charAt(i))) i++;
                    }
                }
                String s = text.substring(start, i);
                Object value;
                if (decimal) {
                    value = Double.parseDouble(s);
                } else {
                    try {
                        // Digits alone give a Long. A number too large for a long, such as
                        // 9223372036854775808, falls back to a Double.
                        value = Long.parseLong(s);
                    } catch (NumberFormatException e) {
                        value = Double.parseDouble(s);
                    }
                }
                tokens.add(new Token(TokenType.NUMBER, s, value, start));
            } else if (c == '"' || c == '\'') {
                int start = i;
                StringBuilder sb = new StringBuilder();
                i++;
                // Either quote may open a string, and the other kind inside it is plain text, so
                // "it's" needs no escape.
                while (true) {
                    if (i >= n) {
                        throw new ParsingException("Unterminated string starting at position " + start);
                    }
                    char d = text.charAt(i);
                    if (d == c) {
                        i++;
                        break;
                    } else if (d == '\\' && i + 1 < n) {
                        char e = text.charAt(i + 1);
                        i += 2;
                        switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            if (i + 4 > n) {
                                throw new ParsingException("Bad unicode escape at position " + (i - 2));
                            }
                            try {
                                sb.append((char) Integer.parseInt(text.substring(i, i + 4), 16));
                            } catch (NumberFormatException ex) {
                                throw new ParsingException("Bad unicode escape at position " + (i - 2));
                            }
                            i += 4;
                            break;
                        // Any other escaped character stands for itself, which is how \', \" and
                        // \\ produce a quote or a backslash.
                        default: sb.append(e);
                        }
                    } else {
                        sb.append(d);
                        i++;
                    }
                }
                // The token text keeps the quotes for error messages, while the value is the
                // unescaped content.
                tokens.add(new Token(TokenType.STRING, text.substring(start, i), sb.toString(), start));
            } else if (Character.isJavaIdentifierStart(c)) {
                int start = i;
                while (i < n && Character.isJavaIdentifierPart(text.charAt(i))) i++;
                String s = text.substring(start, i);
                tokens.add(new Token(TokenType.IDENT, s, s, start));
            } else {
                String op = null;
                for (String o : OPERATORS) {
                    if (text.startsWith(o, i)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    throw new ParsingException("Unexpected character '" + c + "' at position " + i);
                }
                tokens.add(new Token(TokenType.OP, op, op, i));
                i += op.length();
            }
        }
        // END sits at the text length, so an error at the end reports that position, and its text
        // reads naturally in messages such as Expected ')' but found 'end of formula'.
        tokens.add(new Token(TokenType.END, "end of formula", null, n));
    }

    private Token peek() {
        return tokens.get(pos);
    }

    private boolean isOp(String... ops) {
        Token t = peek();
        return t.type == TokenType.OP && Arrays.asList(ops).contains(t.text);
    }

    private void expect(String op) throws ParsingException {
        if (!isOp(op)) {
            throw error("Expected '" + op + "' but found '" + peek().text + "'");
        }
        pos++;
    }

    private ParsingException error(String message) {
        return new ParsingException(message + " at position " + peek().start);
    }

    // ---- grammar

    private Evaluable parseOr() throws ParsingException {
        Evaluable left = parseAnd();
        while (isOp("||")) {
            pos++;
            left = new OperatorCallExpr(new Evaluable[] {left, parseAnd()}, "||");
        }
        return left;
    }

    private Evaluable parseAnd() throws ParsingException {
        Evaluable left = parseComparison();
        while (isOp("&&")) {
            pos++;
            left = new OperatorCallExpr(new Evaluable[] {left, parseComparison()}, "&&");
        }
        return left;
    }

    private Evaluable parseComparison() throws ParsingException {
        Evaluable left = parseAdditive();
        // Comparisons chain left to right as well, so 1 < 2 < 3 is built as (1 < 2) < 3.
        while (isOp("==", "!=", "<", "<=", ">", ">=")) {
            String op = tokens.get(pos++).text;
            left = new OperatorCallExpr(new Evaluable[] {left, parseAdditive()}, op);
        }
        return left;
    }

    private Evaluable parseAdditive() throws ParsingException {
        Evaluable left = parseMultiplicative();
        // This loops rather than recursing on the right side, so 10 - 3 - 2 builds (10 - 3) - 2
        // and yields 5.
        while (isOp("+", "-")) {
            String op = tokens.get(pos++).text;
            left = new OperatorCallExpr(new Evaluable[] {left, parseMultiplicative()}, op);
        }
        return left;
    }

    private Evaluable parseMultiplicative() throws ParsingException {
        Evaluable left = parseUnary();
        while (isOp("*", "/", "//", "%")) {
            String op = tokens.get(pos++).text;
            left = new OperatorCallExpr(new Evaluable[] {left, parseUnary()}, op);
        }
        return left;
    }

    /**
     * Unary operators bind more loosely than postfix ones: -2.abs() applies abs to 2 first and
     * then negates the result, giving -2.
     */
    private Evaluable parseUnary() throws ParsingException {
        if (isOp("!")) {
            pos++;
            return new OperatorCallExpr(new Evaluable[] {parseUnary()}, "!");
        } else if (isOp("-")) {
            pos++;
            Evaluable operand = parseUnary();
            // A literal operand is negated at parse time, so -5 becomes the Long -5 and - -5
            // becomes 5. Any other operand becomes 0 - operand.
            if (operand instanceof LiteralExpr && ((LiteralExpr) operand)._value instanceof Long) {
                return new LiteralExpr(-(Long) ((LiteralExpr) operand)._value);
            } else if (operand instanceof LiteralExpr && ((LiteralExpr) operand)._value instanceof Double) {
                return new LiteralExpr(-(Double) ((LiteralExpr) operand)._value);
            }
            return new OperatorCallExpr(new Evaluable[] {new LiteralExpr(0L), operand}, "-");
        }
        return parsePostfix(parsePrimary());
    }

    private Evaluable parsePostfix(Evaluable inner) throws ParsingException {
        while (true) {
            // A dot followed by ( makes a method call whose receiver becomes the first argument,
            // so s.contains('a') is contains(s, 'a'). Without ( it is a field access.
            if (isOp(".")) {
                pos++;
                Token t = peek();
                if (t.type != TokenType.IDENT) {
                    throw error("Expected a field or function name after '.'");
                }
                pos++;
                if (isOp("(")) {
                    pos++;
                    List<Evaluable> args = new ArrayList<>();
                    args.add(inner);
                    args.addAll(parseArgs(")"));
                    inner = makeCall(t.text, args);
                } else {
                    inner = new FieldAccessorExpr(inner, t.text);
                }
            } else if (isOp("[")) {
                // Brackets after a value become a call to get with the value first: a[1] is get(a,
                // 1) and a[1, 3] is get(a, 1, 3). Nothing checks the count, so a[] is get(a).
                pos++;
                List<Evaluable> args = new ArrayList<>();
                args.add(inner);
                args.addAll(parseArgs("]"));
                inner = makeCall("get", args);
            } else {
                return inner;
            }
        }
    }

    private Evaluable parsePrimary() throws ParsingException {
        Token t = peek();
        switch (t.type) {
        case NUMBER:
        case STRING:
            pos++;
            return new LiteralExpr(t.value);
        case IDENT:
            pos++;
            // The test for ( comes before the keyword tests, so null() is looked up as a call
            // named null.
            if (isOp("(")) {
                pos++;
                return makeCall(t.text, parseArgs(")"));
            } else if ("true".equals(t.text) || "false".equals(t.text)) {
                return new LiteralExpr(Boolean.valueOf(t.text));
            } else if ("null".equals(t.text)) {
                return new LiteralExpr(null);
            }
            // Any other bare identifier becomes a variable, and the Parser does not check that it
            // is bound.
            return new VariableExpr(t.text);
        case OP:
            if (isOp("(")) {
                pos++;
                // Parentheses add no node: the inner tree is returned as it is, so -(2) still
                // folds to the literal -2.
                Evaluable e = parseOr();
                expect(")");
                return e;
            } else if (isOp("[")) {
                pos++;
                // Array literals depend on the registry having argsToArray, and [] gives a call
                // with no arguments.
                return makeCall("argsToArray", parseArgs("]"));
            }
            throw error("Unexpected '" + t.text + "'");
        default:
            throw error("Unexpected end of formula");
        }
    }

    /**
     * Comma-separated expressions up to the closing token, which is consumed.
     */
    private List<Evaluable> parseArgs(String close) throws ParsingException {
        List<Evaluable> args = new ArrayList<>();
        // An immediately closing token gives an empty list, so f() has no arguments. A trailing
        // comma, as in f(1,), fails because parseOr then meets the ).
        if (isOp(close)) {
            pos++;
            return args;
        }
        while (true) {
            args.add(parseOr());
            if (isOp(",")) {
                pos++;
            } else {
                expect(close);
                return args;
            }
        }
    }

    private Evaluable makeCall(String name, List<Evaluable> argList) throws ParsingException {
        Evaluable[] args = argList.toArray(new Evaluable[0]);
        // Controls are looked up first, so a name present in both tables always resolves to the
        // control.
        Control control = registry.getControl(name);
        if (control != null) {
            // A control validates its unevaluated arguments now, and any message it returns
            // becomes a ParsingException with no position.
            String message = control.checkArguments(args);
            if (message != null) {
                throw new ParsingException(message);
            }
            return new ControlCallExpr(args, control);
        }
        // Functions get no argument checks here. A wrong count surfaces only when the function is
        // called, for example as an EvalError from NumericFunction.
        Function function = registry.getFunction(name);
        if (function != null) {
            return new FunctionCallExpr(args, function);
        }
        throw new ParsingException("Unknown function or control named '" + name + "'");
    }
}

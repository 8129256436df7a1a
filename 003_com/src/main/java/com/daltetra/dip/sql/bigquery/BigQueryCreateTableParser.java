/*
 * Parses one BigQuery CREATE TABLE statement with an ANTLR grammar and returns each top-level
 * column's name together with its type, rebuilt as text. getFieldTypes builds a fresh parser,
 * takes the statement's field list and sends each table field through the handle overloads. Table
 * fields that hold no column are skipped. Quotes around column names are stripped, and the first
 * syntax error is turned into a RuntimeException with a readable message.
 */
package com.daltetra.dip.sql.bigquery;

import com.daltetra.dip.antlrgrammars.BigQuerySQLBaseVisitor;
import com.daltetra.dip.antlrgrammars.BigQuerySQLLexer;
import com.daltetra.dip.antlrgrammars.BigQuerySQLParser;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.IntervalSet;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class BigQueryCreateTableParser {
    private static DKULogger logger = DKULogger.getLogger("dip.bigquery.parser");

    private final String sql;

    public BigQueryCreateTableParser(String sql) {
        this.sql = sql;
    }

    /**
     * @return an unordered map of fields.
     */
    public Map<String, String> getFieldTypes() {
        // A new lexer and parser are built on every call, so the same instance can be parsed
        // again.
        BigQuerySQLParser parser = initializeParser();

        // The whole input must parse as a statement. The first syntax error throws from the
        // listener added in initializeParser, so no partial map is ever returned.
        BigQuerySQLParser.StatementContext createTable = parser.statement();
        BigQuerySQLParser.Table_field_listContext fields = createTable.table_field_list();

        // Duplicate column names overwrite earlier entries, so the last type wins.
        Map<String, String> ret = new HashMap<>();

        for (BigQuerySQLParser.Table_fieldContext field : fields.table_field()) {
            handle(field, ret);
        }
        return ret;
    }

    private void handle(BigQuerySQLParser.Table_fieldContext field, Map<String, String> ret) {
        // Table fields without a column node add nothing to the map.
        if (field.column() != null) {
            handle(field.column(), ret);
        }
    }

    private void handle(BigQuerySQLParser.ColumnContext field, Map<String, String> ret) {
        // For a column written as `my col` STRING, the key is my col and the value is STRING.
        String name = identifierName(field.column_name().identifier());
        String type = datatypeString(field.column_schema().datatype());
        ret.put(name, type);
    }

    // rebuild a datatype as text, e.g. STRUCT<`toto` INT64>; only typed fields get a space between name and type
    private String datatypeString(BigQuerySQLParser.DatatypeContext datatype) {
        // Concatenates the text of the terminals in tree order with no separators. Keywords and
        // punctuation are kept, whitespace between tokens is dropped, and ARRAY<INT64> comes back
        // unchanged.
        BigQuerySQLBaseVisitor<String> builder = new BigQuerySQLBaseVisitor<>() {
            @Override
            public String visitTerminal(TerminalNode terminalNode) {
                return terminalNode.getText();
            }

            @Override
            public String visitTyped_field(BigQuerySQLParser.Typed_fieldContext typed_field) {
                // Child 0 is taken as the field name and child 1 as its datatype; any further
                // children are ignored. Nested names are rebuilt from raw terminal text, so unlike
                // column names they keep their backticks.
                ParseTree identifierNode = typed_field.getChild(0);
                String identifier = identifierNode.accept(this);

                ParseTree datatypeNode = typed_field.getChild(1);
                String datatype = datatypeNode.accept(this);

                return identifier + " " + datatype;
            }

            @Override
            protected String aggregateResult(String left, String right) {
                // Children that produced null are skipped, so they are never concatenated as the
                // text null.
                return left == null ? right : right == null ? left : left + right;
            }
        };

        return builder.visit(datatype);
    }

    private String identifierName(BigQuerySQLParser.IdentifierContext identifier) {
        // The first and last characters (the enclosing quotes) are removed, and anything inside is
        // kept as written. For example, `a b` becomes a b.
        if (identifier.QUOTED_IDENTIFIER() != null) {
            String name = identifier.QUOTED_IDENTIFIER().getText();
            return name.substring(1, name.length() - 1);

        } else {
            return identifier.UNQUOTED_IDENTIFIER().getText();
        }
    }

    /**
     * Protected so that a subclass can supply its own parser. The parser is only configured here,
     * not run.
     */
    protected BigQuerySQLParser initializeParser() {
        logger.info("Initialize create table parser for `" + sql + "'");
        BigQuerySQLLexer lexer = new BigQuerySQLLexer(CharStreams.fromString(sql));
        BigQuerySQLParser parser = new BigQuerySQLParser(new CommonTokenStream(lexer));
        // Turns every syntax error into an exception, which stops parsing at the first error.
        BaseErrorListener errorListener = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                    int charPositionInLine, String msg, RecognitionException e) {
                IntervalSet expectedTokens = ((BigQuerySQLParser) recognizer).getExpectedTokens();
                String message;
                // At end of input, the message lists the tokens that would have been accepted,
                // sorted by display name through the TreeSet. Otherwise it names the unexpected
                // token and its position.
                if (((CommonToken) offendingSymbol).getType() == BigQuerySQLParser.EOF) {
                    Set<String> expectedTokensNames = new TreeSet<>();
                    for (Integer expectedToken : expectedTokens.toSet()) {
                        expectedTokensNames.add(recognizer.getVocabulary().getDisplayName(expectedToken));
                    }
                    message = "Unexpected end of expression, expected : " + String.join(", ", expectedTokensNames);
                } else {
                    message = String.format("Did not recognize expression \"%s\" at %d:%d", ((CommonToken) offendingSymbol).getText(), line, charPositionInLine);
                }
                // The grammar's own message goes only to the log; the exception carries the
                // reworded one.
                logger.warnV("BigQuery CREATE TABLE parsing error : %s at %d:%d, original message:%s", message, line, charPositionInLine, msg);
                throw new RuntimeException(message);
            }
        };
        parser.addErrorListener(errorListener);
        return parser;
    }

}

/*
 * Builds the dialect-specific text block that guides SQL generation. A caller passes a dialect
 * name to formatDialectRules, which first maps it through a small alias table. It then looks the
 * name up in a table of fully described dialects and, failing that, in a table of dialects that
 * carry only quoting details. The chosen spec is rendered as plain text in a fixed order: a header
 * line, the quoting section, the shared default rules with the dialect name filled in, the
 * dialect's own rules and its worked examples. All tables are built once when the class
 * initializes and are never modified afterwards, so there is no per-call state and the output for
 * a given name never changes.
 */
package com.daltetra.dip.aigenerations.sqlassistant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Holder of static members only; the private constructor keeps it from being instantiated.
 */
public final class SQLAssistantDialectConfig {

    private SQLAssistantDialectConfig() {
    }

    /**
     * Resolves an alias to the name used as a key in the spec tables. Any name that is not an
     * alias, including an unknown one, comes back unchanged, so "Synapse" yields "Azure Synapse
     * Analytics" while "Snowflake" or "snowflake" is returned exactly as given. Matching is exact
     * and case-sensitive.
     */
    public static String getOfficialDialectName(String dialect) {
        return DIALECT_ALIASES.getOrDefault(dialect, dialect);
    }

    /**
     * Returns the rendered prompt block for a dialect, or an empty string when neither table knows
     * the resolved name, so callers can append the result without a null check. Matching is exact:
     * "PostgreSQL" finds its spec while "postgresql" finds nothing and yields "".
     */
    public static String formatDialectRules(String dialect) {
        String officialDialect = getOfficialDialectName(dialect);
        // Full specs are consulted first, so a name present in both tables would render the full
        // entry.
        var spec = DIALECT_SPECS.get(officialDialect);
        if (spec == null) {
            spec = MINIMAL_DIALECT_SPECS.get(officialDialect);
        }
        if (spec == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Worked trace for "Synapse": the text starts "Dialect: Azure Synapse Analytics", then
        // "Quoting:" with "- character: [", "- closing_character: ]", "- case_when_unquoted:
        // preserved" and "- case_when_quoted: preserved".
        builder.append("Dialect: ").append(officialDialect).append("\n");
        appendQuoting(builder, spec.quoting());
        // Each appendRules call writes its own "Rules:" heading. A full spec with rules therefore
        // produces two consecutive "Rules:" sections: the shared defaults first, then the
        // dialect's own list. A minimal spec has no rules of its own and gets only the default
        // section.
        appendRules(builder, defaultRulesForDialect(officialDialect));
        appendRules(builder, spec.rules());
        appendExamples(builder, spec.examples());
        // Every section line ends in a newline; stripping trailing whitespace drops the last one
        // so the block ends on its final content line.
        return builder.toString().stripTrailing();
    }

    /**
     * Writes the quoting section; a null spec writes nothing, heading included. The opening
     * character is always printed, while the closing character and the two case lines appear only
     * when set. A minimal entry such as H2 therefore renders just "Quoting:" and "- character: "".
     */
    private static void appendQuoting(StringBuilder builder, @Nullable QuotingSpec quoting) {
        if (quoting == null) {
            return;
        }
        builder.append("Quoting:\n");
        builder.append("- character: ").append(quoting.character()).append("\n");
        if (quoting.closingCharacter() != null) {
            builder.append("- closing_character: ").append(quoting.closingCharacter()).append("\n");
        }
        if (quoting.caseWhenUnquoted() != null) {
            // serializedValue supplies the lowercase snake_case word, so DEPENDS_ON_SYSTEM prints
            // as "depends_on_system".
            builder.append("- case_when_unquoted: ").append(quoting.caseWhenUnquoted().serializedValue()).append("\n");
        }
        if (quoting.caseWhenQuoted() != null) {
            builder.append("- case_when_quoted: ").append(quoting.caseWhenQuoted().serializedValue()).append("\n");
        }
    }

    /**
     * Writes a "Rules:" heading followed by one "- " bullet per rule in list order; an empty list
     * writes no heading at all.
     */
    private static void appendRules(StringBuilder builder, List<String> rules) {
        if (rules.isEmpty()) {
            return;
        }
        builder.append("Rules:\n");
        for (String rule : rules) {
            builder.append("- ").append(rule).append("\n");
        }
    }

    /**
     * Each example becomes a bullet with its description, then the incorrect and correct SQL as
     * indented blocks, then a two-space-indented explanation line. An empty list writes no
     * "Examples:" heading.
     */
    private static void appendExamples(StringBuilder builder, List<PromptExample> examples) {
        if (examples.isEmpty()) {
            return;
        }
        builder.append("Examples:\n");
        for (PromptExample example : examples) {
            builder.append("- ").append(example.description()).append("\n");
            appendIndentedBlock(builder, "  Incorrect:", example.incorrect());
            appendIndentedBlock(builder, "  Correct:", example.correct());
            builder.append("  Explanation: ").append(example.explanation()).append("\n");
        }
    }

    /**
     * Writes the title line, then each line of the value indented by four spaces, which places
     * multi-line SQL under its label. splitPreserveAllTokens keeps empty tokens, so a blank line
     * inside the SQL stays in place as an indented empty line rather than vanishing. An empty
     * value yields no lines, only the title. Values arrive already stripped of trailing whitespace
     * by example, so no stray empty line appears at the end.
     */
    private static void appendIndentedBlock(StringBuilder builder, String title, String value) {
        builder.append(title).append("\n");
        for (String line : StringUtils.splitPreserveAllTokens(value, '\n')) {
            builder.append("    ").append(line).append("\n");
        }
    }

    /**
     * Copies the shared rules, substituting the resolved name for each "{dialect}" placeholder;
     * rules without the placeholder pass through unchanged. For "Oracle", for example, the
     * compliance rule reads "Ensure that the output SQL is Oracle-compliant and executable, and
     * free of syntax errors". The list is recomputed on every call, and the result is
     * unmodifiable.
     */
    private static List<String> defaultRulesForDialect(String dialect) {
        List<String> rules = new ArrayList<>();
        for (String rule : DEFAULT_RULES) {
            rules.add(rule.replace("{dialect}", dialect));
        }
        return List.copyOf(rules);
    }

    /**
     * Trims each value and drops any that end up empty; a null argument also counts as empty
     * through trimToEmpty. The result holds only non-blank, trimmed strings in their original
     * order, as an unmodifiable list.
     */
    private static List<String> list(String... values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            String trimmed = StringUtils.trimToEmpty(value);
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Builds the table of fully described dialects, each with quoting details, dialect rules and,
     * for some, worked examples. The keys are the exact names that formatDialectRules matches
     * against.
     */
    private static Map<String, DialectPromptSpec> buildDialectSpecs() {
        Map<String, DialectPromptSpec> specs = new LinkedHashMap<>();

        specs.put(
            "Snowflake",
            fullSpec(
                new QuotingSpec(
                    "\"",
                    null,
                    IdentifierCaseTransformation.UPPERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "ALWAYS quote ALL identifiers (catalog, schema, table, column names) with double quotes when they contain lowercase letters, special characters, or start with a number",
                    "Unquoted identifiers are automatically converted to UPPERCASE by Snowflake",
                    "When table/schema names in the provided context use lowercase or mixed-case, you MUST quote them to preserve the exact case",
                    "Always include the catalog (database) name in fully qualified table references",
                    "Format: \"CATALOG\".\"schema\".\"table\" or \"catalog\".\"schema\".\"table\" depending on actual case"
                ),
                List.of(
                    example(
                        "Lowercase schema with mixed-case table",
                        """
                        SELECT "PassengerId", "Name"
                        FROM QA.staging_design_schema."202503_TRAIN_COPY"
                        """,
                        """
                        SELECT "PassengerId", "Name"
                        FROM "QA"."staging_design_schema"."202503_TRAIN_COPY"
                        """,
                        "Schema 'staging_design_schema' is lowercase, so it MUST be quoted. Without quotes, Snowflake looks for 'STAGING_DESIGN_SCHEMA' which doesn't exist."
                    ),
                    example(
                        "All lowercase identifiers",
                        "SELECT user_id, created_at FROM analytics.users\n",
                        "SELECT \"user_id\", \"created_at\" FROM \"ANALYTICS\".\"users\"\n",
                        "Column and table names should be quoted if they need case preservation. Catalog can be unquoted if uppercase."
                    )
                )
            )
        );

        specs.put(
            "PostgreSQL",
            fullSpec(
                new QuotingSpec(
                    "\"",
                    null,
                    IdentifierCaseTransformation.LOWERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with double quotes when they contain uppercase letters, special characters, or are reserved words",
                    "Unquoted identifiers are folded to lowercase by PostgreSQL",
                    "If the table/column name in the schema contains uppercase letters, it MUST be quoted",
                    "Use schema.table format, quoting each part separately if needed"
                ),
                List.of(
                    example(
                        "Mixed-case table name",
                        "SELECT account_id, email, created_at FROM MySchema.UserAccounts\n",
                        "SELECT account_id, email, created_at FROM \"MySchema\".\"UserAccounts\"\n",
                        "Without quotes, PostgreSQL looks for 'myschema.useraccounts' (all lowercase)."
                    ),
                    example(
                        "Reserved word as column name",
                        "SELECT user, order FROM customers\n",
                        "SELECT \"user\", \"order\" FROM customers\n",
                        "'user' and 'order' are reserved words and must be quoted."
                    )
                )
            )
        );

        // In the string-literal example, the Java escape "\\'" puts a single backslash before the
        // quote in the rendered prompt, giving 'Smith\'s Bakery'.
        specs.put(
            "BigQuery",
            fullSpec(
                new QuotingSpec(
                    "`",
                    null,
                    IdentifierCaseTransformation.PRESERVED,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Wrap all table references with backticks (`)",
                    "Use format `project.dataset.table` for fully qualified names",
                    "Column names with special characters or reserved words should be wrapped in backticks",
                    "Prefer using tables in the same dataset when possible",
                    "Hyphens in project names require the entire reference to be backtick-quoted",
                    "To escape a single quote inside a string literal, use a backslash. Do NOT use doubled single quotes as BigQuery does not support it"
                ),
                List.of(
                    example(
                        "Project with hyphens",
                        "SELECT order_id, customer_name, total_amount FROM my-project.my_dataset.my_table\n",
                        "SELECT order_id, customer_name, total_amount FROM `my-project.my_dataset.my_table`\n",
                        "Hyphens in project names require backticks around the entire reference."
                    ),
                    example(
                        "Column with special characters",
                        "SELECT user-id, order.date, amount FROM `project.dataset.orders`\n",
                        "SELECT `user-id`, `order.date`, amount FROM `project.dataset.orders`\n",
                        "Columns with hyphens or dots need backticks."
                    ),
                    example(
                        "Single quote inside a string literal",
                        "SELECT * FROM `project.dataset.customers` WHERE company = 'Smith''s Bakery'\n",
                        "SELECT * FROM `project.dataset.customers` WHERE company = 'Smith\\'s Bakery'\n",
                        "BigQuery uses backslash to escape single quotes, not doubled single quotes."
                    )
                )
            )
        );

        // MySQL is the only entry whose unquoted-case value is DEPENDS_ON_SYSTEM, so its block
        // shows "case_when_unquoted: depends_on_system".
        specs.put(
            "MySQL",
            fullSpec(
                new QuotingSpec(
                    "`",
                    null,
                    IdentifierCaseTransformation.DEPENDS_ON_SYSTEM,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Wrap table names, column names, and aliases with backticks (`) when they are reserved words or contain special characters",
                    "Case sensitivity of table names depends on the operating system (case-sensitive on Linux, case-insensitive on Windows/macOS)",
                    "Always use backticks for safety when unsure about reserved words",
                    "Use database.table format for cross-database queries"
                ),
                List.of(
                    example(
                        "Reserved word as table name",
                        "SELECT order_id, customer_id, total FROM order WHERE status = 'active'\n",
                        "SELECT order_id, customer_id, total FROM `order` WHERE `status` = 'active'\n",
                        "'order' is a reserved word in MySQL."
                    ),
                    example(
                        "Table with spaces",
                        "SELECT id, name, email FROM user accounts\n",
                        "SELECT id, name, email FROM `user accounts`\n",
                        "Spaces in identifiers require backticks."
                    )
                )
            )
        );

        // Square-bracket entries are the only ones that set a closing character, here "]". That
        // makes appendQuoting print a closing_character line, which no other entry gets.
        specs.put(
            "Azure Synapse Analytics",
            fullSpec(
                new QuotingSpec(
                    "[",
                    "]",
                    IdentifierCaseTransformation.PRESERVED,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with square brackets [identifier] or double quotes",
                    "Use TOP keyword to restrict the number of results (e.g., SELECT TOP 10 col1, col2 FROM [table])",
                    "Do NOT use OFFSET / ROW FETCH FIRST - use TOP keyword to limit rows even with ORDER BY",
                    "For pagination with ORDER BY, use TOP with subqueries or ROW_NUMBER()",
                    "Be extra careful to generate valid Azure Synapse Analytics syntax"
                ),
                List.of(
                    example(
                        "Limiting results with ORDER BY",
                        """
                        SELECT order_id, customer_name, order_date FROM [orders]
                        ORDER BY [order_date]
                        OFFSET 0 ROWS FETCH FIRST 10 ROWS ONLY
                        """,
                        """
                        SELECT TOP 10 order_id, customer_name, order_date FROM [orders]
                        ORDER BY [order_date]
                        """,
                        "Synapse requires TOP, not OFFSET/FETCH syntax."
                    ),
                    example(
                        "Schema-qualified table",
                        "SELECT user_id, full_name, signup_date FROM dbo.user-data\n",
                        "SELECT user_id, full_name, signup_date FROM [dbo].[user-data]\n",
                        "Hyphens require square bracket quoting."
                    )
                )
            )
        );

        specs.put(
            "Databricks",
            fullSpec(
                new QuotingSpec(
                    "`",
                    null,
                    IdentifierCaseTransformation.LOWERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Always quote catalog AND schema AND table name each separately with backticks (`)",
                    "Use three-level namespace: `catalog`.`schema`.`table`",
                    "Column names with special characters, spaces, or reserved words should also be backtick-quoted",
                    "Unquoted identifiers are treated as case-insensitive"
                ),
                List.of(
                    example(
                        "Fully qualified reference",
                        "SELECT product_id, product_name, price FROM main.default.my_table\n",
                        "SELECT product_id, product_name, price FROM `main`.`default`.`my_table`\n",
                        "Each part should be quoted separately for consistency."
                    ),
                    example(
                        "Column names with special characters",
                        "SELECT user-id, order date, Total Amount FROM `main`.`sales`.`orders`\n",
                        "SELECT `user-id`, `order date`, `Total Amount` FROM `main`.`sales`.`orders`\n",
                        "Columns with hyphens, spaces, or mixed-case need backticks to preserve the exact name."
                    )
                )
            )
        );

        specs.put(
            "Oracle",
            fullSpec(
                new QuotingSpec(
                    "\"",
                    null,
                    IdentifierCaseTransformation.UPPERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with double quotes to preserve case",
                    "Unquoted identifiers are converted to UPPERCASE by Oracle",
                    "If the schema/table was created with lowercase names (quoted), you MUST quote them when referencing",
                    "Use schema.table format, quoting each part if needed"
                ),
                List.of(
                    example(
                        "Lowercase table created with quotes",
                        "SELECT employee_id, first_name, hire_date FROM hr.employees_backup\n",
                        "SELECT employee_id, first_name, hire_date FROM HR.\"employees_backup\"\n",
                        "If 'employees_backup' was created with quotes (lowercase), it must be referenced with quotes."
                    ),
                    example(
                        "Mixed-case column",
                        "SELECT FirstName, LastName, Email FROM HR.EMPLOYEES\n",
                        "SELECT \"FirstName\", \"LastName\", \"Email\" FROM HR.EMPLOYEES\n",
                        "Mixed-case column names require quoting."
                    )
                )
            )
        );

        specs.put(
            "Redshift",
            fullSpec(
                new QuotingSpec(
                    "\"",
                    null,
                    IdentifierCaseTransformation.LOWERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with double quotes when they contain uppercase or special characters",
                    "Unquoted identifiers are folded to lowercase",
                    "Use schema.table format"
                ),
                List.of(
                    example(
                        "Mixed-case schema",
                        "SELECT event_id, user_id, event_type, created_at FROM Analytics.UserEvents\n",
                        "SELECT event_id, user_id, event_type, created_at FROM \"Analytics\".\"UserEvents\"\n",
                        "Without quotes, Redshift looks for 'analytics.userevents'."
                    )
                )
            )
        );

        specs.put(
            "SQLServer",
            fullSpec(
                new QuotingSpec(
                    "[",
                    "]",
                    IdentifierCaseTransformation.PRESERVED,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with square brackets [identifier]",
                    "Use [database].[schema].[table] format for fully qualified names",
                    "TOP keyword for limiting results: SELECT TOP n col1, col2 FROM [table]",
                    "OFFSET/FETCH is supported in SQL Server 2012+ but TOP is more common"
                ),
                List.of(
                    example(
                        "Reserved word column",
                        "SELECT key, value, description FROM settings\n",
                        "SELECT [key], [value], description FROM [settings]\n",
                        "'key' and 'value' are reserved words."
                    )
                )
            )
        );

        // From this entry to the end of the table, every dialect has rules but an empty example
        // list, so its rendered block ends after the dialect rules.
        specs.put(
            "Athena",
            fullSpec(
                new QuotingSpec(
                    "\"",
                    null,
                    IdentifierCaseTransformation.LOWERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with double quotes when needed",
                    "Athena uses Presto/Trino SQL syntax",
                    "Use database.table format",
                    "Column names are case-insensitive when unquoted"
                ),
                List.of()
            )
        );

        specs.put(
            "Presto",
            fullSpec(
                new QuotingSpec(
                    "\"",
                    null,
                    IdentifierCaseTransformation.LOWERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with double quotes to preserve case",
                    "Use catalog.schema.table format",
                    "Unquoted identifiers are case-insensitive"
                ),
                List.of()
            )
        );

        specs.put(
            "Trino",
            fullSpec(
                new QuotingSpec(
                    "\"",
                    null,
                    IdentifierCaseTransformation.LOWERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with double quotes to preserve case",
                    "Use catalog.schema.table format",
                    "Unquoted identifiers are case-insensitive"
                ),
                List.of()
            )
        );

        specs.put(
            "Hive",
            fullSpec(
                new QuotingSpec(
                    "`",
                    null,
                    IdentifierCaseTransformation.LOWERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Use backticks for identifiers with special characters",
                    "Hive identifiers are case-insensitive",
                    "Use database.table format"
                ),
                List.of()
            )
        );

        specs.put(
            "SparkSQL",
            fullSpec(
                new QuotingSpec(
                    "`",
                    null,
                    IdentifierCaseTransformation.PRESERVED,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Use backticks for identifiers with special characters or reserved words",
                    "Use catalog.database.table format when using Unity Catalog"
                ),
                List.of()
            )
        );

        specs.put(
            "Impala",
            fullSpec(
                new QuotingSpec(
                    "`",
                    null,
                    IdentifierCaseTransformation.LOWERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Use backticks for identifiers with special characters",
                    "Impala identifiers are case-insensitive when unquoted"
                ),
                List.of()
            )
        );

        specs.put(
            "Teradata",
            fullSpec(
                new QuotingSpec(
                    "\"",
                    null,
                    IdentifierCaseTransformation.UPPERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with double quotes to preserve case",
                    "Unquoted identifiers are uppercased",
                    "Use database.table format"
                ),
                List.of()
            )
        );

        specs.put(
            "Vertica",
            fullSpec(
                new QuotingSpec(
                    "\"",
                    null,
                    IdentifierCaseTransformation.LOWERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with double quotes when needed",
                    "Unquoted identifiers are folded to lowercase",
                    "Use schema.table format"
                ),
                List.of()
            )
        );

        specs.put(
            "SAPHANA",
            fullSpec(
                new QuotingSpec(
                    "\"",
                    null,
                    IdentifierCaseTransformation.UPPERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with double quotes to preserve case",
                    "Unquoted identifiers are uppercased",
                    "Use schema.table format"
                ),
                List.of()
            )
        );

        specs.put(
            "DB2",
            fullSpec(
                new QuotingSpec(
                    "\"",
                    null,
                    IdentifierCaseTransformation.UPPERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with double quotes to preserve case",
                    "Unquoted identifiers are uppercased",
                    "Use schema.table format"
                ),
                List.of()
            )
        );

        specs.put(
            "Netezza",
            fullSpec(
                new QuotingSpec(
                    "\"",
                    null,
                    IdentifierCaseTransformation.UPPERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with double quotes to preserve case",
                    "Unquoted identifiers are uppercased"
                ),
                List.of()
            )
        );

        specs.put(
            "Exasol",
            fullSpec(
                new QuotingSpec(
                    "\"",
                    null,
                    IdentifierCaseTransformation.UPPERCASE,
                    IdentifierCaseTransformation.PRESERVED
                ),
                List.of(
                    "Quote identifiers with double quotes to preserve case",
                    "Unquoted identifiers are uppercased"
                ),
                List.of()
            )
        );

        return specs;
    }

    /**
     * Builds the table of dialects known only by their quoting character and, for some, their
     * unquoted case. Rules and examples are empty and every quoted-case value is null, so each
     * entry renders a header, a short quoting section and the default rules only. This table is
     * consulted only when the name is absent from the full table.
     */
    private static Map<String, DialectPromptSpec> buildMinimalDialectSpecs() {
        Map<String, DialectPromptSpec> specs = new LinkedHashMap<>();

        specs.put("AsterData", minimalSpec(new QuotingSpec("\"", null, null, null)));
        specs.put("GreenPlum", minimalSpec(new QuotingSpec("\"", null, IdentifierCaseTransformation.LOWERCASE, null)));
        specs.put("GreenPlum5", minimalSpec(new QuotingSpec("\"", null, IdentifierCaseTransformation.LOWERCASE, null)));
        specs.put("H2", minimalSpec(new QuotingSpec("\"", null, null, null)));
        specs.put("H2V2", minimalSpec(new QuotingSpec("\"", null, null, null)));
        specs.put("KDB+", minimalSpec(new QuotingSpec("`", null, null, null)));
        specs.put("MySQL8", minimalSpec(new QuotingSpec("`", null, null, null)));
        specs.put("FabricWarehouse", minimalSpec(new QuotingSpec("[", "]", null, null)));
        specs.put("Sqream", minimalSpec(new QuotingSpec("\"", null, null, null)));
        specs.put("SybaseIQ", minimalSpec(new QuotingSpec("\"", null, null, null)));
        specs.put("Synapse", minimalSpec(new QuotingSpec("[", "]", null, null)));
        specs.put("Yellowbrick", minimalSpec(new QuotingSpec("\"", null, IdentifierCaseTransformation.LOWERCASE, null)));

        return specs;
    }

    /**
     * Wraps quoting, rules and examples into a spec, taking unmodifiable copies of both lists.
     * List.copyOf rejects null elements with a NullPointerException, so a null rule or example
     * would fail while the tables are being built at class initialization.
     */
    private static DialectPromptSpec fullSpec(
        @Nullable QuotingSpec quoting,
        List<String> rules,
        List<PromptExample> examples
    ) {
        return new DialectPromptSpec(quoting, List.copyOf(rules), List.copyOf(examples));
    }

    /**
     * Spec with quoting only; its empty rules and examples make appendRules and appendExamples
     * skip their sections.
     */
    private static DialectPromptSpec minimalSpec(@Nullable QuotingSpec quoting) {
        return new DialectPromptSpec(quoting, List.of(), List.of());
    }

    /**
     * Builds an example, stripping trailing whitespace from both SQL snippets. Text blocks and
     * single-line strings ending in "\n" both end in a newline, and stripping it keeps
     * appendIndentedBlock from adding a trailing empty line. The description and explanation are
     * kept as given.
     */
    private static PromptExample example(String description, String incorrect, String correct, String explanation) {
        return new PromptExample(
            description,
            incorrect.stripTrailing(),
            correct.stripTrailing(),
            explanation
        );
    }

    /**
     * Aliases are resolved before either table is consulted, so an alias key is looked up only
     * under its target name. Here "Synapse" renders the full Azure Synapse Analytics spec, with
     * that name in the header and in the default rules.
     */
    private static final Map<String, String> DIALECT_ALIASES = Map.of(
        "Synapse", "Azure Synapse Analytics"
    );

    /**
     * Shared checklist placed ahead of every known dialect's own rules through
     * defaultRulesForDialect. It passes through list, so each entry is trimmed and any blank one
     * dropped. Only the compliance rule carries the {dialect} placeholder.
     */
    private static final List<String> DEFAULT_RULES = list(
        "Using NOT IN with NULL values",
        "Using UNION when UNION ALL should have been used",
        "Using BETWEEN for exclusive ranges",
        "Data type mismatch in predicates",
        "Using the correct number of arguments for functions",
        "Casting to the correct data type",
        "ORDER BY must only be applied on columns part of SELECT clause",
        "Using the proper columns for joins, they must exist in the table used and respect the data type",
        "Ensure that the output SQL is {dialect}-compliant and executable, and free of syntax errors",
        "Using the right catalog and schema for each selected table in the output query"
    );

    /**
     * Static fields initialize in textual order, after DIALECT_ALIASES and DEFAULT_RULES. The
     * builders call only helper methods, and a builder that read a static field declared below it
     * would see null at that point.
     */
    private static final Map<String, DialectPromptSpec> DIALECT_SPECS = buildDialectSpecs();
    private static final Map<String, DialectPromptSpec> MINIMAL_DIALECT_SPECS = buildMinimalDialectSpecs();

    /**
     * Case-folding behaviour written into the quoting section; each constant carries the exact
     * word printed after case_when_unquoted or case_when_quoted.
     */
    enum IdentifierCaseTransformation {
        PRESERVED("preserved"),
        LOWERCASE("lowercase"),
        UPPERCASE("uppercase"),
        DEPENDS_ON_SYSTEM("depends_on_system");

        private final String serializedValue;

        IdentifierCaseTransformation(String serializedValue) {
            this.serializedValue = serializedValue;
        }

        String serializedValue() {
            return serializedValue;
        }
    }

    /**
     * Quoting details for one dialect. character is the opening quote and is always printed.
     * closingCharacter is set only by the square-bracket entries, as "]". A null case field omits
     * its line from the rendered section.
     */
    record QuotingSpec(
        String character,
        @Nullable String closingCharacter,
        @Nullable IdentifierCaseTransformation caseWhenUnquoted,
        @Nullable IdentifierCaseTransformation caseWhenQuoted
    ) {
    }

    /**
     * One worked example; incorrect and correct hold SQL already stripped of trailing whitespace
     * by example and may span several lines, which appendIndentedBlock indents line by line.
     */
    record PromptExample(
        String description,
        String incorrect,
        String correct,
        String explanation
    ) {
    }

    /**
     * Everything rendered for one dialect. A null quoting makes appendQuoting write nothing,
     * though every entry in both tables supplies one. Rules and examples are unmodifiable lists,
     * empty rather than null when absent.
     */
    record DialectPromptSpec(
        @Nullable QuotingSpec quoting,
        List<String> rules,
        List<PromptExample> examples
    ) {
    }
}

/*
 * Accepts a SQL string only if it is a single read-only query, and otherwise throws
 * CobuildToolValidationException with a message saying why. The dialect's splitter first splits
 * the text into statements. It then strips comments and string literals, so that the keyword
 * checks below look only at SQL tokens and not at words inside literals or comments.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.Splitter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

final class CobuildSemanticModelSqlValidator {

  private static final Pattern FIRST_KEYWORD_PATTERN = Pattern.compile("^\\s*([A-Za-z]+)\\b", Pattern.CASE_INSENSITIVE);
  /**
   * DOTALL lets a SELECT on one line match an INTO that appears on a later line.
   */
  private static final Pattern SELECT_INTO_PATTERN = Pattern.compile("\\bSELECT\\b.*\\bINTO\\b", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern LOCKING_PATTERN = Pattern.compile("\\bFOR\\s+(UPDATE|SHARE)\\b", Pattern.CASE_INSENSITIVE);
  private static final Pattern DATA_MODIFYING_PATTERN = Pattern.compile("\\b(INSERT|UPDATE|DELETE|MERGE)\\b", Pattern.CASE_INSENSITIVE);

  private CobuildSemanticModelSqlValidator() {
  }

  static void validate(String sql, SQLDialect dialect) {
    if (StringUtils.isBlank(sql)) {
      throw new CobuildToolValidationException("SQL query must not be empty.");
    }

    Splitter splitter = dialect.getSplitter();
    String[] statements = splitter.split(sql);
    // An empty split result is rejected here as well, and so is a batch of several statements.
    if (statements.length != 1) {
      throw new CobuildToolValidationException("Only a single SQL statement is allowed.");
    }

    String stripped = splitter.stripCommentsAndStrings(statements[0]);
    Matcher firstKeyword = FIRST_KEYWORD_PATTERN.matcher(stripped);
    // The first word of the stripped statement must be SELECT or WITH, compared without regard to
    // case.
    if (!firstKeyword.find() || !("select".equalsIgnoreCase(firstKeyword.group(1)) || "with".equalsIgnoreCase(firstKeyword.group(1)))) {
      throw new CobuildToolValidationException("Only read-only SELECT queries are allowed.");
    }
    // Only queries that start with WITH are also scanned for INSERT, UPDATE, DELETE or MERGE
    // anywhere in the text; a matching word anywhere rejects the query.
    if ("with".equalsIgnoreCase(firstKeyword.group(1)) && DATA_MODIFYING_PATTERN.matcher(stripped).find()) {
      throw new CobuildToolValidationException("Only read-only SELECT queries are allowed.");
    }

    // Applies to queries starting with SELECT and with WITH alike, as does the locking check
    // below.
    if (SELECT_INTO_PATTERN.matcher(stripped).find()) {
      throw new CobuildToolValidationException("SELECT INTO is not allowed.");
    }
    if (LOCKING_PATTERN.matcher(stripped).find()) {
      throw new CobuildToolValidationException("Locking clauses are not allowed.");
    }
  }
}

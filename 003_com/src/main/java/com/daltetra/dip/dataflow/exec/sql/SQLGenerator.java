/*
 * Declares one operation: rendering SQL text for a chosen dialect.
 */
package com.daltetra.dip.dataflow.exec.sql;

import com.daltetra.dip.sql.SQLDialect;

import java.io.IOException;

public interface SQLGenerator {
    String generateSQL(SQLDialect dialect) throws IOException;
}

/*
 * Checks that the BSON writer, built with a null argument, throws NotImplementedException for an
 * inline SQL text node rather than writing it.
 */
package com.daltetra.dip.sql.queries;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daltetra.dip.utils.NotImplementedException;
import org.junit.jupiter.api.Test;

/** The BSON writer's dispatch over expression nodes. */
class QueryBsonWriterTest {
    @Test
    void refusesInlineExpressionsInsteadOfRecursing() {
        QueryBsonWriter writer = new QueryBsonWriter(null);
        assertThrows(NotImplementedException.class, () -> writer.toSQL(new QueryAst.InlineExpr("a = 1")));
    }
}

/*
 * Resolves the SQL dialect for a request and turns an expression tree into SQL text in that
 * dialect. A non-blank dialect name wins and is looked up in the registry. Otherwise the
 * connection name is tried first as a virtual Hive, Impala or Spark connection, which gets a new
 * dialect instance, and then as a stored connection that must be an SQL connection. generateSQL
 * wraps the writer's output in a result holder.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.ConnectionsDAO.VirtualConnectionId;
import com.daltetra.dip.connections.ConnectionsDAO.VirtualConnectionType;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLDialectsRegistry;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SQLGenerationService {
	@Autowired TransactionService transactionService;
	@Autowired ConnectionsDAO connectionsDAO;

	/**
	 * An unknown dialect name throws with the list of registered dialects, a connection that is
	 * missing or is not an SQL connection throws, and a blank name with a blank connection throws
	 * IllegalArgumentException.
	 */
	public SQLDialect getDialect(String dialectName, String connection) throws IOException, DKUSecurityException {
        SQLDialect dialect;
        if (StringUtils.isNotBlank(dialectName)) {
            dialect = SQLDialectsRegistry.get(dialectName);
            if (dialect == null) {
                throw ErrorContext.iaef("Unknown SQL dialect: \"%s\". Available dialects are: %s", dialectName, SQLDialectsRegistry.listAvailable().toString());
            }
        } else if (!StringUtils.isBlank(connection)) {
            VirtualConnectionId virtualConnection = ConnectionsDAO.parseVirtualConnection(connection);
            if (virtualConnection != null) {
            	// valueOf throws IllegalArgumentException for a type with no matching constant.
            	// Virtual types that have no case here leave the switch and go on to the
            	// stored-connection lookup.
            	VirtualConnectionType virtualConnectionType = VirtualConnectionType.valueOf(virtualConnection.type);
            	switch (virtualConnectionType) {
                case HIVE_HPROXY:
                case HIVE_JDBC: {
                    return new HiveSQLDialect();
                }
                case IMPALA_JDBC: {
                    return new ImpalaSQLDialect();
                }
                case SPARK_LIVY: {
                    return new SparkSQLDialect();
                }
            	}
            }

            DSSConnection conn = connectionsDAO.getConnection(DSSAuthCtx.newNone(), connection);
            if (conn == null) {
                throw ErrorContext.iaef("Connection '%s' does not exist.", connection);
            }
            if (!(conn instanceof AbstractSQLConnection)) {
                throw ErrorContext.iaef("Connection '%s' is not an SQL connection.", connection);
            }
            AbstractSQLConnection sqlConn = (AbstractSQLConnection) conn;
            dialect = sqlConn.getDialect();
        } else {
            throw new IllegalArgumentException("Either a dialect or a connection must be specified");
        }
        return dialect;
	}

    public SQLTranslationResult generateSQL(Expr expr, SQLDialect sqlDialect) {
        SQLTranslationResult ret = new SQLTranslationResult();
        ret.sql = QuerySQLWriter.generateSafeSQL(sqlDialect, expr);
        return ret;
    }

    public static class Dialects {
        /**
         * Names stored as given by the constructor.
         */
        public Collection<String> dialects;

        public Dialects(Collection<String> dialects) {
            this.dialects = dialects;
        }
    }

    public static class SQLTranslationResult {
        /**
         * Filled by generateSQL with the writer's output for one expression.
         */
        public String sql;
    }
}

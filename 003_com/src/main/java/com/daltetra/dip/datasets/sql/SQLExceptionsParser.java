/*
 * Turns a raw SQLException into a known error code by matching the dialect, the exception's
 * message text and the exception classes in its causes against a fixed set of failure patterns.
 * Both parse overloads build an SQLExceptionDetails, and the three public factory methods call
 * parse, log the chosen code on the "dku" logger and wrap the exception with it. The checks in
 * parse run one after another with no early return, so a later match overwrites an earlier one,
 * and the network-unreachable check at the end takes priority over any dialect-specific code.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.OracleConnection;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.hive.HiveCodes;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.VerticaSQLDialect;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SQLExceptionsParser {
	/**
	 * Pairs the input exception with the code parse picked; code stays null when no pattern
	 * matches.
	 */
	public static class SQLExceptionDetails {
		public SQLException originalException;
		public MessageCode code;
	}
	/**
	 * Always builds a new exception and passes the parsed code to withCode even when it is null.
	 */
	public static DataStoreIOException newDatastoreIOException(String message, SQLConnectionData connData, SQLException e, boolean parseTableNotFound) {
		SQLExceptionDetails sd = parse(connData, e, parseTableNotFound);
		Logger.getLogger("dku").info("SQL D:" + JSON.log(sd.code));
		return new DataStoreIOException(message, e).withCode(sd.code);
	}

	public static CodedSQLException newCodedSQLException(String message, SQLConnectionData connData, SQLException e, boolean parseTableNotFound) {
		SQLExceptionDetails sd = parse(connData, e, parseTableNotFound);
		Logger.getLogger("dku").info("SQL D:" + JSON.log(sd.code));
		return new CodedSQLException(sd.code, message, e);
	}
	
	/**
	 * An already coded exception keeps its code and only gets the new message, with the old one as
	 * cause; an uncoded exception with no match is returned as the same object, not wrapped.
	 */
	public static SQLException tryCodeSQLException(String message, SQLConnectionData connData, SQLException e, boolean parseTableNotFound) {
		if (e instanceof CodedSQLException) {
			return new CodedSQLException(((CodedSQLException) e).getCode(), message, e);
		} else {
			SQLExceptionDetails sd = parse(connData, e, parseTableNotFound);
			Logger.getLogger("dku").info("SQL D:" + JSON.log(sd.code));
			if (sd.code != null) {
				return new CodedSQLException(sd.code, message, e);
			}
			return e;
		}
	}
	
	public static SQLExceptionDetails parse(SQLConnectionData connData, SQLException e, boolean parseTableNotFound) {
		SQLDialect dialect = connData.getDialect();
		// The connection is looked up only for Oracle, because only the Oracle check reads it;
		// every other dialect passes null.
		DSSConnection connection = dialect instanceof OracleSQLDialect ? connData.getConnection() : null;
		
		return parse(dialect, connection, e, parseTableNotFound);
	}
	
	public static SQLExceptionDetails parse(SQLDialect dialect, DSSConnection connection, SQLException e, boolean parseTableNotFound) {
		SQLExceptionDetails ret = new SQLExceptionDetails();
		ret.originalException = e;
		
		
		// Only the top-level message is tested here, while every other check goes through the
		// ExceptionUtils helpers.
		if (dialect instanceof ImpalaSQLDialect && e.getMessage().contains("Memory limit exceeded")) {
			ret.code = SQLCodes.ERR_SQL_IMPALA_MEMORYLIMIT;
		}
		
		if (dialect instanceof VerticaSQLDialect) {
			// Both Vertica checks run, so if both texts are present the session-limit code,
			// assigned second, is kept.
			if (ExceptionUtils.hasCauseWithMessage(e, "[VJDBC](5065) ERROR: Too many ROS")) {
				ret.code = SQLCodes.ERR_SQL_VERTICA_TOOMANYROS;
			}
			if (ExceptionUtils.hasCauseWithMessage(e, "[VJDBC](4060) FATAL: New session rejected due to limit")) {
				ret.code = SQLCodes.ERR_SQL_VERTICA_TOOMANYSESSIONS;
			}
		}
		
		// ORA-01017 is coded only when the Oracle connection reports it may need additional
		// properties; otherwise this check leaves the code as it was.
		if (
			dialect instanceof OracleSQLDialect &&
			ExceptionUtils.hasCauseWithMessage(e, "ORA-01017:") &&
			connection instanceof OracleConnection &&
			((OracleConnection) connection).mayNeedAdditionalProperties()) {
			ret.code = SQLCodes.ERR_SQL_ORACLE_KERBEROS_SETUP_MAY_BE_INCOMPLETE;
		}
		
		if (
			(dialect instanceof PostgreSQLDialect) &&
			ExceptionUtils.hasCauseWithMessage(e, "FATAL: sorry, too many clients already")) {
			ret.code = SQLCodes.ERR_SQL_POSTGRESQL_TOOMANYSESSIONS;
		}
		// Runs only when the caller asks for it, and after the too-many-clients check, so it wins
		// if both match; the pattern accepts any quoted name, e.g. ERROR: relation "public.sales"
		// does not exist.
		if (parseTableNotFound && dialect instanceof PostgreSQLDialect
				&& ExceptionUtils.hasCauseWithMessageRe(e, "ERROR: relation \\\"[^\\\"]*\\\" does not exist")) {
			ret.code = SQLCodes.ERR_SQL_TABLE_NOT_FOUND;
		}

		// Both messages lead to the same Hive code; the else only skips the second search.
		if (dialect instanceof HiveSQLDialect) {
			if (ExceptionUtils.hasCauseWithMessage(e, "can not be used in column name in create table statement")) {
				ret.code = HiveCodes.ERR_HIVE_BAD_COLUMN_NAME;
			}
			else if (ExceptionUtils.hasCauseWithMessage(e, "Number of column name and column type differs")) {
				ret.code = HiveCodes.ERR_HIVE_BAD_COLUMN_NAME;
			}
		}
		// Applies to every dialect and replaces any earlier code. A ConnectException counts only
		// with one of the two messages, while a socket timeout or unknown host counts on its own.
		if (ExceptionUtils.hasCauseOfClass(e, ConnectException.class)
				&& (ExceptionUtils.hasCauseWithMessage(e, "connection refused")
					|| ExceptionUtils.hasCauseWithMessage(e, "operation timed out"))) {
			ret.code = SQLCodes.ERR_SQL_DB_UNREACHABLE;
		} else if (
			   ExceptionUtils.hasCauseOfClass(e, SocketTimeoutException.class)
			|| ExceptionUtils.hasCauseOfClass(e, UnknownHostException.class)
		) {
			ret.code = SQLCodes.ERR_SQL_DB_UNREACHABLE;
		}
		return ret;
	}
}

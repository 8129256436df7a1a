/*
 * Serves two public HTTP endpoints for building SQL from a JSON expression tree. /dialects lists
 * the SQL dialects available from the registry. /expr parses an Expr from the ast parameter and
 * authenticates the caller inside a read transaction. Inside that transaction it picks a dialect
 * from the optional dialect and connection parameters and returns the generated SQL as JSON.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLDialectsRegistry;
import com.daltetra.dip.sql.queries.ExprDeserializer;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.SQLGenerationService;
import com.daltetra.dip.sql.queries.SQLGenerationService.Dialects;
import com.daltetra.dip.sql.queries.SQLGenerationService.SQLTranslationResult;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/sql-generation")
public class PublicAPISQLGenerationController extends PublicAPIControllerBase {

	@Autowired
	TransactionService transactionService;

	@Autowired
	SQLGenerationService sqlGenerationService;

	@Autowired
	MetaAuthService authService;

	static {
		// Runs once when this controller class is initialized, so ExprDeserializer is loaded
		// before any request reaches the Expr parsing in generate.
		DKUtils.forceInit(ExprDeserializer.class); // force class initialization
	}

	private static Logger logger = Logger.getLogger("dku.publicapi.sqlgeneration");

	@AuditNotNeeded
	@RequestMapping(value="/dialects")
	public void listDialects(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Needs no authentication or transaction; the registry contents are wrapped and written as
		// JSON.
		Dialects ret = new Dialects(SQLDialectsRegistry.listAvailable());
		writeJSON(resp, ret);
	}

	@AuditNotNeeded
	@RequestMapping(value="/expr")
	public void generate(
			HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String ast,
			@RequestParam(required=false) String dialect,
			@RequestParam(required=false) String connection
		) throws IOException, DKUSecurityException {

		// The raw ast string and the parsed tree are both logged at info level for every call.
		logger.info("Got object to translate: " + ast);
		// Parsing happens before the transaction and the authentication call, so malformed JSON
		// fails without any access check.
		Expr expr = JSON.parse(ast, Expr.class);
		logger.info("Parsed AST: " + JSON.toJsonObject(expr));

		SQLTranslationResult ret;
		try (Transaction tx = transactionService.beginRead()) {
			/* Access control */
			authService.getTicketOrKey(req);

			// Either or both of dialect and connection may be null, because both parameters are
			// optional. Resolving them is left to getDialect.
			SQLDialect sqlDialect = sqlGenerationService.getDialect(dialect, connection);
			ret = sqlGenerationService.generateSQL(expr, sqlDialect);
		}
		// The result is written only after the read transaction has closed.
		writeJSON(resp, ret);
	}

}

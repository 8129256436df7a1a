/*
 * Turns a JSON-serialized query expression AST into SQL for a chosen dialect, and lists the
 * available dialects. generate parses the AST, then in a read transaction resolves the caller,
 * picks a dialect from the optional dialect name or connection, and translates. The result is
 * written after the transaction closes.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLDialectsRegistry;
import com.daltetra.dip.sql.queries.ExprDeserializer;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SQLGenerationService;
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
@RequestMapping(value = "/api/tintercom/sql-generation")
public class SQLGenerationIntercomController extends PublicAPIControllerBase {
	
	@Autowired TransactionService transactionService;
	@Autowired SQLGenerationService sqlGenerationService;
	@Autowired MetaAuthService authService;
	
	static {
		DKUtils.forceInit(ExprDeserializer.class);
		DKUtils.forceInit(ExprDeserializer.class);
	}
	
	private static Logger logger = Logger.getLogger("dku.intercom.sqlgeneration");
	
	@AuditNotNeeded
	@RequestMapping("/dialects")
	public void listDialects(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		SQLGenerationService.Dialects ret = new SQLGenerationService.Dialects(SQLDialectsRegistry.listAvailable());
		writeJSON(resp, ret);
	}
	
	@AuditNotNeeded
	@RequestMapping("/expr")
	public void generate(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String ast,
			@RequestParam(required=false) String dialect,
			@RequestParam(required=false) String connection) throws IOException, DKUSecurityException {
		logger.info("Got object to translate: " + ast);
		// Parsing happens before authentication, so a malformed ast fails before the caller is
		// resolved.
		QueryAst.Expr expr = JSON.parse(ast, QueryAst.Expr.class);
		logger.info("Parsed AST: " + JSON.toJsonObject(expr));
		SQLGenerationService.SQLTranslationResult ret;
		try(Transaction t = transactionService.beginRead()) {
			// The returned AuthCtx is not used, and no permission check follows it.
			authService.getTicketOrKey(req);
			// Both dialect and connection may be null; how they are combined is left to
			// getDialect.
			SQLDialect sqlDialect = sqlGenerationService.getDialect(dialect, connection);
			ret = sqlGenerationService.generateSQL(expr, sqlDialect);
		}
		writeJSON(resp, ret);
	}
}

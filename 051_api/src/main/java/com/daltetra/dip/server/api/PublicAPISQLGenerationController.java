/*
 * Exposes two HTTP endpoints under /publicapi/sql-generation. One lists the available SQL
 * dialects. The other parses a JSON expression AST, resolves a dialect from the optional dialect
 * or connection parameters, and returns the generated SQL as JSON. Translation runs inside a read
 * transaction, after the caller's ticket or key is taken from the request.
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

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
        // Make sure the expression deserializer is loaded before any AST is parsed
        DKUtils.forceInit(ExprDeserializer.class);
    }

    /**
     * Trace-level output from this logger echoes the raw and parsed AST of each request.
     */
    private static Logger logger = Logger.getLogger("dku.publicapi.sqlgeneration");

    @AuditNotNeeded
    @RequestMapping(value = "/dialects")
    public void listDialects(HttpServletRequest req, HttpServletResponse resp) throws IOException{
        // Wraps the registry's list of dialects in the service's Dialects response type so it
        // serializes as one JSON object.
        SQLGenerationService.Dialects ret = new SQLGenerationService.Dialects(SQLDialectsRegistry.listAvailable());
        writeJSON(resp, ret);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/expr")
    public void generate(HttpServletRequest req,
                         HttpServletResponse resp,
                         @RequestParam String ast,
                         @RequestParam(required = false) String dialect,
                         @RequestParam(required = false) String connection) throws IOException, DKUSecurityException {

        logger.trace("Got object to translate: " + ast);

        // Parsing runs before the transaction opens and before the ticket or key lookup, so a
        // malformed AST fails first. It relies on ExprDeserializer being initialized by the static
        // block.
        QueryAst.Expr expr = JSON.parse(ast, QueryAst.Expr.class);
        logger.trace("Parsed AST: " + JSON.toJsonObject(expr));

        SQLGenerationService.SQLTranslationResult ret;
        try (Transaction t = transactionService.beginRead()) {
            // The returned ticket or key is discarded; the call is made only for its effect.
            authService.getTicketOrKey(req);

            SQLDialect sqlDialect = sqlGenerationService.getDialect(dialect, connection);
            ret = sqlGenerationService.generateSQL(expr, sqlDialect);
        }

        // Runs after the try block, so the transaction is already closed when the response is
        // written.
        writeJSON(resp, ret);
    }

}

/*
 * Exposes HTTP endpoints that list, save and delete code snippets, delegating the storage work to
 * SnippetsCRUDService. Each endpoint opens a transaction from TransactionService first (read for
 * listing, UI write for saving and deleting) and resolves the mandatory user inside it. Saving
 * parses the JSON payload, stores it, commits, then grants an achievement and emits a success
 * audit event; any exception inside that block emits a failure audit event and is rethrown.
 * Deleting checks snippet-admin rights before removing anything, then commits.
 */
package com.daltetra.dip.server.samples;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class SnippetsController extends DIPInternalControllerBase {

	@Autowired
	private TransactionService transactionService;

    @Autowired
    private SnippetsCRUDService snippetsService;

    @Autowired
    private UIAuthService authService;
    
    @Autowired
    private AchievementsService achievementService;

    @Autowired
	private AuditTrailService auditTrailService;

    @AuditNotNeeded
    @RequestMapping(value = "/api/flow/snippets/get")
    public void getSnippets(HttpServletRequest req, HttpServletResponse resp, 
    		@RequestParam String snippetType,
    		@RequestParam String categories) throws Exception {

    	// The read transaction stays open while the user is resolved and while the listing is
    	// serialized to the response.
    	try (Transaction t = transactionService.beginRead()) {
    		AuthCtx user = authService.getMandatoryUser(req);
    		// Commons-lang split drops empty tokens, so "a,,b" becomes ["a", "b"] and an empty
    		// string gives an empty array.
    		writeJSON(resp, snippetsService.list(snippetType, StringUtils.split(categories, ","), user));
    	}
    }

    @AuditedCall({"msgType", "code-snippet-save"})
    @RequestMapping(value = "/api/flow/snippets/save")    
    public void saveSnippet(HttpServletRequest req, HttpServletResponse resp, 
    		@RequestParam String data, 
    		@RequestParam String category,
    		@RequestParam String snippetType) throws Exception {
    	
    	// Deserialize before opening the transaction (throws if it fails)
    	SnippetsDAO.Snippet snippet = JSON.parse(data, SnippetsDAO.Snippet.class);

        // A parse failure above is thrown before this try, so it never reaches the failure audit
        // in the catch.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
        	AuthCtx user = authService.getMandatoryUser(req);
        	snippetsService.save(snippet, snippetType, category, user);
        	t.commit("Saved snippet " + snippet.title + " (id = " + snippet.id + ")");
        	// The achievement and the success audit run after commit; if either throws, the catch
        	// still emits a failure audit although the snippet is already saved.
        	achievementService.win(user, AchievementsService.AchievementId.CODE_SAMPLE_WIZZARD);
            auditTrailService.generic("snippet-save").with("snippetId", snippet.id).with("snippetType",snippetType).with("category",category).emit();
        } catch(Exception e) {
            // This also covers failures from opening the transaction, looking up the user and
            // saving, and the exception is rethrown unchanged.
            auditTrailService.failure("snippet-save", e).with("snippetId", snippet.id).with("snippetType",snippetType).with("category",category).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "code-snippet-delete", "snippetId", "${snippetId}", "snippetType", "${snippetType}"})
	@RequestMapping(value = "/api/flow/snippets/delete")
    public void deleteSnippet(HttpServletRequest req, HttpServletResponse resp, 
    		@RequestParam String snippetId,
    		@RequestParam String snippetType) throws Exception {
    	
    	try (RWTransaction t = transactionService.beginWriteForUI(req)) {
    		AuthCtx user = authService.getMandatoryUser(req);
    		// The permission check runs before delete in the same transaction, so if it throws,
    		// neither delete nor commit is reached.
    		snippetsService.checkIsSnippetAdmin(snippetId, snippetType, user);
    		snippetsService.delete(snippetId, snippetType);
    		t.commit("Deleted snippet of id " + snippetId);
    	}
    }

    private static Logger logger = Logger.getLogger("dku.flow.snippets");    
}

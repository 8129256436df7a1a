/*
 * Serves admin-only HTTP endpoints under /publicapi/meanings that list, create, fetch and update
 * user-defined meanings. Each handler opens a read or write transaction from the transaction
 * service and checks admin rights. It then calls the meanings service and writes either JSON or a
 * short message. Reads take the caller from the request's ticket or key, and writes take it from
 * the transaction's user. Writes commit with a message naming the meaning id, and create also
 * emits an audit event once its transaction has closed.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/*
 *  Public API for user-defined meanings
 */
@Controller
@RequestMapping("/publicapi/meanings")
public class PublicAPIMeaningsCRUDController extends PublicAPIControllerBase
{
    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private MetaAuthService authService;
 
    @Autowired
    private MeaningsService meaningsService;
    
    @Autowired
    protected TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;
    
    @RequestMapping(value="/", method=RequestMethod.GET)
    @AuditedCall({"msgType", "meanings-list"})
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        // The read transaction stays open for the admin check, the listing and the JSON write,
        // since all three sit inside it.
        try(Transaction t = transactionService.beginRead())
        {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // checkAdmin throws for non-admins, so nothing is listed or written for them.
            permissionsService.checkAdmin(authCtx);
            
            List<UserDefinedMeaning> meanings = meaningsService.listUserDefinedUnsafe();
            writeJSON(resp, meanings);
        }
    }
    
    @RequestMapping(value="/", method=RequestMethod.POST)
    @AuditInline
    public void add(HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        // The body is parsed before the write transaction opens, so a malformed body fails without
        // starting one.
        UserDefinedMeaning udm = getRequestBodyAs(req, UserDefinedMeaning.class);
        
        try(RWTransaction t = transactionService.beginWriteForAPI(req))
        {
            // In write handlers the caller is the user attached to the transaction opened for this
            // request, not a context read through authService.
            permissionsService.checkAdmin(t.getUser());
            
            meaningsService.create(udm);
            
            // If create throws, this commit is skipped and the try-with-resources closes the
            // transaction uncommitted.
            t.commit("Created user-defined meaning: " + udm.id);
        }
        
        // Reached only after the transaction block completes without an exception, so a failed
        // create emits no audit event.
        auditTrailService.generic("meaning-create").with("meaningId", udm.id).emit();
        writeMessage(resp, "Created meaning %s", udm.id);
    }
    
    /**
     * The ".+" pattern captures ids containing dots whole, instead of letting Spring treat a
     * trailing dotted part as a file extension.
     */
    @RequestMapping(value = "/{meaningId:.+}", method=RequestMethod.GET)
    @AuditedCall({"msgType", "meaning-get", "meaningId", "${meaningId}"})
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String meaningId) throws Exception
    {
    	// Declared outside the try so the JSON is written after the read transaction has closed.
    	UserDefinedMeaning udm;
        try(Transaction t = transactionService.beginRead())
        {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            
            udm = getMeaningMandatory(meaningId);
        }
        writeJSON(resp, udm);
    
    }
    
    @RequestMapping(value="/{meaningId:.+}", method=RequestMethod.PUT)
    @AuditedCall({"msgType", "meaning-save", "meaningId", "${meaningId}"})
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String meaningId) throws Exception
    {
        UserDefinedMeaning udm = getRequestBodyAs(req, UserDefinedMeaning.class);
        // The body id must equal the path id. For example, PUT /publicapi/meanings/abc with body
        // id "abd" is rejected before any transaction opens.
        require(meaningId.equals(udm.id), "Meaning id does not match the requested URL");
        
        try(RWTransaction t = transactionService.beginWriteForAPI(req))
        {
            permissionsService.checkAdmin(t.getUser());
            
            // Update only replaces an existing meaning. An unknown id is reported as a malformed
            // request rather than not-found, and new meanings must go through POST.
            if (meaningsService.getUnsafe(meaningId) == null)
                throw new DKUControllerBase.MalformedRequestException("Meaning '" + meaningId + "' does not exist");
            
            meaningsService.save(udm);
            
            t.commit("Updated user-defined meaning: " + udm.id);
        }
        writeMessage(resp, "Updated meaning %s", udm.id);
    }
    
    /**
     * Returns the stored meaning or throws NotFoundException, which lets get tell "absent" apart
     * from other failures. It is called inside get's read transaction.
     */
    private UserDefinedMeaning getMeaningMandatory(String meaningId) throws IOException, NotFoundException {
        UserDefinedMeaning udm = meaningsService.getUnsafe(meaningId);
        if (udm == null)
            throw new NotFoundException("Meaning '" + meaningId + "' does not exist.");
        return udm;
    }
    
    static DKULogger logger = DKULogger.getLogger("dip.api.meanings");

}

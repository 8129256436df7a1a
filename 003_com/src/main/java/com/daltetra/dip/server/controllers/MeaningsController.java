/*
 * Exposes HTTP endpoints for reading and managing meanings, including user-defined ones parsed
 * from a JSON request parameter. The read endpoints only require a logged-in user and run under a
 * read transaction. Save, create and delete open a write transaction tied to the UI request,
 * require the mayManageUDM permission, and commit with a descriptive message. They invalidate the
 * meanings cache only after that transaction has closed without an exception. Deletion is split
 * into a prepare step, which returns the result of preparing the deletion, and the delete itself,
 * which also flushes the catalog service.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

 @Controller
 public class MeaningsController extends DIPInternalControllerBase {

     @Autowired
     private TransactionService transactionService;

     @Autowired
     private MeaningsService meaningsService;

     @Autowired
     private MeaningsService.MeaningsDeletionService meaningsDeletionService;

     @Autowired
     private UIAuthService authService;

     @Autowired
     private AuditTrailService auditTrailService;
     
     @Autowired 
     private IInternalDataCatalogService catalogService;

     @AuditedCall({"msgType", "meanings-list"})
     @RequestMapping("/api/meanings/list-all")
     public void listMeanings(HttpServletRequest req, HttpServletResponse resp) throws IOException {
         try(Transaction t = transactionService.beginRead()) {
             // The returned user is ignored, so this call serves only as the login check; any
             // logged-in user may list meanings.
             authService.getMandatoryUser(req);
             writeJSON(resp, meaningsService.listAll());
         }        
     }

  
     
     @AuditedCall({"msgType", "meanings-list"})
     @RequestMapping("/api/meanings/udm/list-with-state")
     public void listUDMWithState(HttpServletRequest req, HttpServletResponse resp) throws IOException {
         Object meanings;
         // The meanings are gathered while the transaction is open, but they are serialised to
         // JSON only after it closes.
         try(Transaction t = transactionService.beginRead()) {
             authService.getMandatoryUser(req);
             meanings = meaningsService.listUserDefinedUnsafe();
         }        
         writeJSON(resp, meanings);
     }
     
     @AuditedCall({"msgType", "meaning-get", "meaningId", "${id}"})
     @RequestMapping("/api/meanings/udm/get")
     public void getMeaning(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws IOException {
         try(Transaction t = transactionService.beginRead()) {
             authService.getMandatoryUser(req);
             writeJSON(resp, meaningsService.getUnsafe(id));
         }        
     }
     
     @AuditInline
     @RequestMapping("/api/meanings/udm/save")
     public void saveUDM(HttpServletRequest req, HttpServletResponse resp, @RequestParam String userDefinedMeaning) throws IOException, UnauthorizedException {
         // Parsing happens before the try block. Malformed JSON therefore fails without opening a
         // write transaction and without emitting the failure audit below.
         UserDefinedMeaning udm = JSON.parse(userDefinedMeaning, UserDefinedMeaning.class);
         try (RWTransaction rwt = transactionService.beginWriteForUI(req)) {
             DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
             // The auth context is cast to DSSAuthCtx. A user without mayManageUDM gets a
             // SecurityException, which the catch below audits as a failure before rethrowing.
             if (!authCtx.getPermissions().mayManageUDM()) {
                 throw new SecurityException("You may not manage user-defined meanings");
             }
             meaningsService.save(udm);
             // The success audit is emitted only after the commit, so a failing commit lands in
             // the catch and is recorded as a failure instead.
             rwt.commitV("Saved user-defined meaning: " + udm.id);
             auditTrailService.generic("meaning-save").with("meaningId", udm.id).emit();
         } catch (Exception e) {
             // Rethrowing the caught Exception compiles against the declared IOException and
             // UnauthorizedException through Java's precise rethrow, because e is never
             // reassigned.
             auditTrailService.failure("meaning-save", e).with("meaningId", udm.id).emit();
             throw e;
         }
         // This line is reached only when the try block completed, so any exception skips the
         // cache invalidation.
         meaningsService.invalidateCache();
     }

     @AuditInline
     @RequestMapping("/api/meanings/udm/create")
     public void createUDM(HttpServletRequest req, HttpServletResponse resp, @RequestParam String userDefinedMeaning) throws IOException, UnauthorizedException {
         UserDefinedMeaning udm = JSON.parse(userDefinedMeaning, UserDefinedMeaning.class);
         try (RWTransaction rwt = transactionService.beginWriteForUI(req)) {
             authService.getMandatoryUser(req);
             DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
             if (!authCtx.getPermissions().mayManageUDM()) {
                 throw new SecurityException("You may not manage user-defined meanings");
             }
             // The flow matches saveUDM except for calling create. Failures are audited under
             // meaning-create.
             meaningsService.create(udm);
             rwt.commitV("Created user-defined meaning: " + udm.id);
             auditTrailService.generic("meaning-create").with("meaningId", udm.id).emit();
         } catch (Exception e) {
             auditTrailService.failure("meaning-create", e).with("meaningId", udm.id).emit();
             throw e;
         }
         meaningsService.invalidateCache();
     }
     
     @AuditedCall({"msgType", "meaning-delete", "meaningId", "${id}"})
     @RequestMapping("/api/meanings/udm/delete")
     public void deleteUDM(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
         try (RWTransaction rwt = transactionService.beginWriteForUI(req)) {
             // Deletion relies on the @AuditedCall annotation for auditing and does not emit
             // inline success or failure events as save and create do.
             if (!((DSSAuthCtx) authService.getMandatoryUser(req)).getPermissions().mayManageUDM()) {
                 throw new SecurityException("You may not manage user-defined meanings");
             }
             meaningsService.delete(id);
             rwt.commitV("Deleted user-defined meaning: " + id);
             // The catalog is flushed after the commit but while the write transaction is still
             // open. The meanings cache is invalidated only after the transaction closes.
             catalogService.flush();
         }
         meaningsService.invalidateCache();
     }

     @AuditedCall({"msgType", "meaning-prepare-delete", "meaningId", "${id}"})
     @RequestMapping("/api/meanings/udm/prepare-delete")
     public void prepareDeleteUDM(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
         try (Transaction t = transactionService.beginRead()) {
             // Only the permission check sits inside the read transaction. prepareDelete runs
             // after the transaction closes, and its result is returned as JSON.
             if (!((DSSAuthCtx) authService.getMandatoryUser(req)).getPermissions().mayManageUDM()) {
                 throw new SecurityException("You may not manage user-defined meanings");
             }
         }
         writeJSON(resp, meaningsDeletionService.prepareDelete(id));
     }
     
 }

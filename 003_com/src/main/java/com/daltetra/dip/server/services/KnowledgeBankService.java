/*
 * Clears a knowledge bank's data first. Only if no fatal or error message comes back does it reset
 * the metadata schemas on the stored object inside a write transaction. The data clear happens
 * before that transaction opens, so a failure in the second step leaves the data cleared and the
 * schemas unchanged. The write origin decides which kind of write transaction is opened.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.llm.retrieval.KnowledgeBankDataService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AnyLoc;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KnowledgeBankService {

    public enum WriteOrigin {
        UI, API
    }

    @Autowired private TransactionService transactionService;
    @Autowired private KnowledgeBankDataService kbDataService;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    public InfoMessage.InfoMessages clear(HttpServletRequest req, AuthCtx authCtx, RetrievableKnowledge rk, String projectKey, AnyLoc loc, WriteOrigin writeOrigin) throws Exception {
        InfoMessage.InfoMessages messages = kbDataService.clear_NT(authCtx, rk, projectKey);
        // Warnings and lower severities still allow the schema reset; only fatal or error messages
        // skip it.
        if (!hasFatalOrErrorMessages(messages)) {
            // After a successful clear, reset the metadata schemas saved on the retrievable knowledge object
            try (RWTransaction t = beginWriteTransaction(req, writeOrigin)) {
                // The object is reloaded by location inside the transaction rather than taken from
                // rk, so the save starts from the stored state.
                RetrievableKnowledge savedRk = retrievableKnowledgeDAO.getMandatory(loc);
                savedRk.effectiveMetadataColumnsSchema = null;
                savedRk.metadataColumnsSchema = null;
                retrievableKnowledgeDAO.save(savedRk);
                // The commit message records the bank's project key, name and id.
                t.commit("Cleared effective metadata for knowledge bank " + savedRk.projectKey + "." + savedRk.name + " (id: " + savedRk.id + ")");
            }
        }
        return messages;
    }

    private RWTransaction beginWriteTransaction(HttpServletRequest req, WriteOrigin writeOrigin) throws Exception {
        if (writeOrigin == WriteOrigin.API) {
            return transactionService.beginWriteForAPI(req);
        } else {
            return transactionService.beginWriteForUI(req);
        }
    }

    private static boolean hasFatalOrErrorMessages(InfoMessage.InfoMessages infoMessages) {
        // maxSeverity is compared to ERROR exactly, and fatal messages are detected separately
        // through anyFatal.
        return infoMessages.anyFatal() || infoMessages.maxSeverity == InfoMessage.Severity.ERROR;
    }

}

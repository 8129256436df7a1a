/*
 * HTTP endpoints under /api/eda/card-compute let a statistics worksheet compute a card's result,
 * run an interactive query against a sample, or normalise a card through its fixup. Every endpoint
 * opens a read transaction and requires an authenticated user. The two compute endpoints also look
 * up the sample with that user's context before handing it to the compute or query service. They
 * return a FutureResponse that is obtained while the transaction is still open; the transaction
 * closes as the method returns. The two compute calls are audited with their sample id, while
 * fixup is not audited.
 */
package com.daltetra.dip.server.controllers.eda;

import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.eda.compute.sampling.SamplesService;
import com.daltetra.dip.eda.worksheets.CardComputeService;
import com.daltetra.dip.eda.worksheets.InteractiveQueryService;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.queries.InteractiveQuery;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/eda/card-compute")
public class CardComputeController extends DIPInternalControllerBase {
    @Autowired
    UIAuthService authService;
    @Autowired
    CardComputeService cardComputeService;
    @Autowired
    TransactionService transactionService;
    @Autowired
    SamplesService samplesService;
    @Autowired
    InteractiveQueryService interactiveQueryService;

    @AuditedCall(value = {
            "msgType", "statistics-card-compute",
            "sampleId", "${sampleId}"
    })
    @RequestMapping(value = {"/compute-card-result"}, method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public FutureResponse<CardResult> computeResults(HttpServletRequest req, @RequestParam Card card, @RequestParam(defaultValue = "false") boolean cacheOnly, @RequestParam String sampleId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // The sample is found through getSampleIfAccessibleByUser with the caller's context,
            // not fetched directly by id. The same context is then given to the compute service.
            Sample sample = samplesService.getSampleIfAccessibleByUser(authCtx, sampleId);
            return cardComputeService.computeResultsInFuture(authCtx, card, cacheOnly, sample);
        }
    }

    @AuditedCall(value = {
            "msgType", "statistics-interactive-query-run",
            "sampleId", "${sampleId}"
    })
    @RequestMapping(value = {"/run-interactive-query"}, method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public FutureResponse<InteractiveQuery.InteractiveQueryResult> runInteractiveQuery(HttpServletRequest req, @RequestParam InteractiveQuery query, @RequestParam String sampleId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // The lookup here matches computeResults, so both endpoints reach a sample by the same
            // path.
            Sample sample = samplesService.getSampleIfAccessibleByUser(authCtx, sampleId);
            return interactiveQueryService.runInteractiveQueryInFuture(authCtx, sample, query);
        }
    }


    @AuditNotNeeded
    @RequestMapping(value = {"/fix-card"}, method = RequestMethod.POST, produces = "application/json")
    @ResponseBody
    public Card fixCard(HttpServletRequest req, @RequestParam Card card) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The return value is ignored. The call is there only so the request still passes user
            // authentication before the card is fixed.
            authService.getMandatoryUser(req);
            logger.infoV("Fixing card %s", card.id);
            return card.fixup();
        }
    }

    /**
     * One static logger, shared by all requests to this controller.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.eda.card-compute");
}

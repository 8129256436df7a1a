/*
 * Runs inside the kernel process and answers the commands sent to it: ping, health check, start a
 * future, abort, and status queries. Each request must carry the shared secret header, or it is
 * refused with 403 before anything else is read. The path info picks the command, results are
 * written as JSON, and any Throwable becomes a 500 response with an APIError body. After every
 * accepted request, whether it succeeded or failed, the DataService in-memory caches are
 * invalidated.
 */
package com.daltetra.dip.futures;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.containers.exec.ContainerExecConfigTestService;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.tickets.SingleTicketService;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class FutureKernelServlet extends HttpServlet {
    /**
     * Injected fields, filled in from outside this class, for example by the autowiring
     * SpringUtils provides.
     */
    @Autowired private FutureService futureService;
    @Autowired private ScenarioRunContext scenarioRunContext;
    @Autowired private ImpersonationResolverService impersonationResolverService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private SingleTicketService singleTicketService;

    private static final long serialVersionUID = 1L;

    /**
     * Compared exactly against the X-DKU-IPythonSharedSecret header on every request.
     */
    private final String sharedSecret;
    /**
     * A single monitor shared by all requests; /check-health reads its state.
     */
    private final GarbageCollectionMonitor gcMonitor;

    public FutureKernelServlet(String sharedSecret) {
        super();
        this.sharedSecret = sharedSecret;
        this.gcMonitor = new GarbageCollectionMonitor();
    }

    protected void writeJSON(HttpServletResponse resp, Object o) throws IOException {
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().write(JSON.json(o));
    }

    /**
     * stderr and stdout are flushed so output printed before the failure comes ahead of the error
     * response. The code of an ICodedException is copied only when it is non-null.
     */
    protected void sendError(HttpServletResponse resp, Throwable error) throws IOException {
        logger.error("Call failed", error);
        System.err.flush();
        System.out.flush();
        resp.setStatus(500);
        resp.setContentType("application/json");
        APIError reflectedError = new APIError(error, true);
        if (error instanceof ICodedException) {
            ICodedException ie = (ICodedException) error;
            if (ie.getCode() != null) {
                reflectedError.withCode(ie.getCode());
            }
        }
        resp.getWriter().write(JSON.json(reflectedError));
    }

    @Override
    protected final void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String receivedSecretKey = req.getHeader("X-DKU-IPythonSharedSecret");
        // A blank header is refused even if the configured secret is also blank.
        if (StringUtils.isBlank(receivedSecretKey) || !StringUtils.equals(sharedSecret, receivedSecretKey)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String path = req.getPathInfo();
        long startTime = System.currentTimeMillis();
        // Debug timing for /ping is skipped here and in the finally block.
        if (!path.equals("/ping"))
            logger.debug("Received command : " + path);
        try {
            switch(path) {
            case "/ping":
                // The request body is consumed before the reply is written.
                JettyUtils.consumeRequest(req);
                writeJSON(resp, new JSONObject());
                break;
            case "/check-health":
                JettyUtils.consumeRequest(req);
                // A collection is requested before sampling, so checkHealthAtEnd in the handle
                // judges memory left after GC.
                System.gc();
                GarbageCollectionMonitor.MemoryState gcState = gcMonitor.getCurrentState();

                writeJSON(resp, gcState);
                break;
            case "/start":
                String jobId = req.getParameter("jobId");
                String futureThreadClassName = req.getParameter("futureThreadClassName");
                String futureThreadDefinition = req.getParameter("futureThreadDefinition");
                String ticketSecret = req.getParameter("ticketSecret");
                // A missing parameter becomes null, and a blank one is treated the same way in the
                // parsing below.
                String scenarioRunStr = req.getParameterMap().containsKey("scenarioRun") ? req.getParameter("scenarioRun") : null;
                String stepRunStr = req.getParameterMap().containsKey("stepRun") ? req.getParameter("stepRun") : null;

                // The class named in the request decides the type the JSON is parsed into, and the
                // result is cast to FutureThread.
                FutureThread<?> futureThread = (FutureThread<?>) JSON.parse(futureThreadDefinition, Class.forName(futureThreadClassName));
                ScenarioRun scenarioRun = StringUtils.isBlank(scenarioRunStr) ? null : JSON.parse(scenarioRunStr, ScenarioRun.class);
                StepRun stepRun = StringUtils.isBlank(stepRunStr) ? null : JSON.parse(stepRunStr, StepRun.class);

                // The scenario and step runs are attached and Spring dependencies are injected
                // before jobId and the ticket are set.
                futureThread.setScenarioRun(scenarioRun, stepRun, scenarioRunContext);

                SpringUtils.getInstance().autowire(futureThread);

                futureThread.jobId = jobId;

                logger.info("In FEK: Running Future of class " + futureThread.getClass() + " on behalf of " + futureThread.getOwner());

                // Load the impersonation settings before setting the ticket
                try (Transaction t = transactionService.beginRead()) {
                    impersonationResolverService.setImpersonationConfig(generalSettingsDAO.read().impersonation);
                }

                // The ticket is installed for the future's owner; /abort clears it.
                singleTicketService.setTicket(futureThread.getOwner(), ticketSecret);

                // The second argument is passed as 0; the FutureResponse returned is written as
                // the reply.
                FutureResponse<?> response = futureService.safeRunFuture(futureThread, 0);
                writeJSON(resp, response);
                break;
            case "/abort":
                String futureId = req.getParameter("futureId");
                // Nothing is written on success, so the body is empty with the default status.
                futureService.abort(futureId);
                singleTicketService.clearTicket();
                break;
            case "/check-abort":
                futureId = req.getParameter("futureId");
                FutureServiceBase.FutureLiveliness liveliness = futureService.getLiveliness(futureId);
                writeJSON(resp, liveliness);
                break;
            case "/get-status":
                futureId = req.getParameter("futureId");
                // If it throws, the error goes through sendError as a 500 response.
                response = futureService.getProgressOrThrow(futureId);
                writeJSON(resp, response);
                break;
            case "/get-update":
                futureId = req.getParameter("futureId");
                response = futureService.getUpdate(futureId);
                writeJSON(resp, response);
                break;
            case "/container-test-ping":
                String testId = req.getParameter("testId");
                // The test entry for testId is removed, and an empty JSON object is the reply.
                ContainerExecConfigTestService.removeTest(testId);
                writeJSON(resp, new JSONObject());
                break;
            default:
                // An unknown path goes to the catch below and ends as a 500 response.
                throw new Exception("Unknown command " + path);
            }
        }  catch(Throwable e) {
            // Catching Throwable means Errors and ClassNotFoundException from /start are also
            // reported as JSON.
            sendError(resp, e);
        } finally {
            long endTime = System.currentTimeMillis();
            if (!path.equals("/ping"))
                logger.debug("Command " + path + " processed in " + (endTime - startTime)  + "ms");

            ((DataService)(SpringUtils.getBean(DataService.class))).invalidateAllMemoryCache();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.futures");
}

/*
 * Serves HTTP commands for a continuous-activity kernel process. Each request is authenticated,
 * has its path normalised and is dispatched to a handler here or to the base servlet's command
 * service. The backend starts a session with /pintercom/run and can abort it with
 * /pintercom/abort. Child processes call the /tintercom endpoints, and the variables endpoint uses
 * the session created by run. The single currentSession field is shared across requests. It also
 * supplies the transaction and job context that the base class asks for through the two overridden
 * hooks.
 */
package com.daltetra.dip.dataflow.streaming.slave;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.dataflow.AbstractJobKernelServlet;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.recipes.streaming.python.ContinuousPythonRecipeRunner;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.hproxy.model.PingResponse;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * API utilisée par les recettes streaming pour demander le démarrage d'autres noeuds
 * ou l'exécution de requêtes plus statiques
 */
public class CAKServlet extends AbstractJobKernelServlet {
    private static final long serialVersionUID = 1L;

    /**
     * The secret is compared with the X-DKU-IPythonSharedSecret header of every request that does
     * not authenticate with the session's API ticket.
     */
    public CAKServlet(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    private String sharedSecret;

    /**
     * Null until a /pintercom/run request creates it. The API-ticket check, both overridden hooks
     * and the variables endpoint read it, so they depend on run having been received.
     */
    protected CAKernelSession currentSession;

    @Override
    protected RWTransactionRef getCurrentTransactionRef() {
        return currentSession.getTransactionRef();
    }

    @Override
    protected void setJobContext() {
        JobContext.setJob(currentSession.getJobProjectKey(), currentSession.getJobId(), null);
    }

    protected final void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo();
        long t1 = System.currentTimeMillis();

        String receivedSecretKey = req.getHeader("X-DKU-IPythonSharedSecret");
        String receivedApiKey = req.getHeader("X-DKU-APITicket");

        try {
            AuthenticationType authenticationType;
            // The API ticket is tried first, and only once a session exists. Otherwise a non-blank
            // header equal to the shared secret is accepted. Anything else raises
            // NotAuthenticatedException, which the Throwable catch below sends through sendError.
            if (currentSession != null && currentSession.authenticates(receivedApiKey) ) {
                logger.info("Connects using API ticket");
                authenticationType = AuthenticationType.API_TICKET;
            } else if (StringUtils.isNotBlank(receivedSecretKey) && StringUtils.equals(sharedSecret, receivedSecretKey)) {
                logger.info("Connects using Shared secret");
                authenticationType = AuthenticationType.SHARED_SECRET;
            } else {
                throw new NotAuthenticatedException("No or bad authentication", "no-authentication");
            }

            // Strips every trailing slash, so for example /pintercom/ping// matches the
            // /pintercom/ping case.
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }

            if (!path.equals("/ping"))
                logger.debug("Received command : " + path);

            switch (path) {
                case "/pintercom/ping":
                    JettyUtils.consumeRequest(req);
                    PingResponse pr = new PingResponse();
                    pr.ok = true;
                    writeJSON(resp, pr);
                    break;

                case "/pintercom/run":
                    // Only the backend may start a session. The body is read as UTF-8 JSON, and
                    // the session is autowired before run so its injected services are in place.
                    // The reply is whatever run returns: null on success or the serialized
                    // failure.
                    assertCallFromBackend(path, authenticationType);
                    assert currentSession == null;
                    String bodyData = IOUtils.toString(req.getInputStream(), "utf8");
                    RPCModel.RunQuery ssq = JSON.parse(bodyData, RPCModel.RunQuery.class);
                    logger.info("Start Session:\n" + JSON.log(ssq));
                    currentSession = new CAKernelSession(ssq.definition, ssq.ticketSecret, ssq.initiatorAuthContext);
                    SpringUtils.getInstance().autowire(currentSession);
                    SerializedError err = currentSession.run();
                    writeJSON(resp, err);
                    break;
                case "/pintercom/abort":
                    JettyUtils.consumeRequest(req);
                    assertCallFromBackend(path, authenticationType);
                    assert currentSession != null;
                    logger.warn("Received abort signal");
                    currentSession.notifyAbort();
                    break;

                // start-one starts a replica of the function named by the functionId parameter.
                case "/tintercom/cpython/start-one":
                    verifyCallFromChild(path, authenticationType);
                    String functionId = req.getParameter("functionId");
                    writeJSON(resp, ContinuousPythonRecipeRunner.startContainerizedFunctionReplica(functionId));
                    break;

                case "/tintercom/variables/get-resolved-for-project":
                    verifyCallFromChild(path, authenticationType);
                    // The typed parameter falls back to "false" when it is blank or absent, so
                    // Boolean.parseBoolean then yields false.
                    String typed = StringUtils.defaultIfBlank(req.getParameter("typed"), "false");
                    writeJSON(resp, currentSession.getResolvedProjectVariables(req.getParameter("projectKey"), Boolean.parseBoolean(typed)));
                    break;

                default:
                    // Any other path goes to the base servlet's command handling with the same
                    // session and authentication type.
                    baseCommandService(currentSession, path, authenticationType, req, resp);
            }
        } catch (AuthenticationTypeException e) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        }  catch (Throwable e) {
            sendError(resp, e);
        } finally {
            // Timing is logged in finally, so failed commands are timed as well.
            long t2 = System.currentTimeMillis();
            if (!path.equals("/ping"))
                logger.debug("Command " + path +" processed in " + (t2 - t1) + "ms");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.jobs");

}

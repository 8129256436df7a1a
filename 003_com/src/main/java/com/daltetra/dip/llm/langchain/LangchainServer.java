/*
 * Runs LangChain code inside a Python kernel and exchanges JSON requests and replies with it over
 * a secret-protected BasicKernelLink. init must be called before process. It creates the link, an
 * API ticket, a temp folder and the kernel, then sends a StartCommand carrying the project key and
 * code and waits for the reply. process sends one prompt and reads back one completion response.
 * close expires the ticket, kills the kernel and closes the link, checking each for null so it
 * also works after a partial init.
 */
package com.daltetra.dip.llm.langchain;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.io.BasicKernelLink;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class LangchainServer {
    protected final AuthCtx authCtx;
    protected final String projectKey;
    protected final String code;
    protected final String envName;

    public LangchainServer(AuthCtx authCtx, String projectKey, String code, CodeEnvSelection codeEnvSelection) throws IOException {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.code = code;
        // The code environment is chosen once, at construction, using the Python recipe selection
        // rules for this project.
        this.envName = new CodeEnvSelector().selectForPythonRecipe(projectKey, codeEnvSelection);
        // Autowiring fills apiTicketService, which init needs to create the ticket.
        SpringUtils.getInstance().autowire(this);
    }

    @Autowired
    private APITicketService apiTicketService;
    /**
     * These fields stay null until init sets them, which is why close checks each one before using
     * it.
     */
    private BasicKernelLink link = null;
    private LangchainServerKernel kernel;
    private File tmpDir;
    private APITicketService.Ticket ticket;

    public void close() {
        if (ticket != null) {
            apiTicketService.expireTicket(ticket);
        }
        // Failures while killing the kernel or closing the link are logged and swallowed, so
        // cleanup continues to the next step.
        if (kernel != null) {
            try {
                kernel.killWithoutMercy();
            } catch(Throwable e) {
                logger.error("Failed to kill kernel", e);
            }
        }
        if (link != null) {
            try {
                link.close();
            } catch(Throwable e) {
                logger.error("Failed to close link", e);
            }
        }
    }

    /**
     * The method is synchronized so concurrent callers cannot interleave their requests and
     * replies on the one link. Each reply is read before the next request is sent.
     */
    public synchronized LLMClient.SimpleCompletionResponse process(String prompt) throws IOException {
        LangchainServerKernel.ProcessPromptCommand preq = new LangchainServerKernel.ProcessPromptCommand(prompt);
        link.sendRequest(preq);
        LLMClient.SimpleCompletionResponse result = (LLMClient.SimpleCompletionResponse)link.receiveJsonResponse(LLMClient.SimpleCompletionResponse.class);
        // The whole response is logged as JSON at info level.
        logger.info("result: " + JSON.json(result));
        return result;
    }

    public void init() throws Exception {
        // A new secret is generated for each server and used to protect its link.
        String secret = SecretKeyGenerator.generate(16);
        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
        link = new BasicKernelLink(secret, dssPortRange);
        // The ticket is created for the caller's auth context and passed to the kernel. close
        // expires it.
        ticket = apiTicketService.createTicket(authCtx, "langchain", this);
        tmpDir = FlowJobUtils.getTmpFolder("python-langchain", "run");

        kernel = new LangchainServerKernel(link, GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL, ticket, tmpDir, true, projectKey, authCtx, envName);
        kernel.start();
        LangchainServerKernel.StartCommand command = new LangchainServerKernel.StartCommand(projectKey, this.code);
        // The start request must be answered before any prompt is sent. The reply's content is
        // discarded; only its arrival matters.
        link.sendRequest(command);
        link.receiveJsonResponse(JsonObject.class);
    }

    private static Logger logger = Logger.getLogger("dip.runnables.python.regular");

}

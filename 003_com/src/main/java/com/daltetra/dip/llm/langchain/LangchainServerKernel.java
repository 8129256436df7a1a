/*
 * Describes the Python kernel process behind LangchainServer, which starts the module returned by
 * getPythonModule, and defines the two request payloads sent over its link. LangchainServer sends
 * a StartCommand once with the project key and code, then one ProcessPromptCommand per prompt.
 */
package com.daltetra.dip.llm.langchain;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;
import com.daltetra.dip.io.BasicKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;

import java.io.File;
import java.util.HashMap;

public class LangchainServerKernel extends AbstractImpersonableSecretProtectedPythonKernel<BasicKernelLink> {

    public LangchainServerKernel(BasicKernelLink link, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
            APITicketService.Ticket ticket, File tmpDir, boolean impersonate, String projectKey, AuthCtx authCtx,
            String envName) {
        super(link, cgrouppableProcessType, ticket, null, true, new HashMap<>(), tmpDir, true, projectKey, authCtx, envName);
    }

    @Override
    protected String getPythonModule() {
        return "daltetra.langchain.server";
    }

    /**
     * Its public fields form the payload that LangchainServer.init sends before any prompt.
     */
    public static class StartCommand {
        public String projectKey;
        public String code;
        public StartCommand(String projectKey, String code) {
            this.projectKey = projectKey;
            this.code = code;
        }
    }
    /**
     * One of these is sent per call to LangchainServer.process, carrying the already joined prompt
     * text.
     */
    public static class ProcessPromptCommand {
        public String prompt;
        public ProcessPromptCommand(String prompt) {
            this.prompt = prompt;
        }
    }

}

/*
 * Clears a knowledge bank's vector store by starting a local Python kernel that runs a clear
 * server in the knowledge bank's selected code env. It sends that server one ClearCommand and
 * turns the JSON reply into InfoMessages. Failures become error messages instead of exceptions,
 * whether the reply reports them or they are thrown while the kernel starts, talks or closes.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.io.LocalSimplePythonKernel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.log4j.Logger;

/*
 * Vector store handle exposes glue commands that can be run on the vector store
 */
public class VectorStoreHandle {
	
	protected final AuthCtx authCtx;
	protected final String projectKey;
	protected final RetrievableKnowledge rk;
	protected final String envName;
	
	public VectorStoreHandle(AuthCtx authCtx, String projectKey, RetrievableKnowledge rk) throws IOException {
		this.authCtx = authCtx;
		this.projectKey = projectKey;
		this.rk = rk;
		// The code env is resolved once here, from the project and the knowledge bank's code env
		// selection, and reused by every clear call.
		this.envName = new CodeEnvSelector().selectForPythonRecipe(projectKey, rk.getCodeEnvSelection());
	}

	/**
	 * Request serialized over the kernel link; it carries the knowledge bank definition and the
	 * absolute path of its storage folder.
	 */
	public static class ClearCommand {
		public String projectKey;
		public RetrievableKnowledge retrievableKnowledge;
		public String folderPath;
	}
	
	public InfoMessage.InfoMessages clear() throws IOException, InterruptedException, CodedException {
		InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
		try (LocalSimplePythonKernel kernel = new LocalSimplePythonKernel(authCtx, 
				projectKey, 
				GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL, 
				envName, 
				"daltetra.llm.rag.vector_store_clear_server", 
				false, 
				false, 
				null, 
				false, 
				"vector-store-clear")) {
			JavaBlockLink link = kernel.getLink();
			// The link is taken from the kernel before start and then used for one request and one
			// response.
			kernel.start();
			
			ClearCommand command = new ClearCommand();
            command.projectKey = projectKey;
            command.retrievableKnowledge = rk;
            // The folder is located from the knowledge bank's own project key and id, under a
            // "knowledge-banks" directory.
            command.folderPath = DKUApp.getFile("knowledge-banks", rk.projectKey, rk.id).getAbsolutePath();
			link.sendRequest(command);
			JsonObject result = link.receiveJsonResponse(JsonObject.class);
			logger.info("Clearing result: " + result);
			// Only a reply whose type is "ERROR" counts as failure. Any other reply, including one
			// with no type, is reported as success.
			if (result.has("type") && "ERROR".equals(result.get("type").getAsString()))  {
				infoMessages.withError(KnowledgeBankCodes.ERROR_KNOWLEDGE_BANK_CLEAR_FAILED, "Knowledge Bank clear failed: " + JSON.json(result));
			} else {
				infoMessages.withSuccess(KnowledgeBankCodes.INFO_KNOWLEDGE_BANK_CLEAR_OK, "Knowledge Bank cleared successfully");
			}
		} catch(Exception e) {
			infoMessages.withError(KnowledgeBankCodes.ERROR_KNOWLEDGE_BANK_CLEAR_FAILED, "Knowledge Bank clear failed: " + e);
		}
		return infoMessages;
	}

	
    private static Logger logger = Logger.getLogger("dip.runnables.python.regular");

}

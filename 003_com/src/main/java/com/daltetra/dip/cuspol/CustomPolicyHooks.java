package com.daltetra.dip.cuspol;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportStatus;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.util.AnyLoc;

import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class CustomPolicyHooks {
	
	public void onPreDatasetCreation(AuthCtx user, SerializedDataset serializedDataset, DatasetSaveService.DatasetCreationContext context) throws Exception {
		// Can only prevent the operation or do nothing
	}

	public void onPreDatasetRename(AuthCtx user, SerializedDataset serializedDatasetBefore, String newName) throws Exception {
		// Can only prevent the operation or do nothing
	}

	public void onPostDatasetRename(AuthCtx user, SerializedDataset serializedDatasetBefore, String newName) throws Exception {
		// Can only prevent the operation or do nothing
	}
	
	public void onPreMLModelCreation(AuthCtx user, SerializedDataset serializedDataset, AnalysisCoreParams analysis, MLTask mlTask) throws Exception {
		// Can only prevent the operation or do nothing
	}

	public void onPreSharedItemsSave(AuthCtx user, SerializedProject before, SerializedProject after) throws Exception {
		// Can only prevent the operation or do nothing
	}
	
	public void onPreDataExport(AuthCtx user, ExportInput input, ExportParams params, ExportStatus.ExportMethod exportMethod) throws Exception {
		// Can only prevent the operation or do nothing
	}

	public void onPreProjectExport(AuthCtx user, String projectKey, ProjectExportOptions exportOptions) throws Exception {
		// Can only prevent the operation or do nothing
	}
	
	public void onPreConnectionSave(AuthCtx user, DSSConnection before, DSSConnection after) throws Exception {
		// Can only prevent the operation (through throwing or filling in after.customFields) or do nothing
	}
	
	public void onPreObjectDelete(AuthCtx user, TaggableObjectsService.TaggableObject taggableObject) throws Exception {
		// Can only prevent the operation or do nothing
	}

	public void onPostObjectDelete(AuthCtx user, TaggableObjectsService.TaggableObject taggableObject) throws Exception {
		// Can only prevent the operation or do nothing
	}
	
	public void onPreObjectSave(AuthCtx user, TaggableObjectsService.@Nullable TaggableObject before, TaggableObjectsService.TaggableObject after) throws Exception {
		// Can only prevent the operation or set some custom fields values
	}


	public void onPostObjectSave(AuthCtx user, TaggableObjectsService.@Nullable TaggableObject before, TaggableObjectsService.TaggableObject after) throws Exception {
		// Can only prevent the operation or do nothing
	}
	
	public void onPreUserSave(AuthCtx user, UsersDAO.User before, UsersDAO.User after, UsersService.UserSaveContext userSaveContext) throws Exception {
		// Can only prevent the operation or do nothing
	}

	public void onPreSQLConnectionDirectUse(AuthCtx user, String contextProjectKey, String connectionName) throws Exception {
		// Can only prevent the operation or do nothing
	}
	
	public boolean hasProjectPermissions(AuthCtx user, SerializedProject project, Privileges.ProjectLevelPrivilegeType privilegeType) throws Exception {
		// Can only prevent the operation or do nothing
		return true;
	}
	
	
	public boolean wantsToHandleLLMCompletionQueries() {
		return false;  // Please override!
	}

	public boolean wantsToHandleLLMEmbeddingQueries() {
		return false;  // Please override!
	}

	public boolean wantsToHandleLLMImageGenerationQueries() {
		return false;  // Please override!
	}

	public boolean wantsToHandleLLMRerankingQueries() {
		return false;  // Please override!
	}

	public boolean wantsToHandleLLMCompletionResponses() {
		return false;  // Please override!
	}

	public boolean wantsToHandleLLMEmbeddingResponses() {
		return false;  // Please override!
	}

	/**
	 * Function returning whether this PolicyHook wants its {@link CustomPolicyHooks#getHandlerForLLMStreamedCompletionResponse}
	 * function invoked on each completion query. Defaults to false.
	 * @return true to allow event to be sent to this policy hook (but it can still reject it for each query).
	 */
	public boolean supportsHandlingLLMStreamedCompletionResponses() { return false;  // Please override if your PolicyHook supported this feature
	}

	public void onAboutToSendLLMQuery(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, AnyLoc usedDataset, LLMClient.CompletionQuery query) throws Exception {
		// Can only prevent the operation or do nothing
	}

	public void onAboutToSendLLMQuery(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, AnyLoc usedDataset, LLMClient.EmbeddingQuery query) throws Exception {
		// Can only prevent the operation or do nothing
	}
	
	public void onAboutToSendLLMQuery(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, LLMClient.ImageGenerationQuery query) throws Exception {
		// Can only prevent the operation or do nothing
	}
	
	public void onAboutToSendLLMQuery(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, LLMClient.RerankingQuery query) throws Exception {
		// Can only prevent the operation or do nothing
	}

	public void onLLMResponseReceived(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, AnyLoc usedDataset, LLMClient.CompletionQuery query, LLMClient.SimpleCompletionResponseOrError response) throws Exception {
		// Can only prevent the operation or do nothing
	}
	
	public void onLLMResponseReceived(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, AnyLoc usedDataset, LLMClient.EmbeddingQuery query, LLMClient.SimpleEmbeddingResponseOrError response) throws Exception {
		// Can only prevent the operation or do nothing
	}
	
	public List<EnrichedLLMStructuredRef> postListAvailableLLMs(AuthCtx user, String contextProjectKey, List<EnrichedLLMStructuredRef> availableLLMRefs) throws Exception {
		// Can only prevent the operation or do nothing
		return availableLLMRefs;
	}
	

	/**
	 * Function that will be invoked on each streamed completion query if {@link #supportsHandlingLLMStreamedCompletionResponses()} returns true.
	 * By default, returns null; override to define your own event processor.
	 * @return the {@link LLMClient.StreamedCompletionResponseConsumer} handling streamed completion responses.
	 */
	public LLMClient.StreamedCompletionResponseConsumer getHandlerForLLMStreamedCompletionResponse() { return null; }

}

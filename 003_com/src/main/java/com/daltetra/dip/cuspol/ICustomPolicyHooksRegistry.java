/*
 * Declares the contract for a registry of custom policy hooks: hook sets loaded as
 * LoadedJavaPolicyHooks are added and removed through register and unregister, and the other
 * methods are callbacks that receive the acting AuthCtx plus the objects involved in dataset, ML
 * model, export, connection, object, user, SQL and LLM operations. Every callback declares
 * CodedException, so an implementation can report a failure back to its caller.
 * hasProjectPermissions and postListAvailableLLMs return values instead of only observing. The
 * wants and supports flags let an implementation say whether it handles each kind of LLM traffic.
 */
package com.daltetra.dip.cuspol;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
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

public interface ICustomPolicyHooksRegistry {
    
    public void register(LoadedJavaPolicyHooks loadedHooks);
    
    public void unregister(LoadedJavaPolicyHooks loadedHooks);
    
    /**
     * The creation context is passed along with the dataset, so a hook can take into account how
     * the dataset is being created.
     */
    public void onPreDatasetCreation(AuthCtx authCtx, SerializedDataset dataset, DatasetSaveService.DatasetCreationContext context) throws CodedException;
    
    /**
     * The pre-rename variant receives the new name, while the post-rename variant below receives
     * the old name; the dataset argument identifies the object in both.
     */
    public void onPreDatasetRename(AuthCtx authCtx, SerializedDataset dataset, String newName) throws CodedException;

    public void onPostDatasetRename(AuthCtx authCtx, SerializedDataset dataset, String oldName) throws CodedException;

    public void onPreMLModelCreation(AuthCtx authCtx, SerializedDataset dataset, AnalysisCoreParams analysisCoreParams, MLTask task) throws CodedException;

    /**
     * Both the previous and the proposed project are passed, so an implementation can compare the
     * shared items in each.
     */
    public void onPreSharedItemsSave(AuthCtx authCtx, SerializedProject oldSerializedProject, SerializedProject newSerializedProject) throws CodedException;

    public void onPreDataExport(AuthCtx authCtx, ExportInput input, ExportParams params, ExportStatus.ExportMethod method) throws CodedException;

    public void onPreProjectExport(AuthCtx authCtx, String projectKey, ProjectExportOptions poption) throws CodedException;

    /**
     * As with projects, the old and new connection are both supplied so that a change can be
     * judged from its difference.
     */
    public void onPreConnectionSave(AuthCtx authCtx, DSSConnection oldConnection, DSSConnection newConnection) throws CodedException;

    public void onPreObjectDelete(AuthCtx authCtx, TaggableObjectsService.TaggableObject object) throws CodedException;

    public void onPostObjectDelete(AuthCtx authCtx, TaggableObjectsService.TaggableObject object) throws CodedException;

    public void onPreObjectSave(AuthCtx authCtx, TaggableObjectsService.TaggableObject oldObject, TaggableObjectsService.TaggableObject newObject) throws CodedException;

    public void onPostObjectSave(AuthCtx authCtx, TaggableObjectsService.TaggableObject oldObject, TaggableObjectsService.TaggableObject newObject) throws CodedException;

    /**
     * Besides the old and new user, a UsersService.UserSaveContext describes the circumstances of
     * the save.
     */
    public void onPreUserSave(AuthCtx authCtx, UsersDAO.User oldUser, UsersDAO.User newUser, UsersService.UserSaveContext context) throws CodedException;

    public void onPreSQLConnectionDirectUse(AuthCtx authCtx, String connectionName, String sql) throws CodedException;

    /**
     * Returns a verdict rather than void, so the registry answers whether the given project-level
     * privilege is held.
     */
    public boolean hasProjectPermissions(AuthCtx authCtx, SerializedProject project, Privileges.ProjectLevelPrivilegeType privilegeType) throws CodedException;

    /**
     * The LLM query hooks are overloaded by query type: completion and embedding queries carry an
     * AnyLoc, completion also carries its settings, and image generation and reranking have
     * neither.
     */
    public void onAboutToSendLLMQuery(AuthCtx authCtx, EnrichedLLMStructuredRef enrichedRef, String jupyterContext, AnyLoc loc, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings)
            throws CodedException;

    public void onAboutToSendLLMQuery(AuthCtx authCtx, EnrichedLLMStructuredRef enrichedRef, String jupyterContext, AnyLoc loc, LLMClient.EmbeddingQuery query) throws CodedException;

    public void onAboutToSendLLMQuery(AuthCtx authCtx, EnrichedLLMStructuredRef enrichedRef, String jupyterContext, LLMClient.ImageGenerationQuery query) throws CodedException;

    public void onAboutToSendLLMQuery(AuthCtx authCtx, EnrichedLLMStructuredRef enrichedRef, String jupyterContext, LLMClient.RerankingQuery query) throws CodedException;

    /**
     * Response hooks exist only for completion and embedding, and each receives the original query
     * together with a response-or-error value.
     */
    public void onLLMResponseReceived(AuthCtx authCtx, EnrichedLLMStructuredRef enrichedRef, String jupyterContext, AnyLoc loc, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings,
            LLMClient.SimpleCompletionResponseOrError response) throws CodedException;

    public void onLLMResponseReceived(AuthCtx authCtx, EnrichedLLMStructuredRef enrichedRef, String jupyterContext, AnyLoc loc, LLMClient.EmbeddingQuery query, LLMClient.SimpleEmbeddingResponseOrError response)
            throws CodedException;

    /**
     * Takes the list of LLMs and returns a list, so an implementation can filter or reorder the
     * models offered for the project key.
     */
    public List<EnrichedLLMStructuredRef> postListAvailableLLMs(AuthCtx authCtx, String projectKey, List<EnrichedLLMStructuredRef> llms) throws CodedException;

    /**
     * These four flags each cover one direction (query or response) for one LLM kind (completion
     * or embedding).
     */
    public boolean wantsToHandleLLMCompletionQueries();

    public boolean wantsToHandleLLMEmbeddingQueries();

    public boolean wantsToHandleLLMCompletionResponses();

    public boolean wantsToHandleLLMEmbeddingResponses();

    /**
     * Paired with getHandlerForLLMStreamedCompletionResponse, which supplies the consumer for
     * streamed completion output.
     */
    public boolean supportsHandlingLLMStreamedCompletionResponses();

    public LLMClient.StreamedCompletionResponseConsumer getHandlerForLLMStreamedCompletionResponse();
}

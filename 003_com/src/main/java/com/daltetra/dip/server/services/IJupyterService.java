/*
 * Declares the notebook service: lookups by project key and notebook name, and loading and saving
 * content through NotebookSafeForWritingNew. It also covers listing with or without Git details
 * and session or kernel-spec data, creating notebooks from several sources, tying notebooks to
 * recipes, resolving file locations, and Git commit, rename and checkpoint calls. Lookups and
 * listings come in pairs that differ only by an Unsafe or a WithGitInformation suffix. Lookups
 * split into getOrNull forms and getMandatory forms that take a retry flag. File locations are
 * offered both as RelFile and as java.io.File.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseNotebookStarterCodeTemplate;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

public interface IJupyterService {
    
    /**
     * getOrNull and getOrNullUnsafe share one signature, as do getMandatory and
     * getMandatoryUnsafe, and none of the four take an AuthCtx, unlike most list methods.
     */
    JupyterUtils.JupyterNotebookListEntry getOrNullUnsafe(String projectKey, String notebookName) throws IOException;
    
    JupyterUtils.JupyterNotebookListEntry getOrNull(String projectKey, String notebookName) throws IOException;
    
    JupyterUtils.JupyterNotebookListEntry getOrNullWithGitInformation(String projectKey, String notebookName) throws IOException;
    
    /**
     * The retry flag appears only on the two mandatory lookups.
     */
    JupyterUtils.JupyterNotebookListEntry getMandatoryUnsafe(String projectKey, String notebookName, boolean retry) throws IOException;
    
    JupyterUtils.JupyterNotebookListEntry getMandatory(String projectKey, String notebookName, boolean retry) throws IOException;
    
    /**
     * loadNotebook and saveNotebook both use NotebookSafeForWritingNew, so a wrapper read here can
     * be handed back to saveNotebook; resolveLinks is chosen by the caller.
     */
    JupyterUtils.NotebookSafeForWritingNew loadNotebook(AuthCtx authCtx, String projectKey, String notebookName, boolean resolveLinks) throws IOException;
    
    void saveNotebook(AuthCtx authCtx, String projectKey, String notebookName, JupyterUtils.NotebookSafeForWritingNew notebookContent) throws IOException;
    
    Collection<String> gatherTagsForProject(String projectKey) throws IOException;
    
    /**
     * Returns an int rather than a list, so a caller gets a count without the entries.
     */
    int approximateCount(String projectKey) throws IOException;
    
    /**
     * Takes no project key or AuthCtx and declares no checked exception, unlike the project-scoped
     * calls.
     */
    List<JupyterUtils.ActiveSession> listActiveSessions();
    
    List<JupyterUtils.JupyterNotebookListEntry> list(AuthCtx authCtx, String projectKey) throws IOException;
    
    List<JupyterUtils.JupyterNotebookListEntry> listWithGitInformation(AuthCtx authCtx, String projectKey) throws IOException;
    
    List<JupyterUtils.JupyterNotebookListEntry> listSimple(AuthCtx authCtx, String projectKey) throws IOException;
    
    List<JupyterUtils.JupyterNotebookListEntry> listUnsafe(AuthCtx authCtx, String projectKey) throws IOException;
    
    List<JupyterUtils.JupyterNotebookListEntry> listUnsafeWithGitInformation(AuthCtx authCtx, String projectKey) throws IOException;
    
    /**
     * Works from session and kernel-spec lists the caller already holds, so one listActiveSessions
     * result and one listKernelSpecs result can feed it; it takes no AuthCtx.
     */
    List<JupyterUtils.JupyterNotebookListEntry> listActiveNotebooksUnsafe(List<JupyterUtils.ActiveSession> activeSessions,
                                                             List<JupyterService.KernelSpec> kernelSpecs) throws IOException;
    
    /**
     * Returns nothing and takes the entries list, so results can only reach the caller through
     * those entries; the overload below adds withDetails.
     */
    void addActiveSessions(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> notebooks);
    
    void addActiveSessions(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> notebooks, boolean withDetails);
    
    void addKernelSpecInfo(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> notebooks);
    
    List<String> getTags(String projectKey, String notebookName) throws IOException;
    
    TaggableObjectsService.TaggableObjectMetadata getMetadata(String projectKey, String notebookName) throws IOException;
    
    JsonObject getJupyterMetadata(String projectKey, String notebookName) throws IOException;
    
    void setTags(AuthCtx authCtx, String projectKey, String notebookName, List<String> tags) throws IOException, CodedException;
    
    /**
     * Works on the wrapper alone, with no project key, and declares no checked exception.
     */
    void setModifiedBy(JupyterUtils.NotebookSafeForWritingNew notebook, String userId);
    
    void setMetaData(AuthCtx authCtx, String projectKey, String notebookName, TaggableObjectsService.TaggableObjectMetadata metadata)
            throws IOException, CodedException;
    
    /**
     * delete declares DKUSecurityException and CodedException, while deleteOutputs below declares
     * only IOException and reports its outcome as a boolean.
     */
    void delete(String projectKey, String notebookName, AuthCtx authCtx) throws IOException, DKUSecurityException, CodedException;
    
    boolean deleteOutputs(String projectKey, String notebookName, AuthCtx authCtx) throws IOException;
    
    /**
     * Each of the four create methods declares a bare Exception, so callers must catch broadly.
     */
    JupyterUtils.JupyterNotebookListEntry createNotebookForRecipe(AuthCtx authCtx,
                                                     String projectKey,
                                                     AnyLoc location,
                                                     CodeEnvSelection codeEnvSelection,
                                                     ContainerExecSelection containerSelection)
            throws Exception;
    
    /**
     * kernelIdHint here and wishedKernelId in createStandaloneNotebook are the only ways these
     * creators take a kernel choice.
     */
    JupyterUtils.JupyterNotebookListEntry createNotebookForDataset(AuthCtx authCtx,
                                                      String projectKey,
                                                      String itemName,
                                                      EnterpriseNotebookStarterCodeTemplate starterCodeTemplate,
                                                      AnyLoc location,
                                                      String baseNotebookName,
                                                      String kernelIdHint)
            throws Exception;
    
    JupyterUtils.JupyterNotebookListEntry createNotebookForRetrievableKnowledge(AuthCtx authCtx, String projectKey,
                                                                   String objectName,
                                                                   EnterpriseNotebookStarterCodeTemplate starterCodeTemplate,
                                                                   AnyLoc location)
            throws Exception;
    
    JupyterUtils.JupyterNotebookListEntry createStandaloneNotebook(AuthCtx authCtx, String projectKey,
                                                      String itemName,
                                                      EnterpriseNotebookStarterCodeTemplate starterCodeTemplate,
                                                      String wishedKernelId, String codeEnvName)
            throws Exception;
    
    JupyterUtils.JupyterNotebookListEntry installNotebookFromFile(AuthCtx authCtx, String projectKey, String notebookName,
                                                     AnyLoc sourceLoc, JupyterUtils.NotebookSafeForWritingNew wrapper)
            throws IOException;
    
    /**
     * Same as the overload above plus freshInstall, which the five-argument form leaves to the
     * implementation.
     */
    JupyterUtils.JupyterNotebookListEntry installNotebookFromFile(AuthCtx authCtx, String projectKey, String notebookName,
                                                     AnyLoc sourceLoc, JupyterUtils.NotebookSafeForWritingNew wrapper, boolean freshInstall)
            throws IOException;
    
    JupyterUtils.JupyterNotebookListEntry getNotebookForAssociatedRecipe(String projectKey, String associatedRecipeName)
            throws IOException;
    
    /**
     * A notebook tied to a recipe by name has to follow that recipe, so deleting and renaming the
     * recipe each have their own update call here.
     */
    void updateNotebookForRecipeDeletion(AuthCtx authCtx, String projectKey, String associatedRecipeName)
            throws IOException, CodedException;
    
    void associateNotebookWithRecipe(AuthCtx authCtx, String projectKey,
                                     String notebookName, String associatedRecipeName)
            throws IOException, CodedException;
    
    void updateNotebookForRecipeRenaming(AuthCtx authCtx, String projectKey,
                                         String oldRecipeName, String recipeName)
            throws IOException, CodedException;
    
    boolean exists(String projectKey, String notebookName) throws IOException;
    
    /**
     * Each notebook location comes both as a RelFile and as a java.io.File variant below; the
     * with-outputs locations exist only as File.
     */
    RelFile getNotebooksDir(String projectKey);
    
    RelFile getCheckpointsDir(String projectKey, List<String> path);
    
    RelFile getNotebookFile(String projectKey, String notebookName);
    
    RelFile getCheckpointFile(String projectKey, String checkpointId);
    
    File getNotebooksDirAsFile(String projectKey);
    
    File getNotebooksWithOutputsDir(String projectKey);
    
    File getNotebookFileAsFile(String projectKey, String notebookName);
    
    File getNotebookWithOutputsFile(String projectKey, String notebookName);
    
    File getNotebookWithOutputsCheckpointDir(String projectKey, List<String> path);
    
    File getNotebookWithOutputsCheckpointFile(String projectKey, String checkpointId);
    
    /**
     * Returns a boolean and declares no checked exception, so a caller can test first and call
     * ensureNotebookWithOutputsIsUpToDate_NT only when it is false.
     */
    boolean isNotebookWithOutputsUpToDate(String projectKey, String notebookName);
    
    void ensureNotebookWithOutputsIsUpToDate_NT(AuthCtx authCtx, String projectKey, String notebookName) throws IOException;
    
    List<JupyterService.KernelSpec> listKernelSpecs() throws IOException;
    
    JupyterService.KernelSpec getKernelSpecs(String kernelId) throws IOException;
    
    JupyterUtils.JupyterNotebookListEntry gitCommitNotebook(AuthCtx authCtx, String projectKey, String notbookName,
                                               JupyterUtils.NotebookSafeForWritingNew wrapper) throws IOException;
    
    /**
     * Returns void with no checked exception, so a rejected name can only be signalled by an
     * unchecked exception.
     */
    void checkNotebookNameForForbiddenChars(String name);
    
    JupyterUtils.JupyterNotebookListEntry gitRenameNotebook(AuthCtx authCtx, String projectKey, String oldName, String newName)
            throws IOException;
    
    /**
     * The checkpoint Git calls return a String, whereas the notebook Git calls above return a list
     * entry.
     */
    String gitCommitCheckpoint(AuthCtx authCtx, String projectKey, String checkpointId) throws IOException;
    
    String gitRestoreCheckpoint(AuthCtx authCtx, String projectKey, String checkpointId) throws IOException;
    
    String gitRenameCheckpoint(AuthCtx authCtx, String projectKey, String oldCheckpointId, String newCheckpointId) throws IOException;
    
    /**
     * Failure is reported only through DKUSecurityException.
     */
    void checkLicenceForLanguage(AuthCtx authCtx, String language) throws DKUSecurityException;
    
    void removeGitInformation(File notebookFile) throws IOException;
    
    /**
     * Git state is recorded either from a branch name with a boxed Long version, which may be null
     * by type, or from a GitModel.GitReference in the overload below.
     */
    void updateGitInformation(AuthCtx authCtx, JupyterUtils.JupyterNotebookListEntry entry, String branch, Long version)
            throws IOException;
    
    void updateGitInformation(AuthCtx authCtx, JupyterUtils.JupyterNotebookListEntry entry, GitModel.GitReference ref)
            throws IOException;
    
    void unlinkGitInformation(AuthCtx authCtx, JupyterUtils.JupyterNotebookListEntry entry)
            throws IOException;
    
    JupyterUtils.JupyterNotebookListEntry updateNotebookFromFile(AuthCtx authCtx, String projectKey, String notebookName, JupyterUtils.NotebookSafeForWritingNew wrapper,
                                                    @Nullable AnyLoc sourceLoc)
            throws IOException;
    
    /**
     * Declares no checked exception, unlike the other notebook writers.
     */
    void rewriteNotebook(AuthCtx authCtx, String projectKey, String notebookName);
    
    void unloadNotebookSessionsBeforeDeletion(AuthCtx authCtx, String projectKey, String notebookName)
            throws IOException;
    
    JupyterService.NotebookSessionDeletion unloadSession(String sessionId) throws IOException;
    
    JupyterService.JupyterUserAuthorization getJupyterUserAuthorization(String login)
            throws DKUSecurityException, IOException;
    
    /**
     * Returns an Optional pair of name and display name, so callers must handle the empty case.
     */
    Optional<Pair<String, String>> getNameAndDisplayNameOfKernelSpecs(String language, CodeEnvSelection codeEnvSelection);
    
    /**
     * Takes a list of project keys with an authId and returns a list of keys, declaring both I/O
     * and security exceptions.
     */
    List<String> listAuthorizedProjects(String authId, List<String> projectKeys) throws IOException, DKUSecurityException;
}

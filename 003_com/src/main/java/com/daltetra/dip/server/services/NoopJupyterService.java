/*
 * Provides an inert IJupyterService that keeps no state and calls nothing else. Collection queries
 * return a fresh empty ArrayList, counts return 0, boolean checks return false, the kernel-spec
 * name lookup returns Optional.empty, and every other method that returns an object returns null.
 * Every void method returns without doing anything. Because nothing is stored, a write such as
 * setTags or associateNotebookWithRecipe is never visible to a later read, and no call order
 * matters. Unlike the other no-op services it carries no @Service annotation, so component
 * scanning does not register this class by itself.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

public class NoopJupyterService implements IJupyterService {

    /**
     * All lookups return null whatever the key or name, so callers must handle a null entry. The
     * Unsafe and WithGitInformation variants behave the same way.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry getOrNullUnsafe(String projectKey, String notebookName) throws IOException {
        return null;
    }

    @Override
    public JupyterUtils.JupyterNotebookListEntry getOrNull(String projectKey, String notebookName) throws IOException {
        return null;
    }

    @Override
    public JupyterUtils.JupyterNotebookListEntry getOrNullWithGitInformation(String projectKey, String notebookName) throws IOException {
        return null;
    }

    /**
     * The Mandatory lookups also return null instead of throwing, so a caller expecting a non-null
     * entry gets null here. includeGitReferences is ignored.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry getMandatoryUnsafe(String projectKey, String notebookName, boolean includeGitReferences) throws IOException {
        return null;
    }

    @Override
    public JupyterUtils.JupyterNotebookListEntry getMandatory(String projectKey, String notebookName, boolean includeGitInfo) throws IOException {
        return null;
    }

    /**
     * Returns null for both values of unsafe, and authCtx is not read either.
     */
    @Override
    public JupyterUtils.NotebookSafeForWritingNew loadNotebook(AuthCtx authCtx, String projectKey, String notebookName, boolean unsafe) throws IOException {
        return null;
    }

    /**
     * Discards the notebook, so a following loadNotebook still yields null.
     */
    @Override
    public void saveNotebook(AuthCtx authCtx, String projectKey, String notebookName, JupyterUtils.NotebookSafeForWritingNew notebook) throws IOException {

    }

    /**
     * Each call builds a new mutable list, so a caller that adds to it changes no shared state.
     */
    @Override
    public Collection<String> gatherTagsForProject(String projectKey) throws IOException {
        return new ArrayList<>();
    }

    /**
     * Returns 0, matching the empty list that list gives for the same project.
     */
    @Override
    public int approximateCount(String projectKey) throws IOException {
        return 0;
    }

    /**
     * Empty, so any active-notebook listing built from this result has no entries.
     */
    @Override
    public List<JupyterUtils.ActiveSession> listActiveSessions() {
        return new ArrayList<>();
    }

    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> list(AuthCtx authCtx, String projectKey) throws IOException {
        return new ArrayList<>();
    }

    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> listWithGitInformation(AuthCtx authCtx, String projectKey) throws IOException {
        return new ArrayList<>();
    }

    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> listSimple(AuthCtx authCtx, String projectKey) throws IOException {
        return new ArrayList<>();
    }

    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> listUnsafe(AuthCtx authCtx, String projectKey) throws IOException {
        return new ArrayList<>();
    }

    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> listUnsafeWithGitInformation(AuthCtx authCtx, String projectKey) throws IOException {
        return new ArrayList<>();
    }

    /**
     * Ignores both inputs and returns an empty list even when sessions and kernel specs are
     * supplied.
     */
    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> listActiveNotebooksUnsafe(List<JupyterUtils.ActiveSession> activeSessions, List<JupyterService.KernelSpec> kernelSpecs) throws IOException {
        return new ArrayList<>();
    }

    /**
     * The enrichment methods leave notebookList exactly as passed. No entry gains session or
     * kernel-spec data, with or without onlyPersonalSessions.
     */
    @Override
    public void addActiveSessions(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> notebookList) {

    }

    @Override
    public void addActiveSessions(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> notebookList, boolean onlyPersonalSessions) {

    }

    @Override
    public void addKernelSpecInfo(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> notebookList) {

    }

    /**
     * Returns an empty list even right after setTags, because setTags stores nothing.
     */
    @Override
    public List<String> getTags(String projectKey, String name) throws IOException {
        return new ArrayList<>();
    }

    /**
     * Both metadata getters return null rather than an empty object.
     */
    @Override
    public TaggableObjectsService.TaggableObjectMetadata getMetadata(String projectKey, String name) throws IOException {
        return null;
    }

    @Override
    public JsonObject getJupyterMetadata(String projectKey, String name) throws IOException {
        return null;
    }

    @Override
    public void setTags(AuthCtx authCtx, String projectKey, String name, List<String> tags) throws IOException, CodedException {

    }

    /**
     * Leaves the notebook object unchanged; modifiedBy is dropped.
     */
    @Override
    public void setModifiedBy(JupyterUtils.NotebookSafeForWritingNew notebook, String modifiedBy) {

    }

    @Override
    public void setMetaData(AuthCtx authCtx, String projectKey, String name, TaggableObjectsService.TaggableObjectMetadata obj) throws IOException, CodedException {

    }

    /**
     * Returns false for every notebook, and no files are touched.
     */
    @Override
    public boolean deleteOutputs(String projectKey, String notebookName, AuthCtx authCtx) throws IOException {
        return false;
    }

    /**
     * Completes without error for any notebook, existing or not, and raises none of the declared
     * exceptions.
     */
    @Override
    public void delete(String projectKey, String notebookName, AuthCtx authCtx) throws IOException, DKUSecurityException, CodedException {

    }

    /**
     * The creation methods return null instead of an entry, even though they declare Exception.
     * Code that reads the returned entry straight away receives null.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry createNotebookForRecipe(AuthCtx user, String projectKey, AnyLoc recipeLoc, CodeEnvSelection codeEnvSelection, ContainerExecSelection containerExecSelection) throws Exception {
        return null;
    }

    @Override
    public JupyterUtils.JupyterNotebookListEntry createNotebookForDataset(AuthCtx user, String projectKey, String name, EnterpriseNotebookStarterCodeTemplate template, AnyLoc analyzedDataset, String codeEnv, String containerExecSelection) throws Exception {
        return null;
    }

    @Override
    public JupyterUtils.JupyterNotebookListEntry createNotebookForRetrievableKnowledge(AuthCtx user, String projectKey, String name, EnterpriseNotebookStarterCodeTemplate template, AnyLoc analyzedRk) throws Exception {
        return null;
    }

    @Override
    public JupyterUtils.JupyterNotebookListEntry createStandaloneNotebook(AuthCtx user, String projectKey, String name, EnterpriseNotebookStarterCodeTemplate template, String codeEnv, String containerExecSelection) throws Exception {
        return null;
    }

    @Override
    public JupyterUtils.JupyterNotebookListEntry installNotebookFromFile(AuthCtx user, String projectKey, String name, AnyLoc analyzedDataset, JupyterUtils.NotebookSafeForWritingNew notebook) throws IOException {
        return null;
    }

    /**
     * isCopy makes no difference, because both installNotebookFromFile overloads return null.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry installNotebookFromFile(AuthCtx user, String projectKey, String name, AnyLoc analyzedDataset, JupyterUtils.NotebookSafeForWritingNew notebook, boolean isCopy) throws IOException {
        return null;
    }

    /**
     * Always null. The recipe association methods below store nothing, so associating a notebook
     * never changes this answer.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry getNotebookForAssociatedRecipe(String projectKey, String recipeName) throws IOException {
        return null;
    }

    @Override
    public void updateNotebookForRecipeDeletion(AuthCtx authCtx, String projectKey, String recipeName) throws IOException, CodedException {

    }

    @Override
    public void associateNotebookWithRecipe(AuthCtx authCtx, String projectKey, String notebookName, String recipeName) throws IOException, CodedException {

    }

    @Override
    public void updateNotebookForRecipeRenaming(AuthCtx authCtx, String projectKey, String recipeName, String newName) throws IOException, CodedException {

    }

    /**
     * False for every name, in line with getOrNull returning null.
     */
    @Override
    public boolean exists(String projectKey, String notebookName) throws IOException {
        return false;
    }

    /**
     * The RelFile and File path getters all return null, so no notebook or checkpoint location is
     * ever resolved.
     */
    @Override
    public RelFile getNotebooksDir(String projectKey) {
        return null;
    }

    @Override
    public RelFile getCheckpointsDir(String projectKey, List<String> projectFolder) {
        return null;
    }

    @Override
    public RelFile getNotebookFile(String projectKey, String notebookNameSanitized) {
        return null;
    }

    @Override
    public RelFile getCheckpointFile(String projectKey, String fileName) {
        return null;
    }

    @Override
    public File getNotebooksDirAsFile(String projectKey) {
        return null;
    }

    @Override
    public File getNotebooksWithOutputsDir(String projectKey) {
        return null;
    }

    @Override
    public File getNotebookFileAsFile(String projectKey, String notebookName) {
        return null;
    }

    @Override
    public File getNotebookWithOutputsFile(String projectKey, String notebookName) {
        return null;
    }

    @Override
    public File getNotebookWithOutputsCheckpointDir(String projectKey, List<String> projectFolder) {
        return null;
    }

    @Override
    public File getNotebookWithOutputsCheckpointFile(String projectKey, String notebookName) {
        return null;
    }

    /**
     * Stays false even after ensureNotebookWithOutputsIsUpToDate_NT, which does nothing.
     */
    @Override
    public boolean isNotebookWithOutputsUpToDate(String projectKey, String notebookName) {
        return false;
    }

    @Override
    public void ensureNotebookWithOutputsIsUpToDate_NT(AuthCtx authCtx, String projectKey, String notebookName) throws IOException {

    }

    /**
     * No kernels are listed, and getKernelSpecs returns null for any kernel name.
     */
    @Override
    public List<JupyterService.KernelSpec> listKernelSpecs() throws IOException {
        return new ArrayList<>();
    }

    @Override
    public JupyterService.KernelSpec getKernelSpecs(String kernelName) throws IOException {
        return null;
    }

    /**
     * Git commit, rename and checkpoint operations return null. They produce no commit hash or
     * entry and touch no repository.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry gitCommitNotebook(AuthCtx authCtx, String projectKey, String notebookName, JupyterUtils.NotebookSafeForWritingNew notebookSafeForWritingNew) throws IOException {
        return null;
    }

    /**
     * Accepts every name without throwing, whatever characters it contains.
     */
    @Override
    public void checkNotebookNameForForbiddenChars(String notebookName) {

    }

    @Override
    public JupyterUtils.JupyterNotebookListEntry gitRenameNotebook(AuthCtx authCtx, String projectKey, String notebookName, String newNotebookName) throws IOException {
        return null;
    }

    @Override
    public String gitCommitCheckpoint(AuthCtx authCtx, String projectKey, String fileName) throws IOException {
        return null;
    }

    @Override
    public String gitRestoreCheckpoint(AuthCtx authCtx, String projectKey, String fileName) throws IOException {
        return null;
    }

    @Override
    public String gitRenameCheckpoint(AuthCtx authCtx, String projectKey, String oldFileName, String newFileName) throws IOException {
        return null;
    }

    /**
     * Never throws DKUSecurityException, for any user or language.
     */
    @Override
    public void checkLicenceForLanguage(AuthCtx authCtx, String notebookLanguage) throws DKUSecurityException {

    }

    /**
     * The git-information updates are no-ops; the list entry and the notebook file are left as
     * they are.
     */
    @Override
    public void removeGitInformation(File notebookFile) throws IOException {

    }

    @Override
    public void updateGitInformation(AuthCtx authCtx, JupyterUtils.JupyterNotebookListEntry notebookListEntry, String commitHash, Long commitTime) throws IOException {

    }

    @Override
    public void updateGitInformation(AuthCtx authCtx, JupyterUtils.JupyterNotebookListEntry notebookListEntry, GitModel.GitReference gitReference) throws IOException {

    }

    @Override
    public void unlinkGitInformation(AuthCtx authCtx, JupyterUtils.JupyterNotebookListEntry notebookListEntry) throws IOException {

    }

    /**
     * Returns null even when analyzedDataset is given, and the notebook passed in is not written.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry updateNotebookFromFile(AuthCtx user, String projectKey, String name, JupyterUtils.NotebookSafeForWritingNew notebookSafeForWritingNew, @Nullable AnyLoc analyzedDataset) throws IOException {
        return null;
    }

    @Override
    public void rewriteNotebook(AuthCtx authCtx, String projectKey, String notebookName) {

    }

    /**
     * Unloads nothing, so a deletion sequence that calls this and then delete does no work at
     * either step.
     */
    @Override
    public void unloadNotebookSessionsBeforeDeletion(AuthCtx authCtx, String projectKey, String notebookName) throws IOException {

    }

    /**
     * Returns null rather than a NotebookSessionDeletion, whatever the session id.
     */
    @Override
    public JupyterService.NotebookSessionDeletion unloadSession(String sessionId) throws IOException {
        return null;
    }

    /**
     * Null for every login, so callers get no authorization object to inspect.
     */
    @Override
    public JupyterService.JupyterUserAuthorization getJupyterUserAuthorization(String login) throws DKUSecurityException, IOException {
        return null;
    }

    /**
     * Returns Optional.empty rather than null, so isPresent checks work and report no kernel spec.
     */
    @Override
    public Optional<Pair<String, String>> getNameAndDisplayNameOfKernelSpecs(String projectKey, CodeEnvSelection codeEnvSelection) {
        return Optional.empty();
    }

    /**
     * Empty for any input, even when projectKeys is non-empty.
     */
    @Override
    public List<String> listAuthorizedProjects(String login, List<String> projectKeys) throws IOException, DKUSecurityException {
        return new ArrayList<>();
    }
}

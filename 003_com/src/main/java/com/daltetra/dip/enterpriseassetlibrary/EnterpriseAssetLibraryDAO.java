/*
 * Declares the storage contract for the enterprise asset library: collections, plus six kinds of
 * assets held inside a collection identified by a CollectionKey. Each asset section has a
 * map-returning listing, a publish method and a delete addressed by a string key. Several reads
 * take a missingOk flag whose effect is left to implementations, and every asset delete may also
 * fail with a CodedException. Code samples depart from the pattern by taking an AuthCtx and
 * SnippetType and by offering builtin, personal, shared and legacy listings, while starter code
 * templates have both a full listing and a metadata listing.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseCodeSample;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseEmailTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseProject;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterprisePrompt;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterprisePromptTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.server.samples.SnippetType;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface EnterpriseAssetLibraryDAO {

    // ====================== Collections ======================
    void saveCollection(EnterpriseAssetCollection collection) throws IOException;
    /**
     * Returns a single collection; missingOk, like the same flag on the listings below, is passed
     * to the implementation to decide how absence is handled.
     */
    EnterpriseAssetCollection getCollectionOrNull(CollectionKey collectionKey, boolean missingOk) throws IOException;
    /**
     * Unlike the asset deletes, this one declares only IOException.
     */
    void deleteCollection(CollectionKey collectionKey) throws IOException;
    List<EnterpriseAssetCollection> listCustomCollections(boolean missingOk) throws IOException;
    /**
     * Returns bare keys for every collection, whereas listCustomCollections returns full
     * collection objects.
     */
    List <CollectionKey> listAllCollectionKeys(boolean missingOk) throws IOException;
    /**
     * Applies one VersionTag within a collection and, unlike the other collection methods, may
     * also fail with a CodedException.
     */
    void updateCollectionAssetVersionTags(CollectionKey collectionKey, VersionTag versionTag) throws IOException, CodedException;

    // ====================== Projects ======================
    Map<String, EnterpriseProject> listProjects(CollectionKey collectionKey, boolean missingOk) throws IOException;
    void publishProject(CollectionKey collectionKey, EnterpriseProject project) throws IOException;
    void deleteProject(CollectionKey collectionKey, String projectKey) throws IOException, CodedException;
    /**
     * Targets one named file within a project rather than the whole project, so it takes the file
     * name alongside the project key.
     */
    void deleteProjectDefinitionFileVersion(CollectionKey collectionKey, String projectKey, String fileNameToDelete) throws IOException, CodedException;

    // ====================== Prompts ======================
    Map<String, EnterprisePrompt> listPrompts(CollectionKey collectionKey, boolean missingOk) throws IOException;
    void publishPrompt(CollectionKey collectionKey, EnterprisePrompt prompt) throws IOException;
    void deletePrompt(CollectionKey collectionKey, String promptId) throws IOException, CodedException;

    // ====================== Prompt templates ======================
    Map<String, EnterprisePromptTemplate> listPromptTemplates(CollectionKey collectionKey, boolean missingOk) throws IOException;
    void publishPromptTemplate(CollectionKey collectionKey, EnterprisePromptTemplate promptTemplate) throws IOException;
    void deletePromptTemplate(CollectionKey collectionKey, String promptTemplateId) throws IOException, CodedException;

    // ====================== Email templates ======================
    Map<String, EnterpriseEmailTemplate> listEmailTemplates(CollectionKey collectionKey, boolean missingOk) throws IOException;
    void publishEmailTemplate(CollectionKey collectionKey, EnterpriseEmailTemplate emailTemplate) throws IOException;
    void deleteEmailTemplate(CollectionKey collectionKey, String emailTemplateId) throws IOException, CodedException;

    // ====================== Code samples ======================
    List<EnterpriseCodeSample> listBuiltinCodeSamples() throws IOException;
    /**
     * This and the next two listings are scoped by the caller's AuthCtx instead of a
     * CollectionKey.
     */
    List<EnterpriseCodeSample> listMyAssetsCodeSamples(AuthCtx authCtx) throws IOException;
    List<EnterpriseCodeSample> listSharedCodeSamples(AuthCtx authCtx) throws IOException;
    List<EnterpriseCodeSample> listSharedLegacyCodeSamples(AuthCtx authCtx) throws IOException;
    /**
     * Declares no checked exception, so implementations must handle I/O failures themselves.
     */
    boolean isCustomLegacyCodeSample(CollectionKey collectionKey, String codeSampleType, String codeSampleId);
    /**
     * Unlike the other section listings, it takes no missingOk flag.
     */
    Map<String, EnterpriseCodeSample> listCodeSamples(CollectionKey collectionKey) throws IOException;
    /**
     * Code sample writes need both the caller's AuthCtx and the SnippetType, which no other asset
     * kind takes.
     */
    void publishCodeSample(AuthCtx authCtx, CollectionKey collectionKey, EnterpriseCodeSample codeSample, SnippetType snippetType) throws IOException;
    /**
     * Code samples are the only assets with a separate update method beside publish.
     */
    void updateCodeSample(AuthCtx authCtx, CollectionKey collectionKey, EnterpriseCodeSample codeSample, SnippetType snippetType) throws IOException;
    void deleteCodeSample(AuthCtx authCtx, CollectionKey collectionKey, String codeSampleId, SnippetType snippetType) throws IOException, CodedException;

    // ================== Starter code templates ==============
    Map<String, EnterpriseStarterCodeTemplate> listStarterCodeTemplates(CollectionKey collectionKey) throws IOException, CodedException;
    Map<String, EnterpriseStarterCodeTemplate> listStarterCodeTemplatesMetadata(CollectionKey collectionKey) throws IOException, CodedException;
    /**
     * Presence check by id that declares only IOException.
     */
    boolean hasStarterCodeTemplate(CollectionKey collectionKey, String starterCodeTemplateId) throws IOException;
    /**
     * The only publish method that also declares CodedException.
     */
    void publishStarterCodeTemplate(CollectionKey collectionKey, EnterpriseStarterCodeTemplate starterCodeTemplate) throws IOException, CodedException;
    void deleteStarterCodeTemplate(CollectionKey collectionKey, String starterCodeTemplateId) throws IOException, CodedException;
}

/*
 * Persists the enterprise asset library in the transactional file system under
 * "enterprise_asset_library", with one folder per collection and, for MY_ASSETS collections, one
 * subfolder per user. Each asset kind has a JSON index in the collection folder that maps every id
 * to its latest version, plus the type details needed for code samples and starter code templates.
 * Each id has its own folder holding the per-version definitions. Publishing rewrites the index
 * entry and then writes the definition. Deleting removes the index entry, throws when the id is
 * absent, and then deletes the asset's folder. Listing walks the index and logs and skips entries
 * whose definition is missing, while legacy code samples come from the injected SnippetsDAO and
 * are merged with library samples.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import static com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NOT_FOUND;
import static com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryCodes.ERR_METADATA_FILE_INVALID;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAsset;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAgentCodeStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseCodeSample;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseEmailTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseNotebookStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseProject;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterprisePrompt;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterprisePromptTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateRawDetails;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseWebAppStarterCodeTemplate;
import com.daltetra.dip.server.samples.FilesBasedSnippetsDAO;
import com.daltetra.dip.server.samples.SnippetOrigin;
import com.daltetra.dip.server.samples.SnippetType;
import com.daltetra.dip.server.samples.SnippetsDAO;
import com.daltetra.dip.server.samples.SnippetsDAO.Snippet;
import com.daltetra.dip.server.samples.SnippetsDAO.SnippetVariation;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.FileSystemUserIdSanitizer;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedEnterpriseAssetLibraryDAO implements EnterpriseAssetLibraryDAO {
    /**
     * Legacy snippet store. Custom and builtin snippets are listed and deleted through it, and it
     * also parses the folders of library code samples through readSnippet.
     */
    @Autowired
    private SnippetsDAO snippetsDAO;

    /**
     * Value of one code-samples.json entry: the latest version and the snippet type name. The type
     * name is a path segment of the sample's folder, so reads can locate it. getAssetDetailsCast
     * builds it from the raw map read from the file.
     */
    public record AssetDetails(String version, String type) {}

    /**
     * What is stored for one code sample version: meta.json, the optional description and
     * documentation markdown files, and one file per variation with code.
     */
    public record StoredCodeSampleDefinition(EnterpriseCodeSample metadata, @Nullable String description,
                                             @Nullable String documentation, List<StoredCodeSampleVariationFile> variationFiles) {}

    /**
     * One file under a code sample's "variations" folder. The name comes from
     * FilesBasedSnippetsDAO.getVariationFileName and the content is the variation's code.
     */
    public record StoredCodeSampleVariationFile(String fileName, String content) {}

    @Override
    public void saveCollection(EnterpriseAssetCollection collection) throws IOException {
        // Writes collection.json in the folder resolved from collection.key and replaces any
        // previous one. Asset indexes and asset folders beside it are left as they are.
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(getCollectionMetadataFile(collection.key), collection);
    }

    @Override
    public @Nullable EnterpriseAssetCollection getCollectionOrNull(CollectionKey collectionKey, boolean unsafe) throws IOException {
        // A folder without collection.json is not a collection, so the method returns null in that
        // case instead of throwing.
        RelFile f = getCollectionMetadataFile(collectionKey);
        TransactionRef t = TransactionContext.retrieveRead();
        if(!t.isFile(f)) {
            return null;
        }

        // The unsafe flag only chooses between readObjectUnsafe and readObject; the same choice is
        // made in getDefinitions.
        EnterpriseAssetCollection collection = unsafe ?
                t.readObjectUnsafe(f, EnterpriseAssetCollection.class) :
                t.readObject(f, EnterpriseAssetCollection.class);
        // The key is taken from the argument, not from the file, so the returned collection
        // carries the key it was looked up with. initializeFileTransientFields runs only after the
        // key is set.
        collection.key = collectionKey;
        collection.initializeFileTransientFields();
        return collection;
    }

    @Override
    public void deleteCollection(CollectionKey collectionKey) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Removes the whole collection folder, including every index and asset version. For a
        // MY_ASSETS key, only that user's subfolder is removed.
        t.deleteDirectory(getCollectionFolder(collectionKey));
    }

    @Override
    public List<CollectionKey> listAllCollectionKeys(boolean unsafe) throws IOException {
        // Custom collection keys come first, then one MY_ASSETS key per user folder found.
        List<CollectionKey> collectionKeys = new ArrayList<>();

        for (EnterpriseAssetCollection customCollection: listCustomCollections(unsafe)) {
            collectionKeys.add(customCollection.key);
        }

        // Per-user folders sit below enterprise_asset_library/MY_ASSETS and are named with the
        // sanitized user id, as getCollectionFolder builds them.
        RelFile personalCollectionsFolder = new RelFile(new String[]{"enterprise_asset_library", "MY_ASSETS"});
        TransactionRef t = TransactionContext.retrieveRead();
        // When no user has a MY_ASSETS folder yet, only the custom keys are returned.
        if (!t.isDirectory(personalCollectionsFolder)) {
            return collectionKeys;
        }

        for (RelFile personalCollectionFolder : t.listFiles(personalCollectionsFolder)) {
            // Plain files in the MY_ASSETS folder are ignored; only subfolders stand for user
            // collections.
            if(!t.isDirectory(personalCollectionFolder)) continue;
            // The leaf name is already the sanitized form of the user id, so the key is built from
            // the sanitized folder name. getCollectionFolder uses userId unchanged only when
            // isUserIdSanitized is set.
            collectionKeys.add(CollectionKey.newMyAssetsCollectionKeyFromSanitizedFolder(personalCollectionFolder.getLeafName()));
        }
        return collectionKeys;
    }

    @Override
    public List<EnterpriseAssetCollection> listCustomCollections(boolean unsafe) throws IOException {
        List<EnterpriseAssetCollection> collections = new ArrayList<>();

        TransactionRef t = TransactionContext.retrieveRead();
        // No library root yet means there are no custom collections, so an empty list is returned.
        if (!t.isDirectory("enterprise_asset_library")) return collections;

        // Every direct subfolder of the root is examined, and plain files are skipped.
        for (RelFile rf : t.listFiles("enterprise_asset_library")) {
            if(!t.isDirectory(rf)) continue;

            // Custom-built collections folder names are not sanitized and cannot be ambiguous with "myAssets" collections
            CollectionKey collectionKey = new CollectionKey(rf.getLeafName(), null);
            RelFile jsonFile = getCollectionMetadataFile(collectionKey);

            // Only folders holding a "collection.json" file are collections
            if (t.isFile(jsonFile)) {
                // getCollectionOrNull checks for the file again and returns null if it is gone,
                // hence the null guard.
                EnterpriseAssetCollection collection = getCollectionOrNull(collectionKey, unsafe);
                if (collection != null) collections.add(collection);
            }
        }

        return collections;
    }

    /**
     * Sets the version tag of every project, prompt, prompt template, email template and starter
     * code template of the collection, rewriting each stored definition in place.
     */
    @Override
    public void updateCollectionAssetVersionTags(CollectionKey collectionKey, VersionTag versionTag) throws IOException, CodedException {
        // Each asset is read with unsafe set to true and written back to the file named after its
        // own version. Because no version changes, the indexes still point at the rewritten files
        // and are not rewritten here. Code samples are not part of this update.
        RWTransactionRef t = TransactionContext.retrieveWrite();
        for (EnterpriseProject project : listProjects(collectionKey, true).values()) {
            project.setVersionTag(versionTag);
            saveProjectDefinitionToFile(collectionKey, project);
        }
        for (EnterprisePrompt prompt : listPrompts(collectionKey, true).values()) {
            prompt.setVersionTag(versionTag);
            savePromptDefinitionToFile(collectionKey, prompt);
        }
        for (EnterprisePromptTemplate promptTemplate : listPromptTemplates(collectionKey, true).values()) {
            promptTemplate.setVersionTag(versionTag);
            savePromptTemplateDefinitionToFile(collectionKey, promptTemplate);
        }
        for (EnterpriseEmailTemplate emailTemplate : listEmailTemplates(collectionKey, true).values()) {
            emailTemplate.setVersionTag(versionTag);
            // Email templates have no save helper, so the definition file is written directly, at
            // the same path that publishEmailTemplate uses.
            t.writeObject(getEmailTemplateDefinitionFile(collectionKey, emailTemplate.id, emailTemplate.getVersion()), emailTemplate);
        }
        // Starter code templates are loaded in full, content files included, because the writer
        // rewrites the whole version folder. That folder is derived again from the loaded template
        // through toRawDetails.
        for (EnterpriseStarterCodeTemplate starterCodeTemplate : listStarterCodeTemplates(collectionKey).values()) {
            starterCodeTemplate.setVersionTag(versionTag);
            StarterCodeTemplateWriter.forTemplateType(starterCodeTemplate.templateType)
                    .write(getStarterCodeTemplateFolder(collectionKey, starterCodeTemplate.id, toRawDetails(starterCodeTemplate)), starterCodeTemplate);
        }
    }

    @Override
    public Map<String, EnterpriseProject> listProjects(CollectionKey collectionKey, boolean unsafe) throws IOException {
        RelFile projectsFile = getCollectionProjectsMetadataFile(collectionKey);
        // Reads projects/<id>/<version>.json for each entry of projects.json. The map is keyed by
        // the id found inside each definition.
        return getDefinitions(unsafe, collectionKey, projectsFile, EnterpriseProject.class, "projects");
    }

    @Override
    public void publishProject(CollectionKey collectionKey, EnterpriseProject project) throws IOException {
        RelFile projectsFile = getCollectionProjectsMetadataFile(collectionKey);

        // The index entry is replaced before the new definition is written, in the same write
        // transaction. The file of the earlier version stays in the project folder;
        // deleteProjectDefinitionFileVersion removes such files one at a time.
        publishProject(project, projectsFile);
        saveProjectDefinitionToFile(collectionKey, project);
    }

    @Override
    public void deleteProject(CollectionKey collectionKey, String projectId) throws IOException, CodedException {
        RelFile projectsFile = getCollectionProjectsMetadataFile(collectionKey);
        deleteProject(collectionKey, projectId, projectsFile);
    }

    @Override
    public void deleteProjectDefinitionFileVersion(CollectionKey collectionKey, String projectId, String projectVersion) throws IOException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Deletes one version file and leaves projects.json unchanged. If the indexed version is
        // deleted, getDefinitions later logs that entry and skips it.
        t.deleteFile(getProjectDefinitionFile(collectionKey, projectId, projectVersion));
    }

    @Override
    public Map<String, EnterprisePrompt> listPrompts(CollectionKey collectionKey, boolean unsafe) throws IOException {
        RelFile promptsFile = getCollectionPromptsMetadataFile(collectionKey);
        // Same scheme as projects: prompts.json maps each id to a version, and each version is
        // read from prompts/<id>/<version>.json.
        return getDefinitions(unsafe, collectionKey, promptsFile, EnterprisePrompt.class, "prompts");
    }

    @Override
    public void publishPrompt(CollectionKey collectionKey, EnterprisePrompt prompt) throws IOException {
        RelFile promptsFile = getCollectionPromptsMetadataFile(collectionKey);

        // Updates the index entry and then writes prompts/<id>/<version>.json; earlier version
        // files are kept.
        publishPrompt(prompt, promptsFile);
        savePromptDefinitionToFile(collectionKey, prompt);
    }

    @Override
    public void deletePrompt(CollectionKey collectionKey, String promptId) throws IOException, CodedException {
        RelFile promptsFile = getCollectionPromptsMetadataFile(collectionKey);
        deletePrompt(collectionKey, promptId, promptsFile);
    }

    @Override
    public Map<String, EnterprisePromptTemplate> listPromptTemplates(CollectionKey collectionKey, boolean unsafe) throws IOException {
        RelFile promptTemplatesFile = getCollectionPromptTemplatesMetadataFile(collectionKey);
        // Same scheme under the "prompt-templates" folder and prompt-templates.json.
        return getDefinitions(unsafe, collectionKey, promptTemplatesFile, EnterprisePromptTemplate.class, "prompt-templates");
    }

    @Override
    public void publishPromptTemplate(CollectionKey collectionKey, EnterprisePromptTemplate prompt) throws IOException {
        RelFile promptTemplatesFile = getCollectionPromptTemplatesMetadataFile(collectionKey);

        // Updates the index entry, then writes the definition of the new version next to any
        // earlier ones.
        publishPromptTemplate(prompt, promptTemplatesFile);
        savePromptTemplateDefinitionToFile(collectionKey, prompt);
    }

    @Override
    public void deletePromptTemplate(CollectionKey collectionKey, String promptTemplateId) throws IOException, CodedException {
        RelFile promptTemplatesFile = getCollectionPromptTemplatesMetadataFile(collectionKey);
        deletePromptTemplate(collectionKey, promptTemplateId, promptTemplatesFile);
    }

    @Override
    public Map<String, EnterpriseEmailTemplate> listEmailTemplates(CollectionKey collectionKey, boolean unsafe) throws IOException {
        RelFile emailTemplatesFile = getCollectionEmailTemplatesMetadataFile(collectionKey);
        // Same scheme under the "email-templates" folder and email-templates.json.
        return getDefinitions(unsafe, collectionKey, emailTemplatesFile, EnterpriseEmailTemplate.class, "email-templates");
    }

    @Override
    public void publishEmailTemplate(CollectionKey collectionKey, EnterpriseEmailTemplate emailTemplate) throws IOException {
        RelFile emailTemplatesFile = getCollectionEmailTemplatesMetadataFile(collectionKey);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // The publish helpers do the same inline: load the index (empty if missing), overwrite the
        // id's entry with the new version, write the index back, then write the definition.
        Map<String, String> latestVersionsById = getLatestAssetDetailsById(emailTemplatesFile, String.class::cast);
        latestVersionsById.put(emailTemplate.id, emailTemplate.getVersion());
        t.writeObject(emailTemplatesFile, latestVersionsById);
        t.writeObject(getEmailTemplateDefinitionFile(collectionKey, emailTemplate.id, emailTemplate.getVersion()), emailTemplate);
    }

    @Override
    public void deleteEmailTemplate(CollectionKey collectionKey, String emailTemplateId) throws IOException, CodedException {
        RelFile emailTemplatesFile = getCollectionEmailTemplatesMetadataFile(collectionKey);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        Map<String, String> latestVersionsById = getLatestAssetDetailsById(emailTemplatesFile, String.class::cast);

        // Map.remove returns null when the id is not indexed. The exception is thrown before
        // anything is written, so neither the index nor the folders change.
        if(latestVersionsById.remove(emailTemplateId) == null) {
            throw new CodedException(ERR_ENTERPRISE_ASSET_NOT_FOUND, "Email template with id " + emailTemplateId + " not found");
        }
        t.writeObject(emailTemplatesFile, latestVersionsById);
        // Removes the email template's whole folder, including every version file, not just the
        // indexed one.
        t.deleteDirectory(getEmailTemplateFolder(collectionKey, emailTemplateId));
    }

    /**
     * Legacy shared snippets come first, then the samples of the SHARED_CODE_SAMPLES collection.
     */
    @Override
    public List<EnterpriseCodeSample> listSharedCodeSamples(AuthCtx user) throws IOException {
        // listSharedLegacyCodeSamples returns a new ArrayList, so the library samples can be
        // appended to it directly.
        List<EnterpriseCodeSample> codeSamples = listSharedLegacyCodeSamples(user);
        codeSamples.addAll(listCodeSamples(CollectionKey.newSharedCodeSamplesCollectionKey()).values());
        return codeSamples;
    }

    /**
     * The caller has deleted the previous version first, so the sample is written again as on
     * publish. Its creation user and date are kept when set.
     */
    @Override
    public void updateCodeSample(AuthCtx user, CollectionKey collectionKey, EnterpriseCodeSample codeSample, SnippetType codeSampleType) throws IOException {
        // Publishing overwrites the id's index entry and writes the version folder.
        // saveCodeSampleDefinitionToFile keeps a non-blank userCreation and its creationDate, and
        // stamps the caller as editor.
        publishCodeSample(user, collectionKey, codeSample, codeSampleType);
    }

    @Override
    public Map<String, EnterpriseStarterCodeTemplate> listStarterCodeTemplates(CollectionKey collectionKey) throws IOException, CodedException {
        TransactionRef t = TransactionContext.retrieveRead();
        // A LinkedHashMap keeps the templates in the order of starter-code-templates.json.
        Map<String, EnterpriseStarterCodeTemplate> dataMap = new LinkedHashMap<>();
        for (Map.Entry<String, EnterpriseStarterCodeTemplateRawDetails> entry : getStarterCodeTemplatesIndex(collectionKey).entrySet()) {
            RelFile folder = getStarterCodeTemplateFolder(collectionKey, entry.getKey(), entry.getValue());
            // An index entry whose version folder is missing is logged and skipped, so a single
            // stale entry does not fail the listing.
            if (!t.isDirectory(folder)) {
                logger.error("Could not find the Enterprise Asset definition file with the path: " + folder.getFullPath());
                continue;
            }
            // Raw index details are converted to typed details before reading. A null type then
            // raises ERR_ENTERPRISE_ASSET_TYPE_INVALID in readStarterCodeTemplateFromFileSystem.
            dataMap.put(entry.getKey(), readStarterCodeTemplateFromFileSystem(entry.getKey(), entry.getValue().toTypedDetails(), t, folder));
        }
        return dataMap;
    }

    /**
     * Same as listStarterCodeTemplates, but only meta.json of each template is read, not its
     * content files.
     */
    @Override
    public Map<String, EnterpriseStarterCodeTemplate> listStarterCodeTemplatesMetadata(CollectionKey collectionKey) throws IOException, CodedException {
        TransactionRef t = TransactionContext.retrieveRead();
        Map<String, EnterpriseStarterCodeTemplate> dataMap = new LinkedHashMap<>();
        for (Map.Entry<String, EnterpriseStarterCodeTemplateRawDetails> entry : getStarterCodeTemplatesIndex(collectionKey).entrySet()) {
            // Only meta.json is checked and read. Content files are not opened, so the returned
            // templates carry just the metadata fields.
            RelFile metaFile = getStarterCodeTemplateFolder(collectionKey, entry.getKey(), entry.getValue()).append("meta.json");
            if (!t.isFile(metaFile)) {
                logger.error("Could not find the Enterprise Asset definition file with the path: " + metaFile.getFullPath());
                continue;
            }
            EnterpriseStarterCodeTemplateDetails details = entry.getValue().toTypedDetails();
            // The concrete class is chosen from the type, which throws for a null type. The id,
            // version and type are then overwritten from the index.
            dataMap.put(entry.getKey(), readStarterCodeTemplateFile(entry.getKey(), details, t, metaFile, getStarterCodeTemplateClass(entry.getKey(), details)));
        }
        return dataMap;
    }

    @Override
    public boolean hasStarterCodeTemplate(CollectionKey collectionKey, String starterCodeTemplateId) throws IOException {
        // Answers from the index alone; whether the template's folder exists is not checked.
        return getStarterCodeTemplatesIndex(collectionKey).containsKey(starterCodeTemplateId);
    }

    /**
     * The index keeps one version per id. The folder of the indexed version is written afresh, so
     * no content file of an earlier write stays behind.
     */
    @Override
    public void publishStarterCodeTemplate(CollectionKey collectionKey, EnterpriseStarterCodeTemplate starterCodeTemplate) throws IOException, CodedException {
        StarterCodeTemplateWriter writer = StarterCodeTemplateWriter.forTemplateType(starterCodeTemplate.templateType);
        // Validation runs before anything is written, so a rejected template leaves both the index
        // and the folders unchanged.
        writer.validateForWrite(starterCodeTemplate);

        RWTransactionRef t = TransactionContext.retrieveWrite();
        Map<String, EnterpriseStarterCodeTemplateRawDetails> index = getStarterCodeTemplatesIndex(collectionKey);
        EnterpriseStarterCodeTemplateRawDetails details = toRawDetails(starterCodeTemplate);
        // put returns the details previously indexed for this id, or null for a first publish.
        EnterpriseStarterCodeTemplateRawDetails previous = index.put(starterCodeTemplate.id, details);
        t.writeObject(getCollectionStarterCodeTemplatesMetadataFile(collectionKey), index);

        // The previous version folder is removed even when its version equals the new one. For
        // example, replacing version 1 with version 2 deletes …/<id>/1 and writes …/<id>/2, and
        // republishing version 2 deletes …/<id>/2 and writes it again. Unlike projects, older
        // versions are not kept.
        if (previous != null) {
            RelFile previousFolder = getStarterCodeTemplateFolder(collectionKey, starterCodeTemplate.id, previous);
            // Deletion is attempted only when the previous folder exists, which covers an index
            // entry whose folder was never written.
            if (t.exists(previousFolder)) {
                t.deleteDirectory(previousFolder);
            }
        }
        writer.write(getStarterCodeTemplateFolder(collectionKey, starterCodeTemplate.id, details), starterCodeTemplate);
    }

    @Override
    public void deleteStarterCodeTemplate(CollectionKey collectionKey, String starterCodeTemplateId) throws IOException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        Map<String, EnterpriseStarterCodeTemplateRawDetails> index = getStarterCodeTemplatesIndex(collectionKey);

        // remove returns null for an unknown id. The exception then leaves both the index and the
        // folders untouched.
        EnterpriseStarterCodeTemplateRawDetails removed = index.remove(starterCodeTemplateId);
        if (removed == null) {
            throw new CodedException(ERR_ENTERPRISE_ASSET_NOT_FOUND, "Starter code template with id " + starterCodeTemplateId + " not found");
        }
        // The index is rewritten before the version folder is deleted; both changes happen in the
        // same write transaction.
        t.writeObject(getCollectionStarterCodeTemplatesMetadataFile(collectionKey), index);

        RelFile versionFolder = getStarterCodeTemplateFolder(collectionKey, starterCodeTemplateId, removed);
        t.deleteDirectory(versionFolder);
        // The parent is the template's id folder. It is removed only when it exists and is empty,
        // so any other version folders inside it keep it in place.
        if (t.exists(versionFolder.getParent()) && t.listFiles(versionFolder.getParent()).isEmpty()) {
            t.deleteDirectory(versionFolder.getParent());
        }
    }

    @Override
    public boolean isCustomLegacyCodeSample(CollectionKey collectionKey, String codeSampleType, String codeSampleId) {
        // The lookup uses only the type name and the id. The collection key decides afterwards
        // whether the snippet counts as part of that collection.
        Snippet legacySnippet = snippetsDAO.getCustomSnippetOrNull(codeSampleType, codeSampleId);

        if (legacySnippet == null) return false;

        // In a MY_ASSETS collection, a legacy snippet belongs only when it is not shared and was
        // created by the collection's user. StringUtils.equals is null-safe, so a null creator
        // matches only a null userId.
        if (collectionKey.isMyAssetsCollection()) {
            return !isLegacySnippetShared(legacySnippet) && StringUtils.equals(legacySnippet.userCreation, collectionKey.userId);
        }

        // The shared code samples collection claims every shared legacy snippet, whoever created
        // it.
        if (collectionKey.isSharedCodeSamplesCollection()) {
            return isLegacySnippetShared(legacySnippet);
        }

        // Any other collection never holds legacy snippets, so deleteCodeSample goes to the
        // library index for it.
        return false;
    }

    @Override
    public List<EnterpriseCodeSample> listBuiltinCodeSamples() throws IOException {
        // Builtin snippets of every SnippetType are converted with the last argument false; legacy
        // custom snippets are converted with true.
        List<EnterpriseCodeSample> codeSamples = new ArrayList<>();
        for (SnippetType type : SnippetType.values()) {
            for (Snippet snippet : snippetsDAO.listBuiltinSnippetsByType(type)) {
                codeSamples.add(EnterpriseCodeSample.toEnterpriseCodeSample(snippet, type, false));
            }
        }
        return codeSamples;
    }

    @Override
    public List<EnterpriseCodeSample> listMyAssetsCodeSamples(AuthCtx user) throws IOException {
        // Legacy snippets that are unshared and created by the user come first, followed by the
        // library samples of the user's MY_ASSETS collection.
        List<EnterpriseCodeSample> codeSamples = listLegacyCodeSamples(user, (snippet) -> !isLegacySnippetShared(snippet) && isLegacySnippetOwnedByUser(snippet, user));
        // The key is built from the user with newCollectionKey, so getCollectionFolder resolves
        // the user's subfolder from the identity rather than from a sanitized folder name.
        CollectionKey myAssetsCollectionKey = CollectionKey.newCollectionKey("MY_ASSETS", user);
        codeSamples.addAll(listCodeSamples(myAssetsCollectionKey).values().stream().toList());
        return codeSamples;
    }

    @Override
    public List<EnterpriseCodeSample> listSharedLegacyCodeSamples(AuthCtx user) throws IOException {
        // Unlike listMyAssetsCodeSamples, ownership is not checked: every shared custom snippet
        // the SnippetsDAO lists for this user is included.
        return listLegacyCodeSamples(user, FilesBasedEnterpriseAssetLibraryDAO::isLegacySnippetShared);
    }

    @Override
    public Map<String, EnterpriseCodeSample> listCodeSamples(CollectionKey collectionKey) throws IOException {
        // Reads code-samples.json, where each entry holds a version and a type, and then parses
        // each indexed version folder.
        RelFile codeSamplesFile = getCollectionCodeSamplesMetadataFile(collectionKey);
        return getCodeSampleDefinitions(collectionKey, codeSamplesFile);
    }

    @Override
    public void publishCodeSample(AuthCtx user, CollectionKey collectionKey, EnterpriseCodeSample codeSample, SnippetType codeSampleType) throws IOException {
        RelFile codeSamplesFile = getCollectionCodeSamplesMetadataFile(collectionKey);

        // The index entry is written first, then meta.json, the markdown files and the variation
        // files of the version folder.
        publishCodeSample(codeSample, codeSamplesFile, codeSampleType);
        saveCodeSampleDefinitionToFile(collectionKey, codeSample, codeSampleType, user);
    }

    @Override
    public void deleteCodeSample(AuthCtx user, CollectionKey collectionKey, String codeSampleId, SnippetType codeSampleType) throws IOException, CodedException {
        // A legacy snippet that belongs to this collection is deleted through SnippetsDAO. Any
        // other id must be in code-samples.json, or ERR_ENTERPRISE_ASSET_NOT_FOUND is thrown.
        if (isCustomLegacyCodeSample(collectionKey, codeSampleType.getName(), codeSampleId)) {
            snippetsDAO.delete(codeSampleId, codeSampleType.getName());
        } else {
            RelFile codeSamplesFile = getCollectionCodeSamplesMetadataFile(collectionKey);
            deleteCodeSample(collectionKey, codeSampleId, codeSamplesFile, codeSampleType);
        }
    }

    /**
     * For each SnippetType, lists the user's custom snippets through SnippetsDAO and keeps those
     * accepted by the predicate, in type order.
     */
    private List<EnterpriseCodeSample> listLegacyCodeSamples(AuthCtx user, Predicate<Snippet> includeSnippet) throws IOException {
        List<EnterpriseCodeSample> codeSamples = new ArrayList<>();
        for (SnippetType type : SnippetType.values()) {
            for (Snippet snippet : snippetsDAO.listCustomSnippetsByType(type, user)) {
                if (includeSnippet.test(snippet)) {
                    codeSamples.add(EnterpriseCodeSample.toEnterpriseCodeSample(snippet, type, true));
                }
            }
        }
        return codeSamples;
    }

    private static boolean isLegacySnippetOwnedByUser(Snippet snippet, AuthCtx user) {
        // StringUtils.equals is null-safe, so a snippet without a creator matches only a user
        // whose identifier is also null.
        return StringUtils.equals(snippet.userCreation, user.getIdentifier());
    }

    private static boolean isLegacySnippetShared(Snippet snippet) {
        // With the "codeSamplesPermissions" flag off, the snippet's own isShared field decides.
        // With it on, the snippet is shared only when a non-null permission names the group
        // "$$ALL_USERS$$" with isAdmin set.
        if (!FeatureFlags.isEnabled("codeSamplesPermissions")) return snippet.isShared;

        return snippet.getPermissions().stream().anyMatch(permission ->
                permission != null &&
                        "$$ALL_USERS$$".equals(permission.group) &&
                        permission.isAdmin);
    }

    @VisibleForTesting
    void publishProject(EnterpriseProject project, RelFile projectsFile) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        Map<String, String> latestVersionsById = getLatestAssetDetailsById(projectsFile, String.class::cast);

        latestVersionsById.put(project.id, project.version);
        t.writeObject(projectsFile, latestVersionsById);
    }

    @VisibleForTesting
    void publishPrompt(EnterprisePrompt prompt, RelFile promptsFile) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        Map<String, String> latestVersionsById = getLatestAssetDetailsById(promptsFile, String.class::cast);

        latestVersionsById.put(prompt.id, prompt.getVersion());
        t.writeObject(promptsFile, latestVersionsById);
    }

    @VisibleForTesting
    void publishPromptTemplate(EnterprisePromptTemplate promptTemplate, RelFile promptTemplatesFile) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        Map<String, String> latestVersionsById = getLatestAssetDetailsById(promptTemplatesFile, String.class::cast);

        latestVersionsById.put(promptTemplate.id, promptTemplate.getVersion());
        t.writeObject(promptTemplatesFile, latestVersionsById);
    }

    @VisibleForTesting
    void publishCodeSample(EnterpriseCodeSample codeSample, RelFile codeSamplesFile, SnippetType codeSampleType) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Code sample entries are AssetDetails rather than plain version strings, so the raw map
        // values are converted by getAssetDetailsCast.
        Map<String, AssetDetails> assetDetailsMap = getLatestAssetDetailsById(codeSamplesFile, FilesBasedEnterpriseAssetLibraryDAO::getAssetDetailsCast);

        // If the id was indexed with another type, the entry is replaced here; no folder under the
        // former type is deleted by this method.
        assetDetailsMap.put(codeSample.id, new AssetDetails(codeSample.getVersion(), codeSampleType.getName()));
        t.writeObject(codeSamplesFile, assetDetailsMap);
    }

    @VisibleForTesting
    void deleteProject(CollectionKey collectionKey, String projectId, RelFile projectsFile) throws IOException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        Map<String, String> latestVersionsById = getLatestAssetDetailsById(projectsFile, String.class::cast);

        if(latestVersionsById.remove(projectId) == null) {
            throw new CodedException(ERR_ENTERPRISE_ASSET_NOT_FOUND, "Project with id " + projectId + " not found");
        }
        t.writeObject(projectsFile, latestVersionsById);
        t.deleteDirectory(new RelFile(getProjectFolder(collectionKey, projectId)));
    }

    @VisibleForTesting
    void deletePrompt(CollectionKey collectionKey, String promptId, RelFile promptsFile) throws IOException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        Map<String, String> latestVersionsById = getLatestAssetDetailsById(promptsFile, String.class::cast);

        if(latestVersionsById.remove(promptId) == null) {
            throw new CodedException(ERR_ENTERPRISE_ASSET_NOT_FOUND, "Prompt with id " + promptId + " not found");
        }
        t.writeObject(promptsFile, latestVersionsById);
        t.deleteDirectory(new RelFile(getPromptFolder(collectionKey, promptId)));
    }

    @VisibleForTesting
    void deletePromptTemplate(CollectionKey collectionKey, String promptTemplateId, RelFile promptTemplatesFile) throws IOException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        Map<String, String> latestVersionsById = getLatestAssetDetailsById(promptTemplatesFile, String.class::cast);

        if(latestVersionsById.remove(promptTemplateId) == null) {
            throw new CodedException(ERR_ENTERPRISE_ASSET_NOT_FOUND, "Prompt template with id " + promptTemplateId + " not found");
        }
        t.writeObject(promptTemplatesFile, latestVersionsById);
        t.deleteDirectory(new RelFile(getPromptTemplateFolder(collectionKey, promptTemplateId)));
    }

    @VisibleForTesting
    void deleteCodeSample(CollectionKey collectionKey, String codeSampleId, RelFile codeSamplesFile, SnippetType codeSampleType) throws IOException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        Map<String, AssetDetails> assetDetailsMap = getLatestAssetDetailsById(codeSamplesFile, FilesBasedEnterpriseAssetLibraryDAO::getAssetDetailsCast);

        // The removed entry supplies the version of the folder to delete. The type segment of the
        // path comes from the codeSampleType argument, not from the stored type.
        AssetDetails removedVersion = assetDetailsMap.remove(codeSampleId);
        if(removedVersion == null) {
            throw new CodedException(ERR_ENTERPRISE_ASSET_NOT_FOUND, "Code sample with id " + codeSampleId + " not found");
        }
        t.writeObject(codeSamplesFile, assetDetailsMap);

        RelFile snippetVersionFolder = new RelFile(getCodeSampleFolder(collectionKey, codeSampleId, codeSampleType, removedVersion.version));
        t.deleteDirectory(snippetVersionFolder);

        // Delete code sample directory if there is no more versions
        if (t.exists(snippetVersionFolder.getParent()) && t.listFiles(snippetVersionFolder.getParent()).isEmpty()) {
            // The parent is code-samples/<type>/<id>. For example, deleting version 3 when it was
            // the only one leaves that folder empty, so it is removed as well.
            t.deleteDirectory(snippetVersionFolder.getParent());
        }
    }

    @VisibleForTesting
    <T extends EnterpriseAsset> Map<String, T> getDefinitions(boolean unsafe, CollectionKey collectionKey,
        RelFile assetsFile, Class<T> assetType, String assetsFolder) throws IOException {

        TransactionRef t = TransactionContext.retrieveRead();
        Map<String, String> latestVersionsById = getLatestAssetDetailsById(assetsFile, String.class::cast);
        Map<String, T> dataMap = new LinkedHashMap<>();

        for (Map.Entry<String, String> entry : latestVersionsById.entrySet()) {
            RelFile assetDefinitionFile = new RelFile(getCollectionFolder(collectionKey),
                    new String[]{assetsFolder, entry.getKey(), entry.getValue() + ".json"});

            // A missing definition is logged and skipped, so one stale index entry does not stop
            // the rest of the collection from being listed.
            if (!t.exists(assetDefinitionFile)) {
                logger.error("Could not find the Enterprise Asset definition file with the path: " + assetDefinitionFile.getFullPath());
                continue;
            }

            T assetDefinition =
                    unsafe ?
                            t.readObjectUnsafe(assetDefinitionFile, assetType) :
                            t.readObject(assetDefinitionFile, assetType);

            // Definitions that read as null are dropped. The result is keyed by the id stored
            // inside the definition, not by the index key.
            if (assetDefinition != null) {
                dataMap.put(assetDefinition.getId(), assetDefinition);
            }
        }
        return dataMap;
    }

    @VisibleForTesting
    Map<String, EnterpriseCodeSample> getCodeSampleDefinitions(CollectionKey collectionKey, RelFile codeSamplesFile) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        Map<String, AssetDetails> assetDetailsMap = getLatestAssetDetailsById(codeSamplesFile, FilesBasedEnterpriseAssetLibraryDAO::getAssetDetailsCast);
        Map<String, EnterpriseCodeSample> dataMap = new LinkedHashMap<>();

        for (Map.Entry<String, AssetDetails> entry : assetDetailsMap.entrySet()) {
            RelFile codeSampleFolder = new RelFile(getCollectionFolder(collectionKey),
                    new String[]{"code-samples", entry.getValue().type, entry.getKey(), entry.getValue().version});

            // A missing folder, or a plain file where the folder should be, is logged and the
            // entry is skipped.
            if (!t.exists(codeSampleFolder) || !t.isDirectory(codeSampleFolder)) {
                logger.error("Could not find the Enterprise Asset definition file with the path: " + codeSampleFolder.getFullPath());
                continue;
            }

            // The type stored in the index is used to parse the folder and to label the sample.
            SnippetType codeSampleType = SnippetType.getSnippetTypeByName(entry.getValue().type);
            EnterpriseCodeSample codeSample = EnterpriseCodeSample.toEnterpriseCodeSample(snippetsDAO.readSnippet(
                    codeSampleFolder, codeSampleType, SnippetOrigin.CUSTOM), codeSampleType, false);
            // meta.json is written with id set to null by buildStoredCodeSampleDefinition, so the
            // id is restored here from the index key.
            codeSample.id = entry.getKey();
            dataMap.put(codeSample.getId(), codeSample);
        }
        return dataMap;
    }

    /**
     * Shared by every index. The result is always a new, mutable LinkedHashMap, even when the file
     * is missing or reads as null, so callers can put or remove entries and write it back. Keys
     * keep the file's order, and each value goes through valueMapper.
     */
    private <T> Map<String, T> getLatestAssetDetailsById(RelFile assetsFile, Function<Object, T> valueMapper) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        if(!t.isFile(assetsFile)) return new LinkedHashMap<>();

        // The index is always read with readObjectUnsafe into a raw map, whatever unsafe flag the
        // caller passes; the values are raw JSON values until they are mapped.
        Map<String, Object> data = t.readObjectUnsafe(assetsFile, LinkedHashMap.class);
        if (data == null) return new LinkedHashMap<>();

        Map<String, T> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            result.put(entry.getKey(), valueMapper.apply(entry.getValue()));
        }
        return result;
    }

    @VisibleForTesting
    void saveProjectDefinitionToFile(CollectionKey collectionKey, EnterpriseProject project) throws IOException {
        // Writes projects/<id>/<version>.json, the same path that getDefinitions and
        // deleteProjectDefinitionFileVersion resolve.
        RelFile projectDefinitionFile = getProjectDefinitionFile(collectionKey, project);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(projectDefinitionFile, project);
    }

    @VisibleForTesting
    void savePromptDefinitionToFile(CollectionKey collectionKey, EnterprisePrompt prompt) throws IOException {
        // prompts/<id>/<version>.json, matching what getDefinitions reads for the "prompts"
        // folder.
        RelFile projectDefinitionFile = new RelFile(getPromptFolder(collectionKey, prompt.id),
                new String[]{prompt.getVersion() + ".json"});
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(projectDefinitionFile, prompt);
    }

    @VisibleForTesting
    void savePromptTemplateDefinitionToFile(CollectionKey collectionKey, EnterprisePromptTemplate promptTemplate) throws IOException {
        // prompt-templates/<id>/<version>.json, matching what getDefinitions reads.
        RelFile promptDefinitionFile = new RelFile(getPromptTemplateFolder(collectionKey, promptTemplate.id),
                new String[]{promptTemplate.getVersion() + ".json"});
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(promptDefinitionFile, promptTemplate);
    }

    @VisibleForTesting
    void saveCodeSampleDefinitionToFile(CollectionKey collectionKey, EnterpriseCodeSample codeSample, SnippetType type, AuthCtx user) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();

        // By default the caller is both creator and editor, and both dates are the current time.
        String userCreation = user.getIdentifier();
        String userEdition = user.getIdentifier();
        long creationDate = new Date().getTime();
        long editionDate = new Date().getTime();

        // A blank userCreation marks a sample that has never been stored. When a creator is set,
        // both it and its creationDate are kept; userEdition and editionDate always come from this
        // call.
        if (!StringUtils.isBlank(codeSample.userCreation)) {
            // If an existing code sample was updated, preserve its userCreation and creationDate details
            userCreation = codeSample.userCreation;
            creationDate = codeSample.creationDate;
        }

        // The stored form copies the user and date fields from the sample, and they are replaced
        // on its metadata right afterwards.
        StoredCodeSampleDefinition stored = buildStoredCodeSampleDefinition(codeSample, type);
        EnterpriseCodeSample lightCodeSample = stored.metadata();
        lightCodeSample.userCreation = userCreation;
        lightCodeSample.userEdition = userEdition;
        lightCodeSample.creationDate = creationDate;
        lightCodeSample.editionDate = editionDate;

        // The same folder layout that getCodeSampleFolder builds and getCodeSampleDefinitions
        // reads.
        RelFile snippetFolder = new RelFile(getCollectionFolder(collectionKey),
                new String[]{"code-samples", type.getName(), codeSample.id, codeSample.getVersion()});
        RelFile metaFile = snippetFolder.append("meta.json");
        // meta.json holds the light metadata without id, description, documentation or variation
        // code.
        tr.writeObject(metaFile, lightCodeSample);

        // Save description
        if (stored.description() != null) {
            // With no description, no description.md is written; nothing here deletes a file
            // already in the folder.
            RelFile descriptionFile = snippetFolder.append("description.md");
            tr.writeStringUTF8(descriptionFile, stored.description());
        }

        // Save documentation
        if (stored.documentation() != null) {
            RelFile descriptionFile = snippetFolder.append("documentation.md");
            tr.writeStringUTF8(descriptionFile, stored.documentation());
        }

        // Save variation`s codes
        RelFile variationsFolder = snippetFolder.append("variations");
        // Only variations with non-null code produce files; the metadata still lists every
        // variation by id and title.
        for (StoredCodeSampleVariationFile variationFile : stored.variationFiles()) {
            tr.writeStringUTF8(variationsFolder.append(variationFile.fileName()), variationFile.content());
        }
    }

    /**
     * The stored form of a code sample, as saveCodeSampleDefinitionToFile writes it and the
     * exporter archives it. User and date fields are copied from the sample as they are.
     */
    public static StoredCodeSampleDefinition buildStoredCodeSampleDefinition(EnterpriseCodeSample codeSample, SnippetType type) {
        // Save light definition
        EnterpriseCodeSample lightCodeSample = new EnterpriseCodeSample();
        // A fresh object is filled so that description, documentation, id and variation code stay
        // out of meta.json. They are stored as separate files, or as the folder name in the case
        // of the id.
        lightCodeSample.title = codeSample.title;
        lightCodeSample.category = codeSample.category;
        lightCodeSample.tags = codeSample.tags;
        lightCodeSample.userCreation = codeSample.userCreation;
        lightCodeSample.userEdition = codeSample.userEdition;
        lightCodeSample.creationDate = codeSample.creationDate;
        lightCodeSample.editionDate = codeSample.editionDate;
        lightCodeSample.isShared = codeSample.isShared;
        lightCodeSample.variations = new ArrayList<>();

        // Variations in the metadata keep only their id and title, in the sample's order.
        for (SnippetVariation v : codeSample.variations) {
            SnippetsDAO.SnippetVariation lightVariation = new SnippetsDAO.SnippetVariation();
            lightVariation.id = v.id;
            lightVariation.title = v.title;
            lightCodeSample.variations.add(lightVariation);
        }

        lightCodeSample.libraries = codeSample.libraries;
        // These three fields are set to null explicitly; the stored definition carries description
        // and documentation separately.
        lightCodeSample.description = null;
        lightCodeSample.documentation = null;
        lightCodeSample.id = null;
        // Permissions are passed through FilesBasedSnippetsDAO.deduplicatePermissions before being
        // stored.
        lightCodeSample.setPermissions(FilesBasedSnippetsDAO.deduplicatePermissions(codeSample.getPermissions()));
        // The type name is stored in meta.json in addition to being a segment of the folder path.
        lightCodeSample.snippetType = type.getName();

        List<StoredCodeSampleVariationFile> variationFiles = new ArrayList<>();
        // Files follow the variation order. A variation without code is listed in the metadata but
        // gets no file.
        for (SnippetsDAO.SnippetVariation v : codeSample.variations) {
            if (v.code != null) {
                variationFiles.add(new StoredCodeSampleVariationFile(FilesBasedSnippetsDAO.getVariationFileName(v, type), v.code));
            }
        }
        return new StoredCodeSampleDefinition(lightCodeSample, codeSample.description, codeSample.documentation, variationFiles);
    }

    /**
     * Reads meta.json of a starter code template. Id, version and type come from the index
     * details, not from the file.
     */
    public static <T extends EnterpriseStarterCodeTemplate> T readStarterCodeTemplateFile(
            String starterCodeTemplateId,
            EnterpriseStarterCodeTemplateDetails starterCodeTemplateDetails,
            ReadOnlyFS fileSystem,
            RelFile starterCodeTemplateMetaFile,
            Class<T> templateClass) throws IOException, CodedException {
        // A missing meta.json and an unparsable one both raise ERR_METADATA_FILE_INVALID, with the
        // file path in the message.
        if (!fileSystem.isFile(starterCodeTemplateMetaFile)) {
            throw new CodedException(ERR_METADATA_FILE_INVALID,
                    "Missing starter code template metadata file " + starterCodeTemplateMetaFile.getFullPath());
        }
        T template = fileSystem.readObjectUnsafe(starterCodeTemplateMetaFile, templateClass);
        if (template == null) {
            throw new CodedException(ERR_METADATA_FILE_INVALID,
                    "Failed to parse starter code template metadata file " + starterCodeTemplateMetaFile.getFullPath());
        }
        // Values from the index override whatever meta.json holds, so the id, version and type
        // always match the index entry used to find the folder.
        template.id = starterCodeTemplateId;
        template.version = starterCodeTemplateDetails.version();
        template.templateType = starterCodeTemplateDetails.type();
        return template;
    }

    /**
     * Reads a whole starter code template (meta.json and content files) from its folder, with the
     * reader of its type.
     */
    public static EnterpriseStarterCodeTemplate readStarterCodeTemplateFromFileSystem(
            String starterCodeTemplateId,
            EnterpriseStarterCodeTemplateDetails starterCodeTemplateDetails,
            ReadOnlyFS fileSystem,
            RelFile starterCodeTemplateFolder) throws IOException, CodedException {
        // Called only for its check: a null type raises ERR_ENTERPRISE_ASSET_TYPE_INVALID here
        // instead of a NullPointerException from the switch on a null enum below. The returned
        // class is not used.
        getStarterCodeTemplateClass(starterCodeTemplateId, starterCodeTemplateDetails);
        // One reader per template type, covering all three cases of the switch.
        StarterCodeTemplateReader reader = switch (starterCodeTemplateDetails.type()) {
            case NOTEBOOK -> new NotebookStarterCodeTemplateReader();
            case WEB_APP -> new WebAppStarterCodeTemplateReader();
            case CODE_AGENT -> new AgentCodeStarterCodeTemplateReader();
        };
        // The reader receives both the folder and its meta.json, which sits directly inside the
        // folder.
        return reader.read(starterCodeTemplateId, starterCodeTemplateDetails, fileSystem,
                starterCodeTemplateFolder, starterCodeTemplateFolder.append("meta.json"));
    }

    public static EnterpriseStarterCodeTemplate readStarterCodeTemplateFromDirectory(
            String starterCodeTemplateId,
            EnterpriseStarterCodeTemplateDetails starterCodeTemplateDetails,
            File starterCodeTemplateFolder) throws IOException, CodedException {
        // Wraps a plain directory as a native file system rooted at that directory. RelFile.root()
        // then stands for the template folder itself.
        return readStarterCodeTemplateFromFileSystem(starterCodeTemplateId, starterCodeTemplateDetails,
                NativeFS.from(starterCodeTemplateFolder).build(), RelFile.root());
    }

    private static Class<? extends EnterpriseStarterCodeTemplate> getStarterCodeTemplateClass(
            String starterCodeTemplateId, EnterpriseStarterCodeTemplateDetails details) throws CodedException {
        // The null check comes first because a switch on a null enum value would throw a
        // NullPointerException.
        if (details.type() == null) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
                    "Invalid template type for starter code template with id " + starterCodeTemplateId);
        }
        return switch (details.type()) {
            case NOTEBOOK -> EnterpriseNotebookStarterCodeTemplate.class;
            case WEB_APP -> EnterpriseWebAppStarterCodeTemplate.class;
            case CODE_AGENT -> EnterpriseAgentCodeStarterCodeTemplate.class;
        };
    }

    /**
     * starter-code-templates.json maps each id to its version, type name, subtype and, for
     * notebooks, template kind.
     */
    private Map<String, EnterpriseStarterCodeTemplateRawDetails> getStarterCodeTemplatesIndex(CollectionKey collectionKey) throws IOException {
        // Each raw index value is a map with "version", "type", "subtype" and "templateKind" keys;
        // a missing key becomes null in the details.
        return getLatestAssetDetailsById(getCollectionStarterCodeTemplatesMetadataFile(collectionKey), obj -> {
            Map<String, String> readMap = (Map<String, String>) obj;
            return new EnterpriseStarterCodeTemplateRawDetails(readMap.get("version"), readMap.get("type"), readMap.get("subtype"), readMap.get("templateKind"));
        });
    }

    private static EnterpriseStarterCodeTemplateRawDetails toRawDetails(EnterpriseStarterCodeTemplate starterCodeTemplate) {
        // templateKind is recorded only for notebook templates with a non-null kind, as the enum
        // constant's name; every other template stores null.
        String templateKind = starterCodeTemplate instanceof EnterpriseNotebookStarterCodeTemplate notebookTemplate && notebookTemplate.templateKind != null
                ? notebookTemplate.templateKind.name()
                : null;
        // The version, the type name and the subtype name become the index entry, and the version
        // and subtype are also segments of the folder path.
        return new EnterpriseStarterCodeTemplateRawDetails(starterCodeTemplate.version, starterCodeTemplate.templateType.getName(),
                starterCodeTemplate.getTemplateSubTypeName(), templateKind);
    }

    /**
     * starter-code-templates/<type name>/<subtype>/<id>/<version>, as the importer checks it.
     */
    private static RelFile getStarterCodeTemplateFolder(CollectionKey collectionKey, String starterCodeTemplateId, EnterpriseStarterCodeTemplateRawDetails details) {
        // The type segment goes through toTypedDetails and back to getName. A raw entry with
        // version "2" and subtype "s" for id "t" resolves to
        // <collection>/starter-code-templates/<type name>/s/t/2.
        return new RelFile(getCollectionFolder(collectionKey),
                new String[]{"starter-code-templates", details.toTypedDetails().type().getName(), details.subtype, starterCodeTemplateId, details.version});
    }

    public static RelFile getCollectionFolder(CollectionKey collectionKey) {
        // A custom collection folder is enterprise_asset_library/<collectionId>. A MY_ASSETS
        // folder adds one more segment holding the user id.
        RelFile baseFolder = new RelFile(new String[]{"enterprise_asset_library", collectionKey.collectionId});

        if (!collectionKey.isMyAssetsCollection()) return baseFolder;

        // The assert only runs when assertions are enabled; otherwise a null userId reaches the
        // RelFile or the sanitizer below unchecked.
        assert collectionKey.userId != null;
        // A key built from a folder name already holds the sanitized form, which is used as is so
        // it is not sanitized a second time.
        if (collectionKey.isUserIdSanitized) return new RelFile(baseFolder, new String[]{ collectionKey.userId });

        // A key built from a user identity is sanitized here, giving the same folder name that
        // listAllCollectionKeys reads back.
        return new RelFile(baseFolder, new String[]{ FileSystemUserIdSanitizer.sanitize(collectionKey.userId) });
    }

    public static RelFile getProjectFolder(CollectionKey collectionKey, String projectId) {
        // Parent folder of every version file of a project; deleteProject removes it whole.
        return new RelFile(getCollectionFolder(collectionKey), new String[]{"projects", projectId});
    }

    private static RelFile getProjectDefinitionFile(CollectionKey collectionKey, EnterpriseProject project) {
        return getProjectDefinitionFile(collectionKey, project.id, project.version);
    }

    private static RelFile getProjectDefinitionFile(CollectionKey collectionKey, String projectId, String projectVersion) {
        // Version files are named "<version>.json", so the version string becomes part of the file
        // name.
        return new RelFile(getProjectFolder(collectionKey, projectId), new String[]{projectVersion + ".json" });
    }

    private static RelFile getPromptFolder(CollectionKey collectionKey, String promptId) {
        // Parent folder of every version file of a prompt; deletePrompt removes it whole.
        return new RelFile(getCollectionFolder(collectionKey), new String[]{"prompts", promptId});
    }

    private static RelFile getPromptTemplateFolder(CollectionKey collectionKey, String promptTemplateId) {
        // Parent folder of every version file of a prompt template; deletePromptTemplate removes
        // it whole.
        return new RelFile(getCollectionFolder(collectionKey), new String[]{"prompt-templates", promptTemplateId});
    }

    private static RelFile getCodeSampleFolder(CollectionKey collectionKey, String codeSampleId, SnippetType type, String version) {
        // Same segments as the folders written by saveCodeSampleDefinitionToFile and read by
        // getCodeSampleDefinitions.
        return new RelFile(getCollectionFolder(collectionKey), new String[]{"code-samples", type.getName(), codeSampleId, version});
    }

    private static RelFile getCollectionMetadataFile(CollectionKey collectionKey) {
        // Each collection folder holds collection.json beside one index file per asset kind:
        // projects.json, prompts.json, prompt-templates.json, email-templates.json,
        // starter-code-templates.json and code-samples.json.
        return new RelFile(getCollectionFolder(collectionKey), new String[]{"collection.json"});
    }

    private static RelFile getCollectionProjectsMetadataFile(CollectionKey collectionKey) {
        return new RelFile(getCollectionFolder(collectionKey), new String[]{"projects.json"});
    }

    private static RelFile getCollectionPromptsMetadataFile(CollectionKey collectionKey) {
        return new RelFile(getCollectionFolder(collectionKey), new String[]{"prompts.json"});
    }

    private static RelFile getCollectionPromptTemplatesMetadataFile(CollectionKey collectionKey) {
        return new RelFile(getCollectionFolder(collectionKey), new String[]{"prompt-templates.json"});
    }

    private static RelFile getEmailTemplateFolder(CollectionKey collectionKey, String emailTemplateId) {
        return new RelFile(getCollectionFolder(collectionKey), new String[]{"email-templates", emailTemplateId});
    }

    private static RelFile getEmailTemplateDefinitionFile(CollectionKey collectionKey, String emailTemplateId, String version) {
        // Email template versions follow the same "<version>.json" naming as projects and prompts.
        return new RelFile(getEmailTemplateFolder(collectionKey, emailTemplateId), new String[]{version + ".json"});
    }

    private static RelFile getCollectionEmailTemplatesMetadataFile(CollectionKey collectionKey) {
        return new RelFile(getCollectionFolder(collectionKey), new String[]{"email-templates.json"});
    }

    private static RelFile getCollectionStarterCodeTemplatesMetadataFile(CollectionKey collectionKey) {
        return new RelFile(getCollectionFolder(collectionKey), new String[]{"starter-code-templates.json"});
    }

    private static RelFile getCollectionCodeSamplesMetadataFile(CollectionKey collectionKey) {
        return new RelFile(getCollectionFolder(collectionKey), new String[]{"code-samples.json"});
    }

    private static AssetDetails getAssetDetailsCast(Object obj) {
        // The unchecked cast relies on the raw map read from code-samples.json; a missing
        // "version" or "type" key becomes null in the record.
        Map<String, String> readMap = (Map<String, String>) obj;
        return new AssetDetails(readMap.get("version"), readMap.get("type"));
    }

    /**
     * Used to report index entries whose definition file or folder cannot be found.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.enterpriseassetlibrary.dao");
}

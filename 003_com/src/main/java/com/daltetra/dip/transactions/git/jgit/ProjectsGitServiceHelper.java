/*
 * Static helpers that bring a project's stored files back in line with a project snapshot and
 * compare project metadata. restoreCreationOrigin and regenerateAPIKeys read through the
 * transaction from TransactionContext and write only when the content differs, returning whether
 * anything was written. When API key secrets are replaced, the old-to-new secret map is passed to
 * updateWebApp so webapps holding one of the old project secrets get their own key from the
 * snapshot. The remaining helpers compare API key and permission lists regardless of order by
 * sorting copies, and add, remove or detect the DUPLICATED tag on copies of tag lists.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/*package*/ class ProjectsGitServiceHelper {

    /**
     * @return true if the copy changed
     */
    /* package */ static boolean restoreCreationOrigin(String projectKey, SerializedProject.@Nullable ProjectCreationOrigin creationOrigin) throws IOException {
        RelFile projectFile = new RelFile("projects", projectKey, "params.json");
        RWTransactionRef t = TransactionContext.retrieveWrite();
        JsonObject project = t.readObject(projectFile, JsonObject.class);
        // A null origin means the field must be absent; since a missing field reads as null, a
        // project with no creationOrigin and a null target is left unwritten.
        JsonElement expectedOrigin = creationOrigin == null ? null : JSON.toJsonElement(creationOrigin);
        if (Objects.equals(project.get("creationOrigin"), expectedOrigin)) { // no need to write again
            return false;
        }
        if (expectedOrigin == null) {
            project.remove("creationOrigin");
        } else {
            project.add("creationOrigin", expectedOrigin);
        }
        t.writeObject(projectFile, project);
        return true;
    }

    /**
     * @return true if the copy changed
     */
    /* package */ static boolean regenerateAPIKeys(String projectKey, List<ProjectScopePublicAPIKey> apiKeysFromSnapshot,
                                                   Map<String, String> webappApiKeysFromSnapshot, PasswordEncryptionService passwordEncryptionService) throws IOException {
        RelFile apiKeysFile = new RelFile("projects", projectKey, "apikeys.json");
        RelFile webAppDirectory = new RelFile("projects", projectKey, "web_apps");
        TransactionRef tr = TransactionContext.retrieveRead();
        // Without projects/<key>/apikeys.json nothing is read or written and false is returned.
        if (tr.isFile(apiKeysFile)) {
            logger.info("Update api keys");
            ProjectScopePublicAPIKey.KeyList storedApiKeys = tr.readObject(apiKeysFile, ProjectScopePublicAPIKey.KeyList.class);
            assert storedApiKeys != null;

            // This reference is from the actual snapshot of the project
            Map<String, ProjectScopePublicAPIKey> reference = new HashMap<>();
            // Snapshot keys indexed by id; if the snapshot holds the same id twice, the later
            // entry wins.
            for (ProjectScopePublicAPIKey referenceApiKey : apiKeysFromSnapshot) {
                reference.put(referenceApiKey.id, referenceApiKey);
            }

            // Replace secrets with the ones from the snapshot
            Map<String, String> replacementMap = new HashMap<>();
            // Only ids present both on disk and in the snapshot with differing secrets are
            // rewritten; e.g. stored id a with secret X and snapshot id a with secret Y yield
            // {X→Y} and the stored key becomes Y. Stored keys missing from the snapshot are kept,
            // and snapshot-only keys are not added.
            for (ProjectScopePublicAPIKey apiKey : storedApiKeys) {
                String id = apiKey.id;
                ProjectScopePublicAPIKey referenceKey = reference.get(id);
                if (referenceKey != null && !Objects.equals(apiKey.key, referenceKey.key)) {
                    replacementMap.put(apiKey.key, referenceKey.key);
                    apiKey.key = referenceKey.key;
                }
            }

            // The keys file and webapps are written only when at least one secret was replaced.
            if (!replacementMap.isEmpty()) {
                RWTransactionRef tw = TransactionContext.retrieveWrite();
                tw.writeObject(apiKeysFile, storedApiKeys);

                if (tr.isDirectory(webAppDirectory)) {
                    try {
                        List<RelFile> files = tr.listFiles(webAppDirectory);
                        for (RelFile file : files) {
                            updateWebApp(file, replacementMap, webappApiKeysFromSnapshot, passwordEncryptionService);
                        }
                    } catch (Exception e) {
                        logger.info("Failed to list webapps ", e);
                    }
                }

                return true;
            } else {
                logger.info("No change in API keys file required");
                return false;
            }
        } else {
            logger.info("No API keys file");
            return false;
        }
    }

    static void updateWebApp(RelFile file, Map<String, String> replacementMap, Map<String, String> webappApiKeysFromSnapshot, PasswordEncryptionService passwordEncryptionService) {
        // Entries whose full path does not end with "json" are skipped without logging.
        if (!file.getFullPath().endsWith("json")) {
            return;
        }
        logger.info("Update webapp: " + file.getFullPath());
        try {
            RWTransactionRef tw = TransactionContext.retrieveWrite();
            WebApp app = tw.readObject(file, WebApp.class);
            try {
                // The webapp id is the file name minus its extension, e.g. abc.json gives abc, and
                // is looked up in the snapshot's webapp keys.
                String appId = FilenameUtils.removeExtension(file.getLeafName());
                String replacementWebAppKey = webappApiKeysFromSnapshot.get(appId);
                if (replacementWebAppKey != null) {
                    // A webapp with no stored key is left unchanged even when the snapshot has one
                    // for it.
                    if (app.apiKey != null) {
                        // Consider that if key has been replaced, then the webapp key needs to re-generated
                        for (String replacedKey : replacementMap.keySet()) {
                            // The stored key is decrypted and its secret compared with each
                            // replaced old project secret; on the first match the snapshot's
                            // webapp key, not the new project secret, is encrypted and written,
                            // and the loop stops so the file is written at most once.
                            if (ApiKeyUtils.compareKeySecret(passwordEncryptionService.ensureDecryptedWithConfigKey(app.apiKey), replacedKey)) {
                                app.apiKey = passwordEncryptionService.ensureEncryptedWithConfigKey(replacementWebAppKey);
                                tw.writeObject(file, app);
                                break;
                            }
                        }
                    }
                } else {
                    logger.info("Skipping webapp: '" + appId + "', not found in project snapshot");
                }
            } catch (Exception e) {
                logger.info("Failed to update webapp apiKey in " + file.getFullPath(), e);
            }
        } catch (Exception e) {
            logger.info("Failed to parse webapp in " + file.getFullPath(), e);
        }
    }

    /* package */ static boolean sameApiKeys(List<ProjectScopePublicAPIKey> firstApiKeys, List<ProjectScopePublicAPIKey> secondApiKeys) {
        // Comparison ignores list order by sorting copies by id; the inputs are not modified, and
        // equality then depends on the element type's equals.
        return duplicateAndSortApiKeys(firstApiKeys).equals(duplicateAndSortApiKeys(secondApiKeys));
    }

    /* package */ static boolean samePermissions(List<SerializedProject.PermissionItem> permissions1, List<SerializedProject.PermissionItem> permissions2) {
        return duplicateAndSortPermissions(permissions1).equals(duplicateAndSortPermissions(permissions2));
    }

    /* package */ static boolean hasDuplicatedTag(List<String> tags) {
        return tags.contains(TaggingService.DEFAULT_TAG.DUPLICATED.name);
    }

    /* package */ static List<String> addDuplicatedTag(List<String> tags) {
        // Appends without checking, so a list that already holds the tag ends up with it twice.
        List<String> result = new ArrayList<>(tags);
        result.add(TaggingService.DEFAULT_TAG.DUPLICATED.name);
        return result;
    }

    /* package */ static List<String> removeDuplicatedTag(List<String> tags) {
        List<String> result = new ArrayList<>(tags);
        // List.remove(Object) drops only the first occurrence of the tag.
        result.remove(TaggingService.DEFAULT_TAG.DUPLICATED.name);
        return result;
    }

    private static List<ProjectScopePublicAPIKey> duplicateAndSortApiKeys(List<ProjectScopePublicAPIKey> apiKeys) {
        List<ProjectScopePublicAPIKey> result = new ArrayList<>(apiKeys);
        Collections.sort(result, new Comparator<ProjectScopePublicAPIKey>() {
            @Override
            public int compare(ProjectScopePublicAPIKey o1, ProjectScopePublicAPIKey o2) {
                // Keys with equal ids keep their input order because Collections.sort is stable,
                // so two lists holding the same such keys in different orders still compare
                // unequal.
                return o1.id.compareTo(o2.id);
            }
        });
        return result;
    }

    private static List<SerializedProject.PermissionItem> duplicateAndSortPermissions(List<SerializedProject.PermissionItem> permissions) {
        List<SerializedProject.PermissionItem> result = new ArrayList<>(permissions);
        // Orders by group, then user, then pending e-mail, with a null item or null field sorting
        // before any non-null one; e.g. an item with only a user (null group) sorts before an item
        // with a group.
        Collections.sort(result, (o1, o2) -> {
            // null is before everything
            // group is before user which is before pending user
            int res;
            {
                String group1 = o1 == null ? null : o1.group;
                String group2 = o2 == null ? null : o2.group;
                if (group1 == null) {
                    res = group2 == null ? 0 : -1;
                } else {
                    res = group2 == null ? 1 : group1.compareTo(group2);
                }
            }
            if (res != 0) {
                return res;
            }
            {
                String user1 = o1 == null ? null : o1.user;
                String user2 = o2 == null ? null : o2.user;
                if (user1 == null) {
                    res = user2 == null ? 0 : -1;
                } else {
                    res = user2 == null ? 1 : user1.compareTo(user2);
                }
            }
            if (res != 0) {
                return res;
            }
            {
                String pendingUserEmail1 = o1 == null ? null : o1.pendingUserEmail;
                String pendingUserEmail2 = o2 == null ? null : o2.pendingUserEmail;
                if (pendingUserEmail1 == null) {
                    res = pendingUserEmail2 == null ? 0 : -1;
                } else {
                    res = pendingUserEmail2 == null ? 1 : pendingUserEmail1.compareTo(pendingUserEmail2);
                }
            }
            return res;
        });
        return result;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.projects.git.helper");
}

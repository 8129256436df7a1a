/*
 * Creates, lists, saves, copies, re-owns and deletes code studio objects within a project, and
 * seeds their starter files. Reads and writes go through the DAO. Save, delete and copy fetch the
 * write transaction already open in TransactionContext and fail without one. Their changes to the
 * on-disk resources library under lib/code_studio (create, rename, copy, delete) are either done
 * directly or deferred to post-commit callbacks. createNoSave only builds an object, which
 * save(obj, true) then persists. postCreate_NT and preDelete_NT open their own transactions and
 * run around those steps.
 */
package com.daltetra.dip.codestudio.object;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.codestudio.CodeStudioCodes;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.CodeStudioRegistry;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager;
import com.daltetra.dip.codestudio.runtime.CodeStudioSyncZones;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.CodeStudioObjectsDAO;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TrackingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.shaker.text.StringNormalizer;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.git.DSSTransactionProviderSettings;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.RunLogsUtils;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.codestudio.CodeStudioWebAppMeta;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CodeStudioObjectsService {
    /**
     * Backing store for every lookup, list, save and delete of code studio objects in this
     * service.
     */
    @Autowired
    private CodeStudioObjectsDAO dao;
    @Autowired
    private CodeStudioTemplatesDAO templatesDao;
    @Autowired
    private CodeStudioRuntimeManager runtimeManager;
    @Autowired
    private TaggingService taggingService;
    @Autowired
    private CustomFieldsService customFieldsService;

    @Autowired
    private PubSubService pubSub;
    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TaggableObjectsService taggableObjectsService;
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    @Autowired
    private TrackingService trackingService;

    @Autowired
    private WebAppsService webAppsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private AuthCtxCreationService authCtxCreationService;

    /**
     * These lookup methods and listUnsafe just delegate to the DAO. The getOrNull pair returns
     * null for an absent object, which is how save, delete and createNoSave test whether an object
     * exists.
     */
    public CodeStudioObject getMandatory(String projectKey, String id) throws IOException {
        return dao.getMandatory(projectKey, id);
    }

    public CodeStudioObject getMandatoryUnsafe(String projectKey, String id) throws IOException {
        return dao.getMandatoryUnsafe(projectKey, id);
    }

    public CodeStudioObject getOrNull(String projectKey, String id) throws IOException {
        return dao.getOrNull(projectKey, id);
    }

    public CodeStudioObject getOrNullUnsafe(String projectKey, String id) throws IOException {
        return dao.getOrNullUnsafe(projectKey, id);
    }

    public List<CodeStudioObject> listUnsafe(String projectKey) throws IOException {
        return dao.listUnsafe(projectKey);
    }

    public int approximateCount(String projectKey) throws IOException {
        return dao.approximateCount(projectKey);
    }

    /**
     * Builds one list row per object in the project. Templates are cached by id for the duration
     * of the call, so three objects on templates A, A and B cost only two template loads. A
     * missing template is cached as null, so it is not looked up again either.
     */
    private List<CodeStudioObject.ListItem> listHeads(String projectKey) throws IOException {
        List<CodeStudioObject.ListItem> ret = new ArrayList<>();
        Map<String, CodeStudioTemplate> templates = Maps.newHashMap();
        for (CodeStudioObject codeStudioObject : this.listUnsafe(projectKey)) {
            CodeStudioObject.ListItem listItem = new CodeStudioObject.ListItem(codeStudioObject);
            taggableObjectsService.setEditionInfoFromTags(codeStudioObject, listItem);

            if (!templates.containsKey(codeStudioObject.templateId)) {
                templates.put(codeStudioObject.templateId, templatesDao.getOrNullUnsafe(codeStudioObject.templateId));
            }
            CodeStudioTemplate template = templates.get(codeStudioObject.templateId);
            // A template that no longer exists, or has no registered meta, marks the row as
            // deleted and keeps only its id. The description, rebuild flag and synced zones are
            // then left unset.
            if (template == null || !CodeStudioRegistry.hasMeta(template)) {
                listItem.templateId = codeStudioObject.templateId;
                listItem.templateWasDeleted = true;
            } else {
                listItem.desc = CodeStudioRegistry.getMeta(template).getCodeStudioType(template);
                CodeStudioTemplatesService.CodeStudioTemplateImageBuilt imageBuilt = CodeStudioTemplatesService.getLatest(template);
                // A rebuild is flagged when no image has been built yet, or when the latest image
                // was built for a version tag other than the one running now.
                listItem.templateNeedRebuild = imageBuilt == null || !DKUApp.getDSSVersionTag().equals(imageBuilt.dssVersion);
                listItem.syncedZones = template.params.getSyncedZones();
            }
            ret.add(listItem);
        }
        return ret;
    }

    /**
     * Global admins and project admins see every code studio in the project. Everyone else sees
     * only the rows whose owner matches their associated user. The full list is built first and
     * then filtered.
     */
    public List<CodeStudioObject.ListItem> listHeads(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        if (authCtx.isAdmin() || permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN)) {
            return listHeads(projectKey);
        } else {
            List<CodeStudioObject.ListItem> ret = new ArrayList<>();
            // filter code studios of other users
            for (CodeStudioObject.ListItem head : listHeads(projectKey)) {
                if (StringUtils.equals(authCtx.getAssociatedDSSUser(), head.owner)) {
                    ret.add(head);
                }
            }
            return ret;
        }
    }

    /**
     * Builds an unsaved object, to be persisted through save(obj, true). A null id gets a
     * generated unique one, and an explicit id that already exists is rejected. The template id
     * must resolve. The owner is the caller's identifier, and params start empty so that save's
     * non-null check passes.
     */
    public CodeStudioObject createNoSave(AuthCtx authCtx, String projectKey, String codeStudioId, String name, String codeStudioTemplateId) throws Exception {
        if (codeStudioId == null) {
            codeStudioId = dao.generateUniqueId(projectKey);
        } else {
            if (this.getOrNullUnsafe(projectKey, codeStudioId) != null) {
                throw new IllegalArgumentException(
                        String.format("Code Studio with id %s already exists", codeStudioId));
            }
        }

        // Called only so that it throws on an unknown template id. The returned template is
        // discarded.
        templatesDao.getMandatoryUnsafe(codeStudioTemplateId);

        CodeStudioObject codeStudioObject = new CodeStudioObject();
        codeStudioObject.id = codeStudioId;
        codeStudioObject.projectKey = projectKey;
        codeStudioObject.name = name;
        // projectKey and name must already be set here, because the library name is derived from
        // the name and made unique among that project's objects.
        codeStudioObject.libName = makeUniqueLibName(codeStudioObject);
        codeStudioObject.templateId = codeStudioTemplateId;
        codeStudioObject.params = new CodeStudioObjectParams();
        codeStudioObject.owner = authCtx.getIdentifier();

        return codeStudioObject;
    }

    /**
     * Returns true if the user is an admin, a project admin, or the owner of the code studio
     */
    public boolean hasPartialAccess(AuthCtx authCtx, String projectKey, String codeStudioId)
            throws DKUSecurityException, IOException {
        // The checks are ordered cheapest first. The object is only loaded when the caller is
        // neither a global admin nor a project admin.
        if (authCtx.isAdmin()) {
            return true;
        }

        if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN)) {
            return true;
        }

        // Ownership is compared against the caller's associated user, not its identifier.
        CodeStudioObject codeStudio = dao.getMandatoryUnsafe(projectKey, codeStudioId);
        if (StringUtils.equals(codeStudio.getOwner(), authCtx.getAssociatedDSSUser())) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if the user is an admin or the owner of the code studio
     */
    public boolean hasFullAccess(AuthCtx authCtx, String projectKey, String codeStudioId)
            throws DKUSecurityException, IOException {
        // Unlike hasPartialAccess, project admin privilege does not count here. Only global admins
        // and the owner pass.
        if (authCtx.isAdmin()) {
            return true;
        }

        CodeStudioObject codeStudio = dao.getMandatoryUnsafe(projectKey, codeStudioId);
        if (StringUtils.equals(codeStudio.getOwner(), authCtx.getAssociatedDSSUser())) {
            return true;
        }

        return false;
    }

    /**
     * Asks the template's meta for a creation spec, and the meta writes starter files into a
     * temporary folder. Files for the two versioned zones are then copied through the main
     * transaction service. Files for the two resources zones are copied through dedicated
     * transaction providers opened on lib/code_studio and lib/user-data. Each zone is committed in
     * its own transaction, so earlier zones stay committed if a later one fails.
     */
    public void postCreate_NT(AuthCtx authCtx, CodeStudioObject codeStudioObject, InfoMessage.InfoMessages messages)
            throws Exception {
        CodeStudioTemplate codeStudioTemplate;
        try (Transaction t = transactionService.beginRead()) {
            // The template lookup sits outside the catch below, so a missing template propagates
            // as an exception instead of being turned into a warning.
            codeStudioTemplate = templatesDao.getMandatoryUnsafe(codeStudioObject.templateId);
        }
        CodeStudioMeta meta = CodeStudioRegistry.getMeta(codeStudioTemplate);

        // The temporary folder is removed when this block exits, which is after every copy has
        // completed.
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("code-studio-object-creation", codeStudioObject.id)) {
            CodeStudioMeta.CreationEnv creationEnv = new CodeStudioMeta.CreationEnv();
            creationEnv.tmpDir = tmpDir.getAbsolutePath();
            creationEnv.codeStudio = codeStudioObject;

            CodeStudioMeta.CreationSpec creationSpec = meta.getCreationSpec(authCtx, codeStudioTemplate, creationEnv);

            // The versioned zones are skipped entirely when the spec lists no files for either of
            // them.
            if (!creationSpec.codeStudioVersionedFiles.isEmpty() || !creationSpec.userVersionedFiles.isEmpty()) {
                NativeFS tmpFS = NativeFS.from(tmpDir).build();
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    copyIfNotAlreadyThere(creationSpec.codeStudioVersionedFiles, tmpFS, t, CodeStudioSyncZones.CODE_STUDIO_VERSIONED.rootRelFile(authCtx, codeStudioObject));
                    t.commit("Ran post-creation actions on Code Studio " + codeStudioObject.getFullId());
                }
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    copyIfNotAlreadyThere(creationSpec.userVersionedFiles, tmpFS, t, CodeStudioSyncZones.USER_VERSIONED.rootRelFile(authCtx, codeStudioObject));
                    t.commit("Ran post-creation actions on Code Studio " + codeStudioObject.getFullId());
                }
            }

            if (!creationSpec.codeStudioResourcesFiles.isEmpty() || !creationSpec.userResourcesFiles.isEmpty()) {
                NativeFS tmpFS = NativeFS.from(tmpDir).build();

                // The resources zones are not handled by the main transaction service. A provider
                // rooted at lib/code_studio is opened here and closed together with its
                // transaction.
                try (TransactionProvider transactionProvider = new TransactionProvider(ApplicationConfigurator.getFile("lib", "code_studio"), new DSSTransactionProviderSettings(false, true, false, true));
                     RWTransaction t = transactionProvider.beginWrite(authCtx)) {
                    copyIfNotAlreadyThere(creationSpec.codeStudioResourcesFiles, tmpFS, t, CodeStudioSyncZones.CODE_STUDIO_RESOURCES.rootRelFile(authCtx, codeStudioObject));
                    t.commit("Ran post-creation actions on Code Studio " + codeStudioObject.getFullId());
                }

                // The user resources zone uses its own provider rooted at lib/user-data.
                try (TransactionProvider transactionProvider = new TransactionProvider(ApplicationConfigurator.getFile("lib", "user-data"), new DSSTransactionProviderSettings(false, true, false, true));
                     RWTransaction t = transactionProvider.beginWrite(authCtx)) {
                    copyIfNotAlreadyThere(creationSpec.userResourcesFiles, tmpFS, t, CodeStudioSyncZones.USER_RESOURCES.rootRelFile(authCtx, codeStudioObject));
                    t.commit("Ran post-creation actions on Code Studio " + codeStudioObject.getFullId());
                }

            }
        } catch (Exception e) {
            logger.warn("Failed to handle starter files", e);
            messages.withWarning(CodeStudioCodes.ERR_CODE_STUDIO_CREATE,
                    "Failed to setup starter files : " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Each entry maps a source path inside the temporary folder (key) to a target path under the
     * zone root (value). A missing source throws, which aborts the open transaction before it
     * commits. A target that already exists is skipped and never overwritten.
     */
    private void copyIfNotAlreadyThere(List<SimpleKeyValue> files, NativeFS tmpFS, RWTransaction t, RelFile root) throws IOException {
        for (SimpleKeyValue kv : files) {
            RelFile target = root.appendChildPath(kv.value);
            RelFile source = RelFile.fromPath(kv.key);

            if (!tmpFS.exists(source)) {
                throw new IOException("Source file " + kv.key + " not found");
            }

            // This existence test uses the value path as given, before the leaf-name append below.
            if (t.exists(target)) {
                logger.info("Target file " + kv.value + " already exists, skipping");
                continue;
            }

            // A value ending in "/" with a file source is treated as a destination folder. For
            // example, key "init/setup.py" with value "scripts/" copies to
            // <root>/scripts/setup.py.
            if (kv.value.endsWith("/") &&
                    tmpFS.isFile(source)) {
                target = target.append(source.getLeafName());
            }

            // Creates the target's parent folder if it is missing, so the recursive copy has
            // somewhere to write.
            if (!t.exists(target.getParent())) {
                t.makeDirectory(target.getParent());
            }

            FSUtils.newRecursiveCopy().from(tmpFS, source).to(t, target).run();
        }
    }

    /**
     * Scans every web app in the project and keeps those of type CODE_STUDIO_AS_WEBAPP whose
     * params point at this code studio id. The result is empty when none match. This dependency
     * list drives usage reports, the deletion impact, pre-deletion and deletion.
     */
    public Set<TaggableObjectsDeletionService.ImpactedWebApp> getCodeStudioWebApps(String projectKey, String id) throws IOException {
        Set<TaggableObjectsDeletionService.ImpactedWebApp> webapps = new HashSet<>();

        for (WebApp webapp : webAppsService.listUnsafe_noCode(projectKey)) {
            if (webapp.type.equals("CODE_STUDIO_AS_WEBAPP") &&
                    webapp.getParamsAs(CodeStudioWebAppMeta.CodeStudioWebAppParams.class).codeStudioId.equals(id)) {
                webapps.add(new TaggableObjectsDeletionService.ImpactedWebApp(webapp.getProjectKey(), webapp.getDisplayName(), webapp.getId(), webapp.type));
            }
        }
        return webapps;
    }

    /**
     * Pairs the users currently tracked on the code studio with the web apps built on it.
     */
    public static class CodeStudioObjectUsage {
        Set<PublicUser> users;
        Set<TaggableObjectsDeletionService.ImpactedWebApp> webapps;
    }

    public CodeStudioObjectUsage getCurrentUsage(String projectKey, String id) throws Exception {
        CodeStudioObjectUsage usage = new CodeStudioObjectUsage();
        // The tracking service looks users up by the CODE_STUDIO taggable type, project key and
        // id.
        usage.users = trackingService.getUsersOnObject(ITaggingService.TaggableType.CODE_STUDIO, projectKey, id);
        usage.webapps = getCodeStudioWebApps(projectKey, id);
        return usage;
    }

    /**
     * Reports the dependent web apps that a deletion would remove. Web apps whose WEB_APP ref
     * appears in ignored are left out, and a null ignored set keeps all of them.
     */
    public TaggableObjectsDeletionService.DeletionImpact computeDeletionImpact(AuthCtx authCtx, String projectKey, String id, Set<TaggableObjectsService.TaggableObjectRef> ignored) throws Exception {
        TaggableObjectsDeletionService.DeletionImpact di = new TaggableObjectsDeletionService.DeletionImpact();

        CodeStudioObjectUsage usage = getCurrentUsage(projectKey, id);
        di.deletedWebApps = usage.webapps.stream().filter(webapp -> ignored == null || !ignored.contains(new TaggableObjectsService.TaggableObjectRef(webapp.projectKey, ITaggingService.TaggableType.WEB_APP, webapp.id)))
                .collect(Collectors.toSet());

        TaggableObjectsDeletionService.AvailableDeletionOptions availableOptions = new TaggableObjectsDeletionService.AvailableDeletionOptions();
        // Deletion options are keyed by the full id, for example "PROJ.abc123", and an empty
        // option set is registered for this object.
        di.availableOptions.put(projectKey + "." + id, availableOptions);
        return di;
    }

    /**
     * Persists the object inside the write transaction already open in TransactionContext. The
     * creation flag must agree with whether the object exists. After the DAO write, the tag
     * service is notified, and a create, rename or edit event is queued to be published once the
     * transaction completes.
     */
    public CodeStudioObject save(CodeStudioObject codeStudioObject, boolean creation) throws Exception {

        Preconditions.checkNotNull(codeStudioObject.params, "CodeStudioObject params are required");

        RWTransactionRef t = TransactionContext.retrieveWrite();
        CodeStudioObject existing = getOrNullUnsafe(codeStudioObject.projectKey, codeStudioObject.id);

        if (creation && existing != null) {
            throw new IllegalArgumentException("CodeStudioObject already exists");
        }

        if (!creation && existing == null) {
            throw new IllegalArgumentException("CodeStudioObject does not exist");
        }
        // Applies tag and edition bookkeeping against the previous version, which is null on
        // creation.
        taggableObjectsService.handleUpdate(codeStudioObject, existing);

        // A blank run-as never triggers the check. A non-blank one requires global admin when it
        // is new, or when it differs from the stored value.
        if (StringUtils.isNotBlank(codeStudioObject.params.runAs)) {
            if (existing == null || existing.params.runAs == null
                    || !existing.params.runAs.equals(codeStudioObject.params.runAs)) {
                permissionsService.checkAdmin(t.getUser(), "change run-as of a codeStudioObject backend");
            }
        }

        // On creation, default custom fields are filled in and the versioned folder
        // projects/<key>/code_studios/<id> is created inside the transaction. The resources
        // library folder is created on disk straight away.
        if (creation) {
            customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(codeStudioObject);
            RelFile versionedLib = new RelFile("projects", codeStudioObject.projectKey, "code_studios", codeStudioObject.id);
            t.makeDirectory(versionedLib);

            final File resourcesLib = ApplicationConfigurator.getFile("lib", "code_studio", codeStudioObject.projectKey, codeStudioObject.libName);
            DKUFileUtils.mkdirs(resourcesLib);
        } else {
            // Updates may not switch templates. A null template id on both sides counts as
            // unchanged.
            if (!StringUtils.equals(existing.templateId, codeStudioObject.templateId)) {
                throw new UnsupportedOperationException("Cannot change template of an existing Code Studio");
            }

            // The library name is validated only on update, since on creation it comes from
            // makeUniqueLibName, which already replaces these characters. A name such as "my lib"
            // is rejected because of the space.
            if (Pattern.compile("[^a-zA-Z0-9\\-_\\.]").matcher(codeStudioObject.libName).find()) {
                throw new IllegalArgumentException(
                        "The Code Studio library name can only contain a-z A-Z 0-9 . - and _");
            }

            // A changed library name moves the on-disk folder only after commit, so a rolled-back
            // save leaves the old folder in place. The move is skipped when the old folder is
            // absent, and a failed rename is only logged.
            if (!StringUtils.equals(codeStudioObject.libName, existing.libName)) {
                final File oldResourcesLib = ApplicationConfigurator.getFile("lib", "code_studio", codeStudioObject.projectKey, existing.libName);
                final File newResourcesLib = ApplicationConfigurator.getFile("lib", "code_studio", codeStudioObject.projectKey, codeStudioObject.libName);
                if (oldResourcesLib.exists() && oldResourcesLib.isDirectory()) {
                    t.onPostCommit(new Runnable() {
                        @Override
                        public void run() {
                            logger.info("Moving resources Code Studio lib " + oldResourcesLib.getAbsolutePath()
                                    + " to " + newResourcesLib.getAbsolutePath());
                            if (!oldResourcesLib.renameTo(newResourcesLib)) {
                                logger.error("Could not rename");
                            }
                        }
                    });
                }
            }
        }

        // The hook receives the currently stored version, re-read here, along with the incoming
        // object before it is written.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(),
                getOrNull(codeStudioObject.projectKey, codeStudioObject.id), codeStudioObject);
        dao.save(codeStudioObject);

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", codeStudioObject.name);
        TaggableObjectChangedEvent.ActionType action;
        // A non-creation save counts as a rename only when the new name is non-null and differs
        // from the stored one. The old and new names then go into the event details. Any other
        // update is an edit, carrying tag changes when there are any.
        if (creation) {
            action = TaggableObjectChangedEvent.ActionType.CODE_STUDIO_CREATE;
        } else if (codeStudioObject.name != null && !codeStudioObject.name.equals(existing.name)) {
            action = TaggableObjectChangedEvent.ActionType.CODE_STUDIO_RENAME;
            details.addProperty("newName", codeStudioObject.name);
            details.addProperty("oldName", existing.name);
        } else {
            action = TaggableObjectChangedEvent.ActionType.CODE_STUDIO_EDIT;
            TaggableObjectDiffService.addTagEditInfoIfNeeded(existing, codeStudioObject, details);
        }

        taggingService.onObjectSaved(codeStudioObject.projectKey, codeStudioObject.tags);

        pubSub.publishAfterTransaction(
                new TaggableObjectChangedEvent(ITaggingService.TaggableType.CODE_STUDIO, codeStudioObject.projectKey,
                        codeStudioObject.id, t.getUser(), action).withDetails(details));

        return codeStudioObject;
    }

    /**
     * The new owner must hold WRITE_CONF on the project, checked with an auth context created for
     * that user's login. The studio must be reported STOPPED. The owner becomes the new user's
     * identifier and the object goes through save as an update, so a write transaction must be
     * open.
     */
    public CodeStudioObject changeOwner(AuthCtx authCtx, String projectKey, String codeStudioObjectId, String newOwner) throws Exception {
        UsersService.UIUser destUser = usersService.getUser_NoLeak(newOwner);
        AuthCtx destUserAuth = authCtxCreationService.create(destUser.login);

        permissionsService.checkProjectPrivileges(destUserAuth, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        CodeStudioObject codeStudioObject = getMandatoryUnsafe(projectKey, codeStudioObjectId);

        CodeStudioRuntime.CodeStudioUIState codeStudioUIState = runtimeManager.getState(authCtx, codeStudioObject);
        // The runtime state is queried with the caller's auth context, not the new owner's.
        Preconditions.checkArgument(codeStudioUIState.state.equals(CodeStudioRuntime.CodeStudioRuntimeState.STOPPED), "Code studio needs to be stopped in order to change it's owner");

        codeStudioObject.owner = destUserAuth.getIdentifier();

        return save(codeStudioObject, false);
    }

    /**
     * Loads the object inside a read transaction, reusing one that is already open, and then
     * delegates to the object-based overload.
     */
    public void preDelete_NT(AuthCtx authCtx, String projectKey, String codeStudioId, Long allowedWait) throws Exception {
        CodeStudioObject codeStudio;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            codeStudio = getMandatory(projectKey, codeStudioId);
        }
        preDelete_NT(authCtx, codeStudio, allowedWait);
    }

    /**
     * Stops the running instance, waiting up to allowedWait, then pre-deletes each dependent web
     * app. The callback removes the run folder code_studios/exec/<key>/<id>. Any error there is
     * logged so it cannot break the stop.
     */
    public void preDelete_NT(AuthCtx authCtx, CodeStudioObject codeStudio, Long allowedWait) throws Exception {
        runtimeManager.stop(authCtx, codeStudio, allowedWait, () -> {
            try {
                File runsFolder = ApplicationConfigurator.getFile("code_studios", "exec", codeStudio.projectKey, codeStudio.id);
                logger.info("Delete runs folder " + runsFolder.getAbsolutePath());
                if (runsFolder.exists() && runsFolder.isDirectory()) {
                    DKUFileUtils.forceDelete(runsFolder);
                }
            } catch (Exception e) {
                logger.warn("Failed to delete files of code studio runs", e);
            }
        });

        Set<TaggableObjectsDeletionService.ImpactedWebApp> webapps;
        // The dependent web apps are listed in a read transaction of their own, after the stop has
        // been requested.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            webapps = getCodeStudioWebApps(codeStudio.projectKey, codeStudio.id);
        }

        for (TaggableObjectsDeletionService.ImpactedWebApp webapp : webapps) {
            logger.info("Delete WebApp " + webapp.projectKey + "." + webapp.id + " (" + webapp.name + ") based on Code Studio " + codeStudio.getFullId());
            webAppsService.preDelete_NT(authCtx, webapp.projectKey, webapp.id, allowedWait);
        }

    }

    /**
     * Deletes within the current write transaction: policy hook, dependent web apps, DAO record,
     * then the versioned folder. The resources library folder is removed only after commit. A
     * delete event is always queued, even for an unknown id, and it then carries no display name.
     */
    public void delete(AuthCtx authCtx, String projectKey, String id) throws Exception {
        JsonObject details = new JsonObject();

        CodeStudioObject codeStudio = getOrNull(projectKey, id);
        if (codeStudio != null) {
            details.addProperty("objectDisplayName", codeStudio.name);

            customPolicyHooksRegistry.onPreObjectDelete(authCtx, codeStudio);

            Set<TaggableObjectsDeletionService.ImpactedWebApp> webapps = getCodeStudioWebApps(codeStudio.projectKey, codeStudio.id);

            for (TaggableObjectsDeletionService.ImpactedWebApp webapp : webapps) {
                logger.info("Delete WebApp " + webapp.projectKey + "." + webapp.id + " (" + webapp.name + ") based on Code Studio " + codeStudio.getFullId());
                webAppsService.delete(authCtx, webapp.projectKey, webapp.id);
            }

            dao.delete(projectKey, id);

            RelFile versionedFiles = new RelFile("projects", codeStudio.projectKey, "code_studios", codeStudio.id);
            // This is where a write transaction becomes mandatory. The DAO delete above has
            // already run by this point.
            RWTransactionRef t = TransactionContext.retrieveWrite();
            if (t.exists(versionedFiles)) {
                t.deleteDirectory(versionedFiles);
            }

            final File resourcesFiles = ApplicationConfigurator.getFile("lib", "code_studio", codeStudio.projectKey, codeStudio.libName);
            if (resourcesFiles.exists()) {
                // Library cleanup is deferred to post-commit so a rollback keeps the files.
                // Deletion failures are logged, not thrown.
                t.onPostCommit(new Runnable() {
                    @Override
                    public void run() {
                        logger.info("Deleting resources Code Studio lib " + resourcesFiles.getAbsolutePath());
                        try {
                            DKUFileUtils.forceDelete(resourcesFiles);
                        } catch (IOException e) {
                            logger.warn("Failed to cleanup Code Studio files", e);
                        }
                    }
                });
            }
        }

        pubSub.publishAfterTransaction(
                new TaggableObjectChangedEvent(ITaggingService.TaggableType.CODE_STUDIO, projectKey, id, authCtx,
                        TaggableObjectChangedEvent.ActionType.CODE_STUDIO_DELETE).withDetails(details));
    }

    /**
     * Deep-copies the stored object through JSON and gives it a new random id, a name (the source
     * name when newName is blank), a unique library name and the caller as owner. Versioned files
     * are copied inside the current write transaction. The resources library is copied only after
     * commit.
     */
    public CodeStudioObject copy(AuthCtx authCtx, String projectKey, String codeStudioObjectId, String newName)
            throws Exception {
        CodeStudioObject srcCodeStudioObject = getMandatory(projectKey, codeStudioObjectId);
        CodeStudioObject codeStudioObject = JSON.deepCopy(srcCodeStudioObject);
        newName = StringUtils.isBlank(newName) ? srcCodeStudioObject.name : newName;
        Preconditions.checkArgument(srcCodeStudioObject.projectKey != null, "Original codeStudioObject has no project key");

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", newName);
        TaggableObjectChangedEvent.ActionType action = TaggableObjectChangedEvent.ActionType.CODE_STUDIO_CREATE;
        details.addProperty("copy", true);
        details.addProperty("originalObjectName", srcCodeStudioObject.name);
        details.addProperty("originalObjectId", srcCodeStudioObject.id);
        AuthCtx user = TransactionContext.retrieveWrite().getUser();

        codeStudioObject.id = SecretKeyGenerator.generateSmall();
        codeStudioObject.name = newName;
        // The source object's library name counts as taken here, because its id differs from the
        // new one. The copy therefore always gets a different library folder.
        codeStudioObject.libName = makeUniqueLibName(codeStudioObject);
        codeStudioObject.owner = authCtx.getIdentifier();

        // Registers the copy as a new taggable object. The policy hook below then sees a null
        // previous version, as for a creation.
        taggableObjectsService.handleCreate(codeStudioObject);
        customPolicyHooksRegistry.onPreObjectSave(user, null, codeStudioObject);
        dao.save(codeStudioObject);

        RelFile srcVersionedFiles = new RelFile("projects", projectKey, "code_studios", srcCodeStudioObject.id);
        RelFile versionedFiles = new RelFile("projects", projectKey, "code_studios", codeStudioObject.id);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        if (t.exists(srcVersionedFiles)) {
            // Versioned files are copied only when the source has any, using the
            // compressed-bytes-reference copy method within the same transaction.
            FSUtils.newRecursiveCopy().from(t, srcVersionedFiles).to(t, versionedFiles).copyMethod(FSUtils.COPY_COMPRESSED_BYTES_REF).run();
        }

        final File srcResourcesFiles = ApplicationConfigurator.getFile("lib", "code_studio", projectKey, srcCodeStudioObject.libName);
        final File resourcesFiles = ApplicationConfigurator.getFile("lib", "code_studio", projectKey, codeStudioObject.libName);

        taggingService.onObjectSaved(codeStudioObject.projectKey, codeStudioObject.tags);

        pubSub.publishAfterTransaction(
                new TaggableObjectChangedEvent(ITaggingService.TaggableType.CODE_STUDIO, codeStudioObject.projectKey,
                        codeStudioObject.id, user, action).withDetails(details));

        // The existence of the resources folder is checked now, but the copy itself runs after
        // commit. Copy failures are only logged, so the new object can end up without library
        // files.
        if (srcResourcesFiles.exists()) {
            t.onPostCommit(new Runnable() {
                @Override
                public void run() {
                    logger.info("Copying resources Code Studio lib " + srcResourcesFiles.getAbsolutePath());
                    try {
                        DKUFileUtils.copyDirectory(srcResourcesFiles, resourcesFiles);
                    } catch (IOException e) {
                        logger.warn("Failed to copy Code Studio files", e);
                    }
                }
            });
        }

        return codeStudioObject;

    }

    /**
     * Lists one type descriptor per template that has registered meta and that the caller may USE.
     * Templates failing either test are silently left out.
     */
    public List<CodeStudioObject.CodeStudioObjectType> listTypes(AuthCtx authCtx) throws IOException, DKUSecurityException {
        List<CodeStudioObject.CodeStudioObjectType> ret = Lists.newArrayList();

        for (CodeStudioTemplate template : templatesDao.listUnsafe()) {
            if (CodeStudioRegistry.hasMeta(template)
                    && permissionsService.hasCodeStudioTemplatePrivilege(authCtx, template, Privileges.CodeStudioTemplatePrivilegeType.USE)) {
                CodeStudioMeta meta = CodeStudioRegistry.getMeta(template);
                ret.add(meta.getCodeStudioType(template));
            }
        }

        return ret;
    }

    /**
     * Replaces every character outside a-z, A-Z, 0-9, '.', '-' and '_' in the normalized name with
     * '_', so "My Studio!" becomes "My_Studio_" if normalization leaves it as is. The result is
     * then made distinct from the library names of every other object in the project, with the
     * object's own id excluded.
     */
    private String makeUniqueLibName(CodeStudioObject codeStudio) throws IOException {
        String libName = StringNormalizer.normalize(codeStudio.name).replaceAll("[^a-zA-Z0-9\\-_\\.]", "_");
        StringTransmogrifier transmogrifier = new StringTransmogrifier();
        for (CodeStudioObject o : dao.listUnsafe(codeStudio.projectKey)) {
            if (!StringUtils.equals(o.id, codeStudio.id)) {
                transmogrifier.addAlreadyTransmogrified(o.libName);
            }
        }
        return transmogrifier.transmogrify(libName);
    }

    /**
     * Only the "run_command_line" command type is gated, and it requires UPDATE privilege on the
     * studio's template. Every other command type passes without a check.
     */
    public void checkCommandPerm(AuthCtx authCtx, CodeStudioObject codeStudio, String commandType) throws DKUSecurityException {
        if ("run_command_line".equals(commandType) &&
                !permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudio.templateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
            throw new DKUSecurityException("Insufficient permissions to run command");
        }
    }

    /**
     * Lists run logs from the studio's working folder. The current run id is passed along when a
     * live runtime exists. If fetching the runtime is interrupted, that is logged and logs are
     * listed with a null run id.
     */
    public RunLogsUtils.RunLogsList listLogs(AuthCtx authCtx, String projectKey, String codeStudioObjectId) throws IOException {
        File workingDir = CodeStudioRuntime.getCodeStudioWorkingDir(projectKey, codeStudioObjectId);
        CodeStudioRuntime runtime = null;
        try {
            runtime = runtimeManager.getRuntimeOrNull(authCtx, projectKey, codeStudioObjectId);

        } catch (InterruptedException e) {
            logger.info("Failed to get code studio runtime", e);
        }
        return RunLogsUtils.listLogs(workingDir, runtime == null ? null : runtime.getRunInfo().runId);
    }

    /**
     * Shared by all instances and by the post-commit callbacks defined above.
     */
    static DKULogger logger = DKULogger.getLogger("dku.codestudio.objects.service");
}

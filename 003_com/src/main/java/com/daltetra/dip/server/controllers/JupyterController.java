/*
 * Serves the Jupyter notebook endpoints of a project over HTTP. It lists notebooks and their
 * exports, reads one notebook or its metadata, clears outputs, creates notebooks (from a template,
 * for a dataset or knowledge bank, or from an uploaded file), and moves code between notebooks and
 * recipes. Most handlers authenticate the user and check project privileges first, often inside a
 * short read transaction, then enrich results and write JSON after that transaction closes.
 * Changes go through a write transaction committed with a message, and the creation, upload and
 * recipe handlers emit an audit event on success, or a failure event before rethrowing. New
 * notebook names are derived from a base name only after every existing notebook name of the
 * project is registered.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.code.CodeConversionService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.input.JupyterExportStream;
import com.daltetra.dip.notebooks.exports.JupyterExport;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.resourceusage.JupyterLocalKernelsMonitoringService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.TagFilterUtils;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseNotebookStarterCodeTemplate;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.JupyterExportService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring MVC controller. writeJSON, which most handlers use to serialize their result into the
 * response, is not declared here and so comes from DIPInternalControllerBase or one of its
 * ancestors.
 */
@Controller
public class JupyterController extends DIPInternalControllerBase {

    /**
     * Notebook service behind nearly all listing, lookup, creation, kernel-spec and content
     * operations below.
     */
    @Autowired
    private IJupyterService service;

    @Autowired
    private JupyterLocalKernelsMonitoringService jupyterLocalKernelsMonitoringService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private ExportService exportService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private JupyterExportService jupyterExportService;

    @Autowired
    private AccessibleObjectsService accessibleObjectsService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private InterestsService interestsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private AchievementsService achievementsService;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private RecipeSaveService recipeSaveService;

    @Autowired
    private CodeConversionService codeConvService;

    @Autowired
    private TaggableObjectsService taggableObjectsService;

    /**
     * Returns a pair of two maps keyed by each accessible notebook's smartId: one to the notebook
     * object, one to its exports as listed by jupyterExportService. Access is checked against
     * READ_DASHBOARDS, and the accessible-objects service filters the notebooks in READ mode. If
     * two objects shared a smartId, the later one would replace the earlier in both maps.
     */
    @AuditedCall({"msgType", "notebooks-list"})
    @RequestMapping(value = "/api/jupyter/map-notebook-exports")
    public void mapNotebooksToExports(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        Map<String, AccessibleObjectsService.AccessibleObject> notebookMap = new HashMap<>();
        Map<String, List<JupyterExport>> notebookToExportsMap = new HashMap<>();
        AuthCtx user;
        List<AccessibleObjectsService.AccessibleObject> list;
        // Only the user lookup, permission check and listing run inside the read transaction; the
        // per-notebook export listing below happens after it has closed.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
            list = accessibleObjectsService.listAccessibleObjectsUnsafe(user, projectKey, ITaggingService.TaggableType.JUPYTER_NOTEBOOK, SerializedProject.ReaderAuthorization.Mode.READ);
        }
        for(AccessibleObjectsService.AccessibleObject object : list) {
            notebookMap.put(object.smartId, object);
            notebookToExportsMap.put(object.smartId, jupyterExportService.list_NT(object.projectKey, object.id, true));
        }
        // Runs after the maps are filled. Both maps hold the same object references as list, so
        // anything this call sets on those objects also appears in the serialized pair.
        accessibleObjectsService.addKernelSpecInfo_NT(user, list);
        Pair<Map<String, AccessibleObjectsService.AccessibleObject>, Map<String, List<JupyterExport>>> pair = new Pair<>(notebookMap, notebookToExportsMap);
        writeJSON(resp, pair);
    }

    /**
     * Requires READ_CONF, and Git information is included only when the user also holds
     * WRITE_CONF. When kernelName is given, the displayed kernel spec is built from that named
     * kernel's spec instead of being filled by addKernelSpecInfo.
     */
    @AuditedCall({"msgType", "get-notebook", "projectKey", "${projectKey}", "notebookName", "${name}"})
    @RequestMapping(value = "/api/jupyter/get-notebook")
    public void getNotebook(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String projectKey,
                            @RequestParam String name, @RequestParam(required = false) String kernelName
    ) throws IOException, DKUSecurityException {
        JupyterUtils.JupyterNotebookListEntry notebook = null;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            boolean withGitInformation = projectsService.hasPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            notebook = service.getMandatoryUnsafe(projectKey, name, withGitInformation);
        }
        if (kernelName != null) {
            JupyterService.KernelSpec kernelSpec = service.getKernelSpecs(kernelName);
            notebook.displayKernelSpec = JupyterService.KernelSpec.toKernelSpec(kernelName, kernelSpec);
        } else {
            service.addKernelSpecInfo(authCtx, Lists.newArrayList(notebook));
        }
        writeJSON(resp, notebook);
    }

    /**
     * Response body for listHeads: the notebooks that passed the tag filter and a count of those
     * that did not, so items.size() plus filteredOut equals the number of listed entries.
     */
    static class Filtered {
        List<JupyterNotebookListItem> items = new ArrayList<>();
        int filteredOut;
    }

    /**
     * List row for one notebook, copying the Jupyter-specific fields of a list entry on top of
     * what TaggableListItem takes from it.
     */
    public static class JupyterNotebookListItem extends TaggableObjectsService.TaggableListItem {
        public final boolean automationLocal;
        public final String language;
        public final JupyterUtils.DisplayKernelSpec displayKernelSpec;
        public List<JupyterUtils.ActiveSession> activeSessions = new ArrayList<>();
        public String analyzedDataset;
        /**
         * Not set by the constructor, so it stays null unless assigned after construction.
         */
        public String connectionDisplayName;
        public GitModel.GitReference gitReference;

        public JupyterNotebookListItem(JupyterUtils.JupyterNotebookListEntry nbk) {
            super(nbk);
            this.automationLocal = nbk.automationLocal;
            this.language = nbk.language;
            this.displayKernelSpec = nbk.displayKernelSpec;
            // Assigns the entry's own list, replacing the empty default. Sessions added to that
            // list later show up here too, and a null list on the entry becomes null here.
            this.activeSessions = nbk.activeSessions;
            this.analyzedDataset = nbk.analyzedDataset;
            this.gitReference = nbk.gitReference;
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.JUPYTER_NOTEBOOK;
        }
    }

    /**
     * Lists the project's notebooks for the UI with active sessions, monitoring and kernel spec
     * info, filtered by an optional JSON tag filter. The Git-aware listing is used only for users
     * holding WRITE_CONF. Enrichment runs after the read transaction closes, in a fixed order.
     * Sessions are attached first because the monitoring step walks each entry's activeSessions,
     * and both run before list items are built from the entries.
     */
    @AuditedCall({"msgType", "notebooks-list"})
    @RequestMapping(value = "/api/jupyter/list-heads")
    public void listHeads(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                          @RequestParam(required = false) String tagFilter
    ) throws Exception {
        AuthCtx authCtx;
        TagFilterUtils.TagFilter tf;
        List<JupyterUtils.JupyterNotebookListEntry> notebookEntries;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            tf = JSON.parse(tagFilter, TagFilterUtils.TagFilter.class);
            boolean withGitInformation = projectsService.hasPerm(authCtx, projectKey,
                Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            notebookEntries = withGitInformation ?
                    service.listUnsafeWithGitInformation(authCtx, projectKey) : service.listUnsafe(authCtx, projectKey);
        }

        service.addActiveSessions(authCtx, notebookEntries);
        notebookEntries.stream().flatMap(nbk -> nbk.activeSessions.stream())
            .forEach((session) -> jupyterLocalKernelsMonitoringService.addMonitoringInfo(session));
        service.addKernelSpecInfo(authCtx, notebookEntries);

        Filtered out = new Filtered();
        for (JupyterUtils.JupyterNotebookListEntry e : notebookEntries) {
            // Matching entries become items with edition info taken from their tags. The rest only
            // increment filteredOut, so the client can tell how many notebooks were hidden.
            if (TagFilterUtils.matches(tf, e.tags)) {
                JupyterNotebookListItem nb = new JupyterNotebookListItem(e);
                taggableObjectsService.setEditionInfoFromTags(e, nb);
                out.items.add(nb);
            } else {
                out.filteredOut++;
            }
        }

        // Enrichment is keyed on the DSS user associated with the auth context and covers only the
        // kept items.
        interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, out.items);
        writeJSON(resp, out);
    }

    /**
     * Returns the taggable metadata of one notebook; only READ_CONF is checked.
     */
    @AuditedCall({"msgType", "notebooks-metadata"})
    @RequestMapping(value = "/api/jupyter/get-metadata")
    public void getMetadata(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String projectKey,
                            @RequestParam String name
    ) throws Exception {
        TaggableObjectsService.TaggableObjectMetadata metaData;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            metaData = service.getMetadata(projectKey, name);
        }
        writeJSON(resp, metaData);
    }

    /**
     * Receives the data of an export as an HTTP PUT. The whole raw query string, not a named
     * parameter, is taken as the export id, and the request body becomes the export's input
     * stream. After binding, the handler calls waitForExport, so it returns only when that call
     * does and the body stream stays in use until then. Nothing is written to the response.
     */
    @AuditedCall({"msgType", "jupyter-notebook-export-prepare"})
    @RequestMapping(value = "/api/tintercom/jupyter/bind-export", method = RequestMethod.PUT)
    public void bindCSV(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String exportId = req.getQueryString();
        // Wrapped in a BufferedInputStream so reads by the export go through an in-memory buffer
        // instead of hitting the servlet stream directly.
        InputStream is = new BufferedInputStream(req.getInputStream());
        JupyterExportStream source = new JupyterExportStream(is);
        exportService.bindInput(exportId, source);
        exportService.waitForExport(exportId);
    }

    /**
     * Checks WRITE_CONF in a read transaction, then deletes the notebook's outputs in a separate
     * write transaction. A commit is made only when deleteOutputs returns true; when it returns
     * false the write transaction closes without one.
     */
    @AuditedCall({"msgType", "notebook-clear-outputs", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value = "/api/jupyter/clear-notebook-outputs", method = RequestMethod.POST)
    public void clearNotebookOutputs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String notebookName) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        try (RWTransaction rwt = transactionService.beginWriteForUI(req)) {
            if (service.deleteOutputs(projectKey, notebookName, authCtx)) {
                rwt.commitV("Cleared outputs for Jupyter notebook '%s'", notebookName);
            }
        }
    }

    /**
     * Creates a notebook bound to a dataset from a JSON starter template, with the given code env
     * and optional container config. Inside the write transaction the checks run in order:
     * WRITE_CONF, safe-code ability, template presence, the licence for the template's language,
     * then read-use access to the dataset. The dataset name is resolved before the transaction and
     * outside the audited block, so a resolution error emits no failure event.
     */
    @AuditInline
    @RequestMapping(value = "/api/jupyter/new-notebook-for-dataset")
    public void createDatasetNotebook(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String projectKey,
                                      @RequestParam String baseName,
                                      @RequestParam String datasetSmartName,
                                      @RequestParam String templateDesc,
                                      @RequestParam String codeEnv,
                                      @RequestParam(required = false) String containerConf
                                      ) throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, datasetSmartName);

        AuthCtx liu;
        JupyterUtils.JupyterNotebookListEntry nbk;

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(liu, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            liu.failIfNoSafeCode("create a Jupyter notebook");
            EnterpriseNotebookStarterCodeTemplate notebookTemplate = JSON.parse(templateDesc, EnterpriseNotebookStarterCodeTemplate.class);
            // A template without templateSubType is rejected too, because its name is needed for
            // the licence check and the commit message.
            if (notebookTemplate == null || notebookTemplate.templateSubType == null)  {
                throw ErrorContext.iae("Template not specified");
            }
            service.checkLicenceForLanguage(liu, notebookTemplate.templateSubType.getName());
            projectsService.failIfNoDatasetReadUseAccess(liu, loc, projectKey);

            // Every existing name is registered with the StringTransmogrifier before baseName goes
            // through it, so nbName is derived with the project's current notebooks known. The
            // names are listed with DSSAuthCtx.newNone() rather than the user's context.
            StringTransmogrifier st= new StringTransmogrifier();
            for (JupyterUtils.JupyterNotebookListEntry e: service.listSimple(DSSAuthCtx.newNone(), projectKey)) {
                st.addAlreadyTransmogrified(e.name);
            }
            String nbName = st.transmogrify(baseName);
            nbk = service.createNotebookForDataset(liu, projectKey, nbName, notebookTemplate, loc, codeEnv, containerConf);

            t.commit("Created Jupyter notebook '" + nbName + "'for dataset '" + loc.getFullName() +"' from template " + notebookTemplate.id + " (lang=" + notebookTemplate.templateSubType.getName() + ")");

            auditTrailService.generic("notebook-create").with("projectKey", projectKey).with("notebookName", nbName).with("forDataset", loc.getFullName()).emit();
        } catch (Exception e) {
            auditTrailService.failure("notebook-create", e).with("projectKey", projectKey).emit();
            throw e;
        }
        // Kernel spec info is added after the commit and outside the audited block, so a failure
        // here is not recorded as a notebook-create failure.
        service.addKernelSpecInfo(liu, Lists.newArrayList(nbk));
        writeJSON(resp, nbk);
    }

    /**
     * Same flow as the dataset variant, but for a knowledge bank reference. The
     * retrievable-knowledge read-use check comes right after WRITE_CONF and before the safe-code
     * check, and no code env or container config is passed to creation.
     */
    @AuditInline
    @RequestMapping(value = "/api/jupyter/new-notebook-for-kb")
    public void createDatasetNotebook(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String projectKey,
                                      @RequestParam String baseName,
                                      @RequestParam String knowledgeBankRef,
                                      @RequestParam String templateDesc
                                      ) throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, knowledgeBankRef);

        AuthCtx authCtx;
        JupyterUtils.JupyterNotebookListEntry nbk;

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            projectsService.failIfNoRetrievableKnowledgeReadUseAccess(authCtx, loc, projectKey);
            authCtx.failIfNoSafeCode("create a Jupyter notebook");
            EnterpriseNotebookStarterCodeTemplate notebookTemplate = JSON.parse(templateDesc, EnterpriseNotebookStarterCodeTemplate.class);
            if (notebookTemplate == null || notebookTemplate.templateSubType == null)  {
                throw ErrorContext.iae("Template not specified");
            }
            service.checkLicenceForLanguage(authCtx, notebookTemplate.templateSubType.getName());

            StringTransmogrifier st= new StringTransmogrifier();
            for (JupyterUtils.JupyterNotebookListEntry e: service.listSimple(DSSAuthCtx.newNone(), projectKey)) {
                st.addAlreadyTransmogrified(e.name);
            }
            String nbName = st.transmogrify(baseName);
            nbk = service.createNotebookForRetrievableKnowledge(authCtx, projectKey, nbName, notebookTemplate, loc);

            t.commit("Created Jupyter notebook '" + nbName + "'for KB '" + loc.getFullName() +"' from template " + notebookTemplate.id + " (lang=" + notebookTemplate.templateSubType.getName() + ")");

            auditTrailService.generic("notebook-create").with("projectKey", projectKey).with("notebookName", nbName).with("forRetrievableKnowledge", loc.getFullName()).emit();
        } catch (Exception e) {
            auditTrailService.failure("notebook-create", e).with("projectKey", projectKey).emit();
            throw e;
        }
        service.addKernelSpecInfo(authCtx, Lists.newArrayList(nbk));
        writeJSON(resp, nbk);
    }

    /**
     * Creates a standalone notebook from a JSON starter template, not tied to a dataset. It uses
     * the same checks as the dataset variant minus dataset access. Existing names come from
     * service.list here rather than listSimple.
     */
    @AuditInline
    @RequestMapping(value = "/api/jupyter/new-notebook-with-template")
    public void newNotebookWithTemplate(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey,
                                        @RequestParam String baseName,
                                        @RequestParam String templateDesc,
                                        @RequestParam String codeEnv,
                                        @RequestParam(required = false) String containerConf
                                        ) throws Exception {
        AuthCtx liu;
        JupyterUtils.JupyterNotebookListEntry nbk;

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(liu, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                liu.failIfNoSafeCode("create a Jupyter notebook");
            EnterpriseNotebookStarterCodeTemplate notebookTemplate = JSON.parse(templateDesc, EnterpriseNotebookStarterCodeTemplate.class);
            if (notebookTemplate == null || notebookTemplate.templateSubType == null)  {
                throw ErrorContext.iae("Template not specified");
            }
            service.checkLicenceForLanguage(liu, notebookTemplate.templateSubType.getName());

            StringTransmogrifier st= new StringTransmogrifier();
            for (JupyterUtils.JupyterNotebookListEntry e: service.list(DSSAuthCtx.newNone(), projectKey)) {
                st.addAlreadyTransmogrified(e.name);
            }
            String nbName = st.transmogrify(baseName);
            nbk = service.createStandaloneNotebook(liu, projectKey, nbName, notebookTemplate, codeEnv, containerConf);

            t.commit("Created Jupyter notebook '" + nbName + "' from template " + notebookTemplate.id + " (lang=" + notebookTemplate.templateSubType.getName() + ")");

            auditTrailService.generic("notebook-create").with("projectKey", projectKey).with("notebookName", nbName).with("fromTemplate", notebookTemplate.id).emit();
        } catch (Exception e) {
            auditTrailService.failure("notebook-create", e).with("projectKey", projectKey).emit();
            throw e;
        }
        service.addKernelSpecInfo(liu, Lists.newArrayList(nbk));
        writeJSON(resp, nbk);
    }

    /**
     * Uploads a notebook file as a new notebook, optionally bound to a dataset. The file is read
     * as UTF-8 JSON into NotebookSafeForWritingNew before the write transaction and outside the
     * audited block, so unreadable content fails without an audit event. Inside the transaction
     * the checks are WRITE_CONF, safe code, optional dataset read-use access, then the licence
     * check for regular code.
     */
    @AuditInline
    @RequestMapping(value = "/api/jupyter/new-notebook-from-file")
    public void newNotebookWithTemplate(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey,
                                        @RequestParam String baseName,
                                        @RequestParam String language,

                                        @RequestParam(required = false) String datasetSmartName,
                                        @RequestParam("file") MultipartFile notebook
    ) throws Exception {
        // Validate.notNull throws IllegalArgumentException on a null argument, before any file
        // reading or permission check.
        Validate.notNull(projectKey);
        Validate.notNull(baseName);
        Validate.notNull(language);
        Validate.notNull(notebook);

        JupyterUtils.NotebookSafeForWritingNew notebookObj;
        try (Reader reader = new InputStreamReader(notebook.getInputStream(), "UTF-8")) {
            notebookObj = JSON.gson().fromJson(reader, JupyterUtils.NotebookSafeForWritingNew.class);
        }
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx liu;
            liu = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(liu, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            liu.failIfNoSafeCode("upload a Jupyter notebook");

            String fileName = notebook.getOriginalFilename();
            logger.info("Uploading new notebook from file " + fileName);

            AnyLoc loc = null;
            // A blank or missing datasetSmartName leaves loc null, and that null is passed as is
            // to installNotebookFromFile.
            if (StringUtils.isNotBlank(datasetSmartName)) {
                loc  = AnyLoc.resolveSmart(projectKey, datasetSmartName);
                projectsService.failIfNoDatasetReadUseAccess(liu, loc, projectKey);
            }

            licenseEnforcementService.checkRegularCodeAllowed(liu);

            StringTransmogrifier st= new StringTransmogrifier();
            for (JupyterUtils.JupyterNotebookListEntry e: service.list(DSSAuthCtx.newNone(), projectKey)) {
                st.addAlreadyTransmogrified(e.name);
            }
            String nbName = st.transmogrify(baseName);
            JupyterUtils.JupyterNotebookListEntry importedNotebook = service.installNotebookFromFile(liu, projectKey, nbName, loc, notebookObj);

            t.commit("Uploaded Jupyter notebook '" + nbName + "' from file " + fileName + " (lang=python)");

            auditTrailService.generic("notebook-upload").with("projectKey", projectKey).with("notebookName", nbName).with("fromFile", fileName).emit();

            // Written inside the transaction block, after the commit and the success audit event.
            writeJSON(resp, importedNotebook);
        } catch (Exception e) {
            auditTrailService.failure("notebook-upload", e).with("projectKey", projectKey).emit();
            throw e;
        }
    }

    /**
     * Turns a notebook into a new recipe of the type carried by the recipe parameter, then links
     * the notebook to it. A read transaction checks WRITE_CONF and READ_CONF, derives the recipe
     * name from the notebook name and converts the notebook's stored JSON into a script. Creation
     * through the recipe type's creator then runs outside any transaction opened here. Finally, a
     * separate write transaction opened as the logged-in user records the link. The JSON body
     * returned holds the new recipe id and the script.
     */
    @AuditInline
    @RequestMapping(value = "/api/jupyter/create-recipe-from-notebook")
    public @ResponseBody JsonObject createNewRecipe(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String notebook,
                                                    @RequestParam("recipe") SerializedRecipe recipe) throws Exception {
        try {

            AuthCtx authCtx;
            String script;
            JsonObject data;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF, Privileges.ProjectLevelPrivilegeType.READ_CONF);

                // The request's projectKey overrides whatever project the submitted recipe
                // carried.
                recipe.projectKey = projectKey;

                JupyterUtils.JupyterNotebookListEntry jupyterNotebookListEntry = service.getOrNullUnsafe(projectKey, notebook);
                if (jupyterNotebookListEntry == null) {
                    throw new NotFoundException("Notebook '" + notebook + "' not found");
                }
                // The class [\W&&\S] is the intersection of non-word and non-space characters, so
                // punctuation is removed while spaces stay; after trimming, spaces become
                // underscores. For a notebook named "Sales report: Q1!" the result is
                // "recipe_from_notebook_Sales_report_Q1". Hyphens and non-ASCII letters are
                // removed as well, since Java's \w is ASCII-only by default.
                recipe.name = "recipe_from_notebook_" + jupyterNotebookListEntry.name.replaceAll("[\\W&&\\S]","").trim().replace(" ", "_");

                // Whitespace other than a plain space, such as a tab inside the name, survives the
                // cleanup above and makes this check fail. An entirely stripped name still passes,
                // because the fixed prefix is always there.
                if (!recipe.name.matches("^[\\w-]+$")) {
                    throw new IllegalArgumentException("New recipe's name '" + recipe.name + "' contains an illegal character");
                }

                RelFile notebookFile = service.getNotebookFile(projectKey, notebook);
                // The notebook's stored content is read as raw JSON through the open read
                // transaction and handed whole to the converter.
                JsonObject notebookContent = (JsonObject) t.readObject(notebookFile, JsonObject.class);
                script = codeConvService.notebookToNewRecipe(recipe.type, notebookContent, recipe);
                data = new JsonObject();
                // The script reaches the creator inside a JSON object under the key script.
                data.addProperty("script", script);
            }
            RecipeCreator recipeCreator = RecipeRegistry.getMeta(recipe.type).buildCreator(authCtx);
            assert recipeCreator != null;
            RecipeCreator.CreationResult recipeCreationResult = recipeCreator.create_NT(recipe, data);
            // The link is stored under recipe.name, the name derived above, while the audit event
            // and the response use the id returned by creation.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx, true)) {
                service.associateNotebookWithRecipe(authCtx, projectKey, notebook, recipe.name);
                t.commitV("Linked notebook '%s' to recipe '%s'", notebook, recipe.name);
            }
            // Reached only after the link commit succeeds, so a failed link grants no achievement.
            achievementsService.win(authCtx, AchievementsService.AchievementId.WE_ARE_ALCHEMISTS);

            auditTrailService.generic("create-recipe-from-notebook")
                    .with("projectKey", recipe.projectKey)
                    .with("notebookName", notebook)
                    .with("recipeName", recipeCreationResult.id)
                    .with("recipeType", recipe.type)
                    .emit();

            JsonObject ret = new JsonObject();
            ret.addProperty("id", recipeCreationResult.id);
            ret.addProperty("script", script);
            return ret;
        } catch (Exception e) {
            // This failure event carries no project key, unlike the notebook-create and
            // notebook-upload ones.
            auditTrailService.failure("create-recipe-from-notebook", e).emit();
            throw e;
        }
    }

    /**
     * Writes a notebook's code back into its associated recipe, all inside one write transaction.
     * After the WRITE_CONF and READ_CONF checks, the notebook must exist and have an associated
     * recipe. Its stored JSON is converted into a payload for that recipe's type and saved, then
     * the change is committed and audited. The response is the saved recipe's id.
     */
    @AuditInline
    @RequestMapping(value = "/api/jupyter/save-back-to-recipe")
    public void saveBackToRecipe(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String notebook) throws Exception {
        try {
            AuthCtx authCtx = null;
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF, Privileges.ProjectLevelPrivilegeType.READ_CONF);

                JupyterUtils.JupyterNotebookListEntry jnle = service.getOrNullUnsafe(projectKey, notebook);
                if (jnle == null) {
                    throw new NotFoundException("Notebook '" + notebook + "' not found");
                }
                if (jnle.associatedRecipe == null) {
                    throw ErrorContext.iae("Notebook '" + notebook + "' has no associated recipe");
                }

                RelFile nbFile = service.getNotebookFile(projectKey, notebook);
                JsonObject nbContent = (JsonObject) t.readObject(nbFile, JsonObject.class);

                // The stored associatedRecipe reference is resolved against projectKey, and
                // recipesDAO.getMandatory loads the recipe it points to.
                AnyLoc loc = AnyLoc.resolveSmart(projectKey, jnle.associatedRecipe);
                SerializedRecipe recipe = recipesDAO.getMandatory(loc);
                // Conversion depends on the recipe's own type, not on anything sent in the
                // request.
                String newPayload = codeConvService.notebookToRecipe(recipe.getType(), nbContent);
                SerializedRecipe savedRecipe = recipeSaveService.save(authCtx, projectKey, recipe, newPayload);

                t.commit("Recipe " + loc.getFullName() + " saved through notebook " + notebook);

                auditTrailService.generic("save-back-to-recipe")
                        .with("projectKey", projectKey)
                        .with("notebookName", notebook)
                        .with("recipeName", savedRecipe.name)
                        .with("recipeType", savedRecipe.type)
                        .emit();

                // Written before the transaction block ends, after both the commit and the audit
                // event.
                writeJSON(resp, new Id(savedRecipe.getId()));
            }
        } catch (Exception e) {
            auditTrailService.failure("save-back-to-recipe", e).emit();
            throw e;
        }
    }

    /**
     * Log category used by the upload log line in the from-file handler.
     */
    static Logger logger = Logger.getLogger("dku.jupyter");

}

/*
 * Manages the Jupyter notebooks of each project. It creates them from recipes, datasets,
 * retrievable knowledge or starter-code templates, reads and saves them, edits their metadata, git
 * links and checkpoints, and queries or controls the local Jupyter server over HTTP. Most reads
 * and writes use the ambient TransactionContext, so a read or write transaction must already be
 * open, except in the few methods that open their own. When dku.jupyter.stripCellsOutputs is on
 * (the default), the transactional notebook file is stored without cell outputs and a full copy
 * lives as a plain file under notebook_results. Reads prefer that copy only while it matches the
 * stored notebook apart from outputs. Git references under the "dkuGit" metadata key are encrypted
 * on write paths and decrypted on read, and policy hooks run before writes while change events are
 * queued for after the transaction.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeConversionService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.code.JupyterCodeEnvUtils;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dataflow.exec.r.RRecipeMeta;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.notebooks.JupyterSecurityService;
import com.daltetra.dip.notebooks.JupyterVirtualPathService;
import com.daltetra.dip.notebooks.NotebookTemplateDesc;
import com.daltetra.dip.notebooks.NotebooksTemplatesService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.recipes.code.julia.JuliaRecipeMeta;
import com.daltetra.dip.recipes.code.python.PythonRecipeMeta;
import com.daltetra.dip.recipes.code.scala.SparkScalaRecipeMeta;
import com.daltetra.dip.recipes.code.spark.PySparkRecipeMeta;
import com.daltetra.dip.recipes.code.spark.SparkRRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryUsageService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetUsageTarget;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseNotebookStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.samples.SnippetOrigin;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.AbstractTemplateService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.com.google.common.io.Files;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.HttpClient;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpConnectionParams;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The instance holds only injected collaborators and no per-call state. Every call finds its
 * storage either through TransactionContext, for the versioned notebook and checkpoint files, or
 * through plain File paths, for the notebook-with-outputs copies.
 */
@Service
public class JupyterService implements IJupyterService {

    /**
     * Language key handed to templatesService.getTemplate in place of the subtype language when a
     * legacy template of kind PRE_BUILT is looked up, so pre-built templates are found under this
     * single key whatever their subtype.
     */
    private static final String PRE_BUILT_NOTEBOOK_TEMPLATE_LANGUAGE = "pre-built";

    /**
     * Converts a recipe payload into notebook JSON; only createNotebookForRecipe uses it, and the
     * converted content is what gets written, not the expanded template.
     */
    @Autowired
    CodeConversionService codeConvService;
    @Autowired
    CustomFieldsService customFieldsService;
    /**
     * onPreObjectSave is called with the previous entry and the proposed entry before each
     * metadata or creation write, and onPreObjectDelete before delete removes any file.
     */
    @Autowired
    CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired
    LicenseEnforcementService licenseEnforcementService;
    /**
     * parseVirtualPath fills the project key and notebook name of a live session from its notebook
     * path, and isNotebookIsolationByDSSUserEnabled decides whether addActiveSessions filters
     * sessions by creator.
     */
    @Autowired
    JupyterVirtualPathService virtualPathService;
    @Autowired
    private JupyterSecurityService jupyterSecurityService;
    @Autowired
    GitReferencesService gitReferencesService;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    /**
     * Plain lookups, listings, tags and the notebook file location are delegated here, so
     * getNotebookFile(projectKey, name) resolves to whatever path this service decides.
     */
    @Autowired
    private JupyterCRUDService jupyterCRUDService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private PubSubService pubSub;
    /**
     * Used only where a method must open its own transaction:
     * ensureNotebookWithOutputsIsUpToDate_NT and getJupyterNotebookWithActiveSessions.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private InsightsService insightsService;
    @Autowired
    private NotebooksTemplatesService templatesService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private TaggingService taggingService;
    @Autowired
    private IPermissionsService permService;
    @Autowired
    private ImpersonationResolverService impersonationService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    /**
     * Compares the entry read before and after setMetaData so that a metadata-change event is
     * published only when something actually differed.
     */
    @Autowired
    private TaggableObjectDiffService taggableObjectDiffService;
    @Autowired
    private EnterpriseAssetLibraryService enterpriseAssetLibraryService;
    @Autowired
    private EnterpriseAssetLibraryUsageService enterpriseAssetLibraryUsageService;

    /**
     * Keys inside dkuGit.gitReference holding the last commit hash and its timestamp;
     * updateGitInformation removes each key and adds it again with the new value.
     */
    static String gitKeyLastHash = "lastHash";
    static String gitKeyLastTimestamp = "lastTimestamp";
    /**
     * Characters rejected by checkNotebookNameForForbiddenChars. Each character of a name is
     * looked up on its own, so "q1.report" fails on the dot, "a%b" on the percent sign and
     * "team/report" on the slash.
     */
    private static final String FORBIDDEN_CHARS = "#.*/\\:%";

    /**
     * Outcome of unloadSession. success is true for HTTP 204 and 410; message explains the 410 and
     * 404 cases and is null for 204 and for any other status.
     */
    public static class NotebookSessionDeletion {
        public final boolean success;
        public final String message;

        NotebookSessionDeletion(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Gson target for one element of the JSON array returned by GET api/sessions. The field names
     * match the JSON keys exactly, which is why they keep the server's snake_case.
     */
    private static class JupyterSessionListAnswer {
        Kernel kernel;
        long start_time;
        Notebook notebook;
        String id;

        private static class Kernel {
            String id;
            int connections;
            /**
             * ISO timestamp with microseconds, turned into kernelLastActivityTime by
             * DKUDateUtils.parseISOUTCWithMicroseconds.
             */
            String last_activity;
            String execution_state;
            /**
             * Boxed so that a missing pid in the JSON stays null instead of becoming 0.
             */
            Integer pid;
            String name;  // Jupyter spec name
        }
        private static class Notebook {
            String path;
        }
    }

    /**
     * Kernel spec as this service exposes it: the display fields inherited from DisplayKernelSpec
     * (name, envName, containerConf, projectKey, bundleId) plus the language, display name and
     * launch argv reported by Jupyter.
     */
    public static class KernelSpec extends JupyterUtils.DisplayKernelSpec {
        public String language;
        public String displayName;
        public List<String> argv;

        /**
         * Builds the display form used in notebook lists. The name always comes from kernelName;
         * envName, containerConf, projectKey and bundleId are copied only when kernelSpec is
         * non-null, so a kernel name absent from the server's list yields an object with only its
         * name set. language, displayName and argv are not carried over.
         */
        public static JupyterUtils.DisplayKernelSpec toKernelSpec(String kernelName,
                                                     KernelSpec kernelSpec
        ) {
            JupyterUtils.DisplayKernelSpec ks = new JupyterUtils.DisplayKernelSpec();
            ks.name = kernelName;
            if (kernelSpec != null) {
                ks.envName = kernelSpec.envName;
                ks.containerConf = kernelSpec.containerConf;
                ks.projectKey = kernelSpec.projectKey;
                ks.bundleId = kernelSpec.bundleId;
            }
            return ks;
        }
    }

    /**
     * Gson target for the body of GET api/kernelspecs. Only the kernelspecs map is read; callers
     * iterate its values and use each value's own name field, never the map key.
     */
    public static class JupyterKernelSpecsAnswer {
        public Map<String, JupyterKernelSpecAnswer> kernelspecs = Maps.newHashMap();
    }
    public static class JupyterKernelSpecAnswer {
        public String name;
        public Map<String, String> resources = Maps.newHashMap();
        public JupyterKernelSpec spec = new JupyterKernelSpec();

        /**
         * Flattens the server's answer. name, display_name, language and argv are copied as is,
         * and the four custom fields come from spec.metadata under the keys containerConf,
         * envName, projectKey and bundleId. A key missing from that map gives null for the
         * matching field.
         */
        public KernelSpec toKernelSpec() {
            KernelSpec ks = new KernelSpec();
            ks.name = this.name;
            ks.displayName = this.spec.display_name;
            ks.language = this.spec.language;
            ks.argv = this.spec.argv;

            ks.containerConf = this.spec.metadata.get("containerConf");
            ks.envName = this.spec.metadata.get("envName");
            ks.projectKey = this.spec.metadata.get("projectKey");
            ks.bundleId = this.spec.metadata.get("bundleId");
            return ks;
        }

    }
    public static class JupyterKernelSpec {
        public String language;
        public String display_name;
        public List<String> argv = Lists.newArrayList();
        public Map<String, String> metadata = Maps.newHashMap();
    }

    /**
     * Result of getJupyterUserAuthorization. Both flags start false, and admin is only filled in
     * when accessAllowed is true.
     */
    public static class JupyterUserAuthorization {
        public boolean accessAllowed;
        public boolean admin;
    }

    public static String getURL() {
        String port = System.getenv("DKU_IPYTHON_PORT");
        if (port == null) { port = "8888"; }
        return "http://localhost:" + port + "/jupyter/";
    }

    /**
     * This and the get, list, exists, getTags and getMetadata methods that only forward do so to
     * JupyterCRUDService unchanged. The Unsafe variants map to its unsafe reads, and the AuthCtx
     * arguments of the list methods are not passed on.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry getOrNullUnsafe(String projectKey, String notebookName) throws IOException {
        return jupyterCRUDService.getOrNullUnsafe(projectKey, notebookName);
    }


    @Override
    public JupyterUtils.JupyterNotebookListEntry getOrNull(String projectKey, String notebookName) throws IOException {
        return jupyterCRUDService.getOrNull(projectKey, notebookName);
    }

    @Override
    public JupyterUtils.JupyterNotebookListEntry getOrNullWithGitInformation(String projectKey, String notebookName) throws IOException {
        return jupyterCRUDService.getOrNullWithGitInformation(projectKey, notebookName);
    }

    @Override
    public JupyterUtils.JupyterNotebookListEntry getMandatoryUnsafe(String projectKey, String notebookName, boolean withGitInformation) throws IOException {
        return jupyterCRUDService.getMandatoryUnsafe(projectKey, notebookName, withGitInformation);
    }

    @Override
    public JupyterUtils.JupyterNotebookListEntry getMandatory(String projectKey, String notebookName, boolean withGitInformation) throws IOException {
        return jupyterCRUDService.getMandatory(projectKey, notebookName, withGitInformation);
    }

    /**
     * Throws NotFoundException when the transactional file is missing, even if a
     * notebook-with-outputs file is still on disk. Otherwise it returns the outputs copy when that
     * copy is current, else the stored notebook, with the git reference decrypted in both cases.
     * unsafe picks readObjectUnsafe over readObject for the stored file, and a read transaction
     * must be open.
     */
    @Override
    public JupyterUtils.NotebookSafeForWritingNew loadNotebook(AuthCtx authCtx, String projectKey, String name, boolean unsafe) throws IOException {
        RelFile nbF = getNotebookFile(projectKey, name);
        File nbWithOutputsF = getNotebookWithOutputsFile(projectKey, name);
        TransactionRef t = TransactionContext.retrieveRead();
        if (!t.exists(nbF)) {
            throw new NotFoundException("Notebook '" + name + "' doesn't exist in " + projectKey);
        }
        return readNotebookFiles(authCtx, nbF, nbWithOutputsF, unsafe);
    }

    /**
     * Asks the local Jupyter server for its sessions and turns each one into an ActiveSession. Any
     * failure, whether a refused connection, a non-200 status or a parse error, is logged at info
     * level and the sessions gathered so far are returned. Callers therefore get an empty or
     * partial list, never an exception. A fresh client is built per call and its connection
     * manager is shut down in finally.
     */
    @Override
    public List<JupyterUtils.ActiveSession> listActiveSessions() {
        HttpClient client = newHttpClient();
        List<JupyterUtils.ActiveSession> ret = new ArrayList<>();

        try {
            HttpGet get = new HttpGet(getURL() + "api/sessions");
            // The same value, from getTimeout, bounds both connecting and waiting for data, 10000
            // ms unless configured otherwise.
            int timeout = getTimeout();
            HttpConnectionParams.setConnectionTimeout(get.getParams(), timeout);
            HttpConnectionParams.setSoTimeout(get.getParams(), timeout);
            // Every call to the Jupyter server in this class sends this header, filled from
            // SharedSecretUtils.getSharedSecret(true).
            get.addHeader("X-DKU-IPythonSharedSecret", SharedSecretUtils.getSharedSecret(true));
            HttpResponse resp = client.execute(get);
            if(resp.getStatusLine().getStatusCode() != 200) {
                throw new IOException("Failed to query Jupyter : " + resp.getStatusLine().getReasonPhrase());
            }
            String data = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            logger.trace(() -> "Raw Jupyter sessions list: " + JSON.parse(data, JsonArray.class));
            // The TypeToken keeps the element type of the list, which a plain class literal would
            // lose to erasure.
            List<JupyterSessionListAnswer> activeSessions = JSON.parse(data, new TypeToken<List<JupyterSessionListAnswer>>(){});
            for (JupyterSessionListAnswer raw : activeSessions) {
                JupyterUtils.ActiveSession as = new JupyterUtils.ActiveSession();
                as.sessionId = raw.id;
                if( raw.kernel != null) {
                    as.kernelId = raw.kernel.id;
                    as.kernelConnections = raw.kernel.connections;
                    as.kernelExecutionState = raw.kernel.execution_state;
                    as.kernelPid = raw.kernel.pid;
                    // A malformed or missing last_activity only leaves kernelLastActivityTime
                    // unset; the session is still listed.
                    try {
                        as.kernelLastActivityTime = DKUDateUtils.parseISOUTCWithMicroseconds(raw.kernel.last_activity);
                    } catch (Exception e) {
                        logger.warn("Cannot parse kernel last_activity", e);
                    }
                }
                as.sessionStartTime = raw.start_time;

                // The "$" anchor removes ".ipynb" only at the very end, so "team/report.ipynb"
                // becomes "team/report" and an ".ipynb" earlier in the path is kept.
                String virtualPath = raw.notebook.path.replaceAll("\\.ipynb$", "");
                // parseVirtualPath writes the parsed fields into as. When it returns true the
                // session is skipped and left out of the result.
                if (virtualPathService.parseVirtualPath(as, virtualPath)){
                    logger.info("Failed to parse virtual path from session: " + JSON.log(raw));
                    continue;
                }

                // Session ids of the form "<creator>__DKU__<rest>" give the creator. For
                // "user1__DKU__abc" the creator and its display name are both "user1"; ids without
                // the separator, or with it more than once, leave sessionCreator unset.
                String[] sessionIdChunks = raw.id.split("__DKU__");
                if (sessionIdChunks.length != 1 && sessionIdChunks.length == 2) {
                    as.sessionCreator = sessionIdChunks[0];
                    as.sessionCreatorDisplayName = as.sessionCreator;
                }

                ret.add(as);
            }
        } catch (Exception e) {
            logger.info("Could not list sessions, won't have shutdown details", e);
        } finally {
            client.getConnectionManager().shutdown();
        }

        logger.info("Active Jupyter sessions: " + JSON.log(ret));
        return ret;
    }


    /**
     * Defaults to keeping only the caller's own sessions when impersonation or per-user isolation
     * is enabled.
     */
    @Override
    public void addActiveSessions(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> ret) {
        addActiveSessions(authCtx, ret, true);
    }

    @Override
    public void addActiveSessions(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> ret, boolean onlyPersonalSessions) {
        List<JupyterUtils.ActiveSession> sessions = listActiveSessions();
        for (JupyterUtils.ActiveSession as : sessions) {
            for (JupyterUtils.JupyterNotebookListEntry entry : ret) {
                logger.trace(() -> "Check session " + as.notebookName + " VS " + entry.name + " (as:"+ JSON.log(as));
                if (as.projectKey.equals(entry.projectKey) && as.notebookName.equals(entry.name)) {
                    if (onlyPersonalSessions && 
                        (impersonationService.isEnabled() || virtualPathService.isNotebookIsolationByDSSUserEnabled())
                          && !authCtx.getIdentifier().equals(as.sessionCreator)) {
                        logger.trace(() -> "  ignoring unowned session");
                        continue; 
                    }
                    entry.activeSessions.add(as);
                }
            }
        }
    }


    /**
     * Refreshes the displayKernelSpec of each entry with environment details from the live
     * kernel-spec list. An empty input returns before any HTTP call, and entries with no
     * displayKernelSpec are left as they are.
     */
    @Override
    public void addKernelSpecInfo(AuthCtx authCtx, List<JupyterUtils.JupyterNotebookListEntry> ret) {
        if (ret.isEmpty()) return;

        Map<String, KernelSpec> kernelSpecsByName = Maps.newHashMap();

        try {
            for (KernelSpec k: listKernelSpecs()) {
                kernelSpecsByName.put(k.name, k);
            }
        } catch (ConnectException e) {
            logger.error("Failed list notebooks kernels: " + ExceptionUtils.getMessageWithCauses(e));
        } catch (Exception e) {
            logger.error("Failed to list notebooks kernels", e);
        }

        for (JupyterUtils.JupyterNotebookListEntry entry : ret) {
            if (entry.displayKernelSpec == null) continue;
            String specName = entry.displayKernelSpec.name;

            // A new object replaces the entry's displayKernelSpec. When the spec name is not in
            // the map, only the name survives and any environment fields the entry held before are
            // dropped.
            JupyterUtils.DisplayKernelSpec ks = new JupyterUtils.DisplayKernelSpec();
            ks.name = specName;
            KernelSpec kernelSpec = kernelSpecsByName.get(specName);
            if (kernelSpec != null) {
                ks.envName = kernelSpec.envName;
                ks.containerConf = kernelSpec.containerConf;
                ks.projectKey = kernelSpec.projectKey;
                ks.bundleId = kernelSpec.bundleId;
            }
            entry.displayKernelSpec = ks;
        }
    }
    
    /**
     * Union of the tags of every file accepted by the "ipynb" filter in the notebooks directory.
     * The HashSet removes duplicates and gives no order, and a missing directory gives an empty
     * set.
     */
    @Override
    public Collection<String> gatherTagsForProject(String projectKey) throws IOException {
        Set<String> tags = new HashSet<>();
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile notebooksF = getNotebooksDir(projectKey);
        if (!t.isDirectory(notebooksF)) { return tags;         }
        for (RelFile f : t.listFiles(notebooksF, new FileFilter("ipynb"))) {
            tags.addAll(jupyterCRUDService.getTags(f));
        }
        return tags;
    }

    /**
     * Counts files accepted by the "ipynb" filter without parsing them, and returns 0 when the
     * notebooks directory does not exist.
     */
    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile notebooksF = getNotebooksDir(projectKey);
        if (!t.exists(notebooksF)) {
            return 0;
        } else {
            return t.listFiles(notebooksF, new FileFilter("ipynb")).size();
        }
    }

    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> list(AuthCtx authCtx, String projectKey) throws IOException {
        return jupyterCRUDService.list(projectKey);
    }

    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> listWithGitInformation(AuthCtx authCtx, String projectKey) throws IOException {
        return jupyterCRUDService.listWithGitInformation(projectKey);
    }

    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> listSimple(AuthCtx authCtx, String projectKey) throws IOException {
        return jupyterCRUDService.listSimple(projectKey);
    }

    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> listUnsafe(AuthCtx authCtx, String projectKey) throws IOException {
        return jupyterCRUDService.listUnsafe(projectKey);
    }

    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> listUnsafeWithGitInformation(AuthCtx authCtx, String projectKey) throws IOException {
        return jupyterCRUDService.listUnsafeWithGitInformation(projectKey);
    }

    /**
     * Builds one entry per session, not per notebook: two sessions on the same notebook give two
     * entries, each holding a single active session. Kernel details come from the supplied
     * kernelSpecs list, matched by name, and notebooks that cannot be read are logged and left
     * out. Needs an open read transaction and reads files through readObjectUnsafe.
     */
    @Override
    public List<JupyterUtils.JupyterNotebookListEntry> listActiveNotebooksUnsafe(List<JupyterUtils.ActiveSession> sessions, List<KernelSpec> kernelSpecs) {
        TransactionRef t = TransactionContext.retrieveRead();

        List<JupyterUtils.JupyterNotebookListEntry> ret = new ArrayList<>();

        Map<String, KernelSpec> kernelSpecsByName = Maps.newHashMap();
        for (KernelSpec k: kernelSpecs) {
        	kernelSpecsByName.put(k.name, k);
        }

        for (JupyterUtils.ActiveSession as : sessions) {
            logger.info("ProjectKey: " + as.projectKey + ", notebookName: " + as.notebookName);
            RelFile nbF = getNotebookFile(as.projectKey, as.notebookName);
            JupyterUtils.JupyterNotebookListEntry nbk = new JupyterUtils.JupyterNotebookListEntry();
            nbk.projectKey = as.projectKey;
            nbk.name = as.notebookName;
            try {
                logger.trace(() -> "Loading notebook file: " + nbk.name);
                JupyterUtils.NotebookSafeForWritingNew nb = t.readObjectUnsafe(nbF, JupyterUtils.NotebookSafeForWritingNew.class);
                logger.trace(() -> "           Got : " + JSON.prettyLog(nb));
                nbk.associatedRecipe = JupyterUtils.getAssociatedRecipe(nb);
                nbk.analyzedDataset = JupyterUtils.getAssociatedDataset(nb);
                JupyterUtils.JupyterKernelSpecInNotebook specInfo = JupyterUtils.getKernelSpecInfo(nb);

                // A notebook with no kernel spec information is reported with language "unknown"
                // and no display kernel spec.
                if (specInfo == null) {
                    nbk.language = "unknown";
                    nbk.displayKernelSpec = null;
                } else {
                    KernelSpec kernelSpec = kernelSpecsByName.get(specInfo.name);
                    JupyterUtils.DisplayKernelSpec ks = KernelSpec.toKernelSpec(specInfo.name, kernelSpec);
                    // A blank kernel name is replaced by "unknown" before the language is derived
                    // from it.
                    nbk.language = JupyterCodeEnvUtils.getLanguageFromKernelName(StringUtils.defaultIfBlank(specInfo.name, "unknown"));
                    nbk.displayKernelSpec = ks;
                }

                nbk.creator = JupyterUtils.getCreator(nb);
                // Taken from the transactional file, so the with-outputs copy does not affect it.
                nbk.lastModifiedOn = t.getLastModified(nbF);
                nbk.lastGitInteraction = JupyterUtils.getLastGitInteraction(nb);
                JupyterUtils.setCreationTag(nb, nbk);
                JupyterUtils.setVersionTag(nb, nbk);
                JupyterUtils.setCobuildTags(nb, nbk);
                nbk.tags = getTags(nbk.projectKey, nbk.name);
                nbk.automationLocal = JupyterUtils.isAutomationLocal(nb);
                // All sessions present in the list are live sessions, so the status is active
                nbk.activeSessions.add(as);
                ret.add(nbk);
            } catch (Exception e) {
                logger.error("Failed to read notebook: " + nbk.name, e);
            }
        }
        return ret;
    }

    @Override
    public List<String> getTags(String projectKey, String notebookName) throws IOException {
        return jupyterCRUDService.getTags(projectKey, notebookName);
    }

    @Override
    public TaggableObjectsService.TaggableObjectMetadata getMetadata(String projectKey, String notebookName) throws IOException {
        return jupyterCRUDService.getMetadata(projectKey, notebookName);
    }

    /**
     * Reads only the stored notebook, not the with-outputs copy, and returns an empty JsonObject
     * when it has no metadata, so callers never get null.
     */
    @Override
    public JsonObject getJupyterMetadata(String projectKey, String notebookName) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile f = getNotebookFile(projectKey, notebookName);
        JupyterUtils.NotebookSafeForWritingNew nbk = t.readObjectUnsafe(f, JupyterUtils.NotebookSafeForWritingNew.class);
        return nbk.metadata == null ? new JsonObject() : (JsonObject) JSON.deepCopy(nbk.metadata);
    }

    @Override
    public boolean exists(String projectKey, String name) throws IOException {
        return jupyterCRUDService.exists(projectKey, name);
    }

    /**
     * Replaces the whole tag list while keeping description, short description and custom fields,
     * then goes through setMetaData so that the policy hook, diff event and tagging notification
     * all happen.
     */
    @Override
    public void setTags(AuthCtx authCtx, String projectKey, String name, List<String> tags) throws IOException, CodedException {
        TaggableObjectsService.TaggableObjectMetadata metadata = getMetadata(projectKey, name);
        metadata.tags = tags;
        setMetaData(authCtx, projectKey, name, metadata);
    }

    /**
     * Changes the notebook in memory only, and does nothing when it has no metadata; nothing is
     * saved.
     */
    @Override
    public void setModifiedBy(JupyterUtils.NotebookSafeForWritingNew nbk, String userId) {
        if (nbk.metadata != null) {
            nbk.metadata.addProperty("modifiedBy", userId);
        }
    }

    /**
     * Builds a list entry from an in-memory notebook without touching storage, so the proposed
     * state can be handed to onPreObjectSave before anything is written. lastModifiedOn is 0 and
     * displayKernelSpec carries only the kernel name, since neither the file nor the kernel server
     * is consulted. Unlike listActiveNotebooksUnsafe, it also fills shortDesc, description and
     * customFields from the metadata.
     */
    private JupyterUtils.JupyterNotebookListEntry getNotebookEntryList(String projectKey, String name, JupyterUtils.NotebookSafeForWritingNew nb) {
        JupyterUtils.JupyterNotebookListEntry nbk = new JupyterUtils.JupyterNotebookListEntry();
        nbk.projectKey = projectKey;
        nbk.name = name;
        nbk.associatedRecipe = JupyterUtils.getAssociatedRecipe(nb);
        nbk.analyzedDataset = JupyterUtils.getAssociatedDataset(nb);
        JupyterUtils.JupyterKernelSpecInNotebook specInfo = JupyterUtils.getKernelSpecInfo(nb);

        if( specInfo == null ) {
            nbk.language = "unknown";
            nbk.displayKernelSpec = null;
        } else {
            JupyterUtils.DisplayKernelSpec ks = new JupyterUtils.DisplayKernelSpec();
            ks.name = specInfo.name;
            nbk.language = JupyterCodeEnvUtils.getLanguageFromKernelName(StringUtils.defaultIfBlank(specInfo.name, "unknown"));
            nbk.displayKernelSpec = ks;
        }

        nbk.creator = JupyterUtils.getCreator(nb);
        nbk.lastModifiedOn = 0;
        nbk.lastGitInteraction = JupyterUtils.getLastGitInteraction(nb);
        JupyterUtils.setCreationTag(nb, nbk);
        JupyterUtils.setVersionTag(nb, nbk);
        JupyterUtils.setCobuildTags(nb, nbk);
        nbk.tags = JupyterUtils.readTagMetadata(nb, new ArrayList<>());
        nbk.shortDesc = JupyterUtils.safeGetMetadataStr(nb, "shortdesc");
        nbk.description = JupyterUtils.safeGetMetadataStr(nb, "description");
        nbk.customFields = JupyterUtils.safeGetMetadataJsonObject(nb, "customFields");
        nbk.automationLocal = JupyterUtils.isAutomationLocal(nb);
        return nbk;
    }

    @Override
    public void setMetaData(AuthCtx authCtx, String projectKey, String name, TaggableObjectsService.TaggableObjectMetadata metadata) throws IOException, CodedException {
        // The snapshot is taken before any change, so the diff further down compares the stored
        // state with the saved one.
        JupyterUtils.JupyterNotebookListEntry oldNoteBook = getOrNullUnsafe(projectKey, name);
        // Loading through loadNotebook keeps cell outputs when the with-outputs copy is current,
        // so the save below rewrites that copy with its outputs intact instead of replacing it
        // with an output-free notebook.
        JupyterUtils.NotebookSafeForWritingNew ns = loadNotebook(authCtx, projectKey, name, false);
        if(ns.metadata == null) ns.metadata = new JsonObject();

        JsonArray t = new JsonArray();
        // metadata.tags must be non-null; an empty list clears all tags.
        for (String tag : metadata.tags) {
            t.add(new JsonPrimitive(tag));
        }
        ns.metadata.add("tags", t);
        // description and shortdesc are always overwritten, and a null value is stored as JSON
        // null. A null customFields leaves the stored custom fields untouched.
        ns.metadata.addProperty("description", metadata.description);
        ns.metadata.addProperty("shortdesc", metadata.shortDesc);
        if(metadata.customFields != null)
            ns.metadata.add("customFields", metadata.customFields);

        RWTransactionRef tnx = TransactionContext.retrieveWrite();

        // The hook receives the stored entry with git information and the proposed entry, and runs
        // before saveNotebook writes anything.
        customPolicyHooksRegistry.onPreObjectSave(tnx.getUser(), getOrNullWithGitInformation(projectKey, name), getNotebookEntryList(projectKey, name, ns));

        saveNotebook(tnx.getUser(), projectKey, name, ns);

        // Read again in the same transaction, so the diff sees the values just written.
        JupyterUtils.JupyterNotebookListEntry newNoteBook = getOrNullUnsafe(projectKey, name);
        TaggableObjectDiffService.TaggableObjectsDiff diff = taggableObjectDiffService.diff(oldNoteBook, newNoteBook, tnx.getUser().getIdentifier());
        // The change event is queued only when the diff reports a metadata change, and it is
        // published after the transaction.
        if (diff.metadataChanged()){
            taggableObjectDiffService.publishAfterTransaction(diff);
        }

        taggingService.onObjectSaved(projectKey, metadata.tags);
    }

    /**
     * Removes cell outputs from a notebook and its with-outputs copy. Returns true when the
     * versioned file was rewritten, so the caller knows the transaction has changes to commit;
     * false means only plain files on disk were touched.
     */
    @Override
    public boolean deleteOutputs(String projectKey, String notebookName, AuthCtx authCtx) throws IOException {
        boolean needToCommitTransaction = false;

        TransactionRef t = TransactionContext.retrieveRead();
        RelFile nbF = getNotebookFile(projectKey, notebookName);
        if (!t.exists(nbF)) { throw new NotFoundException("Notebook does not exist: " + projectKey + "." + notebookName); }

        // Passing null as the outputs file reads only the stored notebook. That notebook holds
        // outputs only if it was written while stripping was off.
        JupyterUtils.NotebookSafeForWritingNew nb = readNotebookFiles(authCtx, nbF, null, true);
        if (containsCellsOutputs(nb)) {
            // With stripping on, writeNotebookFiles strips nb itself and writes the full nb to the
            // outputs file, which is deleted just below. With stripping off, the copy without
            // outputs is what gets saved.
            saveNotebook(authCtx, projectKey, notebookName,
                    shouldStripCellsOutputs() ? nb : nb.copyWithoutCellsOutputs());
            needToCommitTransaction = true;
        }

        // This deletion must come after the save, because saving with stripping on writes the
        // outputs file again. The outputs copy of the checkpoint is removed as well.
        deleteNotebookWithOutputsFiles(getNotebookWithOutputsFile(projectKey, notebookName));
        deleteNotebookWithOutputsFiles(getNotebookWithOutputsCheckpointFile(projectKey, notebookName));

        return needToCommitTransaction;
    }

    /**
     * Runs in this order: existence check, then the pre-delete hook while the files still exist,
     * then transactional deletes of the notebook and checkpoint with their outputs copies on disk.
     * Run directories, the queued delete event and the insights built on the notebook come last.
     * Live Jupyter sessions are not stopped here; unloadNotebookSessionsBeforeDeletion does that.
     */
    @Override
    public void delete(String projectKey, String notebookName, AuthCtx authCtx) throws IOException, DKUSecurityException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile outF = getNotebookFile(projectKey, notebookName);
        if (!t.exists(outF)) {
            throw new NotFoundException("Notebook does not exist: " + projectKey + "." + notebookName);
        }

        customPolicyHooksRegistry.onPreObjectDelete(authCtx, getOrNullWithGitInformation(projectKey, notebookName));

        deleteNotebookFiles(outF, getNotebookWithOutputsFile(projectKey, notebookName));
        deleteNotebookFiles(getCheckpointFile(projectKey, notebookName),
                getNotebookWithOutputsCheckpointFile(projectKey, notebookName));

        // Run directories are keyed by the file name, so notebook "report" is passed as
        // "report.ipynb".
        jupyterSecurityService.deleteNotebookRunDirectories(projectKey, notebookName+".ipynb");

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
                projectKey, notebookName, t.getUser(), TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_DELETE));

        insightsService.deleteForSource(projectKey, ITaggingService.TaggableType.JUPYTER_NOTEBOOK, notebookName);
    }

    /**
     * Rewrites kernelspec.name and kernelspec.display_name in the notebook metadata to match the
     * chosen code env and container config. Only python, julia and r have code envs; any other
     * language, such as "scala", returns before touching the metadata. When an env or container is
     * given, nb.metadata must already hold a "kernelspec" object.
     */
    private void setKernelName(String projectKey, JupyterUtils.NotebookSafeForWritingNew nb, String language, String envName, String containerConf) {

        logger.infoV("Setting kernel name lang=%s name=%s containerConf=%s", language, envName, containerConf);

        CodeEnvModel.EnvLang envLang;
        switch (language) {
        case "python":
            envLang = CodeEnvModel.EnvLang.PYTHON;
            break;
        case "julia":
            envLang = CodeEnvModel.EnvLang.JULIA;
            break;
        case "r":
            envLang = CodeEnvModel.EnvLang.R;
            break;
        default:
            logger.info("Language " + language + " doesn't offer code envs");
            return;
        }
        String bundleId = null;
        // On automation nodes a kernel for a versioned code env is tied to the project's active
        // bundle. If the env cannot be found, bundleId stays null and the kernel is named as for a
        // non-versioned env.
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            AutomationNodeCodeEnvsService codeEnvsServices = (AutomationNodeCodeEnvsService) SpringUtils.getBean(AutomationNodeCodeEnvsService.class);
            try {
                CodeEnvModel.AutomationEnvRootDef env = codeEnvsServices.getEnvRootDef(envLang, envName);
                if(env.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {
                    bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
                }
            }catch(Exception e) {
                //We could not find the env so null for bundleId
                logger.warn("Could not find environment "+envName+", assuming not versioned", e);
            }
        }

        // A real env name, meaning neither blank nor "__BUILTIN__", wins over everything else. The
        // name and display name are then built from env, project, bundle and container config
        // together.
        if(!"__BUILTIN__".equals(envName) && StringUtils.isNotBlank(envName)){
            nb.metadata.getAsJsonObject("kernelspec").addProperty("name", JupyterCodeEnvUtils.getKernelName(envLang, envName, projectKey, bundleId, containerConf));
            nb.metadata.getAsJsonObject("kernelspec").addProperty("display_name", JupyterCodeEnvUtils.getDisplayName(envLang, envName, projectKey, bundleId, containerConf));
        } else if (StringUtils.isNotBlank(containerConf)) {
            nb.metadata.getAsJsonObject("kernelspec").addProperty("name", JupyterCodeEnvUtils.getKernelName(envLang, null, null, null, containerConf));
            nb.metadata.getAsJsonObject("kernelspec").addProperty("display_name", JupyterCodeEnvUtils.getDisplayName(envLang, null, null, null, containerConf));
        } else {
            // With neither env nor container, Python notebooks fall back to the builtin kernel:
            // "python3" when its kernels folder exists, otherwise "python2". R and Julia keep
            // whatever kernelspec the template already held.
            switch (envLang) {
            case PYTHON:
                String overrideName = null;
                String overrideDisplayName = null;
                if (getKernelFolder("python3").isDirectory()) {
                    overrideName = "python3";
                    overrideDisplayName = "Python 3";
                }
                else {
                    overrideName = "python2";
                    overrideDisplayName =  "Python 2";
                }
                if (overrideName != null) {
                    nb.metadata.getAsJsonObject("kernelspec").addProperty("name", overrideName);
                    nb.metadata.getAsJsonObject("kernelspec").addProperty("display_name", overrideDisplayName);
                }
                break;
            case R:
            case JULIA:
            default:
                // Keep as is
                break;
            }
        }

        logger.info("Set kernel name done, metadata is now: " + JSON.log(nb.metadata));
    }
    /**
     * Folder of an installed kernel, jupyter-run/jupyter/kernels/<kernelName> under the
     * application's base directory; setKernelName only tests whether it is a directory.
     */
    public static File getKernelFolder(String kernelName) {
        return ApplicationConfigurator.getFile("jupyter-run", "jupyter", "kernels", kernelName);
    }

    /**
     * Linear scan of the project's notebooks with git information. It returns the first entry
     * whose associatedRecipe equals recipeName, or null when none does, and DSSAuthCtx.newNone()
     * is enough because the list call does not use the auth context.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry getNotebookForAssociatedRecipe(String projectKey, String recipeName) throws IOException {
        for (JupyterUtils.JupyterNotebookListEntry entry : listWithGitInformation(DSSAuthCtx.newNone(), projectKey)) {
            if (recipeName.equals(entry.associatedRecipe)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public void updateNotebookForRecipeDeletion(AuthCtx authCtx, String projectKey, String recipeName) throws IOException, CodedException {
        // Assuming there's only one left...
        JupyterUtils.JupyterNotebookListEntry nb = getNotebookForAssociatedRecipe(projectKey, recipeName);
        if (nb != null) {
            JupyterUtils.NotebookSafeForWritingNew nbContent = loadNotebook(authCtx, nb.projectKey, nb.name, false);
            if (nbContent.metadata != null) {
                if (nbContent.metadata.has("associatedRecipe")) {
                    nbContent.metadata.remove("associatedRecipe");
                }
                // The notebook stays tagged as the editor of a deleted recipe. The tagging service
                // hears of the new tag before the save, and the policy hook sees the edited
                // content before it is written.
                replaceTag(nbContent, "recipe-editor", "deleted-recipe-editor");
                taggingService.onObjectSaved(projectKey, Lists.newArrayList("deleted-recipe-editor"));
                customPolicyHooksRegistry.onPreObjectSave(TransactionContext.retrieveWrite().getUser(), nb, getNotebookEntryList(nb.projectKey, nb.name, nbContent));
                saveNotebook(authCtx, nb.projectKey, nb.name, nbContent);
            }
        }
    }

    @Override
    public void associateNotebookWithRecipe(AuthCtx authCtx, String projectKey, String nbkName, String recipeName) throws IOException, CodedException {
        // getMandatory fails on an unknown name. Metadata is created when missing,
        // associatedRecipe is overwritten, and "deleted-recipe-editor" is swapped back to
        // "recipe-editor".
        JupyterUtils.JupyterNotebookListEntry nb = getMandatory(projectKey, nbkName, true);
        if (nb != null) {
            JupyterUtils.NotebookSafeForWritingNew nbContent = loadNotebook(authCtx, nb.projectKey, nb.name, false);
            if (nbContent.metadata == null) {
                nbContent.metadata = new JsonObject();
            }
            nbContent.metadata.addProperty("associatedRecipe", recipeName);
            replaceTag(nbContent, "deleted-recipe-editor", "recipe-editor");
            taggingService.onObjectSaved(projectKey, com.google.common.collect.Lists.newArrayList("recipe-editor"));

            customPolicyHooksRegistry.onPreObjectSave(TransactionContext.retrieveWrite().getUser(), nb, getNotebookEntryList(nb.projectKey, nb.name, nbContent));
            saveNotebook(authCtx, nb.projectKey, nb.name, nbContent);
        }
    }

    /**
     * Removes every occurrence of tagToRemove and appends tagToAdd at the end, creating the tags
     * array when absent. For ["a","recipe-editor"] with recipe-editor swapped for
     * deleted-recipe-editor, the result is ["a","deleted-recipe-editor"].
     */
    private static void replaceTag(JupyterUtils.NotebookSafeForWritingNew nbContent, String tagToRemove, String tagToAdd) {
        if (!nbContent.metadata.has("tags")) {
            nbContent.metadata.add("tags", new JsonArray());
        }
        JsonArray tags = nbContent.metadata.get("tags").getAsJsonArray();
        // Matches are collected first and removed afterwards, so removing them does not shift
        // indices during the scan; each collected element removes one equal entry, so duplicates
        // all go.
        List<JsonElement> tagsToRemove = new ArrayList<>();
        for (int idx = 0; idx < tags.size(); idx++) {
            if (tagToRemove.equals(tags.get(idx).getAsString())) {
                tagsToRemove.add(tags.get(idx));
            }
        }
        for (JsonElement oldTag : tagsToRemove) {
            tags.remove(oldTag);
        }
        tags.add(new JsonPrimitive(tagToAdd));
    }

    @Override
    public void updateNotebookForRecipeRenaming(AuthCtx authCtx, String projectKey, String oldRecipeName, String newRecipeName) throws IOException, CodedException {
        // Assuming there's only one left...
        JupyterUtils.JupyterNotebookListEntry nb = getNotebookForAssociatedRecipe(projectKey, oldRecipeName);
        if (nb != null) {
            JupyterUtils.NotebookSafeForWritingNew nbContent = loadNotebook(authCtx, nb.projectKey, nb.name, false);
            if (nbContent.metadata == null) {
                nbContent.metadata = new JsonObject();
            }
            nbContent.metadata.addProperty("associatedRecipe", newRecipeName);
            customPolicyHooksRegistry.onPreObjectSave(TransactionContext.retrieveWrite().getUser(), nb, getNotebookEntryList(nb.projectKey, nb.name, nbContent));
            saveNotebook(authCtx, nb.projectKey, nb.name, nbContent);
        }
    }

    /**
     * Creates or regenerates the editor notebook of a code recipe. If a notebook is already tied
     * to the recipe, its name is reused and its file is overwritten while its tags, git link,
     * descriptions and creator are kept; otherwise a new name is derived. The notebook's cells
     * come from converting the recipe payload, and the template only supplies kernel and metadata.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry createNotebookForRecipe(AuthCtx user, String projectKey, AnyLoc analyzedRecipe, CodeEnvSelection codeEnvSelection, ContainerExecSelection containerSelection) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        SerializedRecipe recipe = recipesDAO.getMandatory(analyzedRecipe);
        JupyterUtils.JupyterNotebookListEntry jupy = getNotebookForAssociatedRecipe(projectKey, recipe.name);
        String language = recipeTypeToLanguage(recipe.getType());
        String nbName;
        if (jupy == null) {
            // Every existing notebook name is registered through addAlreadyTransmogrified before
            // transmogrify derives the new name from "notebook editor for <recipe name>".
            StringTransmogrifier st = new StringTransmogrifier();
            for(JupyterUtils.JupyterNotebookListEntry entry: listSimple(DSSAuthCtx.newNone(), projectKey)) {
                st.addAlreadyTransmogrified(entry.name);
            }
            nbName = st.transmogrify("notebook editor for " + recipe.name);
        } else {
            nbName = jupy.name;
        }
        RelFile outF = getNotebookFile(projectKey, nbName);

        // The first STANDALONE template for the language is used. If no template exists for it,
        // get(0) throws.
        AbstractTemplateService.TemplateDescs<NotebookTemplateDesc> templates =  templatesService.listOfType(NotebookTemplateDesc.NotebookTemplateType.STANDALONE,  language);
        // Picks the first available template
        JupyterUtils.NotebookSafeForWritingNew nb = templatesService.expandJupyter(projectKey, templates.templates.get(0), NotebookTemplateDesc.NotebookTemplateType.STANDALONE, null);

        // Scala recipes give a null envLang, so no code env is selected. setKernelName also
        // returns early for "scala".
        CodeEnvModel.EnvLang envLang =
                "python".equals(language) ? CodeEnvModel.EnvLang.PYTHON :
                        "r".equals(language) ? CodeEnvModel.EnvLang.R :
                                "julia".equals(language) ? CodeEnvModel.EnvLang.JULIA :
                                        null;
        String envName = null;
        String containerConf = null;

        logger.info("Finding envName for notebook envLang=" + envLang
                + " envSelection=" + ( codeEnvSelection != null ? JSON.log(codeEnvSelection) : null)
                + " containerSelection=" + ( containerSelection != null ? JSON.log(containerSelection) : null));
        if(envLang != null && codeEnvSelection != null) {
            envName = new CodeEnvSelector().selectForRecipe(projectKey, envLang, codeEnvSelection);
        }
        if(containerSelection != null) {
            containerConf = new ContainerExecConfigSelector().selectConfName_autoTXN(user, projectKey, containerSelection);
        }
        logger.info("Selected env for notebook : " + envName);
        // An empty env selection is passed as "__BUILTIN__". setKernelName treats it like no env
        // at all: it uses the container config if there is one, else the builtin Python kernel or
        // the template's own kernelspec.
        setKernelName(projectKey, nb, language, StringUtils.defaultIfEmpty(envName, "__BUILTIN__"), containerConf);

        List<String> tags = Lists.newArrayList("recipe-editor");
        // Must run before the conversion below, since the converter receives nb.metadata and the
        // metadata it carries is what ends up in the written notebook.
        setOrRetrieveAllMetaData(user, nb, tags, jupy, recipe.name);

        JsonObject notebookContent = codeConvService.recipeToNotebook(recipe.getType(), recipesDAO.getPayloadOrNull(projectKey, recipe.name), nb.metadata);

        // The hook receives the converted notebook exactly as it will be written, with null as the
        // previous state, even when an existing notebook is being regenerated.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), null, getNotebookEntryList(projectKey, nbName, JSON.parse(notebookContent, JupyterUtils.NotebookSafeForWritingNew.class)));
        // Written directly through the transaction rather than saveNotebook, so no with-outputs
        // copy is produced and no git-reference encryption step runs here.
        t.writeObject(outF, notebookContent);

        // The checkpoint copies the file just written, so a fresh notebook starts with a
        // checkpoint identical to itself.
        createCheckpoint(projectKey, nbName);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
                projectKey, nbName, t.getUser(), TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_CREATE));

        taggingService.onObjectSaved(projectKey, tags);
        return getMandatory(projectKey, nbName, false);
    }

    /**
     * Fills nb.metadata for a recipe notebook. When regenerating an existing notebook (jupy
     * non-null), it carries over that notebook's tags, encrypted git reference, last git
     * interaction, descriptions, creation tag, creator and creation time; otherwise it uses the
     * given tags. setCommonMetadata then fills only what is still missing, so tags land only if
     * the template holds no tags array.
     */
    private void setOrRetrieveAllMetaData(AuthCtx user, JupyterUtils.NotebookSafeForWritingNew nb, List<String> tags, JupyterUtils.JupyterNotebookListEntry jupy, String recipeName) {
        // set associatedRecipe
        nb.metadata.addProperty("associatedRecipe", recipeName);

        // set retrieve metadata
        JsonArray tagsArr = new JsonArray();
        if (jupy != null) {
            jupy.tags.forEach(tag -> tagsArr.add(new JsonPrimitive(tag)));
            JsonObject dkuMetadata = new JsonObject();
            // The reference from the list entry is encrypted before it is stored in metadata.
            dkuMetadata.add("gitReference", JSON.toJsonObject(gitReferencesService.encryptProjectGitReference(user, jupy.gitReference)));
            dkuMetadata.addProperty(JupyterUtils.gitKeyLastInteraction, jupy.lastGitInteraction);
            nb.metadata.add("dkuGit", dkuMetadata);
            nb.metadata.addProperty("shortdesc", jupy.shortDesc);
            nb.metadata.addProperty("description", jupy.description);
            nb.metadata.add("creationTag", JSON.toJsonObject(jupy.creationTag));
            nb.metadata.addProperty("creator", jupy.creator);
            if (jupy.creationTag != null){
                // createdOn is copied only when a creation tag exists. Otherwise setCommonMetadata
                // sets it to the current time.
                nb.metadata.addProperty("createdOn", jupy.creationTag.getLastModifiedOn());
            }
        }else {
            // new tags creation
            tags.forEach(tag -> tagsArr.add(new JsonPrimitive(tag)));
        }
        setCommonMetadata(user, nb, tagsArr);
    }

    /**
     * Creates a new notebook bound to a dataset from a starter-code template. It fails if the name
     * exists or the dataset is unknown, then expands the template for that dataset, sets the
     * kernel, writes the file and a checkpoint, and queues the create event. Enterprise-library
     * template use is recorded after commit.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry createNotebookForDataset(AuthCtx user, String projectKey, String nbName, EnterpriseNotebookStarterCodeTemplate templateReference, AnyLoc analyzedDataset, String envName, String containerConfName) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile outF = getNotebookFile(projectKey, nbName);

        if (t.exists(outF)) {
            throw ErrorContext.iaef("Notebook %s already exists", nbName);
        }

        // Validity check
        SerializedDataset d = datasetsDAO.getMandatory(analyzedDataset);

        // Only DATASET and PRE_BUILT templates are accepted. The kind returned is the template's
        // own, so the kind check inside loadNotebookTemplate passes for either.
        EnterpriseNotebookStarterCodeTemplate.TemplateKind datasetNotebookTemplateKind = resolveDatasetNotebookTemplateKind(templateReference);
        JupyterUtils.NotebookSafeForWritingNew nb = loadNotebookTemplate(user, projectKey, templateReference, datasetNotebookTemplateKind, NotebookTemplateDesc.NotebookTemplateType.DATASET, d);

        String language = getNotebookTemplateLanguage(templateReference);
        // A language in the expanded template's kernelspec overrides the subtype language after
        // lowercasing, so "Python" becomes "python", which is what setKernelName's switch expects.
        if (nb.metadata != null && nb.metadata.has("kernelspec") && nb.metadata.get("kernelspec").getAsJsonObject().has("language")) {
            language = nb.metadata.get("kernelspec").getAsJsonObject().get("language").getAsString().toLowerCase();
        }
        logger.info("Create notebook in envName=" + envName + " containerConf=" + containerConfName +
                " language=" + language);
        setKernelName(projectKey, nb, language, envName, containerConfName);
        // Stores the dataset's smart name as seen from this project, which
        // JupyterUtils.getAssociatedDataset later reads back.
        nb.metadata.addProperty("analyzedDataset", analyzedDataset.getSmartName(projectKey));
        setCommonMetadata(user, nb, new JsonArray());
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), null, getNotebookEntryList(projectKey, nbName, nb));
        t.writeObject(outF, nb);

        createCheckpoint(projectKey, nbName);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
                projectKey, nbName, t.getUser(), TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_CREATE));
        recordStarterCodeTemplateUse(user, projectKey, nbName, templateReference);
        return getMandatory(projectKey, nbName, true);
    }

    /**
     * Like createNotebookForDataset, but for a retrievable knowledge object. The code env and
     * container config come from that object, not from the caller, and the template kind must be
     * RETRIEVABLE_KNOWLEDGE.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry createNotebookForRetrievableKnowledge(AuthCtx user, String projectKey, String nbName, EnterpriseNotebookStarterCodeTemplate templateReference,
            AnyLoc analyzedRetrievableKnowledgeLoc) throws Exception {
        RelFile outF = getNotebookFile(projectKey, nbName);

        RWTransactionRef t = TransactionContext.retrieveWrite();
        if (t.exists(outF)) {
            throw ErrorContext.iaef("Notebook %s already exists", nbName);
        }

        RetrievableKnowledge retrievableKnowledge = retrievableKnowledgeDAO.getMandatoryUnsafe(analyzedRetrievableKnowledgeLoc);
        String containerConf = retrievableKnowledge.containerExecSelection.containerConf;
        String envName = retrievableKnowledge.envSelection.envName;

        JupyterUtils.NotebookSafeForWritingNew nb =  loadNotebookTemplate(user, projectKey, templateReference, EnterpriseNotebookStarterCodeTemplate.TemplateKind.RETRIEVABLE_KNOWLEDGE, NotebookTemplateDesc.NotebookTemplateType.RETRIEVABLE_KNOWLEDGE, null);
        // The knowledge object is expanded into the loaded template before its kernelspec language
        // is read below.
        nb = templatesService.expandRetrievableKnowledgeNotebook(nb, retrievableKnowledge);

        String language = getNotebookTemplateLanguage(templateReference);
        if (nb.metadata != null && nb.metadata.has("kernelspec") && nb.metadata.get("kernelspec").getAsJsonObject().has("language")) {
            language = nb.metadata.get("kernelspec").getAsJsonObject().get("language").getAsString().toLowerCase();
        }
        logger.info("Create notebook in envName=" + envName + " containerConf=" + containerConf + " language=" + language);
        setKernelName(projectKey, nb, language, envName, containerConf);
        setCommonMetadata(user, nb, new JsonArray());

        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), null, getNotebookEntryList(projectKey, nbName, nb));
        t.writeObject(outF, nb);

        createCheckpoint(projectKey, nbName);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
                projectKey, nbName, t.getUser(), TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_CREATE));

        recordStarterCodeTemplateUse(user, projectKey, nbName, templateReference);
        return getMandatory(projectKey, nbName, false);
    }

    /**
     * Creates an empty-context notebook from a STANDALONE template. The language comes only from
     * the template subtype, with no kernelspec override, and the env and container config are used
     * as given.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry createStandaloneNotebook(AuthCtx user, String projectKey, String nbName, EnterpriseNotebookStarterCodeTemplate templateReference, String envName, String containerConfName) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile outF = getNotebookFile(projectKey, nbName);

        if (t.exists(outF)) {
            throw ErrorContext.iaef("Notebook %s already exists", nbName);
        }

        JupyterUtils.NotebookSafeForWritingNew nb =  loadNotebookTemplate(user, projectKey, templateReference, EnterpriseNotebookStarterCodeTemplate.TemplateKind.STANDALONE, NotebookTemplateDesc.NotebookTemplateType.STANDALONE, null);

        String language = getNotebookTemplateLanguage(templateReference);
        setKernelName(projectKey, nb, language, envName, containerConfName);
        setCommonMetadata(user, nb, new JsonArray());

        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), null, getNotebookEntryList(projectKey, nbName, nb));
        t.writeObject(outF, nb);

        createCheckpoint(projectKey, nbName);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
                projectKey, nbName, t.getUser(), TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_CREATE));

        recordStarterCodeTemplateUse(user, projectKey, nbName, templateReference);
        return getMandatory(projectKey, nbName, true);
    }

    /**
     * Validates the template reference and loads it either from the enterprise asset library or
     * from the legacy custom and plugin templates. Only enterprise templates may name a
     * collection, and plugin templates must name a plugin. dataset is non-null only for dataset
     * notebooks and triggers dataset expansion.
     */
    JupyterUtils.NotebookSafeForWritingNew loadNotebookTemplate(AuthCtx user,
                                                                String projectKey,
                                                                EnterpriseNotebookStarterCodeTemplate template,
                                                                EnterpriseNotebookStarterCodeTemplate.TemplateKind requiredTemplateType,
                                                                NotebookTemplateDesc.NotebookTemplateType expectedTemplateType,
                                                                @Nullable SerializedDataset dataset) throws Exception {
        validateStarterCodeReference(template, requiredTemplateType);
        if(template.templateSource == EnterpriseNotebookStarterCodeTemplate.TemplateSource.ENTERPRISE_ASSET_LIBRARY) {
            return loadEnterpriseAssetLibraryNotebookTemplate(user, projectKey, template, requiredTemplateType, dataset);
        }
        if (StringUtils.isNotBlank(template.collectionId)) {
            throw new IllegalArgumentException("Only enterprise starter code templates can specify a collection");
        }
        if (template.templateSource == EnterpriseNotebookStarterCodeTemplate.TemplateSource.PLUGIN && StringUtils.isBlank(template.pluginId)) {
            throw new IllegalArgumentException("Plugin starter code templates must specify a plugin");
        }
        // Fall back to the legacy custom or plugin templates
        String language = requiredTemplateType == EnterpriseNotebookStarterCodeTemplate.TemplateKind.PRE_BUILT
            ? PRE_BUILT_NOTEBOOK_TEMPLATE_LANGUAGE
            : getNotebookTemplateLanguage(template);
        // Any non-CUSTOM source reaching this point is looked up as PLUGIN, since
        // ENTERPRISE_ASSET_LIBRARY returned earlier and a null source fails validation.
        SnippetOrigin legacyOrigin = template.templateSource == EnterpriseNotebookStarterCodeTemplate.TemplateSource.CUSTOM
            ? SnippetOrigin.CUSTOM
            : SnippetOrigin.PLUGIN;
        NotebookTemplateDesc templateDesc = templatesService.getTemplate(expectedTemplateType, language, template.id, legacyOrigin, template.pluginId);
        return templatesService.expandJupyter(projectKey, templateDesc, expectedTemplateType, dataset);
    }

    /**
     * Maps the template subtype to a language through SUBTYPE_DESCRIPTOR, and returns null when
     * the subtype has no entry.
     */
    private static String getNotebookTemplateLanguage(EnterpriseNotebookStarterCodeTemplate template) {
        return EnterpriseNotebookStarterCodeTemplate.SUBTYPE_DESCRIPTOR.get(template.templateSubType);
    }

    private JupyterUtils.NotebookSafeForWritingNew loadEnterpriseAssetLibraryNotebookTemplate(AuthCtx user,
                                                                                      String projectKey,
                                                                                      EnterpriseNotebookStarterCodeTemplate template,
                                                                                      EnterpriseNotebookStarterCodeTemplate.TemplateKind requiredTemplateKind,
                                                                                      @Nullable SerializedDataset dataset
                                                                                      ) throws Exception {
        // The auth context must be a DSSAuthCtx, since the permission check needs one, and a
        // collection id is required; either failure gives the same message.
        if (!(user instanceof DSSAuthCtx dssAuthCtx) || StringUtils.isBlank(template.collectionId)) {
            throw new IllegalArgumentException("Enterprise starter code templates must specify a readable collection");
        }
        // Read permission on the collection is checked before the template is fetched.
        enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(template.collectionId, dssAuthCtx);
        EnterpriseStarterCodeTemplate enterpriseStarterCodeTemplate = enterpriseAssetLibraryService.getStarterCodeTemplate(template.collectionId, template.id, user);
        if (!(enterpriseStarterCodeTemplate instanceof EnterpriseNotebookStarterCodeTemplate notebookStarterCodeTemplate)) {
            throw new IllegalArgumentException("Starter code " + template.id + " is not a notebook template");
        }
        // The stored template must be a notebook template of the required kind and must list the
        // requested subtype name, so a reference claiming a kind or subtype the stored template
        // lacks is rejected.
        if (notebookStarterCodeTemplate.templateKind != requiredTemplateKind
                || template.templateSubType == null
                || !notebookStarterCodeTemplate.hasTemplateSubTypeName(template.templateSubType.getName())) {
            throw new IllegalArgumentException("Starter code " + template.id + " is not compatible with the requested notebook template");
        }
        JupyterUtils.NotebookSafeForWritingNew notebook = copyNotebookStarterCode(notebookStarterCodeTemplate);
        // Without a dataset the copied notebook is returned as stored; with one, it is expanded
        // for that dataset.
        return dataset == null
                ? notebook
                : templatesService.expandDatasetNotebook(projectKey, notebook, dataset);
    }

    /**
     * Accepts DATASET and PRE_BUILT templates for dataset notebooks and returns the template's own
     * kind; any other kind, including null, throws.
     */
    private static EnterpriseNotebookStarterCodeTemplate.TemplateKind resolveDatasetNotebookTemplateKind(EnterpriseNotebookStarterCodeTemplate template) {
        EnterpriseNotebookStarterCodeTemplate.TemplateKind kind = template.templateKind;
        if (kind != EnterpriseNotebookStarterCodeTemplate.TemplateKind.DATASET
                && kind != EnterpriseNotebookStarterCodeTemplate.TemplateKind.PRE_BUILT) {
            throw new IllegalArgumentException("Starter code " + template.id + " is not compatible with dataset notebook creation");
        }
        return kind;
    }

    /**
     * Rejects references that are not notebook templates, whose kind differs from the required
     * one, or that lack a subtype or a source.
     */
    private static void validateStarterCodeReference(EnterpriseNotebookStarterCodeTemplate template,
                                                     EnterpriseNotebookStarterCodeTemplate.TemplateKind requiredTemplateKind) {
        if (template.templateType != EnterpriseStarterCodeTemplate.TemplateType.NOTEBOOK) {
            throw new IllegalArgumentException("Starter code " + template.id + " is not a notebook template");
        }
        EnterpriseNotebookStarterCodeTemplate.TemplateKind templateKind = template.templateKind;
        if (templateKind != requiredTemplateKind) {
            throw new IllegalArgumentException("Starter code " + template.id + " is not compatible with the requested notebook template");
        }
        if (template.templateSubType == null || template.templateSource == null) {
            throw new IllegalArgumentException("Starter code " + template.id + " has inconsistent template metadata");
        }
    }

    /**
     * Works on the result of JSON.deepCopy rather than on template.notebookData itself, and throws
     * when that result is null. Cells are normalized for storage before the notebook is used.
     */
    private static JupyterUtils.NotebookSafeForWritingNew copyNotebookStarterCode(EnterpriseNotebookStarterCodeTemplate template) {
        JupyterUtils.NotebookSafeForWritingNew notebook = JSON.deepCopy(template.notebookData);
        if (notebook == null) {
            throw new IllegalArgumentException("Notebook starter code " + template.id + " is invalid");
        }
        JupyterUtils.normalizeNotebookCellsForStorage(notebook);
        return notebook;
    }

    /**
     * Only enterprise-library templates are recorded, and only after the transaction commits, so a
     * creation that rolls back leaves no usage record. A database error while recording is logged
     * and not rethrown.
     */
    private void recordStarterCodeTemplateUse(AuthCtx user, String projectKey, String targetId, EnterpriseNotebookStarterCodeTemplate template) {
        if(template.templateSource == EnterpriseNotebookStarterCodeTemplate.TemplateSource.ENTERPRISE_ASSET_LIBRARY) {
            TransactionContext.retrieveWrite().onPostCommit(() -> {
                try {
                    enterpriseAssetLibraryUsageService.recordStarterCodeTemplateUse(
                            template.collectionId,
                            template.id,
                            new EnterpriseAssetUsageTarget(projectKey, ITaggingService.TaggableType.JUPYTER_NOTEBOOK.name(), targetId),
                            user.getIdentifier());
                } catch (SQLException e) {
                    logger.error("Failed to record usage of starter code template " + template.id, e);
                }
            });
        }
    }

    /**
     * A plain install keeps any recipe association the uploaded notebook carries.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry installNotebookFromFile(AuthCtx user, String projectKey, String nbName, @Nullable AnyLoc analyzedDataset, JupyterUtils.NotebookSafeForWritingNew nb) throws IOException {
        return installNotebookFromFile(user, projectKey, nbName, analyzedDataset, nb, false);
    }

    /**
     * Installs an uploaded or copied notebook under a new name and fails if the name exists. A
     * notebook without metadata is saved exactly as given, skipping every metadata step.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry installNotebookFromFile(AuthCtx user, String projectKey, String nbName, @Nullable AnyLoc analyzedDataset, JupyterUtils.NotebookSafeForWritingNew nb, boolean fromCopy) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile outF = getNotebookFile(projectKey, nbName);

        if (t.exists(outF)) {
            throw ErrorContext.iaef("Notebook %s already exists", nbName);
        }

        if (nb.metadata != null) {
            // When the metadata lacks a kernelspec but getKernelSpecInfo still finds kernel
            // information, a kernelspec is built from the derived language alone. If
            // getLanguageFromKernelName returns "python", the result is
            // {"language":"python","name":"python","display_name":"python"}.
            if (! nb.metadata.has("kernelspec")) {
                JupyterUtils.JupyterKernelSpecInNotebook specInfo = JupyterUtils.getKernelSpecInfo(nb);
                if(specInfo != null) {
                    String language = JupyterCodeEnvUtils.getLanguageFromKernelName(StringUtils.defaultIfBlank(specInfo.name, "unknown"));
                    JsonObject ks = new JsonObject();
                    ks.addProperty("language", language);
                    ks.addProperty("name", language);
                    ks.addProperty("display_name", language);
                    nb.metadata.add("kernelspec", ks);
                }
            }
            if (analyzedDataset != null) {
                nb.metadata.addProperty("analyzedDataset", analyzedDataset.getSmartName(projectKey));
            }
            // Creator, creation time, tags and custom fields are only added when the upload lacks
            // them.
            setCommonMetadata(user, nb, new JsonArray());

            // A copied notebook loses its recipe association and the "recipe-editor" tag, so two
            // notebooks do not both claim to edit the same recipe.
            if(fromCopy && nb.metadata.has("associatedRecipe")) {
                nb.metadata.remove("associatedRecipe");
                if(nb.metadata.has("tags")) {
                    JsonArray tags = nb.metadata.getAsJsonArray("tags");
                    tags.remove(new JsonPrimitive("recipe-editor"));
                }
            }
        }
        // Goes through saveNotebook, so outputs are split off into the with-outputs copy when
        // stripping is on.
        saveNotebook(user, projectKey, nbName, nb);
        createCheckpoint(projectKey, nbName);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
                projectKey, nbName, t.getUser(), TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_CREATE));

        taggingService.onObjectSaved(projectKey, JupyterUtils.readTagMetadata(nb, new ArrayList<>()));
        return getMandatory(projectKey, nbName, true);
    }

    /**
     * Replaces an existing notebook with uploaded content and fails when the notebook does not
     * exist. Missing tags, creator, modifiedBy and createdOn are filled in, but values present in
     * the upload are kept.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry updateNotebookFromFile(AuthCtx user, String projectKey, String nbName, JupyterUtils.NotebookSafeForWritingNew nb, @Nullable AnyLoc analyzedDataset) throws IOException{
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile outF = getNotebookFile(projectKey, nbName);

        JupyterUtils.JupyterNotebookListEntry nbEntry = jupyterCRUDService.get(projectKey, nbName, outF,true,true, true);
        if(nbEntry == null) throw ErrorContext.iaef("Notebook:%s does not exists", nbName);
        if (nb.metadata != null) {
            if (analyzedDataset != null) {
                nb.metadata.addProperty("analyzedDataset", analyzedDataset.getSmartName(projectKey));
            }
            addPropertyIfNotExist(nb.metadata, "tags", new JsonArray());
            addPropertyIfNotExist(nb.metadata, "createdOn", System.currentTimeMillis());
            addPropertyIfNotExist(nb.metadata, "creator", user.getIdentifier());
            addPropertyIfNotExist(nb.metadata, "modifiedBy", user.getIdentifier());
            // The existing git link is carried over, replacing any dkuGit block the upload had,
            // with the last interaction set to now. Without an existing link the upload's own
            // dkuGit stays.
            if(nbEntry.gitReference != null) {
                JsonObject dkuMetadata = new JsonObject();
                dkuMetadata.add("gitReference", JSON.toJsonObject(nbEntry.gitReference));
                dkuMetadata.addProperty(JupyterUtils.gitKeyLastInteraction, System.currentTimeMillis());
                nb.metadata.add("dkuGit", dkuMetadata);
            }
        }
        saveNotebook(user, projectKey, nbName, nb);
        createCheckpoint(projectKey, nbName);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
                projectKey, nbName, t.getUser(), TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_EDIT));

        taggingService.onObjectSaved(projectKey, JupyterUtils.readTagMetadata(nb, new ArrayList<>()));
        return getMandatory(projectKey, nbName, true);
    }

    /**
     * Re-saves a notebook so that outputs left in the versioned file move to the with-outputs
     * copy. It does nothing when stripping is off or the file has no outputs, and an unreadable or
     * missing file is logged without throwing.
     */
    @Override
    public void rewriteNotebook(AuthCtx authCtx, String projectKey, String notebookName) {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile nbF = getNotebookFile(projectKey, notebookName);

        try {
            JupyterUtils.NotebookSafeForWritingNew nb = t.readObjectUnsafe(nbF, JupyterUtils.NotebookSafeForWritingNew.class);

            if(!shouldStripCellsOutputs() || !containsCellsOutputs(nb)) {
                return;
            }
            saveNotebook(authCtx, projectKey, notebookName, nb);
            createCheckpoint(projectKey, notebookName);
        } catch (IOException e) {
            logger.error(String.format("Notebook does not exist, or cannot be rewritten: %s.%s", projectKey, notebookName), e);
        }

    }

    /**
     * Works on any ReadWriteFS, outside the transaction machinery. The file is rewritten only when
     * it has outputs, and those outputs are discarded, with no with-outputs copy written; read and
     * write errors are logged.
     */
    public void stripCellOutputsFromNotebookFile(ReadWriteFS readWriteFS, RelFile notebookFile) {
        try {
            if(readWriteFS.isFile(notebookFile)) {
                JupyterUtils.NotebookSafeForWritingNew nb = readWriteFS.readObject(notebookFile, JupyterUtils.NotebookSafeForWritingNew.class);
                if(containsCellsOutputs(nb)) {
                    readWriteFS.writeObject(notebookFile, nb.copyWithoutCellsOutputs());
                }
            }
        } catch (IOException e) {
            logger.error(String.format("Unable to strip cells from notebook file %s", notebookFile), e);
        }
    }

    /**
     * Stops every session on the notebook, whoever created it. The results of unloadSession are
     * ignored, so a session that fails to stop does not block the caller.
     */
    @Override
    public void unloadNotebookSessionsBeforeDeletion(AuthCtx authCtx, String projectKey, String notebookName) throws IOException {
        JupyterUtils.JupyterNotebookListEntry nbk = getJupyterNotebookWithActiveSessions(authCtx, projectKey, notebookName);
        for(JupyterUtils.ActiveSession as : nbk.activeSessions) {
            unloadSession(as.sessionId);
        }
    }

    /**
     * The read transaction covers only the file read and is closed before the HTTP call to list
     * sessions. Passing false makes sessions of every user count.
     */
    private JupyterUtils.JupyterNotebookListEntry getJupyterNotebookWithActiveSessions(AuthCtx authCtx, String projectKey, String notebookName) throws IOException {
        final JupyterUtils.JupyterNotebookListEntry nbk;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            nbk = getMandatoryUnsafe(projectKey, notebookName, false);
        }
        addActiveSessions(authCtx, Collections.singletonList(nbk), false);
        return nbk;
    }

    /**
     * Sends DELETE api/sessions/<id> with the shared-secret header, bounding connect and read by
     * getTimeout. 204 is success, 410 is success because the kernel was already gone, 404 is
     * failure with "Session not found", and any other status is failure with no message. Network
     * errors propagate as IOException.
     */
    @Override
    public NotebookSessionDeletion unloadSession(String sessionId) throws IOException {
        HttpDelete del = new HttpDelete(getURL() + "api/sessions/" + sessionId);
        int timeout = getTimeout();
        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .build();
        try (CloseableHttpClient httpClient = HttpClientBuilder.create()
                .addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR)
                .setDefaultRequestConfig(defaultRequestConfig)
                .build()){

            del.addHeader("X-DKU-IPythonSharedSecret", SharedSecretUtils.getSharedSecret(true));
            HttpResponse deleted = httpClient.execute(del);
            int deletionStatusCode = deleted.getStatusLine().getStatusCode();
            if (deletionStatusCode == 204) {
                return new NotebookSessionDeletion(true, null);
            } else if (deletionStatusCode == 410) {
                // Kernel has been deleted before the session
                return new NotebookSessionDeletion(true, "Kernel deleted before session");
            } else if (deletionStatusCode == 404) {
                return new NotebookSessionDeletion(false, "Session not found");
            } else {
                return new NotebookSessionDeletion(false, null);
            }
        }
    }

    /**
     * Python and PySpark recipes map to "python", R and SparkR to "r", Spark Scala to "scala" and
     * Julia to "julia"; any other recipe type throws.
     */
    private String recipeTypeToLanguage(String type) {
        if (PythonRecipeMeta.META.getType().equals(type) || PySparkRecipeMeta.META.getType().equals(type)) {
            return "python";
        } else if(RRecipeMeta.META.getType().equals(type) || SparkRRecipeMeta.META.getType().equals(type)) {
            return "r";
        } else if(SparkScalaRecipeMeta.META.getType().equals(type)) {
            return "scala";
        } else if(JuliaRecipeMeta.META.getType().equals(type)) {
            return "julia";
        } else {
            throw ErrorContext.iae("Unknown recipe type:" + type);
        }
    }

    /**
     * Access needs both permission to run code and permission to create active web content; admin
     * status is reported only for users who pass.
     */
    @Override
    public JupyterUserAuthorization getJupyterUserAuthorization(String login) throws IOException {
        JupyterUserAuthorization userAuthorization = new JupyterUserAuthorization();

        AuthCtx liu = DSSAuthCtx.forUserFromUI(usersService, login, null);
        if (!canAccess(liu)) {
            userAuthorization.accessAllowed = false;
            return userAuthorization;
        }
        userAuthorization.accessAllowed = true;
        userAuthorization.admin = liu.isAdmin();

        return userAuthorization;
    }

    /**
     * Resolves the Python kernel for a code-env selection and reads its display name from the live
     * server. Failing to select the env or to query the server gives an empty result, and so does
     * an Error thrown while building the kernel name.
     */
    @Override
    public Optional<Pair<String,String>> getNameAndDisplayNameOfKernelSpecs(String projectKey, CodeEnvSelection envSelection) {
        // Only Python kernels are looked up here
        String envName;
        try{
           envName = new CodeEnvSelector().selectForDoctor(projectKey, envSelection);
        } catch (IOException e){
            return Optional.empty();
        }
        String kernelSpecName;
        try {
            kernelSpecName = JupyterCodeEnvUtils.getKernelName(CodeEnvModel.EnvLang.PYTHON, envName, null, null, null);
        } catch(Error e) {
            return Optional.empty();
        }
        String kernelSpecDisplayName;
        try {
            KernelSpec kernelSpecs = getKernelSpecs(kernelSpecName);
            kernelSpecDisplayName = kernelSpecs.displayName;
        } catch (IOException e) {
            return Optional.empty();
        }
        return Optional.of(Pair.of(kernelSpecName, kernelSpecDisplayName));
    }

    /**
     * Returns the projects a user may open notebooks in: existing project keys, narrowed to
     * projectKeyListIn unless it is null. Admins get all of them, and other users only those where
     * they hold WRITE_CONF. Users without code and web-content access get an empty list, and the
     * order follows the HashSet.
     */
    @Override
    public List<String> listAuthorizedProjects(String user, List<String> projectKeyListIn) throws IOException, DKUSecurityException{
        AuthCtx liu = DSSAuthCtx.forUserFromUI(usersService, user, null);
        if (!canAccess(liu)) {
            return Collections.emptyList();
        }

        Set<String> projectKeyList = new HashSet<>(projectsService.listProjectKeys());
        if (projectKeyListIn != null)
            projectKeyList.retainAll(projectKeyListIn);

        if (liu.isAdmin()) {
            return new ArrayList<>(projectKeyList);
        }

        List<String> authorizedProjects = new ArrayList<>();
        for (String projectKey : projectKeyList) {
            if (permService.hasProjectPrivilege(liu, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                authorizedProjects.add(projectKey);
            }
        }
        return authorizedProjects;
    }

    /**
     * Both checks must pass.
     */
    private boolean canAccess(AuthCtx liu) {
        return liu.isSafeCodeAllowed() && permService.canCreateActiveWebContent(liu);
    }

    @Override
    public RelFile getNotebooksDir(String projectKey) {
        return JupyterUtils.getNotebooksDir(JupyterUtils.getProjectRootDir(projectKey));
    }

    @Override
    public RelFile getCheckpointsDir(String projectKey, List<String> chunks) {
        return getCheckpointsDir(JupyterUtils.getProjectRootDir(projectKey), chunks);
    }
    /**
     * Walks every chunk except the last, which is the file name, and appends ".ipynb_checkpoints".
     * For chunks ["team","report"] it gives <notebooks>/team/.ipynb_checkpoints.
     */
    private RelFile getCheckpointsDir(RelFile projectRootDir, List<String> chunks) {
        RelFile currentDir = JupyterUtils.getNotebooksDir(projectRootDir);
        for (int idx = 0; idx < chunks.size() - 1; idx ++) {
            currentDir = currentDir.append(chunks.get(idx));
        }
        return currentDir.append(".ipynb_checkpoints");
    }

    @Override
    public RelFile getNotebookFile(String projectKey, String notebookName) {
        return jupyterCRUDService.getNotebookFile(projectKey, notebookName);
    }
    /**
     * Splits the name on "/" into subfolders and adds ".ipynb" to the last part, so "team/report"
     * becomes <notebooks>/team/report.ipynb. Arrays.asList allows set, which is all that is needed
     * here.
     */
    public RelFile getNotebookFile(RelFile projectRootDir, String notebookName) {
        List<String> chunks = Arrays.asList(notebookName.split("/"));
        chunks.set(chunks.size() - 1, chunks.get(chunks.size() - 1) + ".ipynb");
        return JupyterUtils.getNotebooksDir(projectRootDir).append(chunks.toArray(new String[0]));
    }

    @Override
    public RelFile getCheckpointFile(String projectKey, String notebookName) {
        return getCheckpointFile(JupyterUtils.getProjectRootDir(projectKey), notebookName);
    }
    /**
     * "team/report" becomes <notebooks>/team/.ipynb_checkpoints/report-checkpoint.ipynb, following
     * Jupyter's checkpoint layout.
     */
    public RelFile getCheckpointFile(RelFile projectRootDir, String notebookName) {
        List<String> chunks = Arrays.asList(notebookName.split("/"));
        String checkpointName = chunks.get(chunks.size() - 1) + "-checkpoint.ipynb";
        return getCheckpointsDir(projectRootDir, chunks).append(checkpointName);
    }

    @Override
    public File getNotebooksDirAsFile(String projectKey) {
        // Same directory as getNotebooksDir, resolved as a plain File under the "config" root.
        return DKUApp.getFile("config", getNotebooksDir(projectKey).getFullPath());
    }

    @Override
    public File getNotebooksWithOutputsDir(String projectKey) {
        // Plain directory holding the with-outputs copies, outside the transactional store:
        // notebook_results/jupyter/<projectKey>.
        return DKUApp.getFile("notebook_results", "jupyter", projectKey);
    }

    @Override
    public File getNotebookFileAsFile(String projectKey, String notebookName) {
        // Same splitting as getNotebookFile, resolved under the plain notebooks directory with
        // DKUFileUtils.getWithin.
        List<String> chunks = Arrays.asList(notebookName.split("/"));
        chunks.set(chunks.size() - 1, chunks.get(chunks.size() - 1) + ".ipynb");
        return DKUFileUtils.getWithin(getNotebooksDirAsFile(projectKey), chunks.toArray(new String[0]));
    }

    @Override
    public File getNotebookWithOutputsFile(String projectKey, String notebookName) {
        // "team/report" in project P becomes notebook_results/jupyter/P/team/report.ipynb.
        List<String> chunks = Arrays.asList(notebookName.split("/"));
        chunks.set(chunks.size() - 1, chunks.get(chunks.size() - 1) + ".ipynb");
        return DKUFileUtils.getWithin(getNotebooksWithOutputsDir(projectKey), chunks.toArray(new String[0]));
    }

    @Override
    public File getNotebookWithOutputsCheckpointDir(String projectKey, List<String> chunks) {
        // Mirrors the transactional checkpoint directory under the with-outputs root, skipping the
        // last chunk, which is the file name.
        File currentDir = getNotebooksWithOutputsDir(projectKey);
        for (int idx = 0; idx < chunks.size() - 1; idx ++) {
            currentDir = new File(currentDir, chunks.get(idx));
        }
        return new File(currentDir, ".ipynb_checkpoints");
    }

    @Override
    public File getNotebookWithOutputsCheckpointFile(String projectKey, String notebookName) {
        List<String> chunks = Arrays.asList(notebookName.split("/"));
        String checkpointName = chunks.get(chunks.size() - 1) + "-checkpoint.ipynb";
        return new File(getNotebookWithOutputsCheckpointDir(projectKey, chunks), checkpointName);
    }

    /**
     * True only when the with-outputs file exists, both files parse, and the stored notebook
     * equals the outputs copy once outputs are removed. Any read failure is logged and counts as
     * not up to date, and a read transaction must be open.
     */
    @Override
    public boolean isNotebookWithOutputsUpToDate(String projectKey, String notebookName) {
        File nbWithOutputsF = getNotebookWithOutputsFile(projectKey, notebookName);
        if (!nbWithOutputsF.isFile()) {
            return false;
        }
        JupyterUtils.NotebookSafeForWritingNew nbWithOutputs;
        try {
            nbWithOutputs = JSON.parseFile(nbWithOutputsF, JupyterUtils.NotebookSafeForWritingNew.class);
        } catch (IOException e) {
            logger.warn("Unable to read notebook-with-outputs file: " + nbWithOutputsF, e);
            return false;
        }

        TransactionRef t = TransactionContext.retrieveRead();
        RelFile nbF = getNotebookFile(projectKey, notebookName);

        JupyterUtils.NotebookSafeForWritingNew nb;
        try {
            nb  = t.readObjectUnsafe(nbF, JupyterUtils.NotebookSafeForWritingNew.class);
        } catch (IOException e) {
            logger.warn("Unable to read notebook file: " + nbF, e);
            return false;
        }

        return isNotebookWithOutputsUpToDate(nb, nbWithOutputs);
    }

    /**
     * Opens its own read transaction for the stored notebook. If the outputs copy is missing,
     * unreadable or stale, it is overwritten with the stored notebook, which drops outputs that no
     * longer match the code. A write failure there is only logged.
     */
    @Override
    public void ensureNotebookWithOutputsIsUpToDate_NT(AuthCtx authCtx, String projectKey, String notebookName) throws IOException {
        RelFile nbF = getNotebookFile(projectKey, notebookName);
        JupyterUtils.NotebookSafeForWritingNew nb;
        try (Transaction t = transactionService.beginRead()) {
            nb = t.readObject(nbF, JupyterUtils.NotebookSafeForWritingNew.class);
        }
        File nbWithOutputsF = getNotebookWithOutputsFile(projectKey, notebookName);
        JupyterUtils.NotebookSafeForWritingNew nbWithOutputs = null;
        try {
            nbWithOutputs = JSON.parseFile(nbWithOutputsF, JupyterUtils.NotebookSafeForWritingNew.class);
        } catch (IOException e) {
            logger.warn("Unable to read notebook-with-outputs file: " + nbWithOutputsF, e);
        }
        if (!isNotebookWithOutputsUpToDate(nb, nbWithOutputs)) {
            logger.info("Notebook-with-outputs file: " + nbWithOutputsF.getName()+" is not up-to-date, replacing with the original notebook.");
            writeNotebookToNotebookWithOutputsFile(authCtx, nb, nbWithOutputsF);
        }
    }

    /**
     * Lists every kernel spec installed on the Jupyter server. Unlike listActiveSessions, a
     * non-200 status or a network error is thrown to the caller.
     */
    @Override
    public List<KernelSpec> listKernelSpecs() throws IOException {
        HttpClient client = newHttpClient();
        List<KernelSpec> ret = new ArrayList<>();
        try {
            HttpGet get = new HttpGet(getURL() + "api/kernelspecs");
            // Reads the timeout the same way getTimeout does but without its fallback, so a
            // non-numeric DKU_JUPYTER_TIMEOUT throws NumberFormatException from this method.
            int timeout = ApplicationConfigurator.getParams().getIntParam("dku.jupyter_calls.timeout.ms", 10000);
            if (DKUtils.getEnvironment().containsKey("DKU_JUPYTER_TIMEOUT")) {
                timeout = Integer.parseInt(System.getenv("DKU_JUPYTER_TIMEOUT"));
            }
            HttpConnectionParams.setConnectionTimeout(get.getParams(), timeout);
            HttpConnectionParams.setSoTimeout(get.getParams(), timeout);
            get.addHeader("X-DKU-IPythonSharedSecret", SharedSecretUtils.getSharedSecret(true));
            HttpResponse resp = client.execute(get);
            if(resp.getStatusLine().getStatusCode() != 200) {
                throw new IOException("Failed to query Jupyter : " + resp.getStatusLine().getReasonPhrase());
            }
            String data = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            logger.trace(() -> "listKernelSpecs: raw=" + JSON.parse(data, JsonObject.class));
            JupyterKernelSpecsAnswer ksa = JSON.parse(data, JupyterKernelSpecsAnswer.class);
            for (JupyterKernelSpecAnswer raw : ksa.kernelspecs.values()) {
                KernelSpec ks = raw.toKernelSpec();                    
                ret.add(ks);
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
        logger.trace(() -> "listKernelSpecs: clean=" + JSON.log(ret));
        return ret;
    }

    /**
     * Fetches the whole spec list and returns the entry whose name equals kernelName. When none
     * matches, NotFoundException is thrown after the client is shut down.
     */
    @Override
    public KernelSpec getKernelSpecs(String kernelName) throws IOException {
        HttpClient client = newHttpClient();
        try {
            HttpGet get = new HttpGet(getURL() + "api/kernelspecs");
            int timeout = getTimeout();
            HttpConnectionParams.setConnectionTimeout(get.getParams(), timeout);
            HttpConnectionParams.setSoTimeout(get.getParams(), timeout);
            get.addHeader("X-DKU-IPythonSharedSecret", SharedSecretUtils.getSharedSecret(true));
            HttpResponse resp = client.execute(get);
            if(resp.getStatusLine().getStatusCode() != 200) {
                throw new IOException("Failed to query Jupyter : " + resp.getStatusLine().getReasonPhrase());
            }
            String data = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);

            JupyterKernelSpecsAnswer ksa = JSON.parse(data, JupyterKernelSpecsAnswer.class);
            for (JupyterKernelSpecAnswer raw : ksa.kernelspecs.values()) {
                if (raw.name.equals(kernelName)) {
                    return raw.toKernelSpec();
                }
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
        throw new NotFoundException("Kernel spec \"" + kernelName + "\" does not exist.");
    }

    /**
     * Each client carries the perf interceptor. Callers shut its connection manager down in
     * finally, since a new client is built per call.
     */
    private static DefaultHttpClient newHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        client.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        return client;
    }

    /**
     * Records the user as modifier, saves and queues an edit event; metadata must be non-null. No
     * checkpoint is created.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry gitCommitNotebook(AuthCtx user, String projectKey, String notebookName, JupyterUtils.NotebookSafeForWritingNew notebook) throws IOException {
        notebook.metadata.addProperty("modifiedBy", user.getIdentifier());
        saveNotebook(user, projectKey, notebookName, notebook);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
                projectKey, notebookName, user, TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_EDIT));

        return getMandatory(projectKey, notebookName, true);
    }

    /**
     * Called before a name is accepted. The first forbidden character found throws, and the
     * message lists all of them.
     */
    @Override
    public void checkNotebookNameForForbiddenChars(String notebookName) {
        for (int i = 0; i < notebookName.length(); i++) {
            if (FORBIDDEN_CHARS.indexOf(notebookName.charAt(i)) >= 0) {
                throw new IllegalArgumentException("Notebook name cannot contain any of the following characters: " + FORBIDDEN_CHARS);
            }
        }
    }

    /**
     * Saves the notebook under the new name with modifiedBy set and versionNumber raised, then
     * deletes the old file and its outputs copy. Checkpoints of the old name are left in place,
     * and only a rename event is queued.
     */
    @Override
    public JupyterUtils.JupyterNotebookListEntry gitRenameNotebook(AuthCtx user, String projectKey, String previousNotebookName, String newNotebookName) throws IOException {
        JupyterUtils.NotebookSafeForWritingNew nb = loadNotebook(user, projectKey, previousNotebookName, false);

        markNotebookAsModifiedByUser(user, nb);

        saveNotebook(user, projectKey, newNotebookName, nb);
        deleteNotebookFiles(getNotebookFile(projectKey, previousNotebookName),
                getNotebookWithOutputsFile(projectKey, previousNotebookName));

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
                projectKey, newNotebookName, user, TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_RENAME));

        return getMandatory(projectKey, newNotebookName, true);
    }

    /**
     * Copies the current notebook over its checkpoint and returns the checkpoint's file name, such
     * as "report-checkpoint.ipynb" for "report".
     */
    @Override
    public String gitCommitCheckpoint(AuthCtx user, String projectKey, String notebookName) throws IOException {
        createCheckpoint(projectKey, notebookName);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
                projectKey, notebookName, user, TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_EDIT));

        return getCheckpointFile(projectKey, notebookName).getLeafName();
    }

    /**
     * Makes the checkpoint the current notebook, using its outputs copy when that copy is current,
     * bumps the version, and deletes the checkpoint files. Returns the notebook's file name, such
     * as "report.ipynb".
     */
    @Override
    public String gitRestoreCheckpoint(AuthCtx user, String projectKey, String notebookName) throws IOException {
        RelFile checkpointFile = getCheckpointFile(projectKey, notebookName);
        File checkpointWithOutputsFile = getNotebookWithOutputsCheckpointFile(projectKey, notebookName);
        JupyterUtils.NotebookSafeForWritingNew nb = readNotebookFiles(user, checkpointFile, checkpointWithOutputsFile, false);

        markNotebookAsModifiedByUser(user, nb);

        saveNotebook(user, projectKey, notebookName, nb);
        deleteNotebookFiles(checkpointFile, checkpointWithOutputsFile);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
                projectKey, notebookName, user, TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_EDIT));

        return getNotebookFile(projectKey, notebookName).getLeafName();
    }

    /**
     * Moves a checkpoint to a new name by writing both variants under the new name before deleting
     * the old ones, so a failed write leaves the old checkpoint intact.
     */
    @Override
    public String gitRenameCheckpoint(AuthCtx user, String projectKey, String previousCheckpointName, String newCheckpointName) throws IOException {
        RelFile previousCheckpointFile = getCheckpointFile(projectKey, previousCheckpointName);
        File previousCheckpointFileWithOutputs = getNotebookWithOutputsCheckpointFile(projectKey, previousCheckpointName);

        JupyterUtils.NotebookSafeForWritingNew nb = readNotebookFiles(user,
                previousCheckpointFile, previousCheckpointFileWithOutputs, false);

        markNotebookAsModifiedByUser(user, nb);

        RelFile newCheckpointFile = getCheckpointFile(projectKey, newCheckpointName);
        File newCheckpointFileWithOutputs = getNotebookWithOutputsCheckpointFile(projectKey, newCheckpointName);
        writeNotebookFiles(user, newCheckpointFile, newCheckpointFileWithOutputs, nb);
        deleteNotebookFiles(previousCheckpointFile, previousCheckpointFileWithOutputs);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
                projectKey, newCheckpointName, user, TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_RENAME));

        return newCheckpointFile.getLeafName();
    }

    /**
     * The language is not consulted: every language goes through the same regular-code license
     * check.
     */
    @Override
    public void checkLicenceForLanguage(AuthCtx user, String language) throws DKUSecurityException {
        licenseEnforcementService.checkRegularCodeAllowed(user);
    }

    /**
     * Edits a plain file outside transactions, dropping the git block and rewriting the file
     * pretty-printed. The file's metadata must be non-null.
     */
    @Override
    public void removeGitInformation(File file) throws IOException {
        JupyterUtils.NotebookSafeForWritingNew notebook = JSON.parseFile(file, JupyterUtils.NotebookSafeForWritingNew.class);
        notebook.metadata.remove("dkuGit");
        JSON.prettyToFile(notebook, file);
    }

    /**
     * Updates the commit hash and timestamp inside an existing git reference and refreshes the
     * last interaction time. It saves only when a dkuGit object exists; without a gitReference
     * object only the interaction time changes.
     */
    @Override
    public void updateGitInformation(AuthCtx authCtx, JupyterUtils.JupyterNotebookListEntry nbkF, String commitHash, Long commitTimestamp) throws IOException {
        JupyterUtils.NotebookSafeForWritingNew notebook = loadNotebook(authCtx, nbkF.projectKey, nbkF.name, false);
        if (notebook.metadata != null &&
                notebook.metadata.has("dkuGit") &&
                notebook.metadata.get("dkuGit") != null &&
                notebook.metadata.get("dkuGit").isJsonObject()) {
            JsonObject dkuMetadata = notebook.metadata.getAsJsonObject("dkuGit");
            if(dkuMetadata.has("gitReference") &&
                    dkuMetadata.get("gitReference") != null &&
                    dkuMetadata.get("gitReference").isJsonObject()) {
                JsonObject gitReference = dkuMetadata.getAsJsonObject("gitReference");
                gitReference.remove(gitKeyLastHash);
                gitReference.addProperty(gitKeyLastHash, commitHash);
                gitReference.remove(gitKeyLastTimestamp);
                gitReference.addProperty(gitKeyLastTimestamp, commitTimestamp);
            }
            dkuMetadata.remove(JupyterUtils.gitKeyLastInteraction);
            dkuMetadata.addProperty(JupyterUtils.gitKeyLastInteraction, System.currentTimeMillis());
            saveNotebook(authCtx, nbkF.projectKey, nbkF.name, notebook);
        }
    }

    /**
     * Replaces the whole dkuGit block with the given reference, encrypted, and the current time,
     * creating metadata when absent.
     */
    @Override
    public void updateGitInformation(AuthCtx authCtx, JupyterUtils.JupyterNotebookListEntry nbkF, GitModel.GitReference gitReference) throws IOException {
        JupyterUtils.NotebookSafeForWritingNew notebook = loadNotebook(authCtx, nbkF.projectKey, nbkF.name, false);

        if (notebook.metadata == null)
            notebook.metadata = new JsonObject();
        JsonObject dkuMetadata = new JsonObject();
        dkuMetadata.add("gitReference", JSON.toJsonObject(gitReferencesService.encryptProjectGitReference(authCtx, gitReference)));
        dkuMetadata.addProperty(JupyterUtils.gitKeyLastInteraction, System.currentTimeMillis());
        notebook.metadata.add("dkuGit", dkuMetadata);

        saveNotebook(authCtx, nbkF.projectKey, nbkF.name, notebook);
    }

    /**
     * Removes the git link and saves. A notebook without metadata is not rewritten.
     */
    @Override
    public void unlinkGitInformation(AuthCtx authCtx, JupyterUtils.JupyterNotebookListEntry nbkF) throws IOException {
        JupyterUtils.NotebookSafeForWritingNew notebook = loadNotebook(authCtx, nbkF.projectKey, nbkF.name, false);
        if (notebook.metadata != null) {
            notebook.metadata.remove("dkuGit");
            saveNotebook(authCtx, nbkF.projectKey, nbkF.name, notebook);
        }
    }

    /**
     * Scalar overloads only check presence, so an existing value of any type is kept, and a null
     * String or Number is stored as JSON null.
     */
    private static void addPropertyIfNotExist(JsonObject jsonObject, String name, String value) {
        if (!jsonObject.has(name)) {
            jsonObject.addProperty(name, value);
        }
    }

    /**
     * The array and object overloads also replace a value of the wrong type. For example,
     * "tags":"x" becomes the given array, while an existing array is kept.
     */
    private static void addPropertyIfNotExist(JsonObject jsonObject, String name, JsonArray value) {
        if (!jsonObject.has(name) || !jsonObject.get(name).isJsonArray()) {
            jsonObject.add(name, value);
        }
    }

    private static void addPropertyIfNotExist(JsonObject jsonObject, String name, Number value) {
        if (!jsonObject.has(name)) {
            jsonObject.addProperty(name, value);
        }
    }

    private void addPropertyIfNotExist(JsonObject jsonObject, String name, JsonObject value) {
        if (!jsonObject.has(name) || !jsonObject.get(name).isJsonObject()) {
            jsonObject.add(name, value);
        }
    }

    /**
     * Encrypts dkuGit.gitReference in place and returns the same notebook. Notebooks without that
     * structure pass through unchanged.
     */
    private JupyterUtils.NotebookSafeForWritingNew encodeNotebookMetadataGitRef(AuthCtx authCtx, JupyterUtils.NotebookSafeForWritingNew notebook) {
        if (notebook.metadata != null && notebook.metadata.get("dkuGit") != null && notebook.metadata.get("dkuGit").isJsonObject()) {
            JsonObject dkuMetadata = notebook.metadata.getAsJsonObject("dkuGit");
            if(dkuMetadata.has("gitReference") && dkuMetadata.get("gitReference") != null && dkuMetadata.get("gitReference").isJsonObject()) {
                GitModel.GitReference gitReference = gitReferencesService.encryptProjectGitReference(authCtx, JSON.parse(dkuMetadata.getAsJsonObject("gitReference"), GitModel.GitReference.class));
                dkuMetadata.remove("gitReference");
                dkuMetadata.add("gitReference", JSON.toJsonObject(gitReference));
            }
        }
        return notebook;
    }

    /**
     * Reverse of encodeNotebookMetadataGitRef, applied on every read through readNotebookFiles, so
     * callers see the decrypted reference.
     */
    private JupyterUtils.NotebookSafeForWritingNew decodeNotebookMetadataGitRef(AuthCtx authCtx, JupyterUtils.NotebookSafeForWritingNew notebook) {
        if (notebook.metadata != null && notebook.metadata.get("dkuGit") != null && notebook.metadata.get("dkuGit").isJsonObject()) {
            JsonObject dkuMetadata = notebook.metadata.getAsJsonObject("dkuGit");
            if(dkuMetadata.has("gitReference") && dkuMetadata.get("gitReference") != null && dkuMetadata.get("gitReference").isJsonObject()) {
                GitModel.GitReference gitReference = gitReferencesService.decryptProjectGitReference(authCtx, JSON.parse(dkuMetadata.getAsJsonObject("gitReference"), GitModel.GitReference.class));
                dkuMetadata.remove("gitReference");
                dkuMetadata.add("gitReference",JSON.toJsonObject(gitReference));
            }
        }
        return notebook;
    }

    /**
     * Public save path: it resolves both the transactional and the with-outputs locations and
     * writes the notebook after encrypting its git reference. The notebook object is changed in
     * place.
     */
    @Override
    public void saveNotebook(AuthCtx authCtx, String projectKey, String notebookName, JupyterUtils.NotebookSafeForWritingNew notebook) throws IOException {
        RelFile nbF = getNotebookFile(projectKey, notebookName);
        File nbWithOutputsF = getNotebookWithOutputsFile(projectKey, notebookName);
        writeNotebookFiles(authCtx, nbF, nbWithOutputsF, encodeNotebookMetadataGitRef(authCtx, notebook));
    }

    /**
     * Copies the notebook to its checkpoint inside the transaction. The outputs copy is copied
     * directly on disk, outside the transaction, and only when stripping is on and that copy
     * exists.
     */
    private void createCheckpoint(String projectKey, String notebookName) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile nbF = getNotebookFile(projectKey, notebookName);
        RelFile cpF = getCheckpointFile(projectKey, notebookName);
        t.copyFile(nbF, cpF);

        if (shouldStripCellsOutputs()) {
            File nbWithOutputsF = getNotebookWithOutputsFile(projectKey, notebookName);
            if (nbWithOutputsF.isFile()) {
                File cpWithOutputsF = getNotebookWithOutputsCheckpointFile(projectKey, notebookName);
                // Creates the .ipynb_checkpoints folder under the outputs root when it does not
                // exist yet.
                DKUFileUtils.mkdirsParent(cpWithOutputsF);
                Files.copy(nbWithOutputsF, cpWithOutputsF);
            }
        }
    }

    /**
     * Prefers the with-outputs copy only when it matches the stored notebook apart from outputs; a
     * missing or unreadable copy falls back to the stored one. The result always has its git
     * reference decrypted, and a missing stored file throws.
     */
    private JupyterUtils.NotebookSafeForWritingNew readNotebookFiles(AuthCtx authCtx, RelFile notebookFile, @Nullable File notebookWithOutputsFile, boolean unsafe) throws IOException {
        JupyterUtils.NotebookSafeForWritingNew notebookWithOutputs = null;
        if (notebookWithOutputsFile != null && notebookWithOutputsFile.isFile()) {
            try {
                notebookWithOutputs = JSON.parseFile(notebookWithOutputsFile, JupyterUtils.NotebookSafeForWritingNew.class);
            } catch (IOException e) {
                logger.warn("Unable to read notebook-with-outputs file: " + notebookWithOutputsFile, e);
            }
        }

        TransactionRef t = TransactionContext.retrieveRead();
        JupyterUtils.NotebookSafeForWritingNew notebook;
        if (unsafe){
         notebook = t.readObjectUnsafe(notebookFile, JupyterUtils.NotebookSafeForWritingNew.class);
        }else {
            notebook = t.readObject(notebookFile, JupyterUtils.NotebookSafeForWritingNew.class);
        }
        // If the with-outputs variant is stale, prefer the non-output variant
        JupyterUtils.NotebookSafeForWritingNew upToDateNotebook =
                isNotebookWithOutputsUpToDate(notebook, notebookWithOutputs) ? notebookWithOutputs : notebook;

        return decodeNotebookMetadataGitRef(authCtx, upToDateNotebook);
    }

    /**
     * With stripping on, the transaction gets a copy without outputs and the full notebook goes to
     * the plain outputs file; otherwise the full notebook goes into the transaction and the
     * outputs file is left alone. Needs a write transaction.
     */
    private void writeNotebookFiles(AuthCtx authCtx, RelFile notebookFile, File notebookWithOutputsFile, JupyterUtils.NotebookSafeForWritingNew notebook) throws IOException {
        final RWTransactionRef t = TransactionContext.retrieveWrite();
        encodeNotebookMetadataGitRef(authCtx, notebook);
        if (shouldStripCellsOutputs()) {
            t.writeObject(notebookFile, notebook.copyWithoutCellsOutputs());
            writeNotebookToNotebookWithOutputsFile(authCtx, notebook, notebookWithOutputsFile);
        } else {
            t.writeObject(notebookFile, notebook);
        }
    }

    /**
     * Parent folders are created first. Any failure is logged and not thrown, so the versioned
     * write is kept even when the outputs copy cannot be written.
     */
    private void writeNotebookToNotebookWithOutputsFile(AuthCtx authCtx, JupyterUtils.NotebookSafeForWritingNew notebook, File nbWithOutputsF) {
        try {
            DKUFileUtils.mkdirsParent(nbWithOutputsF);
            JSON.prettyToFile(encodeNotebookMetadataGitRef(authCtx, notebook), nbWithOutputsF);
        } catch (Exception e) {
            logger.warn("Unable to save notebook-with-outputs file", e);
        }
    }

    /**
     * The transactional delete throws on failure, while the outputs copy is removed directly on
     * disk with failures only logged.
     */
    private void deleteNotebookFiles(RelFile notebookFile, File notebookWithOutputsFile) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.deleteFile(notebookFile);
        deleteNotebookWithOutputsFiles(notebookWithOutputsFile);
    }

    private void deleteNotebookWithOutputsFiles(File notebookWithOutputsFile) {
        // A missing file is not an error; only a failed delete of an existing file is logged.
        if (notebookWithOutputsFile.exists() && !notebookWithOutputsFile.delete()) {
            logger.warn(String.format("Unable to delete notebook file with outputs: %s", notebookWithOutputsFile));
        }
    }

    /**
     * nb.metadata must be non-null. On automation nodes automationLocal is always set to true;
     * creator, createdOn, tags and default custom fields are only added when absent.
     */
    private void setCommonMetadata(AuthCtx user, JupyterUtils.NotebookSafeForWritingNew nb, JsonArray tags) {

        if(ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            nb.metadata.addProperty("automationLocal", true);
        }
        addPropertyIfNotExist(nb.metadata, "creator", user.getIdentifier());
        addPropertyIfNotExist(nb.metadata, "createdOn", System.currentTimeMillis());
        addPropertyIfNotExist(nb.metadata, "tags", tags);
        addPropertyIfNotExist(nb.metadata, "customFields", customFieldsService.getDefaultCustomFields(ITaggingService.TaggableType.JUPYTER_NOTEBOOK.name()));
    }

    /**
     * Bumps versionNumber by one, so 4 becomes 5 and a missing value becomes 1, and records the
     * user as modifier. A notebook without metadata is left unchanged.
     */
    private void markNotebookAsModifiedByUser(AuthCtx user, JupyterUtils.NotebookSafeForWritingNew nb) {
        if (nb.metadata != null) {
            long versionNumber = nb.metadata.has("versionNumber") ? nb.metadata.get("versionNumber").getAsInt() : 0;
            nb.metadata.addProperty("modifiedBy", user.getIdentifier());
            nb.metadata.addProperty("versionNumber", versionNumber + 1);
        }
    }

    /**
     * Compares the serialized stored notebook with the serialized outputs copy once its outputs
     * are removed, so any difference in cells or metadata makes the copy stale. A null copy is
     * never up to date.
     */
    private boolean isNotebookWithOutputsUpToDate(JupyterUtils.NotebookSafeForWritingNew nb,
                                                  JupyterUtils.@Nullable NotebookSafeForWritingNew nbWithOutputs) {
        return nbWithOutputs != null &&
                JSON.json(nb).equals(JSON.json(nbWithOutputs.copyWithoutCellsOutputs()));
    }

    /**
     * Defaults to true when dku.jupyter.stripCellsOutputs is not configured.
     */
    private static boolean shouldStripCellsOutputs() {
        return DKUApp.getParams().getBoolParam("dku.jupyter.stripCellsOutputs", true);
    }

    /**
     * Only code cells count; markdown and raw cells are ignored. An empty cell list gives false.
     */
    public static boolean containsCellsOutputs(JupyterUtils.NotebookSafeForWritingNew nb) {
        return nb.cells.stream()
                .filter( cell -> "code".equals(cell.cell_type))
                .anyMatch( cell -> !cell.outputs.isEmpty());
    }

    /**
     * Timeout in milliseconds for calls to Jupyter: 10000 by default, then
     * dku.jupyter_calls.timeout.ms, then DKU_JUPYTER_TIMEOUT if set. A non-numeric environment
     * value falls back to 10000, so DKU_JUPYTER_TIMEOUT=abc still yields 10000.
     */
    private static int getTimeout() {
        int timeout;
        int defaultTimeOut = 10000;
        try {
            timeout = ApplicationConfigurator.getParams()
                    .getIntParam("dku.jupyter_calls.timeout.ms", defaultTimeOut);
            if (DKUtils.getEnvironment().containsKey("DKU_JUPYTER_TIMEOUT")) {
                timeout = Integer.parseInt(System.getenv("DKU_JUPYTER_TIMEOUT"));
            }
        } catch (NumberFormatException e) {
            logger.warn("Invalid DKU Jupyter timeout parameter", e);
            timeout = defaultTimeOut;
        }
        return timeout;
    }

    /**
     * Static so that static helpers such as getTimeout can log through it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.jupyter");
}

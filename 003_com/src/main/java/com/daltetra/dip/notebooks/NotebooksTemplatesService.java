/*
 * Lists notebook starter templates and turns a chosen one into a notebook object. Built-in
 * templates are read from a resource folder laid out as type/language/id, and other origins are
 * found through the inherited template lookup under "notebook-templates". listOfType drops
 * templates pinned to another Spark version, and getTemplate picks one entry from that filtered
 * list. expandJupyter reads the template's notebook.ipynb and fills in its placeholders. It does
 * this either by running the template's expand.py in a separate Python kernel or by plain string
 * replacement, then parses the JSON text and normalizes its cells for storage.
 */
package com.daltetra.dip.notebooks;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.plugins.model.ComputedPluginContent;
import com.daltetra.dip.server.samples.SnippetOrigin;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.util.AbstractTemplateService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class NotebooksTemplatesService extends AbstractTemplateService<NotebookTemplateDesc> {

    /**
     * Root of the built-in templates inside the application resources; the full path is this root
     * plus "/<type in lower case>/<language>", plus "/<id>" for one template.
     */
    private static final String BUILTIN_NOTEBOOK_TEMPLATES_PATH = "enterprise-asset-library/builtin-starter-code-templates/notebook";

    /**
     * Sets the descriptor's language from the "language" entry of params. A null descriptor, a
     * null map or a missing key leaves the descriptor unchanged.
     */
    @Override
    protected void finalizeTemplate(NotebookTemplateDesc td, Map<String, String> params) {
        if (td != null && params != null && params.containsKey("language")) {
            td.language = params.get("language");
        }
    }

    /**
     * The lower-cased type is both the built-in subfolder and a path segment of the inherited
     * lookup. For example, DATASET with "python" reads built-ins from
     * ".../notebook/dataset/python". Removal goes through the ListIterator so the list can shrink
     * while it is walked, which requires ret.templates to be mutable.
     */
    public TemplateDescs<NotebookTemplateDesc> listOfType(NotebookTemplateDesc.NotebookTemplateType type, String language) throws IOException {
        final String typeLower = type.toString().toLowerCase();
        final Map<String, String> params = new HashMap<>();
        params.put("language", language);

        TemplateDescs<NotebookTemplateDesc> ret = listTemplates(
                NotebookTemplateDesc.class,
                params,
                getBuiltinTemplatesDirectory(typeLower + "/" + language),
                "notebook-templates",
                typeLower,
                language);

        ListIterator<NotebookTemplateDesc> it = ret.templates.listIterator();
        while (it.hasNext()) {
            NotebookTemplateDesc td = it.next();
            logger.info("Template is for " + td.onlyForSparkVersion + "  sv is " + SparkSubmitHelper.SPARK_VERSION);
            // A pin is a prefix match on the running Spark version: "3" keeps the template under
            // "3.4.1" and drops it under "2.4.8". A null pin keeps it under every version.
            if (td.onlyForSparkVersion != null && !SparkSubmitHelper.SPARK_VERSION.startsWith(td.onlyForSparkVersion)) {
                it.remove();
            }
        }
        return ret;
    }

    /**
     * Lists again on every call, so the Spark filter applies here too. All three keys must match,
     * and Objects.equals means a null pluginId only matches templates whose pluginId is null. The
     * first match wins if several qualify, and no match throws IllegalArgumentException.
     */
    public NotebookTemplateDesc getTemplate(NotebookTemplateDesc.NotebookTemplateType type, String language, String id, SnippetOrigin origin, @Nullable String pluginId)
            throws IOException {
        return listOfType(type, language).templates.stream()
                .filter(template -> Objects.equals(template.id, id))
                .filter(template -> template.origin == origin)
                .filter(template -> Objects.equals(template.pluginId, pluginId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Notebook template " + id + " was not found"));
    }

    /**
     * Return the folder where the template files are stored.
     *
     * The folder contains all the files of the template, such as the snippet file ("notebook.ipynb") and an optional python expansion script ("expand.py").
     */
    public File getTemplateDirectory(NotebookTemplateDesc template, NotebookTemplateDesc.NotebookTemplateType type) {
        // Built-in templates sit directly under the resource folder in a subfolder named by id.
        // Every other origin goes through the inherited overload with the same category, type,
        // language and id segments.
        if (template.origin == SnippetOrigin.BUILTIN) {
            return DKUFileUtils.getWithin(getBuiltinTemplatesDirectory(type.toString().toLowerCase() + "/" + template.language), template.id);
        } else {
            return this.getTemplateDirectory(template, "notebook-templates", type.toString().toLowerCase(), template.language, template.id);
        }
    }

    public List<ComputedPluginContent.ContributionWithId> listTemplatesInPluginOfType(String pluginId, File pluginDir, String type, String language) {
        final String typeToLower = type.toLowerCase();
        // The type is lower-cased so plugin folders follow the same naming as listOfType.
        return listTemplatesInPlugin(pluginId, pluginDir, "notebook-templates", typeToLower, language);
    }

    public JupyterUtils.NotebookSafeForWritingNew expandJupyter(String targetProjectKey, NotebookTemplateDesc desc, NotebookTemplateDesc.NotebookTemplateType type, TaggableObjectsService.TaggableObject taggableObject) throws Exception {
        File templateDir = getTemplateDirectory(desc, type);
        // Both file names are fixed; expand.py may be absent, which each expansion path checks
        // separately.
        File templateFile = DKUFileUtils.getWithin(templateDir, "notebook.ipynb");
        File expanderFile = DKUFileUtils.getWithin(templateDir, "expand.py");

        logger.info("Reading notebook template from " + templateFile);
        String rawNotebook = DKUFileUtils.readFileToStringUTF8(templateFile);


        // DATASET casts the object to SerializedDataset and RETRIEVABLE_KNOWLEDGE to
        // RetrievableKnowledge, so a mismatched object fails with ClassCastException. The
        // retrievable-knowledge path never runs expand.py.
        switch (type) {
            case DATASET:
                rawNotebook = expandDataset(rawNotebook, targetProjectKey, expanderFile, (SerializedDataset) taggableObject);
                break;
            case STANDALONE:
                // STANDALONE has no object to inject, so the script runs with no dataset.
                if (taggableObject != null) {
                    throw new IllegalArgumentException("With STANDALONE template type no TaggableObject should be provided");
                }
                rawNotebook = expandWithPythonScript(expanderFile, rawNotebook, targetProjectKey, null);
                break;
            case RETRIEVABLE_KNOWLEDGE:
                rawNotebook = expandRetrievableKnowledge(rawNotebook, (RetrievableKnowledge) taggableObject);
                break;
            default:
                throw new IllegalArgumentException(type + " is not a valid notebook template type");
        }

        // Parsing happens only after expansion, because all substitutions work on the raw JSON
        // text.
        JupyterUtils.NotebookSafeForWritingNew nsf = JSON.parse(rawNotebook, JupyterUtils.NotebookSafeForWritingNew.class);
        JupyterUtils.normalizeNotebookCellsForStorage(nsf);
        return nsf;
    }

    private File getBuiltinTemplatesDirectory(String templatePath) {
        return DKUApp.getResourceFile(BUILTIN_NOTEBOOK_TEMPLATES_PATH + "/" + templatePath);
    }

    /**
     * Round-trips the notebook through JSON text so placeholder replacement reaches every string
     * in it. This path never runs an expansion script.
     */
    public JupyterUtils.NotebookSafeForWritingNew expandDatasetNotebook(String targetProjectKey, final JupyterUtils.NotebookSafeForWritingNew notebook, SerializedDataset dataset) {
        String expandedNotebookJson = replaceDatasetPlaceholders(JSON.json(notebook), targetProjectKey, dataset);
        JupyterUtils.NotebookSafeForWritingNew expandedNotebook = JSON.parse(expandedNotebookJson, JupyterUtils.NotebookSafeForWritingNew.class);
        JupyterUtils.normalizeNotebookCellsForStorage(expandedNotebook);
        return expandedNotebook;
    }

    public JupyterUtils.NotebookSafeForWritingNew expandRetrievableKnowledgeNotebook(final JupyterUtils.NotebookSafeForWritingNew notebook, RetrievableKnowledge rk) {
        String expandedNotebookJson = expandRetrievableKnowledge(JSON.json(notebook), rk);
        JupyterUtils.NotebookSafeForWritingNew expandedNotebook = JSON.parse(expandedNotebookJson, JupyterUtils.NotebookSafeForWritingNew.class);
        JupyterUtils.normalizeNotebookCellsForStorage(expandedNotebook);
        return expandedNotebook;
    }

    /**
     * Without an expand.py the notebook text is returned unchanged.
     */
    private String expandWithPythonScript(File expanderFile, String rawNotebook, String targetProjectKey, SerializedDataset dataset) throws Exception {
        if (expanderFile.exists()) {
            logger.info("An expansion script is available, we will use it to expand the notebook template: " + expanderFile.getPath());

            String expansionCode = DKUFileUtils.readFileToStringUTF8(expanderFile);
            rawNotebook = runPythonExpansion(rawNotebook, expansionCode, targetProjectKey, dataset);
        }
        return rawNotebook;
    }

    private String expandDataset(String rawNotebook, String targetProjectKey, File expanderFile, SerializedDataset dataset) throws Exception {
        // A script takes precedence; when one exists, the Java placeholder replacement is skipped
        // entirely and the script must handle the tokens itself.
        if (expanderFile.exists()) {
            rawNotebook = expandWithPythonScript(expanderFile, rawNotebook, targetProjectKey, dataset);
        } else {
            // if no expansion script had been provided by the template, we naively replace the dataset names from the input dataset
            rawNotebook = replaceDatasetPlaceholders(rawNotebook, targetProjectKey, dataset);
        }
        return rawNotebook;
    }

    /**
     * Each String.replace substitutes every occurrence of its token. The smart name is computed
     * relative to targetProjectKey, while the clean name is the dataset's bare name field. For
     * example, a dataset whose full name is "P.orders" puts "P.orders" for the full-name token and
     * "orders" for the clean-name token.
     */
    private static String replaceDatasetPlaceholders(String rawNotebook, String targetProjectKey, SerializedDataset dataset) {
        return rawNotebook
            .replace("__INPUT_DATASET_FULL_NAME__", dataset.getFullName())
            .replace("__INPUT_DATASET_SMART_NAME__", AnyLoc.resolveFull(dataset.getFullName()).getSmartName(targetProjectKey))
            .replace("__INPUT_DATASET_CLEAN_NAME__", dataset.name);
    }

    private String expandRetrievableKnowledge(String rawNotebook, RetrievableKnowledge rk) {
        // Every occurrence of the token is replaced with the knowledge id.
        rawNotebook = rawNotebook.replace("__RETRIEVABLE_KNOWLEDGE_ID__", rk.id);
        return rawNotebook;
    }

    // Runs the expansion script in a separate Python kernel and returns the expanded notebook, or null if it produced no output
    private String runPythonExpansion(String notebookData,
                                      String expansionCode,
                                      String projectKey,
                                      SerializedDataset dataset) throws Exception {
        // A new secret is generated for each expansion and handed to the link that talks to this
        // kernel.
        String secret = SecretKeyGenerator.generate(16);
        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
        SingleCommandKernelLink link = new SingleCommandKernelLink(secret, dssPortRange);
        NotebookExpansionKernel kernel = new NotebookExpansionKernel(link, projectKey);
        kernel.start();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            NotebookExpansionKernel.PythonCommand command = new NotebookExpansionKernel.PythonCommand(notebookData, expansionCode);
            // The project key is attached only when it is non-blank, and the dataset only when
            // present, as on the STANDALONE path.
            if (StringUtils.isNotBlank(projectKey)) {
                command = command.withProjectKey(projectKey);
            }
            if (dataset != null) {
                command = command.withDataset(dataset.getProjectKey(), dataset.name);
            }
            try {
                // The kernel's output streams into baos. acknowledgeLastCall runs even if
                // streaming throws, carrying the message used on failure.
                link.executeStream(command, baos);
            } finally {
                link.acknowledgeLastCall(kernel, null, "Failed to expand notebook template");
            }

            // Empty output yields null rather than an empty string.
            if (baos.size() > 0) {
                return new String(baos.toByteArray(), StandardCharsets.UTF_8);
            } else {
                return null;
            }
        } catch (SocketBlockLinkException e) {
            // Attaches the kernel's log tail to the exception, then throws whatever
            // maybeRethrowAsProcessDied returns for it.
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        } finally {
            // On every exit after the try is entered, the kernel log tail is logged, the link
            // closed and the kernel killed.
            logger.info("Cleaning up python expander");
            logger.info(Joiner.on("\n").join(kernel.getLogTail().lines));

            link.close();
            kernel.killWithoutMercy();
        }
    }


    private static DKULogger logger = DKULogger.getLogger("dku.notebooks.templates");
}

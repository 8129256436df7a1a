/*
 * Reads values from a notebook's top-level metadata JsonObject and falls back to null, zero or a
 * caller default when a key is missing, null or of the wrong JSON type. The setters use these
 * reads to fill a notebook list entry's creation tag, version tag and cobuild tags.
 * CellForWriting's adapter, which registerAdapter installs in JSON, accepts loosely shaped cells
 * and writes execution_count and outputs only for code cells. Notebooks can be copied without
 * outputs, or normalized in place before storage. The copies share metadata and source objects
 * with the original. Project and notebook directory paths are built as relative paths.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers that read Daltetra-specific keys from notebook metadata, normalize cells for
 * storage and build notebook paths.
 */
public class JupyterUtils {

    public static final String GIT_KEY_GIT_REFERENCE = "gitReference";
    public static final String GIT_KEY_DKU = "dkuGit";
    /**
     * Unlike the two constants above, this key is package-private and not final. It names the
     * field inside the GIT_KEY_DKU object that getLastGitInteraction reads.
     */
    static String gitKeyLastInteraction = "lastInteraction";

    private JupyterUtils() {}

    /**
     * Mirrors the kernelspec object in notebook metadata. getKernelSpecInfo either parses the
     * whole object into it or sets only name when it deduces the kernel, and display_name keeps
     * the snake_case key so parsing maps it directly.
     */
    public static class JupyterKernelSpecInNotebook {
        public String name;
        public String language;
        public String display_name;
    }

    public static class DisplayKernelSpec {
        public String name;
        public String envName;
        public String projectKey;
        public String bundleId;
        public String containerConf;
    }

    public static class ActiveSession {
        public String projectKey;
        public String notebookName;
        public String sessionCreator;
        public String sessionCreatorDisplayName;
        public String sessionUnixOwner;
        public String sessionId;

        public String kernelId;
        public Integer kernelPid;

        public int kernelConnections;
        public long kernelLastActivityTime;
        public String kernelExecutionState;

        public long sessionStartTime;

        public Double localCPU;
        public Long localMemoryRSSMB;
    }

    /**
     * name serves as id and as display name, and setId writes name, so changing the id renames the
     * entry.
     */
    public static class JupyterNotebookListEntry extends TaggableObjectsService.TaggableObject {
        public String projectKey;
        public String name;
        public String language;
        public DisplayKernelSpec displayKernelSpec;
        public boolean automationLocal;
        public String associatedRecipe;
        public String analyzedDataset;
        public String creator;
        public List<ActiveSession> activeSessions = new ArrayList<ActiveSession>();
        public long lastModifiedOn;
        public GitModel.GitReference gitReference;
        public long lastGitInteraction;

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.JUPYTER_NOTEBOOK;
        }

        @Override
        public String getProjectKey() {
            return projectKey;
        }

        @Override
        public String getId() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public void setProjectKey(String s) {
            this.projectKey = s;
        }

        @Override
        public void setId(String s) {
            this.name = s;
        }

    }

    /**
     * This is very close to Jupyter's nbformat, but does not try to include every field that Jupyter supports.
     */
    public static class CellForWriting {
        /**
         * These defaults stay for any field the deserializer finds absent or unusable: execution
         * count 0, a code cell, and empty metadata, source and outputs.
         */
        public Integer execution_count = 0;
        public String cell_type = "code";
        public JsonObject metadata = new JsonObject();
        public List<String> source = new ArrayList<>();
        public List<JsonObject> outputs = new ArrayList<>();

        public static void registerAdapter() {
            JSON.registerAdapter(CellForWriting.class, new JSON.Adapter<CellForWriting>() {

                @Override
                public CellForWriting deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                    CellForWriting cell = new CellForWriting();
                    JsonObject jsonObj = json.getAsJsonObject();
                    // Absence and JSON null are checked separately because Gson's getAsInt on
                    // JsonNull throws instead of returning a default.
                    if (jsonObj.get("execution_count") != null && !jsonObj.get("execution_count").isJsonNull()) {
                        cell.execution_count = jsonObj.get("execution_count").getAsInt();
                    }
                    if (jsonObj.get("cell_type") != null && !jsonObj.get("cell_type").isJsonNull()) {
                        cell.cell_type = jsonObj.get("cell_type").getAsString();
                    }
                    // Metadata that is not an object, such as an array, is ignored and the empty
                    // default is kept.
                    if (jsonObj.get("metadata") != null && jsonObj.get("metadata").isJsonObject()) {
                        cell.metadata = jsonObj.get("metadata").getAsJsonObject();
                    }
                    // nbformat allows source as a list of lines or as one string. Array entries
                    // that are not primitives are dropped, and a lone string becomes a one-element
                    // list without being split, so "a\nb" gives ["a\nb"].
                    if (jsonObj.get("source") != null) {
                        if (jsonObj.get("source").isJsonArray()) {
                            for (JsonElement sourceLine : jsonObj.get("source").getAsJsonArray()) {
                                if (sourceLine.isJsonPrimitive()) {
                                    cell.source.add(sourceLine.getAsString());
                                }
                            }
                        } else if (!jsonObj.get("source").isJsonNull()) {
                            cell.source.add(jsonObj.get("source").getAsString());
                        }
                    }
                    // Only object entries are kept as outputs; anything else in the array is
                    // skipped.
                    if (jsonObj.get("outputs") != null && jsonObj.get("outputs").isJsonArray()) {
                        for (JsonElement output : jsonObj.get("outputs").getAsJsonArray()) {
                            if (output.isJsonObject()) {
                                cell.outputs.add(output.getAsJsonObject());
                            }
                        }
                    }
                    return cell;
                }

                @Override
                public JsonElement serialize(CellForWriting src, Type typeOfT, JsonSerializationContext context) {

                    JsonObject jsonObj = new JsonObject();
                    // Non-code cells such as markdown get no execution_count or outputs keys, as
                    // nbformat defines those only for code cells.
                    if ("code".equals(src.cell_type)) {
                        jsonObj.add("execution_count", new JsonPrimitive(src.execution_count));
                    }
                    jsonObj.add("cell_type", new JsonPrimitive(src.cell_type));
                    // Metadata is added as the same JsonObject. Source and outputs are converted
                    // through JSON.toJsonArray.
                    jsonObj.add("metadata", src.metadata);
                    JsonArray sourceArray = JSON.toJsonArray(src.source);
                    jsonObj.add("source", sourceArray);
                    JsonArray outputArray = JSON.toJsonArray(src.outputs);
                    if ("code".equals(src.cell_type)) {
                        jsonObj.add("outputs", outputArray);
                    }
                    return jsonObj;
                }
            });
        }

        /**
         * The copy is shallow: source and metadata are the original's objects, so editing them
         * through the copy changes this cell. Only outputs is a fresh empty list, and the
         * execution count is reset to 0.
         */
        public CellForWriting copyWithoutOutputs() {
            CellForWriting result = new CellForWriting();
            result.source = source;
            result.cell_type = cell_type;
            result.metadata = metadata;
            result.outputs = new ArrayList<>();
            result.execution_count = 0;
            return result;
        }
    }

    public static class NotebookSafeForWritingNew {
        public static final String COBUILD_TAGS = "cobuildTags";

        public JsonObject metadata;
        public int nbformat;
        public int nbformat_minor;
        public List<CellForWriting> cells = new ArrayList<>();

        /**
         * Each cell is copied through copyWithoutOutputs into a new list. Notebook metadata is
         * shared, not copied.
         */
        public NotebookSafeForWritingNew copyWithoutCellsOutputs() {
            NotebookSafeForWritingNew result = new NotebookSafeForWritingNew();
            result.metadata = metadata;
            result.nbformat = nbformat;
            result.nbformat_minor = nbformat_minor;
            result.cells = cells.stream().map(CellForWriting::copyWithoutOutputs).collect(Collectors.toList());
            return result;
        }
    }

    public static String getAssociatedRecipe(NotebookSafeForWritingNew nb) {
        return safeGetMetadataStr(nb, "associatedRecipe");
    }

    public static String getAssociatedDataset(NotebookSafeForWritingNew nb) {
        return safeGetMetadataStr(nb, "analyzedDataset");
    }

    /**
     * emptyValue is returned only when the two-argument overload gives null. Any stored string,
     * even a blank one, is returned as is.
     */
    public static String safeGetMetadataStr(NotebookSafeForWritingNew nb, String key, String emptyValue) {
        String str = safeGetMetadataStr(nb, key);
        if (str == null) {
            return emptyValue;
        }
        return str;
    }

    /**
     * Returns null when metadata is absent, when the key is absent or when the key holds JSON
     * null. Number and boolean primitives come back in string form, so 42 gives "42".
     */
    public static String safeGetMetadataStr(NotebookSafeForWritingNew nb, String key) {
        if (nb.metadata == null) {
            return null;
        }
        if (!nb.metadata.has(key)) {
            return null;
        }
        if (nb.metadata.get(key).isJsonNull()) {
            return null;
        }
        JsonPrimitive prim = nb.metadata.getAsJsonPrimitive(key);
        if (prim == null) {
            return null;
        }
        return prim.getAsString();
    }

    /**
     * Uses 0L as the default when the key yields no string.
     */
    public static Long safeGetMetadataLong(NotebookSafeForWritingNew nb, String key) {
        return safeGetMetadataLong(nb, key, 0L);
    }

    /**
     * Long.decode accepts decimal, 0x hex and leading-zero octal, so "0x10" gives 16 and "010"
     * gives 8. A non-numeric string throws NumberFormatException.
     */
    public static Long safeGetMetadataLong(NotebookSafeForWritingNew nb, String key, Long defaultValue) {
        String value = safeGetMetadataStr(nb, key);
        if (value == null) {
            return defaultValue;
        }
        return Long.decode(value);
    }

    public static JsonObject safeGetMetadataJsonObject(NotebookSafeForWritingNew nb, String key) {
        // Returns null unless the key holds a JSON object.
        if (nb.metadata == null || !nb.metadata.has(key) || !nb.metadata.get(key).isJsonObject()) {
            return null;
        }
        return nb.metadata.getAsJsonObject(key);
    }

    /**
     * Tries sources in a fixed order and stops at the first match. An explicit kernelspec is
     * parsed whole. Otherwise language_info.name becomes the kernel name. Otherwise the vendor
     * notebook key's language is capitalized, so "python" becomes "Python". If none match, null is
     * returned. The two deduced cases set only name.
     */
    public static JupyterKernelSpecInNotebook getKernelSpecInfo(NotebookSafeForWritingNew nb) {
        if (nb.metadata == null) {
            return null;
        } else if (nb.metadata.has("kernelspec")) {
            return JSON.parse(nb.metadata.get("kernelspec"), JupyterKernelSpecInNotebook.class);
        } else if (nb.metadata.has("language_info") && nb.metadata.getAsJsonObject("language_info").has("name")) {
            // deduce a kernel from language
            JupyterKernelSpecInNotebook kernelSpec = new JupyterKernelSpecInNotebook();
            kernelSpec.name = nb.metadata.getAsJsonObject("language_info").get("name").getAsString();
            return kernelSpec;
        } else if (nb.metadata.has("application/vnd.databricks.v1+notebook") && nb.metadata.getAsJsonObject("application/vnd.databricks.v1+notebook").has("language")) {
            JupyterKernelSpecInNotebook kernelSpec = new JupyterKernelSpecInNotebook();
            kernelSpec.name = StringUtils.capitalize(nb.metadata.getAsJsonObject("application/vnd.databricks.v1+notebook").get("language").getAsString());
            return kernelSpec;
        } else {
            return null;
        }
    }

    /**
     * Returns 0L when the GIT_KEY_DKU entry is missing or not an object, or when its
     * lastInteraction field is missing or not a primitive. Gson's getAsLong also parses a numeric
     * string primitive.
     */
    public static Long getLastGitInteraction(NotebookSafeForWritingNew notebook) {
        if (notebook.metadata == null || !notebook.metadata.has(GIT_KEY_DKU) || notebook.metadata.get(GIT_KEY_DKU) == null
            || !notebook.metadata.get(GIT_KEY_DKU).isJsonObject()) {
            return 0L;
        }
        JsonObject dkuMetadata = notebook.metadata.getAsJsonObject(GIT_KEY_DKU);
        if (dkuMetadata != null && dkuMetadata.has(gitKeyLastInteraction) && dkuMetadata.get(gitKeyLastInteraction) != null
            && dkuMetadata.get(gitKeyLastInteraction).isJsonPrimitive()) {
            return dkuMetadata.getAsJsonPrimitive(gitKeyLastInteraction).getAsLong();

        } else {
            return 0L;
        }
    }

    public static String getCreator(NotebookSafeForWritingNew nb) {
        return safeGetMetadataStr(nb, "creator");
    }

    /**
     * No tag is set unless a creator is known. A createdOn metadata value wins. Otherwise the
     * default is lastModifiedOn, or the current time when lastModifiedOn is 0, so with no
     * createdOn and lastModifiedOn 0 the creation time becomes now.
     */
    public static void setCreationTag(NotebookSafeForWritingNew nb, JupyterNotebookListEntry jupyterNbk) {
        if (jupyterNbk.creator != null) {
            long defaultValue = (jupyterNbk.lastModifiedOn != 0L) ? jupyterNbk.lastModifiedOn : System.currentTimeMillis();
            jupyterNbk.creationTag = new VersionTag(jupyterNbk.creator, safeGetMetadataLong(nb, "createdOn", defaultValue), 0);
        }
    }

    /**
     * modifiedBy falls back to the entry's creator, and no tag is set when both are null. The
     * timestamp is always lastModifiedOn, whatever the metadata holds.
     */
    public static void setVersionTag(NotebookSafeForWritingNew nb, JupyterNotebookListEntry jupyterNbk) {
        String modifiedBy = safeGetMetadataStr(nb, "modifiedBy", jupyterNbk.creator);
        if (modifiedBy != null) {
            jupyterNbk.versionTag = new VersionTag(modifiedBy, jupyterNbk.lastModifiedOn, 1);
        }
    }

    public static void setCobuildTags(NotebookSafeForWritingNew nb, JupyterNotebookListEntry jupyterNbk) {
        // Reads the cobuildTags metadata object with safeGetMetadataJsonObject and parses it into
        // the entry's tags.
        jupyterNbk.cobuildTags = JSON.parse(safeGetMetadataJsonObject(nb, NotebookSafeForWritingNew.COBUILD_TAGS), TaggableObjectsService.CobuildTags.class);
    }

    public static boolean isAutomationLocal(NotebookSafeForWritingNew nb) {
        // Only the key's presence counts, so a stored false still means automation-local.
        return nb.metadata != null && nb.metadata.has("automationLocal");
    }

    /**
     * Appends to the caller's list and returns that same list. Entries already in it stay, and
     * duplicates are not removed.
     */
    public static List<String> readTagMetadata(NotebookSafeForWritingNew nb, List<String> tags) {
        if (nb.metadata != null && nb.metadata.has("tags")) {
            JsonArray array = nb.metadata.getAsJsonArray("tags");
            for (JsonElement elt : array) {
                tags.add(elt.getAsString());
            }
        }
        return tags;
    }

    /**
     * Changes the notebook in place. Non-code cells lose their execution count and outputs. Code
     * cells keep their outputs but get execution count 0. A storage copy made this way differs
     * from copyWithoutCellsOutputs, which empties outputs.
     */
    public static void normalizeNotebookCellsForStorage(NotebookSafeForWritingNew notebook) {
        for (CellForWriting cell : notebook.cells) {
            if (!"code".equals(cell.cell_type)) {
                cell.execution_count = null;
                cell.outputs = null;
            } else {
                cell.execution_count = 0;
            }
        }
    }

    /**
     * Combined with getProjectRootDir, this gives projects/<projectKey>/ipython_notebooks.
     */
    public static RelFile getNotebooksDir(RelFile projectRootDir) {
        return new RelFile(projectRootDir, "ipython_notebooks");
    }

    public static RelFile getProjectRootDir(String projectKey) {
        return new RelFile("projects", projectKey);
    }

}

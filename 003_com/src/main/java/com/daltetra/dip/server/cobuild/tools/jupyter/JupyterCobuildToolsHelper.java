/*
 * Validates, cleans and builds Jupyter notebook objects for the cobuild notebook tools. Each
 * method that takes an existing notebook runs ensureValidNotebook first, so a bad notebook fails
 * with a CobuildToolValidationException that names the failing cell index. parseNotebook turns raw
 * JSON into a checked notebook, stripOutputs and toJsonObject give an outputs-free form, and
 * createBlankNotebook and withForcedKernelName set the metadata.kernelspec block to a given kernel
 * name.
 */
package com.daltetra.dip.server.cobuild.tools.jupyter;

import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.lang.StringUtils;

class JupyterCobuildToolsHelper {

    private static final int DEFAULT_NBFORMAT = 4;
    private static final int DEFAULT_NBFORMAT_MINOR = 0;

    static JupyterUtils.NotebookSafeForWritingNew stripOutputs(JupyterUtils.NotebookSafeForWritingNew notebook) {
        ensureValidNotebook(notebook);
        // Validation comes first, so a null notebook or a code cell with null outputs is rejected
        // before copyWithoutCellsOutputs runs.
        return notebook.copyWithoutCellsOutputs();
    }

    static JsonObject toJsonObject(JupyterUtils.NotebookSafeForWritingNew notebook) {
        // Goes through text: the stripped notebook is pretty-printed by JSON and read back by Gson
        // into a JsonObject tree. Validation errors from stripOutputs pass through unchanged.
        return JsonParser.parseString(JSON.pretty(stripOutputs(notebook))).getAsJsonObject();
    }

    static JupyterUtils.NotebookSafeForWritingNew parseNotebook(String json) {
        try {
            JupyterUtils.NotebookSafeForWritingNew notebook = JSON.parse(json, JupyterUtils.NotebookSafeForWritingNew.class);
            ensureValidNotebook(notebook);
            return notebook;
        } catch (CobuildToolValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new CobuildToolValidationException("Invalid notebook payload: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    static JupyterUtils.NotebookSafeForWritingNew createBlankNotebook(String kernelName) {
        JupyterUtils.NotebookSafeForWritingNew notebook = new JupyterUtils.NotebookSafeForWritingNew();
        notebook.nbformat = DEFAULT_NBFORMAT;
        notebook.nbformat_minor = DEFAULT_NBFORMAT_MINOR;
        notebook.metadata = new JsonObject();
        JsonObject kernelspec = new JsonObject();
        kernelspec.addProperty("name", kernelName);
        kernelspec.addProperty("display_name", kernelName);
        kernelspec.addProperty("language", "python");
        notebook.metadata.add("kernelspec", kernelspec);
        return notebook;
    }

    /**
     * Changes and returns the same notebook. name is always overwritten, while display_name and
     * language are filled only when absent or JSON null, and a kernelspec that is not an object is
     * replaced. Example: kernelspec {name: py3, display_name: Python 3} with kernelName k becomes
     * {name: k, display_name: Python 3, language: python}.
     */
    static JupyterUtils.NotebookSafeForWritingNew withForcedKernelName(JupyterUtils.NotebookSafeForWritingNew notebook, String kernelName) {
        ensureValidNotebook(notebook);
        // ensureValidNotebook does not check notebook metadata, so a null map is created here.
        if (notebook.metadata == null) {
            notebook.metadata = new JsonObject();
        }
        JsonObject kernelspec = notebook.metadata.has("kernelspec") && notebook.metadata.get("kernelspec").isJsonObject()
                ? notebook.metadata.getAsJsonObject("kernelspec")
                : new JsonObject();
        kernelspec.addProperty("name", kernelName);
        if (!kernelspec.has("display_name") || kernelspec.get("display_name").isJsonNull()) {
            kernelspec.addProperty("display_name", kernelName);
        }
        if (!kernelspec.has("language") || kernelspec.get("language").isJsonNull()) {
            kernelspec.addProperty("language", "python");
        }
        notebook.metadata.add("kernelspec", kernelspec);
        return notebook;
    }

    static void ensureValidNotebook(JupyterUtils.NotebookSafeForWritingNew notebook) {
        if (notebook == null) {
            throw new CobuildToolValidationException("Notebook payload is required");
        }
        // nbformat 0 is rejected while nbformat_minor 0 is accepted. An empty cells list passes,
        // and the first failing cell stops the check.
        if (notebook.nbformat <= 0) {
            throw new CobuildToolValidationException("Invalid notebook payload: nbformat must be a positive integer");
        }
        if (notebook.nbformat_minor < 0) {
            throw new CobuildToolValidationException("Invalid notebook payload: nbformat_minor must be a non-negative integer");
        }
        if (notebook.cells == null) {
            throw new CobuildToolValidationException("Invalid notebook payload: cells must be present");
        }
        for (int i = 0; i < notebook.cells.size(); i++) {
            JupyterUtils.CellForWriting cell = notebook.cells.get(i);
            if (cell == null) {
                throw new CobuildToolValidationException("Invalid notebook payload: cells[" + i + "] must not be null");
            }
            // isBlank also rejects a cell type made only of whitespace.
            if (StringUtils.isBlank(cell.cell_type)) {
                throw new CobuildToolValidationException("Invalid notebook payload: cells[" + i + "].cell_type must be present");
            }
            if (cell.metadata == null) {
                throw new CobuildToolValidationException("Invalid notebook payload: cells[" + i + "].metadata must be present");
            }
            if (cell.source == null) {
                throw new CobuildToolValidationException("Invalid notebook payload: cells[" + i + "].source must be present");
            }
            // Outputs are required only when cell_type is exactly "code" (case-sensitive); other
            // cell types may leave them null.
            if ("code".equals(cell.cell_type) && cell.outputs == null) {
                throw new CobuildToolValidationException("Invalid notebook payload: cells[" + i + "].outputs must be present for code cells");
            }
        }
    }
}

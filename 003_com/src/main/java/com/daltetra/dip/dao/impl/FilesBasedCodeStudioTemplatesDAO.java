/*
 * Keeps code studio templates as one JSON file per template in the "code_studio_templates" folder,
 * using the transaction attached to the current context for every read, write and delete. An id
 * maps to code_studio_templates/<id>.json, and back again by trimming the ".json" suffix. Public
 * getters and listers forward to private versions with an unsafe flag that picks readObjectUnsafe
 * over readObject. Fetching, listing and missing-type scanning all go through getMandatory and
 * getOrNull. Reads need a transaction from TransactionContext.retrieveRead(), and save and delete
 * need one from retrieveWrite().
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.daltetra.dip.exceptions.UnavailableTypeException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.ExtensionFilter;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedCodeStudioTemplatesDAO implements CodeStudioTemplatesDAO{
    /**
     * Public name of the templates folder; the path helpers below spell out the same string.
     */
    public static final String CONFIG_FOLDER = "code_studio_templates";

    private RelFile getCodeStudioTemplateFolder() {
        return new RelFile("code_studio_templates");
    }

    /**
     * Builds the per-template path; for example, id "py39" gives code_studio_templates/py39.json.
     */
    private RelFile getCodeStudioTemplateFile(String id) {
        return new RelFile("code_studio_templates", id + ".json");
    }

    @Override
    public CodeStudioTemplate getOrNull(String id) throws IOException {
        return getOrNull(id, false);
    }

    @Override
    public CodeStudioTemplate getOrNullUnsafe(String id) throws IOException {
        return getOrNull(id, true);
    }

    @Override
    public CodeStudioTemplate getMandatory(String id) throws IOException {
        return getMandatory(id, false);
    }

    @Override
    public CodeStudioTemplate getMandatoryUnsafe(String id) throws IOException {
        return getMandatory(id, true);
    }

    /**
     * Converts a missing file into NotFoundException; read errors from getOrNull pass through
     * unchanged.
     */
    private CodeStudioTemplate getMandatory(String id, boolean unsafe) throws IOException {
        CodeStudioTemplate obj = getOrNull(id, unsafe);
        if (obj == null) {
            throw new NotFoundException("CodeStudioTemplate does not exist: " + id);
        }
        return obj;
    }

    /**
     * Returns null when no regular file exists. After deserialising, the id field is set from the
     * requested id, so the file name, not the JSON content, decides the template's id.
     */
    private CodeStudioTemplate getOrNull(String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile codeStudioTemplateFile = getCodeStudioTemplateFile(id);
        if (!t.isFile(codeStudioTemplateFile)) return null;
        CodeStudioTemplate codeStudioTemplate;
        if (unsafe) {
            codeStudioTemplate = (CodeStudioTemplate) t.readObjectUnsafe(codeStudioTemplateFile, CodeStudioTemplate.class);
        } else {
            codeStudioTemplate = (CodeStudioTemplate) t.readObject(codeStudioTemplateFile, CodeStudioTemplate.class);
        }
        codeStudioTemplate.id = id;
        return codeStudioTemplate;
    }

    @Override
    public void delete(String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile codeStudioTemplateFile = getCodeStudioTemplateFile(id);
        t.deleteFile(codeStudioTemplateFile);
    }

    @Override
    public List<CodeStudioTemplate> list() throws IOException {
        return list(false);
    }

    @Override
    public List<CodeStudioTemplate> listUnsafe() throws IOException {
        return list(true);
    }

    /**
     * Any exception while reading one template is logged with its file, and that template is left
     * out, so one broken file does not hide the others; a missing folder gives an empty list.
     */
    private List<CodeStudioTemplate> list(boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile codeStudioTemplateFolder = getCodeStudioTemplateFolder();
        List<CodeStudioTemplate> ret = new ArrayList<>();
        if (!t.exists(codeStudioTemplateFolder))
            return ret;
        for (RelFile f : t.listFiles(codeStudioTemplateFolder, ExtensionFilter.json())) {
            try {
                String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                ret.add(getMandatory(id, unsafe));
            } catch (Exception e) {
                logger.error("Failed to read code_studio_template file: " + f, e);
            }
        }
        return ret;    }

    /**
     * Unlike the cluster scan, this returns only the missing type or element id strings, without
     * plugin ids. Templates that load produce nothing, and exceptions other than the two caught
     * ones stop the loop and reach the caller.
     */
    @Override
    public List<String> listMissingTypes() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile codeStudioTemplateFolder = getCodeStudioTemplateFolder();
        List<String> ret = new ArrayList<>();
        if (!t.exists(codeStudioTemplateFolder))
            return ret;
        for (RelFile f : t.listFiles(codeStudioTemplateFolder, ExtensionFilter.json())) {
            try {
                String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                getMandatory(id, true);
            } catch (UnavailableTypeException ute) {
                ret.add(ute.missingType);
            } catch (UnavailableDSSObjectException udoe) {
                ret.add(udoe.unavailableStepInfo.elementId);
            }
        }
        return ret;
    }

    /**
     * Counts matching files in the folder without parsing them, so files that list would skip are
     * still counted; returns 0 if the folder is missing.
     */
    @Override
    public int approximateCount() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile codeStudioTemplateFolder = getCodeStudioTemplateFolder();
        if (!t.exists(codeStudioTemplateFolder))
            return 0;
        return t.listFiles(codeStudioTemplateFolder, FileFilter.json()).size();
    }

    /**
     * The target file is chosen only by codeStudioTemplate.id, so that field must hold the
     * intended id before the call.
     */
    @Override
    public void save(CodeStudioTemplate codeStudioTemplate) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile codeStudioTemplateFile = getCodeStudioTemplateFile(codeStudioTemplate.id);
        t.writeObject(codeStudioTemplateFile, codeStudioTemplate);
    }

    /**
     * Shared by all instances; list writes per-file read failures here.
     */
    static DKULogger logger = DKULogger.getLogger("dku.codestudio.templates.dao");
}

/*
 * Persists each scenario of a project as projects/<projectKey>/scenarios/<id>.json, and keeps
 * optional payload files beside it under the same id with another extension, all through
 * transactions taken from TransactionContext. The class overrides hooks of AbstractStandardDAO:
 * listing derives ids from file names and loads each one through getOrNull_noTag, which stamps the
 * id and project key from the path onto the object. Writes need a write transaction, reads a read
 * one. When save or savePayload get null data, they rewrite the stored content or fail if there is
 * none.
 */
package com.daltetra.dip.scheduler;

import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedScenariosDAO extends AbstractStandardDAO<Scenario> implements ScenariosDAO {

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.SCENARIO.toHumanReadableString();
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile rf = getScenariosFolder(projectKey);
        if (!t.isDirectory(rf)) {
            return 0;
        }
        return t.listFiles(rf, FileFilter.json()).size();
    }

    @Override
    protected List<Scenario> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        List<Scenario> ret = Lists.newArrayList();
        RelFile scenariosFolder = getScenariosFolder(projectKey);
        if (!t.exists(scenariosFolder)) {
            return ret;
        }
        List<RelFile> modelsFiles = t.listFiles(scenariosFolder, FileFilter.json());
        for (RelFile f : modelsFiles) {
            // The id is the file name without its ".json" suffix, e.g. "daily.json" becomes
            // "daily"; removeEnd leaves names lacking that suffix unchanged.
            String id = StringUtils.removeEnd(f.getLeafName(), "." + EXTENSION);
            try {
                Scenario sc  = getOrNull_noTag(projectKey, id, unsafe);
                ret.add(sc);
            } catch (Exception e) {
                logger.warn("Error in scenario file:" + f, e);
            }
        }
        return ret;
    }

    @Override
    protected Scenario getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile file = getDAOFile(projectKey, id);
        if (!t.isFile(file)) {
            return null;
        }
        Scenario sc;
        // The caller's unsafe flag alone picks which reader parses the file.
        if (unsafe) {
            sc = t.readObjectUnsafe(file, Scenario.class);
        } else {
            sc = t.readObject(file, Scenario.class);
        }
        // Id and project key come from the file's location, not only from the JSON contents, so
        // they always match where the file was found.
        sc.withId(id).withProjectKey(projectKey);
        return sc;
    }

    @Override
    public void delete(String projectKey, String scenarioId) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile file = getDAOFile(projectKey, scenarioId);
        // Only the .json file is removed; payload files with other extensions for the same
        // scenario are left in place.
        if (!t.isFile(file)) {
            throw new NotFoundException("Scenario does not exist: " + projectKey + "." + scenarioId);
        }
        t.deleteFile(file);
    }

    @Override
    public void deletePayload(String projectKey, String scenarioId, String extension) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile file = getModelFile(projectKey, scenarioId, extension);
        // Unlike delete, a missing payload is ignored rather than reported.
        if (t.isFile(file)) {
            t.deleteFile(file);
        }
    }

    @Override
    public void save(String projectKey, String scenarioId, Scenario data) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile file = getDAOFile(projectKey, scenarioId);
        // Null data rewrites the stored scenario as it is; null with no existing file raises the
        // error built by ErrorContext.iae.
        if (t.isFile(file) && data == null) {
            data = t.readObject(file, Scenario.class);
        } else if (data == null) {
            throw ErrorContext.iae("Scenario data not given, and no previous version exists");
        }
        t.writeObject(file, data);
    }

    @Override
    public String getPayload(String projectKey, String scenarioId, String extension) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile file = getModelFile(projectKey, scenarioId, extension);
        logger.info("Reading payload file " + file);
        if (!t.isFile(file)) {
            return null;
        } else {
            return t.readStringUTF8(file);
        }
    }

    @Override
    public void savePayload(String projectKey, String scenarioId, String extension, String data) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile file = getModelFile(projectKey, scenarioId, extension);
        // Same null rule as save, applied to the raw UTF-8 payload text.
        if (t.isFile(file) && data == null) {
            data = t.readStringUTF8(file);
        } else if (data == null) {
            throw ErrorContext.iae("Script data not given, and no previous version exists");
        }
        t.writeStringUTF8(file, data);
    }

    private RelFile getScenariosFolder(String projectKey) {
        // Blank project keys fail with IllegalArgumentException before any path is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "scenarios");
    }

    /**
     * Extension of the scenario definition files; payloads with any other extension share the
     * folder.
     */
    protected static final String EXTENSION = "json";

    @Override
    protected RelFile getDAOFile(String projectKey, String scenarioId) {
        return getModelFile(projectKey, scenarioId, EXTENSION);
    }

    protected RelFile getModelFile(String projectKey, String scenarioId, String extension) {
        // The scenario id is checked before the project key, e.g. project "P1", id "s1", extension
        // "py" gives projects/P1/scenarios/s1.py.
        Preconditions.checkArgument(StringUtils.isNotBlank(scenarioId), "Scenario id is not specified");
        return new RelFile(getScenariosFolder(projectKey), scenarioId + "." + extension);
    }
}

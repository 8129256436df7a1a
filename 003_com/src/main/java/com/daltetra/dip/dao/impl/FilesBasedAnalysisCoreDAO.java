/*
 * Reads, lists, counts and deletes analysis core parameters stored as JSON, one file per analysis
 * folder at projects/<projectKey>/analysis/<id>/core_params.json. Every method takes the current
 * read or write transaction from TransactionContext instead of touching the filesystem directly.
 * The id and project key of each loaded object come from the path and arguments, not from the file
 * contents.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dao.AnalysisCoreDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedAnalysisCoreDAO extends AbstractStandardDAO<AnalysisCoreParams> implements AnalysisCoreDAO {

    @Override
    protected AnalysisCoreParams getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        RelFile rf = getDAOFile(projectKey, id);
        // A missing file yields null rather than an exception.
        if (!t.isFile(rf)) {
            return null;
        }

        AnalysisCoreParams acp;
        // The unsafe flag picks readObjectUnsafe over readObject; both read the same file into an
        // AnalysisCoreParams.
        if (unsafe) {
            acp = t.readObjectUnsafe(rf, AnalysisCoreParams.class);
        } else {
            acp = t.readObject(rf, AnalysisCoreParams.class);
        }
        // Overwrites whatever the JSON held, so the returned object always matches the path it was
        // loaded from.
        acp.id = id;
        acp.projectKey = projectKey;
        return acp;
    }

    @Override
    protected List<AnalysisCoreParams> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        List<AnalysisCoreParams> ret = new ArrayList<AnalysisCoreParams>();
        RelFile analysesFolder = analysesFolder(projectKey);
        // A project with no analysis folder lists as empty.
        if (!t.isDirectory(analysesFolder)) {
            return ret;
        }
        for (RelFile analysisFolder : t.listFiles(analysesFolder)) {
            RelFile params = new RelFile(analysisFolder, "core_params.json");
            // Folders without a core_params.json are skipped silently.
            if (t.exists(params)) {
                try {
                    AnalysisCoreParams acp;
                    if (unsafe) {
                        acp = t.readObjectUnsafe(params, AnalysisCoreParams.class);
                    } else {
                        acp = t.readObject(params, AnalysisCoreParams.class);
                    }
                    // The folder name is the analysis id, for example folder "a1b2" gives id
                    // "a1b2".
                    acp.id = analysisFolder.getLeafName();
                    acp.projectKey = projectKey;
                    ret.add(acp);
                } catch (Exception e) {
                    logger.warn("Failed to read analysis core params", e);
                }
            }
        }
        return ret;
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile analysesFolder = analysesFolder(projectKey);
        if (!t.isDirectory(analysesFolder)) {
            return 0;
        }
        // Counts every entry in the folder without checking for core_params.json or parsing it, so
        // the result can be larger than what list_noTag returns.
        return t.listFiles(analysesFolder).size();
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.ANALYSIS.toHumanReadableString();
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Targets the core_params.json file of the analysis, not its folder.
        t.deleteFile(getDAOFile(projectKey, id));
    }

    private RelFile analysesFolder(String projectKey) {
        // A null or blank project key fails with IllegalArgumentException before any path is
        // built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "analysis");
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Analysis id is not specified");
        // Example: project "P" and id "a1" resolve to projects/P/analysis/a1/core_params.json; the
        // id check runs before the project key check.
        return new RelFile(analysesFolder(projectKey), id, "core_params.json");
    }

}

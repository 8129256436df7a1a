/*
 * Stores insights as JSON files under projects/<projectKey>/insights, one file per insight named
 * <id>.json. Reads and deletes go through the current transaction from TransactionContext: reads
 * use the read transaction, deletes the write transaction. Each loaded insight takes its id from
 * the file name and its projectKey from the caller, overriding whatever the file held.
 */
package com.daltetra.dip.dashboards.insights;

import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedInsightsDAO extends AbstractStandardDAO<Insight> implements InsightsDAO {

    @Override
    public String getHumanReadableType() {
        return ITaggingService.TaggableType.INSIGHT.toHumanReadableString();
    }

    @Override
    protected List<Insight> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        List<Insight> ret = new ArrayList<>();

        RelFile insightsFolder = getInsightsFolder(projectKey);
        if (!t.exists(insightsFolder)) {
            return ret;
        }
        for (RelFile file : t.listFiles(insightsFolder, FileFilter.json())) {
            try {
                // For example, "sales.json" yields the id "sales".
                String insightId = StringUtils.removeEnd(file.getLeafName(), ".json");
                Insight insight = null;
                // The unsafe flag only selects readObjectUnsafe over readObject; everything after
                // is the same.
                if (unsafe) {
                    insight = t.readObjectUnsafe(file, Insight.class);
                } else {
                    insight = t.readObject(file, Insight.class);
                }
                insight.id = insightId;
                insight.projectKey = projectKey;
                ret.add(insight);
            } catch (Exception e) {
                logger.error("Failed to read insight file " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return ret;
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        RelFile insightsFolder = getInsightsFolder(projectKey);
        if (!t.exists(insightsFolder)) {
            return 0;
        }
        // Counts .json files without parsing them, so files that list_noTag would skip on read
        // errors are still counted.
        return t.listFiles(insightsFolder, FileFilter.json()).size();
    }

    @Override
    protected Insight getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        RelFile insightFile = getDAOFile(projectKey, id);
        logger.trace("Reading insight file "+insightFile);
        // A missing file gives null; unlike listing, read errors here propagate to the caller.
        if (! t.isFile(insightFile)) {
            return null;
        }

        Insight insight = null;
        if (unsafe) {
            insight = t.readObjectUnsafe(insightFile, Insight.class);
        } else {
            insight = t.readObject(insightFile, Insight.class);
        }
        insight.id = id;
        insight.projectKey = projectKey;
        return insight;
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        RelFile insightFile = getDAOFile(projectKey, id);
        // Deleting an absent insight throws NotFoundException instead of succeeding silently.
        if (!t.isFile(insightFile)) {
            throw new NotFoundException("Insight does not exist: " + projectKey + "." + id);
        }
        t.deleteFile(insightFile);
    }

    public RelFile getInsightsFolder(String projectKey) {
        // Blank or null keys fail with IllegalArgumentException before any path is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");

        return new RelFile("projects", projectKey, "insights");
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        // The id is checked before the project key; project "P" and id "x" map to
        // projects/P/insights/x.json.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Insight id is not specified");

        return new RelFile(getInsightsFolder(projectKey), id + ".json");
    }

}

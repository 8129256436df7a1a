/*
 * Stores agent reviews as one JSON file per review under projects/<projectKey>/agent_reviews,
 * where the file name is the review id plus ".json". Every path comes from getDAOFile or
 * agentReviewsFolder, both of which reject blank keys. Reads use the read transaction from
 * TransactionContext and deletes use the write transaction, so callers must run inside the
 * matching transaction. Listing rebuilds ids from file names and loads each one through the
 * inherited getMandatory, which comes back to getOrNull_noTag.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.dao.AbstractStandardDAO;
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
public class FileBasedAgentReviewsDAO extends AbstractStandardDAO<AgentReview> implements AgentReviewsDAO {


    @Override
    protected AgentReview getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile rf = getDAOFile(projectKey, id);
        if (!tr.isFile(rf)) return null;
        AgentReview agentReview;
        if (unsafe) {
            agentReview = tr.readObjectUnsafe(rf, AgentReview.class);
        } else {
            agentReview = tr.readObject(rf, AgentReview.class);
        }
        // id and projectKey are overwritten with the lookup arguments, so a returned review always
        // matches the path it was read from, whatever the file itself holds.
        agentReview.id = id;
        agentReview.projectKey = projectKey;
        return agentReview;
    }

    @Override
    protected List<AgentReview> list_noTag(String projectKey, boolean unsafe) throws IOException {
        RelFile agentReviewFolder = agentReviewsFolder(projectKey);
        TransactionRef tr = TransactionContext.retrieveRead();
        List<AgentReview> ret = new ArrayList<>();
        if (tr.isDirectory(agentReviewFolder)) {
            for (RelFile f: tr.listFiles(agentReviewFolder)) {
                try {
                    // For example, "r1.json" gives id "r1". A file without the suffix keeps its
                    // full name, so "notes.txt" is looked up as "notes.txt.json".
                    String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                    AgentReview task = getMandatory(projectKey, id, unsafe);
                    ret.add(task);
                } catch (Exception e) {
                    logger.error("Failed to agent review file: " + f, e);
                }
            }
        }
        return ret;
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) throws IOException {
        // Preconditions throws IllegalArgumentException on a blank project key or id, before any
        // file is touched.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Agent review id is not specified");
        return new RelFile(agentReviewsFolder(projectKey), id + ".json");
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.AGENT_REVIEW.toHumanReadableString();
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile agentReviewFile = getDAOFile(projectKey, id);
        // getDAOFile validates both arguments, so a blank id is rejected instead of resolving to a
        // folder-level path.
        t.deleteFile(agentReviewFile);
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile agentReviewsFolder = agentReviewsFolder(projectKey);
        if (!t.exists(agentReviewsFolder)) return 0;
        // Every entry in the folder is counted, including any file that is not a review JSON,
        // which is why the count is only approximate.
        return t.listFiles(agentReviewsFolder).size();
    }

    private RelFile agentReviewsFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key cannot be blank");
        return new RelFile("projects", projectKey, "agent_reviews");
    }
}

/*
 * Stores each agent skill as a JSON file at `projects/<projectKey>/agent-skills/<id>.json` through
 * the current transaction. Reads take the id and project key from the path, listing derives ids
 * from file names, and counting only counts files.
 */
package com.daltetra.dip.agents.skills;

import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedAgentSkillsDAO extends AbstractStandardDAO<AgentSkill> implements AgentSkillsDAO {

    @Override
    protected AgentSkill getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile rf = getDAOFile(projectKey, id);
        if (!tr.isFile(rf))
            return null;
        AgentSkill agentSkill;
        if (unsafe) {
            agentSkill = tr.readObjectUnsafe(rf, AgentSkill.class);
        } else {
            agentSkill = tr.readObject(rf, AgentSkill.class);
        }
        agentSkill.id = id;
        agentSkill.projectKey = projectKey;
        return agentSkill;
    }

    @Override
    protected List<AgentSkill> list_noTag(String projectKey, boolean unsafe) throws IOException {
        RelFile agentSkillsFolder = agentSkillsFolder(projectKey);
        TransactionRef tr = TransactionContext.retrieveRead();
        List<AgentSkill> ret = new ArrayList<>();
        if (tr.isDirectory(agentSkillsFolder)) {
            // The id is the file name minus ".json", for example "my-skill.json" gives "my-skill".
            // A file that fails to load is logged and skipped, so one bad file does not fail the
            // listing. A missing folder gives an empty list.
            for (RelFile f : tr.listFiles(agentSkillsFolder, FileFilter.json())) {
                try {
                    String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                    AgentSkill agentSkill = getMandatory(projectKey, id, unsafe);
                    ret.add(agentSkill);
                } catch (Exception e) {
                    logger.error("Failed to read agent skill file: " + f, e);
                }
            }
        }
        return ret;
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        // A blank project key or id throws `IllegalArgumentException` before any path is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Agent skill id is not specified");
        return new RelFile(agentSkillsFolder(projectKey), id + ".json");
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.AGENT_SKILL.toHumanReadableString();
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.deleteFile(getDAOFile(projectKey, id));
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile agentSkillsFolder = agentSkillsFolder(projectKey);
        if (!t.exists(agentSkillsFolder))
            return 0;
        return t.listFiles(agentSkillsFolder, FileFilter.json()).size();
    }

    private RelFile agentSkillsFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "agent-skills");
    }
}

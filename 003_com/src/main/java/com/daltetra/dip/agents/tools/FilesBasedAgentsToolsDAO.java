/*
 * Stores agent tools as JSON files, one <id>.json per tool under
 * projects/<projectKey>/agent-tools, read and written through the current transaction context.
 * InlinePython tools keep their code in a sibling <id>.py file. save moves params.code into that
 * file before writing the JSON, and reading puts it back into params.code. Listing loads each JSON
 * file in the folder by id and logs and skips any that fail. Deleting removes the JSON, the .py
 * file and a per-tool folder, and that folder is deleted directly on disk rather than through the
 * transaction.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.common.base.Preconditions;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedAgentsToolsDAO extends AbstractStandardDAO<AgentTool> implements AgentToolsDAO {
    @Override
    protected AgentTool getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();

        RelFile rf = getDAOFile(projectKey, id);
        if (!tr.isFile(rf)) {
            return null;
        }
        AgentTool obj;
        if (unsafe) {
            obj = tr.readObjectUnsafe(rf, AgentTool.class);
        } else {
            obj = tr.readObject(rf, AgentTool.class);
        }
        obj.id = id;
        obj.projectKey = projectKey;

        if (obj.type.equals("InlinePython")) {
            obj.params.addProperty("code", getPythonToolCode(projectKey, id));
        }

        return obj;
    }

    @Override
    protected List<AgentTool> list_noTag(String projectKey, boolean unsafe) throws IOException {
        RelFile agentToolsFolder = agentToolsFolder(projectKey);
        TransactionRef tr = TransactionContext.retrieveRead();

        List<AgentTool> ret = new ArrayList<>();
        if (tr.isDirectory(agentToolsFolder)) {
            for (RelFile f : tr.listFiles(agentToolsFolder, FileFilter.json())) {
                try {
                    // The id is the file name without its .json suffix; for example, search.json
                    // gives id search.
                    String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                    AgentTool obj = getMandatory(projectKey, id, unsafe);
                    ret.add(obj);
                } catch (Exception e) {
                    logger.error("Failed to read knowledge bank file: " + f, e);
                }
            }
        }

        return ret;
    }

    @Override
    public void save(AgentTool tool) throws IOException {
        if (tool.type.equals("InlinePython")) {
            RWTransactionRef tr = TransactionContext.retrieveWrite();
            RelFile codeFile = getPythonToolFile(tool.projectKey, tool.id);

            JsonElement code = tool.params.get("code");
            if (code != null && !code.isJsonNull()) {
                tr.writeStringUTF8(codeFile, code.getAsString());
                tool.params.remove("code");
                super.save(tool);
                tool.params.addProperty("code", code.getAsString());
            } else {
                super.save(tool);
            }
        } else {
            super.save(tool);
        }
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Tool is not specified");
        // Example: project P1 and tool t7 give projects/P1/agent-tools/t7.json.
        return new RelFile(agentToolsFolder(projectKey), id + ".json");
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.AGENT_TOOL.toHumanReadableString();
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        RelFile agentToolFile = getDAOFile(projectKey, id);
        t.deleteFile(agentToolFile);

        // Only InlinePython tools have a .py file, so it is deleted only if it exists.
        RelFile codeFile = getPythonToolFile(projectKey, id);
        if (t.exists(codeFile)) {
            t.deleteFile(codeFile);
        }
        
        // This folder is resolved through ApplicationConfigurator and removed with java.io
        // operations, outside the transaction.
        File agentToolFolder = agentToolBaseFolder(projectKey, id);
        if (agentToolFolder.exists()) {
            DKUFileUtils.forceDelete(agentToolFolder);
        }
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        RelFile agentToolsFolder = agentToolsFolder(projectKey);
        if (!t.exists(agentToolsFolder)) {
            return 0;
        }
        return t.listFiles(agentToolsFolder).size();
    }

    private RelFile agentToolsFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "agent-tools");
    }

    private RelFile getPythonToolFile(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Agent tool id is not specified");
        // Same folder as agentToolsFolder, with .py in place of .json.
        return new RelFile("projects", projectKey, "agent-tools", id + ".py");
    }

    private String getPythonToolCode(String projectKey, String id) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        RelFile pythonFile = getPythonToolFile(projectKey, id);
        if (!t.isFile(pythonFile)) {
            return null;
        }
        return t.readStringUTF8(pythonFile);
    }

    private File agentToolBaseFolder(String projectKey, String id) {
        return ApplicationConfigurator.getFile("agent-tools", projectKey, id);
    }
}

/*
 * Stores streaming endpoints as JSON files under projects/<projectKey>/streaming-endpoints inside
 * the current read or write transaction. Reads set each endpoint's id and project key from its
 * file path. Saves go through the base class and deletes remove only the JSON file; both first
 * invalidate the flow graph cache. Endpoint names are derived from the JSON file names.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedStreamingEndpointsDAO extends AbstractStandardDAO<StreamingEndpoint> implements StreamingEndpointsDAO {

    /**
     * Used only to invalidate the flow graph cache on save and delete.
     */
    @Autowired
    private FlowGraphService graphService;

    static {
        DKUtils.forceInit(StreamingEndpoint.class);
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.STREAMING_ENDPOINT.toHumanReadableString();
    }

    @Override
    protected StreamingEndpoint getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();

        RelFile rf = streamingEndpointFile(projectKey, id);
        // A missing file yields null rather than an exception.
        if (!tr.isFile(rf)) {
            return null;
        }
        StreamingEndpoint sm;
        if (unsafe) {
            sm =  tr.readObjectUnsafe(rf, StreamingEndpoint.class);
        } else {
            sm = tr.readObject(rf, StreamingEndpoint.class);
        }

        if (sm != null) {
            // The id and project key come from the path and override the values stored in the
            // JSON.
            sm.id = id;
            sm.projectKey = projectKey;

        }

        return sm;
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");

        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile folder = streamingEndpointsFolder(projectKey);
        if (!tr.isDirectory(folder)) {
            return 0;
        }

        // Every file in the folder is counted, not only .json files, and none is parsed.
        return tr.listFiles(folder).size();
    }

    @Override
    protected List<StreamingEndpoint> list_noTag(String projectKey, boolean unsafe) throws IOException {
        RelFile folder = streamingEndpointsFolder(projectKey);
        TransactionRef tr = TransactionContext.retrieveRead();
        List<StreamingEndpoint> ret = new ArrayList<>();
        if (tr.isDirectory(folder)) {
            // All files are listed without a .json filter; a leaf name without that suffix is used
            // whole as the id.
            for (RelFile f: tr.listFiles(folder)) {
                try {
                    String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                    StreamingEndpoint sr = getMandatory(projectKey, id, unsafe);
                    ret.add(sr);
                } catch (Exception e) {
                    // Any exception while loading one endpoint is logged and that entry skipped,
                    // so the rest of the list is still returned.
                    logger.error("Failed to read saved model file: " + f, e);
                }
            }
        }
        return ret;
    }

    @Override
    public void save(StreamingEndpoint sm) throws IOException {
        graphService.invalidateCache();
        super.save(sm);
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        // The endpoint owns no files beyond its JSON, so deleting that one file is the whole
        // removal.
        RWTransactionRef t = TransactionContext.retrieveWrite();
        graphService.invalidateCache();
        t.deleteFile(streamingEndpointFile(projectKey, id));
    }

    private RelFile streamingEndpointFile(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Endpoint id is not specified");
        return new RelFile("projects", projectKey, "streaming-endpoints", id + ".json");
    }

    private RelFile streamingEndpointsFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "streaming-endpoints");
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        // Delegates so the base class reads and writes exactly the path this class uses.
        return streamingEndpointFile(projectKey, id);
    }

    @Override
    public List<String> listUsedNames(String projectKey) throws IOException {
        List<String> names = new ArrayList<>();
        TransactionRef t = TransactionContext.retrieveRead();
        // Unlike streamingEndpointsFolder, this builds the path without checking for a blank
        // project key.
        RelFile streamingEndpointsFolder = new RelFile("projects", projectKey, "streaming-endpoints");
        if (!t.isDirectory(streamingEndpointsFolder)) {
            return names;
        }

        for (RelFile rf : t.listFiles(streamingEndpointsFolder, FileFilter.json())) {
            String fileName = rf.getLeafName();
            if (!StringUtils.endsWith(fileName, ".json")) {
                logger.error("Expected a file with .json extension, got '" + fileName + "'. Skipping.");
            }
            // Cuts the five-character ".json" suffix, so "orders.json" yields the name "orders".
            names.add(fileName.substring(0, fileName.length() - ".json".length()));
        }
        return names;
    }

}

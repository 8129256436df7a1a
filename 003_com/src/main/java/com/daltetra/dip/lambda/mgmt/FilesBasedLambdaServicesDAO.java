/*
 * Stores each lambda service as a pretty-printed JSON file at
 * projects/<projectKey>/lambda_services/<id>.json. The code of each custom Python or R prediction
 * endpoint goes into its own file, endpoint-<endpointId>.py, inside a folder named after the
 * service id. Every read and write goes through a transaction taken from TransactionContext. save
 * writes the endpoint code files and then calls the base save, while write serializes the service
 * object. readService restores the id and project key from the file path and reloads endpoint code
 * only when asked: getOrNull_noTag asks, list_noTag does not.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSCustomPythonPredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSCustomRPredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Implementation of LambdaServicesDAO that stores each lambda services as a json file
 */

@Service
public class FilesBasedLambdaServicesDAO extends AbstractStandardDAO<LambdaService> implements LambdaServicesDAO {

    @Override
    public List<LambdaService> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile rf = lambdaServicesFolder(projectKey);

        List<LambdaService> ret = new ArrayList<>();
        if(tr.isDirectory(rf)) {
            for(RelFile f : tr.listFiles(rf)) {
                // Only .json entries are read; any other entry in the folder, such as a
                // per-service code folder, is skipped.
                if(f.getLeafName().endsWith(".json")) {
                    try {
                        LambdaService s = readService(f, projectKey, unsafe, false);
                        ret.add(s);
                    } catch (Exception e) {
                        logger.warn("Failed to read lambda service " + f, e);
                        // A file that fails to read still yields an entry made from its leaf name,
                        // ".json" included, and the error message, so one broken file does not
                        // hide the others.
                        LambdaService s = new LambdaService(f.getLeafName(), "Loading error: " + e.getMessage());
                        ret.add(s);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected void write(RWTransactionRef t, LambdaService object) throws IOException {
        // getDAOFile rejects a blank id before anything is written.
        RelFile file = getDAOFile(object.getProjectKey(), object.getId());
        t.writeStringUTF8(file, JSON.forFilePrettyWithNulls(object));
    }

    /**
     * Counts .json files without parsing them, so files that would fail to read are counted too;
     * returns 0 when the folder does not exist.
     */
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile rf = lambdaServicesFolder(projectKey);
        if(!t.isDirectory(rf)) {
            return 0;
        }
        return t.listFiles(rf, FileFilter.json()).size();
    }


    @Override
    public LambdaService getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile rf = getDAOFile(projectKey, id);

        if(!tr.isFile(rf)) {
            return null;
        }

        return readService(rf, projectKey, unsafe, true);
    }

    @Override
    public void save(LambdaService config) throws IOException {
        assert config.projectKey != null;
        assert config.id != null;
        writeCustomCode(config.projectKey, config.id, config);
        super.save(config);
    }

    /**
     * Saves only the JSON and leaves the endpoint code files as they are.
     */
    public void save_noCode(LambdaService config) throws IOException {
        assert config.projectKey != null;
        assert config.id != null;
        super.save(config);
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.deleteFile(getDAOFile(projectKey, id));
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.LAMBDA_SERVICE.toHumanReadableString();
    }


    /**
     * Python and R endpoints share the endpoint-<id>.py naming. Endpoints of any other type write
     * nothing.
     */
    private void writeCustomCode(String projectKey, String id, LambdaService config) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        for(DSSLambdaEndpointConfig endpoint : config.endpoints) {
            if(endpoint.type == LambdaEndpointConfig.EndpointType.CUSTOM_PREDICTION) {
                String code = ((DSSCustomPythonPredictionEndpointConfig)endpoint).code;
                tr.writeStringUTF8(endpointFile(projectKey, id, endpoint.id), code);
            } else if(endpoint.type == LambdaEndpointConfig.EndpointType.CUSTOM_R_PREDICTION) {
                String code = ((DSSCustomRPredictionEndpointConfig)endpoint).code;
                tr.writeStringUTF8(endpointFile(projectKey, id, endpoint.id), code);
            }
        }
    }

    /**
     * Mirrors writeCustomCode and fills each endpoint's code field in place. A single missing code
     * file makes the whole read throw.
     */
    private void readCustomCode(String projectKey, String id, LambdaService config) throws IOException {
        for(DSSLambdaEndpointConfig endpoint : config.endpoints) {
            if(endpoint.type == LambdaEndpointConfig.EndpointType.CUSTOM_PREDICTION) {
                RelFile rf = endpointFile(projectKey, id, endpoint.id);
                TransactionRef tr = TransactionContext.retrieveRead();
                if(tr.isFile(rf)) {
                    ((DSSCustomPythonPredictionEndpointConfig)endpoint).code = tr.readStringUTF8(rf);
                } else {
                    throw ErrorContext.iae("Did not find code " + rf);
                }
            } else if(endpoint.type == LambdaEndpointConfig.EndpointType.CUSTOM_R_PREDICTION) {
                RelFile rf = endpointFile(projectKey, id, endpoint.id);
                TransactionRef tr = TransactionContext.retrieveRead();
                if(tr.isFile(rf)) {
                    ((DSSCustomRPredictionEndpointConfig)endpoint).code = tr.readStringUTF8(rf);
                } else {
                    throw ErrorContext.iae("Did not find code " + rf);
                }
            }
        }
    }

    private LambdaService readService(RelFile rf, String projectKey, boolean unsafe, boolean withCode) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        LambdaService s =  unsafe ? tr.readObjectUnsafe(rf, LambdaService.class) : tr.readObject(rf, LambdaService.class);

        // The id and project key come from the path, overriding any values in the JSON. replace
        // removes every ".json", so "a.json.json" gives the id "a".
        s.id = rf.getLeafName().replace(".json", "");
        s.projectKey = projectKey;
        // A blank name falls back to the id.
        if(StringUtils.isBlank(s.name)) {
            s.name = s.id;
        }
        if(withCode) {
            readCustomCode(projectKey, s.id, s);
        }

        return s;
    }

    private RelFile lambdaServicesFolder(String projectKey) {
        // A blank project key throws IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "lambda_services");
    }

    /**
     * For project P, service s1 and endpoint e, this gives
     * projects/P/lambda_services/s1/endpoint-e.py, with the .py extension used for R code too.
     */
    private RelFile endpointFile(String projectKey, String id, String endpointId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "API service id is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(endpointId), "API endpoint id is not specified");
        return new RelFile(lambdaServicesFolder(projectKey), id, "endpoint-" + endpointId+".py");
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "API service id is not specified");
        return new RelFile(lambdaServicesFolder(projectKey), id + ".json");
    }
}

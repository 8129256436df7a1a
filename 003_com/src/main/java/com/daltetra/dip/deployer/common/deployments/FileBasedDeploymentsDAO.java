/*
 * Stores each deployment as a JSON file named after its id inside a directory supplied by the
 * subclass. Reads and writes go through the transaction bound to the current thread by
 * TransactionContext: listing, counting and lookups need a read transaction, save and delete a
 * write one. The id is not taken from the file contents; every read sets it from the file name.
 */
package com.daltetra.dip.deployer.common.deployments;

import com.daltetra.dip.dao.AbstractGlobalDAO;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class FileBasedDeploymentsDAO<D extends AbstractDeployment> extends AbstractGlobalDAO<D> implements DeploymentsDAO<D> {


    public static final String DEPLOYMENTS = "deployments";

    public abstract Class<D> getDeploymentClass();

    /**
     * The unsafe flag selects readObjectUnsafe over readObject; the id read from the JSON is
     * overwritten with the given id.
     */
    private D readDeployment(TransactionRef tr, RelFile file, boolean unsafe, String id) throws IOException {
        D di;
        if (unsafe) {
            di = tr.readObjectUnsafe(file, getDeploymentClass());
        } else {
            di = tr.readObject(file, getDeploymentClass());
        }
        di.id = id;
        return di;
    }

    /**
     * Returns an empty list when the directory is absent, ignores names not ending in .json and
     * logs and skips unreadable files. Example: "abc.json" yields a deployment with id "abc".
     */
    protected List<D> list(boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile folder = deploymentsDir();
        List<D> ret = new ArrayList<>();
        if (tr.isDirectory(folder)) {
            for (RelFile file : tr.listFiles(folder)) {
                if (file.getLeafName().endsWith(".json")) {
                    try {
                        String deploymentId = StringUtils.removeEnd(file.getLeafName(), ".json");
                        ret.add(readDeployment(tr, file, unsafe, deploymentId));
                    } catch (IOException | JsonParseException e) {
                        logger.warn(String.format("Failed to read %s %s", getType(), file), e);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected D getOrNull(String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile file = getDAOFile(id);
        if (tr.exists(file)) {
            return readDeployment(tr, file, unsafe, id);
        } else {
            return null;
        }
    }

    protected abstract RelFile deploymentsDir();

    @Override
    public void save(D deployment) throws IOException {
        // The assert only runs with assertions enabled; a blank id is still rejected by
        // getDAOFile.
        assert deployment.id != null;
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        RelFile file = getDAOFile(deployment.id);
        tr.writeObject(file, deployment);
    }

    @Override
    public void delete(String id) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.deleteFile(getDAOFile(id));
    }


    /**
     * Counts every entry in the directory, including files that are not .json, so it can differ
     * from the size of list.
     */
    @Override
    public int approximateCount() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile folder = deploymentsDir();
        if (!tr.isDirectory(folder)) return 0;
        return tr.listFiles(folder).size();
    }

    /**
     * Throws IllegalArgumentException for a null or blank id; otherwise the id is used unchanged
     * as the file name.
     */
    protected RelFile getDAOFile(String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), getType() + " id is not specified");
        return new RelFile(deploymentsDir(), id + ".json");
    }

}

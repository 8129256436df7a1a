/*
 * Stores each deployment as a JSON file named by its id inside a directory chosen by the subclass.
 * Reads and writes go through the transaction bound to the current context, so callers must have a
 * read or write transaction open. getDAOFile maps an id to its file and is used by lookup, save
 * and delete, while listing derives ids back from file names. Subclasses supply the deployment
 * class and the directory.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.dao.AbstractGlobalDAO;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class FileBasedDeploymentsDAO<D extends AbstractDeployment> extends AbstractGlobalDAO<D> implements DeploymentsDAO<D> {

    public static final String DEPLOYMENTS = "deployments";

    public abstract Class<D> getDeploymentClass();

    /**
     * The unsafe flag only chooses readObjectUnsafe, whose result is cast, instead of readObject.
     */
    private D readDeployment(TransactionRef tr, RelFile file, boolean unsafe, String id) throws IOException {
        D di;
        if (unsafe) {
            di = (D) tr.readObjectUnsafe(file, getDeploymentClass());
        } else {
            di = tr.readObject(file, getDeploymentClass());
        }
        // The id is not taken from the file contents but set from the caller's id, so it matches
        // the file name.
        di.id = id;
        return di;
    }

    protected List<D> list(boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile folder = deploymentsDir();
        List<D> ret = new ArrayList<>();

        if(tr.isDirectory(folder)) {
            for (RelFile file : tr.listFiles(folder)) {
                if (file.getLeafName().endsWith(".json")) {
                    try {
                        // For example, a leaf named "blue.json" yields the id "blue".
                        String deploymentId = file.getLeafName().replace(".json", "");
                        ret.add(readDeployment(tr, file, unsafe, deploymentId));
                    } catch(IOException e){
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
        // A missing file gives null rather than an exception.
        if(tr.exists(file)) {
            return readDeployment(tr, file, unsafe, id);
        } else {
            return null;
        }
    }

    protected abstract RelFile deploymentsDir();

    @Override
    public void save(D deployment) throws IOException {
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
     * Counts every entry in the directory, not just .json files, and returns 0 when the directory
     * does not exist.
     */
    public int approximateCount() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();

        RelFile folder = deploymentsDir();
        if(!tr.isDirectory(folder)) {
            return 0;
        }

        return tr.listFiles(folder).size();
    }

    protected RelFile getDAOFile(String id) {
        // A null or blank id throws IllegalArgumentException before any path is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), getType() + " id is not specified");
        return new RelFile(deploymentsDir(), id + ".json");
    }
}

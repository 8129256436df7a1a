/*
 * Stores each infrastructure as a "<id>.json" file in a directory chosen by the subclass, using
 * the read or write transaction held in TransactionContext. Parsing a file into an object is left
 * to the subclass's readDeploymentInfra. Reads need a read transaction, while save and delete need
 * a write transaction.
 */
package com.daltetra.dip.deployer.common.infra;

import com.daltetra.dip.dao.AbstractGlobalDAO;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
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

public abstract class FilesBasedDeploymentInfrasDAO<T extends AbstractDeploymentInfra> extends AbstractGlobalDAO<T> implements DeploymentInfrasDAO<T> {

    public static final String INFRAS = "infras";

    protected abstract T readDeploymentInfra(TransactionRef tr, RelFile file, boolean unsafe, String infraId) throws IOException;

    /**
     * Returns an empty list when the directory does not exist. Only ".json" leaves are read, and
     * the id is the name with ".json" removed, so "prod.json" gives "prod".
     */
    protected List<T> list(boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile folder = deploymentInfrasDir();
        List<T> ret = new ArrayList<>();
        if (tr.isDirectory(folder)) {
            for (RelFile file: tr.listFiles(folder)) {
                if (file.getLeafName().endsWith(".json")) {
                    try {
                        String infraId = file.getLeafName().replace(".json", "");
                        ret.add(readDeploymentInfra(tr, file, unsafe, infraId));
                    } catch (IOException | JsonParseException e) {
                        logger.warn("Failed to read deployment infra " + file, e);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected T getOrNull(String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile file = getDAOFile(id);
        if (tr.exists(file)) {
            return readDeploymentInfra(tr, file, unsafe, id);
        } else {
            return null;
        }
    }

    @Override
    public void save(AbstractDeploymentInfra deploymentInfra) throws IOException {
        assert deploymentInfra.id != null;
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        RelFile file = getDAOFile(deploymentInfra.id);
        tr.writeObject(file, deploymentInfra);
    }


    @Override
    public void delete(String id) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.deleteFile(getDAOFile(id));
    }

    @Override
    public int approximateCount() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile folder = deploymentInfrasDir();
        if (!tr.isDirectory(folder)) return 0;
        else return tr.listFiles(folder).size();
    }

    protected abstract RelFile deploymentInfrasDir();

    /**
     * A blank id raises IllegalArgumentException. Id "prod" maps to "prod.json" inside the
     * infrastructures directory.
     */
    protected RelFile getDAOFile(String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Deployment infra id is not specified");
        return new RelFile(deploymentInfrasDir(), id + ".json");
    }
}

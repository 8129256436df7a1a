/*
 * Persists deployment infrastructures as one JSON file per infra, named after its id, inside a
 * directory that each subclass supplies. Every method takes its read or write transaction from
 * TransactionContext rather than opening one. Loading always replaces the id with the file name,
 * and listing skips unreadable files.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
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

public abstract class FilesBasedDeploymentInfrasDAO extends AbstractGlobalDAO<AbstractDeploymentInfra> implements DeploymentInfrasDAO {

    public static final String INFRAS = "infras";

    /**
     * The caller's id is set after deserialization, so the returned object's id always matches its
     * file name, whatever the JSON holds.
     */
    private AbstractDeploymentInfra readDeploymentInfra(TransactionRef tr, RelFile file, boolean unsafe, String id) throws IOException {
        AbstractDeploymentInfra di;
        if (unsafe) {
            di = (AbstractDeploymentInfra) tr.readObjectUnsafe(file, AbstractDeploymentInfra.class);
        } else {
            di = (AbstractDeploymentInfra) tr.readObject(file, AbstractDeploymentInfra.class);
        }

        di.id = id;
        return di;
    }

    /**
     * Returns an empty list when the directory is missing, and ignores entries whose names do not
     * end in .json.
     */
    protected List<AbstractDeploymentInfra> list(boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile folder = deploymentInfrasDir();

        List<AbstractDeploymentInfra> ret = new ArrayList<>();
        if (tr.isDirectory(folder)) {
            for (RelFile file : tr.listFiles(folder)) {
                if (file.getLeafName().endsWith(".json")) {
                    try {
                        // For example, "prod.json" yields id "prod".
                        String infraId = file.getLeafName().replace(".json", "");
                        ret.add(readDeploymentInfra(tr, file, unsafe, infraId));
                    } catch (IOException e) {
                        logger.warn("Failed to read deployment infra " + file, e);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected AbstractDeploymentInfra getOrNull(String id, boolean unsafe) throws IOException {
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
        // The id decides the file name, so it must be set before saving; getDAOFile also rejects
        // blank ids.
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

    /**
     * Counts every entry in the directory, including non-.json files and files that list would
     * skip, so it can differ from the list size; it is 0 when the directory is missing.
     */
    public int approximateCount() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile folder = deploymentInfrasDir();

        if (!tr.isDirectory(folder)) {
            return 0;
        } else {
            return tr.listFiles(folder).size();
        }
    }

    protected abstract RelFile deploymentInfrasDir();

    protected RelFile getDAOFile(String id) {
        // A null or blank id fails with IllegalArgumentException; otherwise id "prod" maps to
        // prod.json inside deploymentInfrasDir().
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Deployment infra id is not specified");
        return new RelFile(deploymentInfrasDir(), id + ".json");
    }

}

/*
 * Stores clusters as one JSON file per cluster under a "clusters" folder, using the transaction
 * attached to the current context. Each id maps to clusters/<id>.json. Reads take a transaction
 * from TransactionContext.retrieveRead(), while save and delete take one from retrieveWrite(), so
 * callers must already hold a matching transaction. The public get and list methods forward to
 * private versions with an unsafe flag that chooses readObjectUnsafe over readObject. Listing and
 * the missing-type scan both walk the folder and call getMandatory for each file, but they keep
 * different failures.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.daltetra.dip.exceptions.UnavailableTypeException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.ExtensionFilter;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedClustersDAO implements ClustersDAO {
    private RelFile getClusterFolder() {
        return new RelFile("clusters");
    }

    /**
     * The id becomes the file name directly, so "abc" maps to clusters/abc.json; list reverses
     * this by stripping ".json" from the leaf name.
     */
    private RelFile getClusterFile(String id) {
        return new RelFile("clusters", id + ".json");
    }

    @Override
    public Cluster getOrNull(String id) throws IOException {
        return getOrNull(id, false);
    }

    @Override
    public Cluster getOrNullUnsafe(String id) throws IOException {
        return getOrNull(id, true);
    }

    @Override
    public Cluster getMandatory(String id) throws IOException {
        return getMandatory(id, false);
    }

    @Override
    public Cluster getMandatoryUnsafe(String id) throws IOException {
        return getMandatory(id, true);
    }

    /**
     * Turns the null result of getOrNull into a NotFoundException, so callers get either a cluster
     * or an exception, never null.
     */
    private Cluster getMandatory(String id, boolean unsafe) throws IOException {
        Cluster obj = getOrNull(id, unsafe);
        if (obj == null) {
            throw new NotFoundException("Cluster does not exist: " + id);
        }
        return obj;
    }

    /**
     * Returns null when no regular file exists for the id. After reading, the id field is
     * overwritten with the requested id, so the returned cluster's id matches its file name
     * whatever id the JSON held.
     */
    private Cluster getOrNull(String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile clusterFile = getClusterFile(id);
        if (!t.isFile(clusterFile)) return null;

        Cluster cluster;
        if (unsafe) {
            cluster = (Cluster) t.readObjectUnsafe(clusterFile, Cluster.class);
        } else {
            cluster = (Cluster) t.readObject(clusterFile, Cluster.class);
        }
        cluster.id = id;
        return cluster;
    }

    @Override
    public void delete(String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile clusterFile = getClusterFile(id);
        t.deleteFile(clusterFile);
    }

    @Override
    public List<Cluster> list() throws IOException {
        return list(false);
    }

    @Override
    public List<Cluster> listUnsafe() throws IOException {
        return list(true);
    }

    /**
     * A file that fails to read for any reason is logged and skipped instead of failing the whole
     * listing, so the result can hold fewer clusters than there are JSON files. A missing folder
     * yields an empty list.
     */
    private List<Cluster> list(boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile clusterFolder = getClusterFolder();
        List<Cluster> ret = new ArrayList<>();
        if (!t.exists(clusterFolder))
            return ret;
        for (RelFile f : t.listFiles(clusterFolder, ExtensionFilter.json())) {
            try {
                String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                ret.add(getMandatory(id, unsafe));
            } catch (Exception e) {
                logger.error("Failed to read cluster file: " + f, e);
            }
        }
        return ret;
    }

    /**
     * Reads each cluster in unsafe mode only to trigger the two unavailability exceptions, and
     * turns each one into a MissingType tagged "cluster". Clusters that load add nothing, and any
     * other exception is not caught and ends the scan.
     */
    @Override
    public List<PluginUsagesInspector.MissingType> listMissingTypes() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile clusterFolder = getClusterFolder();
        List<PluginUsagesInspector.MissingType> ret = new ArrayList<>();
        if (!t.exists(clusterFolder))
            return ret;
        for (RelFile f : t.listFiles(clusterFolder, ExtensionFilter.json())) {
            try {
                String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                getMandatory(id, true);
            } catch (UnavailableTypeException ute) {
                ret.add(new PluginUsagesInspector.MissingType(ute.missingType, "cluster", null, null, ute.missingPluginId));
            } catch (UnavailableDSSObjectException udoe) {
                ret.add(new PluginUsagesInspector.MissingType(udoe.unavailableStepInfo.elementId, "cluster", null, null, udoe.unavailableStepInfo.pluginId));
            }
        }
        return ret;
    }

    /**
     * Counts JSON files without parsing them, so files that list would skip are still counted;
     * returns 0 when the folder is absent.
     */
    @Override
    public int approximateCount() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile clusterFolder = getClusterFolder();
        if (!t.exists(clusterFolder))
            return 0;
        return t.listFiles(clusterFolder, FileFilter.json()).size();
    }

    /**
     * The file name comes only from cluster.id, so that field decides which file is written.
     */
    @Override
    public void save(Cluster cluster) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile clusterFile = getClusterFile(cluster.id);
        t.writeObject(clusterFile, cluster);
    }

    static DKULogger logger = DKULogger.getLogger("dku.clusters.dao");

    /**
     * A result of 0 stands for no file for this id; otherwise the timestamp comes from the read
     * transaction.
     */
    @Override
    public long getLastModifiedOrZero(String id) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile clusterFile = getClusterFile(id);
        if (!t.isFile(clusterFile)) return 0;
        return t.getLastModified(clusterFile);

    }

}

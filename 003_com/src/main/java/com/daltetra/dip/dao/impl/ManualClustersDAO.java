/*
 * Keeps clusters in memory in a map keyed by cluster id, with no storage behind it. The
 * constructor and save put entries, delete removes them, and every lookup and listing reads that
 * same map. Each unsafe variant just calls its plain counterpart, so the two behave the same.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ManualClustersDAO implements ClustersDAO {

    /**
     * The tree map sorts by id, so list returns clusters in ascending id order. A null id makes
     * the tree map throw NullPointerException on get, put or remove.
     */
    private final Map<String, Cluster> clusters = Maps.newTreeMap();

    public ManualClustersDAO() {
    }

    public ManualClustersDAO(Cluster ... clusters) {
        for (Cluster cluster : clusters) {
            // If two clusters share an id, only the later one is kept.
            this.clusters.put(cluster.id, cluster);
        }
    }

    @Override
    public Cluster getOrNull(String id) throws IOException {
        return this.clusters.get(id);
    }

    @Override
    public Cluster getOrNullUnsafe(String id) throws IOException {
        return getOrNull(id);
    }

    @Override
    public Cluster getMandatory(String id) throws IOException {
        Cluster cluster = getOrNull(id);
        if (cluster == null) {
            // A missing id surfaces as NotFoundException instead of a null return.
            throw new NotFoundException("Cluster does not exist: " + id);
        }
        return cluster;
    }

    @Override
    public Cluster getMandatoryUnsafe(String id) throws IOException {
        return getMandatory(id);
    }

    @Override
    public void delete(String id) throws IOException {
        clusters.remove(id);
    }

    @Override
    public List<Cluster> list() throws IOException {
        final List<Cluster> ret = Lists.newArrayList();
        for (String id : clusters.keySet()) {
            ret.add(clusters.get(id));
        }
        return ret;
    }

    @Override
    public List<Cluster> listUnsafe() throws IOException {
        return list();
    }

    /**
     * Clusters held here are already read, so none can have a missing type.
     */
    @Override
    public List<PluginUsagesInspector.MissingType> listMissingTypes() throws IOException {
        return Lists.newArrayList();
    }

    @Override
    public int approximateCount() throws IOException {
        return clusters.size();
    }

    @Override
    public void save(Cluster cluster) throws IOException {
        // Saving with an id that is already present replaces the stored cluster.
        this.clusters.put(cluster.id, cluster);
    }

    @Override
    public long getLastModifiedOrZero(String id) throws IOException {
        // Returns 1 for any id, present or not, and never zero.
        return 1; 
    };
}

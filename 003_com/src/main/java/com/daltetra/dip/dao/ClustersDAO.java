/*
 * Declares the storage operations for Cluster objects, each keyed by a string id: single lookups,
 * deletion, listing, an approximate count, saving and a last-modified query. Lookups and listing
 * come in pairs, with and without the Unsafe suffix, and every method may throw IOException.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.custom.PluginUsagesInspector;

import java.io.IOException;
import java.util.List;

public interface ClustersDAO {
    public Cluster getOrNull(String id) throws IOException;

    public Cluster getOrNullUnsafe(String id) throws IOException;

    public Cluster getMandatory(String id) throws IOException;

    public Cluster getMandatoryUnsafe(String id) throws IOException;

    public void delete(String id) throws IOException;

    public List<Cluster> list() throws IOException;

    public List<Cluster> listUnsafe() throws IOException;


    /**
     * Returns entries of the MissingType type nested in PluginUsagesInspector, where the template
     * interface returns plain strings.
     */
    public List<PluginUsagesInspector.MissingType> listMissingTypes() throws IOException;

    public int approximateCount() throws IOException;


    public void save(Cluster obj) throws IOException;

    public long getLastModifiedOrZero(String id) throws IOException;
}

/*
 * Keeps metadata for named connections in one JSON file, read and written through a
 * CachedJSONFile. Both save methods are synchronized read-modify-write steps: they load the
 * current contents, put entries keyed by dssConnectionName into the map, then write the whole
 * object back. getAll reads through getUnsafe instead of get.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.util.CachedJSONFile;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ConnectionMetadataDAOImpl implements ConnectionMetadataDAO {


    /**
     * Root object of the JSON file; because entries are keyed by dssConnectionName, saving a name
     * that already exists replaces its earlier metadata.
     */
    static class MetadataFile {
        Map<String, ConnectionMetadata> connections  = new HashMap<>();
    }
    private CachedJSONFile<MetadataFile> cf = new CachedJSONFile<>(ApplicationConfigurator.getFile("data-catalog", "connections_metadata.json"),
            MetadataFile.class);

    @Override
    public synchronized void save(ConnectionMetadata connectionMetadata) throws IOException {
        assert connectionMetadata.dssConnectionName != null;
        MetadataFile current = cf.get();
        // A null result is treated as an empty store, so the first save creates the file with a
        // single entry.
        if(current == null) {
            current = new MetadataFile();
        }
        current.connections.put(connectionMetadata.dssConnectionName, connectionMetadata);
        cf.write(current);
    }

    @Override
    public synchronized void save(Collection<ConnectionMetadata> cm) throws IOException {
        // A null or empty batch returns before any read or write, leaving the file untouched.
        if(cm == null || cm.isEmpty()) {
            return;
        }
        MetadataFile current = cf.get();
        if(current == null) {
            current = new MetadataFile();
        }
        // If two items share a name, the later one wins, and the whole batch costs a single write.
        for(ConnectionMetadata connectionMetadata : cm) {
            assert connectionMetadata.dssConnectionName != null;
            current.connections.put(connectionMetadata.dssConnectionName, connectionMetadata);
        }
        cf.write(current);
    }

    @Override
    public synchronized Map<String, ConnectionMetadata> getAll() throws IOException {
        MetadataFile mf = cf.getUnsafe();
        if(mf == null) {
            return new HashMap<>();
        } else {
            // Hands back the map held by the loaded object itself, not a copy made here.
            return mf.connections;
        }
    }
}

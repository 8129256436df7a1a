/*
 * Zone store: the standard store operations for Zone, plus a save keyed by project that can fail
 * with IOException.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.coremodel.Zone;

import java.io.IOException;

public interface ZonesDAO extends IStandardDAO<Zone> {
    void save(String projectKey, Zone zone) throws IOException;
}

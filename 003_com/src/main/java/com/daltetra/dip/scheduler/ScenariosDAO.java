/*
 * Storage contract for scenarios keyed by project key and id, extending the standard DAO with an
 * explicit save and with string payloads that are read, saved and deleted per payload id.
 */
package com.daltetra.dip.scheduler;

import com.daltetra.dip.dao.IStandardDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;

import java.io.IOException;

public interface ScenariosDAO extends IStandardDAO<Scenario> {
    public void save(String projectKey, String id, Scenario scenario) throws IOException;
    
    String getPayload(String projectKey, String id, String payloadId) throws IOException;

    void savePayload(String projectKey, String id, String payloadId, String payload) throws IOException;

    void deletePayload(String projectKey, String id, String payloadId) throws IOException;
}

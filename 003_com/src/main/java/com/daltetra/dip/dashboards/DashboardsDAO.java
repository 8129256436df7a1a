package com.daltetra.dip.dashboards;

import com.daltetra.dip.dao.IStandardDAO;
import com.daltetra.dip.dashboards.model.Dashboard;

import java.io.IOException;

import org.springframework.stereotype.Service;

/**
 * DAO for dashboards stored in a project.
 */
@Service
public interface DashboardsDAO extends IStandardDAO<Dashboard> {

    /**
     * Saving may fail with IOException, which callers must handle.
     */
    @Override
    void save(Dashboard dto) throws IOException;

    /**
     * @return the number of dashboards that are listed.
     */
    int countListed(String projectKey) throws IOException;
}

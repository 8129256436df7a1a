/*
 * DAO contract for insights, redeclaring save so it may throw IOException.
 */
package com.daltetra.dip.dashboards.insights;

import com.daltetra.dip.dao.IStandardDAO;
import com.daltetra.dip.dashboards.model.Insight;

import java.io.IOException;

public interface InsightsDAO extends IStandardDAO<Insight> {
    @Override
    void save(Insight insight) throws IOException;
}

/*
 * Storage for analysis core parameters under the standard DAO contract, with save redeclared
 * unchanged.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;

import java.io.IOException;

public interface AnalysisCoreDAO extends IStandardDAO<AnalysisCoreParams> {
    @Override
    public void save(AnalysisCoreParams object) throws IOException;
}

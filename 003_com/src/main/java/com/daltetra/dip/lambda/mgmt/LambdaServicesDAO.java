package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.dao.IStandardDAO;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.io.IOException;

/**
 * DAO for lambda services  objects (DAO for model when using DSS as studio)
 */
public interface LambdaServicesDAO extends IStandardDAO<LambdaService> {
    /**
     * The file-based implementation also writes endpoint code files when it saves.
     */
    @Override
    void save(LambdaService config) throws IOException;

}

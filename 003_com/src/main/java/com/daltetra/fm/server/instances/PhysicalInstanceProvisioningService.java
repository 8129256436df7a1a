package com.daltetra.fm.server.instances;

import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.server.db.DatabaseAccessService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The physical instances provisioned for logical instances: only their lookup is in this build.
 */
@Service
public class PhysicalInstanceProvisioningService {

    @Autowired
    private DatabaseAccessService dbService;

    /** The physical instance of a logical instance, null when none is provisioned */
    public PhysicalInstance getPhysicalInstance(LogicalInstance li) {
        return dbService.getSingleResult(PhysicalInstance.class, "SELECT pi from physicalinstance pi where pi.logicalInstance=?1", li);
    }
}

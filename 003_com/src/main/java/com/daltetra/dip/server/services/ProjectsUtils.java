/*
 * Static helpers for callers without injected beans: they fetch TransactionService and ProjectsDAO
 * through SpringUtils and read inside a transaction from retrieveOrBeginRead, closed when the call
 * ends.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.Params;

import java.io.IOException;

public class ProjectsUtils {
    public static SerializedProject getMandatoryUnsafe_AutoTXN(String projectKey) throws IOException {
        try (Transaction t = SpringUtils.<TransactionService>getBean(TransactionService.class).retrieveOrBeginRead()) {
            return SpringUtils.<ProjectsDAO>getBean(ProjectsDAO.class).getMandatoryUnsafe(projectKey);
        }
    }

    /**
     * Any exception, including NotFoundException, falls back to the global DKUApp params, so
     * callers cannot tell a missing project from a failed read.
     */
    public static Params getProjectDKUPropertiesAsParamsWithSystemOverrideEvenIfProjectDoesNotExist_AutoTXN(String projectKey) {
        try {
            SerializedProject sp = getMandatoryUnsafe_AutoTXN(projectKey);
            return sp.getDkuPropertiesAsParams(true);
        } catch (Exception e) {
            return DKUApp.getParams();
        }
    }

}

/*
 * Lists the sample datasets that installed plugins contribute, limited to those the current user
 * may view. The user is resolved in a read transaction, and then the plugin state list is filtered
 * to installed plugins that declare custom sample datasets and grant the user COMPONENTS_VIEWER.
 * Those plugins' datasets are flattened, kept only if their active dataset exists, sorted, and
 * written as SampleDatasetInfo JSON.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.datasets.sample.LoadedSampleDataset;
import com.daltetra.dip.datasets.sample.SampleDatasetInfo;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.plugins.PluginStoreService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class SampleDatasetsController extends DIPInternalControllerBase { 

    @Autowired
    private UIAuthService authService;
    
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PluginStoreService pluginStoreService;

    @Autowired
    private PermissionsService permissionsService;

    @AuditedCall(value = {"msgType", "samples"})
    @RequestMapping("/api/samples/list")
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        DSSAuthCtx liu;
        try (Transaction ignored = transactionService.beginRead()) {
            // The cast to DSSAuthCtx is required because both the plugin state lookup and the
            // plugin privilege check take that type.
            liu = (DSSAuthCtx) authService.getMandatoryUser(req);
        }

        List<PluginStoreService.PluginStateInfo> plugins = pluginStoreService.getStateList(liu).plugins;

        // Datasets are sorted by display order rank in descending order, with ties broken by label
        // in ascending order. For example, ranks 5, 10 and 10 with labels C, B and A come out as
        // 10/A, 10/B, 5/C.
        writeJSON(resp, plugins.stream()
                .filter(plugin -> plugin.installed)
                .filter(plugin -> !plugin.installedDesc.customSampleDatasets.isEmpty())
                .filter(plugin -> {
                    try {
                        // A DKUSecurityException from the privilege check is logged and treated as
                        // "no access". That drops only this plugin's datasets instead of failing
                        // the whole listing.
                        return permissionsService.hasPluginPrivilege(liu, plugin.id, Privileges.PluginLevelPrivilegeType.COMPONENTS_VIEWER);
                    } catch (DKUSecurityException e) {
                        logger.warn("DKUSecurityException caught during plugin privilege verification", e);
                        return false;
                    }
                })
                .flatMap(plugin -> plugin.installedDesc.customSampleDatasets.stream())
                .filter(LoadedSampleDataset::doesActiveDatasetExist)
                .sorted(Comparator.comparing(LoadedSampleDataset::getDisplayOrderRank).reversed()
                        .thenComparing(plugin -> plugin.desc.meta.label))
                .map(SampleDatasetInfo::new)
                .collect(Collectors.toList()));
    }
}

/*
 * Builds a detailed usage report for one workspace by setting a hashed id and having the
 * summarizer fill the report from the raw workspace fetched by key.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.workspaces.WorkspacesService;

import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WorkspaceUsageSummaryBuilder {

    public WorkspaceUsageSummaryBuilder() {
        // Fills the @Autowired field below, so instances built with new still get the service.
        SpringUtils.getInstance().autowire(this);
    }

    @Autowired
    private WorkspacesService workspacesService;

    private final UsageSummaryBuilderUtils usbu = new UsageSummaryBuilderUtils();

    public UsageSummaryModel.WorkspaceDetailedReport makeDetailedWorkspaceReport(String workspaceKey) throws IOException {
        final UsageSummaryModel.WorkspaceDetailedReport rep = new UsageSummaryModel.WorkspaceDetailedReport();

        // The id is the key's 32-character lowercase MD5 hex digest, so equal keys give equal ids.
        rep.id = DigestUtils.md5Hex(workspaceKey);
        usbu.summarizeWorkspace(rep, workspacesService.getRawWorkspaceUnsafe(workspaceKey));

        return rep;
    }

}

/*
 * Published package for a project bundle. It adds optional export user info, an optional project
 * standards run summary and type badges.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReportSummary;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class PublishedProjectBundleInfo extends PublishedPackageInfo {

    @Nullable
    public ExportedProject.ExportUserInfo exportUserInfo;

    @Nullable
    public ProjectStandardsRunReportSummary projectStandardsRunReportSummary;
    public List<TypeBadge> typeBadges = new ArrayList<>();
}

/*
 * Published package info for a project bundle, adding who exported it, a project standards run
 * summary and type badges. The first two may be null, and the badge list starts empty.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.actual;

import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReportSummary;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class PublishedProjectBundleInfo extends PublishedPackageInfo {
    public ExportedProject.@Nullable ExportUserInfo exportUserInfo;
    public @Nullable ProjectStandardsRunReportSummary projectStandardsRunReportSummary;
    public List<TypeBadge> typeBadges = new ArrayList<>();
}

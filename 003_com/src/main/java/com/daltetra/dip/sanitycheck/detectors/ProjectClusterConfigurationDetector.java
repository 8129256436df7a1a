/*
 * Reports cluster selections that are missing or that name a cluster absent from the cluster list,
 * checked separately for Hadoop and Kubernetes at both the global and the project level.
 * runAnalysis reads the clusters in one read transaction, then the general settings and all
 * projects in a second one. Global "no default" warnings are added directly. All other findings
 * are collected into two maps keyed "Hadoop" or "Kubernetes", which addClusterSelectionWarning
 * turns into at most one HTML warning per code. Each check is skipped when its code is in the
 * exclusion list, and a failure reading clusters or settings ends the analysis with only a fatal
 * message.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelection;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Check that all selected clusters exist. Warn about cases where no
 * configured cluster is selected
 **/
@Component
public class ProjectClusterConfigurationDetector implements SanityCheckDetectorBase {

    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private ClustersDAO clustersDAO;

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        // Exposes every constant of Codes, the three codes this detector can emit.
        return Arrays.asList(Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();

        // Exclusion entries are compared with getCode(), the enum constant name. When all three
        // codes are excluded, an empty result is returned before any transaction is opened.
        if (exclusionList.containsAll(Arrays.stream(Codes.values()).map(Codes::getCode).collect(Collectors.toList()))) {
            return messages; // Nothing to do here
        }

        List<Cluster> clusters;
        // The cluster list is read in a transaction of its own, which try-with-resources closes
        // before the settings transaction opens.
        try (Transaction t = transactionService.beginRead()) {
            clusters = clustersDAO.listUnsafe();
        } catch (IOException e) {
            logger.error("Unable to read cluster settings", e);
            // On a cluster read failure, the result holds only the fatal message and no check
            // runs.
            messages.addMessage(createFatalMessage(e));
            return messages;
        }

        GeneralSettingsDAO.GeneralSettings gs;
        List<SerializedProject> serializedProjects;
        try (Transaction t = transactionService.beginRead()) {
            gs = generalSettingsDAO.getUnsafe();
            serializedProjects = projectsService.listAllUnsafe();

        } catch (IOException e) {
            logger.error("Unable to read projects settings", e);
            messages.addMessage(createFatalMessage(e));
            return messages;
        }

        // Despite its name, this is true only when at least one cluster has HADOOP architecture;
        // Kubernetes clusters are counted separately on the next line.
        boolean hasAnyCluster = clusters.stream().anyMatch(cluster -> cluster.architecture == Cluster.ClusterArchitecture.HADOOP);
        boolean hasAnyK8sCluster = clusters.stream().anyMatch(cluster -> cluster.architecture == Cluster.ClusterArchitecture.KUBERNETES);
        // A null, empty or whitespace-only default id counts as having no default.
        boolean hasDefaultClusterId = StringUtils.isNotBlank(gs.defaultClusterId);
        boolean hasDefaultK8sClusterId = StringUtils.isNotBlank(gs.defaultK8sClusterId);
        // Both maps map an architecture label to display lines. LinkedHashMap keeps the labels in
        // the order they were first added, which is the order they appear in the report.
        Map<String, List<String>> projectsWithoutSelectedClusterByArchitecture = new LinkedHashMap<>();
        Map<String, List<String>> invalidClusterSelectionsByArchitecture = new LinkedHashMap<>();

        // Ensure the global Hadoop default cluster is not missing
        if (hasAnyCluster && !hasDefaultClusterId && !exclusionList.contains(Codes.WARN_CLUSTERS_NONE_SELECTED_GLOBAL.getCode())) {
            // Both global warnings share one code, so both can appear together and excluding that
            // code silences both.
            messages.withWarning(Codes.WARN_CLUSTERS_NONE_SELECTED_GLOBAL, "Hadoop clusters are available but there is no global default cluster selected. Each project needs to select one explicitly.");
        }
        // Ensure the global Kubernetes default cluster is not missing
        if (hasAnyK8sCluster && !hasDefaultK8sClusterId && !exclusionList.contains(Codes.WARN_CLUSTERS_NONE_SELECTED_GLOBAL.getCode())) {
            messages.withWarning(Codes.WARN_CLUSTERS_NONE_SELECTED_GLOBAL, "Kubernetes clusters are available but there is no global default cluster selected. Each project needs to select one explicitly.");
        }

        // Ensure the global Hadoop default cluster is valid
        if (hasDefaultClusterId && !exclusionList.contains(Codes.ERR_CLUSTERS_INVALID_SELECTED.getCode()) &&
                clusters.stream().noneMatch(cluster -> cluster.name.equals(gs.defaultClusterId))) {
            // The global default is matched by name against every listed cluster, whatever its
            // architecture. For example, a default "c3" with no cluster named "c3" adds "Global
            // default cluster: c3" under "Hadoop".
            invalidClusterSelectionsByArchitecture.computeIfAbsent("Hadoop", x -> new ArrayList<>()).add(
                    String.format("Global default cluster: %s", gs.defaultClusterId));
        }
        // Ensure the global Kubernetes default cluster is valid
        if (hasDefaultK8sClusterId && !exclusionList.contains(Codes.ERR_CLUSTERS_INVALID_SELECTED.getCode()) &&
                clusters.stream().noneMatch(cluster -> cluster.name.equals(gs.defaultK8sClusterId))) {
            invalidClusterSelectionsByArchitecture.computeIfAbsent("Kubernetes", x -> new ArrayList<>()).add(
                    String.format("Global default cluster: %s", gs.defaultK8sClusterId));
        }

        // Ensure no missing cluster in projects
        serializedProjects.forEach(sp -> {
            // A project in INHERIT mode is not checked for this architecture. Otherwise, a blank
            // clusterId and blank defaultClusterId together mean no selection, which is only
            // reported when Hadoop clusters exist.
            if (sp.settings.cluster.clusterMode != ClusterSelection.ClusterMode.INHERIT) {
                if (StringUtils.isBlank(sp.settings.cluster.clusterId) && StringUtils.isBlank(sp.settings.cluster.defaultClusterId)) {
                    if (hasAnyCluster && !exclusionList.contains(Codes.WARN_CLUSTERS_NONE_SELECTED_PROJECT.getCode())) {
                        projectsWithoutSelectedClusterByArchitecture.computeIfAbsent("Hadoop", x -> new ArrayList<>()).add(sp.name);
                    }
                } else if (!exclusionList.contains(Codes.ERR_CLUSTERS_INVALID_SELECTED.getCode())) {
                    try {
                        // The effective cluster is resolved by project key through
                        // ClusterSelector. It is reported only if it is non-blank and matches no
                        // cluster name, e.g. "Project 'Sales': c2". A blank result is not
                        // reported.
                        String clusterId = new ClusterSelector().getClusterForProject(sp.projectKey, Cluster.ClusterArchitecture.HADOOP);
                        if (StringUtils.isNotBlank(clusterId) && clusters.stream().noneMatch(cluster -> cluster.name.equals(clusterId))) {
                            invalidClusterSelectionsByArchitecture.computeIfAbsent("Hadoop", x -> new ArrayList<>())
                                    .add(String.format("Project '%s': %s", sp.name, clusterId));
                        }
                    } catch (IOException e1) {
                        // A failure for one project adds a fatal message but does not stop the
                        // loop; the Kubernetes check and the remaining projects still run.
                        logger.errorV(e1, "Unable to read project '%s' settings", sp.name);
                        messages.addMessage(createFatalMessage(e1));
                    }
                }
            }

            // Same rules as the Hadoop block, using the project's k8sCluster selection and the
            // Kubernetes flag and label.
            if (sp.settings.k8sCluster.clusterMode != ClusterSelection.ClusterMode.INHERIT) {
                if (StringUtils.isBlank(sp.settings.k8sCluster.clusterId) && StringUtils.isBlank(sp.settings.k8sCluster.defaultClusterId)) {
                    if (hasAnyK8sCluster && !exclusionList.contains(Codes.WARN_CLUSTERS_NONE_SELECTED_PROJECT.getCode())) {
                        projectsWithoutSelectedClusterByArchitecture.computeIfAbsent("Kubernetes", x -> new ArrayList<>()).add(sp.name);
                    }
                } else if (!exclusionList.contains(Codes.ERR_CLUSTERS_INVALID_SELECTED.getCode())) {
                    try {
                        String k8sClusterId = new ClusterSelector().getClusterForProject(sp.projectKey, Cluster.ClusterArchitecture.KUBERNETES);
                        if (StringUtils.isNotBlank(k8sClusterId) && clusters.stream().noneMatch(cluster -> cluster.name.equals(k8sClusterId))) {
                            invalidClusterSelectionsByArchitecture.computeIfAbsent("Kubernetes", x -> new ArrayList<>())
                                    .add(String.format("Project '%s': %s", sp.name, k8sClusterId));
                        }
                    } catch (IOException e1) {
                        logger.errorV(e1, "Unable to read project '%s' settings", sp.name);
                        messages.addMessage(createFatalMessage(e1));
                    }
                }
            }
        });

        // Warn about missing selected clusters
        addClusterSelectionWarning(messages, exclusionList, Codes.WARN_CLUSTERS_NONE_SELECTED_PROJECT, InfoMessage.InfoMessageWarningSeverity.HIGH,
                "<p>Some projects have no selected cluster even though clusters are available. Cluster execution will likely fail.</p>",
                "Projects with no selected cluster", projectsWithoutSelectedClusterByArchitecture);
        // Warn about invalid selected clusters
        addClusterSelectionWarning(messages, exclusionList, Codes.ERR_CLUSTERS_INVALID_SELECTED, InfoMessage.InfoMessageWarningSeverity.HIGH,
                "<p>Some projects have a selected cluster which doest not exist.</p>", "Invalid cluster selections",
                invalidClusterSelectionsByArchitecture);

        return messages;
    }

    /**
     * Builds a single warning from all collected entries. Nothing is emitted when the code is
     * excluded or no architecture has entries. Each architecture becomes a label line followed by
     * indented "  - " items. For example, {"Hadoop": ["Global default cluster: c3", "Project 'A':
     * c2"]} renders as "Hadoop:\n  - Global default cluster: c3\n  - Project 'A': c2".
     */
    private void addClusterSelectionWarning(SanityCheckInfoMessages messages, Set<String> exclusionList, Codes code,
            InfoMessage.InfoMessageWarningSeverity warningSeverity, String details, String extraInfoSummary,
            Map<String, List<String>> entriesByArchitecture) {
        if (exclusionList.contains(code.getCode()) || entriesByArchitecture.isEmpty()) {
            return;
        }

        List<String> formattedOutput = entriesByArchitecture.entrySet().stream()
                .map(entry -> entry.getKey() + ":\n  - " + String.join("\n  - ", entry.getValue()))
                .collect(Collectors.toList());

        // The joined text is HTML-escaped before the <pre> wrapper is added, so characters such as
        // < or & in project or cluster names show as text rather than markup.
        messages.withHTMLAndExtraInfo(InfoMessage.Severity.WARNING, code, warningSeverity, details, extraInfoSummary,
                String.format("<pre>%s</pre>", HtmlEscapers.htmlEscaper().escape(String.join("\n", formattedOutput))));
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.projectclusterdetector");

    /**
     * Codes emitted by this detector. getCode() returns the constant name, which is the string
     * callers put in the exclusion list to disable a check.
     */
    public enum Codes implements InfoMessage.MessageCode {
        WARN_CLUSTERS_NONE_SELECTED_PROJECT("Clusters - No cluster selected in project", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_CLUSTERS_NONE_SELECTED_GLOBAL("Clusters - No default cluster selected", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        ERR_CLUSTERS_INVALID_SELECTED("Clusters - Selected cluster does not exist", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        private Codes(String title, InfoMessage.FixabilityCategory category) {
            this.title = title;
            this.fixability = category;
        }

        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

}

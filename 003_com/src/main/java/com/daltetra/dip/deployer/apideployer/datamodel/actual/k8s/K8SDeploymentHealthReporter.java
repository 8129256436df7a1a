/*
 * Builds one health verdict and one message list for a Kubernetes API service deployment by
 * merging two checks. An instance fixes the deployment id, the expected settings and the live
 * get-deployment response; `overrideSettings` is taken from the expected settings.
 * `getDeploymentHealthReport` runs the field comparison in `K8SDeploymentComparator` and turns
 * each difference into an out-of-sync warning. It reads the given rollout command results to
 * decide between error, in-progress and healthy. The overall health is whichever of the two
 * verdicts `DeploymentHealth.getWithHighestSeverity` picks, and the message lists are
 * concatenated, out-of-sync first.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.k8s;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIServiceDeployment;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.externalinfras.k8s.cli.GetDeploymentResponse;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.Pair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.MutablePair;

public class K8SDeploymentHealthReporter {
    private final String k8sDeploymentId;
    private final K8SAPIServiceDeployment expectedDeploymentSettings;
    private final GetDeploymentResponse actualDeploymentResponse;
    private final K8SAPIServiceDeployment.K8SDeploymentOverrideMask overrideSettings;

    public K8SDeploymentHealthReporter(String k8sDeploymentId, K8SAPIServiceDeployment expectedDeploymentSettings, GetDeploymentResponse actualDeploymentResponse) {
        this.k8sDeploymentId = k8sDeploymentId;
        this.expectedDeploymentSettings = expectedDeploymentSettings;
        this.actualDeploymentResponse = actualDeploymentResponse;
        this.overrideSettings = expectedDeploymentSettings.overrideSettings;
    }

    public Pair<DeploymentHealth, InfoMessage.InfoMessages> getDeploymentHealthReport(DKUtils.ExecutionResults rolloutCommandResults) {
        Set<String> outOfSyncMessages = new HashSet<>();
        // Any exception from the comparison is caught and reported as one more out-of-sync
        // message, so rollout status is still evaluated and the report is always returned.
        try {
            outOfSyncMessages.addAll(K8SDeploymentComparator.reportOutOfSyncFields(k8sDeploymentId, expectedDeploymentSettings, actualDeploymentResponse, overrideSettings));
        } catch (Exception e) {
            String errorMessage = "Out-of-sync fields couldn't be calculated";
            logger.warnV(e, errorMessage);
            outOfSyncMessages.add(String.format("%s for kubernetes deployment '%s': %s", errorMessage, k8sDeploymentId, e.getMessage()));
        }

        Pair<DeploymentHealth, InfoMessage.InfoMessages> outOfSyncReport = getOutOfSyncReport(outOfSyncMessages);
        Pair<DeploymentHealth, InfoMessage.InfoMessages> rolloutReport = getDeploymentRolloutReport(rolloutCommandResults);

        // The out-of-sync verdict is only HEALTHY or OUT_OF_SYNC, and the rollout verdict is
        // ERROR, WARNING or HEALTHY; the more severe of the two wins.
        DeploymentHealth overallHealth = DeploymentHealth.getWithHighestSeverity(List.of(outOfSyncReport.first, rolloutReport.first));
        InfoMessage.InfoMessages aggregatedMessages = new InfoMessage.InfoMessages()
                .withMessages(outOfSyncReport.second)
                .withMessages(rolloutReport.second);
        return new Pair<>(overallHealth, aggregatedMessages);
    }

    private Pair<DeploymentHealth, InfoMessage.InfoMessages> getOutOfSyncReport(Set<String> outOfSyncMessages) {
        // A mutable pair lets the health switch to OUT_OF_SYNC after all warnings are added; it
        // starts as HEALTHY with no messages.
        MutablePair<DeploymentHealth, InfoMessage.InfoMessages> report = new MutablePair<>(DeploymentHealth.HEALTHY, new InfoMessage.InfoMessages());
        for (String message : outOfSyncMessages) {
            logger.warnV("actual kubernetes API service deployment '%s' is out of sync with DSS deployment settings: %s", expectedDeploymentSettings.id, message);
            report.right.withWarningV(DeployerCodes.WARN_API_DEPLOYER_K8S_OUT_OF_SYNC_CONFIG, message);
        }
        // Any message at all, including the text of a failed comparison, marks the deployment
        // OUT_OF_SYNC.
        if (!report.right.isEmpty()) {
            report.setLeft(DeploymentHealth.OUT_OF_SYNC);
        }
        return new Pair<>(report.left, report.right);
    }

    private Pair<DeploymentHealth, InfoMessage.InfoMessages> getDeploymentRolloutReport(DKUtils.ExecutionResults rolloutCommandResults) {
        // first handle failing status
        if (rolloutCommandResults.rv != 0 && rolloutCommandResults.err.toLowerCase().startsWith("error:")) {
            return new Pair<>(
                    DeploymentHealth.ERROR,
                    new InfoMessage.InfoMessages().withError(DeployerCodes.ERR_API_DEPLOYER_K8S_ROLLOUT_FAILED, rolloutCommandResults.err)
            );
        }
        // then warning
        if (rolloutCommandResults.out.toLowerCase().contains("waiting for deployment \"" + k8sDeploymentId + "\" rollout to finish")) {
            return new Pair<>(
                    DeploymentHealth.WARNING,
                    new InfoMessage.InfoMessages().withWarning(DeployerCodes.INFO_API_DEPLOYER_K8S_ROLLOUT_IN_PROGRESS, rolloutCommandResults.out)
            );
        }
        // Neither pattern matched, so the rollout counts as healthy and adds no messages.
        return new Pair<>(DeploymentHealth.HEALTHY, new InfoMessage.InfoMessages());
    }

    /**
     * Static logger, shared with the instance methods above and also used for the per-message
     * out-of-sync warnings.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.apideployer.datamodel.actual.k8s.k8s-deployment-health-reporter");
}

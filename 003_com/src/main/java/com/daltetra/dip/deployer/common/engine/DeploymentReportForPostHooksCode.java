/*
 * Reduces a deployment report to its maximum severity and its plain message strings. from returns
 * null for a null report.
 */
package com.daltetra.dip.deployer.common.engine;

import com.daltetra.dip.coremodel.InfoMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class DeploymentReportForPostHooksCode {
    InfoMessage.Severity status;
    List<String> messages;

    DeploymentReportForPostHooksCode(InfoMessage.Severity status, List<String> messages) {
        this.status = status;
        this.messages = messages;
    }

    public static @Nullable DeploymentReportForPostHooksCode from(@Nullable DeploymentReport report) {
        if (report == null) {
            return null;
        }
        // Summarizing first mutates the given report and makes its maxSeverity non-null before it
        // is read.
        report.summarize();
        return new DeploymentReportForPostHooksCode(
                report.maxSeverity,
                report.messages.stream().map(m -> m.message).collect(Collectors.toList())
        );
    }
}

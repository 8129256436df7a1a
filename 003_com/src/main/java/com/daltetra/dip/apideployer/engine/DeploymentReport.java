/*
 * Turns a hooks report into a post-deployment report that keeps only the highest severity and the
 * plain message texts.
 */
package com.daltetra.dip.apideployer.engine;

import com.daltetra.dip.coremodel.InfoMessage;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * This is the report after a deployment.
 */
public class DeploymentReport {
    InfoMessage.Severity status;
    List<String> messages;

    DeploymentReport(InfoMessage.Severity status, List<String> messages) {
        this.status = status;
        this.messages = messages;
    }

    @Nullable
    public static DeploymentReport from(@Nullable DeploymentHooksReport report) {
        // A null hooks report gives a null report.
        if (report == null) {
            return null;
        }
        // summarize runs first so that maxSeverity and messages are read after it has run.
        report.summarize();
        return new DeploymentReport(report.maxSeverity, report.messages.stream().map(m-> m.message).collect(Collectors.toList()));
    }
}

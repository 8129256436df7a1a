/*
 * Models deployment health states ranked by a fixed severity number, and compares two states to
 * find the more severe one.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.j2ts.annotations.UIModel;

import javax.annotation.Nonnull;

@UIModel
public enum DeploymentHealth {
    UNKNOWN(0),
    HEALTHY(1),
    OUT_OF_SYNC(2),
    WARNING(3),
    UNHEALTHY(4),
    ERROR(5),
    DISABLED(6),;

    private Integer severity;

    DeploymentHealth(int severity) {
        this.severity = severity;
    }

    public boolean isSevererThan(@Nonnull DeploymentHealth other) {
        // Strict comparison, so a state is never severer than itself; for example, ERROR (5) beats
        // UNHEALTHY (4).
        return severity > other.severity;
    }

    public DeploymentHealth getSeverer(@Nonnull DeploymentHealth other) {
        // Severities are distinct, so a tie means the same constant and returning other changes
        // nothing.
        return isSevererThan(other) ? this : other;
    }
}

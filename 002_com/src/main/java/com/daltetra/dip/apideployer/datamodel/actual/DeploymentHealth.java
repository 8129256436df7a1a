/*
 * Ranks deployment health states by an integer severity, from UNKNOWN at 0 up to DISABLED at 6. It
 * provides comparison helpers and a fold that picks the most severe state from a list.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import javax.annotation.Nonnull;

@UIModel
public enum DeploymentHealth {
    UNKNOWN(0),
    HEALTHY(1),
    OUT_OF_SYNC(2),
    WARNING(3),
    UNHEALTHY(4),
    ERROR(5),
    DISABLED(6);

    DeploymentHealth(int severity) {
        this.severity = severity;
    }

    @Nonnull
    public static DeploymentHealth getWithHighestSeverity(@Nonnull List<DeploymentHealth> healths) {
        // An empty list is rejected with an IllegalArgumentException rather than defaulting to
        // UNKNOWN.
        if (healths.isEmpty()) {
            throw ErrorContext.iae("An empty collection provided for calculation of DeploymentHealth of the highest severity");
        }
        // Starts from UNKNOWN, the lowest severity, so any element replaces it or ties with it.
        // For example, [HEALTHY, WARNING] goes UNKNOWN→HEALTHY(1)→WARNING(3).
        DeploymentHealth severestHealth = DeploymentHealth.UNKNOWN;
        for (DeploymentHealth health : healths) {
            severestHealth = severestHealth.getSeverer(health);
        }
        return severestHealth;
    }

    public boolean isSevererThan(@Nonnull DeploymentHealth other) {
        return severity > other.severity;
    }

    public DeploymentHealth getSeverer(@Nonnull DeploymentHealth other) {
        // On equal severity this returns other, since isSevererThan is strict.
        return this.isSevererThan(other) ? this : other;
    }

    private Integer severity;

    public Integer getSeverity() {
        return severity;
    }
}

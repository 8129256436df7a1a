/*
 * Ranks deployment health states by a fixed numeric severity and picks the worst state from a
 * list.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Represents the health status of a deployment, ordered by its severity (from least severe to most severe).
 */
@UIModel
public enum DeploymentHealth {
    UNKNOWN(0),
    HEALTHY(1),
    OUT_OF_SYNC(2),
    WARNING(3),
    UNHEALTHY(4),
    ERROR(5),
    DISABLED(6);

    /**
     * Severities are distinct, from 0 to 6, so comparing them orders the constants strictly.
     */
    private Integer severity;

    DeploymentHealth(int severity) {
        this.severity = severity;
    }

    /**
     * An empty list is rejected rather than answered with UNKNOWN. The fold starts at UNKNOWN, the
     * lowest severity, and keeps the severer state at each step. For example, [HEALTHY, WARNING,
     * OUT_OF_SYNC] gives WARNING.
     */
    public static @NonNull DeploymentHealth getWithHighestSeverity(@NonNull List<DeploymentHealth> healths) {
        if (healths.isEmpty()) {
            throw ErrorContext.iae("An empty collection provided for calculation of DeploymentHealth of the highest severity");
        }

        DeploymentHealth severestHealth = DeploymentHealth.UNKNOWN;
        for (DeploymentHealth health: healths) {
            severestHealth = severestHealth.getSeverer(health);
        }
        return severestHealth;
    }

    public boolean isSevererThan(@NonNull DeploymentHealth other) {
        return this.severity > other.severity;
    }

    public DeploymentHealth getSeverer(@NonNull DeploymentHealth other) {
        // On equal severity the argument is returned, which is the same constant since severities
        // are distinct.
        return this.isSevererThan(other) ? this : other;
    }

    public Integer getSeverity() {
        return severity;
    }
}

/*
 * Compares a Snowpark service from local configuration against the deployed one and reports each
 * mismatching field as a message. Recoverable mismatches are never reported here. Unrecoverable
 * ones cover name, database, schema and compute pool, each checked with
 * StringUtils.equalsOrBothBlank, and minimum and maximum instance counts, checked with plain
 * inequality. Subclasses call the unrecoverable report through super and add their own fields to
 * the set it returns.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark.comparator;

import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkService;
import com.daltetra.dip.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public abstract class AbstractSnowparkServiceComparator<S extends SnowparkService> implements DeploymentResourceComparator<S> {

    /**
     * Reference configuration fixed at construction; every check compares the deployed service
     * passed in against it.
     */
    protected final @NonNull S localService;

    protected AbstractSnowparkServiceComparator(@NonNull S localService) {
        this.localService = localService;
    }

    @Override
    public Set<String> reportRecoverableOutOfSyncFields(@NonNull S deployedService) {
        // A new empty set is returned on each call, so a caller may add to it without affecting
        // other calls.
        return new HashSet<>();
    }

    @Override
    public Set<String> reportUnrecoverableOutOfSyncFields(@NonNull S deployedService) {
        Set<String> outOfSyncFields = new HashSet<>();
        // Each message receives the deployed value first and the local value second; the other
        // checks here keep that order.
        if (!StringUtils.equalsOrBothBlank(deployedService.name, localService.name)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Service name",
                deployedService.name,
                localService.name
            ));
        }
        if (!StringUtils.equalsOrBothBlank(deployedService.databaseName, localService.databaseName)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Database name",
                deployedService.databaseName,
                localService.databaseName
            ));
        }
        if (!StringUtils.equalsOrBothBlank(deployedService.schemaName, localService.schemaName)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Schema name",
                deployedService.schemaName,
                localService.schemaName
            ));
        }
        if (!StringUtils.equalsOrBothBlank(deployedService.computePoolName, localService.computePoolName)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Compute pool name",
                deployedService.computePoolName,
                localService.computePoolName
            ));
        }
        // Instance counts are compared directly with != and get no blank handling, unlike the
        // string fields above.
        if (deployedService.minInstances != localService.minInstances) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Min instances",
                deployedService.minInstances,
                localService.minInstances
            ));
        }
        if (deployedService.maxInstances != localService.maxInstances) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Max instances",
                deployedService.maxInstances,
                localService.maxInstances
            ));
        }
        // The set is a mutable HashSet, so identical messages collapse and subclasses can add
        // further entries to it.
        return outOfSyncFields;
    }
}

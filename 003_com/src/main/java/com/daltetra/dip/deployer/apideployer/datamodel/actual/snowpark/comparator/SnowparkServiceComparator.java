/*
 * Comparator for plain Snowpark services that keeps the base checks unchanged.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark.comparator;

import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkService;

import org.jspecify.annotations.NonNull;

public class SnowparkServiceComparator extends AbstractSnowparkServiceComparator<SnowparkService> {

    public SnowparkServiceComparator(@NonNull SnowparkService localService) {
        super(localService);
    }
}

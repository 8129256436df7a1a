/*
 * Mirrors MLflow's three view types and converts from the MLflow enum through a static lookup map,
 * filled when the enum class initializes.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;

import java.util.HashMap;
import java.util.Map;

public enum ViewType {
    ACTIVE_ONLY,
    DELETED_ONLY,
    ALL;

    private static final Map<Service.ViewType, ViewType> mlflowViewTypeToViewType;

    static {
        mlflowViewTypeToViewType = new HashMap<>();
        mlflowViewTypeToViewType.put(Service.ViewType.ACTIVE_ONLY, ACTIVE_ONLY);
        mlflowViewTypeToViewType.put(Service.ViewType.DELETED_ONLY, DELETED_ONLY);
        mlflowViewTypeToViewType.put(Service.ViewType.ALL, ALL);
    }

    /**
     * Unmapped inputs, including null, throw IllegalArgumentException instead of returning null;
     * for example, Service.ViewType.ALL returns ALL.
     */
    public static ViewType fromMLflowViewType(Service.ViewType mlflowViewtype) {
        ViewType runStatus = mlflowViewTypeToViewType.get(mlflowViewtype);
        if (runStatus == null) {
            throw new IllegalArgumentException(
                    "Could not find any experiment tracking ViewType corresponding to MLflow view type: " +
                            mlflowViewtype);
        }

        return mlflowViewTypeToViewType.get(mlflowViewtype);
    }
}

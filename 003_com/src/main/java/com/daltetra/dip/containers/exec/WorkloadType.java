/*
 * Workload categories that a container execution config carries, as recorded in UsedContainerExec.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum WorkloadType {
    USER_CODE,
    VISUAL_RECIPES,
    ANY
}

/*
 * Pivot table response extended with a project key and dataset name.
 */
package com.daltetra.dip.pivot.backend.model.maps;

import com.daltetra.dip.pivot.backend.model.PivotTableResponse;

public class PivotTableFiltersResponse extends PivotTableResponse {
    public String projectKey;
    public String datasetName;
}

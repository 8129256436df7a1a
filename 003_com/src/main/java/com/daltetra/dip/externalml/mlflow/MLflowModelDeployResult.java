/*
 * Plain holder of two public string identifiers, annotated with UIModel.
 */
package com.daltetra.dip.externalml.mlflow;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class MLflowModelDeployResult {
    public String smId;
    public String fullModelId;
}

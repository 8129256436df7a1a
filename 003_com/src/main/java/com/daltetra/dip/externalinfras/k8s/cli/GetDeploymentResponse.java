/*
 * Top-level deployment document combining metadata, desired spec and observed status with its
 * apiVersion and kind strings.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class GetDeploymentResponse {
    public String apiVersion;
    public String kind;
    public DeploymentMetadata metadata;
    public DeploymentSpec spec;
    public DeploymentStatus status;
}

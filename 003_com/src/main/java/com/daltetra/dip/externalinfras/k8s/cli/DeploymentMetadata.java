/*
 * Identifies a deployment by its name, namespace and uid strings.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DeploymentMetadata {
    public String name;
    public String namespace;
    public String uid;
}

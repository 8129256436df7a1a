/*
 * Desired state of a deployment: replica count, progress deadline in seconds, and a pod template
 * listing its containers; unset int fields stay 0.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public class DeploymentSpec {
    public int replicas;
    public int progressDeadlineSeconds;
    public Template template;

    public static class Template {
        public Spec spec;

        public static class Spec {
            public List<DeploymentContainer> containers;
        }
    }
}

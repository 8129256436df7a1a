/*
 * UI enum of container-specific contexts; RAG is its only value.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum ContainerSpecificContext {
    RAG
}

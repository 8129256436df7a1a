/*
 * Wraps per-node details of deployed GenAI items; the list may be null.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.actual;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class GenAIDeployedItemsResponse {
    public @Nullable List<GenAIDeployedItemNodeDetails> items;
}

/*
 * Holds the ordered block list of a block-based template and the template-level rules over it.
 * Validation first lets each block check its own params, then checks that no port is exposed twice
 * across all blocks. A new template is seeded with one block per locked block type in the
 * registry. Synced zones come from the base image block's params when such a block is present.
 */
package com.daltetra.dip.codestudio.blocks;

import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockParams;
import com.daltetra.dip.codestudio.template.CodeStudioTemplateParams;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;

public class BlockBasedCodeStudioTemplateParams extends CodeStudioTemplateParams {
    /**
     * Order matters: the meta classes apply blocks in this order.
     */
    public List<CodeStudioBlock> blocks = Lists.newArrayList();
    private static final Logger logger = Logger.getLogger("dip.codestudio.blockBased");

    @Override
    public void checkParamsValid(VariablesContext templateVariablesContext) throws Exception {
        // Blocks with null params are skipped because they have nothing to validate.
        for (CodeStudioBlock block : blocks) {
            if (block.params != null) {
                block.params.checkValid(templateVariablesContext);
            }
        }

        // Ports from three block kinds share one set, so a clash between different blocks is
        // caught. A simple deployment exposing 8080 and an entrypoint exposing 8080 throw when the
        // second port is added.
        Set<Integer> exposedPorts = new HashSet<>();
        for (CodeStudioBlock block: blocks) {
            if (block.params instanceof SimpleDeploymentCodeStudioBlockMeta.SimpleDeploymentCodeStudioBlockParams) {
                for (CodeStudioMeta.ExposedCodeStudioPort blockPort : ((SimpleDeploymentCodeStudioBlockMeta.SimpleDeploymentCodeStudioBlockParams) block.params).exposedPorts) {
                    checkDupe(exposedPorts, blockPort);
                }
            }
            if (block.params instanceof EntrypointCodeStudioBlockMeta.EntrypointCodeStudioBlockParams) {
                checkDupe(exposedPorts, ((EntrypointCodeStudioBlockMeta.EntrypointCodeStudioBlockParams) block.params).exposedPort);
            }
            if (block.params instanceof PythonPluginCodeStudioBlockParams) {
                JsonObject config = ((PythonPluginCodeStudioBlockParams) block.params).config;
                // Only a numeric JSON primitive under port counts; a missing config, a string
                // value, or an object under port is ignored by this check.
                if (config != null && config.has("port") && config.get("port").isJsonPrimitive()) {
                    JsonPrimitive port = config.getAsJsonPrimitive("port");
                    if (port.isNumber()) {
                        checkDupe(exposedPorts, port.getAsInt());
                    }
                }
            }
        }
    }

    /**
     * Throws on the first repeat, so the message names the first duplicated port found; otherwise
     * it records the port.
     */
    private void checkDupe(Set<Integer> exposedPorts, int port) {
        if (exposedPorts.contains(port)) {
            throw ErrorContext.ice("Your template exposes the same port twice: " + port);
        }
        exposedPorts.add(port);
    }

    private void checkDupe(Set<Integer> exposedPorts, CodeStudioMeta.ExposedCodeStudioPort blockPort) {
        // A null port entry is skipped rather than counted.
        if (blockPort != null) {
            checkDupe(exposedPorts, blockPort.port);
        }
    }

    @Override
    public void newTemplateInitialization() {
        for (CodeStudioBlockMeta meta : CodeStudioBlockRegistry.getAllMeta()) {
            final CodeStudioBlock.CodeStudioBlockType blockType = meta.getBlockType();
            // isLocked is a nullable Boolean, and null counts as not locked. Blocks are appended
            // in registry order.
            if (blockType.isLocked != null && blockType.isLocked) {
                final CodeStudioBlock block = new CodeStudioBlock();
                block.type = blockType.type;
                try {
                    // Params come from the meta's no-argument constructor. If that fails, the
                    // block is still added with null params and the meta still gets to initialize
                    // it.
                    block.params = meta.blockParamsClass().getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    block.params = null;
                    logger.warn("Can't apply block params of type : " + block.type , e);
                }
                meta.newTemplateInitialization(block);
                blocks.add(block);
            }
        }
    }

    @Override
    public List<CodeStudioMeta.SyncZoneInstance> getSyncedZones() {
        // isInstance drops null params; if there are several base image blocks, findAny may pick
        // any of them.
        Optional<DSSBaseImageCodeStudioBlockMeta.DSSBaseImageCodeStudioBlockParams> blockParams = blocks.stream()
            .map(b -> b.params)
            .filter(DSSBaseImageCodeStudioBlockMeta.DSSBaseImageCodeStudioBlockParams.class::isInstance)
            .map(DSSBaseImageCodeStudioBlockMeta.DSSBaseImageCodeStudioBlockParams.class::cast)
            .findAny();
        if (blockParams.isPresent()) {
            return blockParams.get().syncedZones;
        }
        // Without a base image block, the result is an empty immutable list.
        return List.of();
    }
}

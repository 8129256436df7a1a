package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.eda.compute.computations.transformers.Factorizer;
import com.daltetra.dip.eda.compute.computations.transformers.Flattener;
import com.daltetra.dip.eda.compute.computations.transformers.TransformingRunner;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.engine.python.EDAKernelProtocol;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import org.jspecify.annotations.Nullable;

public class EDAKernelCreator {
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.eda");

    /**
     * Create a runner that connects to the EDA Recipe python kernel.
     *
     * The provided dataset selection must already be filtered to match the selected
     * partitions.
     */
    public ComputationRunner createEDARunner_NT(AuthCtx authCtx, String projectKey, Dataset sourceDataset,
            StreamableDatasetSelection datasetSelection, @Nullable ContainerExecRuntimeConfig containerConfig)
            throws Exception {
        logger.infoV("Creating the EDA recipe kernel for dataset %s", sourceDataset.getFullName());

        // containerConfName receives null when no container config is given.
        String containerConfigName = containerConfig != null ? containerConfig.name : null;

        // Prepare the subprocess
        SimplePythonKernel kernel = SimplePythonKernelFactory.builder(authCtx, "eda-recipe")
                .projectKey(projectKey)
                .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.EDA_RECIPE)
                .pythonPackage("daltetra.eda.server")
                .containerConfName(containerConfigName)
                .build();

        // Wrap the subprocess with the protocol handler
        EDAKernelProtocol protocol = new EDAKernelProtocol(kernel);

        // Start the subprocess
        try {
            // Once the kernel has started and loaded the dataset, it is owned by the returned
            // runner; this method closes it only on failure.
            kernel.start();

            logger.info("EDA recipe kernel started");

            // The selection is sent as is, so partition filtering must already be applied by the
            // caller.
            protocol.loadDataset(sourceDataset, datasetSelection);

        } catch (Exception e) {
            // Release the kernel if it failed to start or to load the dataset
            protocol.close();

            // The original exception is rethrown unchanged, after the protocol is closed.
            throw e;
        }

        // The Factorizer runner wraps the protocol directly and the Flattener is outermost;
        // swapping them changes the order the transformers apply.
        return new TransformingRunner(
                new Flattener(),
                new TransformingRunner(new Factorizer(), protocol));
    }
}

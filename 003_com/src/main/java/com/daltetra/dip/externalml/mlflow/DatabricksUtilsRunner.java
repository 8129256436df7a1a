/*
 * Serializes calls to a DatabricksUtilsKernelProtocol through one lock and restarts its Python
 * kernel on demand. Each method takes the lock interruptibly, starts the kernel when isDeadKernel
 * finds no link or a kernel that is not alive, and delegates to the protocol, turning File
 * arguments into absolute paths. On any exception it closes the protocol and rethrows the same
 * exception. The two listing methods also hold the reference count inherited from
 * SmoothlyClosableRunner for the length of the call.
 */
package com.daltetra.dip.externalml.mlflow;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.engine.SmoothlyClosableRunner;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModel;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModelVersion;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Class that handles the launch of a DatabricksUtilsKernelProtocol.
 */
public class DatabricksUtilsRunner extends SmoothlyClosableRunner<DatabricksUtilsKernelProtocol> {

    /**
     * Shared by all four request methods, so calls through this runner never interleave their send
     * and receive on the kernel link.
     */
    Lock lock = new ReentrantLock();

    public DatabricksUtilsRunner(DatabricksUtilsKernelProtocol databricksUtilsKernelProtocol) {
        super(databricksUtilsKernelProtocol);
    }

    public File downloadModelFromDatabricks(CodeBasedRecipeDatasetInfoHelper.@NonNull ConnectionLocationInfo connectionInfo, boolean useUnityCatalog, @NonNull String modelName, @NonNull String modelVersion, @NonNull File targetDirectory)
            throws IOException, InterruptedException, CodedException {
        // Taken before the try so the finally only unlocks a lock actually held; an interrupt
        // while waiting propagates without entering the try.
        lock.lockInterruptibly();
        try {
            // Brings up a fresh kernel when the previous one died or was closed after a failed
            // call.
            if (isDeadKernel()) {
                runner.getKernel().start();
            }
            // An absolute path is sent so the string does not depend on how the receiving side
            // resolves relative paths.
            return runner.downloadModelFromDatabricks(connectionInfo, useUnityCatalog, modelName, modelVersion, targetDirectory.getAbsolutePath());
        } catch (Exception e) {
            // Rethrowing the caught Exception compiles because Java only lets the declared checked
            // exceptions reach this point.
            runner.close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse registerModelInDatabricks(
        @NonNull File modelDirectory,
        CodeBasedRecipeDatasetInfoHelper.@NonNull ConnectionLocationInfo connectionInfo,
        boolean useUnityCatalog,
        @NonNull String modelName,
        @NonNull String experimentName,
        @Nullable List<SchemaColumn> inputColumns,
        @NonNull String targetName
    )
    throws IOException, InterruptedException, CodedException{
        lock.lockInterruptibly();
        try {
            if (isDeadKernel()) {
                runner.getKernel().start();
            }
            return runner.registerModelInDatabricks(connectionInfo, useUnityCatalog, modelName, modelDirectory.getAbsolutePath(), experimentName, inputColumns, targetName);
        } catch (Exception e) {
            runner.close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public List<DatabricksRegisteredModel> listRegisteredModels(CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo, boolean useUnityCatalog) throws CodedException, IOException, InterruptedException {
        lock.lockInterruptibly();
        try {
            // keep kernel alive
            incRefCount();
            if (isDeadKernel()) {
                runner.getKernel().start();
            }
            return runner.listRegisteredModels(connectionInfo, useUnityCatalog);
        } catch (Exception e) {
            runner.close();
            throw e;
        } finally {
            // Runs on every path, including after the close in the catch, so each incRefCount
            // above is balanced.
            decRefCount();
            lock.unlock();
        }
    }

    public List<DatabricksRegisteredModelVersion> listRegisteredModelVersions(CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo connectionInfo, String modelName, boolean useUnityCatalog) throws CodedException, IOException, InterruptedException {
        lock.lockInterruptibly();
        try {
            // keep kernel alive
            incRefCount();
            if (isDeadKernel()) {
                runner.getKernel().start();
            }
            return runner.listRegisteredModelVersions(connectionInfo, modelName, useUnityCatalog);
        } catch (Exception e) {
            runner.close();
            throw e;
        } finally {
            decRefCount();
            lock.unlock();
        }
    }

    /**
     * Dead means either no link is available or the kernel reports it is not alive.
     */
    public boolean isDeadKernel() {
        return runner.getKernel().getLink() == null || !runner.getKernel().isAlive();
    }

}

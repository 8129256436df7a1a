/*
 * Adds Delta-format reading to the generic file-system handler. When the dataset's format type is
 * the Delta type, split and partitioning requests are served by classes loaded by name through an
 * isolated class loader; other formats go to the superclass. The loader is built on first Delta
 * use, kept in a field and closed in close. Sample and single splits use DeltaReader splits
 * instead when the dataset property spark.based.delta.read is true.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.delta.DeltaFormat;
import com.daltetra.dip.formats.delta.DeltaReader;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.IsolatedClassLoaderBuilder;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;

public abstract class AbstractHDFSableDatasetHandler extends AbstractFSDatasetHandler implements HDFSableDatasetHandler {

    public AbstractHDFSableDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        super(authCtx, dataset);
    }

    /**
     * Null until the first Delta call; then reused by every later Delta call on this handler.
     */
    private URLClassLoader deltaClassLoader = null;

    @Override
    public void close() throws IOException {
        if (deltaClassLoader != null) {
            deltaClassLoader.close();
            // Reset to null so that a Delta call after close builds a new loader instead of using
            // the closed one.
            deltaClassLoader = null;
        }
        super.close();
    }

    @Override
    public boolean isParallelReadable() {
        // Delta datasets report that they cannot be read in parallel.
        return !DeltaFormat.META.getType().equals(dataset.getFormatType());
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        throwNotSupportedIfRepeating();
        if (DeltaFormat.META.getType().equals(dataset.getFormatType())) {
            // Partition splits always take the class-loader path with the dataset schema, whatever
            // the spark.based.delta.read property says.
            return buildDeltaSplit(partition, true);
        } else {
            return super.getPartitionSplit(partition);
        }
    }

    @Override
    public InputSplit getSampleSplit() throws Exception {
        if (DeltaFormat.META.getType().equals(dataset.getFormatType())) {
            throwNotSupportedIfRepeating();
            if (useSparkBasedDeltaRead()) {
                return new DeltaReader.SampleSplit(this.authCtx, this);
            } else {
                // The non-partitioned sample split is the only caller that passes false for
                // useDatasetSchema.
                return buildDeltaSplit(Partition.newNP(), false);
            }
        }else {
            return super.getSampleSplit();

        }
    }

    @Override
    public InputSplit getSingleSplit() throws Exception {
        if (DeltaFormat.META.getType().equals(dataset.getFormatType())) {
            throwNotSupportedIfRepeating();
            if (useSparkBasedDeltaRead()) {
                return new DeltaReader.GlobalSplit(this.authCtx, this);
            } else {
                return buildDeltaSplit(Partition.newNP(), true);
            }
        } else {
            return super.getSingleSplit();
        }
    }

    private boolean useSparkBasedDeltaRead() {
        // Read from the dataset properties on every call; false when the property is absent.
        return dataset.getDkuPropertiesAsParams().getBoolParam("spark.based.delta.read", false);
    }

    private InputSplit buildDeltaSplit(Partition p, boolean useDatasetSchema) throws IOException {
        builDeltaClassLoaderIfNeeded();
        try {
            // The class is loaded by name through the isolated loader and built with a
            // (HDFSableDatasetHandler, Partition, boolean) constructor; any reflection failure is
            // rethrown as an IOException.
            Class<?> clazz = deltaClassLoader.loadClass("com.daltetra.dip.formats.delta.DeltaSplit");
            Object split = clazz.getConstructor(HDFSableDatasetHandler.class, Partition.class, Boolean.TYPE).newInstance(this, p, useDatasetSchema);
            return (InputSplit) split;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new IOException("Unable to load delta reader", e);
        }
    }

    private void builDeltaClassLoaderIfNeeded() throws IOException {
        if (deltaClassLoader == null) {
            // The loader's jars are every jar under lib/ivy/delta-run in the install directory
            // plus dist/daltetra-delta.jar. The Delta format package is listed as
            // non-fall-through, even though the broader com.daltetra package is listed as
            // fall-through.
            this.deltaClassLoader = new IsolatedClassLoaderBuilder()
                    .withFallThroughPackages(Lists.newArrayList("org.apache.hadoop", "com.daltetra", "org.slf4j"))
                    .withNonFallThroughPackages(Lists.newArrayList("com.daltetra.dip.formats.delta"))
                    .withJarsInRecursiveDir(ApplicationConfigurator.getInstallFile("lib", "ivy", "delta-run"))
                    .withJarFile(ApplicationConfigurator.getInstallFile("dist", "daltetra-delta.jar"))
                    .build();
        }
    }

    /**
     * Reads a Delta table's partitioning scheme by creating DeltaPartitioning in the isolated
     * loader and calling its readPartitioningScheme method reflectively; an exception inside that
     * method arrives as InvocationTargetException and is rethrown as an IOException.
     */
    public PartitioningScheme getDeltaPartitioning() throws IOException {
        builDeltaClassLoaderIfNeeded();
        try {
            Class<?> clazz = deltaClassLoader.loadClass("com.daltetra.dip.formats.delta.DeltaPartitioning");
            Object partitioning = clazz.getConstructor(HDFSableDatasetHandler.class)
                    .newInstance(this);

            Method readPartitioningScheme = clazz.getMethod("readPartitioningScheme");
            return (PartitioningScheme) readPartitioningScheme.invoke(partitioning);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new IOException("Unable to load delta metadata", e);
        }
    }
}

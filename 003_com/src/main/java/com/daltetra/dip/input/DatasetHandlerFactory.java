/*
 * Keeps the registry of dataset types and builds dataset handlers from it. Types are registered
 * and removed at runtime, and each registration also registers the type's params class with the
 * serialization adapter. Lookups map a type string to its meta; build applies any table override
 * to a copy of the dataset before the meta builds the handler. All registry access is synchronized
 * on the class, and listing returns a copy. Helpers derive a dataset name from a file name and
 * reject plugin dataset types that clash with ones already registered.
 */
package com.daltetra.dip.input;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.SerializedDatasetAdapter;
import com.daltetra.dip.datasets.custompython.CustomJavaDatasetMeta;
import com.daltetra.dip.datasets.custompython.CustomPythonDatasetMeta;
import com.daltetra.dip.datasets.fs.UploadedFilesDatasetHandler;
import com.daltetra.dip.datasets.fs.plugin.CustomFSProviderDatasetMeta;
import com.daltetra.dip.datasets.sample.SampleDatasetMeta;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class DatasetHandlerFactory {
    public static final String CUSTOM_PYTHON = "CustomPython";
    public static final String CUSTOM_JAVA = "CustomJava";
    public static final String SAMPLE = "Sample";
    public static final String FS_PROVIDER = "fsprovider";

    /**
     * Keyed by type string; insertion order is kept, so getAllMeta lists types in registration
     * order, and re-registering a type replaces its meta without moving it.
     */
    private static final Map<String, DatasetHandler.DatasetMeta<?, ?>> datasetLibrary = new LinkedHashMap<>();

    static {
        DKUtils.forceInit(SerializedDataset.class);
    }

    /**
     * With an override table, the dataset is serialized, overridden using the project's variables
     * and rebuilt under the same full name, so the given dataset is not changed; the meta is still
     * chosen from the original type.
     */
    public static DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
        DatasetHandler.DatasetMeta<?, ?> datasetMeta = getMeta(dataset);

        if (dataset.getOverrideTable() != null) {
            final VariablesService vs = SpringUtils.getBean(VariablesService.class);
            final VariablesContext vc = vs.getForProject(dataset.getProjectKey());

            SerializedDataset sd = dataset.serialize();
            SerializedDataset modifiedSD = dataset.getOverrideTable().overrideObject(vc, sd, SerializedDataset.class);
            Dataset modifiedDataset = Dataset.fromSerialized(dataset.getFullName(), modifiedSD);

            return datasetMeta.build(authCtx, modifiedDataset);
        } else {
            return datasetMeta.build(authCtx, dataset);
        }
    }

    public static DatasetHandler.DatasetMeta<?, ?> getMeta(@Unmodified Dataset dataset) {
        return getMeta(dataset.getType());
    }

    /**
     * Unknown types starting with a plugin prefix raise an unavailable-object error naming that
     * prefix, e.g. CustomPython_foo gives CUSTOM_PYTHON, with prefixes tried in the order shown;
     * any other unknown type gets an invalid-type error, and a null type throws
     * NullPointerException at startsWith.
     */
    public static synchronized DatasetHandler.DatasetMeta<?, ?> getMeta(String type) {
        if (datasetLibrary.containsKey(type)) {
            return datasetLibrary.get(type);
        } else if (type.startsWith(FS_PROVIDER)) {
            throw UnavailableDSSObjectException.fromObjectTypeAndType(FS_PROVIDER, type);
        } else if (type.startsWith(CUSTOM_PYTHON)) {
            throw UnavailableDSSObjectException.fromObjectTypeAndType(CUSTOM_PYTHON, type);
        } else if (type.startsWith(CUSTOM_JAVA)) {
             throw UnavailableDSSObjectException.fromObjectTypeAndType(CUSTOM_JAVA, type);
        } else if (type.startsWith(SAMPLE)) {
            throw UnavailableDSSObjectException.fromObjectTypeAndType(SAMPLE, type);
        } else {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_TYPE, "Unknown dataset type " + type);
        }
    }

    /**
     * Returns a copy so callers can iterate without holding the lock while registrations change.
     */
    public static synchronized Iterable<DatasetHandler.DatasetMeta<?, ?>> getAllMeta() {
        return new ArrayList<>(datasetLibrary.values());
    }

    /**
     * Unlike getMeta and getParamsClass, returns false instead of throwing for an unknown type.
     */
    public static synchronized boolean hasParamsClass(String type) {
        // Check that we know about this type
        return datasetLibrary.containsKey(type);
    }

    public static Class<? extends DatasetHandler.DatasetParams> getParamsClass(String type) {
        return getMeta(type).paramsClass();
    }

    public static <T extends DatasetTestHandler> T buildTestHandlerAs(AuthCtx authCtx, Dataset dataset, Class<T> clazz) throws IOException, CodedException, DKUSecurityException {
        DatasetHandler dh = build(authCtx, dataset);
        // Uploaded-files handlers are flagged for format testing before the test handler is built
        // from them; the cast throws ClassCastException if the test handler is not of the
        // requested class.
        if (dh instanceof UploadedFilesDatasetHandler) {
        	((UploadedFilesDatasetHandler)dh).setForFormatTestOnly();
        }
        T testHandler = clazz.cast(dh.buildTestHandler());
        SpringUtils.getInstance().autowire(testHandler);
        return testHandler;
    }

    /**
     * The params class is registered with the serialization adapter before the meta becomes
     * visible in the library.
     */
    public static synchronized void registerDatasetType(DatasetHandler.DatasetMeta<?, ?> meta) {
        SerializedDatasetAdapter.registerType(meta.getType(), meta.paramsClass());
        datasetLibrary.put(meta.getType(), meta);
    }

    public static synchronized void deregisterDatasetType(String type) {
        SerializedDatasetAdapter.deregisterType(type);
        datasetLibrary.remove(type);
    }
    
    /**
     * Drops the last extension plus any archive extensions before it, never the first chunk, then
     * joins what is left with no separator. Examples: data.csv.gz splits into [data, csv, gz]; gz
     * is an archive extension, so two chunks go and the result is data. x.tar.gz gives x and
     * my.data.csv gives mydata. StringUtils.split skips empty chunks, so an empty or all-dot name
     * returns null; a null name throws NullPointerException.
     */
    public static String nameFromFileName(String filename) {
        String[] extChunks = StringUtils.split(filename, ".");
        String ret;
        if (extChunks.length == 1) {
            ret = extChunks[0];
        } else if (extChunks.length >= 2) {
            int nbChuksToRemove = 1;
            while (Arrays.asList("7z", "tar", "bz2", "gz", "rar", "zip", "zipx").contains(extChunks[extChunks.length - nbChuksToRemove].toLowerCase())) {
                // Stops before the first chunk would be removed, so a.gz gives a rather than
                // nothing.
                if (nbChuksToRemove + 1 >= extChunks.length) {
                    break;
                }
                nbChuksToRemove++;
            }
            ret = StringUtils.join(ArrayUtils.subarray(extChunks, 0, extChunks.length - nbChuksToRemove));
        } else {
            return null;
        }
        // A single leading slash is removed, e.g. /foo.csv gives foo; a name that is only a slash
        // is kept.
        if (ret.startsWith("/") && ret.length() > 1) {
            ret = ret.substring(1);
        }
        return ret;
    }

    /**
     * Throws when datasetType is already registered by a meta of a different class, or by a meta
     * of the same class owned by a plugin other than pluginId. Re-registering from the same plugin
     * passes, as does a type not yet registered; the loop runs over a copy, so no lock is held.
     */
    public static void checkDuplicateDatasetMeta(String pluginId, String componentId, String datasetType, Class<? extends DatasetHandler.DatasetMeta> metaClass) throws IOException {
        for (DatasetHandler.DatasetMeta<?, ?> datasetMeta : getAllMeta()) {
            if (datasetMeta.getType().equals(datasetType)) {
                if (metaClass.isInstance(datasetMeta)) {
                    String datasetMetaPluginId;
                    if (datasetMeta instanceof CustomPythonDatasetMeta) {
                        datasetMetaPluginId = ((CustomPythonDatasetMeta)datasetMeta).getDesc().getOwnerPluginId();
                    } else if(datasetMeta instanceof CustomJavaDatasetMeta) {
                        datasetMetaPluginId = ((CustomJavaDatasetMeta)datasetMeta).getDesc().getOwnerPluginId();
                    } else if(datasetMeta instanceof CustomFSProviderDatasetMeta) {
                        datasetMetaPluginId = ((CustomFSProviderDatasetMeta)datasetMeta).getDesc().getOwnerPluginId();
                    } else if (datasetMeta instanceof SampleDatasetMeta) {
                        datasetMetaPluginId = ((SampleDatasetMeta)datasetMeta).getLoadedDesc().getOwnerPluginId();
                    } else {
                        throw new IOException("Unknown custom dataset type");
                    }
                    if (!datasetMetaPluginId.equals(pluginId)) {
                        throw new IOException("The dataset identifier '"+ componentId + "' is already registered by another dataset in the plugin " + datasetMetaPluginId + ".");
                    }
                } else {
                    String otherDatasetDescr;
                    if (datasetMeta instanceof CustomPythonDatasetMeta || datasetMeta instanceof CustomJavaDatasetMeta || datasetMeta instanceof CustomFSProviderDatasetMeta) {
                        otherDatasetDescr = "another custom dataset";
                    } else {
                        otherDatasetDescr = "another dataset";
                    }
                    throw new IOException("The dataset type '" + datasetType + "' is already registered by " + otherDatasetDescr);
                }
            }
        }
    }
}

/*
 * Loads each sample dataset a plugin declares and registers it as a dataset type. For one
 * descriptor, load resolves each version to a config, read from config_<version>.json beside the
 * descriptor or built from the legacy descriptor. Each version also gets a data folder that may
 * hold only CSV files. load then registers a dataset meta after a duplicate check, and
 * removeElement undoes that registration. validate hands the descriptor and its folders to a
 * separate validator.
 */
package com.daltetra.dip.datasets.sample;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.plugins.exceptions.DuplicateComponentException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SampleDatasetsService extends AbstractElementService<SampleDatasetDesc, LoadedSampleDataset> {

    @Autowired
    private TransactionService transactionService;

    @Override
    public String getFolderName() {
        return "sample-datasets";
    }

    @Override
    public String getPrefix() {
        return "dataset";
    }

    @Override
    protected String getCodeExtension(LoadedSampleDataset desc) {
        return null;
    }

    @Override
    protected void removeElement(LoadedSampleDataset desc) {
        // Undoes the registerDatasetType call made in load, keyed by the same type string.
        DatasetHandlerFactory.deregisterDatasetType(desc.getType());
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For plugin "myplugin" and element "trips" the type is "Sample_myplugin_trips".
        return "Sample_" + pluginId + "_" + elementId;
    }

    @Override
    protected LoadedSampleDataset load(String elementType, String pluginId, String elementId, File file) throws IOException, DuplicateComponentException {
        // Load a JSON descriptor
        Map<String, SampleDatasetConfig> configMap = new HashMap<>();
        SampleDatasetDesc desc = SampleDatasetDesc.build(file, pluginsService.getPluginResourceFolder(pluginId), pluginId); 
        if (desc.meta.versions.isEmpty()) {
            // A descriptor without versions gets one empty version, which maps to config.json and
            // the "data" folder; this changes the descriptor's own list.
            desc.meta.versions.add("");
        }
        for (String version : desc.meta.versions) {
            File configFile = DKUFileUtils.getWithin(file.getParentFile(), getConfigFileName(version));
            if (configFile.exists()) {
                configMap.put(version, SampleDatasetConfig.build(configFile));
            } else {
                // fallback on old sample dataset definition, for retrocompatibility
                configMap.put(version, SampleDatasetConfig.buildFromLegacySampleDatasetDesc(desc));
            }
        }

        // Label and description come from the descriptor and are shared by every version, while
        // columns and row count come from each version's own config.
        Map<String, LoadedSampleDataset.AvailableDataset> datasetMap = new HashMap<>();
        for (Map.Entry<String, SampleDatasetConfig> entry : configMap.entrySet()) {
            String version = entry.getKey();
            LoadedSampleDataset.AvailableDataset dataset = new LoadedSampleDataset.AvailableDataset();
            dataset.label = desc.meta.label;
            // Throws FileNotFoundException when the version's data folder is missing, empty or
            // holds a non-CSV entry, which fails the whole load.
            dataset.path = getSamplePath(file.getParent(), elementId, version);
            dataset.description = desc.meta.description;
            dataset.columns = entry.getValue().columns;
            dataset.rowCount = entry.getValue().rowCount;
            datasetMap.put(version, dataset);
        }

        LoadedSampleDataset loaded = new LoadedSampleDataset(elementId, pluginId,
                                                             elementType, desc,
                                                             datasetMap, desc.meta.activeVersion);

        SampleDatasetMeta meta = new SampleDatasetMeta(loaded);

        // The duplicate check runs before registering, so a clash throws
        // DuplicateComponentException and nothing is registered.
        DatasetHandlerFactory.checkDuplicateDatasetMeta(pluginId, elementId, elementType, SampleDatasetMeta.class);
        DatasetHandlerFactory.registerDatasetType(meta);

        return loaded;
    }

    private String getDataPath(String elementId, String version) {
        // Relative path such as "sample-datasets/trips/data_v2", used only inside error messages
        // instead of the absolute folder path.
        return Paths.get(getFolderName(), elementId, getDataFolderName(version)).toString();
    }

    private String getSamplePath(String pluginComponentDirectory, String elementId, String version) throws FileNotFoundException {
        List<String> sampleValidExtensions = List.of(".csv", ".csv.gz");
        String path = DKUFileUtils.getWithin(new File(pluginComponentDirectory), getDataFolderName(version)).getPath();
        File dataFolder = new File(path);
        if (!dataFolder.exists() || !dataFolder.isDirectory()) {
            throw new FileNotFoundException(String.format("The data folder does not exist or is not a directory: %s", getDataPath(elementId, version)));
        }
        File[] files = dataFolder.listFiles();
        // listFiles returns null when the folder cannot be read, which is reported as empty.
        if (files == null || files.length == 0) {
            throw new FileNotFoundException(String.format("The data folder is empty: %s", getDataPath(elementId, version)));
        }
        // Names are lowercased first, so "Trips.CSV" passes; every entry is checked, so a
        // subfolder or a "readme.txt" fails the load.
        List<String> invalidFiles = Arrays.stream(files)
                .map(File::getName)
                .map(name -> name.toLowerCase(Locale.ROOT))
                .filter(name -> sampleValidExtensions.stream().noneMatch(name::endsWith))
                .toList();
        if (!invalidFiles.isEmpty()) {
            throw new FileNotFoundException(String.format("Only the following extensions are allowed: %s. " +
                    "The data folder (%s) contains files with invalid extensions: %s.", sampleValidExtensions, getDataPath(elementId, version), invalidFiles));
        }
        return path;
    }

    @Override
    public Class<SampleDatasetDesc> getDescClass() {
        return SampleDatasetDesc.class;
    }

    @Override
    public Class<LoadedSampleDataset> getLoadedDescClass() {
        return LoadedSampleDataset.class;
    }

    public static String getConfigFileName(String version) {
        // Version "v2" gives "config_v2.json" and the empty version gives "config.json"; version
        // must be non-null.
        return "config" + (version.isEmpty() ? "" : "_" + version) + ".json";
    }

    public static String getDataFolderName(String version) {
        // Version "v2" gives "data_v2"; the empty version gives "data".
        return "data" + (version.isEmpty() ? "" : "_" + version);
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, SampleDatasetDesc desc) {
        // The validator gets the resource folder of the element's type, the component's folder
        // inside the plugin's actual folder, and the transaction service.
        SampleDatasetDescValidator validator = new SampleDatasetDescValidator(componentId, desc,
                new File(getResourceFolder(makeType(pluginId, componentId))),
                DKUFileUtils.getWithin(pluginsService.getActualPluginFolder(pluginId), getFolderName(), componentId),
                transactionService);
        return validator.validate();
    }

}

/*
 * Renders a dataset's type as a readable label. Construction autowires the plugin services and
 * copies each loaded custom dataset and file-system provider label into a per-instance map keyed
 * by type. Resolving then asks the built-in display-name table first, and falls back to that
 * plugin map and finally to the lowercased raw type. The map is filled once in the constructor, so
 * plugins loaded after an instance is built do not appear in its labels.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.details;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.fs.plugin.CustomJavaFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.CustomPythonFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.LoadedFSProvider;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.DatasetTypeDisplayNames;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.plugins.CustomJavaDatasetsService;
import com.daltetra.dip.plugins.CustomPythonDatasetsService;
import com.daltetra.dip.plugins.LoadedCustomDataset;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dss.shadelib.com.google.common.collect.Streams;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class DatasetTypePlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedDataset> {

    @Autowired
    private CustomPythonDatasetsService customPythonDatasetsService;

    @Autowired
    private CustomJavaDatasetsService customJavaDatasetsService;

    @Autowired
    private CustomPythonFSProvidersService customPythonFSProvidersService;

    @Autowired
    private CustomJavaFSProvidersService customJavaFSProvidersService;


    /**
     * Type-to-label map built only in the constructor; later puts on the same key overwrite
     * earlier ones, so a file-system provider type that equals a custom dataset type keeps the
     * provider's label.
     */
    private final Map<String, String> pluginDatasetTypesMapping;

    public DatasetTypePlaceholder() {
        this.pluginDatasetTypesMapping = new HashMap<>();
        // Must run before either stream below, since the four service fields are null until
        // autowiring fills them.
        SpringUtils.getInstance().autowire(this);

        // Python datasets are streamed before Java ones, so on a shared type the Java label wins.
        Streams
                .concat(
                        customPythonDatasetsService.list().stream(),
                        customJavaDatasetsService.list().stream()
                ).forEach((LoadedCustomDataset desc) -> {
            // Plugins with no descriptor, meta or label are skipped and fall through to the
            // lowercased type at resolve time.
            if (desc.desc != null && desc.desc.meta != null && desc.desc.meta.label != null) {
                pluginDatasetTypesMapping.put(desc.datasetType, desc.desc.meta.label);
            }
        });

        Streams
                .concat(
                        customPythonFSProvidersService.list().stream(),
                        customJavaFSProvidersService.list().stream()
                ).forEach((LoadedFSProvider desc) -> {
            if (desc.desc != null && desc.desc.meta != null && desc.desc.meta.label != null) {
                pluginDatasetTypesMapping.put(desc.fsProviderType, desc.desc.meta.label);
            }
        });
    }

    @Override
    public Class<SerializedDataset> getInputType() {
        return SerializedDataset.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, SerializedDataset dataset) throws PlaceholderExpectedException {
        // Both fallback expressions are evaluated before the built-in lookup runs, so a dataset
        // with a null type throws NullPointerException even if the table could have answered. For
        // example, an unknown type "MyType" with no plugin entry resolves to "mytype".
        String humanReadableType = DatasetTypeDisplayNames.getOrDefault(
                dataset.type,
                pluginDatasetTypesMapping.getOrDefault(dataset.type, dataset.type.toLowerCase())
        );
        return new PlaceholderOutput.Text(humanReadableType);
    }
}

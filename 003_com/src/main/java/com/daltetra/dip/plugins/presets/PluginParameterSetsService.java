/*
 * Manages plugin parameter sets as elements loaded from JSON files, filling in the hooks of
 * AbstractElementService: folder name, prefix, descriptor classes, type strings, loading and
 * validation. Each file is parsed into a ParameterSetDesc and wrapped with its element id, plugin
 * id and type in a LoadedParameterSet. The service can also look up a named preset that points to
 * a given parameter set. It can also resolve one named parameter inside a plugin's parameter set,
 * and it throws when there is no match or more than one.
 */
package com.daltetra.dip.plugins.presets;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class PluginParameterSetsService extends AbstractElementService<ParameterSetDesc, LoadedParameterSet> {

    @Override
    public String getFolderName() {
        return "parameter-sets";
    }

    @Override
    public String getPrefix() {
        return "parameter-set";
    }

    @Override
    public Class<ParameterSetDesc> getDescClass() {
        return ParameterSetDesc.class;
    }

    @Override
    public Class<LoadedParameterSet> getLoadedDescClass() {
        return LoadedParameterSet.class;
    }

    /**
     * Removal needs no extra step for parameter sets, so this hook does nothing.
     */
    @Override
    protected void removeElement(LoadedParameterSet desc) {}

    @Override
    protected String getCodeExtension(LoadedParameterSet desc) {
        return ".txt";
    }

    @Override
    public String makeType(String pluginId, String elementId) {
        // Uses the same "parameter-set" text as getPrefix plus a dash, e.g. plugin "geo" and
        // element "regions" give "parameter-set-geo-regions".
        return "parameter-set-" + pluginId + "-" + elementId;
    }

    @Override
    protected LoadedParameterSet load(String elementType, String pluginId, String elementId, File file) throws IOException {
        // Any IOException from reading or parsing the file reaches the caller, and no
        // LoadedParameterSet is built.
        return new LoadedParameterSet(elementId, pluginId, elementType, JSON.parseFile(file, ParameterSetDesc.class));
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final ParameterSetDesc desc) {
        // The anonymous validator adds to its inherited messages and returns them. Both params and
        // pluginParams are checked only when present, and pluginParams gets the extra true flag.
        // The meta block is checked every time.
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                if (desc.params != null) {
                    genericValidateParams(desc.params, PluginParameterSetsService.this.getPrefix());
                }
                if (desc.pluginParams != null) {
                    genericValidateParams(desc.pluginParams, PluginParameterSetsService.this.getPrefix(), true);
                }

                genericValidateMeta(desc.meta);

                return messages;
            }
        }.validate();
    }

    /**
     * Returns the first preset whose name matches and whose type resolves, through getOrNull, to a
     * loaded set with the given id. A type that resolves to nothing is skipped. If nothing
     * matches, the result is null. presetName and parameterSetId are dereferenced, so they must
     * not be null.
     */
    public PluginPreset findPresetInListOfPresets(String presetName, String parameterSetId, List<PluginPreset> presets) {
        for (PluginPreset config : presets) {
            if (presetName.equals(config.name)) {
                LoadedParameterSet loadedParameterSet = getOrNull(config.type);
                if (loadedParameterSet != null && parameterSetId.equals(loadedParameterSet.id)) {
                    return config;
                }
            }
        }
        return null;
    }

    // Resolves a single parameter of one of the plugin's parameter sets, failing if none or several match.
    public ParamDesc findParameterOfParameterSet(String paramName, String parameterSetId, InstalledPluginDesc pluginDesc) {
        // Entries whose desc is null are dropped by Stream.ofNullable, so they count as no match.
        // No match throws NoSuchElementException, and two or more matches throw
        // IllegalStateException.
        ParameterSetDesc parameterSetDesc = pluginDesc.customParameterSets.stream()
                                                                          .filter(parameterSet -> Objects.equals(parameterSet.id, parameterSetId))
                                                                          .flatMap(parameterSet -> Stream.ofNullable(parameterSet.desc))
                                                                          .collect(collectSingleElement(
                                                                                  () -> String.format("No parameter set with id '%s' was found in plugin '%s' parameter sets list", parameterSetId, pluginDesc.desc.id),
                                                                                  nb -> String.format("Unable to resolve parameter set '%s': %s elements matching its id were found in plugin '%s'", parameterSetId, nb, pluginDesc.desc.id)));
        // A null params list becomes an empty stream, so it ends in the "no parameter"
        // NoSuchElementException rather than a NullPointerException.
        return Stream.ofNullable(parameterSetDesc.params)
                                      .flatMap(Collection::stream)
                                      .filter(parameter -> Objects.equals(parameter.name, paramName))
                                      .collect(collectSingleElement(
                                              () -> String.format("No parameter with name '%s' was found in parameter set '%s' parameters list", paramName, parameterSetDesc.id),
                                              nb -> String.format("Unable to resolve parameter '%s': %s elements matching its name were found in parameter set '%s'", paramName, nb, parameterSetDesc.id)));
    }

    /**
     * Gathers every element into a list first and then checks the size. The message builders run
     * only on failure, e.g. three matches call onTooMany with 3.
     */
    private <T> Collector<T, ?, T> collectSingleElement(Supplier<String> onNone, Function<Integer, String> onTooMany) {
        return Collectors.collectingAndThen(Collectors.toList(), list -> {
            int count = list.size();
            if (count == 0) {
                throw new NoSuchElementException(onNone.get());
            } else if (count > 1) {
                throw new IllegalStateException(onTooMany.apply(count));
            }
            return list.get(0);
        });
    }
}

package com.daltetra.dip.containers.exec;

import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.representer.Representer;

public class YamlUtils {
    private final Yaml yamlHandler;

    public YamlUtils() {
        this(false);
    }

    /**
     * skipMissing only matters when loading into a typed class, as readYAML does.
     */
    public YamlUtils(boolean skipMissing) {
        // Dump using the block style rather than inline {...} maps
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Representer representer = new Representer(dumperOptions);

        // Optionally ignore unknown properties when deserializing
        representer.getPropertyUtils().setSkipMissingProperties(skipMissing);

        yamlHandler = new Yaml(representer, dumperOptions);
    }

    /** Converts the input yaml into a json string */
    public String yamlToJsonString(String yaml) {
        // SnakeYAML's load accepts a single document; multi-document input needs
        // yamlToJsonElements.
        return JSON.json(yamlHandler.load(yaml));
    }

    /** Generates a yaml representation of the json object as a string */
    public String jsonObjectToYamlString(JsonObject json) {
        return yamlHandler.dump(JSON.toJavaLongPreserving(json));
    }

    /** Generates a list of JSON objects from the input yaml, supports multi-doc yamls */
    public List<JsonElement> yamlToJsonElements(String yaml) {
        // loadAll parses lazily, so copying into a list forces every document to be parsed and any
        // parse error to surface here.
        return Lists.newArrayList(yamlHandler.loadAll(yaml)).stream().map(JSON::toJsonElement).collect(Collectors.toList());
    }

    /** Generates a multi-doc yaml string from the input array of json object */
    public String jsonElementsToYaml(List<JsonElement> objects) {
        // dumpAll writes each element as its own document, separated by "---".
        return yamlHandler.dumpAll(objects.stream().map(JSON::toJavaLongPreserving).collect(Collectors.toList()).iterator());
    }

    /** Read YAML into type T */
    public <T> T readYAML(String yamlStr, Class<T> type) {
        return yamlHandler.loadAs(yamlStr, type);
    }
}

/*
 * Adds its own key/value property list to the Kubernetes runtime settings it extends. The copy
 * constructor copies the inherited fields through super and builds a fresh SimpleKeyValue for each
 * property. Lookups return the first entry whose key matches, and the two-argument form gives the
 * default when the value is null or blank.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.coremodel.SimpleKeyValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ContainerExecRuntimeConfigOverride extends ContainerExecUtils.KubernetesRuntimeConfig {
    public List<SimpleKeyValue> properties = new ArrayList<>();

    public ContainerExecRuntimeConfigOverride() {
        super();
    }

    public ContainerExecRuntimeConfigOverride(ContainerExecRuntimeConfigOverride configOverride) {
        super(configOverride);
        // Each property is wrapped in a new SimpleKeyValue added to this object's own list, so the
        // two lists are separate.
        configOverride.properties.forEach(kv -> properties.add(new SimpleKeyValue(kv)));
    }

    @Override
    public ContainerExecRuntimeConfigOverride deepCopy() {
        return new ContainerExecRuntimeConfigOverride(this);
    }

    public String getProperty(String key) {
        // First match wins when keys repeat; no match returns null.
        for (SimpleKeyValue p : properties) {
            if (StringUtils.equals(key, p.key))
                return p.value;
        }
        return null;
    }

    public String getProperty(String key, String defaultValue) {
        return StringUtils.defaultIfBlank(getProperty(key), defaultValue);
    }
}

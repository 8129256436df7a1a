package com.daltetra.dip.cluster;

/**
 * One key/value setting of a cluster or container configuration. A final property is not replaced
 * by an override with the same key; a secret one has a value that is not to be shown.
 */
public class ClusterProperty {
    public String key;
    public String value;
    public boolean secret;
    public boolean isFinal;

    public ClusterProperty() {
    }

    public ClusterProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public ClusterProperty deepCopy() {
        ClusterProperty copy = new ClusterProperty(key, value);
        copy.secret = secret;
        copy.isFinal = isFinal;
        return copy;
    }
}

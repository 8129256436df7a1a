/*
 * Mutable description of one Spark job: files, jars and Python files to ship, a list of Spark
 * properties, and the entry-point file, class and arguments. Properties are an ordered key-value
 * list, and lookup, replace and remove all match on key with null-safe comparison. getProperty
 * lets the job serve as a KubernetesPropertySource. getFileLists exposes three file lists through
 * a common get/set interface so callers can rewrite them generically.
 */
package com.daltetra.dip.spark;

import com.daltetra.dip.containers.exec.kubernetes.KubernetesPropertySource;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class SparkJob implements KubernetesPropertySource {
    public String name;
    public List<String> nonSecretGlobalFiles = Lists.newArrayList();
    public List<String> secretDriverFiles = Lists.newArrayList();
    public List<String> pyFiles = Lists.newArrayList();
    public List<String> jars = Lists.newArrayList();
    public List<SimpleKeyValue> conf = Lists.newArrayList();
    public String file;
    public String className;
    public List<String> args = Lists.newArrayList();

    /**
     * True as soon as any conf key matches one of the arguments; false for no arguments or an
     * empty conf.
     */
    public boolean hasConfKey(String... keys) {
        Set<String> keysToTest = Sets.newHashSet(keys);
        for (SimpleKeyValue kv : conf) {
            if (keysToTest.contains(kv.key))
                return true;
        }
        return false;
    }

    @Override
    public @Nullable String getProperty(String key) {
        for (SimpleKeyValue kv : conf) {
            if (StringUtils.equals(key, kv.key))
                return kv.value;
        }
        return null;
    }

    /**
     * Updates the first matching entry in place, keeping its position and object, and appends o
     * only when no key matches.
     */
    public void addOrReplaceConfValue(SimpleKeyValue o) {
        for (SimpleKeyValue kv : conf) {
            if (StringUtils.equals(o.key, kv.key)) {
                kv.value = o.value;
                return;
            }
        }
        conf.add(o);
    }

    public void removeConfValues(Set<String> keys) {
        // Matches are gathered first and removed afterwards, since removing from conf while
        // iterating it could throw ConcurrentModificationException.
        List<SimpleKeyValue> toRemove = Lists.newArrayList();
        for (SimpleKeyValue kv : conf) {
            if (keys.contains(kv.key)) {
                toRemove.add(kv);
            }
        }
        conf.removeAll(toRemove);
    }

    /**
     * Each view reads and writes this job's field on every call, so set replaces the field rather
     * than filling the current list. Views come in the order secret driver files, non-secret
     * global files, jars; pyFiles is not among them.
     */
    public List<SparkFilesList> getFileLists() {
        SparkFilesList secretFilesList = new SparkFilesList() {
            @Override
            public void set(List<String> files) {
                secretDriverFiles = files;
            }

            @Override
            public String name() {
                return "secret-driver-files";
            }

            @Override
            public List<String> get() {
                return secretDriverFiles;
            }
        };

        SparkFilesList nonSecretFiles = new SparkFilesList() {
            @Override
            public void set(List<String> files) {
                nonSecretGlobalFiles = files;
            }

            @Override
            public String name() {
                return "non-secret-global-files";
            }

            @Override
            public List<String> get() {
                return nonSecretGlobalFiles;
            }
        };

        SparkFilesList jarsList = new SparkFilesList() {
            @Override
            public void set(List<String> files) {
                jars = files;
            }

            @Override
            public String name() {
                return "jars";
            }

            @Override
            public List<String> get() {
                return jars;
            }
        };
        return Lists.newArrayList(secretFilesList, nonSecretFiles, jarsList);
    }

    public static interface SparkFilesList {
        String name();
        List<String> get();
        void set(List<String> files);
    }
}

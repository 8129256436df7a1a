/*
 * Adapts an exposition declared by a plugin to the ExpositionMeta interface, delegating most calls
 * to a meta class loaded from that plugin's classloader. Each delegating call goes through
 * getSubMeta, which fingerprints the plugin's Java lib folder and drops the cached meta when the
 * fingerprint changes, so a rebuilt library is picked up on the next call. If loading fails,
 * LocalProcessExposition.META is used in its place. The type and description come straight from
 * the LoadedExposition and never load plugin code.
 */
package com.daltetra.dip.exposition.custom;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.exposition.Exposables;
import com.daltetra.dip.exposition.ExposedEndpointConsumer;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.ExpositionDesc;
import com.daltetra.dip.exposition.ExpositionHandler;
import com.daltetra.dip.exposition.ExpositionMeta;
import com.daltetra.dip.exposition.ExpositionParams;
import com.daltetra.dip.exposition.LocalProcessExposition;
import com.daltetra.dip.plugin.tools.PluginClazzLoader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class CustomExpositionMeta implements ExpositionMeta {
    private static final Logger logger = Logger.getLogger("dip.webapp.expose");

    private final LoadedExposition loaded;
    private final CustomExpositionsService customExpositionsService;
    /**
     * Cached delegate and the fingerprint it was loaded under; both are read and written only
     * inside the synchronized getSubMeta.
     */
    private ExpositionMeta meta;
    private String metaHash;

    /**
     * Synchronized because the check of metaHash, the reset of meta and the reload must happen
     * together, or two callers could each load the class.
     */
    private synchronized ExpositionMeta getSubMeta() {
        try {
            File libFolder = customExpositionsService.getPluginJavaLibFolder(loaded.getOwnerPluginId());

            String newHash;
            // A missing folder gets the fixed fingerprint "not built", so once the folder appears
            // the fingerprint differs and the meta is reloaded.
            if (!libFolder.exists()) {
                newHash = "not built";
            } else {
                // If list() returns null, Arrays.sort throws and the catch below forces a reload.
                String[] contents = libFolder.list();
                // Sorted so the fingerprint does not depend on the order the file system lists
                // entries in.
                Arrays.sort(contents);
                List<String> hashElems = Lists.newArrayList();
                for (String content : contents) {
                    File f = new File(libFolder, content);
                    // Each entry contributes name, byte length and modification time, so replacing
                    // a jar in place still changes the fingerprint.
                    hashElems.add(String.format("%s-%s-%s", f.getName(), f.length(), f.lastModified()));
                }
                newHash = DKUtils.md5Base64(Joiner.on(",").join(hashElems));
            }
            // On the first call metaHash is null, so this branch always runs once.
            if (metaHash == null || !metaHash.equals(newHash)) {
                logger.info("Hash of java libs changed, invalidating exposition code");
                meta = null;
            }
            metaHash = newHash;
        } catch (Exception e) {
            logger.warn("Failed to hash the plugin lib folder, reloading exposition code", e);
            // metaHash keeps its old value here, since the assignment above was not reached.
            meta = null;
        }
        // A fallback meta is non-null, so it stays cached and loading is not retried until the
        // fingerprint changes.
        if (meta == null) {
            try {
                ClassLoader classLoader = customExpositionsService.getClassloader(loaded);
                meta = (ExpositionMeta) new PluginClazzLoader(classLoader).loadClazz(loaded.getDesc().metaClass);
            } catch (Throwable t) {
                logger.warn("Failed to load actual meta, running with load process meta", t);
                meta = LocalProcessExposition.META;
            }
        }
        return meta;
    }

    public CustomExpositionMeta(LoadedExposition loaded, CustomExpositionsService customExpositionsService) {
        this.loaded = loaded;
        this.customExpositionsService = customExpositionsService;
    }

    @Override
    public String getType() {
        return loaded.expositionType;
    }

    @Override
    public Class<? extends ExpositionParams> getParamsClass() {
        return getSubMeta().getParamsClass();
    }

    @Override
    public ExpositionDesc getDesc(ExpositionUsageContext usageContext) {
        // The usage context is ignored; the stored description is returned stamped with this
        // exposition's registered type.
        ExpositionDesc desc = loaded.getDesc();
        return desc.withType(getType());
    }

    @Override
    public boolean handles(ContainerExecRuntimeConfig containerConfig) {
        return getSubMeta().handles(containerConfig);
    }

    @Override
    public boolean handles(Exposables.ExposableKind kind) {
        return getSubMeta().handles(kind);
    }

    @Override
    public boolean handles(ContainerExecRuntimeConfig.Container containerType) {
        return getSubMeta().handles(containerType);
    }

    @Override
    public ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, Exposition exposition, ExposedEndpointConsumer endpointConsumer) {
        ExpositionMeta subMeta = getSubMeta();
        // Converts whatever object params holds into the delegate's params class by serializing to
        // JSON and parsing back; this mutates the caller's Exposition.
        if (exposition.params != null) {
            exposition.params = JSON.parse(JSON.json(exposition.params), subMeta.getParamsClass());
        }
        return subMeta.buildHandler(authCtx, projectKey, containerConfig, exposition, endpointConsumer);
    }

    @Override
    public long getMaxStartWait(AuthCtx authCtx) {
        return getSubMeta().getMaxStartWait(authCtx);
    }

    /**
     * Does nothing, so variables in the exposition's parameters are not expanded by this meta.
     */
    @Override
    public void expandParametersInPlace(VariablesContext vc, Exposition e) {
    }
}

/*
 * Holds a list of LLM model presets parsed from JSON and finds them by preset id or by provider
 * model id. The static helpers parse either a named file from the llm/presets resource folder or a
 * JSON string into a given class. ResourceCache wraps the file loader so each config is parsed
 * lazily and reused until a reload is forced.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public abstract class BaseLLMModelPresetsConfig<P extends LLMModelPreset<?, ?>> {

    public List<P> presets = new ArrayList<>();

    public Optional<P> findPresetById(String presetId) {
        // Both lookups return the first match in list order, so a later preset with a duplicate id
        // is never returned; Objects.equals lets a null id match a preset whose id is null.
        return presets.stream().filter(e -> Objects.equals(e.id, presetId)).findFirst();
    }

    public Optional<P> findFirstPresetByProviderModelId(String providerModelId) {
        return presets.stream().filter(e -> Objects.equals(e.getProviderModelId(), providerModelId)).findFirst();
    }

    public static <T> T loadFromResource(String fileName, Class<T> configClass) throws IOException {
        // The stream is closed by try-with-resources, and a missing file surfaces to the caller as
        // an IOException.
        try (FileInputStream is = new FileInputStream(DKUApp.getResourceFile("llm", "presets", fileName))) {
            return JSON.parse(is, configClass);
        }
    }

    public static <T> T parse(String config, Class<T> configClass) throws IOException {
        return JSON.parse(config, configClass);
    }

    public static final class ResourceCache<T> {
        private final String fileName;
        private final Class<T> configClass;
        private final DKULogger logger;
        private final String loadingMessage;
        private T cachedConfig;

        public ResourceCache(String fileName, Class<T> configClass, DKULogger logger, String loadingMessage) {
            this.fileName = fileName;
            this.configClass = configClass;
            this.logger = logger;
            this.loadingMessage = loadingMessage;
        }

        public synchronized T get(boolean forceReload) {
            // Loads when nothing is cached yet or a reload is forced; if loading fails, the
            // previously cached value stays in place and the IOException is rethrown wrapped in a
            // RuntimeException.
            if (cachedConfig == null || forceReload) {
                logger.info(loadingMessage);
                try {
                    cachedConfig = loadFromResource(fileName, configClass);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            return cachedConfig;
        }
    }
}

package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;

import java.io.IOException;

/**
 * CRUD on the global Mira alerting settings configuration.
 */
public interface MiraGlobalAlertingSettingsDAO {
    /**
     * @return the current settings
     * @throws IOException when reading the configuration fails
     */
    MiraGlobalAlertingSettings getUnsafe() throws IOException;

    /**
     * @return the current settings
     * @throws IOException when reading the configuration fails
     */
    MiraGlobalAlertingSettings get() throws IOException;

    /**
     * @param settings the settings to persist
     * @throws IOException when writing the configuration fails
     */
    void save(MiraGlobalAlertingSettings settings) throws IOException;
}

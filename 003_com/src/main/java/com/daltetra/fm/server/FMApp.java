package com.daltetra.fm.server;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.settings.CloudStaticData;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettings;
import com.daltetra.fm.model.settings.InstanceImagesSettingsRepository;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Application-wide configuration of the fleet manager, on top of DKUApp's base folder, install
 * folder and parameters.
 */
public class FMApp extends DKUApp {

    /**
     * Reads config/settings.json under the base folder directly, outside any transaction, so it
     * sees the last committed settings. A missing file gives default settings.
     */
    public static FMSettings getFMSettingsUnsafe() {
        File settingsFile = getFile("config", "settings.json");
        if (!settingsFile.isFile()) {
            return new FMSettings();
        }
        try {
            return JSON.parseFile(settingsFile, FMSettings.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read fleet manager settings from " + settingsFile, e);
        }
    }

    /**
     * The static data (volume and instance types) of a cloud, from the kit's resources.
     */
    public static CloudStaticData getCloudStaticData(FMSettings.Cloud cloud) {
        File staticDataFile = getResourceFile(cloud.staticDataFilename);
        try {
            return JSON.parseFile(staticDataFile, CloudStaticData.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read static data of cloud " + cloud + " from " + staticDataFile, e);
        }
    }

    /**
     * The instance images of a cloud, as InstanceImagesSettingsRepository resolves them.
     */
    public static InstanceImagesSettings getInstanceImagesSettings(FMSettings.Cloud cloud) {
        try {
            return InstanceImagesSettingsRepository.of(cloud).getAll();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read instance images of cloud " + cloud, e);
        }
    }

    /**
     * Whether the proxy of the settings is used for calls to the cloud provider. On by default;
     * the parameter dku.fm.cloud.proxy.enabled turns it off.
     */
    public static boolean isCloudProxyEnabled() {
        return getParams().getBoolParam("dku.fm.cloud.proxy.enabled", true);
    }
}

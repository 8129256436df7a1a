package com.daltetra.dip.data.currency;

import com.daltetra.dip.ApplicationConfigurator;

import java.io.File;

public class CurrencyDataUtils {
    
    public static final String RESOURCES_PATH = "/resources/eurorates";
    
    /**
     * The base-folder copy is used only when its data.csv.gz exists; otherwise the install folder
     * is returned without checking for the file.
     */
    public static File getStandardResourceFolder() {
        File dataDirResourcesFolder = new File(ApplicationConfigurator.getBaseFolder() + RESOURCES_PATH);
        if (new File(dataDirResourcesFolder, "data.csv.gz").exists()) {
            return dataDirResourcesFolder;
        } else {
            return new File(ApplicationConfigurator.getInstallFolder() + RESOURCES_PATH);
        }        
    }
    
    public static File getStandardResourceFile() {
        return new File(getStandardResourceFolder(), "data.csv.gz");
    }

}

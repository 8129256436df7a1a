/*
 * Declares reading MIRA settings through two getters, one named unsafe, and saving them, each
 * throwing IOException.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.MiraSettings;

import java.io.IOException;

public interface MiraSettingsDAO {
    MiraSettings getUnsafe() throws IOException;
    MiraSettings get() throws IOException;
    void save(MiraSettings settings) throws IOException;
}

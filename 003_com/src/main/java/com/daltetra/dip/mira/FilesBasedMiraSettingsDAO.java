/*
 * Keeps the settings in one configuration file through the transaction held by TransactionContext.
 * Reads give a new default MiraSettings when no file exists, and save needs a write transaction
 * already open on the thread.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class FilesBasedMiraSettingsDAO implements MiraSettingsDAO {

    /**
     * Same as get except the read goes through readObjectUnsafe.
     */
    @Override
    public MiraSettings getUnsafe() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        if (!tr.isFile(MiraFilesAndDirectories.SETTINGS_CONFIGURATION_FILE)) {
            // The default is neither cached nor written, so each call gets a fresh object and
            // nothing is stored until save is called.
            return new MiraSettings();
        }
        return tr.readObjectUnsafe(MiraFilesAndDirectories.SETTINGS_CONFIGURATION_FILE, MiraSettings.class);
    }

    @Override
    public MiraSettings get() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        if (!tr.isFile(MiraFilesAndDirectories.SETTINGS_CONFIGURATION_FILE)) {
            return new MiraSettings();
        }
        // Reads the stored settings as they are, with no defaults merged in.
        return tr.readObject(MiraFilesAndDirectories.SETTINGS_CONFIGURATION_FILE, MiraSettings.class);
    }

    @Override
    public void save(MiraSettings settings) throws IOException {
        // Overwrites the whole settings file with the given object.
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.writeObject(MiraFilesAndDirectories.SETTINGS_CONFIGURATION_FILE, settings);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.dao");
}

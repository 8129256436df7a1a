package com.daltetra.fm.server.settings;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.fm.model.settings.FMSettings;

import java.io.IOException;

import org.springframework.stereotype.Service;

/**
 * DAO for the fleet manager's settings file, config/settings.json (the one FMApp reads outside any
 * transaction). Reads need a transaction bound to TransactionContext, save a write one.
 */
@Service
public class SettingsDAO {
    private static RelFile f = RelFile.global("settings.json");

    public FMSettings read() throws IOException {
        return TransactionContext.retrieveRead().readObjectDefault(f, FMSettings.class);
    }

    public void save(FMSettings settings) throws IOException {
        TransactionContext.retrieveWrite().writeObject(f, settings);
    }
}

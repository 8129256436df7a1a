package com.daltetra.dip.dao;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.IOException;

/**
 * Stores the profiler settings of a program in one global JSON file. A missing file gives the
 * settings type's defaults.
 */
public class DkuProfilingDAO<T extends DkuProfilerSettings> {
    private static final RelFile profilerSettingsFile = RelFile.global("profiling-settings.json");

    private final Class<T> settingsClass;

    protected DkuProfilingDAO(Class<T> settingsClass) {
        this.settingsClass = settingsClass;
    }

    /**
     * Needs the current read transaction.
     */
    public T getProfilerSettings() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        if (t.isFile(profilerSettingsFile)) {
            return t.readObjectUnsafe(profilerSettingsFile, settingsClass);
        }
        try {
            return settingsClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate " + settingsClass.getName(), e);
        }
    }

    /**
     * Reads within the current read transaction, or within a new YOLO read transaction if none is
     * open.
     */
    public T getProfilerSettings_AutoTXN() throws IOException {
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead(IsolationLevel.YOLO)) {
            return getProfilerSettings();
        }
    }

    /**
     * Needs the current write transaction.
     */
    public void saveProfilerSettings(T settings) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(profilerSettingsFile, settings);
    }
}

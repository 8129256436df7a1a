/*
 * Stores infra configurations, one folder per infra under a common directory, through the
 * transaction held by TransactionContext. Each read has a plain and an "unsafe" variant that
 * differ only in choosing readObjectUnsafe or readObject. Reads fill in the name from the folder
 * and a display name fallback; save needs a write transaction already open and applies the same
 * fallback before writing.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedMiraInfrasDAO implements MiraInfrasDAO {

    @Override
    public List<AbstractMiraInfra> list() throws IOException {
        return list(false);
    }

    @Override
    public List<AbstractMiraInfra> listUnsafe() throws IOException {
        return list(true);
    }

    /**
     * Every subfolder is resolved through getMandatory, which takes the read transaction again on
     * its own.
     */
    private List<AbstractMiraInfra> list(boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        List<AbstractMiraInfra> ret = new ArrayList<>();
        if (tr.isDirectory(MiraFilesAndDirectories.INFRA_CONFIGURATIONS_DIRECTORY)) {
            for (RelFile f : tr.listFiles(MiraFilesAndDirectories.INFRA_CONFIGURATIONS_DIRECTORY)) {
                // Plain files in the configurations directory are ignored.
                if (!tr.isDirectory(f)) continue;
                try {
                    String infraName = f.getLeafName();
                    // A folder without a configuration file throws NotFoundException here.
                    AbstractMiraInfra infra = getMandatory(infraName, unsafe);
                    ret.add(infra);
                } catch (Exception e) {
                    logger.errorV(e, "Failed to read MIRA infra file %s", f);
                }
            }
        }
        return ret;
    }

    @Override
    public AbstractMiraInfra getOrNull(String infraName) throws IOException {
        return getOrNull(infraName, false);
    }

    @Override
    public AbstractMiraInfra getOrNullUnsafe(String infraName) throws IOException {
        return getOrNull(infraName, true);
    }

    @Override
    public AbstractMiraInfra getMandatory(String infraName) throws IOException {
        return getMandatory(infraName, false);
    }

    @Override
    public AbstractMiraInfra getMandatoryUnsafe(String infraName) throws IOException {
        return getMandatory(infraName, true);
    }

    private AbstractMiraInfra getMandatory(String infraName, boolean unsafe) throws IOException {
        AbstractMiraInfra infra = getOrNull(infraName, unsafe);
        if (infra == null) {
            throw new NotFoundException("Mira infra does not exist: " + infraName);
        }
        return infra;
    }

    /**
     * Returns null only when the configuration file is absent.
     */
    private AbstractMiraInfra getOrNull(String infraName, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile infraFile = MiraFilesAndDirectories.getInfraConfigurationFile(infraName);
        if (!tr.isFile(infraFile)) return null;
        AbstractMiraInfra infra =
                unsafe ? tr.readObjectUnsafe(infraFile, AbstractMiraInfra.class) : tr.readObject(infraFile, AbstractMiraInfra.class);
        // The name always comes from the folder, whatever the file stores.
        infra.name = infraName;
        // A blank display name falls back to the name, so infra "prod" with no display name shows
        // as "prod".
        if (StringUtils.isBlank(infra.displayName)) {
            infra.displayName = infraName;
        }
        return infra;
    }

    @Override
    public void save(AbstractMiraInfra infra) throws IOException {
        // The name must be non-blank because it picks the folder path.
        Preconditions.checkArgument(StringUtils.isNotBlank(infra.name), "Mira infra name is not specified");
        // The fallback is written to the file too, so stored infras keep a display name.
        if (StringUtils.isBlank(infra.displayName)) {
            infra.displayName = infra.name;
        }
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.writeObject(MiraFilesAndDirectories.getInfraConfigurationFile(infra.name), infra);
    }

    @Override
    public void delete(String infraName) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        // Removes the whole infra folder, not only its configuration file.
        tr.deleteDirectory(MiraFilesAndDirectories.getInfraConfigurationDirectory(infraName));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.infras.dao");
}

/*
 * Stores Mira infrastructure (platform) configurations, one folder per infrastructure under
 * INFRA_CONFIGURATIONS_DIRECTORY, through the current context's transaction. Public reads pass
 * into private list, getOrNull and getMandatory helpers whose flag picks readObjectUnsafe or
 * readObject. getOrNull sets the name from the path and falls back to it for the display name.
 * save and delete queue a MiraInfraOverviewRefreshRequestedEvent for after commit.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.AlertConfiguration;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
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
     * Each subfolder name is loaded as an infrastructure through getMandatory, so a folder without
     * a configuration file throws NotFoundException, which the catch below logs and skips.
     */
    private List<AbstractMiraInfra> list(boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        List<AbstractMiraInfra> ret = new ArrayList<>();
        if (tr.isDirectory(MiraFilesAndDirectories.INFRA_CONFIGURATIONS_DIRECTORY)) {
            for (RelFile f : tr.listFiles(MiraFilesAndDirectories.INFRA_CONFIGURATIONS_DIRECTORY)) {
                if (!tr.isDirectory(f)) {
                    continue;
                }
                try {
                    String infraName = f.getLeafName();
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

    /**
     * Turns a missing infrastructure into NotFoundException naming it, for example "Mira platform
     * does not exist: prod".
     */
    private AbstractMiraInfra getMandatory(String infraName, boolean unsafe) throws IOException {
        AbstractMiraInfra infra = getOrNull(infraName, unsafe);
        if (infra == null) {
            throw new NotFoundException("Mira platform does not exist: " + infraName);
        }
        return infra;
    }

    private AbstractMiraInfra getOrNull(String infraName, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile infraFile = MiraFilesAndDirectories.getInfraConfigurationFile(infraName);
        // An absent configuration file means the infrastructure does not exist and yields null.
        if (!tr.isFile(infraFile)) {
            return null;
        }
        AbstractMiraInfra infra = unsafe ? tr.readObjectUnsafe(infraFile, AbstractMiraInfra.class) : tr.readObject(infraFile, AbstractMiraInfra.class);
        // The name comes from the storage path and overrides any name in the file content.
        infra.name = infraName;
        // A blank display name falls back to the name, so "prod" with an empty displayName shows
        // as "prod"; this fallback is not written back.
        if (StringUtils.isBlank(infra.displayName)) {
            infra.displayName = infraName;
        }
        return infra;
    }

    @Override
    public void save(AbstractMiraInfra infra) throws IOException {
        // Alert configuration IDs must be non-null, non-blank and distinct, checked before
        // anything is written.
        Set<String> configurationIds = new HashSet<>();
        for (AlertConfiguration configuration : infra.alertConfigurations) {
            if (configuration == null || configuration.id == null || configuration.id.isBlank() || !configurationIds.add(configuration.id)) {
                throw new IllegalArgumentException("Alert configurations require distinct non-empty IDs");
            }
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(infra.name), "Mira platform name is not specified");
        // Unlike the read fallback, this default display name is persisted with the object.
        if (StringUtils.isBlank(infra.displayName)) {
            infra.displayName = infra.name;
        }
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.writeObject(MiraFilesAndDirectories.getInfraConfigurationFile(infra.name), infra);
        // The name is copied to a local so the callback publishes the value held at save time,
        // even if the infra object is changed before commit.
        String infraName = infra.name;
        tr.onPostCommit(() -> applicationEventPublisher.publishEvent(new MiraInfraOverviewRefreshRequestedEvent(infraName)));
    }

    @Override
    public void delete(String infraName) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        // Removes the whole infrastructure folder, not only its configuration file.
        tr.deleteDirectory(MiraFilesAndDirectories.getInfraConfigurationDirectory(infraName));
        tr.onPostCommit(() -> applicationEventPublisher.publishEvent(new MiraInfraOverviewRefreshRequestedEvent(infraName)));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.infras.dao");

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
}

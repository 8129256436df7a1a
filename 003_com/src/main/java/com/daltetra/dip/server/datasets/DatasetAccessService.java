/*
 * Loads a project's datasets through DatasetsDAO and converts each SerializedDataset into a
 * Dataset. Lookups by project key and name, by AnyLoc or by a reference string all end in one
 * private get. Its two flags choose whether the mandatory or the nullable DAO call is used, and
 * whether the unsafe DAO call and conversion are used. At startup it also starts the S3A
 * instrumentation cleanup thread unless a test flag turns that off.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.maintainance.CleanS3AInstrumentationsTask;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.TestFlag;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatasetAccessService {

    @Autowired
    private DatasetsDAO datasetsDAO;

    @VisibleForTesting
    public static final TestFlag skipInstallS3ACleaner = new TestFlag();

    /**
     * Runs once after Spring injection; tests activate skipInstallS3ACleaner to return early and
     * avoid starting the cleanup thread.
     */
    @PostConstruct
    public void installS3ACleaner() {
        if (skipInstallS3ACleaner.isActivated()) return;
        CleanS3AInstrumentationsTask.startCleanupThreadIfNeeded();
    }

    public static final String DATASET_RESOURCES_FOLDER_NAME = "dataset_resources";

    public DatasetAccessService() {
    }

    /**
     * Converts every serialized dataset of the project; a conversion failure is logged and that
     * dataset is left out, so one unreadable dataset does not fail the whole listing, while an
     * IOException from the DAO listing itself still propagates.
     */
    public List<Dataset> list(String projectKey) throws IOException {
        List<Dataset> out = new ArrayList<>();
        for (SerializedDataset sd : datasetsDAO.list(projectKey)) {
            try {
                out.add(Dataset.fromSerialized(sd));
            } catch (Exception e) {
                logger.warn("Error reading dataset:" + sd.getFullName(), e);
            }
        }
        return out;
    }

    /**
     * Same skip-and-log behaviour as list, but both the DAO listing and the conversion use their
     * unsafe variants.
     */
    public List<Dataset> listUnsafe(String projectKey) throws IOException {
        List<Dataset> out = new ArrayList<>();
        for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
            try {
                out.add(Dataset.fromSerializedUnsafe(sd));
            } catch (Exception e) {
                logger.warn("Error reading dataset:" + sd.getFullName(), e);
            }
        }
        return out;
    }

    public Dataset getOrNull(String projectKey, String name) throws IOException {
        return get(projectKey, name, false, false);
    }

    public Dataset getOrNullUnsafe(String projectKey, String name) throws IOException {
        return get(projectKey, name, false, true);
    }

    public Dataset getMandatory(String projectKey, String name) throws IOException {
        return get(projectKey, name, true, false);
    }

    public Dataset getMandatoryUnsafe(String projectKey, String name) throws IOException {
        return get(projectKey, name, true, true);
    }

    /**
     * The ref is resolved against contextProjectKey by AnyLoc.resolveSmart, and the lookup uses
     * the resolved project key, which may differ from the context project.
     */
    public Dataset getMandatoryFromRef(String contextProjectKey, String ref) throws IOException {
        AnyLoc loc = AnyLoc.resolveSmart(contextProjectKey, ref);
        return get(loc.getProjectKey(), loc.getId(), true, false);
    }

    public Dataset getMandatoryUnsafeFromRef(String contextProjectKey, String ref) throws IOException {
        AnyLoc loc = AnyLoc.resolveSmart(contextProjectKey, ref);
        return get(loc.getProjectKey(), loc.getId(), true, true);
    }

    /**
     * Example: mandatory=true, unsafe=false calls datasetsDAO.getMandatory and then
     * Dataset.fromSerialized. The single unsafe flag picks both the DAO call and the conversion,
     * so they always match, and the null check lets the getOrNull variants return null instead of
     * converting.
     */
    private Dataset get(String projectKey, String name, boolean mandatory, boolean unsafe) throws IOException {
        SerializedDataset sds;
        if (mandatory) {
            if (unsafe) {
                sds = datasetsDAO.getMandatoryUnsafe(projectKey, name);
            } else {
                sds = datasetsDAO.getMandatory(projectKey, name);
            }
        } else {
            if (unsafe) {
                sds = datasetsDAO.getOrNullUnsafe(projectKey, name);
            } else {
                sds = datasetsDAO.getOrNull(projectKey, name);
            }
        }
        if (sds == null) {
            return null;
        }
        if (unsafe) {
            return Dataset.fromSerializedUnsafe(sds);
        } else {
            return Dataset.fromSerialized(sds);
        }
    }

    /**
     * The AnyLoc overloads only split the location into project key and id and delegate to the
     * string-based methods.
     */
    public Dataset getOrNull(AnyLoc loc) throws IOException {
        return getOrNull(loc.getProjectKey(), loc.getId());
    }

    public Dataset getOrNullUnsafe(AnyLoc loc) throws IOException {
        return getOrNullUnsafe(loc.getProjectKey(), loc.getId());
    }

    public Dataset getMandatory(AnyLoc loc) throws IOException {
        return getMandatory(loc.getProjectKey(), loc.getId());
    }

    public Dataset getMandatoryUnsafe(AnyLoc loc) throws IOException {
        return getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
    }

    private static DKULogger logger = DKULogger.getLogger("dku.datasets");
}

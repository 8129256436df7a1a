/*
 * Spring service that lists the ML training backends for a dataset and task type, in this order:
 * in-memory Python, Keras, MLLib, then DeepHub. Python, Keras and DeepHub are always marked
 * available. MLLib's availability depends on the license, the project's Spark settings, the Spark
 * version and the defined execution configs.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MLBackendsService {

    @Autowired
    private LicenseEnforcementService enforcementService;
    @Autowired
    private DatasetAccessService datasetAccessService;


    /**
     * The fields are package-private. available starts false, and only the MLLib entry ever fills
     * instances.
     */
    public static class MLBackendDesc {
        MLTask.BackendType type;
        String displayName;
        String description;
        List<String> instances;
        boolean available;
        String statusMessage;

        public MLBackendDesc(MLTask.BackendType type, String displayName) {
            super();
            this.type = type;
            this.displayName = displayName;
        }
    }

    /**
     * taskType must be non-null. An exact "prediction" gets the description that mentions XGBoost,
     * any other value such as "clustering" gets the scikit-learn-only text, and null throws a
     * NullPointerException from equals.
     */
    public List<MLBackendDesc> listMLBackends(AuthCtx authCtx, String projectKey, String datasetSmartName, String taskType) throws Exception {
        Dataset dataset = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(projectKey, datasetSmartName));

        String connectionType = null;
        if (DatasetInspector.isSQLOrHive(dataset)) {
            String connectionName = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).connection;
            AbstractSQLConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, connectionName, AbstractSQLConnection.class);
            connectionType = connection.type;
        }

        // getSparkSettings may return null, and the MLLib branch below treats that the same as
        // Spark being disabled.
        SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();

        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licensedFeatures = enforcementService.getFeaturesStatus();
        List<MLBackendDesc> backends = new ArrayList<>(3);

        MLBackendDesc python = new MLBackendDesc(MLTask.BackendType.PY_MEMORY, "In-memory");
        if (taskType.equals("prediction")) {
            python.description = "In-memory training using Python libraries (scikit-learn and XGBoost)";
        } else {
            python.description = "In-memory training using Python libraries (scikit-learn)";
        }
        python.available = true;
        backends.add(python);

        MLBackendDesc keras = new MLBackendDesc(MLTask.BackendType.KERAS, "Keras / TensorFlow");
        keras.description = "Deep learning with Keras and TensorFlow";
        keras.available = true;
        backends.add(keras);

        MLBackendDesc mllib = new MLBackendDesc(MLTask.BackendType.MLLIB, "MLLib");
        mllib.description = "Distributed ML using Spark MLLib";
        // The first condition that fails sets the message, checked in this order: license, Spark
        // enabled, Spark 4 or later, configs present. For example, licensed, enabled, Spark 3 and
        // two execution configs gives an available MLLib with two instance names.
        if (!licensedFeatures.sparkMLLibAllowed) {
            mllib.statusMessage = "Not enabled with your license.";
        } else if (sparkSettings == null || !sparkSettings.sparkEnabled) {
            mllib.statusMessage = "Spark is not enabled";
        } else if (SparkJobHelper.isSparkAtLeast(4, 0)) {
            mllib.statusMessage = "MLLib is not available when using Spark 4";
        } else if (sparkSettings.executionConfigs.size() > 0){
            mllib.available = true;
            // The instances list holds the execution config names in the order they appear in the
            // Spark settings.
            mllib.instances = new ArrayList<>(sparkSettings.executionConfigs.size());
            for (SparkExecRuntimeConfig config: sparkSettings.executionConfigs) {
                mllib.instances.add(config.name);
            }
        } else {
            mllib.statusMessage = "No spark conf is defined.";
        }
        backends.add(mllib);


        MLBackendDesc deepHub = new MLBackendDesc(MLTask.BackendType.DEEP_HUB, "DeepHub");
        deepHub.description = "Computer vision backend";
        deepHub.available = true;
        backends.add(deepHub);

        return backends;
    }
}

/*
 * Computes metrics for a dataset or a managed folder by running a probe's Python code in a
 * separate kernel process and turning the kernel's answer into metric values. compute starts a
 * kernel over a link that gets a freshly generated secret, sends one request built from the first
 * computation's probe, code and resolved plugin settings, then converts the returned result and
 * type maps through makeMetricsValuesFromObjectMap. The kernel is killed and the link closed in a
 * finally block whenever they were created, and failures are rethrown with the kernel's log tail
 * when a kernel exists. Runs of this engine never merge with other runs.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.metrics.PythonMetricKernel;
import com.daltetra.dip.metrics.probes.MetricBuilder;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.metrics.probes.ProbeType;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PythonProbeEngine implements MetricsEngine {

    /**
     * Run descriptor tagged with the Python engine; subset passes the current pass number on, so a
     * split run stays in the same pass.
     */
    public static class PythonProbeEngineRun extends MetricsEngineRun {
        public PythonProbeEngineRun() {
            super(MetricsEngineDesc.PythonEngine);
        }

        public PythonProbeEngineRun(double cost, List<MetricComputation> computations, int pass) {
            super(MetricsEngineDesc.PythonEngine, cost, computations, pass);
        }

        @Override
        protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
            return new PythonProbeEngineRun(cost, computations, pass);
        }

        /**
         * compute reads only the first computation's probe, so refusing every merge keeps other
         * runs' computations from being joined to it.
         */
        @Override
        public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
            // All different
            return false;
        }
    }

    public static class PythonMetricsEngineConfig {
    }

    /**
     * Only one target pair is set: the dataset constructor leaves folder and folderHandler null,
     * the folder constructor leaves dataset and datasetHandler null, and compute branches on
     * dataset != null.
     */
    private final Dataset dataset;
    private final Partition partition;
    private final DatasetHandler datasetHandler;
    private final APITicketService.Ticket ticket;
    private final ManagedFolder folder;
    private final ManagedFolderHandler folderHandler;
    /**
     * Taken from the target once at construction; compute uses it to pick the Python environment
     * and to start the kernel.
     */
    private final String projectKey;


    public PythonProbeEngine(Dataset dataset, DatasetHandler datasetHandler, Partition partition, PythonMetricsEngineConfig config, APITicketService.Ticket ticket) {
        this.dataset = dataset;
        this.datasetHandler = datasetHandler;
        this.folder = null;
        this.folderHandler = null;
        this.partition = partition;
        this.ticket = ticket;
        this.projectKey = dataset.getProjectKey();
    }

    /**
     * Folder target; the project key is read from the folder's public field rather than a getter.
     */
    public PythonProbeEngine(ManagedFolder folder, ManagedFolderHandler folderHandler, Partition partition, PythonMetricsEngineConfig config, APITicketService.Ticket ticket) {
        this.folder = folder;
        this.folderHandler = folderHandler;
        this.dataset = null;
        this.datasetHandler = null;
        this.partition = partition;
        this.ticket = ticket;
        this.projectKey = folder.projectKey;
    }


    public Dataset getDataset() {
        return dataset;
    }

    public Partition getPartition() {
        return partition;
    }

    public DatasetHandler getDatasetHandler() {
        return datasetHandler;
    }

    public ManagedFolder getManagedFolder() {
        return folder;
    }

    public ManagedFolderHandler getManagedFolderHandler() {
        return folderHandler;
    }

    @Override
    public Map<Metric, String> compute(List<MetricComputation> computations, MetricsComputationService.MetricsEngineRunReport report, FutureService futureService, AuthCtx authCtx, Map<String,String> alreadyComputed) throws Exception {
        // Declared outside the try so the catch and finally blocks can reach them; they stay null
        // when a failure happens before they are created, which the finally block checks.
        PythonMetricKernel kernel = null;
        SingleCommandKernelLink link = null;
        // Runs before the try, so an empty list throws IndexOutOfBoundsException directly, without
        // any kernel being started or any wrapping.
        MetricComputation primerComputation = computations.get(0);
        Probe pythonProbe = primerComputation.probe;
        // The cast also happens before the try: a computer of another class throws
        // ClassCastException before any process is created.
        MetricComputer.PythonEngineComputer computer = (MetricComputer.PythonEngineComputer)primerComputation.computer;
        Map<Metric, String> metricsValues = Maps.newHashMap();
        try {
            // The temporary folder is closed when this inner block ends, which happens before the
            // outer catch and finally blocks run, so it goes away before the kernel is killed.
            try (AutoDelete tmpDir = FlowJobUtils.getTmpFolder("python-probe", "run")) {
                // A new secret is generated for each run and handed to the link together with the
                // configured port range.
                String secret = SecretKeyGenerator.generate(16);
                PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
                link = new SingleCommandKernelLink(secret, dssPortRange);
                String envName = computer.getEnvName(primerComputation.probe, projectKey);
                kernel = new PythonMetricKernel(link, ticket, computer.getResourceFolder(), computer.getLibFolder(), tmpDir, projectKey, authCtx, envName);
                // The kernel must be started before link.execute is called, since the request is
                // sent over the link the kernel was given.
                kernel.start();

                // An unpartitioned target has a null partition and is sent with the fixed id "NP".
                String partitionId = partition != null ? partition.id() : "NP";
                PythonMetricKernel.ComputeMetricRequest req;
                PythonMetricKernel.ComputeMetricResponse resp;

                if (dataset != null) {
                    String fullName = dataset.getFullName();
                    PluginSettingsResolver.ResolvedSettings resolvedSettings = computer.getPluginConfig(pythonProbe, authCtx, dataset.getProjectKey());
                    req = new PythonMetricKernel.ComputeMetricRequest(computer.getCode(pythonProbe), resolvedSettings.config, resolvedSettings.pluginConfig, MetricTargetType.DATASET, fullName, partitionId);

                    // Sends the request, waits for the answer and reads it into a
                    // ComputeMetricResponse; the message is used if the call fails.
                    resp = link.execute(req, PythonMetricKernel.ComputeMetricResponse.class, "Failed to compute metric");
                } else {
                    // Folders have no full-name getter here, so the name is built by hand: project
                    // "P" and folder id "abc" give "P.abc".
                    String fullName = folder.projectKey + "." + folder.id;
                    PluginSettingsResolver.ResolvedSettings resolvedSettings = computer.getPluginConfig(pythonProbe, authCtx, folder.getProjectKey());
                    req = new PythonMetricKernel.ComputeMetricRequest(computer.getCode(pythonProbe), resolvedSettings.config, resolvedSettings.pluginConfig, MetricTargetType.MANAGED_FOLDER, fullName, partitionId);
                    resp = link.execute(req, PythonMetricKernel.ComputeMetricResponse.class, "Failed to compute metric");
                }

                // result maps each metric name to its value, and types maps the same names to
                // optional type names.
                Map<String, Object> results = resp.result;
                Map<String, String> types = resp.types;
                logger.info("Kernel answered results " + JSON.pretty(results));
                logger.info("Kernel answered types " + JSON.pretty(types));

                metricsValues = makeMetricsValuesFromObjectMap(dataset, MetricTargetType.DATASET, pythonProbe, results, types);
            }
        } catch (SocketBlockLinkException e) {
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        } catch (SocketBlockLink.SecretKernelTimeoutException e) {
            logger.error("Failure during kernel startup", e);
            throw new CustomPythonKernelException("Failure during kernel startup", e, kernel.getLogTail());
        } catch (Exception e) {
            logger.error("Generic failure during metric computation", e);
            throw new CustomPythonKernelException("Failure during metric computation", e, kernel != null ? kernel.getLogTail() : null);
        } finally {
            if (kernel != null) {
                try {
                    kernel.killWithoutMercy();
                } catch (Throwable e) {
                    logger.error("Failed to kill kernel", e);
                }
            }
            if (link != null) {
                try {
                    link.close();
                } catch (Throwable e) {
                    logger.error("Failed to close link", e);
                }
            }
        }
        return metricsValues;
    }

    /**
     * Each entry of results becomes one metric named by its key. If types holds a valid type name
     * for that key, the value is converted to that type; otherwise the type is inferred from the
     * value's Java class. The probe's type must exist and be a MetricBuilder, otherwise
     * IllegalArgumentException is thrown before any entry is read.
     */
    public static Map<Metric,String> makeMetricsValuesFromObjectMap(Object object, MetricTargetType objectType, Probe probe, Map<String, Object> results, Map<String, String> types) {
        // This parser reads ISO date-time strings and is only used for the DATE case.
        DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTimeParser();
        Map<Metric,String> metricsValues;

        ProbeType probeType = ProbeType.getProbeType(probe.getType());
        if (probeType == null) {
            throw new IllegalArgumentException("Probe of unknown type " + probe.getType());
        }
        if (!(probeType instanceof MetricBuilder)) {
            throw new IllegalArgumentException("Probe of type " + probe.getType() + " cannot build metrics.");
        } else {
            MetricBuilder metricBuilder = (MetricBuilder)probeType;

            metricsValues = Maps.newHashMap();

            for (Map.Entry<String, Object> keyValue : results.entrySet()) {

                String valueStr;

                Object value = keyValue.getValue();

                // A missing or blank type name, or one that Type.valueOf rejects, leaves udfType
                // null and falls back to inference. The enum lookup is case sensitive, so "BIGINT"
                // is accepted and "bigint" only logs a warning.
                String udfTypeStr = types.get(keyValue.getKey());
                Type udfType = null;
                if (StringUtils.isNotBlank(udfTypeStr)) {
                    try {
                        udfType = Type.valueOf(udfTypeStr);
                    } catch (Exception e) {
                        logger.warn("Type specified by user is not valid : " + udfTypeStr);
                    }
                }
                Type valueType;
                // Inference example: Integer 3 gives BIGINT "3", Float 1.5f gives DOUBLE "1.5",
                // and null gives STRING with a null value. Other classes, such as a Map or a
                // Short, become OBJECT with their JSON form.
                if (udfType == null) {
                    // Infer type
                    if (value == null) {
                        valueType = Type.STRING;
                        valueStr = null;
                    } else if (value instanceof String) {
                        valueType = Type.STRING;
                        valueStr = (String)value;
                    } else if (value instanceof Double || value instanceof Float) {
                        valueType = Type.DOUBLE;
                        valueStr = java.lang.Double.toString(((Number)value).doubleValue());
                    } else if (value instanceof Long || value instanceof Integer) {
                        valueType = Type.BIGINT;
                        valueStr = Long.toString(((Number)value).longValue());
                    } else if (value instanceof Boolean) {
                        valueType = Type.BOOLEAN;
                        valueStr = Boolean.toString((Boolean)value);
                    } else if (value instanceof List) {
                        valueType = Type.ARRAY;
                        valueStr = JSON.json(value);
                    } else {
                        valueType = Type.OBJECT;
                        valueStr = JSON.json(value);
                    }
                } else {
                    // valueStr starts null, so a failed conversion or an unhandled type still
                    // records the metric with the user's type but a null value.
                    valueType = udfType;
                    valueStr = null;
                    try {
                        if (value != null) {
                            switch (udfType) {
                            // Numbers are truncated by longValue, so 3.9 gives "3". Other values
                            // are parsed as text, so "12" gives "12" and "1.5" throws, which
                            // leaves null.
                            case BIGINT:
                            case INT:
                            case SMALLINT:
                            case TINYINT:
                                if (value instanceof Number) {
                                    valueStr = Long.toString(((Number)value).longValue());
                                } else {
                                    // Might throw, in which case we will have valueStr = null and log the exception
                                    valueStr = Long.toString(Long.parseLong(value.toString()));
                                }
                                break;
                            // parseBoolean is true only for "true" in any case, so a string such
                            // as "yes" is stored as "false".
                            case BOOLEAN:
                                if (value instanceof Boolean) {
                                    valueStr = Boolean.toString((Boolean)value);
                                } else {
                                    valueStr = Boolean.toString(Boolean.parseBoolean(value.toString()));
                                }
                                break;
                            case DATE:
                                // The text is parsed as an ISO date-time into milliseconds and
                                // formatted again; text that does not parse throws and leaves
                                // null.
                                valueStr = DKUtils.isoFormatReadableByDateFormat(isoFormatter.parseMillis(value.toString()));
                                break;
                            case STRING:
                                valueStr = value.toString();
                                break;
                            // Whole numbers gain a decimal part, so Integer 2 gives "2.0";
                            // non-numeric text makes parseDouble throw.
                            case DOUBLE:
                            case FLOAT:
                                if (value instanceof Number) {
                                    valueStr = java.lang.Double.toString(((Number)value).doubleValue());
                                } else {
                                    valueStr = java.lang.Double.toString(java.lang.Double.parseDouble(value.toString()));
                                }
                                break;
                            // A List is serialized directly. Other values are parsed as a JSON
                            // list and serialized again, so text that is not a JSON array throws
                            // and leaves null.
                            case ARRAY:
                                if (value instanceof List) {
                                    valueStr = JSON.json((List)value);
                                } else {
                                    valueStr = JSON.json(JSON.parse(value.toString(), List.class));
                                }
                                break;
                            // Any type not listed above, OBJECT included, keeps valueStr null.
                            default:
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        logger.warn("Failed to read the value with the user-specified type " + udfType);
                    }
                }

                // The metric is built from the result key, the chosen type and the probe, and
                // stored with its string value, which may be null.
                Metric metric = metricBuilder.build(keyValue.getKey(), valueType, probe);
                metricsValues.put(metric, valueStr);
            }
        }
        return metricsValues;
    }

    private static Logger logger = Logger.getLogger("dku.datasets.metrics.python");

}

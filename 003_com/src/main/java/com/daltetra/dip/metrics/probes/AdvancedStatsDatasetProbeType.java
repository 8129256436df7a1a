/*
 * Defines the "most frequent values" probe, which computes the mode, the top values, or the top
 * values with counts for each configured dataset column. Metrics are listed, built from the probe
 * configuration, and turned to and from string ids here, and getComputers offers five ways to
 * compute them. The SQL, Impala, Hive and Spark computers hand query building and row handling to
 * a JDBC sub-computer that selects a value and a count per row and keeps reading rows until it has
 * enough. The in-process computer groups rows itself, keeps the 100 largest counts in a heap, and
 * passes them in ascending count order to the enum's computeAggregate, while the JDBC path renders
 * its stored rows through getAggregate.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.grouping.Grouper2;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.input.formats.csv.CSVDeserializer;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.engines.ColumnMetricsQueryBuilder;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine;
import com.daltetra.dip.metrics.engines.HiveColumnMetricsEngine;
import com.daltetra.dip.metrics.engines.ImpalaColumnMetricsEngine;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.engines.SQLColumnMetricsEngine;
import com.daltetra.dip.metrics.engines.SparkColumnMetricsEngine;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.log4j.Logger;

public class AdvancedStatsDatasetProbeType extends ProbeType {

	private static final Logger logger = Logger.getLogger("dku.datasets.metrics.advancedstats");
	/**
	 * Probe type id; it is also the first part of every metric id and the probe type reported by
	 * every computer in this class.
	 */
	public static final String TYPE = "adv_col_stats";
	/**
	 * NB_TOP_VALUES_DEFAULT seeds the configuration and NB_TOP_VALUES_MAX caps the in-process
	 * heap, so that path never returns more than 100 values however large numberTopValues is.
	 */
	public static final int NB_TOP_VALUES_MAX = 100;
	public static final int NB_TOP_VALUES_MIN = 10;
	public static final int NB_TOP_VALUES_DEFAULT = 10;


	/**
	 * One configured aggregate: a column name plus the enum metric to compute on it;
	 * getMetricsToCompute turns each entry into one metric.
	 */
	@SuppressWarnings("unused")
	public static class AdvancedStatsDatasetProbeColumnConfiguration {
		public String column;
		public AdvancedStatsDatasetMetrics aggregated;
	}

	@SuppressWarnings("unused")
	public static class AdvancedStatsDatasetProbeConfiguration implements ProbeConfiguration {
		/**
		 * Several entries may name the same column with different metrics; listSelectableMetrics
		 * marks each metric found here for a column as active.
		 */
		public List<AdvancedStatsDatasetProbeColumnConfiguration> aggregates = Lists.newArrayList();
        /**
         * Shared by all aggregates of the probe: the JDBC path uses it as its row limit, the list
         * metrics use it as their length, and getMetricsToCompute copies it into each metric it
         * builds.
         */
        public Integer numberTopValues = NB_TOP_VALUES_DEFAULT;
	}

	/**
	 * UI hint for one metric on one column, built by listSelectableMetrics with active set when
	 * the probe already configures that metric on the column; disabled is always passed false
	 * there.
	 */
	public static class AdvancedStatsDatasetProbeMetricHint {
		public String name;
		public AdvancedStatsDatasetMetrics aggregated;
		public boolean active;
		public boolean disabled;

		AdvancedStatsDatasetProbeMetricHint(String name, AdvancedStatsDatasetMetrics aggregated, boolean active, boolean disabled) {
			this.name = name;
			this.aggregated = aggregated;
			this.active = active;
			this.disabled = disabled;
		}
	}

	/**
	 * Groups the metric hints of one schema column, in enum declaration order.
	 */
	public static class AdvancedStatsDatasetProbeColumnHint {

		public String column;
		public List<AdvancedStatsDatasetProbeMetricHint> metrics = Lists.newArrayList();

		AdvancedStatsDatasetProbeColumnHint(String column) {
			this.column = column;
		}
	}

	/**
	 * Hint returned for dataset targets, with one entry per schema column in schema order.
	 */
	public static class AdvancedStatsDatasetProbeHint {
		public List<AdvancedStatsDatasetProbeColumnHint> columns = Lists.newArrayList();
	}

	/**
	 * All computers report probe type TYPE; each engine computer gets its own JDBC sub-computer,
	 * which holds no fields, since all per-run data lives in the computation session.
	 */
	@Override
	public List<MetricComputer> getComputers(IBasicMeaningsService basicMeaningsService) {
		List<MetricComputer> computers = Lists.newArrayList();
		computers.add(new AdvancedStatsDSSGrouperComputer());
		computers.add(new AdvancedStatsSQLMetricsEngineComputer(new AdvancedStatsJdbcMetricsEngineComputer()));
		computers.add(new AdvancedStatsImpalaMetricsEngineComputer(new AdvancedStatsJdbcMetricsEngineComputer()));
		computers.add(new AdvancedStatsHiveMetricsEngineComputer(new AdvancedStatsJdbcMetricsEngineComputer()));
		computers.add(new AdvancedStatsSparkMetricsEngineComputer(new AdvancedStatsJdbcMetricsEngineComputer()));
		return computers;
	}

	/**
	 * Each constant renders its result two ways: computeAggregate receives the in-process heap
	 * output ordered from least to most frequent, so it reads from the end, while getAggregate
	 * reads the JDBC session lists in the order the query returned its rows.
	 */
	public enum AdvancedStatsDatasetMetrics {

		MODE {
			private transient final MetricMetadata metadata = new MetricMetadata().withName("Mode").withFormat("longReadableNumber");

			@Override
			public String computeAggregate(MetricComputation computation, List<AdvancedStatsDSSGrouperComputer.ValueAndCount> valueAndCounts) {
				// The list is never empty here because getAggregates stores null instead of
				// calling this on an empty list; the last element has the highest count.
				return valueAndCounts.get(valueAndCounts.size()-1).value;
			}

			@Override
			public Type getDataTypeFromMetricType(Type columnType) {
				return columnType;
			}

			@Override
			public MetricMetadata getMetadata() {
				return metadata;
			}

            @Override
            public String getAggregate(MetricComputation computation) {
                AdvancedStatsJdbcMetricsEngineComputer.AdvancedStatsJdbcComputerSession session = (AdvancedStatsJdbcMetricsEngineComputer.AdvancedStatsJdbcComputerSession)computation.session;
                // Only the first stored row is taken, since handleResult stops after one row for
                // MODE; an empty result gives null.
                return !session.results.isEmpty() ? session.results.get(0) : null;

            }

            @Override
            public boolean isSelectable() {
                return true;
            }
		},
		TOP10 {
			private transient final MetricMetadata metadata = new MetricMetadata().withName("Top 10 values");

			@Override
			public String computeAggregate(MetricComputation computation, List<AdvancedStatsDSSGrouperComputer.ValueAndCount> valueAndCounts) {
                // The length comes from the probe's numberTopValues, not from the constant's name.
                int numberTopValues = computation.probe.getConfigurationAs(AdvancedStatsDatasetProbeConfiguration.class).numberTopValues;
				List<String> values = Lists.newArrayList();
				// Walks backwards from the most frequent value: with 5 entries and numberTopValues
				// 3, i runs 4, 3, 2, giving the three highest counts in descending order; Math.max
				// keeps i at zero or above when fewer entries exist than requested.
				for(int i=valueAndCounts.size() - 1; i>=Math.max(0, valueAndCounts.size()-numberTopValues); i--) {
					values.add(valueAndCounts.get(i).value);
				}
				return JSON.json(values);
			}

			@Override
			public Type getDataTypeFromMetricType(Type columnType) {
				return Type.ARRAY;
			}

			@Override
			public MetricMetadata getMetadata() {
				return metadata;
			}

            @Override
            public String getAggregate(MetricComputation computation) {
                AdvancedStatsJdbcMetricsEngineComputer.AdvancedStatsJdbcComputerSession session = (AdvancedStatsJdbcMetricsEngineComputer.AdvancedStatsJdbcComputerSession)computation.session;
                // Serializes every collected value; handleResult has already stopped reading after
                // numberTopValues rows.
                return JSON.json(session.results);
            }

            @Override
            public boolean isSelectable() {
                return true;
            }
		},
        /**
         * Renders like TOP10, but its metric id carries the count (see the serializer), so TOPN
         * metrics with different counts on one column get distinct ids.
         */
        TOPN {
            private transient final MetricMetadata metadata = new MetricMetadata().withName("Top N values");

            @Override
            public String computeAggregate(MetricComputation computation, List<AdvancedStatsDSSGrouperComputer.ValueAndCount> valueAndCounts) {
                int numberTopValues = computation.probe.getConfigurationAs(AdvancedStatsDatasetProbeConfiguration.class).numberTopValues;
                List<String> values = Lists.newArrayList();
                for(int i=valueAndCounts.size() - 1; i>=Math.max(0, valueAndCounts.size()-numberTopValues); i--) {
                    values.add(valueAndCounts.get(i).value);
                }
                return JSON.json(values);
            }

            @Override
            public Type getDataTypeFromMetricType(Type columnType) {
                return Type.ARRAY;
            }

            @Override
            public MetricMetadata getMetadata() {
                return metadata;
            }

            @Override
            public String getAggregate(MetricComputation computation) {
                AdvancedStatsJdbcMetricsEngineComputer.AdvancedStatsJdbcComputerSession session = (AdvancedStatsJdbcMetricsEngineComputer.AdvancedStatsJdbcComputerSession)computation.session;
                return JSON.json(session.results);
            }

            @Override
            public boolean isSelectable() {
                // Not offered in selection hints, and skipped by listBuildableMetrics and
                // buildFullConfiguration; it arises only from configured aggregates or
                // deserialized ids.
                return false;
            }
        },
		TOP10_WITH_COUNTS {
			private transient final MetricMetadata metadata = new MetricMetadata().withName("Top 10 values (with counts)");

			@Override
			public String computeAggregate(MetricComputation computation, List<AdvancedStatsDSSGrouperComputer.ValueAndCount> valueAndCounts) {
                int numberTopValues = computation.probe.getConfigurationAs(AdvancedStatsDatasetProbeConfiguration.class).numberTopValues;
				List<Map<String, Long>> values = Lists.newArrayList();
                for(int i=valueAndCounts.size() - 1; i>=Math.max(0, valueAndCounts.size()-numberTopValues); i--) {
                    Map<String, Long> pair = Maps.newHashMap();
                    String value = valueAndCounts.get(i).value;
                    // Each entry is a single-key map from value to count, so a null value is
                    // replaced by the empty string to serve as the key; a real empty value and a
                    // null then render the same.
                    if (value == null) {
                        value = "";
                    }
                    pair.put(value, valueAndCounts.get(i).count);
                    values.add(pair);
				}
				return JSON.json(values);
			}

			@Override
			public Type getDataTypeFromMetricType(Type columnType) {
				return Type.ARRAY;
			}

			@Override
			public MetricMetadata getMetadata() {
				return metadata;
			}

            @Override
            public String getAggregate(MetricComputation computation) {
                AdvancedStatsJdbcMetricsEngineComputer.AdvancedStatsJdbcComputerSession session = (AdvancedStatsJdbcMetricsEngineComputer.AdvancedStatsJdbcComputerSession)computation.session;

                List<Map<String, Long>> values = Lists.newArrayList();
                int numberTopValues = computation.probe.getConfigurationAs(AdvancedStatsDatasetProbeConfiguration.class).numberTopValues;
                // Caps at both numberTopValues and the rows actually collected; handleResult
                // appends to results and counts together, so index i matches in both lists.
                for(int i=0; i< Math.min(numberTopValues, session.results.size()); i++) {
                    Map<String, Long> pair = Maps.newHashMap();
                    String value = session.results.get(i);
                    if (value == null) {
                        value = "";
                    }
                    pair.put(value, session.counts.get(i));
                    values.add(pair);
                }
                return JSON.json(values);
            }

            @Override
            public boolean isSelectable() {
                return true;
            }
		};

		/**
		 * Called only by the in-process computer, with values ordered by ascending count.
		 */
		public abstract String computeAggregate(MetricComputation computation, List<AdvancedStatsDSSGrouperComputer.ValueAndCount> valueAndCounts);

		/**
		 * Result type of the metric given the column's type: MODE keeps the column type, the list
		 * metrics report ARRAY.
		 */
		public abstract Type getDataTypeFromMetricType( Type columnType);

		public abstract MetricMetadata getMetadata();

        /**
         * Called through the JDBC sub-computer once its session holds the rows read from the
         * query.
         */
        public abstract String getAggregate(MetricComputation computation);
        /**
         * Decides whether listSelectableMetrics offers the metric in its hints.
         */
        public abstract boolean isSelectable();
	}

	/**
	 * One concrete metric: an enum metric on a named column, with numberTopValues affecting only
	 * the id and title of TOPN.
	 */
	public static class AdvancedStatsDatasetMetric extends Metric {
		public AdvancedStatsDatasetMetrics metricType;
		public String column;
        /**
         * -1 means no explicit count; getMatchingProbe then leaves the configuration default in
         * place.
         */
        public int numberTopValues = -1;

        public AdvancedStatsDatasetMetric(AdvancedStatsDatasetMetrics metricType, String column, Type columnType, int numberTopValues) {
            super(TYPE, metricType.getDataTypeFromMetricType(columnType));
            this.metricType = metricType;
            this.column = column;
            this.numberTopValues = numberTopValues;
            // The id is computed last because serialization reads metricType, column and
            // numberTopValues, which must already be set.
            this.id = Metric.serializeMetric(this);
        }

        public AdvancedStatsDatasetMetric(AdvancedStatsDatasetMetrics metricType, String column, Type columnType) {
            this(metricType, column, columnType, -1);
        }

		public AdvancedStatsDatasetMetrics getMetricType() {
			return metricType;
		}

		@Override
		public String getColumn() {
			return column;
		}

		/**
		 * Builds a new MetricMetadata from the enum's metadata and gives it a per-column full
		 * name, such as "Top 20 of price" for TOPN or "Mode of price" for the others.
		 */
		@Override
		public MetricMetadata getMeta() {
            MetricMetadata meta = new MetricMetadata(metricType.getMetadata());
            if (metricType.equals(AdvancedStatsDatasetMetrics.TOPN)) {
                meta.withFullName("Top " + numberTopValues + " of " + column);
            } else {
                meta.withFullName(meta.getName() + " of " + column);
            }
			return meta;
		}

		@Override
		public String getColumnInvariantId(String placeholder) {
			// Builds a twin metric on the placeholder column and returns its id, so the id differs
			// only by column; the three-argument constructor leaves numberTopValues at -1.
			return new AdvancedStatsDatasetMetric(metricType, placeholder, dataType).getId();
		}

		/**
		 * Returns a new probe configured with just this one aggregate; the probes argument is not
		 * consulted.
		 */
		@Override
		public Probe getMatchingProbe(List<Probe> probes) {
            // Build config
			AdvancedStatsDatasetProbeConfiguration conf = new AdvancedStatsDatasetProbeConfiguration();
			AdvancedStatsDatasetProbeColumnConfiguration col = new AdvancedStatsDatasetProbeColumnConfiguration();
			col.column = getColumn();
			col.aggregated = metricType;
			conf.aggregates.add(col);
            // Only an explicit count overrides the configuration default of 10.
            if (numberTopValues != -1) {
                conf.numberTopValues = numberTopValues;
            }
            // Build probe
			return new Probe(this.getType()).withConfiguration(conf).withMeta(ProbeType.getProbeType(TYPE).getMeta());
		}
	}

	public AdvancedStatsDatasetProbeType() {
		type = TYPE;
	}

	/**
	 * Offers MODE, TOP10 and TOP10_WITH_COUNTS for every schema column; TOPN is not listed, and
	 * other target types get an empty list.
	 */
	@Override
	public List<Metric> listBuildableMetrics(Object object, MetricTargetType objectType) {
		List<Metric> metrics = Lists.newArrayList();
		if (objectType == MetricTargetType.DATASET) {
			Dataset dataset = (Dataset)object;
			for (SchemaColumn column : dataset.getSchema().getColumns()) {
				metrics.add(new AdvancedStatsDatasetMetric(AdvancedStatsDatasetMetrics.MODE, column.getName(), column.getType()));
				metrics.add(new AdvancedStatsDatasetMetric(AdvancedStatsDatasetMetrics.TOP10, column.getName(), column.getType()));
                metrics.add(new AdvancedStatsDatasetMetric(AdvancedStatsDatasetMetrics.TOP10_WITH_COUNTS, column.getName(), column.getType()));
			}
		}
		return metrics;
	}

	/**
	 * For each schema column, lists every selectable metric and marks as active those the probe
	 * configures on that column; non-dataset targets get null.
	 */
	@Override
	public Object listSelectableMetrics(Probe probe, Object object, MetricTargetType objectType) {
		if (objectType == MetricTargetType.DATASET) {
			Dataset dataset = (Dataset)object;
            AdvancedStatsDatasetProbeHint probeHint = new AdvancedStatsDatasetProbeHint();

            for (SchemaColumn column: dataset.getSchema().getColumns()) {
                AdvancedStatsDatasetProbeColumnHint columnHint = new AdvancedStatsDatasetProbeColumnHint(column.getName());

                Set<AdvancedStatsDatasetMetrics> activeMetrics = Sets.newHashSet();
                // Matching is by exact column name, so aggregates on columns no longer in the
                // schema are never matched.
                for (AdvancedStatsDatasetProbeColumnConfiguration aggregate : ((AdvancedStatsDatasetProbeConfiguration)probe.configuration).aggregates) {
                    if (aggregate.column.equals(column.getName())) {
                        activeMetrics.add(aggregate.aggregated);
                    }
                }

                for (AdvancedStatsDatasetMetrics aggregated : AdvancedStatsDatasetMetrics.values()) {
                    if (aggregated.isSelectable()) {
                        columnHint.metrics.add(new AdvancedStatsDatasetProbeMetricHint(aggregated.getMetadata().name, aggregated, activeMetrics.contains(aggregated), false));
                    }
                }
                probeHint.columns.add(columnHint);
            }
			return probeHint;
		} else
			return null;
	}

	/**
	 * Builds one metric per configured aggregate, in configuration order, each carrying the
	 * probe-wide numberTopValues.
	 */
	@Override
	public List<Metric> getMetricsToCompute(Probe probe, Object object, MetricTargetType objectType, boolean forDisplay) {
		List<Metric> metrics = Lists.newArrayList();
		if (objectType == MetricTargetType.DATASET) {
			Dataset dataset = (Dataset)object;
			AdvancedStatsDatasetProbeConfiguration configuration = (AdvancedStatsDatasetProbeConfiguration)probe.getConfiguration();
			for (final AdvancedStatsDatasetProbeColumnConfiguration configured : configuration.aggregates) {
				SchemaColumn column = dataset.getSchema().getColumn(configured.column);
				// A column renamed or removed since configuration is logged and skipped rather
				// than failing the whole probe.
				if (column != null) {
					AdvancedStatsDatasetMetric metric = new AdvancedStatsDatasetMetric(configured.aggregated, column.getName(), column.getType(), configuration.numberTopValues);
					metrics.add(metric);
				} else {
					logger.warn("Configured a metric on '" + configured.column + "' which has disappeared since. Skipping.");
				}
			}
		}
		return metrics;
	}

	/**
	 * Configures every metric except TOPN on every given column, so each column gets three
	 * aggregates; the probe argument is ignored and numberTopValues keeps its default of 10.
	 */
	@Override
	public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> columns, Probe probe) {
		AdvancedStatsDatasetProbeConfiguration configuration = new AdvancedStatsDatasetProbeConfiguration();
		for (SchemaColumn column : columns) {
			for (AdvancedStatsDatasetMetrics aggregated : AdvancedStatsDatasetMetrics.values()) {
                if (aggregated != AdvancedStatsDatasetMetrics.TOPN) {
                    AdvancedStatsDatasetProbeColumnConfiguration columnConfiguration = new AdvancedStatsDatasetProbeColumnConfiguration();
                    columnConfiguration.aggregated = aggregated;
                    columnConfiguration.column = column.getName();
                    configuration.aggregates.add(columnConfiguration);
                }
			}
		}
		return configuration;
	}

	/**
	 * Returns a fresh instance, so nothing beyond the type set in the constructor is kept.
	 */
	@Override
	public ProbeType trimForSave() {
		return new AdvancedStatsDatasetProbeType();
	}

	@Override
	public Class<? extends ProbeConfiguration> getParamsClazz() {
		return AdvancedStatsDatasetProbeConfiguration.class;
	}

	@Override
	public ProbeMetadata getMeta() {
		return new ProbeMetadata().withLevel(3).withName("Most frequent values");
	}

	@Override
	public boolean isUserSelectedProbe() {
		return false;
	}

	/**
	 * Turns metrics into string ids and back; the parts are TYPE, metric name and column, plus the
	 * count as a fourth part for TOPN only.
	 */
	public static class AdvancedStatsDatasetMetricSerializer implements Metric.MetricIdSerializer {

		@Override
		public String serializeMetric(Metric metric) {
			if (!(metric instanceof AdvancedStatsDatasetMetric)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            }
            AdvancedStatsDatasetMetric me = (AdvancedStatsDatasetMetric) metric;
            // Two TOPN metrics on one column with counts 10 and 20 thus get different ids.
            if (me.getMetricType() == AdvancedStatsDatasetMetrics.TOPN) {
                return Metric.buildMetricIdFromParts(TYPE, me.getMetricType().name(), me.getColumn(), Integer.toString(me.numberTopValues));
            } else {
                return Metric.buildMetricIdFromParts(TYPE, me.getMetricType().name(), me.getColumn());
            }
		}

        @Override
        public Metric deserializeMetric(String metricId) {
            List<String> parts = Metric.buildPartsFromMetricId(metricId);
            // Rejects ids with too few parts or of another probe type before any part is
            // interpreted.
            if (parts.size() < 3 || !parts.get(0).equals(TYPE)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metricId);
            }

            // Enum.valueOf throws IllegalArgumentException for an unknown metric name.
            AdvancedStatsDatasetMetrics type = AdvancedStatsDatasetMetrics.valueOf(parts.get(1));
            if (parts.size() == 4 && type == AdvancedStatsDatasetMetrics.TOPN) {
                // The column type is not in the id, so STRING is assumed; for MODE this makes the
                // data type STRING, while list metrics are ARRAY anyway. Integer.parseInt throws
                // NumberFormatException on a non-numeric count.
                return new AdvancedStatsDatasetMetric(type, parts.get(2), Type.STRING, Integer.parseInt(parts.get(3)));
            } else if (parts.size() == 3 && type != AdvancedStatsDatasetMetrics.TOPN) {
                return new AdvancedStatsDatasetMetric(AdvancedStatsDatasetMetrics.valueOf(parts.get(1)), parts.get(2), Type.STRING);
            } else {
                // A TOPN id without a count, or a non-TOPN id with a fourth part, is rejected.
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metricId);
            }
        }
	}

	/**
	 * Plain SQL adapter: it decides whether it can run, and otherwise forwards query building, row
	 * handling and rendering to the JDBC sub-computer.
	 */
	public static class AdvancedStatsSQLMetricsEngineComputer extends MetricComputer.SQLColumnMetricsEngineComputer implements ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation {

		private final AdvancedStatsJdbcMetricsEngineComputer subComputer;

		public AdvancedStatsSQLMetricsEngineComputer(AdvancedStatsJdbcMetricsEngineComputer subComputer) {
			this.subComputer = subComputer;
		}

		@Override
		public String getProbeType() {
			return TYPE;
		}

		@Override
		public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
			AdvancedStatsDatasetMetric advancedStatsDatasetMetric = (AdvancedStatsDatasetMetric) metric;
			// Only datasets that DatasetInspector reports as SQL-able are accepted; returning null
			// declines the metric.
			if (objectType == MetricTargetType.DATASET && DatasetInspector.isSQLAble(authCtx, (Dataset) object)) {
				// The run is tied to the metric's column and carries one MetricComputation, whose
				// session the sub-computer creates in addAggregations.
				return new SQLColumnMetricsEngine.SQLColumnMetricsEngineRun(advancedStatsDatasetMetric.getColumn()).with(new MetricComputation(probe, this, metric, 1.0));
			} else {
				return null;
			}
		}

		@Override
		public void addAggregations(ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder) throws Exception {
			subComputer.addAggregations(engine.getDataset(), computation, dialect, queryBuilder);
		}

		@Override
		public boolean handleResult(List<QueryRunResult.ScriptRunResultColumn> columns, String[] row, MetricComputation computation) throws Exception {
			return subComputer.handleResult(columns, row, computation);
		}

		@Override
		public String getAggregate(MetricComputation computation) throws Exception {
			return subComputer.getAggregate(computation);
		}

		/**
		 * Reports the column this metric's engine run is built for.
		 */
		@Override
		public String getColumn(MetricComputation computation) {
			AdvancedStatsDatasetMetric advancedStatsDatasetMetric = (AdvancedStatsDatasetMetric) computation.metric;
			return advancedStatsDatasetMetric.getColumn();
		}
	}

	/**
	 * Impala variant of the same adapter, limited to HDFS or Hive table datasets.
	 */
	public static class AdvancedStatsImpalaMetricsEngineComputer extends MetricComputer.ImpalaColumnMetricsEngineComputer implements ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation {

		private final AdvancedStatsJdbcMetricsEngineComputer subComputer;

		public AdvancedStatsImpalaMetricsEngineComputer(AdvancedStatsJdbcMetricsEngineComputer subComputer) {
			this.subComputer = subComputer;
		}

		@Override
		public String getProbeType() {
			return TYPE;
		}

		@Override
		public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
			AdvancedStatsDatasetMetric advancedStatsDatasetMetric = (AdvancedStatsDatasetMetric) metric;
			if (objectType == MetricTargetType.DATASET && DatasetInspector.isHDFSDatasetOrHiveTableDataset((Dataset) object )) {
				SchemaColumn schemaColumn = ((Dataset)object).getSchema().getColumn(advancedStatsDatasetMetric.getColumn());
				// Columns of non-primitive type are declined; the Hive computer has no such check.
				if (!schemaColumn.getType().isPrimitive()) {
					return null;
				}
				return new ImpalaColumnMetricsEngine.ImpalaColumnMetricsEngineRun(advancedStatsDatasetMetric.getColumn()).with(new MetricComputation(probe, this, metric, 1.0));
			} else {
				return null;
			}
		}

		@Override
		public void addAggregations(ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder) throws Exception {
            subComputer.addAggregations(engine.getDataset(), computation, dialect, queryBuilder);
		}

		@Override
		public boolean handleResult(List<QueryRunResult.ScriptRunResultColumn> columns, String[] row, MetricComputation computation) throws Exception {
            return subComputer.handleResult(columns, row, computation);
		}

		@Override
		public String getAggregate(MetricComputation computation) throws Exception {
			return subComputer.getAggregate(computation);
		}

		@Override
		public String getColumn(MetricComputation computation) {
			AdvancedStatsDatasetMetric advancedStatsDatasetMetric = (AdvancedStatsDatasetMetric) computation.metric;
			return advancedStatsDatasetMetric.getColumn();
		}

	}

	/**
	 * Spark variant; it accepts any dataset target but, like Impala, declines non-primitive
	 * columns.
	 */
	public static class AdvancedStatsSparkMetricsEngineComputer extends MetricComputer.SparkColumnMetricsEngineComputer implements ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation {

		private final AdvancedStatsJdbcMetricsEngineComputer subComputer;

		public AdvancedStatsSparkMetricsEngineComputer(AdvancedStatsJdbcMetricsEngineComputer subComputer) {
			this.subComputer = subComputer;
		}

		@Override
		public String getProbeType() {
			return TYPE;
		}

		@Override
		public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
			AdvancedStatsDatasetMetric advancedStatsDatasetMetric = (AdvancedStatsDatasetMetric) metric;
			if (objectType == MetricTargetType.DATASET) {
				SchemaColumn schemaColumn = ((Dataset)object).getSchema().getColumn(advancedStatsDatasetMetric.getColumn());
				if (!schemaColumn.getType().isPrimitive()) {
					return null;
				}
				return new SparkColumnMetricsEngine.SparkColumnMetricsEngineRun(advancedStatsDatasetMetric.getColumn()).with(new MetricComputation(probe, this, metric, 3.0));
			} else {
				return null;
			}
		}

		@Override
		public void addAggregations(ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder) throws Exception {
            subComputer.addAggregations(engine.getDataset(), computation, dialect, queryBuilder);
		}

		@Override
		public boolean handleResult(List<QueryRunResult.ScriptRunResultColumn> columns, String[] row, MetricComputation computation) throws Exception {
            return subComputer.handleResult(columns, row, computation);
		}

		@Override
		public String getAggregate(MetricComputation computation) throws Exception {
			return subComputer.getAggregate(computation);
		}

		@Override
		public String getColumn(MetricComputation computation) {
			AdvancedStatsDatasetMetric advancedStatsDatasetMetric = (AdvancedStatsDatasetMetric) computation.metric;
			return advancedStatsDatasetMetric.getColumn();
		}

	}

	/**
	 * Hive variant, limited to HDFS or Hive table datasets, with no column type check.
	 */
	public static class AdvancedStatsHiveMetricsEngineComputer extends MetricComputer.HiveColumnMetricsEngineComputer implements ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation {

		private AdvancedStatsJdbcMetricsEngineComputer subComputer;

		public AdvancedStatsHiveMetricsEngineComputer(AdvancedStatsJdbcMetricsEngineComputer subComputer) {
			this.subComputer = subComputer;
		}

		@Override
		public String getProbeType() {
			return TYPE;
		}

		@Override
		public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
			AdvancedStatsDatasetMetric advancedStatsDatasetMetric = (AdvancedStatsDatasetMetric) metric;
			if (objectType == MetricTargetType.DATASET && DatasetInspector.isHDFSDatasetOrHiveTableDataset((Dataset) object )) {
				return new HiveColumnMetricsEngine.HiveColumnMetricsEngineRun(advancedStatsDatasetMetric.getColumn()).with(new MetricComputation(probe, this, metric, 2.0));
			} else {
				return null;
			}
		}

		@Override
		public void addAggregations(ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder) throws Exception {
            subComputer.addAggregations(engine.getDataset(), computation, dialect, queryBuilder);
		}

		@Override
		public boolean handleResult(List<QueryRunResult.ScriptRunResultColumn> columns, String[] row, MetricComputation computation) throws Exception {
            return subComputer.handleResult(columns, row, computation);
		}

		@Override
		public String getAggregate(MetricComputation computation) throws Exception {
			return subComputer.getAggregate(computation);
		}

		@Override
		public String getColumn(MetricComputation computation) {
			AdvancedStatsDatasetMetric advancedStatsDatasetMetric = (AdvancedStatsDatasetMetric) computation.metric;
			return advancedStatsDatasetMetric.getColumn();
		}

	}

	/**
	 * Query logic shared by the four engine adapters: addAggregations adds two select items and
	 * creates the session, handleResult is called per returned row and says whether to keep
	 * reading, and getAggregate renders the session through the enum.
	 */
	public static class AdvancedStatsJdbcMetricsEngineComputer {

		/**
		 * Per-computation state: metric kind, column type and dialect from addAggregations, the
		 * select indexes of value and count, and the rows read so far, with results and counts
		 * kept in step.
		 */
		public static class AdvancedStatsJdbcComputerSession {
            public AdvancedStatsDatasetMetrics aggregated;
            public Type type;
            public SQLDialect dialect;
			/**
			 * Index 0 holds the value column and index 1 the count column, in the order
			 * addAggregations adds them.
			 */
			public List<Integer> offsets = Lists.newArrayList();
			public List<String> results = Lists.newArrayList();
            public List<Long> counts = Lists.newArrayList();
		}

		public void addAggregations(Dataset dataset, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder) {
			AdvancedStatsJdbcComputerSession session = new AdvancedStatsJdbcComputerSession();
			// The session is attached to the computation first so handleResult and getAggregate
			// can find it later; each call replaces any earlier session.
			computation.session = session;
            session.dialect = dialect;
			AdvancedStatsDatasetMetric metric = (AdvancedStatsDatasetMetric) computation.metric;
            session.aggregated = metric.getMetricType();

            String columnName = metric.getColumn();
            SchemaColumn column = dataset.getSchema().getColumn(columnName);
            session.type = column.getType();

            ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
            ExpressionBuilder col = ef.col(column.getName());
            col = ExpressionUtils.getAdjustedColumn(col, column, dataset.getParams(), dataset.isManaged(), dialect);
            // Aliases take the form MODE_price and MODE_price_count, so different metrics on one
            // column get distinct aliases.
            SelectQueryBuilder.SelectRefBuilder ref = queryBuilder.select(col, metric.getMetricType().name() + "_" + column.getName());
            session.offsets.add(ref.getIndex());

            // count(*) is cast to BIGINT; handleResult parses it with Long.parseLong, which
            // accepts only integer text.
            SelectQueryBuilder.SelectRefBuilder refCount = queryBuilder.select(ef.count("*").castToBigint(), metric.getMetricType().name() + "_" + column.getName() + "_count");
            session.offsets.add(refCount.getIndex());
		}

		public boolean handleResult(List<QueryRunResult.ScriptRunResultColumn> columns, String[] row, MetricComputation computation) throws Exception {
			AdvancedStatsJdbcComputerSession session = (AdvancedStatsJdbcComputerSession)computation.session;
			int offset = session.offsets.get(0);
            int countOffset = session.offsets.get(1);
			// Offsets are 1-based select indexes, hence the minus one into the 0-based row array;
			// a null count cell makes Long.parseLong throw.
			String value = row[offset - 1];
            long count = Long.parseLong(row[countOffset - 1]);
            try {
                // DATE values are parsed with the Hive date parser and rewritten in ISO form; if
                // that fails, the error is logged and the raw text is stored unchanged.
                if (session.type == Type.DATE) {
                    value =  DKUtils.isoFormatReadableByDateFormat(CSVDeserializer.hiveDateParser.parseDateTime(value).getMillis());
                }
            } catch (Exception e) {
                logger.error("Failure while trying to harmonize hive date to ISO format");
            }
			session.results.add(value);
            session.counts.add(count);
			// Returns whether more rows are wanted: MODE stops after one row, the others after
			// numberTopValues rows; with 10, the tenth row brings the size to 10, which is not
			// below 10, so it returns false.
			int limit = session.aggregated == AdvancedStatsDatasetMetrics.MODE ? 1 : computation.probe.getConfigurationAs(AdvancedStatsDatasetProbeConfiguration.class).numberTopValues;
			return session.results.size() < limit;
		}

		/**
		 * Delegates to the enum constant recorded in the session, which casts computation.session
		 * back to this session type.
		 */
		public String getAggregate(MetricComputation computation) {
			return ((AdvancedStatsJdbcComputerSession)computation.session).aggregated.getAggregate(computation);
		}
	}

	/**
	 * In-process computer: groups every row by the metric's column with Grouper2, counts rows per
	 * distinct value, and derives all metrics on that column from one pass.
	 */
	public static class AdvancedStatsDSSGrouperComputer extends DSSMetricsEngine.DSSMetricsEngineComputer {

		/**
		 * Shared by all computations of a run; tempDirectory is handed to the grouper along with
		 * merge sort parameters and is nulled once closed.
		 */
		public static class AdvancedStatsDSSGrouperComputerSession implements DSSMetricsEngine.DSSMetricsEngineComputer.DSSComputerSession {
			public List<MetricComputation> computations;
			private AutoDelete tempDirectory;
			private Grouper2 grouper;
			private Schema inputSchema;
		}

		@Override
		public String getProbeType() {
			return TYPE;
		}

		@Override
		public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object object, MetricTargetType objectType, Partition partition) {
            // Accepts any metric and target without checks.
            return new DSSMetricsEngine.DSSMetricsEngineRun().with(new MetricComputation(probe, this, metric, 10.0));
		}

		@Override
        public DSSMetricsEngine.DSSMetricsEngineComputer.DSSComputerSession start(DSSMetricsEngine.DSSMetricsEngineCallbacks engine, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception {
			// Only the first computation's column becomes the grouping key; canComputeWith keeps
			// the others on that same column.
			AdvancedStatsDatasetMetric metric = (AdvancedStatsDatasetMetric)computations.get(0).metric;
			AdvancedStatsDSSGrouperComputerSession session = new AdvancedStatsDSSGrouperComputerSession();

            session.tempDirectory = DSSTempUtils.getTempFolder("dss-engine-metrics", "adv-stats-", true);
            session.inputSchema = engine.getDataset().getSchema();

			GroupingRecipePayloadParams.GroupingKey key = new GroupingRecipePayloadParams.GroupingKey();
			key.column = metric.getColumn();
			// The key type comes from the engine's column map, so the metric's column must be
			// present there or getType is called on null.
			key.type = engine.getColumnByName().get(metric.getColumn()).getType();
			// Groups on that one key with no extra aggregations, writing each group's row count
			// into a column named dku_group_count, which getAggregates reads back.
			session.grouper = new Grouper2(Lists.newArrayList(key), new ArrayList<>(), "dku_group_count", session.tempDirectory, new Sorter.MergeSortParams(), null);
			// startAccumulating must come before any accumulate call; getAggregates later calls
			// finishAccumulating.
			session.grouper.startAccumulating(engine.getColumnFactory(), session.inputSchema);
			session.computations = computations;
			// Every computation points at the same session, so one grouping pass serves all of
			// them.
			computations.forEach(computation -> computation.session = session);
			return session;
		}

		/**
		 * Closes the grouper if present, and the temp directory only if getAggregates has not
		 * already closed and nulled it.
		 */
		@Override
		public void cleanup(DSSMetricsEngine.DSSMetricsEngineComputer.DSSComputerSession dssComputerSession) throws Exception {
			AdvancedStatsDSSGrouperComputerSession session = (AdvancedStatsDSSGrouperComputerSession)dssComputerSession;
			if(session.grouper != null) {
				session.grouper.close();
			}
			if (session.tempDirectory != null) {
				session.tempDirectory.close();
				session.tempDirectory = null;
			}
		}

		/**
		 * Feeds each input row to the grouper and always returns true.
		 */
		@Override
		public boolean accumulate(Row row, DSSMetricsEngine.DSSMetricsEngineComputer.DSSComputerSession session) throws Exception {
			((AdvancedStatsDSSGrouperComputerSession)session).grouper.accumulate(row);
			return true;
		}

		/**
		 * Allows sharing a run only when every other computation uses this computer class on the
		 * same column as the first handled one, which is what lets start build a single grouping
		 * key.
		 */
		@Override
		public boolean canComputeWith(List<MetricComputation> handledComputations, List<MetricComputation> otherComputations) {
			String column = handledComputations.get(0).metric.getColumn();
			return otherComputations.stream().allMatch(computation -> (computation.computer instanceof AdvancedStatsDSSGrouperComputer) && computation.metric.getColumn().equals(column));
		}


        /**
         * One distinct value with its row count, as read from a grouper output row.
         */
        private static class ValueAndCount {
            final String value;
            final long count;

            public ValueAndCount(String value, long count) {
                this.value = value;
                this.count = count;
            }
        }


        /**
         * Finishes grouping, streams one output row per distinct value into a bounded heap, then
         * renders every computation from the surviving values.
         */
        @Override
        public Map<Metric, String> getAggregates(DSSMetricsEngine.DSSMetricsEngineComputer.DSSComputerSession dssComputerSession) throws Exception {
			AdvancedStatsDSSGrouperComputerSession session = (AdvancedStatsDSSGrouperComputerSession)dssComputerSession;
			session.grouper.finishAccumulating();

            ColumnFactory outputCf = new StreamColumnFactory();
            RowFactory outputRf = new StreamRowFactory();

            // Min-heap on count, keeping only the most frequent values
            PriorityQueue<ValueAndCount> heap = new PriorityQueue<>(NB_TOP_VALUES_MAX,  Comparator.comparingLong(p -> p.count));
            // All computations share one column, so the first one's name selects the output cell.
            String column = session.computations.get(0).metric.getColumn();

			ProcessorOutput out = new SinkProcessorOutput() {
                @Override
                public void emitRow(Row row) throws Exception {
                    // Both cells come back as strings; the count is parsed with Long.parseLong.
                    String value = row.get(outputCf.column(column));
                    String globalCount = row.get(outputCf.column("dku_group_count"));
                    heap.add(new ValueAndCount(value, Long.parseLong(globalCount)));
                    // Evicts the smallest count whenever the heap holds more than 100 entries;
                    // with 150 distinct values only the 100 most frequent remain, and since the
                    // comparator looks only at counts, which of several equal counts survives is
                    // not fixed.
                    while (heap.size() > NB_TOP_VALUES_MAX) {
                        heap.remove();
                    }
				}
			};

			// Aggregation must follow finishAccumulating; the grouper is closed right after,
			// before the heap is drained.
			session.grouper.startAggregating(outputCf, session.inputSchema);
			session.grouper.aggregate(out, outputCf, outputRf);
			session.grouper.finishAggregating();
			session.grouper.close();

            List<ValueAndCount> valueAndCounts = Lists.newArrayList();
            // Draining a min-heap yields ascending counts, so the most frequent value ends up
            // last, which is the order computeAggregate relies on.
            while (!heap.isEmpty()) {
                valueAndCounts.add(heap.remove());
            }

			// Nulling the field stops cleanup from closing the directory a second time.
			session.tempDirectory.close();
			session.tempDirectory = null;

			Map<Metric, String> aggregates = new HashMap<Metric, String>();
			session.computations.forEach(computation -> {
				// With no input rows the list is empty and every metric gets null instead of a
				// computeAggregate call.
				if (!valueAndCounts.isEmpty()) {
					AdvancedStatsDatasetMetrics aggregated = ((AdvancedStatsDatasetMetric)computation.metric).getMetricType();
					aggregates.put(computation.metric, aggregated.computeAggregate(computation, valueAndCounts));
				} else {
					aggregates.put(computation.metric, null);
				}
			});
			return aggregates;
		}

		/**
		 * The computer has no settings of its own, so it writes an empty object and reads nothing
		 * back.
		 */
		@Override
        public JsonObject writeJson(JsonSerializationContext ctx) {
			return new JsonObject();
		}

		@Override
        public void readJson(JsonObject jsonObj, JsonDeserializationContext ctx) {}
	}

}

package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricTargetType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Subclasses are registered by type string in a static map, which Probe JSON reading uses to pick
 * the configuration class.
 */
public abstract class ProbeType {

	public String type;

	public String getType() {
		return type;
	}


	/** @return the class used to contain the parameters for this probe */
	public abstract Class<? extends ProbeConfiguration> getParamsClazz();

	/** @return the default metadata (name & level) for probes of this kind */
	public abstract ProbeMetadata getMeta();
	
	/** @return extra metrics that can be added by the user (define them, not just select them) to this probe type */
	public List<Metric> listBuildableMetrics(Object object, MetricTargetType objectType) {
		// A new list is returned on each call, so callers may add to it.
		return Lists.newArrayList();
	}
	
	/** @return the names of the standard metrics that can be selected to compute by this probe */
	public Object listSelectableMetrics(Probe probe, Object object, MetricTargetType objectType) {
		return null;
	}

	/** @return true if the probe is to be exposed to the user for recomputations and selection on filters */
	public abstract boolean isUserSelectedProbe();

	/**
	 * Gather metrics that must be computed together - includes in the array the metrics to compute, and maybe additional ones required by the engine
	 */
	public abstract List<Metric> getMetricsToCompute(Probe probe, Object object, MetricTargetType objectType, boolean forDisplay);
	public abstract List<MetricComputer> getComputers(IBasicMeaningsService meaningsService);

	/** @return the object to be saved in the dataset, i.e., the probe's type object instance but without a heavy run-dependent parts (e.g. samples) */
	public abstract ProbeType trimForSave();

	/** @return the probe configuration as it actually was used, volumetry, etc for the last compute **/
	public abstract ProbeConfiguration buildFullConfiguration(List<SchemaColumn> column, Probe probe);


	/**
	 * Equality and hash use only the type string plus the runtime class. type must be set, or both
	 * throw NullPointerException.
	 */
	@Override
	public int hashCode() {
		return type.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProbeType other = (ProbeType) obj;
		if (!type.equals(other.type))
			return false;
		return true;
	}
	
	/**
	 * Plain HashMap, so do all registration before lookups from other threads.
	 */
	private static Map<String, ProbeType> types = Maps.newHashMap();
	
	public static void register(ProbeType probeType) {
		types.put(probeType.getType(), probeType);
	}
	
	public static ProbeType getProbeType(String type) {
		return types.get(type);
	}

	public static Class<? extends ProbeConfiguration> getProbeParamsClazz(String type) {
		ProbeType probeType = types.get(type);
		if (probeType != null) {
			return probeType.getParamsClazz();
		} else if (type.startsWith("py_plugin")) {
			return CustomPythonProbeType.CustomPythonProbeConfiguration.class;
		} else {
			return null;
		}
	}
	
	public static Map<String, ProbeType> list() {
		// Returns a copy, so changing the result leaves the registry untouched.
		return Maps.newHashMap(types);
	}

}

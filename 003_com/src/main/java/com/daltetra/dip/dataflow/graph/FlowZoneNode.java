/*
 * Graph node for a flow zone that copies the zone's id and name at construction and has no graph
 * id.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.coremodel.Zone;

public class FlowZoneNode extends GraphNode {
	String id;
	String name;

	public FlowZoneNode(Zone zone) {
		this.id = zone.getId();
		this.name = zone.getName();
	}

	@Override
	public String getFullId() {
		return id;
	}

	@Override
	public String getGraphId() {
		return null;
	}

	public String getName() {
		return name;
	}
}

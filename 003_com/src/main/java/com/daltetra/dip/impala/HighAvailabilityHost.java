package com.daltetra.dip.impala;

import org.apache.commons.lang.StringUtils;

public class HighAvailabilityHost {
	public String fqn = "127.0.0.1";
	public int port = 0;
	
	/**
	 * The port keeps its default of 0.
	 */
	public HighAvailabilityHost(String fqn) {
		this.fqn = fqn;
	}
	public HighAvailabilityHost(String fqn, int port) {
		this.fqn = fqn;
		this.port = port;
		
	}
	
	public HighAvailabilityHost(HighAvailabilityHost other) {
		this.fqn = other.fqn;
		this.port = other.port;
	}

	public HighAvailabilityHost deepCopy() {
		return new HighAvailabilityHost(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fqn == null) ? 0 : fqn.hashCode());
		result = prime * result + port;
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (o == this) return true;
		
		if (!(o instanceof HighAvailabilityHost)) return false;
		
		// StringUtils.equals treats two null names as equal, matching hashCode's use of 0 for a
		// null name.
		return port == ((HighAvailabilityHost) o).port && StringUtils.equals(fqn, ((HighAvailabilityHost) o).fqn);
	}

}

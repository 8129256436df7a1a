package com.daltetra.dss_gh.api.models.identifiers;

import java.util.ArrayList;
import java.util.List;

/**
 * The DSS items whose governance status is asked from Govern, in the order the answers come back.
 */
public class DSSItemIdentifierList {
	public List<DSSItemIdentifier> dssItemItentifiers = new ArrayList<>();
}

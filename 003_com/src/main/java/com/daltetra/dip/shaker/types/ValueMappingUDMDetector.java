/*
 * Detects a user-defined meaning defined by value mappings, scoring values that are mapping
 * sources higher than values that are mapping targets.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;

import java.util.HashSet;
import java.util.Set;

public class ValueMappingUDMDetector extends AbstractUDMDetector {

    private Set<String> normalizedFrom; // map from
    private Set<String> normalizedTo;   // map to
    
    /**
     * Both sides of every mapping are normalized with the meaning's mode, the same mode applied to
     * tested values.
     */
    public ValueMappingUDMDetector(UserDefinedMeaning udm) {
        super(udm);
        normalizedFrom = new HashSet<>(udm.mappings.size());
        normalizedTo = new HashSet<>(udm.mappings.size());
        for (UserDefinedMeaning.Mapping mapping : udm.mappings) {
        	normalizedFrom.add(udm.normalizationMode.apply(mapping.from));
        	normalizedTo.add(udm.normalizationMode.apply(mapping.to.value));
        }
    }

    @Override
    public UserDefinedMeaning getUdm() {
        return udm;
    }

    @Override
    public double detects(String val) {
    	if (val != null) {
    		String normalizedVal = udm.normalizationMode.apply(val);
    		// Sources are checked first, so a value that is both source and target scores 0.7;
    		// with LOWERCASE mode and a mapping from "NYC" to "New York", "nyc" scores 0.7 and
    		// "NEW YORK" scores 0.3.
    		if (normalizedFrom.contains(normalizedVal)) {
    			return 0.7f;
    		} else if (normalizedTo.contains(normalizedVal)) {
    			return 0.3f;
    		}
        }
        return 0.0;
    }

	@Override
	public boolean isLong() {
		return false;
	}

	@Override
	public boolean isDouble() {
		return false;
	}

	@Override
	public boolean isTemporal() {
		return false;
	}

	@Override
	public String getMeaningId() {
		return udm.id;
	}

	public long longValue(String val) {
		return 0;
	}

	@Override
	public double doubleValue(String val) {
		return 0;
	}

	@Override
	public boolean validates(String val) {
		return detects(val) > 0.0;
	}

}

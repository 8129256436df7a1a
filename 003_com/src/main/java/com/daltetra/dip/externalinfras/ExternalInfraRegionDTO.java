package com.daltetra.dip.externalinfras;

/**
 * A region of an external infrastructure provider, as listed to the user: its code (such as
 * "us-east-1"), its readable label, and whether it is the region configured by default on this
 * machine.
 */
public class ExternalInfraRegionDTO {
    public String name;
    public String label;
    public boolean isDefault;

    public ExternalInfraRegionDTO(String name, String label, boolean isDefault) {
        this.name = name;
        this.label = label;
        this.isDefault = isDefault;
    }
}

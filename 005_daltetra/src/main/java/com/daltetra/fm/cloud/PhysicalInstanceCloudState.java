package com.daltetra.fm.cloud;

import com.daltetra.fm.model.db.PhysicalInstance;

/**
 * Result container for a physical instance: contains the presence/absence
 * information {@link #cloudMachineExists} and the activity existence
 * {@link #cloudMachineIsUp}
 *
 */
public class PhysicalInstanceCloudState {
    public PhysicalInstance physicalInstance;
    /**
     * Both flags start as false and are only set by whoever fills this state.
     */
    public boolean cloudMachineExists;
    /**
     * Keep this separate from cloudMachineExists: a machine can exist without being up.
     */
    public boolean cloudMachineIsUp;

    /**
     * Constructor wrapping the persistent entity stored in the FM database.
     */
    public PhysicalInstanceCloudState(PhysicalInstance physicalInstance) {
        this.physicalInstance = physicalInstance;
    }
}

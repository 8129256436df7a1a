/*
 * Holds a stage identifier with its description, both given to the constructor.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

public class InfraStage {
    public String id;
    public String desc;

    public InfraStage(String id, String desc) {
        this.id = id;
        this.desc = desc;
    }

}

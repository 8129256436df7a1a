/*
 * Pairs an infrastructure stage id with its description in mutable public fields.
 */
package com.daltetra.dip.apideployer.datamodel.config;

public class InfraStage {
    public String id;
    public String desc;

    public InfraStage(String id, String desc) {
        this.id = id;
        this.desc = desc;
    }
}

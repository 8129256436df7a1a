/*
 * Infra base type adding a connection name, exposed as a UI model.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public abstract class MiraInfraWithConnection extends AbstractMiraInfra {
    public String connectionName;
}

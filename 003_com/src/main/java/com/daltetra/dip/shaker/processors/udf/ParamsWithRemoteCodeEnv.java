/*
 * Lets processor params read and set the name of their code environment.
 */
package com.daltetra.dip.shaker.processors.udf;

import java.io.IOException;

public interface ParamsWithRemoteCodeEnv {

	public String getCodeEnvName(MetaWithRemoteCodeEnv meta, String projectKey) throws IOException;
	public void setCodeEnvName(String envName);
}

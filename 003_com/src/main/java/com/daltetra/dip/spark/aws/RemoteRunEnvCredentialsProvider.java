/*
 * Builds AWS SDK credentials from the credential in the remote-run environment definition's job
 * execution environment, looking it up again on each request.
 */
package com.daltetra.dip.spark.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunEnvHelper;

public class RemoteRunEnvCredentialsProvider  implements AWSCredentialsProvider {

	@Override
	public AWSCredentials getCredentials() {
		RemoteRunEnvDef envDef = RemoteRunEnvHelper.getEnvDef();
		EC2Connection.SerializableAWSCredential dssCred = envDef.jobExecEnv.awsCredential;
		// A session token means temporary credentials, so it must travel with the key pair;
		// otherwise a plain access key and secret key suffice.
		if (dssCred.sessionToken != null) {
			return new BasicSessionCredentials(dssCred.accessKey, dssCred.secretKey, dssCred.sessionToken);
		} else {
			return new BasicAWSCredentials(dssCred.accessKey, dssCred.secretKey);
		}
	}

	/**
	 * Nothing is cached here, so refresh has nothing to reset.
	 */
	@Override
	public void refresh() {
		
	}

}

/*
 * Declares package generation for a lambda service into a given directory, either blocking until
 * it is done or started as a background job whose future response carries the generation info
 * messages.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.io.File;

public interface IPackagesMgmtService {
	
	/**
	 * @param destdir
	 *            an existing sub-dir of the microservice packages folder
	 */
	void generatePackage(File destdir, String projectKey, LambdaService srcConfig, AuthCtx liu) throws Exception;
	
	FutureResponse<InfoMessage.InfoMessages> startGeneratingPackage(File destdir, String projectKey, LambdaService srcConfig, AuthCtx liu, boolean forDev) throws Exception;
	
}

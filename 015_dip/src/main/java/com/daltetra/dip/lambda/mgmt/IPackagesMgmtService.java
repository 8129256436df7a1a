package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.io.File;

/**
 * Provides capabilities to manage lambda packages for the local node
 */
public interface IPackagesMgmtService {
	/**
	 * Generates a package zip file
	 *
	 * @param packDest where to write the file
	 * @param packageName the name of the final package
	 * @param model the model to package
	 * @param overwriteZip if a file already exists at the given path, if true it will be overwritten, otherwise it will fail the returned future
	 * @return progress messages
	 */
	FutureResponse<InfoMessage.InfoMessages> startGeneratingPackage(File packDest, String packageName,
			LambdaService model, AuthCtx ctx, boolean overwriteZip) throws Exception;
}

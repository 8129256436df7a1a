/*
 * Static entry points that push outputs of a run back to the backend. Each reads the run
 * environment, and when it runs remotely, builds an intercom client and a
 * RemoteRunFileExchangeClient keyed by the job id, then uploads with file kind FILTERED_PATHS.
 * When running locally, the two store methods only log, while storeJsonOutput writes the JSON into
 * a local run file. The store methods log and rethrow failures; storeJsonOutput logs them and
 * returns normally.
 */
package com.daltetra.dip.remoterun;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class RemoteRunFileExchangeHelper {
	private static Logger logger = Logger.getLogger("dku.remoterun.fileexchange.helper");
	
	public static void storeZippedFolder2(String baseName, File folder, String targetPath) throws IOException{
		// Rejects a baseName that could escape its target area, before any network work.
		DKUFileUtils.checkNoPossibleEscape(baseName, "Spark write-out");
		
		RemoteRunEnvDef env = RemoteRunEnvHelper.getEnvDef();
		
		if (env.runsRemotely){		
			// The intercom client is closed when the block ends, including after a failed upload.
			try(TicketBasedIntercomAPIClient apiClient = IntercomClientBuilder.build()) {					
				RemoteRunFileExchangeClient rrfec = new RemoteRunFileExchangeClient(
						apiClient, IntercomClientBuilder.getIntercomAPIPath(), RemoteRunEnvHelper.getEnvDef().jobId);	
				rrfec.zipAndUpload(folder, baseName, RemoteRunFileExchangeService.FileKind.FILTERED_PATHS, targetPath);
			} catch (Throwable e) {
				logger.error("Failure to send folder " + folder.getName() + " as " + targetPath, e);
				throw e;
			}			
		} else {
			logger.info("Running locally, need to storeZippedFolder " + folder);
		}
	}

	public static void storeFile(File file, String targetPath) throws IOException{
		RemoteRunEnvDef env = RemoteRunEnvHelper.getEnvDef();

		if (env.runsRemotely){
			try(TicketBasedIntercomAPIClient apiClient = IntercomClientBuilder.build()) {
				RemoteRunFileExchangeClient rrfec = new RemoteRunFileExchangeClient(
					apiClient, IntercomClientBuilder.getIntercomAPIPath(), RemoteRunEnvHelper.getEnvDef().jobId);
				rrfec.uploadSingleFile(file, RemoteRunFileExchangeService.FileKind.FILTERED_PATHS, targetPath);
			} catch (Throwable e) {
				logger.error("Failure to send file " + file.getName() + " as " + targetPath, e);
				throw e;
			}
		} else {
			logger.info("Running locally, need to store " + file);
		}
	}
	
	public static void storeJsonOutput(String name, Object o){
		// Validates the output name before choosing the remote or local path, so both paths share
		// the check.
		DKUFileUtils.checkNoPossibleEscape(name, "Spark write-out");
		
		RemoteRunEnvDef env = RemoteRunEnvHelper.getEnvDef();
		
		if (env.runsRemotely){
			try(TicketBasedIntercomAPIClient apiClient = IntercomClientBuilder.build();
				AutoDelete tmpFile = DSSTempUtils.getTempFile("json-output", "file", "json") ){
				// The object is serialized to a temporary file, which is uploaded and then deleted
				// when the try block closes.
				JSON.prettyToFile(o, tmpFile);
				
				logger.info("Writing JSON output file " + name + " jobId= " + RemoteRunEnvHelper.getEnvDef().jobId);
				
				RemoteRunFileExchangeClient rrfec = new RemoteRunFileExchangeClient(
						apiClient, IntercomClientBuilder.getIntercomAPIPath(), RemoteRunEnvHelper.getEnvDef().jobId);
				rrfec.uploadSingleFile(tmpFile, RemoteRunFileExchangeService.FileKind.FILTERED_PATHS, name);
			} catch (Exception e) {
				logger.error("Failed to dump " + name, e);
			}
			
		} else {
			logger.info("Running locally, dump " + name + " into cwd");
			try {
				// The local run file named by name receives the same pretty-printed JSON.
				JSON.prettyToFile(o, RemoteRunLocalFilesHelper.getRunFile(name));
			} catch (IOException e) {
				logger.error("Failed to dump " + name, e);
			}
		}
	}
	
}

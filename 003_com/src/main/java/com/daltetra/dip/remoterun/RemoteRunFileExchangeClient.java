/*
 * Moves files for one execution through an intercom API client. Every request posts to a path
 * under apiPath/containers, with the execution id, a file kind and a target path as form fields.
 * Downloads stream the response into a local folder. Uploads send a file, a stream, or a folder
 * that has first been zipped into a temporary file.
 */
package com.daltetra.dip.remoterun;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RemoteRunFileExchangeClient {
	private final String executionId;
	private final TicketBasedIntercomAPIClient intercomClient;
	private final String apiPath;

	public RemoteRunFileExchangeClient(TicketBasedIntercomAPIClient intercomClient, String apiPath, String executionId) {
		this.intercomClient = intercomClient;
		this.apiPath = apiPath;
		this.executionId = executionId;
	}

	/**
	 * The local file is named after the last component of targetPath, so "a/b/out.csv" is written
	 * to targetFolder/out.csv and replaces any file of that name.
	 */
	public void downloadSingleFile(RemoteRunFileExchangeService.FileKind fileKind, String targetPath, File targetFolder) throws IOException {
		HttpEntity entity = intercomClient.postFormToStream(apiPath + "/containers/get-file",
				"executionId", executionId,
				"fileKind", fileKind.toString(),
				"path", targetPath);
		logger.info("Downloading file " + targetPath+ " To " + targetFolder);
		// The response stream and the output file are both closed when the copy ends, whether or
		// not it succeeds.
		try(InputStream is = entity.getContent();
			FileOutputStream os = new FileOutputStream(new File(targetFolder, new File(targetPath).getName()))) {
			IOUtils.copy(is, os);
		}
	}
	
	public void zipAndUpload(File folder, String targetFileName, RemoteRunFileExchangeService.FileKind fileKind, String targetPath) throws IOException{
		// The temporary zip is removed when the try block closes, after the upload returns or
		// throws; targetFileName is the name sent for it.
		try(AutoDelete tmpFile = DSSTempUtils.getTempFile("rrfe-zip", "file", "zip")){
			ZipUnzipDir.zipDirectory(folder, tmpFile);		
			intercomClient.postFormAndFileToJSON(apiPath + "/containers/put-file-multipart", JsonObject.class, 
					tmpFile, targetFileName,
					"executionId", executionId, 
					"fileKind", fileKind.toString(),
					"path", targetPath);
		}
	}
	
	public void uploadSingleFile(File file, RemoteRunFileExchangeService.FileKind fileKind, String targetPath) throws IOException{
		// The local file name is sent as the uploaded name, and targetPath says where it goes.
		intercomClient.postFormAndFileToJSON(apiPath + "/containers/put-file-multipart", JsonObject.class, 
				file, file.getName(),
				"executionId", executionId, 
				"fileKind", fileKind.toString(),
				"path", targetPath);
	}

	/**
	 * Stream variant with an explicit name; this method does not close inputStream itself.
	 */
	public void uploadSingleFile(InputStream inputStream, String fileName, RemoteRunFileExchangeService.FileKind fileKind, String targetPath) throws IOException{
		intercomClient.postFormAndFileToJSON(apiPath + "/containers/put-file-multipart", JsonObject.class,
				inputStream, fileName,
				"executionId", executionId,
				"fileKind", fileKind.toString(),
				"path", targetPath);
	}

	private static DKULogger logger = DKULogger.getLogger("dku.remoterun.fileexchange.client");
}

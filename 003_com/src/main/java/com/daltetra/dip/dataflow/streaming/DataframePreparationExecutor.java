/*
 * Runs a preparation script over CSV rows that arrive through a single-command kernel link, and
 * streams the prepared rows back over that link. initSession creates the link with a fresh secret
 * inside the configured port range, starts a background thread and returns at once with what the
 * caller needs to connect. The thread waits on the link, connects it to doPrepareData through two
 * pipe pairs, then sends a success or failure result over the link and closes it. doPrepareData
 * parses the incoming rows with the requested input schema, passes them through the shaker
 * processor output and writes CSV with the requested output schema.
 */
package com.daltetra.dip.dataflow.streaming;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.input.utils.ExternalInputStreamInput;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.StreamOutputWriter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DataframePreparationExecutor {

	@Autowired
	private ShakerStreamService shakerStreamService;
	
	/**
	 * Spring autowiring fills shakerStreamService even for instances made with new; doPrepareData
	 * relies on it.
	 */
	public DataframePreparationExecutor() {
		SpringUtils.getInstance().autowire(this);
	}
	
	/**
	 * Returned by initSession: the link's secret and port, plus certificate text from
	 * EncryptedRPC.
	 */
	public static class LinkInfo {
		final String secret;
		final int port;
		final String serverCert;
		LinkInfo(SingleCommandKernelLink link) {
			this.secret = link.getSecret();
			this.port = link.getPort();
			this.serverCert = EncryptedRPC.getPEMCertificateTextB64orNA();
		}
	}
	
	/**
	 * The thread is started before this returns, so the data exchange happens after the caller has
	 * the LinkInfo.
	 */
	public LinkInfo initSession(AuthCtx authCtx, DataframePreparationRequest streamingRequest) throws Exception {
		String secret = SecretKeyGenerator.generate(16);
		
		PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
		SingleCommandKernelLink link = new SingleCommandKernelLink(secret, dssPortRange, EncryptedRPC.getSSLContext());

		logger.info("Init write session");
		Thread preparationThread = new DataframePreparationThread(link, streamingRequest, authCtx);
		preparationThread.start();
		
		LinkInfo inf = new LinkInfo(link);
		return inf;
		
	}
	
	
	/**
	 * Sent over the link when the exchange ends; both fields null means success.
	 */
	static class MaybeFailRequest {
		final String error;
		final String stackTrace;
		MaybeFailRequest(String error, String stackTrace) {
			this.error = error;
			this.stackTrace = stackTrace;
		}
		static MaybeFailRequest failed(String error, String stackTrace) {
			return new MaybeFailRequest(error, stackTrace);
		}
		static MaybeFailRequest success() {
			return new MaybeFailRequest(null, null);
		}
	}
	
	class DataframePreparationThread extends Thread {
		private final SingleCommandKernelLink link;
		private final DataframePreparationRequest preparationRequest;
		private final AuthCtx authCtx;
		
		DataframePreparationThread(SingleCommandKernelLink link, DataframePreparationRequest preparationRequest, AuthCtx authCtx) {
			this.link = link;
			this.preparationRequest = preparationRequest;
			this.authCtx = authCtx;
			setName("df-preparation-thread-" + link.getPort()); 
		}
		
		public void run() {
			logger.info("Starting preparation thread");
			try {
				
				// Nothing is piped until the link's wait returns.
				link.waitForProcess();
				MaybeFailRequest result = MaybeFailRequest.success();
				
				// These outer pipe ends stay open until the asynchronous stream callable has been
				// called; the inner ones close first.
				try (
					PipedOutputStream posReceivedFromLink = new PipedOutputStream();
					PipedInputStream pisToSendToLink = new PipedInputStream();
				){
					SingleCommandKernelLink.IOCallable<Void> agentCallable = null;
					try {
						try (
							PipedInputStream pisReceivedFromLink = new PipedInputStream(posReceivedFromLink);
							PipedOutputStream posToSendToLink = new PipedOutputStream(pisToSendToLink)
						) {
							// The link reads what doPrepareData writes, buffered in 1<<20 =
							// 1,048,576 bytes, and writes what it receives into
							// posReceivedFromLink, which doPrepareData reads.
							agentCallable = link.executeStreamAsync(null,
								new BufferedInputStream(pisToSendToLink, 1<<20), posReceivedFromLink
							);
							
							doPrepareData(authCtx, preparationRequest, pisReceivedFromLink, posToSendToLink);
						}
					}catch(Exception e){
						logger.error("Failed to properly handle preparation of dataframe", e);
						result = MaybeFailRequest.failed(e.getMessage(), ExceptionUtils.getStackTrace(e));
					} finally {
						// Runs only after the inner pipes are closed, so the link sees end of
						// input; an exception here skips the catch above and reaches the outer
						// catch.
						if (agentCallable != null) {
							agentCallable.call();
						}
					}
				} finally {
					// Runs on failure too, so the other side always gets a result once the wait
					// has returned.
					link.executeAsync(result, null, String.class, "Failed to send result").call();
				}
			}catch(Exception e){
				logger.error("Failed to properly finish preparation of dataframe", e);
			}finally{
				try {
					// Closed whatever happened above.
					link.close();
				} catch (IOException e) {
					logger.warn("Failed to properly close preparation link", e);
				}
			}
			logger.info("Done preparation thread");
		}
	}
	
	
	public void doPrepareData(AuthCtx authCtx, DataframePreparationRequest preparationRequest, InputStream is, OutputStream os) throws Exception {
		StreamColumnFactory scf = new StreamColumnFactory();
		StreamRowFactory srf = new StreamRowFactory();
		StreamsInputSplit splitStream = new ExternalInputStreamInput(new BufferedInputStream(is)).getSingleSplit();
		
		StreamOutputWriter outputWriter = getCSVOutputWriter(preparationRequest.requestedOutputSchema, os);
		outputWriter.init(scf);
		
		// A blank contextProjectKey leaves the script's own key in place.
		if (StringUtils.isNotBlank(preparationRequest.contextProjectKey)) {
			preparationRequest.script.contextProjectKey = preparationRequest.contextProjectKey;
		}
		
		ProcessorOutputToSIP shakerOutput = shakerStreamService.getProcessorOutput(authCtx, preparationRequest.contextProjectKey, preparationRequest.script, outputWriter, scf, srf);

		// Input is read as comma-separated; the output writer keeps the tab format unchanged.
		CSVFormatConfig csvConfig = CSVFormatConfig.getStandardTabExcelFormat();
		csvConfig.setSeparatorStr(",");
		
		CSVFormatExtractor csvFormatExtractor = new CSVFormatExtractor(csvConfig);
		csvFormatExtractor.setSchema(preparationRequest.requestedInputSchema, false);
		
		// Each parsed row goes through shakerOutput into outputWriter; lastRowEmitted follows only
		// when the run returns normally.
		csvFormatExtractor.run(splitStream, shakerOutput, scf, srf);
		outputWriter.lastRowEmitted();
	}
	
	private StreamOutputWriter getCSVOutputWriter(Schema requestedOutputSchema, OutputStream os) {
		CSVFormatConfig oFP = CSVFormatConfig.getStandardTabExcelFormat();
		OutputFormatter of = new CSVOutputFormatter(oFP);
		of.setOutputSchema(requestedOutputSchema);
		return new StreamOutputWriter(os, of);
	}

	/**
	 * Shared by every instance and by the preparation threads.
	 */
	private final static DKULogger logger = DKULogger.getLogger("dku.data.prepare_dataframe");
}

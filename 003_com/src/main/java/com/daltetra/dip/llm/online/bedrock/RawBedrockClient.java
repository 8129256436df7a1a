/*
 * Sends AWS Signature Version 4 signed HTTPS requests to Bedrock through the legacy AWS SDK HTTP
 * client, with JSON request bodies built and responses parsed by marshall objects chosen from a
 * GenericLLMHandling. Each public operation builds a Request with buildRequest, signs it with
 * signRequest using the client's region and credentials, and runs it through executeRequest.
 * executeRequest turns error statuses into an AmazonServiceException carrying the raw body, and
 * turns success bodies into a JSON object plus first-value headers. Streaming calls go through
 * executeStream on a second HTTP client, decode the event stream message by message through a
 * StreamChunkParser, and report chunks and a final token and cost footer to a consumer. Inference
 * uses the "bedrock-runtime" host, while fine-tuning, model listing and provisioned throughput use
 * the "bedrock" host.
 */
package com.daltetra.dip.llm.online.bedrock;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.bedrock.converse.ConverseAPILLMMarshall;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericChatCompletionLLMMarshall;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericEmbeddingLLMMarshall;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericImageGenerationLLMMarshall;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericLLMHandling;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericTextCompletionLLMMarshall;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipePayloadParams;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.legacy.aws.com.amazonaws.AmazonClientException;
import com.daltetra.dss.legacy.aws.com.amazonaws.AmazonServiceException;
import com.daltetra.dss.legacy.aws.com.amazonaws.DefaultRequest;
import com.daltetra.dss.legacy.aws.com.amazonaws.Request;
import com.daltetra.dss.legacy.aws.com.amazonaws.Response;
import com.daltetra.dss.legacy.aws.com.amazonaws.auth.AWS4Signer;
import com.daltetra.dss.legacy.aws.com.amazonaws.auth.AWSCredentials;
import com.daltetra.dss.legacy.aws.com.amazonaws.http.AmazonHttpClient;
import com.daltetra.dss.legacy.aws.com.amazonaws.http.ExecutionContext;
import com.daltetra.dss.legacy.aws.com.amazonaws.http.HttpMethodName;
import com.daltetra.dss.legacy.aws.com.amazonaws.http.HttpResponse;
import com.daltetra.dss.legacy.aws.com.amazonaws.http.HttpResponseHandler;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds one region, one set of credentials and two HTTP clients for all calls; close must be
 * called to shut both clients down.
 */
public class RawBedrockClient {

	private final AWSCredentials credentials;
	private final String region;
	private final BedrockConnection.BedrockFineTuningSettings fineTuningSettings;
	/**
	 * Used by every non-streaming call; built with the configuration flag set to true.
	 */
	private final AmazonHttpClient httpClient;
	/**
	 * Used only by executeStream; built from the same network and proxy settings but with the
	 * configuration flag set to false.
	 */
	private final AmazonHttpClient httpClientWithoutClientExecutionTimeout;

	public String getFineTuningBucketName() {
		return fineTuningSettings.bucketName;
	}

	public enum BedrockModelFamily {
		AMAZON_TITAN("amazon.titan-"),
		ANTHROPIC_CLAUDE("anthropic.claude-"),
		AI21_J2("ai21.j2-"),
		COHERE_COMMAND("cohere.command-"),
		META_LLAMA_2("meta.llama2-")

		;

		/**
		 * Prefix string stored per constant, for example "amazon.titan-" for AMAZON_TITAN.
		 */
		public final String modelPrefix;

		BedrockModelFamily(String modelPrefix) {
			this.modelPrefix = modelPrefix;
		}
	}

	/**
	 * Both HTTP clients are created here from the same network and proxy settings and differ only
	 * in the boolean passed to asAWSClientConfiguration.
	 */
	public RawBedrockClient(String region, AWSCredentials credentials, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, ProxySettings proxySettings, BedrockConnection.BedrockFineTuningSettings fineTuningSettings) {
		this.credentials = credentials;
		this.region = region;
		this.httpClient = new AmazonHttpClient(networkSettings.asAWSClientConfiguration(proxySettings, true));
		this.httpClientWithoutClientExecutionTimeout = new AmazonHttpClient(networkSettings.asAWSClientConfiguration(proxySettings, false));
		this.fineTuningSettings = fineTuningSettings;
	}

	/**
	 * Shuts down both HTTP clients, so no request should be made through this instance afterwards.
	 */
	public void close() {
		httpClient.shutdown();
		httpClientWithoutClientExecutionTimeout.shutdown();
	}

	/**
	 * The service name is "bedrock" for every request, including those sent to the bedrock-runtime
	 * host, and signRequest uses it as the signing service name. A null body leaves the content
	 * unset, as for the GET, DELETE and stop calls.
	 */
	private Request<Void> buildRequest(String api, final HttpMethodName method, final String route, final JsonObject requestBody) {
		Request<Void> request = new DefaultRequest<Void>("bedrock");
		request.setHttpMethod(method);
		request.setEndpoint(buildEndpoint(api));
		request.setResourcePath(route);
		if (requestBody != null) {
			// The body is serialized to JSON and sent as UTF-8 bytes.
			request.setContent(new ByteArrayInputStream(JSON.json(requestBody).getBytes(StandardCharsets.UTF_8)));
		}
		return request;
	}

	@VisibleForTesting
	protected URI buildEndpoint(String api) {
		return URI.create("https://" + api + "." + region + ".amazonaws.com");
	}

	/**
	 * Signs the given request in place and returns the same object. Anything added to the request
	 * later would not be covered by the signature, so query parameters must be set before this
	 * call.
	 */
	private Request<Void> signRequest(Request<Void> request) {
		final AWS4Signer signer = new AWS4Signer();
		signer.setRegionName(region);
		signer.setServiceName(request.getServiceName());
		signer.sign(request, credentials);
		return request;
	}

	private Request<Void> buildAndSignRequest(String api, final HttpMethodName method, final String route, final JsonObject requestBody) {
		return signRequest(buildRequest(api, method, route, requestBody));
	}

	private Request<Void> buildAndSignInvokeRequest(boolean streaming, String model, final JsonObject requestBody) throws UnsupportedEncodingException {
		// Encoding turns characters such as ':' and '/' in model ids or ARNs into %3A and %2F, so
		// the whole id stays one path segment.
		model = URLEncoder.encode(model, "UTF-8");
		// Gives model/<id>/invoke, or model/<id>/invoke-with-response-stream when streaming.
		String route = "model/" + model + "/invoke" + (streaming ? "-with-response-stream" : "");
		return buildAndSignRequest("bedrock-runtime", HttpMethodName.POST, route, requestBody);
	}

	private Request<Void> buildAndSignConverseRequest(boolean streaming, String model, final JsonObject requestBody) throws UnsupportedEncodingException {
		model = URLEncoder.encode(model, "UTF-8");
		// Gives model/<id>/converse, or model/<id>/converse-stream when streaming.
		String route = "model/" + model + "/converse" + (streaming ? "-stream" : "");
		return buildAndSignRequest("bedrock-runtime", HttpMethodName.POST, route, requestBody);
	}
	
	/**
	 * Result of a non-streaming call: headers keeps only the first value of each header name, and
	 * content is the body parsed as a JSON object.
	 */
	private static class BedrockResponse {
		Map<String, String> headers;
		JsonObject content;
	}
	
	/**
	 * Converts one decoded event-stream message into a chunk. executeStream reads finishReason,
	 * chunk and the token counts from the returned object.
	 */
	private static interface StreamChunkParser {
		GenericTextCompletionLLMMarshall.EnrichedStreamedCompletionResponseChunk parse(AmazonEventStreamParser.Message m) throws IOException;
	}

	private BedrockResponse executeRequest(Request<Void> request) {
		return executeRequest(request, false);
	}
	
	/**
	 * Runs the request and drops the result; a 404 answer does not raise an error.
	 */
	private void executeRequestIgnore404(Request<Void> request) {
		executeRequest(request, true);
	}

	/**
	 * Runs a request synchronously on httpClient. Non-success responses go to the error handler
	 * and successful ones to the response handler.
	 */
	private BedrockResponse executeRequest(Request<Void> request, boolean ignoreNotFound) {
		Response<BedrockResponse> rsp = httpClient.requestExecutionBuilder()
				.executionContext(new ExecutionContext(true))
				.request(request)
				.errorResponseHandler(new HttpResponseHandler<AmazonClientException>() {
					@Override
					public boolean needsConnectionLeftOpen() {
						return false;
					}

					@Override
					public AmazonClientException handle(HttpResponse httpResponse) throws Exception {
						// With ignoreNotFound set, a 404 yields no exception object instead of an
						// AmazonServiceException.
						if (ignoreNotFound && httpResponse.getStatusCode() == 404) {
							logger.info("Remote entity not found, ignoring");
							return null;
						}
						logger.error("Resp is " + httpResponse.getStatusCode());
						byte[] resp = IOUtils.toByteArray(httpResponse.getContent());
						String strResp = new String(resp, StandardCharsets.UTF_8);
						logger.error("body " + strResp);
						// The exception message is the raw response body text;
						// getProvisionedThroughput_NT compares this message to a fixed text.
						AmazonServiceException ase = new AmazonServiceException(strResp);
						ase.setStatusCode(httpResponse.getStatusCode());
						return ase;
					}
				})
				.execute(new HttpResponseHandler<BedrockResponse>() {
					@Override
					public boolean needsConnectionLeftOpen() {
						return false;
					}

					@Override
					public BedrockResponse handle(HttpResponse httpResponse) throws Exception {
						logger.debug("Resp is " + httpResponse.getStatusCode());
						BedrockResponse response = new BedrockResponse();
						response.headers = new HashMap<>();
						httpResponse.getAllHeaders().forEach((key, value) -> {
							// Only the first value of a repeated header is kept.
							response.headers.put(key, value.get(0));
						});
						byte[] resp = IOUtils.toByteArray(httpResponse.getContent());
						response.content = JSON.parse(new String(resp, StandardCharsets.UTF_8), JsonObject.class);
						// The debug log shows only a sample of the body, capped by
						// MAX_JSON_SAMPLE_LOG_LENGTH.
						logger.debug("body " + JSON.sampleJson(response.content, MAX_JSON_SAMPLE_LOG_LENGTH));
						return response;
					}
				});
		return rsp.getAwsResponse();
	}

	/**
	 * Builds a model-specific body with the chat marshall, sends it to the non-streaming invoke
	 * route and lets the same marshall parse both the headers and the JSON body.
	 */
	public LLMClient.SimpleCompletionResponse chatCompleteInvokeAPI(String modelId, GenericLLMHandling handling, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) throws IOException {
		GenericChatCompletionLLMMarshall marshall = GenericChatCompletionLLMMarshall.get(handling, null);

		JsonObject requestBody = marshall.prepareChatCompletionQuery(messages, ccs);

		// The lambda form defers pretty-printing until the trace message is actually built.
		logger.trace(() -> String.format("Bedrock raw chat query: %s", JSON.pretty(requestBody)));

		Request<Void> request = buildAndSignInvokeRequest(false, modelId, requestBody);
		final BedrockResponse response = executeRequest(request);

		logger.trace(() -> String.format("Bedrock raw chat response: %s", JSON.pretty(response.content)));
		return marshall.parseChatCompletionResponse(response.headers, response.content);
	}

	/**
	 * Same invoke flow for plain text completion; the prompt is also passed to the parser together
	 * with the body. The request and body are logged at info level.
	 */
	public LLMClient.SimpleCompletionResponse completeInvokeAPI(String modelId, GenericLLMHandling handling, String prompt, CoreCompletionSettings ccs) throws IOException {
		GenericTextCompletionLLMMarshall marshall = GenericTextCompletionLLMMarshall.get(handling, null);

		JsonObject requestBody = marshall.prepareTextCompletionQuery(prompt, ccs);
		Request<Void> request = buildAndSignInvokeRequest(false, modelId, requestBody);
		logger.infoV("Raw Bedrock completion request: %s", request);
		logger.info(requestBody);
		JsonObject jo = executeRequest(request).content;

		return marshall.parseTextCompletionResponse(jo, prompt);
	}
	
	/**
	 * Uses the Converse route, whose body format comes from ConverseAPILLMMarshall rather than
	 * per-model handling. Only the body, not the headers, is passed to the parser.
	 */
	public LLMClient.SimpleCompletionResponse chatCompleteConverseAPI(String modelId, GenericLLMHandling handling, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) throws IOException {
		ConverseAPILLMMarshall marshall = new ConverseAPILLMMarshall(handling);

		JsonObject requestBody = marshall.prepareChatCompletionQuery(messages, ccs);

		logger.trace(() -> String.format("Bedrock Converse raw chat query: %s", JSON.pretty(requestBody)));

		Request<Void> request = buildAndSignConverseRequest(false, modelId, requestBody);
		final BedrockResponse response = executeRequest(request);

		logger.trace(() -> String.format("Bedrock Converse raw chat response: %s", JSON.pretty(response.content)));
		return marshall.parseChatCompletionResponse(response.content);
	}

	/**
	 * Sends the embedding body to the non-streaming invoke route and lets the embedding marshall
	 * parse the JSON answer.
	 */
	public LLMClient.SimpleEmbeddingResponse embed(String model, GenericLLMHandling handling, LLMClient.EmbeddingQuery query) throws IOException, IllegalArgumentException {
		GenericEmbeddingLLMMarshall marshall = GenericEmbeddingLLMMarshall.get(handling, null);

		JsonObject requestBody = marshall.prepareInputsEmbedding(query);
		Request<Void> request = buildAndSignInvokeRequest(false, model, requestBody);
		JsonObject jo = executeRequest(request).content;

		return marshall.parseEmbeddingResponse(jo);
	}

	/**
	 * Sends the image generation body to the non-streaming invoke route; the parser receives the
	 * original query along with the response body.
	 */
	public LLMClient.ImageGenerationResponse generateImage(GenericLLMHandling handling, String model, LLMClient.ImageGenerationQuery query) throws IOException {
		GenericImageGenerationLLMMarshall marshall = GenericImageGenerationLLMMarshall.get(handling);
		JsonObject requestBody = marshall.prepareImageGenerationQuery(query);
		
		// The guard avoids serializing the body when trace logging is off.
		if (logger.isTraceEnabled()) {
			logger.trace("Raw image generation query on model " + model + ": " + JSON.json(requestBody));
		}
		
		Request<Void> request = buildAndSignInvokeRequest(false, model, requestBody);
		JsonObject jo = executeRequest(request).content;

		return marshall.parseImageGenerationResponse(jo, query);
	}

	/**
	 * Exactly one of the two marshalls is non-null, depending on the constructor used. parse
	 * checks the chat marshall first.
	 */
	private static class StreamChunkParserInvokeAPI implements StreamChunkParser {
		
		private final GenericTextCompletionLLMMarshall completionMarshall;
		private final GenericChatCompletionLLMMarshall chatMarshall;
		
		StreamChunkParserInvokeAPI(GenericTextCompletionLLMMarshall completionMarshall) {
			this.completionMarshall = completionMarshall;
			this.chatMarshall = null;
		}
		StreamChunkParserInvokeAPI(GenericChatCompletionLLMMarshall chatMarshall) {
			this.completionMarshall = null;
			this.chatMarshall = chatMarshall;
		}

		@Override
		public GenericTextCompletionLLMMarshall.EnrichedStreamedCompletionResponseChunk parse(AmazonEventStreamParser.Message m) throws IOException {
			GenericTextCompletionLLMMarshall.EnrichedStreamedCompletionResponseChunk chunk = null;
			// The invoke stream message payload is JSON whose "bytes" field holds the model's own
			// JSON, Base64-encoded, so the payload is decoded twice.
			JsonObject payloadObj = JSON.parse(m.payload, JsonObject.class);
			String payloadPayload = new String(Base64.decodeBase64(payloadObj.get("bytes").getAsString()), StandardCharsets.UTF_8);
			logger.info("unparsed payload: " + payloadPayload);
			JsonObject payloadPayloadObj = JSON.parse(payloadPayload, JsonObject.class);
			logger.trace(() -> String.format("Bedrock Invoke raw streamed response chunk: %s", JSON.pretty(payloadPayloadObj)));
			
			if (chatMarshall != null) {
				chunk = chatMarshall.parseChatCompletionChunk(payloadPayloadObj);
			} else if (completionMarshall != null) {
				chunk = completionMarshall.parseTextCompletionChunk(payloadPayloadObj);
			}
			
			return chunk;
		}
	}
	
	/**
	 * Converse stream payloads are the event JSON itself, with no Base64 wrapping.
	 */
	private static class StreamChunkParserConverseAPI implements StreamChunkParser {
		
		ConverseAPILLMMarshall marshall;
		
		StreamChunkParserConverseAPI(ConverseAPILLMMarshall marshall) {
			this.marshall = marshall;
		}
		
		@Override
		public GenericTextCompletionLLMMarshall.EnrichedStreamedCompletionResponseChunk parse(AmazonEventStreamParser.Message m) throws IOException {
			JsonObject payloadObj = JSON.parse(m.payload, JsonObject.class);

			logger.trace(() -> String.format("Bedrock Converse raw streamed response chunk: %s", JSON.pretty(m)));
			// The message headers are passed along with the payload so the marshall sees both.
			return marshall.parseChatCompletionChunk(payloadObj, m.headers);
		}
	}

	/**
	 * handling.isChatModel decides which input is used: messages for chat models, prompt
	 * otherwise. The unused one may be null, and a missing required one throws
	 * IllegalArgumentException before any request is sent.
	 */
	public void streamCompleteInvokeAPI(LLMClient.StreamedCompletionResponseConsumer consumer, BedrockConnection.BedrockModel model, GenericLLMHandling handling, @Nullable List<LLMClient.ChatMessage> messages, @Nullable String prompt, CoreCompletionSettings ccs) throws IOException {
		JsonObject requestBody;
		StreamChunkParserInvokeAPI streamChunkParser;
		
		if (handling.isChatModel) {
			if (messages == null) {
				throw new IllegalArgumentException("The provided messages must not be null for chat models");
			}
			GenericChatCompletionLLMMarshall chatMarshall = GenericChatCompletionLLMMarshall.get(handling, null);
			requestBody = chatMarshall.prepareChatCompletionQuery(messages, ccs);
			logger.trace(() -> String.format("Bedrock raw chat streaming query: %s", JSON.pretty(requestBody)));
			streamChunkParser = new StreamChunkParserInvokeAPI(chatMarshall);
		} else {
			if (prompt == null) {
				throw new IllegalArgumentException("The provided prompt must not be null for completion models");
			}
			GenericTextCompletionLLMMarshall completionMarshall = GenericTextCompletionLLMMarshall.get(handling, null);
			requestBody = completionMarshall.prepareTextCompletionQuery(prompt, ccs);
			logger.trace(() -> String.format("Bedrock raw completion streaming query: %s", JSON.pretty(requestBody)));
			streamChunkParser = new StreamChunkParserInvokeAPI(completionMarshall);
		}
		// The route uses the model's inference id, not the model object itself.
		Request<Void> request = buildAndSignInvokeRequest(true, model.getInferenceModelId(), requestBody);
		executeStream(consumer, model, request, streamChunkParser);
	}
	
	/**
	 * The Converse request is built from messages only; the same marshall instance is reused to
	 * parse every streamed chunk.
	 */
	public void streamCompleteConverseAPI(LLMClient.StreamedCompletionResponseConsumer consumer, BedrockConnection.BedrockModel model, GenericLLMHandling handling, @Nullable List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) throws IOException {
		ConverseAPILLMMarshall marshall = new ConverseAPILLMMarshall(handling);
		
		JsonObject requestBody = marshall.prepareChatCompletionQuery(messages, ccs);
		Request<Void> request = buildAndSignConverseRequest(true, model.getInferenceModelId(), requestBody);
		executeStream(consumer, model, request, new StreamChunkParserConverseAPI(marshall));
	}
	
	/**
	 * Sends the request on the second HTTP client and handles the body as an event stream.
	 * onStreamStarted is called before the first message is read. The read loop has no normal
	 * exit: the parser throwing EOFException marks the end of the stream and produces the footer.
	 */
	private void executeStream(LLMClient.StreamedCompletionResponseConsumer consumer, BedrockConnection.BedrockModel model, Request<Void> request, StreamChunkParser chunkParser) {
		httpClientWithoutClientExecutionTimeout.requestExecutionBuilder()
				.executionContext(new ExecutionContext(true))
				.request(request)
				.errorResponseHandler(new HttpResponseHandler<AmazonClientException>() {
					@Override
					public boolean needsConnectionLeftOpen() {
						return false;
					}
	
					@Override
					public AmazonClientException handle(HttpResponse httpResponse) throws Exception {
						// Error statuses are reported as an AmazonServiceException carrying the
						// raw body and status code, as in executeRequest.
						logger.info("Resp is " + httpResponse.getStatusCode());
						byte[] resp = IOUtils.toByteArray(httpResponse.getContent());
						String strResp = new String(resp, StandardCharsets.UTF_8);
						logger.info("body " + strResp);
						AmazonServiceException ase = new AmazonServiceException(strResp);
						ase.setStatusCode(httpResponse.getStatusCode());
						return ase;
					}
				})
				.execute(new HttpResponseHandler<Void>() {
					@Override
					public boolean needsConnectionLeftOpen() {
						return false;
					}
	
					@Override
					public Void handle(HttpResponse httpResponse) throws Exception {
						logger.info("Resp is " + httpResponse.getStatusCode());
						consumer.onStreamStarted();
	
						LLMClient.FinishReason finishReason = null;
	
						try {
							// Iterate over event stream messages until the end of the stream
							AmazonEventStreamParser parser = new AmazonEventStreamParser(httpResponse.getContent());
	
							GenericTextCompletionLLMMarshall.EnrichedStreamedCompletionResponseChunk lastChunk = null;
							try {
								while (true) {
									final AmazonEventStreamParser.Message m = parser.decodeNextMessage();
									// An event whose ":message-type" header is "exception" aborts
									// the stream with an IOException; it is logged and rethrown
									// below, and onStreamComplete is not called.
									if ("exception".equals(m.headers.get(":message-type"))) {
										throw new IOException("Exception on stream: " + m.payload + " with headers: " + JSON.json(m.headers));
									}
	
									lastChunk = chunkParser.parse(m);
									// The latest non-null finish reason wins across chunks, so a
									// reason reported before trailing metadata chunks is kept.
									if (lastChunk.finishReason != null) {
										finishReason = lastChunk.finishReason;
									}
	
									// Chunks with empty text are not forwarded to the consumer,
									// but their finish reason and token counts are still used.
									if (!lastChunk.chunk.isEmpty()) {
										consumer.onStreamChunk(lastChunk.chunk);
									}
								}
							} catch (EOFException e) {
								logger.info("EOF reached");
								LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
								if (finishReason != null) {
									footer.finishReason = finishReason;
								}
								if (lastChunk != null) {
									footer.promptTokens = lastChunk.promptTokens;
									footer.completionTokens = lastChunk.completionTokens;
									footer.totalTokens = footer.promptTokens + footer.completionTokens;
									footer.estimatedCost = model.getEstimatedCompletionCost(footer.promptTokens, footer.completionTokens);
								}
								logger.info("Footer: " + JSON.json(footer));
								consumer.onStreamComplete(footer);
							}
							return null;
						} catch (IOException t) {
							logger.warn("IOException", t);
							throw t;
						}
	
					}
				});
	}

	/**
	 * POSTs a model customization job to the bedrock host and returns the "jobArn" from the
	 * answer. The role ARN comes from the connection's fine-tuning settings, and the dataset and
	 * output locations are wrapped as objects with an "s3Uri" field.
	 */
	public String fineTuneStart(String baseModelIdentifier, String customModelName, String jobName, String trainingDatasetURI, Optional<String> validationDatasetURI, String outputDataURI, FineTuningRecipePayloadParams.FineTuningHyperparameters hyperparameters, boolean useDefaults) throws IOException {
		logger.debug("fineTuneStart: " + baseModelIdentifier + " " + customModelName);

		JF.ObjectBuilder ob = JF.obj()
				.with("roleArn", fineTuningSettings.roleARN)
				.with("baseModelIdentifier", baseModelIdentifier)
				.with("customModelName", customModelName)
				.with("jobName", jobName)
				.with("trainingDataConfig", JF.obj().with("s3Uri", trainingDatasetURI).get())
				.with("outputDataConfig", JF.obj().with("s3Uri", outputDataURI).get());

		JF.ObjectBuilder hyperparametersObj = JF.obj();

		// With useDefaults set, an empty hyperParameters object is sent. Otherwise hyperparameters
		// must be non-null, and only the values that are set are added.
		if (!useDefaults) {
			if (hyperparameters.nbEpochs != null) {
				// Values are sent as strings, for example 3 epochs becomes "3".
				hyperparametersObj.with("epochCount", hyperparameters.nbEpochs.toString());
			}
			if (hyperparameters.remoteHyperparameters.batchSize != null) {
				hyperparametersObj.with("batchSize", hyperparameters.remoteHyperparameters.batchSize.toString());
			}
			if (hyperparameters.remoteHyperparameters.learningRateMultiplier != null) {
				hyperparametersObj.with("learningRate", hyperparameters.remoteHyperparameters.learningRateMultiplier.toString());
			}
		}

		ob.with("hyperParameters", hyperparametersObj.get());

		// A validation dataset, when given, becomes a single-element validators array.
		if (validationDatasetURI.isPresent()) {
			JsonArray validators = new JsonArray();
			JsonObject validatorObj = new JsonObject();
			validatorObj.addProperty("s3Uri", validationDatasetURI.get());
			validators.add(validatorObj);
			ob = ob.with("validationDataConfig", JF.obj().with("validators", validators).get());
		}

		JsonObject requestBody = ob.get();
		Request<Void> request = buildAndSignRequest("bedrock", HttpMethodName.POST, "model-customization-jobs", requestBody);
		logger.debug("fineTuneStart raw request: " + request);
		logger.debug(requestBody);
		JsonObject response = executeRequest(request).content;
		return response.get("jobArn").getAsString();
	}

	/**
	 * Returns the raw job description JSON. The job id, often an ARN, is URL-encoded into one path
	 * segment.
	 */
	public JsonObject fineTuneGet(String ftJobId) throws IOException {
		logger.debug("fineTuneGet: " + ftJobId);
		String jobARN = URLEncoder.encode(ftJobId, "UTF-8");
		Request<Void> request = buildAndSignRequest("bedrock", HttpMethodName.GET, "model-customization-jobs/"+jobARN, null);
		logger.debug("fineTuneGet raw request: " + request);
		return executeRequest(request).content;
	}
	
	/**
	 * POSTs with no body to the job's stop route; the response body is not used.
	 */
	public void fineTuneCancel(String ftJobId) throws IOException {
		logger.debug("fineTuneCancel: " + ftJobId);
		String jobARN = URLEncoder.encode(ftJobId, "UTF-8");
		Request<Void> request = buildAndSignRequest("bedrock", HttpMethodName.POST, "model-customization-jobs/"+jobARN+"/stop", null);
		logger.debug("fineTuneCancel raw request: " + request);
		executeRequest(request);
	}

	/**
	 * Deletes the custom model; a 404 is ignored, so deleting a model that is already gone does
	 * not fail.
	 */
	public void deleteFinetunedModel(String ftModelId) throws IOException {
		logger.debug("deleteFinetunedModel: " + ftModelId);
		String modelARN = URLEncoder.encode(ftModelId, "UTF-8");
		Request<Void> request = buildAndSignRequest("bedrock", HttpMethodName.DELETE, "custom-models/"+modelARN, null);
		logger.debug("deleteFinetunedModel raw request: " + request);
		executeRequestIgnore404(request);
	}

	/**
	 * Returns the "modelSummaries" array of foundation models filtered to those that support
	 * fine-tuning.
	 */
	public JsonArray listFoundationModelsForFineTuning() {
		logger.debug("listFoundationModelsForFineTuning");
		Request<Void> request = buildRequest("bedrock", HttpMethodName.GET, "foundation-models", null);
		// The filter is added before signing because the signature covers the query string.
		request = request.withParameter("byCustomizationType", "FINE_TUNING");
		request = signRequest(request);
		logger.debug("getFineTuningModelId raw request: " + request);
		return executeRequest(request).content.getAsJsonArray("modelSummaries");
	}

	/**
	 * Filled from the provisioned throughput response by JSON.parse, matching field names to
	 * response keys.
	 */
	public static class BedrockProvisionedThroughput {
		public String commitmentDuration;
		public String commitmentExpirationTime;
		public String creationTime;
		public String desiredModelArn;
		public int desiredModelUnits;
		public String failureMessage;
		public String foundationModelArn;
		public String lastModifiedTime;
		public String modelArn;
		public int modelUnits;
		public String provisionedModelArn;
		public String provisionedModelName;
		public String status;
	}

	/**
	 * Returns empty only when the error message equals the exact not-found body for this name. For
	 * a name "pt1", the expected message is {"message":"Provisioned model with the provided name
	 * pt1 was not found."}. Any other wording, spacing or key order is logged and rethrown.
	 */
	public Optional<BedrockProvisionedThroughput> getProvisionedThroughput_NT(String provisionedModelId) throws UnsupportedEncodingException {
		String provisionedThroughputARN = URLEncoder.encode(provisionedModelId, "UTF-8");
		Request<Void> request = buildAndSignRequest("bedrock", HttpMethodName.GET, "provisioned-model-throughput/"+provisionedThroughputARN, null);
		logger.debug("getProvisionedThroughput_NT raw request: " + request);

		try {
			JsonObject content = executeRequest(request).content;
			// ofNullable covers a parse that yields null.
			return Optional.ofNullable(JSON.parse(content, BedrockProvisionedThroughput.class));
		} catch (AmazonClientException ace) {
			if (ace.getMessage().equals("{\"message\":\"Provisioned model with the provided name " + provisionedModelId + " was not found.\"}")) {
				return Optional.empty();
			} else {
				logger.warn(ace.getMessage());
				throw(ace);
			}
		}
	}

	/**
	 * Requests exactly one model unit and no commitment duration for the given fine-tuned model,
	 * naming the throughput after provisionedModelId. Returns the new "provisionedModelArn".
	 */
	public String createProvisionedThroughput_NT(String provisionedModelId, String fineTunedModelId) {
		JF.ObjectBuilder ob = JF.obj()
			.with("modelId", fineTunedModelId)
			.with("modelUnits", 1)
			.with("provisionedModelName", provisionedModelId);

		JsonObject requestBody = ob.get();
		Request<Void> request = buildAndSignRequest("bedrock", HttpMethodName.POST, "provisioned-model-throughput", requestBody);
		logger.debug("createProvisionedThroughput_NT raw request: " + request);
		logger.debug(requestBody);
		JsonObject response = executeRequest(request).content;
		return response.get("provisionedModelArn").getAsString();
	}

	/**
	 * Deletes the named provisioned throughput; a 404 is ignored so repeated deletes succeed.
	 */
	public void deleteProvisionedThroughput_NT(String provisionedModelId) throws UnsupportedEncodingException {
		String provisionedThroughputARN = URLEncoder.encode(provisionedModelId, "UTF-8");
		Request<Void> request = buildAndSignRequest("bedrock", HttpMethodName.DELETE, "provisioned-model-throughput/"+provisionedThroughputARN, null);
		logger.debug("deleteProvisionedThroughput_NT raw request: " + request);

		executeRequestIgnore404(request);
	}

	/**
	 * Static so the nested static parser classes can log through it too.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.llm.bedrock.client");
	/**
	 * Maximum length of the body sample written to the debug log for successful responses.
	 */
	private static final int MAX_JSON_SAMPLE_LOG_LENGTH = 120;
}

/*
 * Exposes a GCS connection as a vector store backed by Vertex Agent Retrieval collections. Each
 * public operation builds a new REST client with `client`, which authenticates with a freshly
 * refreshed bearer token and a resolved region, and closes it when the call ends. Collection
 * schemas are merged from three sources: the declared data schema, one sampled data object and the
 * vector schema. Distance metrics come from the indexes on a vector field, and index status comes
 * from the collection, its index and its creation and deletion operations.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.analysis.ml.vectorstore.VertexAgentRetrievalVectorStoreRestClient;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.AccessToken;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class VertexAgentRetrievalSearchConnection implements VectorStoreConnection {

	/**
	 * Custom connection property whose non-blank value overrides the region that would otherwise
	 * come from the credentials delegate.
	 */
	private static final String REGION_PROPERTY = "vertexAgentRetrievalRegion";

	private final GCSConnection gcsConnection;
	/**
	 * Built over the same GCS connection and used only to obtain Google credentials and the
	 * fallback Vertex region.
	 */
	private final VertexAISearchConnection credentialsDelegate;

	VertexAgentRetrievalSearchConnection(GCSConnection gcsConnection) {
		this.gcsConnection = gcsConnection;
		this.credentialsDelegate = new VertexAISearchConnection(gcsConnection);
	}

	@Override
	public RetrievableKnowledge.VectorStoreType getVectorStoreType() {
		return RetrievableKnowledge.VectorStoreType.VERTEX_AGENT_RETRIEVAL;
	}

	@Override
	public String getConnectionName() {
		return gcsConnection.name;
	}

	@Override
	public List<IndexListItem> listIndexes(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
		try (VertexAgentRetrievalVectorStoreRestClient client = client(authCtx, projectKey)) {
			// Collections with a blank resource name are dropped before mapping.
			return client.listCollections().stream()
					.filter(collection -> StringUtils.isNotBlank(collection.name))
					.map(collection -> {
						// The ID is the last path segment, so
						// "projects/p/locations/l/collections/docs" gives "docs"; a name ending in
						// "/" yields a blank segment and falls back to the full name.
						String collectionId = StringUtils.substringAfterLast(collection.name, "/");
						collectionId = StringUtils.defaultIfBlank(collectionId, collection.name);
						return new IndexListItem(collectionId, collection.displayName, collectionId);
					}).toList();
		}
	}

	@Override
	public List<RetrievableKnowledge.Field> getKnowledgeBankSchema(
			AuthCtx authCtx,
			@Nullable String projectKey,
			String collectionName
	) throws Exception {
		try (VertexAgentRetrievalVectorStoreRestClient client = client(authCtx, projectKey)) {
			VertexAgentRetrievalVectorStoreRestClient.Collection collection = client.getCollection(collectionName);
			// Insertion order is kept, and the order of the steps below decides precedence:
			// declared schema fields are added first, sampled fields only fill names still
			// missing, and vector fields overwrite any entry with the same name.
			Map<String, RetrievableKnowledge.Field> fields = new LinkedHashMap<>();

			addDataSchemaFields(fields, collection == null ? null : collection.dataSchema);
			// The sample query still runs when the collection lookup returned null, so fields can
			// come from data alone.
			addSampleFields(fields, client.queryOne(collectionName));
			if (collection != null && collection.vectorSchema != null) {
				// Vector fields become arrays of doubles and are marked not filterable.
				collection.vectorSchema.keySet().forEach(name -> fields.put(name, new RetrievableKnowledge.Field(
						SchemaColumn.simpleArray(name, Type.DOUBLE)).withFilterable(false)));
			}
			return new ArrayList<>(fields.values());
		}
	}

	@Override
	public RetrievableKnowledge.DistanceMetric getUnmanagedKnowledgeBankDistanceMetric(
			AuthCtx authCtx,
			@Nullable String projectKey,
			String collectionName,
			String vectorField
	) throws Exception {
		try (VertexAgentRetrievalVectorStoreRestClient client = client(authCtx, projectKey)) {
			// A set collapses identical metrics from several indexes on the same field into one
			// entry.
			Set<String> metrics = new LinkedHashSet<>();
			for (VertexAgentRetrievalVectorStoreRestClient.Index index : client.listIndexes(collectionName)) {
				if (vectorField.equals(index.indexField)) {
					// Missing or unspecified metrics are treated as dot product
					String metric = StringUtils.defaultIfBlank(index.distanceMetric, "DOT_PRODUCT");
					// Blank and "DISTANCE_METRIC_UNSPECIFIED" both normalise to "DOT_PRODUCT", so
					// an index with no metric and one with "DOT_PRODUCT" count as a single metric.
					metrics.add("DISTANCE_METRIC_UNSPECIFIED".equals(metric) ? "DOT_PRODUCT" : metric);
				}
			}
			if (metrics.isEmpty()) {
				// No index on this vector field yields null rather than an error.
				return null;
			}
			if (metrics.size() != 1) {
				throw new IllegalArgumentException("Agent Retrieval indexes for vector field '" + vectorField + "' use different distance metrics.");
			}
			// Only cosine and dot product map to a known metric; any other single value is
			// rejected.
			return switch (metrics.iterator().next()) {
				case "COSINE_DISTANCE" -> RetrievableKnowledge.DistanceMetric.COSINE;
				case "DOT_PRODUCT" -> RetrievableKnowledge.DistanceMetric.DOT_PRODUCT;
				default -> throw new IllegalArgumentException("Unsupported Agent Retrieval distance metric '" + metrics.iterator().next() + "'.");
			};
		}
	}

	@Override
	public IndexStatus getIndexStatus(AuthCtx authCtx, @Nullable String projectKey, String collectionName) throws Exception {
		return getIndexStatus(authCtx, projectKey, collectionName, VectorStoreIndexContext.empty());
	}

	@Override
	public IndexStatus getIndexStatus(
			AuthCtx authCtx,
			@Nullable String projectKey,
			String collectionName,
			VectorStoreIndexContext context
	) throws Exception {
		IndexStatus status = new IndexStatus();
		// Always reported as supported; a blank name returns before any client is built.
		status.supported = true;
		if (StringUtils.isBlank(collectionName)) {
			status.message = "Index name is missing.";
			return status;
		}
		try (VertexAgentRetrievalVectorStoreRestClient client = client(authCtx, projectKey)) {
			status.exists = client.collectionExists(collectionName);
			if (status.exists) {
				// The serving state reflects only that the collection exists, whatever the state
				// of its index.
				status.servingState = IndexStatus.State.RUNNING.value();
			}
			VertexAgentRetrievalVectorStoreRestClient.OperationStatus creationOperation = client.getIndexCreationOperation(collectionName);
			// An unfinished creation operation takes precedence over every later check.
			if (creationOperation != null && !creationOperation.done) {
				status.indexingState = IndexStatus.State.BUILDING.value();
				status.message = StringUtils.defaultIfBlank(
						creationOperation.statusMessage,
						"Agent Retrieval index is still being initialized. The knowledge bank is usable, but queries might take longer.");
				return status;
			}
			// A finished creation operation that carries an error marks indexing as failed.
			if (creationOperation != null && StringUtils.isNotBlank(creationOperation.error)) {
				status.indexingState = IndexStatus.State.FAILED.value();
				status.indexingError = creationOperation.error;
				status.message = "Agent Retrieval index creation failed.";
				return status;
			}

			boolean indexExists = client.indexExists(collectionName);
			if (!indexExists) {
				// Deletion is only looked up when the collection still exists but its index does
				// not.
				if (status.exists) {
					VertexAgentRetrievalVectorStoreRestClient.OperationStatus deletionOperation = client.getCollectionDeletionOperation(collectionName);
					if (deletionOperation != null && !deletionOperation.done) {
						status.indexingState = IndexStatus.State.DELETING.value();
						status.message = "The Agent Retrieval collection is being deleted. Queries may remain available until deletion completes.";
						return status;
					}
				}
				// With no creation record the index counts as never created; with a finished,
				// error-free creation the index is simply missing, so only a message is set and
				// the indexing state stays unset.
				if (creationOperation == null) {
					status.indexingState = IndexStatus.State.NOT_CREATED.value();
				} else {
					status.message = "Agent Retrieval index could not be found.";
				}
				return status;
			}

			// Ready requires both the index and the collection to exist.
			status.ready = status.exists;
			status.indexingState = IndexStatus.State.RUNNING.value();
			// An index found without any creation record is still treated as running, with a note.
			if (creationOperation == null) {
				status.message = "Agent Retrieval index creation operation is unavailable.";
			}
			return status;
		}
	}

	/**
	 * Credentials are fetched and a new access token is refreshed on every call, then the token
	 * value goes into the Authorization header as a Bearer token.
	 */
	VertexAgentRetrievalVectorStoreRestClient client(AuthCtx authCtx, @Nullable String projectKey) throws Exception {
		GoogleCredentials credentials = credentialsDelegate.getVertexGoogleCredentials(authCtx, projectKey);
		AccessToken token = refreshAccessToken(credentials, gcsConnection.name);
		String region = resolveRegion(authCtx);
		return new VertexAgentRetrievalVectorStoreRestClient(
				gcsConnection.params.projectId,
				region,
				new BasicHeader("Authorization", "Bearer " + token.getTokenValue()),
				gcsConnection.getProxySettings());
	}

	String resolveRegion(AuthCtx authCtx) throws IOException, DKUSecurityException {
		// The first property with this name and a non-blank value wins; otherwise the delegate
		// resolves the region.
		for (AbstractSQLConnection.CustomDatabaseProperty property : gcsConnection.params.dkuProperties) {
			if (REGION_PROPERTY.equals(property.name) && StringUtils.isNotBlank(property.value)) {
				return property.value;
			}
		}
		return credentialsDelegate.resolveVertexRegion(authCtx);
	}

	/**
	 * Turns any refresh IOException into a CodedRuntimeException with the GCS invalid-config code,
	 * keeping the cause.
	 */
	static AccessToken refreshAccessToken(GoogleCredentials credentials, String connectionName) {
		try {
			return credentials.refreshAccessToken();
		} catch (IOException e) {
			// A null message becomes empty, and lowercasing makes the checks below
			// case-insensitive.
			String details = StringUtils.defaultString(e.getMessage()).toLowerCase(Locale.ROOT);
			String message;
			// Both fragments must appear to report a missing or disabled service account; anything
			// else gets the generic credentials message.
			if (details.contains("invalid_grant") && details.contains("account not found")) {
				message = "The service account configured on GCS connection '" + connectionName
						+ "' does not exist or has been disabled. Update the connection credentials.";
			} else {
				message = "Could not authenticate GCS connection '" + connectionName
						+ "'. Check its service account credentials.";
			}
			throw new CodedRuntimeException(
					ConnectionCodes.ERR_CONNECTION_GCS_INVALID_CONFIG,
					message,
					e);
		}
	}

	private static void addDataSchemaFields(Map<String, RetrievableKnowledge.Field> fields, @Nullable JsonObject schema) {
		// Only the JSON Schema "properties" object is read, and each property overwrites any
		// earlier entry of the same name.
		if (schema == null || !schema.has("properties") || !schema.get("properties").isJsonObject()) {
			return;
		}
		JsonObject properties = schema.getAsJsonObject("properties");
		properties.entrySet().forEach(entry -> fields.put(entry.getKey(), fieldFromSchema(entry.getKey(), entry.getValue())));
	}

	private static RetrievableKnowledge.Field fieldFromSchema(String name, JsonElement schema) {
		// A property without a usable "type", or one that is not a JSON object, defaults to string.
		// A list of types uses its first entry other than "null".
		JsonElement typeElement = schema.isJsonObject() ? schema.getAsJsonObject().get("type") : null;
		// Example: {"type": ["null", "integer"]} selects "integer" and gives BIGINT; ["null"]
		// alone leaves the array in place, which is not a primitive and so falls to string.
		if (typeElement != null && typeElement.isJsonArray()) {
			for (JsonElement candidate : typeElement.getAsJsonArray()) {
				if (candidate.isJsonPrimitive() && !"null".equals(candidate.getAsString())) {
					typeElement = candidate;
					break;
				}
			}
		}
		String type = typeElement != null && typeElement.isJsonPrimitive() ? typeElement.getAsString() : "string";
		return switch (type) {
			case "integer" -> new RetrievableKnowledge.Field(name, Type.BIGINT);
			case "number" -> new RetrievableKnowledge.Field(name, Type.DOUBLE);
			case "boolean" -> new RetrievableKnowledge.Field(name, Type.BOOLEAN);
			case "object" -> new RetrievableKnowledge.Field(name, Type.OBJECT);
			// Array properties become string arrays tagged as bag of words, the same as arrays
			// found in sampled data.
			case "array" -> bagOfWordsField(name);
			default -> new RetrievableKnowledge.Field(name, Type.STRING);
		};
	}

	private static void addSampleFields(Map<String, RetrievableKnowledge.Field> fields, @Nullable JsonObject response) {
		// Only the first object's "data" map is sampled, so fields that are absent or differently
		// typed in other objects are not seen.
		if (response == null || !response.has("dataObjects") || !response.get("dataObjects").isJsonArray()) {
			return;
		}
		JsonArray objects = response.getAsJsonArray("dataObjects");
		if (objects.isEmpty() || !objects.get(0).isJsonObject()) {
			return;
		}
		JsonObject object = objects.get(0).getAsJsonObject();
		if (!object.has("data") || !object.get("data").isJsonObject()) {
			return;
		}
		// putIfAbsent keeps declared schema types over types inferred from the sample.
		object.getAsJsonObject("data").entrySet().forEach(entry -> fields.putIfAbsent(
				entry.getKey(),
				fieldFromValue(entry.getKey(), entry.getValue())));
	}

	private static RetrievableKnowledge.Field fieldFromValue(String name, JsonElement value) {
		if (value.isJsonArray()) {
			return bagOfWordsField(name);
		}
		if (value.isJsonObject()) {
			return new RetrievableKnowledge.Field(name, Type.OBJECT);
		}
		if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
			return new RetrievableKnowledge.Field(name, Type.BOOLEAN);
		}
		// Any number is inferred as DOUBLE, even an integral one, whereas a declared "integer"
		// gives BIGINT.
		if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
			return new RetrievableKnowledge.Field(name, Type.DOUBLE);
		}
		// Strings, JSON nulls and anything unrecognised end up as STRING.
		return new RetrievableKnowledge.Field(name, Type.STRING);
	}

	private static RetrievableKnowledge.Field bagOfWordsField(String name) {
		RetrievableKnowledge.Field field = new RetrievableKnowledge.Field(SchemaColumn.simpleArray(name, Type.STRING));
		// The meaning is set after construction so that array fields from both the schema and the
		// sample carry it.
		field.setMeaning("BagOfWordsMeaning");
		return field;
	}
}

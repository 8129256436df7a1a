/*
 * Identifies one language model as a typed record (connection plus model or deployment name, or a
 * saved-model id and version) and converts it to and from a colon-separated string id. Each
 * factory method fills only the fields relevant to one LLMType, then caches encodeToId() in id.
 * decodeId reads the prefix of a string id and calls the matching factory, so a prefix or field
 * order added on one side needs the matching branch on the other. Equality, hashing and
 * withOtherConnection all go through encodeToId, so the encoded string, not the stored id field,
 * defines identity.
 */
package com.daltetra.dip.llm;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.connections.SageMakerGenericLLMConnection;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.j2py.annotations.PyModel;
import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.zip.CRC32;

/**
 * Structured reference to a specific LLM
 */
@PyModel
@RoutinelyUsedInExtensionCode
public class LLMStructuredRef {
    /**
     * Each constant decides which fields encodeToId writes and which id prefix it uses.
     * SAVED_MODEL_FINETUNED_VERTEX has no encoding, so encodeToId, equals and hashCode throw for
     * it. A new constant without its own case in encodeToId falls to the default branch and throws
     * as well.
     */
    public static enum LLMType {
        OPENAI, AZURE_OPENAI_MODEL, AZURE_OPENAI_DEPLOYMENT, AZURE_AI_FOUNDRY_DEPLOYMENT, AZURE_LLM, MISTRALAI, VERTEX, COHERE, ANTHROPIC, BEDROCK, DATABRICKS, HUGGINGFACE_TRANSFORMER_LOCAL, SNOWFLAKE_CORTEX, STABILITYAI, SAVED_MODEL_AGENT, 
        SAVED_MODEL_FINETUNED_OPENAI, SAVED_MODEL_FINETUNED_AZURE_OPENAI, SAVED_MODEL_FINETUNED_VERTEX, SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER, 
        SAVED_MODEL_FINETUNED_BEDROCK, RETRIEVAL_AUGMENTED, CUSTOM, SAGEMAKER_GENERICLLM, NVIDIA_NIM, HUGGINGFACE_API, MOSAICML
    }

    /**
     * Encoded form cached by the factory methods at construction. setConnection and direct field
     * writes do not refresh it, so encodeToId() is the value that equality and hashing actually
     * use.
     */
    public String id;

    public LLMType type;

    /**
     * Becomes the second colon-separated segment of most ids. A name containing ':' does not
     * decode back to the same fields: "openai:a:b:gpt" decodes to connection "a" and model
     * "b:gpt".
     */
    public String connection;
    /**
     * Used by the connection-plus-model types. The deployment-based Azure types leave it null and
     * store their name in deployment instead.
     */
    public String model;
    public String deployment;
    /**
     * Used by the agent, retrieval-augmented and fine-tuned types. savedModelVersionId is optional
     * for the first two, but the fine-tuned ids always include it, even when it is null.
     */
    public String savedModelSmartId;
    public String savedModelVersionId;
    @Deprecated(forRemoval = true)
    public String retrievableKnowledgeSmartId;

    // For GenericSageMaker constructor only
    public SageMakerGenericLLMConnection.CustomSageMakerModelType sageMakerModelType;

    /** Method used to replace connection name in LLM id */
    public LLMStructuredRef withOtherConnection(String connection) {
        // Round-trips through the string form, so the receiver is left untouched and the result
        // gets a freshly computed id. The second decode also drops the new connection for types
        // whose id has no connection segment, such as SAVED_MODEL_AGENT, so those come back with
        // connection null.
        LLMStructuredRef tmpRef = LLMStructuredRef.decodeId(encodeToId());
        tmpRef.connection = connection;
        return LLMStructuredRef.decodeId(tmpRef.encodeToId());
    }
    
    /**
     * Dispatches on the id prefix. Most branches use split(":", 3), so the last segment keeps any
     * further colons: "openai:conn:ft:a:b" gives connection "conn" and model "ft:a:b". An id with
     * too few segments surfaces as ArrayIndexOutOfBoundsException; an unknown prefix surfaces as
     * IllegalArgumentException.
     */
    public static LLMStructuredRef decodeId(String id) {
        if (id.startsWith("agent:")) {
        	// A split without a limit drops trailing empty strings, so "agent:sm:" has 2 chunks
        	// and decodes as an unversioned agent. Three chunks carry a version, and any other
        	// count is rejected.
        	String[] chunks = id.split(":");
        	if (chunks.length == 2) {
        		return forAgentSavedModel(chunks[1]);
        	} else if (chunks.length == 3) {
        		return forAgentSavedModelVersion(chunks[1], chunks[2]);
        	} else {
        		throw new IllegalArgumentException("Invalid Agent LLM ID: " + id);
        	}
        } else if (id.startsWith("savedmodel:finetuned_openai:")) {  // fine-tuned openai model has the id like savedmodel:finetuned_openai:conn_id:llm_id:version_id
            // With no limit, a colon inside the saved-model id or version shifts chunks[2] to
            // chunks[4]. Chunks beyond the fifth are ignored.
            String[] chunks = id.split(":");  // must have 5 chunks
            return LLMStructuredRef.forOpenAIFineTunedSavedModelVersion(chunks[2], chunks[3], chunks[4]);
        } else if (id.startsWith("savedmodel:finetuned_azureopenai:")) {  // fine-tuned azureopenai model has the id like savedmodel:finetuned_azureopenai:conn_id:llm_id:version_id
            String[] chunks = id.split(":");  // must have 5 chunks
            return LLMStructuredRef.forAzureOpenAIFineTunedSavedModelVersion(chunks[2], chunks[3], chunks[4]);
        } else if (id.startsWith("savedmodel:finetuned_huggingfacelocal:")) {  // fine-tuned huggingfacelocal model has the id like savedmodel:finetuned_huggingfacelocal:conn_id:llm_id:version_id
            String[] chunks = id.split(":");  // must have 5 chunks
            return LLMStructuredRef.forHuggingfaceLocalFineTunedSavedModelVersion(chunks[2], chunks[3], chunks[4]);
        } else if (id.startsWith("savedmodel:finetuned_bedrock:")) {  // fine-tuned bedrock model has the id like savedmodel:finetuned_bedrock:conn_id:llm_id:version_id
            String[] chunks = id.split(":");  // must have 5 chunks
            return LLMStructuredRef.forBedrockFineTunedSavedModelVersion(chunks[2], chunks[3], chunks[4]);
        } else if (id.startsWith("openai:")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forOpenAIConnection(chunks[1], chunks[2]);
        } else if (id.startsWith("azureopenai-model:")) {
        	String[] chunks = id.split(":", 3);
        	// Both Azure OpenAI prefixes feed the same factory; the LLMType argument decides
        	// whether the third segment is stored as model or as deployment.
        	return LLMStructuredRef.forAzureAIConnection(chunks[1], chunks[2],LLMType.AZURE_OPENAI_MODEL);
        } else if (id.startsWith("azureopenai:")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forAzureAIConnection(chunks[1], chunks[2], LLMType.AZURE_OPENAI_DEPLOYMENT);
        } else if (id.startsWith("azureaifoundry:")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forAzureAIConnection(chunks[1], chunks[2], LLMType.AZURE_AI_FOUNDRY_DEPLOYMENT);
        } else if (id.startsWith("cohere")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forCohereConnection(chunks[1], chunks[2]);
        } else if (id.startsWith("mistralai:")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forMistralAIConnection(chunks[1], chunks[2]);
        } else if (id.startsWith("anthropic")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forAnthropicConnection(chunks[1], chunks[2]);
        } else if (id.startsWith("vertex:")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forVertexConnection(chunks[1], chunks[2]);
        } else if (id.startsWith("bedrock")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forBedrockConnection(chunks[1], chunks[2]);
        } else if (id.startsWith("stabilityai")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forStabilityAIConnection(chunks[1], chunks[2]);
        } else if (id.startsWith("nvidia-nim")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forNvidiaNimConnection(chunks[1], chunks[2]);
        } else if (id.startsWith("huggingfaceapi:")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forHuggingFaceAPIConnection(chunks[1], chunks[2]);
        } else if (id.startsWith("mosaicml:")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forMosaicMLConnection(chunks[1], chunks[2]);
        } else if (id.startsWith("huggingfacelocal:")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forHuggingFaceLocalModel(chunks[1], chunks[2]);
        } else if (id.startsWith("databricksllm:")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forDatabricksLLMConnection(chunks[1], chunks[2]);
        } else if (id.startsWith("snowflakecortex:")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forSnowflakeCortexLLMConnection(chunks[1], chunks[2]);
        } else if (id.startsWith("retrievalaugmented:")) {  // legacy
            // Legacy ids are not kept as written. The factory hashes them into a
            // retrieval-augmented-llm ref, so encodeToId on the result returns a
            // "retrieval-augmented-llm:" id rather than the input string.
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forRetrievalAugmented(chunks[1], chunks[2]);
        } else if (id.startsWith("retrieval-augmented-llm:")) {
        	String[] chunks = id.split(":");
        	if (chunks.length == 2) {
        		return LLMStructuredRef.forRetrievalAugmentedLLM(chunks[1]);
        	} else if (chunks.length == 3) {
        		return LLMStructuredRef.forRetrievalAugmentedLLMVersion(chunks[1], chunks[2]);
        	} else {
        		throw new IllegalArgumentException("Invalid Retrieval Augmented LLM ID: " + id);
        	}
        } else if (id.startsWith("custom:")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forCustomConnection(chunks[1], chunks[2]);
        } else if (id.startsWith("sagemaker-generic:")) {
            String[] chunks = id.split(":");
            // valueOf throws IllegalArgumentException unless the third segment exactly matches a
            // CustomSageMakerModelType constant name, which is what encodeToId writes via name().
            return LLMStructuredRef.forGenericSageMakerConnection(chunks[1], SageMakerGenericLLMConnection.CustomSageMakerModelType.valueOf(chunks[2]));
        } else if (id.startsWith("azure-llm:")) {
            String[] chunks = id.split(":", 3);
            return LLMStructuredRef.forAzureLLMConnection(chunks[1], chunks[2]);
        }
        throw new IllegalArgumentException("Invalid LLM id: " + id);
    }
    
    public static Optional<LLMStructuredRef> safeDecodeId(String id) {
        try {
            // Catches RuntimeException, so index errors from short ids and valueOf failures both
            // become an empty Optional plus a warning. A null id also ends up here, because
            // id.startsWith throws NullPointerException.
            return Optional.of(decodeId(id));
        } catch (RuntimeException e) {
            logger.warn("Unable to decode LLM ID: " + id, e);
            return Optional.empty();
        }
    }
    
    public String encodeToId() {
    	// A null type makes this switch throw NullPointerException. Null string fields are
    	// concatenated as the text "null", so an OPENAI ref with model null encodes as
    	// "openai:conn:null".
    	switch(type) {
	    	case SAVED_MODEL_AGENT:
	    		// Agent and retrieval-augmented ids have two or three segments depending on
	    		// whether a version is set, matching the chunk-count check in decodeId.
	    		if (savedModelVersionId == null) {
	    			return "agent:" + savedModelSmartId;
	    		} else {
	    			return "agent:" + savedModelSmartId + ":" + savedModelVersionId;
	    		}
			case SAVED_MODEL_FINETUNED_OPENAI:
			    // Fine-tuned ids always have five segments. A null connection or version is
			    // written as "null" and reads back from decodeId as that literal string.
			    return "savedmodel:finetuned_openai:" + connection + ":" + savedModelSmartId + ":" + savedModelVersionId;
            case SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER:
                return "savedmodel:finetuned_huggingfacelocal:" + connection + ":" + savedModelSmartId + ":" + savedModelVersionId;
            case SAVED_MODEL_FINETUNED_AZURE_OPENAI:
                return "savedmodel:finetuned_azureopenai:" + connection + ":" + savedModelSmartId + ":" + savedModelVersionId;
            case SAVED_MODEL_FINETUNED_BEDROCK:
                return "savedmodel:finetuned_bedrock:" + connection + ":" + savedModelSmartId + ":" + savedModelVersionId;
	    	case OPENAI:
	    		return "openai:" + connection + ":" + model;
	    	case AZURE_OPENAI_MODEL:
	    		return "azureopenai-model:" + connection + ":" + model;
	    	case AZURE_OPENAI_DEPLOYMENT:
	    		return "azureopenai:" + connection + ":" + deployment;
	    	case AZURE_AI_FOUNDRY_DEPLOYMENT:
	    		return "azureaifoundry:" + connection + ":" + deployment;
	    	case MISTRALAI:
	    		return "mistralai:" + connection + ":" + model;
	    	case COHERE:
	    		return "cohere:" + connection + ":" + model;
	    	case ANTHROPIC:
	    		return "anthropic:" + connection + ":" + model;
	    	case VERTEX:
	    		return "vertex:" + connection + ":" + model;
	    	case BEDROCK:
	    		return "bedrock:" + connection + ":" + model;
	    	case STABILITYAI:
	    		return "stabilityai:" + connection + ":" + model;
	    	case HUGGINGFACE_TRANSFORMER_LOCAL:
	    	    return "huggingfacelocal:" + connection + ":" + model;
	        case RETRIEVAL_AUGMENTED:
                if (savedModelVersionId == null) {
                    return "retrieval-augmented-llm:" + savedModelSmartId;
                } else {
                    return "retrieval-augmented-llm:" + savedModelSmartId + ":" + savedModelVersionId;
                }
            case DATABRICKS:
            	return "databricksllm:" + connection + ":" + model;
            case SAGEMAKER_GENERICLLM:
                // Writes the enum constant name so decodeId can read it back with valueOf. A null
                // sageMakerModelType throws NullPointerException here.
                return "sagemaker-generic:" + connection + ":" + sageMakerModelType.name();
	        case AZURE_LLM:
	            return "azure-llm:" + connection + ":" + model;
            case CUSTOM:
                return "custom:" + connection + ":" + model;
            case SAVED_MODEL_FINETUNED_VERTEX: // not supported
            	throw new IllegalArgumentException("Unsupported LLM type: " + type);
            case SNOWFLAKE_CORTEX:
            	return "snowflakecortex:" + connection + ":" + model;
            case NVIDIA_NIM:
            	return "nvidia-nim:" + connection + ":" + model;
            case HUGGINGFACE_API:
            	return "huggingfaceapi:" + connection + ":" + model;
            case MOSAICML:
            	return "mosaicml:" + connection + ":" + model;
            default:
            	throw new IllegalArgumentException("Unknown LLM type: " + type);

    	}
    }

    /**
     * Changes only the connection field. id keeps the old encoded string, whereas
     * withOtherConnection returns a ref with a freshly computed id.
     */
    public void setConnection(String connection) {
        this.connection = connection;
    }

    public static LLMStructuredRef forAgentSavedModel(String savedModelSmartId) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.SAVED_MODEL_AGENT;
        ret.savedModelSmartId = savedModelSmartId;
        // Every factory sets type and fields first and encodes last, because encodeToId switches
        // on type and reads those fields.
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forAgentSavedModelVersion(String savedModelSmartId, String versionId) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.SAVED_MODEL_AGENT;
        ret.savedModelSmartId = savedModelSmartId;
        ret.savedModelVersionId = versionId;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forOpenAIFineTunedSavedModelVersion(String connection, String savedModelSmartId, String versionId) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.SAVED_MODEL_FINETUNED_OPENAI;
        ret.savedModelSmartId = savedModelSmartId;
        ret.savedModelVersionId = versionId;
        ret.connection = connection;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forOpenAIConnection(String connection, String model) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.OPENAI;
        ret.connection = connection;
        ret.model = model;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forMistralAIConnection(String connection, String model) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.MISTRALAI;
        ret.connection = connection;
        ret.model = model;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forAzureOpenAIFineTunedSavedModelVersion(String connection, String savedModelSmartId, String versionId) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.SAVED_MODEL_FINETUNED_AZURE_OPENAI;
        ret.savedModelSmartId = savedModelSmartId;
        ret.savedModelVersionId = versionId;
        ret.connection = connection;
        ret.id = ret.encodeToId();
        return ret;
    }


    public static LLMStructuredRef forAzureAIConnection(String connection, String identifier, LLMType llmType) {
        LLMStructuredRef ret = new LLMStructuredRef();
        // The LLMType argument decides whether identifier lands in model or deployment. Any type
        // other than the three Azure ones is rejected before a ref is returned.
        switch(llmType) {
            case AZURE_OPENAI_MODEL:
                ret.model = identifier;
                break;
            case AZURE_OPENAI_DEPLOYMENT:
            case AZURE_AI_FOUNDRY_DEPLOYMENT:
                ret.deployment = identifier;
                break;
            default:
                throw new IllegalArgumentException("Unsupported LLM Type "+llmType+" for Azure Open AI connection");
        }
        ret.type = llmType;
        ret.connection = connection;
        ret.id = ret.encodeToId();
        return ret;
    }


    public static LLMStructuredRef forCohereConnection(String connection, String model) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.COHERE;
        ret.connection = connection;
        ret.model = model;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forStabilityAIConnection(String connection, String model) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.STABILITYAI;
        ret.connection = connection;
        ret.model = model;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forAnthropicConnection(String connection, String model) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.ANTHROPIC;
        ret.connection = connection;
        ret.model = model;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forVertexConnection(String connection, String model) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.VERTEX;
        ret.connection = connection;
        ret.model = model;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forBedrockConnection(String connection, String model) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.BEDROCK;
        ret.connection = connection;
        ret.model = model;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forBedrockFineTunedSavedModelVersion(String connection, String savedModelSmartId, String versionId) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.SAVED_MODEL_FINETUNED_BEDROCK;
        ret.savedModelSmartId = savedModelSmartId;
        ret.savedModelVersionId = versionId;
        ret.connection = connection;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forHuggingfaceLocalFineTunedSavedModelVersion(String connection, String savedModelSmartId, String versionId) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER;
        ret.savedModelSmartId = savedModelSmartId;
        ret.savedModelVersionId = versionId;
        ret.connection = connection;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forDatabricksLLMConnection(String connection, String model) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.DATABRICKS;
        ret.connection = connection;
        ret.model = model;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forSnowflakeCortexLLMConnection(String connection, String model) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.SNOWFLAKE_CORTEX;
        ret.connection = connection;
        ret.model = model;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forHuggingFaceLocalModel(String connection, String modelId) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.HUGGINGFACE_TRANSFORMER_LOCAL;
        ret.connection = connection;
        ret.model = modelId;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forHuggingFaceAPIConnection(String connection, String model) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.HUGGINGFACE_API;
        ret.connection = connection;
        ret.model = model;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forMosaicMLConnection(String connection, String model) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.MOSAICML;
        ret.connection = connection;
        ret.model = model;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forNvidiaNimConnection(String connection, String modelId) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.NVIDIA_NIM;
        ret.connection = connection;
        ret.model = modelId;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forRetrievalAugmentedLLM(String savedModelSmartId) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.RETRIEVAL_AUGMENTED;
        ret.savedModelSmartId = savedModelSmartId;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forRetrievalAugmentedLLMVersion(String savedModelSmartId, String versionId) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.RETRIEVAL_AUGMENTED;
        ret.savedModelSmartId = savedModelSmartId;
        ret.savedModelVersionId = versionId;
        ret.id = ret.encodeToId();
        return ret;
    }

    /**
     * CRC32 of the UTF-8 bytes, formatted as zero-padded lowercase hex. The checksum fits in 32
     * bits, so the result is always 8 characters.
     */
    private static String crc32HashShort(String input) {
        CRC32 crc = new CRC32();
        crc.update(input.getBytes(StandardCharsets.UTF_8));
        return String.format("%08x", crc.getValue()).substring(0,8);
    }

    /**
     * Maps a legacy reference onto a retrieval-augmented-llm ref whose saved-model id is derived,
     * not looked up. It is the optional project key of the resolved location plus a dot, followed
     * by the short hash of "<id>:<ragModelId>". For example, if resolution yields project key P
     * and id K, and ragModelId is "m", the smart id becomes "P." followed by the 8 hex digits of
     * crc32 of "K:m".
     */
    @Deprecated(forRemoval = true)
    public static LLMStructuredRef forRetrievalAugmented(String rkSmartOrNotId, String ragModelId) {
        String targetSmId = "";

        String rkId;
        try {
            AnyLoc rkSmartLoc = AnyLoc.resolveFull(rkSmartOrNotId);
            // Appended only after resolveFull returns, so the project prefix is absent whenever
            // resolution fails.
            targetSmId += rkSmartLoc.getProjectKey() + ".";
            rkId = rkSmartLoc.getId();
        } catch (Throwable ignored) {
            rkId = rkSmartOrNotId;
        }

        targetSmId += crc32HashShort(rkId + ":" + ragModelId);
        return LLMStructuredRef.forRetrievalAugmentedLLM(targetSmId);
    }

    public static LLMStructuredRef forCustomConnection(String connection, String customModelId) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type  = LLMType.CUSTOM;
        ret.connection = connection;
        ret.model = customModelId;
        ret.id = ret.encodeToId();
        return ret;
    }

    public static LLMStructuredRef forGenericSageMakerConnection(String connection, SageMakerGenericLLMConnection.CustomSageMakerModelType modelType) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.SAGEMAKER_GENERICLLM;
        ret.connection = connection;
        ret.sageMakerModelType = modelType;
        ret.id = ret.encodeToId();
        return ret;
    }
    
    public static LLMStructuredRef forAzureLLMConnection(String connection, String model) {
        LLMStructuredRef ret = new LLMStructuredRef();
        ret.type = LLMType.AZURE_LLM;
        ret.model = model;
        ret.connection = connection;
        ret.id = ret.encodeToId();
        return ret;
    }
    
    
    
    /**
     * Returns a Finetuned LLMRef based on the llmType, connection, model, and version
     */
    public static LLMStructuredRef forFinetunedSavedModelVersion(LLMType llmType, String connection, String savedModelSmartId, String version) {
        // Accepts only the four fine-tuned types that have a string form.
        // SAVED_MODEL_FINETUNED_VERTEX and all base provider types fall to the default branch and
        // throw.
        switch (llmType) {
            case SAVED_MODEL_FINETUNED_OPENAI:
                return LLMStructuredRef.forOpenAIFineTunedSavedModelVersion(connection, savedModelSmartId, version);
            case SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER:
                return LLMStructuredRef.forHuggingfaceLocalFineTunedSavedModelVersion(connection, savedModelSmartId, version);
            case SAVED_MODEL_FINETUNED_AZURE_OPENAI:
                return LLMStructuredRef.forAzureOpenAIFineTunedSavedModelVersion(connection, savedModelSmartId, version);
            case SAVED_MODEL_FINETUNED_BEDROCK:
                return LLMStructuredRef.forBedrockFineTunedSavedModelVersion(connection, savedModelSmartId, version);
            default:
                throw new IllegalArgumentException("Unsupported fine-tuned llm type");
        }
    }

    /**
     * Convenience method to get name of the saved modeltype for openai, azureopenai, bedrock and local huggingface llms, returns null for others
     */
    public String getFinetunedModelMetaName() {
        // Each branch matches both the base provider type and its fine-tuned saved-model type, so
        // a plain OPENAI or BEDROCK ref gets a label too. AZURE_OPENAI_DEPLOYMENT and
        // AZURE_AI_FOUNDRY_DEPLOYMENT match no branch and return null. A new set is built on every
        // call.
        if (Sets.newHashSet(LLMType.OPENAI, LLMType.SAVED_MODEL_FINETUNED_OPENAI).contains(this.type)) {
            return "OpenAI fine-tuned Saved Model";
        } else if (Sets.newHashSet(LLMType.AZURE_OPENAI_MODEL, LLMType.SAVED_MODEL_FINETUNED_AZURE_OPENAI).contains(this.type)) {
            return "Azure OpenAI fine-tuned Saved Model";
        } else if (Sets.newHashSet(LLMType.BEDROCK, LLMType.SAVED_MODEL_FINETUNED_BEDROCK).contains(this.type)) {
            return "AWS Bedrock fine-tuned Saved Model";
        } else if (Sets.newHashSet(LLMType.HUGGINGFACE_TRANSFORMER_LOCAL, LLMType.SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER).contains(this.type)) {
            return "Local Huggingface fine-tuned Saved Model";
        } else {
            return null;
        }
    }

    
    /**
     * True for the saved-model-based types, whose ids carry a saved-model smart id. The
     * connection-plus-model types and the SageMaker, custom and Azure LLM types return false.
     */
    public boolean isProjectBound() {
        switch(this.type) {
            case SAVED_MODEL_AGENT:
            case SAVED_MODEL_FINETUNED_OPENAI:
            case SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER:
            case SAVED_MODEL_FINETUNED_AZURE_OPENAI:
            case SAVED_MODEL_FINETUNED_BEDROCK:
            case RETRIEVAL_AUGMENTED:
            case SAVED_MODEL_FINETUNED_VERTEX:
                return true;

            default:
                return false;
        }
        
    }

    public boolean isCompatibleWithInteractionLoggingAndMetrics() {
        // Only the agent and retrieval-augmented types qualify; fine-tuned saved models return
        // false even though isProjectBound is true for them.
        return switch (this.type) {
            case SAVED_MODEL_AGENT, RETRIEVAL_AUGMENTED -> true;
            default -> false;
        };
    }

    public String getMinimallyLeakyModelNameForReporting() {
        // Reports only the model field. Deployment-based Azure, agent, retrieval-augmented,
        // fine-tuned and SageMaker refs have no model and give "unknown", as does an empty model
        // string.
        return !Strings.isNullOrEmpty(this.model) ? this.model : "unknown";
    }

    /**
     * Compares encoded ids, so the cached id field is ignored: two refs built differently but
     * encoding to the same string are equal. The instanceof check returns false for null. Because
     * encodeToId can throw, equals throws for SAVED_MODEL_FINETUNED_VERTEX or a null type.
     */
    @Override
    public boolean equals(Object other) {
        if(!(other instanceof LLMStructuredRef)) return false;
        return this.encodeToId().equals(((LLMStructuredRef)other).encodeToId());
    }

    /**
     * Derived from the same string as equals, which keeps the two consistent. The fields are
     * public and mutable, so changing one while the ref sits in a hash-based collection changes
     * its hash.
     */
    @Override
    public int hashCode() {
        return this.encodeToId().hashCode();
    }

    /**
     * Used only by safeDecodeId to report ids that fail to decode.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.id");
}

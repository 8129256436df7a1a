/*
 * Translates a provider-neutral image generation query into the JSON request body of one model
 * family, and turns that family's JSON reply back into a response carrying one image string per
 * generated image. The static get method picks an implementation from a GenericLLMHandling value.
 * Each implementation pairs a prepare method, which checks the edit mode and mask mode and fails
 * with IllegalArgumentException before any request is built, with a parse method that also
 * receives the original query. All three implementations write to the one shared static logger.
 */
package com.daltetra.dip.llm.online.sagemakergeneric;

import static com.daltetra.dip.llm.utils.ImageGenerationUtils.isHighQualitySynonym;
import static com.daltetra.dip.utils.JF.obj;

import com.daltetra.dip.llm.online.LLMClient.ImageGenerationImage;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationResponse;
import com.daltetra.dip.llm.utils.AspectRatioMatcher;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF.ObjectBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Iterables;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public interface GenericImageGenerationLLMMarshall {

    /**
     * Builds the request body from the query. Unsupported edit or mask modes are rejected here by
     * throwing, so callers should expect IllegalArgumentException (or NotImplementedException on
     * Titan) rather than a malformed body.
     */
    public JsonObject prepareImageGenerationQuery(ImageGenerationQuery query);
    /**
     * Every implementation casts rootElt to JsonObject, so a reply that is not a JSON object fails
     * with ClassCastException instead of IOException.
     */
    public ImageGenerationResponse parseImageGenerationResponse(JsonElement rootElt, ImageGenerationQuery query) throws IOException;
    
    /**
     * Sends positive and negative prompts in a single text_prompts array, telling them apart only
     * by the sign of each entry's weight.
     */
    public static class StabilityAIStableDiffusion10ImageGenerationMarshall implements GenericImageGenerationLLMMarshall {
        @Override
        public JsonObject prepareImageGenerationQuery(ImageGenerationQuery query) {
            ObjectBuilder ob = obj();
            JsonArray text_prompts = new JsonArray();
            ob.with("text_prompts", text_prompts);
            // A positive prompt carries a weight only when one was set, so unset weights fall back
            // to the service default.
            query.prompts.stream().map(textPrompt -> {
                JsonObject o = new JsonObject();
                o.addProperty("text", textPrompt.prompt);
                if(textPrompt.weight != null) {
                    o.addProperty("weight", textPrompt.weight);
                }
                return o;
            }).forEach(text_prompts::add);
            // Negative prompts are negated so the model pushes away from them: a weight of 0.7
            // becomes -0.7, and an unweighted negative prompt is sent as -1.0.
            query.negativePrompts.stream().map(textPrompt -> {
                JsonObject o = new JsonObject();
                o.addProperty("text", textPrompt.prompt);
                if(textPrompt.weight != null) {
                    o.addProperty("weight", -textPrompt.weight.doubleValue());
                } else {
                    o.addProperty("weight", -1.0);
                }
                return o;
            }).forEach(text_prompts::add);
            if (query.originalImage != null) {
                // Must run before the switch below, because switching on a null enum would throw
                // NullPointerException.
                query.throwIfNullOriginalImageEditionMode();
                switch(query.originalImageEditionMode) {
                case OUTPAINTING:
                    throw new IllegalArgumentException("Outpainting not supported on SDXL");
                case CONTROLNET_STRUCTURE:
                case CONTROLNET_SKETCH:
                    throw new IllegalArgumentException("Controlnet mode not supported on Bedrock SDXL, use the StabilityAI provider instead.");
                case VARY:
                    throw new IllegalArgumentException("No-prompt vary mode not supported on SDXL");
                // Mask-free edits need no extra fields; the shared code after the switch adds
                // init_image and image_strength.
                case MASK_FREE:
                    // nothing special to do
                    break;
                // Inpainting requires a mask mode, and only two are accepted: a separate mask
                // image with black regions, or the original image's own alpha channel.
                case INPAINTING:
                    if (query.maskMode == null) {
                        throw new IllegalArgumentException("Mask mode invalid or not specified for inpainting on SDXL");
                    }
                    switch(query.maskMode) {
                    case MASK_IMAGE_ALPHA:
                        throw new IllegalArgumentException("Mask alpha not supported on SDXL");
                    case MASK_IMAGE_BLACK:
                        ob.with("mask_source", "MASK_IMAGE_BLACK");
                        if(query.maskImage == null) {
                            throw new IllegalArgumentException("Missing mask image");
                        }
                        ob.with("mask_image", query.maskImage);
                        break;
                    // The mask comes from the alpha channel of init_image, so no mask_image field
                    // is sent in this case.
                    case ORIGINAL_IMAGE_ALPHA:
                        ob.with("mask_source", "INIT_IMAGE_ALPHA");
                        break;
                    case TEXT:
                        throw new IllegalArgumentException("Text mask not supported on SDXL");                        
                    default:
                        throw new IllegalArgumentException("Unsupported mask mode on SDXL: "+query.maskMode);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Image edition mode not supported: "+query.originalImageEditionMode);
                }

                // All modes need the original image on SD1.0
                ob.with("init_image", query.originalImage);
                
                // The weight is clamped to [0, 1] with a warning and sent unchanged as
                // image_strength, for example 1.4 becomes 1 and -0.2 becomes 0. Unlike the Stable
                // Image marshall below, it is not inverted.
                if (query.originalImageWeight != null) {
                    double imageStrength = query.originalImageWeight;
                    if (imageStrength < 0) {
                        logger.warn("Ignoring negative `originalImageWeight`, using 0 for `image_strength` instead.");
                        imageStrength = 0;
                    }
                    if (imageStrength > 1) {
                        logger.warn("Ignoring `originalImageWeight` above 1, using 1 for `image_strength` instead.");
                        imageStrength = 1;
                    }
                    ob.with("image_strength", imageStrength);
                }
            }
            if (query.nbImagesToGenerate != null) {
                ob.with("samples", query.nbImagesToGenerate);
            }
            if (query.height != null) {
                ob.with("height", query.height);
            }
            if (query.width != null) {
                ob.with("width", query.width);
            }
            if (query.seed != null) {
                ob.with("seed", query.seed);
            }
            // Quality maps to diffusion steps: high-quality synonyms give 50, "standard" sends
            // nothing, "low" gives 10, and a plain number is used directly within bounds. Anything
            // else is only logged.
            if (query.quality != null) {
                if(isHighQualitySynonym(query.quality)) {
                    ob.with("steps", 50);
                } else if("standard".equals(query.quality)) {
                    // default, don't pass anything
                } else if("low".equals(query.quality)) {
                    ob.with("steps", 10);
                } else if (StringUtils.isNotEmpty(query.quality) && query.quality.length() <= 9 && StringUtils.isNumeric(query.quality)) {
                    int steps = Integer.parseInt(query.quality);
                    if (steps < 10) {
                        logger.warn(String.format("Ignoring steps '%d' below 10, using 10.", steps));
                        steps = 10;
                    }
                    else if (steps > 150) {
                        logger.warn(String.format("Ignoring steps '%d' above 150, using 150.", steps));
                        steps = 150;
                    }
                    ob.with("steps", steps);
                }
                else {
                    logger.warn("Invalid quality setting for SDXL 1.0: "+query.quality);
                }
            }
            if (query.fidelity != null) {
                // 0 -> 0, 1 -> 35, linear
                double cfgScale = query.fidelity * 35.0;
                ob.with("cfg_scale", cfgScale);
            }
            if (query.style != null) {
                ob.with("style_preset", query.style);
            }
            // The request is logged only when no original or mask image is attached, which keeps
            // image payloads out of the log.
            if(query.originalImage == null && query.maskImage == null) {
                logger.info("SDXL request: " + JSON.log(ob.get()));
            }
            return ob.get();
        }

        @Override
        public ImageGenerationResponse parseImageGenerationResponse(JsonElement rootElt, ImageGenerationQuery query)
                throws IOException {
            JsonObject jo = (JsonObject)rootElt;
            ImageGenerationResponse ret = new ImageGenerationResponse();
            // A missing result field counts as success; only a primitive result other than
            // "success" aborts with the whole reply in the message.
            if(jo.has("result") && jo.get("result").isJsonPrimitive() && !"success".equals(jo.get("result").getAsString())) {
                throw new IOException("Stable Diffusion generation failed: "+JSON.log(jo));
            }
            // A reply without an artifacts array yields an empty image list rather than an error.
            // Each artifact must be an object with a base64 field, or the cast or getAsString call
            // fails.
            if(jo.has("artifacts") && jo.get("artifacts").isJsonArray()) {
                JsonArray images = jo.get("artifacts").getAsJsonArray();
                for(JsonElement elt : images) {
                    JsonObject oelt = (JsonObject)elt;
                    ret.images.add(new ImageGenerationImage(oelt.get("base64").getAsString()));
                }
            }
            return ret;
        }
    }
    
    /**
     * Serves several Stable Image family models. The constructor arguments decide which name
     * appears in messages and whether an original image may be sent at all.
     */
    public static class StabilityAIStableImageGenerationMarshall implements GenericImageGenerationLLMMarshall {

        private final String displayModelName;
        private final boolean supportsImage2Image;
        
        public StabilityAIStableImageGenerationMarshall(String displayModelName, boolean supportsImage2Image) {
            this.displayModelName = displayModelName;
            this.supportsImage2Image = supportsImage2Image;
        }
        
        /**
         * Shared by all instances. width and height are handed to fuzzyMatch, and its result is
         * sent as aspect_ratio, since these models take no explicit pixel size.
         */
        private static final AspectRatioMatcher aspectRatioMatcher = new AspectRatioMatcher("1:1", "16:9", "9:16", "21:9", "9:21", "2:3", "3:2", "4:5", "5:4");

        @Override
        public JsonObject prepareImageGenerationQuery(ImageGenerationQuery query) {
            ObjectBuilder ob = obj();
            // Prompts are sent as concatenated strings, so per-prompt weights from the query are
            // not carried over.
            ob.with("prompt", query.getConcatenatedPrompts());
            ob.with("negative_prompt", query.getConcatenatedNegativePrompts());
            // Only mask-free image-to-image is accepted; every other edit mode, and any original
            // image on a model built without image-to-image support, throws.
            if(query.originalImage != null) {
                if(!this.supportsImage2Image) {
                    throw new IllegalArgumentException(String.format("originalImage specified but Bedrock %s does not support image to image mode.", displayModelName));
                }
                query.throwIfNullOriginalImageEditionMode();
                switch(query.originalImageEditionMode) {
                case MASK_FREE:
                    // The model expects how strongly to change the image, the inverse of the
                    // query's weight. A weight of 0.3 sends 0.7, a weight of 1 or more sends 0,
                    // and 0 or less sends 1. When the weight is null, no strength is sent.
                    if(query.originalImageWeight != null) {
                        // The value sent needs to be the "strength to leave the original image" value
                        double originalImageWeight = query.originalImageWeight;
                        if(originalImageWeight >= 1) {
                            ob.with("strength", 0);
                        } else if(originalImageWeight <= 0) {
                            ob.with("strength", 1);
                        } else {
                            ob.with("strength", 1.0 - originalImageWeight);
                        }
                    }
                    ob.with("image", query.originalImage);
                    ob.with("mode", "image-to-image");
                    break;
                default:
                    throw new IllegalArgumentException("Not supported edition mode: "+query.originalImageEditionMode);
                }
            }
            // Both dimensions are needed; if only one is set, no aspect_ratio is sent.
            if (query.width != null && query.height != null) {
                ob.with("aspect_ratio", aspectRatioMatcher.fuzzyMatch(query.width, query.height));
            }
            if (query.seed != null) {
                ob.with("seed", query.seed);
            }
            // style and fidelity are only warned about, while quality and nbImagesToGenerate are
            // dropped without a message.
            if (query.style != null) {
                logger.warn(String.format("style specified but ignored for Bedrock %s.", displayModelName));
            }
            if (query.fidelity != null) {
                logger.warn(String.format("fidelity specified but ignored for Bedrock %s.", displayModelName));
            }
            // quality is ignored
            return ob.get();
        }

        @Override
        public ImageGenerationResponse parseImageGenerationResponse(JsonElement rootElt, ImageGenerationQuery query)
                throws IOException {
            JsonObject jo = (JsonObject)rootElt;
            ImageGenerationResponse ret = new ImageGenerationResponse();
            // The finish_reasons array is mandatory. A null entry means a normal finish, and any
            // non-null entry aborts with that reason in the message.
            if(!jo.has("finish_reasons") || !jo.get("finish_reasons").isJsonArray()) {
                throw new IOException(String.format("%s generation failed, bad response schema. Expected 'finish_reasons' array field, got:  %s", displayModelName, JSON.log(jo)));
            }
            for (JsonElement reason: jo.getAsJsonArray("finish_reasons")) {
                if (!reason.isJsonNull()) {
                    throw new IOException(String.format("%s generation failed with finished reason '%s'. Got response: %s", displayModelName, reason, JSON.log(jo)));
                }
            }
            if (!jo.has("images") || !jo.get("images").isJsonArray()) {
                throw new IOException(String.format("%s generation failed, bad response schema. Expected 'images' array field, got:  %s", displayModelName, JSON.log(jo)));
            }
            JsonArray images = jo.getAsJsonArray("images");
            // A count other than one is only warned about; every entry is still added, and each
            // must be a JSON string.
            if (Iterables.size(images) != 1) {
                logger.warn("Expected a single image in the response but instead got: "+Iterables.size(images));
            }
            for(JsonElement elt : images) {
                ret.images.add(new ImageGenerationImage(elt.getAsString()));
            }

            // additional info
            ret.additionalInformation = new JsonObject();
            // Copies seeds and finish_reasons for the caller. If seeds is absent, Gson stores a
            // JSON null under that key.
            ret.additionalInformation.add("seeds", jo.get("seeds"));
            ret.additionalInformation.add("finish_reasons", jo.get("finish_reasons"));

            return ret;
        }
    }
    
    /**
     * Chooses a taskType from whether an original image is given and from its edit mode, fills the
     * matching parameter object, then adds one imageGenerationConfig common to all task types.
     */
    public static class AmazonTitanImageGenerationMarshall implements GenericImageGenerationLLMMarshall {
        
        @Override
        public JsonObject prepareImageGenerationQuery(ImageGenerationQuery query) {
            ObjectBuilder ob = obj();
            // For plain text-to-image, negativeText is added only when negative prompts exist.
            if(query.originalImage == null) {
                ob.with("taskType", "TEXT_IMAGE");
                ObjectBuilder textToImageParams = obj();
                textToImageParams.with("text", query.getConcatenatedPrompts());
                if (!query.negativePrompts.isEmpty()) {
                    textToImageParams.with("negativeText", query.getConcatenatedNegativePrompts());
                }
                ob.with("textToImageParams", textToImageParams.get());
            } else {
                query.throwIfNullOriginalImageEditionMode();
                switch (query.originalImageEditionMode) {
                // VARY and MASK_FREE both become an image variation task. The single original
                // image goes into a one-element images array, and text is optional here.
                case VARY:
                case MASK_FREE:
                    ob.with("taskType", "IMAGE_VARIATION");
                    ObjectBuilder imageVariationParams = obj();
                    JsonArray images = new JsonArray();
                    images.add(query.originalImage);
                    imageVariationParams.with("images", images);
                    if(!query.prompts.isEmpty()) { // optional
                        imageVariationParams.with("text", query.getConcatenatedPrompts());
                    }
                    if (!query.negativePrompts.isEmpty()) {
                        imageVariationParams.with("negativeText", query.getConcatenatedNegativePrompts());
                    }
                    // Clamped to [0.2, 1.0] with a warning, for example 0.1 becomes 0.2 and 1.3
                    // becomes 1.0.
                    if (query.originalImageWeight != null) {
                        double similarityStrength = query.originalImageWeight;
                        if (similarityStrength < 0.2) {
                            logger.warn(String.format("Ignoring originalImageWeight '%f' below 0.2 on Titan, using 0.2.", similarityStrength));
                            similarityStrength = 0.2;
                        }
                        if (similarityStrength > 1) {
                            logger.warn(String.format("Ignoring originalImageWeight '%f' above 1.0 on Titan, using 1.0.", similarityStrength));
                            similarityStrength = 1.0;
                        }
                        imageVariationParams.with("similarityStrength", similarityStrength);
                    }
                    ob.with("imageVariationParams", imageVariationParams.get());
                    break;
                case OUTPAINTING:
                    throw new NotImplementedException("outpainting");
                // Inpainting needs a mask mode, and only two work here: a black-region mask image,
                // or a text prompt from which the service derives the mask.
                case INPAINTING:
                    if(query.maskMode == null) {
                        throw new IllegalArgumentException("Invalid mask mode while using inpainting.");
                    }
                    ob.with("taskType", "INPAINTING");
                    ObjectBuilder inPaintingParams = obj();                    
                    switch(query.maskMode) {
                    case MASK_IMAGE_ALPHA:
                        throw new IllegalArgumentException("INPAINTING image editing mode does not support MASK_IMAGE_ALPHA mask mode.");
                    case MASK_IMAGE_BLACK:
                        if(query.maskImage == null) {
                            throw new IllegalArgumentException("When using MASK_IMAGE_BLACK mask mode a mask image must be specified.");
                        }
                        inPaintingParams.with("maskImage", query.maskImage);
                        break;
                    case ORIGINAL_IMAGE_ALPHA:
                        throw new IllegalArgumentException("INPAINTING image editing mode does not support ORIGINAL_IMAGE_ALPHA mask mode.");
                    case TEXT:
                        if(query.maskPrompt == null) {
                            throw new IllegalArgumentException("When using TEXT mask mode a mask prompt must be specified to generate a mask.");
                        }
                        inPaintingParams.with("maskPrompt", query.maskPrompt);
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported mask mode on Titan: "+query.maskMode);
                    }
                    // Unlike text-to-image, text and negativeText are always set here, even when
                    // the prompt lists are empty.
                    inPaintingParams.with("image", query.originalImage);
                    inPaintingParams.with("text", query.getConcatenatedPrompts());
                    inPaintingParams.with("negativeText", query.getConcatenatedNegativePrompts());
                    ob.with("inPaintingParams", inPaintingParams.get());
                    break;
                default:
                    throw new IllegalArgumentException("Image edition mode not supported on Titan: "+query.originalImageEditionMode);
                }
            }
            
            // Built for every task type. Each setting is added only when the query provides it, so
            // unset values use the service defaults.
            ObjectBuilder imageGenerationConfig = obj();
            if (query.nbImagesToGenerate != null) {
                imageGenerationConfig.with("numberOfImages", query.nbImagesToGenerate);
            }
            if (query.height != null) {
                imageGenerationConfig.with("height", query.height);
            }
            if (query.width != null) {
                imageGenerationConfig.with("width", query.width);
            }
            if (query.seed != null) {
                // A seed is honoured only for text-to-image; with an original image it is dropped
                // with a warning.
                if(query.originalImage != null) {
                    logger.warn("Passing a seed is not supported with an original image when using Titan, ignoring seed.");
                } else {
                    imageGenerationConfig.with("seed", query.seed);
                }
            }
            // Only two quality levels exist here: high-quality synonyms map to "premium", and
            // "standard" sends nothing. "low" and numeric values are rejected with a warning.
            if (query.quality != null) {
                if(isHighQualitySynonym(query.quality)) {
                    imageGenerationConfig.with("quality", "premium");
                } else if("standard".equals(query.quality)) {
                    // default
                } else {
                    logger.warn("Invalid quality setting for Titan: "+query.quality);
                }
            }
            // Linear mapping without clamping: fidelity 0.5 gives 1.1 + 4.45 = 5.55, and
            // out-of-range fidelity yields out-of-range values.
            if (query.fidelity != null) { // 0.0 => 1.1 and 1.0 => 10 for cfgScale
                double cfgScale = 1.1 + 8.9 * query.fidelity;
                imageGenerationConfig.with("cfgScale", cfgScale);
            }
            if (query.style != null) {
                logger.warn("style specified but ignored for Titan.");
            }
            ob.with("imageGenerationConfig", imageGenerationConfig.get());
            if(query.originalImage == null && query.maskImage == null) {
                logger.info("Titan request: " + JSON.log(ob.get()));
            }
            return ob.get();
        }
 
        @Override
        public ImageGenerationResponse parseImageGenerationResponse(JsonElement rootElt, ImageGenerationQuery query) throws IOException {
            // An error field holding a primitive aborts with its text. A reply without an images
            // array returns an empty response, and each image entry must be a JSON string.
            JsonObject jo = (JsonObject)rootElt;
            ImageGenerationResponse ret = new ImageGenerationResponse();
            if(jo.has("error") && jo.get("error").isJsonPrimitive()) {
                throw new IOException("Titan generation failed: "+jo.get("error").getAsString());
            }
            if(jo.has("images") && jo.get("images").isJsonArray()) {
                JsonArray images = jo.get("images").getAsJsonArray();
                for(JsonElement elt : images) {
                    ret.images.add(new ImageGenerationImage(elt.getAsString()));
                }
            }
            return ret;
        }
        
    }
    
    /**
     * Interface fields are implicitly static and final, so this one logger instance is shared by
     * every implementation above.
     */
    public static DKULogger logger = DKULogger.getLogger("dku.llm.aws.marshalling");
    
    /**
     * Returns a new marshall on each call. Only the Stable Diffusion 3 family is built with
     * image-to-image enabled. An unmapped family throws Error rather than an exception, so
     * handlers that catch only Exception will not intercept it.
     */
    public static GenericImageGenerationLLMMarshall get(GenericLLMHandling family) {
        switch(family) {
        case AMAZON_TITAN: return new AmazonTitanImageGenerationMarshall();
        case STABILITYAI_STABLE_DIFFUSION_10: return new StabilityAIStableDiffusion10ImageGenerationMarshall();
        case STABILITYAI_STABLE_IMAGE_CORE: return new StabilityAIStableImageGenerationMarshall("Stable Image Core", false);
        case STABILITYAI_STABLE_DIFFUSION_3: return new StabilityAIStableImageGenerationMarshall("Stable Diffusion 3", true);
        case STABILITYAI_STABLE_IMAGE_ULTRA: return new StabilityAIStableImageGenerationMarshall("Stable Image Ultra", false);
        default: throw new Error("Unknown GenericLLMHandling family for image generation: "+family);
        }
    }
}

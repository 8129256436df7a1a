/*
 * Base of a chunk's multimodal content; type tags the kind of content in the serialized form.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

abstract class MultimodalPart {
   String type;

   MultimodalPart(String type) {
      this.type = type;
   }
}

/*
 * Abstract base for commands sent to the Python server. The PolyJSON mapping ties each type tag to
 * one of four subclasses, so a serialized command names its concrete type. A subclass with no
 * entry here has no tag in this mapping.
 */
package com.daltetra.dip.llm.io.commands;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2py.annotations.PyModel;

@PolyJSON(
        value = {
                @Mapping(type = "process-completion-query", value = ProcessSinglePromptCommand.class),
                @Mapping(type = "process-embedding-query", value = ProcessSingleEmbeddingCommand.class),
                @Mapping(type = "process-image-generation-query", value = ProcessSingleImageGenerationCommand.class),
                @Mapping(type = "process-reranking-query", value = ProcessSingleRerankingCommand.class)
        }
)
@PyModel
public abstract class PythonServerCommand {
}

# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py): the kernel of the embed
# documents recipe (`python -m daltetra.llm.rag.embed_documents_recipe PORT SECRET`), driven by EmbedDocumentsRecipeRunner
# with START (settings and the new version folder), CLEAR_KB, CHECK_EMBEDDING, UPDATE_KB (files of the chunks that Java
# extracted, as JSON lines, and of the chunk ids to add and to delete) and STOP; each answered SUCCESS or ERROR.
import json
import traceback

from daltetra._standin import serve
from daltetra.llm.rag.vector_store import SECURITY_TOKENS, check_local, embed, load, project_of, save, tokens_of

TEXT_PROPERTY = "DKU_GENERATED_EMBEDDING"
state = {}


def lines_of(path):
    with open(path, encoding="utf-8") as f:
        return [line.strip() for line in f if line.strip()]


def update(request):
    kb, store = state["kb"], state["store"]
    deleted = set(lines_of(request["chunksIdsToDelete"]))
    chunks = [c for c in store["chunks"] if c["id"] not in deleted]
    added = []
    for chunk_id, line in zip(lines_of(request["chunksIdsToAdd"]), lines_of(request["chunksToAdd"])):
        record = json.loads(line)
        text = record.pop(TEXT_PROPERTY, "")
        if record.get(SECURITY_TOKENS) is not None:
            record[SECURITY_TOKENS] = tokens_of(record[SECURITY_TOKENS])
        added.append({"id": chunk_id, "documentId": record.get("dku_file_path") or chunk_id, "text": text, "metadata": record})
    for chunk, vector in zip(added, embed(project_of(state["folder"]), kb["embeddingLLMId"], [c["text"] for c in added])):
        chunk["vector"] = vector
    store["chunks"] = chunks + added
    return {"type": "SUCCESS", "kbStatus": save(state["folder"], store)}


def handle(request, link):
    try:
        command = request.get("type")
        if command == "START":
            state["kb"] = json.loads(request["knowledgeBankSettings"])
            check_local(state["kb"])
            state["folder"] = request["runFolder"]
            state["store"] = dict(load(state["folder"]), distanceMetric=state["kb"].get("distanceMetric"),
                                  embeddingLLMId=state["kb"]["embeddingLLMId"])
        elif command == "CLEAR_KB":
            state["store"]["chunks"] = []
        elif command == "CHECK_EMBEDDING":
            embed(project_of(state["folder"]), state["kb"]["embeddingLLMId"], ["test"])
        elif command == "UPDATE_KB":
            return update(request)
        elif command != "STOP":
            raise ValueError("Unknown command %s" % command)
        return {"type": "SUCCESS"}
    except Exception as e:
        traceback.print_exc()
        return {"type": "ERROR", "message": "%s: %s" % (type(e).__name__, e)}


if __name__ == "__main__":
    serve(handle)

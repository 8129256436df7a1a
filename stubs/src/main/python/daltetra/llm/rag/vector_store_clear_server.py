# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py): the kernel that clears a
# knowledge bank's vector store (`python -m daltetra.llm.rag.vector_store_clear_server PORT SECRET`), started by
# KnowledgeBankDataService with {projectKey, retrievableKnowledge, folderPath: the version folder}.
from daltetra._standin import serve
from daltetra.llm.rag.vector_store import check_local, load, save


def handle(request, link):
    kb = request["retrievableKnowledge"]
    check_local(kb)
    store = load(request["folderPath"])
    save(request["folderPath"], dict(store, chunks=[]))
    return {"type": "SUCCESS", "removedChunks": len(store["chunks"])}


if __name__ == "__main__":
    serve(handle)

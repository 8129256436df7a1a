# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py): the retrieval-augmented
# LLM's kernel (`python -m daltetra.llm.rag.rag_query_server PORT SECRET`), started by LangchainBasedRAGServer on the
# async link. "start" gives the knowledge bank and the RAG settings; each completion query retrieves the nearest
# chunks of the user's message (or of its rewrite), asks the settings' LLM through the mesh with the chunks as
# context, and answers the text with its sources, whole or streamed.
import json
import sys

from daltetra._standin import NotInStandIn, serve_async
from daltetra.llm.rag.vector_store import KnowledgeBank, complete

state = {}


def text_of(message):
    if message.get("content") is not None:
        return message["content"]
    return "\n".join(p.get("text") or "" for p in message.get("parts") or [])


def search_input(messages, rag):
    strategy = rag.get("searchInputStrategySettings") or {}
    if strategy.get("strategy") != "REWRITE_QUERY":
        return text_of([m for m in messages if m.get("role") == "user"][-1])
    prompt = "%s\n%s" % (strategy.get("conditionalRetrievalPrompt") or "", strategy.get("rewritePrompt") or "")
    rewritten = complete(state["kb"].project_key, rag["llmId"], [{"role": "system", "content": prompt}] + messages)["text"]
    return None if rewritten.strip() == state["noRetrievalKey"] else rewritten


def sources_of(docs, rag):
    return [dict({"metadata": {k: str(v) for k, v in dict(d["metadata"], score=d["score"]).items()}},
                 **({"excerpt": {"type": "TEXT", "text": d["text"]}} if rag.get("includeContentInSources", True) else {}))
            for d in docs]


def answer(request):
    rag, messages = state["rag"], request["query"]["messages"]
    query = search_input(messages, rag)
    filters = [state.get("filter")]
    docs = state["kb"].current().search(query, rag, filters) if query is not None else []
    if not docs and query is not None and rag.get("noSourcesStrategy") == "FAIL":
        raise Exception("No sources found in the knowledge bank for this query")
    context = rag.get("contextMessage") or ""
    if docs:
        context += "\n\n" + "\n\n".join("[%d] %s" % (i + 1, d["text"]) for i, d in enumerate(docs))
    settings = dict(state.get("settings") or {}, **(request.get("settings") or {}))
    r = complete(state["kb"].project_key, rag["llmId"], [{"role": "system", "content": context}] + messages, settings)
    text, sources = r.get("text") or "", sources_of(docs, rag) if rag.get("printSources", True) else []
    if sources and rag.get("outputFormat") == "TEXT":
        text += "\n\nSources:\n" + "\n".join("- " + s.get("excerpt", {}).get("text", "") for s in sources)
    elif rag.get("outputFormat") == "JSON":
        text = json.dumps({"result": text, "sources": sources})
    usage = {k: r.get(k) for k in ("promptTokens", "completionTokens", "totalTokens", "finishReason")}
    return text, sources, usage


def handle(request):
    if request.get("type") == "start":
        state.update(kb=KnowledgeBank(request["knowledgeBankFullId"]), rag=request["ragSettings"], filter=request.get("filter"),
                     settings=request.get("defaultCompletionSettings"), noRetrievalKey=request.get("noRetrievalKey"))
        state["kb"].current()
        return [{"ok": True}]
    if request.get("type") != "process-completion-query":
        raise NotInStandIn("The request %s" % request.get("type"))
    text, sources, usage = answer(request)
    if not request.get("stream"):
        return [dict(usage, ok=True, text=text, sources=sources)]
    footer = dict(usage, type="footer", additionalInformation={"sources": sources})
    return [{"chunk": {"type": "content", "text": text}}, {"footer": {k: v for k, v in footer.items() if v is not None}}]


if __name__ == "__main__":
    serve_async(lambda request, link: iter(handle(request)), sys.argv)

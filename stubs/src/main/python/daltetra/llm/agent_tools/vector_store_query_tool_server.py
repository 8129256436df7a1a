# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py): the knowledge bank search
# tool's kernel (`python -m daltetra.llm.agent_tools.vector_store_query_tool_server PORT SECRET`), started by
# VectorStoreQueryToolServer on the async link: "start" names the knowledge bank, each "run-tool" answers the nearest
# chunks of its searchQuery as the tool's documents and sources.
import sys

from daltetra._standin import NotInStandIn, serve_async
from daltetra.llm.rag.vector_store import KnowledgeBank

state = {}


def source_item(doc, sources_settings):
    item = {"type": "TEXT", "text": doc["text"], "metadata": dict(doc["metadata"], score=doc["score"])}
    for field, key in (("title", "titleMetadata"), ("url", "urlMetadata")):
        if (sources_settings or {}).get(key):
            item[field] = doc["metadata"].get(sources_settings[key])
    return item


def handle(request):
    if request.get("type") == "start":
        state["kb"] = KnowledgeBank(request["knowledgeBankFullId"])
        state["kb"].current()
        return [{"ok": True}]
    if request.get("type") != "run-tool":
        raise NotInStandIn("The request %s" % request.get("type"))
    params = request.get("params") or {}
    filters = [request.get("filter")] + [f.get("filter") for f in request.get("callerFilters") or [] if f]
    docs = state["kb"].current().search(request.get("searchQuery") or "", params, filters, request.get("securityTokens"))
    items = [source_item(d, params.get("sourcesSettings")) for d in docs]
    if not params.get("includeScore"):
        docs = [{k: v for k, v in d.items() if k != "score"} for d in docs]
    return [{"output": {"documents": docs}, "sources": [{"items": items}] if items else []}]


if __name__ == "__main__":
    serve_async(lambda request, link: iter(handle(request)), sys.argv)

# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py): the local vector store of a
# knowledge bank, one JSON file in its version folder (the chunks with their text, metadata and vector), the
# embeddings and completions asked of the backend's LLM mesh, and the nearest chunks by the store's distance.
import io
import json
import math
import os
import re
import tarfile
import urllib.parse

from daltetra._standin import NotInStandIn, backend_call

STORE_FILE = "vector_store.json"
LOCAL_STORES = ("FAISS", "CHROMA", "QDRANT_LOCAL", "MILVUS_LOCAL")
TEXT_COLUMN = "DKU_TEXT_EMBEDDING_COLUMN"
SECURITY_TOKENS = "DKU_SECURITY_TOKENS"


def check_local(kb):
    if (kb.get("vectorStoreType") or "CHROMA") not in LOCAL_STORES:
        raise NotInStandIn("The vector store %s" % kb.get("vectorStoreType"))


def llm_path(project_key, what):
    return "publicapi/projects/%s/llms/%s" % (urllib.parse.quote(project_key), what)


def embed(project_key, llm_id, texts, batch=100):
    vectors = []
    for i in range(0, len(texts), batch):
        answer = backend_call(llm_path(project_key, "embeddings"),
                              body={"llmId": llm_id, "queries": [{"text": t} for t in texts[i:i + batch]]})
        for r in answer["responses"]:
            if not r.get("ok"):
                raise Exception("Embedding failed: %s" % r.get("errorMessage"))
            vectors.append(r["embedding"])
    return vectors


def complete(project_key, llm_id, messages, settings=None):
    answer = backend_call(llm_path(project_key, "completions"),
                          body={"llmId": llm_id, "queries": [{"messages": messages}], "settings": settings or {}})
    r = answer["responses"][0]
    if not r.get("ok"):
        raise Exception("Completion failed: %s" % r.get("errorMessage"))
    return r


def project_of(version_folder):
    """The project of a knowledge bank's version folder (knowledge-banks/PROJECT/ID/versions/VERSION)."""
    return os.path.normpath(version_folder).split(os.sep)[-4]


def load(folder):
    path = os.path.join(folder, STORE_FILE)
    if not os.path.exists(path):
        return {"chunks": []}
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def save(folder, store):
    """Writes the store and kb_status.json; gives the status."""
    path = os.path.join(folder, STORE_FILE)
    with open(path, "w", encoding="utf-8") as f:
        json.dump(store, f)
    status = {"nbChunks": len(store["chunks"]), "nbDocuments": len({c["documentId"] for c in store["chunks"]}),
              "fileSizeMb": os.path.getsize(path) / (1024.0 * 1024.0)}
    with open(os.path.join(folder, "kb_status.json"), "w", encoding="utf-8") as f:
        json.dump(status, f)
    return status


def similarity(metric, a, b):
    dot = sum(x * y for x, y in zip(a, b))
    if metric == "DOT_PRODUCT":
        return dot
    norms = math.sqrt(sum(x * x for x in a)) * math.sqrt(sum(y * y for y in b))
    return dot / norms if norms else 0.0


def number_or_text(v):
    try:
        return float(v)
    except (TypeError, ValueError):
        return "" if v is None else str(v)


def matches(clause, metadata):
    """A SimpleFilterClause (operator, column, value, clauses) on a chunk's metadata."""
    op = clause.get("operator")
    if op in ("AND", "OR"):
        results = [matches(c, metadata) for c in clause.get("clauses") or []]
        return all(results) if op == "AND" else any(results)
    v, want = metadata.get(clause.get("column")), clause.get("value")
    if op in ("DEFINED", "NOT_DEFINED"):
        return (v not in (None, "")) == (op == "DEFINED")
    if op in ("IN_ANY_OF", "IN_NONE_OF"):
        found = number_or_text(v) in [number_or_text(w) for w in want or []]
        return found == (op == "IN_ANY_OF")
    if op == "CONTAINS":
        return str(want) in ("" if v is None else str(v))
    if op == "MATCHES":
        return re.search(str(want), "" if v is None else str(v)) is not None
    a, b = number_or_text(v), number_or_text(want)
    if type(a) is not type(b):
        a, b = str(v), str(want)
    return {"EQUALS": a == b, "NOT_EQUALS": a != b, "GREATER_THAN": a > b, "LESS_THAN": a < b,
            "GREATER_OR_EQUAL": a >= b, "LESS_OR_EQUAL": a <= b}[op]


def tokens_of(value):
    """Security tokens: a JSON list, or one token."""
    try:
        tokens = json.loads(value)
    except (TypeError, ValueError):
        tokens = value
    return [str(t) for t in tokens] if isinstance(tokens, list) else [str(tokens)]


def allowed(chunk, tokens):
    return tokens is None or bool(set(chunk["metadata"].get(SECURITY_TOKENS) or []) & set(tokens))


def search(store, vector, settings, filters=(), tokens=None):
    """The nearest chunks, as (score, chunk), best first."""
    search_type = settings.get("searchType") or "SIMILARITY"
    if search_type not in ("SIMILARITY", "SIMILARITY_THRESHOLD"):
        raise NotInStandIn("The search type %s" % search_type)
    metric = store.get("distanceMetric")
    hits = [(similarity(metric, vector, c["vector"]), c) for c in store["chunks"]
            if allowed(c, tokens) and all(matches(f, c["metadata"]) for f in filters if f)]
    hits.sort(key=lambda h: -h[0])
    if search_type == "SIMILARITY_THRESHOLD":
        hits = [h for h in hits if h[0] >= settings.get("similarityThreshold", 0.5)]
    return hits[:settings.get("maxDocuments") or 10]


def document(score, chunk, settings):
    """A retrieved chunk: its retrieval columns' text, metadata and score."""
    columns = settings.get("retrievalColumns") or [TEXT_COLUMN]
    parts = [chunk["text"] if c == TEXT_COLUMN else "%s: %s" % (c, chunk["metadata"][c])
             for c in columns if c == TEXT_COLUMN or chunk["metadata"].get(c) not in (None, "")]
    metadata = {k: v for k, v in chunk["metadata"].items() if k != SECURITY_TOKENS}
    return {"text": "\n".join(parts), "metadata": metadata, "score": score}


class KnowledgeBank(object):
    """The current version of a knowledge bank, fetched from the backend, again when its version changes."""

    def __init__(self, full_id):
        self.full_id = full_id
        self.project_key = full_id.split(".", 1)[0]
        self.version = None

    def current(self):
        form = {"knowledgeBankFullId": self.full_id}
        version = backend_call("api/tintercom/knowledge-bank/get-current-version", form=form)["version"]
        if version != self.version:
            self.kb = backend_call("api/tintercom/knowledge-bank/get", form=form)
            check_local(self.kb)
            self.store = {"chunks": []}
            if version != "not-built":
                raw = backend_call("api/tintercom/knowledge-bank/download-vectorstore-folder", form=dict(form, version=version))
                with tarfile.open(fileobj=io.BytesIO(raw)) as tar:
                    for member in tar.getmembers():
                        if os.path.basename(member.name) == STORE_FILE:
                            self.store = json.load(tar.extractfile(member))
            self.version = version
        return self

    def search(self, query, settings, filters=(), tokens=None):
        vector = embed(self.project_key, self.kb["embeddingLLMId"], [query])[0]
        return [document(s, c, settings) for s, c in search(self.store, vector, settings, filters, tokens)]


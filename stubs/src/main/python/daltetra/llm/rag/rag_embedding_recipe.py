# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py): the embedding recipe that
# RAGEmbeddingRecipeRunner starts in the job (`python -m daltetra.llm.rag.rag_embedding_recipe VERSION_FOLDER
# PROJECT.DATASET`). It reads recipe_settings.json and kb.json from the version folder, the dataset's rows through
# the backend, splits the knowledge column into chunks, embeds them through the LLM mesh and writes the vector store
# and kb_status.json there.
import csv
import io
import json
import os
import sys
import uuid

from daltetra._standin import backend_call
from daltetra.llm.rag.vector_store import SECURITY_TOKENS, check_local, embed, load, project_of, save, tokens_of


def job_env():
    """The backend's ticket and port, from the run's environment file that the job writes in the working folder."""
    if os.path.exists("remote-run-env-def.json"):
        with open("remote-run-env-def.json", encoding="utf-8") as f:
            for k, v in (json.load(f).get("env") or {}).items():
                os.environ.setdefault(k, v)


def read_rows(project_key, dataset_name, columns):
    raw = backend_call("api/tintercom/datasets/read-data", form={
        "projectKey": project_key, "datasetName": dataset_name, "format": "tsv-excel-noheader", "columns": ",".join(columns)})
    text = raw.decode("utf-8") if isinstance(raw, bytes) else json.dumps(raw)
    return [dict(zip(columns, r)) for r in csv.reader(io.StringIO(text), delimiter="\t") if r]


def split(text, settings):
    size, overlap = settings.get("chunkSizeCharacters") or 0, settings.get("chunkOverlapCharacters") or 0
    if settings.get("documentSplittingMode") == "NONE" or size <= 0 or len(text) <= size:
        return [text]
    step = max(1, size - overlap)
    return [text[i:i + size] for i in range(0, max(1, len(text) - overlap), step)]


def main(argv):
    folder, dataset = argv[1], argv[2]
    job_env()
    with open(os.path.join(folder, "recipe_settings.json"), encoding="utf-8") as f:
        settings = json.load(f)
    with open(os.path.join(folder, "kb.json"), encoding="utf-8") as f:
        kb = json.load(f)
    check_local(kb)
    method = settings.get("vectorStoreUpdateMethod") or "OVERWRITE"
    id_column = settings.get("sourceIdColumn") if method.startswith("SMART") else None
    metadata_columns = [c["column"] for c in settings.get("metadataColumns") or []]
    tokens_column = settings.get("securityTokensColumn")
    columns = [settings["knowledgeColumn"]] + metadata_columns + [c for c in (id_column, tokens_column) if c]
    project_key, dataset_name = dataset.split(".", 1)
    rows = read_rows(project_key, dataset_name, list(dict.fromkeys(columns)))
    if settings.get("maxRecords"):
        rows = rows[:settings["maxRecords"]]

    chunks = []
    for row in rows:
        text = row.get(settings["knowledgeColumn"])
        if not text:
            continue
        document_id = row[id_column] if id_column else str(uuid.uuid4())
        metadata = {c: row.get(c) for c in metadata_columns}
        if tokens_column:
            metadata[SECURITY_TOKENS] = tokens_of(row.get(tokens_column))
        for piece in split(text, settings):
            chunks.append({"id": str(uuid.uuid4()), "documentId": document_id, "text": piece, "metadata": metadata})
    for chunk, vector in zip(chunks, embed(project_of(folder), kb["embeddingLLMId"], [c["text"] for c in chunks])):
        chunk["vector"] = vector

    old = [] if settings.get("clearVectorStore") or method in ("OVERWRITE", "SMART_OVERWRITE") else load(folder)["chunks"]
    if method == "SMART_APPEND":
        replaced = {c["documentId"] for c in chunks}
        old = [c for c in old if c["documentId"] not in replaced]
    status = save(folder, {"distanceMetric": kb.get("distanceMetric"), "embeddingLLMId": kb["embeddingLLMId"], "chunks": old + chunks})
    print("Embedded %d chunks of %d rows: %s" % (len(chunks), len(rows), json.dumps(status)))


if __name__ == "__main__":
    main(sys.argv)

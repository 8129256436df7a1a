# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py): the PII detection
# kernel that PresidioBasedPIIHandlingServer starts. Plain recognizers (e-mail address, credit card number
# with its Luhn check, IP address, phone number), each with a fixed score kept above the settings'
# confidenceThreshold, and the settings' action applied to the texts of queries and responses.
import hashlib
import re

from daltetra._standin import serve_async

RECOGNIZERS = [
    ("CREDIT_CARD", re.compile(r"(?<![\d-])\d(?:[ -]?\d){12,18}(?![\d-])"), 1.0),
    ("EMAIL_ADDRESS", re.compile(r"[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\.[A-Za-z0-9-]+)*\.[A-Za-z]{2,}"), 1.0),
    ("IP_ADDRESS", re.compile(r"(?<![\d.])(?:(?:25[0-5]|2[0-4]\d|1?\d?\d)\.){3}(?:25[0-5]|2[0-4]\d|1?\d?\d)(?![\d.])"), 0.6),
    ("PHONE_NUMBER", re.compile(r"(?<![\w+])(?<!\d[ .-])\+?\(?\d(?:[ .()-]{0,2}\d){8,14}(?!\w|[ .-]\d)"), 0.4),
]

settings = {}


def luhn(digits):
    total = 0
    for i, d in enumerate(reversed(digits)):
        d = int(d) * (2 if i % 2 else 1)
        total += d - 9 if d > 9 else d
    return total % 10 == 0


def wanted(entity):
    mode = settings.get("entitiesMode") or "ALL"
    if mode == "EXPLICIT_INCLUDE":
        return entity in (settings.get("includedEntities") or [])
    if mode == "EXPLICIT_EXCLUDE":
        return entity not in (settings.get("excludedEntities") or [])
    return True


def analyze(text):
    """The entities found in text, as (start, end, type), without overlaps, in order."""
    found = []
    for entity, pattern, score in RECOGNIZERS:
        if score < settings.get("confidenceThreshold", 0.2) or not wanted(entity):
            continue
        for m in pattern.finditer(text):
            if entity == "CREDIT_CARD" and not luhn(re.sub(r"\D", "", m.group())):
                continue
            if all(m.end() <= s or m.start() >= e for s, e, _ in found):
                found.append((m.start(), m.end(), entity))
    return sorted(found)


def operate(value, entity):
    action = settings.get("detectionAction") or "FAIL"
    if action == "REPLACE":
        return "<%s>" % entity
    if action == "HASH":
        return hashlib.sha256(value.encode("utf-8")).hexdigest()
    if action == "REDACT":
        return ""
    if action == "MASK":
        n = min(len(value), int(settings.get("charsToMask", 12)))
        return "*" * n + value[n:]
    return value


def process(text, entities):
    """text with the action applied to its entities; the types found are added to entities."""
    if not text:
        return text
    language = settings.get("language")
    if language and language not in (settings.get("supportedLanguages") or []):
        if settings.get("unsupportedLanguageAction") == "FAIL":
            raise ValueError("Language %s is not supported for PII detection" % language)
        return text
    found = analyze(text)
    if found and (settings.get("detectionAction") or "FAIL") == "FAIL":
        raise ValueError("PII detected: %s" % ", ".join(sorted(set(e for _, _, e in found))))
    out, last = [], 0
    for start, end, entity in found:
        entities.append({"type": entity})
        out.append(text[last:start])
        out.append(operate(text[start:end], entity))
        last = end
    return "".join(out) + text[last:]


def process_messages(query, entities):
    for message in query.get("messages") or []:
        if message.get("content"):
            message["content"] = process(message["content"], entities)
        for part in message.get("parts") or []:
            if part.get("text"):
                part["text"] = process(part["text"], entities)
    return query


def handle(request, link):
    global settings
    kind = request.get("type")
    entities = []
    if kind == "start":
        settings = request.get("settings") or {}
        return {"ok": True}
    if kind == "process-completion-query":
        return {"redactedQuery": process_messages(request["query"], entities), "recognizedEntities": entities}
    if kind == "process-completion-response":
        response = request["completionResponse"]
        response["text"] = process(response.get("text"), entities)
        return {"redactedResponse": response, "recognizedEntities": entities}
    if kind == "process-embedding-query":
        query = request["query"]
        query["text"] = process(query.get("text"), entities)
        return {"redactedQuery": query, "recognizedEntities": entities}
    if kind == "process-image-generation-query":
        query = request["query"]
        for prompt in (query.get("prompts") or []) + (query.get("negativePrompts") or []):
            prompt["prompt"] = process(prompt.get("prompt"), entities)
        return {"redactedQuery": query, "recognizedEntities": entities}
    raise ValueError("Unknown command: %s" % kind)


if __name__ == "__main__":
    serve_async(handle)

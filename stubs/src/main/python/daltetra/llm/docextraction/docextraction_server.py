# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py): the document
# extraction kernel that DocExtractionServer starts. It reads PDF (pypdf), DOCX (python-docx) and PPTX
# (zipfile and the XML of its slides) into the content tree that the Java side parses (Content: document,
# section, slide, text, table); the Java side flattens it for raw extraction. Images are not extracted.
import base64
import io
import os
import re
import zipfile
import xml.etree.ElementTree as ET

from daltetra._standin import serve_async, NotInStandIn

NS = {"a": "http://schemas.openxmlformats.org/drawingml/2006/main",
      "p": "http://schemas.openxmlformats.org/presentationml/2006/main",
      "r": "http://schemas.openxmlformats.org/officeDocument/2006/relationships"}


def text_item(text, page=None):
    item = {"type": "text", "text": text}
    if page is not None:
        item["pageRange"] = {"start": page, "end": page}
    return item


def table_item(rows, index, page=None):
    rows = [[c.strip() for c in row] for row in rows if row]
    headers, values = (rows[0], rows[1:]) if rows else ([], [])
    lines = ["| " + " | ".join(headers) + " |", "|" + "---|" * len(headers)] + ["| " + " | ".join(r) + " |" for r in values]
    item = {"type": "table", "text": "\n".join(lines), "table_id": "table_%d" % index,
            "table_content": {"headers": headers, "values": values}}
    if page is not None:
        item["pageRange"] = {"start": page, "end": page}
    return item


def pdf_tree(data):
    from pypdf import PdfReader
    reader = PdfReader(io.BytesIO(data), strict=True)
    doc = {"type": "document", "level": 0, "content": []}
    for i, page in enumerate(reader.pages):
        text = (page.extract_text() or "").strip()
        if text:
            doc["content"].append(text_item(text, i + 1))
    return doc


def docx_tree(data):
    import docx
    from docx.oxml.ns import qn
    from docx.text.paragraph import Paragraph
    document = docx.Document(io.BytesIO(data))
    doc = {"type": "document", "level": 0, "content": []}
    stack = [doc]
    tables = 0
    for el in document.element.body.iterchildren():
        tag = el.tag.rsplit("}", 1)[-1]
        if tag == "tbl":
            tables += 1
            rows = [["\n".join(Paragraph(p, document).text for p in tc.iter(qn("w:p"))) for tc in tr.iterchildren(qn("w:tc"))]
                    for tr in el.iterchildren(qn("w:tr"))]
            stack[-1]["content"].append(table_item(rows, tables))
        elif tag == "p":
            para = Paragraph(el, document)
            text = para.text.strip()
            if not text:
                continue
            # the style's name, or its id when the document has no styles part
            style = para.style.name if el.style in (None, para.style.style_id) else el.style
            heading = re.fullmatch(r"Heading ?(\d)", style or "")
            # a Title is the first level and Heading N the level below it (the Java side corrects DOCX depths by one)
            level = 1 if style == "Title" else int(heading.group(1)) + 1 if heading else None
            if level is None:
                stack[-1]["content"].append(text_item(text))
                continue
            while stack[-1]["level"] >= level:
                stack.pop()
            section = {"type": "section", "level": level, "title": text, "content": []}
            stack[-1]["content"].append(section)
            stack.append(section)
    return doc


def pptx_tree(data):
    z = zipfile.ZipFile(io.BytesIO(data))
    rels = {r.get("Id"): r.get("Target") for r in ET.fromstring(z.read("ppt/_rels/presentation.xml.rels"))}
    ids = ET.fromstring(z.read("ppt/presentation.xml")).findall("p:sldIdLst/p:sldId", NS)
    doc = {"type": "document", "level": 0, "content": []}
    tables = 0
    for number, sld in enumerate(ids, 1):
        target = rels[sld.get("{%s}id" % NS["r"])]
        slide_xml = ET.fromstring(z.read(os.path.normpath(os.path.join("ppt", target))))
        slide = {"type": "slide", "level": 1, "title": None, "content": [],
                 "pageRange": {"start": number, "end": number}}
        shapes = list(slide_xml.find("p:cSld/p:spTree", NS))
        while shapes:
            shape = shapes.pop(0)
            tag = shape.tag.rsplit("}", 1)[-1]
            if tag == "grpSp":
                shapes[:0] = list(shape)
            elif tag == "sp":
                paragraphs = ["".join(t.text or "" for t in p.iter("{%s}t" % NS["a"])) for p in shape.findall("p:txBody/a:p", NS)]
                text = "\n".join(p for p in paragraphs if p.strip())
                ph = shape.find("p:nvSpPr/p:nvPr/p:ph", NS)
                if ph is not None and ph.get("type") in ("title", "ctrTitle") and slide["title"] is None:
                    slide["title"] = text
                elif text:
                    slide["content"].append(text_item(text, number))
            elif tag == "graphicFrame":
                for tbl in shape.iter("{%s}tbl" % NS["a"]):
                    tables += 1
                    rows = [["\n".join("".join(t.text or "" for t in p.iter("{%s}t" % NS["a"])) for p in tc.findall("a:txBody/a:p", NS))
                             for tc in tr.findall("a:tc", NS)] for tr in tbl.findall("a:tr", NS)]
                    slide["content"].append(table_item(rows, tables, number))
        doc["content"].append(slide)
    return doc


READERS = {"pdf": pdf_tree, "docx": docx_tree, "pptx": pptx_tree}


def handle(request, link):
    kind = request.get("type")
    if kind == "start":
        return {"ok": True}
    if kind not in ("process-document-structured", "process-document-raw"):
        raise ValueError("Unknown command: %s" % kind)
    name = request.get("fileName") or ""
    try:
        reader = READERS.get(name.rsplit(".", 1)[-1].lower())
        if reader is None:
            raise NotInStandIn("Extraction of %s" % name)
        return {"ok": True, "resp": reader(base64.b64decode(request.get("documentContent") or ""))}
    except Exception as e:
        return {"ok": False, "error": "%s: %s" % (type(e).__name__, e)}


if __name__ == "__main__":
    serve_async(handle)

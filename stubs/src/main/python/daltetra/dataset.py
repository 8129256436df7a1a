# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py): the datasets of the
# recipe API (`daltetra.Dataset(name)`), read and written through the tintercom routes of the job kernel that the
# recipe's flow spec (DKUFLOW_SPEC) names, or, without one (a webapp's backend), of the backend.
import csv
import io
import json
import os
import urllib.error
import urllib.parse
import urllib.request

from daltetra._standin import backend_url

_INTEGER_TYPES = ("tinyint", "smallint", "int", "bigint")
_FLOAT_TYPES = ("float", "double")


def _flow_spec():
    return json.loads(os.environ["DKUFLOW_SPEC"])


def _call(route, form=None, query=None, body=None, content_type=None, method=None):
    if "DKUFLOW_SPEC" in os.environ:
        spec = _flow_spec()
        url = "http://%s:%s/%s/%s" % (spec["jekHost"], spec["jekPort"], spec["tintercomAPIBase"], route)
    else:
        # outside a job (a webapp's backend): the backend's own tintercom routes
        url = backend_url("api/tintercom/" + route)
    if query:
        url += "?" + urllib.parse.urlencode(query)
    headers = {"X-DKU-APITicket": os.environ.get("DKU_API_TICKET", "")}
    if form is not None:
        body = urllib.parse.urlencode(form).encode("utf-8")
        content_type = "application/x-www-form-urlencoded"
    if content_type:
        headers["Content-Type"] = content_type
    req = urllib.request.Request(url, data=body, headers=headers, method=method)
    try:
        with urllib.request.urlopen(req) as resp:
            return resp.read()
    except urllib.error.HTTPError as e:
        raise Exception("%s failed: %s" % (route, e.read().decode("utf-8", "replace")))


def _json(raw):
    return json.loads(raw.decode("utf-8")) if raw else None


def _type_of(value):
    if isinstance(value, bool):
        return "boolean"
    if isinstance(value, int):
        return "bigint"
    if isinstance(value, float):
        return "double"
    return "string"


def _cell(value):
    if value is None:
        return ""
    if isinstance(value, bool):
        return "true" if value else "false"
    return str(value)


class Dataset(object):
    """A dataset of the flow, by name ("name" in the current project, or "PROJECT.name")."""

    def __init__(self, name, project_key=None):
        if "." in name and project_key is None:
            project_key, name = name.split(".", 1)
        self.project_key = project_key or os.environ.get("DKU_CURRENT_PROJECT_KEY")
        self.name = name
        self.full_name = "%s.%s" % (self.project_key, self.name)

    def read_schema(self):
        return _json(_call("datasets/get-schema", form={"fullDatasetName": self.full_name}))["columns"]

    def iter_rows(self):
        """The rows, each a dict of column name to value (typed as the schema says; None for an empty cell)."""
        types = dict((c["name"], c.get("type")) for c in self.read_schema())
        raw = _call("datasets/read-data", form={"projectKey": self.project_key, "datasetName": self.name,
                                                "format": "tsv-excel-header"})
        for row in csv.DictReader(io.StringIO(raw.decode("utf-8")), dialect="excel-tab"):
            yield dict((k, self._typed(v, types.get(k))) for k, v in row.items())

    @staticmethod
    def _typed(value, type_):
        if value is None or value == "":
            return None
        if type_ in _INTEGER_TYPES:
            return int(value)
        if type_ in _FLOAT_TYPES:
            return float(value)
        if type_ == "boolean":
            return value.lower() == "true"
        return value

    def write_schema(self, columns):
        _call("datasets/set-schema", form={"fullDatasetName": self.full_name,
                                           "schemaData": json.dumps({"columns": columns})})

    def write_with_schema(self, rows):
        """Writes the rows (dicts of column name to value), with a schema taken from their columns and values."""
        rows = list(rows)
        names = []
        types = {}
        for row in rows:
            for k, v in row.items():
                if k not in types:
                    names.append(k)
                    types[k] = None
                if v is not None and types[k] is None:
                    types[k] = _type_of(v)
        columns = [{"name": n, "type": types[n] or "string"} for n in names]
        self.write_schema(columns)
        self._write(columns, rows)

    def _write(self, columns, rows):
        spec = _flow_spec()
        out = next((o for o in spec.get("out", []) if o.get("fullName") == self.full_name), {})
        request = {"fullDatasetName": self.full_name, "dataSchema": {"columns": columns}, "method": "STREAM",
                   "activityId": spec.get("currentActivityId"), "partitionSpec": out.get("partition"),
                   "writeMode": "APPEND" if out.get("appendMode") else "OVERWRITE"}
        session = _json(_call("datasets/init-write-session", form={"request": json.dumps(request)}))
        if "id" not in session:
            raise Exception("Unable to write %s: %s" % (self.full_name, session.get("message", session)))
        data = io.StringIO()
        writer = csv.writer(data, lineterminator="\n")
        for row in rows:
            writer.writerow([_cell(row.get(c["name"])) for c in columns])
        _call("datasets/push-data", query={"id": session["id"]}, body=data.getvalue().encode("utf-8"),
              content_type="text/plain; charset=utf-8", method="POST")
        result = _json(_call("datasets/wait-write-session", query={"id": session["id"]}))
        if not result.get("ok"):
            raise Exception("Unable to write %s: %s" % (self.full_name, result.get("message")))
        return result.get("writtenRows")


def _dataset_writer_atexit_handler():
    """Writes are done when write_with_schema returns: nothing is left open at the script's end."""


def _folder_writer_atexit_handler():
    """The stand-in has no folder writers."""

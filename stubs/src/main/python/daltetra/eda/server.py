# Part of the plain stand-in of the product's Python runtime: the statistics worksheets' kernel
# (`python -m daltetra.eda.server PORT SECRET`) that EDAKernelProtocol speaks to. It takes the sample
# streamed as tab-separated CSV and computes plainly the computations of the univariate summary and
# the categorical counts cards; any other computation gets a failed result naming the stand-in.
import csv
import io
import math
import sys

from daltetra._standin import NotInStandIn, serve


class ComputeError(Exception):
    def __init__(self, code, message):
        Exception.__init__(self, message)
        self.code = code


class Data(object):
    def __init__(self, schema, raw):
        self.names = [c["name"] for c in schema.get("columns", [])]
        text = raw.decode("utf-8")
        # In a one-column sample a missing value is an empty line: it stays as one empty cell
        self.rows = [r or [""] for r in csv.reader(io.StringIO(text, newline=""), delimiter="\t", quotechar='"')]

    def column(self, name):
        if name not in self.names:
            raise ComputeError("ERR_EDA_COMPUTE_INVALID_PARAMS", "No column %s in the sample" % name)
        i = self.names.index(name)
        return [r[i] if i < len(r) else "" for r in self.rows]


def numbers(data, idx, column):
    out = []
    values = data.column(column)
    for i in idx:
        v = values[i]
        if v == "":
            continue
        try:
            out.append(float(v))
        except ValueError:
            raise ComputeError("ERR_EDA_COMPUTE_CAST_TO_NUMERICAL_FAILED", "Could not cast '%s' of %s to a number" % (v, column))
    if not out:
        raise ComputeError("ERR_EDA_COMPUTE_NO_DATA", "No value of %s to compute on" % column)
    return out


def matches(data, f, i):
    t = f["type"]
    if t == "all":
        return True
    if t == "not":
        return not matches(data, f["filter"], i)
    if t == "and":
        return all(matches(data, g, i) for g in f["filters"])
    v = data.column(f["column"])[i]
    if t == "anum":
        return v in f["values"]
    if t == "missing":
        return v == ""
    if t == "interval":
        try:
            x = float(v)
        except ValueError:
            return False
        closed = f.get("closed") or "NEITHER"
        left_ok = x >= f["left"] if closed in ("LEFT", "BOTH") else x > f["left"]
        right_ok = x <= f["right"] if closed in ("RIGHT", "BOTH") else x < f["right"]
        return left_ok and right_ok
    raise NotInStandIn("The filter '%s'" % t)


def group(data, g, idx):
    """(grouping result, list of row index lists in the order of its filters)"""
    t = g["type"]
    if t == "subset":
        return {"type": "subset", "filter": g["filter"]}, [[i for i in idx if matches(data, g["filter"], i)]]
    if t == "union":
        results, groups = [], []
        for sub in g["groupings"]:
            r, gs = group(data, sub, idx)
            results.append(r)
            groups.extend(gs)
        return {"type": "union", "groupings": results}, groups
    if t == "cross":
        results, groups = [], [list(idx)]
        for sub in g["groupings"]:
            r, gs = group(data, sub, idx)
            results.append(r)
            gs = [set(inner) for inner in gs]
            groups = [[i for i in outer if i in inner] for outer in groups for inner in gs]
        return {"type": "cross", "groups": results}, groups
    if t == "anum":
        values = data.column(g["column"])
        counts = {}
        for i in idx:
            v = values[i]
            if v != "" and v not in (g.get("excludeValues") or []):
                counts[v] = counts.get(v, 0) + 1
        ordered = sorted(counts, key=lambda v: (-counts[v], v))
        max_values = g.get("maxValues")
        kept = ordered if max_values is None else ordered[:max_values]
        groups = [[i for i in idx if values[i] == v] for v in kept]
        kept_set = set(kept)
        others = [i for i in idx if values[i] not in kept_set]
        has_others = bool(g.get("groupOthers")) and len(others) > 0
        if has_others:
            groups.append(others)
        return {"type": "anum", "column": g["column"], "values": kept, "hasOthers": has_others,
                "hasAllValues": len(kept) == len(ordered)}, groups
    raise NotInStandIn("The grouping '%s'" % t)


def quantile(sorted_values, q):
    pos = (len(sorted_values) - 1) * q
    lo = int(math.floor(pos))
    hi = min(lo + 1, len(sorted_values) - 1)
    return sorted_values[lo] + (sorted_values[hi] - sorted_values[lo]) * (pos - lo)


def no_interval(c, what):
    if c.get("confidence") is not None:
        raise NotInStandIn("The confidence interval of the %s" % what)


def compute(data, c, idx):
    t = c["type"]
    try:
        if t == "multi":
            return {"type": "multi", "results": [compute(data, sub, idx) for sub in c["computations"]]}
        if t == "grouped":
            groups, rows = group(data, c["grouping"], idx)
            return {"type": "grouped", "groups": groups, "results": [compute(data, c["computation"], r) for r in rows]}
        if t == "count":
            return {"type": "count", "count": len(idx)}
        if t == "count_distinct":
            values = data.column(c["column"])
            return {"type": "count_distinct", "count": len(set(values[i] for i in idx if values[i] != ""))}
        if t in ("mean", "std_dev", "min", "max"):
            x = numbers(data, idx, c["column"])
            if t == "mean":
                no_interval(c, "mean")
                return {"type": t, "value": sum(x) / len(x)}
            if t == "std_dev":
                if len(x) < 2:
                    raise ComputeError("ERR_EDA_COMPUTE_NOT_ENOUGH_DATA", "The standard deviation needs two values at least")
                m = sum(x) / len(x)
                return {"type": t, "value": math.sqrt(sum((v - m) ** 2 for v in x) / (len(x) - 1))}
            return {"type": t, "value": min(x) if t == "min" else max(x)}
        if t == "quantiles":
            no_interval(c, "quantiles")
            x = sorted(numbers(data, idx, c["column"]))
            return {"type": t, "quantiles": [{"quantile": quantile(x, f), "freq": f, "lower": None, "upper": None}
                                             for f in c.get("freqs") or []]}
        raise NotInStandIn("The computation '%s'" % t)
    except NotInStandIn as e:
        return {"type": "failed", "code": "ERR_EDA_COMPUTE", "message": str(e)}
    except ComputeError as e:
        return {"type": "failed", "code": e.code, "message": str(e)}


class Kernel(object):
    def __init__(self):
        self.data = None

    def handle(self, request, link):
        t = request["type"]
        if t == "LoadDataset":
            link.send_json({"type": "WaitingForData"})
            self.data = Data(request.get("schema") or {}, link.read_stream())
            return {"type": "DatasetReceived"}
        if t == "Compute":
            if self.data is None:
                raise ValueError("No dataset loaded")
            return {"type": "ComputationResult",
                    "result": compute(self.data, request["computation"], list(range(len(self.data.rows))))}
        if t == "ClearDataStream":
            return {"type": "DataStreamCleared"}
        if t == "StopKernelServer":
            link.send_json({"type": "KernelServerStopped"})
            sys.exit(0)
        raise NotInStandIn("The request '%s'" % t)


if __name__ == "__main__":
    serve(Kernel().handle)

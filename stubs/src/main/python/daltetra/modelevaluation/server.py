# Part of the plain stand-in of the product's Python runtime: the drift kernel
# (`python -m daltetra.modelevaluation.server PORT SECRET`) that DriftKernelProtocol speaks to. Each evaluation or model
# is loaded under its ref (its sample streamed as tab-separated CSV, then its predictions when a predicted schema is
# sent); ComputeDrift compares two of them plainly with numpy, column by column: histograms, population stability index,
# Wasserstein distance and Kolmogorov-Smirnov test (asymptotic p-value) of numerical columns, chi-square test against the
# reference's frequencies and new values of categorical ones. The drift model (a trained classifier) and the prediction,
# text and image drifts outgrow the stand-in: they are left empty.
import csv
import io
import math

import numpy as np

from daltetra._standin import NotInStandIn, serve

NUMERICAL_TYPES = ("tinyint", "smallint", "int", "bigint", "float", "double")


def read_sample(schema, raw):
    rows = list(csv.reader(io.StringIO(raw.decode("utf-8"), newline=""), delimiter="\t", quotechar='"'))
    columns = schema.get("columns", [])
    return {"size": len(rows), "types": dict((c["name"], c.get("type")) for c in columns),
            "values": dict((c["name"], [r[i] if i < len(r) else "" for r in rows]) for i, c in enumerate(columns))}


def psi(ref_counts, cur_counts):
    p = np.maximum(ref_counts / max(ref_counts.sum(), 1), 1e-4)
    q = np.maximum(cur_counts / max(cur_counts.sum(), 1), 1e-4)
    return float(np.sum((q - p) * np.log(q / p)))


def ks_pvalue(d, n, m):
    en = math.sqrt(n * m / float(n + m))
    lam = (en + 0.12 + 0.11 / en) * d
    if lam == 0:
        return 1.0
    if lam < 1:
        return 1 - math.sqrt(2 * math.pi) / lam * sum(math.exp(-(2 * k - 1) ** 2 * math.pi ** 2 / (8 * lam ** 2)) for k in range(1, 20))
    return max(0.0, min(1.0, 2 * sum((-1) ** (k - 1) * math.exp(-2 * k * k * lam * lam) for k in range(1, 100))))


def chi2_sf(x, dof):
    # Q(dof/2, x/2), stepped up from Q(1/2, y) = erfc(sqrt(y)) or Q(1, y) = exp(-y) by Q(a+1, y) = Q(a, y) + y^a e^-y / a!
    y = x / 2.0
    a, q = (0.5, math.erfc(math.sqrt(y))) if dof % 2 else (1.0, math.exp(-y))
    while a < dof / 2.0:
        q += math.exp(a * math.log(y) - y - math.lgamma(a + 1)) if y > 0 else 0.0
        a += 1
    return min(q, 1.0)


def numerical(name, ref, cur, params):
    r = np.array([float(v) for v in ref if v != ""])
    c = np.array([float(v) for v in cur if v != ""])
    drift = {"type": "NUMERICAL", "name": name}
    if len(r) == 0 or len(c) == 0:
        return drift
    edges = np.histogram_bin_edges(np.concatenate([r, c]), bins=params.get("nbBins", 10))
    rc, cc = np.histogram(r, edges)[0], np.histogram(c, edges)[0]
    points = np.sort(np.concatenate([r, c]))
    cdf_r = np.searchsorted(np.sort(r), points, side="right") / float(len(r))
    cdf_c = np.searchsorted(np.sort(c), points, side="right") / float(len(c))
    d = float(np.max(np.abs(cdf_r - cdf_c)))
    drift.update(populationStabilityIndex=psi(rc, cc), wassersteinDistance=float(np.sum(np.abs(cdf_r - cdf_c)[:-1] * np.diff(points))),
                 ksTestStatistic=d, ksTestPvalue=ks_pvalue(d, len(r), len(c)))
    if params.get("computeHistograms", True):
        drift["histogram"] = {"binEdges": edges.tolist(), "binCountsReference": rc.tolist(), "binCountsCurrent": cc.tolist(),
                              "nbMissingValuesReference": len(ref) - len(r), "nbMissingValuesCurrent": len(cur) - len(c),
                              "rowCountReference": len(ref), "rowCountCurrent": len(cur)}
    return drift


def categorical(name, ref, cur, params):
    names = sorted(set(ref) | set(cur), key=lambda v: (-(ref.count(v) + cur.count(v)), v))
    rc = np.array([ref.count(v) for v in names], dtype=float)
    cc = np.array([cur.count(v) for v in names], dtype=float)
    drift = {"type": "CATEGORICAL", "name": name, "populationStabilityIndex": psi(rc, cc),
             "newValuesPercentage": float(100 * cc[rc == 0].sum() / max(len(cur), 1))}
    expected = rc / max(rc.sum(), 1) * cc.sum()
    if cc[rc == 0].sum() == 0 and (rc > 0).sum() > 1:
        # against the reference's frequencies: a value that the reference lacks leaves it undefined
        stat = float(np.sum((cc[rc > 0] - expected[rc > 0]) ** 2 / expected[rc > 0]))
        pvalue = chi2_sf(stat, int((rc > 0).sum()) - 1)
        drift.update(chiSquareTestStatistic=stat, chiSquareTestPvalue=pvalue,
                     chiSquareTestRejected=pvalue < 1 - params.get("confidenceLevel", 0.95))
    if params.get("computeHistograms", True):
        drift["histogram"] = {"binNames": names, "binCountsReference": rc.astype(int).tolist(), "binCountsCurrent": cc.astype(int).tolist(),
                              "rowCountReference": len(ref), "rowCountCurrent": len(cur)}
    return drift


def compute_drift(request, samples):
    params = request.get("params") or {}
    ref, cur = samples[request["ref1"]], samples[request["ref2"]]
    drifts, settings = {}, []
    for name, col_type in ref["types"].items():
        if name not in cur["types"]:
            continue
        default = "NUMERICAL" if col_type in NUMERICAL_TYPES else "CATEGORICAL" if col_type in ("string", "boolean") else "UNSUPPORTED"
        param = (params.get("columns") or {}).get(name)
        handling = "IGNORED" if param is not None and not param.get("enabled") else \
            default if param is None or param.get("handling", "AUTO") == "AUTO" else param["handling"]
        setting = {"name": name, "actualHandling": handling, "defaultHandling": default}
        try:
            if handling in ("NUMERICAL", "CATEGORICAL"):
                compute = numerical if handling == "NUMERICAL" else categorical
                drifts[name] = compute(name, ref["values"][name], cur["values"][name], params)
            elif handling in ("TEXT", "IMAGE"):
                setting.update(actualHandling="UNSUPPORTED", errorMessage=str(NotInStandIn("The %s drift" % handling.lower())))
        except ValueError as e:
            setting["errorMessage"] = "Could not compute the drift of %s: %s" % (name, e)
        settings.append(setting)
    return {"driftModelResult": None, "univariateDriftResult": {"columns": drifts}, "perColumnSettings": settings,
            "referenceSampleSize": ref["size"], "currentSampleSize": cur["size"],
            "referenceThreshold": request.get("referenceThreshold"), "currentThreshold": request.get("currentThreshold")}


class Kernel(object):
    def __init__(self):
        self.samples = {}

    def handle(self, request, link):
        t = request.get("type")
        if t == "LoadDriftParam":
            link.send_json({"type": "WaitingForData"})
            self.samples[request["ref"]] = read_sample(request.get("dataSchema") or {}, link.read_stream())
            if request.get("predictedSchema") is not None:
                link.read_stream()
            return {"type": "DatasetReceived"}
        try:
            if t != "ComputeDrift":
                raise NotInStandIn("The drift kernel's request '%s'" % t)
            missing = [ref for ref in (request.get("ref1"), request.get("ref2")) if ref not in self.samples]
            if missing:
                raise ValueError("No sample loaded for %s" % missing[0])
            return {"type": "DriftResult", "result": compute_drift(request, self.samples)}
        except (NotInStandIn, ValueError) as e:
            return {"type": "DriftResult", "error": {"message": str(e)}}


if __name__ == "__main__":
    serve(Kernel().handle)

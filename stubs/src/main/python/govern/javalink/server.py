# Part of the plain stand-in of the product's Python runtime: Govern's Python kernel, started as
# `python -m govern.javalink.server PORT SECRET` (GHPythonKernel). Each request (a
# PythonExecutionRequest, by its "type") carries a script: the script runs with the request's
# fields as its globals, plus `artifact` (a copy of the artifact it works on) and the response's
# fields to set (`message`, and for hooks `fieldMessages`, `artifactIdsToUpdate`; for the
# auto-governance script `scriptOutput`). The answer goes back on the async link: the response,
# a null block, then a null block; a script that raises answers status ERROR with its message.
import copy
import json
import sys
import traceback

from daltetra._standin import serve_async


def _artifact_of(enriched):
    return copy.deepcopy(enriched["artifact"]) if enriched else None


# type: (script of the request, artifact the script works on, {response field: (global, default)})
_HOOK = (lambda r: r["hook"]["script"],
         lambda r: _artifact_of(r.get("newEnrichedArtifact") or r.get("existingEnrichedArtifact")),
         {"artifact": ("artifact", None), "fieldMessages": ("fieldMessages", {}), "artifactIdsToUpdate": ("artifactIdsToUpdate", [])})
_KINDS = {
    "logical-hook-request": _HOOK,
    "post-logical-hook-request": _HOOK,
    "migration-path-request": (lambda r: r["migrationPath"]["script"], lambda r: _artifact_of(r.get("sourceEnrichedArtifact")),
                               {"migratedArtifact": ("artifact", None)}),
    "artifact-action-script-request": (lambda r: r["script"], lambda r: _artifact_of(r.get("enrichedArtifact")), {}),
    "action-script-request": (lambda r: r["script"], lambda r: None, {}),
    "plugin-install-script-request": (lambda r: r["script"], lambda r: None, {}),
    "autogovernance-script-request": (lambda r: r["script"], lambda r: _artifact_of(r.get("dkuEnrichedArtifact")),
                                      {"scriptOutput": ("scriptOutput", None)}),
}
# Response fields that the Java side reads as JSON text
_TEXT_FIELDS = ("artifact", "migratedArtifact", "scriptOutput")


def run(request):
    kind = _KINDS.get(request.get("type"))
    if kind is None:
        raise ValueError("Unknown Govern Python request: %s" % request.get("type"))
    script_of, artifact_of, outputs = kind
    script_globals = {k: v for k, v in request.items() if k != "type"}
    script_globals.update({"__name__": "__govern_script__", "artifact": artifact_of(request), "message": ""})
    for name, default in outputs.values():
        script_globals.setdefault(name, copy.deepcopy(default))
    response = {"status": "SUCCESS"}
    try:
        exec(compile(script_of(request) or "", "<govern script>", "exec"), script_globals)
    except Exception as e:
        traceback.print_exc()
        response["status"] = "ERROR"
        script_globals["message"] = str(e) or type(e).__name__
    response["message"] = script_globals.get("message")
    for field, (name, _) in outputs.items():
        value = script_globals.get(name)
        response[field] = json.dumps(value) if field in _TEXT_FIELDS and value is not None and not isinstance(value, str) else value
    return response


def main(argv):
    serve_async(lambda request, link: run(request), argv)


if __name__ == "__main__":
    main(sys.argv)

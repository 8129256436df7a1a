# Part of the plain stand-in of the product's Python runtime (see stubs/src/main/python/daltetra/__init__.py):
# the wrapper that the Python recipe runners start as `python python-exec-wrapper.py SCRIPT`. It takes the
# environment and flow spec that the runner wrote in remote-run-env-def.json (in the working directory), runs the
# script, and on failure writes error.json there, which the runner turns into the job's error.
import json
import os
import runpy
import sys
import traceback

if os.path.isfile("remote-run-env-def.json"):
    with open("remote-run-env-def.json") as f:
        env_def = json.load(f)
    env = dict(env_def.get("env") or {})
    for chunk in reversed(env.pop("PYTHONPATH", "").split(os.pathsep)):
        if chunk and chunk not in sys.path:
            sys.path.insert(0, chunk)
    os.environ.update(env)
    for key, name in (("flowSpec", "DKUFLOW_SPEC"), ("flowVariables", "DKUFLOW_VARIABLES"), ("customVariables", "DKU_CUSTOM_VARIABLES")):
        if env_def.get(key) is not None:
            os.environ[name] = json.dumps(env_def[key])

script = sys.argv[1]
sys.argv = sys.argv[1:]
try:
    runpy.run_path(script, run_name="__main__")
except SystemExit as e:
    if e.code not in (None, 0):
        raise
except BaseException as e:
    traceback.print_exc()
    with open("error.json", "w") as f:
        json.dump({"errorType": type(e).__name__, "message": str(e), "detailedMessage": str(e),
                   "stackTraceStr": traceback.format_exc()}, f)
    sys.exit(1)

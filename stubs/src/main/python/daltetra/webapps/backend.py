# Part of the plain stand-in of the product's Python runtime: a standard webapp's Python backend
# (`python -m daltetra.webapps.backend START_COMMAND_JSON [HOST]`, started by StandardWebAppLocalKernel). It runs the
# command's backend code with Debian's python3-flask, the code's routes on `app` (a Flask app that the code is given, or
# that it makes), and serves them with the page (`/`), its deps folder and the liveliness path (`/__ping`) on a free port
# of HOST (all interfaces without it), announced as the local exposition waits for it. Code that raises, or a framework
# other than Flask, writes its error where the runner reads it (error.json beside the command) and exits with 1.
import json
import os
import sys

from daltetra._standin import NotInStandIn
from daltetra.doctor._recipe import fail


def load_app(command, folder):
    if command.get("framework", "FLASK") != "FLASK":
        raise NotInStandIn("A %s webapp backend" % command["framework"])
    import flask
    deps = os.path.join(folder, command.get("htmlDepsBase") or "deps")
    namespace = {"__name__": "backend", "app": flask.Flask("backend", static_folder=deps, static_url_path="")}
    exec(compile(command.get("code") or "", "backend.py", "exec"), namespace)
    app = namespace["app"]
    app.add_url_rule("/__ping", "__ping", lambda: "pong")
    if command.get("html") is not None:
        app.add_url_rule("/", "__html", lambda: command["html"])
    return app


def main(argv):
    from werkzeug.serving import make_server
    folder = os.path.dirname(os.path.abspath(argv[1]))
    with open(argv[1]) as f:
        command = json.load(f)
    try:
        server = make_server(argv[2] if len(argv) > 2 else "0.0.0.0", 0, load_app(command, folder), threaded=True)
    except Exception as e:
        fail(e, folder)
    print("Started backend on port %d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv)

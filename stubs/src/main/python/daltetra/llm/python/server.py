# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py): the LLM server kernel that
# PythonLLMServer starts (`python -u -m daltetra.llm.python.server PORT SECRET`). It speaks JavaBlockLink's async
# link: each request is answered by its items, then a null block, then a null block (done) or the error object.
# "start-agent-server" loads the agent class, "process-completion-query" runs it. Of the agents, only the visual
# agent's class is in the stand-in; code agents, plugin agents and other requests answer NotInStandIn.
import importlib
import sys

from daltetra._standin import NotInStandIn, serve_async

AGENT_CLASSES = ["daltetra.llm.python.tools_using_2.ToolUsingAgent"]


def start(request):
    if request.get("code") or request.get("isPlugin") or request.get("pyClazz") not in AGENT_CLASSES:
        raise NotInStandIn("The agent %s" % (request.get("pyClazz") or "code"))
    module, clazz = request["pyClazz"].rsplit(".", 1)
    return getattr(importlib.import_module(module), clazz)(request["projectKey"], request.get("config") or {})


def main(argv):
    agents = []

    def handle(request, link):
        if request.get("type") == "start-agent-server":
            agents[:] = [start(request)]
            return iter([{"ok": True}])
        if request.get("type") == "process-completion-query" and agents:
            return iter(agents[0].process(request["query"], request.get("settings") or {}, request.get("stream", False)))
        raise NotInStandIn("The request %s" % request.get("type"))

    serve_async(handle, argv)


if __name__ == "__main__":
    main(sys.argv)

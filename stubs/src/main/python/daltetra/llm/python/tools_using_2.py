# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py): the visual agent's loop.
# Each iteration asks the agent's LLM, through the mesh's completion route, with the descriptors of its tools; the
# tool calls it answers run through the backend's tool invocation route and their outputs go back to the LLM, until
# it answers text. The trace is the span tree that the backend's trajectory extractors read (DKU_AGENT_CALL >
# DKU_AGENT_ITERATION > DKU_AGENT_LLM_CALL, DKU_AGENT_TOOL_CALLS > DKU_MANAGED_TOOL_CALL).
import datetime
import json
import time
import urllib.error
import urllib.parse

from daltetra._standin import backend_call


def span(name):
    now = time.time()
    return {"type": "span", "name": name, "children": [], "attributes": {}, "_begin": now,
            "begin": datetime.datetime.utcfromtimestamp(now).isoformat(timespec="milliseconds") + "Z"}


def close(s):
    now = time.time()
    s["duration"] = int((now - s.pop("_begin")) * 1000)
    s["end"] = datetime.datetime.utcfromtimestamp(now).isoformat(timespec="milliseconds") + "Z"
    return s


def route(project_key, *parts):
    return "publicapi/projects/%s/%s" % (urllib.parse.quote(project_key, safe=""),
                                         "/".join(urllib.parse.quote(p, safe="") for p in parts))


class ToolUsingAgent(object):
    def __init__(self, project_key, config):
        self.project_key = project_key
        self.config = config
        self.tools = {}
        self.descriptors = []
        for used in config.get("tools") or []:
            if used.get("disabled"):
                continue
            ref = used["toolRef"]
            loc = ref.split(".", 1) if "." in ref else [project_key, ref]
            desc = backend_call(route(loc[0], "agents", "tools", loc[1], "descriptor"))
            name = desc["name"]
            while name in self.tools:
                name += "_"
            description = desc.get("description") or ""
            if used.get("additionalDescription"):
                description += "\n\n" + used["additionalDescription"]
            self.tools[name] = loc
            self.descriptors.append({"type": "function", "function": {
                "name": name, "description": description,
                "parameters": desc.get("inputSchema") or {"type": "object", "properties": {}}}})

    def process(self, query, settings, stream):
        messages = list(query.get("messages") or [])
        if self.config.get("systemPromptAppend"):
            messages.insert(0, {"role": "system", "content": self.config["systemPromptAppend"]})
        llm_settings = dict(self.config.get("completionSettings") or {})
        if self.descriptors:
            llm_settings["tools"] = self.descriptors
        agent_span = span("DKU_AGENT_CALL")
        agent_span["inputs"] = {"messages": query.get("messages") or []}
        usage = {"promptTokens": 0, "completionTokens": 0}
        text = None
        for _ in range(self.config.get("maxLoopIterations") or 25):
            iteration = span("DKU_AGENT_ITERATION")
            agent_span["children"].append(iteration)
            llm_call = span("DKU_AGENT_LLM_CALL")
            iteration["children"].append(llm_call)
            resp = backend_call(route(self.project_key, "llms", "completions"), body={
                "llmId": self.config["llmId"], "settings": llm_settings,
                "queries": [{"messages": messages, "context": query.get("context") or {}}]})["responses"][0]
            if resp.get("trace"):
                llm_call["children"].append(resp["trace"])
            close(llm_call)
            if not resp.get("ok", True):
                raise Exception("The agent's LLM failed: %s" % resp.get("errorMessage"))
            for k in usage:
                usage[k] += resp.get(k) or 0
            calls = resp.get("toolCalls") or []
            if not calls:
                text = resp.get("text") or ""
                close(iteration)
                break
            messages.append({"role": "assistant", "content": resp.get("text"), "toolCalls": calls})
            calls_span = span("DKU_AGENT_TOOL_CALLS")
            iteration["children"].append(calls_span)
            outputs = []
            for call in calls:
                outputs.append({"callId": call.get("id"), "output": self.run_tool(call, calls_span)})
            close(calls_span)
            messages.append({"role": "tool", "toolOutputs": outputs})
            close(iteration)
        if text is None:
            raise Exception("The agent made no answer within %s iterations" % (self.config.get("maxLoopIterations") or 25))
        agent_span["outputs"] = {"text": text}
        close(agent_span)
        if stream:
            return [{"chunk": {"type": "content", "text": text}}, {"footer": dict(usage, finishReason="STOP", trace=agent_span)}]
        return [dict(usage, text=text, finishReason="STOP", trace=agent_span)]

    def run_tool(self, call, calls_span):
        name = call["function"]["name"]
        if name not in self.tools:
            return "Unknown tool: %s" % name
        args = json.loads(call["function"].get("arguments") or "{}")
        loc = self.tools[name]
        try:
            out = backend_call(route(loc[0], "agents", "tools", loc[1], "invocations"), body={"input": {"input": args}})
        except urllib.error.HTTPError as e:
            # the route answers a failed run (e.g. a malformed formula) with its error: the LLM gets its message
            out = {"error": json.loads(e.read().decode("utf-8"))["message"]}
        trace = out.get("trace") or close(span("DKU_MANAGED_TOOL_CALL"))
        trace.setdefault("attributes", {})["toolCallId"] = call.get("id")
        trace["attributes"].setdefault("toolProjectKey", loc[0])
        trace["attributes"].setdefault("toolId", loc[1])
        trace["inputs"] = trace.get("inputs") or {"input": args}
        trace["outputs"] = trace.get("outputs") or ({"error": out["error"]} if out.get("error") else {"output": out.get("output")})
        calls_span["children"].append(trace)
        return out["error"] if out.get("error") else json.dumps(out.get("output"))

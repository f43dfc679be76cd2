#!/usr/bin/env python3
# Stand-in for the hosted model APIs: OpenAI chat completions and Responses, Anthropic messages, Gemini,
# Perplexity (OpenAI-compatible) and the deciders' /decisions endpoints. Prints "PORT <n>" first.
# Answers are computed from each request: a tool call when the user's text names an offered tool, the
# tool's result folded into the next reply, else "You said: <text>". A model name holding "status-<code>"
# gets that HTTP error; GET /_requests lists the last requests received.
import json, re, sys, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STOP = {"does", "that", "this", "with", "from", "have", "about", "what", "which", "there", "their", "should", "user"}


def tokens(text):
    return max(1, len(str(text).split()))


def text_of(content):
    """Plain text of a message content: a string, a list of parts, or a part."""
    if content is None:
        return ""
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return "\n".join(t for t in (text_of(c) for c in content) if t)
    if isinstance(content, dict):
        for key in ("text", "output", "content"):
            if key in content:
                return text_of(content[key])
        return ""
    return str(content)


def value(schema, name, text, words):
    """A value for one schema property, taken from the user's text."""
    kind = schema.get("type") or "string"
    if isinstance(kind, list):
        kind = next((k for k in kind if k != "null"), "string")
    kind = kind.lower()
    after = re.search(r"\b%s\b\W{0,3}([\w.-]+)" % re.escape(name), text, re.I)
    if "enum" in schema:
        return next((e for e in schema["enum"] if str(e).lower() in text.lower()), schema["enum"][0])
    if kind in ("integer", "number"):
        num = re.search(r"-?\d+(?:\.\d+)?", after.group(1) if after else "") or re.search(r"-?\d+(?:\.\d+)?", text)
        n = float(num.group()) if num else 1
        return int(n) if kind == "integer" else n
    if kind == "boolean":
        return True
    if kind == "array":
        return [value(schema.get("items") or {}, name, text, words)]
    if kind == "object":
        return fill(schema, text, words)
    caps = [w for w in words if w[0].isupper()]
    return after.group(1) if after else (caps or words or [name])[-1]


def fill(schema, text, words):
    return {k: value(p or {}, k, text, words) for k, p in ((schema or {}).get("properties") or {}).items()}


def answer(msgs, tools):
    """msgs: [(role, text)] with roles user/assistant/tool; tools: [(name, schema)]. Gives (text, [(name, args)])."""
    results = []
    for role, text in reversed(msgs):
        if role != "tool":
            break
        results.insert(0, text)
    if results:
        return "Tool result: " + "\n".join(results), []
    last = next((t for r, t in reversed(msgs) if r == "user"), "")
    named = [(n, s) for n, s in tools if re.search(r"(?<![\w-])%s(?![\w-])" % re.escape(n), last)]
    if named:
        names = {n for n, _ in named}
        props = {k for _, s in named for k in ((s or {}).get("properties") or {})}
        words = [w for w in re.findall(r"[A-Za-z][\w-]*", last) if w not in names and w not in props]
        return "", [(n, fill(s, last, words)) for n, s in named]
    return "You said: " + last, []


def pieces(text):
    return re.findall(r"\S+\s*|\s+", text) or [""]


def score(question, evidence):
    """Share of the question's content words found in the evidence, kept inside (0, 1)."""
    q = {w for w in re.findall(r"\w+", question.lower()) if len(w) > 3 and w not in STOP}
    e = set(re.findall(r"\w+", evidence.lower()))
    return round(min(0.99, max(0.01, len(q & e) / len(q) if q else 0.5)), 4)


def new_id(prefix):
    return prefix + uuid.uuid4().hex[:12]


# -- request readers: each gives (model, [(role, text)], [(tool name, schema)], stream) ---------------

def read_chat(b):
    msgs = [("tool" if m.get("role") == "tool" else m.get("role"), text_of(m.get("content"))) for m in b.get("messages", [])]
    tools = [(t["function"]["name"], t["function"].get("parameters")) for t in b.get("tools") or []]
    return b.get("model"), msgs, tools, bool(b.get("stream"))


def read_responses(b):
    items = b.get("input") or []
    msgs = [("system", b.get("instructions") or "")]
    for it in [{"role": "user", "content": items}] if isinstance(items, str) else items:
        kind = it.get("type", "message")
        if kind == "function_call_output":
            msgs.append(("tool", text_of(it.get("output"))))
        elif kind == "message":
            msgs.append((it.get("role"), text_of(it.get("content"))))
        elif kind == "function_call":
            msgs.append(("assistant", ""))
    tools = [(t["name"], t.get("parameters")) for t in b.get("tools") or [] if t.get("type") == "function"]
    return b.get("model"), msgs, tools, bool(b.get("stream"))


def read_anthropic(b):
    msgs = [("system", text_of(b.get("system")))]
    for m in b.get("messages", []):
        blocks = m.get("content")
        blocks = [{"type": "text", "text": blocks}] if isinstance(blocks, str) else blocks or []
        results = [text_of(c.get("content")) for c in blocks if c.get("type") == "tool_result"]
        msgs += [("tool", r) for r in results] or [(m.get("role"), text_of([c for c in blocks if c.get("type") == "text"]))]
    tools = [(t["name"], t.get("input_schema")) for t in b.get("tools") or [] if "name" in t]
    return b.get("model"), msgs, tools, bool(b.get("stream"))


def read_gemini(b, path):
    msgs = [("system", text_of((b.get("systemInstruction") or {}).get("parts")))]
    for c in b.get("contents", []):
        parts = c.get("parts") or []
        results = [p["functionResponse"].get("response") for p in parts if "functionResponse" in p]
        results = [" ".join(map(str, r.values())) if isinstance(r, dict) else str(r) for r in results]
        msgs += [("tool", r) for r in results] or [("assistant" if c.get("role") == "model" else "user", text_of(parts))]
    tools = [(f["name"], f.get("parameters")) for t in b.get("tools") or [] for f in t.get("functionDeclarations") or []]
    model = re.search(r"models/([^/:]+)", path)
    return model.group(1) if model else None, msgs, tools, "streamGenerateContent" in path


# -- response writers: each gives the JSON body, or the list of SSE (event, data) pairs when streaming ---

def chat_out(model, text, calls, usage, stream):
    cid = new_id("chatcmpl-")
    tcs = [{"id": new_id("call_"), "type": "function", "function": {"name": n, "arguments": json.dumps(a)}} for n, a in calls]
    finish = "tool_calls" if calls else "stop"
    use = {"prompt_tokens": usage[0], "completion_tokens": usage[1], "total_tokens": sum(usage)}
    base = {"id": cid, "created": int(time.time()), "model": model}
    if not stream:
        msg = {"role": "assistant", "content": text or None}
        if tcs:
            msg["tool_calls"] = tcs
        return dict(base, object="chat.completion", choices=[{"index": 0, "message": msg, "finish_reason": finish}], usage=use)
    chunk = lambda delta, fin=None: (None, dict(base, object="chat.completion.chunk", choices=[{"index": 0, "delta": delta, "finish_reason": fin}]))
    out = [chunk({"role": "assistant", "content": ""})] + [chunk({"content": p}) for p in pieces(text) if p]
    for i, tc in enumerate(tcs):
        args = tc["function"]["arguments"]
        out.append(chunk({"tool_calls": [{"index": i, "id": tc["id"], "type": "function", "function": {"name": tc["function"]["name"], "arguments": ""}}]}))
        out += [chunk({"tool_calls": [{"index": i, "function": {"arguments": half}}]}) for half in (args[:len(args) // 2], args[len(args) // 2:])]
    out.append(chunk({}, finish))
    out.append((None, dict(base, object="chat.completion.chunk", choices=[], usage=use)))
    return out + [(None, "[DONE]")]


def responses_out(model, text, calls, usage, stream):
    output = []
    if text:
        output.append({"type": "message", "id": new_id("msg_"), "status": "completed", "role": "assistant",
                       "content": [{"type": "output_text", "text": text, "annotations": [], "logprobs": []}]})
    output += [{"type": "function_call", "id": new_id("fc_"), "call_id": new_id("call_"), "name": n,
                "arguments": json.dumps(a), "status": "completed"} for n, a in calls]
    resp = {"id": new_id("resp_"), "object": "response", "created_at": int(time.time()), "status": "completed",
            "model": model, "output": output, "error": None, "incomplete_details": None, "instructions": None,
            "metadata": {}, "parallel_tool_calls": True, "temperature": 1.0, "top_p": 1.0, "tool_choice": "auto", "tools": [],
            "usage": {"input_tokens": usage[0], "output_tokens": usage[1], "total_tokens": sum(usage),
                      "input_tokens_details": {"cached_tokens": 0}, "output_tokens_details": {"reasoning_tokens": 0}}}
    if not stream:
        return resp
    events = [{"type": "response.created", "response": dict(resp, status="in_progress", output=[], usage=None)}]
    for i, item in enumerate(output):
        events.append({"type": "response.output_item.added", "output_index": i, "item": dict(item, status="in_progress",
                       **({"content": []} if item["type"] == "message" else {"arguments": ""}))})
        if item["type"] == "message":
            part = item["content"][0]
            events.append({"type": "response.content_part.added", "item_id": item["id"], "output_index": i, "content_index": 0, "part": dict(part, text="")})
            events += [{"type": "response.output_text.delta", "item_id": item["id"], "output_index": i, "content_index": 0, "delta": p, "logprobs": []} for p in pieces(text)]
            events.append({"type": "response.output_text.done", "item_id": item["id"], "output_index": i, "content_index": 0, "text": text, "logprobs": []})
            events.append({"type": "response.content_part.done", "item_id": item["id"], "output_index": i, "content_index": 0, "part": part})
        else:
            events.append({"type": "response.function_call_arguments.delta", "item_id": item["id"], "output_index": i, "delta": item["arguments"]})
            events.append({"type": "response.function_call_arguments.done", "item_id": item["id"], "output_index": i, "name": item["name"], "arguments": item["arguments"]})
        events.append({"type": "response.output_item.done", "output_index": i, "item": item})
    events.append({"type": "response.completed", "response": resp})
    return [(e["type"], dict(e, sequence_number=n)) for n, e in enumerate(events)]


def anthropic_out(model, text, calls, usage, stream):
    content = ([{"type": "text", "text": text}] if text else []) + \
              [{"type": "tool_use", "id": new_id("toolu_"), "name": n, "input": a} for n, a in calls]
    msg = {"id": new_id("msg_"), "type": "message", "role": "assistant", "model": model, "content": content,
           "stop_reason": "tool_use" if calls else "end_turn", "stop_sequence": None,
           "usage": {"input_tokens": usage[0], "output_tokens": usage[1]}}
    if not stream:
        return msg
    events = [{"type": "message_start", "message": dict(msg, content=[], stop_reason=None, usage={"input_tokens": usage[0], "output_tokens": 1})}]
    for i, block in enumerate(content):
        if block["type"] == "text":
            events.append({"type": "content_block_start", "index": i, "content_block": {"type": "text", "text": ""}})
            events += [{"type": "content_block_delta", "index": i, "delta": {"type": "text_delta", "text": p}} for p in pieces(text)]
        else:
            events.append({"type": "content_block_start", "index": i, "content_block": dict(block, input={})})
            events.append({"type": "content_block_delta", "index": i, "delta": {"type": "input_json_delta", "partial_json": json.dumps(block["input"])}})
        events.append({"type": "content_block_stop", "index": i})
    events.append({"type": "message_delta", "delta": {"stop_reason": msg["stop_reason"], "stop_sequence": None}, "usage": {"output_tokens": usage[1]}})
    events.append({"type": "message_stop"})
    return [(e["type"], e) for e in events]


def gemini_out(model, text, calls, usage, stream):
    meta = {"promptTokenCount": usage[0], "candidatesTokenCount": usage[1], "totalTokenCount": sum(usage)}
    parts = ([{"text": text}] if text else []) + [{"functionCall": {"name": n, "args": a}} for n, a in calls]
    chunk = lambda ps, fin=None: {"candidates": [dict({"content": {"role": "model", "parts": ps}, "index": 0}, **({"finishReason": fin} if fin else {}))],
                                  "usageMetadata": meta, "modelVersion": model, "responseId": new_id("")}
    if not stream:
        return chunk(parts, "STOP")
    texts = [[{"text": p}] for p in pieces(text)] if text else [[]]
    texts[-1] += parts[1 if text else 0:]
    return [(None, chunk(ps, "STOP" if i == len(texts) - 1 else None)) for i, ps in enumerate(texts)]


def decisions(b):
    """Scores each question from the evidence; answers come back in the shape the questions came in."""
    evidence = text_of(b.get("input", b.get("state")))
    qs = b.get("questions") or []
    keyed = isinstance(qs, dict)
    items = qs.items() if keyed else [(q.get("name") or q.get("key"), q) for q in qs]
    answers = {}
    for key, q in items:
        ask = (q.get("instructions") or q.get("question") or "") if isinstance(q, dict) else str(q)
        p = score(ask, evidence)
        kind = (q.get("type") if isinstance(q, dict) else None) or "predicate"
        answers[key] = {"type": "refusal", "refusal": "no question was asked"} if not ask.strip() else \
            {"type": kind, "noul": p, "probability": p}
    n = tokens(evidence) + sum(tokens(json.dumps(q)) for _, q in items)
    usage = {"input_tokens": n, "total_input_tokens": n, "total_output_tokens": 0, "total_tokens": n}
    return {"answers": answers if keyed else [dict(a, name=k) for k, a in answers.items()], "usage": usage}


# -- the command-line models' prompt format (CliModelClient), used by the claude and codex stand-ins ---

def cli_prompt(system, prompt):
    """The [user]/[assistant]/[tool result: x] transcript, and the tools the system prompt lists."""
    tools = [(n, json.loads(s)) for n, s in re.findall(r"^- (\S+?): .*\n  parameters: (\{.*\})$", system, re.M)]
    if not prompt.startswith("The conversation so far"):
        return [("user", prompt.strip())], tools
    msgs = []
    for line in prompt.rsplit("\nWrite the assistant's next reply.", 1)[0].split("\n")[1:]:
        head = re.fullmatch(r"\[(user|assistant|tool result: .*)\]", line)
        if head:
            msgs.append(("tool" if head.group(1).startswith("tool") else head.group(1), []))
        elif msgs:
            msgs[-1][1].append(re.sub(r"^([ \t]*)\\\[", r"\1[", line))
    return [(r, "\n".join(ls).strip()) for r, ls in msgs], tools


def cli_reply(text, calls):
    """The reply text, or the <tool_calls> block CliModelClient parses."""
    return "<tool_calls>%s</tool_calls>" % json.dumps([{"name": n, "arguments": a} for n, a in calls]) if calls else text


RECENT = []


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send_response(self, code, message=None):
        super().send_response(code, message)
        self.send_header("Connection", "close")  # one request per connection, so no client reuses a closed one

    def send(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.startswith("/_requests"):
            return self.send(200, RECENT)
        self.send(404, {"error": {"message": "no route for GET " + self.path}})

    def do_POST(self):
        size = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(size) if size else b""
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            while (n := int(self.rfile.readline().split(b";")[0], 16)) > 0:
                raw += self.rfile.read(n)
                self.rfile.readline()
        body = json.loads(raw or b"{}")
        path = self.path.split("?")[0]
        RECENT.append({"path": self.path, "body": body})
        del RECENT[:-20]
        if not (self.headers.get("Authorization") or self.headers.get("x-api-key") or self.headers.get("x-goog-api-key") or "key=" in self.path):
            return self.send(401, {"error": {"message": "missing API key", "type": "authentication_error"}})
        status = re.search(r"status-(\d{3})", str(body.get("model")) + path)
        if status:
            return self.send(int(status.group(1)), {"error": {"message": "stub error " + status.group(1), "type": "stub_error", "code": status.group(1)}})
        if path.endswith("/decisions"):
            return self.send(200, decisions(body))
        if path.endswith("/chat/completions"):
            model, msgs, tools, stream = read_chat(body)
            out = chat_out
        elif path.endswith("/responses/input_tokens"):
            return self.send(200, {"object": "response.input_tokens", "input_tokens": sum(tokens(t) for _, t in read_responses(body)[1] if t)})
        elif path.endswith("/responses"):
            model, msgs, tools, stream = read_responses(body)
            out = responses_out
        elif path.endswith("/messages/count_tokens"):
            return self.send(200, {"input_tokens": sum(tokens(t) for _, t in read_anthropic(body)[1] if t)})
        elif path.endswith("/messages"):
            model, msgs, tools, stream = read_anthropic(body)
            out = anthropic_out
        elif path.endswith(":countTokens"):
            req = body.get("generateContentRequest", body)
            return self.send(200, {"totalTokens": sum(tokens(t) for _, t in read_gemini(req, path)[1] if t)})
        elif ":generateContent" in path or ":streamGenerateContent" in path:
            model, msgs, tools, stream = read_gemini(body, path)
            out = gemini_out
        else:
            return self.send(404, {"error": {"message": "no route for POST " + path}})
        text, calls = answer([m for m in msgs if m[0] != "system"], tools)
        usage = (sum(tokens(t) for _, t in msgs if t), tokens(text + "".join(json.dumps(a) for _, a in calls)))
        result = out(model, text, calls, usage, stream)
        if not stream:
            return self.send(200, result)
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        for event, data in result:
            line = ("event: %s\n" % event if event else "") + "data: %s\n\n" % (data if isinstance(data, str) else json.dumps(data))
            self.wfile.write(line.encode())
            self.wfile.flush()


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 0), Handler)
    server.daemon_threads = True
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()

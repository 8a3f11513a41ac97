#!/usr/bin/env python3
"""A plain stand-in for the OpenAI chat completions API that answers from the request; no model.
Python 3 standard library only.

    python3 stubs/openai_stub.py [--host 127.0.0.1] [--port 18702] [--base /v1]

The app's OpenAI base URL setting is then http://127.0.0.1:18702/v1; any non-blank API key is
accepted. It serves POST {base}/chat/completions:
- a missing or blank Bearer key -> 401 with an OpenAI-style error (code invalid_api_key);
- tools offered and the user's message last: each line of that message that starts with an offered
  tool's name followed by JSON arguments, e.g. `stock_report {"object_id": 1}`, becomes a tool call
  (id "call_<n>", the JSON text as arguments); with no such line it answers in text;
- tool results last (role "tool"): a text answer that quotes them ("Резултат от <tool>:\n<content>");
- no tools (the connection ping): one short Bulgarian sentence.
usage counts tokens as about a quarter of the characters of the request's messages and of the answer.
"""
import argparse
import itertools
import json
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

QUOTE_MAX = 1500  # characters of each tool result quoted in the answer
ids = itertools.count(1)


def text_of(content):
    """The text of a message content: a string, or a list of parts with "text"."""
    if isinstance(content, list):
        return "\n".join(str(p.get("text", "")) for p in content if isinstance(p, dict))
    return "" if content is None else str(content)


def tokens(text):
    return max(1, (len(text) + 3) // 4)


def tool_calls_from(text, names):
    """A tool call for each line "<offered tool name> <JSON object>"."""
    calls = []
    for line in text.splitlines():
        name, _, args = line.strip().partition(" ")
        if name not in names:
            continue
        try:
            if not isinstance(json.loads(args), dict):
                continue
        except ValueError:
            continue
        calls.append({"id": f"call_{next(ids)}", "type": "function", "function": {"name": name, "arguments": args.strip()}})
    return calls


def quote_tool_results(messages):
    """Text that quotes the trailing tool results, each under the name of the call it answers."""
    results = []
    for m in reversed(messages):
        if m.get("role") != "tool":
            break
        results.insert(0, m)
    names = {}
    for m in messages[: len(messages) - len(results)]:
        for c in m.get("tool_calls") or []:
            names[c.get("id")] = (c.get("function") or {}).get("name", "?")
    parts = []
    for m in results:
        content = text_of(m.get("content")).strip()
        if len(content) > QUOTE_MAX:
            content = content[:QUOTE_MAX] + "…"
        parts.append(f"Резултат от {names.get(m.get('tool_call_id'), 'инструмент')}:\n{content}")
    return "\n\n".join(parts)


def answer(body):
    """(content, tool_calls) for a chat completions request body."""
    messages = body.get("messages") or []
    last = messages[-1] if messages else {}
    names = [(t.get("function") or {}).get("name") for t in body.get("tools") or []]
    if not names:
        return "Готов съм и всичко е наред.", None
    if last.get("role") == "tool":
        return quote_tool_results(messages), None
    text = text_of(last.get("content")) if last.get("role") == "user" else ""
    calls = tool_calls_from(text, set(names))
    if calls:
        return None, calls
    asked = " ".join(text.split())
    asked = asked[:200] + "…" if len(asked) > 200 else asked
    return (f"Получих: „{asked}“. Няма ред с инструмент и JSON аргументи, например "
            f"`{names[0]} {{}}`. Налични инструменти: {', '.join(names)}."), None


def completion(body):
    content, calls = answer(body)
    prompt = "".join(text_of(m.get("content")) + "".join((c.get("function") or {}).get("arguments", "")
                                                          for c in m.get("tool_calls") or [])
                     for m in body.get("messages") or [])
    said = content or "".join(c["function"]["name"] + c["function"]["arguments"] for c in calls)
    usage = {"prompt_tokens": tokens(prompt), "completion_tokens": tokens(said)}
    usage["total_tokens"] = usage["prompt_tokens"] + usage["completion_tokens"]
    message = {"role": "assistant", "content": content}
    if calls:
        message["tool_calls"] = calls
    return {"id": f"chatcmpl-{next(ids)}", "object": "chat.completion", "created": int(time.time()),
            "model": body.get("model") or "gpt-4o-mini",
            "choices": [{"index": 0, "message": message, "finish_reason": "tool_calls" if calls else "stop"}],
            "usage": usage}


def error(message, code, kind="invalid_request_error"):
    return {"error": {"message": message, "type": kind, "param": None, "code": code}}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        key = self.headers.get("Authorization", "").partition("Bearer ")[2].strip()
        if self.path.split("?")[0] != self.server.base + "/chat/completions":
            return self.send(404, error(f"Unknown request URL: POST {self.path}.", "unknown_url"))
        if not key:
            return self.send(401, error("Incorrect API key provided: the Bearer key is missing or blank. "
                                        "You can find your API key in the app's settings.", "invalid_api_key"))
        try:
            body = json.loads(raw or b"{}")
            if not isinstance(body, dict):
                raise ValueError
        except ValueError:
            return self.send(400, error("We could not parse the JSON body of your request.", None))
        self.send(200, completion(body))

    def do_GET(self):
        self.send(404, error(f"Unknown request URL: GET {self.path}.", "unknown_url"))

    def send(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the OpenAI chat completions API (no model).")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=18702, help="0 picks a free port (printed when ready)")
    ap.add_argument("--base", default="/v1", help="base path of the API (default: /v1)")
    args = ap.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    server.base = "/" + args.base.strip("/") if args.base.strip("/") else ""
    print(f"openai_stub ready on http://{args.host}:{server.server_address[1]}{server.base} (POST {server.base}/chat/completions)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()

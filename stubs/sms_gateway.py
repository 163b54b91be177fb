#!/usr/bin/env python3
"""Stand-in SMS gateway (stubs/, see README): the real SMS provider behind RCSCloudAPI.sendTplSms
can't be had here. It receives each message the app sends (POST /sms/send, form fields tplid,
mobile, content, extno), records it in memory and in sms_messages.jsonl, and lists them
(GET /sms/messages). Usage: python3 stubs/sms_gateway.py [port] (default 8099)."""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

messages = []


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/sms/send":
            return self.answer(404, {"error": "not found"})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        if not form.get("mobile"):
            return self.answer(400, {"error": "mobile required"})
        form["time"] = time.strftime("%Y-%m-%d %H:%M:%S")
        messages.append(form)
        with open("sms_messages.jsonl", "a", encoding="utf-8") as f:
            f.write(json.dumps(form, ensure_ascii=False) + "\n")
        self.answer(200, {"code": 0, "msgid": len(messages)})

    def do_GET(self):
        if self.path != "/sms/messages":
            return self.answer(404, {"error": "not found"})
        self.answer(200, messages)

    def answer(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py): the block
# link that the Java side's SocketBlockLink / JavaBlockLink speak (4-byte big-endian length, then
# UTF-8 JSON; a 0 length is the null block; the secret is the first block; a failure is a null
# block followed by the error object), and a small client of the backend's HTTP routes.
import json
import os
import socket
import struct
import sys
import traceback
import urllib.request
import urllib.parse


class BlockLink(object):
    def __init__(self, port, secret=None, host="127.0.0.1"):
        self.sock = socket.create_connection((host, int(port)))
        self.sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        if secret is not None:
            self.send_string(secret)

    def _read_exact(self, n):
        buf = bytearray()
        while len(buf) < n:
            chunk = self.sock.recv(n - len(buf))
            if not chunk:
                raise EOFError("The backend closed the link")
            buf.extend(chunk)
        return bytes(buf)

    def read_block(self):
        """The next block's bytes, or None for the null block."""
        (length,) = struct.unpack(">i", self._read_exact(4))
        return None if length == 0 else self._read_exact(length)

    def read_json(self):
        block = self.read_block()
        return None if block is None else json.loads(block.decode("utf-8"))

    def read_stream(self):
        """The blocks of a stream, up to its terminating null block, joined."""
        out = bytearray()
        while True:
            block = self.read_block()
            if block is None:
                return bytes(out)
            out.extend(block)

    def send_block(self, data):
        self.sock.sendall(struct.pack(">i", len(data)) + data)

    def send_string(self, s):
        self.send_block(s.encode("utf-8"))

    def send_json(self, obj):
        self.send_block(json.dumps(obj).encode("utf-8"))

    def send_null(self):
        self.sock.sendall(struct.pack(">i", 0))

    def send_error(self, exc):
        """A null block, then the error as SocketBlockLinkKernelError reads it."""
        self.send_null()
        self.send_json(error_of(exc))

    def close(self):
        try:
            self.sock.close()
        except OSError:
            pass


def error_of(exc):
    stack = [{"file": f.filename, "function": f.name, "line": f.lineno or 0}
             for f in traceback.extract_tb(exc.__traceback__)]
    return {"errorType": type(exc).__name__, "message": str(exc), "stack": stack}


def serve(handle, argv=None):
    """The usual kernel: `python -m module PORT SECRET`; each request gets handle(request, link)'s
    answer, or the error it raised; the null block (or the link's end) stops the kernel."""
    argv = sys.argv if argv is None else argv
    link = BlockLink(argv[1], argv[2] if len(argv) > 2 else None)
    try:
        while True:
            try:
                request = link.read_json()
            except EOFError:
                break
            if request is None:
                break
            try:
                link.send_json(handle(request, link))
            except Exception as e:
                traceback.print_exc()
                link.send_error(e)
    finally:
        link.close()


class NotInStandIn(Exception):
    """The work that this plain stand-in of the product's Python runtime does not do."""
    def __init__(self, what):
        Exception.__init__(self, "%s is not done by the plain stand-in of the product's Python runtime" % what)


def backend_url(path):
    port = os.environ.get("DKU_BACKEND_PORT", "11200")
    return "http://127.0.0.1:%s/dip/%s" % (port, path.lstrip("/"))


def backend_call(path, form=None, body=None, headers=None, method=None):
    """Calls a backend route (path relative to /dip/) with the API ticket that the backend gave
    this process, and gives the answer parsed from JSON (raw bytes when it is not JSON)."""
    request_headers = {}
    if os.environ.get("DKU_API_TICKET"):
        request_headers["X-DKU-APITicket"] = os.environ["DKU_API_TICKET"]
    if headers:
        request_headers.update(headers)
    data = None
    if form is not None:
        data = urllib.parse.urlencode(form).encode("utf-8")
        request_headers["Content-Type"] = "application/x-www-form-urlencoded"
    elif body is not None:
        data = json.dumps(body).encode("utf-8")
        request_headers["Content-Type"] = "application/json"
    req = urllib.request.Request(backend_url(path), data=data, headers=request_headers, method=method)
    with urllib.request.urlopen(req) as resp:
        raw = resp.read()
    try:
        return json.loads(raw.decode("utf-8"))
    except ValueError:
        return raw


def serve_async(handle, argv=None):
    """The kernel that JavaBlockLink's AsyncJavaLink speaks: `python -m module PORT SECRET`; each request's
    answer is its items (handle's value, or each value it yields), a null block, then a null block (done) or
    the error that handle raised; the null block (or the link's end) stops the kernel."""
    argv = sys.argv if argv is None else argv
    link = BlockLink(argv[1], argv[2] if len(argv) > 2 else None)
    try:
        while True:
            try:
                request = link.read_json()
            except EOFError:
                break
            if request is None:
                break
            try:
                answer = handle(request, link)
                for item in (answer if hasattr(answer, "__next__") else [answer]):
                    link.send_json(item)
                link.send_null()
                link.send_null()
            except Exception as e:
                traceback.print_exc()
                link.send_error(e)
    finally:
        link.close()

"""Writes the game's resources under src/main/resources in the layouts its readers expect.

text(): TextBox's layout (int count, then int flags and a UTF string per line), with an int
portrait type first for PortraitDialog's texts. png(): a blank placeholder picture. Data files
are written with Out, which mirrors DataOutputStream (big-endian).
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def _write(path, data):
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


class Out:
    def __init__(self):
        self.buf = bytearray()

    def int(self, *values):
        for v in values:
            self.buf += struct.pack(">i", v)
        return self

    def short(self, *values):
        for v in values:
            self.buf += struct.pack(">h", v)
        return self

    def byte(self, *values):
        for v in values:
            self.buf += struct.pack(">b", v)
        return self

    def bool(self, *values):
        for v in values:
            self.buf += b"\1" if v else b"\0"
        return self

    def long(self, *values):
        for v in values:
            self.buf += struct.pack(">q", v)
        return self

    def utf(self, s):
        b = s.encode("utf-8")
        self.buf += struct.pack(">H", len(b)) + b
        return self

    def save(self, path):
        _write(path, bytes(self.buf))


def text(name, lines, portrait=None, flags=0):
    """/text/<name>.txt; lines are strings, or (flags, string) pairs."""
    out = Out()
    if portrait is not None:
        out.int(portrait)
    out.int(len(lines))
    for line in lines:
        f, s = line if isinstance(line, tuple) else (flags, line)
        out.int(f).utf(s)
    out.save("/text/%s.txt" % name)


def png(path, w, h):
    """A blank (fully transparent) w x h placeholder; an existing larger one is kept."""
    full = os.path.join(ROOT, path.lstrip("/"))
    if os.path.exists(full):
        ow, oh = struct.unpack(">II", open(full, "rb").read()[16:24])
        w, h = max(w, ow), max(h, oh)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    raw = b"".join(b"\0" + b"\0\0\0\0" * w for _ in range(h))
    _write(path, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
           + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def midi(path):
    """A silent placeholder: one track with only its end."""
    track = b"\x00\xff\x2f\x00"
    _write(path, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)

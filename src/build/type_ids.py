#!/usr/bin/python3
# Build step after `aapt package`: Debian's aapt always gives the type "attr" id 1, so drawable
# lands on 0x7f02 and string on 0x7f03. The hand-written R.java keeps drawable 0x7f01 and string
# 0x7f02, so this drops the empty attr type from resources.arsc, moves every later type id down
# by one, and moves the manifest's references to them down the same way.
# Usage: type_ids.py <resource apk>
import struct, sys, zipfile

def pool(strings):
    # A UTF-16 string pool chunk (RES_STRING_POOL_TYPE) without styles.
    data = b"".join(struct.pack("<H", len(s)) + s.encode("utf-16-le") + b"\0\0" for s in strings)
    data += b"\0" * (-len(data) % 4)
    offsets, at = [], 0
    for s in strings:
        offsets.append(at)
        at += 2 + 2 * len(s) + 2
    start = 28 + 4 * len(strings)
    body = struct.pack("<%dI" % len(strings), *offsets) + data
    return struct.pack("<HHIIIIII", 1, 28, 28 + len(body), len(strings), 0, 0, start, 0) + body

def strings(chunk):
    count, flags, start = struct.unpack_from("<I4xII", chunk, 8)
    offsets = struct.unpack_from("<%dI" % count, chunk, 28)
    out = []
    for offset in offsets:
        at = start + offset
        if flags & 0x100:  # UTF-8: char count, byte count, bytes
            at += 2 if chunk[at] & 0x80 else 1
            size = chunk[at] if not chunk[at] & 0x80 else ((chunk[at] & 0x7f) << 8) | chunk[at + 1]
            at += 2 if chunk[at] & 0x80 else 1
            out.append(chunk[at:at + size].decode("utf-8"))
        else:
            size = struct.unpack_from("<H", chunk, at)[0]
            out.append(chunk[at + 2:at + 2 + 2 * size].decode("utf-16-le"))
    return out

def package(chunk):
    header = struct.unpack_from("<H", chunk, 2)[0]
    type_at, _, key_at = struct.unpack_from("<III", chunk, 8 + 4 + 256)
    types = strings(chunk[type_at:])
    if types[0] != "attr":
        return chunk
    keys = chunk[key_at:key_at + struct.unpack_from("<I", chunk, key_at + 4)[0]]
    at, rest = key_at + len(keys), b""
    while at < len(chunk):
        kind, _, size = struct.unpack_from("<HHI", chunk, at)
        piece = bytearray(chunk[at:at + size])
        at += size
        if kind in (0x0201, 0x0202):  # RES_TABLE_TYPE_TYPE, RES_TABLE_TYPE_SPEC_TYPE
            if piece[8] == 1:
                continue
            piece[8] -= 1
        rest += bytes(piece)
    types = pool(types[1:])
    head = bytearray(chunk[:header])
    struct.pack_into("<I", head, 4, header + len(types) + len(keys) + len(rest))
    struct.pack_into("<IIII", head, 8 + 4 + 256, header, len(strings(types)),
                     header + len(types), struct.unpack_from("<I", chunk, 8 + 4 + 256 + 12)[0])
    return bytes(head) + types + keys + rest

def table(data):
    header = struct.unpack_from("<H", data, 2)[0]
    at, out = header, b""
    while at < len(data):
        kind, _, size = struct.unpack_from("<HHI", data, at)
        out += package(data[at:at + size]) if kind == 0x0200 else data[at:at + size]
        at += size
    head = bytearray(data[:header])
    struct.pack_into("<I", head, 4, header + len(out))
    return bytes(head) + out

def manifest(data):
    # Typed values of type reference (0x01) into this package's types 2 and up move down by one.
    data = bytearray(data)
    for at in range(0, len(data) - 7, 4):
        size, zero, kind = struct.unpack_from("<HBB", data, at)
        value = struct.unpack_from("<I", data, at + 4)[0]
        if size == 8 and zero == 0 and kind == 1 and value >> 24 == 0x7f and (value >> 16) & 0xff > 1:
            struct.pack_into("<I", data, at + 4, value - 0x10000)
    return bytes(data)

path = sys.argv[1]
with zipfile.ZipFile(path) as source:
    entries = [(info, source.read(info)) for info in source.infolist()]
with zipfile.ZipFile(path, "w") as target:
    for info, data in entries:
        if info.filename == "resources.arsc":
            data = table(data)
        elif info.filename == "AndroidManifest.xml":
            data = manifest(data)
        target.writestr(info, data)

#!/usr/bin/env python3
"""Makes the app's placeholder art and sound (run from the project root).

Each image is one solid shape on a plain ground, in colours that tell them apart: the two logo
frames are PNGs, the GIFs that GifMovieView plays are real two-frame GIFs, and R.raw.sound4 is a
short plain tone.
"""
import math
import os
import struct
import zlib

RES = "src/main/res"
SIZE = 16


def colour(i):
    # Spread the hues so neighbouring files differ.
    h = (i * 0.618) % 1.0
    r, g, b = [int(255 * (0.5 + 0.5 * math.cos(2 * math.pi * (h + k / 3.0)))) for k in range(3)]
    return r, g, b


def shape(kind, x, y, shift=0):
    c = SIZE / 2.0 - 0.5
    dx, dy = x - c - shift, y - c
    if kind == 0:   # disc
        return dx * dx + dy * dy <= 36
    if kind == 1:   # square
        return abs(dx) <= 5 and abs(dy) <= 5
    return abs(dx) + abs(dy) <= 6  # diamond


def png(path, fg, bg, kind):
    rows = b""
    for y in range(SIZE):
        rows += b"\0" + b"".join(bytes(fg if shape(kind, x, y) else bg) for x in range(SIZE))

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", SIZE, SIZE, 8, 2, 0, 0, 0))
    data += chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")
    open(path, "wb").write(data)


def gif_frame(indices):
    # LZW with a clear code every two pixels keeps the code width at 3 bits.
    clear, end, codes = 4, 5, []
    for i in range(0, len(indices), 2):
        codes += [clear] + indices[i:i + 2]
    codes.append(end)
    bits = n = 0
    out = bytearray()
    for code in codes:
        bits |= code << n
        n += 3
        while n >= 8:
            out.append(bits & 0xff)
            bits >>= 8
            n -= 8
    if n:
        out.append(bits & 0xff)
    blocks = b"".join(bytes([len(out[i:i + 255])]) + bytes(out[i:i + 255]) for i in range(0, len(out), 255))
    return (b"\x21\xf9\x04\x00\x0a\x00\x00\x00"                       # 100 ms a frame
            + b"\x2c" + struct.pack("<HHHHB", 0, 0, SIZE, SIZE, 0)
            + b"\x02" + blocks + b"\x00")


def gif(path, fg, bg, kind):
    palette = bytes(bg) + bytes(fg) + bytes(6)
    data = b"GIF89a" + struct.pack("<HHBBB", SIZE, SIZE, 0xf1, 0, 0) + palette
    data += b"\x21\xff\x0bNETSCAPE2.0\x03\x01\x00\x00\x00"           # loop forever
    for shift in (-2, 2):
        data += gif_frame([1 if shape(kind, x, y, shift) else 0 for y in range(SIZE) for x in range(SIZE)])
    open(path, "wb").write(data + b"\x3b")


def wav(path, seconds=0.5, rate=8000, hz=440):
    samples = bytes(int(128 + 100 * math.sin(2 * math.pi * hz * i / rate)) for i in range(int(rate * seconds)))
    head = b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " + struct.pack(
        "<IHHIIHH", 16, 1, 1, rate, rate, 1, 8) + b"data" + struct.pack("<I", len(samples))
    open(path, "wb").write(head + samples)


def main():
    drawable, raw = os.path.join(RES, "drawable"), os.path.join(RES, "raw")
    os.makedirs(drawable, exist_ok=True)
    os.makedirs(raw, exist_ok=True)
    png(os.path.join(drawable, "gg_logo1.png"), (255, 140, 0), (20, 20, 80), 0)
    png(os.path.join(drawable, "tigris_logo2.png"), (0, 200, 120), (80, 20, 20), 1)
    gifs = ["bheem_diwalifire", "chutki_diwalifire", "raju_diwalifire", "kali_diwalifire"]
    gifs += ["s%d" % n for n in (1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 16, 18, 19, 20, 23, 24, 26, 28, 29, 33, 37)]
    for i, name in enumerate(gifs):
        gif(os.path.join(drawable, name + ".gif"), colour(i), (0, 0, 0), i % 3)
    wav(os.path.join(raw, "sound4.wav"))


if __name__ == "__main__":
    main()

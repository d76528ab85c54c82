#!/usr/bin/env python3
"""Builds the app's expansion (data) file from a folder of data modules.

Usage: make_obb.py SOURCE_DIR OUTPUT_FILE SIZE

Every file under SOURCE_DIR is stored uncompressed (the app opens entries as file descriptors at an
offset), under its path relative to SOURCE_DIR. One more stored entry of zero bytes pads the archive
to exactly SIZE bytes, the size the app checks before it uses the file. The padding is left as a
hole in the file, so it takes no room on disk.
"""
import os
import struct
import sys
import zipfile
import zlib

PAD_NAME = b"padding.bin"


def zero_crc(n):
    crc, zeros = 0, bytes(1 << 20)
    while n:
        k = min(n, len(zeros))
        crc = zlib.crc32(zeros[:k], crc)
        n -= k
    return crc


def main(src, out, size):
    with zipfile.ZipFile(out, "w", zipfile.ZIP_STORED) as z:
        for root, dirs, files in os.walk(src):
            dirs.sort()
            for name in sorted(files):
                path = os.path.join(root, name)
                z.write(path, os.path.relpath(path, src))
    with open(out, "rb") as f:
        data = f.read()
    # end of central directory: entry count, directory size and offset
    count, cd_size, cd_offset = struct.unpack("<HII", data[-12:-2])
    central = data[cd_offset:cd_offset + cd_size]
    pad = size - len(data) - 76 - 2 * len(PAD_NAME)
    if pad < 0:
        sys.exit("data modules are larger than %d bytes" % size)
    crc = zero_crc(pad)
    local = struct.pack("<IHHHHHIIIHH", 0x04034b50, 10, 0, 0, 0, 0x5021, crc, pad, pad, len(PAD_NAME), 0)
    record = struct.pack("<IHHHHHHIIIHHHHHII", 0x02014b50, 20, 10, 0, 0, 0, 0x5021, crc, pad, pad,
                         len(PAD_NAME), 0, 0, 0, 0, 0, cd_offset)
    new_cd_offset = cd_offset + len(local) + len(PAD_NAME) + pad
    new_central = central + record + PAD_NAME
    end = struct.pack("<IHHHHIIH", 0x06054b50, 0, 0, count + 1, count + 1, len(new_central), new_cd_offset, 0)
    with open(out, "r+b") as f:
        f.truncate(cd_offset)
        f.seek(cd_offset)
        f.write(local + PAD_NAME)
        f.seek(pad, os.SEEK_CUR)
        f.write(new_central + end)
    if os.path.getsize(out) != size:
        sys.exit("made %d bytes, not %d" % (os.path.getsize(out), size))


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2], int(sys.argv[3]))

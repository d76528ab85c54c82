/*
 * Stand-in for the APK expansion zip library (com.android.vending.expansion.zipfile), which no
 * registry serves. It reads a zip file's central directory and local headers itself, lists the
 * entries of a folder, and opens an entry stored uncompressed as a file descriptor on the zip file
 * at the entry's data. A compressed entry has no such descriptor and opens as null.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ZipResourceFile {

    private static final int END_SIGNATURE = 0x06054b50;
    private static final int END_LENGTH = 22;
    private static final int MAX_COMMENT_LENGTH = 0xffff;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int CENTRAL_LENGTH = 46;
    private static final int LOCAL_SIGNATURE = 0x04034b50;
    private static final int LOCAL_LENGTH = 30;
    private static final int METHOD_STORED = 0;

    // One file in the zip, as its central directory record describes it.
    public static class ZipEntryRO {
        public String mFileName;
        int mMethod;
        long mUncompressedLength;
        long mLocalHeaderOffset;
    }

    private final File zipFile;
    private final LinkedHashMap<String, ZipEntryRO> entries = new LinkedHashMap<String, ZipEntryRO>();

    public ZipResourceFile(String zipFileName) throws IOException {
        zipFile = new File(zipFileName);
        RandomAccessFile f = new RandomAccessFile(zipFile, "r");
        try {
            // The end record is the last 22 bytes, followed only by the archive comment.
            long length = f.length();
            int tailLength = (int) Math.min(length, END_LENGTH + MAX_COMMENT_LENGTH);
            ByteBuffer tail = read(f, length - tailLength, tailLength);
            int end = tailLength - END_LENGTH;
            while (end >= 0 && tail.getInt(end) != END_SIGNATURE)
                end--;
            if (end < 0)
                throw new IOException("not a zip file: " + zipFileName);
            int count = tail.getShort(end + 10) & 0xffff;
            long centralLength = tail.getInt(end + 12) & 0xffffffffL;
            long centralOffset = tail.getInt(end + 16) & 0xffffffffL;

            ByteBuffer central = read(f, centralOffset, (int) centralLength);
            int pos = 0;
            for (int i = 0; i < count; i++) {
                if (central.getInt(pos) != CENTRAL_SIGNATURE)
                    throw new IOException("bad central directory in " + zipFileName);
                int nameLength = central.getShort(pos + 28) & 0xffff;
                int extraLength = central.getShort(pos + 30) & 0xffff;
                int commentLength = central.getShort(pos + 32) & 0xffff;
                byte[] name = new byte[nameLength];
                central.position(pos + CENTRAL_LENGTH);
                central.get(name);

                ZipEntryRO entry = new ZipEntryRO();
                entry.mFileName = new String(name, StandardCharsets.UTF_8);
                entry.mMethod = central.getShort(pos + 10) & 0xffff;
                entry.mUncompressedLength = central.getInt(pos + 24) & 0xffffffffL;
                entry.mLocalHeaderOffset = central.getInt(pos + 42) & 0xffffffffL;
                entries.put(entry.mFileName, entry);

                pos += CENTRAL_LENGTH + nameLength + extraLength + commentLength;
            }
        } finally {
            f.close();
        }
    }

    // "a/b/c.txt" is in "a/b", "c.txt" in "", and a folder entry "a/b/" in "a".
    private static String parentDir(String path) {
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    private static ByteBuffer read(RandomAccessFile f, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        f.seek(offset);
        f.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    // The entries directly in the folder dirPath (with or without a trailing '/').
    public ZipEntryRO[] getEntriesAt(String dirPath) {
        String dir = dirPath.endsWith("/") ? dirPath.substring(0, dirPath.length() - 1) : dirPath;
        ArrayList<ZipEntryRO> dirEntries = new ArrayList<ZipEntryRO>();
        for (ZipEntryRO entry : entries.values())
            if (parentDir(entry.mFileName).equals(dir))
                dirEntries.add(entry);
        return dirEntries.toArray(new ZipEntryRO[0]);
    }

    // A descriptor on the zip file spanning the entry's data; null if there is no such entry or
    // it is compressed.
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
        ZipEntryRO entry = entries.get(assetPath);
        if (entry == null || entry.mMethod != METHOD_STORED)
            return null;
        // The data follows the local header, whose name and extra field lengths may differ from
        // the central directory's.
        long dataOffset;
        RandomAccessFile f = new RandomAccessFile(zipFile, "r");
        try {
            ByteBuffer header = read(f, entry.mLocalHeaderOffset, LOCAL_LENGTH);
            if (header.getInt(0) != LOCAL_SIGNATURE)
                throw new IOException("bad local header for " + assetPath);
            dataOffset = entry.mLocalHeaderOffset + LOCAL_LENGTH
                    + (header.getShort(26) & 0xffff) + (header.getShort(28) & 0xffff);
        } finally {
            f.close();
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, dataOffset, entry.mUncompressedLength);
    }
}

package com.ixrivan.imaiosecaseviewerandroid.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read-only access to the entries of a zip archive. Each getInputStream call reads the entry
 * into memory, so the archive is never left open.
 */
public class ZipResourceFile {

    public static final class ZipEntryRO {
        public String mFileName;

        ZipEntryRO(String fileName) {
            mFileName = fileName;
        }
    }

    private final String path;
    private final ZipEntryRO[] entries;

    public ZipResourceFile(String path) throws IOException {
        this.path = path;
        List<ZipEntryRO> list = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory())
                    list.add(new ZipEntryRO(entry.getName()));
            }
        }
        entries = list.toArray(new ZipEntryRO[0]);
    }

    public ZipEntryRO[] getAllEntries() {
        return entries;
    }

    /**
     * A new stream at the start of the entry, or null when there is no such entry.
     */
    public InputStream getInputStream(String name) throws IOException {
        try (ZipFile zipFile = new ZipFile(path)) {
            ZipEntry entry = zipFile.getEntry(name);
            if (entry == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = zipFile.getInputStream(entry)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
            return new ByteArrayInputStream(out.toByteArray());
        }
    }
}

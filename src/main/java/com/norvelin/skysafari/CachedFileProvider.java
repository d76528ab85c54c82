/*
 * Serves files of the app's cache folder to other apps by name. fileFor maps the URI's last path
 * segment to a file and rejects any name whose canonical parent is not the cache folder itself.
 * openFile opens that file read only whatever mode is asked for, and query returns its display
 * name and size. getType answers from the file-name extension alone. insert, update and delete
 * change nothing.
 */
package com.norvelin.skysafari;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands files of the cache folder to other apps (mail attachments, shared chart pictures) as
 * content://AUTHORITY/<file name>, read only.
 */
public class CachedFileProvider extends ContentProvider {
    /**
     * Built from the application ID, so each build variant has its own authority.
     */
    static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".cachedfileprovider";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The file that uri names, which must lie directly in the cache folder. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        File cacheDir = getContext().getCacheDir();
        String name = uri.getLastPathSegment();
        File file = new File(cacheDir, name != null ? name : "");
        try {
            // getLastPathSegment returns the decoded segment, so an encoded name such as
            // a%2F..%2Fx becomes a/../x. Its canonical parent is the cache folder's parent, not
            // the folder itself, so it is refused; ".." and names that lead into subfolders are
            // refused the same way.
            if (name == null || !cacheDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
                throw new FileNotFoundException(uri.toString());
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, so callers can only read.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null)
            return null;
        // Looks at the extension only; the file need not exist.
        if (name.endsWith(".png"))
            return "image/png";
        if (name.endsWith(".skyset"))
            return "application/x-skysafari_settings";
        if (name.endsWith(".skylist"))
            return "application/x-skysafari_list";
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // The projection is ignored; these two OpenableColumns are always returned, in this order.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // For a name that passes fileFor but does not exist, File.length gives 0.
        cursor.addRow(new Object[] { file.getName(), file.length() });
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is inserted, updated or deleted, which keeps the provider read only.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

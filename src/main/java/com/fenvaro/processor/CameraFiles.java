/*
 * Content provider that serves JPEG files from the app's cache directory by URI, for reading or
 * writing. Every file access goes through resolve, which accepts one authority and a single path
 * segment named like camera-<hex and dashes>.jpg, and throws FileNotFoundException for anything
 * else. openFile turns the mode string into file descriptor flags, and query reports the resolved
 * file's display name and size. insert and update throw, and delete removes nothing.
 */
package com.fenvaro.processor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class CameraFiles extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = resolve(uri);
        // Any mode containing "w", such as "w", "rw" or "rwt", opens read-write, creating the file
        // if it is absent and truncating it. Every other mode opens read-only.
        int access = mode.contains("w")
                ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(file, access);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = resolve(uri);
            // A null projection asks for the default columns, name and size.
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int index = 0; index < projection.length; index++) {
                // Columns other than name and size get null, so the single row always matches the
                // length of the requested projection.
                if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) values[index] = file.getName();
                else if (OpenableColumns.SIZE.equals(projection[index])) values[index] = file.length();
                else values[index] = null;
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException error) {
            // A URI that fails resolve yields null instead of an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (!"com.fenvaro.processor.files".equals(uri.getAuthority())
                || name == null
                || !name.matches("camera-[a-f0-9-]+\\.jpg")
                || uri.getPathSegments().size() != 1) throw new FileNotFoundException();
        return new File(getContext().getCacheDir(), name);
    }
}

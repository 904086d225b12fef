/*
 * Content provider that plays the device media store for tests. call() records the file path
 * passed as arg and returns a content Uri for it under Intent.EXTRA_STREAM. openFile and query
 * turn that Uri back into the file through its id. insert, update and delete never touch the list
 * of files.
 */
package com.veltetro.zishubroadcast;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, which Robolectric lacks: the file scan that Android does for a
 * camera's output file. Each image is a file.
 */
public class MediaStoreStub extends ContentProvider {
    /**
     * Files are only appended, never removed, so an id keeps pointing at the same file; an id is
     * its list index plus one.
     */
    private final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private Uri add(File file) {
        files.add(file);
        // The list size after the append is the new file's id: the second file added gets id 2.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
    }

    private File file(Uri uri) {
        // An id that was never handed out, or a Uri without an id (parseId gives -1, so index -2),
        // makes files.get throw IndexOutOfBoundsException.
        return files.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The method name is ignored; any call is treated as registering the path in arg.
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        int flags = ParcelFileDescriptor.parseMode(mode);
        // A read-only mode opens only an existing file. Any write mode also adds MODE_CREATE, so a
        // writer such as a camera can create the file at that path.
        return ParcelFileDescriptor.open(file(uri), flags | (flags == ParcelFileDescriptor.MODE_READ_ONLY ? 0 : ParcelFileDescriptor.MODE_CREATE));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Projection, selection and order are ignored; the answer is always one row whose DATA
        // column holds the file's absolute path.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        cursor.addRow(new Object[]{file(uri).getAbsolutePath()});
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri is reported as a JPEG image.
        return "image/jpeg";
    }
}

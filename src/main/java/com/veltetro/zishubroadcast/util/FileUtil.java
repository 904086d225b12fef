/*
 * File helpers for the app's caches and images: sizing and emptying directory trees, writing JPEGs
 * and article HTML, and mapping gallery URIs to files. Errors are logged and swallowed, so callers
 * never receive an exception.
 */
package com.veltetro.zishubroadcast.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;

public class FileUtil {

    public static void saveBitmap(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a JPEG at quality 100; an existing file is overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Utils.log(e.getMessage());
        }
    }

    /**
     * Sums file lengths recursively; a missing file counts as 0, and a directory that cannot be
     * listed adds nothing.
     */
    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += sizeOf(f);
            }
        }
        return size;
    }

    /**
     * 目录总大小，如 "12KB"、"3.25MB"
     */
    public static String getFileSize(List<File> files) {
        long size = 0;
        for (File f : files) {
            size += sizeOf(f);
        }
        // Below 1 MiB the KB figure is truncated, so 1500 bytes show as 1KB; 1048576 bytes show as
        // 1.00MB.
        if (size < 1024 * 1024) {
            return size / 1024 + "KB";
        }
        return String.format(Locale.CHINA, "%.2fMB", size / 1024.0 / 1024.0);
    }

    private static void deleteContent(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Children are deleted first so each directory is empty by the time it is deleted; the
            // directories passed in are kept.
            deleteContent(f);
            f.delete();
        }
    }

    /**
     * 清空各目录里的内容
     */
    public static void deletFiles(List<File> dirs) {
        for (File dir : dirs) {
            deleteContent(dir);
        }
    }

    /**
     * 把html写到缓存目录下以name命名的文件，返回其路径；html为null时只返回路径
     */
    public static String getHtmlPath(Context context, String html, String name) {
        File dir = new File(context.getCacheDir(), "html");
        // The html directory under the cache dir is created if absent, and an existing file with
        // the same name is replaced.
        dir.mkdirs();
        File file = new File(dir, name + ".html");
        if (html != null) {
            try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                out.write(html);
            } catch (Exception e) {
                Utils.log(e.getMessage());
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * 相册返回的uri对应的文件
     */
    public static File getRealFile(Context context, Uri uri) {
        // file: URIs map straight to their path. Other URIs are looked up in the media store's
        // DATA column, falling back to the URI path when no row is found or the lookup fails.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
            }
        } catch (Exception e) {
            Utils.log(e.getMessage());
        }
        return new File(uri.getPath());
    }
}

/*
 * Serves downloaded .apk files to other apps as read-only content URIs. uriFor and shareUriFor put
 * only the file name into the URI. openFile and query turn it back into a file through fileFor,
 * which validates the name and picks the directory from the URI shape. checked then confirms the
 * file lies inside that directory and exists. Insert, update and delete change nothing.
 */
package com.mivator.pan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 给系统安装器用的只读 apk 文件出口。
 *
 * 只把下载目录（或缓存 share 目录）里已存在的 xxx.apk 映射成只读 content://，
 * 让 PackageInstaller 直接读真实文件。
 */
public class ApkProvider extends ContentProvider {
    public static final String AUTHORITY = "com.mivator.pan.apk";
    /**
     * Code 2 marks share/<name>, which resolves under the cache share directory. Code 1 marks a
     * bare <name> in the download directory. '*' matches a single path segment, so deeper paths
     * get NO_MATCH.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // share/* 要先登记：UriMatcher 按登记顺序比对，先登记的 * 会把 share 这一段吃掉
        MATCHER.addURI(AUTHORITY, "share/*", 2);
        MATCHER.addURI(AUTHORITY, "*", 1);
    }

    /**
     * The directory is not encoded and is found again by fileFor. A null file yields missing.apk,
     * which fails later unless such a file exists. appendPath encodes the name and
     * getLastPathSegment decodes it, so the name checks run on decoded text.
     */
    public static Uri uriFor(File file) {
        return new Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .appendPath(file == null ? "missing.apk" : file.getName())
                .build();
    }

    public static Uri shareUriFor(File file) {
        return new Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .appendPath("share")
                .appendPath(file == null ? "missing.apk" : file.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        try {
            if (MATCHER.match(uri) == UriMatcher.NO_MATCH) {
                throw new FileNotFoundException("bad uri");
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            // Any other matcher failure is also reported as FileNotFoundException, so callers only
            // ever see that type.
            throw new FileNotFoundException("bad uri");
        }

        String name = uri.getLastPathSegment();
        // Rejecting separators and any '..' keeps the name from leaving the chosen directory;
        // checked repeats this with canonical paths.
        if (name == null || name.length() == 0 || name.contains("/") || name.contains("..")) {
            throw new FileNotFoundException("bad name");
        }
        // The extension test ignores case, so APP.APK passes.
        if (!name.toLowerCase().endsWith(".apk")) {
            throw new FileNotFoundException("not apk");
        }

        boolean share = false;
        try {
            share = MATCHER.match(uri) == 2;
        } catch (Exception e) {
            throw new FileNotFoundException("bad uri");
        }
        if (share) {
            File shareDir = new File(getContext().getCacheDir(), "share");
            return checked(new File(shareDir, name), shareDir);
        }
        // The directory from DownloadDir.dir(..., true) is tried first. Only when the file is
        // absent there does lookup fall back to the false directory, where checked may still fail
        // it as missing.
        File current = new File(DownloadDir.dir(getContext(), true), name);
        if (current.exists() && current.isFile()) {
            return checked(current, DownloadDir.dir(getContext(), true));
        }
        File dir = DownloadDir.dir(getContext(), false);
        File file = new File(dir, name);
        return checked(file, dir);
    }

    private File checked(File file, File dir) throws FileNotFoundException {
        try {
            // The trailing separator stops a sibling with the same prefix: for dir /d/dl, a file
            // resolving to /d/dl2/a.apk does not start with /d/dl/. Canonical paths also resolve
            // symbolic links, so a link pointing outside is refused.
            String dirPath = dir.getCanonicalPath() + File.separator;
            String filePath = file.getCanonicalPath();
            if (!filePath.startsWith(dirPath)) {
                throw new FileNotFoundException("outside");
            }
        } catch (Exception e) {
            // This also catches the "outside" exception thrown above, so that case surfaces as
            // "bad path".
            throw new FileNotFoundException("bad path");
        }
        if (!file.exists() || !file.isFile()) {
            throw new FileNotFoundException("missing apk");
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null mode counts as read; "w", "rw" or any mode other than "r" is refused before
        // lookup.
        if (mode != null && !"r".equals(mode)) {
            throw new FileNotFoundException("read only");
        }
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (Exception e) {
            return null;
        }
        String[] cols = projection;
        // With no projection the row holds display name and size. Requested columns other than
        // these two stay null in the single row.
        if (cols == null) cols = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

/*
 * Builds and cleans up files under an app folder inside the cache directory. getFolder creates the
 * requested subfolder when asked for it, and the getFile and getTempFile variants place a name
 * inside that folder through childOf, which rejects names whose canonical path leaves it.
 * writeResponseBodyToDisk streams an OkHttp response body into a file.
 */
package com.alvara.service;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public class FileUtil {
    public static boolean isExternalStorageAvailable() {
        // True only when external storage is mounted with read and write access; a read-only mount
        // counts as unavailable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        else
            return false;
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Depth first: children are deleted before their directory, since a directory that still
        // has entries cannot be deleted.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    public static void deleteTempFiles(Context context, int category) {
        // Deletes only the files directly inside <category>/temp, not those in its subfolders, and
        // logs each result.
        File[] files = getFolder(context, category + "/temp").listFiles();
        for (File file : files)
            Log.e("tr", "delete " + file.getName() + " " + file.delete());
    }

    /**
     * The folder dirName inside the "app" folder under the cache directory; an empty dirName gives
     * the "app" folder itself.
     */
    public static File getFolder(Context context, String dirName) {
        final File folder = new File(new File(context.getCacheDir(), "app"), dirName);
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    public static File getFolder(Context context) {
        return getFolder(context, "");
    }

    public static File getFile(Context context, String name) {
        return childOf(FileUtil.getFolder(context), name);
    }

    public static File getFile(Context context, String any, String ext, int dirName) {
        // For example, any "a", ext "zip" and dirName 3 give app/3/a.zip under the cache
        // directory.
        return childOf(FileUtil.getFolder(context, String.valueOf(dirName)), any + "." + ext);
    }

    public static File getTempFile(Context context, String name, String ext, int dirName) {
        // For example, name "a", ext "zip" and dirName 3 give app/3/temp/a.zip under the cache
        // directory.
        return childOf(FileUtil.getFolder(context, dirName + "/temp"), name + "." + ext);
    }

    private static File childOf(File folder, String name) {
        File file = new File(folder, name);
        try {
            // The trailing separator keeps a sibling such as app2 from passing as inside app. A
            // name like ../x resolves above the folder and is rejected, and so is a path that
            // cannot be canonicalized.
            String base = folder.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base))
                throw new IllegalArgumentException("Invalid file name: " + name);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + name, e);
        }
        return file;
    }

    public static boolean writeResponseBodyToDisk(ResponseBody body, File file) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] fileReader = new byte[4096];
            // -1 when the length is unknown; the value is used only in the log line.
            long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;
            inputStream = body.byteStream();
            outputStream = new FileOutputStream(file);
            while (true) {
                int read = inputStream.read(fileReader);
                if (read == -1)
                    break;
                outputStream.write(fileReader, 0, read);
                fileSizeDownloaded += read;
                Log.e("tr", "file download: " + fileSizeDownloaded + " of " + fileSize);
            }
            // Returns true after flushing, but the finally block still closes both streams, and a
            // failure while closing returns false instead.
            outputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until the end of the stream; neither stream is closed here.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

}

/*
 * Static UTF-8 file helpers for the tools screen: a fixed cache file for the self-check reply,
 * whole-file reads and writes that report failures only through a printed stack trace, and a
 * recursive delete.
 */
package com.qq.e.union.tools.util;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Small file helpers for the tools screen. Text is read and written as UTF-8.
 */
public class FileUtils {

    /**
     * The file in the cache dir that holds the last self-check info reply.
     */
    public static File getCacheFile(Context context) {
        return new File(context.getCacheDir(), "gdt_tools_info");
    }

    /**
     * Returns the file's text, or null when it is missing or can't be read.
     */
    public static String readFile(File file) {
        if (!file.exists()) {
            return null;
        }
        // The buffer is sized from length() before the file is opened. If the file then turns out
        // shorter, readFully throws EOFException, an IOException, and the result is null.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Makes the parent folders first. Null content writes nothing.
     */
    public static void writeFile(File file, String content, boolean append) {
        if (content == null) {
            return;
        }
        // The file must have a parent path. The result of mkdirs is not checked, so a folder that
        // can't be made shows up as the IOException caught below.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file, or a folder with all that it holds.
     */
    public static void deleteFile(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion there.
        // The results of delete are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}

/*
 * Three independent static helpers over java.io files. One writes a JPEG into app-private storage
 * and returns its path, one reads a whole file into memory, and one deletes a file or directory
 * tree.
 */
package com.talbetro.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * File helpers for the captured images.
 */
public final class Util {
    private Util() {
    }

    /**
     * Writes a JPEG image into the app's private files.
     *
     * @param context context whose private files directory receives the image
     * @param data    the JPEG bytes
     * @param suffix  ends the file name, e.g. the capture type
     * @return the absolute path of the written file
     * @throws IOException when the file can't be written
     */
    public static String saveJpgInPrivateLocation(Context context, byte[] data, String suffix) throws IOException {
        // System.nanoTime keeps file names apart between calls; suffix "obverse", for example,
        // gives image_<nanos>_obverse.jpg. FileOutputStream overwrites any existing file of the
        // same name.
        File file = new File(context.getFilesDir(), "image_" + System.nanoTime() + "_" + suffix + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getAbsolutePath();
    }

    /**
     * @param file the file to read
     * @return its whole content
     * @throws IOException when it can't be read
     */
    public static byte[] fileToByteArray(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Deletes a file, or a directory with everything in it.
     *
     * @param file file or directory
     * @return whether it is gone
     */
    public static boolean deleteRecursive(File file) {
        // listFiles returns null for a plain file, so a plain file goes straight to delete.
        // Children go first because a directory must be empty before it can be deleted. A child
        // that stays behind makes the final result false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }
}

/*
 * Path-string helpers that first reject a null or blank path through isSpace and then act on
 * java.io.File: an existence test, deletion of a plain file, and a recursive delete of a whole
 * folder tree.
 */
package com.cocos.game;

import java.io.File;

/**
 * File checks and deletion used by the uploads, the update download and the engine start.
 */
public class FileUtil {

    public static boolean isFileExists(String filePath) {
        return !isSpace(filePath) && new File(filePath).exists();
    }

    public static boolean deleteFile(String filePath) {
        if (isSpace(filePath)) {
            return false;
        }
        File file = new File(filePath);
        // A missing file counts as already deleted and returns true; an existing folder is left
        // alone and returns false.
        return !file.exists() || (file.isFile() && file.delete());
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static boolean deleteDirOrFile(String path) {
        return !isSpace(path) && deleteDirOrFile(new File(path));
    }

    private static boolean deleteDirOrFile(File file) {
        if (!file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are removed first because File.delete only removes an empty folder; the
                // first failure stops the walk and leaves the remaining entries in place.
                if (!deleteDirOrFile(child)) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    public static boolean isSpace(String s) {
        return s == null || s.trim().isEmpty();
    }
}

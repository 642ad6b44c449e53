package com.example.broadlinksdkdemo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    /** The whole file as UTF-8 text; null on any error. */
    public static String readFromFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Modification time in milliseconds; 0 when the file is missing. */
    public static long lastModified(String path) {
        return new File(path).lastModified();
    }
}

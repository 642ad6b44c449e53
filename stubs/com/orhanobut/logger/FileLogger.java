// Stand-in for com.orhanobut.logger.FileLogger (a file LogAdapter found in no logger release):
// appends each log line to a file under <external storage>/<folderName>, starting a new file
// after maxLines lines.
package com.orhanobut.logger;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogger implements LogAdapter {

    private final File folder;
    private final int maxLines;
    private File file;
    private int lines;

    private FileLogger(String folderName, int maxLines) {
        this.folder = new File(Environment.getExternalStorageDirectory(), folderName);
        this.maxLines = maxLines;
    }

    private synchronized void write(String level, String tag, String message) {
        if (file == null || lines >= maxLines) {
            folder.mkdirs();
            file = new File(folder, "log_" + System.currentTimeMillis() + ".txt");
            lines = 0;
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(System.currentTimeMillis() + " " + level + "/" + tag + ": " + message + "\n");
            lines++;
        } catch (IOException e) {
            android.util.Log.e("FileLogger", "cannot write " + file, e);
        }
    }

    @Override public void d(String tag, String message) { write("D", tag, message); }
    @Override public void e(String tag, String message) { write("E", tag, message); }
    @Override public void w(String tag, String message) { write("W", tag, message); }
    @Override public void i(String tag, String message) { write("I", tag, message); }
    @Override public void v(String tag, String message) { write("V", tag, message); }
    @Override public void wtf(String tag, String message) { write("A", tag, message); }

    public static class Builder {
        private String folderName = "logs";
        private int maxLines = 10000;

        public Builder folderName(String folderName) {
            this.folderName = folderName;
            return this;
        }

        public Builder maxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public FileLogger build() {
            return new FileLogger(folderName, maxLines);
        }
    }
}

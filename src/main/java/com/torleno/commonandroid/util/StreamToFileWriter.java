package com.torleno.commonandroid.util;

import android.os.Handler;
import android.os.Message;

import com.torleno.commonandroid.activity.ContentDownloadActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream to another stream or to a file; writing to a file reports each chunk to the
 * progress handler, when one is set.
 */
public class StreamToFileWriter {

    static final int BUFFER_SIZE = 8192;

    /** Replaced from the UI thread while a download runs, so each chunk reads it anew. */
    volatile Handler progressHandler;

    public void setProgressHandler(Handler progressHandler) {
        this.progressHandler = progressHandler;
    }

    /**
     * Copies everything from in to out, then closes both.
     */
    public void write(InputStream in, OutputStream out) throws IOException {
        copy(in, out, false);
    }

    /**
     * Copies everything from in to the file, sending DOWNLOAD_PROGRESS with the chunk's byte count
     * in arg1 after each chunk; true once the file is written.
     */
    public boolean writeWithIndicator(InputStream in, File file) throws IOException {
        copy(in, new FileOutputStream(file), true);
        return true;
    }

    void copy(InputStream in, OutputStream out, boolean indicate) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                Handler handler = progressHandler;
                if (indicate && handler != null) {
                    handler.sendMessage(Message.obtain(handler,
                        ContentDownloadActivity.DOWNLOAD_PROGRESS, count, 0));
                }
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}

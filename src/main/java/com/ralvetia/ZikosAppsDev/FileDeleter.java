package com.ralvetia.ZikosAppsDev;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a worker thread and tells the callback on the main thread.
 */
public class FileDeleter {

    public interface DeleteCallback {
        void onDeleted(boolean successful);
    }

    private final DeleteCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        new Thread(() -> {
            final boolean successful = new File(path).delete();
            mainHandler.post(() -> callback.onDeleted(successful));
        }, "FileDeleter").start();
    }
}

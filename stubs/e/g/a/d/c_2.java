// Stand-in for the scrambled HTTP client library the app calls as e.g.a.*, see README.
package e.g.a.d;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Saves the response body to new File(dir, name), creating the directory, and reports progress
 * through d on the main thread, at most every 100 ms and always once at the end.
 */
public abstract class c_2 extends a_2<File> {

    private static final long PROGRESS_INTERVAL_MS = 100;

    private final String dir;
    private final String name;

    public c_2(String dir, String name) {
        this.dir = dir;
        this.name = name;
    }

    @Override
    public File convert(Response response) throws Throwable {
        Handler main = new Handler(Looper.getMainLooper());
        File file = new File(dir, name);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create directory " + parent);
        }
        ResponseBody body = response.body();
        long total = body.contentLength();
        long read = 0;
        long lastPost = 0;
        boolean done = false;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                read += count;
                long now = System.currentTimeMillis();
                if (now - lastPost >= PROGRESS_INTERVAL_MS) {
                    lastPost = now;
                    post(main, total, read);
                }
            }
            done = true;
        } finally {
            if (!done) {
                file.delete();
            }
        }
        post(main, total, read);
        return file;
    }

    private void post(Handler main, long total, long read) {
        final e.g.a.j.c_2 progress = new e.g.a.j.c_2();
        progress.g = total;
        progress.h = read;
        main.post(new Runnable() {
            @Override
            public void run() {
                d(progress);
            }
        });
    }
}

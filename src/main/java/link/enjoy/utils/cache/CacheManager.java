/*
 * Stores image bytes in a disk-backed LRU cache, keyed by the MD5 form of each caller's key. The
 * constructor picks a directory and opens the cache once. getBitmap reads an entry synchronously,
 * while saveBitmap hands the caller's stream to a background task that copies it into an entry. If
 * opening failed, the cache stays null: reads return null and saves only close the input stream.
 */
package link.enjoy.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import link.enjoy.utils.MD5;
import com.jakewharton.disklrucache.DiskLruCache;

public class CacheManager {

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; once the total exceeds this, DiskLruCache evicts the
     * least recently used entries.
     */
    private long maxSize = 50 * 1024 * 1024;

    private DiskLruCache diskLruCache;

    public CacheManager(Context context) {
        try {
            File cachePath = getCachePath(context);
            if (!cachePath.exists()) {
                cachePath.mkdirs();
            }
            // Value count 1 means each entry holds exactly one stream, at index 0, which both
            // getBitmap and SaveImageTask use.
            diskLruCache = DiskLruCache.open(cachePath, 1, 1, maxSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public synchronized InputStream getBitmap(String key) {
        try {
            // Yields null on a miss, and also when the constructor failed to open the cache.
            DiskLruCache.Snapshot snapshot = diskLruCache == null ? null : diskLruCache.get(MD5.encodeKey(key));
            return snapshot == null ? null : snapshot.getInputStream(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized void saveBitmap(String key, InputStream input) {
        try {
            // The lock only covers scheduling the task; the copy runs later on a background
            // thread, so an immediate getBitmap for the same key may still miss.
            new SaveImageTask(input).execute(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File getCachePath(Context context) {
        // Uses external storage under the package name when it is mounted or non-removable,
        // otherwise the app's internal cache directory.
        String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable() ?
                Environment.getExternalStorageDirectory().getPath() + File.separator + context.getPackageName() + File.separator + "DiskLruCache" :
                context.getCacheDir().getPath() + File.separator + "DiskLruCache";
        return new File(cachePath);
    }

    private class SaveImageTask extends AsyncTask<String, Void, Bitmap> {

        InputStream in;

        public SaveImageTask(InputStream in) {
            this.in = in;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String key = params[0];
            // When the cache is missing or closed, nothing is written, but the caller's stream is
            // still closed in the else branch.
            if (diskLruCache != null && !diskLruCache.isClosed()) {
                OutputStream os = null;
                BufferedInputStream bin = null;
                BufferedOutputStream bot = null;
                DiskLruCache.Editor editor = null;
                try {
                    editor = diskLruCache.edit(MD5.encodeKey(key));
                    os = editor.newOutputStream(0);
                    bin = new BufferedInputStream(in, 8192);
                    bot = new BufferedOutputStream(os, 8192);
                    int b;
                    while ((b = bin.read()) != -1) {
                        bot.write(b);
                    }
                    // write out buffered bytes before the entry is committed
                    bot.flush();
                    editor.commit();
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        if (editor != null) {
                            // Aborting discards the partly written value, so a truncated image is
                            // never served from the cache.
                            editor.abort();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } finally {
                    try {
                        if (os != null)
                            os.close();
                        if (bot != null)
                            bot.close();
                        if (in != null)
                            in.close();
                        // Flushing writes the journal, so the committed or aborted edit is
                        // recorded on disk.
                        diskLruCache.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            } else if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
        }
    }
}

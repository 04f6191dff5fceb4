/*
 * Checks CacheManager's disk cache. A saved stream reads back byte for byte under its key, and an
 * unknown key gives null. A cache whose directory path is taken by a plain file finds nothing.
 */
package link.enjoy.utils.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    @Test
    public void savedStreamComesBackForItsKey() throws Exception {
        CacheManager cache = new CacheManager(RuntimeEnvironment.getApplication());
        byte[] bytes = "picture bytes".getBytes(StandardCharsets.UTF_8);
        // The key holds slashes, which a file name cannot hold as is.
        String key = "https://cdn.example/banner 1.png";

        cache.saveBitmap(key, new ByteArrayInputStream(bytes));

        // the write runs on a background task
        long end = System.currentTimeMillis() + 10000;
        InputStream in;
        // getBitmap gives null until the background write is done, so this polls for at most
        // 10,000 ms.
        while ((in = cache.getBitmap(key)) == null) {
            if (System.currentTimeMillis() > end) {
                fail("never saved");
            }
            Thread.sleep(20);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        assertArrayEquals(bytes, out.toByteArray());
        assertNull(cache.getBitmap("another key"));
    }

    @Test
    public void cacheThatCannotOpenFindsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cachePath = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/DiskLruCache");
        // A regular file now sits at the cache's directory path, so the cache cannot open a
        // directory there.
        cachePath.getParentFile().mkdirs();
        assertTrue(cachePath.createNewFile());

        assertNull(new CacheManager(context).getBitmap("a key"));
    }
}

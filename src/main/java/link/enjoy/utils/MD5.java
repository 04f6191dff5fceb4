package link.enjoy.utils;

import com.fendedex.model.HashUtil;

import java.nio.charset.StandardCharsets;

public final class MD5 {
    /**
     * The cache key for any text: its lowercase hex MD5, which DiskLruCache accepts as a key.
     */
    public static String encodeKey(String key) {
        return HashUtil.hash(key.getBytes(StandardCharsets.UTF_8));
    }
}

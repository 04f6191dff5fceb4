/*
 * Downloads a URL into a directory with resume support, and sends form-encoded POST requests.
 * download writes into a temporary ".dsdl" file. When an etag is given, it resumes from the file's
 * current length with a Range header. It reports progress and the server's ETag to the
 * DownloadListener, then renames the file to its final name when the transfer completes. If the
 * partial file turns out to belong to a different ETag, download runs the transfer once more with
 * no etag, starting from an empty file. request builds a URL-encoded body from key/value pairs and
 * returns the UTF-8 response body for status 200, otherwise null.
 */
package com.fendedex.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HttpUtils {
    private static final Logger LOG = LoggerFactory.getLogger(HttpUtils.class);
    /**
     * The first attempt may resume existing bytes. A false result means they belong to another
     * version, so the second call passes a null etag, which deletes the partial file and restarts;
     * its own result is ignored.
     */
    static protected void download(String url, String path, String name, String etag, DownloadListener downloadListener) {
        if (!downloadFile(url,path,name, etag,downloadListener)) {
            LOG.warn("etag fail delete etag:{}",etag);
            downloadFile(url,path,name, null,downloadListener);
        }
    }
    /**
     * Returns false only when resumed bytes fail the ETag check, directly or through a redirect.
     * Success, errors and cancellation all return true, with errors passed to onError so the
     * caller does not retry them.
     */
    private static boolean downloadFile(String url, String path,String name, String etag,DownloadListener downloadListener){
        LOG.info("file size start load");
        InputStream is = null;
        HttpURLConnection connection = null;
        RandomAccessFile raf = null;
        long length = 0;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A plain file already sitting at path cannot hold the download, so the error is reported
        // and true stops any retry.
        if (!dir.isDirectory()) {
            downloadListener.onError(new RuntimeException("file exist"));
            return true;
        }
        File file = new File(path,name + ".dsdl");
        LOG.info("file size download file to:{}",file);
        try {
            LOG.debug(url);
            // a partial file can only be resumed when its etag is known
            if (file.exists() && etag == null) {
                file.delete();
            }

            if (!file.exists()) {
                file.createNewFile();
            }
            raf = new RandomAccessFile(file, "rw");
            URL ul = new URL(url);


            // length is the number of bytes kept from an earlier attempt, so 4096 bytes on disk
            // resumes at byte 4096.
            length = raf.length();

            if (downloadListener != null) {
                if (!downloadListener.isCancelled()) {
                    // Progress is reported with stage 1 before connecting, stage 2 after each
                    // chunk and stage 3 on completion; the last flag becomes true only after the
                    // rename.
                    downloadListener.onProgress(0, 0, 1,false);
                }else{
                    return true;
                }
            }
            connection = (HttpURLConnection) ul.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            long total = 0;
            if (downloadListener.isCancelled()) {
                return true;
            }
            if (length > 0) {
                raf.seek(raf.length());
                // With 4096 bytes on disk this asks for "bytes=4096-", and total starts at 4096 so
                // the remaining length adds up to the full size.
                connection.setRequestProperty("RANGE", "bytes=" + length + "-");
                total += length;
                LOG.info("file size restart with size:{}",length);
            }
            // Reading a header sends the request, so the Range header must already be set above.
            String etagNew = connection.getHeaderField("ETag");
            if (downloadListener != null && StringHelper.isNotEmpty(etagNew)) {
                if (!downloadListener.isCancelled()) {
                    downloadListener.onEtag(etagNew);
                }else{
                    return true;
                }
            }
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307) {
                String locationUrl = connection.getHeaderField("Location");
                // Location is resolved against the current URL so relative redirects work, and the
                // target's ETag becomes the expected one; if that check fails, the original URL is
                // fetched again from scratch.
                boolean result = downloadFile(new URI(url).resolve(locationUrl).toString(), path,name, etagNew, downloadListener);
                if (!result) {
                    return downloadFile(url, path, name, null, downloadListener);
                }
                return result;
            } else if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                // Any status other than a redirect, 200 or 206 ends the attempt as an error
                // without a retry.
                LOG.warn("file size respone code is error:{}",responseCode);
                if (downloadListener != null) {
                    if (!downloadListener.isCancelled()) {
                        downloadListener.onError(new RuntimeException());
                    }
                    return true;
                }
            }
            // the partial file belongs to another version of the resource
            if (total > 0 && !(etagNew == etag ||etag == null || etag.equals(etagNew))) {
                return false;
            }
            // A server that ignores the range sends the whole file with 200, so it is written from
            // the start.
            if (length > 0 && responseCode == HttpURLConnection.HTTP_OK) {
                raf.setLength(0);
                total = length = 0;
            }
            // For a 206 reply the content length covers only the remaining bytes, so 4096 on disk
            // plus 6000 sent gives a total of 10000.
            total += connection.getContentLength();
            LOG.info("file size:{} header:{}",total,connection.getHeaderFields());
            is = connection.getInputStream();
            byte[] b = new byte[8192];
            int len;
            // Cancellation is checked after each chunk of up to 8192 bytes is written, so the
            // partial file stays on disk for a later resume.
            while ((len = is.read(b)) != -1) {
                raf.write(b, 0, len);
                length += len;
                if (downloadListener != null) {
                    if (downloadListener.isCancelled()) {
                        return true;
                    }
                    downloadListener.onProgress(length, total, 2, false);
                }
            }
            if (downloadListener != null && !downloadListener.isCancelled() ) {
                LOG.info("file size success:{} size is:{}",raf.length(),total);
                downloadListener.onProgress(length, total, 3, false);
                // The ".dsdl" name marks an unfinished download; any older file with the final
                // name is deleted first so the rename can take its place.
                File newName = new File(path,name);
                if(newName.exists()){
                    newName.delete();
                }
                file.renameTo(newName);
                downloadListener.onProgress(length, total, 3, true);
            }
            return true;
        } catch (Exception e) {
            LOG.warn("Exception", e);
            // Errors are reported only while the download is not cancelled; either way the method
            // ends by returning true.
            if (downloadListener != null && !downloadListener.isCancelled()) {
                downloadListener.onError(e);
            }else{
                return true;
            }
        } finally {
            // Runs on every return path, including cancellation, redirects and errors, so the
            // stream, connection and file are released.
            try {
                if (is != null){
                    is.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
                if (raf != null) {
                    raf.close();
                }

            } catch (Exception e) {
                LOG.warn("Exception", e);
            }
        }
        return true;
    }
    /**
     * Buffers the whole stream in memory until end of stream, then decodes it with the given
     * charset.
     */
    private static String readStream(InputStream inputStream,String charset) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while((len = inputStream.read(buffer)) != -1){
            bout.write(buffer, 0, len);
        }
        byte[] data = bout.toByteArray();
        return new String(data, charset);
    }
    /**
     * Returns the body of a 200 response, or null for any other status or exception.
     */
    public static String request(String url,List<Map.Entry<String,String>> params){
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            LOG.debug(url);
            byte[] data=null;
            if (params!=null && params.size()>0){
                StringBuffer buf = new StringBuffer();
                for(Map.Entry<String,String> e:params){
                    if(buf.length()>0){
                        buf.append("&");
                    }
                    buf.append(e.getKey());
                    buf.append("=");
                    // Only values are URL-encoded; keys are appended as given, so they must
                    // already be safe for a form body.
                    buf.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
                data = buf.toString().getBytes();
            }
            LOG.info("url:{} {}",url,data!=null?new String(data):"null");
            URL ul = new URL(url);
            conn = (HttpURLConnection) ul.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setReadTimeout(20000);
            // A null or empty list sends a POST with no body.
            if(data!=null) {
                conn.setDoOutput(true);
                out = conn.getOutputStream();
                out.write(data);
            }
            int code = conn.getResponseCode();
            // Other status codes fall through to the final return null without reading the error
            // body.
            if (code == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                String result = readStream(in,"UTF-8");
                LOG.debug(result);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try{
                if (out!=null) {
                    out.close();
                }
                if (in!=null) {
                    in.close();
                }
                if (conn!=null) {
                    conn.disconnect();
                }
            }catch (Exception e) {
                e.printStackTrace();
                // A failure while closing returns null here, and this return replaces any result
                // already returned by the try block.
                return null;
            }
        }
        return null;
    }
}

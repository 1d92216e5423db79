/*
 * execute calls onWebClientStarted, runs load on a new thread and posts the completion back
 * through a Handler on the main looper; postProgress posts each percentage change the same way.
 * Headers, post data and the file must be set before execute, because load reads them on the
 * worker thread. The worker stores the response code in a volatile field that getResponseCode
 * reads once the completion arrives.
 */
package com.alsator.webclient;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request with HttpURLConnection on a background thread; the listener hears about it on
 * the main thread. With post data it is a POST, otherwise a GET. With a file set, a successful
 * (2xx) body is written to that file. A server that can't be reached leaves the response code at 0.
 */
public class WebClient
{
    public enum Modes { Download }
    public enum PostMethods { ApplicationXWWWFormUrlencoded }

    //region "Constructors"
    public WebClient(String url, Modes mode, IWebClientListener listener)
    {
        _url = url;
        _listener = listener;
    }
    //endregion

    //region "Public"
    public void addHeader(String name, String value) {
        _headers.put(name, value);
    }

    /**
     * Form data, sent as key=value pairs; a value with an empty key is sent as it is (a raw body).
     */
    public void addPostData(String key, String value) {
        _postData.put(key, value);
    }

    public void execute()
    {
        // Runs on the calling thread, before the worker starts.
        _listener.onWebClientStarted(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String data = load();
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _listener.onWebClientCompleted(WebClient.this, data);
                    }
                });
            }
        }).start();
    }
    //endregion

    //region "Private"
    private String load()
    {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(_url).openConnection();
            // Waits up to 15 seconds to connect and up to 60 seconds for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            for (Map.Entry<String,String> header : _headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            // Any post data turns the request into a POST.
            if (_postData.size() > 0) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String,String> entry : _postData.entrySet()) {
                    if (body.length() > 0) body.append('&');
                    // An entry with an empty key adds its value unencoded; all other entries are
                    // URL-encoded as key=value pairs joined by '&'.
                    if (entry.getKey().length() == 0)
                        body.append(entry.getValue());
                    else
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                // The body is encoded first so its exact byte length can be declared for
                // fixed-length streaming.
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The default content type applies only when the caller did not add a header with
                // exactly the key "Content-Type", since the map lookup is case-sensitive.
                if (!_headers.containsKey("Content-Type"))
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int responseCode = connection.getResponseCode();
            // Only 2xx bodies go to the file; any other status returns its body as a string, even
            // when a file is set.
            boolean toFile = _file != null && responseCode >= 200 && responseCode < 300;
            // Status codes of 400 and above read the error stream, which can be null; the null
            // check below then leaves an empty body.
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            OutputStream out;
            if (toFile) {
                if (_file.getParentFile() != null) _file.getParentFile().mkdirs();
                out = new FileOutputStream(_file);
            } else {
                out = new ByteArrayOutputStream();
            }
            // getContentLength returns -1 when the length is unknown, so no progress is posted
            // then.
            long length = connection.getContentLength(), done = 0;
            int progress = -1;
            if (in != null) {
                byte[] buffer = new byte[16384];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Posts only when the whole percent changes; for example, 50000 bytes read in
                    // 16384-byte chunks post 32, 65, 98 and 100. The long product keeps done * 100
                    // from overflowing.
                    if (length > 0 && (int)(done * 100 / length) != progress) {
                        progress = (int)(done * 100 / length);
                        postProgress(progress);
                    }
                }
                in.close();
            }
            out.close();
            // The code is stored only after the whole body has been read.
            _responseCode = responseCode;
            // Returns null when the body went to the file; otherwise the body is decoded as UTF-8.
            return toFile ? null : new String(((ByteArrayOutputStream)out).toByteArray(), "UTF-8");
        } catch (Exception e) {
            // Any failure, while connecting, sending, reading or writing the file, ends with code
            // 0 and null data.
            _responseCode = 0;
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void postProgress(final int progress) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _listener.onWebClientProgressChanged(WebClient.this, progress);
            }
        });
    }
    //endregion

    //region "Properties"
    public int getResponseCode() {
        return _responseCode;
    }

    public File getFile() {
        return _file;
    }
    public void setFile(File file) {
        _file = file;
    }

    /** Post data is always sent form-encoded. */
    public void setPostMethod(PostMethods postMethod) {
    }
    //endregion

    //region "Private Attributes"
    private final String _url;
    private final IWebClientListener _listener;
    /**
     * Bound to the main looper, so every listener call except onWebClientStarted runs on the main
     * thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<String,String> _headers = new LinkedHashMap<String,String>();
    private final LinkedHashMap<String,String> _postData = new LinkedHashMap<String,String>();
    private File _file;
    /**
     * Volatile because the worker writes it and the main thread reads it.
     */
    private volatile int _responseCode;
    //endregion
}

/*
 * Performs one HTTP request with HttpURLConnection on a new thread and passes the outcome to a
 * callback. The constructors fix the method, URL, params, headers and any files. execute starts
 * the thread, and run builds the URL and writes a multipart or form body when needed. It then
 * fills an HttpResponse with status, length and one body stream. Errors are stored in the
 * response, not thrown.
 */
package com.caltenex.http;

import com.caltenex.callback.HttpCallback;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request made on its own thread. GET sends the params as query, POST as a form; with
 * files the POST is multipart. The callback gets the response with its body stream open.
 */
class HttpTask {

    /**
     * This fixed boundary is written into the Content-Type header and between every part.
     */
    private static final String BOUNDARY = "----HttpTaskBoundary";

    private final String method;
    private final String url;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    /**
     * LinkedHashMap keeps insertion order, so file parts go out in the order given. Only the
     * multipart constructor fills it.
     */
    private final Map<String, File> files = new LinkedHashMap<>();
    /**
     * Applies to every file part. When null, writeMultipart falls back to HttpRequest.MIME_FILE,
     * and the non-file constructors always leave it null.
     */
    private final String contentType;
    private final HttpCallback callback;

    HttpTask(String method, String url, Map<String, String> params, HttpCallback callback) {
        this(method, url, params, null, callback);
    }

    HttpTask(String method, String url, Map<String, String> params, Map<String, String> headers,
             HttpCallback callback) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.contentType = null;
        this.callback = callback;
    }

    /**
     * This constructor always sends POST. It uses only one file source, checked in the order file,
     * fileList, fileMap: given both a file and a list, the list is ignored.
     */
    HttpTask(String url, File file, List<File> fileList, Map<String, File> fileMap, String formName,
             String contentType, Map<String, String> params, Map<String, String> headers,
             HttpCallback callback) {
        this.method = "POST";
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.contentType = contentType;
        this.callback = callback;
        if (file != null) {
            files.put(formName, file);
        } else if (fileList != null) {
            // List entries are named formName plus their position, so two files under "img" become
            // img0 and img1.
            for (int i = 0; i < fileList.size(); i++) {
                files.put(formName + i, fileList.get(i));
            }
        } else if (fileMap != null) {
            files.putAll(fileMap);
        }
    }

    /**
     * Returns at once. The callback runs later on the new thread named HttpTask, not on the
     * caller's thread.
     */
    void execute() {
        new Thread(this::run, "HttpTask").start();
    }

    private void run() {
        HttpResponse response = new HttpResponse();
        try {
            // Params are encoded once, then used as the query for GET or as the form body
            // otherwise.
            String query = encode(params);
            boolean get = "GET".equalsIgnoreCase(method);
            // Joins with & when the URL already has a query: "/a?x=1" plus "v=2" gives
            // "/a?x=1&v=2".
            String target = get && !query.isEmpty() ? url + (url.contains("?") ? "&" : "?") + query : url;
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Files come only from the POST constructor. With files, params travel as multipart
            // text parts instead of a urlencoded body.
            if (!files.isEmpty()) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                writeMultipart(new DataOutputStream(connection.getOutputStream()));
            } else if (!get && !query.isEmpty()) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(query.getBytes("UTF-8"));
            }
            response.statusCode = connection.getResponseCode();
            response.contentLength = connection.getContentLengthLong();
            // getInputStream throws for a status of 400 or more, so the error body is taken from
            // getErrorStream instead. Neither stream is closed here; the callback receives it
            // open.
            if (response.statusCode < 400) {
                response.stream = connection.getInputStream();
            } else {
                response.errorStream = connection.getErrorStream();
            }
        } catch (IOException | RuntimeException e) {
            response.exception = e;
        }
        if (callback != null) {
            callback.onResponse(response);
        }
    }

    /**
     * Writes each param as a text part, then each file as a part with filename and content type,
     * and ends with the closing boundary followed by "--".
     */
    private void writeMultipart(DataOutputStream out) throws IOException {
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
                        + param.getKey() + "\"\r\n\r\n");
                // Values are written as UTF-8, but names go through writeBytes, which keeps only
                // the low byte of each char.
                out.write(param.getValue().getBytes("UTF-8"));
                out.writeBytes("\r\n");
            }
        }
        for (Map.Entry<String, File> file : files.entrySet()) {
            out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getValue().getName() + "\"\r\nContent-Type: "
                    + (contentType == null ? HttpRequest.MIME_FILE : contentType) + "\r\n\r\n");
            // Each file is read fully into memory before it is written.
            out.write(Files.readAllBytes(file.getValue().toPath()));
            out.writeBytes("\r\n");
        }
        out.writeBytes("--" + BOUNDARY + "--\r\n");
        out.flush();
    }

    /**
     * Joins key=value pairs with &, URL-encoding both sides as UTF-8. Null params give an empty
     * string, and {a: "x y"} becomes a=x+y.
     */
    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return builder.toString();
    }
}

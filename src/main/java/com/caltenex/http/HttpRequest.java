/*
 * Offers static entry points for HTTP calls, each a thin overload that fills in defaults and ends
 * by building an HttpTask and calling execute on it. Plain requests pass a method, url, optional
 * params and optional headers. Uploads pass one of a single file, a file list or a map of files,
 * plus a form name, content type, params and headers. No method returns a result; outcomes arrive
 * only through the callback given.
 */
package com.caltenex.http;

import com.caltenex.callback.HttpCallback;
import com.caltenex.callback.HttpListener;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HttpRequest {

    /**
     * Public content-type strings, which this class itself does not read.
     */
    public static final String MIME_FILE = "file/*";
    public static final String MIME_IMAGE = "image/*";
    public static final String MIME_AUDIO = "audio/*";
    public static final String MIME_VIDEO = "video/*";
    /**
     * Method names used by the GET and POST helpers. sendRequest and sendRequestWithParams pass
     * the caller's method string through unchecked.
     */
    private static final String GET_METHOD = "GET";
    private static final String POST_METHOD = "POST";

    public static void sendRequest(String method, String url, HttpCallback callback) {
        // Sends no params and reaches the HttpTask constructor without headers, unlike the GET and
        // POST helpers.
        sendRequestWithParams(method, url, null, callback);
    }

    public static void sendGet(String url, HttpCallback callback) {
        sendGetWithHeaders(url, null, null, callback);
    }

    public static void sendPost(String url, HttpCallback callback) {
        // Goes through sendPostWithParams and sendPostWithHeaders, reaching HttpTask with null
        // params and null headers.
        sendPostWithParams(url, null, callback);
    }

    public static void sendRequestWithParams(String method, String url, Map<String, String> params, HttpCallback callback) {
        // The only path that uses the four-argument HttpTask constructor, which takes no headers.
        new HttpTask(method, url, params, callback).execute();
    }

    public static void sendGetWithParams(String url, Map<String, String> params, HttpCallback callback) {
        sendGetWithHeaders(url, params, null, callback);
    }

    public static void sendPostWithParams(String url, Map<String, String> params, HttpCallback callback) {
        sendPostWithHeaders(url, params, null, callback);
    }

    public static void uploadFile(String url, File file, String formName, String contentType, HttpCallback callback) {
        uploadFileWithParams(url, file, formName, contentType, null, callback);
    }

    public static void sendGetWithHeaders(String url, Map<String, String> params, Map<String, String> headers, HttpCallback callback) {
        new HttpTask(GET_METHOD, url, params, headers, callback).execute();
    }

    public static void sendPostWithHeaders(String url, Map<String, String> params, Map<String, String> headers, HttpCallback callback) {
        new HttpTask(POST_METHOD, url, params, headers, callback).execute();
    }

    public static void uploadFileWithParams(String url, File file, String formName, String contentType, Map<String, String> params, HttpCallback callback) {
        uploadFileWithParamsAndHeaders(url, file, formName, contentType, params, null, callback);
    }

    public static void uploadFileWithParamsAndHeaders(String url, File file, String formName, String contentType,
                                                      Map<String, String> params, Map<String, String> headers, HttpCallback callback) {
        // Single-file upload: the list and map slots of the shared upload constructor are null.
        new HttpTask(url, file, null, null, formName, contentType, params, headers, callback).execute();
    }

    public static void uploadFiles(String url, List<File> files, String formName, String contentType, HttpCallback callback) {
        uploadFilesWithParams(url, files, formName, contentType, null, callback);
    }

    public static void uploadFilesWithParams(String url, List<File> files, String formName, String contentType, Map<String, String> params, HttpCallback callback) {
        uploadFilesWithParamsAndHeaders(url, files, formName, contentType, params, null, callback);
    }

    public static void uploadFilesWithParamsAndHeaders(String url, List<File> files, String formName, String contentType,
                                                       Map<String, String> params, Map<String, String> headers, HttpCallback callback) {
        // One form name and one content type are passed for the whole list.
        new HttpTask(url, null, files, null, formName, contentType, params, headers, callback).execute();
    }

    public static void uploadFileMap(String url, Map<String, File> fileMap, String contentType, HttpCallback callback) {
        uploadFileMapWithParams(url, fileMap, contentType, null, callback);
    }

    public static void uploadFileMapWithParams(String url, Map<String, File> fileMap, String contentType, Map<String, String> params, HttpCallback callback) {
        uploadFileMapWithParamsAndHeaders(url, fileMap, contentType, params, null, callback);
    }

    public static void uploadFileMapWithParamsAndHeaders(String url, Map<String, File> fileMap, String contentType,
                                                         Map<String, String> params, Map<String, String> headers, HttpCallback callback) {
        // The form name is null here, unlike in the single-file and list uploads.
        new HttpTask(url, null, null, fileMap, null, contentType, params, headers, callback).execute();
    }

    public static void sendRequest(String url, HttpListener callback) {
        // This two-argument overload takes an HttpListener and always issues a GET.
        sendRequestWithParamsListener(url, null, callback);
    }

    public static void sendRequestWithParamsListener(String url, Map<String, String> params, HttpListener callback) {
        // This compiles only because HttpListener is a subtype of HttpCallback. The request is a
        // plain GET without headers.
        sendGetWithHeaders(url, params, null, callback);
    }

    public static void sendRequestCallback(String url, HttpCallback callback) {
        sendRequestWithParamsCallback(url, null, callback);
    }

    public static void sendRequestWithParamsCallback(String url, Map<String, String> params, HttpCallback callback) {
        // These callback variants resolve to the same GET path as sendGetWithHeaders, so the
        // caller never picks the method here.
        sendRequestWithHeaders(url, params, null, callback);
    }

    public static void sendRequestWithHeaders(String url, Map<String, String> params, Map<String, String> headers, HttpCallback callback) {
        sendGetWithHeaders(url, params, headers, callback);
    }
}

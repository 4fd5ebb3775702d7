/*
 * Form fields are joined into one URL-encoded body sent with a fixed length, and the reply is read
 * as UTF-8 text from the normal or the error stream depending on the status. Headers and fields
 * are sent in the order they were added.
 */
package com.albeto.messenger.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One request to the account API. The caller adds headers and form fields, then execute() sends
 * them (blocking) and fills responseCode and responseBody. A timeout leaves responseBody
 * "timeout"; any other failure is thrown.
 */
public class HttpRequest {

    public enum Method {
        POST
    }

    /**
     * Applies to connecting and to each read; either one running out raises
     * SocketTimeoutException.
     */
    private static final int TIMEOUT_MS = 30000;

    private final String url;
    /**
     * Each entry is a {name, value} pair; for a repeated header name, setRequestProperty keeps
     * only the last value.
     */
    private final List<String[]> headers = new ArrayList<>();
    private final List<String[]> params = new ArrayList<>();
    public int responseCode;
    public String responseBody;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public void addParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    public void execute(Method method, Context context) throws Exception {
        StringBuilder form = new StringBuilder();
        for (String[] param : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            // For example, fields a=1 and b="x y" give the body "a=1&b=x+y".
            form.append(URLEncoder.encode(param[0], "UTF-8")).append('=').append(URLEncoder.encode(param[1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            for (String[] header : headers) {
                connection.setRequestProperty(header[0], header[1]);
            }
            byte[] body = form.toString().getBytes("UTF-8");
            connection.setDoOutput(true);
            // The length must match the bytes written exactly, so the body is encoded to bytes
            // before this call.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            responseCode = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null; that
            // leaves an empty body.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            responseBody = in == null ? "" : readAll(in);
        } catch (SocketTimeoutException e) {
            responseBody = "timeout";
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Decoding after the whole read keeps a multi-byte character that is split across two
        // buffers intact.
        return bytes.toString("UTF-8");
    }
}

/*
 * Blocking HTTP helpers built on HttpURLConnection. Form posts, RSA-wrapped form posts and
 * multipart uploads each build a byte body and hand it to post, which opens the connection through
 * openConnection with shared timeouts, writes the body and returns the response text or null.
 * downLoadImg holds a whole response in memory, caches it to a file and decodes it. downLoadFile
 * streams to disk and reports progress and outcome as Handler messages instead of returning a
 * value.
 */
package com.torsavio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Blocking HTTP helpers; callers run them off the UI thread.
 */
public class MNetWorkUtil {

    /**
     * Built on the first getInstant call; the method is synchronized so two threads cannot each
     * create one.
     */
    private static MNetWorkUtil netWorkUtil = null;

    /**
     * Milliseconds: 15 s to connect and 30 s between reads, applied to every connection in
     * openConnection.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    protected MNetWorkUtil() {
    }

    public static synchronized MNetWorkUtil getInstant() {
        if (netWorkUtil == null) {
            netWorkUtil = new MNetWorkUtil();
        }
        return netWorkUtil;
    }

    /**
     * Form-encoded POST. Returns the response body, or null when the request fails.
     */
    protected String submitPostData(String path, HashMap<String, String> params) {
        try {
            // Only the UTF-8 encoding step can throw here, and Java requires UTF-8 support, so the
            // null branch is not expected to run.
            return submitPostData(path, getFormBody(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts body ("a=1&b=2", already encoded) as it is.
     */
    protected String submitPostData(String path, String body) {
        try {
            return post(path, "application/x-www-form-urlencoded; charset=UTF-8",
                    body.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected String submitPostDataWithRsa(String path, HashMap<String, String> params,
                                           String public_key, String field) {
        try {
            return submitPostDataWithRsa(path, getFormBody(params), public_key, field);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The form body is RSA-encrypted with public_key (Base64 X.509) and posted as the single
     * form field named field.
     */
    protected String submitPostDataWithRsa(String path, String body, String public_key,
                                           String field) {
        try {
            // NO_WRAP keeps the Base64 on one line; it is then URL-encoded because Base64 uses
            // '+', '/' and '=', which carry meaning in a form body.
            String input = Base64.encodeToString(rsaEncrypt(body.getBytes("UTF-8"), public_key),
                    Base64.NO_WRAP);
            return submitPostData(path, field + "=" + URLEncoder.encode(input, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * multipart/form-data POST: each param a text part, data one file part named partName.
     */
    protected String upLoadFile(String path, HashMap<String, String> params, byte[] data,
                                String partName, String fileName) {
        // Dashes plus the 32 hex digits of a random UUID, so the boundary is unlikely to occur
        // inside the file bytes.
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // One text part per param, each opened by the boundary line; a null value is
                    // sent as an empty part.
                    out.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                            + (e.getValue() == null ? "" : e.getValue()) + "\r\n")
                            .getBytes("UTF-8"));
                }
            }
            // The file part header is written even when data is null, giving an empty file part.
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + partName + "\"; filename=\""
                    + fileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            if (data != null) {
                out.write(data);
            }
            // The leading CRLF ends the file bytes, and the boundary with a trailing -- closes the
            // whole body.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            return post(path, "multipart/form-data; boundary=" + boundary, out.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Downloads the image, writes it to savePath and returns it decoded; null on failure.
     */
    public Bitmap downLoadImg(String path, String savePath) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(path);
            // Any status but 200 gives null without reading the body; the finally still
            // disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            byte[] data = readAll(conn.getInputStream());
            try {
                FileOutputStream fos = new FileOutputStream(savePath);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                // Not cached, but the image is still shown.
                e.printStackTrace();
            }
            // BitmapFactory gives null when the bytes are not a decodable image, so null here can
            // also mean a non-image response.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Streams path to savePath and reports through handler: what 0-100 progress percent, 200 done
     * (obj = the File), -1 not enough space, -2 download failed, -3 network error, -6 no folder
     * for the file. tag is not used.
     */
    public void downLoadFile(String path, Handler handler, String savePath, String tag) {
        File file = new File(savePath);
        File folder = file.getAbsoluteFile().getParentFile();
        // getAbsoluteFile gives a relative savePath a parent folder; if that folder can't be made,
        // -6 is sent before any network work.
        if (folder == null || !MUtil.createFolder(folder.getAbsolutePath())) {
            handler.sendEmptyMessage(-6);
            return;
        }
        HttpURLConnection conn = null;
        InputStream in;
        int length;
        try {
            conn = openConnection(path);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Disconnected here because these early returns happen before the try/finally that
                // disconnects later.
                conn.disconnect();
                handler.sendEmptyMessage(-2);
                return;
            }
            // -1 when the server sends no length; then the space check and the progress messages
            // are both skipped.
            length = conn.getContentLength();
            in = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
            handler.sendEmptyMessage(-3);
            return;
        }
        // Checked before the file is opened, so an oversized download leaves no partial file.
        if (length > 0 && folder.getUsableSpace() < length) {
            conn.disconnect();
            handler.sendEmptyMessage(-1);
            return;
        }
        boolean done = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                long total = 0;
                // Starts at -1 so the first computed percent, even 0, is sent.
                int percent = -1;
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    total += len;
                    if (length > 0) {
                        // total is a long so total * 100 does not overflow on large files; e.g.
                        // with length 20000, one 8192-byte read gives 819200 / 20000 = 40, and 40
                        // is sent once, repeated values being skipped.
                        int p = (int) (total * 100 / length);
                        if (p != percent && p <= 100) {
                            percent = p;
                            handler.sendEmptyMessage(p);
                        }
                    }
                }
                // Set only when the read loop reaches end of stream; an IOException skips it.
                done = true;
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            conn.disconnect();
        }
        if (done) {
            handler.obtainMessage(200, file).sendToTarget();
        } else {
            // An incomplete file is deleted before -2 is sent, so only a finished download is left
            // at savePath.
            file.delete();
            handler.sendEmptyMessage(-2);
        }
    }

    private String getFormBody(HashMap<String, String> params)
            throws UnsupportedEncodingException {
        // Pairs are joined with '&' in HashMap iteration order, which is not fixed; values are
        // URL-encoded as UTF-8 and null becomes empty, e.g. a = x y and b = null give a=x+y&b= in
        // some order.
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    // RSA/ECB/PKCS1Padding in blocks of (modulus bytes - 11); the cipher blocks are joined.
    private byte[] rsaEncrypt(byte[] data, String public_key) throws Exception {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(public_key, Base64.DEFAULT));
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
        // PKCS#1 v1.5 padding takes 11 bytes per block: a 2048-bit key has a 256-byte modulus, so
        // block is 245, and 500 input bytes go in chunks of 245, 245 and 10, giving three 256-byte
        // cipher blocks, 768 bytes in all.
        int block = (key.getModulus().bitLength() + 7) / 8 - 11;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += block) {
            out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
        }
        return out.toByteArray();
    }

    private String post(String path, String contentType, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(path);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);
            // Fixed-length mode sends a Content-Length and streams the body instead of buffering
            // it again inside the connection.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // A non-200 answer gives null, the same as a network failure, so callers cannot tell
            // the two apart.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection openConnection(String path) throws IOException {
        // Only sets the timeouts; the connection is made later by the first call that needs it,
        // such as getOutputStream or getResponseCode.
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        return conn;
    }

    private byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

}

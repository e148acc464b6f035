/*
 * Performs HTTP and HTTPS transfers through HttpURLConnection: streaming a response into a
 * caller's stream or a file, fetching raw bytes or UTF-8 text, and sorting a URL's response by
 * file name and content type into a DownloadResult. File targets are written through a temp file
 * in the same directory and then renamed, and fetchUrl saves most response kinds into the app's
 * temp directory. The class holds no state of its own; each call opens its own connection, uses a
 * read buffer supplied by the caller, and polls an optional CancelChecker between steps. Most
 * methods report failure by code, null or an empty array, where 0 is success, 3 failure and 4
 * cancelled for the int-returning ones. fetchText, hashFile and the SHA-512 helper throw instead.
 */
package com.selrara.fiinote.net;

import android.os.Build;
import android.util.Log;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.Base64Encoder;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Read loops call read(buffer) until it returns -1, so callers must pass a non-empty buffer; a
 * zero-length one makes read return 0 forever.
 */
public final class HttpClient {
    /**
     * Holds the platform default verifier as it was when the class was initialized; a later call
     * to setDefaultHostnameVerifier does not change this field.
     */
    public static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Downloads url into file and returns fetchToStream's code: 0, 3 or 4. A POST is sent when
     * body is non-null. The temp file sits in the same directory as file, so the final rename
     * stays within one file system.
     */
    public static int download(String url, File file, CancelChecker cancelChecker, byte[] body, byte[] buffer) {
        File parentFile = file.getParentFile();
        parentFile.mkdirs();
        try {
            File createTempFile = File.createTempFile(file.getName(), null, parentFile);
            int fetchIntoFile = fetchIntoFile(url, createTempFile, cancelChecker, body, buffer);
            // On failure or cancel the partial temp file is removed and the existing target file
            // is left untouched.
            if (fetchIntoFile != 0) {
                createTempFile.delete();
                return fetchIntoFile;
            }
            // The old target is deleted first because File.renameTo's behaviour when the
            // destination exists is platform-dependent.
            file.delete();
            if (createTempFile.renameTo(file)) {
                return 0;
            }
            return 3;
        } catch (IOException unused) {
            return 3;
        }
    }

    // Returns 0 on success, 3 on failure and 4 when cancelled; the output stream is always closed.
    public static int fetchToStream(String url, boolean useCaches, OutputStream outputStream, CancelChecker cancelChecker, byte[] body, byte[] buffer) {
        OutputStream requestStream = null;
        InputStream inputStream = null;
        HttpURLConnection httpURLConnection = null;
        try {
            // Checked before any connection is opened, so a job that is already cancelled costs no
            // network traffic.
            if (cancelChecker != null && cancelChecker.isCancelled()) {
                return 4;
            }
            URL target;
            try {
                target = new URL(url);
            } catch (MalformedURLException e) {
                AppSettings.keyStore.log(22, url + e.toString());
                return 3;
            }
            httpURLConnection = (HttpURLConnection) target.openConnection();
            httpURLConnection.setDoInput(true);
            // A non-null body turns the request into a POST; otherwise it is a GET.
            if (body != null) {
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
            } else {
                httpURLConnection.setRequestMethod("GET");
            }
            httpURLConnection.setUseCaches(useCaches);
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setRequestProperty("connection", "Keep-Alive");
            httpURLConnection.connect();
            // The body is written after connect() and before getResponseCode(), since reading the
            // response code ends the request phase.
            if (body != null) {
                requestStream = httpURLConnection.getOutputStream();
                requestStream.write(body);
                requestStream.flush();
                requestStream.close();
                // already closed, nothing left to clean up
                requestStream = null;
            }
            int responseCode = httpURLConnection.getResponseCode();
            // Covers 3xx responses that the connection did not follow by itself. The recursive
            // call is always a GET because the body is dropped, and it writes to the same
            // outputStream, which this call then closes again in finally.
            if (responseCode / 100 == 3) {
                String headerField = httpURLConnection.getHeaderField("Location");
                httpURLConnection.disconnect();
                return fetchToStream(headerField, useCaches, outputStream, cancelChecker, null, buffer);
            }
            // Codes 400 and above are logged with code 23, with the URL and status appended, and
            // reported as failure.
            if (responseCode >= 300) {
                AppSettings.keyStore.log(23, url + responseCode);
                httpURLConnection.disconnect();
                return 3;
            }
            inputStream = httpURLConnection.getInputStream();
            if (cancelChecker != null && cancelChecker.isCancelled()) {
                httpURLConnection.disconnect();
                return 4;
            }
            int read;
            // Cancellation is checked after every read, including the last one, so bytes already
            // written stay in outputStream when 4 is returned.
            do {
                read = inputStream.read(buffer);
                if (cancelChecker != null && cancelChecker.isCancelled()) {
                    httpURLConnection.disconnect();
                    return 4;
                }
                if (read > 0) {
                    outputStream.write(buffer, 0, read);
                }
            } while (read != -1);
            // The stream is closed inside the try so that a failing flush on close ends in the
            // catch and returns 3, instead of being swallowed by finally.
            outputStream.close();
            return 0;
        } catch (Exception e) {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            AppSettings.keyStore.log(24, url + e.toString());
            return 3;
        } finally {
            // The cleanup ignores exceptions so that one failing close cannot hide the code that
            // is already being returned.
            if (requestStream != null) {
                try {
                    requestStream.close();
                } catch (Exception e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Writes via a temp file and rename, as download does. Returns 0 on success and 3 on any
     * failure.
     */
    public static int writeBytesToFile(byte[] bytes, File file) {
        // Failures while creating or writing the temp file return 3 before the existing file is
        // touched; only a successful write deletes and replaces it.
        File parentFile = file.getParentFile();
        parentFile.mkdirs();
        File createTempFile;
        try {
            createTempFile = File.createTempFile(file.getName(), null, parentFile);
            ViewUtils.writeBytes(new FileOutputStream(createTempFile), bytes);
        } catch (Exception unused) {
            return 3;
        }
        file.delete();
        return createTempFile.renameTo(file) ? 0 : 3;
    }

    /**
     * Saves the stream into the temp directory under downloadResult.path and returns that same
     * object with path replaced by the absolute path. Read and write errors propagate to the
     * caller as IOException.
     */
    private static DownloadResult saveStreamToFile(InputStream inputStream, DownloadResult downloadResult, CancelChecker cancelChecker, byte[] buffer) throws IOException {
        File directory = new File(StoragePaths.getTempPath());
        directory.mkdirs();
        // Runs before the free name is chosen, so leftovers from earlier downloads normally do not
        // push the name to a numbered variant.
        ViewUtils.clearDirectory(StoragePaths.getTempDir());
        File target = new File(directory, downloadResult.path);
        // The name may hold directory parts, so the parent is created under the temp directory as
        // well.
        target.getParentFile().mkdirs();
        int i = 1;
        String extension = ViewUtils.getExtension(downloadResult.path);
        String baseName = downloadResult.path.substring(0, downloadResult.path.length() - extension.length());
        // pick a name that is not taken yet: "name(1).ext", "name(2).ext", ...
        while (target.exists()) {
            target = new File(directory, baseName + "(" + i + ")" + extension);
            i++;
        }
        // Set before any bytes are copied; from here on the path is absolute rather than the bare
        // name that was passed in.
        downloadResult.path = target.getAbsolutePath();
        FileOutputStream fileOutputStream = new FileOutputStream(target);
        try {
            // A cancel returns a fresh result with code 4, so the caller never receives the path,
            // and the partial file stays on disk until the next clearing.
            if (cancelChecker != null && cancelChecker.isCancelled()) {
                return new DownloadResult(4);
            }
            int read;
            do {
                read = inputStream.read(buffer);
                if (cancelChecker != null && cancelChecker.isCancelled()) {
                    return new DownloadResult(4);
                }
                if (read > 0) {
                    fileOutputStream.write(buffer, 0, read);
                }
            } while (read != -1);
        } finally {
            fileOutputStream.close();
        }
        return downloadResult;
    }

    /**
     * Fetches url with a GET and chooses a result code from the response. In order: 6 for names
     * ending ".notz", 0 when no content type is known, 8 for HTML, 2 for application/fiinote bytes
     * held in memory, 5 for images, 0 above 20 MiB, 1 for other text, 0 when the name has no
     * extension, then 9 for PDF and 7 otherwise. Codes 3 and 4 mean an error or a cancel.
     */
    public static DownloadResult fetchUrl(String url, CancelChecker cancelChecker, byte[] buffer) {
        HttpURLConnection httpURLConnection = null;
        String fileName = null;
        if (cancelChecker != null && cancelChecker.isCancelled()) {
            return new DownloadResult(4);
        }
        URL target;
        try {
            target = new URL(url);
        } catch (MalformedURLException unused) {
            // A malformed URL yields code 0, the same as an unsupported response, not the failure
            // code 3.
            return new DownloadResult(0);
        }
        InputStream inputStream = null;
        try {
            httpURLConnection = (HttpURLConnection) target.openConnection();
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setRequestMethod("GET");
            // Sends a mobile-browser style User-Agent built from the OS release, the app's
            // language and lowercased country code, and the device model.
            httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + AppSettings.languageCode + "-" + AppSettings.countryCode.toLowerCase() + "; " + Build.MODEL + ") AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestProperty("connection", "close");
            httpURLConnection.connect();
            // Taken after connect, so the name comes from the URL that was finally reached once
            // redirects were followed.
            URL finalUrl = httpURLConnection.getURL();
            inputStream = httpURLConnection.getInputStream();
            String urlFile = finalUrl.getFile();
            if (urlFile != null) {
                // Char 47 is '/'. The name is the text after the last slash, for example
                // "/docs/a.txt" gives "a.txt". A path ending in '/' leaves fileName null.
                int lastIndexOf = urlFile.lastIndexOf(47);
                if (lastIndexOf == -1) {
                    fileName = ViewUtils.toFileName(urlFile);
                } else if (lastIndexOf != urlFile.length() - 1) {
                    fileName = ViewUtils.toFileName(urlFile.substring(lastIndexOf + 1));
                }
            }
            // When the server sends no type, the code guesses one from the file name and then from
            // the first bytes of the stream.
            String contentType = httpURLConnection.getContentType();
            if (contentType == null) {
                contentType = ViewUtils.getMimeType(fileName);
                if (contentType == null) {
                    contentType = URLConnection.guessContentTypeFromStream(inputStream);
                }
            }
            // getContentLength returns -1 when the length is unknown, which passes the size check
            // further down.
            int contentLength = httpURLConnection.getContentLength();
            // The extension is tested before the content type, so a ".notz" file is saved whatever
            // type the server declares.
            if (fileName != null && fileName.toLowerCase().endsWith(".notz")) {
                DownloadResult downloadResult = new DownloadResult(6);
                downloadResult.path = fileName;
                return saveStreamToFile(inputStream, downloadResult, cancelChecker, buffer);
            }
            if (contentType == null) {
                return new DownloadResult(0);
            }
            // Matches "text/html" and is tested before the general "text/" branch, so HTML is
            // never saved as text. An X-fiinote-url header that parses as a URL is fetched in
            // turn, recursively.
            if (contentType.startsWith("text/htm")) {
                String headerField = httpURLConnection.getHeaderField("X-fiinote-url");
                if (headerField != null) {
                    try {
                        // only follow the header when it holds a valid URL
                        new URL(headerField);
                        return fetchUrl(headerField, cancelChecker, buffer);
                    } catch (Exception unused) {
                    }
                }
                return new DownloadResult(8);
            }
            // Read fully into memory into data, not into a file, and before the size check
            // applies.
            if (contentType.startsWith("application/fiinote")) {
                DownloadResult downloadResult = new DownloadResult(2);
                if (cancelChecker != null && cancelChecker.isCancelled()) {
                    return new DownloadResult(4);
                }
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                if (cancelChecker != null && cancelChecker.isCancelled()) {
                    return new DownloadResult(4);
                }
                int read;
                do {
                    read = inputStream.read(buffer);
                    if (read > 0) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                } while (read != -1);
                downloadResult.data = byteArrayOutputStream.toByteArray();
                return downloadResult;
            }
            // Images are saved before the size check, so they have no size limit; an unnamed image
            // becomes "fiinote_temp.jpg".
            if (contentType.startsWith("image/")) {
                DownloadResult downloadResult = new DownloadResult(5);
                downloadResult.path = fileName == null ? "fiinote_temp.jpg" : fileName;
                return saveStreamToFile(inputStream, downloadResult, cancelChecker, buffer);
            }
            // 20971520 is 20 × 1024 × 1024, that is 20 MiB.
            if (contentLength > 20971520L) {
                return new DownloadResult(0);
            }
            // An unnamed text response is saved as "fiinote_temp.txt". The charset comes from the
            // raw Content-Type header when present and otherwise stays unset.
            if (contentType.startsWith("text/")) {
                DownloadResult downloadResult = new DownloadResult(1);
                downloadResult.path = fileName == null ? "fiinote_temp.txt" : fileName;
                String headerField = httpURLConnection.getHeaderField("Content-Type");
                if (headerField != null) {
                    // Spaces are removed first, so "text/plain; charset=UTF-8" yields the part
                    // "charset=UTF-8" and the charset "UTF-8".
                    String[] split = ViewUtils.split(headerField.replace(" ", ""), ';');
                    int length = split.length;
                    for (int i = 0; i < length; i++) {
                        String part = split[i];
                        if (part.startsWith("charset=")) {
                            downloadResult.charset = part.substring("charset=".length());
                            break;
                        }
                    }
                }
                return saveStreamToFile(inputStream, downloadResult, cancelChecker, buffer);
            }
            // Other types are only saved when the name has an extension, which keeps the saved
            // file recognisable by name.
            if (ViewUtils.getExtension(fileName).length() == 0) {
                return new DownloadResult(0);
            }
            DownloadResult downloadResult = new DownloadResult(contentType.equals("application/pdf") ? 9 : 7);
            downloadResult.path = fileName;
            return saveStreamToFile(inputStream, downloadResult, cancelChecker, buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return new DownloadResult(3);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception unused) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * Returns the whole body as UTF-8 text, whatever charset the server declares, using shorter
     * timeouts of 8 s to connect and 5 s to read. A malformed URL gives null; every other error,
     * HTTP error responses included, propagates after cleanup.
     */
    public static TextResponse fetchText(String url, byte[] buffer) throws Exception {
        InputStream inputStream = null;
        URL target;
        HttpURLConnection httpURLConnection = null;
        try {
            target = new URL(url);
        } catch (MalformedURLException unused) {
            return null;
        }
        try {
            httpURLConnection = (HttpURLConnection) target.openConnection();
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setConnectTimeout(8000);
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setRequestProperty("connection", "close");
            httpURLConnection.connect();
            inputStream = httpURLConnection.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            do {
                read = inputStream.read(buffer);
                if (read > 0) {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
            } while (read != -1);
            return new TextResponse(new String(byteArrayOutputStream.toByteArray(), "UTF-8"));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception unused) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * An empty file gives "0"; otherwise the result is the length, a dot and the SHA-512 hex
     * string, so a 1234-byte file gives "1234.<hex>".
     */
    public static String hashFile(File file, byte[] buffer) throws IOException {
        return file.length() == 0L ? "0" : file.length() + "." + computeSha512Hex(file, buffer);
    }

    /**
     * Builds a TLS SSLContext with null key managers, trust managers and random source, which
     * selects the defaults, and installs its socket factory as the default for later
     * HttpsURLConnection instances. Any exception is ignored, and the previous default then stays.
     */
    public static void trustAllCertificates() {
        try {
            SSLContext instance = SSLContext.getInstance("TLS");
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(null, null);
            instance.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(instance.getSocketFactory());
        } catch (Exception unused) {
        }
    }

    /**
     * Sends a GET, or a POST when body is non-null, with an optional Content-Type and returns the
     * whole response body. A cancel returns an empty array and logs code 29, which keeps it apart
     * from null, returned on a malformed URL (logged as code 10) or on an error (logged as code
     * 11).
     */
    public static byte[] requestBytesWithType(String url, String contentType, byte[] body, CancelChecker cancelChecker, byte[] buffer) {
        InputStream inputStream = null;
        if (cancelChecker != null && cancelChecker.isCancelled()) {
            AppSettings.keyStore.log(29, null);
            return new byte[0];
        }
        URL target;
        try {
            target = new URL(url);
        } catch (MalformedURLException e) {
            AppSettings.keyStore.log(10, url + e.toString());
            return null;
        }
        OutputStream outputStream = null;
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) target.openConnection();
            httpURLConnection.setDoInput(true);
            if (body != null) {
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
            } else {
                httpURLConnection.setRequestMethod("GET");
            }
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setRequestProperty("connection", "Keep-Alive");
            if (contentType != null) {
                httpURLConnection.setRequestProperty("Content-Type", contentType);
            }
            httpURLConnection.connect();
            // Cancellation is polled after connect, after the body is sent and after the response
            // opens, but not during the read loop, so once reading starts the full body is read.
            if (cancelChecker != null && cancelChecker.isCancelled()) {
                httpURLConnection.disconnect();
                AppSettings.keyStore.log(29, null);
                return new byte[0];
            }
            if (body != null) {
                outputStream = httpURLConnection.getOutputStream();
                outputStream.write(body);
                outputStream.flush();
                outputStream.close();
                // already closed, nothing left to clean up
                outputStream = null;
            }
            if (cancelChecker != null && cancelChecker.isCancelled()) {
                httpURLConnection.disconnect();
                AppSettings.keyStore.log(29, null);
                return new byte[0];
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // No status check is made here; for codes 400 and above getInputStream throws, which
            // ends in the catch and returns null.
            inputStream = httpURLConnection.getInputStream();
            if (cancelChecker != null && cancelChecker.isCancelled()) {
                httpURLConnection.disconnect();
                AppSettings.keyStore.log(29, null);
                return new byte[0];
            }
            int read;
            do {
                read = inputStream.read(buffer);
                if (read > 0) {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
            } while (read != -1);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            AppSettings.keyStore.log(11, url + e.toString());
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception unused) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception unused) {
                }
            }
        }
    }

    /**
     * Same as requestBytesWithType but sends no Content-Type header.
     */
    public static byte[] post(String url, byte[] body, CancelChecker cancelChecker, byte[] buffer) {
        return requestBytesWithType(url, null, body, cancelChecker, buffer);
    }

    /**
     * Opening the file can throw before fetchToStream takes ownership of the stream, and that case
     * returns 3; afterwards fetchToStream closes the stream.
     */
    private static int fetchIntoFile(String url, File file, CancelChecker cancelChecker, byte[] body, byte[] buffer) {
        try {
            return fetchToStream(url, false, new FileOutputStream(file), cancelChecker, body, buffer);
        } catch (Exception unused) {
            return 3;
        }
    }

    /**
     * Returns the hex form of the file's SHA-512 digest. When the algorithm is unavailable, the
     * error is logged and null is returned. The file stream is closed on every path.
     */
    private static String computeSha512Hex(File file, byte[] buffer) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-512");
            // With no buffer given, a 10 MiB array (10 × 1024 × 1024 bytes) is allocated, which
            // can raise the OutOfMemoryError handled below.
            if (buffer == null) {
                buffer = new byte[10485760];
            }
            while (true) {
                int read = fileInputStream.read(buffer);
                // The loop treats both -1 and 0 as the end of the file.
                if (read <= 0) {
                    return Base64Encoder.toHex(instance.digest());
                }
                instance.update(buffer, 0, read);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("getFileSha1->NoSuchAlgorithmException###", e.toString());
        } catch (OutOfMemoryError e) {
            Log.e("getFileSha1->OutOfMemoryError###", e.toString());
            throw e;
        } finally {
            fileInputStream.close();
        }
        return null;
    }
}

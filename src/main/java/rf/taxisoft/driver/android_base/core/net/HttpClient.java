/*
 * Performs blocking HTTP GET and multipart POST requests and returns the body as a string or
 * writes it to a file. Each public helper pairs an optional request writer with a response reader
 * and passes both to request. request opens the connection, writes the body for POST, checks the
 * status and hands the response stream to the reader. Readers keep their result in a field that
 * the helper reads after request returns. Network and status failures are logged and rethrown as
 * HttpClientException of type Connection.
 */
package rf.taxisoft.driver.android_base.core.net;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.utils.StreamUtils;

public class HttpClient {
    private static final Logger logger = Logger.getForCurrentClass();

    //<editor-fold desc="RequestStreamWriter">
    private static abstract class IRequestStreamWriter {
        /**
         * This hook sets headers before the output stream is opened; by default it does nothing.
         */
        public void prepare(HttpURLConnection conn) {
        }

        public abstract void write(DataOutputStream stream) throws IOException;
    }

    /**
     * Builds a multipart/form-data body. prepare must run before write so that the Content-Type
     * header carries the same fixed boundary that write uses.
     */
    private static class FormDataStreamWriter extends IRequestStreamWriter {
        private static final String LINE_END = "\r\n";
        private static final String BOUNDARY = "*****";
        private final Hashtable<String, String> _vars;
        private final Hashtable<String, File> _files;

        public FormDataStreamWriter(Hashtable<String, String> vars, Hashtable<String, File> files) {
            _vars = vars;
            _files = files;
        }

        @Override
        public void prepare(HttpURLConnection conn) {
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        }

        @Override
        public void write(DataOutputStream stream) throws IOException {
            // Each field becomes a part: boundary line, Content-Disposition header, blank line,
            // the value in UTF-8, then CRLF. A null value gives an empty part. writeBytes keeps
            // only the low byte of each char in names, and the parts follow Hashtable iteration
            // order.
            if (_vars != null && _vars.size() > 0) {
                for (String key : _vars.keySet()) {
                    stream.writeBytes("--" + BOUNDARY + LINE_END);
                    stream.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"" + LINE_END, key));
                    stream.writeBytes(LINE_END);
                    String str = _vars.get(key);
                    if (str != null)
                        stream.write(str.getBytes("UTF-8"));
                    stream.writeBytes(LINE_END);
                }
            }

            if (_files != null && _files.size() > 0) {
                for (String key : _files.keySet()) {
                    File file = _files.get(key);
                    stream.writeBytes("--" + BOUNDARY + LINE_END);
                    stream.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"" + LINE_END, key, file.getName()));
                    stream.writeBytes("Content-Transfer-Encoding: binary" + LINE_END);
                    stream.writeBytes(LINE_END);

                    // Each file is copied straight into the request stream and closed in finally,
                    // even when copying fails.
                    FileInputStream fs = new FileInputStream(file);
                    try {
                        StreamUtils.writeStreamToStream(fs, stream);
                    } finally {
                        fs.close();
                    }
                    stream.writeBytes(LINE_END);
                }
            }

            // The closing boundary ends with an extra "--". With no vars and no files, the body is
            // only this line.
            stream.writeBytes("--" + BOUNDARY + "--" + LINE_END);
        }
    }

    //</editor-fold>

    //<editor-fold desc="ResponseStreamReader">
    private static abstract class IResponseStreamReader {
        /**
         * Only 200 counts as readable. Any other code, including other 2xx codes, makes request
         * throw a Connection error holding the server's message and the code.
         */
        public boolean canRead(int respCode) {
            return respCode == HttpURLConnection.HTTP_OK;
        }

        public abstract void read(InputStream stream) throws IOException;
    }

    private static class StringResponseReader extends IResponseStreamReader {
        private String _result;

        public String getResult() {
            return _result;
        }

        @Override
        public void read(InputStream stream) throws IOException {
            // InputStreamReader uses the platform default charset. readLine drops "\r\n" or "\n"
            // and the loop adds "\n" back, so a non-empty body always ends with "\n" and an empty
            // body gives an empty string.
            BufferedReader r = new BufferedReader(new InputStreamReader(stream));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append("\n");
            }
            _result = total.toString();
        }
    }

    private static class FileResponseReader extends IResponseStreamReader {
        private long _bytes;
        private File _file;

        public FileResponseReader(File file) {
            _file = file;
        }

        public long getTotalBytes() {
            return _bytes;
        }

        @Override
        public void read(InputStream stream) throws IOException {
            FileOutputStream fstream = null;
            try {
                // Passing false truncates an existing file, and _bytes keeps the count returned by
                // the copy.
                fstream = new FileOutputStream(_file, false);
                _bytes = StreamUtils.writeStreamToStream(stream, fstream);
            } finally {
                if (fstream != null) {
                    fstream.close();
                }
            }
        }
    }

    //</editor-fold>

    public enum HttpMethod {
        GET("GET"),
        POST("POST");

        private String _str;

        HttpMethod(String str) {
            _str = str;
        }

        /**
         * The returned text is the verb passed to setRequestMethod.
         */
        public String getString() {
            return _str;
        }
    }

    /**
     * Returns the response text. A non-200 status or an I/O failure becomes an HttpClientException
     * instead of a result.
     */
    public static String getString(String url) throws HttpClientException {
        StringResponseReader reader = new StringResponseReader();
        request(url, HttpMethod.GET, null, reader);
        return reader.getResult();
    }

    /**
     * Saves the body into the file and returns the byte count reported by the copy.
     */
    public static long getFile(String url, File file) throws HttpClientException {
        FileResponseReader reader = new FileResponseReader(file);
        request(url, HttpMethod.GET, null, reader);
        return reader.getTotalBytes();
    }

    /**
     * With no vars or files, the POST body contains only the closing boundary.
     */
    public static String post(String url) throws HttpClientException {
        return post(url, null, null);
    }

    public static String postVars(String url, Hashtable<String, String> vars)
            throws HttpClientException {
        return post(url, vars, null);
    }

    public static String postFiles(String url, Hashtable<String, File> files)
            throws HttpClientException {
        return post(url, null, files);
    }

    public static String post(String url, Hashtable<String, String> vars,
                              Hashtable<String, File> files)
            throws HttpClientException {
        FormDataStreamWriter writer = new FormDataStreamWriter(vars, files);
        StringResponseReader reader = new StringResponseReader();
        request(url, HttpMethod.POST, writer, reader);
        return reader.getResult();
    }

    private static int request(String url, HttpMethod method,
                               IRequestStreamWriter writer, IResponseStreamReader reader)
            throws HttpClientException {
        // the query may carry credentials, so it is left out of the log
        int queryStart = url.indexOf('?');
        logger.debug("HttpRequest with url:%s", queryStart < 0 ? url : url.substring(0, queryStart));

        // Each call installs a new default HTTPS socket factory, which applies to every
        // HttpsURLConnection the process creates afterwards.
        SetUpSSL();

        DataOutputStream dataoutputstream = null;
        InputStream inputstream = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (new URL(url))
                    .openConnection();

            // Output is enabled only for POST, so a GET never opens the output stream.
            conn.setDoOutput((HttpMethod.POST == method));
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(method.getString());
            // 10 s to connect and 10 s for each read, so a server that stalls ends the request
            // with an error.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // A GET, or a POST with no writer, connects without sending a body.
            if (HttpMethod.POST != method || writer == null)
                conn.connect();
            else {
                try {
                    writer.prepare(conn);
                    dataoutputstream = new DataOutputStream(conn
                            .getOutputStream());
                    writer.write(dataoutputstream);
                } finally {
                    // The stream is closed in finally, so it is released even when prepare or
                    // write throws.
                    if (dataoutputstream != null)
                        dataoutputstream.close();
                }
            }

            // With no reader, any status, including an error status, is returned without being
            // checked.
            int respCode = conn.getResponseCode();
            if (reader != null) {
                if (reader.canRead(respCode)) {
                    try {
                        inputstream = conn.getInputStream();
                        reader.read(inputstream);
                    } finally {
                        if (inputstream != null)
                            inputstream.close();
                    }
                } else {
                    // HttpClientException is not an IOException, so the catch clauses below let it
                    // through unchanged.
                    throw new HttpClientException(HttpClientException.ErrorType.Connection
                            , String.format("Ошибка: %s (%d)", conn.getResponseMessage(), respCode));
                }
            }
            return respCode;
        } catch (MalformedURLException e) {
            logger.error(e, "HttpRequest error");
            throw new HttpClientException(HttpClientException.ErrorType.Connection
                    , "Не удалось подключиться к серверу", e);
        } catch (SSLHandshakeException e) {
            logger.error(e, "HttpRequest error");
            throw new HttpClientException(HttpClientException.ErrorType.Connection
                    , "Нет доверия к серверу (SSL)", e);
        } catch (IOException e) {
            logger.error(e, "HttpRequest error");
            throw new HttpClientException(HttpClientException.ErrorType.Connection
                    , "Не удалось подключиться к серверу", e);
        } finally {
            // disconnect runs on every path, whether the request succeeds or fails.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The TLS context is initialised with null key and trust managers, so the JSSE defaults apply.
     * A failure is only logged and the previous default factory stays in place.
     */
    private static void SetUpSSL() {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext
                    .getSocketFactory());
        } catch (KeyManagementException e) {
            logger.error(e, "SetUpSSL error");
        } catch (NoSuchAlgorithmException e) {
            logger.error(e, "SetUpSSL error");
        }
    }
}

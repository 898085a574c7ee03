/*
 * Provides network helpers: a reachability check that opens a TCP connection to the host of the
 * core settings URL, a Wake-on-LAN broadcast, and an instance-based downloader. getUrlStream opens
 * an InputStream over FTP, over an SSH SFTP channel (for the sftp, ftps and scp schemes) or over a
 * URLConnection, adding GET parameters, raw or multipart POST bodies, one redirect and a
 * debug-mode SSL retry. getDataToStream drains that stream into a caller's OutputStream. While it
 * reads, it hashes every byte, enforces a minimum speed and reports progress, and it then closes
 * the FTP or SFTP handles. Per-download state (error, contentLength, nsignSum, ftpClient, the SFTP
 * session and channel, mapSum, trafficBytes) lives in instance fields and passes from getUrlStream
 * to getDataToStream, so a stream must be opened and drained on the same instance. Checksums are
 * read with getCheckSum after getDataToStream returns, and Download objects that carry request
 * parameters come from the static download factories.
 */
package es.garriren.netip.utils;

import android.os.Build;
import android.util.Base64;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.ConnectionParams;
import es.garriren.netip.entities.FileMemory;
import es.garriren.netip.entities.TrustManagerAll;
import es.garriren.netip.entities.config.ConfigDownload;
import es.garriren.netip.interfaces.DownloadInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.conscrypt.Conscrypt;

/**
 * The static check methods lock Internet.class, but the instance methods take no lock and keep one
 * download's state in fields, so an instance should serve one transfer at a time.
 */
@SuppressWarnings({"deprecation", "ConstantConditions"})
public class Internet {

    static {
        try {
            // Puts Conscrypt at provider position 1, the most preferred, when the class loads, so
            // TLS and MessageDigest lookups resolve to it first; a failure is only printed and the
            // platform providers stay in use.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // ==============================
    public static final int INTERNET_RESULT_OK = 0;
    // Results of check(): KO for a failed or timed-out connect, DEVICE_OFF when no network is
    // reported, URL_MALFORMED when the core URL can't be parsed, and URL_ERROR when connect
    // returned but the socket reports it isn't connected.
    public static final int INTERNET_RESULT_KO = 1;
    public static final int INTERNET_RESULT_DEVICE_OFF = 2;
    public static final int INTERNET_RESULT_URL_MALFORMED = 3;
    public static final int INTERNET_RESULT_URL_ERROR = 4;
    // ==============================
    private static final int INTERNET_CHECK_TIMEOUT = 5000;
    // ==============================
    private static final int DOWNLOAD_READING_TIMEOUT = 60000;
    // Both download timeouts are in milliseconds and apply only to URLConnection requests, not to
    // FTP or SFTP.
    private static final int DOWNLOAD_CONNECT_TIMEOUT = 60000;
    // Scale of the progress bar: the reported value is PROGRESS_MAX * bytesRead / contentLength,
    // so 5 MB read out of 10 MB reports 16000.
    private static final int PROGRESS_MAX = 32000;
    // ==============================
    private final TrafficBytes trafficBytes = new TrafficBytes();
    // Collects messages through addError; getUrlStream resets it at the start of each request, and
    // getError exposes it after a failure.
    private String error = "";
    private DownloadInterface downloadInterface;
    // Set from the response headers on the HTTP path only; 0 means the length is unknown, which
    // turns off progress callbacks and the expected-size check.
    private long contentLength;

    // Kept open after getFTPStream returns, because the returned stream reads from this client's
    // data connection; closeFTP releases it once the data has been read.
    private FTPClient ftpClient;

    // The session and channel must stay connected while the stream from ChannelSftp.get is read;
    // closeSFTP disconnects them afterwards.
    private Session sftpSession;
    private Channel sftpChannel;

    // Filled only after a complete read with no error, with one lowercase hex string per
    // DIGEST_METHODS value; it stays null until the first such read.
    private HashMap<DIGEST_METHODS, String> mapSum;
    // Parsed from the Nsign-Sum response header and compared in getDataToStream with the locally
    // computed digest; null means no comparison.
    private NsignSum nsignSum;

    public Internet() {
    }

    ///////////////////////////////////////////////////////////////////////
    public static int check() {
        // The core URL comes from Settings on every call; a URL that can't be parsed returns
        // URL_MALFORMED without touching the network.
        synchronized (Internet.class) {
            URL url;
            try {
                url = getSettingsCoreUrl();
            } catch (MalformedURLException e) {
                return INTERNET_RESULT_URL_MALFORMED;
            }
            return check(url.getHost(), getPort(url));
        }
    }

    private static synchronized URL getSettingsCoreUrl() throws MalformedURLException {
        return new URL(Settings.getInstance().getCore().getUrl());
    }

    private static int getPort(URL url) {
        int port = url.getPort();
        if (port <= 0) return url.getDefaultPort();
        else return port;
    }

    // This lock is the same class monitor that check() already holds, so the nested call re-enters
    // it instead of blocking.
    public static synchronized int check(String host,
                                         int port) {
        String mark = "check(" + host + "," + port + ")";
        // Returns before any socket is created when ConnectivityController reports no connected
        // network.
        if (!isDeviceConnected()) return INTERNET_RESULT_DEVICE_OFF;

        try {
            // The try-with-resources closes the probe socket on every path; a timeout, an unknown
            // host or a refused connection all end in INTERNET_RESULT_KO.
            try (Socket socket = getNewSocket()) {
                socket.connect(new InetSocketAddress(host, port), INTERNET_CHECK_TIMEOUT);
                // connect either throws or leaves the socket connected, so URL_ERROR is reached
                // only if isConnected reports false after a normal return.
                return socket.isConnected() ? INTERNET_RESULT_OK : INTERNET_RESULT_URL_ERROR;
            }
        } catch (java.net.SocketTimeoutException t) {
            Logger.e(Internet.class, mark, "TIME OUT during check.", t);
        } catch (Exception e) {
            Logger.e(Internet.class, mark, "ERROR checking connection.", e);
        }

        return INTERNET_RESULT_KO;
    }

    private static synchronized boolean isDeviceConnected() {
        // The device counts as online when the controller returns a non-null network, whatever its
        // type.
        return getDevice() != null;
    }

    private static synchronized ConnectivityController.DeviceNetwork getDevice() {
        return ConnectivityController.getInstance().getDeviceNetworkConnected();
    }

    private static Socket getNewSocket() throws IOException {
        // Returns an unconnected socket so that the caller can pass its own timeout to connect.
        return SocketFactory.getDefault().createSocket();
    }

    ///////////////////////////////////////////////////////////////////////
    public static void SEND_WAKE_UP(String address,
                                    String linkAddress) {
        // Builds a Wake-on-LAN magic packet (six 0xFF bytes followed by sixteen copies of the MAC
        // address) and sends it once over a broadcast-enabled UDP socket to the given address; any
        // failure is only logged.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            Logger.i(Internet.class, "SEND_WAKE_UP", "waking up [" + address + "," + linkAddress + "]");
            byte[] macBytes = new byte[6];
            // Only colons are removed; the rest of the text is then read two hex digits at a time.
            if (linkAddress.contains(":")) {
                linkAddress = linkAddress.replace(":", "");
            }
            int i = 0;
            // Each pass consumes two characters: "AABBCCDDEEFF" fills macBytes[0..5] with 0xAA
            // through 0xFF. More than twelve digits overrun the six-byte array and an odd count
            // makes substring throw; both errors land in the catch below.
            while (linkAddress.length() > 0) {
                macBytes[i] = (byte) Integer.parseInt(linkAddress.substring(0, 2), 16);
                linkAddress = linkAddress.substring(2);
                i++;
            }


            // With a six-byte MAC the packet is 6 + 16 * 6 = 102 bytes.
            byte[] bytes = new byte[6 + 16 * macBytes.length];
            for (i = 0; i < 6; i++) {
                bytes[i] = (byte) 0xff;
            }
            // Copies start at offset 6 and step by 6, filling offsets 6, 12, ..., 96: exactly
            // sixteen copies that end at byte 101.
            for (i = 6; i < bytes.length; i += macBytes.length) {
                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
            }

            // Now send a magic package to wake up macAddress
            DatagramPacket wakeUpPackage = new DatagramPacket(bytes,
                    bytes.length,
                    InetAddress.getByName(address),
                    9); // Port 9 means here discard. Could be everything else as well

            Logger.i(Internet.class, "SEND_WAKE_UP", "Send package wake on lan");
            socket.send(wakeUpPackage);
            socket.close();
            Logger.i(Internet.class, "SEND_WAKE_UP", "Wake on lan socket closed");
        } catch (Exception e) {
            Logger.e(Internet.class, "SEND_WAKE_UP", "ERROR WAKING UP ON LAN", e);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    public static synchronized Download download(String url) {
        return new Download(url);
    }

    ///////////////////////////////////////////////////////////////////////
    public static synchronized Download download(String url, ConnectionParams params) {
        return (new Download(url, params));
    }

    // The interface receives progress callbacks from getDataToStream only when the response gave a
    // positive content length.
    public Internet setDownloadInterface(DownloadInterface downloadInterface) {
        this.downloadInterface = downloadInterface;
        return this;
    }

    public String getError() {
        return error;
    }

    // The first message adds an "[ERROR]" prefix and each message goes on its own line; a 404
    // followed by a read failure gives "[ERROR]\n[URL_RESPONSE_CODE][404]\n[DOWNLOADING][...]".
    private void addError(String error) {
        if (this.error == null || this.error.length() == 0) {
            this.error = "[ERROR]";
        }
        this.error += "\n" + error;
    }

    // Returns "" when no download has completed on this instance or the method has no entry.
    public String getCheckSum(DIGEST_METHODS method) {
        String result = mapSum == null ? null : mapSum.get(method);
        return result == null ? "" : result;
    }


    ///////////////////////////////////////////////////////////////////////
    public TrafficBytes getTrafficBytes() {
        return trafficBytes;
    }

    ///////////////////////////////////////////////////////////////////////
    public InputStream getUrlStream(Download download) {
        // Returns null on failure, with the reason appended to error. Recursion handles one
        // redirect and, in debug mode, one retry with ignoreSSL after a handshake or hostname
        // failure.
        Logger.i(this, "getUrlStream", "URL: " + download.url +
                (download.method == null ? "" : "\n[METHOD: " + download.method + "]") +
                (download.get == null ? "" : "\n[GET: " + download.get + "]") +
                (download.post == null ? "" : "\n[POST: " + download.post + "]") +
                (download.headers == null ? "" : "\n[HEADERS: " + download.headers + "]"));

        // Clears the messages left by a previous request, so getError reflects only this call and
        // its retries.
        error = "";
        try {
            // ===========================
            // ===========================
            // FTP
            if (download.url.startsWith("ftp://")) {
                Logger.i(this, "getUrlStream", "into FTP connection");
                URL url = new URL(download.url);
                String host = url.getHost();
                int port = url.getPort();
                String user = url.getUserInfo() == null ? "anonymous" : url.getUserInfo();
                String password = "";
                if (user.contains(":")) {
                    password = user.substring(user.indexOf(":") + 1);
                }
                if (password.length() > 0)
                    user = user.substring(0, user.indexOf(":"));
                // substring(1) drops the leading slash, so the path is relative to the login
                // directory; a URL with no path makes this throw, and the generic catch records
                // it.
                String file = url.getPath().substring(1);

                // A missing port is passed on as -1, which getFTPStream treats as "use the
                // default".
                return getFTPStream(host, port, user, password, file);
            }

            // ===========================
            // ===========================
            // SFTP
            if (download.url.startsWith("sftp://") || download.url.startsWith("ftps://") || download.url.startsWith("scp://")) {
                Logger.i(this, "getUrlStream", "into SFTP connection");
                // java.net.URI is used here because URL has no handler for the sftp or scp schemes
                // and would throw; all three schemes go to the same SSH SFTP channel.
                URI uri = new URI(download.url);
                String host = uri.getHost();
                int port = uri.getPort();
                // A missing user-info gives an empty user; the password part, whether taken from
                // here or from a "pass" header, is Base64-decoded in getSFTPStream.
                String user = uri.getUserInfo() == null ? "" : uri.getUserInfo();
                String password = "";
                if (user.contains(":")) {
                    password = user.substring(user.indexOf(":") + 1);
                }
                if (password.length() > 0)
                    user = user.substring(0, user.indexOf(":"));
                String file = uri.getPath().substring(1);

                return getSFTPStream(download, host, port, user, password, file);
            }

            // ===========================
            // ===========================
            String urlToConnect = download.url;
            // GET ATTRIBUTES
            if (download.get != null && download.get.size() > 0) {
                String pars = "";
                String glue = null;
                for (Map.Entry<String, String> get : download.get.entrySet()) {
                    if (glue == null) {
                        if (!urlToConnect.contains("?")) {
                            glue = "?";
                        } else {
                            if (!urlToConnect.endsWith("?")) {
                                glue = "&";
                            } else {
                                glue = "";
                            }
                        }
                    } else {
                        glue = "&";
                    }
                    pars += glue + get.getKey() + "=" + URLEncoder.encode(get.getValue(), Constants.CHARSET.name());
                }
                urlToConnect += pars;
            }

            // GETTING CONNECTION  (HTTPS or HTTP)
            SSLContext sc = null;
            // When ignoreSSL is set, builds a TLS context whose only trust manager is
            // TrustManagerAll; it is applied below only if the connection turns out to be
            // HttpsURLConnection.
            if (download.ignoreSSL) {
                Logger.w(this, "getUrlStream", "Disable certified verification.");
                // Create a trust manager that does not validate certificate chains
                TrustManager[] trustAllCerts = new TrustManager[]{
                        new TrustManagerAll()
                };

                // Prepare the all-trusting trust manager for this connection only
                sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, new java.security.SecureRandom());
            }

            // openConnection doesn't contact the server yet; every request property and timeout
            // below has to be set before getOutputStream or getResponseCode starts the exchange.
            URLConnection connection = new URL(urlToConnect).openConnection();


            // HTTP headers for a long-lived connection for HTTP/1.1
            connection.setRequestProperty("Connection", "Keep-Alive");
            // These defaults are set first, so a caller header with the same name replaces them,
            // because setRequestProperty overwrites the earlier value.
            connection.setRequestProperty("Cache-Control", "no-cache");


            // HEADERS
            connection.setRequestProperty("charset", Constants.CHARSET.name());

            // For HTTPS with ignoreSSL, tags the request with an Nsign-Ignore-SSL header and
            // installs the context's socket factory plus a hostname verifier that returns true for
            // every host.
            if (download.ignoreSSL && connection instanceof HttpsURLConnection) {
                connection.setRequestProperty("Nsign-Ignore-SSL", "1");
                Logger.w(this, "getUrlStream", "Disabling certified verification.");
                ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier((s, sslSession) -> true);
            }

            // The method is set only for URLs that start with "http", where the cast to
            // HttpURLConnection holds.
            if (download.method != null && download.url.startsWith("http")) {
                ((HttpURLConnection) connection).setRequestMethod(download.method);
            }

            // Caller headers go on after the defaults, so a header with the same name overrides
            // them.
            if (download.headers != null && download.headers.size() > 0) {
                for (Map.Entry<String, String> header : download.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // TIMEOUT
            connection.setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT);
            connection.setReadTimeout(DOWNLOAD_READING_TIMEOUT);

            // POST CONNECTION ATTRIBUTES
            if (((download.rawPost != null && download.rawPost.length() > 0) ||
                    (download.post != null && download.post.size() > 0)) &&
                    download.url.startsWith("http")) { // With url http(s) can do POST, with other protocols not
                // A POST body is sent only for http(s) URLs and only when rawPost or the post map
                // is non-empty; rawPost takes precedence when both are present.
                OutputStream outputStream;
                connection.setDoOutput(true); // POST method
                // An explicit method, such as PUT, is kept; otherwise the presence of a body makes
                // the request a POST.
                if (download.method == null)
                    ((HttpURLConnection) connection).setRequestMethod("POST");
                // rawPost is sent as-is after encoding with Constants.CHARSET, and its byte count
                // is added to the upload total.
                if (download.rawPost != null && download.rawPost.length() > 0) {
                    outputStream = connection.getOutputStream();
                    outputStream.write(trafficBytes.addUpload(download.rawPost));
                } else {
                    // Multipart framing with the fixed boundary "*****": each part starts with
                    // "--*****\r\n" plus its headers and ends with "\r\n", and the body closes
                    // with "--*****--\r\n".
                    String boundary = "*****";
                    String delimiter = "--";
                    String lineEnd = "\r\n";
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    outputStream = connection.getOutputStream();

                    // The writer is chosen by value type: a File is streamed from disk, a
                    // FileMemory is copied from memory, and anything else is written as its string
                    // form.
                    for (Map.Entry<String, Object> post : download.post.entrySet()) {
                        Object data = post.getValue();
                        if (data instanceof File) { // Is a FILE
                            writePost_File(outputStream, lineEnd, delimiter, boundary, post.getKey(), (File) data);
                        } else if (data instanceof FileMemory) {
                            writePost_FileMemory(outputStream, lineEnd, delimiter, boundary, post.getKey(), (FileMemory) data);
                        } else {
                            writePost_Object(outputStream, lineEnd, delimiter, boundary, post.getKey(), data);
                        }
                        // PART END
                        outputStream.write(trafficBytes.addUpload(lineEnd));
                        outputStream.flush();
                    }
                    // CLOSING
                    outputStream.write(trafficBytes.addUpload(delimiter + boundary + delimiter + lineEnd));
                }
                // CLOSING
                outputStream.flush();
                // The body must be complete and closed before getResponseCode sends the request
                // and reads the status.
                outputStream.close();
            }


            // Sends the request if it hasn't gone out yet and blocks for the status line; non-HTTP
            // connection types fail this cast and end in the generic catch.
            int responseCode = ((HttpURLConnection) connection).getResponseCode(); // CONNECTING
            String responseMessage = null;
            try {
                responseMessage = ((HttpURLConnection) connection).getResponseMessage();
                // Upload and download totals are approximations: the status message and header
                // text are counted as their encoded length, not as exact wire bytes.
                trafficBytes.addDownload(responseMessage);
            } catch (Exception e) {
                Logger.d(this, "getUrlStream", "Can't obtain message from url when response.", e);
            }

            try {
                // HttpURLConnection lists the status line under a null key; addDownload skips null
                // strings, so that entry adds only its value.
                Map<String, List<String>> headerFileds = connection.getHeaderFields();
                if (headerFileds != null && !headerFileds.isEmpty()) {
                    for (Map.Entry<String, List<String>> header : headerFileds.entrySet()) {
                        if (header == null) continue;
                        trafficBytes.addDownload(header.getKey());
                        if (header.getValue() != null && header.getValue().size() > 0) {
                            for (String headerValue : header.getValue()) {
                                trafficBytes.addDownload(headerValue);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.d(this, "getUrlStream", "Problems reading header fields.", e);
            }

            // Follows 301, 302, 307 and 308 once, and only to an absolute http(s) Location. It
            // does so by throwing "REDIRECT.<location>" for the generic catch to turn into a
            // recursive call; a relative Location falls through to the non-200 handling.
            if ((responseCode == HttpsURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpsURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == 307 || responseCode == 308)
                    && !download.redirected) {
                String location = getLocation(connection);
                if (location != null && location.length() > 0) {
                    if (location.startsWith("http")) {
                        throw new Exception("REDIRECT." + location);
                    }
                }
            }


            // Anything other than 200, including 201, 204 and 206, counts as a failure: the code
            // is recorded, the connection is dropped and null is returned.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                Logger.w(this, "getUrlStream", "Response code from '" + download.url + "' was " + responseCode + (responseMessage == null ? "" : " (" + responseMessage + ")"));
                addError("[URL_RESPONSE_CODE][" + responseCode + "]");
                // CHECK FOR RESTORE REQUIRED
                if ((responseCode == 499 || (responseMessage != null && responseMessage.toUpperCase().contains("RESTORE")))
                        && Constants.PLAYER_ID != null && Constants.PLAYER_ID.length() > 0
                        && Constants.API_KEY != null && Constants.API_KEY.length() > 0) {
                    // A 499 response, or a message containing "RESTORE", starts playerRESTORE on a
                    // separate thread so this request doesn't wait for it; both
                    // Constants.PLAYER_ID and Constants.API_KEY must be non-empty.
                    Logger.w(this, "getUrlStream", "Detected wrong information and restore is required.");
                    new Thread("RESTORE_HTTP_RESPONSE") {
                        @Override
                        public void run() {
                            new SystemCommandActions().playerRESTORE(null);
                        }
                    }.start();
                }
                ((HttpURLConnection) connection).disconnect();
                return null;
            }

            // On success, the content length and the Nsign-Sum header are stored on the instance
            // for getDataToStream; a mismatch with the expected fileSize is only logged.
            InputStream inputStream = connection.getInputStream();
            if (inputStream != null) {
                Logger.d(this, "getUrlStream", "HEADER[" + connection.getHeaderFields() + "]");
                contentLength = getContentLength(connection);
                nsignSum = getNsignSum(connection);
                // CHECKING REAL DOWNLOAD FILE SIZE
                if (download.fileSize != null
                        && download.fileSize > 0
                        && contentLength != 0
                        && download.fileSize.longValue() != contentLength) {
                    Logger.w(this, "getUrlStream", "Inconsistent file sizes for url '" + download.url + "', (expected) " + download.fileSize + " <> (header received)" + contentLength);
                }
            }
            return inputStream;
            // ===========================
        } catch (javax.net.ssl.SSLHandshakeException e) {
            // SSLHandshakeException is an IOException, so this catch has to come before the
            // IOException one. Setting ignoreSSL makes the retry condition false, which limits the
            // recursion to one extra attempt.
            if (Settings.getInstance().isModeDebug() && !download.ignoreSSL) {
                Logger.w(this, "getUrlStream", "Error with secure connection, check ignore SSL.");
                download.setIgnoreSSL(true);
                return getUrlStream(download);
            }

            addError("[GETTING_URL][" + e + "]");
            Logger.e(this, "getUrlStream", "Error Secure connection", e);
        } catch (IOException e) {
            // Same single retry as above, chosen when the IOException text mentions "hostname";
            // outside debug mode the error is recorded and null is returned.
            if (e.toString().toLowerCase().contains("hostname") && Settings.getInstance().isModeDebug() && !download.ignoreSSL) {
                Logger.w(this, "getUrlStream", "Error with hostname verification, check ignore SSL.");
                download.setIgnoreSSL(true);
                return getUrlStream(download);
            }

            addError("[GETTING_URL][" + e + "]");
            Logger.e(this, "getUrlStream", "Error Hostname verification", e);
        } catch (Exception e) {
            String r = e.getMessage();
            if (r != null && r.startsWith("REDIRECT.")) {
                // substring(9) removes the nine characters of "REDIRECT."; setRedirect marks the
                // Download as redirected, so a second redirect response isn't followed.
                String url = e.getMessage().substring(9);
                Logger.w(this, "getUrlStream", "Url response code as moved and redirect from " + download.url + " to " + url);
                return getUrlStream(download.setRedirect(url));
            }

            addError("[GETTING_URL][" + e + "]");
            Logger.e(this, "getUrlStream", "Error getting url connection", e);
        }

        return null;
    }

    public String getUrlData(Download connection) {
        String data = null;
        try {
            // A "charset" entry in the request headers selects the decoding of the response;
            // otherwise Constants.CHARSET is used.
            String enc = null;
            if (connection.headers != null && connection.headers.get("charset") != null)
                enc = connection.headers.get("charset");
            if (enc == null) {
                enc = Constants.CHARSET.name();
            }

            // The whole body is buffered in memory before decoding, so this suits small text
            // responses.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            getDataToStream(connection, bos);
            data = bos.toString(enc);
            Logger.i(this, "getUrlData.result", data);
        } catch (DownloadSpeedException e) {
            Logger.e(this, "getUrlData", "Download speed error downloading resource " + connection, e);
        } catch (Exception e) {
            addError("[GETTING_DATA][" + e + "]");
            Logger.e(this, "getUrlData", "Error getting data from URL", e);
        }

        return data;
    }

    public void getDataToStream(Download download,
                                OutputStream outputStream) throws Exception {
        // getUrlStream stores the content length, the Nsign-Sum value and any FTP or SFTP handles
        // on this instance, and the code below depends on them.
        InputStream inputStream = getUrlStream(download);
        // SEE if inputStream is NULL
        Exception exception, hashException = null;
        if (inputStream == null) {
            // A failed open can leave a connected client or session behind, so it is released
            // before the IOException is thrown.
            if (ftpClient != null) {
                ftpClient.disconnect();
                ftpClient = null;
            }
            closeSFTP();
            throw new IOException("Can't establish connection with url");
        }
        // PROGRESS FLAG
        String progressES = getClass().getSimpleName() + "." + download.url;
        // ==========
        // GET MESSAGE DIGEST
        final Map<DIGEST_METHODS, MessageDigest> digestMap = new HashMap<>();
        // One MessageDigest per DIGEST_METHODS value, all fed the same bytes, so getCheckSum can
        // return MD5, SHA-1 or SHA-256 after a single pass.
        for (DIGEST_METHODS digestMethod : DIGEST_METHODS.values()) {
            digestMap.put(digestMethod, MessageDigest.getInstance(digestMethod.getMethod()));
        }
        // ==========
        int bufferSize;
        // progressStart may return a different key; the returned value is used for every later
        // progressValue and progressFinish call.
        if (contentLength > 0 && downloadInterface != null) {
            // START PROGRESS
            progressES = downloadInterface.progressStart(progressES, PROGRESS_MAX);
        }
        try {
            int available = inputStream.available();
            // available() is only an estimate of buffered bytes; the buffer is at least 8192 bytes
            // and larger when the stream reports more ready.
            bufferSize = Math.max(available, 8192);
            Logger.i(this, "getDataToStream", "Buffer Download [" + bufferSize + "][available:" + available + "]");
            // BUFFER
            byte[] buffer = new byte[bufferSize];
            int bytesRead;
            int iterations = 0;
            int times = 0;

            long bytesSinceCheck = 0L;
            long bytesProgress = 0L;

            // The speed thresholds come from Config when an instance exists, otherwise from the
            // defaults of a new ConfigDownload.
            ConfigDownload configDownload;
            if (Config.getInstance() != null) {
                configDownload = Config.getInstance().getDownload();
            } else {
                configDownload = new ConfigDownload();
            }
            long minDownloadSpeedLimitBytesPerSecond = configDownload.getMinDownloadSpeedLimitBytesPerSecond();
            int minDownloadSpeedLimitNumTimes = configDownload.getMinDownloadSpeedLimitNumTimes();
            int minDownloadSpeedLimitCheckSeconds = configDownload.getMinDownloadSpeedLimitCheckSeconds();
            long speedCheckTimeStampStart = System.nanoTime();

            // read returns -1 at the end of the stream, and the loop stops before that -1 reaches
            // any counter.
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                bytesSinceCheck += bytesRead;
                trafficBytes.download += bytesRead;
                // CHECKING DOWNLOAD SPEED
                long elapsedTimeNanos = System.nanoTime() - speedCheckTimeStampStart;
                // Whole seconds by integer division, so 2.9 s counts as 2. A window closes after
                // at least max(1, checkSeconds) seconds, and its speed is the bytes read in that
                // window divided by those seconds.
                long elapsedTimeSeconds = elapsedTimeNanos / 1000000000L;
                if (elapsedTimeSeconds > 0 && elapsedTimeSeconds >= minDownloadSpeedLimitCheckSeconds) {
                    // For example, 300000 bytes over a 3-second window gives 100000 B/s. The check
                    // runs only when a read returns, so for HTTP a stalled read is bounded by the
                    // 60 s read timeout, not by this check.
                    long speedBytesSecond = bytesSinceCheck / elapsedTimeSeconds;
                    if (speedBytesSecond < minDownloadSpeedLimitBytesPerSecond) {
                        Logger.w(this, "getDataToStream", "Download speed " + speedBytesSecond + " B/s");
                        times++;
                        // The exception is thrown only after numTimes consecutive slow windows;
                        // any fast window resets the count below.
                        if (times >= minDownloadSpeedLimitNumTimes) {
                            throw new DownloadSpeedException(String.format(Locale.getDefault(), "Low Download speed %.2f KB/s", ((float) speedBytesSecond) / 1024));
                        }
                    } else {
                        times = 0;
                    }
                    // The window restarts after every evaluation, fast or slow, so each
                    // measurement covers only the bytes read since the previous one.
                    speedCheckTimeStampStart = System.nanoTime();
                    bytesSinceCheck = 0L;
                }

                // A read of zero bytes is counted but not written or hashed.
                if (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead); // Write out the bytes to the output stream
                    for (MessageDigest value : digestMap.values()) {
                        value.update(buffer, 0, bytesRead);
                    }
                }

                iterations++;
                bytesProgress += bytesRead;
                // The first flush and progress update come after the sixth read; resetting the
                // counter to 1 makes each later update come every five reads.
                if (iterations > 5) {
                    // UPDATE PROGRESS AND FLUSH
                    outputStream.flush();
                    if (contentLength > 0 && downloadInterface != null) {
                        // Scales the bytes read so far onto 0..PROGRESS_MAX: 2 MB of an 8 MB file
                        // reports 8000.
                        downloadInterface.progressValue(progressES, Math.round((float) PROGRESS_MAX * ((float) bytesProgress) / ((float) contentLength)));
                    }
                    iterations = 1;
                }
            }
            // A null exception marks a full read; only then are digests computed and compared.
            exception = null;
        } catch (DownloadSpeedException e) {
            exception = e;
            Logger.e(this, "getDataToStream", "Download Speed Low", e);
        } catch (Exception e) {
            exception = e;
        }

        if (exception == null) {
            // HASH
            mapSum = new HashMap<>();
            // digest() finishes and resets each MessageDigest, so these values can be taken only
            // once per download.
            for (Map.Entry<DIGEST_METHODS, MessageDigest> entry : digestMap.entrySet()) {
                mapSum.put(entry.getKey(), getDigestResult(entry.getKey(), entry.getValue()));
            }
            // The comparison uses the algorithm named or implied by the header; an unknown
            // algorithm gives a null method, and the map lookup then returns null and skips the
            // check.
            if (nsignSum != null) {
                String calculatedHash = mapSum == null ? null : mapSum.get(nsignSum.method);
                // The match is a case-sensitive string comparison against lowercase hex, so an
                // uppercase header value is reported as a mismatch.
                if (calculatedHash != null && !nsignSum.hash.equals(calculatedHash)) {
                    addError("[INCONSISTENT_HASH]" +
                            "[NSIGN-SUM:" + nsignSum.hash + "]" +
                            "[RECEIVED:" + calculatedHash + "]");
                    Logger.e(this, "getDataToStream", "Error when downloading, hash sum received from header is " + nsignSum.hash + " and the hash sum received is " + calculatedHash);
                    // The mismatch is not thrown here; it carries the whole error text and is
                    // raised only after the connections below are closed.
                    hashException = new Exception(error);
                }
            }
        }

        // CLOSE ALL CONNECTIONS
        try {
            // Each cleanup step has its own try, so a failure in one still lets the later steps
            // run.
            outputStream.flush();
        } catch (Exception e) {
            Logger.w(this, "getDataToStream", "Flushing output stream >> " + download);
        }
        try {
            closeFTP();
        } catch (Exception e) {
            Logger.w(this, "getDataToStream", "Closing ftp connection >> " + download);
        }
        try {
            closeSFTP();
        } catch (Exception e) {
            Logger.w(this, "getDataToStream", "Closing sftp connection >> " + download);
        }
        try {
            inputStream.close();
        } catch (Exception e) {
            Logger.w(this, "getDataToStream", "Closing input stream >> " + download);
        }

        // progressFinish is sent only when progressStart was, using the same key.
        if (contentLength > 0 && downloadInterface != null) {
            // END PROGRESS
            downloadInterface.progressFinish(progressES);
        }

        // IF EXCEPTION THROW IT
        if (exception != null) {
            // The read or speed exception takes priority and is rethrown after cleanup; a hash
            // mismatch is thrown only when the read itself succeeded.
            addError((exception instanceof DownloadSpeedException ? "[DOWNLOAD_SPEED]" : "[DOWNLOADING]") + "[" + exception + "]");
            Logger.e(this, "getDataToStream", "Error while downloading >> " + download, exception);
            throw exception;
        }
        if (hashException != null)
            throw hashException;
    }

    private String getDigestResult(DIGEST_METHODS method,
                                   MessageDigest digest) {
        try {
            // Each byte is written as two hex digits: (b & 0xff) + 0x100 always has three digits,
            // so 0x0a becomes "10a" and substring(1) keeps "0a".
            byte[] resultByte = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : resultByte) {
                builder.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            // Left-pads with zeros up to the hex length the enum declares for the method (32, 40
            // or 64).
            if (builder.length() < method.getLength()) {
                while (builder.length() < method.getLength()) {
                    builder.insert(0, "0");
                }
            }

            return builder.toString();
        } catch (Exception e) {
            Logger.e(this, "getDigestResult", "Error generating digest", e);
            return "";
        }
    }

    private InputStream getFTPStream(String host,
                                     int port,
                                     String user,
                                     String password,
                                     String file) {

        try {
            // Any client left from an earlier transfer on this instance is finished and released
            // before a new one is created.
            closeFTP();

            ftpClient = new FTPClient();
            // A port of 0 or -1 from the URL selects the FTP default port through the
            // single-argument connect.
            if (port > 0) {
                ftpClient.connect(InetAddress.getByName(host), port);
            } else {
                ftpClient.connect(InetAddress.getByName(host));
            }
            Logger.i(this, "getFTPStream", "Connected.");
            ftpClient.login(user, password);
            Logger.i(this, "getFTPStream", "Logged");
            // Binary mode keeps the bytes unchanged, so the digests match the server file; passive
            // mode makes the client open the data connection to the server.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();

            Logger.i(this, "getFTPStream", "Call to session connect...");
            // retrieveFileStream returns null when the transfer can't start, and getDataToStream
            // then treats the download as a failed connection; the stream is tied to ftpClient
            // until closeFTP runs.
            return ftpClient.retrieveFileStream(file);
        } catch (Exception e) {
            Logger.e(this, "getFTPStream", "error getting data", e);
            addError("[FTP][" + e + "]");
        }
        return null;
    }

    private void closeFTP() {
        try {
            if (ftpClient != null) {
                // completePendingCommand reads the server's final reply for the transfer; false is
                // only logged, and logout and disconnect still run.
                boolean completed = ftpClient.completePendingCommand();
                if (!completed) {
                    Logger.w(this, "closeFTP", "No ftp download finish completely.");
                }

                if (ftpClient.isConnected()) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
                // The field is cleared only after a clean shutdown; if one of the calls above
                // throws, the error is logged and the client reference remains.
                ftpClient = null;
                Logger.i(this, "closeFTP", "FTP connection closed");
            }
        } catch (Exception e) {
            Logger.e(this, "closeFTP", "Error closing connection FTP.", e);
        }
    }

    private InputStream getSFTPStream(ConnectionParams download,
                                      String host,
                                      int port,
                                      String user,
                                      String password,
                                      String file) {

        try {
            closeSFTP();


            Properties config = new Properties();
            // Host keys are not checked by default; a header named StrictHostKeyChecking replaces
            // this value, because putAll runs afterwards.
            config.put("StrictHostKeyChecking", "no");
            if (download.headers != null && download.headers.size() > 0) {
                // The "user" and "pass" entries override the URL credentials and are removed from
                // the Download's own headers map, which is shared with any ConnectionParams it was
                // built from, so a later call no longer sees them.
                if (download.headers.containsKey("user")) {
                    user = download.headers.remove("user");
                }
                if (download.headers.containsKey("pass")) {
                    password = download.headers.remove("pass");
                }
                if (download.headers.size() > 0) {
                    // Every remaining header is passed to JSch as session configuration rather
                    // than sent anywhere as a header.
                    config.putAll(download.headers);
                }
            }

            // SET CONFIG
            JSch jsch = new JSch();
            sftpSession = jsch.getSession(user, host); // BASE DATA

            sftpSession.setConfig(config); // CONFIG

            // Port 22 and unspecified ports (-1) fall back to the JSch default.
            if (port > 0 && port != 22) { // CHECK PORT
                sftpSession.setPort(port);
            }

            if (password != null && password.length() > 0) { // CHECK PASSWORD
                // The password, whether from the URL or from "pass", must be Base64 without line
                // wrapping; it is decoded here with the platform default charset.
                sftpSession.setPassword(new String(Base64.decode(password, Base64.NO_WRAP)));
            }

            sftpSession.connect();
            Logger.i(this, "getSFTPStream", "Session connected");

            // The session must be connected before the sftp channel can be opened, and the channel
            // before get can be called.
            sftpChannel = sftpSession.openChannel("sftp");
            sftpChannel.connect();
            Logger.i(this, "getSFTPStream", "SFTP Channel opened");

            ChannelSftp channelSftp = (ChannelSftp) sftpChannel;

            Logger.i(this, "getSFTPStream", "Call for stream...");
            // The returned stream reads through sftpChannel, so the channel and session stay open
            // until getDataToStream calls closeSFTP.
            return channelSftp.get(file);
        } catch (Exception e) {
            Logger.e(this, "getSFTPStream", "error getting data", e);
            addError("[SFTP][" + e + "]");
        }
        return null;
    }

    private void closeSFTP() {
        boolean closedChannel = false;
        boolean closedSession = false;
        try {
            // The channel is closed before the session it runs on; each field is cleared only if
            // its object was connected, and a single log line reports either closure.
            if (sftpChannel != null && sftpChannel.isConnected()) {
                sftpChannel.disconnect();
                sftpChannel = null;
                closedChannel = true;
            }
        } catch (Exception e) {
            Logger.e(this, "closeSFTP", "Error closing channel connection SFTP.", e);
        }

        try {
            if (sftpSession != null && sftpSession.isConnected()) {
                sftpSession.disconnect();
                sftpSession = null;
                closedSession = true;
            }
        } catch (Exception e) {
            Logger.e(this, "closeSFTP", "Error closing channel connection SFTP.", e);
        }

        if (closedChannel || closedSession) {
            Logger.i(this, "closeSFTP", "SFTP connection closed.");
        }
    }

    ///////////////////////////////////////////////////////////////////////
    private long getContentLength(URLConnection connection) {
        // Falls back to the stored-length header when Content-Length is missing or 0; the result 0
        // means unknown.
        long contentLength = getHeaderLong(connection, "Content-Length");
        if (contentLength == 0) {
            contentLength = getHeaderLong(connection, "X-Goog-Stored-Content-Length");
        }
        return contentLength;
    }

    // Returns 0 for a missing, empty, non-numeric or failing header. On API 24 and later
    // getHeaderFieldLong applies that default; on older versions only an all-digit value is
    // parsed.
    private long getHeaderLong(URLConnection connection,
                               String headerName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return connection.getHeaderFieldLong(headerName, 0L);

            } else {
                String fieldValue = connection.getHeaderField(headerName);
                if (fieldValue != null && fieldValue.matches("^\\d+$")) {
                    return Long.parseLong(fieldValue);
                }
            }
        } catch (Exception e) {
            Logger.e(this, "getHeaderLong", "Error while getting long header value for " + headerName);
        }
        return 0L;
    }

    // Returns the raw Location header, which may be relative or null; getUrlStream follows only
    // values that start with "http".
    private String getLocation(URLConnection connection) {
        return connection.getHeaderField("Location");
    }

    private NsignSum getNsignSum(URLConnection connection) {
        String header = connection.getHeaderField("Nsign-Sum");
        // An empty header counts as absent, so no hash check takes place.
        if (header != null && header.length() > 0) {
            return new NsignSum(header);
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////
    private void writePost_File(OutputStream outputStream,
                                String lineEnd,
                                String delimiter,
                                String boundary,
                                String key,
                                File file) throws IOException {
        // BLOCKS OF 512 KB
        outputStream.write(trafficBytes.addUpload(delimiter + boundary + lineEnd + "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + file.getName() + "\"" + lineEnd + lineEnd));
        outputStream.flush();

        // After the part header, the file is streamed in fixed-size chunks and each chunk's length
        // is added to the upload total; the part has no Content-Type line, and the input stream is
        // closed in finally even when a write fails.
        byte[] buffer = new byte[524288]; // readed BLOCK SIZE
        int byteRead;
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            while ((byteRead = fileInputStream.read(buffer, 0, buffer.length)) > 0) {
                outputStream.write(buffer, 0, byteRead); // Write the bytes read from the input stream
                trafficBytes.upload += byteRead;
            }
        } finally {
            fileInputStream.close();
        }

        outputStream.flush();
    }

    // The upload total takes the size of the FileMemory's buffer before toStream writes it, so the
    // count assumes toStream writes exactly that buffer.
    private void writePost_FileMemory(OutputStream outputStream,
                                      String lineEnd,
                                      String delimiter,
                                      String boundary,
                                      String key,
                                      FileMemory file) throws IOException {
        outputStream.write(trafficBytes.addUpload(delimiter + boundary + lineEnd + "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + file.getName() + "\"" + lineEnd + lineEnd));
        outputStream.flush();

        trafficBytes.upload += file.getOutputStream().size();
        file.toStream(outputStream);

        outputStream.flush();
    }

    // Writes the part header and the value's string form in a single write; a null value is
    // written as "null" by the string concatenation.
    private void writePost_Object(OutputStream outputStream,
                                  String lineEnd,
                                  String delimiter,
                                  String boundary,
                                  String key,
                                  Object data) throws IOException {
        outputStream.write(trafficBytes.addUpload(delimiter + boundary + lineEnd + "Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd + lineEnd + data));
        outputStream.flush();
    }

    ///////////////////////////////////////////////////////////////////////
    public enum DIGEST_METHODS {
        /**
         * length is the hex-string length of the digest (two characters per byte for 16-, 20- and
         * 32-byte results); method is the algorithm name given to MessageDigest.getInstance.
         */
        DIGEST_METHOD_MD5(32, "MD5"),
        DIGEST_METHOD_SHA1(40, "SHA-1"),
        DIGEST_METHOD_SHA256(64, "SHA-256"),;

        private final int length;
        private final String method;

        DIGEST_METHODS(int length, String method) {
            this.length = length;
            this.method = method;
        }

        public int getLength() {
            return length;
        }

        public String getMethod() {
            return method;
        }

        /**
         * Returns null when no constant uses the given algorithm name, matched exactly and
         * case-sensitively.
         */
        public static DIGEST_METHODS getTypeFromName(String method) {
            for (DIGEST_METHODS digestMethods : DIGEST_METHODS.values()) {
                if (digestMethods.method.equals(method)) return digestMethods;
            }
            return null;
        }

        /**
         * Returns null for any length other than 32, 40 or 64.
         */
        public static DIGEST_METHODS getTypeFromLength(int length) {
            for (DIGEST_METHODS digestMethods : DIGEST_METHODS.values()) {
                if (digestMethods.length == length) return digestMethods;
            }
            return null;
        }

        /**
         * "SHA-256;ab12..." picks the constant by the name before the semicolon; a value without a
         * semicolon is matched by length, so a 40-character value means SHA-1; null defaults to
         * MD5; an unmatched name or length gives null.
         */
        public static DIGEST_METHODS getTypeFromHash(String hash) {
            if (hash == null) {
                return DIGEST_METHOD_MD5;
            } else if (hash.contains(";")) {
                return getTypeFromName(hash.substring(0, hash.indexOf(";")));
            } else {
                return getTypeFromLength(hash.length());
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    private static class NsignSum {
        /**
         * method can be null when the header names an unknown algorithm or has an unexpected
         * length; getDataToStream then skips the comparison.
         */
        DIGEST_METHODS method;
        String hash;

        private NsignSum(String header) {
            method = DIGEST_METHODS.getTypeFromHash(header);
            // The hash is the text after the first semicolon, or the whole header when there is no
            // semicolon.
            hash = header.contains(";") ? header.substring(header.indexOf(";") + 1) : header;
        }
    }

    // Byte counters owned by one Internet instance. They are only ever increased, so they
    // accumulate across every request made through that instance.
    public static class TrafficBytes {
        /**
         * Package-visible so the read loop and the file-part writer can add raw byte counts
         * directly without building strings.
         */
        long upload = 0L;
        long download = 0L;

        /**
         * Counts encoded header and message text; null and empty strings add nothing.
         */
        private void addDownload(String str) {
            if (str == null || str.length() == 0) return;
            download += str.getBytes(Constants.CHARSET).length;
        }

        /**
         * Returns the same array, so a counting step can wrap the value passed to
         * outputStream.write.
         */
        private byte[] addUpload(byte[] data) {
            upload += data.length;
            return data;
        }

        private byte[] addUpload(String str) {
            return addUpload(str.getBytes(Constants.CHARSET));
        }

        ///////////////////////////////////////////
        public long getUpload() {
            return upload;
        }

        public long getDownload() {
            return download;
        }
    }

    // Lets callers tell a download dropped for low speed apart from other failures; only code in
    // this package can create one.
    public static class DownloadSpeedException extends Exception {
        DownloadSpeedException(String str) {
            super(str);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    public static class Download extends ConnectionParams {
        /**
         * url is replaced when a redirect is followed, so logs after the redirect show the new
         * address.
         */
        private String url;
        /**
         * Starts true when the core settings ask for it; getUrlStream may also switch it on for
         * its debug-mode retry.
         */
        private boolean ignoreSSL;
        /**
         * The expected size, compared with the response length only for a warning log; null or 0
         * turns the comparison off.
         */
        private Long fileSize;
        /**
         * Set by setRedirect so that getUrlStream follows at most one redirect per Download.
         */
        private boolean redirected;

        /**
         * Reads Settings during construction, so the core settings must be available before any
         * Download is created.
         */
        private Download(String url) {
            this.url = url;
            if (Settings.getInstance().getCore().connectivityIgnoreSSL()) {
                ignoreSSL = true;
                Logger.w(this, "Download.CONSTRUCTOR", "Enable Ignore SSL from  platform configuration.");
            }
        }

        private Download(String url, ConnectionParams params) {
            this(url);
            if (params != null) {
                // The maps are assigned, not copied, so later changes, such as getSFTPStream
                // removing "user" and "pass", also show up in params.
                this.headers = params.headers;
                this.method = params.method;
                this.get = params.get;
                this.post = params.post;
                this.rawPost = params.rawPost;
            }
        }

        /**
         * These overrides cast the base setter's result to Download, so chained calls keep access
         * to setIgnoreSSL and setFileSize.
         */
        @Override
        public Download setMethod(String method) {
            return (Download) super.setMethod(method);
        }

        @Override
        public Download setGet(Map<String, String> get) {
            return (Download) super.setGet(get);
        }

        @Override
        public Download setPost(Map<String, Object> post) {
            return (Download) super.setPost(post);
        }

        @Override
        public Download setPost(String rawPost) {
            return (Download) super.setPost(rawPost);
        }

        @Override
        public Download setHeaders(Map<String, String> headers) {
            return (Download) super.setHeaders(headers);
        }

        /**
         * Setting true makes HTTPS requests use the TrustManagerAll context and the
         * accept-every-host verifier; it also disables the debug-mode retry in getUrlStream.
         */
        public Download setIgnoreSSL(boolean ignoreSSL) {
            this.ignoreSSL = ignoreSSL;
            return this;
        }

        /**
         * Used only to log a warning when the size disagrees with the response length; it doesn't
         * limit or reject the download.
         */
        public Download setFileSize(Long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        /**
         * Private, because only getUrlStream's redirect handling may replace the URL and set the
         * one-redirect flag.
         */
        private Download setRedirect(String url) {
            this.url = url;
            redirected = true;
            return this;
        }

        /**
         * Lists only the fields that are set or non-empty; this is the text written into the
         * download log messages.
         */
        @Override
        public String toString() {
            return "{" + this.getClass().getSimpleName() + ".[" +
                    "url:" + url +
                    (method != null && method.length() > 0 ? ",method:" + method : "") +
                    (get != null && get.size() > 0 ? ",get:" + get : "") +
                    (post != null && post.size() > 0 ? ",post:" + post : "") +
                    (headers != null && headers.size() > 0 ? ",headers:" + headers : "") +
                    (rawPost != null && rawPost.length() > 0 ? ",rawPost:" + rawPost : "") +
                    (ignoreSSL ? ",ignoreSSL:true" : "") +
                    (fileSize != null ? ",fileSize:" + fileSize : "") +
                    (redirected ? ",redirected:true" : "") +
                    "]}";
        }
    }
}

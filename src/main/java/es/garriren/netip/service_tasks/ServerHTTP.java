/*
 * Runs a small HTTP server on a configurable port that answers one request per connection, each on
 * its own thread, then closes the socket. ServerHTTP is a single instance registered as a Config
 * observer, and each config update either closes the listener (port <= 0) or starts or restarts it
 * on the configured port. A background accept loop hands every socket to ThreadFile along with the
 * config object and favicon bytes current at that moment. ThreadFile parses the request through
 * HTTP_Request and checks the client IP. It then dispatches on the first path segment to media
 * streaming with byte ranges, SDK script events, JSON actions, applet handlers or the favicon,
 * writing status line, headers and body straight to the socket.
 */
package es.garriren.netip.service_tasks;

import android.webkit.MimeTypeMap;

import com.google.gson.Gson;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.config.ConfigServerHTTP;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_actions.ServerActions;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.WebDataScript;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Config calls updateConfig through Config.ConfigInterface once initialize has registered the
 * instance.
 */
public class ServerHTTP implements Config.ConfigInterface {

    /**
     * Holds the single instance; only initialize creates it.
     */
    private static ServerHTTP instance = null;
    /**
     * Listening socket, or null when no listener is active; the accept loop rereads it on each
     * pass, and stop closes it and clears it.
     */
    private ServerSocket server = null;
    /**
     * Port of the current listener, 0 when stopped; start compares against it to avoid reopening
     * the same port.
     */
    private int serverPort= 0;
    /**
     * Defaults apply until the first updateConfig; the field is replaced as a whole, so request
     * threads already given the previous object keep using it.
     */
    private ConfigServerHTTP configServerHTTP = new ConfigServerHTTP();
    /**
     * Encoded favicon bytes built once in the constructor; if encoding fails it stays null and
     * favicon requests get 404.
     */
    private byte[] favIconSvg = null;


    /**
     * Later calls leave the existing instance and its observer registration as they are.
     */
    public static void initialize(){
        if(instance== null) {
            instance = new ServerHTTP();
            Config.addObserver(instance);
        }
    }


    /**
     * A null config falls back to a default ConfigServerHTTP; for example port 8080 starts or
     * keeps a listener on 8080, while 0 or a negative port closes it.
     */
    @Override
    public void updateConfig(Config newConfig) {

        //Update configuration
        this.configServerHTTP = newConfig == null ? new ConfigServerHTTP() : newConfig.getServerHTTP();

        //Start/Restarted the server
        if(this.configServerHTTP.getServerPort() <= 0)
            stop();
        else
            start(this.configServerHTTP.getServerPort());
    }


    /**
     * Private, so initialize is the only place an instance is made.
     */
    private ServerHTTP(){
        //Create fav icon
        try{
            // The SVG markup is encoded once so every favicon reply writes the same array and
            // takes its Content-Length from the array length.
            this.favIconSvg = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><svg width=\"512px\" height=\"512px\" viewBox=\"0 0 512 512\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><g stroke=\"none\" stroke-width=\"1\" fill=\"none\" fill-rule=\"evenodd\"><circle fill=\"#FFFFFF\" cx=\"256\" cy=\"256\" r=\"256\"></circle><g transform=\"translate(106.000000, 106.000000)\"><path d=\"M100.236528,81.4525705 L271.516276,81.4525705 C286.452055,81.4525705 298.668234,93.6687495 298.668234,108.604528 C298.668234,123.540307 286.452055,135.756486 271.516276,135.756486 L100.236528,135.756486 C85.3007495,135.756486 73.0845705,123.540307 73.0845705,108.604528 C73.0845705,93.6687495 85.3007495,81.4525705 100.236528,81.4525705\" fill=\"#00B0FF\"></path><path d=\"M27.1574632,162.907894 L198.431705,162.907894 C213.367484,162.907894 225.589168,175.124073 225.589168,190.059852 C225.589168,204.995631 213.367484,217.211809 198.431705,217.211809 L27.1574632,217.211809 C12.2216842,217.211809 0,204.995631 0,190.059852 C0,175.124073 12.2216842,162.907894 27.1574632,162.907894\" fill=\"#FF0083\"></path><path d=\"M271.517927,162.907894 L271.517927,162.907894 C286.453706,162.907894 298.669885,175.124073 298.669885,190.059852 C298.669885,204.995631 286.453706,217.211809 271.517927,217.211809 C256.582148,217.211809 244.365969,204.995631 244.365969,190.059852 C244.365969,175.124073 256.582148,162.907894 271.517927,162.907894\" fill=\"#FF0083\"></path><path d=\"M244.368172,-3.55271368e-15 L271.520129,-3.55271368e-15 C286.455908,-3.55271368e-15 298.666582,12.2161789 298.666582,27.1519579 C298.666582,42.0822316 286.455908,54.3039158 271.520129,54.3039158 L244.368172,54.3039158 C229.432393,54.3039158 217.210708,42.0822316 217.210708,27.1519579 C217.210708,12.2161789 229.432393,-3.55271368e-15 244.368172,-3.55271368e-15\" fill=\"#FF0083\"></path><path d=\"M27.1574632,81.4525705 L27.1574632,81.4525705 C42.0877368,81.4525705 54.3094211,93.6687495 54.3094211,108.604528 C54.3094211,123.540307 42.0877368,135.756486 27.1574632,135.756486 C12.2216842,135.756486 1.77635684e-15,123.540307 1.77635684e-15,108.604528 C1.77635684e-15,93.6687495 12.2216842,81.4525705 27.1574632,81.4525705\" fill=\"#FF0083\"></path><path d=\"M135.762542,244.360464 L271.516826,244.360464 C286.452605,244.360464 298.668784,256.582148 298.668784,271.512422 C298.668784,286.448201 286.452605,298.66438 271.516826,298.66438 L135.762542,298.66438 C120.826763,298.66438 108.605079,286.448201 108.605079,271.512422 C108.605079,256.582148 120.826763,244.360464 135.762542,244.360464\" fill=\"#1E1860\"></path><path d=\"M27.1574632,244.360464 L54.3094211,244.360464 C69.2396947,244.360464 81.4558737,256.582148 81.4558737,271.512422 C81.4558737,286.448201 69.2396947,298.66438 54.3094211,298.66438 L27.1574632,298.66438 C12.2216842,298.66438 7.10542736e-15,286.448201 7.10542736e-15,271.512422 C7.10542736e-15,256.582148 12.2216842,244.360464 27.1574632,244.360464\" fill=\"#00B0FF\"></path><path d=\"M27.1574632,-3.55271368e-15 L162.911747,-3.55271368e-15 C177.842021,-3.55271368e-15 190.063705,12.2161789 190.063705,27.1519579 C190.063705,42.0822316 177.842021,54.3039158 162.911747,54.3039158 L27.1574632,54.3039158 C12.2216842,54.3039158 1.42108547e-14,42.0822316 1.42108547e-14,27.1519579 C1.42108547e-14,12.2161789 12.2216842,-3.55271368e-15 27.1574632,-3.55271368e-15\" fill=\"#1E1860\"></path></g></g></svg>"
                    .getBytes(Constants.CHARSET));
        }catch (Exception e){
            // On failure favIconSvg stays null, which sendFavIcon answers with 404.
            Logger.e(this,"CONSTRUCTOR","Can't create svg fav icon.",e);
        }
    }

    /////////////////////////
    // ThreadFile to send chunks
    /////////////////////////
    private static class ThreadFile extends Thread {
        /**
         * Each ThreadFile owns one accepted socket and serves exactly one request on it.
         */
        private final Socket socket;
        private final byte[] favIconSvg;
        private final ConfigServerHTTP configServerHTTP;
        /**
         * Obtained in the constructor; if getOutputStream fails the error is printed and os stays
         * null.
         */
        private OutputStream os = null;
        /**
         * Set at the start of run; every eval method reads its mode, path, query and headers.
         */
        private ServerHTTP.HTTP_Request request;

        /**
         * Receives the config and favicon as they were at accept time, so later config changes do
         * not reach this request.
         */
        ThreadFile(Socket socket, ConfigServerHTTP configServerHTTP, byte[] favIconSvg) {
            super();
            this.socket = socket;
            this.favIconSvg = favIconSvg;
            this.configServerHTTP = configServerHTTP;

            try{
                this.os = socket.getOutputStream();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Parses and evaluates one request; any exception during either step becomes a 500 whose
         * reason phrase is the exception text, then the stream is flushed and the socket closed in
         * every case.
         */
        @Override
        public void run() {
            try{
                    //Parse received
                    this.request  = new ServerHTTP.HTTP_Request(this.socket);
                    evaluate();

            }catch (Exception e) {
                Logger.w(this, "run", "Error sending requested file", e);

                try {
                    // This can fail too, for instance when the stream is already broken, so it
                    // gets its own catch and log.
                    writeResponseHeader(500, e.toString());
                } catch (Exception e2) {
                    Logger.e(this, "run", "Error sending error parse.", e2);
                }
            }

            try {
                this.os.flush();
            }catch (Exception e) {
                Logger.w(this, "run", "Error flushing info", e);
            }

            //Close connection after evaluate requested.
            try {
                // Closing after each request means no connection is reused for a second request.
                this.socket.close();
            } catch (Exception e) {
                Logger.e(this,"run","Error closing socket",e );
            }
        }

        /**
         * Runs the IP check before looking at the mode, so a client that is not allowed gets 403
         * for every mode.
         */
        private void evaluate() throws Exception {

            //Verify IP resource
            if(!configServerHTTP.isIPAllowed(this.request.remote.address)){
                writeResponseHeader(403,"IP is not allowed");
                return;
            }

            //Dispatch request by mode
            switch (this.request.mode){
                case "media":
                    if(!configServerHTTP.isEnableMedia()) {
                        writeResponseHeader(403, "Method media is not allowed.");
                    }else {

                        evalMEDIA();
                    }
                    break;
                case "applet":
                    if(!configServerHTTP.isEnableApplet()) {
                        writeResponseHeader(403, "Method actions is not allowed.");
                    }else {
                        evalApplet();
                    }
                    break;
                case "sdk":
                    if(!configServerHTTP.isEnableSdk()){
                        writeResponseHeader(403,"Method sdk is not allowed.");
                    }else {
                        evalSDK();
                    }
                    break;
                case "action":
                    if(!configServerHTTP.isEnableActions()){
                        writeResponseHeader(403,"Method actions is not allowed.");
                    }else {
                        evalACTION();
                    }
                    break;
                case "favicon.ico":
                    sendFavIcon();
                    break;
                default:
                    // An empty mode, as from a request for "/", also ends up here with 404.
                    writeResponseHeader(404,"Wrong mode (" + this.request.mode + ") received");
                    break;
            }
        }

        /**
         * Serves the stored SVG inline; no enable flag is checked for it.
         */
        private void sendFavIcon() throws Exception {
            if(this.favIconSvg == null){
                writeResponseHeader(404,"No favicon found");
            }else{
                Map<String,String> headers = new HashMap<>();
                headers.put("Server","PlayerLocalServer");
                headers.put("Content-Disposition","inline");
                headers.put("Content-Type","image/svg+xml");
                headers.put("Content-Length","" + this.favIconSvg.length);

                writeResponseHeader(200,"OK",headers);
                this.os.write(this.favIconSvg);
                this.os.flush();
            }
        }

        /**
         * Strips the leading slash so the remaining path is the event name passed to callEvent,
         * along with the URL-decoded query.
         */
        private void evalSDK() throws Exception {

            //Call event in the applet
            if(this.request.path.startsWith("/"))
                this.request.path = this.request.path.substring(1);

            // The script instance is tagged "SERVER_HTTP-" plus the current time in milliseconds
            // written in base 28.
            String reply = ((new WebDataScript(AndroidController.getContext(),"SERVER_HTTP-" + Long.toString(System.currentTimeMillis(),28)))).callEvent(this.request.path,this.request.query );

            //Content type
            String contentType = "text/plain";
            // JSON is declared only when the reply both has matching outer brackets and parses;
            // "{\"a\":1}" becomes application/json, while "{oops}" fails to parse and stays
            // text/plain.
            if((reply.startsWith("{") && reply.endsWith("}")) || (reply.startsWith("[") && reply.endsWith("]"))) {
                try {
                    if(reply.startsWith("["))
                        new JSONArray(reply);
                    else
                        new JSONObject(reply);
                    contentType = "application/json";
                } catch (Exception e) {
                }
            }

            //Create reply
            Map<String, String> headers = new HashMap<>();
            headers.put("Server", "PlayerLocalServer");
            headers.put("Content-Type", contentType);
            // Length is taken from the encoded bytes rather than the character count, so multibyte
            // characters are counted correctly.
            byte[] body = reply.getBytes(Constants.CHARSET);
            headers.put("Content-Length", "" + body.length);
            writeResponseHeader(200, "OK", headers);
            this.os.write(body);
            this.os.flush();
        }

        /**
         * Streams a file from the "media" folder, honouring a single "bytes=" range so clients
         * such as media players can seek.
         */
        private void evalMEDIA() throws Exception {
            // Turns URL slashes into the platform separator when the platform does not use '/'.
            if(!File.separator.equals("/")){
                this.request.path = this.request.path.replaceAll("/","\\");
            }

            File mediaFolder = (new FileUtils()).getFile("media");
            File file = ((new FileUtils()).getFile("media" + this.request.path));
            // A path that canonicalises outside the media folder, for example through "..", gets
            // the same 404 as a missing file.
            if(file == null || !file.exists() || !isInsideFolder(mediaFolder, file)){
                writeResponseHeader(404,"Not Found");
            }else{

                //Evaluate if has range parameter
                Long[] range = null;
                // Header names were lowercased during parsing, so "range" matches "Range" sent by
                // the client.
                String data = this.request.headers.get("range");
                if( data != null && data.length() > 0){
                    // "bytes=100-199" gives [100,199], and "bytes=100-" gives [100, length-1]; a
                    // suffix form like "bytes=-500" does not match and the whole file is sent with
                    // 200.
                    Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)?").matcher(data);
                    if(m.find()) {
                        String min = m.group(1);
                        String max = m.group(2);
                        if(min != null && min.length() > 0){
                            try{
                                // A number too large for a long makes parseLong throw, which drops
                                // the range and falls back to a full 200 reply.
                                range = new Long[]{Long.parseLong(min),((max == null || max.length() == 0) ? file.length()-1 : Long.parseLong(max))};
                            }catch (Exception e) {
                                Logger.e(this,"evalMEDIA","Error parsing range received (" + data + ")",e );
                                range = null;
                            }
                        }
                    }
                }

                //Reply Code
                int code = range == null ? 200 : 206;
                String text = code == 200 ? "OK" : "PartialContent";

                //MimeTypeMap
                String mimeType = file.getName();
                if(mimeType.contains("."))
                    mimeType = mimeType.substring(mimeType.lastIndexOf(".") + 1);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);

                //Create headers
                Map<String,String> headers = new HashMap<>();
                headers.put("Server","PlayerLocalServer");
                headers.put("Content-Disposition","inline");
                headers.put("Content-Type",mimeType);
                if(range == null){
                    headers.put("Content-Length","" + file.length());
                }else {
                    headers.put("Accept-Range","bytes");
                    // For a 1000-byte file and range 100-199 this gives "bytes 100-199/1000", and
                    // Content-Length is 199-100+1 = 100.
                    headers.put("Content-Range",String.format(Locale.getDefault(),"bytes %d-%d/%d",range[0],range[1],file.length()));
                    headers.put("Content-Length","" + (range[1]-range[0]+1));
                }
                // Length repeats the Content-Length value.
                headers.put("Length",headers.get("Content-Length"));
                writeResponseHeader(code,text,headers);

                //Write response
                long maxBytes = range == null ? file.length() : range[1] + 1;
                long sendBytes = 0;
                byte buf[] = new byte[4096];
                int bytesSend;
                InputStream is = new FileInputStream(file);
                try {

                //Skip bytes in range
                if(range != null && range[0] > 0) {
                    // skip may move fewer bytes than asked; that is only logged, and sendBytes
                    // still starts at the requested offset.
                    long skipped = is.skip(range[0]);
                    if( skipped < range[0]){
                        Logger.w(this,"evalMEDIA","No skipped requested bytes ["+range[0]+"]");
                    }
                    sendBytes = range[0];
                }

                //Send file
                while( sendBytes < maxBytes && (bytesSend = is.read(buf,0,(int)Math.min(buf.length, maxBytes - sendBytes))) > 0){
                    sendBytes += bytesSend;
                    this.os.write(buf, 0, bytesSend);
                    this.os.flush();
                }
                } finally {
                    // Closes the file stream even when writing to the socket throws.
                    is.close();
                }
            }
        }

        /**
         * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator
         * stops a sibling such as "/x/media2/a" from matching the folder "/x/media", and the
         * folder itself counts as inside.
         */
        private static boolean isInsideFolder(File folder, File file) throws Exception {
            if(folder == null)
                return false;
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return filePath.equals(folderPath) || filePath.startsWith(prefix);
        }

        /**
         * Shape Gson fills from each applet reply string: a body text and headers to merge into
         * the response.
         */
        private static class HTTP_Response_Applet{
            String body;
            Map<String,String> headers;
        }

        /**
         * The decoded query must be JSON for a DataConnection; the executed result is sent back as
         * JSON, or an empty body with 200 when executeAction returns null.
         */
        private void evalACTION() throws Exception{

            //Get info
            DataConnection infoConnection = new Gson().fromJson(this.request.query,DataConnection.class).initialize();

            //Execute
            infoConnection = (new ServerActions()).executeAction(infoConnection, ServerActions.ACTION_FROM.SERVER_HTTP);

            String reply ="";
            if(infoConnection != null)
                reply = (new Gson()).toJson(infoConnection);

            //Create headers
            Map<String,String> headers = new HashMap<>();
            headers.put("Server","PlayerLocalServer");
            headers.put("Content-Type", "application/json");
            byte[] body = reply.getBytes(Constants.CHARSET);
            headers.put("Content-Length", "" + body.length);
            headers.put("Length",headers.get("Content-Length"));

            //Write response
            writeResponseHeader(200, "OK", headers);
            // No flush here; run flushes after evaluate returns.
            this.os.write(body);
        }

        /**
         * Gson serializes the request without its transient path, mode and query, so applets get
         * url, method, headers, body, rawHeaders and remote. Every string returned by
         * RUN_HTTP_DATA is parsed as a HTTP_Response_Applet.
         */
        private void evalApplet() throws Exception{

            String bodyReceived = (new Gson()).toJson(this.request);
            String sclReceived[] = null;
            ArrayList<String> bodyResponse = new ArrayList<>();

            //Create headers
            Map<String,String> headers = new HashMap<>();
            headers.put("Server","PlayerLocalServer");


            //Get Responses
            sclReceived = PlayerController.RUN_HTTP_DATA(bodyReceived);

            //Parse responses
            if(sclReceived != null && sclReceived.length > 0){
                // Empty, null or unparsable replies are skipped; a parse error is logged and the
                // loop goes on with the next reply.
                for(String response : sclReceived){
                    try {
                        //Check if response is valid
                        if (response == null || response.length()<=0)
                            continue;

                        HTTP_Response_Applet fullResponse = (new Gson()).fromJson(response, HTTP_Response_Applet.class);
                        if (fullResponse == null)
                            continue;

                        //Headers
                        if(fullResponse.headers != null && fullResponse.headers.size()>0)
                            headers.putAll(fullResponse.headers);

                        //Body
                        if(fullResponse.body != null && fullResponse.body.length() > 0 )
                            bodyResponse.add(fullResponse.body);

                    } catch (Exception e) {
                        Logger.e(this, "evalApplet", "Error casting response applet: " + response, e);
                    }
                }
            }

            //Join body if needed
            String fullResponse = "";
            // One body is sent as is; several are sent as a JSON array of strings; none gives an
            // empty body.
            if(bodyResponse.size() > 0){
                if(bodyResponse.size() > 1)
                    fullResponse = (new Gson()).toJson(bodyResponse);
                else
                    fullResponse = bodyResponse.get(0);
            }

            //Write response
            Logger.i(this,"evalApplet","Summary " + ((sclReceived == null) ? 0 : sclReceived.length) + "/" + bodyResponse.size());
            // Set after the merge, so Content-Type and Content-Length always override any values
            // applets supplied.
            headers.put("Content-Type", bodyResponse.size() > 1 ? "application/json" : "text/plain");
            byte[] body = fullResponse.getBytes(Constants.CHARSET);
            headers.put("Content-Length", "" + body.length);
            headers.put("Length",headers.get("Content-Length"));
            writeResponseHeader(200, "OK", headers);
            this.os.write(body);
        }

        /**
         * Status line with no extra headers, used for every error reply.
         */
        private void writeResponseHeader(int code, String text) throws Exception {
            writeResponseHeader(code,text,null);
        }


        private void writeResponseHeader(int code, String text, Map<String, String> headers) throws Exception {

            // A 200 reply gets version "1" and every other code gets "0", so a 404 starts with
            // "HTTP/1.0 404 Not Found".
            String version = (code != 200) ? "0" : "1";
            if(code != 200)
                Logger.d(this, "writeResponseHeader", String.format(Locale.getDefault(),"code:%d text:%s", code,text));

            //Write code / text
            this.os.write(String.format(Locale.getDefault(), "HTTP/1.%s %d %s\n", version, code, text).getBytes(Constants.CHARSET));

            //Write headers
            if(headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // Each header is written as "name: value" on its own line in the map's
                    // iteration order.
                    this.os.write(String.format("%s: %s\n", entry.getKey(), entry.getValue()).getBytes(Constants.CHARSET));
                }
            }

            //Write close headers
            this.os.write("\n".getBytes(Constants.CHARSET));
            this.os.flush();
        }
    }

    /**
     * family holds whatever getHostName returns for the peer.
     */
    static class HTTP_Request_Remote {
        String address;
        Integer port;
        String  family;
    }

    /**
     * Built from the socket before any dispatch; its non-transient fields are what the applet mode
     * forwards as JSON.
     */
    static class HTTP_Request{
        HTTP_Request_Remote remote;
        String method;
        String httpVersion;
        Map<String,String> headers;
        String body = "";
        String url;
        /**
         * Derived from url and marked transient so Gson leaves them out of the applet payload.
         */
        transient String path;
        transient String mode;
        transient String query;
        String rawHeaders;

        HTTP_Request(Socket socket) throws Exception {
            //Get basic info
            this.remote = new HTTP_Request_Remote();
            this.remote.address = socket.getInetAddress().getHostAddress();
            this.remote.port = socket.getPort();
            this.remote.family = socket.getInetAddress().getHostName();

            //Create reader
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            //Parse method request
            String line = reader.readLine();
            // "GET /sdk/ev?a=b HTTP/1.1" gives method GET, url "/sdk/ev?a=b" and version
            // "HTTP/1.1". A stream that ends before any line gives null, matcher throws, and run
            // answers 500.
            Matcher m = Pattern.compile("^(GET|HEAD|POST|PUT|DELETE|CONNECT|OPTIONS|TRACE|PATCH)\\s([^\\s]+)\\s(.*)$").matcher(line);

            if(m.find()){
                this.method = m.group(1);
                this.url = m.group(2);
                this.httpVersion = m.group(3);
            }else{
                throw new Exception("Wrong HTTP request");
            }

            //Extract query from url
            if(this.url.contains("?")){
                // Path is the text before the first '?', and query is the text between the first
                // and any second '?'.
                String peaces[] = this.url.split("\\?");
                this.path = peaces.length > 0 ? peaces[0] : "";
                this.query = peaces.length > 1 ? peaces[1] : null;
            }else{
                this.path = this.url;
            }

            //Decode query if needed
            if(this.query != null && this.query.length() > 0)
                this.query = URLDecoder.decode(this.query, Constants.CHARSET.name());

            //Parse and store mode/path
            m = Pattern.compile("/(\\w*)(.*)").matcher(this.path);
            if(m.find()){
                this.mode = m.group(1);
                this.path = m.group(2);

                this.mode = this.mode == null ? "non-received" : this.mode.toLowerCase();
            }else{
                throw new Exception("Wrong HTTP request (wrong mode/path)");
            }


            //Read headers fields
            Pattern patternHeaders = Pattern.compile("([^:]+):\\s(.+)");
            StringBuilder rawHeaders = null;
            // Reading stops at the first empty line, which ends the header block, or at end of
            // stream. Names are lowercased, a repeated name keeps its last value, and rawHeaders
            // joins the matched lines with "\n".
            while (line != null && line.length() > 0) {
                //Parse header
                m = patternHeaders.matcher(line);
                if (m.find()) {
                    if(this.headers == null)
                        this.headers = new HashMap<>();

                    //RawHeader
                    if(rawHeaders == null){
                        rawHeaders = new StringBuilder();
                    }else{
                        rawHeaders.append("\n");
                    }
                    String name = m.group(1);
                    if(name != null)
                        name = name.toLowerCase();
                    this.headers.put(name,m.group(2));
                    rawHeaders.append(line);
                }

                //Read next
                line = reader.readLine();
            }
            if(rawHeaders != null)
                this.rawHeaders = rawHeaders.toString();

            //Read body
            if(this.method.equals("POST")){
                StringBuilder bodyBuilder = new StringBuilder();
                String contentType = this.headers.get("content-type");

                long lengthBody = 0;
                try {
                    String length = this.headers.get("content-length");
                    lengthBody = Long.parseLong((length == null) ? "0" : length);
                }catch (Exception e) {
                    Logger.w(this,"CONSTRUCTOR","Error getting 'length' from headers.",e);
                }

                // Without a positive Content-Length, a multipart body is read line by line, and
                // any other type throws, which run turns into a 500.
                if(lengthBody <= 0){
                    if(contentType != null && contentType.startsWith("multipart/form-data")){
                        // The first body line is taken as the boundary, and reading ends at that
                        // line with "--" added; "--abc" ends at "--abc--". Lines are rejoined with
                        // CRLF.
                        String headBody = reader.readLine();
                        bodyBuilder.append(headBody).append("\r\n");
                        do{
                            line = reader.readLine();
                            if(line == null)
                                break;
                            bodyBuilder.append(line).append("\r\n");
                        }while (!line.equals(headBody+"--"));
                    }else{
                        throw new Exception("Header 'Length' is required !");
                    }
                }else{
                    // Content-Length counts bytes but the reader yields characters, so each chunk
                    // is converted with utf8Length and subtracted; reading stops once the count
                    // reaches zero or the stream ends.
                    char buf[] = new char[8192];
                    int readed;
                    //Stop at end of stream even if fewer bytes than announced arrived
                    while( lengthBody >0 && (readed = reader.read(buf,0,buf.length)) > 0 ){
                        lengthBody -= utf8Length(buf, readed);
                        bodyBuilder.append(buf,0,readed);
                    }
                }

                //Append to object
                this.body = bodyBuilder.toString();
            }


            Logger.d(this,"CONSTRUCTOR",String.format(
                    "RECEIVED: \n  method  : %s\n  mode    : %s\n  path    : %s\n  query   : %s\n  version : %s\n  header  : %s\n  body    : %s",
                    this.method,
                    this.mode,this.path,this.query,this.httpVersion,this.headers,this.body));
        }

        /**
         * Estimates the UTF-8 byte length of the first count chars: ASCII 1, up to 0x7FF 2, other
         * BMP chars 3, and each surrogate half 2, so a surrogate pair totals 4. "é" counts 2 and
         * "€" counts 3.
         */
        private static int utf8Length(char[] buf, int count) {
            int bytes = 0;
            for (int i = 0; i < count; i++) {
                char c = buf[i];
                bytes += c < 0x80 ? 1 : (c < 0x800 || (c >= 0xD800 && c <= 0xDFFF)) ? 2 : 3;
            }
            return bytes;
        }
    }


    /**
     * Same port with a live listener is a no-op; a different port closes the old listener first.
     */
    private void start(int serverPort){

        //Verify current server
        if(this.server != null){
            if(this.serverPort == serverPort){
                Logger.d(this,"startServer","instance running previous.");
                return;
            }else{
                stop();
            }
        }

        //Prepare thread to initialize server.
        Logger.i(this,"startServer","Initialize port ["+serverPort+"]");
        // serverPort is set before the socket is opened, which happens on the new thread so the
        // config update does not block.
        this.serverPort = serverPort;
        new Thread(() -> {
            ServerSocket ownServer = null;
            try {
                //Open server
                ownServer = new ServerSocket(this.serverPort);
                // Published only after the bind succeeds, so a failed bind leaves server null.
                this.server = ownServer;

                //Listen to clients connections
                while(true) {
                    // Rereads the field each pass; stop clears it and closes the socket, which
                    // makes accept throw and ends this thread through the catch.
                    ServerSocket server = this.server;
                    if(server == null)
                        return;
                    Socket socket = server.accept();
                    if(socket != null){
                        // Passes the config object current at accept time; a later updateConfig
                        // only affects sockets accepted after it.
                        new ThreadFile(socket, this.configServerHTTP,this.favIconSvg).start();
                    }
                }

            } catch (Exception e) {
                Logger.e(this,"startServer","Error with localhost service",e );
                // State is cleared only if this thread still owns the field, so an old listener
                // failing after a restart does not wipe the new one.
                if(this.server == ownServer) {
                    this.server = null;
                    this.serverPort = 0;
                }
            }
        }).start();
    }

    /**
     * Does nothing when no listener is set; closing the socket unblocks the accept loop, and the
     * finally resets both fields even when close throws.
     */
    public void stop(){
        ServerSocket server = this.server;
        if(server == null)
            return;
        try{
            server.close();
        }catch (Exception e) {
            Logger.e(this,"stopServer","error stopping localhost service",e );
        }finally {
            this.server = null;
            this.serverPort = 0;
        }
    }

}

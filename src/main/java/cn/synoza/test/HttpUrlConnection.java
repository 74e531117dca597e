/*
 * Sends signed object-storage requests over HTTP. authorize builds a header of the form "AWS
 * <ak>:<signature>" from an HMAC-SHA1 over the verb, optional MD5 and content type, date and
 * "/bucket/object", and put, get and HttpPut send that header together with the matching Date
 * header. Host, port and keys live in static fields that each constructor overwrites, so every
 * instance and the static HttpPut share whichever values were set last. put and get address
 * "/bucket/object" on host:port, while HttpPut places the bucket in the host name but signs the
 * same path form. main runs only HttpPut.
 */
package cn.synoza.test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpUrlConnection {
    private static final int CONN_TIMEOUT = 35000;
    private static final int READ_TIMEOUT = 35000;
    private static final String DATE_STR = "EEE, d MMM yyyy HH:mm:ss 'GMT'";
    /**
     * A single formatter, built once in the static block with English day and month names and the
     * GMT zone, produces the Date value. Each request formats the date once and reuses that
     * string, because the Date header and the signed text must hold the same value.
     */
    private static SimpleDateFormat DATE_FMT = null;

    static {
        DATE_FMT = new SimpleDateFormat(DATE_STR, Locale.ENGLISH);
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        DATE_FMT.setTimeZone(gmt);
    }

    /**
     * These fields are shared by every instance. The no-argument constructor sets only ak and sk,
     * leaving host and port at null and 0 unless the four-argument constructor ran earlier.
     */
    static String host;
    static int port;
    static String ak;
    static String sk;

    public HttpUrlConnection(String host, int port ,String ak, String sk) {
        HttpUrlConnection.host = host;
        HttpUrlConnection.port = port;
        HttpUrlConnection.ak = ak;
        HttpUrlConnection.sk = sk;
    }

    public HttpUrlConnection() {
        HttpUrlConnection.ak = "YOUR_ACCESS_KEY";
        HttpUrlConnection.sk = "YOUR_SECRET_KEY";
    }

    private static String authorize(String httpVerb, String contentMd5, String contentType, String date, String bucket, String objectName) throws Exception {
        // With verb PUT, an empty MD5, type "image/jpeg", bucket "b" and object "k", the signed
        // text is "PUT", "", "image/jpeg", the date and "/b/k" joined by newlines. An empty field
        // still contributes its newline, so the text always has five lines.
        String stringToSign = new StringBuilder(httpVerb)
                .append("\n").append(contentMd5)
                .append("\n").append(contentType)
                .append("\n").append(date)
                .append("\n").append("/").append(bucket).append("/").append(objectName).toString();
        
        System.out.println("\nstringToSign：===============\n"+stringToSign);

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(sk.getBytes("UTF-8"), "HmacSHA1"));

        byte[] macResult = mac.doFinal(stringToSign.getBytes("UTF-8"));

        // An HMAC-SHA1 result is 20 bytes, which Base64 encodes as 28 characters.
        String signature = new String(Base64.encodeBase64(macResult), "UTF-8");

        return "AWS " + ak + ":" + signature;
    }

    /**
     * Signs an empty MD5 and an empty content type, so a request signed this way must carry no
     * Content-MD5 or Content-Type header for the signed text to describe it.
     */
    private static String authorize(String httpVerb, String date, String bucket, String objectName) throws Exception {
        return authorize(httpVerb, "", "", date, bucket, objectName);
    }

    public void put(String bucket, String objName, byte[] data) throws Exception {
        String date = DATE_FMT.format(new Date());

        String authorization = authorize("PUT", date, bucket, objName);

        URL url = new URL("http", host, port, "/" + bucket + "/" + objName);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestProperty("Host", host);
        conn.setRequestProperty("Date", date);
        conn.setRequestProperty("Authorization", authorization);

        conn.setUseCaches(false);
        // Fixed-length streaming sends the body without buffering it and sets Content-Length to
        // data.length. Exactly that many bytes must then be written, and the mode must be set
        // before connect.
        conn.setFixedLengthStreamingMode(data.length);
        conn.setConnectTimeout(CONN_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        conn.setDoOutput(true);
        conn.setRequestMethod("PUT");
        conn.connect();

        try (OutputStream out = conn.getOutputStream()) {
            out.write(data);
            out.flush();
        }

        // Reading the status code completes the exchange; this method never reads the response
        // body.
        int code = conn.getResponseCode();

        System.out.println("code=" + code);
    }
    
    /**
     * Uploads one local file through Apache HttpClient instead of HttpURLConnection. Creating an
     * instance first sets the static ak and sk used by authorize. try-with-resources closes the
     * response and the client even when execution throws.
     */
    public static void HttpPut() throws Exception {
    	// Sets the default static credentials.
    	new HttpUrlConnection();
    	String bucket = "javatest6";
    	String key = "mime.types";
    	String localFileFullPath = "D:\\ZDX_OOS_SDK_6.X\\java-sdk-6.5.0\\src\\mime.types";
    	String contentType = "image/jpeg";
    	String endPoint = "oos-cn.ctyunapi.cn";
    	String date;
    	String authorize;
    	HttpPut put;
    	// The URL puts the bucket in the host name, while authorize still signs "/bucket/key".
    	String url = new StringBuilder("http://").append(bucket).append(".").append(endPoint).append("/").append(key).toString();
    	String host = bucket + "." + endPoint;
    	try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
    	put = new HttpPut(url);
    	File f= new File(localFileFullPath);
    	date = DATE_FMT.format(new Date());
        // The content type given to authorize is the same value sent in the Content-Type header
        // below; changing one without the other breaks the signature.
        authorize = authorize("PUT", "", contentType, date, bucket, key);
        
        put.setHeader("Host", host);
        put.setHeader("Date", date);
        put.setHeader("Content-Type", contentType);
        put.setHeader("Authorization", authorize);
        FileEntity entity = new FileEntity(f);
        put.setEntity(entity);
        try (CloseableHttpResponse response = httpClient.execute(put)) {
        HttpEntity res = response.getEntity();
        String resp = EntityUtils.toString(res, Consts.UTF_8);
        System.out.println(resp);
        }
    	}
    }

    /**
     * Uses the same signing and header setup as put, but for GET and with no request body.
     */
    public void get(String bucket, String objName) throws Exception {
        String date = DATE_FMT.format(new Date());

        String authorization = authorize("GET", date, bucket, objName);

        URL url = new URL("http", host, port, "/" + bucket + "/" + objName);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestProperty("Host", host);
        conn.setRequestProperty("Date", date);
        conn.setRequestProperty("Authorization", authorization);

        conn.setUseCaches(false);
        conn.setConnectTimeout(CONN_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        conn.setDoInput(true);
        conn.setRequestMethod("GET");
        conn.connect();

        int code = conn.getResponseCode();

        System.out.println("code=" + code);

        // getInputStream throws IOException for a 4xx or 5xx status, after the code above has
        // already been printed.
        try (InputStream in = conn.getInputStream()) {

            byte[] buffer = new byte[8192];

            // Drain the response body.
            while (in.read(buffer) != -1) {

            }
        }
    }

    public static void main(String[] args) throws Exception {
      	HttpPut();
    }
}

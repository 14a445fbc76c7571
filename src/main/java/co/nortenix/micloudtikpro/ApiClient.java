/*
 * Sends a UTF-8 form-encoded body by POST to the backend base plus an action name, and returns the
 * whole reply as text. post, sendRequest, callApi and request all end in the same private send().
 * post makes sure a thrown IOException always carries a message.
 */
package co.nortenix.micloudtikpro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a form body to the backend action and returns the reply text. The backend's address is
 * the system property "micloud.backend" (a base URL ending in "/").
 */
public class ApiClient {

    public static final String BACKEND = "https://app-server.example/api/";

    public String post(String body, String action, int version) throws IOException {
        try {
            return send(body, action);
        } catch (IOException e) {
            // Callers show or parse the message, so it is never null.
            throw e.getMessage() == null ? new IOException(e.toString()) : e;
        }
    }

    public String sendRequest(String body, String action, int version) throws IOException {
        return post(body, action, version);
    }

    public String callApi(String body, String action, int version) throws IOException {
        return post(body, action, version);
    }

    public String request(String body, String action, int version) throws IOException {
        return post(body, action, version);
    }

    private String send(String body, String action) throws IOException {
        // The system property, when set, overrides BACKEND. The action is appended with no
        // separator, so a base ending in "api/" with the action "login" gives "api/login".
        URL url = new URL(System.getProperty("micloud.backend", BACKEND) + action);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connecting may take up to 15 s, and each read up to 30 s, before an IOException ends the
        // call.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        // HttpURLConnection throws an IOException here for an HTTP status of 400 or above, so only
        // a successful reply is read as text.
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4 KB chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            reply.write(buffer, 0, n);
        }
        in.close();
        connection.disconnect();
        return reply.toString("UTF-8");
    }
}

package net.obrino.plugins.jiraconnect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.JiraHost;

/**
 * Starts the plugin in the stand-in Jira host once for a test class, from its descriptor and the example data as the
 * README starts it (H2 in memory, a free port), and calls it over HTTP.
 */
public abstract class PluginHostTest {

    protected static final String REST = "/rest/jiraconnect/1.0";
    protected static final String JSON = "application/json";
    protected static final String FORM = "application/x-www-form-urlencoded";

    private static JiraHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new JiraHost(new File("stubs/example-data.json"), 0);
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.stop();
    }

    /**
     * Calls the host as the user (whose password in the example data is the user name), or anonymously when null.
     * Returns the status, a space, then the Location of a redirect or else the body.
     */
    protected static String call(String method, String path, String user, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + host.port() + JiraHost.CONTEXT + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (user != null)
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        if (connection.getHeaderField("Location") != null)
            return status + " " + connection.getHeaderField("Location");
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null)
            return status + " ";
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return status + " " + (scanner.hasNext() ? scanner.next() : "");
        }
    }

    protected static String get(String path, String user) throws IOException {
        return call("GET", path, user, null, null);
    }

    /** Registers a device as the phone app does, logged in as the device's user. */
    protected static String registerDevice(String deviceId, String userName, String deviceType) throws IOException {
        return call("POST", REST + "/device/" + deviceId, userName, JSON, "{\"userName\":\"" + userName + "\",\"deviceId\":\""
                + deviceId + "\",\"deviceType\":\"" + deviceType + "\",\"appId\":\"net.obrino.app\",\"profileId\":7}");
    }
}

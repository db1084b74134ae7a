package standin;

/*
 * Stand-in for the remote hosts that the app reaches through its server base URL: one local HTTP
 * server that carries the content service (<base>/service/...) and the subscription service
 * (<base>/android/...).
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Listens on 127.0.0.1 on a free port. getBaseUrl() is what the app is given as its server URL.
 */
public class StandInServer {
    static final String BASE_PATH = "/mcds";

    private final ContentService contentService;
    private final SubscriptionService subscriptionService;
    private HttpServer server;

    public StandInServer() throws IOException {
        contentService = new ContentService();
        subscriptionService = new SubscriptionService();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(BASE_PATH + "/service/", contentService);
        server.createContext(BASE_PATH + "/android/", subscriptionService);
        server.start();
    }

    public void stop() {
        server.stop(0);
        server = null;
    }

    /** For example "http://127.0.0.1:40123/mcds"; only while started. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public ContentService getContentService() {
        return contentService;
    }

    public SubscriptionService getSubscriptionService() {
        return subscriptionService;
    }

    /** Starts the server and prints its base URL; it runs until the process is stopped. */
    public static void main(String[] args) throws IOException {
        StandInServer standIn = new StandInServer();
        standIn.start();
        System.out.println(standIn.getBaseUrl());
    }
}

package standin;

/*
 * Stand-in for the remote sign-in/subscription service that SubscriptionServiceClient posts to
 * (<base>/android/<command>). It keeps the accounts it is told about in memory and answers from
 * them, with the XML elements and codes the client reads (Code, Cause, Email, FeatureName,
 * ExpirationDate in seconds since the epoch).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the commands register, updateaccount, activatefeature, getactivefeatures,
 * restorepassword and appactivity. Accounts are keyed by user name.
 */
public class SubscriptionService implements HttpHandler {
    // codes as the client names them
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_VALIDATION_ERROR = 1;
    public static final int CODE_ACCOUNT_ALREADY_EXISTS = 3;
    public static final int CODE_WRONG_CREDENTIALS = 5;
    public static final int CODE_INVALID_ACTIVATION_TIME = 15;
    public static final int CODE_SERVICE_NOT_AVAILABLE = 18;
    public static final int CODE_EMAIL_EXISTING_USER = 19;

    /** One account as the service keeps it. */
    public static class Account {
        final String userName;
        String password;
        String email;
        boolean mustUpdateEmail;
        String featureName;
        /** seconds since the epoch, or null when no feature was ever activated */
        Long expiration;

        Account(String userName, String password, String email, boolean mustUpdateEmail) {
            this.userName = userName;
            this.password = password;
            this.email = email;
            this.mustUpdateEmail = mustUpdateEmail;
        }

        public String getUserName() { return userName; }
        public String getPassword() { return password; }
        public String getEmail() { return email; }
        public boolean isMustUpdateEmail() { return mustUpdateEmail; }
        public String getFeatureName() { return featureName; }
        public Long getExpiration() { return expiration; }
    }

    /** One appactivity call. */
    public static class ActivityEntry {
        final String userName, appName, appVersion;

        ActivityEntry(String userName, String appName, String appVersion) {
            this.userName = userName;
            this.appName = appName;
            this.appVersion = appVersion;
        }

        public String getUserName() { return userName; }
        public String getAppName() { return appName; }
        public String getAppVersion() { return appVersion; }
    }

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final List<ActivityEntry> activityLog = new ArrayList<ActivityEntry>();
    final List<String> resetRequests = new ArrayList<String>();
    final List<String> commands = new ArrayList<String>();
    boolean serviceAvailable = true;

    public SubscriptionService() {
    }

    // ---- state for tests ----

    /** Adds (or replaces) an account, as if it had been registered earlier. */
    public synchronized void addAccount(String userName, String password, String email,
            boolean mustUpdateEmail) {
        accounts.put(userName, new Account(userName, password, email, mustUpdateEmail));
    }

    /**
     * Sets the feature expiration of an existing account, in seconds since the epoch. The
     * feature name stays as it was; with none, the app name of the request is answered.
     */
    public synchronized void setExpiration(String userName, long epochSeconds) {
        accounts.get(userName).expiration = epochSeconds;
    }

    public synchronized Account getAccount(String userName) {
        return accounts.get(userName);
    }

    public synchronized List<ActivityEntry> getActivityLog() {
        return new ArrayList<ActivityEntry>(activityLog);
    }

    /** User names of the accounts for which a password reset was requested, in order. */
    public synchronized List<String> getResetRequests() {
        return new ArrayList<String>(resetRequests);
    }

    /** Commands received, in order. */
    public synchronized List<String> getCommands() {
        return new ArrayList<String>(commands);
    }

    /** When false every command answers code 18 (service not available) with a Cause. */
    public synchronized void setServiceAvailable(boolean serviceAvailable) {
        this.serviceAvailable = serviceAvailable;
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String command = path.substring(path.lastIndexOf('/') + 1);
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String answer = answer(command, body);
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answer XML for one command, or null for an unknown command. */
    synchronized String answer(String command, String body) {
        commands.add(command);
        if (!serviceAvailable) {
            return reply(CODE_SERVICE_NOT_AVAILABLE, "The subscription service is not available", "");
        }
        switch (command) {
            case "register": return register(body);
            case "updateaccount": return updateAccount(body);
            case "activatefeature": return activateFeature(body);
            case "getactivefeatures": return getActiveFeatures(body);
            case "restorepassword": return restorePassword(body);
            case "appactivity": return appActivity(body);
            default: return null;
        }
    }

    String register(String body) {
        String userName = element(body, "UserName");
        String password = element(body, "Password");
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            return reply(CODE_VALIDATION_ERROR, "User name and password are required", "");
        }
        if (accounts.containsKey(userName)) {
            return reply(CODE_ACCOUNT_ALREADY_EXISTS, "Account already exists", "");
        }
        accounts.put(userName, new Account(userName, password, element(body, "Email"), false));
        return reply(CODE_SUCCESS, null, "");
    }

    /**
     * An account flagged to update its email takes the password and email sent; any other
     * account must send its own password and gets the new email.
     */
    String updateAccount(String body) {
        Account account = accounts.get(element(body, "UserName"));
        String password = element(body, "Password");
        if (account == null || (!account.mustUpdateEmail && !account.password.equals(password))) {
            return wrongCredentials();
        }
        account.password = password;
        account.email = element(body, "Email");
        account.mustUpdateEmail = false;
        return reply(CODE_SUCCESS, null, "");
    }

    /** The feature runs one year from the purchase date sent (seconds since the epoch). */
    String activateFeature(String body) {
        Account account = signIn(body);
        if (account == null) {
            return wrongCredentials();
        }
        long purchase;
        try {
            purchase = Long.parseLong(element(body, "PurchaseDate"));
        } catch (NumberFormatException e) {
            return reply(CODE_INVALID_ACTIVATION_TIME, "Invalid activation time", "");
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(purchase * 1000);
        calendar.add(Calendar.YEAR, 1);
        account.featureName = element(body, "AppName");
        account.expiration = calendar.getTimeInMillis() / 1000;
        return reply(CODE_SUCCESS, null, "");
    }

    /** Only a feature whose expiration has not passed is listed. */
    String getActiveFeatures(String body) {
        Account account = signIn(body);
        if (account == null) {
            return wrongCredentials();
        }
        if (account.mustUpdateEmail) {
            return reply(CODE_EMAIL_EXISTING_USER,
                    "Please confirm the email address of your account and choose a new password",
                    "  <Email>" + escape(account.email) + "</Email>\n");
        }
        String features = "";
        if (account.expiration != null && account.expiration * 1000 > System.currentTimeMillis()) {
            String name = account.featureName != null ? account.featureName : element(body, "AppName");
            features = "  <Feature>\n"
                    + "    <FeatureName>" + escape(name) + "</FeatureName>\n"
                    + "    <ExpirationDate>" + account.expiration + "</ExpirationDate>\n"
                    + "  </Feature>\n";
        }
        return reply(CODE_SUCCESS, null, features);
    }

    /** The client sends either UserName or EmailAddress. */
    String restorePassword(String body) {
        String userName = element(body, "UserName");
        String email = element(body, "EmailAddress");
        Account found = null;
        for (Account account : accounts.values()) {
            if ((userName != null && account.userName.equals(userName))
                    || (userName == null && email != null && email.equalsIgnoreCase(account.email))) {
                found = account;
                break;
            }
        }
        if (found == null) {
            return reply(CODE_WRONG_CREDENTIALS, "Account not found", "");
        }
        resetRequests.add(found.userName);
        return reply(CODE_SUCCESS, null, "");
    }

    String appActivity(String body) {
        activityLog.add(new ActivityEntry(element(body, "UserName"), element(body, "AppName"),
                element(body, "AppVersion")));
        return reply(CODE_SUCCESS, null, "");
    }

    // ---- helpers ----

    /** The account named in Credentials if the password matches, else null. */
    Account signIn(String body) {
        Account account = accounts.get(element(body, "UserName"));
        if (account == null || !account.password.equals(element(body, "Password"))) {
            return null;
        }
        return account;
    }

    String wrongCredentials() {
        return reply(CODE_WRONG_CREDENTIALS, "Account not found or account credentials are incorrect", "");
    }

    static String reply(int code, String cause, String extra) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Response>\n"
                + "  <Code>" + code + "</Code>\n"
                + (cause != null ? "  <Cause>" + escape(cause) + "</Cause>\n" : "")
                + extra
                + "</Response>\n";
    }

    /** Text of the first element with this name, entities decoded, or null if absent. */
    static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            return null;
        }
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

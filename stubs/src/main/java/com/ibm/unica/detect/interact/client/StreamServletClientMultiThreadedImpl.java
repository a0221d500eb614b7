// Stand-in for the pattern-evaluation server's HTTP client (not in this tree): form POSTs, "id=state" lines back.
package com.ibm.unica.detect.interact.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Each call is one POST of form fields to the server URL: {@code method}, {@code deploymentConfigurationID},
 * {@code version}, {@code audienceLevel}, one {@code audienceId} per id component, and one {@code event}
 * ("id:timestamp") or {@code triggerId} per item. A 200 answer holds one "stateId=state" line per pattern.
 * At most connectionPoolSize calls are open at once.
 */
public class StreamServletClientMultiThreadedImpl implements StreamServletClient {

    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    public static final int DEFAULT_READ_TIMEOUT = 5000;
    public static final int DEFAULT_CONNECTION_POOL_SIZE = 20;

    private static final Set<StreamServletClientMultiThreadedImpl> clients =
            ConcurrentHashMap.newKeySet();

    private final String serverURL;
    private final int connectionTimeout;
    private final int readTimeout;
    private final Semaphore connections;
    private volatile boolean shutDown = false;

    private StreamServletClientMultiThreadedImpl(String serverURL, int connectionTimeout, int readTimeout,
            int connectionPoolSize) {
        this.serverURL = serverURL;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.connections = new Semaphore(Math.max(1, connectionPoolSize), true);
    }

    public static StreamServletClient getInstance(String serverURL) throws InteractServletException {
        return getInstance(serverURL, DEFAULT_CONNECTION_TIMEOUT, DEFAULT_READ_TIMEOUT, DEFAULT_CONNECTION_POOL_SIZE);
    }

    /** Timeouts in milliseconds. */
    public static StreamServletClient getInstance(String serverURL, int connectionTimeout, int readTimeout,
            int connectionPoolSize) throws InteractServletException {
        try {
            new URL(serverURL);
        } catch (IOException e) {
            throw new InteractServletException("Invalid server URL: " + serverURL, InteractServletException.CONNECTION_FAILED, e);
        }
        StreamServletClientMultiThreadedImpl client =
                new StreamServletClientMultiThreadedImpl(serverURL, connectionTimeout, readTimeout, connectionPoolSize);
        clients.add(client);
        return client;
    }

    /** Every client made so far refuses further calls. */
    public static void shutdown() {
        for (StreamServletClientMultiThreadedImpl client : clients) {
            client.shutDown = true;
        }
        clients.clear();
    }

    @Override
    public StateData[] postEventsAndGetStateData(long deploymentConfigurationId, int deploymentVersion,
            String audienceLevel, Object[] audienceId, EventData[] events) throws InteractServletException {
        StringBuilder form = request("postEventsAndGetStateData", deploymentConfigurationId, deploymentVersion,
                audienceLevel, audienceId);
        if (events != null) {
            for (EventData event : events) {
                add(form, "event", event.getId() + ":" + event.getTimeStamp());
            }
        }
        return send(form);
    }

    @Override
    public StateData[] getAllStateData(long deploymentConfigurationId, int deploymentVersion,
            String audienceLevel, Object[] audienceId) throws InteractServletException {
        return send(request("getAllStateData", deploymentConfigurationId, deploymentVersion, audienceLevel, audienceId));
    }

    @Override
    public StateData[] getStateDataByTriggerIds(long deploymentConfigurationId, int deploymentVersion,
            String audienceLevel, Object[] audienceId, String[] triggerIds) throws InteractServletException {
        StringBuilder form = request("getStateDataByTriggerIds", deploymentConfigurationId, deploymentVersion,
                audienceLevel, audienceId);
        if (triggerIds != null) {
            for (String triggerId : triggerIds) {
                add(form, "triggerId", triggerId);
            }
        }
        return send(form);
    }

    private static StringBuilder request(String method, long deploymentConfigurationId, int deploymentVersion,
            String audienceLevel, Object[] audienceId) {
        StringBuilder form = new StringBuilder();
        add(form, "method", method);
        add(form, "deploymentConfigurationID", String.valueOf(deploymentConfigurationId));
        add(form, "version", String.valueOf(deploymentVersion));
        add(form, "audienceLevel", audienceLevel);
        if (audienceId != null) {
            for (Object component : audienceId) {
                add(form, "audienceId", String.valueOf(component));
            }
        }
        return form;
    }

    private static void add(StringBuilder form, String name, String value) {
        if (form.length() > 0) {
            form.append('&');
        }
        try {
            form.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private StateData[] send(StringBuilder form) throws InteractServletException {
        if (shutDown) {
            throw new InteractServletException("Client for " + serverURL + " is shut down",
                    InteractServletException.CLIENT_SHUT_DOWN, null);
        }
        boolean acquired = false;
        HttpURLConnection connection = null;
        try {
            acquired = connections.tryAcquire(connectionTimeout, TimeUnit.MILLISECONDS);
            if (!acquired) {
                throw new InteractServletException("No free connection to " + serverURL,
                        InteractServletException.CONNECTION_FAILED, null);
            }
            connection = (HttpURLConnection) new URL(serverURL).openConnection();
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new InteractServletException("Server " + serverURL + " answered HTTP " + status, status, null);
            }
            try (InputStream in = connection.getInputStream()) {
                return parse(in);
            }
        } catch (IOException e) {
            throw new InteractServletException("Cannot reach " + serverURL + ": " + e.getMessage(),
                    InteractServletException.CONNECTION_FAILED, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InteractServletException("Interrupted while waiting for a connection to " + serverURL,
                    InteractServletException.CONNECTION_FAILED, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (acquired) {
                connections.release();
            }
        }
    }

    private StateData[] parse(InputStream in) throws IOException, InteractServletException {
        List<StateData> states = new ArrayList<StateData>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int split = line.lastIndexOf('=');
            try {
                states.add(new StateData(line.substring(0, split), Integer.parseInt(line.substring(split + 1).trim())));
            } catch (RuntimeException e) {
                throw new InteractServletException("Unexpected answer from " + serverURL + ": " + line,
                        InteractServletException.INVALID_RESPONSE, e);
            }
        }
        return states.toArray(new StateData[states.size()]);
    }
}

/*
 * Posts recorded JDBC events to a fixed URL as one serialized RecordedEvent message stamped with
 * the current time. Each call opens a new HttpURLConnection, adds one activity-ID header per entry
 * in the set, writes the message and then reads the status code. Failures are logged rather than
 * thrown, so callers never see delivery errors. The set returned by getActivityIds is the same
 * object whose entries are sent as headers, so IDs added through it reach later posts.
 */
package com.zaldarex.jdbc.config.rest;

import com.zaldarex.vie.comms.proxy.Proxy;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A recorder that uses a simple HTTP post to deliver the recorded data.
 */
public class HTTPRecorder implements Recorder {

    private final static Logger log = LoggerFactory.getLogger(HTTPRecorder.class.getName());

    private final URL recordingURL;
    private final Set<String> activityIds = new HashSet<String>();

    public HTTPRecorder(String url) throws MalformedURLException {
        // The URL is parsed once, so a malformed string fails construction rather than each send.
        recordingURL = new URL(url);
    }

    @Override
    public void fireNotification(List<Proxy.JDBCRecordedEvent> inRecordedEvent) {
        try {
            Proxy.RecordedEvent.Builder builder = Proxy.RecordedEvent.newBuilder();
            builder.setType(Proxy.ProxyType.JDBC);
            builder.addAllJdbcEvent(inRecordedEvent);
            builder.setTimestamp(System.currentTimeMillis());
            HttpURLConnection connection = (HttpURLConnection) recordingURL.openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // addRequestProperty appends, so each ID becomes its own header value. An empty set
            // sends no ID header.
            for (String activityId : activityIds) {
                connection.addRequestProperty("X-GH-ActivityID", activityId);
            }
            connection.setRequestProperty("X-GH-Source", "JDBC Proxy");
            OutputStream out = connection.getOutputStream();
            try {
                builder.build().writeTo(out);
                out.flush();
            } finally {
                out.close();
            }
            // Reading the status code completes the exchange. A non-200 code is only logged at
            // debug level.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                log.log(Level.DEBUG, "Got unexpected response code %s", code);
            }
        } catch (Exception ex) {
            String message = ex.getMessage();
            // Some exceptions carry a null message. toString at least gives the exception class.
            if (message == null) {
                message = ex.toString();
            }
            // The doubled quotes are MessageFormat's escape for literal single quotes around the
            // URL.
            message = MessageFormat.format("Failed to send notification to URL ''{0}'' due to error: {1}", recordingURL, message);
            log.log(Level.ERROR, ex, message);
        }
    }

    @Override
    public String getRecordingURL() {
        return recordingURL.toString();
    }

    @Override
    public Set<String> getActivityIds() {
        return activityIds;
    }
}

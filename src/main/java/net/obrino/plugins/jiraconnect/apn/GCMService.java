/*
 * Each call builds a message made only of string data fields, with the event type and profile id
 * converted to text, and sends it at once. A new Sender on the configured API key retries up to
 * gcmRetries times, and nothing is queued.
 */
package net.obrino.plugins.jiraconnect.apn;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Sender;

import java.io.IOException;

import net.obrino.plugins.jiraconnect.Configuration;

/**
 * Sends a notification to one Android device through Google Cloud Messaging.
 */
public class GCMService {

    public void sendSingleMessage(String message, String deviceId, String issueKey, Long eventTypeId, int profileId, String appId)
    {
        Message gcmMessage = new Message.Builder()
                .addData("message", message)
                .addData("issueKey", issueKey)
                .addData("eventTypeId", String.valueOf(eventTypeId))
                .addData("profileId", String.valueOf(profileId))
                .addData("appId", appId)
                .build();
        try {
            new Sender(Configuration.gcmApiKey).send(gcmMessage, deviceId, Configuration.gcmRetries);
        } catch (IOException e) {
            // A failed send is only printed, and the caller is not told.
            e.printStackTrace();
        }
    }
}

/*
 * createPayloads only queues. It builds the APNs JSON, with the alert text, the badge, and
 * issueKey, eventTypeId and profileId as custom fields, and stores it with the device token under
 * its app id. Nothing is sent until pushPayloads runs, which handles one app id at a time: it
 * opens an ApnsService, pushes that app's payloads and stops the service. At the end it empties
 * the queue for the next batch.
 */
package net.obrino.plugins.jiraconnect.apn;

import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obrino.plugins.jiraconnect.Configuration;

/**
 * Collects APNs payloads for iOS devices and pushes them in one batch, each app through its own certificate.
 */
public class APNService {

    // appId -> pairs of device token and payload
    private final Map<String, List<String[]>> payloads = new LinkedHashMap<String, List<String[]>>();

    public void createPayloads(String deviceId, String message, String issueKey, Long eventTypeId, int profileId, String appId, int badgeNumber)
    {
        String payload = APNS.newPayload()
                .alertBody(message)
                .badge(badgeNumber)
                .customField("issueKey", issueKey)
                .customField("eventTypeId", eventTypeId)
                .customField("profileId", profileId)
                .build();

        // The first payload for an app creates its list; LinkedHashMap keeps apps in first-seen
        // order, so pushes go in that order.
        if (!payloads.containsKey(appId))
            payloads.put(appId, new ArrayList<String[]>());
        payloads.get(appId).add(new String[] {deviceId, payload});
    }

    public void pushPayloads()
    {
        for (Map.Entry<String, List<String[]>> app : payloads.entrySet())
        {
            String certificate = new File(Configuration.apnsCertificateFolder, app.getKey() + ".p12").getPath();
            ApnsService service = APNS.newService()
                    .withCert(certificate, Configuration.apnsCertificatePassword)
                    .withAppleDestination(Configuration.apnsProduction)
                    .build();
            try {
                for (String[] devicePayload : app.getValue())
                    service.push(devicePayload[0], devicePayload[1]);
            } finally {
                // The service is stopped even when a push throws, but that exception skips the
                // remaining apps and the clear below, so their payloads stay queued.
                service.stop();
            }
        }
        payloads.clear();
    }
}

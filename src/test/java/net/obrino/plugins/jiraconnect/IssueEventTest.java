package net.obrino.plugins.jiraconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An issue event raised in the host reaches the listener, which finds the devices to notify and stops at the
 * licence check. DEMO-1 is reported by admin, assigned to bob and watched by carol and bob.
 */
public class IssueEventTest extends PluginHostTest {

    @BeforeClass
    public static void registerDevices() throws Exception {
        registerDevice("carol-phone", "carol", "iOS");
        registerDevice("bob-phone", "bob", "Android");
        registerDevice("admin-phone", "admin", "iOS");
        // bob keeps issue created, assigned, resolved and generic events, but not issue updates (event type 2)
        call("PUT", REST + "/device/bob-phone", "bob", JSON, "{\"deviceId\":\"bob-phone\",\"userName\":\"bob\",\"issueCreated\":true,"
                + "\"issueAssigned\":true,\"issueResolved\":true,\"issueUpdated\":false,\"genericEvent\":true}");
    }

    /** Raises the event as the user (none when null) with debug on and returns what the listener printed. */
    private static String raise(String issue, long eventTypeId, String user) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Configuration.isDebug = true;
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals("200 ", call("POST", "/standin/event", null, FORM, "issue=" + issue + "&type=" + eventTypeId + (user == null ? "" : "&user=" + user)));
        } finally {
            System.setOut(out);
            Configuration.isDebug = false;
        }
        return printed.toString();
    }

    @Test
    public void notifiesSubscribedDevicesOfWatchersAndAssigneeButNotTheActingUserAndStopsAtTheLicence() throws Exception {
        String printed = raise("DEMO-1", 2, "admin");
        assertTrue(printed, printed.contains("User names: [carol, bob]") || printed.contains("User names: [bob, carol]"));
        assertTrue(printed, printed.contains("Sending APN to: carol") && !printed.contains("Sending APN to: bob"));
        assertTrue(printed, printed.contains("Eventype: 2\nLicense is valid: false\nDevices: 1\nUsers to notify: 2\n"));
        assertFalse("the licence check stops it before any device is deactivated or pushed", printed.contains("Now: "));
    }

    @Test
    public void anEventTypeWithoutASubscriptionColumnCountsEveryDeviceOfThoseUsers() throws Exception {
        String printed = raise("DEMO-1", 99, "admin");
        assertTrue(printed, printed.contains("AND 1=1") && printed.contains("Devices: 2\nUsers to notify: 2\n"));
    }

    @Test
    public void anEventWithNoActingUserNotifiesEveryoneInvolved() throws Exception {
        String printed = raise("DEMO-1", 2, null);
        assertTrue(printed, printed.contains("Devices: 2\nUsers to notify: 3\n"));
    }
}

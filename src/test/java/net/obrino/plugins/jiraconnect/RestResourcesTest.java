/*
 * Tests the REST resources under /rest/jiraconnect/1.0 as the example users, using
 * PluginHostTest's HTTP helper. The device tests register, read and update devices and pin the
 * answers: 200 with a message or JSON, 201 for a repeat or an unknown device, and 403 when the
 * caller is not the device's user. The screen tests resolve an issue's screen for each operation,
 * and a project's tabs and fields with translated custom field names; the context test expects 404
 * for each unknown part. The host and its data live for the whole class, so each test uses its own
 * device ids.
 */
package net.obrino.plugins.jiraconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The REST resources that the phone app calls. */
public class RestResourcesTest extends PluginHostTest {

    /**
     * All sixteen subscription flags of Device, as JSON keys; a fresh registration must set each
     * one to true.
     */
    private static final String[] SUBSCRIPTIONS = {"issueCreated", "issueAssigned", "issueResolved", "issueReopened",
            "issueClosed", "issueDeleted", "commentAdded", "issueUpdated", "commentModified", "worklogAdded", "issueMoved",
            "workStarted", "workStopped", "genericEvent", "worklogUpdated", "worklogDeleted"};

    @Test
    public void registersANewDeviceWithEverySubscriptionAndRefreshesAKnownOne() throws Exception {
        // Registration echoes the device and user, for example 200 device: phone-1 user:carol.
        assertEquals("200 device: phone-1 user:carol", registerDevice("phone-1", "carol", "iOS"));
        String device = get(REST + "/device/phone-1/carol", "carol");
        for (String subscription : SUBSCRIPTIONS)
            assertTrue(subscription, device.contains("\"" + subscription + "\":true"));

        // Registering the same device and user again is answered with 201 and a message, not with
        // an error status.
        assertEquals("201 device already registered", registerDevice("phone-1", "carol", "iOS"));
        assertEquals("a second user of the same device is a new registration",
                "200 device: phone-1 user:bob", registerDevice("phone-1", "bob", "iOS"));
    }

    @Test
    public void readsARegisteredDeviceAndAnswersNoDeviceForAnUnknownOne() throws Exception {
        registerDevice("phone-2", "bob", "Android");
        String device = get(REST + "/device/phone-2/bob", "bob");
        assertTrue(device, device.startsWith("200 {"));
        assertTrue(device, device.contains("\"deviceType\":\"Android\"") && device.contains("\"appId\":\"net.obrino.app\"")
                && device.contains("\"profileId\":7") && device.contains("\"lastAccessed\":"));

        // Reading phone-2 as carol, who never registered it, gives 201 with a message rather than
        // 404.
        assertEquals("201 no device found", get(REST + "/device/phone-2/carol", "carol"));
    }

    @Test
    public void changesTheSubscriptionsOfARegisteredDeviceOnly() throws Exception {
        registerDevice("phone-3", "carol", "iOS");
        // Only two flags are sent. The worklogDeleted check shows that omitted flags become false,
        // so a PUT replaces every flag instead of merging.
        String flags = "\"deviceId\":\"phone-3\",\"userName\":\"carol\",\"issueCreated\":false,\"issueUpdated\":true";
        assertEquals("200 device: phone-3 user:carol", call("PUT", REST + "/device/phone-3", "carol", JSON, "{" + flags + "}"));
        String device = get(REST + "/device/phone-3/carol", "carol");
        assertTrue(device, device.contains("\"issueCreated\":false") && device.contains("\"issueUpdated\":true")
                && device.contains("\"worklogDeleted\":false"));

        // Updating a device that was never registered answers 201 with a message.
        assertEquals("201 device not registered", call("PUT", REST + "/device/phone-4", "carol", JSON,
                "{\"deviceId\":\"phone-4\",\"userName\":\"carol\"}"));
        // This body has no deviceId, yet phone-3 is updated, because the path picks the device.
        assertEquals("the path names the device, not the body", "200 device: phone-3 user:carol",
                call("PUT", REST + "/device/phone-3", "carol", JSON, "{\"userName\":\"carol\",\"issueCreated\":true}"));
        assertTrue(get(REST + "/device/phone-3/carol", "carol").contains("\"issueCreated\":true"));
    }

    @Test
    public void aUserCanReadChangeAndRegisterOnlyTheirOwnDevices() throws Exception {
        registerDevice("phone-5", "carol", "iOS");
        // Bob gets 403 with an empty body for carol's device; the read as carol below shows his
        // refused PUT left issueCreated true.
        assertEquals("403 ", get(REST + "/device/phone-5/carol", "bob"));
        assertEquals("403 ", call("PUT", REST + "/device/phone-5", "bob", JSON, "{\"userName\":\"carol\",\"issueCreated\":false}"));
        assertTrue(get(REST + "/device/phone-5/carol", "carol").contains("\"issueCreated\":true"));
        // Registering with a userName other than the caller's is refused, and carol then has no
        // phone-6.
        assertEquals("403 ", call("POST", REST + "/device/phone-6", "bob", JSON, "{\"userName\":\"carol\",\"deviceType\":\"iOS\"}"));
        assertEquals("201 no device found", get(REST + "/device/phone-6/carol", "carol"));
    }

    @Test
    public void answersApiInfoAnonymouslyWithoutAGuidUnderTheRefusingLicence() throws Exception {
        // An anonymous call; the guid parameter is not echoed, and the refusing licence makes
        // validLicense false.
        String info = get(REST + "/device/info?guid=abc", null);
        assertEquals("200 {\"version\":\"1.0\",\"build\":1,\"name\":\"jiraconnect\",\"validLicense\":false,"
                + "\"configuration\":{\"allowStoringPasswordOnDevice\":true,\"allowCachingOnDevice\":true}}", info);
    }

    @Test
    public void findsTheScreenOfAnIssueForEachOperation() throws Exception {
        // For DEMO-1, create and edit both give Bug Screen (form 2), while view gives Bug View
        // Screen (form 3).
        assertEquals("200 {\"formId\":2,\"name\":\"Bug Screen\"}", get(REST + "/screen/create/DEMO-1", "bob"));
        assertEquals("200 {\"formId\":2,\"name\":\"Bug Screen\"}", get(REST + "/screen/edit/DEMO-1", "bob"));
        assertEquals("200 {\"formId\":3,\"name\":\"Bug View Screen\"}", get(REST + "/screen/view/DEMO-1", "bob"));
        assertEquals("an issue type that the scheme does not list takes its default",
                "200 {\"formId\":1,\"name\":\"Default Screen\"}", get(REST + "/screen/edit/DEMO-2", "bob"));
    }

    @Test
    public void listsTheTabsAndFieldsOfAProjectsScreenWithTranslatedCustomFieldNames() throws Exception {
        // The path names the operation, the project key and 1. With locale=de, customfield_10000
        // becomes Schweregrad, while system fields and customfield_10001 keep their own names.
        String german = get(REST + "/screen/create/DEMO/1?locale=de", "bob");
        // Tabs and fields keep the screen's order, and the Customer tab mixes a custom field with
        // description.
        assertEquals("200 {\"formId\":2,\"name\":\"Bug Screen\",\"tabs\":[{\"name\":\"Details\",\"fields\":["
                + "{\"id\":\"summary\",\"name\":\"Summary\"},{\"id\":\"issuetype\",\"name\":\"Issue Type\"},"
                + "{\"id\":\"customfield_10000\",\"name\":\"Schweregrad\"}]},{\"name\":\"Customer\",\"fields\":["
                + "{\"id\":\"customfield_10001\",\"name\":\"Customer\"},{\"id\":\"description\",\"name\":\"Description\"}]}]}", german);

        String french = get(REST + "/screen/create/DEMO/1?locale=fr", "bob");
        // fr has no translation, and leaving out the locale applies none, so both give the field's
        // own name, Severity.
        assertTrue("no translation: the field's own name", french.contains("{\"id\":\"customfield_10000\",\"name\":\"Severity\"}"));
        String noLocale = get(REST + "/screen/create/DEMO/1", "bob");
        assertTrue(noLocale.contains("{\"id\":\"customfield_10000\",\"name\":\"Severity\"}"));
    }

    @Test
    public void findsTheCustomFieldContextOfAProjectAnd404ForAnUnknownFieldProjectOrContext() throws Exception {
        // The answer echoes the field id and project key next to the context id that was found.
        assertEquals("200 {\"customFieldId\":10000,\"customFieldContextId\":10100,\"projectKey\":\"DEMO\"}",
                get(REST + "/customfieldcontext/project/DEMO/customfield/10000", "bob"));
        // For an unknown field only the 404 and the missing context id are pinned, while an
        // unknown project must answer 404 with an empty body.
        String unknown = get(REST + "/customfieldcontext/project/DEMO/customfield/99", "bob");
        assertFalse(unknown, unknown.contains("customFieldContextId"));
        assertTrue(unknown, unknown.startsWith("404 "));
        assertEquals("404 ", get(REST + "/customfieldcontext/project/NOPE/customfield/10000", "bob"));
        assertEquals("a field with no context for the project", "404 ", get(REST + "/customfieldcontext/project/DEMO/customfield/10002", "bob"));
    }
}

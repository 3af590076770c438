/*
 * Drives the list and config pages over HTTP through PluginHostTest, as admin (a system admin), as
 * bob (who is not one), or anonymously. The list test follows the page's own delete link, after
 * checking that the bare link leaves the device in place. The config test checks that a posted
 * setting changes both the page's selected options and the JSON from the anonymous device info
 * resource.
 */
package net.obrino.plugins.jiraconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The two admin pages, for system admins only. */
public class AdminPagesTest extends PluginHostTest {

    private static final String LIST = "/plugins/servlet/jiraconnect/list";
    private static final String CONFIG = "/plugins/servlet/jiraconnect/config";

    @Test
    public void listsDeletesAndAddsDevicesForASystemAdmin() throws Exception {
        registerDevice("tablet-1", "bob", "iOS");
        String page = get(LIST, "admin");
        // The test host refuses the licence, yet the page still lists devices.
        assertTrue(page, page.startsWith("200 ") && page.contains("No valid license") && page.contains("<td>tablet-1</td>"));

        String delete = "?action=delete&user=bob&device=tablet-1";
        assertTrue("a delete link from another site, without the page's token, deletes nothing",
                get(LIST + delete, "admin").contains("<td>tablet-1</td>"));
        // Cuts the delete href out of the HTML. It finds the query with & escaped as &amp;, keeps
        // everything up to the closing quote, then unescapes it, so the link keeps any extra
        // parameter the page appends.
        String link = page.substring(page.indexOf(delete.replace("&", "&amp;"))).split("\"")[0].replace("&amp;", "&");
        assertFalse(link, get(LIST + link, "admin").contains("<td>tablet-1</td>"));

        // A successful add redirects back to the list: 302 with a Location ending in
        // /jira/plugins/servlet/jiraconnect/list.
        String added = call("POST", LIST, "admin", FORM, "user=carol&deviceId=tablet-2");
        assertTrue(added, added.startsWith("302 ") && added.endsWith("/jira" + LIST));
        assertTrue(get(LIST, "admin").contains("<td>tablet-2</td>"));
        // A POST from bob is sent to login, and the next check shows tablet-3 was not added.
        assertTrue(call("POST", LIST, "bob", FORM, "user=carol&deviceId=tablet-3").contains("/jira/login.jsp?os_destination="));
        assertFalse(get(LIST, "admin").contains("<td>tablet-3</td>"));
    }

    @Test
    public void sendsOthersToTheLoginPage() throws Exception {
        for (String page : new String[] {LIST, CONFIG}) {
            for (String user : new String[] {null, "bob"}) {
                String answer = get(page, user);
                // The redirect carries the page's URL encoded as os_destination, for example
                // ending %2Fjira%2Fplugins%2Fservlet%2Fjiraconnect%2Fconfig for CONFIG.
                assertTrue(answer, answer.startsWith("302 ") && answer.contains("/jira/login.jsp?os_destination=")
                        && answer.endsWith("%2Fjira%2Fplugins%2Fservlet%2Fjiraconnect%2F" + page.substring(page.lastIndexOf('/') + 1)));
            }
        }
    }

    @Test
    public void storesADeviceSettingThatApiInfoThenReports() throws Exception {
        // Splitting and subtracting one counts the matches: both settings start with option 1
        // selected.
        assertEquals(2, get(CONFIG, "admin").split("value=\"1\" selected").length - 1);

        // Unlike the list page, a refused or empty POST to the config page answers 500 with no
        // body instead of redirecting.
        assertEquals("a user who is not a system admin changes nothing",
                "500 ", call("POST", CONFIG, "bob", FORM, "setting=allowCachingOnDevice&value=0"));
        assertEquals("no setting: nothing stored, and said so", "500 ", call("POST", CONFIG, "admin", FORM, "value=0"));
        assertTrue(get(REST + "/device/info", null).contains("{\"allowStoringPasswordOnDevice\":true,\"allowCachingOnDevice\":true}"));

        assertEquals("200 ", call("POST", CONFIG, "admin", FORM, "setting=allowCachingOnDevice&value=0"));
        String page = get(CONFIG, "admin");
        // (?s) lets .* cross lines. The pattern requires the password select to keep 1 selected,
        // and the caching select to show 1 unselected and then 0 selected.
        assertTrue(page, page.matches("(?s).*\"allowStoringPasswordOnDevice\">\\s*<option value=\"1\" selected>.*"
                + "\"allowCachingOnDevice\">\\s*<option value=\"1\" >[^<]*</option>\\s*<option value=\"0\" selected>.*"));
        assertTrue(get(REST + "/device/info", null).contains("{\"allowStoringPasswordOnDevice\":true,\"allowCachingOnDevice\":false}"));
    }
}

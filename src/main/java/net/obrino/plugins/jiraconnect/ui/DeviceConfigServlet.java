/*
 * An admin page for plugin license status and two device policy switches, plus a POST endpoint
 * that changes one switch per request. Both handlers require a remote username that is a system
 * admin and a logged-in Jira user. GET sends other callers to login, while POST answers them with
 * status 500. The switches live in the first DeviceConfiguration row found through ActiveObjects.
 * GET only reads that row and treats a missing row or a null field as allowed, whereas POST
 * creates the row on its first write.
 */
package net.obrino.plugins.jiraconnect.ui;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obrino.plugins.jiraconnect.ao.DeviceConfiguration;

public final class DeviceConfigServlet extends HttpServlet
{
    private static final long serialVersionUID = 12345L;
    private final ActiveObjects ao;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    private final PluginLicenseManager licenseManager;

    public DeviceConfigServlet(ActiveObjects ao, UserManager userManager, LoginUriProvider loginUriProvider, TemplateRenderer renderer, PluginLicenseManager licenseManager)
    {
        // Only ao is null-checked, so construction fails at once without it, while a null for any
        // other dependency would surface on first use.
        this.ao = Preconditions.checkNotNull(ao);
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.licenseManager = licenseManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        String username = userManager.getRemoteUsername(req);
        JiraAuthenticationContext authCtx = ComponentAccessor.getJiraAuthenticationContext();
        // A null username short-circuits the test before isSystemAdmin is called. A caller must
        // pass all three checks to see the page.
        if (username == null || !userManager.isSystemAdmin(username) || !authCtx.isLoggedInUser())
        {
            redirectToLogin(req, res);
            return;
        }

        String action = req.getParameter("action");
        String user = req.getParameter("user");
        String deviceId = req.getParameter("device");

        String license;
        try{
            // The license text comes out in one of four ways: a defined license with an error
            // gives the error's enum name, a defined license without one gives "Valid", no license
            // gives "No valid license", and any exception gives the storage-unavailable text.
            if (licenseManager.getLicense().isDefined()) {
                PluginLicense pluginLicense = licenseManager.getLicense().get();
                if(pluginLicense.getError().isDefined()) {
                    license = pluginLicense.getError().get().name();
                } else {
                    license = "Valid";
                }
           } else {
               license = "No valid license";
           }
        } catch(Exception e) {
            license = "Plugin license storage unavailable";
        }

        DeviceConfiguration deviceconfig = null;
        try{
            // Only the first returned row is used. If several rows exist, the rest are ignored
            // here and in doPost.
            DeviceConfiguration[] deviceConfigurations = ao.find(DeviceConfiguration.class);
            if(deviceConfigurations.length > 0) {
                deviceconfig = deviceConfigurations[0];
            }
        } catch(Exception ignore) {}
        // Missing configuration or unset values default to allowed
        boolean allowStoringPasswordOnDevice = deviceconfig != null ? (deviceconfig.getAllowStoringPassword() == null ? true : deviceconfig.getAllowStoringPassword().booleanValue())
                                                                    : true;
        boolean allowCachingOnDevice         = deviceconfig != null ? (deviceconfig.getAllowCachingOnDevice() == null ? true : deviceconfig.getAllowCachingOnDevice().booleanValue())
                                                                    : true;

        Map<String,Object> context = Maps.newHashMap();
        context.put("license", license);
        // The switches are passed as 1 or 0, the same encoding doPost treats as true for "1".
        context.put("allowStoringPasswordOnDevice", allowStoringPasswordOnDevice ? 1 : 0);
        context.put("allowCachingOnDevice", allowCachingOnDevice ? 1 : 0);

        // The content type is set before getWriter so the UTF-8 charset applies to the writer.
        res.setContentType("text/html;charset=utf-8");
        renderer.render("DeviceConfigServlet.vm", context, res.getWriter());

    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The current URL, including its query string, goes to the login provider so the user can
        // be returned here after logging in.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    private URI getUri(HttpServletRequest request) {
        // getRequestURL omits the query string, so it is appended by hand. For example,
        // .../config?x=1 keeps its ?x=1 part.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        // URI.create throws IllegalArgumentException if the rebuilt URL is not a valid URI.
        return URI.create(builder.toString());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        String username = userManager.getRemoteUsername(req);
        JiraAuthenticationContext authCtx = ComponentAccessor.getJiraAuthenticationContext();
        if (username == null || !userManager.isSystemAdmin(username) || !authCtx.isLoggedInUser())
        {
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        final String setting = req.getParameter("setting");
        final String value = req.getParameter("value");

        // The find-or-create and the save run in one transaction, so the first POST creates the
        // single configuration row.
        DeviceConfiguration stored = ao.executeInTransaction(new TransactionCallback<DeviceConfiguration>() {
            @Override
            public DeviceConfiguration doInTransaction() {
                DeviceConfiguration config = null;
                try{
                    DeviceConfiguration[] deviceConfigurations = ao.find(DeviceConfiguration.class);
                    if(deviceConfigurations.length > 0) {
                        config = deviceConfigurations[0];
                    } else {
                        config = ao.create(DeviceConfiguration.class);
                    }
                    if(config != null) {
                        // Only the exact value "1" stores true; "true" or "0" stores false. An
                        // unrecognised setting still saves the row unchanged and yields status
                        // 200.
                        if(setting.equals("allowStoringPasswordOnDevice"))
                            config.setAllowStoringPassword(value.equals("1"));
                        else if(setting.equals("allowCachingOnDevice"))
                            config.setAllowCachingOnDevice(value.equals("1"));
                        config.save();
                    }
                } catch (Exception e) {
                    // Any exception becomes a null result, including a missing setting parameter
                    // or a missing value for a known setting, and the caller then reports status
                    // 500.
                    config = null;
                }
                return config;
            }
        });
        res.setStatus(stored == null ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_OK);
    }
}

/*
 * An admin page that lists every stored Device, deletes devices through a token-checked GET, and
 * creates devices through POST. Both handlers let only logged-in system admins through and send
 * everyone else to login. GET performs any requested deletion first, then loads all Device rows
 * and works out the license text. It renders DeviceListServlet.vm with the list, license text,
 * debug flag and a fresh XSRF token for the next request. POST inserts a Device built from the
 * request's user and deviceId and redirects back to the list.
 */
package net.obrino.plugins.jiraconnect.ui;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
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
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obrino.plugins.jiraconnect.Configuration;
import net.obrino.plugins.jiraconnect.ao.Device;

public final class DeviceListServlet extends HttpServlet
{
    private static final long serialVersionUID = 12345L;
    private final ActiveObjects ao;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    private final PluginLicenseManager licenseManager;
    /**
     * Used both to check the atl_token on a delete request and to issue the token that the
     * rendered page carries.
     */
    private final XsrfTokenGenerator xsrfTokenGenerator;

    public DeviceListServlet(ActiveObjects ao, UserManager userManager, LoginUriProvider loginUriProvider, TemplateRenderer renderer, PluginLicenseManager licenseManager, XsrfTokenGenerator xsrfTokenGenerator)
    {
        this.ao = Preconditions.checkNotNull(ao);
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.licenseManager = licenseManager;
        this.xsrfTokenGenerator = xsrfTokenGenerator;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        String username = userManager.getRemoteUsername(req);
        JiraAuthenticationContext authCtx = ComponentAccessor.getJiraAuthenticationContext();
        if (username == null || !userManager.isSystemAdmin(username) || !authCtx.isLoggedInUser())
        {
            redirectToLogin(req, res);
            return;
        }

        String action = req.getParameter("action");
        final String user = req.getParameter("user");
        final String deviceId = req.getParameter("device");

        // The action is tested before the token, so validation runs only for delete requests. A
        // failed check skips the deletion silently, and the list still renders.
        if(action != null && action.equals("delete") && xsrfTokenGenerator.validateToken(req, req.getParameter("atl_token"))) {
            // Deletion runs before the list query so a removed device no longer appears on the
            // page it returns.
            ao.executeInTransaction(new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction() {
                    // The device id and the user name must both match. Every matching row is
                    // deleted, so duplicates are removed together.
                    for (Device device : ao.find(Device.class, "DEVICE_ID = ? AND USER_NAME = ?", deviceId, user))
                    {
                        ao.delete(device);
                    }
                    return null;
                }
            });
        }

        // Declared final and filled inside the callback, because the anonymous class can only
        // capture effectively final locals.
        final ArrayList<Device> deviceList = new ArrayList<Device>();
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                // There is no filter or paging, so every Device row is loaded into memory for the
                // page.
                for (Device device : ao.find(Device.class))
                {
                    deviceList.add(device);
                }
                return null;
            }
        });

        // Same four-way license text as the configuration page: an error name, "Valid", "No valid
        // license", or the storage-unavailable fallback.
        String license;
        try{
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

        Map<String, Object> context = Maps.newHashMap();
        context.put("list", deviceList);
        context.put("license", license);
        context.put("isDebug", Configuration.isDebug);
        // A new token is generated on each render and sent back as atl_token by the page's delete
        // requests.
        context.put("atl_token", xsrfTokenGenerator.generateToken(req));

        res.setContentType("text/html;charset=utf-8");
        renderer.render("DeviceListServlet.vm", context, res.getWriter());
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        String username = userManager.getRemoteUsername(req);
        JiraAuthenticationContext authCtx = ComponentAccessor.getJiraAuthenticationContext();
        if (username == null || !userManager.isSystemAdmin(username) || !authCtx.isLoggedInUser())
        {
            redirectToLogin(req, res);
            return;
        }

        final String user = req.getParameter("user");
        final String deviceId = req.getParameter("deviceId");

        // No lookup for an existing device with the same id and user, so each POST inserts a new
        // row, even a duplicate.
        ao.executeInTransaction(new TransactionCallback<Device>() {
            @Override
            public Device doInTransaction() {
                final Device device = ao.create(Device.class);
                device.setUserName(user);
                device.setDeviceId(deviceId);
                device.save();
                return device;
            }
        });
        // Redirecting after the POST means reloading the list page repeats a GET rather than
        // creating another device.
        res.sendRedirect(req.getContextPath() + "/plugins/servlet/jiraconnect/list");
    }
}

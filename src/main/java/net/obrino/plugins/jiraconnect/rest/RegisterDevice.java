/*
 * REST resource for client devices. An anonymously reachable info endpoint reports the plugin
 * name, version, license state and device configuration. The other endpoints read, register and
 * update a Device record, keyed by device id and user name, through ActiveObjects. Each per-device
 * call first checks that the user name given in the path or body equals the logged-in Jira user,
 * and answers 403 otherwise. The info call also creates a DeviceConfiguration row, with both
 * permissions allowed, when none can be read.
 */
package net.obrino.plugins.jiraconnect.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

import net.java.ao.Query;
import net.obrino.plugins.jiraconnect.Configuration;
import net.obrino.plugins.jiraconnect.ao.Device;
import net.obrino.plugins.jiraconnect.ao.DeviceConfiguration;

@Path("/device")
public class RegisterDevice {

    private final ActiveObjects ao;
    /**
     * The fixed name, version and build that getApiInfo reports to every caller.
     */
    private final String version = "1.0";
    private final int build = 1;
    private final String name = "jiraconnect";
    private final PluginLicenseManager licenseManager;

    public RegisterDevice(ActiveObjects ao, PluginLicenseManager licenseManager) {
        this.ao = ao;
        this.licenseManager = licenseManager;
    }

    @GET
    @AnonymousAllowed
    @Path("info")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getApiInfo(@QueryParam("guid") String guid)
    {
        // Starts as false and becomes true only when a license is present, has no error and its
        // maintenance has not expired, or when the plugin configuration does not require a
        // license.
        boolean isValidLicense = false;
        String messageDigest = null;
        String salt = "SALT_PLACEHOLDER";
        // The guid is joined with a fixed salt before hashing; a missing guid query parameter
        // becomes the text "null" followed by the salt.
        guid = guid + salt;
        try
        {
            // Any exception while reading the license is swallowed, which leaves the license
            // counted as invalid.
            if(licenseManager.getLicense().isDefined())
            {
                PluginLicense pluginLicense = (PluginLicense)licenseManager.getLicense().get();
                if(!pluginLicense.getError().isDefined() && !pluginLicense.isMaintenanceExpired())
                    isValidLicense = true;
            }
        } catch (Exception ignored) {}

        // When Configuration.requireLicense is false, this override reports every caller as
        // licensed.
        if(!Configuration.requireLicense)
            isValidLicense = true;

        // With a valid license the client gets back the SHA-256 of its salted guid
        if(isValidLicense) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // getBytes uses the platform default charset, so the bytes that are hashed for
                // non-ASCII guids depend on the server's encoding.
                byte[] mesDig = md.digest(guid.getBytes());
                // The 32-byte digest becomes 64 uppercase hex characters; if SHA-256 is
                // unavailable, messageDigest stays null.
                messageDigest = DatatypeConverter.printHexBinary(mesDig);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        InfoModel model = new InfoModel();

        model.setVersion(version);
        model.setBuild(build);
        model.setName(name);
        // The guid field carries the hash, not the raw guid, and it is null whenever the license
        // is invalid.
        model.setGuid(messageDigest);
        model.setValidLicense(isValidLicense);

        ConfigurationModel configurationModel = new ConfigurationModel();
        // The lookup returns null both when no row exists and when the query throws, so in either
        // case a new row with both permissions allowed is created.
        DeviceConfiguration devConfig = getDeviceConfiguration();

        if(devConfig==null)
        {
            DeviceConfiguration newDevConfig = ao.create(DeviceConfiguration.class);
            newDevConfig.setAllowStoringPassword(true);
            newDevConfig.setAllowCachingOnDevice(true);
            newDevConfig.save();

            configurationModel.setAllowStoringPasswordOnDevice(true);
            configurationModel.setAllowCachingOnDevice(true);
        } else {
            // A null stored value counts as allowed, matching the defaults that new rows are
            // given.
            boolean allowStoringPassword = (devConfig.getAllowStoringPassword()==null ? true : devConfig.getAllowStoringPassword());
            boolean allowCaching = (devConfig.getAllowCachingOnDevice()==null ? true : devConfig.getAllowCachingOnDevice());

            configurationModel.setAllowStoringPasswordOnDevice(allowStoringPassword);
            configurationModel.setAllowCachingOnDevice(allowCaching);
        }

        model.setConfiguration(configurationModel);

        return Response.status(200).entity(model).build();
    }

    @GET
	@Path("{deviceId}/{userName}")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getRegisteredDevice(@PathParam("deviceId") String deviceId, @PathParam("userName") String userName)
	{
        // The user name in the path must match the logged-in user, so users can only read their
        // own device records.
        if(!isLoggedInUser(userName))
            return Response.status(Response.Status.FORBIDDEN).build();

        Device device = getDevice(deviceId, userName);

        // A missing device is answered with status 201 and a plain text body rather than 404, so
        // clients must check the body as well as the status.
        if(device != null)
        {
            RegisterDeviceModel model = new RegisterDeviceModel();

            model.setDeviceId(device.getDeviceId());
            model.setUserName(device.getUserName());
            model.setAppId(device.getAppId());
            model.setDeviceType(device.getDeviceType());
            model.setProfileId(device.getProfileId());

            model.setIssueCreated(device.isIssueCreated());
            model.setIssueAssigned(device.isIssueAssigned());
            model.setIssueResolved(device.isIssueResolved());
            model.setIssueReopened(device.isIssueReopened());
            model.setIssueClosed(device.isIssueClosed());
            model.setIssueDeleted(device.isIssueDeleted());

            model.setCommentAdded(device.isCommentAdded());
            model.setIssueUpdated(device.isIssueUpdated());
            model.setCommentModified(device.isCommentModified());
            model.setWorklogAdded(device.isWorklogAdded());
            model.setIssueMoved(device.isIssueMoved());
            model.setWorkStarted(device.isWorkStarted());
            model.setWorkStopped(device.isWorkStopped());
            model.setGenericEvent(device.isGenericEvent());
            model.setWorklogUpdated(device.isWorklogUpdated());
            model.setWorklogDeleted(device.isWorklogDeleted());

            model.setActive(device.isActive());
            model.setLastAccessed(device.getLastAccessed());

            return Response.ok(model).build();
        } else
            return Response.status(201).entity("no device found").build();
	}

    @PUT
    @Path("{deviceId}")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response updateDevice(@PathParam("deviceId") String deviceId, SimpleDevice dev)
    {
        // Ownership is checked against the body's userName, and the query below uses the same
        // name, so only the caller's own records can be matched.
        if(!isLoggedInUser(dev.userName))
            return Response.status(Response.Status.FORBIDDEN).build();

        // Matching uses the path device id and the body user name; the deviceId field inside the
        // body is only printed when debugging is on.
        Device[] devices = ao.find(Device.class, Query.select().where("DEVICE_ID = ? AND USER_NAME = ?", deviceId, dev.userName));

        if(Configuration.isDebug) {
            System.out.println(dev.userName);
            System.out.println(dev.deviceId);
        }

        // PUT never creates a record; an unregistered pair gets status 201 and a message.
        if(devices.length==0) {
            return Response.status(201).entity("device not registered").build();
        } else {

            // If several rows share the device id and user name, only the first one returned is
            // updated.
            Device device = devices[0];

            device.setIssueCreated(dev.issueCreated);
            device.setIssueAssigned(dev.issueAssigned);
            device.setIssueResolved(dev.issueResolved);
            device.setIssueReopened(dev.issueReopened);
            device.setIssueClosed(dev.issueClosed);
            device.setIssueDeleted(dev.issueDeleted);

            device.setCommentAdded(dev.commentAdded);
            device.setIssueUpdated(dev.issueUpdated);
            device.setCommentModified(dev.commentModified);
            device.setWorklogAdded(dev.worklogAdded);
            device.setIssueMoved(dev.issueMoved);
            device.setWorkStarted(dev.workStarted);
            device.setWorkStopped(dev.workStopped);
            device.setGenericEvent(dev.genericEvent);
            device.setWorklogUpdated(dev.worklogUpdated);
            device.setWorklogDeleted(dev.worklogDeleted);

            // An update also stamps the access time and clears the badge count; the active flag
            // and the identifying fields keep their stored values.
            device.setLastAccessed(new Date());
            device.setBadgeNumber(0);

            device.save();

            return Response.status(200).entity("device: " + deviceId + " user:" + dev.userName).build();
        }
    }

    @POST
    @Consumes("application/json")
    @Path("{deviceId}")
    public Response addDevice(@PathParam("deviceId") String deviceId, SimpleDevice dev)
    {
        if(!isLoggedInUser(dev.userName))
            return Response.status(Response.Status.FORBIDDEN).build();

        Device[] devices = ao.find(Device.class, Query.select().where("DEVICE_ID = ? AND USER_NAME = ?", deviceId, dev.userName));

        if(Configuration.isDebug)
            System.out.println("POST - num of devices: " + devices.length);

        // Registering a pair again does not change its app, profile, type or notification flags;
        // it only reactivates the record, refreshes the access time, resets the badge, and answers
        // 201.
        if(devices.length>0) {
            devices[0].setLastAccessed(new Date());
            devices[0].setActive(true);
            devices[0].setBadgeNumber(0);
            devices[0].save();
            return Response.status(201).entity("device already registered").build();
        }
        else {

            // A new device starts with every notification flag on, set to active, and with a badge
            // count of zero.
            final Device device = ao.create(Device.class);

            device.setUserName(dev.userName);
            device.setDeviceId(deviceId);
            device.setAppId(dev.appId);
            device.setProfileId(dev.profileId);
            device.setDeviceType(dev.deviceType);

            device.setIssueCreated(true);
            device.setIssueAssigned(true);
            device.setIssueResolved(true);
            device.setIssueReopened(true);
            device.setIssueClosed(true);
            device.setIssueDeleted(true);

            device.setCommentAdded(true);
            device.setIssueUpdated(true);
            device.setCommentModified(true);
            device.setWorklogAdded(true);
            device.setIssueMoved(true);
            device.setWorkStarted(true);
            device.setWorkStopped(true);
            device.setGenericEvent(true);
            device.setWorklogUpdated(true);
            device.setWorklogDeleted(true);

            device.setActive(true);
            device.setLastAccessed(new Date());
            device.setBadgeNumber(0);
            device.save();

            return Response.status(200).entity("device: " + deviceId + " user:" + dev.userName).build();
        }
    }

    private static boolean isLoggedInUser(String userName)
    {
        // The comparison is exact and case-sensitive, so "Alice" does not match "alice".
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getName().equals(userName);
    }

    /**
     * Returns the first device matching both the id and the user name, or null when none matches.
     */
    public Device getDevice(String deviceId, String userName)
    {
        final Device[] devices = ao.find(Device.class, Query.select().where("DEVICE_ID = ? AND USER_NAME = ?", deviceId, userName));

        if(devices.length>0)
            return devices[0];
        else
            return null;
    }

    /**
     * The first row found is treated as the single global configuration; any exception from the
     * query is reported as null.
     */
    public DeviceConfiguration getDeviceConfiguration()
    {
        try {
            final DeviceConfiguration[] config = ao.find(DeviceConfiguration.class);
            if(config.length>0)
                return config[0];
            else
                return null;
        } catch (Exception e) {
            return null;
        }
    }
}

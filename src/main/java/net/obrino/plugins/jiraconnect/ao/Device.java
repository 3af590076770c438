/*
 * Declares the Active Objects table of device registrations. Active Objects maps each getter and
 * setter pair to a column, and Entity adds the integer id. A row ties a device id to one user, so
 * the same device id can appear once per user. It also holds the device's type, app id, profile
 * id, badge count, active flag and last access time. The sixteen boolean flags are the event
 * subscriptions that decide which issue events reach the device.
 */
package net.obrino.plugins.jiraconnect.ao;

import java.util.Date;

import net.java.ao.Entity;

public interface Device extends Entity {

    String getUserName();
    void setUserName(String userName);

    String getDeviceId();
    void setDeviceId(String deviceId);

    String getDeviceType();
    void setDeviceType(String deviceType);

    /**
     * APNService groups pushes by this value and loads one certificate for each distinct app id.
     */
    String getAppId();
    void setAppId(String appId);

    int getProfileId();
    void setProfileId(int profileId);

    int getBadgeNumber();
    void setBadgeNumber(int badgeNumber);

    boolean isActive();
    void setActive(boolean active);

    Date getLastAccessed();
    void setLastAccessed(Date lastAccessed);

    boolean isIssueCreated();
    void setIssueCreated(boolean issueCreated);

    boolean isIssueAssigned();
    void setIssueAssigned(boolean issueAssigned);

    boolean isIssueResolved();
    void setIssueResolved(boolean issueResolved);

    boolean isIssueReopened();
    void setIssueReopened(boolean issueReopened);

    boolean isIssueClosed();
    void setIssueClosed(boolean issueClosed);

    boolean isIssueDeleted();
    void setIssueDeleted(boolean issueDeleted);

    boolean isCommentAdded();
    void setCommentAdded(boolean commentAdded);

    boolean isIssueUpdated();
    void setIssueUpdated(boolean issueUpdated);

    boolean isCommentModified();
    void setCommentModified(boolean commentModified);

    boolean isWorklogAdded();
    void setWorklogAdded(boolean worklogAdded);

    boolean isIssueMoved();
    void setIssueMoved(boolean issueMoved);

    boolean isWorkStarted();
    void setWorkStarted(boolean workStarted);

    boolean isWorkStopped();
    void setWorkStopped(boolean workStopped);

    boolean isGenericEvent();
    void setGenericEvent(boolean genericEvent);

    boolean isWorklogUpdated();
    void setWorklogUpdated(boolean worklogUpdated);

    boolean isWorklogDeleted();
    void setWorklogDeleted(boolean worklogDeleted);
}

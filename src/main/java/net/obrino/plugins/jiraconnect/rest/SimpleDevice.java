/*
 * A plain mutable holder with public fields and no annotations or accessors; it has the same
 * fields as the registration model plus an int badgeNumber.
 */
package net.obrino.plugins.jiraconnect.rest;

import java.util.Date;

public class SimpleDevice
{
    public String userName;
    public String deviceId;
    public String deviceType;
    public String appId;
    public int profileId; 
    /**
     * Unset primitives default to 0 or false, and lastAccessed stays null until it is assigned.
     */
    public int badgeNumber;
    public boolean issueCreated;
    public boolean issueAssigned;
    public boolean issueResolved;
    public boolean issueReopened;
    public boolean issueClosed;
    public boolean issueDeleted;
    public boolean commentAdded;
    public boolean issueUpdated;
    public boolean commentModified;
    public boolean worklogAdded;
    public boolean issueMoved;
    public boolean workStarted;
    public boolean workStopped;
    public boolean genericEvent;
    public boolean worklogUpdated;
    public boolean worklogDeleted;
    public boolean active;
    public Date lastAccessed;
}

/*
 * A JAXB-bound record for one device registration: device, user, type and app identifiers, an int
 * profile number, sixteen boolean flags named after issue, comment, worklog and work events, an
 * active flag, and a last-access time. Field-level binding means JAXB fills and emits the private
 * fields directly. The getters and setters are plain pass-throughs for Java callers and add no
 * checks or conversions.
 */
package net.obrino.plugins.jiraconnect.rest;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "register")
@XmlAccessorType(XmlAccessType.FIELD)
public class RegisterDeviceModel {
    /**
     * With XmlAccessType.FIELD, JAXB binds the annotated private fields themselves, so renaming an
     * accessor leaves the element names unchanged. Each explicit element name here equals the
     * field name.
     */
    @XmlElement(name = "deviceId")
    private String deviceId;
    @XmlElement(name = "userName")
    private String userName;
    @XmlElement(name = "deviceType")
    private String deviceType;
    @XmlElement(name = "appId")
    private String appId;

    /**
     * A primitive int, so a payload that omits profileId unmarshals as 0, not null.
     */
    @XmlElement(name = "profileId")
    private int profileId;

    /**
     * The event flags are primitive booleans. An element missing from the payload leaves the flag
     * false, and a null value cannot be represented.
     */
    @XmlElement(name = "issueCreated")
    private boolean issueCreated;
    @XmlElement(name = "issueAssigned")
    private boolean issueAssigned;
    @XmlElement(name = "issueResolved")
    private boolean issueResolved;
    @XmlElement(name = "issueReopened")
    private boolean issueReopened;
    @XmlElement(name = "issueClosed")
    private boolean issueClosed;
    @XmlElement(name = "issueDeleted")
    private boolean issueDeleted;
    @XmlElement(name = "commentAdded")
    private boolean commentAdded;
    @XmlElement(name = "issueUpdated")
    private boolean issueUpdated;
    @XmlElement(name = "commentModified")
    private boolean commentModified;
    @XmlElement(name = "worklogAdded")
    private boolean worklogAdded;
    @XmlElement(name = "issueMoved")
    private boolean issueMoved;
    @XmlElement(name = "workStarted")
    private boolean workStarted;
    @XmlElement(name = "workStopped")
    private boolean workStopped;
    @XmlElement(name = "genericEvent")
    private boolean genericEvent;
    @XmlElement(name = "worklogUpdated")
    private boolean worklogUpdated;
    @XmlElement(name = "worklogDeleted")
    private boolean worklogDeleted;

    /**
     * Also a primitive, so an omitted active element reads as false.
     */
    @XmlElement(name = "active")
    private boolean active;
    /**
     * The only nullable non-string field. It stays null when the element is absent, and JAXB maps
     * java.util.Date to the xsd:dateTime form by default.
     */
    @XmlElement(name = "lastAccessed")
    private Date lastAccessed;

    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public void setAppId(String appId) { this.appId = appId; }

    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
    
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public int getProfileId() {
        return profileId;
    }
    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }
    public boolean isIssueCreated() {
        return issueCreated;
    }
    public void setIssueCreated(boolean issueCreated) {
        this.issueCreated = issueCreated;
    }
    public boolean isIssueAssigned() {
        return issueAssigned;
    }
    public void setIssueAssigned(boolean issueAssigned) {
        this.issueAssigned = issueAssigned;
    }
    public boolean isIssueResolved() {
        return issueResolved;
    }
    public void setIssueResolved(boolean issueResolved) {
        this.issueResolved = issueResolved;
    }
    public boolean isIssueReopened() {
        return issueReopened;
    }
    public void setIssueReopened(boolean issueReopened) {
        this.issueReopened = issueReopened;
    }
    public boolean isIssueClosed() {
        return issueClosed;
    }
    public void setIssueClosed(boolean issueClosed) {
        this.issueClosed = issueClosed;
    }
    
    public boolean isIssueDeleted() {
        return issueDeleted;
    }
    public void setIssueDeleted(boolean issueDeleted) {
        this.issueDeleted = issueDeleted;
    }
    
    public boolean isCommentAdded() {
        return commentAdded;
    }
    public void setCommentAdded(boolean commentAdded) {
        this.commentAdded = commentAdded;
    }

    public boolean isIssueUpdated() {
        return issueUpdated;
    }
    public void setIssueUpdated(boolean issueUpdated) {
        this.issueUpdated = issueUpdated;
    }

    public boolean isCommentModified() {
        return commentModified;
    }
    public void setCommentModified(boolean commentModified) {
        this.commentModified = commentModified;
    }

    public boolean isWorklogAdded() {
        return worklogAdded;
    }
    public void setWorklogAdded(boolean worklogAdded) {
        this.worklogAdded = worklogAdded;
    }

    public boolean isIssueMoved() { return issueMoved; }
    /**
     * The parameter names in these one-line setters differ from the field names, but each one
     * assigns its matching field directly.
     */
    public void setIssueMoved(boolean moved) { issueMoved = moved; }

    public boolean isWorkStarted() { return workStarted; }
    public void setWorkStarted(boolean started) { workStarted = started; }

    public boolean isWorkStopped() { return workStopped; }
    public void setWorkStopped(boolean stopped) { workStopped = stopped; }

    public boolean isGenericEvent() { return genericEvent; }
    public void setGenericEvent(boolean generic) { genericEvent = generic; }

    public boolean isWorklogUpdated() { return worklogUpdated; }
    public void setWorklogUpdated(boolean updated) { worklogUpdated = updated; }

    public boolean isWorklogDeleted() { return worklogDeleted; }
    public void setWorklogDeleted(boolean deleted) { worklogDeleted = deleted; }

    public boolean isActive() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    /**
     * Returns the stored Date instance itself, so a caller that mutates it changes this model.
     */
    public Date getLastAccessed() {
        return lastAccessed;
    }
    /**
     * Keeps the caller's Date reference rather than a copy, so later changes to that object show
     * up here.
     */
    public void setLastAccessed(Date date) {
        this.lastAccessed = date;
    }
}

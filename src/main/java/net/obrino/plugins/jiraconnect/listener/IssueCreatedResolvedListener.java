/*
 * Turns Jira issue events into mobile push notifications for the people involved in an issue. Once
 * Spring has built the bean, it registers with the EventPublisher. Each IssueEvent then gathers
 * watchers, assignee and reporter, drops duplicates and the user who caused the event, and looks
 * up those users' Device rows that are subscribed to the event type. A one-line message is built
 * from the issue key, the summary cut to 80 characters and the event type. When the license check
 * passes, the message goes to each active Android device through GCMService, or is queued per iOS
 * device in APNService and pushed in one batch, while devices idle past a configured threshold are
 * switched off.
 */
package net.obrino.plugins.jiraconnect.listener;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.java.ao.Query;
import net.obrino.plugins.jiraconnect.Configuration;
import net.obrino.plugins.jiraconnect.ao.Device;
import net.obrino.plugins.jiraconnect.apn.APNService;
import net.obrino.plugins.jiraconnect.apn.GCMService;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * The Spring lifecycle callbacks bound the time the listener receives events: all three
 * collaborators come in through the constructor before afterPropertiesSet registers this instance.
 */
public class IssueCreatedResolvedListener implements InitializingBean, DisposableBean
{

    /**
     * The same instance is passed to register and unregister, so destroy removes exactly what
     * afterPropertiesSet added.
     */
    private final EventPublisher eventPublisher;
    /**
     * Serves the subscription query in getDevicesToNotify and the transaction in devicesToNotify;
     * the Device rows it returns are saved back directly when their active flag or badge count
     * changes.
     */
    private final ActiveObjects ao;
    /**
     * Read only by isValidLicense, whose result gates every push.
     */
    private final PluginLicenseManager licenseManager;

    public IssueCreatedResolvedListener(EventPublisher eventPublisher,
                                        ActiveObjects ao,
                                        PluginLicenseManager licenseManager)
    {
        this.eventPublisher 	= eventPublisher;
        this.ao = ao;
        this.licenseManager = licenseManager;
    }

    /**
     * Called when the plugin has been enabled.
     * @throws Exception
     */
    @Override
    public void afterPropertiesSet() throws Exception
    {
        // register ourselves with the EventPublisher
        eventPublisher.register(this);
    }

    /**
     * Called when the plugin is being disabled or removed.
     * @throws Exception
     */
    @Override
    public void destroy() throws Exception
    {
        // unregister ourselves with the EventPublisher
        eventPublisher.unregister(this);
    }
    
    // Handles an IssueEvent
    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) {
        // The event type id picks both the subscription column in getDevicesToNotify and the
        // message text below.
        final Long eventTypeId = issueEvent.getEventTypeId();
        final Issue issue = issueEvent.getIssue();
        final ApplicationUser initiatingUser = issueEvent.getUser();
        final IssueManager manager = ComponentAccessor.getIssueManager();
        
        // Raw list because it mixes the watcher objects from the manager with the assignee and
        // reporter; getDevicesToNotify accepts either ApplicationUser or User entries.
        List usersToNotify = new ArrayList<>();
        
        // Add watchers
        if (initiatingUser instanceof ApplicationUser) {
         	usersToNotify.addAll(manager.getWatchersFor(issue));
        } else {
        	usersToNotify.addAll(manager.getWatchers(issue));
        }

        // Add assignee if applicable
        if (issue.getAssignee() != null) {
        	// The assignee and reporter may already be watchers; the HashSet pass below removes
        	// such repeats.
        	usersToNotify.add(issue.getAssignee());
        }

        // Add reporter if applicable
        if (issue.getReporter() != null) {
        	usersToNotify.add(issue.getReporter());
        }

        // Limit to non-duplicates
        HashSet hash = new HashSet();
        // The HashSet keeps one copy of each user by equals and hashCode, but the list order
        // afterwards follows the set's iteration order rather than insertion order.
        hash.addAll(usersToNotify);
        usersToNotify.clear();
        // Duplicates are gone before this point, so the single List.remove that follows, which
        // drops only the first match, is enough to exclude the initiating user entirely.
        usersToNotify.addAll(hash);
        
        // Remove trigger user
        usersToNotify.remove(initiatingUser);
        
        // Get devices based on users and eventype
        if (!usersToNotify.isEmpty()) {
        	
        	// Used only by the commented, updated and worklogged messages; it stays Anonymous when
        	// the event carries no user.
        	String displayName = "Anonymous";
        	if (initiatingUser instanceof ApplicationUser) {
        		displayName = initiatingUser.getDisplayName();
        	} else if (initiatingUser != null) {
        		displayName = ((User) initiatingUser).getDisplayName();
        	}
        	
        	// Get Devices
        	Device[] devices = this.getDevicesToNotify(usersToNotify, eventTypeId);
	        // Every branch below assigns message, and event ids not listed fall through to the
	        // generic "has been modified" text.
	        String message;
	        
	        // Trim Summary if necessary to 80 chars
  	        final String trcSummary = this.truncate(issue.getSummary(), 80);	        
	        
	        // Let's form a message
	        if (eventTypeId.equals(EventType.ISSUE_ASSIGNED_ID)) {
	        	// A null assignee selects the shorter wording; otherwise the assignee's display
	        	// name is added, e.g. "ABC-1 (Fix login) has been assigned to" followed by that
	        	// name.
	        	if (issue.getAssignee() == null) {
	            	message = String.format("%s (%s) has been assigned", issue.getKey(), trcSummary);
	        	} else {
	            	message = String.format("%s (%s) has been assigned to %s", issue.getKey(), trcSummary, issue.getAssignee().getDisplayName());
	        	}
	        } else if (eventTypeId.equals(EventType.ISSUE_CLOSED_ID)) {
	        	if (issue.getAssignee() == null) {
	            	message = String.format("%s (%s) has been closed", issue.getKey(), trcSummary);
	        	} else {
	            	message = String.format("%s (%s) assigned to %s has been closed", issue.getKey(), trcSummary, issue.getAssignee().getDisplayName());
	        	} 
	        } else if (eventTypeId.equals(EventType.ISSUE_COMMENT_EDITED_ID)) {
            	message = String.format("%s (%s) a comment has been edited", issue.getKey(), trcSummary); 
	        } else if (eventTypeId.equals(EventType.ISSUE_COMMENTED_ID)) {
	        	message = String.format("%s (%s) has been commented on by %s", issue.getKey(), trcSummary, displayName);
	        } else	if (eventTypeId.equals(EventType.ISSUE_CREATED_ID)) {
	        	if (issue.getAssignee() == null) {
		            message = String.format("%s (%s) has been created", issue.getKey(), trcSummary);
	        	} else {
	        		message = String.format("%s (%s) has been created and assigned to %s", issue.getKey(), trcSummary, issue.getAssignee().getDisplayName());
	        	}
	        } else if (eventTypeId.equals(EventType.ISSUE_DELETED_ID)) {
	        	message = String.format("%s (%s) has been deleted", issue.getKey(), trcSummary);
	        } else if (eventTypeId.equals(EventType.ISSUE_GENERICEVENT_ID)) {
            	message = String.format("%s (%s) generic event", issue.getKey(), trcSummary);
	        } else if (eventTypeId.equals(EventType.ISSUE_MOVED_ID)) {
	        	if (issue.getAssignee() == null) {
	            	message = String.format("%s (%s) has been moved", issue.getKey(), trcSummary);
	        	} else {
	            	message = String.format("%s (%s) assigned to %s has been moved", issue.getKey(), trcSummary, issue.getAssignee().getDisplayName());
	        	}
	        } else if (eventTypeId.equals(EventType.ISSUE_REOPENED_ID)) {
	        	if (issue.getAssignee() == null) {
	            message = String.format("%s (%s) has been reopened", issue.getKey(), trcSummary);
	        	} else {
	        		message = String.format("%s (%s) assigned to %s has been reopened", issue.getKey(), trcSummary, issue.getAssignee().getDisplayName());
	        	}
	        } else if (eventTypeId.equals(EventType.ISSUE_RESOLVED_ID)) {
	        	if (issue.getAssignee() == null) {
	            	message = String.format("%s (%s) has been resolved", issue.getKey(), trcSummary);
	        	} else {
	            	message = String.format("%s (%s) assigned to %s has been resolved", issue.getKey(), trcSummary, issue.getAssignee().getDisplayName());
	        	}
	        } else if (eventTypeId.equals(EventType.ISSUE_UPDATED_ID)) {
	        	message = String.format("%s (%s) has been updated by %s", issue.getKey(), trcSummary, displayName);
	        } else if (eventTypeId.equals(EventType.ISSUE_WORKLOG_DELETED_ID)) {
            	message = String.format("%s (%s) a worklog has been deleted", issue.getKey(), trcSummary); 
	        } else if (eventTypeId.equals(EventType.ISSUE_WORKLOG_UPDATED_ID)) {
            	message = String.format("%s (%s) a worklog has been updated", issue.getKey(), trcSummary); 
	        } else if (eventTypeId.equals(EventType.ISSUE_WORKLOGGED_ID)) {
            	message = String.format("%s (%s) work has been logged by %s", issue.getKey(), trcSummary, displayName); 
	        } else if (eventTypeId.equals(EventType.ISSUE_WORKSTARTED_ID)) {
            	message = String.format("%s (%s) work has been started", issue.getKey(), trcSummary); 
	        } else if (eventTypeId.equals(EventType.ISSUE_WORKSTOPPED_ID)) {
            	message = String.format("%s (%s) work has stopped", issue.getKey(), trcSummary); 
	        } else {
	        	message = String.format("%s (%s) has been modified", issue.getKey(), trcSummary);
	        }

	        // Let's log some stuff
            if (Configuration.isDebug) {
            	// Debug output goes to standard output, and the license lookup runs one extra time
            	// here for the log line.
            	System.out.println("Eventype: " + eventTypeId);
            	System.out.println("License is valid: " + this.isValidLicense());
            	System.out.println("Devices: " + devices.length);
            	System.out.println("Users to notify: " + usersToNotify.size());
            }
			
            // APN Service
	        final APNService srv = new APNService();
	        // One APNService collects the iOS payloads for the whole event so they can be pushed
	        // together after the loop, while GCM messages are sent one at a time inside the loop.
	        final GCMService gcm = new GCMService();
	        
	        // Handle device tokens
            final ArrayList<String> androidDevices = new ArrayList<String>();
            // iosDevices only decides whether pushPayloads is needed; androidDevices is filled
            // alongside it.
            final ArrayList<String> iosDevices = new ArrayList<String>();
            
            // Only push if devices exist
            if (devices.length > 0) {
            	
            	// Check license
                if (this.isValidLicense()) {
                    // Each device is first checked for inactivity and then, if still active, sent
                    // or queued a notification.
                    for (Device device : devices)
                    {
	            		Date lastAccess = device.getLastAccessed();
	                	Date now = new Date();
                    	// The threshold is compared with the difference of two getTime values, so
                    	// it is in milliseconds.
                    	long threshold = Configuration.disableThreshold;
	                	long nowTime = now.getTime();
	                	long lastAccessTime = lastAccess.getTime();
	                	
	                	// Log some stuff
	                    if (Configuration.isDebug) {
	                    	System.out.println("Now: " + nowTime);
	                    	System.out.println("Last: " + lastAccessTime);
	                    }
	                    
	                    // Deactivate devices not accessed within the threshold
	                	long diff = nowTime - lastAccessTime;
	                	// For example, a device last accessed 10 days ago against a 7-day
	                	// threshold in milliseconds gets diff > threshold and is deactivated; a
	                	// diff exactly equal to the threshold keeps it active.
	                	if(diff > threshold) {
	                        if (Configuration.isDebug) {
	                        	System.out.println("Inactivate device: " + device.getDeviceId());
	                        }
	                		// Deactivating before the isActive check below means a stale device is
	                		// skipped in this same pass, and the save persists the flag even if a
	                		// push fails later.
	                		device.setActive(false);
	                		device.save();
	                	} 

	                	// Handle if active
	                	if (device.isActive()) {
	                		
	                		// The type is compared case-insensitively with "Android", and any
	                		// other value takes the iOS path.
	                		if (device.getDeviceType().equalsIgnoreCase("Android")) {
		                        // Let's retrieve all Android devices
	                			androidDevices.add(device.getDeviceId());
    	                        // Sent immediately for this one device, carrying the issue key,
    	                        // event id, profile and app ids for the app to use.
    	                        gcm.sendSingleMessage(message, device.getDeviceId(), issue.getKey(), eventTypeId, device.getProfileId(), device.getAppId());
		                	} else {
		                        // Let's retrieve all iOS devices
	                			iosDevices.add(device.getDeviceId());

	                			// Increase badge number
    	                        device.setBadgeNumber(device.getBadgeNumber()+1);
    	                        // The badge is raised and saved before the payload is built, so a
    	                        // device at 3 receives a payload with badge 4.
    	                        device.save();

                                if (Configuration.isDebug) {
                                	System.out.println("App: " + device.getAppId());
                                	System.out.println("Badges: " + device.getBadgeNumber());
                                }

                                // Only queues the payload; nothing reaches iOS devices until
                                // pushPayloads runs after the loop.
                                srv.createPayloads(device.getDeviceId(), message, issue.getKey(), eventTypeId, device.getProfileId(), device.getAppId(), device.getBadgeNumber());		                        
		                	}
	                	}
                    }
                    
                    // Push iOS payloads if applicable
                    if(iosDevices.size()>0) {
                    	// Sends all queued iOS payloads in one call and is skipped when no active
                    	// iOS device was seen.
                    	srv.pushPayloads();
                    }
                } 
            }    
        }
    }
    
    /*
     * Get all Devices according to:
     *  - Subscription to eventType
     *  - User in usersToNotify
     */
    public Device[] getDevicesToNotify(List<User> users, final long eventTypeId) {
    	
    	// Get list of user names
    	final ArrayList<String> userNames = new ArrayList<String>();
    	
    	// Let's determine the proper query based on eventTypeId
    	String eventCondition;
        
    	// Map eventTypeId to parameter
    	final HashMap<Long, String> map = new HashMap<Long, String>();
        // Maps each event id to the name of a per-event subscription column on Device, e.g. a
        // comment event maps to COMMENT_ADDED.
        map.put(EventType.ISSUE_CREATED_ID, "ISSUE_CREATED");
        map.put(EventType.ISSUE_UPDATED_ID, "ISSUE_UPDATED");
        map.put(EventType.ISSUE_ASSIGNED_ID, "ISSUE_ASSIGNED");
        map.put(EventType.ISSUE_RESOLVED_ID, "ISSUE_RESOLVED");
        map.put(EventType.ISSUE_REOPENED_ID, "ISSUE_REOPENED");
        map.put(EventType.ISSUE_CLOSED_ID, "ISSUE_CLOSED");
        map.put(EventType.ISSUE_DELETED_ID, "ISSUE_DELETED");
        map.put(EventType.ISSUE_MOVED_ID, "ISSUE_MOVED");
        map.put(EventType.ISSUE_COMMENTED_ID, "COMMENT_ADDED");
        map.put(EventType.ISSUE_COMMENT_EDITED_ID, "COMMENT_MODIFIED");
        map.put(EventType.ISSUE_WORKLOGGED_ID, "WORKLOG_ADDED");
        map.put(EventType.ISSUE_WORKSTARTED_ID, "WORK_STARTED");
        map.put(EventType.ISSUE_WORKSTOPPED_ID, "WORK_STOPPED");
        map.put(EventType.ISSUE_WORKLOG_UPDATED_ID, "WORKLOG_UPDATED");
        map.put(EventType.ISSUE_WORKLOG_DELETED_ID, "WORKLOG_DELETED");
        map.put(EventType.ISSUE_GENERICEVENT_ID, "GENERIC_EVENT");
        
        // Check for the occurrence and formulate query
        if(map.get(eventTypeId) != null){
        	if(Configuration.isDebug) {
            	// In debug mode the flag column is compared with the number 1; otherwise it is
            	// compared with the string '1'.
            	eventCondition = String.format("%s = 1",map.get(eventTypeId));
            } else {
            	eventCondition = String.format("%s = '1'",map.get(eventTypeId));
            }
        } else {
            // "1=1" keeps the AND clause valid and matches regardless of subscription, so event
            // types missing from the map reach every device of the listed users.
            eventCondition = "1=1";
        }

        // Entries may be ApplicationUser or User, so each is cast to read its name for the
        // USER_NAME match, and null entries are skipped.
        for( Object u : users){
        	if(u != null) {
	        	if(u instanceof ApplicationUser) {
		        	userNames.add(((ApplicationUser)u).getName());
	        	} else {
	        		userNames.add(((User)u).getName());
	        	}
        	}
        }
    	// Builds one "?" per user name, so names [a, b] give "USER_NAME IN (?, ?) AND
    	// ISSUE_CREATED = '1'" for a created event.
    	final String placeholderCommaList = Joiner.on(", ").join(Iterables.transform(userNames, Functions.constant("?")));
    	// The bound values follow the order of the placeholders.
    	final Object[] matchValuesArray = Iterables.toArray(userNames, String.class);
    	// Column names come only from the fixed map above, while user names enter the query as
    	// bound parameters.
    	final Device[] devices = ao.find(Device.class,Query.select().where("USER_NAME IN (" + placeholderCommaList + ") AND " + eventCondition, matchValuesArray));
    	
    	// Let's log some stuff
        if (Configuration.isDebug) {
        	System.out.println("Event Type: " + eventTypeId + "\nQuery: " + eventCondition);
        	System.out.println("USER_NAME IN (" + placeholderCommaList + ") AND " + eventCondition);
        	System.out.println("User names: " + userNames.toString());
	        for (int i=0; i<devices.length;i++){
	              System.out.println("Sending APN to: "+devices[i].getUserName());
	        }
        }

    	// May be empty when no device matches, which the caller handles by skipping the push.
    	return devices;
    }
    
    // Get list of all devices
	public ArrayList<Device> devicesToNotify(String assignee, final Long eventTypeId){
		// Filled by the callback, which executeInTransaction runs before returning, so the list is
		// complete when returned.
		final ArrayList<Device> devices = new ArrayList<Device>();
	    ao.executeInTransaction(new TransactionCallback<Void>() {
	        public Void doInTransaction()
	        {
	        	// A find with no query returns every stored Device row.
	        	final Device[] retrievedDevices = ao.find(Device.class);
	        	for (Device device : retrievedDevices)
                {
                	devices.add(device);
                }
	            return null;
	        }
	    });
		return devices;
	}
	
	public boolean isValidLicense() {
		
		// When the configuration does not require a license, pushes are always allowed.
		if(!Configuration.requireLicense){
			return true;
		}
		
    	try {
			// getLicense yields an option, and an undefined one means no license is installed, so
			// pushing is refused.
			if(!licenseManager.getLicense().isDefined()){
				return false;
			} else {
				PluginLicense pluginLicense = (PluginLicense) licenseManager.getLicense().get();
				// A license counts as valid only when its error option is undefined.
				if(!pluginLicense.getError().isDefined()){
					return true;
				}
				return false;
			}
		} catch (Exception e) {
			// Any exception during the lookup is treated as an invalid license, so the push is
			// skipped instead of the exception leaving the event handler.
			return false;
		}
    }

    /**
     * Returns null unchanged and leaves strings no longer than length intact; longer ones are cut
     * to length characters and get "..." appended, so the result can be three characters over the
     * limit.
     */
    public static String truncate(String value, int length)
    {
        if (value != null && value.length() > length)
            value = value.substring(0, length)+"...";
        return value;
    }
}

// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.jira.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface IssueManager {
    MutableIssue getIssueObject(String key);

    List<ApplicationUser> getWatchersFor(Issue issue);

    List<User> getWatchers(Issue issue);
}

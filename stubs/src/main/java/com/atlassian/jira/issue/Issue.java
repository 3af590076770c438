// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.user.ApplicationUser;

public interface Issue {
    String getKey();

    String getSummary();

    ApplicationUser getAssignee();

    ApplicationUser getReporter();
}

// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.jira.component;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;

/** Static access to the host's components; the host hands them in when it starts. */
public final class ComponentAccessor {
    private static IssueManager issueManager;
    private static JiraAuthenticationContext jiraAuthenticationContext;

    private ComponentAccessor() {
    }

    public static void initialise(IssueManager issues, JiraAuthenticationContext authenticationContext) {
        issueManager = issues;
        jiraAuthenticationContext = authenticationContext;
    }

    public static IssueManager getIssueManager() {
        return issueManager;
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return jiraAuthenticationContext;
    }
}

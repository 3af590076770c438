// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.jira.issue.issuetype;

/** The plugin only hands issue types on. */
public interface IssueType {
}

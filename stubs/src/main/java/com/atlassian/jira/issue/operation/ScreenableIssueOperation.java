// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.jira.issue.operation;

/** An issue operation that has a screen: create, edit or view. */
public interface ScreenableIssueOperation {
}

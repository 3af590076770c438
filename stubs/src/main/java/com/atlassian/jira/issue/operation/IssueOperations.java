// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.jira.issue.operation;

public interface IssueOperations {
    ScreenableIssueOperation CREATE_ISSUE_OPERATION = new ScreenableIssueOperation() {
    };
    ScreenableIssueOperation EDIT_ISSUE_OPERATION = new ScreenableIssueOperation() {
    };
    ScreenableIssueOperation VIEW_ISSUE_OPERATION = new ScreenableIssueOperation() {
    };
}

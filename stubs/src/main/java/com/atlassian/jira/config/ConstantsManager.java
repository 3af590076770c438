// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

public interface ConstantsManager {
    IssueType getIssueTypeObject(String id);
}

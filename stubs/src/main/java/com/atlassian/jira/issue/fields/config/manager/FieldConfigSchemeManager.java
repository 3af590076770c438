// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;

public interface FieldConfigSchemeManager {
    FieldConfigScheme getRelevantConfigScheme(Project project, CustomField field);
}

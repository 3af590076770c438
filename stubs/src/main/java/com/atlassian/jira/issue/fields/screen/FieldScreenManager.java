// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

public interface FieldScreenManager {
    List<FieldScreenTab> getFieldScreenTabs(FieldScreen screen);
}

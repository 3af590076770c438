// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.jira.project;

/** The plugin only hands projects on. */
public interface Project {
}

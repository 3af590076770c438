// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {
    /** The user that the current request logged in as, null for an anonymous request. */
    ApplicationUser getLoggedInUser();

    default boolean isLoggedInUser() {
        return getLoggedInUser() != null;
    }
}

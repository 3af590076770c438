// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.jira.security.xsrf;

import javax.servlet.http.HttpServletRequest;

/** The token that a page hands on in its links and forms, so that a request from another site can be told apart. */
public interface XsrfTokenGenerator {
    String generateToken(HttpServletRequest request);

    boolean validateToken(HttpServletRequest request, String token);
}

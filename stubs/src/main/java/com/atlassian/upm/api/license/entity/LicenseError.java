// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.upm.api.license.entity;

/** The plugin only reads a licence error's name; the refusing licence stand-in issues no licence, so none is named here. */
public enum LicenseError {
}

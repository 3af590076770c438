// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.jira.web.action.admin.translation;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.Locale;

public interface TranslationManager {
    /** The custom field's name in that locale, or the empty string where it has no translation. */
    String getCustomFieldNameTranslation(CustomField field, Locale locale);
}

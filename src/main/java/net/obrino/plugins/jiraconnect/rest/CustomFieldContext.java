/*
 * REST resource that takes a project key and a custom field id and finds the field configuration
 * scheme of that field that applies to the project. It returns the id of that scheme's
 * configuration as a CustomFieldContextModel. Jira passes the managers in through the constructor,
 * and the lookup reads the project, custom field and scheme managers. An unknown project, an
 * unknown field, or a field with no applicable scheme each produce a 404 with no body.
 */
package net.obrino.plugins.jiraconnect.rest;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/customfieldcontext")
public class CustomFieldContext {

    private final FieldManager fieldManager;
    private final FieldScreenManager fieldScreenManager;
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final ConstantsManager constantsManager;
    private final TranslationManager translationManager;
    private final CustomFieldManager customFieldManager;
    private final FieldConfigSchemeManager fieldConfigSchemeManager;

    /**
     * Each manager is stored as given; the instance keeps no other state, so one instance can
     * answer many requests.
     */
    public CustomFieldContext(FieldManager fieldManager, FieldScreenManager fieldScreenManager, IssueTypeScreenSchemeManager issueTypeScreenSchemeManager, IssueManager issueManager, ProjectManager projectManager, ConstantsManager constantsManager, TranslationManager translationManager, CustomFieldManager customFieldManager, FieldConfigSchemeManager fieldConfigSchemeManager) {
        this.fieldManager = fieldManager;
        this.fieldScreenManager = fieldScreenManager;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
        this.issueManager = issueManager;
        this.projectManager =projectManager;
        this.constantsManager = constantsManager;
        this.translationManager = translationManager;
        this.customFieldManager = customFieldManager;
        this.fieldConfigSchemeManager = fieldConfigSchemeManager;
    }

    @GET
    @Path("project/{projectKey}/customfield/{customFieldId}")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getCustomFieldContext(@PathParam("customFieldId") Long customFieldId, @PathParam("projectKey") String projectKey)
    {
        // The project is looked up by its current key only, and the custom field by its numeric
        // id.
        Project project = projectManager.getProjectByCurrentKey(projectKey);
        CustomField customField = customFieldManager.getCustomFieldObject(customFieldId);

        // Both lookups must succeed; if either is null, control skips to the 404 at the end of the
        // method.
        if(customField!=null && project!=null)
        {
            // A null result means the field has no configuration scheme that covers this project,
            // which is answered with its own 404.
            FieldConfigScheme fieldConfigScheme =
                    fieldConfigSchemeManager.getRelevantConfigScheme(
                            project, customField);
            if(fieldConfigScheme==null)
                return Response.status(404).entity(null).build();

            // The single configuration of the scheme supplies the id that the client receives as
            // customFieldContextId; the field id and project key are echoed back from the request.
            FieldConfig fieldConfig = fieldConfigScheme.getOneAndOnlyConfig();
            CustomFieldContextModel model = new CustomFieldContextModel();
            model.setCustomFieldContextId(fieldConfig.getId());
            model.setCustomFieldId(customFieldId);
            model.setProjectKey(projectKey);

            return Response.status(200).entity(model).build();
        }

        return Response.status(404).entity(null).build();
    }
}

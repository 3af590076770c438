/*
 * REST resource that resolves which Jira screen applies to an operation and returns it as a
 * FormModel. One endpoint starts from an existing issue and fills in only the screen's id and
 * name. The other starts from a project key and issue type id and also walks the screen's tabs and
 * their fields, building TabModel and FieldModel lists. Both endpoints turn the operation path
 * segment into a screen operation through getIssueOperation. Field names are given in the
 * requested locale where a custom field translation exists, and otherwise fall back to the field's
 * own name.
 */
package net.obrino.plugins.jiraconnect.rest;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.operation.ScreenableIssueOperation;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/screen")
public class Forms {

    private final FieldManager fieldManager;
    private final FieldScreenManager fieldScreenManager;
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final ConstantsManager constantsManager;
    private final TranslationManager translationManager;
    private final CustomFieldManager customFieldManager;

    /**
     * The managers are stored as injected; the resource holds no per-request state.
     */
    public Forms(FieldManager fieldManager, FieldScreenManager fieldScreenManager, IssueTypeScreenSchemeManager issueTypeScreenSchemeManager, IssueManager issueManager, ProjectManager projectManager, ConstantsManager constantsManager, TranslationManager translationManager, CustomFieldManager customFieldManager) {
        this.fieldManager = fieldManager;
        this.fieldScreenManager = fieldScreenManager;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
        this.issueManager = issueManager;
        this.projectManager =projectManager;
        this.constantsManager = constantsManager;
        this.translationManager = translationManager;
        this.customFieldManager = customFieldManager;
    }

    @GET
    @Path("{operation}/{issueKey}")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getFormByIssue(@PathParam("issueKey") String issueKey, @PathParam("operation") String operation, @QueryParam("locale") String localeString)
    {
        // An unknown issue key returns 404 before any scheme lookup is done.
        MutableIssue issue = issueManager.getIssueObject(issueKey);
        if(issue==null)
            return Response.status(404).entity(null).build();
        // The issue's project and type select its field screen scheme, and the requested operation
        // then picks one screen out of that scheme.
        FieldScreenScheme fieldScreenScheme = issueTypeScreenSchemeManager.getFieldScreenScheme(issue);
        FieldScreen screen = fieldScreenScheme.getFieldScreen(getIssueOperation(operation));
        FormModel model = new FormModel();

        // This endpoint fills in only the id and name; unlike getFormByIssueType, it never sets
        // the tabs.
        model.setFormId(screen.getId().intValue());
        model.setName(screen.getName());

        return Response.status(200).entity(model).build();
    }

    /**
     * Matching is exact and case-sensitive: "edit" and "create" select those operations, and any
     * other string, for example "Edit" or "view", selects the view operation.
     */
    private ScreenableIssueOperation getIssueOperation(String operation)
    {
        if(operation.equals("edit")) {
            return IssueOperations.EDIT_ISSUE_OPERATION;
        } else if (operation.equals("create")) {
            return IssueOperations.CREATE_ISSUE_OPERATION;
        } else
            return IssueOperations.VIEW_ISSUE_OPERATION;
    }

    @GET
    @Path("{operation}/{projectKey}/{issueTypeId}")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getFormByIssueType(@PathParam("issueTypeId") String issueTypeId, @PathParam("operation") String operation, @PathParam("projectKey") String projectKey, @QueryParam("locale") String localeString)
    {
        // Only the project is checked for existence here; the issue type id goes straight to the
        // constants manager.
        final Project project = projectManager.getProjectByCurrentKey(projectKey);
        if(project==null)
            return Response.status(404).entity(null).build();
        // The project's issue type screen scheme is resolved first, because the field screen
        // scheme depends on both the project and the issue type.
        final IssueTypeScreenScheme issueTypeScreenScheme =
                issueTypeScreenSchemeManager.getIssueTypeScreenScheme(
                        project);

        final IssueType issueType =
                constantsManager.getIssueTypeObject(issueTypeId);
        final FieldScreenScheme fieldScreenScheme =
                issueTypeScreenScheme.getEffectiveFieldScreenScheme(
                        issueType);

        FieldScreen screen = fieldScreenScheme.getFieldScreen(getIssueOperation(operation));

        // The tabs are processed in the order the manager returns them, and the models keep that
        // order.
        List<FieldScreenTab> fieldScreenTabs = fieldScreenManager.getFieldScreenTabs(screen);

        FormModel model = new FormModel();
        ArrayList<TabModel> tabModels = new ArrayList<TabModel>();

        for(FieldScreenTab tab : fieldScreenTabs)
        {
            List<FieldScreenLayoutItem> fieldScreenLayoutItems = tab.getFieldScreenLayoutItems();
            TabModel tabModel = new TabModel();

            tabModel.setName(tab.getName());

            ArrayList<FieldModel> fieldModels = new ArrayList<FieldModel>();
            // The field list is attached to the tab before it is filled; because it is the same
            // list object, the fields added below still show up in the tab.
            tabModel.setFields(fieldModels);

            tabModels.add(tabModel);

            for(FieldScreenLayoutItem fieldScreenLayoutItem : fieldScreenLayoutItems)
            {
                OrderableField orderableField = fieldScreenLayoutItem.getOrderableField();
                // Layout items that have no orderable field are skipped, so a tab can end up with
                // an empty field list.
                if(orderableField!=null)
                {
                    FieldModel fieldModel = new FieldModel();

                    fieldModel.setId(orderableField.getId());

                    // Non-custom fields or missing translations fall back to the plain field name
                    try {
                        CustomField customField = customFieldManager.getCustomFieldObject(orderableField.getId());
                        // A missing locale query parameter passes null here, and forLanguageTag
                        // throws on null, so the catch falls back to the plain field name.
                        Locale locale = Locale.forLanguageTag(localeString);
                        String translatedFieldName = translationManager.getCustomFieldNameTranslation(customField, locale);

                        // A null translation would throw on equals and is caught as well, so both
                        // a null and an empty translation lead to the field's own name.
                        if(translatedFieldName.equals(""))
                            fieldModel.setName(orderableField.getName());
                        else
                            fieldModel.setName(translatedFieldName);
                    } catch (Exception ignored) {
                        fieldModel.setName(orderableField.getName());
                    }

                    fieldModels.add(fieldModel);
                }
            }
        }

        // The Long screen id is converted to int because the model stores an int.
        model.setFormId(screen.getId().intValue());
        model.setName(screen.getName());
        model.setTabs(tabModels);

        return Response.status(200).entity(model).build();
    }
}

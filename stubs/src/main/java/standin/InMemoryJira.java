// Stand-in for Jira's issue, project, screen, field and translation managers, which are not served: an in-memory
// Jira read from a JSON data file (see example-data.json beside stubs/pom.xml).
package standin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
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
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Serves every one of these Jira managers from a single Data object read from the JSON file at
 * construction; no method here changes that data, so users, issues, fields and screens stay as the
 * file gives them for as long as the host runs.
 */
public class InMemoryJira implements IssueManager, ProjectManager, ConstantsManager, CustomFieldManager, FieldManager,
        FieldScreenManager, IssueTypeScreenSchemeManager, FieldConfigSchemeManager, TranslationManager {

    public static class Person implements ApplicationUser, User {
        public String name, displayName, password;
        public boolean systemAdmin;

        public String getName() { return name; }

        public String getDisplayName() { return displayName; }
    }

    public static class Type implements IssueType {
        public String id, name;
    }

    /** A system field, or a custom field where the id is customfield_&lt;number&gt;. */
    public static class Field implements CustomField {
        public String id, name;
        /** The custom field's name by language. */
        public Map<String, String> translations = new HashMap<>();
        /** The custom field's field configuration id by project key. */
        public Map<String, Long> configs = new HashMap<>();

        public String getId() { return id; }

        public String getName() { return name; }
    }

    public static class Tab {
        public String name;
        public List<String> fields = new ArrayList<>();
    }

    public static class Screen implements FieldScreen {
        public Long id;
        public String name;
        public List<Tab> tabs = new ArrayList<>();

        public Long getId() { return id; }

        public String getName() { return name; }
    }

    public static class Proj implements Project {
        public String key, name;
        /** The issue type screen scheme: screen ids by issue type id ("default" for the others), then by operation. */
        public Map<String, Map<String, Long>> screenScheme = new HashMap<>();
    }

    public static class Ticket {
        public String key, summary, project, type, assignee, reporter;
        public List<String> watchers = new ArrayList<>();
    }

    public static class Data {
        public List<Person> users = new ArrayList<>();
        public List<Type> issueTypes = new ArrayList<>();
        public List<Field> fields = new ArrayList<>();
        public List<Screen> screens = new ArrayList<>();
        public List<Proj> projects = new ArrayList<>();
        public List<Ticket> issues = new ArrayList<>();
    }

    private class IssueObject implements MutableIssue {
        private final Ticket ticket;

        IssueObject(Ticket ticket) { this.ticket = ticket; }

        public String getKey() { return ticket.key; }

        public String getSummary() { return ticket.summary; }

        public ApplicationUser getAssignee() { return user(ticket.assignee); }

        public ApplicationUser getReporter() { return user(ticket.reporter); }
    }

    private final Data data;

    public InMemoryJira(File dataFile) throws IOException {
        data = new ObjectMapper().readValue(dataFile, Data.class);
    }

    private static <T> T find(List<T> list, Predicate<T> match) {
        return list.stream().filter(match).findFirst().orElse(null);
    }

    public Person user(String name) {
        // User names match case-sensitively here, unlike Jira, where user names are
        // case-insensitive, so a name given in another case finds no one.
        return find(data.users, user -> user.name.equals(name));
    }

    public MutableIssue getIssueObject(String key) {
        Ticket ticket = find(data.issues, issue -> issue.key.equals(key));
        return ticket == null ? null : new IssueObject(ticket);
    }

    private List<Person> watchers(Issue issue) {
        List<Person> watchers = new ArrayList<>();
        for (String name : ((IssueObject) issue).ticket.watchers)
            watchers.add(user(name));
        return watchers;
    }

    public List<ApplicationUser> getWatchersFor(Issue issue) {
        return new ArrayList<>(watchers(issue));
    }

    public List<User> getWatchers(Issue issue) {
        return new ArrayList<>(watchers(issue));
    }

    public Project getProjectByCurrentKey(String key) {
        return find(data.projects, project -> project.key.equals(key));
    }

    public IssueType getIssueTypeObject(String id) {
        return find(data.issueTypes, type -> type.id.equals(id));
    }

    private Field field(String id) {
        return find(data.fields, field -> field.id.equals(id));
    }

    public CustomField getCustomFieldObject(Long id) {
        return field("customfield_" + id);
    }

    public CustomField getCustomFieldObject(String id) {
        return id.startsWith("customfield_") ? field(id) : null;
    }

    public List<FieldScreenTab> getFieldScreenTabs(FieldScreen screen) {
        List<FieldScreenTab> tabs = new ArrayList<>();
        for (Tab tab : ((Screen) screen).tabs)
            tabs.add(new FieldScreenTab() {
                public String getName() { return tab.name; }

                public List<FieldScreenLayoutItem> getFieldScreenLayoutItems() {
                    List<FieldScreenLayoutItem> items = new ArrayList<>();
                    for (String id : tab.fields)
                        items.add(() -> field(id));
                    return items;
                }
            });
        return tabs;
    }

    public FieldScreenScheme getFieldScreenScheme(Issue issue) {
        Ticket ticket = ((IssueObject) issue).ticket;
        return getIssueTypeScreenScheme(getProjectByCurrentKey(ticket.project))
                .getEffectiveFieldScreenScheme(getIssueTypeObject(ticket.type));
    }

    public IssueTypeScreenScheme getIssueTypeScreenScheme(Project project) {
        Map<String, Map<String, Long>> scheme = ((Proj) project).screenScheme;
        return issueType -> {
            Map<String, Long> screens = issueType == null ? null : scheme.get(((Type) issueType).id);
            Map<String, Long> effective = screens == null ? scheme.get("default") : screens;
            return operation -> find(data.screens, screen -> screen.id.equals(effective.get(name(operation))));
        };
    }

    private static String name(ScreenableIssueOperation operation) {
        if (operation == IssueOperations.CREATE_ISSUE_OPERATION)
            return "create";
        return operation == IssueOperations.EDIT_ISSUE_OPERATION ? "edit" : "view";
    }

    public FieldConfigScheme getRelevantConfigScheme(Project project, CustomField field) {
        Long config = ((Field) field).configs.get(((Proj) project).key);
        return config == null ? null : () -> () -> config;
    }

    public String getCustomFieldNameTranslation(CustomField field, Locale locale) {
        return ((Field) field).translations.getOrDefault(locale.getLanguage(), "");
    }
}

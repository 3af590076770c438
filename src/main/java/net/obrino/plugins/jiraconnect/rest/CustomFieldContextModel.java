/*
 * JAXB payload with root element "context", holding the custom field id, the id of the field
 * configuration that applies in the project, and the project key.
 */
package net.obrino.plugins.jiraconnect.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "context")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFieldContextModel {

    /**
     * The ids are primitive longs, so an id that was never set is written as 0 rather than left
     * out; only projectKey can be absent.
     */
    @XmlElement(name = "customFieldId")
    private long customFieldId;

    @XmlElement(name = "customFieldContextId")
    private long customFieldContextId;
    
    @XmlElement(name = "projectKey")
    private String projectKey;

    public CustomFieldContextModel() {}

    public long getCustomFieldId() {return customFieldId;}

    public void setCustomFieldId(long customFieldId) { this.customFieldId = customFieldId;}

    public long getCustomFieldContextId() {return customFieldContextId;}

    public void setCustomFieldContextId(long customFieldContextId) { this.customFieldContextId = customFieldContextId;}

    public String getProjectKey() {return projectKey;}

    public void setProjectKey(String projectKey) {this.projectKey=projectKey;}
}

/*
 * JAXB model of a screen: its id, name and tabs. The tests' JSON leaves out tabs that are unset,
 * as in {"formId":2,"name":"Bug Screen"} for an issue's screen, and lists them for a project's
 * screen.
 */
package net.obrino.plugins.jiraconnect.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "form")
@XmlAccessorType(XmlAccessType.FIELD)
public class FormModel {

    @XmlElement(name = "formId")
    private int formId;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "tabs")
    private List<TabModel> tabs;

    public void setFormId(int formId) { this.formId = formId; }

    public void setName(String name) { this.name = name; }

    public void setTabs(List<TabModel> tabs) { this.tabs = tabs; }
}

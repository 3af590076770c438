/*
 * JAXB model of one screen tab: its name and its fields in screen order, for example Details with
 * summary, issuetype and customfield_10000 in the tests.
 */
package net.obrino.plugins.jiraconnect.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tab")
@XmlAccessorType(XmlAccessType.FIELD)
public class TabModel {

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "fields")
    private List<FieldModel> fields;

    public void setName(String name) { this.name = name; }

    public void setFields(List<FieldModel> fields) { this.fields = fields; }
}

/*
 * JAXB model of one screen field, serialized as its id and display name, for example
 * {"id":"summary","name":"Summary"} inside a tab of the screen resource.
 */
package net.obrino.plugins.jiraconnect.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "field")
@XmlAccessorType(XmlAccessType.FIELD)
public class FieldModel {

    @XmlElement(name = "id")
    private String id;

    @XmlElement(name = "name")
    private String name;

    public void setId(String id) { this.id = id; }

    public void setName(String name) { this.name = name; }
}

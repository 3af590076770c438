/*
 * JAXB model of the anonymous device info answer: the plugin version, build, name and guid,
 * whether the licence is valid, and the device settings nested as configuration.
 */
package net.obrino.plugins.jiraconnect.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "info")
@XmlAccessorType(XmlAccessType.FIELD)
public class InfoModel {

    @XmlElement(name = "version")
    private String version;

    @XmlElement(name = "build")
    private int build;

    @XmlElement(name = "name")
    private String name;

    /**
     * The tests' info answer has no guid key even when ?guid=abc is passed, so an unset guid is
     * left out of the JSON.
     */
    @XmlElement(name = "guid")
    private String guid;

    @XmlElement(name = "validLicense")
    private boolean validLicense;

    /**
     * Serialized as an object with allowStoringPasswordOnDevice and allowCachingOnDevice.
     */
    @XmlElement(name = "configuration")
    private ConfigurationModel configuration;

    public void setVersion(String version) { this.version = version; }

    public void setBuild(int build) { this.build = build; }

    public void setName(String name) { this.name = name; }

    public void setGuid(String guid) { this.guid = guid; }

    public void setValidLicense(boolean validLicense) { this.validLicense = validLicense; }

    public void setConfiguration(ConfigurationModel configuration) { this.configuration = configuration; }
}

/*
 * Carries two device permission flags, storing passwords and caching on a device, serialized by
 * field access as a JAXB "configuration" element.
 */
package net.obrino.plugins.jiraconnect.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationModel {

    /**
     * Both flags start as true, so a model built without calling the setters reports both
     * permissions as granted.
     */
    @XmlElement(name = "allowStoringPasswordOnDevice")
    private Boolean allowStoringPasswordOnDevice=true;

    @XmlElement(name = "allowCachingOnDevice")
    private Boolean allowCachingOnDevice=true;

    public ConfigurationModel() {
    }

    public boolean getAllowStoringPasswordOnDevice() {return allowStoringPasswordOnDevice;}

    public void setAllowStoringPasswordOnDevice(boolean allowStoringPasswordOnDevice) { this.allowStoringPasswordOnDevice = allowStoringPasswordOnDevice; }

    public boolean getAllowCachingOnDevice() {return allowCachingOnDevice;}

    public void setAllowCachingOnDevice(boolean allowCachingOnDevice) { this.allowCachingOnDevice = allowCachingOnDevice; }
    
}

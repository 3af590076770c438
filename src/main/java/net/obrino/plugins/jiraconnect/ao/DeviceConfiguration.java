/*
 * Active Objects table for the two device settings stored from the config page; its Boolean
 * columns may be null.
 */
package net.obrino.plugins.jiraconnect.ao;

import net.java.ao.Entity;

public interface DeviceConfiguration extends Entity {

    Boolean getAllowStoringPassword();
    void setAllowStoringPassword(Boolean allowStoringPassword);

    Boolean getAllowCachingOnDevice();
    void setAllowCachingOnDevice(Boolean allowCachingOnDevice);
}

/*
 * JAXB adapter mapping an Integer to a Boolean: null or 1 give true, other values false; true
 * unmarshals to 1, false to 0.
 */
package net.obrino.plugins.jiraconnect.rest;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BooleanAdapter extends XmlAdapter<Boolean, Integer> {

    @Override
    public Boolean marshal(Integer v) throws Exception {
    	return new Boolean(v==null || v==1);
    }

    @Override
    public Integer unmarshal(Boolean v) throws Exception {
        return new Integer(v?1:0);
    }
}

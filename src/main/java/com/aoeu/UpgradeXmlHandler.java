package com.aoeu;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the forced-upgrade file:
 * {@code <upgrade><obsolete versionName="..." versionCode="..." nag="once|always|force|enforce|wififorce"
 * url="..." message="..."/>...</upgrade>}. The lists are parallel, one entry per obsolete version;
 * a missing attribute is null.
 */
public class UpgradeXmlHandler extends DefaultHandler {

    public final List<String> nagTypes = new ArrayList<String>();
    public final List<String> versionNames = new ArrayList<String>();
    public final List<String> versionCodes = new ArrayList<String>();
    public final List<String> urls = new ArrayList<String>();
    public final List<String> messages = new ArrayList<String>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // localName is empty when the parser is not namespace-aware, and qName holds the name
        // then.
        final String name = localName.length() > 0 ? localName : qName;
        if ("obsolete".equals(name)) {
            // All five lists grow together, so index i refers to the same element in each. Add to
            // all of them or to none.
            nagTypes.add(attributes.getValue("nag"));
            versionNames.add(attributes.getValue("versionName"));
            versionCodes.add(attributes.getValue("versionCode"));
            urls.add(attributes.getValue("url"));
            messages.add(attributes.getValue("message"));
        }
    }
}

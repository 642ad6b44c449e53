/*
 * Holds a single NanoHTTPD request session, handed in through the constructor.
 */
package us.renlavex.tasker.models;

import fi.iki.elonen.NanoHTTPD;

public class AlexaDescriptionXML {

    public NanoHTTPD.IHTTPSession session;

    public AlexaDescriptionXML(NanoHTTPD.IHTTPSession session) {
        this.session = session;
    }

}

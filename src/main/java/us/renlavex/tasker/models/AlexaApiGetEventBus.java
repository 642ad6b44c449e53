/*
 * Holds a single NanoHTTPD request session, handed in through the constructor.
 */
package us.renlavex.tasker.models;

import fi.iki.elonen.NanoHTTPD;

public class AlexaApiGetEventBus {

    public NanoHTTPD.IHTTPSession session;

    public AlexaApiGetEventBus(NanoHTTPD.IHTTPSession session) {
        this.session = session;
    }

}

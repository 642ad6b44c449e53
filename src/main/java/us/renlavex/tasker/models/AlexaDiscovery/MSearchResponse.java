/*
 * Holds where a search reply came from, which local address received it, its location text and a
 * port index.
 */
package us.renlavex.tasker.models.AlexaDiscovery;

import java.net.InetAddress;

public class MSearchResponse {
    public InetAddress fromAddress;
    public int fromPort;
    public int length;
    public String localIpAddress;
    public String location;
    public int portIndex;
}

/*
 * Records one received search datagram, with its sender, length and raw text, and picks the ST
 * header line out of that text.
 */
package us.renlavex.tasker.models.AlexaDiscovery;

import java.net.InetAddress;

public class MSearch {
    public InetAddress fromAddress;
    public int fromPort;
    public int length;
    public int webServersCount;
    public String localIpAddress;
    public String rxData;
    public String st()
    {
        if(rxData==null||rxData.trim().length()<=0)
        {
            return null;
        }
        // Splits on \n only, so a trailing \r from CRLF input stays on the returned line.
        String[] lines = rxData.split("\n");
        for(String line:lines)
        {
            // Leading spaces are ignored for matching, but the returned line is whole: "  ST: x"
            // comes back as is, not as x.
            if(line.trim().startsWith("ST:"))
            {
                return line;
            }

        }
        return null;
    }
    public String responseST;

}

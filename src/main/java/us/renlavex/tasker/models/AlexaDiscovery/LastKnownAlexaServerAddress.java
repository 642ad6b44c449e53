/*
 * Holds a single local IP address string, which stays null until assigned.
 */
package us.renlavex.tasker.models.AlexaDiscovery;

public class LastKnownAlexaServerAddress {
    public String localIpAddress=null;
}

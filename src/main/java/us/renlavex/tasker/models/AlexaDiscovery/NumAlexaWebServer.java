/*
 * Keeps two counts, and both start at -1 rather than 0 until they are assigned.
 */
package us.renlavex.tasker.models.AlexaDiscovery;

public class NumAlexaWebServer {
    public int actualCount=-1;
    public int devicesCount=-1;
}

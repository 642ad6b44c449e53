/*
 * Declares an empty class that carries no fields or behaviour.
 */
package us.renlavex.tasker.models.AlexaDiscovery;

public class AlexaDiscoverResponse {
}

// Stand-in for eu.hgross.blaubot.core.IBlaubotDevice (Blaubot): a device of the in-process network.
package eu.hgross.blaubot.core;

public interface IBlaubotDevice {

    String getUniqueDeviceID();

    String getReadableName();
}

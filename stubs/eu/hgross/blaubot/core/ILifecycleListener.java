// Stand-in for eu.hgross.blaubot.core.ILifecycleListener (Blaubot): network events of a Blaubot.
package eu.hgross.blaubot.core;

public interface ILifecycleListener {

    void onConnected();

    void onDisconnected();

    void onDeviceJoined(IBlaubotDevice device);

    void onDeviceLeft(IBlaubotDevice device);

    void onPrinceDeviceChanged(IBlaubotDevice oldPrince, IBlaubotDevice newPrince);

    void onKingDeviceChanged(IBlaubotDevice oldKing, IBlaubotDevice newKing);
}

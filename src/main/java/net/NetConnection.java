package net;

/** A peer that a handover connector links to: its address key and the Wi-Fi channel to use. */
public interface NetConnection {
    int getChannelNumber();

    void setChannelNumber(int channelNumber);

    String getAddressKey();
}

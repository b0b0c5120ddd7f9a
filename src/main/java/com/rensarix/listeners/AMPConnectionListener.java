package com.rensarix.listeners;

/**
* Interface for listeners interested in the status of communication between the SDK and the AMP device.
 */
public interface AMPConnectionListener {

    /**
     * Indicates connectivity with the Amp device has been established.
     */
    public void onConnectedToAMP();

    /**
     * Indicates a failure to connect to the amp device.
     */
    public void onFailedToConnectToAMP(int errorCode, String errorMessage);
}

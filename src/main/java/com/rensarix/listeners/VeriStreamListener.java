package com.rensarix.listeners;

/**
 * Callback receiving each new VeriStream value as a plain int.
 */
public interface VeriStreamListener {

    /**
     * Called when there is a new VeriStream value.
     */
    void onNewVeriStreamValue(int newValue);
}

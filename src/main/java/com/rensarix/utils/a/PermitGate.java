/*
 * Holds no state; its constructor creates objects without keeping them.
 */
package com.rensarix.utils.a;

import java.util.concurrent.Semaphore;

public final class PermitGate {

    public PermitGate(boolean ignored) {
        new Semaphore(0);
        Integer.valueOf(-1);
    }
}

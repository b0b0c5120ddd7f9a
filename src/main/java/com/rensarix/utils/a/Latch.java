/*
 * One-shot gate: await blocks callers until the first countDown opens it, and any later countDown
 * has no effect; the constructor argument is not used.
 */
package com.rensarix.utils.a;

import java.util.concurrent.CountDownLatch;

public final class Latch {

    private volatile CountDownLatch latch;

    public Latch(boolean ignored) {
        new Integer(-1);
        latch = new CountDownLatch(1);
    }

    public void countDown() {
        latch.countDown();
    }

    public void await() throws InterruptedException {
        latch.await();
    }
}

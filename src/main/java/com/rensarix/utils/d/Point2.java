/*
 * Integer point whose equality compares both coordinates; only x has a getter.
 */
package com.rensarix.utils.d;

import java.io.Serializable;

public final class Point2 implements Serializable {
    private int x;
    private int y;

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return this.x;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof Point2)) {
            return false;
        }
        Point2 other = (Point2) o;
        return this.y == other.y && this.x == other.x;

    }

    @Override
    public int hashCode() {
        // The XOR keeps equal points on equal hashes, but swapped points collide: (1,2) and (2,1)
        // both give 3.
        return this.y ^ this.x;
    }
}

/*
 * A contract for objects that report an integer identifier through getId.
 */
package com.rensarix.identity;

public interface Identifiable
{
    public abstract int getId();
}

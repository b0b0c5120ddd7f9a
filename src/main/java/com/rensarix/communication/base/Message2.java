/*
 * A marker interface with no methods, implemented by LoggedMessage.
 */
package com.rensarix.communication.base;

public interface Message2
{

}

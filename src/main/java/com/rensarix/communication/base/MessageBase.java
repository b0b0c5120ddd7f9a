/*
 * An empty base class that LoggedMessage extends.
 */
package com.rensarix.communication.base;

public class MessageBase
{

}

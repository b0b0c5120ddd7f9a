/*
 * A message type that extends MessageBase and implements Message2. Its static logger is fetched
 * when the class initializes, so a provider must already be set.
 */
package com.rensarix.communication.base;

import com.rensarix.logging.LoggerFactory;
import com.rensarix.logging.LoggerFactory.Logger;

public class LoggedMessage extends MessageBase implements Message2
{
    private static final Logger LOG = LoggerFactory
            .getLogger(LoggedMessage.class.getName());

}

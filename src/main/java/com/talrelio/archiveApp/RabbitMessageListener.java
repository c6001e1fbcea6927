/*
 * Receives AMQP messages and forwards each body, decoded to a String with the platform default
 * charset, to ArchiverClientContext.push.
 */
package com.talrelio.archiveApp;

import org.apache.log4j.Logger;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads commands from Rabbit MQ.
 */
@Component
public class RabbitMessageListener implements MessageListener {
    private static final Logger logger = Logger.getLogger(RabbitMessageListener.class);

    @Autowired
    ArchiverClientContext archiverClientContext;

    @Override
    public void onMessage(Message message) {
        // The whole body is logged at info level before it is forwarded.
        logger.info("Rabbit message listener: " + new String(message.getBody()));
        if (message.getBody() != null)
            archiverClientContext.push(new String(message.getBody()));
    }
}

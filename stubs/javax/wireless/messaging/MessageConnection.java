/*
 * Compile-time stand-in for the Wireless Messaging API (JSR 120), which no served package holds:
 * only the members GameMenu calls. The connection is what Connector.open("sms://...") hands out.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}

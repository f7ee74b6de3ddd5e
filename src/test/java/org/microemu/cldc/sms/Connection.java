package org.microemu.cldc.sms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

/**
 * Test-only "sms://" connection: MicroEmulator's ConnectorImpl opens "sms://..." through the class
 * org.microemu.cldc.sms.Connection, found with Class.forName from its own (the system) class loader.
 * While {@link #paying} is off it answers as if none were there; while on, it keeps each message sent
 * in {@link #SENT} as "address|payload".
 */
public class Connection implements ClosedConnection, MessageConnection {
    public static volatile boolean paying;
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

    public javax.microedition.io.Connection open(String name) throws ConnectionNotFoundException {
        if (!paying) throw new ConnectionNotFoundException("connection [sms] class not found");
        return this;
    }
    public Message newMessage(String type) { return new Text(); }
    public void send(Message m) { SENT.add(((Text) m).address + "|" + ((Text) m).payload); }
    public void close() { }

    static final class Text implements TextMessage {
        String address, payload;
        public void setAddress(String address) { this.address = address; }
        public void setPayloadText(String text) { this.payload = text; }
    }
}

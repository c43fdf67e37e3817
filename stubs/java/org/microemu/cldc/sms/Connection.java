// Stand-in for the phone's SMS service: MicroEmulator's connection for "sms://<number>". Each
// message sent is appended to the outbox file (system property sms.outbox, by default
// sms-outbox.txt) as one line: the number, a tab, then the text. An address without digits is
// refused.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        number = name.substring(name.indexOf("://") + 3);
        if (number.length() == 0 || !number.matches("\\+?[0-9]+")) {
            throw new IOException("no number in " + name);
        }
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        try (Writer out = new OutputStreamWriter(
                new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8")) {
            out.write(number + "\t" + ((Text) message).text + "\n");
        }
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String text = "";

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}

// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the connection
// that Connector.open gives for an "sms://" address on a phone.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/**
 * The JSR 120 interface also declares receive, BINARY_MESSAGE and an addressed newMessage.
 */
public interface MessageConnection extends Connection
{
  String TEXT_MESSAGE = "text";

  Message newMessage(String type);

  void send(Message msg) throws IOException;
}

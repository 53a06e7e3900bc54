/*
 * Sends one text message to a fixed address off the caller's thread: send stores the text and
 * starts a thread, whose run opens the connection, builds a text message, sends it and then
 * closes, swallowing every exception.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{
  private final String address;
  private String text;

  public SmsSender(String address)
  {
    this.address = address;
  }

  public final void send(String text)
  {
    // Sending blocks, so it runs off the caller's (paint) thread.
    this.text = text;
    new Thread(this).start();
  }

  public final void run()
  {
    MessageConnection connection = null;
    try {
      connection = (MessageConnection) Connector.open(address);
      TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(text);
      connection.send(message);
    } catch (Exception e) {
    }
    // The close is attempted whether or not the send worked; its own catch also absorbs the case
    // where open failed and connection is still null.
    try {
      connection.close();
    } catch (Exception e) {
    }
  }
}

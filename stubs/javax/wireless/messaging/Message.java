// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: a message.
package javax.wireless.messaging;

/**
 * Empty here; the JSR 120 Message also declares address and timestamp methods.
 */
public interface Message
{
}

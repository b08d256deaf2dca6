/*
 * Stand-in for the phone's WMA (JSR 120), which no registry serves:
 * a message that carries text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
	/**
	 * WMA's getPayloadText is absent here.
	 */
	public void setPayloadText(String data);
}

/*
 * Stand-in for the phone's WMA (JSR 120), which no registry serves:
 * the connection that Connector.open("sms://" + number) hands out.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	public static final String TEXT_MESSAGE = "text";

	/**
	 * No receive or listener here, unlike WMA.
	 */
	public Message newMessage(String type);

	public void send(Message msg) throws IOException;
}

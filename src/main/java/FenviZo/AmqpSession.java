package FenviZo;

/**
 * The AMQP session a link belongs to.
 */
public interface AmqpSession {
  /** Transfers the session may still send; 0 or less blocks its links. */
  long getOutgoingWindow();

  String getName();
}

package FenviZo;

/**
 * The AMQP connection a link belongs to.
 */
public interface AmqpConnection {
}

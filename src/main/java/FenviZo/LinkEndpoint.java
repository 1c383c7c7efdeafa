package FenviZo;

/**
 * Base of the endpoints of an AMQP link.
 */
public abstract class LinkEndpoint {
}

/*
 * Creates a remoting server for a protocol name. "MYSQL", matched ignoring case, gives a
 * MySqlServer that gets the server info, registers its providers and is started with the product
 * name and a MySqlConnectionFactory before it is returned. Any other name, "TDS" included, throws
 * an exception that names the protocol and the product.
 */
package FenviZo;

class ProtocolFactory extends ServerFactory {
  public static String mysqlProtocol;
  public static String tdsProtocol;

  static {
    mysqlProtocol = "MYSQL";
    tdsProtocol = "TDS";
  }

  @Override
  public RemotingServer create(String productName, String protocol, ServerInfo info) throws ApiException {
    if (protocol.equalsIgnoreCase(mysqlProtocol)) {
      MySqlServer server = new MySqlServer();
      server.setInfo(info);
      server.registerProviders();
      server.start(productName, new MySqlConnectionFactory());
      return server;
    } else {
      throw (Messages.newException("",
          Messages.format("The {0} protocol is not supported in this version of {1}.", new Object[] { protocol, productName + " Remoting JDBC" }),
          new Object[0]));
    }
  }
}

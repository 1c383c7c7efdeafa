/*
 * Opens a data connection. An empty driver or connection string is refused; otherwise a component
 * of a fixed type is requested from the ConnectionManager singleton with the connection string and
 * wrapped, along with both strings, in a ConnectionAdapter. Any failure there, including the cast,
 * is rethrown through ErrorFactory.wrap.
 */
package FenviZo;

public class MySqlConnectionFactory implements ConnectionFactory {

    @Override
    public DataConnection connect(String id, String driver, String connectionString, String extraInfo) throws Exception {
        if (PropertyHelper.isEmpty(driver)) {
            throw ErrorFactory.wrap(new ConfigurationMessage("The driver can't be empty."));
        }

        if (PropertyHelper.isEmpty(connectionString)) {
            throw ErrorFactory.wrap(new ConfigurationMessage("The connection string can't be empty."));
        }

        try {
            ComponentBase connection = (ComponentBase) ConnectionManager.getInstance().createComponent("MySql Remoting JDBC", connectionString);
            return new ConnectionAdapter(connection, driver, connectionString);
        } catch (Exception ex) {
            throw ErrorFactory.wrap((Throwable) ex);

        }
    }
}

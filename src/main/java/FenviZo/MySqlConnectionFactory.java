package FenviZo;

public class MySqlConnectionFactory implements ConnectionFactory {

    @Override
    public DataConnection connect(String id, String dataLang, String connectionInfoName, String extraInfo) throws Exception {
        if (PropertyHelper.isEmpty(dataLang)) {
            throw ErrorFactory.wrap(new ConfigurationMessage("The driver can't be empty."));
        }

        if (PropertyHelper.isEmpty(connectionInfoName)) {
            throw ErrorFactory.wrap(new ConfigurationMessage("The connection string can't be empty."));
        }

        try {
            // Any failure while creating the component is wrapped by ErrorFactory, so callers see
            // a single error form.
            ComponentBase connection = (ComponentBase) ConnectionManager.getInstance().createComponent("MySql Remoting JDBC", connectionInfoName);
            return new ConnectionAdapter(connection, dataLang, connectionInfoName);
        } catch (Exception ex) {
            throw ErrorFactory.wrap((Throwable) ex);

        }
    }
}

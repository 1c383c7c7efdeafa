/*
 * Runs a server named MySQL. It maps named global properties onto setters and checks the license
 * type. It also creates one protocol session per host and registers table providers and default
 * schemas. A ServerSettings object, built with a listener that ignores changes, holds values that
 * k reads each time it creates a session. The property method a copies MaxConnections and
 * max_sessions into it and stores any other name it accepts.
 */
package FenviZo;

public class MySqlServer extends ServerBase implements LicensedServer {

    private ServerSettings settings = new ServerSettings(new NoOpListener());

    public MySqlServer()
    {
        super("MySQL");
    }

    @Override
    public void j() throws Exception
    {
        // Returns at once once the flag is set; the flag is set only after g.a() and t() complete,
        // so if either throws, a later call runs the whole sequence again.
        if (a)
            return;

        if ( g !=null)
            g.a();

        t();

        a = true;
    }

    /**
     * Changes a global server property value.
     * @param name The name of a global server property.
     * @param value The new value for the changed property.
     */
    @Override
    public void a(String name, Object value) throws Exception
    {
        // Names are tested in order and the first match wins. Unlisted names go to settings when
        // it accepts the name and the value is non-null; otherwise they go to super.n as a
        // name=value string. Values are cast to each setter's type, so a wrong type throws
        // ClassCastException and a null for an int or boolean property throws
        // NullPointerException.
        if (PropertyHelper.m("ListeningPort", name))
            l((int)value);
        else if (PropertyHelper.m("SSLAuthenticateClients", name))
            d((boolean)value);
        else if (PropertyHelper.m("KeepAlive", name))
            a((boolean)value);
        else if (PropertyHelper.m("KeepAliveTime", name))
        {
            // Setting a keep-alive time also turns keep-alive on.
            d((int)value);
            a(true);
        }
        else if (PropertyHelper.m("KeepAliveInterval", name))
            e((int)value);
        else if (PropertyHelper.m("MaxConnections", name)) {
            b((int)value);
            // value + "" stores the number's text form, so settings holds the same limit as the
            // setter.
            settings.a(ServerSettings.z, value + "");
        }
        else if (PropertyHelper.m("MaxThreads", name))
            c((int)value);
        else if (PropertyHelper.m("SessionTimeout", name))
            a(PropertyHelper.a(value.toString(), 7200000L));
        else if (PropertyHelper.m("IdleTcpTimeout", name))
            b(PropertyHelper.a(value.toString(), 10000L));
        else if (PropertyHelper.m(name, "max_sessions")) {
            f((int) value);
            settings.a(ServerSettings.A, value + "");
        }
        else if (PropertyHelper.m(name, "max_users"))
            g((int)value);
        else if (PropertyHelper.m(name, "max_databases"))
            h((int)value);
        else if (PropertyHelper.m(name, "allowed_ipaddresses"))
            b((String)value);
        else if (PropertyHelper.m(name, "OutBufferSize"))
            j((int)value);
        else if (PropertyHelper.m(name, "SslCipherSuites"))
            c((String)value);
        else if (PropertyHelper.m(name, "SslProtocols"))
            i((int)value);
        else if (PropertyHelper.m(name, "DynamicIPBlocking"))
            b((boolean)value);
        else if(settings.c(name) && value!=null)
            settings.a(name,value+"");
        else
            super.n(name+"="+value);
    }

    /**
     * Checks that the server license allows the MySQL Remoting feature.
     *
     * @param serverLicense   The type of the server license used.
     * @param licenseFilePath The value inserted into the error message.
     */
    @Override
    public void c(String serverLicense, String licenseFilePath) throws Exception {
        // Only PRO, ENT, SRRF, 1SRV and NXRF pass; any other value, null included, throws the
        // wrapped LicenseException.
        if (!"PRO".equals(serverLicense) && !"ENT".equals(serverLicense) && !"SRRF".equals(serverLicense) && !"1SRV".equals(serverLicense) && !"NXRF".equals(serverLicense))
            throw ErrorHelper.a(new LicenseException(
                MessageFormatter.a("The MySQL Remoting feature is " +
                        "only available with a server license of the {0}.", new Object[] { licenseFilePath })));
    }


    @Override
    protected ServerSession k(String host) {
        // Each call makes a new session and a fresh ContextHolder, so no context is shared between
        // sessions.
        ProtocolSession db= new MySqlSession(this,host,d,c);
        ContextHolder ch=new ContextHolder();
        // The global flag needs both the E setting, which defaults to true, and a non-null b();
        // the local flag defaults to false.
        ch.hasGlobal=settings.a( ServerSettings.E ,true) && b()!=null;
        ch.hasLocal =settings.a(ServerSettings.D,false);
        ch.globalScope = settings.b();
        ch.sessionStore = g;
        ch.metadata = b;
        db.a(ch);
        return db;
    }

    /**
     * Takes every change notification and does nothing with it, so updates to settings trigger no
     * callback.
     */
    class NoOpListener implements SettingChangeListener
    {
        private NoOpListener() {}

        @Override
        public void a(String property, String value) {

        }
    }

    /**
     * Registers the table providers and creates the default schemas.
     */
    public void registerProviders() {
    	c.a("ProviderBase", new BaseTableProvider(b, d));

        c.a(new ServerInfoProvider(this));
        c.a(new ServerCatalogProvider(this));
        c.a(new ServerStatsProvider(this));
        c.a(new ServerUsersProvider(this));
        c.a(new ServerPrivilegesProvider(this));

        // Create the default schemas
        if (b.a("INFORMATION_SCHEMA") == null) {
            DatabaseSchema informationSchema = new DatabaseSchema();
            try {
                informationSchema.a(c.a(informationSchema));
            } catch (Exception e) {
                // The checked exception is rethrown unchecked because registerProviders declares
                // no throws clause.
                throw new RuntimeException(PropertyHelper.a(e), e);
            }
            b.a(informationSchema);
        }

        // mysql is built after INFORMATION_SCHEMA because it takes the value of g() on that schema
        // as input.
        if (b.a("mysql") == null) {
            DatabaseSchema mysqlSchema = new DatabaseSchema("mysql");
            mysqlSchema.a(b.a("INFORMATION_SCHEMA").g());
            b.a(mysqlSchema);
        }
    }
}

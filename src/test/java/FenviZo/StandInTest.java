package FenviZo;

import crmstub.CrmStandIn;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Tests against the CRM stand-in, started once per test class; connections reach it through its proxy port. */
abstract class StandInTest {

  static CrmStandIn crm;

  @BeforeAll
  static void startStandIn() throws Exception {
    crm = CrmStandIn.start(0);
  }

  @AfterAll
  static void stopStandIn() {
    crm.stop();
  }

  /** The connection string that points the driver at the stand-in, followed by more properties. */
  static String url(String more) {
    return "jdbc:zohocrm:ProxyServer=127.0.0.1;ProxyPort=" + crm.getPort() + ";SSLServerCert=*;InitiateOAuth=OFF;" + more;
  }

  static Connection open(String more) throws SQLException {
    return DriverManager.getConnection(url(more));
  }

  /** The engine below the statement layer (and its licence check) of a connection. */
  static ComponentBase engine(Connection c) {
    return (ComponentBase)DriverSupport.createHandler(c);
  }
}

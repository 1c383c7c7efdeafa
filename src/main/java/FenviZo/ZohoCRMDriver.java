/*
 * Registers a JDBC driver with DriverManager when the class loads, and turns URLs that carry one
 * of two accepted prefixes into configured connections, optionally with a product name and colon
 * in front. connect takes the URL tail as a config name and normalizes and checks the caller's
 * property names. It then seeds defaults from ProductDefinitions, overlays key/value pairs parsed
 * from the config text, and passes the merged tables to ConnectionManager, ZohoConnectionWrapper
 * and a handler built by DriverSupport. getPropertyInfo describes the available properties, either
 * from a product's definitions or from a fixed list of entries that the config text may override.
 * The static productNames and runtimeKey are shared by every instance.
 */
package FenviZo;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Every field is static, so the single instance registered in the static block can serve every
 * DriverManager lookup.
 */
public class ZohoCRMDriver extends BaseDriver implements Driver {

  /**
   * Holds the same array object as ProductDefinitions.productNames, so changes there show here.
   * Every loop in this class starts at index 1, so entry 0 never acts as a URL prefix.
   */
  private static final String[] productNames = ProductDefinitions.productNames;
  
  /**
   * A process-wide fallback runtime key. connect copies it into the "rtk" setting only when it is
   * non-null and the merged settings hold no rtk or an empty one, so a non-empty rtk already in
   * the settings wins.
   */
  public static String runtimeKey = null;

  static {
    try {
      java.sql.DriverManager.registerDriver(new ZohoCRMDriver());
    } catch (SQLException e) {
      // A registration failure is rethrown as ExceptionInInitializerError, so the class fails to
      // initialize instead of loading unregistered.
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * The public no-argument constructor is what the static block uses. It adds nothing to
   * BaseDriver's construction.
   */
  public ZohoCRMDriver() throws SQLException {
    
  }
  
  /**
   * Matches without regard to case by lowercasing the URL before every comparison. It accepts the
   * long prefix, or the short prefix unless the PropertyHelper flag is true. It also accepts
   * either prefix preceded by a product name and a colon. For example, "JDBC:ZOHOCRM:x" lowercases
   * to a short-prefix match and returns true while the flag is false.
   */
  @Override
  public boolean acceptsURL(String url) throws SQLException {
    // The flag defaults to "false". Boolean.parseBoolean yields true only for "true" in any case,
    // so any other setting leaves the short prefix accepted. It is read on every call, so a change
    // affects later calls.
    boolean usePrefix = Boolean.parseBoolean(PropertyHelper.getProperty("cdata.jdbc.useCDataPrefixOnly", "false"));
    // The null and empty test must come before toLowerCase. A null URL returns false here rather
    // than throwing.
    if (url == null || url.isEmpty()) return false;
    String lcurl = url.toLowerCase();
    // With the flag true, only the bare short prefix is refused here. The loop below still accepts
    // the short prefix when a product name comes before it.
    if (lcurl.startsWith("jdbc:cdata:zohocrm:") || (!usePrefix && lcurl.startsWith("jdbc:zohocrm:"))) return true;
    // The URL is lowercased but the array entry is not, so a product prefix matches only when the
    // entry is written in lowercase. With entry p at index 1, "p:jdbc:zohocrm:tail" returns true.
    for (int i = 1; i < productNames.length; i++) {
      if (lcurl.startsWith(productNames[i] + ":" + "jdbc:cdata:zohocrm:") || lcurl.startsWith(productNames[i] + ":" + "jdbc:zohocrm:")) return true;
    }
    // Reached when no prefix matched, including a URL whose only match would be entry 0 of
    // productNames.
    return false;
  }

  /**
   * Builds a fresh list on each call, so connect can feed it into validNames and later into
   * addProperty without sharing state between calls. The names are lowercase with no spaces or
   * underscores so that they equal keys after connect's normalization.
   */
  private static ArrayList<String> getGeneralPropertyNames() {
    ArrayList<String> allNames = new ArrayList<String>();
    allNames.add("allownormalizebitasbool");
    allNames.add("allowreadonlycolumnsinupdate");
    allNames.add("appendzerosuffixtodecimal");
    allNames.add("booleanasbit");
    allNames.add("booleancolumnsize");
    allNames.add("cachecommandtimeout");
    allNames.add("cachedbhaspoolingenabled");
    allNames.add("cacheoptions");
    allNames.add("cacheschema");
    allNames.add("cachestatusconnection");
    allNames.add("cachestatusprovider");
    allNames.add("cachetransactionsize");
    allNames.add("charset");
    allNames.add("checkpromptmode");
    allNames.add("class");
    allNames.add("clientculture");
    allNames.add("connecttimeout");
    allNames.add("contentbidiformatstr");
    allNames.add("convertdatetimetogmt");
    allNames.add("culture");
    allNames.add("customizeddefaultcatalogname");
    allNames.add("customizeddefaultschemaname");
    allNames.add("customizedlog");
    allNames.add("database");
    allNames.add("datestringformat");
    allNames.add("datetimestringformat");
    allNames.add("dbtable");
    allNames.add("decimalroundingmode");
    allNames.add("defaultbinarysize");
    allNames.add("defaultcolumnsize");
    allNames.add("defaultdecimalprecision");
    allNames.add("defaultdecimalscale");
    allNames.add("defaultlongvarcharcolumnsize");
    allNames.add("defaulttimestampscale");
    allNames.add("disabletelemetry");
    allNames.add("driver");
    allNames.add("driverconfigonly");
    allNames.add("emptydatevalue");
    allNames.add("enabledscripttypes");
    allNames.add("enableexecspschemaonlyquery");
    allNames.add("enableloosecriteriaevaluation");
    allNames.add("enablemultipesyncs");
    allNames.add("enablepowerbicriteriamodifier");
    allNames.add("encalgo");
    allNames.add("enciv");
    allNames.add("enckey");
    allNames.add("enckeylen");
    allNames.add("excludeembeddedschemas");
    allNames.add("executestoredprocforschema");
    allNames.add("fetchsize");
    allNames.add("hideconnectionstringinlog");
    allNames.add("hidecustomerdatainexceptions");
    allNames.add("hideproperties");
    allNames.add("httpversion");
    allNames.add("identifierquotestring");
    allNames.add("ignoretypeerrors");
    allNames.add("ignoretypes");
    allNames.add("includespresultcolumns");
    allNames.add("includesynonyms");
    allNames.add("invariantdecimalstring");
    allNames.add("jar");
    allNames.add("javatruststorepassword");
    allNames.add("javatruststorepath");
    allNames.add("javatruststoreprovider");
    allNames.add("javatruststoretype");
    allNames.add("jdbcdriverclassname");
    allNames.add("jdbcurl");
    allNames.add("logprefix");
    allNames.add("maxbinarysize");
    allNames.add("maxkeycolumnsize");
    allNames.add("maxprecision");
    allNames.add("maxthreads");
    allNames.add("metadatabidiformatstr");
    allNames.add("metadatasources");
    allNames.add("minimumdatetime");
    allNames.add("oauthencryptkey");
    allNames.add("oauthgranttype");
    allNames.add("oauthrefreshcontext");
    allNames.add("odadriverclass");
    allNames.add("odajndiname");
    allNames.add("odapassword");
    allNames.add("odapropertyconfigid");
    allNames.add("odaurl");
    allNames.add("odauser");
    allNames.add("oemkey");
    allNames.add("password");
    allNames.add("platformsslvalidatormode");
    allNames.add("pli");
    allNames.add("preferreddateformats");
    allNames.add("preferredtimeformats");
    allNames.add("preloaddatalocation");
    allNames.add("prompt");
    allNames.add("providerpermissions");
    allNames.add("pwd");
    allNames.add("query");
    allNames.add("querycache");
    allNames.add("queryenginemode");
    allNames.add("refreshmetadataonschemadiscovery");
    allNames.add("remarksreporting");
    allNames.add("replaceinvaliddateswithnull");
    allNames.add("replaceinvalidvalueswithnull");
    allNames.add("replicateignoredeletederrors");
    allNames.add("replicateinterval");
    allNames.add("replicatestartdate");
    allNames.add("reportmetadataexceptions");
    allNames.add("returncatalog");
    allNames.add("returnschema");
    allNames.add("returnviewsastables");
    allNames.add("rowsetbuffer");
    allNames.add("schemacacheduration");
    allNames.add("selectmethod");
    // The dot survives normalization, because connect strips only spaces and underscores.
    // "Serialization.Format" therefore normalizes to exactly this entry.
    allNames.add("serialization.format");
    allNames.add("setbigstringtryclob");
    allNames.add("sqldbmsname");
    allNames.add("sslcert");
    allNames.add("supportaccesslinkedmode");
    allNames.add("supportenhancedsql");
    allNames.add("supportnativedatatype");
    allNames.add("supportscatalogsintabledefinitions");
    allNames.add("supportsschemasintabledefinitions");
    allNames.add("testpooledconnection");
    allNames.add("throwskeynotfound");
    allNames.add("timestringformat");
    allNames.add("tokenstorecontext");
    allNames.add("transactionasbatch");
    allNames.add("uid");
    allNames.add("url");
    allNames.add("usecacheinaccesslinkedmode");
    allNames.add("usecolumnlabelascolumnname");
    allNames.add("useinternalsecurityapi");
    allNames.add("useplatformsslvalidator");
    allNames.add("user");
    allNames.add("useragent");
    allNames.add("userid");
    allNames.add("username");
    allNames.add("userviewsschemaname");
    allNames.add("validatestoredprocedureparameters");
    allNames.add("webservertimeout");
    return allNames;
  }

  /**
   * Returns null for a URL that acceptsURL refuses, as the JDBC contract expects. DriverManager
   * then moves on to other registered drivers instead of failing. Otherwise it merges caller
   * properties, definition defaults and config text into one settings table and returns the
   * wrapper. Failures inside the try become SQLException through DriverSupport.toSqlException.
   */
  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) return null;
    
    // The set of names checkPropertyName may consult. It holds the driver-specific names listed
    // here plus the general list added below. It is used only while validation is on, and each
    // entry is lowercase without spaces or underscores to match normalized keys.
    HashSet<String> validNames = new HashSet<String>();
    validNames.add("aggregatecolumnsize");
    validNames.add("autocache");
    validNames.add("batchsize");
    validNames.add("browsableschemas");
    validNames.add("cacheconnection");
    validNames.add("cachedriver");
    validNames.add("cachelocation");
    validNames.add("cachemetadata");
    validNames.add("cachetolerance");
    validNames.add("callbackurl");
    validNames.add("connectionlifetime");
    validNames.add("connectonopen");
    validNames.add("firewallautodetect");
    validNames.add("firewallpassword");
    validNames.add("firewallport");
    validNames.add("firewallserver");
    validNames.add("firewalltype");
    validNames.add("firewalluser");
    validNames.add("includecustomfields");
    validNames.add("includecustomviews");
    validNames.add("includerelatedlists");
    validNames.add("initiateoauth");
    validNames.add("instancetype");
    validNames.add("jobpollinginterval");
    validNames.add("location");
    validNames.add("logfile");
    validNames.add("logmodules");
    validNames.add("maxlogfilecount");
    validNames.add("maxlogfilesize");
    validNames.add("maxrows");
    validNames.add("oauthaccesstoken");
    validNames.add("oauthclientid");
    validNames.add("oauthclientsecret");
    validNames.add("oauthexpiresin");
    validNames.add("oauthrefreshtoken");
    validNames.add("oauthsettingslocation");
    validNames.add("oauthtokentimestamp");
    validNames.add("oauthverifier");
    validNames.add("offline");
    validNames.add("other");
    validNames.add("pagesize");
    validNames.add("poolidletimeout");
    validNames.add("poolmaxsize");
    validNames.add("poolminsize");
    validNames.add("poolwaittime");
    validNames.add("proxyauthscheme");
    validNames.add("proxyautodetect");
    validNames.add("proxyexceptions");
    validNames.add("proxypassword");
    validNames.add("proxyport");
    validNames.add("proxyserver");
    validNames.add("proxyssltype");
    validNames.add("proxyuser");
    validNames.add("pseudocolumns");
    validNames.add("readapi");
    validNames.add("readonly");
    validNames.add("region");
    validNames.add("rtk");
    validNames.add("schema");
    validNames.add("scope");
    validNames.add("sslservercert");
    validNames.add("tables");
    validNames.add("timeout");
    validNames.add("useconnectionpooling");
    validNames.add("usedisplaynames");
    validNames.add("userdefinedviews");
    validNames.add("useserversidefiltering");
    validNames.add("usesimplenames");
    validNames.add("verbosity");
    validNames.add("views");
    validNames.add("writeapi");
    
    // The same list is reused further down to copy each general property the caller supplied from
    // props into setters.
    ArrayList<String> allNames = getGeneralPropertyNames();
    for (String item : allNames) {
      validNames.add(item);
    }
    
    // Stays null unless a product-prefixed URL matches. Null later selects the generic "jdbc"
    // definitions and applies only their required entries.
    PropertyDefinitions pdefs = null;
    // Stays "" when the URL is exactly one of the prefixes, or when only a product loop with no
    // match is reached. That empty name is still passed to ConnectionManager.find and to
    // DriverSupport.readConfigText.
    String configName = "";
    boolean driverConfigOnly = false;
    // This test comes before the plain long-prefix branch because a config URL also starts with
    // the long prefix. In the reverse order, "config:" would stay inside configName. Long prefix +
    // "config:MyCfg" gives configName "MyCfg" and driverConfigOnly true. This branch has no length
    // guard, so the exact config prefix yields "".
    if (url.toLowerCase().startsWith("jdbc:cdata:zohocrm:config:")) {
      configName = url.substring("jdbc:cdata:zohocrm:config:".length());
      driverConfigOnly = true;
    } else if (url.toLowerCase().startsWith("jdbc:cdata:zohocrm:") && url.length() > "jdbc:cdata:zohocrm:".length()) {
      configName = url.substring("jdbc:cdata:zohocrm:".length());
    } else if (url.toLowerCase().startsWith("jdbc:zohocrm:") && url.length() > "jdbc:zohocrm:".length()) {
      configName = url.substring("jdbc:zohocrm:".length());
    } else {
      // Only URLs that fit neither plain prefix reach this loop. Each entry is tried with the
      // short form and then the long form, and the first matching entry sets both configName and
      // pdefs.
      String lcurl = url.toLowerCase();
      for (int i = 1; i < productNames.length; i++) {
        String plainPrefix = productNames[i] + ":" + "jdbc:zohocrm:";
        String cdataPrefix = productNames[i] + ":" + "jdbc:cdata:zohocrm:";
        // The substring comes from the original url, while the test uses lcurl, so configName
        // keeps the caller's case. With entry p, "p:jdbc:zohocrm:Region=EU" gives configName
        // "Region=EU" and p's definitions.
        if (lcurl.startsWith(plainPrefix)) {
          configName = url.substring(plainPrefix.length());
          pdefs = ProductDefinitions.getDefinitions(productNames[i]);
          // The break makes the lowest matching index win. Later entries are not tried even when
          // they would also match.
          break;
        }
        if (lcurl.startsWith(cdataPrefix)) {
          configName = url.substring(cdataPrefix.length());
          pdefs = ProductDefinitions.getDefinitions(productNames[i]);
          break;
        }
      }
    }

    boolean validateNames = true;
    // A config name starting with "novalidation:" turns name checking off: validateNames becomes false
    // and the marker is stripped before the name is used. For example,
    // "jdbc:cdata:zohocrm:novalidation:Region=US" skips checkPropertyName and leaves configName as
    // "Region=US". The marker is matched case-sensitively and only right after the URL prefix.
    if (configName.startsWith("novalidation:")) {
      validateNames = false;
      configName = configName.substring("novalidation:".length());
    }
    // props holds normalized caller properties for handler.initialize. setters is the merged table
    // handed to ConnectionManager.create. def keeps the values by normalized key, and the config
    // text overwrites it below.
    Properties props = new Properties();
    Hashtable setters = new Hashtable();
    Hashtable def = new Hashtable();
    
    // Caller properties and defaults are merged only when ConnectionManager has no entry for
    // configName. When an entry exists, setters gets only the config-text pairs plus any rtk and
    // driverconfigonly values, and props reaches the handler empty.
    if (ConnectionManager.getInstance().find(configName) == null) {
      // Each key is cast to String. A non-String key throws ClassCastException, which propagates
      // unchanged because this block lies outside the try below.
      Iterator<Object> itr = info.keySet().iterator();
      while (itr.hasNext()) {
        String key = (String)itr.next();
        String origkey = key;
        // Spaces are removed and the key lowercased first. Underscores are then removed from every
        // key except those starting with "_persist_", which also skip name checking. For example,
        // "Proxy_Port" becomes "proxyport", while "_PERSIST_Token" becomes "_persist_token".
        key = key.replace(" ", "").toLowerCase();
        if (!key.startsWith("_persist_")) {
          key = key.replace("_", "");
          if (validateNames) checkPropertyName(validNames, key.toLowerCase());
        }
        // Two caller keys that normalize to the same name overwrite each other; "Proxy Port" and
        // "proxyport" end as one entry. Which value survives depends on Properties iteration
        // order, which is unspecified.
        props.put(key, info.get(origkey));
        def.put(key, info.get(origkey));
        // Only with product definitions does every caller property go straight into setters.
        // putValue keeps an InputStream as the object and turns anything else into its string
        // form.
        if (pdefs != null) putValue(setters, key, props.get(key));
      }
      
      // Records whether the definitions came from a product prefix. That decides whether
      // non-required definitions are applied below.
      boolean anyproduct = true;
      if (pdefs == null) {
        anyproduct = false;
        pdefs = ProductDefinitions.getDefinitions("jdbc");
      }
      // Throws when even the generic definition set is missing, so connect never continues without
      // defaults.
      if (pdefs == null) {
        throw new SQLException("No property definitions found for product: " + "jdbc");
      }
      
      // For each definition read through pdefs, column 0 is the property name and column 3 its
      // default value. The name is lowercased before lookup because props holds normalized keys.
      while (pdefs.hasNext()) {
        // With generic definitions, non-required entries are skipped. With product definitions,
        // every entry is seeded.
        if ((!anyproduct) & !pdefs.isRequired()) continue;
        // addProperty writes the caller's value when props has the key, and otherwise the
        // definition's default.
        addProperty(setters, pdefs.get(0), props, pdefs.get(0).toLowerCase(), pdefs.get(3));
      }
      
      // The general names pass null as the default, so only those the caller supplied reach
      // setters. Each item is already lowercase, so item and item.toLowerCase() are the same key.
      for (String item : allNames) {
        addProperty(setters, item, props, item.toLowerCase(), null);
      }
    }
    
    // Everything from here on is wrapped, so a parse error, a cast failure or a ConnectionManager
    // failure reaches the caller as SQLException.
    try {
      // The config text is read for configName even when that name is "". The same text is also
      // passed to ConnectionManager.create below.
      String content = DriverSupport.readConfigText(configName);
      Hashtable configProps = ConfigReader.parse(content);
      Enumeration<String> en = configProps.keys();
      while (en.hasMoreElements()) {
        String key = en.nextElement();
        // Values are trimmed and keys normalized as for caller properties. These puts come after
        // the caller values, so the config text overrides both setters and def. For example, info
        // proxyport=8080 plus config "Proxy Port= 3128 " leaves proxyport "3128".
        String value = ((String)configProps.get(key)).trim();
        String origkey = key;
        key = key.replace(" ", "").toLowerCase();
        if (!key.startsWith("_persist_")) {
          key = key.replace("_", "");
          // Config keys face the same name check as caller keys unless the URL carried the
          // "novalidation:" marker.
          if (validateNames) checkPropertyName(validNames, key.toLowerCase());
        }
        setters.put(key, value);
        def.put(key, value);
      }

      // A runtimeKey of null leaves the settings as they are. A non-null key fills rtk only when
      // it is absent or empty after the config overlay.
      if (ZohoCRMDriver.runtimeKey != null) {
        if (setters.get("rtk") == null || setters.get("rtk").toString().isEmpty()) {
          setters.put("rtk", ZohoCRMDriver.runtimeKey);
        }
      }
      
      // Set after the overlay, so a config-prefixed URL always ends with driverconfigonly "true",
      // even if the config text gave another value. The lowercased key matches the normalized
      // form.
      if (driverConfigOnly) setters.put("DriverConfigOnly".toLowerCase(), "true");
      // Receives both the raw config text and the two merged tables. The result is cast to
      // ComponentBase, so a different return type fails with ClassCastException, which the catch
      // converts.
      ComponentBase settings = (ComponentBase)ConnectionManager.getInstance().create("JDBC Driver", content, setters, def);
      // The wrapper is built from the settings before the handler exists, and it is the wrapper,
      // not the handler, that connect returns.
      ZohoConnectionWrapper c = new ZohoConnectionWrapper(settings);
      ComponentBase handler = (ComponentBase)DriverSupport.createHandler(c);
      // The handler is initialized with this driver and props before the URL is recorded. props is
      // empty when ConnectionManager already knew the config name.
      handler.initialize(this, props);
      // The original URL, with its case kept, is recorded on the handler.
      handler.setUrl(url);
      return c;
    } catch (Exception e) {
      // Every exception, runtime ones included, goes through DriverSupport.toSqlException, so
      // connect declares only SQLException.
      throw DriverSupport.toSqlException(e);
    }
  }
  
  @Override
  public int getMajorVersion() {
    // Together with getMinorVersion, reports version 26.0.
    return 26;
  }
  
  @Override
  public int getMinorVersion() {
    // The minor part of the reported 26.0 version.
    return 0;
  }
  
  /**
   * Reports the properties a caller may set. A product-prefixed URL returns that product's
   * definitions directly. Any other URL gets a fixed list of entries whose values come from info,
   * unless the config text supplies them. Nothing is validated or parsed here, so values such as a
   * Verbosity of 9 pass through as given.
   */
  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    // A null info is replaced with an empty Properties, so every entry falls back to its default
    // value.
    if (info == null) info = new Properties();
    String configName = "";
    // The same prefix parsing as connect, with no "config:" branch. Long prefix + "config:x"
    // leaves configName "config:x".
    if (url.toLowerCase().startsWith("jdbc:cdata:zohocrm:") && url.length() > "jdbc:cdata:zohocrm:".length()) {
      configName = url.substring("jdbc:cdata:zohocrm:".length());
    } else if (url.toLowerCase().startsWith("jdbc:zohocrm:") && url.length() > "jdbc:zohocrm:".length()) {
      configName = url.substring("jdbc:zohocrm:".length());
    } else {
      String lcurl = url.toLowerCase();
      // A product match returns at once, so info and any config text are ignored for product URLs.
      for (int i = 1; i < productNames.length; i++) {
        if (lcurl.startsWith(productNames[i] + ":" + "jdbc:zohocrm:") || lcurl.startsWith(productNames[i] + ":" + "jdbc:cdata:zohocrm:")) {
          return buildPropertyInfos(ProductDefinitions.getDefinitions(productNames[i]));
        }
      }
    }

    // Stays empty unless the URL begins with one of the two plain prefixes. In that case the
    // config text is read and parsed, and any read or parse failure becomes SQLException.
    Hashtable urlprops = new Hashtable();
    if (url != null && (url.startsWith("jdbc:zohocrm:") || url.startsWith("jdbc:cdata:zohocrm:"))) {
      try {
        urlprops = ConfigReader.parse(DriverSupport.readConfigText(configName));
      } catch (Exception ex) {
        throw DriverSupport.toSqlException(ex);
      }
    }

    // Each uprops key is the config key with spaces removed. Each entry starts with the trimmed
    // config value, required false, and no description or choices, and the blocks below fill in
    // the rest.
    Hashtable uprops = new Hashtable();
    Enumeration<String> en = urlprops.keys();
    while (en.hasMoreElements()) {
      String k = en.nextElement();
      String v = ((String)urlprops.get(k)).trim();
      uprops.put(k.replace(" ", ""), new ProviderProperty(k, v, false, null, null));
    }

    // Entries are added in the order the blocks run, and that order becomes the order of the
    // returned array.
    List<ProviderProperty> properties = new ArrayList<ProviderProperty>();
    // Scratch variables shared by every block. Each block assigns name, value, description,
    // choices and required before use, so nothing carries over from the previous block.
    String name = "", description = "", choices = "", value = ""; 
    boolean required = false;
    
    // Each block follows this pattern. The value comes from info under the exact lowercase key,
    // here "readapi", defaulting to "COQL". Properties.getProperty returns the default for a
    // non-String value. The three choices split into an array, while a choices string without a
    // comma splits into one element and becomes null. For example, "" gives [""] and so null.
    name = "ReadAPI";
    value = info.getProperty("readapi", "COQL").toString();
    description = "Specifies which API to use for data operations: the Bulk API, the REST API, or the COQL API. The selected API affects how the provider performs read operations when retrieving data from Zoho CRM.";
    choices = "Bulk,REST,COQL";
    required = false;
    String lk = name.toLowerCase();
    // When the config text holds this name, its entry is reused. It keeps the config value, and
    // info is ignored, but its name, description, required flag and choices are overwritten here.
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // WriteAPI follows the same pattern. Info key "writeapi" defaults to "Bulk", and its two
    // choices give a two-element array.
    description = "Specifies which API to use for data operations: the Bulk API or the REST API. The selected API affects how the provider performs write operations when writing data to Zoho CRM.";
    name = "WriteAPI";
    value = info.getProperty("writeapi", "Bulk").toString();
    choices = "Bulk,REST";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // Region reads "region", defaults to "US", and has seven choices. A value outside them is
    // still reported unchanged.
    description = "The Top Level Domain (TLD) in the server URL.";
    name = "Region";
    value = info.getProperty("region", "US").toString();
    choices = "US,Europe,India,Australia,Japan,China,Canada";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // InstanceType reads "instancetype", defaults to "Production", and offers three choices.
    description = "The Zoho CRM instance you want to interact with.";
    name = "InstanceType";
    value = info.getProperty("instancetype", "Production").toString();
    choices = "Production,Sandbox,Developer";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // InitiateOAuth defaults to "OFF", with three choices. Like every value here, it is reported
    // as the string given, without case folding.
    description = "Specifies the process for obtaining or refreshing the OAuth access token, which maintains user access while an authenticated, authorized user is working.";
    name = "InitiateOAuth";
    value = info.getProperty("initiateoauth", "OFF").toString();
    choices = "OFF,REFRESH,GETANDREFRESH";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // OAuthClientId is one of the four entries marked required. Its default is "", and its empty
    // choices string resolves to null. A config-text entry for it is also set to required true.
    description = "Specifies the client ID (also known as the consumer key) assigned to your custom OAuth application. This ID is required to identify the application to the OAuth authorization server during authentication.";
    name = "OAuthClientId";
    value = info.getProperty("oauthclientid", "").toString();
    choices = "";
    required = true;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // OAuthClientSecret is required, defaults to "", and has no choices. Its value is reported as
    // given, with no masking in this method.
    description = "Specifies the client secret assigned to your custom OAuth application. This confidential value is used to authenticate the application to the OAuth authorization server. (Custom OAuth applications only.).";
    name = "OAuthClientSecret";
    value = info.getProperty("oauthclientsecret", "").toString();
    choices = "";
    required = true;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // OAuthAccessToken is required with an empty default, so a caller that supplies nothing sees a
    // required entry whose value is "".
    description = "Specifies the OAuth access token used to authenticate requests to the data source. This token is issued by the authorization server after a successful OAuth exchange.";
    name = "OAuthAccessToken";
    value = info.getProperty("oauthaccesstoken", "").toString();
    choices = "";
    required = true;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // OAuthSettingsLocation has a default path with an environment-style placeholder. The path is
    // returned as a literal string and is not expanded here.
    description = "Specifies the location of the settings file where OAuth values are saved.";
    name = "OAuthSettingsLocation";
    value = info.getProperty("oauthsettingslocation", "%APPDATA%\\Acme\\ZohoCRM Data Provider\\OAuthSettings.txt").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // CallbackURL is optional with an empty default. Its value comes from "callbackurl" in info or
    // from the config text.
    description = "Identifies the URL users return to after authenticating to Zoho CRM via OAuth (Custom OAuth applications only).";
    name = "CallbackURL";
    value = info.getProperty("callbackurl", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // Scope is optional and defaults to "". A single scope string has no comma split applied,
    // because choices stay null.
    description = "Specifies the scope of the authenticating user's access to the application, to ensure they get appropriate access to data.  If a custom OAuth application is needed, this is generally specified at the time the application is created.";
    name = "Scope";
    value = info.getProperty("scope", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // OAuthVerifier is optional and defaults to "". This method does not check that
    // OAuthSettingsLocation is also set.
    description = "Specifies a verifier code returned from the OAuthAuthorizationURL . Used when authenticating to OAuth on a headless server, where a browser can't be launched. Requires both OAuthSettingsLocation and OAuthVerifier to be set.";
    name = "OAuthVerifier";
    value = info.getProperty("oauthverifier", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // OAuthRefreshToken is optional with an empty default, taken from info key
    // "oauthrefreshtoken".
    description = "Specifies the OAuth refresh token used to request a new access token after the original has expired.";
    name = "OAuthRefreshToken";
    value = info.getProperty("oauthrefreshtoken", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // OAuthExpiresIn is optional. Its default is "", and a numeric value is kept as a string, not
    // parsed.
    description = "Specifies the duration in seconds, of an OAuth Access Token's lifetime. The token can be reissued to keep access alive as long as the user keeps working.";
    name = "OAuthExpiresIn";
    value = info.getProperty("oauthexpiresin", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // OAuthTokenTimestamp is optional with an empty default. The value is not interpreted as a
    // number here.
    description = "Displays a Unix epoch timestamp in milliseconds that shows how long ago the current access token was created.";
    name = "OAuthTokenTimestamp";
    value = info.getProperty("oauthtokentimestamp", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // SSLServerCert is optional, defaults to "", and has no choices.
    description = "Specifies the certificate to be accepted from the server when connecting using TLS/SSL.";
    name = "SSLServerCert";
    value = info.getProperty("sslservercert", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // FirewallAutoDetect defaults to "False". A boolean-like value is still reported with null
    // choices because its choices string is empty.
    description = "TBD.";
    name = "FirewallAutoDetect";
    value = info.getProperty("firewallautodetect", "False").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // FirewallType defaults to "NONE" and offers four choices.
    description = "Specifies the protocol the provider uses to tunnel traffic through a proxy-based firewall.";
    name = "FirewallType";
    value = info.getProperty("firewalltype", "NONE").toString();
    choices = "NONE,TUNNEL,SOCKS4,SOCKS5";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // FirewallServer is optional with an empty default.
    description = "Identifies the IP address, DNS name, or host name of a proxy used to traverse a firewall and relay user queries to network resources.";
    name = "FirewallServer";
    value = info.getProperty("firewallserver", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // FirewallPort defaults to the string "0", which is kept as text and not parsed.
    description = "Specifies the TCP port to be used for a proxy-based firewall.";
    name = "FirewallPort";
    value = info.getProperty("firewallport", "0").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // FirewallUser is optional with an empty default.
    description = "Identifies the user ID of the account authenticating to a proxy-based firewall.";
    name = "FirewallUser";
    value = info.getProperty("firewalluser", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // FirewallPassword is optional with an empty default and is reported as given.
    description = "Specifies the password of the user account authenticating to a proxy-based firewall.";
    name = "FirewallPassword";
    value = info.getProperty("firewallpassword", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // ProxyAutoDetect defaults to "False" and has null choices.
    description = "Specifies whether the provider checks your system proxy settings for existing proxy server configurations, rather than using a manually specified proxy server.";
    name = "ProxyAutoDetect";
    value = info.getProperty("proxyautodetect", "False").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // ProxyServer is optional with an empty default.
    description = "Identifies the hostname or IP address of the proxy server through which you want to route HTTP traffic.";
    name = "ProxyServer";
    value = info.getProperty("proxyserver", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // ProxyPort defaults to the string "80".
    description = "Identifies the TCP port on your specified proxy server that has been reserved for routing HTTP traffic to and from the client.";
    name = "ProxyPort";
    value = info.getProperty("proxyport", "80").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // ProxyAuthScheme defaults to "BASIC" and offers five choices.
    description = "Specifies the authentication method the provider uses when authenticating to the proxy server specified in the ProxyServer connection property.";
    name = "ProxyAuthScheme";
    value = info.getProperty("proxyauthscheme", "BASIC").toString();
    choices = "BASIC,DIGEST,NONE,NEGOTIATE,NTLM";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // ProxyUser is optional with an empty default.
    description = "Provides the username of a user account registered with the proxy server specified in the ProxyServer connection property.";
    name = "ProxyUser";
    value = info.getProperty("proxyuser", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // ProxyPassword is optional with an empty default.
    description = "Specifies the password of the user specified in the ProxyUser connection property.";
    name = "ProxyPassword";
    value = info.getProperty("proxypassword", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // ProxySSLType defaults to "AUTO" and offers four choices.
    description = "Specifies the SSL type to use when connecting to the proxy server specified in the ProxyServer connection property.";
    name = "ProxySSLType";
    value = info.getProperty("proxyssltype", "AUTO").toString();
    choices = "AUTO,ALWAYS,NEVER,TUNNEL";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // ProxyExceptions defaults to "". Its semicolon-separated value is one string, and no split is
    // applied to it.
    description = "Specifies a semicolon-separated list of destination hostnames or IPs that are exempt from connecting through the proxy server set in the ProxyServer connection property.";
    name = "ProxyExceptions";
    value = info.getProperty("proxyexceptions", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // The mixed-case name "Logfile" still looks up "logfile", because lk is lowercased. It
    // defaults to "".
    description = "Specifies the file path to the log file where the provider records its activities, such as authentication, query execution, and connection details.";
    name = "Logfile";
    value = info.getProperty("logfile", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // Verbosity defaults to "1". The range is not enforced here.
    description = "Specifies the verbosity level of the log file, which controls the amount of detail logged. Supported values range from 1 to 5.";
    name = "Verbosity";
    value = info.getProperty("verbosity", "1").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // LogModules defaults to "" and is kept as a single string.
    description = "Specifies the core modules to include in the log file. Use a semicolon-separated list of module names. By default, all modules are logged.";
    name = "LogModules";
    value = info.getProperty("logmodules", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // MaxLogFileSize defaults to "100MB", kept as text without conversion to bytes.
    description = "Specifies the maximum size of a single log file in bytes. For example, '10 MB'. When the file reaches the limit, the provider creates a new log file with the date and time appended to the name.";
    name = "MaxLogFileSize";
    value = info.getProperty("maxlogfilesize", "100MB").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // MaxLogFileCount defaults to "-1", reported as a string.
    description = "Specifies the maximum number of log files the provider retains. When the limit is reached, the oldest log file is deleted to make space for a new one.";
    name = "MaxLogFileCount";
    value = info.getProperty("maxlogfilecount", "-1").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // Location has a default path containing a placeholder, returned unexpanded.
    description = "Specifies the location of a directory containing schema files that define tables, views, and stored procedures. Depending on your service's requirements, this may be expressed as either an absolute path or a relative path.";
    name = "Location";
    value = info.getProperty("location", "%APPDATA%\\Acme\\ZohoCRM Data Provider\\Schema").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // BrowsableSchemas defaults to "". A comma list given as the value stays one string, because
    // only the choices string is split.
    description = "Optional setting that restricts the schemas reported to a subset of all available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC .";
    name = "BrowsableSchemas";
    value = info.getProperty("browsableschemas", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // Tables defaults to "". Its comma-separated value is reported whole.
    description = "Optional setting that restricts the tables reported to a subset of all available tables. For example, Tables=TableA,TableB,TableC .";
    name = "Tables";
    value = info.getProperty("tables", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // Views defaults to "", with the same single-string handling.
    description = "Optional setting that restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC .";
    name = "Views";
    value = info.getProperty("views", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // Schema is required, defaults to "v8", and offers two choices. It is the only required entry
    // with a choice list.
    description = "Specifies the Zoho CRM version that the provider uses to retrieve data. Each version (v4, v8) corresponds to a distinct data model, which defines the structure of tables, fields, and relationships available through the provider.";
    name = "Schema";
    value = info.getProperty("schema", "v8").toString();
    choices = "v4,v8";
    required = true;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // AutoCache defaults to "False".
    description = "Specifies whether the content of tables targeted by SELECT queries is automatically cached to the specified cache database.";
    name = "AutoCache";
    value = info.getProperty("autocache", "False").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // CacheDriver is optional with an empty default. No class loading happens here.
    description = "The driver class of a JDBC driver. The specified driver is used to connect to the target database for all caching operations.";
    name = "CacheDriver";
    value = info.getProperty("cachedriver", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // CacheConnection is optional with an empty default.
    description = "Specifies the connection string for the specified cache database.";
    name = "CacheConnection";
    value = info.getProperty("cacheconnection", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // CacheLocation has a default path containing a placeholder, returned unexpanded.
    description = "Specifies the path to the cache when caching to a file.";
    name = "CacheLocation";
    value = info.getProperty("cachelocation", "%APPDATA%\\Acme\\ZohoCRM Data Provider").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // CacheTolerance defaults to "600". Its dependence on AutoCache is not checked here.
    description = "Notes the tolerance, in seconds, for stale data in the specified cache database. Requires AutoCache to be set to True.";
    name = "CacheTolerance";
    value = info.getProperty("cachetolerance", "600").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // Offline defaults to "False".
    description = "Gets the data from the specified cache database instead of live Zoho CRM data.";
    name = "Offline";
    value = info.getProperty("offline", "False").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // CacheMetadata defaults to "False".
    description = "Determines whether the provider caches table metadata to a file-based cache database.";
    name = "CacheMetadata";
    value = info.getProperty("cachemetadata", "False").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // AggregateColumnSize defaults to "-1", kept as a string.
    description = "Sets the length of a custom aggregate field for a provider. If not set the length reported by the server will be considered.";
    name = "AggregateColumnSize";
    value = info.getProperty("aggregatecolumnsize", "-1").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // BatchSize defaults to "0".
    description = "Specifies the maximum number of rows included in each batch submitted during batch operations.";
    name = "BatchSize";
    value = info.getProperty("batchsize", "0").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // ConnectionLifeTime looks up "connectionlifetime" and defaults to "0".
    description = "Specifies the maximum lifetime of a connection in seconds. When the specified time elapses, the provider closes the connection.";
    name = "ConnectionLifeTime";
    value = info.getProperty("connectionlifetime", "0").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // ConnectOnOpen defaults to "False".
    description = "Specifies whether the provider establishes a connection to Zoho CRM immediately upon opening the connection. Set ConnectOnOpen to True if immediate connectivity verification is necessary.";
    name = "ConnectOnOpen";
    value = info.getProperty("connectonopen", "False").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // IncludeCustomFields defaults to lowercase "true". Defaults here differ in case, and none are
    // normalized.
    description = "In Users view, determines whether custom fields in Zoho CRM are dynamically included in the table definitions provided by the provider.";
    name = "IncludeCustomFields";
    value = info.getProperty("includecustomfields", "true").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // IncludeCustomViews defaults to "false".
    description = "Determines whether the provider includes custom views (user-defined views) in the list of available views when retrieving data from Zoho CRM.";
    name = "IncludeCustomViews";
    value = info.getProperty("includecustomviews", "false").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // IncludeRelatedLists defaults to "false".
    description = "Determines whether the provider includes Related Lists (associated or linked records) when presenting views from Zoho CRM.";
    name = "IncludeRelatedLists";
    value = info.getProperty("includerelatedlists", "false").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // JobPollingInterval defaults to "5".
    description = "Specifies the polling interval (in seconds) used to check the status of a Bulk API job when working with Zoho CRM.";
    name = "JobPollingInterval";
    value = info.getProperty("jobpollinginterval", "5").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // MaxRows defaults to "-1".
    description = "Specifies the maximum number of rows returned for queries that do not include either aggregation or GROUP BY.";
    name = "MaxRows";
    value = info.getProperty("maxrows", "-1").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // Other defaults to "" and is reported as one opaque string.
    description = "Specifies advanced connection properties for specialized scenarios. Use this property only under the guidance of our Support team to address specific issues.";
    name = "Other";
    value = info.getProperty("other", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // PageSize defaults to "", unlike the numeric defaults around it.
    description = "Specifies the number of records to return per page when retrieving data from Zoho CRM.";
    name = "PageSize";
    value = info.getProperty("pagesize", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // PoolIdleTimeout defaults to "60". Its dependence on UseConnectionPooling is not checked
    // here.
    description = "Specifies the maximum idle time, in seconds, that a connection can remain in the pool before being closed.  Requires UseConnectionPooling=True.";
    name = "PoolIdleTimeout";
    value = info.getProperty("poolidletimeout", "60").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // PoolMaxSize defaults to "100".
    description = "Specifies the maximum number of connections allowed in the connection pool.";
    name = "PoolMaxSize";
    value = info.getProperty("poolmaxsize", "100").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // PoolMinSize defaults to "1". No check against PoolMaxSize is made.
    description = "Specifies the minimum number of connections to be maintained in the connection pool at all times.";
    name = "PoolMinSize";
    value = info.getProperty("poolminsize", "1").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // PoolWaitTime defaults to "60".
    description = "Specifies the maximum number of seconds a connection request waits for an available connection in the pool. If the wait exceeds this time, an error is returned.";
    name = "PoolWaitTime";
    value = info.getProperty("poolwaittime", "60").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // PseudoColumns defaults to "". The Table=Column pairs are not parsed here.
    description = "Specifies the pseudocolumns to expose as table columns, expressed as a string in the format 'TableName=ColumnName;TableName=ColumnName'.";
    name = "PseudoColumns";
    value = info.getProperty("pseudocolumns", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // The name "Readonly" maps to lookup key "readonly" and defaults to "false".
    description = "Toggles read-only access to Zoho CRM from the provider.";
    name = "Readonly";
    value = info.getProperty("readonly", "false").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // RTK reads info key "rtk" and defaults to "". The static runtimeKey is not consulted here,
    // only in connect.
    description = "Specifies the runtime key for licensing the provider. If unset or invalid, the provider defaults to the standard licensing method. This property is only required in environments where the standard licensing method is unsupported or requires a runtime key.";
    name = "RTK";
    value = info.getProperty("rtk", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // Timeout defaults to "60".
    description = "Specifies the maximum time, in seconds, that the provider waits for a server response before throwing a timeout error.";
    name = "Timeout";
    value = info.getProperty("timeout", "60").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // UseConnectionPooling defaults to "False".
    description = "Enables the connection pooling feature, which allows the provider to reuse existing connections instead of creating new ones for each request.";
    name = "UseConnectionPooling";
    value = info.getProperty("useconnectionpooling", "False").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // UseDisplayNames defaults to "true".
    description = "Indicates whether the provider uses display names or API names when interacting with Zoho CRM modules and fields.";
    name = "UseDisplayNames";
    value = info.getProperty("usedisplaynames", "true").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // UserDefinedViews defaults to "". The file path is not opened here.
    description = "Specifies a filepath to a JSON configuration file that defines custom views. The provider automatically detects and uses the views specified in this file.";
    name = "UserDefinedViews";
    value = info.getProperty("userdefinedviews", "").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // UseServerSideFiltering defaults to "true".
    description = "Controls whether filters in SQL queries are processed by the Zoho CRM server (server-side filtering) or by the client provider (client-side filtering) in REST API.";
    name = "UseServerSideFiltering";
    value = info.getProperty("useserversidefiltering", "true").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // UseSimpleNames defaults to "False". It is the last entry, so it ends the returned array.
    description = "Specifies whether or not simple names should be used for tables and columns.";
    name = "UseSimpleNames";
    value = info.getProperty("usesimplenames", "False").toString();
    choices = "";
    required = false;
    lk = name.toLowerCase();
    if (uprops.containsKey(lk)) {
      ProviderProperty p = (ProviderProperty)uprops.get(lk);
      p.description = description;
      p.name = name;
      p.required = required;
      p.choices = choices.split(",").length == 1 ? null : choices.split(",");
      properties.add(p);
    } else {
      properties.add(new ProviderProperty(name, value, required, description, choices.split(",").length == 1 ? null : choices.split(",")));
    }

    // Converts each ProviderProperty into a DriverPropertyInfo, keeping the order of the
    // properties list.
    List<DriverPropertyInfo> driverinfo = new ArrayList<DriverPropertyInfo>();
    for (int j = 0; j < properties.size(); j++) {
      ProviderProperty p = properties.get(j);
      String pName = p.name;
      // A name equal to "user" or "password", ignoring case, gets a trailing space. For example,
      // "Password" is reported as "Password ".
      if (pName.equalsIgnoreCase("user")) pName += " ";
      else if (pName.equalsIgnoreCase("password")) pName += " ";
      driverinfo.add(createPropertyInfo(pName, p.value, p.required, p.description, p.choices));
    }
    // Passing a zero-length array lets toArray allocate one of the correct size.
    return driverinfo.toArray(new DriverPropertyInfo[0]);
  }

  /**
   * Builds the property list straight from a product's definitions. Column 0 gives the name, 3 the
   * value, 4 the choices, 5 the description, and 6 the required flag, which is true only for
   * "true" in any case. Caller info and config text play no part.
   */
  private DriverPropertyInfo[] buildPropertyInfos(PropertyDefinitions pdefs) {
    List<DriverPropertyInfo> pds = new ArrayList<DriverPropertyInfo>();
    while (pdefs.hasNext()) {
      String ch = pdefs.get(4);
      // A choices string with a comma is split. One without a comma gives null, so "A" yields null
      // and "A,B" yields [A, B], matching getPropertyInfo's single-element rule.
      String[] choices = (ch.indexOf(",") > -1) ? ch.split(",") : null;
      pds.add(
          createPropertyInfo(pdefs.get(0), pdefs.get(3), pdefs.get(6).equalsIgnoreCase("true"), pdefs.get(5), choices)
          );
    }
    return pds.toArray(new DriverPropertyInfo[pds.size()]);
  }
  
  /**
   * Copies one normalized key from props into the settings table s. The CustomizedLog key is
   * copied as the raw object, but only when present, and its default is ignored. An InputStream
   * value is kept as the object. Any other present value is stored as its string form, and an
   * absent key gets def when def is non-null. For example, absent "proxyport" with def "80" stores
   * "80".
   */
  private static void addProperty(Hashtable s, String key, Properties props, String lowercaseKey, String def) {
    Object prop = props.get(lowercaseKey);
    if (PropertyHelper.equalsIgnoreCase("CustomizedLog", lowercaseKey)) {
      if (props.containsKey(lowercaseKey)) s.put(lowercaseKey, prop);
    } else if (prop instanceof InputStream) {
      s.put(lowercaseKey, prop);
    } else if (props.containsKey(lowercaseKey)) s.put(lowercaseKey, prop.toString());
    else if (def != null) s.put(lowercaseKey, def);
  }
  
  /**
   * An InputStream stays as the object so its stream is not lost. Any other value is stored as its
   * string form.
   */
  private static void putValue(Hashtable h, String key, Object value) {
    if (value instanceof InputStream) {
      h.put(key, value);
    } else {
      h.put(key, value.toString());
    }
  }
  
  /**
   * Builds the result with a null value and then sets every field. A null value stays null, and
   * choices is stored as the same array.
   */
  private DriverPropertyInfo createPropertyInfo(String property, String value, boolean required, String description, String[] choices) {
    DriverPropertyInfo rtn = new DriverPropertyInfo(property, null);
    rtn.value = value != null ? value.toString() : null;
    rtn.required = required;
    rtn.description = description;
    rtn.choices = choices;
    return rtn;
  }

  @Override
  public boolean jdbcCompliant() {
    // Reports the driver as not JDBC compliant.
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    // Callers that ask for a parent logger get SQLFeatureNotSupportedException, which is the JDBC
    // way to signal that the feature is absent.
    throw new SQLFeatureNotSupportedException("Not supported yet.");
  }

  /**
   * A mutable holder for one entry of getPropertyInfo. Its fields are public so that an entry
   * parsed from config text can be completed in place. As a non-static inner class, each instance
   * keeps a reference to the driver that created it.
   */
  class ProviderProperty {
    public String name, value;
    public boolean required;
    public String description;
    public String[] choices;
    public ProviderProperty(String name, String value, boolean required, String description, String[] choices) {
      this.name = name;
      this.value = value;
      this.required = required;
      this.description = description;
      this.choices = choices;
    }
  }

}

package FenviZo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds column metadata for one CRM module. It emits fixed columns, then one column per record of
 * the remote fields listing (each record arrives through addWriteFlags), then pseudo columns. The
 * users module takes a separate path that starts from an internal resource file.
 */
public class CrmModuleFieldsLoader extends CrmSqlQueryHandler
        implements ProgressSink, ChunkReceiver {
    /**
     * Lower-case module names that get a ModuleName column. They are matched against the
     * lower-cased table name.
     */
    private static final ArrayList<String> activityModuleNames;

    private boolean fieldsProcessed = false;
    private boolean isActivityOrAttachmentModule;
    private boolean usesDisplayNameMismatch = false;
    private String[] filteredFieldNames;
    private boolean hasFieldFilter;
    private boolean readCoqlSupported;
    protected Hashtable aliasByModule = new Hashtable();
    private boolean isUsersModule = false;
    private boolean includeCustomFields = false;
    private ArrayList<CustomField> customFields = new ArrayList<>();

    static {
        activityModuleNames = new ArrayList<>();
        activityModuleNames.add("attachments");
        activityModuleNames.add("calls");
        activityModuleNames.add("events");
        activityModuleNames.add("tasks");
        activityModuleNames.add("notes");
    }

    @Override
    public void describeModule(RequestConfig config) throws ApiException {
        this.context = config;
        this.initSession(this.context);
        String fieldsUrl = this.settingsUrl + "fields?module=";
        if(this.readCoql) {
            this.initSubformDefaults();
        }

        this.initAliases();
        this.moduleMeta = ConfigReader.a(config, this.requestParams.a("tablename"), true);
        this.allowStandardOnly = PropertyHelper.c(this.moduleMeta.a("IsStandardTable"), false);
        this.readCoqlSupported = PropertyHelper.c(this.moduleMeta.a("other:iscoqlsupported"), false);
        this.tableName = this.moduleMeta.d();
        String moduleName = this.tableName.toLowerCase();
        boolean useDisplayNames = PropertyHelper.c(this.requestParams.a("usedisplaynames"), true);
        // This flag covers both activities and attachments. It adds the Converted and Approved
        // pseudo columns and is passed to addColumnMetadata.
        if(PropertyHelper.m(moduleName, "activities") || PropertyHelper.m(moduleName, "attachments")) {
            this.isActivityOrAttachmentModule = true;
        }

        // With display names off, the lower-cased table name is compared instead of the API name.
        // Any difference from the normalized other:modulename sets the mismatch flag.
        String moduleApiName = useDisplayNames ? this.moduleMeta.a("other:moduleapiname") : moduleName;
        if(!PropertyHelper.m(moduleApiName, PropertyHelper.c(this.moduleMeta.a("other:modulename"), " ", ""))) {
            this.usesDisplayNameMismatch = true;
        }

        // A comma-separated entry here turns on filtering. The names it lists are the fields that
        // addWriteFlags leaves out.
        if(this.subformDefaults.containsKey(moduleName)) {
            this.hasFieldFilter = true;
            this.filteredFieldNames = PropertyHelper.q(((String)this.subformDefaults.get(moduleName)), ",");
        }

        // Only calls and tasks have entries, and each becomes the skipFields list.
        if(this.aliasByModule.containsKey(moduleName)) {
            this.skipFields = PropertyHelper.q(((String)this.aliasByModule.get(moduleName)), ",");
        }

        // Users only: fields from usersinternal.rsd are emitted first, then the remote listing if
        // enabled. This path adds no Id column and no pseudo columns.
        this.isUsersModule = PropertyHelper.m(this.moduleMeta.d(), "users");
        this.includeCustomFields = PropertyHelper.c(this.connection.a("includeCustomFields"), true);
        if(this.isUsersModule) {
            this.loadInternalUserFields();
            for(Object item: this.customFields) {
                this.addCustomFieldColumn((CustomField)item);
            }

            if(this.includeCustomFields) {
                String usersFieldsUrl = this.settingsUrl + "fields?module=users";
                this.requestParams.a("repeatelementxpath", "/json/fields");
                this.requestParams.a("requesttype", "get");
                this.requestParams.a("listingmetadata", "true");
                this.requestParams.a("url", usersFieldsUrl);
                this.requestParams.a("ignorePermissionError", "true");
                // If isOAuthError is false, b(false) is called first. The exception is always
                // rethrown either way.
                try {
                    this.context.a(new HttpFileTransferHandler(), this.requestParams, this);
                    // Returning here skips everything below, which applies only to other modules.
                    return;
                }
                catch(OAuthException ex) {
                    if(!this.isOAuthError(ex)) {
                        ex.b(false);
                    }

                    throw ex;
                }
            }

            return;
        }

        this.requestParams.a("repeatelementxpath", "/json/fields");
        this.requestParams.a("requesttype", "get");
        this.requestParams.a("listingmetadata", "true");
        // The listing URL always uses other:moduleapiname, even when display names are off.
        this.requestParams.a("url", fieldsUrl + this.moduleMeta.a("other:moduleapiname"));
        this.requestParams.a("ignorePermissionError", "true");
        // Id is added before any listed field, so it is always the first column.
        this.addColumn("Id", true, true, "id", "string", "=,!=,LIKE,NOT_LIKE,IN,NOT_IN", false, "Id", false, false, false);
        // The COQL handler is used only when the connection asks for COQL and the module supports
        // it.
        if(this.readCoql && this.readCoqlSupported) {
            this.context.a(new CoqlFieldsHandler(), this.requestParams, this);
        }
        else {
            try {
                this.context.a(new HttpFileTransferHandler(), this.requestParams, this);
            }
            catch(OAuthException ex) {
                if(!this.isOAuthError(ex)) {
                    ex.b(false);
                }

                throw ex;
            }
        }

        // fieldsProcessed is set by any field record, even one that gets filtered out. With no
        // records, no pseudo columns are added.
        if(this.fieldsProcessed) {
            this.addDuplicateCheckPseudoFields();
        }

        if(CrmModuleFieldsLoader.activityModuleNames.contains(moduleName)) {
            // Under schema v8, notes read the parent module from Parent_Id. Only notes make
            // ModuleName required.
            if(PropertyHelper.n(moduleName, "notes")) {
                boolean isV8Schema = PropertyHelper.m(this.connection.a("schema"), "v8");
                this.addColumn("ModuleName", false, false, isV8Schema ? "Parent_Id/module/api_name" : "$se_module", "STRING", "None", true, "ModuleName", true, true, true);
            }
            else if(PropertyHelper.n(moduleName, "attachments")) {
                this.addColumn("ModuleName", false, false, "$se_module", "STRING", "None", true, "ModuleName", false, false, false);
            }
            else {
                this.addColumn("ModuleName", false, false, "$se_module", "STRING", "None", true, "ModuleName", true, true, false);
            }
        }

        // Attachments return early, after their fixed columns.
        if(PropertyHelper.m(moduleName, "attachments")) {
            this.addColumn("Editable", false, false, "$editable", "STRING", "None", true, "Editable", false, false, false);
            this.addColumn("FileId", false, false, "$file_id", "STRING", "None", true, "FileId", false, false, false);
            this.addColumn("Type", false, false, "$type", "STRING", "None", true, "Type", false, false, false);
            this.addColumn("State", false, false, "$state", "STRING", "None", true, "State", false, false, false);
            this.addColumn("LinkUrl", false, false, "$link_url", "STRING", "None", true, "LinkUrl", false, false, false);
            return;
        }

        // These extra notes columns are skipped under COQL.
        if(PropertyHelper.m(moduleName, "notes") && !this.readCoql) {
            this.addColumn("Attachments", false, false, "$attachments", "STRING", "None", true, "Attachments", false, false, false);
            this.addColumn("Editable", false, false, "$editable", "STRING", "None", true, "Editable", false, false, false);
            this.addColumn("IsSharedToClient", false, false, "$is_shared_to_client", "STRING", "None", true, "IsSharedToClient", true, true, false);
            this.addColumn("State", false, false, "$state", "STRING", "None", true, "State", false, false, false);
            this.addColumn("VoiceNote", false, false, "$voice_note", "BOOLEAN", "None", true, "VoiceNote", false, false, false);
        }
    }

    @Override
    public void addWriteFlags(JsonRecord data) throws ApiException {
        if(this.isUsersModule) {
            if(!this.addedColumns.contains(PropertyHelper.D(data.a("api_name")))) {
                this.addColumnMetadata(data, false, false, false);
            }
            return;
        }

        this.fieldsProcessed = true;
        if(this.hasFieldFilter) {
            if(!PropertyHelper.a(this.filteredFieldNames, data.a("api_name"), true)) {
                this.addColumnMetadata(data, this.isActivityOrAttachmentModule, this.usesDisplayNameMismatch, this.readCoqlSupported);
            }
        }
        else {
            this.addColumnMetadata(data, this.isActivityOrAttachmentModule, this.usesDisplayNameMismatch, this.readCoqlSupported);
        }
    }

    /**
     * Insertable, updatable and required are each also gated by the module's creatable or editable
     * flag. Any value other than "false" counts as allowed.
     */
    private void addColumn(String columnName, boolean isKey, boolean isReadOnly, String apiName, String dataType, String filterOperators, boolean isFilterable, String description, boolean areAllowed, boolean isReplaceable, boolean isReference) throws ApiException {
        boolean creatable = !PropertyHelper.m(this.moduleMeta.a("other:creatable"), "false");
        boolean editable = !PropertyHelper.m(this.moduleMeta.a("other:editable"), "false");
        this.context.b("ColumnName", columnName);
        this.context.b("IsKey", "" + isKey);
        this.context.b("IsReadOnly", "" + isReadOnly);
        this.context.b("DataTypeName", dataType);
        this.context.b("Description", description);
        this.context.b("label", apiName);
        this.context.b("other:apiname", apiName);
        this.context.b("other:supportedoperatorsforbulk", filterOperators);
        // IsStandardColumn is written only for non-standard modules, and then always as false.
        if(!this.allowStandardOnly) {
            this.context.b("IsStandardColumn", "false");
        }

        this.context.b("isexternalid", "false");
        this.context.b("IsNullable", "" + isFilterable);
        this.context.b("isduplicatekey", "false");
        this.context.b("isuserdefinedunique", "false");
        this.context.b("IsInsertable", "" + (areAllowed && creatable));
        this.context.b("IsUpdateable", "" + (isReplaceable && editable));
        this.context.b("IsRequired", "" + (isReference && creatable));
        // f() runs once per column, after all its properties are set.
        this.context.f();
    }

    private void addDuplicateCheckPseudoFields()
            throws ApiException
    {
        // Add duplicate check
        this.addPseudoColumn("DuplicateCheckFields", "STRING", "The field(s) to be used for " +
                "checking duplicate records in an upsert. The REST API allows for more than one field in the " +
                "duplicate check but the BULK API only allows one field.", "duplicate_check_fields", "EQUAL");
        // Trigger is the only insertable pseudo column. Its filter name is trigger and it has no
        // api name.
        this.addPseudoColumn ("Trigger", "", "STRING", "To trigger the rule while inserting " +
                "record into CRM account.", "trigger", "EQUAL", true, false, false);
        // Add converted and approved condition for activities and attachments
        if(this.isActivityOrAttachmentModule)
        {
            this.addPseudoColumn("Converted", "BOOLEAN", "To get the list of converted records.", "converted", "EQUAL");
            this.addPseudoColumn("Approved", "BOOLEAN", "To retrieve the list of approved records. Default value is true.", "approved", "EQUAL");
        }
        // Add pseudo column for cvid filter
        if (!this.readCoql) {
            // cvid filtering applies only outside COQL.
            this.addPseudoColumn("CustomViewId", "LONG", "The custom view Id to be used for filtering this record. Will work when useCOQL=false.", "cvid", "EQUAL");
        }
    }

    /**
     * Shorthand for a pseudo column with no api name that is not insertable, updatable or
     * required.
     */
    private void addPseudoColumn(String name, String dataType, String desc, String operator, String valueRestrict) throws ApiException {
        this.addPseudoColumn(name, "", dataType, desc, operator, valueRestrict, false, false, false);
    }

    private void addPseudoColumn(String name, String apiName, String dataType, String desc, String operator, String valueRestrict, boolean insertable, boolean updatable, boolean required) throws ApiException {
        this.context.b("ColumnName", name);
        this.context.b("DataTypeName", dataType);
        this.context.b("Description", desc);
        this.context.b("IsPseudoColumn", "true");
        this.context.b("other:apiname", apiName);
        this.context.b("other:filtername", operator);
        this.context.b("other:filteroperator", valueRestrict);
        this.context.b("IsInsertable", "" + insertable);
        this.context.b("IsUpdateable", "" + updatable);
        this.context.b("IsRequired", "" + required);
        // Only Trigger and DuplicateCheckFields get an aggregate path.
        if(PropertyHelper.m(name, "trigger")) {
            this.context.b("other:aggregate", "/trigger");
        }
        else if(PropertyHelper.m(name, "DuplicateCheckFields")) {
            this.context.b("other:aggregate", "/duplicate_check_fields");
        }

        this.context.f();
    }

    /**
     * Only the users table maps to a resource. Any other table returns with no fields.
     */
    private void loadInternalUserFields() throws ApiException {
        Hashtable resourceFiles = new Hashtable();
        resourceFiles.put("users", "usersinternal.rsd");
        String resourceName = ((String)resourceFiles.get(this.tableName.toLowerCase()));
        if(PropertyHelper.H(resourceName)) {
            return;
        }

        try {
            RsdReader reader = new RsdReader(this.connection, null);
            // Only records of type data or input become fields. The part of the api name before
            // the first "/" is recorded, so "Role/name" records "Role".
            for(JsonRecord fieldRecord: reader.a(reader.a(resourceName))) {
                String fieldType = fieldRecord.a("info:type");
                if(PropertyHelper.m(fieldType, "data") || PropertyHelper.m(fieldType, "input")) {
                    CustomField field = new CustomField(fieldRecord.a("info:name"), this.tableName, this.connection.b(), this.connection.a());
                    this.fillCustomField(fieldRecord, field);
                    this.customFields.add(field);
                    String apiName = field.e("other:apiname");
                    int end = PropertyHelper.g(apiName, "/", false) ? apiName.indexOf("/") : apiName.length();
                    this.addedColumns.add(PropertyHelper.D(apiName.substring(0, end)));
                }
            }
        }
        catch(Exception ex) {
            // Any failure, including one from reading the resource, is rethrown through
            // ErrorWrapper.
            throw ErrorWrapper.a(((Throwable)ex));
        }
    }

    /**
     * Copies resource attributes, with defaults for missing ones: datatype "string", empty
     * strings, and column size -1, which addCustomFieldColumn treats as unset.
     */
    private CustomField fillCustomField(JsonRecord fieldRecord, CustomField fieldDefinition)
            throws ApiException
    {
        fieldDefinition.a = PropertyHelper.c(fieldRecord.a("info:iskey"), false);
        fieldDefinition.k = PropertyHelper.j(fieldRecord.a("info:datatype"), "string");
        fieldDefinition.p = PropertyHelper.j(fieldRecord.a("info:description"), "");
        fieldDefinition.m = PropertyHelper.c(fieldRecord.a("info:filterable"), false);
        fieldDefinition.l = PropertyHelper.j(fieldRecord.a("other:internalname"), "");
        fieldDefinition.n = PropertyHelper.j(fieldRecord.a("other:filtername"), "");
        fieldDefinition.o = PropertyHelper.j(fieldRecord.a("other:aggregate"), "");
        fieldDefinition.u = PropertyHelper.a(fieldRecord.a("info:columnsize"), -1);
        fieldDefinition.b = PropertyHelper.c(fieldRecord.a("info:isreadonly"), false);
        fieldDefinition.d = PropertyHelper.c(fieldRecord.a("other:isrequired"), false);
        fieldDefinition.c = PropertyHelper.c(fieldRecord.a("info:required"), false);
        fieldDefinition.r = PropertyHelper.j(fieldRecord.a("info:references"), "");
        StringBuilder values = new StringBuilder();
        // Multiple values are joined with commas, so "a" and "b" give "a,b". When there are none,
        // nothing is set.
        for(int i = 0; i < fieldRecord.b("info:value"); ++i) {
            if(i > 0) {
                values.append(",");
            }

            values.append(fieldRecord.a("info:value", i));
        }

        if(values.length() > 0) {
            fieldDefinition.a(values.toString());
        }

        fieldDefinition.e = PropertyHelper.m(fieldRecord.a("info:type"), "input");
        fieldDefinition.s = PropertyHelper.j(fieldRecord.a("info:precision"), "");
        fieldDefinition.t = PropertyHelper.j(fieldRecord.a("info:scale"), "");
        // Every other:* key is carried over as an extra property.
        for(String key: fieldRecord.c("other:*")) {
            fieldDefinition.a(key, fieldRecord.a(key));
        }

        fieldDefinition.a("isexternalid", "false");
        fieldDefinition.a("isduplicatekey", "false");
        fieldDefinition.a("isuserdefinedunique", "false");
        return fieldDefinition;
    }

    /**
     * A blank table, schema or catalog falls back to this loader's table and the connection's
     * values.
     */
    private void addCustomFieldColumn(CustomField fieldDef) throws ApiException {
        if(PropertyHelper.H(fieldDef.k())) {
            fieldDef.d(this.tableName);
        }

        if(PropertyHelper.H(fieldDef.i())) {
            fieldDef.b(this.connection.b());
        }

        if(PropertyHelper.H(fieldDef.j())) {
            fieldDef.c(this.connection.a());
        }

        this.context.b("TableName", fieldDef.k());
        this.context.b("BaseSchemaName", fieldDef.i());
        this.context.b("BaseCatalogName", fieldDef.j());
        this.context.b("IsKey", "" + fieldDef.b());
        this.context.b("IsReadOnly", "" + fieldDef.c());
        // If e() is true, IsRequired is written as true. Otherwise d() decides.
        if(fieldDef.e()) {
            this.context.b("IsRequired", "" + fieldDef.e());
        }
        else {
            this.context.b("IsRequired", "" + fieldDef.d());
        }

        this.context.b("IsHidden", "" + fieldDef.s());
        this.context.b("ColumnName", fieldDef.h());
        this.context.b("DataTypeName", fieldDef.l());
        this.context.b("IsPseudoColumn", "" + fieldDef.g());
        this.context.b("other:internalname", fieldDef.m());
        this.context.b("other:filterable", "" + fieldDef.n());
        this.context.b("other:filtername", fieldDef.o());
        this.context.b("other:aggregate", fieldDef.p());
        this.context.b("Description", fieldDef.q());
        this.context.b("Values", fieldDef.a());
        this.context.b("References", fieldDef.f());
        this.context.b("NumericPrecision", fieldDef.t());
        this.context.b("NumericScale", fieldDef.u());
        // A size of -1 means none, and ColumnSize is left out.
        if(fieldDef.r() > -1) {
            this.context.b("ColumnSize", fieldDef.r() + "");
        }

        // Extra properties are written after the fixed ones.
        for(Enumeration keys = fieldDef.v().keys(); keys.hasMoreElements();) {
            String key = ((String)keys.nextElement());
            this.context.b(key, ((String)fieldDef.v().get(key)));
        }

        this.context.f();
    }

    private void initAliases()
    {
        // Set calls alias
        this.aliasByModule.put("calls", "Reminder");
        // Set tasks alias
        this.aliasByModule.put("tasks", "Description");
    }

    @Override
    public String getSourceName() {
        return null;
    }
}

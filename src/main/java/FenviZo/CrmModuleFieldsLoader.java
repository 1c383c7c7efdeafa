/*
 * execute reads the module's metadata, sets the instance flags and skip lists, then starts the
 * remote fields request whose records come back through receiveRecord; the flags must be set first
 * because receiveRecord reads them. Every column, whether fixed, remote, internal or pseudo, is
 * emitted by writing its properties into the shared context with setValue and then calling emitRow
 * once. For the users module, internal columns are emitted first and their API names are kept in
 * addedColumns, so matching remote records are skipped. For other modules, pseudo columns follow
 * only if at least one remote record arrived, and some modules then get extra fixed columns.
 */
package FenviZo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds column metadata for one CRM module. It emits fixed columns, then one column per record of
 * the remote fields listing (each record arrives through receiveRecord), then pseudo columns. The
 * users module takes a separate path that starts from an internal resource file.
 */
public class CrmModuleFieldsLoader extends CrmSqlQueryHandler
        implements OperationHandler, RecordReceiver {
    /**
     * Lower-case names of modules that get a ModuleName column in execute; "activities" is not
     * among them, although it does set isActivityOrAttachmentModule.
     */
    private static final ArrayList<String> activityModuleNames;

    /**
     * Set by the first record of a non-users module, including one that is later filtered out;
     * execute adds the duplicate-check pseudo columns only when it is true.
     */
    private boolean fieldsProcessed = false;
    /**
     * True for the activities and attachments modules; passed to addColumnMetadata, and it adds
     * the Converted and Approved pseudo columns.
     */
    private boolean isActivityOrAttachmentModule;
    /**
     * True when the API name chosen in execute differs, ignoring case, from other:modulename with
     * its spaces removed.
     */
    private boolean usesDisplayNameMismatch = false;
    private String[] filteredFieldNames;
    /**
     * Set, together with filteredFieldNames, when subformDefaults has an entry for the lower-case
     * module name.
     */
    private boolean hasFieldFilter;
    private boolean readCoqlSupported;
    /**
     * Lower-case module name mapped to a comma-separated list of field names, which execute copies
     * into skipFields.
     */
    protected Hashtable unfilterableFieldsByModule = new Hashtable();
    private boolean isUsersModule = false;
    private boolean includeCustomFields = false;
    /**
     * Filled by loadInternalUserFields for the users module and emitted as columns before any
     * remote request.
     */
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
    public void execute(RequestConfig config) throws ApiException {
        this.context = config;
        this.initSession(this.context);
        // The URL ends with "module=", so the module API name is appended when the request URL is
        // set.
        String fieldsUrl = this.settingsUrl + "fields?module=";
        if(this.readCoql) {
            // Subform defaults are loaded only in COQL mode, before the filter lookup below reads
            // subformDefaults.
            this.initSubformDefaults();
        }

        this.initUnfilterableFields();
        // The module is looked up by the tablename request parameter; its lower-cased name then
        // drives every module check below.
        this.moduleMeta = ConfigReader.loadModuleMeta(config, this.requestParams.get("tablename"), true);
        this.isStandardTable = PropertyHelper.toBoolean(this.moduleMeta.getProperty("IsStandardTable"), false);
        this.readCoqlSupported = PropertyHelper.toBoolean(this.moduleMeta.getProperty("other:iscoqlsupported"), false);
        this.tableName = this.moduleMeta.getName();
        String moduleName = this.tableName.toLowerCase();
        // usedisplaynames defaults to true.
        boolean useDisplayNames = PropertyHelper.toBoolean(this.requestParams.get("usedisplaynames"), true);
        if(PropertyHelper.equalsIgnoreCase(moduleName, "activities") || PropertyHelper.equalsIgnoreCase(moduleName, "attachments")) {
            this.isActivityOrAttachmentModule = true;
        }

        // Example: with display names on, other:moduleapiname "Sales_Orders" and other:modulename
        // "Sales Orders" compare "Sales_Orders" with "SalesOrders", so usesDisplayNameMismatch
        // becomes true.
        String moduleApiName = useDisplayNames ? this.moduleMeta.getProperty("other:moduleapiname") : moduleName;
        if(!PropertyHelper.equalsIgnoreCase(moduleApiName, PropertyHelper.replace(this.moduleMeta.getProperty("other:modulename"), " ", ""))) {
            this.usesDisplayNameMismatch = true;
        }

        // A comma-separated entry here turns on filtering. The names it lists are the fields that
        // receiveRecord leaves out.
        if(this.subformDefaults.containsKey(moduleName)) {
            this.hasFieldFilter = true;
            this.filteredFieldNames = PropertyHelper.split(((String)this.subformDefaults.get(moduleName)), ",");
        }

        if(this.unfilterableFieldsByModule.containsKey(moduleName)) {
            // Only calls and tasks have entries, put there by initUnfilterableFields earlier in
            // this method.
            this.skipFields = PropertyHelper.split(((String)this.unfilterableFieldsByModule.get(moduleName)), ",");
        }

        this.isUsersModule = PropertyHelper.equalsIgnoreCase(this.moduleMeta.getName(), "users");
        // includeCustomFields defaults to true; when it is false, the users module gets only its
        // internal columns.
        this.includeCustomFields = PropertyHelper.toBoolean(this.connection.getProperty("includeCustomFields"), true);
        if(this.isUsersModule) {
            // Internal columns go out first and fill addedColumns, which receiveRecord checks for
            // the users module.
            this.loadInternalUserFields();
            for(CustomField item: this.customFields) {
                this.addCustomFieldColumn(item);
            }

            if(this.includeCustomFields) {
                String usersFieldsUrl = this.settingsUrl + "fields?module=users";
                this.requestParams.set("repeatelementxpath", "/json/fields");
                this.requestParams.set("requesttype", "get");
                this.requestParams.set("listingmetadata", "true");
                this.requestParams.set("url", usersFieldsUrl);
                this.requestParams.set("ignorePermissionError", "true");
                // If isOAuthError is false, setReported(false) is called first. The exception is always
                // rethrown either way.
                try {
                    this.context.execute(new HttpFileTransferHandler(), this.requestParams, this);
                    // The users module returns here, so it never gets the Id, pseudo or
                    // module-specific columns added below.
                    return;
                }
                catch(ApiException ex) {
                    if(!this.isOAuthError(ex)) {
                        ex.setReported(false);
                    }

                    throw ex;
                }
            }

            return;
        }

        this.requestParams.set("repeatelementxpath", "/json/fields");
        this.requestParams.set("requesttype", "get");
        this.requestParams.set("listingmetadata", "true");
        // The URL always uses other:moduleapiname, even when display names are off.
        this.requestParams.set("url", fieldsUrl + this.moduleMeta.getProperty("other:moduleapiname"));
        this.requestParams.set("ignorePermissionError", "true");
        // Id is emitted before the request, so it is the first column of every non-users module,
        // marked as key and read-only.
        this.addColumn("Id", true, true, "id", "string", "=,!=,LIKE,NOT_LIKE,IN,NOT_IN", false, "Id", false, false, false);
        // Under COQL on a module that supports it, the same fields listing is read without the
        // OAuth error handling of the REST path.
        if(this.readCoql && this.readCoqlSupported) {
            this.context.execute(new HttpFileTransferHandler(), this.requestParams, this);
        }
        else {
            try {
                this.context.execute(new HttpFileTransferHandler(), this.requestParams, this);
            }
            catch(ApiException ex) {
                if(!this.isOAuthError(ex)) {
                    ex.setReported(false);
                }

                throw ex;
            }
        }

        // An empty fields listing leaves fieldsProcessed false, so no pseudo columns are added,
        // though the module-specific columns below still are.
        if(this.fieldsProcessed) {
            this.addDuplicateCheckPseudoFields();
        }

        if(CrmModuleFieldsLoader.activityModuleNames.contains(moduleName)) {
            if(PropertyHelper.isEqual(moduleName, "notes")) {
                boolean isV8Schema = PropertyHelper.equalsIgnoreCase(this.connection.getProperty("schema"), "v8");
                // For notes, the ModuleName source is Parent_Id/module/api_name when the schema
                // property is v8 ignoring case, otherwise $se_module, and the column is
                // insertable, updatable and required.
                this.addColumn("ModuleName", false, false, isV8Schema ? "Parent_Id/module/api_name" : "$se_module", "STRING", "None", true, "ModuleName", true, true, true);
            }
            else if(PropertyHelper.isEqual(moduleName, "attachments")) {
                this.addColumn("ModuleName", false, false, "$se_module", "STRING", "None", true, "ModuleName", false, false, false);
            }
            else {
                // calls, events and tasks get a ModuleName that is insertable and updatable but
                // not required.
                this.addColumn("ModuleName", false, false, "$se_module", "STRING", "None", true, "ModuleName", true, true, false);
            }
        }

        // Attachments end here, after five extra columns that cannot be inserted or updated.
        if(PropertyHelper.equalsIgnoreCase(moduleName, "attachments")) {
            this.addColumn("Editable", false, false, "$editable", "STRING", "None", true, "Editable", false, false, false);
            this.addColumn("FileId", false, false, "$file_id", "STRING", "None", true, "FileId", false, false, false);
            this.addColumn("Type", false, false, "$type", "STRING", "None", true, "Type", false, false, false);
            this.addColumn("State", false, false, "$state", "STRING", "None", true, "State", false, false, false);
            this.addColumn("LinkUrl", false, false, "$link_url", "STRING", "None", true, "LinkUrl", false, false, false);
            return;
        }

        // These notes columns are added only outside COQL mode.
        if(PropertyHelper.equalsIgnoreCase(moduleName, "notes") && !this.readCoql) {
            this.addColumn("Attachments", false, false, "$attachments", "STRING", "None", true, "Attachments", false, false, false);
            this.addColumn("Editable", false, false, "$editable", "STRING", "None", true, "Editable", false, false, false);
            this.addColumn("IsSharedToClient", false, false, "$is_shared_to_client", "STRING", "None", true, "IsSharedToClient", true, true, false);
            this.addColumn("State", false, false, "$state", "STRING", "None", true, "State", false, false, false);
            this.addColumn("VoiceNote", false, false, "$voice_note", "BOOLEAN", "None", true, "VoiceNote", false, false, false);
        }
    }

    @Override
    public void receiveRecord(JsonRecord data) throws ApiException {
        // For users, a record whose normalized api_name is already in addedColumns is skipped, so
        // internal fields are not emitted twice; the rest get all three flags false and do not set
        // fieldsProcessed.
        if(this.isUsersModule) {
            if(!this.addedColumns.contains(PropertyHelper.normalizeKey(data.get("api_name")))) {
                this.addColumnMetadata(data, false, false, false);
            }
            return;
        }

        // Set before the filter check, so a listing whose fields are all filtered out still yields
        // the pseudo columns.
        this.fieldsProcessed = true;
        if(this.hasFieldFilter) {
            // Records whose api_name is in filteredFieldNames are left out, and all others get the
            // module flags.
            if(!PropertyHelper.arrayContains(this.filteredFieldNames, data.get("api_name"), true)) {
                this.addColumnMetadata(data, this.isActivityOrAttachmentModule, this.usesDisplayNameMismatch, this.readCoqlSupported);
            }
        }
        else {
            this.addColumnMetadata(data, this.isActivityOrAttachmentModule, this.usesDisplayNameMismatch, this.readCoqlSupported);
        }
    }

    private void addColumn(String columnName, boolean isKey, boolean isReadOnly, String apiName, String dataType, String filterOperators, boolean isNullable, String description, boolean isInsertable, boolean isUpdateable, boolean isRequired) throws ApiException {
        // Creatable and editable stay true unless the module property reads "false", ignoring
        // case.
        boolean creatable = !PropertyHelper.equalsIgnoreCase(this.moduleMeta.getProperty("other:creatable"), "false");
        boolean editable = !PropertyHelper.equalsIgnoreCase(this.moduleMeta.getProperty("other:editable"), "false");
        this.context.setValue("ColumnName", columnName);
        this.context.setValue("IsKey", "" + isKey);
        this.context.setValue("IsReadOnly", "" + isReadOnly);
        this.context.setValue("DataTypeName", dataType);
        this.context.setValue("Description", description);
        this.context.setValue("label", apiName);
        this.context.setValue("other:apiname", apiName);
        this.context.setValue("other:supportedoperatorsforbulk", filterOperators);
        // IsStandardColumn is written, as false, only for non-standard tables.
        if(!this.isStandardTable) {
            this.context.setValue("IsStandardColumn", "false");
        }

        this.context.setValue("isexternalid", "false");
        this.context.setValue("IsNullable", "" + isNullable);
        this.context.setValue("isduplicatekey", "false");
        this.context.setValue("isuserdefinedunique", "false");
        // Example: isInsertable true with other:creatable "false" writes IsInsertable "false";
        // IsRequired also depends on creatable, not on editable.
        this.context.setValue("IsInsertable", "" + (isInsertable && creatable));
        this.context.setValue("IsUpdateable", "" + (isUpdateable && editable));
        this.context.setValue("IsRequired", "" + (isRequired && creatable));
        // emitRow() runs once per column, after all its properties are set.
        this.context.emitRow();
    }

    private void addDuplicateCheckPseudoFields()
            throws ApiException
    {
        // Add duplicate check
        this.addPseudoColumn("DuplicateCheckFields", "STRING", "The field(s) to be used for " +
                "checking duplicate records in an upsert. The REST API allows for more than one field in the " +
                "duplicate check but the BULK API only allows one field.", "duplicate_check_fields", "EQUAL");
        // Trigger is the only pseudo column here that is insertable, and its API name is empty.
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
            this.addPseudoColumn("CustomViewId", "LONG", "The custom view Id to be used for filtering this record. Will work when useCOQL=false.", "cvid", "EQUAL");
        }
    }

    private void addPseudoColumn(String name, String dataType, String desc, String filterName, String filterOperator) throws ApiException {
        // Short form: empty API name, and not insertable, updatable or required.
        this.addPseudoColumn(name, "", dataType, desc, filterName, filterOperator, false, false, false);
    }

    private void addPseudoColumn(String name, String apiName, String dataType, String desc, String filterName, String filterOperator, boolean insertable, boolean updatable, boolean required) throws ApiException {
        this.context.setValue("ColumnName", name);
        this.context.setValue("DataTypeName", dataType);
        this.context.setValue("Description", desc);
        this.context.setValue("IsPseudoColumn", "true");
        this.context.setValue("other:apiname", apiName);
        this.context.setValue("other:filtername", filterName);
        this.context.setValue("other:filteroperator", filterOperator);
        this.context.setValue("IsInsertable", "" + insertable);
        this.context.setValue("IsUpdateable", "" + updatable);
        this.context.setValue("IsRequired", "" + required);
        // Only Trigger and DuplicateCheckFields, matched ignoring case, get an other:aggregate
        // path.
        if(PropertyHelper.equalsIgnoreCase(name, "trigger")) {
            this.context.setValue("other:aggregate", "/trigger");
        }
        else if(PropertyHelper.equalsIgnoreCase(name, "DuplicateCheckFields")) {
            this.context.setValue("other:aggregate", "/duplicate_check_fields");
        }

        this.context.emitRow();
    }

    private void loadInternalUserFields() throws ApiException {
        Hashtable resourceFiles = new Hashtable();
        resourceFiles.put("users", "usersinternal.rsd");
        // Only "users" maps to a resource, so any other table returns without loading anything.
        String resourceName = ((String)resourceFiles.get(this.tableName.toLowerCase()));
        if(PropertyHelper.isNullOrEmpty(resourceName)) {
            return;
        }

        try {
            RsdReader reader = new RsdReader(this.connection, null);
            for(JsonRecord fieldRecord: reader.readColumns(reader.readResource(resourceName))) {
                String fieldType = fieldRecord.get("info:type");
                // Only records typed data or input become fields; fillCustomField marks the input
                // ones as pseudo columns.
                if(PropertyHelper.equalsIgnoreCase(fieldType, "data") || PropertyHelper.equalsIgnoreCase(fieldType, "input")) {
                    CustomField field = new CustomField(fieldRecord.get("info:name"), this.tableName, this.connection.getSchemaName(), this.connection.getCatalogName());
                    this.fillCustomField(fieldRecord, field);
                    this.customFields.add(field);
                    String apiName = field.getProperty("other:apiname");
                    // Example: API name "Owner/id" records the normalized "Owner" in addedColumns,
                    // and a name without a slash is recorded whole.
                    int end = PropertyHelper.contains(apiName, "/", false) ? apiName.indexOf("/") : apiName.length();
                    this.addedColumns.add(PropertyHelper.normalizeKey(apiName.substring(0, end)));
                }
            }
        }
        catch(Exception ex) {
            // Any failure, including one from reading the resource, is rethrown through
            // ErrorUtil.wrap.
            throw ErrorUtil.wrap(ex);
        }
    }

    private CustomField fillCustomField(JsonRecord fieldRecord, CustomField fieldDefinition)
            throws ApiException
    {
        // Defaults used here are a string data type, empty text, false flags and a column size of
        // -1, which addCustomFieldColumn treats as unset.
        fieldDefinition.isKey = PropertyHelper.toBoolean(fieldRecord.get("info:iskey"), false);
        fieldDefinition.dataType = PropertyHelper.defaultIfEmpty(fieldRecord.get("info:datatype"), "string");
        fieldDefinition.description = PropertyHelper.defaultIfEmpty(fieldRecord.get("info:description"), "");
        fieldDefinition.isFilterable = PropertyHelper.toBoolean(fieldRecord.get("info:filterable"), false);
        fieldDefinition.internalName = PropertyHelper.defaultIfEmpty(fieldRecord.get("other:internalname"), "");
        fieldDefinition.filterName = PropertyHelper.defaultIfEmpty(fieldRecord.get("other:filtername"), "");
        fieldDefinition.aggregate = PropertyHelper.defaultIfEmpty(fieldRecord.get("other:aggregate"), "");
        fieldDefinition.columnSize = PropertyHelper.toInt(fieldRecord.get("info:columnsize"), -1);
        fieldDefinition.isReadOnly = PropertyHelper.toBoolean(fieldRecord.get("info:isreadonly"), false);
        fieldDefinition.isApiRequired = PropertyHelper.toBoolean(fieldRecord.get("other:isrequired"), false);
        fieldDefinition.isRequired = PropertyHelper.toBoolean(fieldRecord.get("info:required"), false);
        fieldDefinition.references = PropertyHelper.defaultIfEmpty(fieldRecord.get("info:references"), "");
        StringBuilder values = new StringBuilder();
        // Repeated info:value entries are joined with commas, so A, B and C give "A,B,C"; with
        // none, values keeps its previous value.
        for(int i = 0; i < fieldRecord.getCount("info:value"); ++i) {
            if(i > 0) {
                values.append(",");
            }

            values.append(fieldRecord.getAt("info:value", i));
        }

        if(values.length() > 0) {
            fieldDefinition.values = values.toString();
        }

        fieldDefinition.isPseudoColumn = PropertyHelper.equalsIgnoreCase(fieldRecord.get("info:type"), "input");
        fieldDefinition.precision = PropertyHelper.defaultIfEmpty(fieldRecord.get("info:precision"), "");
        fieldDefinition.scale = PropertyHelper.defaultIfEmpty(fieldRecord.get("info:scale"), "");
        // Every other:* property is copied, and addCustomFieldColumn writes them after the fixed
        // fields.
        for(String key: fieldRecord.findKeys("other:*")) {
            fieldDefinition.setProperty(key, fieldRecord.get(key));
        }

        // These three flags are always false for internal fields, matching what addColumn writes
        // for remote ones.
        fieldDefinition.setProperty("isexternalid", "false");
        fieldDefinition.setProperty("isduplicatekey", "false");
        fieldDefinition.setProperty("isuserdefinedunique", "false");
        return fieldDefinition;
    }

    private void addCustomFieldColumn(CustomField fieldDef) throws ApiException {
        // An empty table, schema or catalog name falls back to this loader's table and to the
        // connection's schema and catalog.
        if(PropertyHelper.isNullOrEmpty(fieldDef.tableName)) {
            fieldDef.tableName = this.tableName;
        }

        if(PropertyHelper.isNullOrEmpty(fieldDef.schemaName)) {
            fieldDef.schemaName = this.connection.getSchemaName();
        }

        if(PropertyHelper.isNullOrEmpty(fieldDef.catalogName)) {
            fieldDef.catalogName = this.connection.getCatalogName();
        }

        this.context.setValue("TableName", fieldDef.tableName);
        this.context.setValue("BaseSchemaName", fieldDef.schemaName);
        this.context.setValue("BaseCatalogName", fieldDef.catalogName);
        this.context.setValue("IsKey", "" + fieldDef.isKey);
        this.context.setValue("IsReadOnly", "" + fieldDef.isReadOnly);
        // If isApiRequired is true, IsRequired is written as true. Otherwise isRequired decides.
        if(fieldDef.isApiRequired) {
            this.context.setValue("IsRequired", "" + fieldDef.isApiRequired);
        }
        else {
            this.context.setValue("IsRequired", "" + fieldDef.isRequired);
        }

        this.context.setValue("IsHidden", "" + fieldDef.isHidden);
        this.context.setValue("ColumnName", fieldDef.name);
        this.context.setValue("DataTypeName", fieldDef.dataType);
        this.context.setValue("IsPseudoColumn", "" + fieldDef.isPseudoColumn);
        this.context.setValue("other:internalname", fieldDef.internalName);
        this.context.setValue("other:filterable", "" + fieldDef.isFilterable);
        this.context.setValue("other:filtername", fieldDef.filterName);
        this.context.setValue("other:aggregate", fieldDef.aggregate);
        this.context.setValue("Description", fieldDef.description);
        this.context.setValue("Values", fieldDef.values);
        this.context.setValue("References", fieldDef.references);
        this.context.setValue("NumericPrecision", fieldDef.precision);
        this.context.setValue("NumericScale", fieldDef.scale);
        // ColumnSize is written only for sizes of 0 and up, so the -1 default leaves it out.
        if(fieldDef.columnSize > -1) {
            this.context.setValue("ColumnSize", fieldDef.columnSize + "");
        }

        // Copied properties are written last, so one whose key matches a value set above replaces
        // it.
        for(Enumeration<String> keys = fieldDef.getProperties().keys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            this.context.setValue(key, fieldDef.getProperties().get(key));
        }

        this.context.emitRow();
    }

    private void initUnfilterableFields()
    {
        // calls: Reminder takes no filter
        this.unfilterableFieldsByModule.put("calls", "Reminder");
        // tasks: Description takes no filter
        this.unfilterableFieldsByModule.put("tasks", "Description");
    }

    @Override
    public String getDescription() {
        return null;
    }
}

/*
 * Holds per-version lists of table and view descriptions, built once when the class loads, and
 * hands them out through factory lookups by version name. The static initializer calls
 * registerVersions, which fills rowsByVersion under the keys "ZOHOCRM", "V4" and "V8". forVersion
 * upper-cases the requested name, creates a new instance, and for a registered name points it at
 * that version's shared row list and, if present, its value table. Instance reads then go through
 * getValue, containsKey and getKeys on the value table, and through getRows on the row list.
 */
package FenviZo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Instances come only from the static factories, because the constructor is private.
 */
public class CrmMetadata
{
    
    /**
     * Static registries keyed by upper-cased version name. rowsByVersion decides whether a version
     * is known and supplies its rows; valuesByVersion supplies its values.
     */
    private static Hashtable<String, Hashtable<String, String>> valuesByVersion = new Hashtable<String, Hashtable<String, String>>();
    /**
     * Each list is stored by reference, so forVersion hands every caller for one version the very
     * same list object.
     */
    private static Hashtable<String, List<String[]>> rowsByVersion = new Hashtable<String, List<String[]>>(); 
    /**
     * Starts as an empty table owned by this instance and is replaced in forVersion only when
     * valuesByVersion has an entry for the version. getValue upper-cases its argument before
     * looking up, so only upper-case keys stored here can ever be found. Hashtable allows neither
     * null keys nor null values.
     */
    private Hashtable<String, String> values = new Hashtable<String, String>();

    /**
     * Stays this empty list for a version that is not registered, so getRows then returns an empty
     * list rather than null.
     */
    private List<String[]> rows = new ArrayList<String[]>();

    /**
     * Runs once when the class is initialized, so the registries are filled before any static
     * factory or isKnownVersion can read them.
     */
    static
    {
        registerVersions();
    }

    private CrmMetadata()
    {

    }

    /**
     * Looks up key case-insensitively by upper-casing it with the default locale. For example,
     * getValue("title") reads the entry "TITLE". Returns null for a null key, an empty key, or a
     * key with no entry.
     */
    public String getValue( String key )
    {
        String value = null;
        // The guard keeps a null key from reaching toUpperCase and Hashtable, either of which
        // would throw; the empty string is treated the same as null.
        if ( key != null && key.length() > 0 )
        {
            String upperCaseKey = key.toUpperCase();
            if ( values.containsKey( upperCaseKey ) )
            {
                value = values.get( upperCaseKey );
            }
        }
        return value;
    }
    
    public List<String[]> getRows()
    {
        // Returns the live list, not a copy; for a registered version this is the list held in
        // rowsByVersion and shared by every instance of that version.
        return rows;
    }

    /**
     * Since Hashtable cannot store null values, this is true exactly when the upper-cased key has
     * an entry, and false for a null or empty key.
     */
    public boolean containsKey( String key )
    {
        return getValue( key ) != null;
    }

    /**
     * Copies the keys into a new array, so changing the array does not touch the table. The order
     * is whatever the Hashtable enumeration gives and is not sorted. The keys come back as stored,
     * without case folding.
     */
    public String[] getKeys()
    {
        Enumeration<String> enu = values.keys();
        // The array is sized from the current entry count, so an empty table yields a zero-length
        // array rather than null.
        String[] keys = new String[values.size()];
        int i = 0;
        while ( enu.hasMoreElements() )
        {
            keys[i++] = enu.nextElement();
        }
        return keys;

    }

    /**
     * Resolves to the "ZOHOCRM" entry, which is registered but gets no rows, so the result has an
     * empty row list and an empty value table.
     */
    public static CrmMetadata getZohoCrm() throws ApiException
    {
        return forVersion( "ZohoCRM" );
    }

    /**
     * Matches without regard to case. For example, "v4" becomes "V4", which is registered, so the
     * result is true, while "V5" gives false. Only rowsByVersion is consulted; an entry in
     * valuesByVersion alone does not make a version known.
     */
    public static boolean isKnownVersion( String crmToolkitVersion )
    {
        boolean result = false;

        String upperCaseVersion = crmToolkitVersion.toUpperCase();
        // Known means having registered rows; a null version throws NullPointerException.
        if ( rowsByVersion.containsKey( upperCaseVersion ) )
        {
            result = true;
        }

        return result;
    }

    /**
     * Never returns null. An unknown name yields an instance with empty rows and empty values, so
     * callers that need to tell the two cases apart should check isKnownVersion first. A null name
     * throws NullPointerException at toUpperCase.
     */
    public static CrmMetadata forVersion( String crmToolkitVersion ) throws ApiException
    {
        String upperCaseVersion = crmToolkitVersion.toUpperCase();
        // A fresh instance is created on each call, but for a registered version its rows field
        // ends up sharing the registry's list.
        CrmMetadata result = new CrmMetadata();
        if ( rowsByVersion.containsKey( upperCaseVersion ) )
        {
            // getOrDefault keeps the instance's own empty table when no value table was registered
            // for this version, so values never becomes null.
            result.values = valuesByVersion.getOrDefault( upperCaseVersion, result.values );
            // Assigns the registry list itself. Any change made through getRows on one instance is
            // seen by every later instance of the same version.
            result.rows = rowsByVersion.get( upperCaseVersion );
        }

        return result;
    }

    /**
     * Registers exactly three versions. Each list is put into rowsByVersion before it is filled,
     * which works because the map keeps the same list object.
     */
    private static void registerVersions()
    {
        List<String[]> zohoCrm = new ArrayList<String[]>();
        // Upper-casing here makes the stored key "ZOHOCRM", matching what forVersion and
        // isKnownVersion look up after upper-casing their input.
        String key = "ZohoCRM".toUpperCase();
        // The empty list goes into the map before it is filled; the map holds this same list, so
        // rows added afterwards are visible through rowsByVersion.
        rowsByVersion.put( key, zohoCrm );
        registerZohoCrmRows( zohoCrm );

        List<String[]> v4 = new ArrayList<String[]>();
        // Written already in upper case; a lower-case literal here would never match, because
        // lookups always upper-case the requested name.
        key = "V4";
        rowsByVersion.put( key, v4);
        addV4Rows(v4);

        List<String[]> v8 = new ArrayList<String[]>();
        key = "V8";
        rowsByVersion.put( key, v8);
        addV8Rows(v8);
    }


  //ZohoCRM metadata not available
    private static void registerZohoCrmRows( List<String[]> rows )
    {
    }

    /**
     * Appends 19 rows. Each row is one String array: element 0 is "VIEW" or "TABLE", followed by
     * alternating name/value pairs, starting with "title" and "desc" and then "other:"-prefixed
     * options. Every value is a string, so flags appear as "true" or "false".
     */
    private static void addV4Rows( List<String[]> rows )
    {
                // The option pairs do not come in a fixed order from row to row. Here, for
                // example, isstatictable comes before repeatelementxpath, while in other rows it
                // comes after, so a pair has to be found by its name rather than by its position.
                rows.add(new String[] { "VIEW", "title", "AllowedFromAddresses", "desc", "To get the list of email addresses that you can send emails from.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/from_addresses", "other:supportsPagination", "false", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                // A TABLE row with all three of isInsertable, isUpdateable and isDeletable set to
                // "true", unlike the VIEW rows, which set all three to "false".
                rows.add(new String[] { "TABLE", "title", "ContactRoles", "desc", "Get, add, update, or delete the list of contact roles", "other:repeatelementxpath", "/json/contact_roles", "other:moduleapiname", "Contacts/roles", "other:postDataXPathPrefix", "/json/contact_roles{0}/", "other:isstatictable", "true", "other:parseErrorWithRepeatElementXPath", "true", "other:supportsPagination", "false", "other:supportgetdeleted", "false", "other:upsertable", "false", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
                
                rows.add(new String[] { "TABLE", "title", "Currencies", "desc", "Get, add or update currencies to your organization.", "other:repeatelementxpath", "/json/currencies", "other:moduleapiname", "org/currencies", "other:postDataXPathPrefix", "/json/currencies{0}/", "other:isstatictable", "true", "other:supportgetdeleted", "false", "other:updateKeyInDetailsObject", "true", "other:upsertable", "false", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "CustomFieldHistoryTracking", "desc", "Query information regarding histories for a particular custom field.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/data", "other:isFieldsSupported", "true", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "EmailTemplateAttachments", "desc", "To fetch the email template attachments in a module.", "other:isstatictable", "true", "other:supportsPagination", "false", "other:repeatelementxpath", "/json/email_templates", "other:subrepeatelement", "/json/email_templates/attachments", "other:possiblepathscontainid", "false", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "EmailTemplates", "desc", "To fetch the email templates in a module.", "other:repeatelementxpath", "/json/email_templates", "other:isstatictable", "true", "other:supportsPagination", "false", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                // Its repeat path points below the fields into pick_list_values, whereas the
                // ListFields row repeats on "/json/fields/".
                rows.add(new String[] { "VIEW", "title", "Fields", "desc", "To get the field metadata for the specified module.", "other:repeatelementxpath", "/json/fields/pick_list_values", "other:isstatictable", "true", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "Layouts", "desc", "To get the layouts metadata for the specified module.", "other:repeatelementxpath", "/json/layouts/profiles/_default_view", "other:isstatictable", "true", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "ListFields", "desc", "Get the field metadata for the specified module.", "other:repeatelementxpath", "/json/fields/", "other:isstatictable", "true", "other:supportgetdeleted", "false", "other:ignorePermissionError", "true", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "ModuleAttachedFiles", "desc", "Retrieves all the files attached to a specified module.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/data", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "Modules", "desc", "To get the modules metadata for the specified account.", "other:repeatelementxpath", "/json/modules", "other:isstatictable", "true", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "Organizations", "desc", "Query information regarding organizations.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/org", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                // A TABLE whose isDeletable is "false" while insert and update are "true", so
                // write flags are set one by one rather than per kind.
                rows.add(new String[] { "TABLE", "title", "Pipeline", "desc", "To fetch the details of all or a specific pipeline in the Deals module.", "other:repeatelementxpath", "/json/pipeline/", "other:postDataXPathPrefix", "/json/pipeline{0}/", "other:isstatictable", "true", "other:parseErrorWithRepeatElementXPath", "true", "other:supportsPagination", "false", "other:supportgetdeleted", "false", "other:updateRequestHasFilterParams", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "Profiles", "desc", "Query information regarding profiles.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/profiles", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                // The repeat path is the JSON root "/json/", not a named array as in most rows.
                rows.add(new String[] { "VIEW", "title", "RecordCount", "desc", "Fetches the total number of records in the module.", "other:repeatelementxpath", "/json/", "other:isstatictable", "true", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "Roles", "desc", "Query information regarding roles.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/roles", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "StageHistories", "desc", "Query information regarding stage histories for a particular deal.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/data", "other:isFieldsSupported", "true", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "Territories", "desc", "Get the list of territories enabled for your organization.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/territories", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                // This row carries no supportgetdeleted or supportsPagination pair, so readers
                // cannot assume that every option key is present in every row.
                rows.add(new String[] { "TABLE", "title", "UsersInternal", "desc", "Create, update, delete, and query information about users.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/users", "other:isinternal", "true", "other:parseErrorWithRepeatElementXPath", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });      
    }

    /**
     * Appends 25 rows. These are the 19 V4 titles plus EmailDrafts, InventoryTemplates,
     * RecycleBin, Tags, UserGroups and UserGroupSources. ListFields, Roles and Territories change
     * here from VIEW to TABLE and gain write flags and a postDataXPathPrefix.
     */
    private static void addV8Rows( List<String[]> rows )
    {
                rows.add(new String[] { "VIEW", "title", "AllowedFromAddresses", "desc", "To get the list of email addresses that you can send emails from.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/from_addresses", "other:supportsPagination", "false", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "TABLE", "title", "ContactRoles", "desc", "Get, add, update, or delete the list of contact roles", "other:repeatelementxpath", "/json/contact_roles", "other:moduleapiname", "Contacts/roles", "other:postDataXPathPrefix", "/json/contact_roles{0}/", "other:isstatictable", "true", "other:parseErrorWithRepeatElementXPath", "true", "other:supportsPagination", "false", "other:supportgetdeleted", "false", "other:upsertable", "false", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
                
                rows.add(new String[] { "TABLE", "title", "Currencies", "desc", "Get, add or update currencies to your organization.", "other:repeatelementxpath", "/json/currencies", "other:moduleapiname", "org/currencies", "other:postDataXPathPrefix", "/json/currencies{0}/", "other:isstatictable", "true", "other:supportgetdeleted", "false", "other:updateKeyInDetailsObject", "true", "other:upsertable", "false", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "CustomFieldHistoryTracking", "desc", "Query information regarding histories for a particular custom field.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/data", "other:isFieldsSupported", "true", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                // This is the only row in either version with a maxPageSize pair, set to "10".
                rows.add(new String[] { "TABLE", "title", "EmailDrafts", "desc", "Query, create, update or delete email drafts associated with a record in Zoho CRM account.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/__email_drafts", "other:postDataXPathPrefix", "/json/__email_drafts{0}/", "other:maxPageSize", "10", "other:parseErrorWithRepeatElementXPath", "true", "other:upsertable", "false", "other:supportgetdeleted", "false", "other:updatekeyindetailsobject", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
                
                rows.add(new String[] { "VIEW", "title", "EmailTemplateAttachments", "desc", "To fetch the email template attachments in a module.", "other:isstatictable", "true", "other:supportsPagination", "false", "other:repeatelementxpath", "/json/email_templates", "other:subrepeatelement", "/json/email_templates/attachments", "other:possiblepathscontainid", "false", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "EmailTemplates", "desc", "To fetch the email templates in a module.", "other:repeatelementxpath", "/json/email_templates", "other:isstatictable", "true", "other:supportsPagination", "false", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "Fields", "desc", "To get the field metadata for the specified module.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/fields/pick_list_values", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "InventoryTemplates", "desc", "To fetch the details of inventory templates.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/inventory_templates", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "Layouts", "desc", "To get the layouts metadata for the specified module.", "other:repeatelementxpath", "/json/layouts/profiles/_default_view", "other:isstatictable", "true", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                // Unlike its V4 form, this row sets updaterequesttype to "patch" and adds a
                // fixedFilterParam, and it also marks updates and deletes as carrying filter
                // parameters.
                rows.add(new String[] { "TABLE", "title", "ListFields", "desc", "Returns field metadata for all fields in a specified module.", "other:repeatelementxpath", "/json/fields/", "other:isstatictable", "true", "other:supportgetdeleted", "false", "other:fixedFilterParam", "include=allowed_permissions_to_update", "other:postDataXPathPrefix", "/json/fields{0}/", "other:parseErrorWithRepeatElementXPath", "true", "other:upsertable", "false", "other:updatekeyindetailsobject", "true", "other:updaterequesttype", "patch", "other:updateRequestHasFilterParams", "true", "other:deleteRequestHasFilterParams", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
                
                rows.add(new String[] { "VIEW", "title", "ModuleAttachedFiles", "desc", "Retrieves all the files attached to a specified module.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/data", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "Modules", "desc", "To get the modules metadata for the specified account.", "other:repeatelementxpath", "/json/modules", "other:isstatictable", "true", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "Organizations", "desc", "Query information regarding organizations.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/org", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "TABLE", "title", "Pipeline", "desc", "To fetch the details of all or a specific pipeline in the Deals module.", "other:repeatelementxpath", "/json/pipeline/", "other:postDataXPathPrefix", "/json/pipeline{0}/", "other:isstatictable", "true", "other:parseErrorWithRepeatElementXPath", "true", "other:supportsPagination", "false", "other:supportgetdeleted", "false", "other:updateRequestHasFilterParams", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "Profiles", "desc", "Query information regarding profiles.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/profiles", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "RecordCount", "desc", "Fetches the total number of records in the module.", "other:repeatelementxpath", "/json/", "other:isstatictable", "true", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                // Among the VIEW rows, only this one also sets sendFiltersInGroupObject and
                // supportsserversidecount.
                rows.add(new String[] { "VIEW", "title", "RecycleBin", "desc", "Query the records in the Recycle Bin in your CRM account.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/recycle_bin", "other:moduleapiname", "settings/recycle_bin", "other:parseErrorWithRepeatElementXPath", "true", "other:upsertable", "false", "other:supportgetdeleted", "false", "other:sendFiltersInGroupObject", "true", "other:supportsserversidecount", "true", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                // Roles becomes writable here for insert and update, while isDeletable stays
                // "false".
                rows.add(new String[] { "TABLE", "title", "Roles", "desc", "Query information regarding roles.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/roles", "other:postDataXPathPrefix", "/json/roles{0}/", "other:parseErrorWithRepeatElementXPath", "true", "other:supportgetdeleted", "false", "other:upsertable", "false", "other:updatekeyindetailsobject", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "false" });
                
                rows.add(new String[] { "VIEW", "title", "StageHistories", "desc", "Query information regarding stage histories for a particular deal.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/data", "other:isFieldsSupported", "true", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
                
                // This is the only row with a splitBulkPostBodyBy pair, set to "ModuleName".
                rows.add(new String[] { "TABLE", "title", "Tags", "desc", "Fetch, create, update or delete tags which are keywords that help to categorize records based on their characteristics.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/tags", "other:moduleapiname", "settings/tags", "other:postDataXPathPrefix", "/json/tags{0}/", "other:supportsPagination", "false", "other:parseErrorWithRepeatElementXPath", "true", "other:supportgetdeleted", "false", "other:upsertable", "false", "other:splitBulkPostBodyBy", "ModuleName", "other:updateRequestHasFilterParams", "true", "other:updatekeyindetailsobject", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
                
                // fixedFilterParam packs several comma-separated names into one include value, all
                // within a single string.
                rows.add(new String[] { "TABLE", "title", "Territories", "desc", "Get the list of territories enabled for your organization.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/territories", "other:supportgetdeleted", "false", "other:fixedFilterParam", "include=lead_rule_criteria,account_rule_criteria,deal_rule_criteria", "other:postDataXPathPrefix", "/json/territories{0}/", "other:parseErrorWithRepeatElementXPath", "true", "other:upsertable", "false", "other:updatekeyindetailsobject", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
                
                // Sets both fixedFilterParam and sendFiltersInGroupObject, combining options that
                // other rows use separately.
                rows.add(new String[] { "TABLE", "title", "UserGroups", "desc", "Query, create, update or delete information regarding groups to manage a set of common records.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/user_groups", "other:moduleapiname", "settings/user_groups", "other:postDataXPathPrefix", "/json/user_groups{0}/", "other:parseErrorWithRepeatElementXPath", "true", "other:upsertable", "false", "other:supportgetdeleted", "false", "other:fixedFilterParam", "include=sources_count", "other:sendFiltersInGroupObject", "true", "other:updatekeyindetailsobject", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });
                
                // Its moduleapiname contains the named placeholder "{UserGroupId}" instead of the
                // "{0}" form used in the postDataXPathPrefix values.
                rows.add(new String[] { "VIEW", "title", "UserGroupSources", "desc", "Query the sources (Users, Roles, Territories, UserGroups) of user groups.", "other:isstatictable", "true", "other:repeatelementxpath", "/json/sources", "other:moduleapiname", "settings/user_groups/{UserGroupId}/sources", "other:upsertable", "false", "other:supportgetdeleted", "false", "other:isInsertable", "false", "other:isUpdateable", "false", "other:isDeletable", "false" });
              
                // The same pairs as the V4 UsersInternal row, with postDataXPathPrefix and
                // updatekeyindetailsobject added, listed in a different order.
                rows.add(new String[] { "TABLE", "title", "UsersInternal", "desc", "Create, update, delete, and query information about users.", "other:isstatictable", "true", "other:isinternal", "true", "other:repeatelementxpath", "/json/users", "other:postDataXPathPrefix", "/json/users{0}/", "other:updatekeyindetailsobject", "true", "other:parseErrorWithRepeatElementXPath", "true", "other:isInsertable", "true", "other:isUpdateable", "true", "other:isDeletable", "true" });      
    }
    
}

/*
 * Decides which parts of a SQL query over a CRM module can be sent to the remote API and which
 * must be handled locally, specializing a base pushdown. buildQuery reads the ReadAPI and schema
 * settings, loads module metadata and fields, and chooses COQL, bulk or REST behaviour. It also
 * pre-scans criteria in bulk mode and derives a page size before passing control to the base
 * class. The overridden hooks read the per-query state that buildQuery sets to accept or refuse
 * criteria, ordering, counts and field access, and they drop the operators or criteria they
 * refuse. buildQuery must therefore run before any hook, since moduleMetadata, moduleFields and
 * the mode flags are only set there.
 */
package FenviZo;

import java.util.ArrayList;
import java.util.Hashtable;

public class CrmQueryPushdown extends BaseQueryPushdown {


    /**
     * Fills the per-module table of columns that resolveFieldAccess grants Ultimate access; keys
     * must be lower-case because lookups lower-case the table name.
     */
    public CrmQueryPushdown() {
        // Columns per module that can always be filtered on

        idFieldsByModule.put("invoiceproductdetails", new String[]{"invoiceid"});
        idFieldsByModule.put("pricebookpricingdetails", new String[]{"pricebookid"});
        idFieldsByModule.put("purchaseorderproductdetails", new String[]{"purchaseorderid"});
        idFieldsByModule.put("quoteproductdetails", new String[]{"quoteid"});
        idFieldsByModule.put("salesorderproductdetails", new String[]{"salesorderid"});
        idFieldsByModule.put("stagehistories", new String[]{"dealid"});
        idFieldsByModule.put("customfieldhistorytracking", new String[]{"entityid"});
        idFieldsByModule.put("users", new String[]{"type", "id"});
        idFieldsByModule.put("recordcount", new String[]{"modulename"});
        idFieldsByModule.put("layouts", new String[]{"modulename"});
        idFieldsByModule.put("fields", new String[]{"modulename"});
        idFieldsByModule.put("listfields", new String[]{"modulename"});
        idFieldsByModule.put("pipeline", new String[]{"layoutid"});
        idFieldsByModule.put("emailtemplates", new String[]{"id", "moduleapiname"});
        idFieldsByModule.put("emailtemplateattachments", new String[]{"emailtemplateid", "modulename"});
        idFieldsByModule.put("inventorytemplates", new String[]{"id", "moduleapiname", "type"});
        idFieldsByModule.put("tags", new String[]{"modulename"});
        idFieldsByModule.put("usergroups", new String[]{"name"});
        idFieldsByModule.put("usergroupsources", new String[]{"usergroupid", "type", "usertype"});
        idFieldsByModule.put("emaildrafts", new String[]{"recordid", "moduleapiname", "id"});
        idFieldsByModule.put("recyclebin", new String[]{"id", "displayname", "moduleapiname" ,"deletedtime"});

    }


    /**
     * Module of the current query, set by buildQuery.
     */
    String moduleName;
    /**
     * Stays null when buildQuery sees a blank module name; the hooks that read it assume it was
     * loaded.
     */
    private FieldList moduleFields = null;
    /**
     * True only when ReadAPI mentions BULK and the module reports isbulksupported; scanCriteria
     * may switch it off again.
     */
    private boolean bulkMode = false;
    private boolean coqlMode;
    /**
     * Composite and simple criteria counted by scanCriteria; negation wrappers are not counted.
     */
    private int conditionCount;
    /**
     * Above this many counted conditions, bulk mode refuses every criterion in canPushCriteria.
     */
    private  final  int    maxBulkConditions = 25;
    ModuleMeta    moduleMetadata;
    /**
     * Field initializers run before the constructor body, so this table already exists when the
     * constructor fills it.
     */
    private Hashtable<String, String[]> idFieldsByModule = new Hashtable<>();

    private Query query ;

    /**
     * From the useserversidefiltering setting; in REST mode, criteria are refused unless this is
     * true.
     */
    private boolean serverSideFiltering = false ;
    private String apiVersion;
    /**
     * Rows per page, taken from the pagesize setting or from the default worked out in buildQuery.
     */
    private int pageSize;


    @Override
    public QueryResult buildQuery(QueryContext context) throws Exception {
        this.query = context.getRequest().getSelect().getQuery();
        moduleName = query.getModuleName();
        apiVersion = this.settings.get("schema");
        String readAPI = Strings.orDefault(settings.get("ReadAPI"),"COQL");
        String statement;
        // For read APIs not mentioning REST, the query text is trimmed and its whitespace runs are
        // collapsed to one space, so "SELECT   *" becomes "SELECT *". A match with SELECT * sets
        // the isSelectAllQuery parameter.
        if(!Strings.contains(readAPI,"REST")){
            ParamMap params = context.getParams();
            boolean isStarQuery  = false;
            statement = context.getRequest().getSelect().getQueryText();
            if(!Strings.isBlank(statement)){
                statement = Strings.replaceAll(statement, "\\s+", " ");
                statement = statement.trim();
                isStarQuery = Strings.equalsIgnoreCase(statement, "SELECT *", true);
            }

            if(isStarQuery)
                params.put("isSelectAllQuery","true");
        }

        // An empty query root or a system module ends here with ResultState.None, before any
        // metadata is loaded.
        if (query.getRoot().isEmpty() || ModuleUtils.isSystem(moduleName))
            return new BasicQueryResult(ResultState.None);
        moduleMetadata = FieldResolver.loadMetadata(this.settings,moduleName, true);

        // With the default ReadAPI of COQL, coqlMode is on and bulkMode off.
        coqlMode = Strings.contains(readAPI,"COQL");
        bulkMode = Strings.contains(readAPI, "BULK") && Strings.asBoolean(moduleMetadata.get("isbulksupported"), false);
        serverSideFiltering = Strings.asBoolean(settings.get("useserversidefiltering"), false);
        if (!Strings.isBlank(moduleName))
            moduleFields = FieldResolver.loadFields(settings,moduleName);
        // The pre-scan runs only in non-COQL bulk mode with criteria present. It fills
        // conditionCount and may turn bulk mode off before the base pushdown starts.
        if (!coqlMode && bulkMode && query.getCriteria() != null) {
            scanCriteria(query.getCriteria(), settings.contextFor(query));
        }
        // Example: a schema containing v8 on a COQL-capable module gives a default of 2000, and
        // every other case gives 200; a pagesize setting replaces either.
        int defSize = Strings.contains(apiVersion, "v8") && (Strings.asBoolean(moduleMetadata.get("other:iscoqlsupported"), false)) ? 2000 : 200;
        pageSize = Strings.asInt(settings.get("pagesize"), defSize);

        return super.buildQuery(context);

    }

    /**
     * Reports the query as fully handled when the module name contains users and some EQUAL or IN
     * condition in its criteria names a lookup field. A metadata error falls through to the base
     * handling.
     */
    @Override
    protected QueryResult resolveUsersQuery(UsersQuery node) {
        if (node.getCriteria() != null) {
            try {
                if(Strings.contains(node.getModuleName(),"users")   && matchesIdCriteria(node.getCriteria(), FieldResolver.loadFields(settings, node.getModuleName()))){
                    return  new BasicQueryResult(ResultState.Complete);
                }
            } catch (ApiException ex) {
            }
        }
        return super.resolveUsersQuery(node);
    }

    /**
     * Searches both sides of every composite whatever its logical operator, so one matching leaf
     * anywhere is enough. A leaf matches only with EQUAL or IN and when it resolves to a lookup
     * field; other node kinds give false.
     */
    private boolean matchesIdCriteria(Criterion criterion, FieldList schema) throws ApiException {
        if (criterion instanceof CompositeCriterion) {
            CompositeCriterion logical = (CompositeCriterion)criterion;
            return matchesIdCriteria(logical.getLeft(), schema) || matchesIdCriteria(logical.getRight(), schema);
        }

        if (criterion instanceof SimpleCriterion) {
            SimpleCriterion simple = (SimpleCriterion)criterion;
            ComparisonOperator operator = simple.getOperator();
            if (operator != ComparisonOperator.EQUAL && operator != ComparisonOperator.IN) {
                return false;
            }

            ConditionInfo left = new ConditionInfo();
            ConditionInfo right = new ConditionInfo();
            // resolve gets no property name here, unlike the other calls, which pass
            // other:apiname.
            if (FieldResolver.resolve(simple, left, right, schema,operator, null) && left.getField()!=null && left.getField().isLookup()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only a single simple criterion is examined. A condition that does not resolve to a plain
     * column gives None, and an EQUAL on a field flagged other:isexternalfield gives Complete.
     * Unresolved or composite criteria go to the base class, and a metadata error gives None.
     */
    @Override
    protected QueryResult handleFieldCriteria(FieldQuery fieldQuery) {
        try {
            String moduleName = fieldQuery.getModuleName();
            FieldList metadata = FieldResolver.loadFields(settings,moduleName);
            Expression criteria = fieldQuery.getCriteria();
            if (criteria instanceof SimpleCriterion) {
                SimpleCriterion simple = (SimpleCriterion)criteria;
                ComparisonOperator operator = simple.getOperator();
                ConditionInfo info = new ConditionInfo();
                ConditionInfo right = new ConditionInfo();
                if (FieldResolver.resolve(simple, info, right, metadata, operator,"other:apiname"))
                {
                    if (info.getKind() != FieldResolver.Kind.COLUMN) {
                        return new BasicQueryResult(ResultState.None);
                    }
                    boolean isExternal = Strings.asBoolean(info.fieldDef.get("other:isexternalfield"),false);
                    if (operator == ComparisonOperator.EQUAL && isExternal) {
                        return new BasicQueryResult(ResultState.Complete);
                    }
                }
            }
        } catch (ApiException ex) {
            return new BasicQueryResult(ResultState.None);
        }
        return super.handleFieldCriteria(fieldQuery);
    }


    /**
     * Pushes a COUNT only in REST mode, on a module with other:supportsserversidecount, with no
     * criteria, no GROUP BY and exactly one selected column. Under those conditions COUNT(*) or
     * COUNT(Id) is pushed and any other COUNT refused. Non-COUNT aggregates and failed conditions
     * go to the base class, and a metadata error refuses.
     */
    @Override
    protected boolean canPushCount(ExprNode aggregate, ScanContext context) {
        try {
            if (!coqlMode && !bulkMode && Strings.asBoolean(moduleMetadata.get("other:supportsserversidecount"), false) && query.getCriteria() == null && 0 == ((ExtendedCriteria)query).getGroupBy().size() && query.getFields().size() == 1) {

                if (aggregate instanceof FunctionCall && Strings.contains(aggregate.getName(),"COUNT")) {
                    FunctionCall functionCall = (FunctionCall)aggregate;
                    ExprList args = functionCall.getArgs();
                    // The COUNT must take a single argument that is either an AllColumns or a
                    // field named Id.
                    if (args.size() == 1 && (args.get(0) instanceof AllColumns || args.get(0) instanceof FieldRefExpr && ((FieldRefExpr) args.get(0)).matchesName("Id"))) {
                        return true;
                    }
                    return false;
                }
            }
        } catch (ApiException ex) {
            return false;
        }

        return super.canPushCount(aggregate, context);
    }

    /**
     * Outside COQL-with-support and outside bulk mode, a lone ORDER BY item is pushed when its
     * field reports other:supportsorderby or its name contains ModifiedTime, CreatedTime or Id, so
     * Account_Id passes by name alone. Ordering with several items is refused there. COQL mode on
     * a COQL-capable module pushes every item, and bulk mode never does.
     */
    @Override
    protected boolean canPushOrderBy(SortItem sortItem, ScanContext context) {
        boolean isCoqlSupport = false;
        try {
            // A metadata error leaves isCoqlSupport false, which sends the decision down the REST
            // rules.
            isCoqlSupport = Strings.asBoolean(moduleMetadata.get("other:iscoqlsupported"),false);
        } catch (ApiException ex) {
        }

        if ((!coqlMode  || !isCoqlSupport) && !bulkMode && ((ExtendedCriteria)query).getOrderBy().size() == 1)
        {
            String fieldName = sortItem.getFieldName();
            try
            {
                boolean supportOrder = Strings.asBoolean(moduleFields.getFieldProperty(fieldName, "other:supportsorderby"),false);
                if (supportOrder)
                {
                    return true;
                }
            }
            catch (ApiException ex) { }

            if (Strings.contains(fieldName,"ModifiedTime") || Strings.contains(fieldName,"CreatedTime") ||
                    Strings.contains(fieldName,"Id"))
            {
                return true;
            }
        }

        return (coqlMode && isCoqlSupport) && !bulkMode;
    }

    /**
     * Holds only in COQL mode, outside bulk mode, on a COQL-capable module, while the criterion's
     * first count plus pageSize stays within 100000 for a v8 schema or 10000 otherwise. Example: a
     * count of 9900 plus a pageSize of 200 is 10100, so this gives false outside v8. Any exception
     * gives false.
     */
    @Override
    protected boolean isWithinCoqlLimit(Criterion criterion)
    {
        try
        {
            int limit = Strings.contains(apiVersion,"v8")?100000:10000;
            return !bulkMode && (coqlMode && Strings.asBoolean(moduleMetadata.get("other:iscoqlsupported"),false) && (criterion.getCount().get(0) + pageSize) <= limit);
        }
        catch (Exception  ex)
        {
        }
        return false;
    }

    /**
     * True when the criterion's first count is at most pageSize: with pageSize 200, a count of 200
     * passes and 201 fails. Any exception while reading the count gives false.
     */
    @Override
    protected boolean isWithinPageSize(Criterion criterion)
    {
        try
        {
            if (criterion.getCount().get(0) > pageSize)
            {
                return false;
            }
            return true;
        }
        catch (Exception  ex)
        {
        }
        return false;
    }

    @Override
    protected boolean canPushCriteria(Criterion criterion, ScanContext context)
    {
        // With, say, 26 conditions counted by the pre-scan, bulk mode refuses every criterion.
        if (bulkMode && conditionCount > maxBulkConditions)
        {
            return false;
        }

        boolean supported;
        try
        {
            boolean coqlSupported = coqlMode && Strings.asBoolean(moduleMetadata.get("other:iscoqlsupported"),false);
            // Outside bulk mode and COQL support, an OR is refused and its operator dropped when
            // either side is a simple condition on an Id field, or when the module sets
            // other:groupobjectfilteroperator.
            if (criterion instanceof CompositeCriterion && !bulkMode && !coqlSupported)
            {
                if (((CompositeCriterion) criterion).getOperator() == LogicalOperator.Or)
                {
                    if (((CompositeCriterion) criterion).getLeft() instanceof SimpleCriterion && isIdFieldCriteria((SimpleCriterion)((CompositeCriterion)criterion).getLeft()))
                    {
                        dropOperator(((CompositeCriterion) criterion).getOperator());
                        return  false;
                    }
                    if (((CompositeCriterion) criterion).getRight() instanceof SimpleCriterion && isIdFieldCriteria((SimpleCriterion)((CompositeCriterion)criterion).getRight()))
                    {
                        dropOperator(((CompositeCriterion) criterion).getOperator());
                        return  false;
                    }
                    boolean groupOperator = Strings.asBoolean(moduleMetadata.get("other:groupobjectfilteroperator"),false);
                    if (groupOperator)
                    {
                        dropOperator(((CompositeCriterion)criterion).getOperator());
                        return false;
                    }
                }
            }
        }
        catch (ApiException ex)
        {
            // A metadata error drops the operator of a composite, or a leaf as below, and refuses
            // the criterion.
            if (criterion instanceof CompositeCriterion)
                dropOperator(((CompositeCriterion)criterion).getOperator());
            else
                dropCriterion(criterion, ClauseType.Where);
            return false;
        }




        // A negation is unwrapped to its inner condition, which is cast to SimpleCriterion. The
        // checks run on the inner condition, but the outer node is what gets dropped.
        if ((criterion instanceof SimpleCriterion) || (criterion instanceof NegatedCriterion))
        {
            boolean negated = false;
            SimpleCriterion target ;
            if (criterion instanceof SimpleCriterion) {
                target = (SimpleCriterion) criterion;
            } else {
                target = (SimpleCriterion)((NegatedCriterion) criterion).getInner();
                negated = true;
            }

            ConditionInfo info = new ConditionInfo();
            ConditionInfo right = new ConditionInfo();
            ComparisonOperator operator = target.getOperator();
            try
            {
            if (bulkMode)
            {
                // In bulk mode the condition must resolve, and its operator must be listed in the
                // field's other:supportedoperatorsforbulk.
                supported = FieldResolver.resolve(target, info, right, moduleFields,operator, "other:apiname") && FieldResolver.supportsOperator(info.fieldDef.get("other:supportedoperatorsforbulk"), operator);
                if (operator == ComparisonOperator.LIKE)
                {
                    String value = right.value;
                    // Refuses a pattern whose inner part, after the first and last characters are
                    // removed, is a lone %, as in %%%, and the bare pattern _. A negated LIKE is
                    // kept only when the pattern starts and ends with %, so NOT LIKE '%abc%'
                    // passes and 'abc%' does not.
                    if (value.length() > 1 && Strings.equalsIgnoreCase(value.substring(1,value.length() - 1),"%",true) || Strings.equalsIgnoreCase(value,"_",true))
                    {
                        supported = false;
                    }
                    else if (negated && (!Strings.endsWith(value,"%",true) || !Strings.startsWith(value,"%",true)))
                    {
                        supported = false;
                    }

                    if (!supported)
                    {
                        // Only the right operand is dropped here; the whole criterion is dropped
                        // again below because supported is false.
                        dropCriterion(target.getRight(), ClauseType.Where);
                    }

                }
                else if (operator == ComparisonOperator.IS || operator == ComparisonOperator.IS_NOT)
                {
                    // For IS or IS NOT against a Contains call on either side, a call on the right
                    // is preferred. Each field argument's bulk operator list is checked for
                    // CONTAINS, and the last field argument decides.
                    if (target.getLeft() != null && target.getLeft() instanceof FunctionCall && Strings.contains(((FunctionCall)target.getLeft()).getName(),"Contains") || target.getRight() != null && target.getRight() instanceof FunctionCall && Strings.contains(((FunctionCall)target.getRight()).getName(),"Contains"))
                    {

                        FunctionCall containsCall = (FunctionCall)(target.getRight() instanceof FunctionCall && Strings.contains(((FunctionCall)target.getRight()).getName(),"Contains") ? target.getRight() : target.getLeft());
                        for (Criterion arg : containsCall.getArgs())
                        {
                            if (arg instanceof FieldRefExpr)
                            {
                                supported = FieldResolver.supportsOperator(moduleFields.getField(((FieldRefExpr)arg).getFieldName()).get("other:supportedoperatorsforbulk"), ComparisonOperator.CONTAINS);
                            }
                        }


                    }
                }
                else if (operator == ComparisonOperator.IN || operator == ComparisonOperator.NOT_IN)
                {
                    // Only a field on the left is checked; an unsupported list condition is
                    // dropped and refused at once.
                    if (target.getLeft() instanceof FieldRefExpr)
                    {
                        supported = FieldResolver.supportsOperator(moduleFields.getField(((FieldRefExpr)target.getLeft()).getFieldName()).get("other:supportedoperatorsforbulk"), operator);
                    }

                    if (!supported && target instanceof ListCriterion)
                    {
                        dropCriterion(target, ClauseType.Where);
                        return false;
                    }
                }
            }
            else
            {
                // COQL mode also checks the field's other:supportedoperators. REST mode refuses
                // everything unless server-side filtering is on, in which case resolving the
                // condition is enough.
                if (coqlMode)
                {
                    supported = FieldResolver.resolve(target, info, right, moduleFields,operator, "other:apiname") && FieldResolver.supportsOperator(info.fieldDef.get("other:supportedoperators"), operator);
                }
                else if (!serverSideFiltering)
                {

                    supported = false;
                }
                else
                {
                    supported = FieldResolver.resolve(target, info, right, moduleFields,operator, "other:apiname");
                }
            }


            // An IN held by a ListCriterion is always refused here, with its right operand
            // dropped, even when the checks above accepted it.
            if (operator == ComparisonOperator.IN && target instanceof ListCriterion)
            {
                dropCriterion(target.getRight(), ClauseType.Where);
                return false;
            }
            }
            catch (ApiException ex)
            {
                supported = false;
            }

            // A refused condition is dropped from the WHERE clause as a whole, including the
            // wrapper of a negation.
            if (!supported)
            {
                dropCriterion(criterion, ClauseType.Where);
            }

            return supported;

        }
        else
        {
            // Composite criteria that got this far, and any other node kinds, are left to the base
            // class.
            return super.canPushCriteria(criterion, context);
        }
    }

    /**
     * Runs once before the base pushdown. It counts the node it is given and scans the node's
     * children in turn.
     */
    private void scanCriteria(Criterion criterion, ScanContext context) throws ApiException
    {
        // Example: a = 1 AND NOT b = 2 counts 3: the AND and both leaves, while the NOT adds
        // nothing.
        if (criterion instanceof CompositeCriterion)
        {
            conditionCount++;
            CompositeCriterion logical = (CompositeCriterion)criterion;
            scanCriteria(logical.getLeft(), context);
            scanCriteria(logical.getRight(),context);
        }
        else if (criterion instanceof NegatedCriterion)
        {
            scanCriteria(((NegatedCriterion)criterion).getInner(),context);
        }
        else if (criterion instanceof SimpleCriterion) {
            conditionCount++;
            // With 50 or fewer selected columns, an EQUAL with a lookup field on either side turns
            // bulk mode off for the rest of this query. Field names are lower-cased before lookup.
            if(query.getFields().size() <=50 && ((((SimpleCriterion) criterion).getLeft() instanceof FieldRefExpr && ((SimpleCriterion) criterion).getOperator() == ComparisonOperator.EQUAL && moduleFields.getField(((FieldRefExpr) ((SimpleCriterion) criterion).getLeft()).getFieldName().toLowerCase()).isLookup())
                ||   (((SimpleCriterion) criterion).getRight() instanceof FieldRefExpr  && ((SimpleCriterion) criterion).getOperator() == ComparisonOperator.EQUAL && moduleFields.getField(((FieldRefExpr) ((SimpleCriterion) criterion).getRight()).getFieldName().toLowerCase()).isLookup())))
                bulkMode = false;
        }
    }



    /**
     * The first matching rule wins. A column listed for the module in idFieldsByModule, entityid
     * on a module with other:href, or, in REST mode, an Id field unless
     * other:possiblepathscontainid is false, each get Ultimate access with -1. Otherwise bulk mode
     * limits IN lists to 20, and a COQL-capable module limits them to 100 under v8 or 50
     * otherwise. Anything else goes to the base class. Example: table Users with column type hits
     * the first rule.
     */
    @Override
    protected Object resolveFieldAccess(SimpleCriterion target, FieldRef table, String fieldName) throws ApiException
    {

        if (idFieldsByModule.containsKey(Strings.toLowerCase(table.getName())) && Strings.arrayContains(idFieldsByModule.get(Strings.toLowerCase(table.getName())), fieldName, true))
            return new AccessLimit(AccessLimit.Level.Ultimate, -1);

        if (!Strings.isBlank(moduleMetadata.get("other:href")) && Strings.equalsIgnoreCase("entityid", fieldName, true))
            return new AccessLimit(AccessLimit.Level.Ultimate, -1);



        if (!bulkMode && !coqlMode && moduleFields.isIdField(fieldName) && Strings.asBoolean(moduleMetadata.get("other:possiblepathscontainid"), true))
            return new AccessLimit(AccessLimit.Level.Ultimate, -1);

        if (bulkMode)
            return new AccessLimit(AccessLimit.Level.RestrictedIn, 20);

        if ((Strings.asBoolean(moduleMetadata.get("other:iscoqlsupported"), false)))
        {
            int limit = Strings.contains(apiVersion,"v8")?100:50;
            return new AccessLimit(AccessLimit.Level.RestrictedIn,limit);
        }


        return super.resolveFieldAccess(target, table, fieldName);
    }


    /**
     * A limit of zero or less means none applies, and a metadata error leaves the list unchanged.
     * When the limit is exceeded, the result is also marked Partial.
     */
    @Override
    protected void enforceVerticalLimit(ListNode listNode)
    {
        try
        {
            int limit = getVerticalLimit();
            if (limit <= 0 )
                return;
            int count = countDistinctApiNames(listNode);
            if (count > limit)
            {
                addLimit(listNode.getNode(),  new AccessLimit(AccessLimit.Level.Vertical, limit));
                setResultState(ResultState.Partial);
            }
        }
        catch (ApiException ex)
        {

        }
    }


    /**
     * Names are cut at the first slash, so Owner/name and Owner/id count once, and blank API names
     * are ignored. An AllColumns item returns the whole item count, and an empty list returns 0.
     */
    private int countDistinctApiNames(ListNode listNode) throws ApiException {
        ArrayList names = new ArrayList();
        ExprList items = listNode.getItems();

        if (items.size() > 0)
        {
            ExprNode node = null;

            for (Object next : items) {
                node = (ExprNode) next;
                // An AllColumns makes every item count, whatever the names.
                if (node instanceof AllColumns)
                    return items.size();
                FieldDef metadata = moduleFields.getField(node.getName());
                String apiName = metadata.get("other:apiname");
                if (!Strings.isBlank(apiName)) {
                    if (apiName.contains("/"))
                        apiName = apiName.substring(0, apiName.indexOf("/"));
                    if (!names.contains(apiName))
                        names.add(apiName);
                }
            }
            return names.size();
        }
        return 0;

    }

    /**
     * Static tables get no limit (-1) and bulk mode allows 200. COQL mode on a COQL-capable module
     * gets no limit under v8 and 50 otherwise, and every other case gets 50.
     */
    private int getVerticalLimit() throws ApiException {
         if(Strings.asBoolean(moduleMetadata.get("other:isstatictable"),false))
            return -1;
        if(bulkMode)
            return 200;
        boolean coqlSupported = Strings.asBoolean(moduleMetadata.get("other:iscoqlsupported"),false);


        if (coqlMode && coqlSupported)
            return Strings.contains(apiVersion,"v8")?-1:50;

        return 50;
    }

    /**
     * True when the condition resolves to a field whose API name contains Id. A metadata error
     * also gives true, which makes canPushCriteria refuse the enclosing OR.
     */
    private boolean isIdFieldCriteria(SimpleCriterion criteria)
    {
        ComparisonOperator operator = criteria.getOperator();
        ConditionInfo info = new ConditionInfo();
        ConditionInfo right = new ConditionInfo();
        try
        {
            if (FieldResolver.resolve(criteria, info, right, moduleFields, operator, "other:apiname") && info.getField() != null && Strings.contains(info.getField().getApiName(),"Id"))
            {
                return true;
            }
        }
        catch (ApiException ex)
        {
            return true;
        }

        return false;
    }
}

/*
 * Turns a parsed SQL statement (criteria, field list and operation) plus module metadata into an
 * outgoing request: a REST URL with query parameters, or a COQL select statement that buildSql
 * finishes. buildQuery is the entry point. It sends SELECT to the COQL path when the module
 * metadata declares COQL support, sends the other read, delete, update and upsert operations to
 * buildRestUrl, and sends INSERT to buildInsertUrl. The condition tree is walked either by
 * appendCondition, which writes COQL text into whereClause, or by collectFilters, which fills
 * urlParams, requestParams and the JSON group filter. Those lists accumulate and only
 * clearUrlParams resets any of them. The metadata, base URLs, connection and paging setters must
 * be called before buildQuery.
 */
package FenviZo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class RequestQueryBuilder {
    /**
     * Lowercased table name from the criteria, set at the start of buildQuery; the endpoint switch
     * and module checks compare against it.
     */
    private String moduleName;
    private ModuleMeta metadata;
    private QueryCriteria criteria = null;
    private FieldList fieldSet = null;
    private SqlOperation operation;
    private boolean selectFields = false;
    private String subPath = "";
    /**
     * Parameters appended after the endpoint as a query string (fields, filters, sort, fixed
     * filter).
     */
    private ArrayList<QueryParam> urlParams = new ArrayList<>();
    /**
     * Name/value pairs passed with the endpoint templates to ConfigReader.buildUrl, and checked
     * against required fields in hasAllRequiredParams.
     */
    private List<QueryParam> requestParams = new ArrayList<>();
    private String baseUrl;
    private String settingsBaseUrl;
    private int pageSize;
    private int offset, limit;
    /**
     * Only read on the COQL path, where it adds an id bound to the where clause for keyset paging.
     */
    private String lastId;
    private boolean countOnly = false;
    /**
     * Created by buildSelectQuery; buildSql appends to it, so buildSql needs that path to have run
     * first.
     */
    public StringBuilder sql;
    private StringBuilder orderBy = new StringBuilder();
    private String hrefPath;
    private JsonBodyBuilder jsonFilter;
    /**
     * Index of the last group filter added to jsonFilter; -1 means none was built, and
     * buildRestUrl then skips the filters parameter.
     */
    private int groupIndex = -1;
    private ArrayList<String> deleteIds;
    /**
     * Template for the record-count endpoint; buildRestUrl supplies the modulename request param
     * that fills it.
     */
    private String countPath = "{modulename}/actions/count";
    private ComponentBase connection;

    public RequestQueryBuilder(QueryCriteria criteria, FieldList fieldset, SqlOperation operation) {
        this.criteria = criteria;
        this.fieldSet = fieldset;
        this.operation = operation;
    }

    public void setConnection(ComponentBase connection) {
        this.connection = connection;
    }

    /**
     * Returns candidate endpoint templates for ConfigReader.buildUrl, with brace placeholders such
     * as {id} in some entries. A non-empty subPath takes priority over the module name. For
     * example, subPath "Leads" with no href, no search and no COQL gives base+"Leads" and
     * base+"Leads/{id}", while subPath "attachments" outside DELETE gives only the first entry.
     * Without a subPath, each known module name maps to fixed paths, some under settingsBaseUrl.
     * An unknown name yields an empty array.
     */
    private static String[] buildEndpoints(String moduleName, String hrefPath, SqlOperation operation,
    		boolean useSearch, String subPath, String baseUrl, String settingsBaseUrl, boolean useCoql) {
        ArrayList<String> urlList = new ArrayList<>();
        if (!"".equals(subPath)) {
            if (operation == SqlOperation.GETDELETED) {
                urlList.add(baseUrl + subPath + "/deleted");
            } else {
                if (useSearch) {
                    urlList.add(baseUrl + subPath + "/" + "search");
                } else {
                	// a configured href replaces the default path
                    if (!PropertyHelper.isNullOrEmpty(hrefPath)) {
                        urlList.add(baseUrl + hrefPath);
                    } else {
                        if (useCoql) {
                            urlList.add(baseUrl + "coql");
                        } else {
                            urlList.add(baseUrl + subPath);
                        }
                    }
                }
                // The {id} form is added only when no href override is set and the path is not
                // attachments, or when attachments are being deleted.
                if ((!PropertyHelper.equalsIgnoreCase(subPath,"attachments") && PropertyHelper.isNullOrEmpty(hrefPath)) ||
                        (operation == SqlOperation.DELETE && PropertyHelper.equalsIgnoreCase(subPath,"attachments"))) {
                    urlList.add(baseUrl + subPath + "/{id}");
                }
            }
        } else if (moduleName.equals("invoiceproductdetails")) {
            urlList.add(baseUrl + "Invoices");
            urlList.add(baseUrl + "Invoices" + "/{invoiceid}");
        } else if (moduleName.equals("organizations")) {
            urlList.add(baseUrl + "org");
        } else if (moduleName.equals("pricebookpricingdetails")) {
            urlList.add(baseUrl + "Price_Books" + "?fields=Pricing_Details");
            urlList.add(baseUrl + "Price_Books" + "/{pricebookid}");
        } else if (moduleName.equals("profiles")) {
            urlList.add(settingsBaseUrl + "profiles");
            urlList.add(settingsBaseUrl + "profiles" + "/{id}");
        } else if (moduleName.equals("purchaseorderproductdetails")) {
            urlList.add(baseUrl + "Purchase_Orders");
            urlList.add(baseUrl + "Purchase_Orders" + "/{purchaseorderid}");
        } else if (moduleName.equals("quoteproductdetails")) {
            urlList.add(baseUrl + "Quotes");
            urlList.add(baseUrl + "Quotes" + "/{quoteid}");
        } else if (moduleName.equals("roles")) {
            urlList.add(settingsBaseUrl + "roles");
            urlList.add(settingsBaseUrl + "roles" + "/{id}");
        } else if (moduleName.equals("salesorderproductdetails")) {
            urlList.add(baseUrl + "Sales_Orders");
            urlList.add(baseUrl + "Sales_Orders" + "/{salesorderid}");
        } else if (moduleName.equals("stagehistories")) {
            urlList.add(baseUrl + "Stage_History");
            urlList.add(baseUrl + "Stage_History" + "/{id}");
            // stagehistories also offers a path nested under a deal.
            urlList.add(baseUrl + "Deals" + "/{dealid}/" + "Stage_History");
        } else if (moduleName.equals("users") || moduleName.equals("usersinternal")) {
            urlList.add(baseUrl + "users");
            urlList.add(baseUrl + "users" + "/{id}");
        } else if (moduleName.equals("customfieldhistorytracking")) {
            urlList.add(baseUrl + "{modulename}/{entityid}/{historyname}");
        } else if (moduleName.equals("moduleattachedfiles")){
            urlList.add(baseUrl + "{modulename}");
        } else if (moduleName.equals("territories")) {
            urlList.add(settingsBaseUrl + "territories");
            urlList.add(settingsBaseUrl + "territories" + "/{id}");
        } else if (moduleName.equals("currencies")) {
            urlList.add(baseUrl + "org/currencies");
            urlList.add(baseUrl + "org/currencies/{Id}");
        } else if (moduleName.equals("recordcount")) {
            urlList.add(baseUrl + "{modulename}/actions/count");
        } else if (moduleName.equals("pipeline")) {
            urlList.add(baseUrl + "settings/pipeline");
            urlList.add(baseUrl + "settings/pipeline/{id}");
        } else if (moduleName.equals("fields")) {
            urlList.add(baseUrl + "settings/fields");
        } else if (moduleName.equals("listfields")) {
            urlList.add(baseUrl + "settings/fields");
            urlList.add(baseUrl + "settings/fields/{id}");
        } else if (moduleName.equals("modules")) {        	
            urlList.add(baseUrl + "settings/modules");
        } else if (moduleName.equals("layouts")) {
            urlList.add(baseUrl + "settings/layouts");
        } else if (moduleName.equals("contactroles")) {
            urlList.add(baseUrl + "Contacts/roles");
            urlList.add(baseUrl + "Contacts/roles/{id}");
        } else if (moduleName.equals("emailtemplates")) {
            urlList.add(baseUrl + "settings/email_templates");
            urlList.add(baseUrl + "settings/email_templates/{id}");
        } else if (moduleName.equals("emailtemplateattachments")) {
            urlList.add(baseUrl + "settings/email_templates");
            urlList.add(baseUrl + "settings/email_templates/{emailtemplateId}");
        } else if (moduleName.equals("allowedfromaddresses")) {
            urlList.add(baseUrl + "settings/emails" + "/actions/from_addresses");
        } else if (moduleName.equals("inventorytemplates")) {
            urlList.add(baseUrl + "settings/inventory_templates");
            urlList.add(baseUrl + "settings/inventory_templates" + "/{id}");
        } else if (moduleName.equals("tags")) {
            urlList.add(baseUrl + "settings/tags");
        }else if ( moduleName.equals("usergroups") ) {
            urlList.add(baseUrl + "settings/user_groups");
            urlList.add(baseUrl+"settings/user_groups/{id}");
        }else if ( moduleName.equals("usergroupsources")) {
            urlList.add(baseUrl + "settings/user_groups/{usergroupid}/sources");
        }else if ( moduleName.equals("emaildrafts")) {
            urlList.add(baseUrl + "{modulename}/{recordid}"+ "/__email_drafts");
            // For UPDATE the per-draft {id} template is left out, so only the record-level path is
            // offered.
            if (operation != SqlOperation.UPDATE)
                urlList.add(baseUrl + "{modulename}/{recordid}"+ "/__email_drafts/{id}");
        } else if ( moduleName.equals("recyclebin")) {
            urlList.add(baseUrl + "settings/recycle_bin");
            urlList.add(baseUrl+"settings/recycle_bin/{id}");
        }
    
        return urlList.toArray(new String[0]);
    }

    /**
     * Lowercases the table name first because buildEndpoints and several checks compare lowercase
     * literals. Any non-empty value of the iscoqlSupported property routes SELECT to COQL, even a
     * value that reads as false. Operations outside the listed ones raise the 327682 data-source
     * error.
     */
    public String buildQuery() throws ApiException {
        moduleName = criteria.getTableName().toLowerCase();
        if (operation == SqlOperation.SELECT && !PropertyHelper.isNullOrEmpty(metadata.getProperty("other:iscoqlSupported"))) {
            return buildSelectQuery();
        } else if (operation == SqlOperation.SELECT || operation == SqlOperation.DELETE || operation == SqlOperation.UPDATE
        		|| operation == SqlOperation.GETDELETED || operation == SqlOperation.UPSERT) {
            return buildRestUrl();
        } else if (operation == SqlOperation.INSERT) {
            return buildInsertUrl();
        }
        throw ApiErrors.create(327682, ErrorCategory.DATA_SOURCE,
                "The SQL statement '{0}' is not supported.", new Object[]{ConfigReader.operationName(operation)});
    }

    /**
     * Builds "select <fields> from <module api name>" and fills whereClause from the condition
     * tree. It emits only the where keyword here; buildSql appends the clause text and order by
     * later. With no translated condition it writes "where id is not null", so later appended "
     * and ..." terms still form valid text. For example, lastId "X" with no conditions ends as
     * "where id is not null and id > 'X'".
     */
    private String buildSelectQuery() throws ApiException {
        sql = new StringBuilder();
        sql.append("select ");
        addSelectFields();
        sql.append(" from ").append(metadata.getProperty("other:moduleapiname")).append(" ");

        if (criteria.getWhereCondition() != null) {
            appendCondition(criteria.getWhereCondition());
        }
        if (whereClause.length() > 0) {
            sql.append(" where ");
        } else {
            sql.append(" where id is not null");
        }
        if (((ExtendedCriteria) criteria).getOrderBy() != null) {
            applySortOrder(((ExtendedCriteria) criteria).getOrderBy());
        }
        
        // The last argument selects the coql endpoint when no subPath or href applies.
        String[] endPoint = buildEndpoints(moduleName, hrefPath, operation, false, subPath, baseUrl, settingsBaseUrl, true);
        
        return ConfigReader.buildUrl(requestParams, endPoint, true, connection);
    }

    /**
     * On the COQL branch, builds a comma-separated order-by list from each sort item's api name
     * and direction. On the other branch, only the first sort item is sent, as sort_order and
     * sort_by URL params, with asc by id as the default when the list is empty.
     */
    protected void applySortOrder(ExprList<SortItem> exprList) throws ApiException {
        if (PropertyHelper.toBoolean(metadata.getProperty("other:iscoqlsupported"), false)) {
            for (int i = 0; i < exprList.size(); i++) {
                SortItem sortExpr = exprList.get(i);
                if (orderBy.length() > 0)
                    orderBy.append(",");

                String fieldName = (fieldSet.getField(sortExpr.getColumnName())).getProperty("other:apiname");
                orderBy.append(fieldName).append(" ").append(directionName(sortExpr.getDirection())).append(" ");

                // Check for select query to get records after last ID.
                if (!PropertyHelper.isNullOrEmpty(lastId) && exprList.size() == 1) {
                    if (PropertyHelper.equalsIgnoreCase(fieldName,"Id")) {
                        whereClause.append(" and id ").append((sortExpr.getDirection() == SortDirection.Asc) ? ">" : "<")
                                .append(" '").append(escapeLiteral(lastId)).append("'");
                    }
                }
            }
            // With no sort items, ascending id order is assumed for the lastId bound.
            if (!PropertyHelper.isNullOrEmpty(lastId) && exprList.size() == 0) {
                whereClause.append(" and id > '").append(escapeLiteral(lastId)).append("'");
            }
        } else {
            if (exprList.size() > 0) {
                addUrlParam(new QueryParam("sort_order",
                        directionName(exprList.get(0).getDirection()).toLowerCase()));
                addUrlParam(new QueryParam("sort_by",
                        (fieldSet.getField(exprList.get(0).getColumnName())).getProperty("other:apiname")));
            } else {
                addUrlParam(new QueryParam("sort_order", "asc"));
                addUrlParam(new QueryParam("sort_by", "id"));
            }
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order, the backslash added
     * in front of each quote would be doubled too. Example: O'Neil becomes O\'Neil.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private String directionName(SortDirection direction) {
        if (direction == SortDirection.Desc) {
            return "Desc";
        } else {
            return "Asc";
        }
    }

    /**
     * The count-only request short-circuits everything else: it ignores conditions, projection and
     * paging, and fills the count template with the module api name. Otherwise, filters are
     * collected first so that requestParams is complete before the endpoint is resolved and before
     * the required-param check.
     */
    private String buildRestUrl() throws ApiException {
        if (countOnly) {
        	requestParams.add(new QueryParam("modulename", metadata.getProperty("other:moduleapiname")));
            return ConfigReader.buildUrlWithFlags(requestParams,
                    new String[]{this.baseUrl + this.countPath}, true, true, false, connection);
        }
        if (criteria.getWhereCondition() != null) {
            if (operation == SqlOperation.SELECT
                    && PropertyHelper.toBoolean(metadata.getProperty("other:sendFiltersInGroupObject"), false) ) {
                // Group-object filters are built only for SELECT when the metadata enables them;
                // otherwise jsonFilter stays null and collectFilters uses plain params.
                jsonFilter = new JsonBodyBuilder();
            }
            collectFilters(criteria.getWhereCondition(), false);
            if (groupIndex > -1)
                addUrlParam(new QueryParam("filters", jsonFilter.toString()));
        }
        String fixedFilter = metadata.getProperty("other:fixedFilterParam");
        if (!PropertyHelper.isNullOrEmpty(fixedFilter) && operation == SqlOperation.SELECT) {
            // The fixed filter property has the form name=value; the part before "=" becomes the
            // param name and the part after it the value.
            String[] strs = PropertyHelper.split(fixedFilter, "=");
            urlParams.add(new QueryParam(strs[0], strs[1]));
        }
        if (operation == SqlOperation.SELECT && selectFields) {
            // Runs after collectFilters because the history-tracking branch of addSelectFields
            // reads the historyname request param that collectFilters adds.
            addSelectFields();
        }

        hrefPath = metadata.getProperty("other:href");

        // 	Relevant API endpoints for the referenced module, namely, the parent API call.
        String[] endPoint = buildEndpoints(moduleName, hrefPath, operation, false, subPath, this.baseUrl,
                settingsBaseUrl, false);

		// Computed before paging is decided. If every required field already has a request param,
		// the URL addresses a specific record and gets no paging.
		boolean hasAllmandatory = hasAllRequiredParams();

		// Prepare Url
        String apiurl = ConfigReader.buildUrl(requestParams, endPoint, true, connection);

        // append the url parameters
        if (PropertyHelper.toBoolean(metadata.getProperty("other:useselectprojection"), true)) {
        	// A "?" is added only when buildUrl did not already produce a query string; otherwise
        	// params are joined with "&".
        	apiurl += buildQueryString(!apiurl.contains("?"), urlParams);
        }

        if (operation == SqlOperation.SELECT) {
        	if (PropertyHelper.toBoolean(metadata.getProperty("other:supportsPagination"), true)) {
			// 	Check if queryParams contains all the mandatory fields and values
				if (!hasAllmandatory) {
					if (PropertyHelper.equalsIgnoreCase(moduleName,"InventoryTemplates")) {
						// InventoryTemplates uses a fixed page size of 200 instead of the
						// configured pageSize.
						apiurl += buildPagination(apiurl, "200");
					} else {
						apiurl += buildPagination(apiurl, null);
					}
				}
        	
	            if (!PropertyHelper.isNullOrEmpty(this.customViewId) && PropertyHelper.isNullOrEmpty(this.hrefPath)) {
	                apiurl += "&cvid=" + this.customViewId;
	
	                // A custom view without an explicit fields projection gets every field listed
	                // through appendFieldsParam.
	                if (!projectionApplied) {
	                    apiurl = appendFieldsParam(apiurl, fieldSet);
	                }
	            }
        	}
        } else if (operation == SqlOperation.GETDELETED) {
            apiurl += buildPagination(apiurl, null);
        }

        return apiurl;
    }

    /**
     * Returns true only when at least one field is marked IsRequired and each such field has a
     * request param with the same name, ignoring case. When no field is required, it returns false
     * and the caller adds paging.
     */
    private boolean hasAllRequiredParams() {
    	boolean hasAllmandatory = false;
		for (FieldMeta field : fieldSet.getFields()) {
			if (PropertyHelper.toBoolean(field.getProperty("IsRequired"), false)) {
				hasAllmandatory = true;
				boolean valueFound = false;
				for (Iterator it = requestParams.iterator(); it.hasNext();) {
					QueryParam qparam = (QueryParam) it.next();
					if (PropertyHelper.equalsIgnoreCase(field.getName(),qparam.name)) {
						valueFound = true;
						break;
					}
				}
				if (valueFound == false) {
					hasAllmandatory = false;
					break;
				}
			}
		}
		return hasAllmandatory;
	}

    /**
     * With no params of either kind and no placeholder template, the URL is simply base + module
     * api name. Otherwise the templates are resolved and the URL params are appended as a query
     * string.
     */
    private String buildInsertUrl() throws ApiException {
        StringBuilder stringBuilder = new StringBuilder();

        String[] endPoint = buildEndpoints(moduleName, hrefPath, operation, false, subPath, baseUrl, settingsBaseUrl, false);

        boolean hasParent = false;
        for (String endpoint : endPoint) {
			// A brace in any template means it needs a parent or id value, so the plain module URL
			// is not enough.
			if (endpoint.contains("{") ) {
				hasParent = true;
				break;
			}
		}

        if (urlParams.isEmpty() && requestParams.isEmpty() && !hasParent) {
            stringBuilder.append(baseUrl).append(metadata.getProperty("other:moduleapiname"));
        } else {
            stringBuilder.append(ConfigReader.buildUrl(requestParams, endPoint, true, connection));
            stringBuilder.append(buildQueryString(stringBuilder.indexOf("?") < 0, urlParams));

        }
        return stringBuilder.toString();
    }

    /**
     * COQL condition text built by appendCondition and by applySortOrder's lastId bound; buildSql
     * copies it into sql.
     */
    private StringBuilder whereClause = new StringBuilder();

    /**
     * Translates a condition tree into COQL text in whereClause and returns whether the subtree
     * was expressed. An AND counts as translated if either side is; an OR counts only if both
     * sides are, so a partial OR is rolled back by truncating the builder to where the subtree
     * began. Node types that are neither simple nor negated return true without writing anything.
     * A simple node returns false when the field, its operator or the value pattern cannot be
     * expressed.
     */
    public boolean appendCondition(Criterion expr) throws ApiException {
        if (expr instanceof CompositeCriterion) {
            CompositeCriterion ce = (CompositeCriterion) expr;
            LogicalOperator operator = ce.getOperator();

            // 	Recursively iterate binary tree
            int start = whereClause.length();
            whereClause.append("(");
            boolean leftTranslated = appendCondition(ce.getLeft());
            // Marks the end of the left side so that the operator can be cut off if the right side
            // writes nothing.
            int leftEnd = whereClause.length();

            if (leftTranslated) {
                whereClause.append((operator == LogicalOperator.And) ? " and " : " or ");
            }

            boolean rightTranslated = appendCondition(ce.getRight());
            // An untranslated side appends nothing, so its operator goes too. An OR is sent only
            // whole: with one side untranslated, the request must not filter by the other.
            if (!rightTranslated) {
                whereClause.setLength(leftEnd);
            }
            whereClause.append(")");

            boolean translated = (operator == LogicalOperator.And) ? leftTranslated || rightTranslated : leftTranslated && rightTranslated;
            if (!translated) {
                whereClause.setLength(start);
            }
            return translated;
        }

        // 	Only simple or negated conditions are translated.
        if (!(expr instanceof SimpleCriterion || expr instanceof NegatedCriterion)) {
            return true;
        }

        // A negated node is assumed to wrap a simple comparison; the negation is only used by the
        // LIKE branch below.
        SimpleCriterion se = (expr instanceof SimpleCriterion) ? (SimpleCriterion) expr :
                (SimpleCriterion) ((NegatedCriterion) expr).getInner();
        boolean negated = expr instanceof NegatedCriterion;

        ConditionInfo fieldInfo = new ConditionInfo();
        ConditionInfo valueInfo = new ConditionInfo();
        ComparisonOperator operator = se.getOperator();

        // 	Retrieve field info and value info from row.
        if (!ConfigReader.extractComparison(se, fieldInfo, valueInfo, fieldSet, operator, "other:apiname")) {
            return false;
        }

        // 	Make sure the operator can be applied on the field concerned.
        if (!ConfigReader.isOperatorSupported(fieldInfo.column.getProperty("other:supportedoperators"), operator)) {
            return false;
        }

        String fieldName = fieldInfo.getColumn().getProperty("other:apiname");
        // Only the part of the api name before the first "/" is used in the query.
        if (fieldName.contains("/")) {
            fieldName = fieldName.substring(0, fieldName.indexOf("/"));
        }
        String value = valueInfo.value;

        // 	Append appropriate right part of the condition.
        if (fieldInfo.column.getDataType() == Types.TIMESTAMP && !PropertyHelper.isNullOrEmpty(value)) {
            value = DateUtil.parse(value, false, true).format("yyyy-MM-dd'T'HH:mm:sszzz");
        }
        if (fieldInfo.column.getDataType() == Types.DATE && !PropertyHelper.isNullOrEmpty(value)) {
            value = DateUtil.parse(value, false, true).format("yyyy-MM-dd");
        }

        if (operator == ComparisonOperator.EQUAL || operator == ComparisonOperator.NOT_EQUAL
                || operator == ComparisonOperator.SMALLER_EQUAL || operator == ComparisonOperator.SMALLER
                || operator == ComparisonOperator.BIGGER || operator == ComparisonOperator.BIGGER_EQUAL) {
            // Non-text, non-date values are written unquoted and booleans are lowercased. Text and
            // dates are quoted and escaped, for example Name='Acme'.
            if (fieldInfo.column.getDataType() != Types.VARCHAR && fieldInfo.column.getDataType() != Types.TIMESTAMP
                    && fieldInfo.column.getDataType() != Types.DATE) {
                if (fieldInfo.column.getDataType() == Types.BOOLEAN) {
                    whereClause.append(fieldName).append(SimpleCriterion.operatorSymbol(operator))
                    	.append(PropertyHelper.toLower(value)).append(" ");
                } else {
                    whereClause.append(fieldName).append(SimpleCriterion.operatorSymbol(operator))
                    	.append(value).append(" ");
                }
            } else {
                whereClause.append(fieldName).append(SimpleCriterion.operatorSymbol(operator))
                	.append("'").append(escapeLiteral(value)).append("'").append(" ");
            }
        } else if (operator == ComparisonOperator.LIKE) {
            if (negated) {
                // Negated LIKE is accepted only in the %x% form and is written as "not like".
                if (!(PropertyHelper.startsWith(value, "%", true) && PropertyHelper.endsWith(value, "%", true))) {
                    return false;
                }
                whereClause.append(fieldName).append(" ").append("not like").append(" ")
                        .append("'").append(escapeLiteral(value)).append("'").append(" ");
            } else {
                // Positive LIKE needs a % at one or both ends, no % inside and no underscore
                // anywhere. For example, "%acme" and "acme%" pass, while "a%c" and "%a_b%" are
                // rejected.
                if ((PropertyHelper.startsWith(value, "%", true) || PropertyHelper.endsWith(value, "%", true)) &&
                        !PropertyHelper.contains(value.substring(1, value.length() - 1), "%", true) &&
                        !PropertyHelper.contains(value, "_", true)) {

                    whereClause.append(fieldName).append(" ")
                        .append(PropertyHelper.toLower(SimpleCriterion.operatorSymbol(operator))).append(" ")
                        .append("'").append(escapeLiteral(value)).append("'").append(" ");
                } else {
                    return false;
                }
            }
        } else if (operator == ComparisonOperator.IN || operator == ComparisonOperator.NOT_IN) {
            // Underscores in the operator symbol become spaces and it is lowercased. Each item is
            // formatted by column type, and items are comma-joined inside parentheses.
            boolean isFirst = true;
            whereClause.append(fieldName).append(" ")
                    .append(PropertyHelper.toLower(PropertyHelper.replace(SimpleCriterion.operatorSymbol(operator)+" ", "_", " "))).append("(");
            for (String item : valueInfo.values) {
                if (!isFirst) {
                    whereClause.append(",");
                }
                if (fieldInfo.column.getDataType() == Types.VARCHAR) {
                    whereClause.append("'").append(escapeLiteral(item)).append("'");
                } else if (fieldInfo.column.getDataType() == Types.TIMESTAMP) {
                    String newDate = DateUtil.parse(item, false, true).format("yyyy-MM-dd'T'HH:mm:sszzz");
                    whereClause.append("'").append(newDate).append("'");
                } else if (fieldInfo.column.getDataType() == Types.DATE) {
                    String newDate = DateUtil.parse(item, false, true).format("yyyy-MM-dd");
                    whereClause.append("'").append(newDate).append("'");
                } else if (fieldInfo.column.getDataType() == Types.BOOLEAN) {
                    whereClause.append(PropertyHelper.toLower(item));
                } else {
                    whereClause.append(item);
                }
                isFirst = false;
            }
            whereClause.append(")");
        // 	null implementation
        } else if (operator == ComparisonOperator.IS || operator == ComparisonOperator.IS_NOT) {
            // A missing value is written as the literal null, for example "Email is null".
            value = (value == null) ? "null" : value;
            if (operator == ComparisonOperator.IS) {
                whereClause.append(fieldName).append(" is ").append(value).append(" ");
            } else {
                whereClause.append(fieldName).append(" is not ").append(value).append(" ");
            }
        }

        return true;
    }

    /**
     * Walks the condition tree to produce request data instead of COQL. AND and OR children are
     * both visited, and a NOT marks everything beneath it as negated. Each simple comparison
     * becomes a group filter when jsonFilter exists, and otherwise becomes URL filter params,
     * DELETE ids or request params. Comparisons that fail extraction are skipped without error.
     */
    public void collectFilters(Criterion expr, boolean negated) throws ApiException {
        if (expr instanceof CompositeCriterion) {
            CompositeCriterion ce = (CompositeCriterion) expr;
            if (ce.getOperator() == LogicalOperator.And || ce.getOperator() == LogicalOperator.Or) {
                collectFilters(ce.getLeft(), negated);
                collectFilters(ce.getRight(), negated);
            }
        } else if (expr instanceof NegatedCriterion) {
            collectFilters(((NegatedCriterion) expr).getInner(), true);
        } else if (expr instanceof SimpleCriterion) {
            SimpleCriterion se = (SimpleCriterion) expr;
            ConditionInfo fieldInfo = new ConditionInfo();
            ConditionInfo valueInfo = new ConditionInfo();
            ComparisonOperator operator = se.getOperator();

            // 	Retrieve field info and value info from row.
            if (!ConfigReader.extractComparison(se, fieldInfo, valueInfo, fieldSet, operator, "other:apiname")) {
                return;
            }

            FieldMeta field = fieldInfo.getColumn();

            // 	Add request keys to build group objects.
            if (jsonFilter != null) {
                String filter = buildGroupFilterJson(fieldInfo, valueInfo, operator, negated);

                // After buildGroupFilterJson the index has already been incremented. The first
                // filter becomes the whole /json body, the second wraps both in a group, and later
                // ones extend it. A filter added here produces no plain params.
                if (filter != null) {
                    if (groupIndex == 0) {
                        jsonFilter.put("/json", filter, JsonValueType.JSON);
                    } else {
                        addGroupFilter(filter);
                    }
                    return;
	            }
            }
            
            // Negated and not-equal comparisons cannot be expressed as plain params, so they are
            // dropped.
            if (negated || operator == ComparisonOperator.NOT_EQUAL) {
                return; 
            }

            String key = field.getName().toLowerCase();
            // URL filter params apply to SELECT always, and to UPDATE or DELETE only when the
            // metadata allows it. The field must have a filter name whose operator list includes
            // this operator, and only EQUAL then adds a param.
            if (operation == SqlOperation.SELECT
                    || (operation == SqlOperation.UPDATE && PropertyHelper.toBoolean(metadata.getProperty("other:updateRequestHasFilterParams"), false) )
                    || (operation == SqlOperation.DELETE && PropertyHelper.toBoolean(metadata.getProperty("other:deleteRequestHasFilterParams"), false) )) {
                // 	QueryParam keys
                String filterName = PropertyHelper.defaultIfEmpty(fieldInfo.column.getProperty("other:filtername"), "");
                String filterOperators = PropertyHelper.defaultIfEmpty(fieldInfo.column.getProperty("other:filteroperator"), "");
                if (!PropertyHelper.isNullOrEmpty(filterName) && matchesOperator(operator, filterOperators)) {
                    if (operator == ComparisonOperator.EQUAL) {
						urlParams.add(new QueryParam(filterName, valueInfo.value));
					}
                }
            }
            // A DELETE filtered by "id IN (...)" records the ids for getDeleteIds.
            if (operation == SqlOperation.DELETE
                    && operator == ComparisonOperator.IN && "id".equals(key)) {
                deleteIds = new ArrayList<>();
                for (String value : valueInfo.getValues()) {
                    deleteIds.add(value);
                }
            }
            // 	CustomFieldHistoryTracking setting historyname
            if (moduleName.equalsIgnoreCase("customfieldhistorytracking")) {
            	// The operator is not checked here. historyName is lowercased before trimming, and
            	// names not already ending in " history" or "_history" get " History" appended;
            	// spaces then become underscores. Example: "Stage " is trimmed to "Stage",
            	// extended to "Stage History" and stored as "Stage_History".
            	if (key.equalsIgnoreCase("historyname")) {
            		String historyName = PropertyHelper.toLower(valueInfo.value);
            		if (historyName.endsWith(" ")) {
            			valueInfo.value = valueInfo.value.trim();
            		}
            		if (!(historyName.endsWith( " history") || historyName.endsWith( "_history"))) {
            			valueInfo.value = valueInfo.value +" History";
            		}
            		valueInfo.value = PropertyHelper.replace(valueInfo.value, " ", "_");
            	}
            }  
            // 	Params for unique request with params
            if (operator == ComparisonOperator.EQUAL && !PropertyHelper.isNullOrEmpty(valueInfo.value)) {
                requestParams.add(new QueryParam(key, valueInfo.value));
            }
        }
    }

    /**
     * On the second filter, the existing body is moved into group[0], the operator is set to AND
     * and the new filter goes to group[1]. Later filters go to group[groupIndex]. The group
     * operator is always AND.
     */
    private void addGroupFilter(String filter) throws ApiException {
        if (groupIndex == 1) {
            String oldfilter = jsonFilter.toString();
            jsonFilter.clear();
            jsonFilter.put("/json/group[0]", oldfilter, JsonValueType.JSON);
            jsonFilter.put("/json/group_operator", "AND", JsonValueType.STRING);
            jsonFilter.put("/json/group[1]", filter, JsonValueType.JSON);
        } else {
            jsonFilter.put("/json/group[" + groupIndex + "]", filter, JsonValueType.JSON); }
    }

    /**
     * Returns a JSON object holding one field condition, or null when the field's
     * groupobjectfilteroperator list lacks this operator or a negated LIKE is not in the %x% form.
     * The index is incremented only after those checks pass, so a null result leaves it unchanged.
     */
    private String buildGroupFilterJson(ConditionInfo fieldInfo, ConditionInfo valueInfo,
    		ComparisonOperator operator, boolean negated) throws ApiException {
        JsonBodyBuilder filterJson = new JsonBodyBuilder();
        FieldMeta field  = fieldInfo.getColumn();
        // Falls back to the field name when no api name is configured, and keeps only the part
        // before any "/".
        String apiName = !(PropertyHelper.isNullOrEmpty(field.getProperty("other:apiname"))) ? field.getProperty("other:apiname") :
                field.getName();
        if (PropertyHelper.contains(apiName, "/", false))
            apiName = apiName.substring(0, apiName.indexOf("/"));

        String value = valueInfo.value;
        boolean isContains = (PropertyHelper.startsWith(value, "%", true)
                && PropertyHelper.endsWith(value, "%", true));

        // 	User defined Operators
        if (!matchesOperator(operator,
                PropertyHelper.defaultIfEmpty(field.getProperty("other:groupobjectfilteroperator"), ""))
                || (negated && operator == ComparisonOperator.LIKE && !(isContains))) {
            return null;
        }
        groupIndex = groupIndex + 1;

        String fieldpath = "/json";
        if (!PropertyHelper.isNullOrEmpty(value)) {
            if (field.getDataType() == Types.TIMESTAMP) {
                value = DateUtil.parse(value, false, true).format("yyyy-MM-dd'T'HH:mm:sszzz");
            } else if (fieldInfo.column.getDataType() == Types.DATE) {
                value = DateUtil.parse(value, false, true).format("yyyy-MM-dd");
            }
        }

        // Simple comparisons map to api_name, a comparator name from CrmSqlQueryHandler and a
        // value typed by the column's data type.
        if (operator == ComparisonOperator.EQUAL || operator == ComparisonOperator.NOT_EQUAL
                || operator == ComparisonOperator.SMALLER_EQUAL || operator == ComparisonOperator.SMALLER
                || operator == ComparisonOperator.BIGGER || operator == ComparisonOperator.BIGGER_EQUAL) {
            // 	Api_name
            filterJson.put(fieldpath + "/field/api_name", apiName, JsonValueType.STRING);
            // 	comparator
            filterJson.put(fieldpath + "/comparator", CrmSqlQueryHandler.toOperatorName(operator), JsonValueType.STRING);
            // 	value
            filterJson.put(fieldpath + "/value", value, ConfigReader.toJsonValueType(fieldInfo.column.getDataType(), JsonValueType.STRING));

        } else if (operator == ComparisonOperator.LIKE &&
                !(PropertyHelper.contains(value.substring(1, value.length() - 1), "%", true) ||
                        PropertyHelper.contains(value, "_", true))) {
        	// 	Api_name
            filterJson.put(fieldpath + "/field/api_name", apiName, JsonValueType.STRING);
        	
            // The LIKE pattern picks the comparator: %x% gives contains (not_contains when
            // negated), %x gives ends_with and x% gives starts_with. The % signs are stripped from
            // the value.
            if (PropertyHelper.startsWith(value, "%", true) && PropertyHelper.endsWith(value, "%", true)) {
            	// 	comparator
                filterJson.put(fieldpath + "/comparator", (negated ? "not_contains" : "contains"),
                        JsonValueType.STRING);
                // 	value
                filterJson.put(fieldpath + "/value", value.substring(1, value.length() - 1),
                        ConfigReader.toJsonValueType(fieldInfo.column.getDataType(), JsonValueType.STRING));
            } else if (PropertyHelper.startsWith(value, "%", true) &&
                    !PropertyHelper.endsWith(value, "%", true)) {
            	// 	comparator
                filterJson.put(fieldpath + "/comparator", "ends_with",
                        JsonValueType.STRING);
                // 	value
                filterJson.put(fieldpath + "/value", (value.substring(1)),
                        ConfigReader.toJsonValueType(fieldInfo.column.getDataType(), JsonValueType.STRING));
            } else if (!PropertyHelper.startsWith(value, "%", true) &&
                    PropertyHelper.endsWith(value, "%", true)) {
            	// 	comparator
                filterJson.put(fieldpath + "/comparator", "starts_with",
                        JsonValueType.STRING);
                // 	value
                filterJson.put(fieldpath + "/value", value.substring(0, value.length() - 1),
                        ConfigReader.toJsonValueType(fieldInfo.column.getDataType(), JsonValueType.STRING));
            }
        }
        return filterJson.toString();
    }

    /**
     * A "*" column stops all projection, so the request returns default fields. Otherwise, each
     * visible field's api name (cut at "/", deduplicated) is collected. The list becomes a fields
     * URL param on REST requests or the column list in sql on COQL. File-upload field types are
     * left out of COQL selects.
     */
    private void addSelectFields() throws ApiException {

        ArrayList<String> includeColumns = new ArrayList<>();
        ExprList<ExprNode> exprs = criteria.getColumns();

        if (exprs.size() > 0) {
            for (Iterator iterator = exprs.iterator(); iterator.hasNext(); ) {
                ExprNode expr = (ExprNode) iterator.next();
                if (expr instanceof AllColumns) {
                    return ;
                }
                FieldMeta field = fieldSet.getField(expr.getColumnName());
                if (PropertyHelper.toBoolean(metadata.getProperty("other:iscoqlSupported"), false)
                        && PropertyHelper.arrayContains(CrmSqlQueryHandler.fileUploadTypes,field.getProperty("other:fieldtype"), true)) {
                    continue;
                }
                if (PropertyHelper.toBoolean(field.getProperty("visible"), true)) {
                    String apiName = field.getProperty("other:apiname");
                    if (!PropertyHelper.isNullOrEmpty(apiName)) {
                        if (apiName.contains("/")) {
                            apiName = apiName.substring(0, apiName.indexOf("/"));
                        }
                        if (!includeColumns.contains(apiName)) {
                            includeColumns.add(apiName);
                        }
                    }
                }
            }
            // Rebuilds the history field name from the historyname request param. Each "_" part
            // except the last is capitalised, and the parts are joined with "_". Example:
            // "deal_stage_History" gives "Deal_Stage".
            if (PropertyHelper.equalsIgnoreCase(moduleName, "CustomFieldHistoryTracking")) {
            	StringBuilder apiName = new StringBuilder();
            	String[] hisname = null;
            	for (Iterator iterator = requestParams.iterator(); iterator.hasNext(); ) {
	                QueryParam qparam = (QueryParam) iterator.next();
	               
	                if (PropertyHelper.equalsIgnoreCase(qparam.name, "historyname")) {
	                	hisname = PropertyHelper.split(qparam.value, "_");
	                	break;
	                }
            	}
            	if (hisname != null) {
	            	for (int i=0; i < hisname.length - 1; i++) {
						apiName.append(Character.toUpperCase(hisname[i].charAt(0))).append(hisname[i].
								substring(1)).append("_");
					}
	            	apiName.setLength(apiName.length()-1);
	            	includeColumns.add(apiName.toString()); 
            	}
            }
            if (includeColumns.size() > 0 && PropertyHelper.isNullOrEmpty(metadata.getProperty("other:iscoqlSupported"))) {
                	// for v4 and v8, 'Parent_Id' can be included in request
            	if ((PropertyHelper.equalsIgnoreCase(connection.getProperty("Schema"), "v4")
                        || PropertyHelper.equalsIgnoreCase(connection.getProperty("Schema"), "v8")) || !includeColumns.contains("Parent_Id")) {
                    StringBuilder builder = new StringBuilder();
                    for (String column : includeColumns) {
                        builder.append(column).append(",");
                    }
                    urlParams.add(new QueryParam("fields",
                            builder.substring(0, builder.length() - 1)));
                    projectionApplied = true;
                }
            } else if (!PropertyHelper.isNullOrEmpty(metadata.getProperty("other:iscoqlSupported"))) {
                StringBuilder builder = new StringBuilder();
                for (String column : includeColumns) {
                    builder.append(column).append(",");
                }
                sql.append(builder.substring(0, builder.length() - 1));
            }
        }
    }

    /**
     * Maps each selected expression to a ConditionInfo carrying its field metadata and its type
     * name rendered in US locale. Each expression must wrap a FieldRef, because both casts assume
     * it.
     */
    public ArrayList<ConditionInfo> toFieldList(ExprList<ExprNode> exprs) throws ApiException {
        ArrayList<ConditionInfo> fieldOrder = new ArrayList<>();
        for (Iterator iterator = exprs.iterator(); iterator.hasNext(); ) {
            ExprNode expr = (ExprNode) iterator.next();
            ConditionInfo conditionInfo = new ConditionInfo();
            FieldType type = ((FieldRef) expr.getExpression()).getType();
            conditionInfo = ConfigReader.fillConditionInfo((FieldRef) expr.getExpression(), conditionInfo);
            conditionInfo.setTypeName(type.toText(null, Locale.US));
            conditionInfo.column = fieldSet.getField(expr.getColumnName());
            fieldOrder.add(conditionInfo);
        }
        return fieldOrder;
    }

    /**
     * URL-encodes each name and value and joins them with "&", then removes the trailing "&".
     * Example: [(a,1),(b,2)] with includeQ gives "?a=1&b=2". An empty list gives "".
     */
    private String buildQueryString(boolean includeQ, List<QueryParam> params) {
        if (params.size() == 0) {
            return "";
        }
        StringBuilder query = new StringBuilder(includeQ ? "?" : "&");
        for (QueryParam queryParam : params) {
            query.append(PropertyHelper.urlEncode(queryParam.name)).append("=")
                    .append(PropertyHelper.urlEncode(queryParam.value)).append("&");
        }
        return query.substring(0, query.length() - 1);
    }

    /**
     * Always asks for the first page. Example: a URL that already contains "?" with pageSize 100
     * gives "&page=1&per_page=100".
     */
    private String buildPagination(String apiurl, String pageLimit) {
        return ((apiurl.contains("?")) ? "&" : "?") + "page=1&per_page=" +
                (PropertyHelper.isNullOrEmpty(pageLimit) ? (PropertyHelper.intToString(pageSize)) : pageLimit) ;
    }

    /**
     * The csv lists operator names; parseOperator maps each one case-insensitively, and
     * unrecognised names parse as CUSTOM.
     */
    private boolean matchesOperator(ComparisonOperator operator, String csvOperators) {
        for (String op : PropertyHelper.split(csvOperators, ",")) {
            if (operator == parseOperator(op)) {
                return true;
            }
        }
        return false;
    }

    private static ComparisonOperator parseOperator(String op) {
        if (PropertyHelper.equalsIgnoreCase(op, "SMALLER"))
            return ComparisonOperator.SMALLER;
        if (PropertyHelper.equalsIgnoreCase(op, "SMALLER_EQUAL"))
            return ComparisonOperator.SMALLER_EQUAL;
        if (PropertyHelper.equalsIgnoreCase(op, "EQUAL"))
            return ComparisonOperator.EQUAL;
        if (PropertyHelper.equalsIgnoreCase(op, "BIGGER_EQUAL"))
            return ComparisonOperator.BIGGER_EQUAL;
        if (PropertyHelper.equalsIgnoreCase(op, "BIGGER"))
            return ComparisonOperator.BIGGER;
        if (PropertyHelper.equalsIgnoreCase(op, "NOT_EQUAL"))
            return ComparisonOperator.NOT_EQUAL;
        if (PropertyHelper.equalsIgnoreCase(op, "LIKE"))
            return ComparisonOperator.LIKE;
        if (PropertyHelper.equalsIgnoreCase(op, "NOT_IN"))
            return ComparisonOperator.NOT_IN;
        if (PropertyHelper.equalsIgnoreCase(op, "CONTAINS"))
            return ComparisonOperator.CONTAINS;
        if (PropertyHelper.equalsIgnoreCase(op, "IN"))
            return ComparisonOperator.IN;
        if (PropertyHelper.equalsIgnoreCase(op, "IS"))
            return ComparisonOperator.IS;
        if (PropertyHelper.equalsIgnoreCase(op, "IS_NOT"))
            return ComparisonOperator.IS_NOT;

        return ComparisonOperator.CUSTOM;
    }

    /**
     * The only reset of accumulated URL params; request params and the where clause are not
     * cleared.
     */
    public void clearUrlParams() {
        urlParams.clear();
    }

    /**
     * Set when addSelectFields emits a fields param, so that buildRestUrl does not append a second
     * one for a custom view.
     */
    private boolean projectionApplied;

    public void addRequestParam(QueryParam param) {
        requestParams.add(param);
    }

    /**
     * Overwrites the value of the first param with the same name, ignoring case, by mutating that
     * existing object; the param is added only when no name matches.
     */
    public void setRequestParam(QueryParam param) {
        boolean isAdded = false;
        for(int i = 0; i < requestParams.size(); i++) {
            QueryParam qparam = requestParams.get(i);
            if (PropertyHelper.equalsIgnoreCase(param.name,qparam.name)) {
                qparam.value = param.value;
                isAdded = true;
                break;
            }
        }
        if (!isAdded) {
            requestParams.add(param);
        }
    }

    public void addUrlParam(QueryParam param) {
        urlParams.add(param);
    }

    /**
     * Null unless a DELETE was filtered by an id IN list.
     */
    public ArrayList<String> getDeleteIds() {
        return deleteIds;
    }

    /**
     * Same replace-or-append rule as setRequestParam, applied to the query-string params.
     */
    public void setUrlParam(QueryParam param) {
        boolean isAdded = false;
        for (int i = 0; i < urlParams.size(); i++) {
            QueryParam qparam = urlParams.get(i);
            if (PropertyHelper.equalsIgnoreCase(param.name,qparam.name)) {
                qparam.value = param.value;
                isAdded = true;
                break;
            }
        }
        if (!isAdded) {
            urlParams.add(param);
        }
    }

    /**
     * Lists every field's nameForAPIRequests once, in field order, after "&fields=", then removes
     * the trailing comma.
     */
    private String appendFieldsParam(String apiurl, FieldList fieldSet) throws ApiException {
        apiurl += "&fields=";
        StringBuilder qPart = new StringBuilder(apiurl);
        Hashtable alreadyAdded = new Hashtable();
        FieldMeta field;
        String apiName;
        for (int i = 0; i < fieldSet.getFields().length; i++) {
            field = fieldSet.getFields()[i];
            apiName = field.getProperty("other:nameForAPIRequests");
            if (!alreadyAdded.containsKey(apiName)) {
                qPart.append(apiName).append(",");
                alreadyAdded.put(apiName, true);
            }
        }
        apiurl = qPart.toString();
        return apiurl.substring(0, apiurl.length() - 1);
    }

    public void setMetadata(ModuleMeta metadata) {
        this.metadata = metadata;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Completes the COQL statement started in buildSelectQuery by adding the where text, the
     * optional order by and "limit offset,limit". Example: offset 0 and limit 200 add " limit
     * 0,200".
     */
    public String buildSql() {
        sql.append(whereClause);
        if (orderBy.length() > 0) {
        	sql.append(" order by ").append(orderBy);
        }
        sql.append(" limit ").append(offset).append(",").append(limit);
        return sql.toString();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isCountOnly() { return countOnly; }

    public void setCountOnly(boolean countOnly) { this.countOnly = countOnly; }

    /**
     * Sent as cvid on SELECT requests only when paging is supported and no href override is set.
     */
    private String customViewId;

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

    public void setSelectFields(boolean selectFields) {
        this.selectFields = selectFields;
    }

    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }

    public void setSettingsBaseUrl(String settingsBaseUrl) {
        this.settingsBaseUrl = settingsBaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setCustomViewId(String customViewId) {
        this.customViewId = customViewId;
    }
}

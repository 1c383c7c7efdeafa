/*
 * Emits column metadata rows into the shared context, each built by a series of context.setValue
 * calls and committed by context.emitRow. execute sets staticTable, hasHref and coqlSupported from
 * the module metadata before any request is made, and receiveRecord later reads them to choose how
 * an incoming record becomes rows. In the path without an href, loadColumns must run before
 * fetchCustomView, because the records that request delivers are matched against the cached
 * columns array. Static tables make no requests and emit their fixed rows through addFieldDetail.
 */
package FenviZo;

/**
 * Describes the columns of one CRM module as metadata rows. Static tables get fixed column lists.
 * Other tables load their field definitions first, and rows are then written as response records
 * arrive through receiveRecord.
 */
public class ModuleFieldLoader extends CrmSqlQueryHandler implements OperationHandler, RecordReceiver
{
	/**
	 * Defaults to true when the metadata lacks other:isstatictable, so only modules that set it to
	 * false load fields over the API; while it is true, receiveRecord ignores every record.
	 */
	private boolean staticTable;
	/**
	 * Field definitions cached by loadColumns in fetch order; applyColumnValues scans this array
	 * for each api name a response record lists.
	 */
	private ColumnInfo[] columns;
	/**
	 * Set in execute only for non-static tables, from other:moduleapiname with null as the
	 * defaultIfEmpty fallback; addColumn writes it into References as moduleApiName plus .Id, so
	 * Leads gives Leads.Id.
	 */
	private String moduleApiName;
	/**
	 * True when the metadata type is VIEW in any case; loadColumns then marks every cached column
	 * read-only, and writeParentColumns reports read-only too.
	 */
	private boolean isView;
	private boolean coqlSupported;
	/**
	 * True when other:href is non-empty; it selects the related-module path in execute and
	 * addColumnMetadataSimple in receiveRecord.
	 */
	private boolean hasHref;

	/**
	 * One cached field definition filled by loadColumns; writeColumnDetails or writeParentColumns
	 * turn it into a row once its api name appears in a response record.
	 */
	public static class ColumnInfo
	{
		public String columnName;
		public String dataType;
		public String apiName;
		public String label;
		public String jsonType;
		public String description;
		public String customField;
		public String aggregate;

		public boolean isExternalId;
		public boolean isPicklist;

		public int columnSize;
		public boolean nullable;
		public boolean readOnly;
		public boolean isParentField;
		public boolean uniqueCaseSensitive;
		public boolean duplicateKey;
	}

	@Override
	public void execute(RequestConfig requestConfig) throws ApiException
	{
		initSession(requestConfig);

		tableName = requestParams.get("tablename");
		// Every flag read below comes from this metadata.
		moduleMeta = ConfigReader.loadModuleMeta(context, tableName, true);

		isStandardTable = PropertyHelper.toBoolean(moduleMeta.getProperty("IsStandardTable"), false);

		isView = PropertyHelper.equalsIgnoreCase("VIEW",moduleMeta.getType());
		coqlSupported = PropertyHelper.toBoolean(moduleMeta.getProperty("other:iscoqlsupported"), false);
		staticTable = PropertyHelper.toBoolean(moduleMeta.getProperty("other:isstatictable"), true);

		if(!staticTable)
		{
			hasHref = !PropertyHelper.isNullOrEmpty(moduleMeta.getProperty("other:href"));

			// Must come before fetchCustomView, because receiveRecord matches that response
			// against the columns filled here.
			loadColumns(requestConfig,requestParams);

			moduleApiName = PropertyHelper.defaultIfEmpty(moduleMeta.getProperty("other:moduleapiname"), null);

			// Without an href the module is read through its own custom view, and the Id column is
			// emitted after fetchCustomView returns.
			if(!hasHref)
			{
				fetchCustomView(PropertyHelper.defaultIfEmpty(moduleMeta.getProperty("other:id"), null),moduleApiName);
				addColumn("Id", "STRING", "255", "false", "true", "Id of the record.");
			}
			else
			{
				String relatedModule = moduleMeta.getProperty("other:relatedModule");
				// Href modules take their fields from the related module; loadRelatedModuleFields then
				// appends the EntityId column.
				loadRelatedModuleFields(relatedModule);
			}
		}
		else if(PropertyHelper.isEqual(tableName, "InvoiceProductDetails"))
		{
			// Static tables get hard-coded column lists; a static table whose name matches none of
			// these five emits no rows.
			addInvoiceProductColumns();
		}
		else if(PropertyHelper.isEqual(tableName, "PriceBookPricingDetails"))
		{
			addPricingColumns();
		}
		else if(PropertyHelper.isEqual(tableName, "PurchaseOrderProductDetails"))
		{
			addPurchaseOrderProductColumns();
		}
		else if(PropertyHelper.isEqual(tableName, "QuoteProductDetails"))
		{
			addQuoteProductColumns();
		}
		else if(PropertyHelper.isEqual(tableName, "SalesOrderProductDetails"))
		{
			addSalesOrderProductColumns();
		}
	}
	/**
	 * Caches one ColumnInfo per fetched field, in fetch order. An ApiException that is not an
	 * OAuth error is marked unreported before being rethrown; an OAuth error keeps its reported
	 * state.
	 */
	private void loadColumns(RequestConfig requestConfig, JsonRecord params) throws ApiException
	{
		// Copy the request parameters into a new request
		JsonRecord moduleRequest = requestConfig.newRecord();
		// The new record keeps the fields request apart from requestParams, which fetchCustomView
		// later overwrites with its own url and request type.
		PropertyHelper.copyProperties(params, moduleRequest, false);

		JsonRecord[] fields = null;
		try
		{		
			fields = requestConfig.fetchRecords(new CrmModuleFieldsLoader(), moduleRequest);
		}
		catch (ApiException e)
		{
			if (!isOAuthError(e))
				e.setReported(false);
			throw e;
		}
		
		// Sized to the fetch result, so a module with zero fields leaves an empty array and
		// applyColumnValues then matches nothing.
		columns = new ColumnInfo[fields.length];
		for(int i=0; i<fields.length; i++)
		{
			JsonRecord field = fields[i];
			ColumnInfo col = new ColumnInfo();

			col.columnName = field.get("ColumnName");
			col.dataType = field.get("DataTypeName");
			col.description = field.get("Description");
			
			// In a view every column is read-only whatever IsReadOnly says; elsewhere a missing
			// flag means writable.
			col.readOnly = isView || PropertyHelper.toBoolean(field.get("IsReadOnly"), false);
			// ColumnSize falls back to 500, the size writeColumnDetails later reports for columns
			// that are neither numeric nor DATETIME.
			col.columnSize = PropertyHelper.toInt(field.get("ColumnSize"), 500);

			col.apiName = field.get("other:apiname");
			col.label = field.get("label");
			col.aggregate = field.get("other:aggregate");
			col.customField = field.get("other:customfield");
			col.jsonType = field.get("other:jsontype");
			col.isPicklist = PropertyHelper.toBoolean(field.get("other:ispicklist"), false);
			// The fields loader marks external ids with isexternalid.
			col.isExternalId = PropertyHelper.toBoolean(field.get("isexternalid"), false);

			// Depends only on the module metadata, so it is the same for every field; it is the
			// lookup key for duplicateKeyFields.
			String moduleKey = PropertyHelper.normalizeKey(moduleMeta.getProperty("other:moduleapiname"));

			initDuplicateKeyFields();
			// A module listed in duplicateKeyFields marks only the field whose api name equals the
			// mapped value. Any other module marks only the field named Name, and only when
			// generated_type is custom; a custom module with no map entry gets duplicateKey true
			// on Name and false everywhere else.
			if(duplicateKeyFields.containsKey(moduleKey))
				col.duplicateKey = PropertyHelper.isEqual((String) duplicateKeyFields.get(moduleKey), field.get("other:apiname"));
			else
				col.duplicateKey = PropertyHelper.isEqual(moduleMeta.getProperty("generated_type"), "custom") && PropertyHelper.isEqual("Name", field.get("other:apiname"));
			// isuserdefinedunique is copied into uniqueCaseSensitive, defaulting to false.
			col.uniqueCaseSensitive = PropertyHelper.toBoolean(field.get("isuserdefinedunique"), false);

			// A missing IsNullable flag means nullable.
			col.nullable = PropertyHelper.toBoolean(field.get("IsNullable"), true);
			
			columns[i] = col;
		}
	}

	/**
	 * Points the shared requestParams at the custom view endpoint and runs the transfer with this
	 * object as receiver, so the records it hands back arrive through receiveRecord while hasHref
	 * is false. The url is settingsUrl followed by custom_views/, the id, ?module= and the module
	 * name, for example custom_views/42?module=Leads. Errors follow the same OAuth rule as
	 * loadColumns.
	 */
	private void fetchCustomView(String customViewsId, String moduleName) throws ApiException {
		// These keys are overwritten on the shared requestParams, so anything that reads it later
		// sees these values.
		requestParams.set("repeatelementxpath","/json/custom_views");
		requestParams.set("requesttype","get");
		String url = settingsUrl+"custom_views/"+customViewsId+"?module="+moduleName;

		requestParams.set("url",url);
		try
		{
			context.execute(new HttpFileTransferHandler(),requestParams,this);
		}
		catch (ApiException e)
		{
			if (!isOAuthError(e))
				e.setReported(false);
			throw e;
		}
	}


	/**
	 * Requests the related module's field list with this object as receiver, so each returned
	 * record reaches addColumnMetadataSimple through receiveRecord. The url is settingsUrl
	 * followed by fields?module= and the related module, for example fields?module=Contacts.
	 * Errors follow the same OAuth rule as loadColumns.
	 */
	private void loadRelatedModuleFields(String relatedModule) throws ApiException
	{
		String url = settingsUrl+"fields?module="+relatedModule;

		requestParams.set("repeatelementxpath", "/json/fields");
		requestParams.set("requesttype", "get");
		requestParams.set("url", url);
		try
		{
			context.execute(new HttpFileTransferHandler(), requestParams, this);
		}
		catch (ApiException e)
		{
			if (!isOAuthError(e))
				e.setReported(false);
			throw e;
		}
		//Adding EntityId column
		addColumn("EntityId","STRING","255","true","true","Record id of the parent module");
	}

	/**
	 * Commits one synthetic column row, always with insert, update and required set to false.
	 * IsStandardColumn is written, as false, only when the table is not a standard table.
	 */
	public void addColumn(String columnName, String dataType, String size, String mirror, String isReadOnly, String description) throws ApiException
	{
		// The connection object supplies the catalog and schema names written on each row.
		ComponentBase con = (ComponentBase)context.getObject("connection");

		context.setValue("BaseCatalogName",con.getCatalogName());
		context.setValue("BaseSchemaName",con.getSchemaName());
		context.setValue("ColumnName",columnName);
		context.setValue("DataTypeName", dataType);

		// moduleApiName has to be set before this runs; execute assigns it before both calls that
		// lead here.
		context.setValue("References",moduleApiName+".Id");
		context.setValue("ColumnSize",size);
		context.setValue("other:mirror",mirror);
		context.setValue("IsReadOnly",isReadOnly);
		context.setValue("Description",description);
		
		context.setValue("isexternalid", "false");
		context.setValue("isduplicatekey", "false");
		context.setValue("isuserdefinedunique", "false");
		context.setValue("IsInsertable", "false");
		context.setValue("IsUpdateable","false");
		context.setValue("IsRequired", "false");

		if(!isStandardTable)
		{
			context.setValue("IsStandardColumn","false");
		}

		context.emitRow();
	}

	/**
	 * Invoice product detail rows: Id and InvoiceId are non-nullable keys, InvoiceId references
	 * Invoices.Id, and ProductId references Products.Id. The purchase order, quote and sales order
	 * methods emit the same list with only the parent column changed.
	 */
	private void addInvoiceProductColumns() throws ApiException
	{
		addField("Id","string",true,false,"Product_Details/id","A unique numeric identifier for the product detail.");
		// Its api name is the parent record's id, not a Product_Details path.
		addFieldReference("InvoiceId","string",true,false,"id","A unique numeric identifier for the invoice this product detail belongs to.","Invoices.Id");
		addFieldReference("ProductId","string",false,true,"Product_Details/product/id","A unique numeric identifier for the id of the product.","Products.Id");
		addField("ProductCode","string",false,true,"Product_Details/product/Product_Code","The code of the product.");
		addField("ProductName","string",false,true,"Product_Details/product/name","The name of the product.");
		addField("ProductDescription","string",false,true,"Product_Details/product_description","The description of the product.");
		addField("Quantity","double",false,true,"Product_Details/quantity","The quantity of products in this product detail.");
		addField("Discount","decimal",false,true,"Product_Details/discount","The discount applied to this product detail.");
		addField("TotalAfterDiscount","decimal",false,true,"Product_Details/total_after_discount","The total after discount for this product detail.");
		addField("NetTotal","decimal",false,true,"Product_Details/net_total","The net total for this product detail.");
		addField("Book","string",false,true,"Product_Details/book","The book linked with this product detail.");
		addField("Tax","decimal",false,true,"Product_Details/tax","The total tax of this product detail.");
		addField("ListPrice","decimal",false,true,"Product_Details/list_price","The listing price of this product detail.");
		addField("UnitPrice","decimal",false,true,"Product_Details/unit_price","The unit price of the product.");
		addField("QuantityInStock","double",false,true,"Product_Details/quantity_in_stock","The quantity in stock for this product.");
		addField("Total","decimal",false,true,"Product_Details/total","The total price for this product detail.");
		// Goes through the aggregate path, so its path is stored as other:aggregate instead of
		// other:apiname.
		addFieldAggregate("LineTax","string",false,true, "/Product_Details/line_tax", "A line tax aggregate regarding this product detail.", true);
	}

	/**
	 * Price book pricing rows: Id and PriceBookId are non-nullable keys, PriceBookId references
	 * PriceBooks.Id, and three nullable decimal columns follow.
	 */
	private void addPricingColumns() throws ApiException
	{
		addField("Id","string",true,false,"Pricing_Details/id","A unique numeric identifier for the pricing detail.");
		addFieldReference("PriceBookId","string",true,false,"id","A unique numeric identifier for the price book this pricing detail belongs to.","PriceBooks.Id");
		addField("Discount","decimal",false,true,"Pricing_Details/discount","How much discount should be applied for this pricing detail.");
		addField("FromRange","decimal",false,true,"Pricing_Details/from_range","Starting from what amount should this discount be applied.");
		addField("ToRange","decimal",false,true,"Pricing_Details/to_range","Until what amount should this discount be applied.");
	}

	/**
	 * Same column list as addInvoiceProductColumns, with PurchaseOrderId referencing
	 * PurchaseOrders.Id as the parent key.
	 */
	private void addPurchaseOrderProductColumns() throws ApiException
	{
		addField("Id","string",true,false,"Product_Details/id","A unique numeric identifier for the product detail.");
		addFieldReference("PurchaseOrderId","string",true,false,"id","A unique numeric identifier for the purchase order this product detail belongs to.","PurchaseOrders.Id");
		addFieldReference("ProductId","string",false,true,"Product_Details/product/id","A unique numeric identifier for the id of the product.","Products.Id");
		addField("ProductCode","string",false,true,"Product_Details/product/Product_Code","The code of the product.");
		addField("ProductName","string",false,true,"Product_Details/product/name","The name of the product.");
		addField("ProductDescription","string",false,true,"Product_Details/product_description","The description of the product.");
		addField("Quantity","double",false,true,"Product_Details/quantity","The quantity of products in this product detail.");
		addField("Discount","decimal",false,true,"Product_Details/discount","The discount applied to this product detail.");
		addField("TotalAfterDiscount","decimal",false,true,"Product_Details/total_after_discount","The total after discount for this product detail.");
		addField("NetTotal","decimal",false,true,"Product_Details/net_total","The net total for this product detail.");
		addField("Book","string",false,true,"Product_Details/book","The book linked with this product detail.");
		addField("Tax","decimal",false,true,"Product_Details/tax","The total tax of this product detail.");
		addField("ListPrice","decimal",false,true,"Product_Details/list_price","The listing price of this product detail.");
		addField("UnitPrice","decimal",false,true,"Product_Details/unit_price","The unit price of the product.");
		addField("QuantityInStock","double",false,true,"Product_Details/quantity_in_stock","The quantity in stock for this product.");
		addField("Total","decimal",false,true,"Product_Details/total","The total price for this product detail.");
		addFieldAggregate("LineTax","string",false,true, "/Product_Details/line_tax", "A line tax aggregate regarding this product detail.", true);
	}

	/**
	 * Same column list as addInvoiceProductColumns, with QuoteId referencing Quotes.Id as the
	 * parent key.
	 */
	private void addQuoteProductColumns() throws ApiException
	{
		addField("Id","string",true,false,"Product_Details/id","A unique numeric identifier for the product detail.");
		addFieldReference("QuoteId","string",true,false,"id","A unique numeric identifier for the quote this product detail belongs to.","Quotes.Id");
		addFieldReference("ProductId","string",false,true,"Product_Details/product/id","A unique numeric identifier for the id of the product.","Products.Id");
		addField("ProductCode","string",false,true,"Product_Details/product/Product_Code","The code of the product.");
		addField("ProductName","string",false,true,"Product_Details/product/name","The name of the product.");
		addField("ProductDescription","string",false,true,"Product_Details/product_description","The description of the product.");
		addField("Quantity","double",false,true,"Product_Details/quantity","The quantity of products in this product detail.");
		addField("Discount","decimal",false,true,"Product_Details/discount","The discount applied to this product detail.");
		addField("TotalAfterDiscount","decimal",false,true,"Product_Details/total_after_discount","The total after discount for this product detail.");
		addField("NetTotal","decimal",false,true,"Product_Details/net_total","The net total for this product detail.");
		addField("Book","string",false,true,"Product_Details/book","The book linked with this product detail.");
		addField("Tax","decimal",false,true,"Product_Details/tax","The total tax of this product detail.");
		addField("ListPrice","decimal",false,true,"Product_Details/list_price","The listing price of this product detail.");
		addField("UnitPrice","decimal",false,true,"Product_Details/unit_price","The unit price of the product.");
		addField("QuantityInStock","double",false,true,"Product_Details/quantity_in_stock","The quantity in stock for this product.");
		addField("Total","decimal",false,true,"Product_Details/total","The total price for this product detail.");
		addFieldAggregate("LineTax","string",false,true, "/Product_Details/line_tax", "A line tax aggregate regarding this product detail.", true);
	}

	/**
	 * Same column list as addInvoiceProductColumns, with SalesOrderId referencing SalesOrders.Id
	 * as the parent key.
	 */
	private void addSalesOrderProductColumns() throws ApiException
	{
		addField("Id","string",true,false,"Product_Details/id","A unique numeric identifier for the product detail.");
		addFieldReference("SalesOrderId","string",true,false,"id","A unique numeric identifier for the sales order this product detail belongs to.","SalesOrders.Id");
		addFieldReference("ProductId","string",false,true,"Product_Details/product/id","A unique numeric identifier for the id of the product.","Products.Id");
		addField("ProductCode","string",false,true,"Product_Details/product/Product_Code","The code of the product.");
		addField("ProductName","string",false,true,"Product_Details/product/name","The name of the product.");
		addField("ProductDescription","string",false,true,"Product_Details/product_description","The description of the product.");
		addField("Quantity","double",false,true,"Product_Details/quantity","The quantity of products in this product detail.");
		addField("Discount","decimal",false,true,"Product_Details/discount","The discount applied to this product detail.");
		addField("TotalAfterDiscount","decimal",false,true,"Product_Details/total_after_discount","The total after discount for this product detail.");
		addField("NetTotal","decimal",false,true,"Product_Details/net_total","The net total for this product detail.");
		addField("Book","string",false,true,"Product_Details/book","The book linked with this product detail.");
		addField("Tax","decimal",false,true,"Product_Details/tax","The total tax of this product detail.");
		addField("ListPrice","decimal",false,true,"Product_Details/list_price","The listing price of this product detail.");
		addField("UnitPrice","decimal",false,true,"Product_Details/unit_price","The unit price of the product.");
		addField("QuantityInStock","double",false,true,"Product_Details/quantity_in_stock","The quantity in stock for this product.");
		addField("Total","decimal",false,true,"Product_Details/total","The total price for this product detail.");
		addFieldAggregate("LineTax","string",false,true, "/Product_Details/line_tax", "A line tax aggregate regarding this product detail.", true);
	}

	/**
	 * A plain column: References is not set and the path is written as other:apiname.
	 */
	private void addField(String fieldName, String dataTypeName, boolean isKey, boolean isNullable, String otherApiName, String description) throws ApiException
	{
		addFieldReference(fieldName,dataTypeName,isKey,isNullable,otherApiName,description,null);
	}

	/**
	 * isAggregate decides where otherApiName goes: other:aggregate when true, other:apiname when
	 * false; no reference is set.
	 */
	private void addFieldAggregate(String fieldName, String dataTypeName, boolean isKey, boolean isNullable, String otherApiName, String description, boolean isAggregate) throws ApiException
	{
		addFieldDetail(fieldName,dataTypeName,isKey,isNullable,otherApiName,description,null,isAggregate);
	}

	/**
	 * A non-aggregate column whose reference may be null, in which case References is not set.
	 */
	private void addFieldReference(String fieldName, String dataTypeName, boolean isKey, boolean isNullable, String otherApiName, String description, String reference) throws ApiException
	{
		addFieldDetail(fieldName,dataTypeName,isKey,isNullable,otherApiName,description,reference,false);
	}

	/**
	 * Builds and emits one static row. The path doubles as the label, every row is read-only and
	 * never insertable, updatable or required, and only IsKey and IsNullable vary with the
	 * arguments.
	 */
	private void addFieldDetail(String fieldName, String dataTypeName, boolean isKey, boolean isNullable, String otherApiName, String description, String reference, boolean isAggregate) throws ApiException
	{
		ComponentBase con = (ComponentBase)context.getObject("connection");

		context.setValue("BaseCatalogName",con.getCatalogName());
		context.setValue("BaseSchemaName",con.getSchemaName());
		context.setValue("ColumnName",fieldName);
		context.setValue("DataTypeName",dataTypeName);
		context.setValue("IsKey",PropertyHelper.boolToString(isKey));

		if(isAggregate)
			context.setValue("other:aggregate",otherApiName);
		else
			context.setValue("other:apiname",otherApiName);
		
		context.setValue("Description",description);
		context.setValue("label",otherApiName);

		if (reference != null)
			context.setValue("References",reference);

		context.setValue("IsReadOnly","true");
		context.setValue("isexternalid", "false");
		context.setValue("IsNullable", isNullable+"");
		context.setValue("isduplicatekey", "false");
		context.setValue("isuserdefinedunique", "false");
		context.setValue("IsInsertable", "false");
		context.setValue("IsUpdateable","false");
		context.setValue("IsRequired", "false");

		context.emitRow();
	}

	@Override
	public String getDescription(){ return null; }

	/**
	 * Static tables drop every record. Without an href, each record lists api names under
	 * fields_api_name, and each name yields rows for the cached columns it matches. With an href,
	 * the whole record goes to addColumnMetadataSimple together with coqlSupported.
	 */
	@Override
	public void receiveRecord(JsonRecord resource) throws ApiException
	{
        if(!staticTable)
		{
			if(!hasHref)
			{
				// add columns returned in response
				int fieldCount = resource.getCount("fields_api_name");
				// A count of zero emits nothing for this record.
				for(int i=0; i<fieldCount; i++)
				{
					String fieldName = resource.getAt("fields_api_name", i);
					applyColumnValues(fieldName, resource);
				}
			}
			else
			{
				addColumnMetadataSimple(resource,coqlSupported);
			}
        }
	}

	/**
	 * Scans columns linearly with a case-insensitive api-name match, and every matching column
	 * emits its rows: a name matching two cached columns emits two rows, and a name matching none
	 * emits nothing. columns is filled by loadColumns, which execute runs before the request that
	 * leads here.
	 */
	private void applyColumnValues(String fieldName, JsonRecord field) throws ApiException 
	{
		for(int i=0; i<columns.length; i++)
		{
			ColumnInfo col = columns[i];

			if(PropertyHelper.equalsIgnoreCase(col.apiName, fieldName))
			{
				// isParentField chooses the two-row parent form; otherwise one detailed row is
				// written.
				if (col.isParentField)
				{
					writeParentColumns(col,fieldName);
				}
				else
				{
					writeColumnDetails(col,field,fieldName);
				}
			}
		}
	}

	/**
	 * Emits one row for a fetched field. field is the whole response record passed from
	 * receiveRecord, so numeric precision and scale come from that record's length and
	 * decimal_place.
	 */
	private void writeColumnDetails(ColumnInfo col, JsonRecord field, String fieldName) throws ApiException 
	{
		context.setValue("ColumnName",col.columnName);
		context.setValue("DataTypeName",col.dataType);
		context.setValue("Description",col.description);
		
		// INT, DECIMAL, LONG and DOUBLE get precision and scale instead of a size, DATETIME gets
		// neither, and every other type gets the cached columnSize, which is 500 when the fields
		// loader gave none.
		if(PropertyHelper.isEqual(col.dataType, "INT") || PropertyHelper.isEqual(col.dataType, "DECIMAL") 
				|| PropertyHelper.isEqual(col.dataType,"LONG") || PropertyHelper.isEqual(col.dataType,"DOUBLE"))
		{
			setNumericPrecisionAndScale(field);
		}
		else if(!PropertyHelper.isEqual(col.dataType, "DATETIME"))
			context.setValue("ColumnSize",col.columnSize+"");

		context.setValue("other:apiname",col.apiName);
		context.setValue("other:customfield",col.customField);
		
		// Custom fields are never reported as standard, and in a table that is not a standard table
		// no column is.
		if(PropertyHelper.toBoolean(col.customField, false) || !isStandardTable)
			context.setValue("IsStandardColumn","false");

		context.setValue("other:jsontype",col.jsonType);
		context.setValue("other:aggregate",col.aggregate);
		context.setValue("label",col.label);
		context.setValue("other:ispicklist",col.isPicklist+"");

		// Keeps the name as it appeared in the response, which can differ in case from apiName
		// because the match ignored case.
		context.setValue("other:nameForAPIRequests",fieldName);

		// Rows from this path are read-only whatever col.readOnly holds.
		context.setValue("IsReadOnly","true");
		context.setValue("isduplicatekey",col.duplicateKey+"");
		context.setValue("IsNullable", col.nullable+"");
		context.setValue("isexternalid",col.isExternalId+"");
		context.setValue("isuserdefinedunique",col.uniqueCaseSensitive+"");
		context.setValue("IsInsertable", "false");	
		context.setValue("IsUpdateable","false");
		context.setValue("IsRequired", "false");

		context.emitRow();
		
	}

	/**
	 * IsReadOnly here uses the cached flag, or true in a view. Unlike writeColumnDetails, it sets
	 * no size, precision, label, json type or IsStandardColumn, and it marks the row with
	 * other:parentisobject.
	 */
	private void writeParentColumns(ColumnInfo col, String fieldName) throws ApiException 
	{
		// the parent column is written as two identical rows
		context.setValue("ColumnName",col.columnName);
		context.setValue("DataTypeName",col.dataType);
		context.setValue("Description",col.description);
		context.setValue("IsReadOnly",PropertyHelper.boolToString(isView || col.readOnly));
		context.setValue("other:apiname",col.apiName);
		context.setValue("other:parentisobject","true");
		context.setValue("other:nameForAPIRequests",fieldName);
		context.setValue("isduplicatekey",col.duplicateKey+"");
		context.setValue("IsNullable", col.nullable+"");
		context.setValue("isexternalid",col.isExternalId+"");
		context.setValue("isuserdefinedunique",col.uniqueCaseSensitive+"");
		context.setValue("IsInsertable", "false");
		context.setValue("IsUpdateable","false");
		context.setValue("IsRequired", "false");

		context.emitRow();

		context.setValue("ColumnName",col.columnName);
		context.setValue("DataTypeName",col.dataType);
		context.setValue("Description",col.description);
		context.setValue("IsReadOnly",PropertyHelper.boolToString(isView || col.readOnly));
		context.setValue("other:apiname",col.apiName);
		context.setValue("other:parentisobject","true");
		context.setValue("other:nameForAPIRequests",fieldName);
		context.setValue("isduplicatekey",col.duplicateKey+"");
		context.setValue("IsNullable", col.nullable+"");
		context.setValue("isexternalid",col.isExternalId+"");
		context.setValue("isuserdefinedunique",col.uniqueCaseSensitive+"");
		context.setValue("IsInsertable", "false");
		context.setValue("IsUpdateable","false");
		context.setValue("IsRequired", "false");

		context.emitRow();

	}

	/**
	 * Each value is set only when present: length 16 with decimal_place 2 gives NumericPrecision
	 * 16 and NumericScale 2, while a missing decimal_place leaves NumericScale unset.
	 */
	private void setNumericPrecisionAndScale(JsonRecord field) throws ApiException
	{
		final String length = field.get("length");
		if(!PropertyHelper.isNullOrEmpty(length))
			context.setValue("NumericPrecision",length);

		final String decimalPlace = field.get("decimal_place");
		if(!PropertyHelper.isNullOrEmpty(decimalPlace))
			context.setValue("NumericScale",decimalPlace);
	}
}

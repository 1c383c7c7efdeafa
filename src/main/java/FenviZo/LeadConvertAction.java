/*
 * Converts a lead by reading the request inputs, building a JSON body with one path per non-empty
 * input, and posting it to the lead's convert endpoint through an HttpFileTransferHandler that
 * returns response records to this object. execute stores the config and the schema flag that
 * receiveRecord reads later, so execute must run before any record arrives. receiveRecord copies
 * the created deal, account and contact ids and names into output columns and emits one row for
 * each record.
 */
package FenviZo;

/** 
* Converts a lead through the Zoho CRM API.
*/

public class LeadConvertAction extends CrmSqlQueryHandler implements OperationHandler,RecordReceiver
{
	/**
	 * Set in execute and used by receiveRecord to emit rows.
	 */
	private RequestConfig config;
	/**
	 * True for schema v4 or v8; selects the /id field paths, the repeated element path and the
	 * name columns.
	 */
	private boolean newSchema;
	@Override
	public String getDescription()
	{
		return "";
	}

	/** 
	* Builds the conversion body from the inputs and posts it to Leads/{id}/actions/convert.
	*/

	@Override
	public void execute(RequestConfig in) throws ApiException 
	{		
		initSession(in);
		this.config = in;
		String leadid=in.getValue("LeadId");
		String overwrite=in.getValue("overwrite");
		String notify_lead_owner=in.getValue("NotifyLeaderOwner");
		String NotifyNewEntityOwner=in.getValue("NotifyNewEntityOwner");
		String accountsid=in.getValue("accountId");
		String contactid=in.getValue("contactId");
		String assign_to=in.getValue("userId");
		String campaign_source=in.getValue("campaignSource");
		String deal_name=in.getValue("dealName");
		String closingDate=in.getValue("closingDate");
		String stage=in.getValue("stage");
		String amount=in.getValue("amount");
		String schema = PropertyHelper.normalizeKey(in.getValue("schema"));
		newSchema = PropertyHelper.isEqual(schema, "v4") || PropertyHelper.isEqual(schema, "v8");
		String pipeline=in.getValue("pipeline");
		// Example: with the new schema, the account id goes to "Accounts/id", and with any other
		// schema it goes to "Accounts".
		String addId=newSchema? "/id" :"";
		String accounts="Accounts"+addId;
		String contacts="Contacts"+addId;
		String assignTo="assign_to"+addId;
		
		
		
		JsonBodyBuilder body = new JsonBodyBuilder();
		
		addField(body, "overwrite", overwrite,JsonValueType.BOOLEAN);
		addField(body, "notify_lead_owner", notify_lead_owner,JsonValueType.BOOLEAN);
		addField(body, "notify_new_entity_owner", NotifyNewEntityOwner,JsonValueType.BOOLEAN);
		addField(body, accounts, accountsid,JsonValueType.STRING);		
		addField(body, contacts, contactid,JsonValueType.STRING);
		addField(body, assignTo, assign_to,JsonValueType.STRING);
		addField(body, "Deals/Campaign_Source", campaign_source,JsonValueType.STRING);
		addField(body, "Deals/Deal_Name", deal_name,JsonValueType.STRING);
		addField(body, "Deals/Closing_Date", closingDate,JsonValueType.STRING);
		addField(body, "Deals/Stage", stage,JsonValueType.STRING);
		// Amount and pipeline are passed as RAW values instead of as strings.
		addField(body, "Deals/Amount", amount,JsonValueType.RAW);
		addField(body, "Deals/Pipeline", pipeline,JsonValueType.RAW);
		
		
		// The base URL has its trailing slash removed, so the lead id becomes the second
		// placeholder of "{0}/Leads/{1}/actions/convert".
		String urlLeadConvert = PropertyHelper.formatMessage("{0}/Leads/{1}/actions/convert",new String[] { stripTrailingSlash(crmBaseUrl), leadid});
		
		JsonRecord params = in.newRecord();
		// The shared settings are copied first so the request keys set below overwrite any of the
		// same name.
		PropertyHelper.applySettings(in.getSettings(), params, false);
		params.set("postdata", body.toString());
		params.set("requesttype", "POST");
		params.set("url", urlLeadConvert);
		params.set("repeatelementxpath", newSchema ? "/json/data/details" : "/json/data");
		in.execute(new HttpFileTransferHandler(), params, this);	
	}

	/**
	 * Adds a non-empty value to the lead conversion body.
	 */


	private void addField(JsonBodyBuilder body,String path,String value,int type) throws ApiException
	{
		// Empty or null inputs are left out of the body; for example, "Deals/Stage" is written at
		// "/json/data[0]/Deals/Stage".
		if(!PropertyHelper.isNullOrEmpty(value))
        {
			path = "/json/data[0]/" + path;
			body.put(path, value, type);
        }
	}

	/** 
	* Copies the ids and names of the created records into the result row.
	*/

	@Override
	public void receiveRecord(JsonRecord record) throws ApiException
	{
		// Uses the inherited schemaName, not the local schema value read in execute.
		if(PropertyHelper.isEqual(schemaName, "v4"))
        {
	        record.set("Deals", record.get("deals_id"));
	        record.set("Accounts", record.get("accounts_id"));
	        record.set("Contacts", record.get("contacts_id"));
        }
		else if(PropertyHelper.isEqual(schemaName, "v8"))
		{
			record.set("DealId", record.get("deals_id"));
	        record.set("AccountId", record.get("accounts_id"));
	        record.set("ContactId", record.get("contacts_id"));
		}
		if(newSchema)
		{
			record.set("DealName", record.get("deals_name"));
			record.set("AccountName", record.get("accounts_name"));
			record.set("ContactName", record.get("contacts_name"));
		}
		// Emits one row for each record received.
		config.emitRow();
	}


}//end of class

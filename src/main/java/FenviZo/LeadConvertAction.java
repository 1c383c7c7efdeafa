package FenviZo;

/** 
* Converts a lead through the Zoho CRM API.
*/

public class LeadConvertAction extends CrmOperation implements ProgressSink,ChunkReceiver
{
	private RequestConfig config;
	private boolean newSchema;
	@Override
	public String getName()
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
		String leadid=in.getInput("LeadId");
		String overwrite=in.getInput("overwrite");
		String notify_lead_owner=in.getInput("NotifyLeaderOwner");
		String NotifyNewEntityOwner=in.getInput("NotifyNewEntityOwner");
		String accountsid=in.getInput("accountId");
		String contactid=in.getInput("contactId");
		String assign_to=in.getInput("userId");
		String campaign_source=in.getInput("campaignSource");
		String deal_name=in.getInput("dealName");
		String closingDate=in.getInput("closingDate");
		String stage=in.getInput("stage");
		String amount=in.getInput("amount");
		String schema = PropertyHelper.normalize(in.getInput("schema"));
		// v4 and v8, compared after normalize, use an /id child for related records and read
		// results from the details element.
		newSchema = PropertyHelper.isEqual(schema, "v4") || PropertyHelper.isEqual(schema, "v8");
		String pipeline=in.getInput("pipeline");
		// Example: accountId goes to /json/data[0]/Accounts/id under v4 or v8, and to
		// /json/data[0]/Accounts otherwise.
		String addId=newSchema? "/id" :"";
		String accounts="Accounts"+addId;
		String contacts="Contacts"+addId;
		String assignTo="assign_to"+addId;
		
		
		
		JsonBodyBuilder leadJsonToContact = new JsonBodyBuilder();
		
		addField(leadJsonToContact, "overwrite", overwrite,JsonOperator.BOOLEAN);
		addField(leadJsonToContact, "notify_lead_owner", notify_lead_owner,JsonOperator.BOOLEAN);
		addField(leadJsonToContact, "notify_new_entity_owner", NotifyNewEntityOwner,JsonOperator.BOOLEAN);
		addField(leadJsonToContact, accounts, accountsid,JsonOperator.STRING);		
		addField(leadJsonToContact, contacts, contactid,JsonOperator.STRING);
		addField(leadJsonToContact, assignTo, assign_to,JsonOperator.STRING);
		addField(leadJsonToContact, "Deals/Campaign_Source", campaign_source,JsonOperator.STRING);
		addField(leadJsonToContact, "Deals/Deal_Name", deal_name,JsonOperator.STRING);
		addField(leadJsonToContact, "Deals/Closing_Date", closingDate,JsonOperator.STRING);
		addField(leadJsonToContact, "Deals/Stage", stage,JsonOperator.STRING);
		// Amount and pipeline are added as RAW rather than STRING.
		addField(leadJsonToContact, "Deals/Amount", amount,JsonOperator.RAW);
		addField(leadJsonToContact, "Deals/Pipeline", pipeline,JsonOperator.RAW);
		
		
		// The trailing slash is stripped from the base URL, so joining it with "/Leads" gives a
		// single slash.
		String urlLeadConvert = PropertyHelper.format("{0}/Leads/{1}/actions/convert",new String[] { stripTrailingSlash(crmBaseUrl), leadid});
		
		JsonRecord params = in.newRecord();
		// The request keys below are put after the settings are copied.
		PropertyHelper.copyProperties(in.getSettings(), params, false);
		params.put("postdata", leadJsonToContact.toString());
		params.put("requesttype", "POST");
		params.put("url", urlLeadConvert);
		params.put("repeatelementxpath", newSchema ? "/json/data/details" : "/json/data");
		in.submit(new HttpFileTransferHandler(), params, this);	
	}

	/**
	 * Adds a non-empty value to the lead conversion body.
	 */


	private void addField(JsonBodyBuilder leadJsonToContact,String path,String value,int type) throws ApiException
	{
		// Empty inputs are left out of the body entirely.
		if(!PropertyHelper.isEmpty(value))
        {
			path = "/json/data[0]/" + path;
			leadJsonToContact.add(path, value, type);
        }
	}

	/** 
	* Copies the ids and names of the created records into the result row.
	*/

	@Override
	public void addWriteFlags(JsonRecord params) throws ApiException
	{
		// Ids go to Deals, Accounts and Contacts under v4, and to DealId, AccountId and ContactId
		// under v8. schemaName here is separate from newSchema set in execute.
		if(PropertyHelper.isEqual(schemaName, "v4"))
        {
	        params.put("Deals", params.get("deals_id"));
	        params.put("Accounts", params.get("accounts_id"));
	        params.put("Contacts", params.get("contacts_id"));
        }
		else if(PropertyHelper.isEqual(schemaName, "v8"))
		{
			params.put("DealId", params.get("deals_id"));
	        params.put("AccountId", params.get("accounts_id"));
	        params.put("ContactId", params.get("contacts_id"));
		}
		if(newSchema)
		{
			params.put("DealName", params.get("deals_name"));
			params.put("AccountName", params.get("accounts_name"));
			params.put("ContactName", params.get("contacts_name"));
		}
		// Uses config stored by execute, so this must run only after execute.
		config.writeRecord();
	}


}//end of class

/*
 * Turns the rows of an INSERT, UPDATE or UPSERT source query into CSV batches, uploads them as one
 * zip, runs them as a bulk write job and records a result for each row. execute drives a fixed
 * order of steps. collectFieldNames fixes the main header and the subform columns, the row loop
 * fills batcher and subformRefs, and buildSubformBatches turns subform JSON into separate CSVs.
 * uploadBatchArchive then yields fileId, createBulkJob yields detailsId, polling yields resultUrl,
 * and the download feeds parseResult. Archive bytes come back through writeChunk, routed by
 * downloading, and result CSV values through addField and endRecord; requestParams is shared and
 * overwritten by each request.
 */
package FenviZo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class BulkWriteJob extends CrmSqlQueryHandler 
	implements ArchiveListener, OperationHandler, CsvFieldSink, ResponseHandler, RecordReceiver {
	
	/**
	 * Main CSV header, one name per column that is sent; a subform column appears as Parent_Id_
	 * plus its name and carries the parent row index.
	 */
	private ArrayList<String> fieldNames = new ArrayList<String>();
	private ExprList<ExprNode> columns;
	private BatchBuilder batcher;
	/**
	 * Collects the compressed upload archive from writeChunk while downloading is false.
	 */
	private ByteArrayOutputStream zipBuffer = new ByteArrayOutputStream();
	private String fileId;
	private String operation;
	private String moduleName;
	private ModuleMeta module;
	private String detailsId;
	private String writeUrl;
	private String jobStatus;
	private String resultUrl = null;
	/**
	 * Collects only the main module's result CSV from writeChunk once downloading is true.
	 */
	private ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream();
	/**
	 * Switches writeChunk from collecting the upload archive to collecting the downloaded result;
	 * downloadResultArchive sets it.
	 */
	boolean downloading = false;
	/**
	 * True until endRecord has consumed the result CSV header.
	 */
	boolean headerPending = true;
	private Vector<Object> currentRow = new Vector<Object>();
	/**
	 * Positions of status, record_id and errors in the result CSV, filled from the header row.
	 */
	private HashMap statusIndexes = new HashMap();
	private String externalIdField;
	/**
	 * Latest error from a callback (endRecord or writeChunk) that cannot throw it; execute
	 * rethrows it after parsing, before publishing.
	 */
	private Exception failure;
	private ArrayList<String> subformNames = new ArrayList<String>();
	/**
	 * For each subform column, the JSON value found in each source row together with that row's
	 * index.
	 */
	private Hashtable<String, ArrayList<SubformRef>> subformRefs = new Hashtable<String, ArrayList<SubformRef>>();
	private BatchBuilder subformBatcher;
	private Hashtable<String, ArrayList<String>> subformFieldMappings = new Hashtable<String, ArrayList<String>>();
	private Hashtable<String, String> subformBatches = new Hashtable<String, String>();
	/**
	 * For each subform, its column position in the main CSV, sent as parent_column_index.
	 */
	private Hashtable<String, String> parentColumnIndexes = new Hashtable<String, String>();
	private Hashtable<String, String> subformModuleIds = new Hashtable<String, String>();
	/**
	 * Single DuplicateCheckFields value from the source; upsert tries it first as find_by.
	 */
	private String duplicateCheckValue;
	
	@Override
	public void execute(RequestConfig config) throws ApiException {
		this.initSession(config);
		this.batcher = new BatchBuilder();

		// The org id is fetched first because uploadBatchArchive sends it as zgid.
		String orgId = this.fetchOrgId();
		RecordSet rows = null;
		RecordBinding binding = null;
		// All three operations prepare the same way: target columns, module metadata, source rows,
		// and a binding from each target column to its position in the source rows; only the
		// operation word differs.
		if (this.queryState.getOperation() == SqlOperation.UPSERT) {
			this.columns = this.queryState.getStatement().getColumns();
			this.module = ConfigReader.loadModuleMeta(config, this.queryState.getStatement().getTableName(), true);
			rows = this.executeQuery(this.queryState.getStatement().getSource().getQueryText());
			binding = new RecordBinding(rows, this.queryState.getStatement().getSource().getColumns(), this.queryState.getStatement().getColumns());
			this.operation = "upsert";
		} else if (this.queryState.getOperation() == SqlOperation.INSERT) {
			this.columns = this.queryState.getStatement().getColumns();
			this.module = ConfigReader.loadModuleMeta(config, this.queryState.getStatement().getTableName(), true);
			rows = this.executeQuery(this.queryState.getStatement().getSource().getQueryText());
			binding = new RecordBinding(rows, this.queryState.getStatement().getSource().getColumns(), this.queryState.getStatement().getColumns());
			this.operation = "insert";
		} else if (this.queryState.getOperation() == SqlOperation.UPDATE) {
			this.columns = this.queryState.getStatement().getColumns();
			this.module = ConfigReader.loadModuleMeta(config, this.queryState.getStatement().getTableName(), true);
			rows = this.executeQuery(this.queryState.getStatement().getSource().getQueryText());
			binding = new RecordBinding(rows, this.queryState.getStatement().getSource().getColumns(), this.queryState.getStatement().getColumns());
			this.operation = "update";
		}
		this.moduleName = this.module.getProperty("other:moduleapiname");
		// Must run before the row loop, which checks subformNames to spot subform columns and must
		// collect values in the same order as fieldNames.
		this.collectFieldNames(this.columns);
		int rowNum = 0;
		while (rows.next()) {
            ArrayList fieldValues = new ArrayList();
            for (int i = 0; i < this.columns.size(); i++) {
                ExprNode expr = this.columns.get(i);
                FieldMeta field = this.columnMap.getField(expr.getName());
                // Read-only columns other than Id are dropped from every row, but they are
                // recorded for the log only on the first row, so each one is named once.
                if (field.isReadOnly() && !PropertyHelper.equalsIgnoreCase(field.getName(), "Id")) {
                    if (rowNum == 0) {
                        if (this.readOnlyColumns == null) {
                            this.readOnlyColumns = new StringBuilder();
                        }
                        this.readOnlyColumns.append(field.getName()).append(", ");
                    }
                }
                else if (!PropertyHelper.toBoolean(field.getProperty("other:excludefrompostdata"), false)) {
                    String value = rows.getString(binding.columnIndexes[i]);
                    if (PropertyHelper.equalsIgnoreCase(field.getName(), "DuplicateCheckFields")) {
                        this.duplicateCheckValue = value;
                        if (PropertyHelper.contains(this.duplicateCheckValue, ",", false)) {
                            throw ApiErrors.create(393220, ErrorCategory.SQL, "The bulk API supports only one value in the DuplicateCheckFields field. To use multiple values, please use WriteAPI=REST and ReadAPI=REST.", new Object[0]);
                        }
                    }
                    else {
                        ArrayList refs = null;
                        String fieldName = this.mapApiName(field.getProperty("other:apiname"));
                        // Example: the third source row (rowNum 2) with JSON in subform column
                        // Items stores that JSON in subformRefs and puts "2" in the main CSV;
                        // buildSubformBatches copies the same "2" into every subform row parsed
                        // from it.
                        if (this.subformNames.contains(fieldName)) {
                            if (!this.subformRefs.containsKey(fieldName)) {
                                refs = new ArrayList();
                            }
                            else {
                                refs = this.subformRefs.get(fieldName);
                            }
                            refs.add(new SubformRef(rowNum, value, fieldName, field.getName()));
                            this.subformRefs.put(fieldName, refs);
                            // The main batch holds the row index that links the subform rows to this record
                            value = PropertyHelper.intToString(rowNum);
                        }
                        fieldValues.add(value);
                        // If several columns are external ids, the last one in column order is
                        // kept.
                        if (PropertyHelper.toBoolean(field.getProperty("isexternalid"), false)) {
                            this.externalIdField = expr.getName();
                        }
                    }
                }
            }
            // rowNum advances only after the row is built, so the link values are zero-based.
            ++rowNum;
            this.batcher.addRow(this.fieldNames, fieldValues);
        }
		if (this.readOnlyColumns != null) {
			// Drops the trailing ", " left by the appends, e.g. "A, B, " becomes "A, B".
			this.readOnlyColumns.delete(this.readOnlyColumns.length() - 2, this.readOnlyColumns.length());
			this.connection.log(2, LogCategory.SKIPPED_COLUMNS, PropertyHelper.formatMessage("Skipped the following read-only columns from the {0} operation: {1}", new String[] { this.operationType.toString(), this.readOnlyColumns.toString()}));
		}
		// Subform batches must exist before the upload, which zips them together with the main
		// batch.
		if (this.subformNames.size() != 0) {
			this.buildSubformBatches();
		}
		// The upload must come before job creation, which references the fileId it returns.
		this.uploadBatchArchive(this.batcher.build(), orgId);
		this.createBulkJob();
		this.jobPollingInterval = PropertyHelper.toInt(connection.getProperty("JobPollingInterval"), 5);
		// The loop ends only on COMPLETED; FAILED throws from receiveRecord. Only the three waiting
		// statuses sleep, and any other status ends the job with an error. The interval is in
		// seconds: the default 5 gives 5000 ms.
		while (!PropertyHelper.equalsIgnoreCase(this.jobStatus, "COMPLETED")) {
			this.pollJobStatus();
			if ((PropertyHelper.equalsIgnoreCase(this.jobStatus, "INPROGRESS") 
					|| PropertyHelper.equalsIgnoreCase(this.jobStatus, "IN PROGRESS")
					|| PropertyHelper.equalsIgnoreCase(this.jobStatus, "ADDED"))){
				PropertyHelper.waitFor(this, this.jobPollingInterval * 1000);
			} else if (!PropertyHelper.equalsIgnoreCase(this.jobStatus, "COMPLETED")) {
				throw ApiErrors.create(262146, ErrorCategory.HTTP, "The bulk write job {0} failed.", this.detailsId);
			}
		}
		// The download must come before parseResult, which parses the bytes it collects.
		this.downloadResultArchive();
		this.parseResult();
		// Errors stored by endRecord or writeChunk during download and parsing surface here,
		// before any results are published.
		if (this.failure != null) {
			throw ErrorUtil.wrap(this.failure);
		}
		ConfigReader.publishResults(this.context, this.recordProvider, this.responseRows);
		try {
			this.zipBuffer.close();
			this.resultBuffer.close();
		} catch (IOException ex) {
			throw ErrorUtil.wrap(ex);
		}
	}
	
	/**
	 * Builds one CSV per subform; a fresh subformBatcher is assigned before the references are
	 * read because collectSubformRows appends to that field.
	 */
	private void buildSubformBatches() throws ApiException {
		Enumeration<String> e = this.subformRefs.keys();
		while (e.hasMoreElements()) {
			this.subformBatcher = new BatchBuilder();
			String key = e.nextElement();
			ArrayList<SubformRef> refList = this.subformRefs.get(key);
			ArrayList<String> fieldNames = null;
          // The mapping kept is the one from the last reference with rows; a subform with no rows
          // in any reference gets no batch.
          for (SubformRef ref : refList) {
				ArrayList<String> refFieldNames = this.collectSubformRows(ref);
				if (refFieldNames != null) fieldNames = refFieldNames;
			}
			if (fieldNames == null) continue;
			this.subformFieldMappings.put(key, fieldNames);
			this.subformBatches.put(key, this.subformBatcher.build());
		}
	}
	
	/**
	 * Appends one CSV row per JSON record parsed from the reference's value: the record's own keys
	 * and values, then a Parent_Id_ column carrying the parent row index. Records are taken from
	 * the front and removed until none remain. Returns the names of the last row, or null when the
	 * JSON yields no records.
	 */
	private ArrayList<String> collectSubformRows(SubformRef ref) throws ApiException {
		ArrayList<String> fieldNames = null;
		ArrayList<JsonRecord> rowSet = this.parseSubformRecords(ref.getValue());
		while (rowSet.size() > 0) {
			fieldNames = new ArrayList<String>();
			ArrayList fieldValues = new ArrayList();
			JsonRecord row = rowSet.get(0);
			for(String fieldName : row.getKeys()) {
				fieldNames.add(fieldName);
				fieldValues.add(row.get(fieldName));
			}
			// This link column is always last, which createBulkJob relies on when it maps every
			// name but the final one as a data field.
			fieldNames.add("Parent_Id_" + ref.getApiName());
			fieldValues.add(PropertyHelper.intToString(ref.getRowIndex()));
			this.subformBatcher.addRow(fieldNames, fieldValues);
			rowSet.remove(0);
		}
		return fieldNames;
	}
	
	/**
	 * Parses a subform cell's JSON text into records with a JsonTransformer on a new RequestConfig
	 * for this connection; with streaming off, the records are read once parse returns.
	 */
	private ArrayList<JsonRecord> parseSubformRecords(String json) throws ApiException {
		RequestConfig requestConfig = new RequestConfig(this.connection, null);
		JsonTransformer fetcher = new JsonTransformer(requestConfig);
		// Nested objects become '_'-joined names and arrays stay JSON text. Parse events reach this
		// job's empty onResult and onRecords.
		fetcher.setFlattenObjects(false);
		fetcher.setFlattenArrays(true);
		fetcher.setResponseHandler(this);
		fetcher.setStreaming(false);
		fetcher.setTrimValues(false);
		fetcher.parse(json, "/json");
		return fetcher.getRecords();
	}
	
	/**
	 * Builds the main CSV header in column order, using the same inclusion rule as the row loop in
	 * execute: writable columns plus Id, minus DuplicateCheckFields and excluded columns. offset
	 * counts only included columns, so it is the column's position in the CSV; e.g. Name, then a
	 * skipped read-only column, then subform Items gives Items offset 1.
	 */
	private void collectFieldNames(ExprList<ExprNode> exprList) throws ApiException {
		int offset = 0;
      for (ExprNode expr : exprList) {
			FieldMeta field = this.columnMap.getField(expr.getName());
			if ((!field.isReadOnly() || PropertyHelper.equalsIgnoreCase(field.getName(), "Id")) && !PropertyHelper.equalsIgnoreCase(field.getName(), "DuplicateCheckFields") && !PropertyHelper.toBoolean(field.getProperty("other:excludefrompostdata"), false)) {
				String columnName = this.mapApiName(field.getProperty("other:apiname"));
				boolean parentIsObject = PropertyHelper.toBoolean(this.columnMap.getField(expr.getName()).getProperty("other:parentisobject"), false);
				if (parentIsObject) {
					// Fields whose parent is an object are sent as dotted paths, e.g. Owner/id
					// becomes Owner.id.
					columnName = PropertyHelper.replace(columnName, "/", ".");
				}
				if (PropertyHelper.equalsIgnoreCase(field.getProperty("data_type"), "subform")) {
					this.fieldNames.add("Parent_Id_" + columnName);
					this.subformNames.add(columnName);
					this.parentColumnIndexes.put(columnName, PropertyHelper.intToString(offset));
					this.subformModuleIds.put(columnName, field.getProperty("id"));
				} else {
					this.fieldNames.add(columnName);
				}
				++offset;
			}
		}
	}
	
	/**
	 * Only on the Tasks table is $se_module renamed to se_module; every other name passes through
	 * unchanged.
	 */
	private String mapApiName(String fieldApiName) {
		if (PropertyHelper.equalsIgnoreCase("Tasks", this.tableName) && PropertyHelper.equalsIgnoreCase("$se_module", fieldApiName)) {
			return "se_module";
		}
		return fieldApiName;
	}

	/**
	 * Hands the collected result bytes to a CsvParser whose callbacks are this job's addField and
	 * endRecord.
	 */
	private void parseResult() {
		CsvParser parser = new CsvParser(this);
		try {
			parser.parse(PropertyHelper.bytesToString(this.resultBuffer.toByteArray(), 0, this.resultBuffer.size()));
		} catch (Exception ex) {}
	}
	
	/**
	 * Downloads the result archive from resultUrl and extracts every file through writeChunk;
	 * downloading is set first so the extracted bytes go to resultBuffer rather than zipBuffer.
	 */
	private void downloadResultArchive() throws ApiException {
		this.downloading = true;
		HttpFileTransferHandler xfer = new HttpFileTransferHandler();
		byte[] archive = xfer.downloadBytes(this.context, this.resultUrl);
		BatchArchive cntr = new BatchArchive(this);
		cntr.setArchiveData(archive);
		cntr.config("WriteToProgressEvent=true");
		cntr.scan();
		for (int i = 0; i < cntr.getFileCount(); i++) {
			cntr.setFileTarget(i, "");
		}
		cntr.extract("*");
	}
	
	private void pollJobStatus() throws ApiException {
		// Each poll's response is delivered to receiveRecord, which updates jobStatus.
		String pollUrl = this.writeUrl + "/" + this.detailsId;
		this.requestParams.set("requesttype", "get");
		this.requestParams.set("url", pollUrl);
		this.requestParams.set("repeatelementxpath", "/json");
		HttpFileTransferHandler xfer = new HttpFileTransferHandler();
		this.context.execute(xfer, this.requestParams, this);
	}
	
	/**
	 * Builds the JSON body for the bulk write job: resource[0] is the main module's CSV, and each
	 * subform takes the next resource index. The first record of the POST response supplies
	 * details_id, which polling uses.
	 */
	private void createBulkJob() throws ApiException {
		String findBy = null;
		// Only the first "crm" in the base URL gains "/bulk", and then "write" is appended.
		this.writeUrl = this.crmBaseUrl.replaceFirst("crm", "crm/bulk") + "write";
		JsonBodyBuilder body = new JsonBodyBuilder();
		body.put("/json/operation", this.operation, JsonValueType.STRING);
		body.put("/json/resource[0]/type", "data", JsonValueType.STRING);
		body.put("/json/resource[0]/module/api_name", this.moduleName, JsonValueType.STRING);
		body.put("/json/resource[0]/module/id", this.module.getProperty("id"), JsonValueType.STRING);
		body.put("/json/resource[0]/file_id", this.fileId, JsonValueType.STRING);
		body.put("/json/resource[0]/file_names[0]", "batch_" + this.moduleName + ".csv", JsonValueType.STRING);
	
		// For update, find_by is id when the request says the batch has ids, otherwise the
		// external id column's API name, otherwise id; the local findBy is set only in the
		// external id case, and it later decides the subform find_by.
		if (PropertyHelper.equalsIgnoreCase(this.operation, "update")) {
			if (PropertyHelper.toBoolean(this.requestParams.get("bulkupdateoperationhasid"), false)) {
				body.put("/json/resource[0]/find_by", "id", JsonValueType.STRING);
			} else if (!PropertyHelper.isNullOrEmpty(this.externalIdField)) {
				findBy = this.columnMap.getField(this.externalIdField).getProperty("other:apiname");
				body.put("/json/resource[0]/find_by", findBy, JsonValueType.STRING);
			} else {
				body.put("/json/resource[0]/find_by", "id", JsonValueType.STRING);
			}
		} else if (PropertyHelper.equalsIgnoreCase(this.operation, "upsert")) {
			if (!PropertyHelper.isNullOrEmpty(this.duplicateCheckValue)) {
				findBy = this.duplicateCheckValue;
			} else if (!PropertyHelper.isNullOrEmpty(this.externalIdField)) {
				findBy = this.columnMap.getField(this.externalIdField).getProperty("other:apiname");
			} else {
				this.initDuplicateKeyFields();
				if (this.duplicateKeyFields.containsKey(PropertyHelper.normalizeKey(this.tableName))) {
					findBy = (String) this.duplicateKeyFields.get(PropertyHelper.normalizeKey(this.tableName));
				} else if (PropertyHelper.equalsIgnoreCase(this.module.getProperty("generated_type"), "custom")) {
					findBy = "Name";
				} else {
					findBy = "id";
				}
			}
			body.put("/json/resource[0]/find_by", findBy, JsonValueType.STRING);
		}
		// Subform resources start at index 1 because resource[0] is the main module.
		int count = 1;
		Enumeration<String> e = this.subformFieldMappings.keys();
		while (e.hasMoreElements()) {
			String subformApiName = e.nextElement();
			body.put("/json/resource[" + count + "]/type", "data", JsonValueType.STRING);
			body.put("/json/resource[" + count + "]/module/api_name", subformApiName, JsonValueType.STRING);
			body.put("/json/resource[" + count + "]/module/id", this.subformModuleIds.get(subformApiName), JsonValueType.STRING);
			// Subform files share the main fileId because uploadBatchArchive puts every CSV into
			// one zip.
			body.put("/json/resource[" + count + "]/file_id", this.fileId, JsonValueType.STRING);
			body.put("/json/resource[" + count + "]/file_names[0]", "batch_" + subformApiName + ".csv", JsonValueType.STRING);
		
			if (PropertyHelper.equalsIgnoreCase(this.operation, "update")) {
				if (PropertyHelper.isNullOrEmpty(findBy)) {
					body.put("/json/resource[" + count + "]/find_by", "id", JsonValueType.STRING);
				} else {
					body.put("/json/resource[" + count + "]/find_by", findBy, JsonValueType.STRING);
				}
			} else if (PropertyHelper.equalsIgnoreCase(this.operation, "upsert")) {
				body.put("/json/resource[" + count + "]/find_by", "id", JsonValueType.STRING);
			}
			ArrayList<String> mappings = this.subformFieldMappings.get(subformApiName);
			int i;
			// The last collected column is the parent link, mapped separately below
			for (i = 0; i < mappings.size() - 1; ++i) {
				body.put("/json/resource[" + count + "]/field_mappings[" + i + "]/api_name", mappings.get(i), JsonValueType.STRING);
				body.put("/json/resource[" + count + "]/field_mappings[" + i + "]/index", PropertyHelper.intToString(i), JsonValueType.NUMBER);
			}
			// Example: mappings Product, Qty, Parent_Id_Items map Product to index 0 and Qty to 1,
			// then Parent_Id to index 2 with the parent_column_index taken from collectFieldNames.
			body.put("/json/resource[" + count + "]/field_mappings[" + i + "]/api_name", "Parent_Id", JsonValueType.STRING);
			body.put("/json/resource[" + count + "]/field_mappings[" + i + "]/index", PropertyHelper.intToString(i), JsonValueType.NUMBER);
			body.put("/json/resource[" + count + "]/field_mappings[" + i + "]/parent_column_index", this.parentColumnIndexes.get(subformApiName), JsonValueType.NUMBER);
			// The mapping one past the parent link names the key used to match records: findBy or
			// id for update, always id for upsert; insert adds none.
			++i;
			if (PropertyHelper.equalsIgnoreCase(this.operation, "update")) {
				if (PropertyHelper.isNullOrEmpty(findBy)) {
					body.put("/json/resource[" + count + "]/field_mappings[" + i + "]/api_name", "id", JsonValueType.STRING);
				} else {
					body.put("/json/resource[" + count + "]/field_mappings[" + i + "]/api_name", findBy, JsonValueType.STRING);
				}
				body.put("/json/resource[" + count + "]/field_mappings[" + i + "]/index", PropertyHelper.intToString(i), JsonValueType.NUMBER);
			} else if (PropertyHelper.equalsIgnoreCase(this.operation, "upsert")) {
				body.put("/json/resource[" + count + "]/field_mappings[" + i + "]/api_name", "id", JsonValueType.STRING);
				body.put("/json/resource[" + count + "]/field_mappings[" + i + "]/index", PropertyHelper.intToString(i), JsonValueType.NUMBER);
			}
			++count;
		}
		this.requestParams.set("requesttype", "post");
		this.requestParams.set("url", this.writeUrl);
		this.requestParams.set("postdata", body.toString());
		this.requestParams.set("repeatelementxpath", "/json");
		HttpFileTransferHandler xfer = new HttpFileTransferHandler();
		// If the response has no records, detailsId stays unset.
		JsonRecord[] rows = this.context.fetchRecords(xfer, this.requestParams);
		if (rows.length > 0) {
			this.detailsId = rows[0].get("details_id");
		}
	}
	
	/**
	 * Zips the main CSV as file 0 and each subform CSV as the next file, so setFileData indexes
	 * must follow the addFile order. zipBuffer is filled only through writeChunk while downloading
	 * is false, and after compress its bytes are posted as batch.zip with the org id. The first
	 * response record gives the file id.
	 */
	private void uploadBatchArchive(String mainBatch, String orgId) throws ApiException {
		BatchArchive archiver = new BatchArchive(this);
		archiver.addFile("batch_" + this.moduleName + ".csv");
		archiver.setFileData(0, mainBatch.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		int i = 1;
		Enumeration<String> e = this.subformBatches.keys();
		while (e.hasMoreElements()) {
			String subformApiName = e.nextElement();
			archiver.addFile("batch_" + subformApiName + ".csv");
			archiver.setFileData(i++, this.subformBatches.get(subformApiName).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		archiver.config("WriteToProgressEvent=true");
		archiver.compress();
		String postUrl = this.getUploadUrl();
		MultipartBody txn = new MultipartBody();
		txn.addStream(new java.io.ByteArrayInputStream(this.zipBuffer.toByteArray())).withFileName("file", "batch.zip");
		this.requestParams.set("requesttype", "post");
		this.requestParams.set("url", postUrl);
		this.requestParams.set("repeatelementxpath", "/json");
		this.requestParams.set("zgid", orgId);
		// The multipart body travels on a context attribute and is cleared after this request, so
		// the requests that follow do not send it.
		this.context.setAttribute("multipartrequestobject", txn);
		HttpFileTransferHandler xfer = new HttpFileTransferHandler();
		JsonRecord[] rows = this.context.fetchRecords(xfer, this.requestParams);
		if (rows.length > 0) {
			this.fileId = rows[0].get("details_file_id");
		}
		this.context.setAttribute("multipartrequestobject", null);
	}
	
	/**
	 * Picks the upload host by swapping the first sandbox, developer or www in the base URL for
	 * content, according to the instance type.
	 */
	private String getUploadUrl() {
		if (PropertyHelper.equalsIgnoreCase(this.instanceType, "Sandbox")) {
			return this.crmBaseUrl.replaceFirst("sandbox", "content") + "upload";
		}
		if (PropertyHelper.equalsIgnoreCase(this.instanceType, "Developer")) {
			return this.crmBaseUrl.replaceFirst("developer", "content") + "upload";
		}
		return this.crmBaseUrl.replaceFirst("www", "content") + "upload";
	}
	
	/**
	 * Reads zgid from the first /json/org record; returns null if the response has no records.
	 */
	private String fetchOrgId() throws ApiException {
		String orgId = null;
		String getOrgUrl = this.crmBaseUrl + "org";
		this.requestParams.set("requesttype", "get");
		this.requestParams.set("url", getOrgUrl);
		this.requestParams.set("repeatelementxpath", "/json/org");
		HttpFileTransferHandler xfer = new HttpFileTransferHandler();
		JsonRecord[] rows = this.context.fetchRecords(xfer, this.requestParams);
		if (rows.length > 0) {
			orgId = rows[0].get("zgid");
		}
		return orgId;
	}
	
	/**
	 * Stores each CSV value in the current row, passed through defaultIfEmpty with null as the
	 * default.
	 */
	@Override
	public void addField(String value) {
		this.currentRow.add(PropertyHelper.defaultIfEmpty(value, null));
	}
	
	// The first record is the header; it fixes the positions of the status, record id and error columns
	@Override
	public void endRecord() {
		if (this.headerPending) {
			// Example: a 7-column header puts status at 4, record_id at 5 and errors at 6, so the
			// result CSV must end with these three columns.
			int lineSize = this.currentRow.size();
			this.statusIndexes.put("status", lineSize - 3);
			this.statusIndexes.put("record_id", lineSize - 2);
			this.statusIndexes.put("errors", lineSize - 1);
			this.headerPending = false;
		} else {
			Integer statusIdx = (Integer)this.statusIndexes.get("status");
			String status = (String)this.currentRow.get(statusIdx);
			Integer recordIdIdx = (Integer)this.statusIndexes.get("record_id");
			String recordId = (String)this.currentRow.get(recordIdIdx);
			Integer errorsIdx = (Integer)this.statusIndexes.get("errors");
			String errors = (String)this.currentRow.get(errorsIdx);
			// An ApiException cannot propagate through the parser callback, so it is stored, and a
			// later one replaces an earlier one.
			try {
				this.addInsertResult(this.responseRows, recordId, status, null, errors);
			} catch (ApiException ex) {
				this.failure = ex;
			}
		}
		// Every record, the header included, starts a fresh row so that positions restart at 0.
		this.currentRow = new Vector<Object>();
	}
	
	/**
	 * Handles each job status response: it stores the status, keeps result_download_url on
	 * COMPLETED for the download, and throws with resource_message on FAILED.
	 */
	@Override
	public void receiveRecord(JsonRecord record) throws ApiException {
		this.jobStatus = record.get("status");
		if (PropertyHelper.equalsIgnoreCase(this.jobStatus, "COMPLETED")) {
			this.resultUrl = record.get("result_download_url");
		} else if (PropertyHelper.equalsIgnoreCase(this.jobStatus, "FAILED")) {
			String details = record.get("resource_message");
			throw ApiErrors.create(262146, ErrorCategory.HTTP, details, new Object[0]);
		}
	}
	
	/**
	 * During the download only the file named module-batch_module.csv is kept and other extracted
	 * files are ignored; before the download, every chunk is compressed upload data.
	 */
	@Override
	public void writeChunk(byte[] data, String fileName, long expectedSize, int index) {
		try {
			if (this.downloading) {
				if (PropertyHelper.equalsIgnoreCase(fileName, this.moduleName + "-batch_" + this.moduleName + ".csv")) {
					this.resultBuffer.write(data);
				}
			} else {
				this.zipBuffer.write(data);
			}
		} catch (IOException ex) {
			this.failure = ex;
		}
	}
	
	@Override
	public String getDescription() {
		return "";
	}
	
	/**
	 * Callbacks this job has no use for; they do nothing.
	 */
	@Override
	public void onPrompt(int code, boolean[] flags) {}
	@Override
	public void onRow(int code) {}
	@Override
	public void onParseFailure(String label, int id, int line, String text, boolean[] flags) {}
	@Override
	public void onKeyStatus(String[] keys, boolean[] flags) {}
	@Override
	public void onRowErrors(int tableId, String[] columnNames) {}
	@Override
	public void onResult(RequestConfig config) throws ApiException {}
	
	@Override
	public void onRecords(ArrayList<JsonRecord> records) throws ApiException {
	}
}

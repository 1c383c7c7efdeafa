/*
 * Uploads a local file, a URL or a content stream to a CRM record, either as its photo or as an
 * attachment, then turns the JSON reply into one result row. execute checks the inputs, builds the
 * upload URL from crmBaseUrl, the module and the record id, and posts through
 * HttpFileTransferHandler. It then gives the response to a JsonTransformer with this object as
 * handler, which calls back into onResult. The isPhoto field set in execute must still hold during
 * onResult, because it chooses both the parse path and which reply fields are copied out.
 */
package FenviZo;

import java.util.ArrayList;

public class AttachmentUploader extends CrmSqlQueryHandler implements OperationHandler, ResponseHandler {
    /**
     * Set on each execute call by a case-insensitive match of uploadtype against "photo".
     */
    private boolean isPhoto;

    @Override
    public void execute(RequestConfig config) throws ApiException {
        this.initSession(config);
        String moduleName = config.getValue("modulename");
        String uploadType = config.getValue("uploadtype");
        String recordId = config.getValue("recordid");
        // defaultIfEmpty(..., null) turns an empty string into null, so the null checks below treat
        // empty input as absent.
        String uploadFile = PropertyHelper.defaultIfEmpty(config.getValue("uploadfile"), null);
        String attachmentUrl = PropertyHelper.defaultIfEmpty(config.getValue("attachmenturl"), null);
        // Content passed as the "stream:content" object counts as a source even when no upload
        // file or URL is given.
        boolean hasContent = config.getObject("stream:content") != null;
        this.isPhoto = PropertyHelper.equalsIgnoreCase(uploadType, "photo");
        // The diskio permission is checked only when a local file path is supplied; URL and stream
        // uploads skip the check.
        if(!PropertyHelper.isNullOrEmpty(uploadFile)) {
            ComponentBase connection = (ComponentBase)config.getObject("connection");
            connection.requirePermission("diskio", "UploadFile");
        }

        if(moduleName != null && recordId != null) {
            // Checks run in this order: having none of the three sources fails first. A photo then
            // also needs a file or content, because an attachment URL alone is accepted only for
            // attachments.
            if(uploadFile == null && attachmentUrl == null && !hasContent) {
                throw ApiErrors.create("UploadFile,AttachmentURL", "One of the following (UploadFile, AttachmentURL, content) must be provided.");
            } else if(this.isPhoto && PropertyHelper.isNullOrEmpty(uploadFile) && !hasContent) {
                throw ApiErrors.create("UploadPath or content", "UploadPath or content should be specified when uploading a photo.");
            } else {
                // For example, if stripTrailingSlash yields "base", module "Leads" and record "12"
                // give "base/Leads/12/", so a photo goes to "base/Leads/12/photo".
                String recordUrl = PropertyHelper.formatMessage("{0}/{1}/{2}/", new String[]{this.stripTrailingSlash(this.crmBaseUrl), moduleName, recordId});
                String uploadUrl;
                if(this.isPhoto) {
                    uploadUrl = recordUrl + "photo";
                } else {
                    uploadUrl = recordUrl + "Attachments";
                }

                // With stream content, the filename input replaces uploadFile so the transfer has
                // a name to send; a missing filename throws an exception with code "500".
                if(hasContent) {
                    if(PropertyHelper.isNullOrEmpty(config.getValue("filename"))) {
                        throw new ApiException("500", "Filename is required. If the content is not null");
                    }

                    uploadFile = config.getValue("filename");
                }

                HttpFileTransferHandler transfer = new HttpFileTransferHandler();
                String response = transfer.uploadFile(config, null, uploadUrl, uploadFile, attachmentUrl);
                JsonTransformer fetcher = new JsonTransformer(config);
                fetcher.setStreaming(false);
                fetcher.setResponseHandler(this);
                // Photo replies are parsed from the root and attachment replies from data/details,
                // matching the fields onResult reads.
                if(this.isPhoto) {
                    fetcher.parse(response, "/json");
                } else {
                    fetcher.parse(response, "/json/data/details");
                }

            }
        } else {
            throw ApiErrors.create("ModuleName,RecordId", "One of the required inputs (ModuleName, RecordId) is missing.");
        }
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void onResult(RequestConfig config) throws ApiException {
        // Each field is read before record.remove("*") clears the record; reading them afterwards
        // would lose the values.
        JsonRecord record = config.getResultRecord();
        if(this.isPhoto) {
            String status = record.get("status");
            record.remove("*");
            config.setValue("Status", status);
        } else {
            String createdTime = record.get("created_time");
            String modifiedTime = record.get("modified_time");
            String createdBy = record.get("created_by_id");
            String modifiedBy = record.get("modified_by_id");
            String id = record.get("id");
            record.remove("*");
            config.setValue("Created_Time", createdTime);
            config.setValue("Modified_Time", modifiedTime);
            config.setValue("Created_By", createdBy);
            config.setValue("Modified_By", modifiedBy);
            config.setValue("ID", id);
            // Status is set to success only when an id came back; otherwise this branch leaves
            // Status unset.
            if(!PropertyHelper.isNullOrEmpty(id)) {
                config.setValue("Status", "success");
            }
        }

        // Emits one output row for each result record the transformer delivers.
        config.emitRow();
    }

    @Override
    public void onRecords(ArrayList<JsonRecord> records) throws ApiException {
    }
}

/*
 * Sends authenticated HTTP requests to a CRM REST API and turns the responses into records or
 * bytes. buildRequest sets the URL, the OAuth header, the body type and optional headers;
 * createCall wraps the request in an HttpCall and registers this object for events only when
 * asked. In fetchRecords the response streams through onTransfer into a UTF-8 ByteDecoder, which
 * calls writeChars to feed the JsonTransformer, while the first bytes are also kept in a buffer
 * for error parsing. The buffer, decoder, transformer and stored exception are instance fields
 * shared by these callbacks.
 */
package FenviZo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class HttpFileTransferHandler implements OperationHandler, HttpEvents, CharSink {
  /**
   * Holds the leading bytes of the current response; it is replaced on each fetch and read back as
   * text for 202 and 400 responses.
   */
  private ResponseBuffer buffer = new ResponseBuffer();
  /**
   * Decodes streamed bytes as UTF-8 and hands the characters to writeChars on this object.
   */
  private ByteDecoder writer;
  private JsonTransformer jsonTransformer;
  /**
   * Set by onTransfer when buffering or decoding fails, and thrown by fetchRecords only after the
   * call has closed.
   */
  private Exception exception = null;

  /**
   * Fetches the URL with no event handler, so the body goes only to a ResponseCollector. The
   * status code is stored in config under "downloadResponseStatusCode" before the bytes are
   * returned, and the call is closed even when execute throws.
   */
  public byte[] downloadBytes(RequestConfig config, String url) throws ApiException {
    ResponseCollector bufferWriter = new ResponseCollector();
    HttpCall client = prepareCall(config, url, "", "", false, false);
    client.setCollector(bufferWriter);
    try {
      client.execute();
      config.setValue("downloadResponseStatusCode", PropertyHelper.intToString(client.getStatusCode()));
      return bufferWriter.toByteArray();
    } finally {
      client.close();
    }
  }

  /**
   * The body comes from the "stream:content" stream if present, otherwise from the named file,
   * otherwise from attachmentUrl sent as the "attachmentUrl" text field. Extra headers are added after the
   * multipart body has been applied.
   */
  public String uploadFile(RequestConfig config, Hashtable<String, String[]> headers, String uploadUrl, String filename, String attachmentUrl)
      throws ApiException {
    // Uploads use no If-Modified-Since value and no log limit.
    HttpRequest request = buildRequest(config, uploadUrl, "", false);
    MultipartBody multipartBody = new MultipartBody();
    if (config.getObject("stream:content") != null)
      multipartBody.addStream((InputStream) config.getObject("stream:content")).withFileName("file", filename);
    else if (!PropertyHelper.isNullOrEmpty(filename))
      multipartBody.addFile(filename).withFileName("file", filename);
    else
      multipartBody.addText(attachmentUrl).withName("attachmentUrl");
    multipartBody.applyTo(request);
    if (headers != null)
      request.addHeaders(headers);
    // With no events, the response is read whole by a new ResponseCollector through readResponse
    // with "post", and the call is closed in every case.
    HttpCall client = createCall(request, "", false);
    try {
      return new ResponseCollector().readResponse(client, "post");
    } finally {
      client.close();
    }
  }

  /**
   * An empty "token" throws before any header is set. A multipart object means bulk-write headers
   * with chunking off; otherwise the body is JSON. The log limit of 10000 applies only when
   * limitLog is true and verbosity is below 3, which includes a missing verbosity, read as 0.
   */
  private HttpRequest buildRequest(RequestConfig config, String baseUrl, String modifiedSince, boolean limitLog) throws ApiException {
    HttpRequest request = new HttpRequest(config.getOwner(), config.getSettings());
    request.setUrl(baseUrl);
    String accessToken = config.getValue("token");
    if (PropertyHelper.isNullOrEmpty(accessToken))
      throw (ApiErrors.create(196611, ErrorCategory.OAUTH,
          "You must provide the OAuth access token. Refer to the help documentation to obtain the access token."));
    // Only a DownloadFile operation with a "stream:FileStream" object sets that object as the
    // request's output stream; other operations never do.
    if (PropertyHelper.equalsIgnoreCase("DownloadFile", config.getValue("operation")) && config.getObject("stream:FileStream") != null)
      request.setOutputStream((OutputStream) config.getObject("stream:FileStream"));
    request.setAuthorization("Zoho-oauthtoken " + accessToken);
    if (config.getObject("multipartrequestobject") != null) {
      ((MultipartBody) config.getObject("multipartrequestobject")).applyTo(request);
      // The multipart branch also sends the "zgid" value as X-CRM-ORG; the JSON branch sends
      // neither of these headers.
      request.addHeader("X-CRM-ORG", config.getValue("zgid"));
      request.addHeader("feature", "bulk-write");
      request.setChunked(false);
    } else
      request.setContentType("application/json");
    // Null or empty values add no header, so an empty modifiedSince or a missing
    // "externalHeaderValue" leaves the headers as they are.
    if (!PropertyHelper.isNullOrEmpty(modifiedSince))
      request.getHeaders().put("If-Modified-Since", modifiedSince);
    String externalHeader = config.getValue("externalHeaderValue");
    if (!PropertyHelper.isNullOrEmpty(externalHeader))
      request.getHeaders().put("X-External", externalHeader);
    if (PropertyHelper.toInt(config.getValue("verbosity"), 0) < 3 && limitLog)
      request.setLogLimit(10000);
    return request;
  }

  /**
   * The event handler that feeds onTransfer is attached only when withEvents is true. Without
   * it, streamed parsing receives no data.
   */
  private HttpCall createCall(HttpRequest request, String postData, boolean withEvents) throws ApiException {
    HttpCall client = new HttpCall(request);
    client.setPostData(postData);
    if (withEvents)
      client.setEventHandler(this);
    return client;
  }

  private HttpCall prepareCall(RequestConfig config, String baseUrl, String postData, String modifiedSince, boolean withEvents,
      boolean limitLog) throws ApiException {
    return createCall(buildRequest(config, baseUrl, modifiedSince, limitLog), postData, withEvents);
  }

  public void fetchRecords(RequestConfig config, String postData, String method, String endpoint, String modifiedSince,
      String repeatElementXPath, ResponseHandler processor) throws ApiException {
    // Events are on, so the body streams through onTransfer, and the log limit may apply.
    HttpCall client = prepareCall(config, endpoint, postData, modifiedSince, true, true);
    // Cleared by any caught ApiException; jsonTransformer.finish runs at the end only if this is
    // true then.
    boolean finished = true;
    // These are fields because the onTransfer and writeChars callbacks use them. Overlapping
    // fetches on one instance would share them; each fetch starts them anew.
    exception = null;
    buffer = new ResponseBuffer();
    writer = new ByteDecoder("UTF8", this);
    jsonTransformer = new JsonTransformer(config);
    // Streaming record mode with no array or object flattening and untrimmed values; a given
    // processor is installed as the response handler.
    jsonTransformer.setStreaming(true);
    jsonTransformer.setMode(JsonTransformer.RECORD_MODE);
    jsonTransformer.setContentType("application/json;charset=utf-8");
    jsonTransformer.setFlattenArrays(false);
    jsonTransformer.setFlattenObjects(false);
    jsonTransformer.setTrimValues(false);
    if (processor != null)
      jsonTransformer.setResponseHandler(processor);
    // In bulk mode a 202 body is not validated, and a parsed 400 body still leads to finish.
    boolean isBulkApi = PropertyHelper.toBoolean(config.getValue("isbulkoperation"), false);
    Hashtable<String, String> aggregateMap = new Hashtable<String, String>();
    // Aggregate names are paired with xpaths by index, so "aggregatexpaths" entry i maps to
    // "aggregatenames" entry i; a repeated xpath keeps the last name.
    for (int index = 0; index < config.getCount("aggregatexpaths"); index++) {
      aggregateMap.put(config.getValueAt("aggregatexpaths", index), config.getValueAt("aggregatenames", index));
    }
    jsonTransformer.setAggregates(aggregateMap);
    Hashtable<String, String> pathMap = new Hashtable<String, String>();
    // Maps the response's info fields to the names morerecords, nextpagetoken and reccount for the
    // transformer.
    pathMap.put("/json/info/more_records", "morerecords");
    pathMap.put("/json/info/next_page_token", "nextpagetoken");
    pathMap.put("/json/info/count", "reccount");
    if (!PropertyHelper.isNullOrEmpty(config.getValue("subrepeatelement")))
      jsonTransformer.setSubRepeatElement(config.getValue("subrepeatelement"));
    // With more than one repeat xpath the list form is used. Otherwise only repeatElementXPath
    // applies.
    if (config.getCount("repeatelementxpath") > 1) {
      ArrayList<String> xpaths = new ArrayList<String>();
      for (int index = 0; index < config.getCount("repeatelementxpath"); index++) {
        xpaths.add(config.getValueAt("repeatelementxpath", index));
      }
      jsonTransformer.setRepeatElements(pathMap, xpaths, true);
    } else {
      jsonTransformer.setRepeatElement(pathMap, repeatElementXPath, true);
    }
    try {
      client.send(method);
      // A 202 status on a non-bulk call without "errorsInItem" has its buffered start parsed at
      // /json/data and checked for rows with an error status.
      if (isBulkApi == false && !PropertyHelper.toBoolean(config.getValue("errorsInItem"), false) && client.getStatusCode() == 202) {
        String responseText = buffer.asString();
        if (responseText != null) {
          jsonTransformer.parse(responseText, "/json/data");
          checkValidationErrors(jsonTransformer.getRecords());
        }
      }
    } catch (ApiException e) {
      // Read before branching: 400 and 429 get specific errors, 304 ends quietly, a 401 about an
      // invalid OAuth token is wrapped, and other codes rethrow the original exception.
      int statusCode = client.getStatusCode();
      String errorMessage = PropertyHelper.errorMessage(e);
      finished = false;
      // These messages are rethrown through ApiErrors. The module and layout messages count
      // only outside stored procedures.
      if ((!PropertyHelper.toBoolean(config.getValue("isstoredprocedure"), false)
          && (PropertyHelper.contains(errorMessage, "INVALID_MODULE", true) || PropertyHelper.contains(errorMessage, "Invalid layoutid", true)))
          || PropertyHelper.contains(errorMessage, "module not suppoted for search", true)
          || PropertyHelper.contains(errorMessage, "module is not supported in customViews", true)
          || isIgnoredError(errorMessage, config.getValue("tablename"))) {
        throw (ApiErrors.fromMessage(errorMessage, e));
      } else {
        if (statusCode == 400) {
          if (PropertyHelper.contains(errorMessage, "NO_PERMISSION", true)) {
            // When "ignorePermissionError" is true the NO_PERMISSION error is dropped, and the
            // method returns without finishing the transformer.
            if (!PropertyHelper.toBoolean(config.getValue("ignorePermissionError"), false)) {
              String accessDeniedTableName;
              if (PropertyHelper.contains(endpoint, "?module=", false)) {
                // For an endpoint such as "records/search?module=Leads&page=2", the text after
                // "?module=" is "Leads&page=2", and the part before the first "&" gives "Leads".
                accessDeniedTableName = PropertyHelper.split(PropertyHelper.split(endpoint, "?module=")[1], "&")[0];
              } else {
                accessDeniedTableName = config.getValue("tablename");
              }
              throw (ErrorUtil.withDetail(
                  new ErrorDetail(ErrorCategory.HTTP, 262146,
                      new StringBuilder().append(errorMessage).append("[").append(accessDeniedTableName).append("]").append(", Please enable this module from settings page of your ZohoCRM Account.").toString()), e));
            }
          } else {
            // With "listingmetadata" set, any other 400 is swallowed; finished stays false, so the
            // method returns without finishing.
            if (PropertyHelper.toBoolean(config.getValue("listingmetadata"), false)) {
            } else if (PropertyHelper.contains(errorMessage, "select columns limit exceeded", true)) {
              throw (ErrorUtil.withDetail(new ErrorDetail(ErrorCategory.HTTP, 262146, new StringBuilder().append(errorMessage)
                  .append(". Please set ReadAPI to BULK in the Connection String to be able to select more than 50 columns.").toString()), e));
            } else {
              // The buffer holds only the start of the body, so a long error response is parsed
              // from that leading part.
              String responseText = buffer.asString();
              if (responseText != null) {
                String dataPath;
                if (PropertyHelper.toBoolean(config.getValue("parseErrorWithRepeatElementXPath"), false)) {
                  dataPath = repeatElementXPath;
                } else {
                  // A body starting with {"data", ignoring case, is parsed at /json/data, and any
                  // other body at /json.
                  if (PropertyHelper.startsWith(responseText, "{\"data\"", true))
                    dataPath = "/json/data";
                  else
                    dataPath = "/json";
                }
                jsonTransformer.parse(responseText, dataPath);
                // Fall back to the whole document when the chosen path yields no records.
                if (!PropertyHelper.isEqual("/json", dataPath) && jsonTransformer.getRecords().isEmpty()) {
                  jsonTransformer.parse(responseText, "/json");
                }
                // In bulk mode validation is skipped and finished is set back to true, so the
                // transformer is still finished; a non-bulk call with "errorsInItem" gets neither.
                if (isBulkApi == false && !PropertyHelper.toBoolean(config.getValue("errorsInItem"), false)) {
                  checkValidationErrors(jsonTransformer.getRecords());
                } else if (isBulkApi) {
                  finished = true;
                }
              }
            }
          }
        } else if (statusCode == 304) {
          // For 304 the method returns at once, skipping both the stored transfer exception and
          // finish.
          return;
        } else if (statusCode == 429) {
          // A missing or non-numeric x-ratelimit-reset header leaves waitTime at 0.
          long waitTime = 0;
          try {
            waitTime = Long.parseLong(client.getResponseHeaders().get("x-ratelimit-reset"));
          } catch (Exception ignored) {
          }
          DateUtil retryTime = DateUtil.fromEpoch(waitTime, true);
          DateUtil currentTime = new DateUtil();
          // Seconds from now until the reset; a reset 20 seconds ahead gives 20.
          long delay = retryTime.getEpochSeconds() - currentTime.getEpochSeconds();
          RetryableException customException = ErrorUtil.wrapRetryable(new ErrorDetail(ErrorCategory.HTTP, 262148, errorMessage), e);
          int delaySeconds = (int) delay;
          // Only a wait of 1 to 59 seconds sets a retry delay, padded by 5 seconds: 20 becomes 25
          // and is passed as 25000. A reset that is past or 60 seconds or more away throws with no
          // delay set.
          if (delaySeconds > 0 && delaySeconds < 60) {
            delaySeconds += 5;
            ErrorUtil.setRetryDelay(customException, delaySeconds * 1000);
          }
          throw (customException);
        } else if (client.getStatusCode() == 401 && PropertyHelper.contains(errorMessage, "invalid oauth token", true)) {
          // A 401 is wrapped only when the message mentions an invalid OAuth token; any other 401
          // is rethrown unchanged.
          throw (ErrorUtil.withDetail(new ErrorDetail(ErrorCategory.HTTP, 262147, errorMessage), e));
        } else {
          throw (e);
        }
      }
    } finally {
      if (client != null)
        client.close();
    }
    // A failure captured in onTransfer comes out here, after the call has closed, even when the
    // request itself succeeded.
    if (exception != null)
      throw (ErrorUtil.wrap(exception));
    if (finished)
      jsonTransformer.finish();
  }

  /**
   * Matches per-table messages that are rethrown via ApiErrors. Any other table never matches.
   */
  private boolean isIgnoredError(String errorMessage, String tableName) {
    if (PropertyHelper.equalsIgnoreCase(tableName, "UserGroups"))
      return (PropertyHelper.contains(errorMessage, "the related id given seems to be invalid", true)
          || PropertyHelper.contains(errorMessage, "Invalid Group id", true));
    else if (PropertyHelper.equalsIgnoreCase(tableName, "Tags"))
      return PropertyHelper.contains(errorMessage, "tags not found", true);
    else if (PropertyHelper.equalsIgnoreCase(tableName, "EmailDrafts"))
      return PropertyHelper.contains(errorMessage, "the related id given seems to be invalid", true);
    else if (PropertyHelper.equalsIgnoreCase(tableName, "Users"))
      return (PropertyHelper.contains(errorMessage, "User is already deleted", true)
          || PropertyHelper.contains(errorMessage, "the id given seems to be invalid", true));
    return false;
  }

  @Override
  public void execute(RequestConfig config) throws ApiException {
    // Takes every request part from config, uses only the first repeatelementxpath value for the
    // single-path case, and installs no processor.
    fetchRecords(config, config.getValue("postdata"), config.getValue("requesttype"), config.getValue("url"), config.getValue("modifiedsince"),
        config.getValueAt("repeatelementxpath", 0), null);
  }

  /**
   * These HTTP events are ignored; only onTransfer does any work.
   */
  @Override
  public void onError(int code, String description) {
  }

  @Override
  public void onConnectionInfo(String host, int port, String info) {
  }

  @Override
  public void onNotice(int code, String text) {
  }

  @Override
  public void onStateChanged(int state) {
  }

  @Override
  public void onClosed(int code, String description) {
  }

  @Override
  public void onHeader(String field, String value) {
  }

  @Override
  public void onMessage(int code, String text, String detail) {
  }

  @Override
  public void onRedirect(String location, boolean[] accept) {
  }

  @Override
  public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
  }

  @Override
  public void onServerCertificate(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
  }

  @Override
  public void onStatus(String statusLine) {
  }

  @Override
  public void onEnd(int statusCode) {
  }

  @Override
  public void onLog(String message, int level, String type) {
  }

  /**
   * Only events with direction 1 are handled. The chunk that pushes the buffer past 2048
   * bytes is kept whole, while every chunk goes to the decoder. Failures are stored rather than
   * thrown.
   */
  @Override
  public void onTransfer(int direction, long bytesSoFar, int percent, byte[] chunk) {
    if (direction == 1)
      try {
        // Only the start of the response is kept for error parsing.
        if (buffer.size() < 2048) {
          buffer.append(chunk);
        }
        writer.write(chunk, 0, chunk.length);
      } catch (Exception e) {
        // Only the latest failure is kept; later ones overwrite earlier ones.
        exception = e;
      }
  }

  @Override
  public void writeChars(char[] buf, int off, int len) throws Exception {
    // Called by the ByteDecoder with decoded characters, which go straight into the streaming
    // transformer.
    jsonTransformer.write(buf, off, len);
  }

  @Override
  public String getDescription() {
    return null;
  }

  /**
   * Every row adds a "code => message" line plus its details, but an exception is raised only when
   * at least one row has status "error", ignoring case. For example, rows (SUCCESS, ok) and
   * (INVALID_DATA, bad, status error) give a message that lists both lines, with the last newline
   * removed.
   */
  private void checkValidationErrors(ArrayList<JsonRecord> dataList) throws ApiException {
    StringBuilder errors = new StringBuilder();
    boolean hasErrors = false;
    for (JsonRecord dataRow : dataList) {
      errors.append(dataRow.get("code")).append(" => ").append(dataRow.get("message"))
          .append(CrmSqlQueryHandler.buildDetailsSuffix(dataRow)).append("\n");
      if (!hasErrors) {
        if (PropertyHelper.equalsIgnoreCase("error", dataRow.get("status")))
          hasErrors = true;
      }
    }
    if (errors.length() > 0)
      errors.setLength(errors.length() - 1);
    if (hasErrors)
      throw (ApiErrors.create(262146, ErrorCategory.HTTP, "Validation failed : {0}", new Object[] { errors.toString() }));
  }
}

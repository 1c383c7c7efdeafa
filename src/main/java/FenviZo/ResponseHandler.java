package FenviZo;

import java.util.ArrayList;

/**
 * Takes the records of a parsed response in place of the context's receiver: onResult once per
 * record (the record is config.getResultRecord()), then onRecords with all of them.
 */
public interface ResponseHandler {
  void onResult(RequestConfig config) throws ApiException;

  void onRecords(ArrayList<JsonRecord> records) throws ApiException;
}

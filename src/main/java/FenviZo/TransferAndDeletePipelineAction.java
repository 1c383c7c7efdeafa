package FenviZo;

/**
 * EXEC TransferAndDeletePipeline LayoutId='...', FromPipelineId='...', ToPipelineId='...'
 * [, StagesAggregate='[{"from":{"id":..},"to":{"id":..}}]']: moves the deals of one pipeline of a
 * Deals layout to another and deletes the first (POST settings/pipeline/actions/transfer?layout_id=...).
 * Output: Status and Id per result.
 */
public class TransferAndDeletePipelineAction extends StatusAction {

  @Override
  public void execute(RequestConfig config) throws ApiException {
    initSession(config);
    String layoutId = config.getValue("LayoutId");
    String from = config.getValue("FromPipelineId");
    String to = config.getValue("ToPipelineId");
    String stages = config.getValue("StagesAggregate");
    if (PropertyHelper.isNullOrEmpty(layoutId) || PropertyHelper.isNullOrEmpty(from) || PropertyHelper.isNullOrEmpty(to)) {
      throw ApiErrors.create("LayoutId,FromPipelineId,ToPipelineId", "One of the required inputs (LayoutId, FromPipelineId, ToPipelineId) is missing.");
    }
    JsonBodyBuilder body = new JsonBodyBuilder();
    body.put("/json/transfer_pipeline[0]/pipeline/from/id", from, JsonValueType.STRING);
    body.put("/json/transfer_pipeline[0]/pipeline/to/id", to, JsonValueType.STRING);
    if (!PropertyHelper.isNullOrEmpty(stages)) {
      body.put("/json/transfer_pipeline[0]/stages", stages, JsonValueType.ARRAY);
    }
    send(config, settingsUrl + "pipeline/actions/transfer?layout_id=" + PropertyHelper.urlEncode(layoutId), "POST", body.toString(), "/json/transfer_pipeline");
  }
}

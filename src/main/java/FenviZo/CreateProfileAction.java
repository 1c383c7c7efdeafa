package FenviZo;

/**
 * EXEC CreateProfile Name='Sales', CloneProfileId='...' [, Description='...']: creates a profile as a
 * copy of an existing one (POST settings/profiles). Output: Status and Id.
 */
public class CreateProfileAction extends StatusAction {

  @Override
  public void execute(RequestConfig config) throws ApiException {
    initSession(config);
    String name = config.getValue("Name");
    String cloneId = config.getValue("CloneProfileId");
    String description = config.getValue("Description");
    if (PropertyHelper.isNullOrEmpty(name) || PropertyHelper.isNullOrEmpty(cloneId)) {
      throw ApiErrors.create("Name,CloneProfileId", "One of the required inputs (Name, CloneProfileId) is missing.");
    }
    JsonBodyBuilder body = new JsonBodyBuilder();
    body.put("/json/profiles[0]/name", name, JsonValueType.STRING);
    body.put("/json/profiles[0]/clone_for/id", cloneId, JsonValueType.STRING);
    if (!PropertyHelper.isNullOrEmpty(description)) {
      body.put("/json/profiles[0]/description", description, JsonValueType.STRING);
    }
    send(config, settingsUrl + "profiles", "POST", body.toString(), "/json/profiles");
  }
}

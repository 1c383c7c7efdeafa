/*
 * Checks the three EXEC inputs, builds a JSON body for a single module holding both labels and one
 * entry per profile id, and POSTs it to the settings modules URL through the inherited send.
 */
package FenviZo;

/**
 * EXEC CreateCustomModule SingularLabel='Project', PluralLabel='Projects', ProfileIds='a,b':
 * creates a custom module open to the given profiles (POST settings/modules). Output: Status and Id.
 */
public class CreateCustomModuleAction extends StatusAction {

  @Override
  public void execute(RequestConfig config) throws ApiException {
    initSession(config);
    String singular = config.getValue("SingularLabel");
    String plural = config.getValue("PluralLabel");
    // Spaces are stripped first, so an input of "a, b" splits into the ids "a" and "b" with no
    // padding.
    String profileIds = PropertyHelper.replace(config.getValue("ProfileIds"), " ", "");
    if (PropertyHelper.isNullOrEmpty(singular) || PropertyHelper.isNullOrEmpty(plural) || PropertyHelper.isNullOrEmpty(profileIds)) {
      throw ApiErrors.create("SingularLabel,PluralLabel,ProfileIds", "One of the required inputs (SingularLabel, PluralLabel, ProfileIds) is missing.");
    }
    JsonBodyBuilder body = new JsonBodyBuilder();
    body.put("/json/modules[0]/singular_label", singular, JsonValueType.STRING);
    body.put("/json/modules[0]/plural_label", plural, JsonValueType.STRING);
    String[] profiles = PropertyHelper.split(profileIds, ",");
    // Each id becomes its own profiles[i] object in input order, so "a,b" gives profiles[0]/id=a
    // and profiles[1]/id=b.
    for (int i = 0; i < profiles.length; i++) {
      body.put("/json/modules[0]/profiles[" + i + "]/id", profiles[i], JsonValueType.STRING);
    }
    send(config, settingsUrl + "modules", "POST", body.toString(), "/json/modules");
  }
}

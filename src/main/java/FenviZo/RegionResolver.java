package FenviZo;

/**
 * The top level domain of the CRM's data centre for a Region setting.
 */
public final class RegionResolver {

  private RegionResolver() {
  }

  /**
   * US gives "com", Europe "eu", India "in", Australia "com.au", Japan "jp", China "com.cn" and
   * Canada "ca", ignoring case; an empty or unknown region gives "com".
   */
  public static String domainFor(String region) {
    String r = region == null ? "" : region.trim().toLowerCase();
    switch (r) {
      case "europe":
        return "eu";
      case "india":
        return "in";
      case "australia":
        return "com.au";
      case "japan":
        return "jp";
      case "china":
        return "com.cn";
      case "canada":
        return "ca";
      default:
        return "com";
    }
  }
}

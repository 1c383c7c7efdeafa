package FenviZo;

/**
 * The product licence check. No OEM key is accepted and validation always refuses, so statements
 * on CRM data are refused.
 */
public final class LicenseValidator {

  private LicenseValidator() {
  }

  public static boolean isValidOemKey(String key) {
    return false;
  }

  public static void validate(int productId, Class<?> caller, String runtimeKey, boolean hasKey, int[] result) throws Exception {
    throw new RuntimeException("No valid license was found for this product. Statements on CRM data are not allowed.");
  }
}

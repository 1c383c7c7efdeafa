package FenviZo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A scalar SQL function: its name, result type (java.sql.Types) and argument count, and how it is
 * evaluated over argument values. The functions are registered by their upper-case name; the
 * engine calls {@link #evaluate(String, Object[])} for a function call in the SELECT list.
 */
public abstract class SqlFunction {
  private final String name;
  private final int sqlType;
  private final int minArgs;
  private final int maxArgs;

  protected SqlFunction(String name, int sqlType, int minArgs, int maxArgs) {
    this.name = name;
    this.sqlType = sqlType;
    this.minArgs = minArgs;
    this.maxArgs = maxArgs;
  }

  /** The function's value for the given argument values. */
  public abstract Object evaluate(EvaluationContext context, Object[] args) throws Exception;

  public String getName() {
    return name;
  }

  public int getSqlType() {
    return sqlType;
  }

  /** Throws when the number of arguments is outside the function's range. */
  protected void checkArguments(Object[] args) throws ApiException {
    int count = args == null ? 0 : args.length;
    if (count < minArgs || count > maxArgs) {
      String expected = minArgs == maxArgs ? String.valueOf(minArgs) : minArgs + " to " + maxArgs;
      throw ApiErrors.create(327684, "The function {0} takes {1} argument(s), but {2} were given.", name, expected,
          Integer.valueOf(count));
    }
  }

  /**
   * Checks the number of arguments as above; when nullGivesNull is true, returns false if any
   * argument is NULL (the function's result is then NULL).
   */
  protected boolean checkArguments(Object[] args, boolean nullGivesNull) throws ApiException {
    checkArguments(args);
    if (nullGivesNull) {
      for (Object arg : args) {
        if (isNull(arg)) return false;
      }
    }
    return true;
  }

  protected boolean isNull(Object value) {
    return value == null;
  }

  /** The registered function of that name (any case), or null. */
  public static SqlFunction find(String name) {
    return name == null ? null : Registry.BY_NAME.get(name.toUpperCase(Locale.ROOT));
  }

  /** Evaluates the named function in a context where text comparisons ignore case. */
  public static Object evaluate(String name, Object[] args) throws ApiException {
    return evaluate(name, args, new EvaluationContext());
  }

  /**
   * Evaluates the named function (any case) over the argument values. Dates come back as
   * java.sql.Timestamp; every failure, an unknown name or a wrong argument count included, is
   * an ApiException.
   */
  public static Object evaluate(String name, Object[] args, EvaluationContext context) throws ApiException {
    SqlFunction function = find(name);
    if (function == null) throw ApiErrors.create(327684, "The function {0} is not supported.", name);
    Object[] values = args == null ? new Object[0] : args.clone();
    function.checkArguments(values);
    Object result;
    try {
      result = function.evaluate(context, values);
    } catch (ApiException e) {
      throw e;
    } catch (Exception e) {
      throw new ApiException("327684", ErrorCategory.SQL, "Error in function " + function.getName() + ": " + PropertyHelper.errorMessage(e), e);
    }
    return result instanceof DateUtil ? ValueConverter.toTimestamp((DateUtil) result) : result;
  }

  /** The functions by upper-case name, made on first use. */
  private static final class Registry {
    static final Map<String, SqlFunction> BY_NAME = build(new PiFunction(), new SinFunction(), new SqrtFunction(),
        new SubstringFunction(), new TrimFunction(), new SoundexFunction(), new MonthNameFunction(), new StrToDateFunction(),
        new StartsWithFunction(), new StringCompareFunction(), new TextEncodeFunction(), new TextDecodeFunction(),
        new UtcDateTimeFunction());

    private static Map<String, SqlFunction> build(SqlFunction... functions) {
      Map<String, SqlFunction> byName = new LinkedHashMap<String, SqlFunction>();
      for (SqlFunction function : functions) byName.put(function.getName().toUpperCase(Locale.ROOT), function);
      return Collections.unmodifiableMap(byName);
    }
  }
}

/*
 * Coerces loosely typed values into strings, numbers, booleans, lists and maps, and builds
 * validation, date parsing and formatting, hashing, Base64 and AES encoding, sequence codes and
 * JSON path lookup on top of those coercions. Most helpers go through formatToString, isValidArray
 * and isValidObject, so "empty" means null, a blank trimmed string, or an empty List or Map,
 * depending on which helper asks. Dates pass through LocalDateTime in the system default zone on
 * their way to and from java.util.Date. The only shared state is one pretty-printing Gson, used by
 * the JSON methods.
 */
package org.zaldaria.erp.js;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
  /**
   * Eager singleton reached through getInstance; the private constructor means no other instance
   * exists.
   */
  private static final Utils INSTANCE = new Utils();
  private final Gson gson;

  private Utils() {
    this.gson = new GsonBuilder().setPrettyPrinting().create();
  }

  public static Utils getInstance() {
    return INSTANCE;
  }

  /**
   * Null, or an object whose toString is empty, yields defaultValue (or "" when that is null);
   * anything else is trimmed. So formatToString(" ab ", "x") gives "ab", formatToString("", "x")
   * gives "x", but formatToString("  ", "x") gives "", because the blank check runs before
   * trimming.
   */
  public String formatToString(Object obj, String defaultValue) {
    String result = "";
    if (obj == null ||
      (!obj.equals(0) && !obj.equals(false) && obj.toString().isEmpty())
    ) {
      result = defaultValue != null ? defaultValue : "";
    } else {
      result = String.valueOf(obj).trim();
    }
    return result;
  }

  public String formatToString(Object obj) {
    return formatToString(obj, "");
  }

  /**
   * String.valueOf(null) is "null", so null input reaches the default branch as well. Anything
   * Double.parseDouble accepts is returned, e.g. " 12.5 " gives 12.5 and "1e3" gives 1000.0, while
   * "abc" falls back to the default, or 0.0 when the default is null.
   */
  public double formatToNumber(Object obj, Double defaultValue) {
    String str = String.valueOf(obj).trim();
    if (str.isEmpty() || str.equals("null")) {
      return defaultValue != null ? defaultValue : 0.0;
    }
    try {
      return Double.parseDouble(str);
    } catch (NumberFormatException e) {
      return defaultValue != null ? defaultValue : 0.0;
    }
  }

  public double formatToNumber(Object obj) {
    return formatToNumber(obj, 0.0);
  }

  /**
   * The default applies only to null. Any non-null value is true only when its trimmed,
   * lower-cased text is "true", "1" or "on", so " ON " and Integer 1 give true and "yes" gives
   * false.
   */
  public boolean formatToBoolean(Object obj, Boolean defaultValue) {
    if (obj == null) {
      return defaultValue != null && defaultValue;
    } else {
      String value = String.valueOf(obj).trim().toLowerCase();
      return Arrays.asList("true", "1", "on").contains(value);
    }
  }

  public boolean formatToBoolean(Object obj) {
    return formatToBoolean(obj, false);
  }

  /**
   * A non-empty List is returned as the same instance, not a copy. Anything else, including an
   * empty list, gives a new ArrayList.
   */
  public <T> List<T> formatToArray(Object obj) {
    return isValidArray(obj) ? (List<T>) obj : new ArrayList<>();
  }

  /**
   * A non-empty list is returned as it is. A non-empty map, or any value whose trimmed text is
   * non-empty, is wrapped in a new single-element list. Null, "" and blank strings give an empty
   * list.
   */
  public <T> List<T> formatDataToArray(Object obj) {
    if (isValidArray(obj)) {
      return (List<T>) obj;
    } else if (isValidObject(obj) || !isNullOrEmpty(obj)) {
      List<T> list = new ArrayList<>();
      list.add((T) obj);
      return list;
    } else {
      return new ArrayList<>();
    }
  }

  public Map<String, Object> formatToObject(Object obj) {
    return isValidObject(obj) ? (Map<String, Object>) obj : new HashMap<>();
  }

  /**
   * Both sides are compared as String.valueOf text, so 1 equals "1" and null equals "null".
   */
  public boolean equalsIgnoreCase(Object str1, Object str2, boolean ignoreCase) {
    if (ignoreCase) {
      return String.valueOf(str1).toLowerCase().equals(String.valueOf(str2).toLowerCase());
    } else {
      return String.valueOf(str1).equals(String.valueOf(str2));
    }
  }

  /**
   * Passes false, so this overload compares case-sensitively.
   */
  public boolean equalsIgnoreCase(Object str1, Object str2) {
    return equalsIgnoreCase(str1, str2, false);
  }

  /**
   * True for null, "" and whitespace-only text.
   */
  public boolean isNullOrEmpty(Object obj) {
    String str = formatToString(obj);
    return str.isEmpty();
  }

  /**
   * Adds the collection checks, because isNullOrEmpty sees the "[]" or "{}" text of a standard
   * empty collection as non-empty.
   */
  public boolean isEmptyObject(Object obj) {
    boolean result = isNullOrEmpty(obj);
    if (!result) {
      if ((obj instanceof List) && ((List) obj).isEmpty()) {
        result = true;
      } else if (isPlainObject(obj) && ((Map) obj).isEmpty()) {
        result = true;
      }
    }
    return result;
  }

  public boolean isValidArray(Object obj) {
    return (obj instanceof List) && !((List) obj).isEmpty();
  }

  public boolean isValidObject(Object obj) {
    return isPlainObject(obj) && !((Map) obj).isEmpty();
  }

  public String booleanToNumStr(Object str) {
    return formatToBoolean(str) ? "1" : "0";
  }

  /**
   * The index is coerced with a default of -1 and truncated, so "2.7" reads element 2. A null,
   * negative or out-of-range index, or an empty list, yields "" rather than null.
   */
  public Object getArrayItem(List<?> array, Object index) {
    int _index = (int)formatToNumber(index, -1.0);
    if (isValidArray(array) && _index >= 0 && array.size() > _index) {
      return array.get(_index);
    } else {
      return "";
    }
  }

  /**
   * A missing key or an empty map yields "", while a key that is present but mapped to null yields
   * null, as getOrDefault does.
   */
  public Object getObjectItem(Map<String, Object> object, Object key) {
    String _key = formatToString(key);
    if (isValidObject(object) && !_key.isEmpty()) {
      return object.getOrDefault(_key, "");
    } else {
      return "";
    }
  }

  /**
   * Exact text match with no trimming or case folding: Boolean.TRUE and "0" pass, "TRUE" does not.
   */
  public boolean isBoolean(Object str) {
    return Arrays.asList("true", "false", "1", "0").contains(String.valueOf(str));
  }

  /**
   * Any Map counts, whatever its key and value types.
   */
  public boolean isPlainObject(Object obj) {
    return obj instanceof Map;
  }

  public boolean isFunction(Object obj) {
    return obj instanceof Function;
  }

  public boolean isEmail(String str) {
    Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+([._%+-][a-zA-Z0-9]+)*@([a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,63}$");
    return pattern.matcher(str).matches();
  }

  /**
   * Exactly 11 digits: a leading 1, a second and third digit drawn from the listed pairs, then 8
   * more digits. "13912345678" matches; "12012345678" fails because no pair starts with 2.
   */
  public boolean isPhoneNumber(String str) {
    Pattern pattern = Pattern.compile("^1(3[0-9]|4[01456879]|5[0-35-9]|6[2567]|7[0-8]|8[0-9]|9[0-35-9])\\d{8}$");
    return pattern.matcher(str).matches();
  }

  /**
   * Six to twenty characters, none of them whitespace.
   */
  public boolean isPassword(String str) {
    Pattern pattern = Pattern.compile("^\\S{6,20}$");
    return pattern.matcher(str).matches();
  }

  /**
   * Trims first. An optional sign, no leading zeros other than a lone 0, and an optional fraction
   * that needs digits after the dot: "-0.5" passes, while "01", "1." and ".5" fail.
   */
  public boolean isDecimalNumber(String value) {
    if (value == null || value.trim().isEmpty()) {
      return false;
    }
      
    String trimmed = value.trim();
    String decimalPattern = "^[-+]?(0|([1-9]\\d*))(\\.\\d+)?$";
      
    return Pattern.matches(decimalPattern, trimmed);
  }

  /**
   * No sign is allowed and the string must end in a digit: "0.25" and ".5" match, "5." does not.
   */
  public boolean isNonNegativeRational(String str) {
    Pattern pattern = Pattern.compile("^\\d*\\.?\\d+$|^\\.\\d+$");
    return pattern.matcher(str).matches();
  }

  /**
   * Digits only, so leading zeros pass ("007") and "" fails.
   */
  public boolean isNonNegativeInteger(String str) {
    Pattern pattern = Pattern.compile("^\\d+$");
    return pattern.matcher(str).matches();
  }

  /**
   * Builds 31 entries from 15 years before to 15 years after the current year. "value" is the year
   * mod 100 with no padding, so for 2024 the range is 2009..2039 and values run "9" to "39"; both
   * text entries hold the full year.
   */
  public List<Map<String, Object>> getModelYear() {
    int year = (int)formatToNumber(getCurrentTime("yyyy"));
    List<Map<String, Object>> yearArr = new ArrayList<>();
    for (int i = year - 15; i <= year + 15; i++) {
      Map<String, Object> item = new HashMap<>();
      item.put("value", String.valueOf(i % 100));
      Map<String, String> text = new HashMap<>();
      text.put("en", String.valueOf(i));
      text.put("cn", String.valueOf(i));
      item.put("text", text);
      yearArr.add(item);
    }
    return yearArr;
  }

  /**
   * The pattern goes through convertMomentFormatToJava before formatting the current local time.
   */
  public String getCurrentTime(String format) {
    String javaFormat = convertMomentFormatToJava(format);
    return LocalDateTime.now().format(DateTimeFormatter.ofPattern(javaFormat));
  }

  /**
   * The 14-digit result can be read back by the 14-digit branch of parseToDate.
   */
  public String getCurrentTime() {
    return this.getCurrentTime("yyyyMMddHHmmss");
  }

  /**
   * Date values are shifted into the system default zone before formatting. Null and any other
   * type, such as a String or a long, format the current time instead of throwing.
   */
  public String formatDateTime(Object time, String format) {
    String javaFormat = convertMomentFormatToJava(format);
    if (time == null) {
      return LocalDateTime.now().format(DateTimeFormatter.ofPattern(javaFormat));
    }
    if (time instanceof Date) {
      return LocalDateTime.ofInstant(((Date) time).toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(javaFormat));
    }
    if (time instanceof LocalDateTime) {
      return ((LocalDateTime) time).format(DateTimeFormatter.ofPattern(javaFormat));
    }
    return LocalDateTime.now().format(DateTimeFormatter.ofPattern(javaFormat));
  }

  public String formatDateTime(Object time) {
    return formatDateTime(time, "yyyy-MM-dd HH:mm:ss");
  }

  public String formatDateTime() {
    return formatDateTime(null, "yyyy-MM-dd HH:mm:ss");
  }

  public String formatDate(Object date, String format) {
    return formatDateTime(date, format);
  }

  public String formatDate(Object date) {
    return formatDateTime(date, "yyyy-MM-dd");
  }

  public String formatDate() {
    return formatDateTime(null, "yyyy-MM-dd");
  }

  /**
   * Accepts only ISO local date-time text such as "2023-01-01T12:30:00"; a date-only string or a
   * parse error returns defaultValue.
   */
  public Date parseDateTime(String dateStr, Date defaultValue) {
    if (dateStr == null || dateStr.isEmpty()) {
      return defaultValue;
    }

    try {
      LocalDateTime date = LocalDateTime.parse(dateStr);
      return Date.from(date.atZone(ZoneId.systemDefault()).toInstant());
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public Date parseDateTime(String dateStr) {
    return parseDateTime(dateStr, null);
  }

  /**
   * Chooses a layout by the count of digits in the trimmed text and otherwise tries ISO parsing.
   * Any parse or range error, such as month 13, returns defaultValue.
   */
  public Date parseToDate(String dateStr, Date defaultValue) {
    String dateString = formatToString(dateStr);
    
    if (dateString.isEmpty()) {
      return defaultValue;
    }

    try {
      LocalDateTime date = null;
      
      if (dateString.matches("^\\d{6}$")) {
        // 格式：yyMMdd，如 230101
        int year = Integer.parseInt(dateString.substring(0, 2));
        int month = Integer.parseInt(dateString.substring(2, 4));
        int day = Integer.parseInt(dateString.substring(4, 6));
        
        // 假设是20xx年
        int fullYear = 2000 + year;
        // Six digits are read as yyMMdd within 2000 to 2099: "230101" becomes 2023-01-01 00:00.
        date = LocalDateTime.of(fullYear, month, day, 0, 0);
        
      } else if (dateString.matches("^\\d{8}$")) {
        // 格式：yyyyMMdd，如 20230101
        date = LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern("yyyyMMdd"));
        
      } else if (dateString.matches("^\\d{12}$")) {
        // 格式：yyyyMMddHHmm，如 202301011230
        date = LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
        
      } else if (dateString.matches("^\\d{14}$")) {
        // 格式：yyyyMMddHHmmss，如 20230101123000
        date = LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        
      } else if (dateString.matches("^\\d{15,17}$")) {
        // 格式：yyyyMMddHHmmss + 其他，截取前14位
        String dateStrC = dateString.substring(0, 14);
        // Fifteen to seventeen digits keep only the first fourteen as yyyyMMddHHmmss, so
        // "20230101123000123" becomes 2023-01-01 12:30:00.
        date = LocalDateTime.parse(dateStrC, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        
      } else {
        // 尝试默认解析
        date = LocalDateTime.parse(dateString);
      }

      if (date == null) {
        return defaultValue;
      }

      return Date.from(date.atZone(ZoneId.systemDefault()).toInstant());
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public Date parseToDate(String dateStr) {
    return parseToDate(dateStr, null);
  }

  /**
   * Parses with parseToDate and reformats with formatDateTime. When parsing fails the result is
   * defaultValue, or "" when that is null.
   */
  public String parseFormatDate(String dateStr, String newFormat, String defaultValue) {
    Date date = parseToDate(dateStr, null);
    if (date != null) {
      return formatDateTime(date, newFormat);
    } else {
      return defaultValue != null ? defaultValue : "";
    }
  }

  public String parseFormatDate(String dateStr, String format) {
    return parseFormatDate(dateStr, format, "");
  }

  public String parseFormatDate(String dateStr) {
    return parseFormatDate(dateStr, "yyyy-MM-dd", "");
  }

  /**
   * Converts epoch millis to local time, adds num of the chosen unit and converts back. Units are
   * matched after lower-casing, so "M" and "m" both mean months; minutes need "minute" or
   * "minutes". A null unit or an overflowing sum returns the current time.
   */
  public long getDateAdd(long timestamp, long num, String format) {
    try {
      Instant instant = Instant.ofEpochMilli(timestamp);
      LocalDateTime date = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());

      switch (format.toLowerCase()) {
        case "years":
        case "year":
        case "y":
          date = date.plusYears(num);
          break;
          
        case "months":
        case "month":
        case "m":
          date = date.plusMonths(num);
          break;
          
        case "days":
        case "day":
        case "d":
          date = date.plusDays(num);
          break;
          
        case "hours":
        case "hour":
        case "h":
          date = date.plusHours(num);
          break;
          
        case "minutes":
        case "minute":
          date = date.plusMinutes(num);
          break;
          
        case "seconds":
        case "second":
        case "s":
          date = date.plusSeconds(num);
          break;
          
        // Any unit not listed above adds days.
        default:
          date = date.plusDays(num);
          break;
      }

      return date.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    } catch (Exception e) {
      return System.currentTimeMillis();
    }
  }

  /**
   * Strictly later than now; a timestamp equal to the current millisecond has not expired.
   */
  public boolean isExpireTime(long timestamp) {
    return System.currentTimeMillis() > timestamp;
  }

  /**
   * Milliseconds elapsed since local midnight on January 1 of the current year; one second into
   * the year gives 1000.
   */
  public long generateYearTimestamp() {
    LocalDateTime now = LocalDateTime.now();
    long timestamp = now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    int year = now.getYear();
    LocalDateTime yearStart = LocalDateTime.of(year, 1, 1, 0, 0);
    long yearTimestamp = yearStart.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    return timestamp - yearTimestamp;
  }

  /**
   * Seconds since local midnight, 0 to 86399, in uppercase base 36 with no padding: 3600 gives
   * "2S0" and 86399 gives "1UNZ".
   */
  public String generateDaySeconds() {
    LocalDateTime now = LocalDateTime.now();
    int seconds = now.getHour() * 3600 + now.getMinute() * 60 + now.getSecond();
    
    // Integer.toString with radix 36
    return Integer.toString(seconds, 36).toUpperCase();
  }

  /**
   * Only YYYY and DD are rewritten, to yyyy and dd, so "YYYY-MM-DD" becomes "yyyy-MM-dd"; all
   * other letters reach DateTimeFormatter unchanged.
   */
  private String convertMomentFormatToJava(String momentFormat) {
    return momentFormat
      .replace("YYYY", "yyyy")
      .replace("DD", "dd")
      .replace("mm", "mm")
      .replace("ss", "ss")
      .replace("HH", "HH")
      .replace("MM", "MM");
  }

  /**
   * Each digest byte is masked to 0-255 and left-padded to two hex digits, giving 32 lowercase
   * characters. A null argument throws inside the try and yields "".
   */
  public String md5(String str) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] hash = md.digest(str.getBytes(StandardCharsets.UTF_8));
      StringBuilder hexString = new StringBuilder();
      for (byte b : hash) {
        String hex = Integer.toHexString(0xff & b);
        if (hex.length() == 1) hexString.append('0');
        hexString.append(hex);
      }
      return hexString.toString().toLowerCase();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Uses the same per-byte padding as md5, giving 64 hex characters, or "" on a null argument.
   */
  public String sha256(String str) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] hash = md.digest(str.getBytes(StandardCharsets.UTF_8));
      StringBuilder hexString = new StringBuilder();
      for (byte b : hash) {
        String hex = Integer.toHexString(0xff & b);
        if (hex.length() == 1) hexString.append('0');
        hexString.append(hex);
      }
      return hexString.toString();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * MD5 of the SHA-256 hex text, so the result is always 32 hex characters.
   */
  public String pwdEncrypt(String str) {
    return this.md5(this.sha256(str));
  }

  /**
   * The key is the UTF-8 bytes of secretKey, and AES needs 16, 24 or 32 bytes. Other lengths make
   * init throw, which is caught and returns "", as does any other failure. The ciphertext is
   * returned as Base64.
   */
  public String encrypt(String str, String secretKey) {
    try {
      SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES");
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      byte[] encrypted = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(encrypted);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Reverses encrypt with the same key rule. Bad Base64, a key of the wrong length or a padding
   * error returns "".
   */
  public String decrypt(String str, String secretKey) {
    try {
      SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES");
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, key);
      byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(str));
      return new String(decrypted, StandardCharsets.UTF_8);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * UTF-8 bytes as standard Base64. A null argument is logged to stderr and returns "".
   */
  public String encryptBase64(String str) {
    try {
      return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      System.err.println("encryptBase64 error: " + e.getMessage());
      return "";
    }
  }

  /**
   * Text that is not valid Base64 makes decode throw, which is logged and returns "".
   */
  public String decryptBase64(String str) {
    try {
      byte[] decoded = Base64.getDecoder().decode(str);
      return new String(decoded, StandardCharsets.UTF_8);
    } catch (Exception e) {
      System.err.println("decryptBase64 error: " + e.getMessage());
      return "";
    }
  }

  /**
   * Drops leading path segments up to the last '/' and keeps the text up to the first dot:
   * "a/b/report.v2.pdf" gives "report". A name with no dot is kept whole.
   */
  public String getFileName(String fileName) {
    return fileName.replaceAll("(.*\\/)*([^.]+).*", "$2");
  }

  /**
   * Returns the text after the last dot, so "archive.tar.gz" gives "gz". The dot check runs on the
   * trimmed text, so null or a dotless name gives "".
   */
  public String getFileNameExtension(String fileName) {
    String name = formatToString(fileName);
    if (name.contains(".")) {
      String[] parts = fileName.split("\\.");
      return parts[parts.length - 1];
    } else {
      return "";
    }
  }

  /**
   * Placeholders are replaced in index order over the whole result, so an argument whose text
   * contains "{1}" is itself replaced at the next step. Null arguments become "null".
   */
  public String stringFormat(String format, Object... args) {
    String result = format;
    for (int i = 0; i < args.length; i++) {
      result = result.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return result;
  }

  /**
   * With the defaults, "13912345678" keeps two characters at each end: "13*******78". When nothing
   * would be masked, text longer than two characters becomes first + "***" + last ("abcd" gives
   * "a***d"), one or two characters give first + "***", and "" stays "".
   */
  public String maskText(String text, int visibleStart, int visibleEnd) {
    String showTxt = formatToString(text);
    int maskLength = showTxt.length() - visibleStart - visibleEnd;
    if (maskLength > 0) {
      showTxt = showTxt.substring(0, visibleStart) + 
                "*".repeat(maskLength) + 
                showTxt.substring(showTxt.length() - visibleEnd);
    } else if (showTxt.length() > 2) {
      showTxt = showTxt.charAt(0) + "***" + showTxt.charAt(showTxt.length() - 1);
    } else if (showTxt.length() > 0) {
      showTxt = showTxt.charAt(0) + "***";
    }
    return showTxt;
  }

  public String maskText(String text) {
    return maskText(text, 2, 2);
  }

  /**
   * Restores the interrupt flag so callers further up can still see the interruption.
   */
  public void sleep(long delay) {
    try {
      Thread.sleep(delay);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Null, "" and whitespace-only items are skipped. The unique check uses List.contains, so it
   * relies on equals and is linear. The list is changed in place and must be modifiable.
   */
  public <T> void addItemToArray(List<T> array, T item, boolean unique) {
    if (!isNullOrEmpty(item)) {
      if (unique) {
        if (!array.contains(item)) {
          array.add(item);
        }
      } else {
        array.add(item);
      }
    }
  }

  public <T> void addItemToArray(List<T> array, T item) {
    addItemToArray(array, item, false);
  }

  /**
   * True only for a JSON object; arrays, primitives and malformed text give false.
   */
  public boolean isValidJSON(String obj) {
    try {
      JsonElement jo = JsonParser.parseString(obj);
      return jo.isJsonObject();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Gson turns JSON numbers into Double in the resulting Map. Arrays, primitives and malformed
   * text give an empty HashMap.
   */
  public Map<String, Object> formatToJSON(String obj) {
    try {
      JsonElement jo = JsonParser.parseString(obj);
      if (jo.isJsonObject()) {
        return gson.fromJson(jo, Map.class);
      }
    } catch (Exception e) {
    }
    return new HashMap<>();
  }

  /**
   * Returns an empty ArrayList unless the text parses as a JSON array.
   */
  public List<Object> formatToJSONArray(String obj) {
    try {
      JsonElement jo = JsonParser.parseString(obj);
      if (jo.isJsonArray()) {
        return gson.fromJson(jo, List.class);
      }
    } catch (Exception e) {
    }
    return new ArrayList<>();
  }

  /**
   * Output is pretty-printed because of the builder setting; null prints as "null".
   */
  public String jsonFormatShow(Object obj) {
    return gson.toJson(obj);
  }

  public String sequenceIncrement(String str) {
    String code = formatToString(str);
    
    // Match the number at the end of the string
    Pattern pattern = Pattern.compile("(\\d+)(?!.*\\d)");
    // The lookahead selects the last digit run, which has no digit after it anywhere.
    Matcher matcher = pattern.matcher(code);
    
    if (matcher.find()) {
      String numberPart = matcher.group(0);
      // Increment the number by 1
      int newNumber = Integer.parseInt(numberPart) + 1;
      // Fill in zeros to keep the same number of digits as the original string
      String newNumberStr = String.valueOf(newNumber);
      // Pads back to the original width, so "INV0099" becomes "INV0100". Growth is allowed: "A9"
      // becomes "A10".
      while (newNumberStr.length() < numberPart.length()) {
        newNumberStr = "0" + newNumberStr;
      }
      // Put the new code string
      return code.substring(0, matcher.start()) + newNumberStr;
    } else {
      // "ABC" becomes "ABC1".
      return code + "1"; // If there is no number at the end of the string, append "1"
    }
  }

  public List<String> generateSequence(int start, int end, String prefix, int length) {
    String prefixStr = formatToString(prefix);
    int startNumber = (int)formatToNumber(start);
    int endNumber = (int)formatToNumber(end);
    // The digit width is the total length minus the prefix length; for prefix "PO", length 6,
    // start 1 and end 3 the width is 4, giving PO0001, PO0002 and PO0003.
    int lengthNumber = (int)formatToNumber(length) - prefixStr.length();
    
    List<String> result = new ArrayList<>();
    
    // A non-positive bound, or end below start, gives an empty list.
    if (startNumber > 0 && endNumber > 0 && endNumber >= startNumber) {
      if (lengthNumber < 0) {
        lengthNumber = 0;
      }
      
      for (int i = startNumber; i <= endNumber; i++) {
        // 使用 String.format 进行补零
        String numStr = String.format("%0" + lengthNumber + "d", i);
        String sequence = prefixStr + numStr;
        if (!isNullOrEmpty(sequence)) {
          result.add(sequence);
        }
      }
    }
    
    return result;
  }

  /**
   * The order is matched case-insensitively; any value other than "ASC" reverses the comparison. A
   * null order throws.
   */
  public <T extends Comparable<T>> int compareBySortKey(T a, T b, String order) {
    String sortOrder = order.toUpperCase();
    int comparison = a.compareTo(b);

    return "ASC".equals(sortOrder) ? comparison : -comparison;
  }

  public <T extends Comparable<T>> int compareBySortKey(T a, T b) {
    return compareBySortKey(a, b, "ASC");
  }

  /**
   * Shallow: lists, maps, null and blank values are dropped, and keys are lower-cased. When keys
   * differ only in case, which value survives depends on the iteration order of obj.
   */
  public Map<String, Object> convertFormatObjects(Map<String, Object> obj) {
    Map<String, Object> infoObj = new HashMap<>();
    for (Map.Entry<String, Object> entry : obj.entrySet()) {
      Object value = entry.getValue();
      if (!(value instanceof List) &&
          !(value instanceof Map) &&
          !isNullOrEmpty(value)) {
        infoObj.put(entry.getKey().toLowerCase(), value);
      }
    }
    return infoObj;
  }

  /**
   * Rebuilds non-empty lists and maps recursively with lower-cased keys. Empty collections and
   * scalars are returned as they are. Collectors.toMap throws on keys that collide after
   * lower-casing and on null values.
   */
  public Object convertKeyToLowerCase(Object obj) {
    if (isValidArray(obj)) {
      @SuppressWarnings("unchecked")
      List<Object> list = (List<Object>) obj;
      return list.stream()
          .map(this::convertKeyToLowerCase)
          .collect(Collectors.toList());
    } else if (isValidObject(obj)) {
      @SuppressWarnings("unchecked")
      Map<String, Object> map = (Map<String, Object>) obj;
      return map.entrySet().stream()
          .collect(Collectors.toMap(
              entry -> entry.getKey().toLowerCase(),
              entry -> convertKeyToLowerCase(entry.getValue())
          ));
    } else {
      return obj;
    }
  }

  /**
   * Walks a list of keys through nested maps and lists. For
   * {"items":[{"id":"1"},{"id":"2","name":"b"}]}, the keys ["items","id=2","name"] select the
   * list, then the element whose id equals "2", then "b". When keys is not a list, it is used as a
   * single map key, and anything else returns null.
   */
  public Object deepGetJson(Object json, Object keys) {
    if (keys instanceof List<?>) {
      Object result = json;
      @SuppressWarnings("unchecked")
      List<String> keyList = (List<String>) keys;
      for (String currKey : keyList) {
        // null || ''
        if (currKey == null || currKey.isEmpty()) {
          continue;
        }

        Object currJson = result;

        // 结果数据是类数组 且 如果查询条件是遍历数组，且查询数据不是数组，则把查询转为数组方便处理
        if (currKey.contains("=") && !(currJson instanceof List)) {
          // Wraps a single value so a "path=value" key can search it like a one-element list.
          List<Object> tempList = new ArrayList<>();
          tempList.add(currJson);
          currJson = tempList;
        }

        // 结果数据是类数组
        if (currJson instanceof List && !((List<?>) currJson).isEmpty()) {
          String[] currKeyArr = currKey.split("=");
          // The part before '=' is a dot path evaluated on each element. The match uses equals
          // against the text after '=', so a Double 2.0 never equals "2". With no match the result
          // becomes an empty map.
          if (currKeyArr.length == 2) { // 遍历数组
            Map<String, Object> subElement = new HashMap<>();
            String[] subKeys = currKeyArr[0].split("\\.");
            for (Object subJson : (List<?>) currJson) {
              Object subValue = deepGetJson(subJson, Arrays.asList(subKeys));
              if (subValue != null && subValue.equals(currKeyArr[1])) {
                subElement = (Map<String, Object>) subJson;
                break;
              }
            }
            result = subElement;
          } else if (currKeyArr.length == 1) { // 取第一元素
            // A plain key on a non-empty list reads that key from the first element only, when
            // that element is a map.
            List<?> currJsonList = (List<?>) currJson;
            if (currJsonList.get(0) instanceof Map) {
              @SuppressWarnings("unchecked")
              Map<String, Object> firstElement = (Map<String, Object>) currJsonList.get(0);
              result = firstElement.get(currKeyArr[0]);
            }
          }
        } else if (isPlainObject(result)) {
          // When the current value is neither a non-empty list nor a map, the key is ignored and
          // the value carries over to the next key.
          @SuppressWarnings("unchecked")
          Map<String, Object> currMap = (Map<String, Object>) result;
          result = currMap.get(currKey);
        }
      }
      return result;
    } else if (json instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String, Object> map = (Map<String, Object>) json;
      return map.get(keys);
    }
    return null;
  }
}

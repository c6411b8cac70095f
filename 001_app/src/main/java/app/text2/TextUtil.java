/*
 * Static text helpers: XML entity escaping, taking the parts of a path-like string after its slash
 * and after its at-sign, and Base64 encoding through ByteCodec. The class also holds entity
 * character arrays, a digest slot, a random source and a character table. Its static initializer
 * builds date formats set to UTC and compiles patterns.
 */
package app.text2;

import app.net2.NetDeviceHelper;
import app.util.StringFormat;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

public abstract class TextUtil{

	/**
	 * Replacement text that formatFromXml appends for a double quote, an apostrophe, an ampersand,
	 * a less-than sign and a greater-than sign.
	 */
	public static final char[] QUOT_ENTITY = "&quot;".toCharArray();
	public static final char[] APOS_ENTITY = "&apos;".toCharArray();
	public static final char[] AMP_ENTITY = "&amp;".toCharArray();
	public static final char[] LT_ENTITY = "&lt;".toCharArray();
	public static final char[] GT_ENTITY = "&gt;".toCharArray();

	public static MessageDigest digest = null;

  public static final Random random = new Random();

  /**
   * 72 characters: digits, lowercase letters, digits again, then uppercase letters.
   */
  public static final char alphanumeric[] =
        "0123456789abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();



  /**
   * Passes option 8, the bit that Base64OutputStream reads as turning line breaks off.
   */
  public static String encodeBase64(final byte[] source) {
    return ByteCodec.encodeToString(source.length, 8, source);
  }				/* encodeBase64 */

	/**
   * Formats using XML entities.
   * This method generates <b>escaped</b> xml entities of xml reserved characters like <.
   */
	public static String formatFromXml(final String expression) {
    if (expression == null) {
      return null;
    }
    final char input[] = expression.toCharArray();
    final int iLength = input.length;
    // Starts 30% above the input length because each escape makes the text longer; a 10-character
    // input gets capacity 13.
    final StringBuilder sb = new StringBuilder((int) (iLength * 1.3));
    // lastExternalCopyPos marks where the next run of unchanged characters starts; each run is
    // copied in bulk before the entity that follows it.
    int i = 0, lastExternalCopyPos = 0;
    for (; i < iLength; i++) {
      switch (input[i]) {
      case '"':
        if (i > lastExternalCopyPos) {
          sb.append(input, lastExternalCopyPos, i - lastExternalCopyPos);
        }
        lastExternalCopyPos = i + 1;
        sb.append(TextUtil.QUOT_ENTITY);
        break;
      case '\'':
        if (i > lastExternalCopyPos) {
          sb.append(input, lastExternalCopyPos, i - lastExternalCopyPos);
        }
        lastExternalCopyPos = i + 1;
        sb.append(TextUtil.APOS_ENTITY);
        break;
      case '&':
        if (i > lastExternalCopyPos) {
          sb.append(input, lastExternalCopyPos, i - lastExternalCopyPos);
        }
        /* if this is already an escaped number entity, like &#123; leave it as-is */
        if (!(iLength > i + 5 &&
            input[i + 1] == '#'&&
            Character.isDigit(input[i + 2]) &&
            Character.isDigit(input[i + 3]) &&
            Character.isDigit(input[i + 4]) &&
            input[i + 5] == ';')) {
          // Exactly three digits are required: &#12; and &#1234; both fail the test and get &amp;.
          lastExternalCopyPos = i + 1;
          sb.append(TextUtil.AMP_ENTITY);
        }
        break;
      case '<':
        if (i > lastExternalCopyPos) {
          sb.append(input, lastExternalCopyPos, i - lastExternalCopyPos);
        }
        lastExternalCopyPos = i + 1;
        sb.append(TextUtil.LT_ENTITY);
        break;
      case '>':
        if (i > lastExternalCopyPos) {
          sb.append(input, lastExternalCopyPos, i - lastExternalCopyPos);
        }
        lastExternalCopyPos = i + 1;
        sb.append(TextUtil.GT_ENTITY);
        break;
      }
    }
    // If lastExternalCopyPos is still 0, no escape moved it, so the original string is returned
    // and the builder is dropped; "abc" comes back as is.
    if (lastExternalCopyPos == 0) {
      return expression;
    }
    // Copies the tail after the last escape: "a<b" gives "a&lt;" and then "b".
    if (i > lastExternalCopyPos) {
      sb.append(input, lastExternalCopyPos, i - lastExternalCopyPos);
    }
    return sb.toString();
	}

	/**
   * Returns substring after the first occurrence of "/".
   * Returns null if input is null and an empty string if "/" is not found.
   */
	public static String substringAfterSlash(final String expression) {
    if (expression == null) {
      return null;
    }
    // For "a/b" slashPos is 1 and the result is "b"; for "a/" the result is "". With no slash,
    // indexOf gives -1 and "" is returned.
    final int slashPos = expression.indexOf("/");
    if (slashPos + 1 > expression.length() || slashPos < 0) {
      return "";
    }
    return expression.substring(slashPos + 1);
  }				/* substringAfterSlash */

	/**
   * Returns substring after the last '@' and before the first "/".
   */
	public static String getHostPart(final String expression) {
    if (expression == null) {
      return null;
    }
    // With no '@', lastIndexOf gives -1 and the host part starts at index 0.
    final int lastAtRatePos = expression.lastIndexOf("@");
    if (lastAtRatePos + 1 > expression.length()) {
      return "";
    }
    final int firstSlashPos = expression.indexOf("/");
    // A slash at index 0, no slash at all, or a slash before the last '@' keeps the whole rest
    // after '@': "a/b@c" gives "c", while "user@host/path" gives "host".
    if (firstSlashPos <= 0 ||
        firstSlashPos <= lastAtRatePos) {
      return expression.substring(lastAtRatePos + 1);
    }
    else {
      return expression.substring(lastAtRatePos + 1, firstSlashPos);
    }
  }				/* getHostPart */

  static {
    final DateFormat f1A = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
    final DateFormat f1 = StringFormat.createDateFormat(1);
    Pattern.compile("^\\d+-\\d+-\\d+$");

    final DateFormat f8 = StringFormat.createDateFormat(7);
    Pattern.compile("^(\\d+:){2}\\d+.\\d+(Z|([+-](\\d+:\\d+)))$");

    final DateFormat f7 = StringFormat.createDateFormat(6);
    Pattern.compile("^(\\d+:){2}\\d+.\\d+$");

    final DateFormat f6 = StringFormat.createDateFormat(5);
    Pattern.compile("^(\\d+:){2}\\d+(Z|([+-](\\d+:\\d+)))$");

    final DateFormat f5 = StringFormat.createDateFormat(4);
    Pattern.compile("^(\\d+:){2}\\d+$");

    final DateFormat f4 = StringFormat.createDateFormat(3);
    Pattern.compile("^\\d+(-\\d+){2}+T(\\d+:){2}\\d+.\\d+(Z|([+-](\\d+:\\d+)))?$");

    final DateFormat f3 = StringFormat.createDateFormat(2);
    Pattern.compile("^\\d+(-\\d+){2}+T(\\d+:){2}\\d+(Z|([+-](\\d+:\\d+)))?$");
    /*
      20180819T22:23:27
    */
    final DateFormat f2A = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
    /*
      2018819T22:23:27
    */
    final DateFormat f2B = new SimpleDateFormat("yyyyMd'T'HH:mm:ss");
    // These variants take one- or two-digit month and day fields for compact forms whose widths
    // differ.
    final DateFormat f2C = new SimpleDateFormat("yyyyMdd'T'HH:mm:ss");
    final DateFormat f2D = new SimpleDateFormat("yyyyMMd'T'HH:mm:ss");
    Pattern.compile("^\\d+T\\d+:\\d+:\\d+$");

    final ArrayList pool = new ArrayList();

    final TimeZone utc = TimeZone.getTimeZone("UTC");
    // Every format parses and prints in UTC; only f2C and f2D are made strict, so they reject
    // out-of-range fields instead of rolling them over.
    f1A.setTimeZone(utc);
    f1.setTimeZone(utc);
    f8.setTimeZone(utc);
    f7.setTimeZone(utc);
    f6.setTimeZone(utc);
    f5.setTimeZone(utc);
    f4.setTimeZone(utc);
    f3.setTimeZone(utc);

    f2A.setTimeZone(utc);
    f2B.setTimeZone(utc);
    f2C.setTimeZone(utc);
    f2C.setLenient(false);
    f2D.setTimeZone(utc);
    f2D.setLenient(false);

    // Seven NetDeviceHelper objects, each built with 12, are added to the local pool.
    pool.add(new NetDeviceHelper(12));
    pool.add(new NetDeviceHelper(12));
    pool.add(new NetDeviceHelper(12));
    pool.add(new NetDeviceHelper(12));
    pool.add(new NetDeviceHelper(12));
    pool.add(new NetDeviceHelper(12));
    pool.add(new NetDeviceHelper(12));
  }				/* end static */

}

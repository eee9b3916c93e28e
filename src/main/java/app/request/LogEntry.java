/*
 * Pairs an int code with a payload: a new empty list with code 256, a ConnectionResult, or a
 * FontInfo array. Also offers a timestamp helper.
 */
package app.request;

import com.google.android.gms.common.ConnectionResult;

import app.connection.ActivityHelper;
import font.FontInfo;

import java.util.Calendar;
import java.util.LinkedList;

public final class LogEntry {

  public final Object payload;

  public final int code;

  public LogEntry() {
    payload = new LinkedList<>();
    code = 256;
  }

  public LogEntry(ConnectionResult payload, int statusCode) {
    ActivityHelper.checkNotNull(payload);
    this.payload = payload;
    code = statusCode;
  }

  public LogEntry(int statusCode, FontInfo[] fontInfo) {
    this.payload = fontInfo;
    this.code = statusCode;
  }

  /** Formats the current time as "month-day hour:minute:second.millis". */
  public static String currentTimestamp() {
    String str;
    Calendar localCalendar = Calendar.getInstance();
    StringBuilder localStringBuilder = new StringBuilder();
    // Calendar field 2 is MONTH, counted from 0, hence the +1. Fields 5, 11, 12, 13 and 14 are day
    // of month, hour of day, minute, second and millisecond. Nothing is zero-padded, e.g. 9 h 7
    // min 3 s 45 ms prints "9:7:3.45".
    localStringBuilder.append(1 + localCalendar.get(2));
    localStringBuilder.append("-");
    localStringBuilder.append(localCalendar.get(5));
    String str2 = localStringBuilder.toString();
    StringBuilder localStringBuilder2 = new StringBuilder();
    localStringBuilder2.append(localCalendar.get(11));
    localStringBuilder2.append(":" + localCalendar.get(12));
    localStringBuilder2.append(":" + localCalendar.get(13));
    localStringBuilder2.append("." + localCalendar.get(14));
    str = localStringBuilder2.toString();
    return str2 + " " + str;
  }
}

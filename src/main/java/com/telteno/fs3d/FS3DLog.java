/*
 * Routes log messages through a replaceable delegate, which by default prints through
 * android.util.Log at a priority chosen by getAndroidLevel. The level-named helpers pass a
 * LogLevel directly, while writeLog(int, ...) turns a number into a LogLevel by its ordinal before
 * calling the same delegate. setLogLevel is declared native.
 */
package com.telteno.fs3d;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FS3DLog {
  public enum LogLevel {
    None, Fatal, Error, Warning, Info, Debug, Verbose
  }
  
  public static class Delegate implements IDelegate {
    @Override
    public void writeLog(FS3DLog.LogLevel level, String tag, String message) {
      Log.println(FS3DLog.getAndroidLevel(level), tag, message);
    }
  }

  
  /**
   * Cached once from values() and used only for the range check in writeLog.
   */
  private static LogLevel[] levels;
  
  static {
    levels = LogLevel.values();
  }
  
  protected static IDelegate mDelegate = new Delegate();
  
  /**
   * Maps to Android Log priorities: Fatal 7 (ASSERT), Error 6, Warning 5, Info 4, Debug 3; None
   * and Verbose both fall to the default, 2 (VERBOSE).
   */
  public static int getAndroidLevel(LogLevel level) {
    switch (level) {
      case Fatal:
        return 7;
      case Error:
        return 6;
      case Warning:
        return 5;
      case Info:
        return 4;
      case Debug:
        return 3;
      default:
        return 2;
    }
  }
  
  public static void setDelegate(IDelegate delegate) {
    mDelegate = delegate;
  }

  public static IDelegate getDelegate() {
    return mDelegate;
  }
  
  public static native void setLogLevel(int paramInt);

  public static void writeLog(int caller_level, String tag, String message) {
    // The number is an ordinal, 0 for None up to 6 for Verbose, so 3 gives Warning; out-of-range
    // values such as -1 or 7 become Fatal.
    LogLevel level = caller_level >= 0 && caller_level < levels.length ? LogLevel.values()[caller_level] : LogLevel.Fatal;
    mDelegate.writeLog(level, tag, message);
  }
  
  public static void v(String tag, String message) {
    // Index 0 is LogLevel.None, which the default delegate prints at priority 2, the same as
    // Verbose.
    writeLog(0, tag, message);
  }
  
  public static void d(String tag, String message) {
    mDelegate.writeLog(LogLevel.Debug, tag, message);
  }
  
  public static void i(String tag, String message) {
    mDelegate.writeLog(LogLevel.Info, tag, message);
  }
  
  public static void w(String tag, String message) {
    mDelegate.writeLog(LogLevel.Warning, tag, message);
  }
  
  public static void e(String tag, String message) {
    mDelegate.writeLog(LogLevel.Error, tag, message);
  }
  
  public static void f(String tag, String message) {
    mDelegate.writeLog(LogLevel.Fatal, tag, message);
  }
  
  /**
   * Prints the whole stack trace into a string and logs it at Error under the given tag.
   */
  public static void exception(String tag, Exception ex) {
    StringWriter stackTrace = new StringWriter();
    ex.printStackTrace(new PrintWriter(stackTrace));
    e(tag, stackTrace.toString());
  }
  
  public static interface IDelegate {
    void writeLog(FS3DLog.LogLevel param1LogLevel, String param1String1, String param1String2);
  }
}

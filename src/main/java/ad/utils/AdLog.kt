/*
 * Writes info, debug and error messages to the Android log, and only when AdConfig2.isLogEnabled()
 * returns true. Each message is passed through formatMessage, which applies optional format
 * arguments and prefixes whether the current thread runs the main looper. The tag is either a
 * one-shot value set by tag() on the same thread or the simple name of the class that called the
 * logging method. Throwable variants add the stack trace text produced by stackTraceToString.
 */
package ad.utils

import ad.AdConfig2
import android.annotation.SuppressLint
import android.os.Build
import android.os.Looper
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.util.regex.Pattern

@SuppressLint("LogNotTimber")
object AdLog {
   private const val maxTagLength = 23
   private const val callStackIndex = 2
   /**
    * Holds a per-thread tag from tag(), which the next logging call on that thread reads and
    * clears.
    */
   private val manualTag = ThreadLocal<String>()
   /**
    * Matches trailing anonymous or lambda class suffixes, so "ad.Foo$1$2" becomes "ad.Foo".
    */
   private val suffixPattern = Pattern.compile("(\\\$\\d+)+$")

   private fun stackTraceToString(t: Throwable): String {
      val stringWriter = StringWriter(256)
      val printWriter = PrintWriter(stringWriter, false)
      t.printStackTrace(printWriter)
      printWriter.flush()
      return stringWriter.toString()
   }

   // Uses the tag set by tag() once, otherwise the calling class name
   private fun callerTag(): String {
      val tag = manualTag.get()
      return if (tag != null) {
         manualTag.remove()
         tag
      } else {
         val stackTrace = Throwable().stackTrace
         // A trace with three or fewer frames has no caller entry at callStackIndex.
         if (stackTrace.size <= callStackIndex) throw IllegalStateException("Synthetic stacktrace didn't have enough elements: are you using proguard?")
         // Frame 0 is callerTag, frame 1 is the public logging method, and frame 2 is the code
         // that called it.
         classNameToTag(stackTrace[callStackIndex])
      }
   }

   private fun formatMessage(message: String, vararg args: Any): String {
      // With no arguments the message is used as is, so a literal "%" in it is not parsed as a
      // format sign.
      val msg = if (args.isNotEmpty()) String.format(message, *args) else message
      // For example, "hello" logged on the main thread becomes "main = true , hello".
      return "main = ${Looper.getMainLooper() == Looper.myLooper()} , $msg"
   }

   private fun classNameToTag(element: StackTraceElement): String {
      var className = element.className
      className = suffixPattern.matcher(className).let { matcher ->
         if (matcher.find()) matcher.replaceAll("") else className }
      // Keeps the part after the last dot, so "ad.view.Foo" gives "Foo". A name with no dot is
      // kept whole, because lastIndexOf returns -1.
      var tag = className.substring(className.lastIndexOf('.') + 1)
      // Tags are cut to 23 characters only below API 24, where Android limits tag length.
      if (tag.length > maxTagLength && Build.VERSION.SDK_INT < 24) tag = tag.substring(0, maxTagLength)
      return tag
   }

   /**
    * Returns this so a tag can be chained, as in AdLog.tag("X").debug("...").
    */
   fun tag(value: String): AdLog {
      manualTag.set(value)
      return this
   }

   fun info(message: String, vararg args: Any) {
      if(AdConfig2.isLogEnabled()) Log.i(callerTag(), formatMessage(message, *args))
   }

   fun infoThrowable(t: Throwable) {
      if(AdConfig2.isLogEnabled())  Log.i(callerTag(), stackTraceToString(t))
   }

   /**
    * The stack trace text is appended to the formatted message through a trimmed raw string.
    */
   fun infoWithMessage(t: Throwable, message: String, vararg args: Any) {
      if(AdConfig2.isLogEnabled()) Log.i(callerTag(), formatMessage(message, *args) + """
            ${stackTraceToString(t)}
            """.trimIndent())
   }

   fun error(message: String, vararg args: Any) {
      if(AdConfig2.isLogEnabled()) Log.e(callerTag(), formatMessage(message, *args))
   }
   fun debugThrowable(t: Throwable) {
      if(AdConfig2.isLogEnabled())Log.d(callerTag(), stackTraceToString(t))
   }
   fun debug(message: String, vararg args: Any) {
      if(AdConfig2.isLogEnabled()) Log.d(callerTag(), formatMessage(message, *args))
   }

   fun errorThrowable(t: Throwable) {
      if(AdConfig2.isLogEnabled()) Log.e(callerTag(), stackTraceToString(t))
   }

   fun errorWithMessage(t: Throwable, message: String, vararg args: Any) {
      if(AdConfig2.isLogEnabled())Log.e(callerTag(), formatMessage(message, *args) + """
            ${stackTraceToString(t)}
            """.trimIndent())
   }

   fun debugWithMessage(t: Throwable, message: String, vararg args: Any) {
      if(AdConfig2.isLogEnabled())
      Log.d(callerTag(), formatMessage(message, *args) + """
            ${stackTraceToString(t)}
            """.trimIndent())
   }
}

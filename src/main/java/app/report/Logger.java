/*
 * Writes Android error logs tagged with the calling file and line, but only while the static
 * enabled flag is set. recordCaller stores file and line in shared static fields, which
 * buildMessage then reads.
 */
package app.report;

import android.util.Log;

public class Logger{
	
	static String tag = "SDK_DLog"; 
    static String fileName; 
    static int lineNumber; 
    static boolean enabled = false;
	
	private static String buildMessage(String msg) { 
        StringBuffer sb = new StringBuffer(); 
        sb.append("("); 
        sb.append(fileName); 
        sb.append(":"); 
        sb.append(lineNumber); 
        sb.append(msg); 
        return sb.toString(); 
    } 
	
	public static void error(String msg) {
        if (!isEnabled())
                return; 
        // The Throwable is created inside error(), so frame 0 is error() and frame 1 is its
        // caller.
        StackTraceElement[] sts = new Throwable().getStackTrace();
        recordCaller(sts);
        Log.e(tag, buildMessage(msg)); 
    }
	
	 // Remembers file and line of the caller of error()
	 private static void recordCaller(StackTraceElement[] sts) { 
	     fileName = sts[1].getFileName(); 
	     lineNumber = sts[1].getLineNumber(); 
	 } 

   public static boolean isEnabled() { 
   	return enabled; 
   }
	
}

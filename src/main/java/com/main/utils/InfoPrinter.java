/*
 * Prints a log line to standard output, cut to its first 200 characters, but only while isDebug is
 * true.
 */
package com.main.utils;

public class InfoPrinter {
	
	private static boolean isDebug = false;
	private static String TAG ="TAG";
	public static void printLog(String log){
		if(isDebug){
			if(log!=null&&log.length()>0){
				if(log.length()>200){
					System.out.println(log.substring(0, 200));
				}else{
					System.out.println(log);
				}
			}
		}
	}
}

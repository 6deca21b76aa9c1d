/*
 * Lists the two tracker kinds, APP_TRACKER and GLOBAL_TRACKER.
 */
package com.brirato.facefun;

public enum TrackerType {
	APP_TRACKER, 
	
	GLOBAL_TRACKER, 
}

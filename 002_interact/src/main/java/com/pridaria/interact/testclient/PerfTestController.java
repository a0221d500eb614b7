/*
 * Coordinates performance-test threads through a numbered step handshake per session and
 * accumulates per-API metric totals. readyToProceed with step 1 starts a session's sequence; later
 * calls poll until the shared map holds their step. finishStep advances the map to the next step
 * or, after step 7, removes the session. Both poll about once per millisecond and return the polls
 * left, which is zero on timeout.
 */
package com.pridaria.interact.testclient;

import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PerfTestController {
	
  // Performance test states.... Tell each thread when it is its turn to proceed.
  private static final ConcurrentHashMap<String, Integer> sessionMap = new ConcurrentHashMap<String, Integer>();
  
  //Returns remaining count
  public static int readyToProceed(String sessionId, int step, int millisecToWait) {
	 int counter = millisecToWait;
	 if (step == 1) {   // First step. We do not care what the previous value was
	   sessionMap.put(sessionId, step);
	 } else {
	   do {
	     Integer prevStep = sessionMap.get(sessionId);
	     if (prevStep != null && prevStep.intValue() == step) {
		   return counter;
         }
	     try {
          Thread.sleep(1);
         } catch (InterruptedException e) {
         } 
	   } while (--counter != 0);
     }
     return counter;
  }
  
  //Returns remaining count
  public static int finishStep(String sessionId, int step, int millisecToWait) {
    int counter = millisecToWait;
    // Waits until the session is at this step before advancing; for example, after finishStep(s,
    // 3, ...) the map holds 4, and a later readyToProceed(s, 4, ...) returns at once with its full
    // count.
    do {
      Integer prevStep = sessionMap.get(sessionId);
      if (prevStep != null && prevStep.intValue() == step) {
        if (step == 7) { // last step is over.
	      sessionMap.remove(sessionId);
        } else {
	      sessionMap.put(sessionId, step+1);
        }
	    return counter;  
      }
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
      } 
	 } while (--counter != 0);
     return counter;
  }
  
  // access to metrics 
  // enumerating different APIs
  public enum API { UNKNOWN, JAVA, SOAP, REST }
  private static EnumMap <API, long[]>metricsMap = new EnumMap<API, long[]>(API.class);
  static {
	  resetMetrics();
  }
  
  public static void resetMetrics() {
	  final int size = 10;
	  long[] metricsForJava = new long[size];
	  long[] metricsForSOAP = new long[size];
	  long[] metricsForREST = new long[size];
	  for (int idx = 0; idx < size; idx++) {
		  metricsForJava[idx] = 0;
		  metricsForSOAP[idx] = 0;
		  metricsForREST[idx] = 0;
	  }
	  
	  metricsMap.put(API.JAVA, metricsForJava);
	  metricsMap.put(API.SOAP, metricsForSOAP);
	  metricsMap.put(API.REST, metricsForREST);
  }
	public static  EnumMap <API, long[]> getMetrics() {
		return metricsMap;
	}
	
	
	/**
	 * Slot 0 counts calls and slots 1 to 9 add the list entries in order, so a list [5, 7] turns
	 * [0,0,...] into [1,5,7,0,...]. Entries past the ninth are ignored, and UNKNOWN has no array,
	 * so its calls are dropped.
	 */
	public static void logMetrics(API api, List<Long> metrics) {
		long[] oldMetrics = metricsMap.get(api);
		if (oldMetrics == null || metrics == null) {
			return;
		}
		int size = Math.min(oldMetrics.length - 1, metrics.size());
		synchronized (oldMetrics) {
			oldMetrics[0]++;
			for (int idx = 0; idx < size; idx++) {
				oldMetrics[idx + 1] += metrics.get(idx);
				
			}
		}
	}
}

/*
 * Keeps a map from integer identifiers to NumberDispenser objects, and a single lock guards every
 * access to it. The identifier-based methods go through findNumberDispenser, which creates and
 * registers a dispenser the first time an identifier is seen, then pass the call on to that
 * dispenser. release and getTotalCountInQueue walk every registered dispenser under the same lock.
 * Separately, all instances share one lazily created single-thread executor for background tasks.
 */
package com.htc.vr.sdk.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NumberDispenserManager {
  private static String TAG = "NumberDispenserManager";

  /**
   * Shared by every instance and created on the first getExecutorInstance call. Tasks passed to
   * executeRunable therefore run one at a time, in submission order, on one worker thread.
   */
  private static Executor mExecutor = null;
  /**
   * Every read and write of mNumTaskMap holds this monitor.
   */
  private final Object lock=new Object();
  private Map<Integer, NumberDispenser> mNumTaskMap = new HashMap<Integer, NumberDispenser>();

  public static Executor getExecutorInstance() {
    if(mExecutor==null) {
      mExecutor=Executors.newSingleThreadExecutor();
    }
    return mExecutor;
  }

  public static void executeRunable(Runnable task) {
    getExecutorInstance().execute(task);
  }

  /**
   * Releases each dispenser and then empties the map, so a later call with any identifier gets a
   * fresh dispenser.
   */
  public void release() {
    synchronized (lock){
      Iterator<Map.Entry<Integer, NumberDispenser>> it = mNumTaskMap.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<Integer, NumberDispenser> pairs = it.next();
        NumberDispenser numberDispenser = pairs.getValue();
        numberDispenser.release();
      }
      mNumTaskMap.clear();
    }
  }


  /**
   * Sums getCountInQueue over all dispensers while holding the lock. With no dispensers it returns
   * 0. For example, queues of 2 and 3 give 5.
   */
  public int getTotalCountInQueue(){
    int totalCount=0;

    synchronized (lock) {
      if(mNumTaskMap.isEmpty()){
        return 0;
      }

      Iterator<Map.Entry<Integer, NumberDispenser>> it = mNumTaskMap.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<Integer, NumberDispenser> pairs = it.next();
        NumberDispenser numberDispenser = pairs.getValue();
        totalCount+=numberDispenser.getCountInQueue();
      }
    }

    return totalCount;
  }

  /**
   * HashMap.put replaces any dispenser already registered for this identifier, so the old one is
   * dropped without being released.
   */
  public NumberDispenser newNumberDispenser(int identifier) {
    NumberDispenser nmeDispenser = new NumberDispenser();
    synchronized (lock) {
      mNumTaskMap.put(identifier, nmeDispenser);
    }
    return nmeDispenser;
  }

  /**
   * Like the two wrappers below, this resolves the identifier through findNumberDispenser, so an
   * unknown identifier gets a new, empty dispenser before the call is passed on.
   */
  public int getNextSerialNumber(int identifier) {
    return findNumberDispenser(identifier).getNextSerialNumber();
  }

  public boolean waitForSerialNumber(int identifier, int taskNumber) {
    return findNumberDispenser(identifier).waitForSerialNumber(taskNumber);
  }

  public void popTaskNumber(int identifier, int taskNumber) {
    findNumberDispenser(identifier).removeTaskNumber(taskNumber);
  }

  /**
   * Returns the dispenser for the identifier, creating and registering one when none exists, so
   * callers get a dispenser on first use. Lookup and creation hold the lock, so concurrent first
   * uses share one dispenser.
   */
  public NumberDispenser findNumberDispenser(int identifier) {
    synchronized (lock) {
      if (mNumTaskMap.containsKey(identifier)) {
        Iterator<Map.Entry<Integer, NumberDispenser>> it = mNumTaskMap.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<Integer, NumberDispenser> pairs = it.next();
          if (pairs.getKey() == identifier) {
            return pairs.getValue();
          }
        }
      } else {
        // newNumberDispenser takes the same lock again; Java monitors are reentrant, so this
        // doesn't block.
        return newNumberDispenser(identifier);
      }
      return null;
    }
  }
}

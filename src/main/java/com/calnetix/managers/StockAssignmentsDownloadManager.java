/*
 * Keeps one shared instance that downloads the full list of stock assignments from a web service
 * and answers queries against the last list received. refreshList cancels any running call and
 * starts a new one. Its listener stores the result and posts a message to the handler. The handler
 * then reports success, error or cancel to every registered remote callback. The query methods
 * filter the stored list by id, by pack ids, or by type and theme. onDestroy kills the callback
 * list and drops any pending report messages.
 */
package com.calnetix.managers;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.melletix.entities.TreasureAssignment;
import com.melletix.interfaces.IDownloadCallback;
import com.melletix.utility.Logger;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.GetAllStockAssignmentsRequest;
import com.melletix.webservice.servicecalls.GetAllStockAssignmentsServiceCall;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.Utils;

import java.util.ArrayList;

public class StockAssignmentsDownloadManager {
  
  /**
   * Values for Message.what; only these three are broadcast, and any other message goes to the
   * default Handler behaviour.
   */
  private static final int  REPORT_SUCCESS     = 0;
  private static final int  REPORT_ERROR       = 1;
  private static final int  REPORT_CANCEL      = 2;

  /** members */
  private static StockAssignmentsDownloadManager instance = null;
  private GetAllStockAssignmentsServiceCall serviceCall = null;
  /**
   * Starts empty, so counts are 0 before the first download; a successful call replaces the whole
   * list rather than merging into it.
   */
  private ArrayList<TreasureAssignment> aryAssignments = new ArrayList<TreasureAssignment>();
  private final RemoteCallbackList<IDownloadCallback>  callbacks = new RemoteCallbackList<IDownloadCallback>();
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == REPORT_SUCCESS || msg.what == REPORT_ERROR || msg.what == REPORT_CANCEL) {
        // beginBroadcast must be paired with finishBroadcast below. A RemoteException from one
        // dead callback is swallowed so the remaining callbacks are still notified.
        int N = callbacks.beginBroadcast();
        for (int i = 0; i < N; i += 1) {
          try {
            switch (msg.what) { 
              case REPORT_SUCCESS: 
                callbacks.getBroadcastItem(i).onSuccess(); 
                break;
              case REPORT_ERROR: 
                // arg1 holds the code mapped by ErrorManager in onCallNotSuccess, sent as decimal
                // text; a code of 42 reaches onError as "42".
                callbacks.getBroadcastItem(i).onError(String.valueOf(msg.arg1)); 
                break;
              case REPORT_CANCEL: 
                callbacks.getBroadcastItem(i).onCancel(); 
                break;
            }
          } catch (RemoteException re) {
          }
        }
        callbacks.finishBroadcast();
      } else {
        super.handleMessage(msg);
      }
    }
  };
  
  private IServiceInvokeListener saveListener =  new IServiceInvokeListener() {

    @Override
    public void onCallStart() {}
    
    @Override
    public void onCallSuccess(Object value) { 
      try {
        // If the value is not an ArrayList the cast throws, the error is logged, and no success
        // message is sent.
        aryAssignments = (ArrayList<TreasureAssignment>)value;  
        handler.sendEmptyMessage(REPORT_SUCCESS);
      } catch (Exception ex) {
        Logger.log("StockAssignmentsDownloadManager.saveListener.onCallSuccess() error " + ex.getMessage(), 10);
      } finally {
        // Runs whether or not the cast worked, dropping the reference to the finished call.
        cancelServiceCall();
      }
    }
    
    @Override
    public void onCallNotSuccess(long errorID, String errorMessage) {
      try {
        Message msg = new Message();
        // The long error id is narrowed to int before ErrorManager maps it.
        msg.arg1 = ErrorManager.getInstance(MainApplicationClass.getAppContext()).getError((int)errorID);
        msg.what = REPORT_ERROR;
        handler.sendMessage(msg);
      } catch (Exception ex) {
        Logger.log("StockAssignmentsDownloadManager.saveListener.onCallNotSuccess() error " + ex.getMessage(), 10);
      } finally {
        cancelServiceCall();
      }
    }
    
    @Override
    public void onCallCancel() {
      try {
        handler.sendEmptyMessage(REPORT_CANCEL);
      } catch (Exception ex) {
        Logger.log("StockAssignmentsDownloadManager.saveListener.onCallCancel() error " + ex.getMessage(), 10);
      }
    }
  };
  
  /** constructor */
  private StockAssignmentsDownloadManager() {}
  
  public static StockAssignmentsDownloadManager getInstance() {
    // Runs on every access, before the lazy creation below.
    Utils.checkIfSingletonsAlive();
    if (instance == null) {
      instance = new StockAssignmentsDownloadManager();
    }
    return instance;
  }
  
  public void  onDestroy() {
    // After kill, the list stops delivering broadcasts; removing queued messages keeps late
    // reports from reaching the handler.
    callbacks.kill();
    handler.removeMessages(REPORT_SUCCESS);
    handler.removeMessages(REPORT_ERROR);
    handler.removeMessages(REPORT_CANCEL);
  }

  /**
   * Null callbacks are ignored, both here and in unregisterCallback.
   */
  public synchronized void registerCallback(IDownloadCallback cb) {
    if (cb != null) { callbacks.register(cb); }
  }

  public synchronized void unregisterCallback(IDownloadCallback cb) {
    if (cb != null) { callbacks.unregister(cb); }
  }
  
  public void refreshList() {
    // Cancelling first means at most one download is in flight through this manager.
    cancelServiceCall();
    try {
      serviceCall = new GetAllStockAssignmentsServiceCall(MainApplicationClass.getAppContext(), saveListener);
      GetAllStockAssignmentsRequest request = new GetAllStockAssignmentsRequest();
      serviceCall.execute(request);
    } catch (Exception ex) {
      // Failures while building or starting the call are only logged; no callback is told.
      Logger.log("StockAssignmentsDownloadManager.processRequest() error: " + ex.getMessage(), 10);
    }
  }
  
  private void cancelServiceCall() {
    try {
      if (serviceCall != null) {
        serviceCall.cancel(true);
        serviceCall = null;
      }
    } catch (Exception ex) {
      Logger.log("StockAssignmentsDownloadManager.cancelServiceCall() error: " + ex.getMessage(), 10);
    }
  }
  
  public int getNumberOfAssignments() {
    return (aryAssignments == null) ? 0 : aryAssignments.size();
  }
  
  /**
   * Linear scan that returns the first non-null assignment with a matching id, or null when none
   * matches or the list is null.
   */
  public TreasureAssignment getAssignmentWithId(int assignmentId) {
    TreasureAssignment result = null;
    if (aryAssignments != null) {
      for (int i = 0; i < aryAssignments.size(); i+=1) {
        TreasureAssignment currentAssignment = aryAssignments.get(i);
        if (currentAssignment != null && currentAssignment.getAssignmentId() == assignmentId) {
          result = currentAssignment;
          break;
        }
      }
    }
    return result;
  }
  
  
  /**
   * An assignment is kept when its pack ids share at least one entry with packIds, or when it has
   * no pack ids at all (null or empty). For example, with packIds ["Mini Version"], an assignment
   * tagged ["Mega Version"] is dropped and an untagged one is kept. An empty packIds keeps only
   * the untagged assignments.
   */
  public ArrayList<TreasureAssignment> getAssignmentsWithPackIds(ArrayList<String> packIds) {
    ArrayList<TreasureAssignment> results = new ArrayList<TreasureAssignment>();
    if (aryAssignments != null && packIds != null) {
      for (int i = 0; i < aryAssignments.size(); i+=1) {
        boolean isMatch = false;
        TreasureAssignment currentAssignment = aryAssignments.get(i);
        if (currentAssignment != null) {
          ArrayList<String> currentPackIds = currentAssignment.getPackIds();
          if (currentPackIds != null && currentPackIds.size() > 0) {
            for (int j = 0; j < packIds.size(); j+=1) {
              if (currentPackIds.contains(packIds.get(j))) {
                isMatch = true;
                break;
              }
            }
          } else {
            isMatch = true;
          }
          
          if (isMatch) {
            results.add(currentAssignment);
          }
        }
      }
    }
    return results;
  }
  
  public ArrayList<TreasureAssignment> getDefaultStockAssignments() {
    // The pack list is "Mini Version" always, "Mega Version" only in a mega hunt, then every
    // purchased pack.
    ArrayList<String> packIds = new ArrayList<String>();
    packIds.add("Mini Version");
    if (NewHuntPreserverManager.getInstance().isMegaHunt()) {
      packIds.add("Mega Version");
    }
    
    packIds.addAll(PurchasesManager.getInstance().getAssignmentPacks());
    
    return getAssignmentsWithPackIds(packIds);
  }
  
  public ArrayList<TreasureAssignment> getDefaultStockAssignmentsOfType(int type, int themeId) {
    ArrayList<TreasureAssignment> results = new ArrayList<TreasureAssignment>();
    ArrayList<TreasureAssignment> allDefault = getDefaultStockAssignments();
    // Entries here are never null, because getAssignmentsWithPackIds skips null assignments.
    for (int i = 0; i < allDefault.size(); i+=1) {
      TreasureAssignment currentAssignment = allDefault.get(i);
      
      // Both conditions must hold: the type must be equal and the theme id must be in the
      // assignment's theme list.
      if ((currentAssignment.getType() == type) && (currentAssignment.getThemeIds().contains(themeId))) {
        results.add(currentAssignment);
      }
    }
    return results;
  }

  public ArrayList<TreasureAssignment> getAryAssignments() {
    // Returns the stored list itself, so changes by the caller alter what the other query methods
    // see.
    return aryAssignments;
  }
  
}

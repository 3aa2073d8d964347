package com.alretix.msdk.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.alretix.msdk.MSDKStatus;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transient entry point for facebook operations that require an Activity
 * 
 */
public class FacebookUIProxy extends Activity {

  /**
   * These request codes are how onActivityResult tells the login, permission and share-dialog
   * results apart, so they must stay distinct.
   */
  private static final int LOGIN_REQUEST_CODE = 1;
  private static final int REQUEST_PERMISSION_CODE = 2;
  private static final int PUBLISH_ACTIVITY_DIALOG_CODE = 3;

  public static final String REQUEST_CODE_KEY ="REQUEST_CODE";
  
  /**
   * mStarted makes sure the action runs only on the first onResume and is not repeated when the
   * activity comes back to the front.
   */
  private boolean mStarted = false;
  private Bundle mStoredBundle = null;
  /**
   * Set by finishWithParams; onDestroy uses it to report an error if no result was ever sent.
   */
  private boolean mFinished = false;

  public static enum Action {
    NONE,
    LOGIN,
    OPEN_SESSION_PUBLISH_PERMISSIONS,
    REQUEST_PUBLISH_PERMISSION,
    SEND_REQUEST,
    PUBLISH_ACTIVITY_WITH_DIALOG,
  }

  /**
   * Returns true when the launch URI carries request_ids; in that case no action from the intent
   * extras is performed.
   */
  private boolean checkAndHandleIncomingRequest() {
    boolean validIncomingRequest = false;

    Intent newIntent = getIntent();

    if (newIntent == null) {
      return validIncomingRequest;
    }

    // If the activity was started from a notification that was sent as a result of a Facebook user action,
    // there will be an intent filter of the appropriate shape here.

    Uri intentUri = getIntent().getData();

    if (intentUri != null) {
      
      // The app is launching to handle a request, so we want to retrieve the requestData,
      // which has a single key called ids, which is keyed off a comma separated string,
      // which has at least one request id in it.
      
      String requestIdParam = intentUri.getQueryParameter("request_ids");
      if (requestIdParam != null) {
        
        // The requestIdParam is a comma separated list of request ids
        String[] array = requestIdParam.split(",");
        
        // For simplicity, we just get the first request id, and retrieve it from
        // the graph, so that we can handle it.
        final String requestId = array[0];
        
        Logger.i("Request id: " + requestId);

        // Create a graph request object.
        Request request = new Request(
            Session.getActiveSession(), 
            requestId, 
            null,                // There's no data or parameters associated with this request
            HttpMethod.GET,      // GETting a request works
            new Request.Callback() {
              @Override
              public void onCompleted(final Response response) {
                GraphObject graphObject = response.getGraphObject();
                FacebookRequestError error = response.getError();
                if (graphObject != null) {
                  Object data = graphObject.getProperty("data");
                  if (data != null) {
                    // The response has a JSON string as the data property, so we need to parse it.
                    try {
                      // Parsed only to check that it is valid JSON; a JSONException skips the
                      // delete.
                      new JSONObject( (String) data);
                      
                      String myUserID = FacebookManager.getInstance().getCurrentUserID();
                      if (myUserID != null && myUserID.length() > 0) {
                        //Delete object
                        String graphPathDelete = requestId + "_" + myUserID;
                        Request deleteRequest = new Request(Session.getActiveSession(), graphPathDelete, null, HttpMethod.DELETE, new Request.Callback() {
                          @Override
                          public void onCompleted(Response response) {
                            GraphObject graphObject = response.getGraphObject();
                            FacebookRequestError error = response.getError();
                            if (graphObject != null && error == null) {
                              Logger.d("checkAndHandleIncomingRequest - successfuly deleted the Facebook request object for this user");
                            } else {
                              Logger.e("checkAndHandleIncomingRequest - Could not delete request");
                            }
                          }
                        });
                    
                        Request.executeBatchAsync(deleteRequest);
                      }
                    } catch(JSONException e) {
                      Logger.e("checkAndHandleIncomingRequest - JSON Error in retrieving Facebook request object game data");
                    }
                  } else {
                    if (error != null) {
                      Logger.e("checkAndHandleIncomingRequest - Error retrieving Facebook request object game data");
                    }
                  }
                }
              }
            }
        );
        
        // Make the API call asynchronously.
        Request.executeBatchAsync(request);
        
        // Set as soon as the lookup is queued, whatever its result. The activity is not finished
        // on this path.
        validIncomingRequest = true;
        
      }
    }
    
    return validIncomingRequest;
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppEventsLogger.activateApp(this);
    // onResume runs on every return to the front; the flag limits the work to one run.
    if (mStarted == false) {
      mStarted = true;
      boolean res = checkAndHandleIncomingRequest();
      if (!res) {
        // An intent with no usable action finishes at once with INTERNAL_ERROR, so the caller is
        // never left waiting.
        if (!performAction()) {
          finishWithParams(MSDKStatus.INTERNAL_ERROR, null);
        }
      }
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    Logger.i("FacebookUIProxy::onCreate()");
    try {
        PackageInfo info = getPackageManager().getPackageInfo(
               getPackageName(), 
                PackageManager.GET_SIGNATURES);
        // Logs the key hash of each signing certificate, the form Facebook needs when registering
        // the app.
        for (Signature signature : info.signatures) {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            Logger.d("KEYHASH for " + getPackageName() + ": " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
        }
    } catch (Exception e) {}
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // If the activity is destroyed before it reports, the manager still gets exactly one
    // INVALID_STATE result.
    if (mFinished == false) {
      Logger.e("FacebookUIProxy::onDestroy() - Called before action was finished");
      finishWithParams(MSDKStatus.INVALID_STATE, null);
    }
  }
  
  private boolean performAction() {
    // For now return true if an action is recognized, regardless of if it succeeds.
    boolean handledAction = false;
    Intent data = getIntent();

    // Get the REQUEST_CODE and perform a specific action based on it
    if (data != null && data.hasExtra(REQUEST_CODE_KEY)) {
      // The extra must be an Action enum; any other Serializable type makes this cast throw.
      Action action = (Action) data.getSerializableExtra(REQUEST_CODE_KEY);
      if (action != null) {
        handledAction = true;
        switch(action) {
          case LOGIN:
            openSession(data.getBundleExtra("extraParams"));
            break;
          case OPEN_SESSION_PUBLISH_PERMISSIONS:
            Bundle params = data.getBundleExtra("extraParams");
            Session session = Session.getActiveSession();
            if (params != null && session != null) {
              String[] requestedPublishPermissions = params.getStringArray("requestedPublishPermissions");
              List<String> neededPublishPermissions = new ArrayList<String>();
              if (null != requestedPublishPermissions) {
                // See if we have been granted permissions which have the appropriate publish actions.
                List<String> acceptedPermissions = session.getPermissions();
                for (int i = 0; i < requestedPublishPermissions.length; i++) {
                  // Only permissions the session does not have yet are requested. If all are
                  // already granted, the list is empty.
                  if (!acceptedPermissions.contains(requestedPublishPermissions[i])) {
                    neededPublishPermissions.add(requestedPublishPermissions[i]);
                  }
                }
              }
              requestPublishPermission(neededPublishPermissions);
            }
            else {
              // No params were passed or there is no active session.
              finishWithParams(MSDKStatus.INTERNAL_ERROR, null);
            }
            break;
          case REQUEST_PUBLISH_PERMISSION:
            // This just requests the missing publish actions that the app was created with
            requestPublishPermission(Arrays.asList(new String[]{"publish_actions"}));
            break;
          case SEND_REQUEST:
            sendRequest();
            break;
          case PUBLISH_ACTIVITY_WITH_DIALOG:
            publishActivityWithDialog(data.getBundleExtra("extraParams"));
            break;
          case NONE:
          default:
            // NONE counts as not handled, so onResume finishes with INTERNAL_ERROR.
            handledAction = false;
            break;
        }
      }
    }

    return handledAction;
  }

  private void finishWithParams(MSDKStatus status, Bundle bundle) {
    Logger.d("FacebookUIProxy::finishWithParams: status:" + status + ", bundle: " + bundle);
    FacebookManager.getInstance().facebookUIProxyResult(status, bundle);
    // Set after the manager is notified, so a finish started from onDestroy does not report twice.
    mFinished = true;
    if (isFinishing() == false) {
      finish();
    }
  }
  
  private String bundleToJSONString(Bundle bundle) {
    JSONObject jsonObj = new JSONObject();
    ArrayList<String> toFixed = new ArrayList<String>();
    Iterator<String> itr = bundle.keySet().iterator();
    for (;itr.hasNext();) {
      String key = itr.next();
      try {
        // Keys like "to[0]" and "to[1]" are merged into one "to" value, for example "a, b".
        if(key.startsWith("to[")) {
          toFixed.add(bundle.getString(key));
        } else {
          jsonObj.putOpt(key, bundle.get(key));
        }
      } catch(JSONException e) {
        e.printStackTrace();
      }
    }
    
    // add the "to" list as a key
    if(!toFixed.isEmpty()) {
      try {
        String toFixedStr = "";
        Iterator<String> itr2 = toFixed.iterator();
        for (;itr2.hasNext();) {
          String str = itr2.next();
          // Reference comparison; it works here only because toFixedStr starts as the "" literal
          // and then becomes a new string once something is added.
          if(toFixedStr != "") { toFixedStr += ", "; }
          toFixedStr += str;
        }
        jsonObj.putOpt("to", toFixedStr);
      } catch(JSONException e) {
        e.printStackTrace();
      }
    }
    
    return(jsonObj.toString());
  }
  
  private void sendRequest() {
    final Bundle params = getIntent().getBundleExtra("extraParams");
    
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(FacebookUIProxy.this, Session.getActiveSession(), params))
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
      
              @Override
              public void onComplete(Bundle values, FacebookException error) {
                MSDKStatus resultStatus;
                String resultStr = null;
                if (error != null) {
                  if (error instanceof FacebookOperationCanceledException) {
                    Logger.e("FacebookManager::sendRequest: operation cancelled by user.");
                    resultStatus = MSDKStatus.USER_CANCELED;
                  } else {
                    Logger.e("FacebookManager::sendRequest: network error.");
                    resultStatus = MSDKStatus.GENERIC_ERROR;
                  }
                } else {
                  final String requestId = values.getString("request");
                  if (requestId != null) {
                    resultStatus = MSDKStatus.SUCCESS;
                    // values is a Bundle containing all the parameters of the request (including request ID)
                    resultStr = bundleToJSONString(values);
                  } else {
                    Logger.e("FacebookManager::sendRequest: operation cancelled by user.");
                    resultStatus = MSDKStatus.USER_CANCELED;
                  }
                }
                
                // Complete operation
                params.putString("result", resultStr);
                // The dialog reports through finishWithParams rather than onActivityResult.
                finishWithParams(resultStatus, params);
              }
            })
            .build();
            
            requestsDialog.show();
            
            Logger.v("sendRequest: params: " + params);
      }
      
    });
  }
  
  private void requestPublishPermission(List<String> requestedPermissionsList) {
    
    Session session = Session.getActiveSession();
    
    // Publish permissions can only be added to a session that is already open.
    if (session != null && session.isOpened()) {
      
      Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, requestedPermissionsList);
      
      // Set visability and default audience
      newPermissionsRequest = newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
      
      // Set a custom request code so the result can be recognized in onActivityResult
      newPermissionsRequest = newPermissionsRequest.setRequestCode(REQUEST_PERMISSION_CODE);
      
      // Call the server with the request, the response is caught in the onActivityResult.
      session.requestNewPublishPermissions(newPermissionsRequest);
    } else {
      // The caller should only call this if the user has already logged in.
      finishWithParams(MSDKStatus.INVALID_STATE, null);
    }
  }
  
  private void openSession(final Bundle settings) {
    Session session = Session.getActiveSession();
    if(settings == null) {
      Logger.e("FacebookUIProxy::openSession() - settings is null at openSession");
      finishWithParams(MSDKStatus.INTERNAL_ERROR, null);
    } else if (session != null && session.isClosed() == false) {
      if (session.isOpened() == false) {
        Logger.v("FacebookUIProxy::openSession() - calling openForRead");
        Session.OpenRequest openRequest = new Session.OpenRequest(this);
        openRequest = openRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
        String[] permissions = settings.getStringArray("neededReadPermissions");
        if (null != permissions) {
          openRequest.setPermissions(permissions);
        }
        openRequest = openRequest.setRequestCode(LOGIN_REQUEST_CODE);
        
        // The caller can pass in a 0 for allow_sso to prevent SSO if that is desired
        int allow_sso = settings.getInt("allow_sso", 1);
        if (allow_sso == 0) {
          Logger.i("FacebookUIProxy::openSession() - SSO has been suppressed");
          openRequest = openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        }
        
        Session.StatusCallback callback = new Session.StatusCallback() {
          
          @Override
          public void call(Session session, SessionState state, Exception exception) {
            MSDKStatus statusCode;
            if (session != null) {
              // Intermediate states are ignored; the callback removes itself at the first final
              // state, so the result is reported only once.
              if (session.isOpened() || session.isClosed()) {
                session.removeCallback(this);
                
                if (exception != null) {
                  Logger.e("FacebookUIProxy::openSession: StatusCallback - Called with exception: " + exception.getMessage() + 
                                  "SessionState = " + state.toString());
                  exception.printStackTrace();
                }
                
                // Only report whether the session ended up opened.
                statusCode = MSDKStatus.GENERIC_ERROR;
                if (session.isOpened()) {
                  statusCode = MSDKStatus.SUCCESS;
                }
                finishWithParams(statusCode, settings);
              }
            } else {
              finishWithParams(MSDKStatus.INTERNAL_ERROR, null);
            }
          }
        };
        
        // Set callback
        openRequest = openRequest.setCallback(callback);
        
        session.openForRead(openRequest);
      } else {
        Logger.v("FacebookUIProxy::openSession() - session is already opened. Returning.");
        finishWithParams(MSDKStatus.SUCCESS, null);
      }
    } else {
      finishWithParams(MSDKStatus.INVALID_STATE, null);
    }
  }

  private void publishActivityWithDialog(Bundle postParams) {
    FacebookDialog.ShareDialogBuilder fbShareDialogBuilder = new FacebookDialog.ShareDialogBuilder(this);
    
    // postParams must not be null; every key is optional.
    String linkUrl = postParams.getString("link");
    if (linkUrl != null) {
      fbShareDialogBuilder.setLink(linkUrl);
    }
    
    String linkCaption = postParams.getString("caption");
    if (linkCaption != null) {
      fbShareDialogBuilder.setCaption(linkCaption);
    }
    
    String linkDescription = postParams.getString("linkDescription");
    if (linkDescription != null) {
      fbShareDialogBuilder.setDescription(linkDescription);
    }
    
    String linkName = postParams.getString("name");
    if (linkName != null) {
      fbShareDialogBuilder.setName(linkName);
    }
    
    String imageUrl = postParams.getString("picture");
    if (imageUrl != null) {
      fbShareDialogBuilder.setPicture(imageUrl);
    }
    
    String ref = postParams.getString("ref");
    if (ref != null) {
      fbShareDialogBuilder.setRef(ref);
    }
    
    // Set the callback code for the UI delegate's callback
    fbShareDialogBuilder.setRequestCode(PUBLISH_ACTIVITY_DIALOG_CODE);
    
    // Test if the share dialog is possible on this platform
    if (fbShareDialogBuilder.canPresent()) {
      // Set the storedBundle for use later
      mStoredBundle = postParams;
      
      // Build the dialog and display it
      FacebookDialog fbShareDialog = fbShareDialogBuilder.build();
      fbShareDialog.present();
    } else {
      finishWithParams(MSDKStatus.OPERATION_NOT_SUPPORTED, postParams);
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.d("FacebookUIProxy::onActivityResult: request:" + requestCode + ", result:" + resultCode + ", data:" + data);
    Session session = Session.getActiveSession();
    if (session != null) {
      // Passing the result to the session is what lets the login StatusCallback run.
      session.onActivityResult(this, requestCode, resultCode, data);
    }
    // Publish permission and share dialog results finish here; login finishes via the session callback
    if (requestCode == REQUEST_PERMISSION_CODE || requestCode == PUBLISH_ACTIVITY_DIALOG_CODE) {
      finishWithParams((resultCode == RESULT_OK) ? MSDKStatus.SUCCESS : MSDKStatus.USER_CANCELED, mStoredBundle);
      // Cleared so that a later result cannot carry this bundle along.
      mStoredBundle = null;
    }
  }
}

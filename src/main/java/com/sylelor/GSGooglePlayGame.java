/*
 * Signs the player in to Google Play Games and delivers the player ID to the game, either through
 * a Java callback or as a Unity message. signIn creates, reconnects or reuses the API client;
 * onConnected reports the ID, and onConnectionFailed starts the platform's resolution screen when
 * one exists. The host activity passes its results to the static onActivityResult, which retries
 * sign-in on success and reports failure otherwise. The most recently built instance is the one
 * that static method uses.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

public class GSGooglePlayGame implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    private static final boolean DEBUG_LOG = false;
    
    /**
     * Request code tagging the resolution activity, so onActivityResult can tell its result from
     * others.
     */
    public static final int GS_GOOGLE_PLAY_GAME_RESULT_SIGN_IN = 539872;
    
    private Activity mActivity = null;
    private GoogleApiClient mGoogleApiClient = null;
    private UnityGooglePlayGame mUnityCallback = null;
    private String mUnityReceiverString ="";
    
    private static GSGooglePlayGame sharedInstance = null;
    
    public interface UnityGooglePlayGame {
        public void onSignInSucceeded(String playerID);
        public void onSignInFailed();
    };
    
    public GSGooglePlayGame(Activity activity) {
        mActivity = activity;
        // A later instance replaces this one for onActivityResult.
        sharedInstance = this;
    }
    
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sharedInstance != null && requestCode == GS_GOOGLE_PLAY_GAME_RESULT_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                sharedInstance.signIn();
            } else {
                Log(String.format("onActivityResult resultCode=%d", resultCode));
                if (sharedInstance.mUnityCallback != null) {
                    sharedInstance.mUnityCallback.onSignInFailed();
                }
                else if (sharedInstance.mUnityReceiverString.length() > 0) {
                    // An empty player ID in this message means sign-in failed.
                    UnityPlayer.UnitySendMessage(sharedInstance.mUnityReceiverString, "getGameServicePlayerIDString", "");
                }
            }
        }
    }
    
    public void signIn() {
        // First call builds and connects; later calls reconnect a dropped client or report the
        // current player at once.
        if (mGoogleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
            builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
            
            mGoogleApiClient = builder.build();
            mGoogleApiClient.connect();
        }
        else if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.reconnect();
        }
        else {
            onConnected(null);
        }
    }
    
    public void signOut() {
        // Needs the client created by an earlier signIn; it is disconnected but kept for reuse.
        Games.signOut(mGoogleApiClient);
        mGoogleApiClient.disconnect();
    }


    // Google API Implementation
    
    @Override
    public void onConnected(Bundle connectionHint) {
        Log("onConnected");
        String playerID = Games.Players.getCurrentPlayerId(mGoogleApiClient);
        Log("Play ID : " + playerID);
        if (mUnityCallback != null) {
            mUnityCallback.onSignInSucceeded(playerID);
            // The callback fires once and is cleared; the Unity receiver, if set, is used only
            // when no callback is pending.
            mUnityCallback = null;
        }
        else if (mUnityReceiverString.length() > 0) {
            UnityPlayer.UnitySendMessage(mUnityReceiverString, "getGameServicePlayerIDString", playerID);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Attempt to reconnect
        Log("onConnectionSuspended");

        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log("onConnectionFailed");
        if (result.hasResolution()) {
            try {
                // Its outcome arrives through onActivityResult, which calls signIn again on
                // success.
                result.startResolutionForResult(mActivity, GS_GOOGLE_PLAY_GAME_RESULT_SIGN_IN);
            } catch (Exception e) {
                // Reconnect using mGoogleApiClient
                mGoogleApiClient.connect();
            }
        } else {
                if (mUnityCallback != null) {
                    mUnityCallback.onSignInFailed();
                    mUnityCallback = null;
                }
                else if (mUnityReceiverString.length() > 0) {
                    UnityPlayer.UnitySendMessage(mUnityReceiverString, "getGameServicePlayerIDString", "");
                }
        }
    }
    
    //Google API Implementation -- End

    public void setUnityGooglePlayGameCallback(UnityGooglePlayGame callback) {
        mUnityCallback = callback;
    }
    
    public void setUnityGooglePlayGameReceiver(String receiver) {
        mUnityReceiverString = receiver;
    }
    
    private static void Log(String o) {
        if (DEBUG_LOG)
            Log.d("GSGooglePlayGame", o);
    }
}

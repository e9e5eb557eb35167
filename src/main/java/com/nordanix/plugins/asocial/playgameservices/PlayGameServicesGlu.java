package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Android interface for the Google Play Game Services Plugin
 */
public class PlayGameServicesGlu
{
   private static final Logger  sLog                            = LoggerFactory.getLogger(PlayGameServicesGlu.class.getName());

   /**
    * Static and set only by the constructor. Every method that reads the current activity assumes
    * a PlayGameServicesGlu was constructed first; the pgsHandle null checks do not cover this.
    */
   private static ASocialPlatformEnvironment  mPlatformEnvironment    = null;
   /**
    * Null until Init(). Most methods treat null as "not ready" and return a neutral value instead
    * of failing. Each Init() call replaces the previous instance.
    */
   private static PlayGameServicesImpl        pgsHandle               = null;

   /**
    * This flag is only written in this class, never read. It lives in the "asocial" private
    * preferences file, so anything reading it must use the same file name.
    */
   private static final String SHAREDPREF_KEY_PGS_LOGIN = "GGS_AutoLogin";
   
   /**
    * PlayGameServices initialisation Object
    *
    * @param platformEnvironment The current application Environment
    * @param callbacks The callbacks handed on to the implementation
    */
   public PlayGameServicesGlu(ASocialPlatformEnvironment platformEnvironment,
                              PlayGameServicesCallbacks callbacks)
   {
      sLog.trace(   "PlayGameServicesGlu({}, {})",
         platformEnvironment, callbacks);

      mPlatformEnvironment = platformEnvironment;

      // Environment and callbacks go to the implementation statically, so a later Init() builds an
      // instance that already has them.
      PlayGameServicesImpl.setPlatformEnvironmentAndCallbacks(platformEnvironment,
         callbacks);
   }
   
   /**
    * Creates the PlayGameServices Helper class with the requested client flags.
    * 
    * @param clientsToUse : client flags, only the lowest two bits are used
    */
   public static void Init(int clientsToUse)
   {
      // Only the lowest two bits are kept, so 7 becomes 3 and 4 becomes 0; higher flag bits are
      // silently dropped.
      final int clients = (clientsToUse & 3);
      // The handle is assigned here, on the calling thread, before its own Init runs on the UI
      // thread. Calls made in between pass the null checks and reach an instance that has not
      // finished Init yet.
      final PlayGameServicesImpl handle = new PlayGameServicesImpl();
      pgsHandle = handle;
      
      // Init returns before the implementation's Init has run. It needs the constructor to have
      // set mPlatformEnvironment first, or this line throws.
      mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
         public void run(){
            handle.Init(clients);
         }
      });
   }

   /**
    * Called when the app starts
    */
   public static void onStart()
   {
      if (pgsHandle != null)
      {
         pgsHandle.onStart();
      }
   }
   
   /**
    * Called when the app stops
    */
   public static void onStop()
   {
      if (pgsHandle != null)
      {
         pgsHandle.onStop();
      }
   }
   
   public static void onResume()
   {
      if (pgsHandle != null)
      {
         pgsHandle.onResume();
      }
   }
   
   /**
    * To be called from the Activity.onActivityResult(...)
    * 
    * @param requestCode : The request code.
    * @param responseCode : The response code.
    * @param intent : The intent.
    */
   public static void onActivityResult(int requestCode, int responseCode, Intent intent)
   {
      if (pgsHandle != null)
      {
         pgsHandle.onActivityResult(requestCode, responseCode, intent);
      }
   }
   
   /**
    * Returns a ConnectionResult indicating whether the user can connect to the
    * service.
    * 
    * @return 0 indicates successful validation
    * 
    * other values indicate that the user can't connect
    * 
    * reference GooglePlayServicesUtil::GooglePlayServicesAvailability codes
    */
   public static int IsPlayGameServicesAvailable()
   {
      // Needs no Init(), only the constructor. 0 is ConnectionResult.SUCCESS; any other value is a
      // Play Services availability code.
      return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mPlatformEnvironment.getCurrentActivity());
   }

   /**
    * Called when the client tries to sign in, performed asynchronously, on the
    * ui thread
    */
   public static void SignIn()
   {
      if (pgsHandle != null)
      {
         mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run(){
               // The flag is set to true as soon as sign-in is requested, not when it succeeds. It
               // stays true if the user cancels or sign-in fails.
               pgsHandle.SignIn();
               
            	SharedPreferences sprefs = mPlatformEnvironment.getCurrentActivity().getSharedPreferences("asocial", Activity.MODE_PRIVATE);
            	android.content.SharedPreferences.Editor editor = sprefs.edit();

            	editor.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, true);
            	// commit() writes synchronously on the UI thread, so the flag is stored before
            	// this runnable ends.
            	editor.commit();
            }
         });
      }
   }

   /**
    * Called when the client tries to sign out, performed asynchronously, on
    * the ui thread
    */
   public static void SignOut()
   {
      if (pgsHandle != null)
      {
         mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run(){
            	
            	// The order is the reverse of SignIn: the flag is cleared before sign-out is
            	// requested.
            	SharedPreferences sprefs = mPlatformEnvironment.getCurrentActivity().getSharedPreferences("asocial", Activity.MODE_PRIVATE);
            	android.content.SharedPreferences.Editor editor = sprefs.edit();

            	editor.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, false);
            	editor.commit();
            	
               pgsHandle.signOut();
            }
         });
      }
   }

   /**
    * Returns the current players ID
    * 
    * @return the players id
    */
   public static String GetCurrentPlayerID()
   {
      // From here on, getters return "" or 0 unless the handle exists and is connected, so these
      // calls are harmless before sign-in.
      if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         return pgsHandle.GetCurrentPlayerID();
      }
      // "" is the "not signed in or not initialised" value, not a real player ID.
      return "";
   }

   /**
    * Loads the top scores asynchronously
    * 
    * @param leaderboardid: the leaderboard id to return scores of
    * @param span: the time limit of the leaderboards
    * @param leaderboardCollection: Social or Public leaderboards
    * @param maxResults: the number of scores to return 
    */
   public static void LoadTopScores(String leaderboardid, int span, int leaderboardCollection, int maxResults)
   {
      // Load calls are dropped without a callback when disconnected, so callers waiting for
      // results will not be notified.
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         pgsHandle.LoadTopScores(leaderboardid, span, leaderboardCollection, maxResults);
      }
   }

   /**
    * Loads the score immediately surrounding the player
    * 
    * @param leaderboardid: the leaderboard id to return scores of
    * @param span: the time limit of the leaderboards
    * @param leaderboardCollection: Social or Public leaderboards
    * @param maxResults: the number of scores to return 
    */
   public static void PlayerCenteredScores(String leaderboardid, int span, int leaderboardCollection, int maxResults)
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         pgsHandle.PlayerCenteredScores(leaderboardid, span, leaderboardCollection, maxResults);
      }
   }

   /**
    * Gets the relevent score for a player on a leaderboard
    * 
    * @param leaderboardId : the leaderboard
    * @param span: the time limit of the leaderboards
    * @param leaderboardCollection: Social or Public leaderboards
    */
   public static void LoadPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection)
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         pgsHandle.LoadPlayerLeaderboardScore(leaderboardId, span, leaderboardCollection);
      }
   }

   // Returns the number of retrieved scores for the leaderboard, 0 if not signed in
   public static int GetCountForRetrievedLeaderboards(String leaderboardID)
   {
      // 0 also covers the case where scores were loaded but the client disconnected afterwards.
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         return pgsHandle.GetCountForRetrievedLeaderboards(leaderboardID);   
      }
      return 0;
   }
   
   /**
    * Gets the info of the score at an index of a leaderboard
    * 
    * @param leaderboardID : the ID of the Leaderboard to get the score at index of
    * @param index : the index to get the score for on the above leaderboard
    * @return the score info, or a blank string if not signed in
    */
   public static String GetLeaderboardInfoForIndex(String leaderboardID, int index)
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         return pgsHandle.GetLeaderboardInfoForIndex(leaderboardID,index);
      }
      return "";
   }

   
   /**
    * Returns the number of the current friends
    * 
    * @return the friends count, 0 if not signed in
    */
   public static int GetFriendsCount()
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         return pgsHandle.GetFriendsCount();
      }
      return 0;
   }

   /**
    * Gets the friends ID at the specifed index
    * 
    * @param index
    * 
    * @return returns an empty string when not signed in
    */
   public static String GetFriendsIDAtIndex(int index)
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         return pgsHandle.GetFriendsIDAtIndex(index);
      }
      return "";
   }
   
   /**
    * Gets the friends Display Name at the specifed index
    * 
    * @param index
    */
   public static String GetFriendsDisplayNameAtIndex(int index)
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         return pgsHandle.GetFriendsDisplayNameAtIndex(index);
      }
      return "";
   }
   
   /**
    * Gets the friends name at the specifed index
    * 
    * @param index
    */
   public static String GetFriendsNameAtIndex(int index)
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         return pgsHandle.GetFriendsNameAtIndex(index);
      }
      return "";
   }

   /**
    * Gets whether the friend at the specifed index has this app
    * 
    * @param index
    */
   public static boolean GetFriendsisHasAppAtIndex(int index)
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         return pgsHandle.GetFriendsisHasAppAtIndex(index);
      }
      return false;
   }
   
   /**
    * Loads in everyone playing the app
    */
   public static void GetPeoplePlayingApp()
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         pgsHandle.GetPeoplePlayingApp();
      }
   }
   
   /**
    * Cleans up the PersonBuffer on android, called once the information gotten by 
    * GetFriendsIDAtIndex(), GetFriendsDisplayNameAtIndex(), GetFriendsNameAtIndex() and 
    * GetFriendsisHasAppAtIndex() is no longer required. 
    */
   public static void ClosePersonBuffer()
   {
      // Closing is skipped when disconnected, so the buffer is only released through this method
      // while still connected.
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         pgsHandle.ClosePersonBuffer();
      }
   }
   
   /**
    * If a cloud save conflict is detected this is used to resolve it
    * 
    * @param useServerData : whether to keep the data on the server or the local data
    */
   public static void ResolveConflict(boolean useServerData)
   {
      // A conflict can only be resolved while connected; otherwise the choice is dropped.
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         pgsHandle.resolveConflict(useServerData);
      }
   }

   /**
    * Check if signed in
    * 
    * @return true if signed in
    */
   public static boolean SignedIn()
   {
      // Logs an error rather than throwing when used before Init().
      if (pgsHandle == null)
      {
         sLog.error("SignedIn(), called before Init()");
         return false;
      }
      
      return pgsHandle.isGoogleApiClientConnected();
   }

   /**
    * Get user name or "" if not signed in
    */
   public static String GetDisplayName()
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         return pgsHandle.GetDisplayName();
      }
      return "";
   }

   public static void OnDestroy()
   {
      if (pgsHandle != null)
      {
         pgsHandle.onDestroy();
      }
   }

   /**
    * Update Achievement.  Achievement names will be updated to their corresponding GPS content.
    * Currently, achievementID is the resource ID stored in the string resources file
    */
   public static void UpdateAchievement(String achievementID, float percentageComplete, boolean dontShowSignInPrompt)
   {
      // Before Init() the call is only logged; no prompt is shown because the warning flag lives
      // on the handle.
      if (pgsHandle == null)
      {
         sLog.error("UpdateAchievement(), called before Init()");
         return;
      }
      
      // When connected, the sign-in prompt is skipped entirely, even if the resource lookup below
      // fails.
      if(pgsHandle.isGoogleApiClientConnected())
      {
         // Here the achievement ID is coming from resource names but GPS API requires real
         // achievement names.
         int achievementResourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(
               achievementID, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
         // getIdentifier returns 0 when no string resource has this name. The update is then
         // dropped and only logged.
         if (achievementResourceID == 0)
         {
            sLog.error("Unable to find resourceID for achievementID = " + achievementID + " Will not be updating this achievement at this point.");
         }
         else
         {
            // The caller's name is replaced by the resource's value, which is the ID the Games API
            // expects.
            achievementID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(achievementResourceID);
            pgsHandle.UpdateAchievement(achievementID, percentageComplete);
         }
      }
      else
      {
         // hasDisplayedWarning belongs to the handle and is shared by achievements and
         // leaderboards. After one prompt from any of these methods, none of them prompts again on
         // this instance. dontShowSignInPrompt suppresses the prompt without using up that
         // one-time warning.
         if (!pgsHandle.hasDisplayedWarning && !dontShowSignInPrompt)
         {
            pgsHandle.hasDisplayedWarning = true;

            // Resource names that are missing resolve to "" through GetStringUsingResourceName, so
            // the dialog still shows with blank text.
            DisplaySignInMessage( GetStringUsingResourceName("achievements_not_available_title"),
               GetStringUsingResourceName("achievements_not_available_message"));
         }
      }

      return;
   }

   /**
    * Load achievements asynchronously
    */
   public static void LoadAchievements(boolean dontShowSignInPrompt)
   {
      if (pgsHandle == null)
      {
         sLog.error("LoadAchievement(), called before Init()");
         return;
      }
      
      // LoadAchievements needs no resource lookup; the implementation is called with no ID.
      if(pgsHandle.isGoogleApiClientConnected())
      {
         pgsHandle.LoadAchievements();
      }
      else
      {
         if (!pgsHandle.hasDisplayedWarning && !dontShowSignInPrompt)
         {
            pgsHandle.hasDisplayedWarning = true;

            DisplaySignInMessage( GetStringUsingResourceName("achievements_not_available_title"),
               GetStringUsingResourceName("achievements_not_available_message"));
         }
      }
      
      return;
   }

   /**
    * Gets the progress of an Achievement that has already been populated using LoadAchievements.  Achievement names will be updated 
    * to their corresponding GPS content.  Currently, achievementID is the resource ID stored in the string resources file
    * @param achievementID - android id for the achievement required
    * @return progress or 0 if not found
    */
   public static float GetAchievementProgress(String achievementID)
   {
      // Unlike the other achievement calls, this one does not check the connection. It resolves
      // the ID and asks the handle, which answers from data already loaded by LoadAchievements.
      if (pgsHandle == null)
      {
         sLog.error("GetAchievementProgress(), called before Init()");
         return 0.f;
      }

      // Here the achievement ID is coming from resource names but GPS API requires real
      // achievement names.
      int achievementResourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(
            achievementID, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
      // An unresolvable name returns 0, the same as zero progress, so callers cannot tell the two
      // apart.
      if (achievementResourceID == 0)
      {
         sLog.error("Unable to find resourceID for achievementID = " + achievementID + " Will not be updating this achievement at this point.");
      }
      else
      {
         achievementID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(achievementResourceID);
         return pgsHandle.GetAchievementProgress(achievementID);
      }

      return 0.f;
   }

   // To unlock an achievement
   public static void UnlockAchievement(String achievementID, boolean dontShowSignInPrompt)
   {
      sLog.trace("UnlockAchievement({}, {})", achievementID, dontShowSignInPrompt);

      if (pgsHandle == null)
      {
         sLog.error("UnlockAchievement(), called before Init()");
         return;
      }
      
      if(pgsHandle.isGoogleApiClientConnected())
      {
         // Here the achievement ID is coming from resource names but GPS API requires real
         // achievement names.
         int achievementResourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(
               achievementID, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
         if (achievementResourceID == 0)
         {
            sLog.error("Unable to find resourceID for achievementID = " + achievementID + " Will not be updating this achievement at this point.");
         }
         else
         {
            achievementID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(achievementResourceID);
            // This goes straight to the Games API through the handle's helper client, not through
            // a method on the implementation. The connection check above is what guards this call.
            Games.Achievements.unlock(pgsHandle.mHelper.getApiClient(), achievementID);
         }
      }
      else
      {
         if (!pgsHandle.hasDisplayedWarning && !dontShowSignInPrompt)
         {
            pgsHandle.hasDisplayedWarning = true;

            DisplaySignInMessage( GetStringUsingResourceName("achievements_not_available_title"),
               GetStringUsingResourceName("achievements_not_available_message"));
         }
      }
   }

   // To submit scores on a leaderboard
   public static void SubmitScore(String leaderboardID, long score, boolean dontShowSignInPrompt)
   {
      sLog.trace("SubmitScore({}, {}, {})", leaderboardID, score, dontShowSignInPrompt);

      if (pgsHandle == null)
      {
         sLog.error("SubmitScore(), called before Init()");
         return;
      }

      if(pgsHandle.isGoogleApiClientConnected())
      {
         // Here the leaderboardID is coming from resource names but GPS API requires real
         // leaderboard names.
         int leaderboardResourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(
               leaderboardID, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
         if (leaderboardResourceID == 0)
         {
            sLog.error("Unable to find resourceID for leaderboardID = " + leaderboardID + " Will not be updating this leaderboard at this point.");
         }
         else
         {
            leaderboardID = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(leaderboardResourceID);
            // score is passed as a long unchanged. Resolving the leaderboard name works the same
            // way as for achievements.
            Games.Leaderboards.submitScore(pgsHandle.mHelper.getApiClient(), leaderboardID, score);
         }
      }
      else
      {
         if (!pgsHandle.hasDisplayedWarning && !dontShowSignInPrompt)
         {
            pgsHandle.hasDisplayedWarning = true;
            // Leaderboards use their own title and message resources but share the same one-time
            // warning flag.
            DisplaySignInMessage( GetStringUsingResourceName("leaderboards_not_available_title"),
               GetStringUsingResourceName("leaderboards_not_available_message"));
         }
      }
   }

   /**
    * Shares a post with a message and a url.
    * @param message : the message
    * @param webUrl : the url
    */
   public static void ShareAPost(String message, String webUrl)
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         pgsHandle.ShareAPost(message, webUrl);
      }
   }
   
   // User feedback to invite contacts to your app
   public static void InviteToInstallApp(String message, String marketUrl, String webUrl)
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         pgsHandle.InviteToInstallApp(message, marketUrl, webUrl);
      }
   }
   
   /**
    * Check if GooglePlusApp is installed
    * 
    * There is no actual check, this always returns true
    * 
    * @return true
    */
   public static boolean IsGooglePlusAppInstalled()
   {
      // Always true; no check is made.
      return true;
   }
   
   /**
    * Show the Achievements screen
    */
   public static void onShowAchievementsRequested()
   {
      // Unlike the achievement update methods, this shows the sign-in dialog on every call. It
      // ignores hasDisplayedWarning and has no opt-out flag.
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         pgsHandle.onShowAchievementsRequested();
      }
      else
      {
         // Display a message telling the player they should log in
         DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"),
            GetStringUsingResourceName("achievements_not_available_message"));
      }
   }

   /**
    * Show the Leaderboard UI
    */
   public static void onShowLeaderboardsRequested()
   {
      // Same as onShowAchievementsRequested: the dialog shows on every disconnected call.
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
         pgsHandle.onShowLeaderboardsRequested();
      }
      else
      {
         // Display a message telling the player they should log in
         DisplaySignInMessage(GetStringUsingResourceName("leaderboards_not_available_title"),
            GetStringUsingResourceName("leaderboards_not_available_message"));
      }
   }

   /**
    * Create a signIn message dialog and call signIn if yes is clicked
    */
   public static void DisplaySignInMessage()
   {
      DisplaySignInMessage(GetStringUsingResourceName("gPlus_signedIn_title"),
         GetStringUsingResourceName("gPlus_signedIn_message"));
   }

   /**
    * Create a specific Sign in Message dialog and call signIn if yes is clicked
    */
   public static void DisplaySignInMessage(final String title, final String message)
   {
      // The dialog is always built on the UI thread, so this can be called from any thread. It
      // needs the constructor to have run.
      mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
      {
         public void run()
         {
            // Build the dialog to display
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(mPlatformEnvironment
                  .getCurrentActivity());

            myAlertDialog.setTitle(title);
            myAlertDialog.setMessage(message);

            // OK button
            myAlertDialog.setPositiveButton(
               GetStringUsingResourceName("sign_in"),

                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(DialogInterface dialog, int which)
                        {
                           // SignIn posts again to the UI thread and does nothing if Init() has
                           // not run, so the button has no effect before Init().
                           SignIn();
                        }
                     });

            // Cancel Button
            myAlertDialog.setNegativeButton(
               GetStringUsingResourceName("notification_prompt_button_no"),

                     new DialogInterface.OnClickListener()
                     {
                        // The negative button has an empty listener; the dialog's default handling
                        // dismisses it.
                        public void onClick(DialogInterface dialog, int which)
                        {
                           // Do nothing on cancel, dialog should just close
                        }
                     });

            // Display the dialog
            myAlertDialog.show();
         }
      });
   }

   // Whether the Google API client is connected, false before Init()
   public static boolean isGoogleApiClientConnected()
   {
      // Defaults to false so callers before Init() get "not connected" instead of an exception.
      boolean value = false;
      if(pgsHandle !=null)
      {
         value = pgsHandle.isGoogleApiClientConnected();
      
      }
      return (value);
   }
   
   // Loads the cloud save data from the cloud.
   public static void loadFromCloud()
   {
      // The cloud methods check only for the handle, not for the connection. Connection handling
      // is left to the implementation.
      if(pgsHandle != null)
      {
         pgsHandle.loadFromCloud();
      }
   }
   
   // Saves the data into the cloud.
   public static void saveToCloud(String identifier, byte[] data, int[] imagePixels, int width, int height)
   {
      if(pgsHandle != null)
      {
         pgsHandle.saveToCloud(identifier, data, imagePixels, width, height);
      }

   }
   
   // This gets the CloudSave Data information so we can use it. 
   public static byte[] GetcloudSave()
   {
      // Null before Init(), unlike most getters here, which return "" or 0. Callers must handle
      // null.
      byte[] value = null;
      if(pgsHandle != null)
      {
         value = pgsHandle.GetcloudSave();
      }
      
      return (value);
   }
   
   // This gets the CloudSave Descriptor so we can use it.. null before Init().
   public static String GetDescriptor()
   {
      // Also null before Init(); callers must handle null here too.
      String value = null;
      if(pgsHandle != null)
      {
         value = pgsHandle.getDescriptor();
      }
      return (value);
   }
   
   /**
    * Gifting calls need both the handle and a connection, and are dropped otherwise.
    */
   public static void viewGiftingInbox() 
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
    	  pgsHandle.viewGiftingInbox();
      }
   }
   
   public static void acceptPendingRequest(String requestId) 
   {
      if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
      {
    	  pgsHandle.acceptPendingRequest(requestId);
      }
   }
   
   /**
    * Sends a gifting request.
    * @param type : the type of request
    * @param description : the description of the request
    * @param iconFileName : the icon file name of the request
    * @param payload : the payload of the request
    * @param lifeTime : the lifetime of the request
    */
   public static void sendGiftingRequest(int type, String description, String iconFileName, String[] payload, int lifeTime)
   {	
       if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
       {
    	   pgsHandle.sendGiftingRequest( type,  description,  iconFileName, payload, lifeTime );
       }
   }

   /**
    * Gets the ids of all pending accepted requests
    * @return : String array with all the request ids
    */
   public static String[] getPendingAcceptedRequestIds() 
   {
	   // Starts as an empty array, not null, so callers can iterate without a null check when
	   // disconnected.
	   String[] value = {};
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getPendingAcceptedRequestIds();
	   }
	   return value;
   }
     
   /**
    * @return : whether the pending accepted request is consumed
    */
   public static boolean getPendingAcceptedRequestisConsumedForIndex(String rId)
   {
	   // The whole request accessor family returns false, 0, "" or an empty array when
	   // disconnected. These values cannot be told apart from real data.
	   boolean value = false;
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getPendingAcceptedRequestisConsumedForIndex(rId);
	   }
	   return value;
   }
  
   /**
    * @return : the type of the pending accepted request
    */
   public static int getPendingAcceptedRequestTypeForIndex(String rId) 
   {
	   int value = 0;
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getPendingAcceptedRequestTypeForIndex(rId);
	   }
	   return value;
   }

   /**
    * @return : the request id of the pending accepted request
    */
   public static String getPendingAcceptedRequestRequestIdForIndex(String rId) 
   {
	   String value = "";
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getPendingAcceptedRequestRequestIdForIndex(rId);
	   }
	   return value;
   }

   /**
    * @return : the payload of the pending accepted request
    */
   public static String[] getPendingAcceptedRequestPayloadForIndex(String rId)
   {
	   String[] value = {};
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getPendingAcceptedRequestPayloadForIndex(rId);
	   }
	   return value;
   }
  
   /**
    * @return : the sender display name of the pending accepted request
    */
   public static String getPendingAcceptedRequestSenderDisplayNameForIndex(String rId)
   {
	   String value = "";
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getPendingAcceptedRequestSenderDisplayNameForIndex(rId);
	   }
	   return value;
   }

   /**
    * @return : the sender player id of the pending accepted request
    */
   public static String getPendingAcceptedRequestSenderPlayerIdForIndex(String rId) 
   {
	   String value = "";
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getPendingAcceptedRequestSenderPlayerIdForIndex(rId);
	   }
	   return value;
   }
   
   /**
    * @return : the creation timestamp of the pending accepted request
    */
   public static long getPendingAcceptedRequestCreationTimestampForIndex(String rId)
   {
	   // 0 is both the disconnected value and a valid epoch timestamp, so check SignedIn() first
	   // when it matters.
	   long value = 0;
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getPendingAcceptedRequestCreationTimestampForIndex(rId);
	   }
	   return value;
   }

   /**
    * @return : the expiration timestamp of the pending accepted request
    */
   public static long getPendingAcceptedRequestExpirationTimestampForIndex(String rId) 
   {
	   long value = 0;
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getPendingAcceptedRequestExpirationTimestampForIndex(rId);
	   }
	   return value;
   }
   
   /**
    * Gets the ids of all new gift requests
    * @return : String array with all the request ids
    */
   public static String[] getNewGiftRequestIds()
   {
	   // Gift IDs are looked up by request ID in the accessors below, the same way as pending
	   // accepted requests.
	   String[] value = {};
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewGiftRequestIds();
	   }
	   return value;
   }
   
   /**
    * @return : whether the new gift is consumed
    */
   public static boolean getNewGiftisConsumedForRequestID(String rId)
   {
	   boolean value = false;
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewGiftisConsumedForRequestID(rId);
	   }
	   return value;
   }
  
   /**
    * @return : the type of the new gift
    */
   public static int getNewGiftTypeForRequestID(String rId)
   {
	   int value = 0;
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewGiftTypeForRequestID(rId);
	   }
	   return value;
   }

   /**
    * @return : the request id of the new gift
    */
   public static String getNewGiftRequestRequestIdForRequestID(String rId)
   {
	   String value = "";
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewGiftRequestRequestIdForRequestID(rId);
	   }
	   return value;
   }

   /**
    * @return : the payload of the new gift
    */
   public static String[] getNewGiftRequestPayloadForRequestID(String rId)
   {
	   String[] value = {};
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewGiftRequestPayloadForRequestID(rId);
	   }
	   return value;
   }
  
   /**
    * @return : the sender display name of the new gift
    */
   public static String getNewGiftRequestSenderDisplayNameForRequestID(String rId)
   {
	   String value = "";
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewGiftRequestSenderDisplayNameForRequestID(rId);
	   }
	   return value;
   }

   /**
    * @return : the sender player id of the new gift
    */
   public static String getNewGiftRequestSenderPlayerIdForRequestID(String rId)
   {
	   String value = "";
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewGiftRequestSenderPlayerIdForRequestID(rId);
	   }
	   return value;
   }
   
   /**
    * @return : the creation timestamp of the new gift
    */
   public static long getNewGiftCreationTimestampForRequestID(String rId)
   {
	   long value = 0;
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewGiftCreationTimestampForRequestID(rId);
	   }
	   return value;
   }

   /**
    * @return : the expiration timestamp of the new gift
    */
   public static long getNewGiftExpirationTimestampForRequestID(String rId) 
   {
	   long value = 0;
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewGiftExpirationTimestampForRequestID(rId);
	   }
	   return value;
   }

   /**
    * Gets the ids of all new wish requests
    * @return : String array with all the request ids
    */
   public static String[] getNewWishRequestIds()
   {
	   // Wish requests follow the same pattern as gifts, with empty defaults when disconnected.
	   String[] value = {};
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewWishRequestIds();
	   }
	   return value;
   }
   
   /**
    * @return : whether the new wish is consumed
    */
   public static boolean getNewWishisConsumedForRequestID(String rId)
   {
	   boolean value = false;
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewWishisConsumedForRequestID(rId);
	   }
	   return value;
   }
  
   /**
    * @return : the type of the new wish
    */
   public static int getNewWishTypeForRequestID(String rId)
   {
	   int value = 0;
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewWishTypeForRequestID(rId);
	   }
	   return value;
   }

   /**
    * @return : the request id of the new wish
    */
   public static String getNewWishRequestRequestIdForRequestID(String rId)
   {
	   String value = "";
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewWishRequestRequestIdForRequestID(rId);
	   }
	   return value;
   }

   /**
    * @return : the payload of the new wish
    */
   public static String[] getNewWishRequestPayloadForRequestID(String rId)
   {
	   String[] value = {};
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewWishRequestPayloadForRequestID(rId);
	   }
	   return value;
   }
  
   /**
    * @return : the sender display name of the new wish
    */
   public static String getNewWishRequestSenderDisplayNameForRequestID(String rId)
   {
	   String value = "";
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewWishRequestSenderDisplayNameForRequestID(rId);
	   }
	   return value;
   }

   /**
    * @return : the sender player id of the new wish
    */
   public static String getNewWishRequestSenderPlayerIdForRequestID(String rId)
   {
	   String value = "";
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewWishRequestSenderPlayerIdForRequestID(rId);
	   }
	   return value;
   }
   
   /**
    * @return : the creation timestamp of the new wish
    */
   public static long getNewWishCreationTimestampForRequestID(String rId)
   {
	   long value = 0;
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewWishCreationTimestampForRequestID(rId);
	   }
	   return value;
   }

   /**
    * @return : the expiration timestamp of the new wish
    */
   public static long getNewWishExpirationTimestampForRequestID(String rId) 
   {
	   long value = 0;
	   if(pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
	   {
		   value = pgsHandle.getNewWishExpirationTimestampForRequestID(rId);
	   }
	   return value;
   }
   /**
    * Helper method to get strings from string.xml using the name of the resource as a search param
    */
   public static String GetStringUsingResourceName(String resourceName)
   {
      // Looks up strings by resource name in the current activity's package. It needs the
      // constructor to have run.
      int resourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(
         resourceName, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
      // A missing resource is logged and gives "", never null, so dialog titles and buttons may be
      // blank but not null.
      if (resourceID == 0)
      {
         sLog.error("Unable to find resourceID for resourceName = " + resourceName + " Will not be updating this leaderboard at this point.");
      }
      else
      {
         resourceName = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceID);
         return resourceName;
      }
      
      // Reached only when the resource was not found.
      return "";
   }
}

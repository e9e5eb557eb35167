/*
 * Robolectric tests drive the static PlayGameServicesGlu bridge against the LocalPlayServices
 * fake, and every callback it fires is recorded as a fixed-format string in events. setUp resets
 * the fake's static state, seeds two achievements and one leaderboard, clears the implementation
 * singleton, builds the bridge and calls Init. Work the bridge posts to the main looper runs only
 * when idle() drains it, so tests call idle between a request and the assertions on its result.
 * Tests pass game-side keys such as ESPIONAGE_A_AGENT_EXP_002, while the fake is seeded with its
 * own ids; line-level assertions show which key is expected to reach which id.
 */
package com.nordanix.plugins.asocial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.LocalPlayServices;
import com.google.android.gms.common.api.PlayServicesActivity;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesCallbacks;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesImpl;
import com.unity3d.player.UnityPlayer;
import com.velvovan.UnityActivityProvider;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    private Activity activity;
    /**
     * Cleared only by a new test instance or an explicit clear(); tests read the last entry or
     * search it, so the string formats below are part of what the assertions compare.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Each method appends one string; changing a format here breaks the matching assertEquals or
     * contains check.
     */
    private final PlayGameServicesCallbacks callbacks = new PlayGameServicesCallbacks() {
        public void onConnectedToPGS() {
            events.add("connected");
        }

        public void onConnectionFailedToPGS() {
            events.add("connection failed");
        }

        public void onDisconnectedFromPGS() {
            events.add("disconnected");
        }

        public void onAchievementsRetrievalComplete() {
            events.add("achievements");
        }

        public void onLeaderboardScoresRetrievalComplete(String leaderboardName, int timeSpan) {
            events.add("scores " + leaderboardName + " " + timeSpan);
        }

        public void onLeaderboardScoresRetrievalFailed(int statusCode) {
            events.add("scores failed " + statusCode);
        }

        public void onPlayerLeaderboardScoreRetrieved(String leaderboardName, long score) {
            events.add("player score " + leaderboardName + " " + score);
        }

        public void onPeopleLoaded(String result) {
            events.add("people " + result);
        }

        public void onNewGiftsReceived() {
            events.add("gifts");
        }

        public void onNewWishesReceived() {
            events.add("wishes");
        }

        // Concatenating the array prints its identity, or "null" when data is null;
        // reconnectCloudAndAvailability relies on the "null" text.
        public void onCloudLoadNetworkError(int statusCode, int conflictCode, byte[] data) {
            events.add("cloud " + statusCode + " " + conflictCode + " " + data);
        }
    };

    @Before
    public void setUp() {
        // setup() takes the activity to resumed; publishing it in UnityPlayer.currentActivity lets
        // code reading that static see this test's activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The fake's fields are static and shared across tests, so it is reset before seeding.
        LocalPlayServices.reset();
        LocalPlayServices.defineAchievement("achievement-agent-exp-001", "First mission", 0);
        // Ten steps: a 50 percent update is expected to become 5 steps, as
        // achievementsUnlockUpdateAndLoad checks.
        LocalPlayServices.defineAchievement("achievement-agent-exp-002", "Ten missions", 10);
        LocalPlayServices.defineLeaderboard("leaderboard-experience", "Experience");
        // Each test is a new game process: Unity creates the implementation anew.
        ReflectionHelpers.setStaticField(PlayGameServicesImpl.class, "instance", null);
        // The instance is not kept; all later calls go through PlayGameServicesGlu's static
        // methods.
        new PlayGameServicesGlu(new UnityActivityProvider(), callbacks);
        PlayGameServicesGlu.Init(3);
        // Draining here lets anything Init posted finish before a test's first call.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including tasks those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn() {
        PlayGameServicesGlu.SignIn();
        idle();
    }

    @Test
    public void signInSignOutAndFailedConnection() {
        assertFalse(PlayGameServicesGlu.SignedIn());
        signIn();
        assertTrue(events.contains("connected"));
        assertTrue(PlayGameServicesGlu.SignedIn());
        assertEquals("Local Player", PlayGameServicesGlu.GetDisplayName());
        assertEquals("local-player", PlayGameServicesGlu.GetCurrentPlayerID());
        PlayGameServicesGlu.onStop();
        PlayGameServicesGlu.onStart();
        idle();
        assertTrue(PlayGameServicesGlu.SignedIn());
        PlayGameServicesGlu.SignOut();
        idle();
        assertFalse(PlayGameServicesGlu.SignedIn());
        PlayGameServicesGlu.onStop();
        PlayGameServicesGlu.onStart();
        idle();
        assertFalse(PlayGameServicesGlu.SignedIn());
        assertEquals("", PlayGameServicesGlu.GetDisplayName());
        // With no account name the fake cannot connect, so the next sign-in must end with the
        // failure callback as the last event.
        LocalPlayServices.accountName = null;
        signIn();
        assertEquals("connection failed", events.get(events.size() - 1));
    }

    @Test
    public void screensBeforeInitAskToSignIn() {
        // Clearing pgsHandle puts the bridge in its not-initialised state; each screen request
        // then shows an AlertDialog titled after that screen instead of opening it.
        ReflectionHelpers.setStaticField(PlayGameServicesGlu.class, "pgsHandle", null);
        PlayGameServicesGlu.onShowAchievementsRequested();
        idle();
        assertEquals("Achievements", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        PlayGameServicesGlu.onShowLeaderboardsRequested();
        idle();
        assertEquals("Leaderboards", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void achievementsUnlockUpdateAndLoad() {
        // Loading before sign-in shows the sign-in prompt rather than firing the achievements
        // callback.
        PlayGameServicesGlu.LoadAchievements(false);
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Achievements", shadowOf(prompt).getTitle().toString());
        signIn();
        PlayGameServicesGlu.UnlockAchievement("ESPIONAGE_A_AGENT_EXP_001", true);
        PlayGameServicesGlu.UpdateAchievement("ESPIONAGE_A_AGENT_EXP_002", 50f, true);
        // An unknown key is accepted without error; its progress later reads 0.
        PlayGameServicesGlu.UpdateAchievement("NO_SUCH_ACHIEVEMENT", 50f, true);
        idle();
        // 50 percent of the 10 defined steps gives 5 current steps.
        assertEquals(5, LocalPlayServices.achievements.get("achievement-agent-exp-002").getCurrentSteps());
        // Progress is still expected to read 50 after this 20 percent update, so a lower
        // percentage must not reduce it.
        PlayGameServicesGlu.UpdateAchievement("ESPIONAGE_A_AGENT_EXP_002", 20f, true);
        PlayGameServicesGlu.LoadAchievements(false);
        idle();
        assertTrue(events.contains("achievements"));
        // The unlocked one-shot achievement reads as 100.
        assertEquals(100f, PlayGameServicesGlu.GetAchievementProgress("ESPIONAGE_A_AGENT_EXP_001"), 0f);
        assertEquals(50f, PlayGameServicesGlu.GetAchievementProgress("ESPIONAGE_A_AGENT_EXP_002"), 0f);
        assertEquals(0f, PlayGameServicesGlu.GetAchievementProgress("NO_SUCH_ACHIEVEMENT"), 0f);
    }

    @Test
    public void leaderboardScoresAreLoadedAndListed() {
        // Seeded before sign-in so the rival row exists when scores are loaded.
        LocalPlayServices.addScore("leaderboard-experience", "rival-1", "Rival", 900);
        signIn();
        PlayGameServicesGlu.SubmitScore("ESPIONAGE_BOARD_EXPERIENCE_SCORE", 500, true);
        // Only 1200 appears for the local player afterwards, so the earlier 500 is expected to be
        // replaced by the higher score.
        PlayGameServicesGlu.SubmitScore("ESPIONAGE_BOARD_EXPERIENCE_SCORE", 1200, true);
        PlayGameServicesGlu.LoadTopScores("ESPIONAGE_BOARD_EXPERIENCE_SCORE", LeaderboardVariant.TIME_SPAN_ALL_TIME,
                LeaderboardVariant.COLLECTION_PUBLIC, 10);
        idle();
        // The trailing 2 is the time span passed in, LeaderboardVariant.TIME_SPAN_ALL_TIME.
        assertTrue(events.contains("scores ESPIONAGE_BOARD_EXPERIENCE_SCORE 2"));
        assertEquals(2, PlayGameServicesGlu.GetCountForRetrievedLeaderboards("ESPIONAGE_BOARD_EXPERIENCE_SCORE"));
        // Fields are joined with '|': key, leaderboard name, a third field, score, rank, display
        // name and player id; rows come in rank order, 1200 at rank 1 before 900 at rank 2.
        assertEquals("ESPIONAGE_BOARD_EXPERIENCE_SCORE|Experience|1|1200|1|Local Player|local-player",
                PlayGameServicesGlu.GetLeaderboardInfoForIndex("ESPIONAGE_BOARD_EXPERIENCE_SCORE", 0));
        assertEquals("ESPIONAGE_BOARD_EXPERIENCE_SCORE|Experience|1|900|2|Rival|rival-1",
                PlayGameServicesGlu.GetLeaderboardInfoForIndex("ESPIONAGE_BOARD_EXPERIENCE_SCORE", 1));
        // A player-centred load with one result replaces the retrieved rows, so the count drops
        // from 2 to 1; its event carries 1, TIME_SPAN_WEEKLY.
        PlayGameServicesGlu.PlayerCenteredScores("ESPIONAGE_BOARD_EXPERIENCE_SCORE", LeaderboardVariant.TIME_SPAN_WEEKLY,
                LeaderboardVariant.COLLECTION_PUBLIC, 1);
        PlayGameServicesGlu.LoadPlayerLeaderboardScore("ESPIONAGE_BOARD_EXPERIENCE_SCORE", LeaderboardVariant.TIME_SPAN_ALL_TIME,
                LeaderboardVariant.COLLECTION_PUBLIC);
        idle();
        assertTrue(events.contains("scores ESPIONAGE_BOARD_EXPERIENCE_SCORE 1"));
        assertEquals(1, PlayGameServicesGlu.GetCountForRetrievedLeaderboards("ESPIONAGE_BOARD_EXPERIENCE_SCORE"));
        assertTrue(events.contains("player score ESPIONAGE_BOARD_EXPERIENCE_SCORE 1200"));
    }

    @Test
    public void friendsAndSharing() {
        // Seeded before sign-in so the people load returns it.
        LocalPlayServices.friends.add(new Person("friend-1", "Ann", new Person.Name("Ann Smith")));
        signIn();
        PlayGameServicesGlu.GetPeoplePlayingApp();
        idle();
        assertTrue(events.contains("people success"));
        assertEquals(1, PlayGameServicesGlu.GetFriendsCount());
        assertEquals("friend-1", PlayGameServicesGlu.GetFriendsIDAtIndex(0));
        assertEquals("Ann Smith", PlayGameServicesGlu.GetFriendsNameAtIndex(0));
        PlayGameServicesGlu.ShareAPost("Join me", "https://example.com/game");
        // getNextStartedActivity removes intents in start order, so each one is read right after
        // the call that started it.
        assertEquals(PlusShare.ACTION_SHARE, shadowOf(activity).getNextStartedActivity().getAction());
        PlayGameServicesGlu.InviteToInstallApp("Play with me", "market://details?id=com.nordanix.espionage", "https://example.com");
        assertEquals("INSTALL_APP", shadowOf(activity).getNextStartedActivity().getStringExtra("call_to_action"));
    }

    /**
     * Serialises a String array with Java object serialisation; the gift payload accessor is
     * expected to return the same array.
     */
    private static byte[] payload(String... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(values);
        out.close();
        return bytes.toByteArray();
    }

    @Test
    public void giftsAreReceivedAcceptedAndSent() throws Exception {
        signIn();
        PlayGameServicesGlu.sendGiftingRequest(GameRequest.TYPE_GIFT, "A gift", "app_icon", new String[] {"gems", "5"}, 7);
        Intent send = shadowOf(activity).getNextStartedActivity();
        // Sending a gift starts the Play Games request screen; nothing is delivered to the
        // sender's own inbox.
        assertEquals("com.google.android.gms.games.SEND_REQUEST", send.getAction());
        // A gift and a wish arrive; idle delivers them and both callbacks fire.
        GameRequest gift = LocalPlayServices.receiveRequest("friend-1", "Ann", GameRequest.TYPE_GIFT, payload("gems", "5"));
        LocalPlayServices.receiveRequest("friend-2", "Bob", GameRequest.TYPE_WISH, payload("coins"));
        idle();
        assertTrue(events.containsAll(Arrays.asList("gifts", "wishes")));
        assertArrayEquals(new String[] {gift.getRequestId()}, PlayGameServicesGlu.getNewGiftRequestIds());
        assertArrayEquals(new String[] {"gems", "5"}, PlayGameServicesGlu.getNewGiftRequestPayloadForRequestID(gift.getRequestId()));
        assertEquals("Ann", PlayGameServicesGlu.getNewGiftRequestSenderDisplayNameForRequestID(gift.getRequestId()));
        PlayGameServicesGlu.viewGiftingInbox();
        Intent inbox = shadowOf(activity).getNextStartedActivity();
        // Running the inbox screen produces the result intent it sets, which is then handed to the
        // bridge as the launching activity would.
        PlayServicesActivity inboxScreen = Robolectric.buildActivity(PlayServicesActivity.class, inbox).setup().get();
        PlayGameServicesGlu.onActivityResult(10002, Activity.RESULT_OK, shadowOf(inboxScreen).getResultIntent());
        idle();
        // Both the gift and the wish come back accepted and pending.
        assertEquals(2, PlayGameServicesGlu.getPendingAcceptedRequestIds().length);
        assertEquals("friend-1", PlayGameServicesGlu.getPendingAcceptedRequestSenderPlayerIdForIndex(gift.getRequestId()));
        // Cleared so the next assertion sees only what accepting emits.
        events.clear();
        PlayGameServicesGlu.acceptPendingRequest(gift.getRequestId());
        idle();
        // Accepting fires the gifts callback again; the gift leaves the new-gift list and one
        // pending request, the wish, remains.
        assertEquals(Arrays.asList("gifts"), events);
        assertEquals(0, PlayGameServicesGlu.getNewGiftRequestIds().length);
        assertEquals(1, PlayGameServicesGlu.getPendingAcceptedRequestIds().length);
    }

    @Test
    public void reconnectCloudAndAvailability() {
        signIn();
        // The reconnect result is handled synchronously: the disconnect callback is already the
        // last event without idling.
        PlayGameServicesGlu.onActivityResult(9001, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertEquals("disconnected", events.get(events.size() - 1));
        PlayGameServicesGlu.loadFromCloud();
        // A cloud load reports status 0, conflict 0 and null data at once.
        assertEquals("cloud 0 0 null", events.get(events.size() - 1));
        // 0 matches ConnectionResult.SUCCESS under the fake.
        assertEquals(0, PlayGameServicesGlu.IsPlayGameServicesAvailable());
    }
}

/*
 * Holds the app's process-wide session state in static fields: the current AccountInfo, a set of
 * private flags, and many player, market and schedule lists that screens read and replace. The
 * access predicates combine currentUser's premium, status and selected state with those flags, so
 * their results change whenever a setter or resetSession runs. The player-list methods match
 * entries by playerId through indexOfPlayer and copy fields between lists in place, changing
 * shared Player objects rather than cloning them. resetSession and clearLists tear the state down,
 * while the cache-directory methods and the two splash restarts tie the state to an Android
 * Context or Activity.
 */
package de.pelnevan.comuniodroid;

import account.AccountInfo;
import account.CupTab;
import account.ManagerItem;
import account.NewsEntry;
import account.CommunityInfo;

import app.bookmaker.SearchCriteria;
import app.bookmaker.PromoDialog;
import app.bookmaker.ScheduleList;

import app.ui.BaseAdActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 *  Globale Konfiguration: flags, cuenta actual y listas temporales.
 */
public abstract class AppSession
{
   /**
    * activeList starts as an empty list rather than null, and clearLists never touches it, so it
    * keeps its contents across resetSession.
    */
   public static List activeList= new ArrayList();
   public static Vector<NewsEntry> pendingMessages= null;
   public static SearchCriteria userProfile= null;
   public static ArrayList players= null;
   /**
    * players is the master list that mergeServerPlayers, addNewPlayers and applyPlayerData read
    * from or write into; each of them returns at once while it is null.
    */
   public static ArrayList currentRoundPlayers= null;

   /**
    * mergeServerPlayers fills this list and currentRoundPlayers by comparing each player's
    * teamMatchday with currentUser.getAccountType(), and reindexLists numbers sellCount in both.
    */
   public static ArrayList<Player> otherRoundPlayers= null;
   public static ArrayList lineupPlayers= null;
   public static ArrayList transferList= null;
   public static ArrayList marketList= null;
   public static ArrayList watchlist= null;
   /**
    * watchlistItems and bookings are not reset by clearLists, so unlike watchlist and the other
    * lists they survive a resetSession.
    */
   public static ArrayList watchlistItems= null;
   public static ArrayList bidList= null;
   public static ArrayList<ManagerItem> teamNames= null;
   public static ArrayList offerList= null;
   public static ArrayList squadList= null;
   public static ArrayList ownedPlayers= null;
   public static ArrayList lineupList= null;
   public static ArrayList bookings= null;
   public static ArrayList fixtures= null;
   public static ArrayList<CommunityInfo> statusList= null;
   /**
    * sessionData and cacheMap start non-null, and clearLists replaces them with new instances, so
    * any reference kept elsewhere to the old object keeps the old contents.
    */
   public static ScheduleList sessionData= new ScheduleList();
   public static ArrayList pointsList= null;
   public static HashMap cacheMap= new HashMap();

   public static int pendingCount= 0;
   public static int errorCount= 0;
   public static int retryCount= 0;
   public static int totalCount= 0;
   public static int selectedIndex= 0;
   public static int lastIndex= 0;
   public static int sortMode= 0;
   public static int filterMode= 0;
   public static int viewMode= 0;
   /**
    * online defaults to true and is written only by setOnline, which stores the negated argument;
    * isOffline reads it back negated.
    */
   public static boolean online= true;

   public static int selectedPage;
   public static AccountInfo currentUser;
   public static long lastSyncTime= -1;
   public static long syncStartTime= 0;
   public static boolean stateFlag;
   public static boolean dataAllowed;
   public static boolean pendingSave;

   public static boolean isAdsEnabled()
   {
      // Defaults to true and changes only through setAdsEnabled.
      return adsEnabled;
   }


   public static boolean hasActiveSession()
   {
      // This selected-user test is the gate used by isLoggedIn, isLocked, isPrimaryAccount and
      // isSubscribed before they consult paidSubscription.
      return currentUser != null && currentUser.isSelected();
   }

   /** ¿Acceso completo a funcionalidades? */
   public static boolean hasFullAccess()
   {
      // isFavorite grants access before any other check.
      if(currentUser != null && currentUser.isFavorite)
         return true;
      // After the isFavorite check, access comes from a logged-in selected user, any non-zero
      // status, or hasAdFree1 together with syncDone. For example, a user with status 0 who is not
      // selected but has hasAdFree1 gets access exactly when syncDone is true.
      return isLoggedIn() || hasSubscriptionPlan() || (currentUser != null && currentUser.hasAdFree1 && syncDone);
   }

   /**
    * Starts at 2 and is overwritten by detectLanguage or setLanguageIndex; resetSession leaves it
    * as it is.
    */
   private static int languageIndex= 2;
   public static String sessionKey;
   /**
    * Starting empty lets detectLanguage run on its first call; it fills the code once and then
    * keeps it.
    */
   public static String languageCode= "";
   /**
    * -1 means no destination is set, and restartFromSplash then passes the news menu id instead.
    */
   public static int targetActivity= -1;
   private static boolean adsEnabled= true;

   public static boolean germanMode;
   public static PromoDialog dialogFactory;

   /**
    * Most of these flags are written through the synchronized setters below, while the predicates
    * read them directly; resetSession sets all of them to false except loginRequired and
    * sessionTimeout.
    */
   private static boolean loginPending;
   private static boolean activityPending;
   private static boolean guestMode;
   private static boolean offlineMode;
   private static boolean syncDone;
   private static boolean paidSubscription;
   private static boolean purchased;
   private static boolean forcedUpdate;
   private static boolean maintenanceMode;
   private static boolean loginRequired;
   /**
    * Stored through setSessionTimeout and returned by getSessionTimeout; resetSession keeps the
    * value.
    */
   private static int sessionTimeout;

   public static int pendingRequests;
   public static boolean debugMode;
   /**
    * Stays null until setImageCacheDir runs, and trimImageCache returns without work while it is
    * null.
    */
   public static File imageCacheDir;
   /**
    * Written by initCacheDirectory and always ending with "/", so setImageCacheDir can append a
    * subfolder name directly.
    */
   public static String cacheRoot;

   public static boolean isForcedUpdate()
   {
      return forcedUpdate;
   }

   /**
    * The order of checks matters: premium, then a non-zero status, then the selected state
    * deciding through paidSubscription, and only then the guest or sync flags.
    */
   public static boolean isSessionActive()
   {
      if(currentUser == null)
         return false;
      if(currentUser.isPremium())
         return true;
      if(currentUser.getStatus() != 0)
         return true;
      // For example, a selected user who is not premium and has status 0 gets exactly
      // paidSubscription here, and guestMode and syncDone are never read.
      if(currentUser.isSelected())
         return paidSubscription;
      return guestMode || syncDone;
   }

   public static boolean isOnlineMode()
   {
      if(currentUser == null)
         return false;
      // Premium users who are not selected still depend on activityPending or syncDone, unlike in
      // isSessionActive.
      if(currentUser.isPremium())
      {
         if(currentUser.isSelected())
            return true;
         return activityPending || syncDone;
      }
      // Past the premium branch the rules match isSessionActive, except that activityPending takes
      // the place of guestMode.
      if(currentUser.getStatus() != 0)
         return true;
      if(currentUser.isSelected())
         return paidSubscription;
      return activityPending || syncDone;
   }

   public static boolean isPrimaryAccount()
   {
      // Without a selected user, including when currentUser is null, the answer is syncDone alone.
      if(hasActiveSession())
         return paidSubscription;
      return syncDone;
   }

   public static boolean hasSubscriptionPlan()
   {
      // Any non-zero status counts, whatever its sign or size.
      return currentUser != null && currentUser.getStatus() != 0;
   }

   public static boolean isLocked()
   {
      // Holds only for a selected premium user with no purchase recorded.
      return currentUser != null && currentUser.isPremium() && !purchased && hasActiveSession();
   }

   public static boolean isFreeAccess()
   {
      // The two cases split on selection: isLocked needs a selected premium user, while the second
      // branch needs a premium user who is not selected and not offline. A selected premium user
      // with purchased set therefore gets false.
      if(isLocked())
         return true;
      if(currentUser != null)
         return currentUser.isPremium() && !offlineMode && !currentUser.isSelected();
      return false;
   }

   public static boolean isPaidOnly()
   {
      // True for a user with a non-zero status whom isFreeAccess does not already cover.
      return hasSubscriptionPlan() && !isFreeAccess();
   }

   public static boolean isTrialUser()
   {
      return currentUser != null && currentUser.proPlayer;
   }

   public static boolean isLoggedIn()
   {
      // Requires a selected user plus either a paid flag or a non-zero status.
      return hasActiveSession() && (paidSubscription || hasSubscriptionPlan());
   }

   public static boolean isAdvancedView()
   {
      return currentUser != null && currentUser.hasEm2021;
   }

   public static synchronized void setLoginRequired(boolean pending)
   {
      // loginRequired is read by isAdminOfDay and canAccessFeatures, and resetSession does not
      // clear it.
      loginRequired= pending;
   }

   public static boolean needsLogin()
   {
      // True as soon as any of the three holds, offline mode included.
      return isConnected() || isOnlineMode() || offlineMode;
   }

   public static boolean isFullyConnected()
   {
      // isConnected returns true for every premium user, but isOnlineMode does not, so a premium
      // user who is not selected also needs activityPending or syncDone here.
      return isConnected() && isOnlineMode() && isSessionActive();
   }

   public static synchronized void setActivityPending(boolean pending)
   {
      activityPending= pending;
   }

   /** Copia profunda de cada Player en la lista de origen. */
   public static ArrayList

   copyPlayers(ArrayList source)
   {
      // source must be non-null and hold only Player objects. Each entry is rebuilt through the
      // Player copy constructor.
      ArrayList copied= new ArrayList();
      Player p;
      for(Object player: source)
      {
         p= (Player)player;
         copied.add(new Player(p));
      }
      return copied;
   }

   /** Posición del jugador con ese ID en la lista, o -1. */
   public static int indexOfPlayer(int appId, ArrayList players)
   {
      // players must be non-null and hold only Player objects, or the size call or the cast
      // throws.
      int pos= -1;
      int i= 0;
      int size= players.size();
      // Linear scan that stops at the first hit, so with duplicate IDs the lowest index is
      // returned. The callers run it once per element, which costs size times size.
      while(pos == -1 && i < size)
      {
         // i is not advanced on a hit, so pos equals the index checked. For IDs 5, 7, 7 and appId
         // 7, index 0 misses, index 1 sets pos to 1 and the loop stops.
         if(appId == ((Player)players.get(i)).playerId)
            pos= i;
         else ++i;
      }
      return pos;
   }

   /** Copia stats de la lista fuente a la destino; marca flagG. */
   public static void copyPlayerStats(ArrayList newList, ArrayList oldList)
   {
      // With either list null, nothing is changed, not even flagG.
      if(newList == null || oldList == null)
         return;
      Player n;
      Player old;
      int listPos;
      int i= 0;
      int size= newList.size();
      while(i < size)
      {
         n= (Player)newList.get(i);
         listPos= indexOfPlayer(n.playerId, oldList);
         if(listPos != -1)
         {
            old= (Player)oldList.get(listPos);
            // Matching is by playerId; the old entry's score, points state, draft numbers and
            // captain and sold flags are copied onto the new entry, and oldList itself is only
            // read.
            n.cardPoints= old.lastScore;
            n.defaultState= old.pointsState;
            n.cardRank= old.draftValue;
            n.cardValue= old.draftRank;
            n.cardRankAlt= old.draftPoints;
            n.flagA= old.isCaptain;
            n.flagB= old.isSold;
            // Entries not found in oldList get flagG false, so flags from an earlier run are not
            // carried over.
            n.flagG= true;
         }
         else
            n.flagG= false;
         // n is the same object already taken from newList, so this set leaves the list
         // structurally unchanged; the change was made through n.
         newList.set(i, n);
         ++i;
      }
   }

   /**
    * sellCount becomes each player's position in its list. A Player object held in more than one
    * list ends with the index from the list processed last; one at index 3 in players and index 0
    * in currentRoundPlayers ends with 0.
    */
   public static void reindexLists()
   {
      int i= 0;
      if(players != null)
         while(i < players.size())
         {
            ((Player)players.get(i)).sellCount= i;
            ++i;
         }
      if(currentRoundPlayers != null)
      {
         i= 0;
         while(i < currentRoundPlayers.size())
         {
            ((Player)currentRoundPlayers.get(i)).sellCount= i;
            ++i;
         }
      }
      if(otherRoundPlayers != null)
         for(i= 0; i < otherRoundPlayers.size(); ++i)
            ((Player)otherRoundPlayers.get(i)).sellCount= i;
   }
   /** Reparte los jugadores recibidos entre currentRoundPlayers/otherRoundPlayers y actualiza players. */

   public static void mergeServerPlayers(ArrayList betaList)
   {
      Player updatedPlayer;
      Player oldPlayer;
      // A null currentRoundPlayers or otherRoundPlayers is not checked here, so those lists must
      // be prepared before this is called.
      if(players == null || betaList == null)
         return;
      int listPos;
      int betaListSize= betaList.size();
      for(int i= 0; i < betaListSize; ++i)
      {
         updatedPlayer= (Player)betaList.get(i);
         listPos= indexOfPlayer(updatedPlayer.playerId, players);
         if(listPos != -1)
         {
            oldPlayer= (Player)players.get(listPos);
            // A matched player can end up twice: the new object is appended to a round list while
            // its fields are copied onto the existing entry in players. With account type 5 and an
            // update whose teamMatchday is 5, both happen.
            int mday= updatedPlayer.teamMatchday;
            // Only matched players with a positive teamMatchday are sorted into the round lists.
            // Unmatched players further down are always added to one of them, whatever their
            // matchday. currentUser and both round lists must be non-null whenever betaList has
            // entries.
            if(mday > 0)
               if(mday == currentUser.getAccountType())
                  currentRoundPlayers.add(updatedPlayer);
               else otherRoundPlayers.add(updatedPlayer);
            // The existing entry is overwritten only for the current round and when the incoming
            // copy is not a newer transfer. The old object is kept, so other references to it see
            // the update.
            if(!updatedPlayer.isTransferNewer(oldPlayer) && updatedPlayer.teamMatchday == currentUser.getAccountType())
            {
               oldPlayer.deadlineDate= updatedPlayer.deadlineDate;
               oldPlayer.shortLabel= updatedPlayer.shortLabel;
               oldPlayer.totalPoints= updatedPlayer.totalPoints;
               oldPlayer.opponentName= updatedPlayer.opponentName;
               oldPlayer.teamMatchday= updatedPlayer.teamMatchday;
               oldPlayer.marketValue= updatedPlayer.marketValue;
               oldPlayer.offerStatus= updatedPlayer.offerStatus;
               oldPlayer.statusLabel= updatedPlayer.statusLabel;
               // A null lineup in the update keeps the existing one.
               if(updatedPlayer.lineup != null)
                  oldPlayer.lineup= updatedPlayer.lineup;
               // oldPlayer is the entry already stored at listPos, so this set keeps the same
               // object in place.
               players.set(listPos, oldPlayer);
            }
         }
         else
         {
            // Pending players are skipped by the hasPlayed branch of addNewPlayers.
            updatedPlayer.isPending= true;
            // An unmatched player with teamMatchday 0 goes to otherRoundPlayers unless the account
            // type is also 0.
            if(updatedPlayer.teamMatchday == currentUser.getAccountType())
               currentRoundPlayers.add(updatedPlayer);
            else otherRoundPlayers.add(updatedPlayer);
         }
      }
   }
   /** Copia estados de detailedList a listToUpdate por ID (updateLocalPlayers). */

   public static void updateLocalPlayers(ArrayList listToUpdate, ArrayList detailedList)
   {
      int listPos;
      Player updatedPlayer;
      Player oldPlayer;
      // A null on either side leaves listToUpdate unchanged.
      if(listToUpdate == null || detailedList == null)
         return;
      int detailedListSize= detailedList.size();
      for(int i= 0; i < detailedListSize; ++i)
      {
         updatedPlayer= (Player)detailedList.get(i);
         listPos= indexOfPlayer(updatedPlayer.playerId, listToUpdate);
         if(listPos != -1)
         {
            oldPlayer= (Player)listToUpdate.get(listPos);
            // Captain, sold and last score are always taken from the incoming player, with no
            // check for default values, unlike injury, warning text and points state below.
            oldPlayer.isCaptain= updatedPlayer.isCaptain;
            oldPlayer.isSold= updatedPlayer.isSold;
            oldPlayer.lastScore= updatedPlayer.lastScore;
            // Injury is taken only while the local status is ok; once it is something else, later
            // updates do not overwrite it.
            if(oldPlayer.injury == Player.InjuryStatus.ok)
               oldPlayer.injury= updatedPlayer.injury;
            // An empty warning keeps the local one, so warningText must be non-null on incoming
            // players.
            if(updatedPlayer.warningText.length() > 0)
               oldPlayer.warningText= updatedPlayer.warningText;
            // PointsState.none does not overwrite a known state.
            if(updatedPlayer.pointsState != Player.PointsState.none)
               oldPlayer.pointsState= updatedPlayer.pointsState;
            // The injured and leader flags are also overwritten unconditionally, unlike the injury
            // status guarded above.
            oldPlayer.isInjured= updatedPlayer.isInjured;
            oldPlayer.isLeader= updatedPlayer.isLeader;
            // sortOrder -1 is treated as unset and filled once; any other local value is kept.
            if(oldPlayer.sortOrder == -1)
               oldPlayer.sortOrder= updatedPlayer.sortOrder;
            listToUpdate.set(listPos, oldPlayer);
         }
      }
   }
   /** Copia datos de plOnline a pl2days por ID y añade a pl2days los jugadores que faltan (mergeTransfers). */

   public static void mergeTransfers(ArrayList pl2days, ArrayList plOnline)
   {
      Player player;
      Player player2;
      if(pl2days == null || plOnline == null)
         return;
      int playerPos;
      // The size is fixed before the loop, and this loop only replaces entries, so the count stays
      // valid.
      int pl2daysSize= pl2days.size();
      for(int i= 0; i < pl2daysSize; ++i)
      {
         player= (Player)pl2days.get(i);
         playerPos= indexOfPlayer(player.playerId, plOnline);
         if(playerPos != -1)
         {
            player2= (Player)plOnline.get(playerPos);
            // For a match, draft and live state are copied, while the online isCaptain, isSold and
            // sortOrder land in flagA, flagB and sortKeyFirst; the pl2days entry's own isCaptain,
            // isSold and sortOrder stay as they were.
            player.draft= player2.draft;
            player.liveState= player2.liveState;
            player.flagA= player2.isCaptain;
            player.flagB= player2.isSold;
            player.flagC= player2.flagC;
            player.sortKeyFirst= player2.sortOrder;
            player.flagG= true;
         }
         else
            player.flagG= false;
         // Each entry is written back whether or not it matched, so flagG is reset to false for
         // players no longer online.
         pl2days.set(i, player);
      }
      int plOnlineSize= plOnline.size();
      // plOnlineSize is read after the first loop, and that loop never grows pl2days. Appended
      // entries are plOnline's own objects, so clearing isCaptain, isSold and sortOrder also
      // changes them inside plOnline. A repeated ID in plOnline is added only once, because the
      // second search finds the copy just appended.
      for(int i= 0; i < plOnlineSize; ++i)
      {
         player= (Player)plOnline.get(i);
         playerPos= indexOfPlayer(player.playerId, pl2days);
         if(playerPos == -1)
         {
            // The previous values are saved before isCaptain, isSold and sortOrder are cleared, so
            // added entries keep their online state in flagA, flagB and sortKeyFirst.
            player.flagA= player.isCaptain;
            player.flagB= player.isSold;
            player.sortKeyFirst= player.sortOrder;
            player.flagG= true;
            player.flagH= true;
            player.isCaptain= false;
            player.isSold= false;
            player.sortOrder= 0;
            // flagH marks only appended entries. With pl2days IDs 1 and 2 and plOnline IDs 2 and
            // 3, entry 1 gets flagG false, entry 2 gets flagG true, and player 3 is appended with
            // flagG and flagH true.
            pl2days.add(player);
         }
      }
   }
   /** Actualiza recentTransferList desde players y añade los jugadores de esa jornada que faltan. */

   public static void addNewPlayers(ArrayList recentTransferList, long matchday, boolean doit)
   {
      Player playerActive;
      Player player;
      // Both lists must be non-null; otherwise nothing is refreshed, added or sorted.
      if(recentTransferList == null || players == null)
         return;
      // Matching entries in recentTransferList are refreshed in place. Otherwise a player of this
      // matchday is added if it has played and is not pending. With doit set, a matchday player
      // whose offer is not processed is also added and marked hasPlayed.
      for(int i= 0; i < players.size(); ++i)
      {
         playerActive= (Player)players.get(i);
         int p= indexOfPlayer(playerActive.playerId, recentTransferList);
         if(p != -1)
         {
            player= (Player)recentTransferList.get(p);
            player.deadlineDate= playerActive.deadlineDate;
            player.shortLabel= playerActive.shortLabel;
            player.offerStatus= playerActive.offerStatus;
            player.statusLabel= playerActive.statusLabel;
            player.marketValue= playerActive.marketValue;
            player.opponentName= playerActive.opponentName;
            player.teamMatchday= playerActive.teamMatchday;
            player.totalPoints= playerActive.totalPoints;
            // The entry is the same object fetched at p, so the set only writes it back in place.
            recentTransferList.set(p, player);
         }
         else if(playerActive.matchday == matchday && playerActive.hasPlayed && !playerActive.isPending)
            recentTransferList.add(playerActive);
         else if(doit && playerActive.matchday == matchday && playerActive.offerStatus != Player.OfferStatus.processed)
         {
            // The object added is the players entry itself, so hasPlayed also becomes true in
            // players. With matchday 10, a matchday-10 player that has not played and whose offer
            // is not processed is added only when doit is true.
            playerActive.hasPlayed= true;
            recentTransferList.add(playerActive);
         }
      }
      // Collections.sort uses Player's natural ordering, so Player must be Comparable.
      Collections.sort(recentTransferList);
   }
   /** Marca hasPlayed en los jugadores del prevList. */

   public static void markPlayersNew(ArrayList prevList)
   {
      // Sets hasPlayed on every entry of the list; that flag is what the first add branch of
      // addNewPlayers tests.
      if(prevList != null)
         for(int i= 0; i < prevList.size(); ++i)
            ((Player)prevList.get(i)).hasPlayed= true;
   }





   public static int getTeamId()
   {
      // -1 signals no user; getMatchdayIndex below uses 0 for the same case.
      if(currentUser == null)
         return -1;
      return currentUser.getBudget();
   }

   public static int getCoinBalance()
   {
      // Uses the same -1 convention as getTeamId when no user is set.
      if(currentUser == null)
         return -1;
      return currentUser.getPoints();
   }

   public static int getMatchdayIndex()
   {
      if(currentUser != null)
         return currentUser.getAccountType();
      return 0;
   }

   public static boolean hasAutoEnroll()
   {
      if(currentUser == null)
         return false;
      return currentUser.isLastPointsAlerts();
   }

   public static boolean isMarketOpen()
   {
      return currentUser != null && currentUser.hasAdFree6;
   }

   public static int getLanguageIndex()
   {
      return languageIndex;
   }

   public static boolean isMatchDay()
   {
      if(currentUser == null)
         return false;
      return currentUser.hasLastPoints;
   }

   public static boolean isLeagueOpen()
   {
      return currentUser != null && currentUser.hasWc2022;
   }

   public static boolean isBetaUser()
   {
      if(currentUser == null)
         return false;
      return currentUser.dirty;
   }

   public static boolean isAdminOfDay(int pageType)
   {
      if(currentUser == null)
         return false;
      // loginRequired alone is enough; maintenance mode counts only on the page matching the
      // user's account type.
      return loginRequired || (maintenanceMode && pageType == currentUser.getAccountType());
   }

   public static boolean isTransferWindow()
   {
      if(currentUser == null)
         return false;
      return currentUser.hasEm2024;
   }

   public static boolean isAwardsOpen()
   {
      return currentUser != null && currentUser.hasTestPurchase;
   }

   public static boolean isWinterHost()
   {
      // Each host check passes one fixed domain string to isHost, so every one of them is false
      // without a user or with a null domain.
      return isHost("www.wintercomunio.com");
   }

   public static boolean isAmericaHost()
   {
      return isHost("america.comunio.com");
   }

   public static boolean isTurkeyHost()
   {
      return isHost("www.comunio.com.tr");
   }

   public static boolean isGermanHost()
   {
      return isHost("www.comunio.de");
   }

   public static boolean isSegundaHost()
   {
      return isHost("www.comuniodesegunda.es");
   }

   public static boolean isDevHost()
   {
      return isHost("core02.dev.comunio.net");
   }

   public static boolean isSpanishHost()
   {
      return isHost("www.comunio.es");
   }

   private static boolean isHost(String testHost)
   {
      // Exact, case-sensitive match on the whole domain string; false without a user or domain.
      return currentUser != null && currentUser.getDomain() != null && currentUser.getDomain().compareTo(testHost) == 0;
   }

   public static boolean isGermanDefault()
   {
      // germanMode is set only by detectLanguage, and isGermanHost already returns false without a
      // user, so the null check below never changes the result.
      if(!germanMode)
         return false;
      if(!isGermanHost())
         return false;
      if(currentUser == null)
         return false;
      return currentUser.hasStatistics;
   }

   public static boolean isPreseasonOpen()
   {
      return currentUser != null && currentUser.hasBundle;
   }

   public static boolean canAccessFeatures()
   {
      // needsLogin can be true from offlineMode alone, so this may return true even while
      // currentUser is null.
      return (currentUser != null && currentUser.isSelected()) || needsLogin() || loginRequired;
   }

   public static boolean isDataEnabled()
   {
      // All three must hold: dataAllowed, germanMode from detectLanguage and an exact match on the
      // German host string.
      return dataAllowed && germanMode && isGermanHost();
   }

   public static String getUserName()
   {
      if(currentUser == null)
         return null;
      return currentUser.getPasswordHash();
   }

   public static String getTeamName(int id)
   {
      // Falls back to the decimal ID, for example "42", when teamNames is null or holds no entry
      // with that previousRank. The first match wins.
      String teamId= Integer.toString(id);
      if(teamNames != null)
      {
         int i= 0;
         while(i < teamNames.size())
         {
            // The match is on the previousRank field of each ManagerItem, not on its position in
            // teamNames.
            if(id == ((ManagerItem)teamNames.get(i)).previousRank)
            {
               teamId= ((ManagerItem)teamNames.get(i)).managerName;
               break;
            }
            else ++i;
         }
      }
      return teamId;
   }

   public static boolean isVerified()
   {
      return currentUser != null && currentUser.isFavorite;
   }

   public static boolean isConnected()
   {
      if(currentUser != null)
      {
         if(currentUser.isPremium())
            return true;
         if(currentUser.getStatus() != 0)
            return true;
         // This follows isSessionActive except that loginPending takes the place of guestMode in
         // the last case.
         return currentUser.isSelected() ? paidSubscription : loginPending || syncDone;
      }
      return false;
   }

   public static boolean isSubscribed()
   {
      // A non-zero status alone does not count here; only isAdmin, a selected user with
      // paidSubscription, or proPlayer.
      return (currentUser != null && currentUser.isAdmin) || (hasActiveSession() && paidSubscription) || isTrialUser();
   }

   public static String[] toStringArray()
   {
      int i;
      String[] p= null;
      if(statusList != null)
      {
         // Returns null when statusList is null and an empty array when it is empty.
         p= new String[statusList.size()];
         i= 0;
         while(i < statusList.size())
         {
            // Each entry is rendered through CommunityInfo.toString, in list order.
            p[i]= ((CommunityInfo)statusList.get(i)).toString();
            ++i;
         }
      }
      return p;
   }

   public static void detectLanguage()
   {
      // Runs only once, while languageCode is null or empty. Later locale changes are ignored
      // until languageCode is cleared.
      if(languageCode != null && !languageCode.isEmpty())
         return;
      languageCode= Locale.getDefault().getLanguage();
      // Without a user every language gets index 2. Only "de" also sets germanMode, and nothing
      // here ever resets it to false.
      if(currentUser == null)
      {
         if(languageCode.startsWith("de"))
         {
            languageIndex= 2;
            germanMode= true;
         }
         else if(languageCode.startsWith("es"))
            languageIndex= 2;
         else languageIndex= 2;
      }
      else if(languageCode.startsWith("de"))
      {
         // With a user, the index comes from one of three per-user fields chosen by language
         // prefix: "de" uses matomoLevel, "es" uses notifyLevel and everything else uses
         // infonlineLevel.
         languageIndex= currentUser.matomoLevel;
         germanMode= true;
      }
      else if(languageCode.startsWith("es"))
         languageIndex= currentUser.notifyLevel;
      else languageIndex= currentUser.infonlineLevel;
   }

   public static void setLanguageIndex(int index)
   {
      languageIndex= index;
   }

   public static synchronized void setForcedUpdate(boolean pending)
   {
      forcedUpdate= pending;
   }

   public static synchronized void setOfflineMode(boolean pending)
   {
      offlineMode= pending;
   }

   public static synchronized void setSyncDone(boolean pending)
   {
      syncDone= pending;
   }

   public static synchronized void setPaidSubscription(boolean pending)
   {
      paidSubscription= pending;
   }

   public static synchronized void setMaintenanceMode(boolean pending)
   {
      maintenanceMode= pending;
   }

   public static synchronized void setOnline(boolean pending)
   {
      // The argument is inverted: passing true sets online to false, so isOffline() then returns
      // true.
      online= !pending;
   }

   public static synchronized void setSessionTimeout(int ms)
   {
      sessionTimeout= ms;
   }

   public static int getSessionTimeout()
   {
      return sessionTimeout;
   }

   public static synchronized void setLoginPending(boolean pending)
   {
      loginPending= pending;
   }

   public static synchronized void setGuestMode(boolean pending)
   {
      guestMode= pending;
   }

   /**
    * Package-private and also called by setImageCacheDir, which depends on cacheRoot being set
    * here first.
    */
   static void initCacheDirectory(Context ctx)
   {
      // From API 23 the cache lives in internal app storage; older versions use the app folder on
      // external storage. cacheRoot always ends with "/".
      if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         cacheRoot= ctx.getFilesDir().getAbsolutePath() + "/" + "cache" + "/";
      else cacheRoot= Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + ctx.getApplicationInfo().packageName + "/cache" + "/";
      File f= new File(cacheRoot);
      // The result of mkdirs is not checked, so a failed creation goes unnoticed here.
      if(!f.exists())
         f.mkdirs();
   }

   public static void setAdsEnabled(boolean ads)
   {
      adsEnabled= ads;
   }

   /** Borra las imágenes "s*" más antiguas que lifeCount días. */
   public static void trimImageCache(int lifeCount)
   {
      long now;
      try
      {
         if(imageCacheDir == null)
            return;
         // The time is taken once, so every file in the scan is compared with the same instant.
         now= Calendar.getInstance().getTimeInMillis();

         // Only regular files whose names start with "s" are candidates. Any exception during the
         // scan ends it silently, and files already deleted stay deleted.
         for(File p: imageCacheDir.listFiles())
         {
            // The L suffix makes the product a long, so large day counts do not overflow int; 7
            // days gives 7 * 86400000 = 604800000 ms. The test is strict, so a file exactly
            // lifeCount days old is kept, and lifeCount 0 removes every matching file older than
            // now.
            if(p.isFile() && p.getName().startsWith("s") && (now - p.lastModified()) > lifeCount * 86400000L)
            {
               // A failed delete is logged and the scan moves on to the next file.
               if(!p.delete())
                  Logging.Write("State", "trim image cache can not delete " + p.getName());
            }
         }
      }
      catch(Exception e)
      {
      }
   }

   public static synchronized void setImageCacheDir(Context ctx, String imgCache)
   {
      // cacheRoot is recomputed first, so imgCache is resolved relative to it and should not start
      // with "/".
      initCacheDirectory(ctx);
      // For imgCache "img" the folder becomes cacheRoot followed by img, directly inside the cache
      // directory created by initCacheDirectory.
      imageCacheDir= new File(cacheRoot + imgCache);
      if(!imageCacheDir.exists())
         imageCacheDir.mkdirs();
   }

   public static void showMessage(BaseAdActivity ctx, int titleId, int textId, boolean doit)
   {
      Dialog df;
      // A null activity returns silently, with no dialog and no log.
      if(ctx == null)
         return;
      // When the factory is used, titleId is not read at all.
      if(dialogFactory != null && dialogFactory.isUsable())
         df= dialogFactory.createDialog(ctx, textId, doit);
      else
         df= ComunioDialogFragment.createTextDialog(ctx, ctx.getString(titleId), ctx.getString(textId), doit);
      // Either path yields a Dialog that is shown at once; doit is handed unchanged to whichever
      // builder is used.
      df.show();
   }

   private static void applyPlayerData(ArrayList source)
   {
      // Copies display fields from players into the entries of source, not the other way round.
      // Players missing from players are left as they are, and a null lineup in players keeps the
      // source lineup.
      if(players == null || source == null)
         return;
      Player flp;
      Player mp;
      int plistPos;
      int sourceSize= source.size();
      for(int i= 0; i < sourceSize; ++i)
      {
         flp= (Player)source.get(i);
         plistPos= indexOfPlayer(flp.playerId, players);
         if(plistPos != -1)
         {
            mp= (Player)players.get(plistPos);
            flp.position= mp.position;
            flp.gamePoints= mp.gamePoints;
            flp.info= mp.info;
            flp.goals= mp.goals;
            flp.matchPoints= mp.matchPoints;
            flp.statusDetail= mp.statusDetail;
            if(mp.lineup != null)
               flp.lineup= mp.lineup;
            source.set(i, flp);
         }
      }
   }

   /**
    * Only references are dropped; list objects still held by screens or adapters stay usable but
    * are no longer the shared ones.
    */
   public static void clearLists()
   {
      pendingMessages= null;
      players= null;
      currentRoundPlayers= null;
      otherRoundPlayers= null;
      transferList= null;
      marketList= null;
      watchlist= null;
      bidList= null;
      squadList= null;
      offerList= null;
      teamNames= null;
      ownedPlayers= null;
      lineupList= null;
      fixtures= null;
      // The schedule and cache map are replaced with fresh empty objects, not set to null, so
      // callers can use them without a null check.
      sessionData= new ScheduleList();
      cacheMap= new HashMap();
      pointsList= null;
      lineupPlayers= null;
      userProfile= null;
      statusList= null;
   }

   public static void refreshLists()
   {
      // Both calls return at once for a null list or while players is null.
      applyPlayerData(currentRoundPlayers);
      applyPlayerData(otherRoundPlayers);
   }

   /** Resetea la sesión: currentUser, flags y listas (resetSession). */
   public static void resetSession(Activity activityInst)
   {
      // Flags are reset before the lists are cleared. loginRequired, sessionTimeout, languageIndex
      // and languageCode survive a reset. The activity's Application must be a
      // ComdroidApplication.
      currentUser= null;
      loginPending= false;
      activityPending= false;
      guestMode= false;
      paidSubscription= false;
      purchased= false;
      syncDone= false;
      offlineMode= false;
      forcedUpdate= false;
      maintenanceMode= false;
      // The CupTab cache is reset before clearLists, so both caches are empty by the time the
      // lineup store is cleared.
      CupTab.resetCache();
      clearLists();
      // With the factory gone, showMessage falls back to the plain text dialog until a new
      // dialogFactory is assigned.
      dialogFactory= null;
      ((ComdroidApplication)activityInst.getApplication()).getLineupStore().clear();
   }

   /** Vuelve a la SplashScreen forzando la vista de cuenta. */
   public static void showAccountView(Activity activity)
   {
      // The logout call with false comes before the intent is built, so the splash screen starts
      // after session teardown has been requested.
      ComdroidApi.logout(activity, false);
      Intent intent= new Intent(activity, SplashScreen.class);
      intent.putExtra("forceAccountView", true);
      View view= activity.findViewById(R.id.drawer_layout);
      DrawerLayout layout;
      // The drawer is closed only when the activity's layout has a DrawerLayout with that id;
      // other layouts skip the step.
      if(view instanceof DrawerLayout)
         layout= (DrawerLayout)view;
      else layout= null;
      if(layout != null)
         layout.closeDrawers();
      // The destination is always the news menu id here, whatever targetActivity holds.
      intent.putExtra("activity", R.id.menu_news);
      // Unlike restartFromSplash, this starts and finishes without checking whether the activity
      // is already finishing or destroyed.
      activity.startActivity(intent);
      activity.finish();
   }

   /** Vuelve a la SplashScreen con targetActivity como destino. */
   public static void restartFromSplash(Activity activity)
   {
      ComdroidApi.logout(activity, false);
      Intent intent= new Intent(activity, SplashScreen.class);
      intent.putExtra("forceAccountView", false);
      View view= activity.findViewById(R.id.drawer_layout);
      DrawerLayout layout;
      if(view instanceof DrawerLayout)
         layout= (DrawerLayout)view;
      else layout= null;
      if(layout != null)
         layout.closeDrawers();
      // -1 means no target was set, so the default screen id is passed instead.
      int activityId= targetActivity;
      if(activityId != -1)
         intent.putExtra("activity", activityId);
      else intent.putExtra("activity", R.id.menu_news);
      // Skips the restart if the activity is already going away, so neither startActivity nor
      // finish is called twice.
      if(!activity.isFinishing() && !activity.isDestroyed())
      {
         activity.startActivity(intent);
         activity.finish();
      }
   }

   public static boolean isOffline()
   {
      return !AppSession.online;
   }

   /** Búsqueda de jugador en ownedPlayers por ID. */
   public static Player findPlayerById(int playerId)
   {
      // Returns the first owned player with that ID, or null when none matches or ownedPlayers is
      // null.
      if(ownedPlayers != null)
         for(int i= 0; i < ownedPlayers.size(); ++i)
            if(((Player)ownedPlayers.get(i)).playerId == playerId)
               return (Player)ownedPlayers.get(i);
      return null;
   }

   /** Pasa hasLink, pointsAdjust, bidCount y bonus de otherRoundPlayers aceptados a ownedPlayers. */
   public static void mergeUpdatedPlayers()
   {
      // Either list null means nothing is copied.
      if(otherRoundPlayers == null || ownedPlayers == null)
         return;
      Player player1;
      Player player2;
      int listPos;
      int otherRoundPlayersSize= otherRoundPlayers.size();
      for(int i= 0; i < otherRoundPlayersSize; ++i)
      {
         player1= (Player)otherRoundPlayers.get(i);
         // Only accepted offers with hasLink are carried over, and only to players already in
         // ownedPlayers. Everything else is left untouched.
         if(player1.hasLink && player1.offerStatus == Player.OfferStatus.accepted)
         {
            listPos= indexOfPlayer(player1.playerId, ownedPlayers);
            if(listPos != -1)
            {
               player2= (Player)ownedPlayers.get(listPos);
               player2.hasLink= player1.hasLink;
               player2.pointsAdjust= player1.pointsAdjust;
               // bidCount takes the incoming teamMatchday and bonus takes its matchPoints, as
               // assigned here, rather than fields with matching names.
               player2.bidCount= player1.teamMatchday;
               // The ownedPlayers entry is changed in place, so no set call is needed and every
               // other holder of that Player object sees the new values.
               player2.bonus= player1.matchPoints;
            }
         }
      }
   }
}

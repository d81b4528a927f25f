/*
 * Holds the settings of a cup under construction and derives groups, fixtures, knockout seeding
 * and gamedays from them. Managers become participants keyed by user id. Changing who is active,
 * or changing the group count through setNumGroups, runs updateGroups. That deals the active
 * participants round-robin into groups, builds each group's matchdays, rebuilds the seeding list
 * and recomputes the gameday intervals. roundConfigs drives every day and game count, each round's
 * day offset and which rounds are forced on. setGameday then shifts single gamedays while keeping
 * them strictly increasing.
 */
package de.pelnevan.comuniodroid.data;

import android.content.Context;
import android.util.SparseArray;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Manager;
import de.pelnevan.comuniodroid.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CupCreateConfig {
	/**
	 * Declared in playing order; resetGamedays walks values() in this order, so the order of
	 * constants sets the order of the rounds' days.
	 */
	public enum RoundType
	{
		/**
		 * isValidRound rejects it and the constructor creates no RoundConfig for it.
		 */
		invalid,
		group,
		roundof16,
		quarter,
		semi,
		finals
	};

	/**
	 * Unlike rounds, every constant here, invalid included, gets an AwardConfig in the
	 * constructor.
	 */
	public enum AwardType
	{
		invalid,
		group,
		groupFirst,
		groupSecond,
		groupThird,
		roundof16,
		quarter,
		semi,
		finals,
		winner
	};

	/**
	 * One instance per valid RoundType is created in the constructor and found through
	 * roundConfigs; all start disabled and without return games.
	 */
	public class RoundConfig
	{
		public RoundType type;
		public boolean enabled;			///< either submitted by user or forced because of group number
		/**
		 * When set, getNumDays and getNumKoRoundGames double their result if the caller asks to
		 * include return games.
		 */
		public boolean withReturnGame;

		RoundConfig(RoundType type){
			this.type = type;
			enabled = false;
			withReturnGame = false;
		}
	}

	/**
	 * The type argument is not stored; only the amount is kept, and getAward reports it as 0 while
	 * any active basic player exists.
	 */
	public class AwardConfig
	{
		public int award = 0;

		AwardConfig(AwardType type){
		}
	}

	/**
	 * Wird für die Tagesauswahl während der Turniererstellung verwendet.
	 */
	public class GamedayInterval
	{
		/**
		 * Position of this gameday in gamedayIntervals, which is also the index setGameday takes.
		 */
		public int index = 0;
		public int assignedday = 0;		///< Floating day, starts with first possible cup day
		public int firstpossible = 0;	///< first generally possible day for this gameday
		/**
		 * resetGamedays sets this so that the last gameday can still reach lastPossibleDay: with
		 * days 13 to 33 and 6 days needed, index 0 gets 28 and index 5 gets 33.
		 */
		public int lastpossible = 0;	///< last generally possible day for this gameday
		public int firstpossibleinround = 0;	///< first generally possible day within the particular cup round
	}

	private String cupName = "";
	private boolean divideByTen = false;
	ArrayList<Group> groups;
	/**
	 * Holds an entry for every RoundType except invalid, so lookups with invalid give null.
	 */
	HashMap<RoundType, RoundConfig> roundConfigs;
	HashMap<AwardType, AwardConfig> awardConfigs;
	ArrayList<GamedayInterval> gamedayIntervals;
	private int firstPossibleDay = 13;
	private int lastPossibleDay = 33;
	private String cupDescription = "";
	private boolean scoredBeforeDifference = false;
	/**
	 * One seat of the first knockout round, named by a group number and a place number;
	 * updateGroupKo writes these in seat order so entries 2k and 2k+1 share the same pairing index
	 * k.
	 */
	public static class GroupKo {
		public int groupNr;    // 1..X
		public int placeNr;
		public GroupKo() {
			groupNr=0;
			placeNr=0;
		}
	}
	/**
	 * Emptied and refilled by updateGroupKo, reordered only by switchKoItems, and left empty while
	 * the finals are disabled.
	 */
	public ArrayList<GroupKo> groupKo;

	public class MatchCup
	{
		Participant home;
		Participant guest;
		public MatchCup(Participant home, Participant guest)
		{
			this.home = home;
			this.guest = guest;
		}
		public Participant getGuest()
		{
			return guest;
		}
		public Participant getHome()
		{
			return home;
		}
	}

	public class MatchdayCup extends ArrayList<MatchCup>
	{

	}

	/**
	 * participants are kept in seat order, so each member's posingroup equals its index here;
	 * matchdays are rebuilt by scheduleMatches.
	 */
	public class Group
	{
		ArrayList<Participant> participants;
		ArrayList<MatchdayCup> matchdays;

		public Group()
		{
			participants = new ArrayList<>();
			matchdays = new ArrayList<>();
		}

		/**
		 * Existing matchdays are dropped first, so a reschedule never appends matches to stale
		 * days.
		 */
		public void setNumberofMatchdays(int num)
		{
			clearMatchdays();
			for(int n=0; n<num; n++)
				matchdays.add(new MatchdayCup());
		}

		/**
		 * day must be below the count given to setNumberofMatchdays, otherwise ArrayList.get
		 * throws.
		 */
		public void addMatchToDay(int day, Participant p1, Participant p2)
		{
			matchdays.get(day).add(new MatchCup(p1, p2));
		}

		public void clearMatchdays()
		{
			matchdays.clear();
		}

		public MatchdayCup getMatchday(int index)
		{
			return matchdays.get(index);
		}

		public int getNumMatchdays()
		{
			return matchdays.size();
		}

		public int numParticipants() {
			return participants.size();
		}

		public Participant participant(int p) {
			return participants.get(p);
		}
	}

	public class Participant
	{
		/**
		 * Back reference so that toggling one participant can regroup the whole cup.
		 */
		CupCreateConfig cup;
		public int ingroup = 0;   ///< 0...groups.size()-1
		public int posingroup = 0; ///< index within each group
		public int userid = 0;

		public String name = "";
		public String login = "";
		private boolean active = false;
		/**
		 * Copied from the manager; isBasic treats 0 as basic, which changes round availability,
		 * group limits and awards.
		 */
		private int type = 0;

		Participant(CupCreateConfig cup)
		{
			this.cup = cup;
		}
		/**
		 * Regrouping happens only on a real change, because updateGroups rebuilds every group,
		 * schedule, seeding list and gameday.
		 */
		public void setActive(boolean active) {
			if(active!=this.active){
				this.active = active;
				cup.updateGroups();
			}
		}
		public boolean isActive() {
			return active;
		}
		public boolean isBasic() {
			return type==0;
		}

		public boolean isFirstInGroup() {
			return posingroup==0;
		}
	}

	/**
	 * SparseArray keeps its keys sorted, so valueAt walks participants in ascending userid order;
	 * updateGroups relies on that order when dealing them into groups.
	 */
	SparseArray<Participant> participants;		///< With userid as keys


	/**
	 * Starts with one empty group, so updateGroups() deals everyone into a single group until
	 * setNumGroups changes the count.
	 */
	public CupCreateConfig(){
		cupName = "";
		divideByTen = false;
		participants = new SparseArray<Participant>();
		groups = new ArrayList<>();
		groups.add(new Group());
		roundConfigs = new HashMap<>();
		roundConfigs.put(RoundType.group, new RoundConfig(RoundType.group));
		roundConfigs.put(RoundType.roundof16, new RoundConfig(RoundType.roundof16));
		roundConfigs.put(RoundType.quarter, new RoundConfig(RoundType.quarter));
		roundConfigs.put(RoundType.semi, new RoundConfig(RoundType.semi));
		roundConfigs.put(RoundType.finals, new RoundConfig(RoundType.finals));
		awardConfigs = new HashMap<>();
		for(AwardType atype : AwardType.values())
			awardConfigs.put(atype, new AwardConfig(atype));
		gamedayIntervals = new ArrayList<>();
		firstPossibleDay = 13;
		lastPossibleDay = 33;
		scoredBeforeDifference = false;
		groupKo = new ArrayList<CupCreateConfig.GroupKo>();
	}

	/**
	 * An empty name is replaced by the default "Community Cup"; a null name throws a
	 * NullPointerException from length().
	 */
	public void setCupName(String name){
		if(name.length()>0)
			cupName = name;
		else
			cupName = "Community Cup";
	}

	public String getCupName(){
		return cupName;
	}

    public void setCupDescription(String cupDescription){
        this.cupDescription = cupDescription;
    }

    public String getCupDescription(){
        return cupDescription;
    }

    public void setDividebyten(boolean b){
		divideByTen = b;
	}

	public boolean getDividebyten(){
		return divideByTen;
	}

	public void setScoredBeforeDifference(boolean b){
		scoredBeforeDifference = b;
	}

	public boolean getScoredBeforeDifference(){
		return scoredBeforeDifference;
	}

	public int getNumParticipants(){
		return participants.size();
	}

	/**
	 * Null managers are ignored; a manager whose userid is already present replaces the earlier
	 * participant.
	 */
	public void AddParticipant(Manager manager) {
		if(manager == null)
			return;
		Participant participant = new Participant(this);
		participant.userid = manager.userid;
		participant.name = manager.name;
		participant.login = manager.login;
		// The field is written directly rather than through setActive, so adding never triggers a
		// regroup; new participants join no group until activated.
		participant.active = false;
		participant.type = manager.type;
		participants.put(manager.userid, participant);
	}

	/**
	 * Liefert entweder den Fixture-Schlüssel der vorhergehenden Runde oder den Text,
	 * aus welcher Runde und Platzierung der Teilnehmer eines KO-Platzes kommt.
	 */
	public String genericRoundString(Context context, RoundType round, int num, boolean fixtureKey) {
		// size is the seat count of the requested round (semi keeps the initial 4) and fixture the
		// key of the round feeding it; when that earlier round is disabled, the group name and
		// group key are used instead.
		int size = 4;
		String roundName = "";
		String fixture = "cup.KO_ROUND_group_FIXTURE";
		switch (round) {
			case roundof16:
				roundName = context.getString(R.string.CupModeGroup);
				size = 16;
				break;
			case quarter:
				if (isRoundEnabled(RoundType.roundof16)) {
					roundName = context.getString(R.string.CupModeRoundof16);
					fixture = "cup.KO_ROUND_eighthfinal_FIXTURE";
				} else {
					roundName = context.getString(R.string.CupModeGroup);
					fixture = "cup.KO_ROUND_group_FIXTURE";
				}
				size = 8;
				break;
			case semi:
				if (isRoundEnabled(RoundType.quarter)) {
					roundName = context.getString(R.string.CupModeQuarterfinal);
					fixture = "cup.KO_ROUND_quarterfinal_FIXTURE";
				} else {
					roundName = context.getString(R.string.CupModeGroup);
				}
				break;
			case finals:
				if (isRoundEnabled(RoundType.semi)) {
					roundName = context.getString(R.string.CupModeSemifinal);
					fixture = "cup.KO_ROUND_semifinal_FIXTURE";
				} else {
					roundName = context.getString(R.string.CupModeGroup);
					fixture = "cup.KO_ROUND_group_FIXTURE";
				}
				size = 2;
				break;
			// Group and invalid have no preceding round, so the key is empty and size and name
			// stay empty or zero.
			default:
				fixture = "";
				size = 0;
				break;
		}
		if (fixtureKey)
			return fixture;
		// Even seats show place num+1 and odd seats size-num+1, so paired seats draw from both
		// ends: in the quarterfinal (size 8) seats 0, 1, 2, 3 give 1, 8, 3, 6.
		return context.getString(R.string.CupKoWinner, roundName, num % 2 == 0 ? num + 1 : size - num + 1);
	}

	public int getNumActiveParticipants(){
		int count = 0;
		for(int i=0; i<participants.size(); i++){
			if(participants.valueAt(i).active)
				count++;
		}
		return count;
	}

	/**
	 * Only active participants count, so an inactive basic participant does not restrict rounds,
	 * groups or awards.
	 */
	public int getNumBasicPlayers() {
		int count = 0;
		for(int i=0; i<participants.size(); i++){
			if(participants.valueAt(i).active && participants.valueAt(i).isBasic())
				count++;
		}
		return count;
	}

	public int getNumGroups() {
		return groups.size();
	}

	/**
	 * Group days are measured on group 0 only; updateGroups deals starting with group 0, so no
	 * group is larger.
	 */
	public int getNumDays(RoundType round, boolean with_returngames) {
		int days = 0;
		if(groups.size()==0)
			return days;

		if(!isValidRound(round))
			return days;

		switch (round) {
			case group:
				days = groups.get(0).numParticipants();
				// An odd count n keeps n days, because each member sits out once; an even count
				// gets n-1. For example, 4 gives 3 and 5 gives 5.
				days -= (days + 1) % 2;

				// An empty group makes the step above give -1, which is clamped here.
				if (days < 0)
					days = 0;
				break;
			case roundof16:
				// Each enabled knockout round takes a single day, or two with return games.
				days = isRoundEnabled(round) ? 1 : 0;
				break;
			case quarter:
				days = isRoundEnabled(round) ? 1 : 0;
				break;
			case semi:
				days = isRoundEnabled(round) ? 1 : 0;
				break;
			case finals:
				days = isRoundEnabled(round) ? 1 : 0;
				break;
		}
		if(with_returngames && isRoundWithReturnGame(round))
			days *= 2;
		return days;
	}

	/**
	 * Liefert die Anzahl der Spiele in einer KO-Runde.
	 * Der gleiche Gedanke wie bei getNumDays().
	 * @return Anzahl der Spiele einer Runde.
	 */
	public int getNumKoRoundGames(RoundType round, boolean with_returngames)
	{
		int games = 0;
		if(groups.size()==0)
			return games;
		
		if(!isValidRound(round))
			return games;
		
		switch (round) {
			case roundof16:
				// Seats halved: 16 seats make 8 games, down to 1 game in the finals.
				games = isRoundEnabled(round) ? 8 : 0;
				break;
			case quarter:
				games = isRoundEnabled(round) ? 4 : 0;
				break;
			case semi:
				games = isRoundEnabled(round) ? 2 : 0;
				break;
			case finals:
				games = isRoundEnabled(round) ? 1 : 0;
				break;
			// Group games are not counted here, so group always yields 0.
			case group:
			default:
				break;
		}
		
		if(with_returngames && isRoundWithReturnGame(round))
			games *= 2;
		
		return games;
	}

	public int getNumParticipantsInGroups() {
		int num = 0;
		for(Group group : groups){
			num += group.participants.size();
		}
		return num;
	}

	public Group group(int nr) {
		if(nr < groups.size())
			return groups.get(nr);
		return null;
	}

	public GroupKo groupKo(int index) {
		if(index < groupKo.size())
			return groupKo.get(index);
		return null;
	}

	/**
	 * num is a position in the userid-sorted order, not a userid; positions out of range give
	 * null.
	 */
	public Participant getParticipantByNum(int num) {
		if(num >= 0 && num < participants.size())
			return participants.valueAt(num);
		return null;
	}

	/**
	 * Liefert den Spieler, der innerhalb der Gruppen der numberInList'te ist
	 */
	public Participant getParticipantInGroupByNum(int numberInList) {
		// Walks the groups with a running offset: with group sizes 3 and 2, number 4 skips the
		// first group (offset becomes 3) and returns index 1 of the second.
		int lastsum = 0;
		for(Group group : groups){
			if(numberInList < lastsum + group.participants.size()){
				return group.participants.get(numberInList-lastsum);
			}
			lastsum += group.participants.size();
		}
		return null;
	}

	public void setNumGroups(int numGroups) {
		// Requests above getNumMaxGroups are ignored entirely, including the round and gameday
		// updates below.
		if(numGroups<=getNumMaxGroups()) {
			roundConfigs.get(RoundType.group).enabled = numGroups!=0;
			// Regrouping only on a count change keeps any manual swaps made with
			// switchParticipants when the same count is set again.
			boolean regrouped = numGroups != groups.size();
			if(regrouped)
				updateGroups(numGroups);
			RoundConfig fc = roundConfigs.get(RoundType.finals);
			// isRoundMandatory already sees the new group count here, so forcing finals and semi
			// follows the regrouping.
			if (isRoundMandatory(RoundType.finals))
				fc.enabled = true;
			RoundConfig sc = roundConfigs.get(RoundType.semi);
			if (isRoundMandatory(RoundType.semi))
				sc.enabled = true;
			// updateGroups rebuilt the seeding list before finals or semi were forced on, so it is
			// rebuilt again to pick up the new knockout size.
			if (regrouped && numGroups != 0)
				updateGroupKo();
			Logging.Write("debug", "debug");
			// Always runs, because forcing rounds on changes the day count even when no regroup
			// happened; updateGroups(0) returns before resetting gamedays itself.
			resetGamedays();
		}
	}

	public void setAward(AwardType at, int award) {
		AwardConfig ac = awardConfigs.get(at);
		if(ac != null)
			ac.award = award;
	}

	public boolean hasAwards()
	{
		// Goes through getAward, so this is false whenever an active basic player exists, whatever
		// amounts are stored.
		for(AwardType at : AwardType.values()){
			int amount = getAward(at);
			if(amount != 0)
				return true;
		}
		return false;
	}

	public int getAward(AwardType at)
	{
		// No Award if there are basic players.
		AwardConfig ac = awardConfigs.get(at);
		// The stored amount is kept and shows again once no active basic player remains.
		if(ac != null && getNumBasicPlayers() == 0)
			return ac.award;
		return 0;
	}

	public void setAllParticipantsActive(boolean active)
	{
		// Writes the flag directly instead of through setActive, so the groups are rebuilt once at
		// the end rather than once per participant.
		boolean changed = false;
		for(int i=0; i<participants.size(); i++){
			if(participants.valueAt(i).active != active) {
				participants.valueAt(i).active = active;
				changed = true;
			}
		}
		if (changed)
			updateGroups();
	}

	public ArrayList<Participant> getAllActiveParticipants()
	{
		ArrayList<Participant> allactives = new ArrayList<>();
		for(int i=0; i<participants.size(); i++){
			if(participants.valueAt(i).active)
				allactives.add(participants.valueAt(i));
		}
		return allactives;
	}
	
	public boolean isRoundAvailable(RoundType round)
	{
		int present_participants = getNumActiveParticipants();
		int basic_players = getNumBasicPlayers();

		// With a basic player only the group round (at least 3 active) and the finals are
		// possible.
		if(basic_players>0){
			switch (round) {
				case group:
					return present_participants >= 3;
				case finals:
					return true;
				default:
					return false;

			}
		}
		else {
			// Otherwise each knockout round needs at least as many active participants as it has
			// seats: 16, 8, 4 or 2.
			switch (round) {
				case group:
					return present_participants >= 2;
				case roundof16:
					return present_participants >= 16;
				case quarter:
					return present_participants >= 8;
				case semi:
					return present_participants >= 4;
				case finals:
					return present_participants >= 2;
				default:
					return false;

			}
		}
	}

	public boolean isRoundEnabled(RoundType round)
	{
		// invalid has no config and is never enabled.
		if(roundConfigs.get(round) == null)
			return false;

		// uninteresting to disable Groups, so automatically enable them if there is a valid group situation
		if(round == RoundType.group && getNumActiveParticipants() > 0)
			return true;

		return roundConfigs.get(round).enabled;
	}

	public boolean isRoundMandatory(RoundType round) {
		// With six groups only the group round is forced, so neither finals nor semi are forced
		// on.
		if(groups.size() == 6) {
			if(round==RoundType.group) {
				return true;
			} else {
				return false;
			}
		}
		// Otherwise: two groups, or one group with a basic player, force group and finals; three
		// or more groups also force the semi.
		if(round==RoundType.group) {
			return true;
		} else if(round==RoundType.finals && (groups.size()>1 || getNumBasicPlayers() > 0)) {
			return true;
		} else if(round==RoundType.semi && groups.size()>2) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isRoundWithReturnGame(RoundType round)
	{
		// Expects a valid round: invalid has no config entry, so the field access would throw.
		return roundConfigs.get(round).withReturnGame;
	}

	public void setRoundEnabled(RoundType round, boolean enabled)
	{
		// Only flips the flag; the seeding list and gamedays keep their old shape until
		// updateGroupKo or resetGamedays runs.
		roundConfigs.get(round).enabled = enabled;
	}

	public void setRoundWithReturn(RoundType round, boolean withReturn)
	{
		roundConfigs.get(round).withReturnGame = withReturn;
	}

	/**
	 * The non enabled rounds are always left out here.
	 */
	public ArrayList<Integer> getGamedays()
	{
		// Gives the absolute day of each interval, in gameday order.
		ArrayList<Integer> days = new ArrayList<>();
		for(GamedayInterval interval : gamedayIntervals){
			days.add(interval.assignedday);
		}
		return days;
	}
	
	public int getNumAlldays() {
		int sum = 0;
		// invalid contributes 0 because getNumDays rejects it.
		for(RoundType round : RoundType.values()) {
			sum += getNumDays(round, true);
		}
		return sum;
	}

	/**
	 * Determine the biggest number of days needed in the config. For choosing start and last day in
	 * and by using this config.
	 * @return Maximum number of cup days with the given configuration
	 */
	public int numDaysNeeded()
	{
		// setNumGroups(1) acts only if at least one group is allowed, so groups can still be empty
		// afterwards.
		if(groups.isEmpty())
			setNumGroups(1);
		if(groups.isEmpty())
			return 0;

		// Same day rule as getNumDays, except that fewer than 2 participants need no group days: 5
		// participants with return games, plus single-leg semi and finals, need 5*2+1+1 = 12.
		int participants = groups.get(0).participants.size();
		int groupgamedays = participants;
		if(groupgamedays >= 2)
			groupgamedays -= (groupgamedays + 1) % 2;
		else
			groupgamedays = 0;

		int sum = 0;
		if(roundConfigs.get(RoundType.group).withReturnGame)// one extra day for each opponent
			sum = groupgamedays * 2;
		else
			sum = groupgamedays;

		sum += roundConfigs.get(RoundType.finals).enabled ? roundConfigs.get(RoundType.finals).withReturnGame ? 2 : 1 : 0;
		sum += roundConfigs.get(RoundType.semi).enabled ? roundConfigs.get(RoundType.semi).withReturnGame ? 2 : 1 : 0;
		sum += roundConfigs.get(RoundType.quarter).enabled ? roundConfigs.get(RoundType.quarter).withReturnGame ? 2 : 1 : 0;
		sum += roundConfigs.get(RoundType.roundof16).enabled ? roundConfigs.get(RoundType.roundof16).withReturnGame ? 2 : 1 : 0;
		return sum;
	}

	public int numDaysAvailable()
	{
		// Both bounds are inclusive, so the default days 13 to 33 give 21.
		return lastPossibleDay - firstPossibleDay + 1;
	}

	/**
	 * These idents also appear inside the fixture keys built in genericRoundString, such as
	 * eighthfinal.
	 */
	public static String jsonroundident(RoundType rt) {
		switch(rt) {
			case group:     return "group";
			case roundof16: return "eighthfinal";
			case quarter:   return "quarterfinal";
			case semi:      return "semifinal";
			case finals:    return "final";
		}
		return "invalid";
	}
    public static String jsonawardident(AwardType at) {
        switch(at) {
            case group:		return "group";
            case groupFirst:return "groupFirstPlace";
			case groupSecond:return "groupSecondPlace";
			case groupThird:	return "groupThirdPlace";
            case roundof16:	return "eighthFinal";
            case quarter:	return "quarterFinal";
            case semi:		return "semiFinal";
            case finals:	return "final";
            case winner:	return "winner";
        }
        return "invalid";
    }

	public boolean isValidRound(RoundType round) {
		return round != RoundType.invalid;
	}
	
	public int getNumMaxGroups() {
		int num_participants = getNumActiveParticipants();
		int basic_players = getNumBasicPlayers();
		// Two active basic players alone allow no group at all.
		if(num_participants==2 && basic_players==2)
			return 0;
		if(basic_players>0){
			if(num_participants<=3)
				return 1;
			else
				return 2;
		}
		
		// Without basic players: 2-3 active allow 1 group, 4-7 allow 2, 8-11 allow 4, 12-15 allow
		// 6, and 16 or more allow 8; 10 active therefore allow 4.
		if(num_participants<2)
			return 0;
		else if(num_participants<4)
			return 1;
		else if(num_participants<8)
			return 2;
		else if(num_participants<12)
			return 4;
		else if(num_participants<16)
			return 6;
		else
			return 8;
	}

	public int getFirstDayForSummary()
	{
		// 0 when no gamedays exist.
		if(gamedayIntervals.size()==0)
			return 0;
		return gamedayIntervals.get(0).assignedday;
	}

	public int getFirstDayOfRound(RoundType round)
	{
		// Gives the 0-based index of the round's first day among all cup days, built recursively:
		// a group of 4 with return games takes 6 days, so with roundof16 disabled both roundof16
		// and quarter start at 6 and the semi at 7.
		if(!roundConfigs.containsKey(round))
			return 0;
		RoundConfig rc = roundConfigs.get(round);
		if(rc.type==RoundType.group)
			return 0;
		else if(rc.type==RoundType.roundof16)
			return getNumDays(RoundType.group, true);
		else if(rc.type==RoundType.quarter)
			return getNumDays(RoundType.roundof16, true) + getFirstDayOfRound(RoundType.roundof16);
		else if(rc.type==RoundType.semi)
			return getNumDays(RoundType.quarter, true) + getFirstDayOfRound(RoundType.quarter);
		else if(rc.type==RoundType.finals)
			return getNumDays(RoundType.semi, true) + getFirstDayOfRound(RoundType.semi);
		return 0;
	}

	public int getErrorStringId() {
		// Checks run in this order and the first failure wins; 0 means the config can be used.
		if(getNumActiveParticipants()<2)
			return R.string.CupModeSelectParticipantsFirst;
		else if(getNumAlldays() == 0)
			return R.string.CupGamedaysDescNone;
		else if(numDaysNeeded() > numDaysAvailable())
			return R.string.CupNotEnoughDays;
		else return 0;
	}

	public int getLastDayForSummary()
	{
		if(gamedayIntervals.size()==0)
			return 0;
		return gamedayIntervals.get(gamedayIntervals.size()-1).assignedday;
	}

	/**
	 * Only stores the bounds; existing gameday intervals keep the old ones until resetGamedays
	 * runs.
	 */
	public void setPossibleDayInterval(int first, int last)
	{
		firstPossibleDay = first;
		lastPossibleDay = last;
	}

	/**
	 * @return true if neighbouring gamedays had to be moved as well
	 */
	public boolean setGameday(int round, int gameday)
	{
		// round indexes gamedayIntervals and gameday is an offset from that interval's
		// firstpossible; an unchanged result returns false without touching the neighbours.
		GamedayInterval interval = gamedayIntervals.get(round);
		int target_abs_gameday = interval.firstpossible + gameday;
		if(interval.assignedday == target_abs_gameday)
			return false;

		interval.assignedday = target_abs_gameday;
		boolean changed = false;

		// Propagate change up
		for(int k=round-1; k>=0; k--)
		{
			// Walking back from the changed interval, each earlier day is pulled to one before its
			// successor whenever it is not already strictly earlier.
			GamedayInterval minux_1 = gamedayIntervals.get(k+1);
			GamedayInterval minus_2 = gamedayIntervals.get(k);
			if(minux_1.assignedday <= minus_2.assignedday)
			{
				minus_2.assignedday = minux_1.assignedday - 1;
				changed = true;
			}
		}

		// Propagate change down
		for(int k=round+1; k<gamedayIntervals.size(); k++)
		{
			// Walking forward, each later day is pushed to one after its predecessor: with days
			// 13, 14, 15, moving index 1 to offset 3 gives 17, and the third day becomes 18.
			GamedayInterval minus_2 = gamedayIntervals.get(k-1);
			GamedayInterval minus_1 = gamedayIntervals.get(k);
			if(minus_2.assignedday >= minus_1.assignedday)
			{
				minus_1.assignedday = minus_2.assignedday + 1;
				changed = true;
			}
		}
		// True only if a neighbour moved; the change to the chosen interval itself is not
		// reported.
		return changed;
	}
		
	public void resetGamedays()
	{
		// Assigned days are rebuilt from scratch, so every earlier setGameday choice is lost.
		gamedayIntervals.clear();

		int numDaysNeeded = getNumAlldays();

		// collect virtual indices of rounds
		ArrayList<Integer> roundStarts = new ArrayList<>();
		// roundStarts ends up as the absolute first day of each valid round followed by the end of
		// the last one: 13, 16, 16, 17, 18, 19 for three group days, no round of 16 and single-day
		// quarter, semi and finals.
		roundStarts.add(firstPossibleDay);

		int pos = firstPossibleDay;
		for(RoundType round : RoundType.values())
		{
			if(!isValidRound(round))
				continue;

			pos += getNumDays(round, true);
			roundStarts.add(pos);
		}
		// first and second bracket the round currently being filled; with the list above they
		// start as 13 and 16.
		int first = roundStarts.remove(0);
		int second = roundStarts.remove(0);

		// Each day starts on consecutive absolute days from firstPossibleDay, so the intervals
		// begin strictly increasing.
		for(int k=0; k<getNumAlldays(); k++)
		{
			de.pelnevan.comuniodroid.data.CupCreateConfig.GamedayInterval interval = new de.pelnevan.comuniodroid.data.CupCreateConfig.GamedayInterval();
			interval.index = k;
			interval.assignedday = firstPossibleDay + k;
			interval.firstpossible = firstPossibleDay + k;
			interval.lastpossible = lastPossibleDay - numDaysNeeded + k + 1;
			// Moves the round-start marker forward past every round that starts by this day.
			while(interval.assignedday >= second)
			{
				first = second;
				if(roundStarts.size()!=0) {
					second = roundStarts.remove(0);
				} else {
					// Ends the loop once no further start remains, so second stays at the end of
					// the last round.
					break;
				}
			}
			// In the example above, the day at 16 skips the empty round of 16 (16, 16) and records
			// 16, and the next day records 17.
			interval.firstpossibleinround = first;
			gamedayIntervals.add(interval);

		}
		Logging.Write("debug", "zo");
	}

	public GamedayInterval getGamedayInterval(int index)
	{
		if(index<gamedayIntervals.size())
			return gamedayIntervals.get(index);
		return null;
	}

	public void updateGroups() {
		// With no groups present this keeps zero groups and returns early.
		updateGroups(groups.size());
	}

	public void updateGroups(int numGroups) {
		// A count of 0 leaves no groups and returns before scheduling, seeding or gameday updates.
		groups.clear();
		if(numGroups==0)
			return;
		for(int k=0; k<numGroups; k++)
			groups.add(new Group());
		// Active participants go to groups 0, 1, and so on, wrapping around: with 5 active and 2
		// groups, group 0 gets the 1st, 3rd and 5th and group 1 the 2nd and 4th.
		int groupnum = 0;
		Group group = groups.get(0);
		for (int p = 0; p < participants.size(); p++) {
			Participant participant = participants.valueAt(p);
			if(participant.active) {  // pre-sorted by userid
				participant.ingroup = groupnum;
				group.participants.add(participant);
				groupnum++;
				groupnum %= numGroups;
				group = groups.get(groupnum);
			}
		}
		// Determine pos values
		for(Group g : groups) {
			// Inactive participants are in no group and keep their previous ingroup and posingroup
			// values.
			for(int p=0; p<g.participants.size(); p++) {
				Participant participant = g.participants.get(p);
				participant.posingroup = p;
			}
		}
		// create scheduling for group
		scheduleMatches();
		// Runs after the groups are filled because the seeding and gameday counts depend on the
		// new group count and group sizes.
		updateGroupKo();
		resetGamedays();
	}

	public static ArrayList<GroupKo> createGroupKo(RoundType startRound) {
		ArrayList<GroupKo> ret=new ArrayList<CupCreateConfig.GroupKo>();
		// Two places are drawn from each of wsize/2 groups; for 8 seats the entries run G1P1,
		// G4P2, G1P2, G4P1, G2P1, G3P2, G2P2, G3P1.
		int wsize = 0;
		if (startRound == RoundType.roundof16) {
			wsize = 16;
		} else if (startRound == RoundType.quarter) {
			wsize = 8;
		} else if (startRound == RoundType.semi) {
			wsize = 4;
		} else if (startRound == RoundType.finals) {
			wsize = 2;
		}
		int wgsize = wsize/2;
		if (wsize==0) {
			return ret;
		}
		for (int i=0; i<wsize; i++) {
			GroupKo w = new GroupKo();
			int idx = i/2;
			if ((i%2)==0) {
				w.groupNr = (idx/2)+1;
				w.placeNr = (idx%2)+1;
			} else {
				w.groupNr = wgsize-idx/2;
				w.placeNr = 2-(idx%2);
			}
			ret.add(w);
		}
		return ret;
	}

	public void updateGroupKo() {
		groupKo.clear();
		// Without the finals there is no knockout stage, so the list stays empty.
		if (!getWithKo()) {
			return;
		}
		// The seat count comes from the earliest enabled knockout round.
		int wsize = 0;
		if (isRoundEnabled(RoundType.roundof16)) {
			wsize = 16;
		} else if (isRoundEnabled(RoundType.quarter)) {
			wsize = 8;
		} else if (isRoundEnabled(RoundType.semi)) {
			wsize = 4;
		} else if (isRoundEnabled(RoundType.finals)) {
			wsize = 2;
		}
		int numGroups = getNumGroups();
		// wgsize is how many places each group contributes; with more groups than seats it is 0
		// and the list stays empty.
		int wgsize = wsize/numGroups;
		if (wgsize==0) {
			return;
		}
		// Even entries count groups up from 1 and odd entries count down from the last, with
		// places reversed: 2 groups and 8 seats give G1P1, G2P4, G1P2, G2P3, G1P3, G2P2, G1P4,
		// G2P1.
		for (int i=0; i<wsize; i++) {
			GroupKo w = new GroupKo();
			int idx = i/2;
			if ((i%2)==0) {
				w.groupNr = (idx/wgsize)+1;
				w.placeNr = (idx%wgsize)+1;
			} else {
				w.groupNr = numGroups-idx/wgsize;
				w.placeNr = wgsize-(idx%wgsize);
			}
			groupKo.add(w);
		}
	}

	private void scheduleMatches() {
		// Builds a round-robin by the circle method, in which each pair meets once over the
		// group's matchdays.
		for(int g=0; g<getNumGroups(); g++) {
			Group pgroup = group(g);
			int parts = pgroup.numParticipants();
			// A group with fewer than 2 members gets no matchdays.
			if(parts<2)
				continue;
			int daysInGroup = parts - (parts + 1) % 2;
			pgroup.setNumberofMatchdays(daysInGroup);

			// left holds the first half of the seats, and right holds the second half in reverse
			// order; the entry at left[s] plays at home against right[s].
			ArrayList<Integer> left = new ArrayList<>();
			ArrayList<Integer> right = new ArrayList<>();
			for(int t=0; t<parts/2; t++) {
				left.add(t);
				right.add(parts - t - 1);
			}
			// For an odd count, -1 marks a bye in front of right, and the middle seat joins left.
			if(parts%2!=0) {
				right.add(0, -1);
				left.add(parts/2);
			}

			for(int d=0; d<daysInGroup; d++) {
				for(int s=0; s<(parts+1)/2; s++) {
					int lv = left.get(s);
					int rv = right.get(s);
					// Pairings that involve the bye are skipped, so each member sits out one day.
					if(lv>=0 && rv>=0) {
						pgroup.addMatchToDay(d, pgroup.participant(left.get(s)), pgroup.participant(right.get(s)));
					}
				}

				// Shuffle for next day
				left.add(1, right.remove(0));
				// left[0] stays fixed while the others rotate: with 4 members the pairings are 0-3
				// and 1-2, then 0-2 and 3-1, then 0-1 and 2-3.
				right.add(left.remove(left.size()-1));
			}
		}
	}

	public void switchParticipants(Participant p1, Participant p2) {
		// Swapping a participant with itself changes nothing.
		if(p1.userid == p2.userid)
			return;
		// The slot writes use the old posingroup values, so these must come before the positions
		// are exchanged below.
		if(p1.ingroup == p2.ingroup) {
			Group group = groups.get(p1.ingroup);
			group.participants.set(p2.posingroup, p1);
			group.participants.set(p1.posingroup, p2);
			int p1posingroup = p2.posingroup;
			p2.posingroup = p1.posingroup;
			p1.posingroup = p1posingroup;
		} else {
			Group g1 = groups.get(p1.ingroup);
			Group g2 = groups.get(p2.ingroup);
			g1.participants.set(p1.posingroup, p2);
			g2.participants.set(p2.posingroup, p1);
			int p1ingroup = p2.ingroup;
			p2.ingroup = p1.ingroup;
			p1.ingroup = p1ingroup;
			int p1posingroup = p2.posingroup;
			p2.posingroup = p1.posingroup;
			p1.posingroup = p1posingroup;
		}
		// Group sizes do not change, so only the fixtures are rebuilt; the seeding list and
		// gamedays stay as they are.
		scheduleMatches();
	}
	public int getNumGroupKO() {
		return groupKo.size();
	}
	public void switchKoItems(int i1, int i2){
		GroupKo ki1=groupKo.get(i1);
		GroupKo ki2=groupKo.get(i2);
		// Throws if either index is outside the seeding list.
		groupKo.set(i2, ki1);
		groupKo.set(i1, ki2);
	}
	public boolean getWithKo() {
		// The knockout stage counts as present exactly when the finals are enabled.
		return roundConfigs.get(RoundType.finals).enabled;
	}
	public void setWithKo(boolean b) {
		roundConfigs.get(RoundType.finals).enabled = b;
		// Disabling clears every valid round's flag, the group flag included, but isRoundEnabled
		// still reports groups while anyone is active; enabling turns on only the finals.
		if (!b) {
			for (RoundType rt : RoundType.values()) {
				if (!isValidRound(rt)) {
					continue;
				}
				roundConfigs.get(rt).enabled = false;
			}
		}
	}
}

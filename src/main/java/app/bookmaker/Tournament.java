/*
 * Plans a cup competition from manager entries. Selected teams are dealt into groups, and each
 * group gets a round-robin schedule. Optional knockout stages, from round of 16 to final, add
 * fixtures. Every fixture then gets a consecutive time slot between minSlot and maxSlot. The team
 * map, group list, per-stage enabled and doubled flags, seed list and slot list are shared state.
 * Selection changes and setGroupCount go through createGroups, which runs scheduleRoundRobin,
 * rebuildSeeds and buildSlots in that order, while swapTeams only reschedules. Selected teams
 * whose rank is zero count as qualified; they lower the allowed group count, limit the stages
 * hasEnoughTeams accepts, and make every placement count read as zero.
 */
package app.bookmaker;

import de.pelnevan.comuniodroid.R;

import account.ManagerItem;
import android.content.Context;
import android.util.SparseArray;
import de.pelnevan.comuniodroid.Logging;

import java.util.ArrayList;
import java.util.HashMap;

public class Tournament {
    /**
     * Declaration order is relied on: buildSlots and getMatchCount walk values() in this order, so
     * group fixtures come first and each knockout stage follows the one before it. invalid never
     * gets a StageState, so map lookups for it return null.
     */
    public enum Stage {
        invalid, group, roundof16, quarter, semi, finals
    }

    /**
     * Every constant, invalid included, gets a QualifierCount entry in the constructor, so lookups
     * in the qualifiers map find an entry for each value.
     */
    public enum Placement {
        invalid, group, groupFirst, groupSecond, groupThird, roundof16, quarter, semi, finals, winner
    }

    /**
     * A participant built from a ManagerItem by addTeam; groupIndex and groupSeed locate it in the
     * groups list, are written by createGroups and are exchanged by swapTeams.
     */
    public class Team {
        public int groupIndex = 0;
        /**
         * Position of this team inside its group's team list, which is also the index
         * scheduleRoundRobin pairs on.
         */
        public int groupSeed = 0;
        public int teamId = 0;
        public String name = "";
        public String shortName = "";
        private boolean selected = false;
        /**
         * Copied from the manager entry's draws field; zero marks the team as unranked, and a
         * selected unranked team counts toward getQualifiedTeamCount.
         */
        private int rank = 0;
        Tournament tournament;

        Team(Tournament tournament) {
            this.tournament = tournament;
        }

        public boolean isSelected() { return selected; }
        public boolean isUnranked() { return rank == 0; }
        public boolean isFirstInGroup() { return groupSeed == 0; }

        /**
         * Only a real change regroups, so setting the same value twice does not rebuild groups,
         * schedules, seeds and slots.
         */
        public void setSelected(boolean selected) {
            if (selected != this.selected) {
                this.selected = selected;

                // Regrouping keeps the group count but deals all selected teams again, so
                // groupIndex and groupSeed can change for other teams as well.
                tournament.regroup();
            }
        }
    }

    /**
     * One fixture between two teams; scheduleRoundRobin puts the team from its first rotation row
     * at home.
     */
    public class Match {
        Team home, away;

        public Match(Tournament.Team home, Tournament.Team away) {
            this.home = home;
            this.away = away;
        }

        public Tournament.Team getAway() { return away; }
        public Tournament.Team getHome() { return home; }
    }

    /**
     * The fixtures of one round-robin round in a group; with an odd team count one team has no
     * fixture in each round.
     */
    public class Round extends ArrayList<Match> {
        public Round() {
            super();
        }
    }

    /**
     * enabled decides whether a knockout stage adds fixtures and seeds; doubled makes the stage's
     * fixtures count twice in match and slot totals.
     */
    public class StageState {
        public Stage stage;
        public boolean enabled;
        public boolean doubled;

        StageState(Stage stage) {
            this.stage = stage;
            enabled = false;
            doubled = false;
        }
    }

    /**
     * Number of qualifiers configured for one placement; getPlacementCount reports it only while
     * no selected team is unranked.
     */
    public class QualifierCount {
        public int qualifiers = 0;

        QualifierCount(Placement placement) {

        }
    }

    /**
     * One time slot for one fixture, built by buildSlots; index is its position in slots.
     */
    public class Slot {
        public int index = 0;
        /**
         * Current start time, moved by shiftSlot, which keeps start times strictly increasing
         * across the list.
         */
        public int startTime = 0;
        /**
         * Start time assigned by buildSlots, minSlot plus the slot index; shiftSlot applies its
         * delta to this value, so a delta of zero restores the original time.
         */
        public int baseTime = 0;
        /**
         * Latest start this slot can take while every later fixture still fits before maxSlot at
         * one per time step.
         */
        public int endTime = 0;
        /**
         * Start time of the stage this slot falls in, taken from the cumulative stage totals in
         * buildSlots.
         */
        public int round = 0;
    };

    private String name = "";
    private String category = "";
    private boolean published = false;
    /**
     * All known teams keyed by the manager entry's previousRank; index access walks keys in
     * ascending order, which fixes the order createGroups deals teams in.
     */
    SparseArray<Team> teams = new SparseArray<>();
    /**
     * Group 0 always holds the most teams because createGroups deals starting at group 0.
     */
    ArrayList<Group> groups = new ArrayList<>();
    HashMap<Stage, StageState> roundStates = new HashMap<>();
    HashMap<Placement, QualifierCount> qualifiers = new HashMap<>();
    ArrayList<Slot> slots = new ArrayList<>();
    /**
     * The default range 13..33 gives getSlotCount a value of 21.
     */
    private int minSlot = 13;
    private int maxSlot = 33;
    private boolean locked = false;

    /**
     * Maps a stage to its string key; invalid falls through to the default "invalid".
     */
    public static String toStageKey(Stage stage) {
        String stagekey = "invalid";
        switch (stage) {
            case group:
                stagekey = "group";
                break;

            case roundof16:
                stagekey = "eighthfinal";
                break;

            case quarter:
                stagekey = "quarterfinal";
                break;

            case semi:
                stagekey = "semifinal";
                break;

            case finals:
                stagekey = "final";
                break;
        }
        return stagekey;
    }

    /**
     * Same scheme as toStageKey, for placements; only invalid keeps the default.
     */
    public static String toPlacementKey(Placement placement) {
        String placementKey = "invalid";
        switch (placement) {
            case group:
                placementKey = "group";
                break;
            case groupFirst:
                placementKey = "groupFirstPlace";
                break;
            case groupSecond:
                placementKey = "groupSecondPlace";
                break;
            case groupThird:
                placementKey = "groupThirdPlace";
                break;
            case roundof16:
                placementKey = "eighthFinal";
                break;
            case quarter:
                placementKey = "quarterFinal";
                break;
            case semi:
                placementKey = "semiFinal";
                break;
            case finals:
                placementKey = "final";
                break;
            case winner:
                placementKey = "winner";
                break;
        }

        return placementKey;
    }

    /**
     * One bracket position as a match number and side; buildSeeds and rebuildSeeds fill these with
     * different numbering schemes.
     */
    public static class Seed {
        public int matchNumber = 0;
        public int side = 0;
    }
    /**
     * Bracket positions for the current knockout layout, rebuilt by rebuildSeeds and reordered by
     * swapSeeds; separate from the list the static buildSeeds returns.
     */
    public ArrayList<Seed> seeds = new ArrayList<>();

    /**
     * Starts with one empty group so getGroup(0) and the group-stage count work before any group
     * count is set; every stage flag starts disabled and not doubled.
     */
    public Tournament() {
        groups.add(new Group());

        roundStates.put(Stage.group, new StageState(Stage.group));
        roundStates.put(Stage.roundof16, new StageState(Stage.roundof16));
        roundStates.put(Stage.quarter, new StageState(Stage.quarter));
        roundStates.put(Stage.semi, new StageState(Stage.semi));
        roundStates.put(Stage.finals, new StageState(Stage.finals));

        // Populate the table with an entry for every placement
        for (Placement placement : Placement.values())
            qualifiers.put(placement, new QualifierCount(placement));
    }

    /**
     * Pairs positions so even ones fill matches from the front and odd ones from the back. For the
     * quarter stage (8 teams, 4 matches) the match/side pairs are 1/1, 4/2, 1/2, 4/1, 2/1, 3/2,
     * 2/2, 3/1. The group and invalid stages give an empty list.
     */
    public static ArrayList buildSeeds(Stage stage) {
        ArrayList<Seed> seeds = new ArrayList<>();

        int teamCount = 0;
        if (stage == Stage.roundof16) teamCount = 16;
        else if (stage == Stage.quarter) teamCount = 8;
        else if (stage == Stage.semi) teamCount = 4;
        else if (stage == Stage.finals) teamCount = 2;
        int matchCount = teamCount / 2;

        if (teamCount == 0) return seeds;

        for (int i = 0; i < teamCount; i++) {
            Seed seed = new Seed();

            int index = i / 2;
            if (i % 2 == 0) {
                seed.matchNumber = 1 + index / 2;
                seed.side = 1 + index % 2;
            } else {
                seed.matchNumber = matchCount - index / 2;
                seed.side = 2 - index % 2;
            }

            seeds.add(seed);
        }

        return seeds;
    }

    /**
     * Teams of one group in seed order plus their round-robin schedule; both are rewritten
     * whenever the groups are rebuilt.
     */
    public class Group {
        ArrayList<Team> teams = new ArrayList<>();
        ArrayList<Round> rounds = new ArrayList<>();

        /**
         * resetRounds must already have created round roundIndex; this never adds rounds.
         */
        public void addMatch(int roundIndex, Tournament.Team home, Tournament.Team away) {
            rounds.get(roundIndex).add(new Match(home, away));
        }

        public void clearRounds() {
            rounds.clear();
        }

        public Round getRound(int roundIndex) { return rounds.get(roundIndex); }
        public int getRoundCount() { return rounds.size(); }
        public int getTeamCount() { return teams.size(); }
        public Tournament.Team getTeam(int index) { return teams.get(index); }

        /**
         * Replaces any old schedule with numberOfRounds empty rounds, ready for addMatch.
         */
        public void resetRounds(int numberOfRounds) {
            clearRounds();

            for (int i = 0; i < numberOfRounds; i++)
                rounds.add(new Round());
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isFinalsEnabled() {
        return roundStates.get(Stage.finals).enabled;
    }

    /**
     * An index at or past the end gives null.
     */
    public Group getGroup(int index) {
        if (index < groups.size())
            return groups.get(index);
        return null;
    }

    public Seed getSeed(int index) {
        if (index < seeds.size())
            return seeds.get(index);
        return null;
    }

    /**
     * Because getPlacementCount reads zero while any selected team is unranked, this is true only
     * when none is and some placement has a nonzero count.
     */
    public boolean hasQualifiedPlacements() {
        boolean hasQualifiedPlacement = false;

        for (Placement placement : Tournament.Placement.values()) {
            if (getPlacementCount(placement) != 0) {
               hasQualifiedPlacement = true;
               break;
            }
        }

        return hasQualifiedPlacement;
    }

    /**
     * With qualified teams, only the group stage (three or more selected) and the final (always)
     * pass. Without them, each stage needs as many selected teams as its bracket holds, e.g. 16
     * for the round of 16. invalid always yields false.
     */
    public boolean hasEnoughTeams(Stage stage) {
        boolean hasEnoughTeams = false;

        int selectedTeams = getSelectedTeamCount();
        int qualifiedTeams = getQualifiedTeamCount();

        if (qualifiedTeams > 0) {
            switch (stage) {
                case group:
                    hasEnoughTeams = selectedTeams >= 3;
                    break;

                case finals:
                    hasEnoughTeams = true;
                    break;
            }

        }  else {
            switch (stage) {
                case group:
                    hasEnoughTeams = selectedTeams >= 2;
                    break;

                case roundof16:
                    hasEnoughTeams = selectedTeams >= 16;
                    break;

                case quarter:
                    hasEnoughTeams = selectedTeams >= 8;
                    break;

                case semi:
                    hasEnoughTeams = selectedTeams >= 4;
                    break;

                case finals:
                    hasEnoughTeams = selectedTeams >= 2;
                    break;
            }
        }

        return hasEnoughTeams;
    }

    /**
     * The group stage counts as enabled once any team is selected, whatever its flag says; invalid
     * has no state and is never enabled.
     */
    public boolean isStageEnabled(Stage stage) {
        if (roundStates.get(stage) == null)
            return false;
        
        if (stage == Stage.group && getSelectedTeamCount() > 0)
            return true;

        return roundStates.get(stage).enabled;
    }

    /**
     * Round of 16 and quarter-final are never allowed here. The final needs two or more groups or
     * a qualified team, the semi-final three or more groups, and six groups rule out every
     * knockout stage.
     */
    public boolean canEnableStage(Stage stage) {
        int groupCount = groups.size();

        if (groupCount == 6) {
            // With six groups only the group stage is possible
            return stage == Stage.group;

        } else if (stage == Stage.group)
            return true;
        else if (stage == Stage.finals && (groupCount > 1 || getQualifiedTeamCount() > 0))
            return true;
        else if (stage == Stage.semi && groupCount > 2)
            return true;
        else
            return false;
    }

    public boolean isStageDoubled(Stage stage) {
        return roundStates.get(stage).doubled == true;
    }

    public boolean isValidStage(Stage stage) {
        return stage != Stage.invalid;
    }

    /**
     * The range is inclusive, so equal bounds still give one slot.
     */
    public int getSlotCount() {
        return 1 + maxSlot - minSlot;
    }

    /**
     * Group rounds come from the first group's size: an even count n needs n - 1 rounds and an odd
     * count n needs n, because one team rests each round. So 4 teams give 3 and 5 teams give 5,
     * while a single team gives 0 here. The doubled flag is applied even when the group flag is
     * off. Each enabled knockout stage then adds one slot, or two when doubled.
     */
    public int countMatches() {
        int matchCount = 0;

        // setGroupCount ignores the request when getMaxGroups is below one, so the list can still
        // be empty afterwards.
        if (groups.isEmpty())
            setGroupCount(1);

        if (groups.isEmpty())
            return 0;

        int teams = groups.get(0).teams.size();
        int rounds = teams >= 2 ? teams - (teams + 1) % 2 : 0;

        matchCount = roundStates.get(Stage.group).doubled ? rounds * 2 : rounds;

        StageState finalsState = roundStates.get(Stage.finals);
        matchCount += finalsState.enabled ? finalsState.doubled ? 2 : 1 : 0;

        StageState semiState = roundStates.get(Stage.semi);
        matchCount += semiState.enabled ? semiState.doubled ? 2 : 1 : 0;

        StageState quarterState = roundStates.get(Stage.quarter);
        matchCount += quarterState.enabled ? quarterState.doubled ? 2 : 1 : 0;

        StageState r16State = roundStates.get(Stage.roundof16);
        matchCount += r16State.enabled ? r16State.doubled ? 2 : 1 : 0;

        return matchCount;
    }

    /**
     * First collects stage boundaries: minSlot, then the running total after each stage in enum
     * order. With minSlot 13, a group of four (3 fixtures) and only the final enabled, the
     * boundaries are 13, 16, 16, 16, 16, 17. Slots 0-2 start at 13-15 and get round 13, while slot
     * 3 starts at 16, passes the equal boundaries and gets round 16. With maxSlot 33 and 4
     * fixtures, endTime runs from 30 to 33.
     */
    public void buildSlots() {
        slots.clear();

        int matchCount = getMatchCount();

        ArrayList<Integer> times = new ArrayList<>();

        times.add(minSlot);
        int time = minSlot;

        for (Stage stage : Stage.values()) {
            if (isValidStage(stage)) {
                time += getStageMatchCount(stage, true);
                times.add(time);
            }
        }

        int nextSlotTime = times.remove(0);
        int nextRoundTime = times.remove(0);

        for (int i = 0; i < getMatchCount(); i++) {
            Slot slot = new Slot();
            slot.index = i;
            // Slots are packed from minSlot at one fixture per time step; shiftSlot later moves
            // startTime but keeps baseTime.
            slot.baseTime = slot.startTime = minSlot + i;
            slot.endTime = maxSlot - matchCount + 1 + i;

            // Each slot moves past every stage boundary at or before its start, and round records
            // the boundary time last passed.
            while (slot.startTime >= nextRoundTime) {
                if (times.size() != 0) {
                    nextSlotTime = nextRoundTime;
                    nextRoundTime = times.remove(0);
                } else {
                    nextSlotTime = nextRoundTime;
                    break;
                }
            }

            slot.round = nextSlotTime;

            slots.add(slot);
        }
        Logging.Write("debug", "zo");
    }

    /**
     * Writes the field directly instead of calling Team.setSelected, so many changes cause a
     * single regroup, and none if nothing changed.
     */
    public void setAllTeamsSelected(boolean selected) {
        boolean groupChanged = false;
        for (int i = 0; i < teams.size(); i++) {
            if (teams.valueAt(i).selected != selected) {
                teams.valueAt(i).selected = selected;
                groupChanged = true;
            }
        }

        if (groupChanged)
            regroup();
    }

    /**
     * The stored count only shows through getPlacementCount while no selected team is unranked.
     */
    public void setQualifierCount(Placement placement, int count) {
        QualifierCount qualifierCount = qualifiers.get(placement);

        if(qualifierCount != null)
            qualifierCount.qualifiers = count;
    }

    public void setCategory(String category) { this.category = category; }

    /**
     * An empty name is replaced with the fixed default, so getName does not return an empty string
     * after this call.
     */
    public void setName(String name) {
        if (name.length() > 0)
            this.name = name;
        else
            this.name = "Community Cup";
    }

    public void setPublished(boolean published) { this.published = published; }

    /**
     * Moves one slot to baseTime + delta, then restores strictly increasing start times by pushing
     * earlier slots back and later slots forward. With starts 13, 14, 15, shiftSlot(1, 1) puts
     * slot 1 at 15, leaves slot 0 alone and pushes slot 2 to 16.
     */
    public boolean shiftSlot(int index, int delta) {
        Slot slot = slots.get(index);

        int desiredStartTime = slot.baseTime + delta;
        boolean changed = false;

        if (slot.startTime != desiredStartTime) {
            slot.startTime = desiredStartTime;

            // Walks toward the start, so each earlier slot is compared with its already corrected
            // successor and pushes cascade.
            for (int i = index - 1; i >= 0; i--) {
                Slot nextSlot = slots.get(i + 1);
                Slot previousSlot = slots.get(i);

                if (nextSlot.startTime <= previousSlot.startTime) {
                    previousSlot.startTime = nextSlot.startTime - 1;
                    changed = true;
                }
            }

            // Same cascade toward the end; each later slot is placed one step after its
            // predecessor if it is not already past it.
            for (int i = index + 1; i < slots.size(); i++) {
                Slot previousSlot = slots.get(i - 1);
                Slot nextSlot = slots.get(i);

                if (previousSlot.startTime >= nextSlot.startTime) {
                    nextSlot.startTime = previousSlot.startTime + 1;
                    changed = true;
                }
            }
        }

        // True only when a neighbouring slot had to move; moving just the indexed slot reports
        // false.
        return changed;
    }

    /**
     * Requests above getMaxGroups are ignored entirely, and a count of zero clears the group-stage
     * flag and the groups. Finals and semi-finals are switched on when canEnableStage allows, but
     * they are never switched off here.
     */
    public void setGroupCount(int groupCount) {
        if (groupCount <= getMaxGroups()) {
            roundStates.get(Stage.group).enabled = groupCount != 0;

            boolean regrouped = groupCount != groups.size();
            if (regrouped)
                createGroups(groupCount);

            // Enable finals
            StageState finalsState = roundStates.get(Stage.finals);
            if (canEnableStage(Stage.finals))
                finalsState.enabled = true;

            // Enable semis
            StageState semisState = roundStates.get(Stage.semi);
            if (canEnableStage(Stage.semi))
                semisState.enabled = true;

            Logging.Write("debug", "debug");
            // Seeds and slots are built again because createGroups built them before the finals
            // and semi flags above were set.
            if (regrouped)
                rebuildSeeds();
            buildSlots();
        }
    }

    /**
     * Only stores the bounds; existing slots keep their times until buildSlots runs again.
     */
    public void setSlotRange(int minSlot, int maxSlot) {
        this.minSlot = minSlot;
        this.maxSlot = maxSlot;
    }

    /**
     * Changes the flag only; seeds and slots reflect it after the next rebuildSeeds or buildSlots.
     */
    public void setStageEnabled(Stage stage, boolean enabled) {
        StageState state = roundStates.get(stage);

        state.enabled = enabled;
    }

    public void setStageDoubled(Stage stage, boolean doubled) {
        StageState state = roundStates.get(stage);

        state.doubled = doubled;
    }

    public void setLocked(boolean locked) { this.locked = locked; }

    /**
     * Teams are added unselected, so no regrouping is needed; a null entry is ignored.
     */
    public void addTeam(ManagerItem managerItem) {
        if (managerItem == null)
            return;

        Team team = new Team(this);
        team.teamId = managerItem.previousRank;
        team.name = managerItem.managerName;
        team.shortName = managerItem.slug;
        team.rank = managerItem.draws;
        team.selected = false;

        // A repeated previousRank replaces the earlier team under that key.
        teams.put(managerItem.previousRank, team);
    }

    public boolean isPublished() { return published; }

    /**
     * Turning the final off switches off every valid stage, the group flag included; turning it on
     * touches only the final.
     */
    public void setFinalsEnabled(boolean enable) {
        roundStates.get(Stage.finals).enabled = enable;

        if (!enable) {
            for (Stage stage : Stage.values())
                if (isValidStage(stage))
                    roundStates.get(stage).enabled = false;
        }

    }

    /**
     * Returns 0 when nothing is wrong. The checks run in order, so too few selected teams outranks
     * an empty schedule, which outranks too few slots. The last check uses countMatches, which may
     * create a group when none exist.
     */
    public int getErrorMessageId() {
        int errorStringId = 0;

        if (getSelectedTeamCount() < 2)
            errorStringId = R.string.CupModeSelectParticipantsFirst;

        else if (getMatchCount() == 0)
            errorStringId = R.string.CupGamedaysDescNone;

        else if (countMatches() > getSlotCount())
            errorStringId = R.string.CupNotEnoughDays;

        return errorStringId;
    }

    public int getFirstSlotTime() {
        if (slots.size() == 0)
            return 0;

        return slots.get(0).startTime;
    }

    /**
     * Number of fixtures, doubles included, scheduled before the given stage: each stage takes the
     * previous stage's fixtures plus that stage's own count. With 3 group fixtures and only the
     * semi-final among knockouts, the semi-final gets 3 and the final gets 3 plus 1.
     */
    public int getByeCount(Stage stage) {
        StageState stageState = roundStates.get(stage);

        if (stageState == null)
            return 0;

        if (stageState.stage == Stage.group)
            return 0;

        else if (stageState.stage == Stage.roundof16)
            return getStageMatchCount(Stage.group, true);

        else if (stageState.stage == Stage.quarter)
            return getStageMatchCount(Stage.roundof16, true) + getByeCount(Stage.roundof16);

        else if (stageState.stage == Stage.semi)
            return getStageMatchCount(Stage.quarter, true) + getByeCount(Stage.quarter);

        else if (stageState.stage == Stage.finals)
            return getStageMatchCount(Stage.semi, true) + getByeCount(Stage.semi);

        else
            return 0;
    }

    public Slot getSlot(int index) {
        if (index < slots.size())
            return slots.get(index);
        return null;
    }

    public ArrayList<Integer> getSlotTimes() {
        ArrayList<Integer> slotTimes = new ArrayList<>();

        for (Slot slot : slots)
            slotTimes.add(slot.startTime);

        return slotTimes;
    }

    public int getLastSlotTime() {
        if (slots.size() == 0)
            return 0;

        return slots.get(slots.size() - 1).startTime;
    }

    public int getSelectedTeamCount() {
        int selectedTeams = 0;
        for (int i = 0; i < teams.size(); i++) {
            if (teams.valueAt(i).selected)
                selectedTeams++;
        }
        return selectedTeams;
    }

    /**
     * Uses the same stage totals as buildSlots, so after buildSlots it equals the number of slots.
     */
    public int getMatchCount() {
        int matchCount = 0;

        for (Stage stage : Stage.values())
            matchCount += getStageMatchCount(stage, true);

        return matchCount;
    }

    /**
     * Counts selected teams whose rank is zero.
     */
    public int getQualifiedTeamCount() {
        int qualifiedTeams = 0;

        for (int i = 0; i < teams.size(); i++) {
            if (teams.valueAt(i).selected && teams.valueAt(i).isUnranked())
                qualifiedTeams++;
        }

        return qualifiedTeams;
    }

    /**
     * Each enabled knockout stage adds one fixture whatever its bracket size. The group stage adds
     * the round count of group 0, clamped at zero for an empty group. With includeDouble, a
     * doubled stage counts twice.
     */
    public int getStageMatchCount(Stage stage, boolean includeDouble) {
        int teamCount = 0;
        int matchCount = 0;

        // stages only count once groups are set up
        if (groups.size() != 0 && isValidStage(stage)) {
            switch (stage) {
                case group:
                    // Group 0 is dealt to first, so it has the most teams and needs the most
                    // rounds; the other groups get no separate slots.
                    teamCount = getGroup(0).getTeamCount();
                    matchCount = teamCount - (1 + teamCount) % 2;
                    matchCount = matchCount < 0 ? 0 : matchCount;
                    break;

                case roundof16:
                    matchCount = isStageEnabled(stage) ? 1 : 0;
                    break;

                case quarter:
                    matchCount = isStageEnabled(stage) ? 1 : 0;
                    break;

                case semi:
                    matchCount = isStageEnabled(stage) ? 1 : 0;
                    break;

                case finals:
                    matchCount = isStageEnabled(stage) ? 1 : 0;
                    break;
            }

            if (includeDouble && isStageDoubled(stage))
                matchCount *= 2;
        }

        return matchCount;
    }

    public int getSeedCount() {
        return seeds.size();
    }

    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Returns the fixture count of each knockout bracket: 8, 4, 2 and 1 from round of 16 down to
     * the final, and 0 for the group stage.
     */
    public int getStageQualifierCount(Stage stage, boolean includeDouble) {
        int matchCount = 0;

        // stages only count once groups are set up
        if (groups.size() != 0 && isValidStage(stage)) {
            switch (stage) {
                case roundof16:
                    matchCount = isStageEnabled(stage) ? 8 : 0;
                    break;

                case quarter:
                    matchCount = isStageEnabled(stage) ? 4 : 0;
                    break;

                case semi:
                    matchCount = isStageEnabled(stage) ? 2 : 0;
                    break;

                case finals:
                    matchCount = isStageEnabled(stage) ? 1 : 0;
                    break;
            }

            if (includeDouble && isStageDoubled(stage))
                matchCount *= 2;
        }

        return matchCount;
    }

    /**
     * Without qualified teams: fewer than 2 selected gives 0, fewer than 4 gives 1, fewer than 8
     * gives 2, fewer than 12 gives 4, fewer than 16 gives 6, and otherwise 8; so 10 selected allow
     * 4 groups. With qualified teams the limit is 2 at most, and exactly two selected qualified
     * teams allow none.
     */
    public int getMaxGroups() {
        int maxGroups = 0;

        int selectedTeams = getSelectedTeamCount();
        int qualifiedTeams = getQualifiedTeamCount();

        if (selectedTeams == 2 && qualifiedTeams == 2) {
            maxGroups = 0;

        } else if (qualifiedTeams > 0) {
            if (selectedTeams <= 3)
                maxGroups = 1;
            else
                maxGroups = 2;

        } else if (selectedTeams < 2)
            maxGroups = 0;
        else if (selectedTeams < 4)
            maxGroups = 1;
        else if (selectedTeams < 8)
            maxGroups = 2;
        else if (selectedTeams < 12)
            maxGroups = 4;
        else if (selectedTeams < 16)
            maxGroups = 6;
        else
            maxGroups = 8;

        return maxGroups;
    }

    public int getTeamCount() {
        return teams.size();
    }

    public int getGroupedTeamCount() {
        int teamCount = 0;
        for (Group group : groups)
            teamCount += group.teams.size();
        return teamCount;
    }

    /**
     * Index is a position in the key-ordered map, not a teamId; out-of-range positions give null.
     */
    public Team getTeam(int index) {
        if (index >= 0 && index < teams.size())
            return teams.valueAt(index);
        else
            return null;
    }

    /**
     * Treats all groups as one list in group order: with groups of 3 and 2 teams, index 4 is the
     * second team of group 1, and indices past the end give null.
     */
    public Team getGroupTeam(int index) {
        int offset = 0;
        for (Group group : groups) {
            int count = group.teams.size();
            if (index < offset + count)
                return group.getTeam(index - offset);

            offset += count;
        }

        return null;
    }

    /**
     * Deals selected teams in key order, one group at a time in turn: five teams over two groups
     * put the first, third and fifth in group 0 and the others in group 1. Group sizes therefore
     * differ by at most one.
     */
    public void createGroups(int count) {
        groups.clear();

        // With zero groups nothing is scheduled, and seeds and slots keep their previous contents.
        if (count == 0)
            return;

        for (int i = 0; i < count; i++)
            groups.add(new Group());

        int groupIndex = 0;
        Group currentGroup = groups.get(groupIndex);
        for (int i = 0; i < teams.size(); i++) {
            Team team = teams.valueAt(i);

            if (!team.isSelected()) // only selected teams are grouped
                continue;

            team.groupIndex = groupIndex;
            currentGroup.teams.add(team);
            groupIndex = (1 + groupIndex) % count;
            currentGroup = groups.get(groupIndex);
        }

        // groupSeed records each team's final list position so swapTeams can address it.
        for (Group group : groups) {
            for (int i = 0; i < group.teams.size(); i++)
                group.teams.get(i).groupSeed = i;
        }

        // Order matters: fixtures need the dealt teams, seeds need the group count, and slots need
        // the first group's size.
        scheduleRoundRobin();
        rebuildSeeds();
        buildSlots();
    }

    public String getCategory() { return category; }

    public String getName() { return name; }

    public void regroup() {
        createGroups(groups.size());
    }

    /**
     * Circle method: array1 and array2 are two rows of team positions, and each round pairs them
     * column by column. After each round, the first entry of array2 moves to position 1 of array1
     * and the last of array1 moves to the end of array2, so array1[0] never moves. For four teams
     * the rounds are 0-3 and 1-2, then 0-2 and 3-1, then 0-1 and 2-3.
     */
    private void scheduleRoundRobin() {
        for (int g = 0; g < getGroupCount(); g++) {
            Tournament.Group group = getGroup(g);

            // Groups with fewer than two teams are skipped without resetting their rounds.
            int k = group.getTeamCount();

            if (k < 2)
                continue;

            // Round robin generation algorithm
            int rounds = k - (k + 1) % 2;

            group.resetRounds(rounds);

            ArrayList<Integer> array1 = new ArrayList<>();
            ArrayList<Integer> array2 = new ArrayList<>();
            for (int i = 0; i < k / 2; i++) {
                array1.add(i);
                array2.add(k - i - 1);
            }

            // An odd count adds -1 as an extra opponent so both rows hold (k + 1) / 2 entries; a
            // pairing with it is a bye and is not stored. With three teams, each of the three
            // rounds has one fixture.
            if (k % 2 != 0) {
                array2.add(0, -1);
                array1.add(k / 2);
            }

            for (int i = 0; i < rounds; i++) {
                for (int a = 0; a < (k + 1) / 2; a++) {
                    if (array1.get(a) >= 0 && array2.get(a) >= 0)
                        group.addMatch(i, group.getTeam(array1.get(a)), group.getTeam(array2.get(a)));
                }

                int val0 = array2.remove(0);
                array1.add(1, val0);

                int val1 = array1.remove(array1.size() - 1);
                array2.add(val1);
            }
        }
    }

    /**
     * Exchanges two bracket positions in place; both indices must be inside seeds.
     */
    public void swapSeeds(int bracketRankIndex, int bracketRankIndex2) {
        Seed seed0 = seeds.get(bracketRankIndex);
        Seed seed1 = seeds.get(bracketRankIndex2);

        seeds.set(bracketRankIndex2, seed0);
        seeds.set(bracketRankIndex, seed1);
    }

    /**
     * Builds a label naming the previous stage and a position in it, using the group stage when
     * the preceding knockout stage is disabled. When iskfeyOnly is set, only that previous stage's
     * fixture key is returned, which is empty for the group and invalid stages.
     */
    public String getRoundTitle(Context context, Stage stage, int matchIndex, boolean iskfeyOnly) {
        String stageName = "cup.KO_ROUND_group_FIXTURE";
        int roundCount = 0;
        String prefix = "";

        switch (stage) {
            case roundof16:
                roundCount = 16;
                prefix = context.getString(R.string.CupModeGroup);
                break;

            case quarter:
                roundCount = 8;
                if (isStageEnabled(Tournament.Stage.roundof16)) {
                    prefix = context.getString(R.string.CupModeRoundof16);
                    stageName = "cup.KO_ROUND_eighthfinal_FIXTURE";
                } else
                    prefix = context.getString(R.string.CupModeGroup);
                break;

            case semi:
                roundCount = 4;
                if (isStageEnabled(Tournament.Stage.quarter)) {
                    prefix = context.getString(R.string.CupModeQuarterfinal);
                    stageName = "cup.KO_ROUND_quarterfinal_FIXTURE";
                } else
                    prefix = context.getString(R.string.CupModeGroup);
                break;

            case finals:
                roundCount = 2;
                if (isStageEnabled(Tournament.Stage.semi)) {
                    prefix = context.getString(R.string.CupModeSemifinal);
                    stageName = "cup.KO_ROUND_semifinal_FIXTURE";
                } else
                    prefix = context.getString(R.string.CupModeGroup);
                break;

            default:
                // other stages have no knockout round title
                stageName = "";
                break;
        }


        if (iskfeyOnly)
            return stageName;

        // Even indices count from the front and odd ones from the back: for the quarter stage
        // (roundCount 8), indices 0, 1, 2, 3 give 1, 8, 3, 6.
        return context.getString(R.string.CupKoWinner, prefix, matchIndex % 2 == 0 ? 1 + matchIndex : roundCount - matchIndex + 1);
    }

    /**
     * Exchanges two teams' places, within one group or across groups, keeping groupIndex and
     * groupSeed in step with the lists; the same teamId on both sides changes nothing.
     */
    public void swapTeams(Team dragTeam, Team dropTeam) {
        if (dragTeam.teamId == dropTeam.teamId)
            return;

        if (dragTeam.groupIndex == dropTeam.groupIndex) {
            Group group = groups.get(dragTeam.groupIndex);

            // swap seeds inside the same group
            group.teams.set(dropTeam.groupSeed, dragTeam);
            group.teams.set(dragTeam.groupSeed, dropTeam);

            // change the state
            int teamIndex = dropTeam.groupSeed;
            dropTeam.groupSeed = dragTeam.groupSeed;
            dragTeam.groupSeed = teamIndex;

        } else {
            Group dragGroup = groups.get(dragTeam.groupIndex);
            Group dropGroup = groups.get(dropTeam.groupIndex);

            // swap between groups
            dragGroup.teams.set(dragTeam.groupSeed, dropTeam);
            dropGroup.teams.set(dropTeam.groupSeed, dragTeam);

            // change the state
            int groupIndex = dropTeam.groupIndex;
            dropTeam.groupIndex = dragTeam.groupIndex;
            dragTeam.groupIndex = groupIndex;

            int teamIndex = dropTeam.groupSeed;
            dropTeam.groupSeed = dragTeam.groupSeed;
            dragTeam.groupSeed = teamIndex;
        }

        // Only fixtures are rebuilt, because group sizes and the group count are unchanged, so
        // seeds and slots still match.
        scheduleRoundRobin();
    }

    public ArrayList<Team> getSelectedTeams() {
        ArrayList<Team> selectedTeams = new ArrayList<>();
        for (int i = 0; i < teams.size(); i++) {
            if (teams.valueAt(i).selected)
                selectedTeams.add(teams.valueAt(i));
        }
        return selectedTeams;
    }

    /**
     * Reads zero while any selected team is unranked; otherwise it gives the configured count for
     * the placement.
     */
    public int getPlacementCount(Placement placement) {
        int qualifiedTeams = 0;

        QualifierCount qualifierCount = qualifiers.get(placement);
        if (qualifierCount != null) {
            if (getQualifiedTeamCount() == 0)
                qualifiedTeams = qualifierCount.qualifiers;
        }

        return qualifiedTeams;
    }

    /**
     * Builds seeds only while the final is enabled, sized by the largest enabled knockout stage
     * and split evenly over the groups; with more groups than bracket places, seeds stay empty.
     * With two groups and the semi-final enabled (4 places, 2 per group), the match/side pairs are
     * 1/1, 2/2, 1/2, 2/1.
     */
    public void rebuildSeeds() {
        seeds.clear();

        if (isFinalsEnabled()) {
            int playoffTeamCount = 0;

            if (isStageEnabled(Stage.roundof16))
                playoffTeamCount = 16;
            else if (isStageEnabled(Stage.quarter))
                playoffTeamCount = 8;
            else if (isStageEnabled(Stage.semi))
                playoffTeamCount = 4;
            else if (isStageEnabled(Stage.finals))
                playoffTeamCount = 2;

            int groupCount = getGroupCount();
            int teamPerGroupCount = playoffTeamCount / groupCount;
            int offsetA = groupCount;
            // offsetA and offsetB are the largest match number and side, which odd positions count
            // down from.
            int offsetB = teamPerGroupCount;

            if (teamPerGroupCount == 0)
                return;

            for (int i = 0; i < playoffTeamCount; i++) {
                Seed seed = new Seed();

                int index = i / 2;
                if (i % 2 == 0) {
                    seed.matchNumber = 1 + index / teamPerGroupCount;
                    seed.side = 1 + index % teamPerGroupCount;
                } else {
                    seed.matchNumber = offsetA - index / teamPerGroupCount;
                    seed.side = offsetB - index % teamPerGroupCount;
                }

                seeds.add(seed);
            }
        }
    }
}

/**
 * Holds the mission list loaded from a binary table and tracks each mission through status column
 * 3. pickRandomFromGiver offers only missions with status 1, the mark methods set 2 or 3, and
 * advance moves status 3 back to 1 or on to 4. attach must run first, since it loads the rows and
 * keeps the Draw that loadMission uses. applyRewards pays a mission out to a Command and unlocks
 * the mission it names as next.
 */
final class MissionTable extends DataTable {

	private Draw display;
	private static String dir = "/missys/";
	private static String fileName = "misslist.dat";

	public String title;
	public String summary;
	public String hint;
	public String reward;

	public final void attach(Draw display) {
		this.display = display;
		loadFile(new StringBuffer().append(dir).append(fileName).toString(), 1);
	}

	public final int getGiver(int index) {
		return data[index][1];
	}

	public final void setStatus(int missionId, int status) {
		if ((missionId < 0) || (missionId > rowCount)) {
			return;
		}
		data[missionId][3] = status;
	}

	/**
	 * Matches rows whose column 1 (the quest giver) equals giverId and whose status is 1, then
	 * keeps those with column 16 below limit. Returns column 0 of a random one, or 0 when none
	 * remain.
	 */
	public final int pickRandomFromGiver(int giverId, int limit) {
		// filterByColumn fills a fresh copy, so later work on pool never touches data.
		filterByColumn(1, giverId, 0, 3, 1, 0, 1);
		int[][] pool = filtered;
		// nothing matched the filter
		if (pool == null || pool.length == 0) {
			return 0;
		}
		int count = 0;
		int[] marks = new int[pool.length];
		for (int i = 0; i < pool.length; i++) {
			if (pool[i][16] < limit) {
				marks[i] = 9;
				count++;
			}
		}
		// pool has at least one row here, and that row gives the column count.
		int[][] result = new int[count][pool[0].length];
		int idx = 0;
		for (int i = 0; i < pool.length; i++) {
			if (marks[i] == 9) {
				for (int j = 0; j < pool[0].length; j++) {
					result[idx][j] = pool[i][j];
				}
				idx++;
			}
		}
		if (result.length > 0) {
			return result[Game.randomBelow(result.length)][0];
		}
		return 0;
	}

	public final int getGoalType(int missionId) {
		return data[missionId][5];
	}

	public final int getGoalTarget(int missionId) {
		return data[missionId][6];
	}

	public final void setProgress(int missionId, int value) {
		data[missionId][8] = value;
	}

	public final void addProgress(int missionId, int unused) {
		data[missionId][8]++;
	}

	public final void loadMission(int missionId) {
		// For mission 12 this loads the text resource /missys/12 and takes its first four strings.
		Draw.loadText(new StringBuffer().append(dir).append(String.valueOf(missionId)).toString());
		display.selectText(Draw.textBank);
		title = display.missionText[0];
		summary = display.missionText[1];
		hint = display.missionText[2];
		reward = display.missionText[3];
	}

	public final void markClaimed(int missionId) {
		if ((missionId > rowCount) || (missionId < 0)) {
			return;
		}
		data[missionId][3] = 2;
	}

	public final void markCompleted(int missionId) {
		if ((missionId > rowCount) || (missionId < 0)) {
			return;
		}
		data[missionId][3] = 3;
	}

	public final void advance(int missionId) {
		if ((missionId > rowCount) || (missionId < 0)) {
			return;
		}
		if (data[missionId][3] != 3) {
			return;
		}
		// Column 4 equal to 1 ends the mission at status 4; any other value reopens it at status 1
		// and resets the progress in column 8.
		if (data[missionId][4] != 1) {
			data[missionId][3] = 1;
			data[missionId][8] = 0;
		} else {
			data[missionId][3] = 4;
		}
	}

	public final void applyRewards(int missionId, Command cmd) {
		if ((missionId > rowCount) || (missionId < 0)) {
			return;
		}
		if (data[missionId][9] > 0) {
			cmd.addGold(data[missionId][9] * 10);
		}
		if (data[missionId][10] > 0) {
			cmd.addExp(data[missionId][10] * 10);
		}
		if (data[missionId][11] > 0) {
			// Column 11 is the item id and column 12 is its count.
			cmd.bag.addUnit(data[missionId][11], data[missionId][12]);
		}
		int nextId = data[missionId][13];
		// The next mission, named in column 13, is unlocked only if it still has status 0.
		if (nextId > 0 && nextId <= rowCount && nextId >= 0 &&
				data[nextId][3] == 0) {
			data[nextId][3] = 1;
		}
		// For goal type 1, the goal items are taken from the bag, with the id in column 6 and the
		// count in column 7.
		if (getGoalType(missionId) == 1) {
			cmd.bag.removeUnit(data[missionId][6], data[missionId][7]);
		}
		Game.actionCount++;
	}

	public final boolean isCompleted(int missionId) {
		if ((missionId > rowCount) || (missionId < 0)) {
			return false;
		}
		if (data[missionId][3] != 3) {
			return false;
		}
		return true;
	}
}

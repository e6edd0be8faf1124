/**
 * Reads skill rows from a byte table, with column 10 as the current level. A skill is unlocked
 * when it has no prerequisite in column 4, or when that skill's level reaches column 5; total cost
 * is level times column 6.
 */
final class SkillTable {

	public int[][] skills = DataTable.loadTable("/db/SkillDef.dat");

	public final int getMaxLevel(int id) {
		return skills[id][7];
	}

	public final int getCooldown(int id) {
		return skills[id][8];
	}

	public final int getRange(int id) {
		return skills[id][9];
	}

	public final int getLevel(int id) {
		return skills[id][10];
	}

	public final int getTotalCost(int id) {
		return skills[id][10] * skills[id][6];
	}

	public final int getNextValue(int id) {
		return (skills[id][10] + 1) * skills[id][3];
	}

	public final boolean isUnlocked(int id) {
		int reqId = skills[id][4];
		if (reqId <= 0) {
			return true;
		}
		if (skills[reqId][10] >= skills[id][5]) {
			return true;
		}
		return false;
	}
}

import java.util.Random;

/**
 * A unit of a scene: the hero, a general or a soldier on the map or in a battle, and the army
 * (roster and formation) it leads. The hero also carries the bag, the equipment and the skills.
 * The quest log is kept in the statics.
 */
final class Command {

	// unit type of the hero, roster size, formation size
	static final int HERO = 5;
	static final int MAX_ROWS = 40;
	static final int GRID_W = 8;
	static final int GRID_H = 7;

	// columns of Scene.unitTemplates (names/Scene.md)
	static final int T_CLASS = 1;	// 1 soldier, 2 townsperson, 3 chest, 5 general/hero
	static final int T_ATTACK = 2;
	static final int T_DEFENCE = 3;
	static final int T_HP = 4;
	static final int T_PROMOTE_A = 9;
	static final int T_PROMOTE_B = 10;
	static final int T_PROMOTE_EXP = 11;	// experience / 10 needed to promote
	static final int T_SOLDIER = 12;	// kind of its soldiers
	static final int T_MP = 13;
	static final int T_LEVEL = 14;
	static final int T_SOLDIERS = 15;	// soldiers it leads at the start

	// quest log
	static final int maxQuests = 5;
	static int[] questIds = new int[maxQuests];
	static int questCount = 0;

	/** Sheet frame of pose row r, frame f (script command 33): unit images are 4 cells wide. */
	static int[][] poseFrames = new int[12][4];
	static {
		for (int r = 0; r < 12; r++) {
			for (int f = 0; f < 4; f++) {
				poseFrames[r][f] = r * 4 + f;
			}
		}
	}

	public static Random random = new Random();

	StageScreen stage;
	Scene scene;

	/**
	 * [0] type, [1]/[2] grid x/y, [3]/[4] stamina, [5] present, [6]/[7] HP, [8] attack, [9] facing,
	 * [10] defence, [11] speed, [12]/[13] MP, [14] level, [15] exp, [17] gold, [18] force,
	 * [20..23] strength/agility/intellect/charm, [30] quest marker, [31]/[32] attribute/skill points.
	 */
	public int[] stats = new int[33];
	public int[] statusFlags = new int[10];
	/** Roster: [0][0] rows used, [0][1] limit; rows: kind, x, y, exp, HP, max HP. Row 1 = itself. */
	public int[][] members = new int[MAX_ROWS + 1][6];
	/** Formation [y][x]: 0 empty, else roster row. */
	public int[][] unitSlots = new int[GRID_H][GRID_W];
	public Troop bag;
	public Troop equipment;
	public SkillTable skills;
	public int id;
	public int kind;
	public int stageId;
	public byte[] gear = new byte[7];
	public int[] pos = new int[16];
	public int[] walkOrder = new int[4];
	public int[] slots = new int[18];
	public int saveA;
	public int saveB;
	public int[] scores = new int[8];
	public int[] times = new int[8];
	public Walker sprite;
	public Walker gauge;
	public Walker bubble;
	public Walker cue;
	public Scene.Mover movement;

	Command(StageScreen stage, Scene scene) {
		this.stage = stage;
		this.scene = scene;
	}

	/**
	 * Builds the unit from its 7 header bytes {type, x, y, b3..b6} (the DNpc gear bytes; b3 is the
	 * facing of a person). The hero gets a bag, equipment and skills; a leader gets the soldiers
	 * of its template.
	 */
	public final void init(int stageId, int id, byte[] header) {
		this.stageId = stageId;
		this.id = id;
		for (int i = 0; i < 7; i++) {
			gear[i] = header[i];
		}
		int type = header[0] & 255;
		int[] t = template(type);
		stats[0] = type;
		stats[1] = header[1];
		stats[2] = header[2];
		stats[9] = header[3];
		pos[3] = header[3];
		stats[5] = 1;
		stats[14] = t[T_LEVEL] > 0 ? t[T_LEVEL] : 1;
		members[0][0] = 1;
		members[1][0] = type;
		boolean inGrid = header[1] >= 0 && header[1] < GRID_W && header[2] >= 0 && header[2] < GRID_H;
		members[1][1] = inGrid ? header[1] : 1;
		members[1][2] = inGrid ? header[2] : 3;
		if (type == HERO) {
			bag = new Troop();
			bag.setCapacity(60);
			equipment = new Troop();
			equipment.setCapacity(6);
			for (int i = 0; i < 6; i++) {
				equipment.addUnit(new int[16]);
			}
			skills = new SkillTable();
		}
		update();
		stats[6] = stats[7];
		stats[12] = stats[13];
		stats[3] = stats[4];
		for (int i = 0; i < t[T_SOLDIERS]; i++) {
			recruitUnit(t[T_SOLDIER]);
		}
		syncLeader();
	}

	/** Adds n soldiers of the template's soldier kind before a battle. */
	public final void reserve(int n) {
		int soldier = template(stats[0])[T_SOLDIER];
		for (int i = 0; i < n && soldier > 0; i++) {
			recruitUnit(soldier);
		}
	}

	static int[] template(int type) {
		int[][] table = Scene.unitTemplates;
		if (type < 0 || type >= table.length) {
			type = 0;
		}
		return table[type];
	}

	// ---- stats ----

	public final int getGold() {
		return stats[17];
	}

	public final void setGold(int gold) {
		stats[17] = gold < 0 ? 0 : gold;
	}

	public final void addGold(int gold) {
		setGold(stats[17] + gold);
	}

	public final void spendGold(int gold) {
		setGold(stats[17] - gold);
	}

	public final int getExp() {
		return stats[15];
	}

	/** Experience needed for the next level. */
	public final int maxExp() {
		return stats[14] * 100;
	}

	/** Adds experience; every full bar is a level: +3 attribute points, +1 skill point, refilled. */
	public final void addExp(int exp) {
		stats[15] += exp;
		while (stats[15] >= maxExp() && stats[14] < 99) {
			stats[15] -= maxExp();
			stats[14]++;
			stats[31] += 3;
			stats[32]++;
			update();
			stats[6] = stats[7];
			stats[12] = stats[13];
		}
		syncLeader();
	}

	public final int getForce() {
		return stats[18];
	}

	/** Chance in 100 that a fallen soldier survives a won battle. */
	public final int survivalChance() {
		int p = 20 + stats[23] * 2 + stats[14];
		return p > 90 ? 90 : p;
	}

	/** Shop modifier from charm, 0..7 (buy at 140-5p %, sell at 60+5p %). */
	public final int getPrestige() {
		int p = stats[23] / 3;
		return p > 7 ? 7 : p;
	}

	public final boolean isAlive() {
		return stats[5] != 0 && stats[6] > 0;
	}

	public final boolean isEnemy() {
		return kind == 1;
	}

	public final boolean isVisible() {
		return stats[5] != 0 && (stage == null || stageId == stage.stageId);
	}

	public final void damage(int n) {
		stats[6] -= n;
		if (stats[6] <= 0) {
			stats[6] = 0;
			stats[5] = 0;
		}
		syncLeader();
	}

	public final void heal(int n) {
		if (stats[5] == 0) {
			return;
		}
		stats[6] += n;
		if (stats[6] > stats[7]) {
			stats[6] = stats[7];
		}
		syncLeader();
	}

	/**
	 * Recomputes attack, defence, speed, HP, MP and stamina maxima from the template, level,
	 * attributes and equipment, the roster limit from the level; drops fallen roster rows.
	 */
	public final void update() {
		int[] t = template(stats[0]);
		int lv = stats[14];
		int[] bonus = new int[33];
		if (equipment != null) {
			for (int i = 0; i < 6; i++) {
				int s = equipment.statIndexAt(i);
				if (equipment.unitIdAt(i) > 0 && s > 0 && s < STAT_OF.length) {
					bonus[STAT_OF[s]] += equipment.valueAt(i);
				}
			}
		}
		stats[7] = t[T_HP] + lv * 10 + stats[20] * 5 + bonus[7];
		stats[13] = t[T_MP] + lv * 5 + stats[22] * 5 + bonus[13];
		stats[8] = t[T_ATTACK] + lv * 2 + stats[20] * 2 + bonus[8];
		stats[10] = t[T_DEFENCE] + lv + stats[21] + bonus[10];
		stats[11] = stats[21] + bonus[11];
		stats[4] = 50 + lv * 5;
		if (stats[6] > stats[7]) stats[6] = stats[7];
		if (stats[12] > stats[13]) stats[12] = stats[13];
		if (stats[3] > stats[4]) stats[3] = stats[4];
		int limit = stats[0] == HERO ? 5 + lv * 2 : t[T_SOLDIERS] + 5;
		members[0][1] = limit > MAX_ROWS ? MAX_ROWS : limit;
		compact();
		syncLeader();
	}

	/** Row 1 of the roster is the unit itself. */
	private void syncLeader() {
		members[1][0] = stats[0];
		members[1][3] = stats[15];
		members[1][4] = stats[6];
		members[1][5] = stats[7];
	}

	// ---- roster and formation ----

	/** Adds one soldier/general of a kind in the first free formation cell. */
	public final void recruitUnit(int kind) {
		int n = members[0][0];
		if (kind <= 0 || n >= members[0][1] || n >= MAX_ROWS) {
			return;
		}
		for (int x = 0; x < GRID_W; x++) {
			for (int y = 0; y < GRID_H; y++) {
				if (unitSlots[y][x] == 0) {
					n++;
					int hp = template(kind)[T_HP];
					int[] row = members[n];
					row[0] = kind;
					row[1] = x;
					row[2] = y;
					row[3] = 0;
					row[4] = hp;
					row[5] = hp;
					members[0][0] = n;
					unitSlots[y][x] = n;
					return;
				}
			}
		}
	}

	public final int countKind(int kind) {
		int c = 0;
		for (int i = 1; i <= members[0][0]; i++) {
			if (members[i][0] == kind) c++;
		}
		return c;
	}

	public final int generalAt(int x, int y) {
		if (x < 0 || y < 0 || x >= GRID_W || y >= GRID_H) {
			return 0;
		}
		return unitSlots[y][x];
	}

	public final void swapGenerals(int x1, int y1, int x2, int y2) {
		int a = generalAt(x1, y1);
		int b = generalAt(x2, y2);
		unitSlots[y1][x1] = b;
		unitSlots[y2][x2] = a;
		if (a > 0) {
			members[a][1] = x2;
			members[a][2] = y2;
		}
		if (b > 0) {
			members[b][1] = x1;
			members[b][2] = y1;
		}
	}

	public final boolean canPromote(int row) {
		int cost = promotionCost(row);
		return row > 1 && row <= members[0][0] && promotionChoiceA(row) > 0 && cost > 0 && members[row][3] >= cost;
	}

	public final int promotionChoiceA(int row) {
		return template(members[row][0])[T_PROMOTE_A];
	}

	public final int promotionChoiceB(int row) {
		return template(members[row][0])[T_PROMOTE_B];
	}

	/** Experience the roster row needs to be promoted. */
	public final int promotionCost(int row) {
		return template(members[row][0])[T_PROMOTE_EXP] * 10;
	}

	/** Sends roster row away (never row 1, the unit itself). */
	public final void dismiss(int row) {
		if (row > 1 && row <= members[0][0]) {
			members[row][0] = 0;
			compact();
		}
	}

	/** Drops rows whose kind is 0 and rebuilds the formation. */
	private void compact() {
		int n = 1;
		for (int i = 2; i <= members[0][0]; i++) {
			if (members[i][0] != 0) {
				n++;
				if (n != i) {
					System.arraycopy(members[i], 0, members[n], 0, 6);
				}
			}
		}
		for (int i = n + 1; i <= members[0][0]; i++) {
			members[i][0] = 0;
		}
		members[0][0] = n;
		rebuildSlots();
	}

	private void rebuildSlots() {
		for (int y = 0; y < GRID_H; y++) {
			for (int x = 0; x < GRID_W; x++) {
				unitSlots[y][x] = 0;
			}
		}
		for (int i = 1; i <= members[0][0]; i++) {
			int x = members[i][1];
			int y = members[i][2];
			if (x >= 0 && y >= 0 && x < GRID_W && y < GRID_H && unitSlots[y][x] == 0) {
				unitSlots[y][x] = i;
			} else {
				// a clash: move the row to the first free cell
				for (int c = 0; c < GRID_W * GRID_H; c++) {
					if (unitSlots[c % GRID_H][c / GRID_H] == 0) {
						members[i][1] = c / GRID_H;
						members[i][2] = c % GRID_H;
						unitSlots[c % GRID_H][c / GRID_H] = i;
						break;
					}
				}
			}
		}
	}

	/** Board marker: the roster row is wounded (below half HP). */
	public final boolean isWounded(int row) {
		return members[row][4] * 2 < members[row][5];
	}

	/** Script 45: the whole army back to full health. */
	public final void healArmy() {
		for (int i = 1; i <= members[0][0]; i++) {
			members[i][4] = members[i][5];
		}
		stats[6] = stats[7];
		stats[12] = stats[13];
	}

	// ---- attribute and skill points ----

	/** Spends an attribute point on attribute a (1 strength, 2 agility, 3 intellect, 4 charm). */
	public final void raiseAttribute(int a) {
		if (stats[31] > 0 && a >= 1 && a <= 4) {
			stats[19 + a]++;
			stats[31]--;
			update();
		}
	}

	/** Spends a skill point: skill id one level up. */
	public final void upgradeSkill(int skillId) {
		if (stats[32] > 0 && skills.getLevel(skillId) < skills.getMaxLevel(skillId)) {
			skills.skills[skillId][10]++;
			stats[32]--;
			update();
		}
	}

	/** Script 19: an item, attribute points, skill points, levels. */
	public final void addItem(int itemId) {
		if (bag != null) {
			bag.addUnit(itemId, 1);
		}
	}

	public final void addAttributePoints(int n) {
		stats[31] += n;
	}

	public final void addSkillPoints(int n) {
		stats[32] += n;
	}

	public final void addLevel(int n) {
		for (int i = 0; i < n; i++) {
			addExp(maxExp() - stats[15]);
		}
	}

	/** LEFT (2) / RIGHT (3) on screen 21: the unit turns that way (facing 1 left, 3 right) unless busy. */
	public final void turn(int key) {
		if (statusFlags[8] >= 5 && statusFlags[8] <= 8) {
			return;
		}
		stats[9] = pos[3] = key == 2 ? 1 : 3;
	}

	/**
	 * Battle quick slot n (1..6): the skill shown there strikes every enemy within its range,
	 * for MP, then cools down.
	 */
	public final void useQuickSlot(int n) {
		int skill = Scene.quickSkills[n];
		if (skill <= 0 || skills == null || Scene.quickCooldowns[n] > 0 || StageScreen.resultState > 1) {
			return;
		}
		int level = skills.getLevel(skill);
		int cost = skills.getTotalCost(skill);
		if (level <= 0 || stats[12] < cost) {
			Draw.showMessage("Không đủ pháp lực!");
			return;
		}
		stats[12] -= cost;
		Scene.quickCooldowns[n] = skills.getCooldown(skill);
		int range = skills.getRange(skill);
		int power = stats[8] + level * 10;
		for (int i = 1; i < scene.unitCount; i++) {
			Command u = scene.units[i];
			if (u != null && u.kind != kind && u.isAlive()) {
				int dx = u.stats[1] - stats[1];
				int dy = u.stats[2] - stats[2];
				if (dx < 0) dx = -dx;
				if (dy < 0) dy = -dy;
				if (dx <= range && dy <= range) {
					int hit = power - u.stats[10];
					u.damage(hit < 1 ? 1 : hit);
					u.pos[13] = 1;
					u.pos[14] = hit < 1 ? 1 : hit;
					u.pos[15] = 0;
				}
			}
		}
	}

	// ---- bag and equipment ----

	/** stats index raised by an item's stat index (Troop: 1 attack, 2 defence, 3 speed, 4 HP, 5 MP). */
	private static final int[] STAT_OF = {0, 8, 10, 11, 7, 13};

	/** Level and skill check of bag row (its required skill [14] at level [15]). */
	public final boolean canEquip(int bagRow) {
		int[] row = bag.values[bagRow];
		return row[14] <= 0 || skills.getLevel(row[14]) >= row[15];
	}

	/** Riding check of a horse: the same required-skill columns. */
	public final boolean canRide(int bagRow) {
		return canEquip(bagRow);
	}

	/** Moves bag row into its equipment slot ([9]); what was worn there goes back to the bag. */
	public final void equipItem(int bagRow) {
		if (bagRow < 0 || bagRow >= bag.count) {
			return;
		}
		int[] row = bag.copyRow(bagRow);
		bag.removeAt(bagRow);
		int slot = row[9];
		if (equipment.unitIdAt(slot) > 0) {
			bag.addUnit(equipment.values[slot]);
		}
		equipment.values[slot] = row;
		update();
	}

	/** Takes off slot into the bag; 1 when the bag is full. */
	public final int unequip(int slot) {
		if (equipment.unitIdAt(slot) <= 0) {
			return 0;
		}
		if (bag.isFull()) {
			return 1;
		}
		bag.addUnit(equipment.values[slot]);
		equipment.values[slot] = new int[equipment.values[slot].length];
		update();
		return 0;
	}

	/** New game: a new item of that id straight into its slot. */
	public final void wear(int itemId) {
		int[] row = new int[Troop.itemDefs[itemId].length];
		System.arraycopy(Troop.itemDefs[itemId], 0, row, 0, row.length);
		row[1] = 1;
		row[5] *= 10;
		equipment.values[row[9]] = row;
		update();
	}

	/**
	 * What dismantling bag row gives: its forging material [10], [11] per level reached (at least
	 * one), or half its price in gold when it has no recipe.
	 */
	public final int dismantleValue(int bagRow) {
		int[] row = bag.values[bagRow];
		if (row[10] <= 0) {
			return row[5] / 2;
		}
		return (row[11] > 0 ? row[11] : 1) * (row[3] + 1);
	}

	public final void dismantle(int bagRow) {
		if (bagRow < 0 || bagRow >= bag.count) {
			return;
		}
		int material = bag.values[bagRow][10];
		int n = dismantleValue(bagRow);
		bag.removeAt(bagRow);
		if (material <= 0) {
			addGold(n);
		} else {
			bag.addUnit(material, n);
		}
	}

	/** Raises bag row one level for its materials: 0 done, 1 already top level, 2 materials short. */
	public final int forge(int bagRow) {
		int[] row = bag.values[bagRow];
		int level = row[3];
		if (level >= row[4]) {
			return 1;
		}
		int materialA = row[10];
		int needA = row[11] * (level + 1);
		int materialB = row[12];
		int needB = row[13] * (level + 1);
		if ((materialA > 0 && bag.countOf(materialA) < needA) || (materialB > 0 && bag.countOf(materialB) < needB)) {
			return 2;
		}
		row[3] = level + 1;
		if (materialA > 0) {
			bag.removeUnit(materialA, needA);
		}
		if (materialB > 0) {
			bag.removeUnit(materialB, needB);
		}
		return 0;
	}

	/** Uses one of a consumable (stat 4 restores HP, 5 MP). */
	public final void useConsumable(int bagRow) {
		if (bagRow < 0 || bagRow >= bag.count || bag.kindAt(bagRow) != 7) {
			return;
		}
		int v = bag.valueAt(bagRow);
		if (bag.statIndexAt(bagRow) == 5) {
			stats[12] = stats[12] + v > stats[13] ? stats[13] : stats[12] + v;
		} else {
			heal(v);
		}
		bag.removeUnit(bag.unitIdAt(bagRow), 1);
	}

	// ---- the map ----

	/**
	 * FIRE on the map: acts on what is in the cell the hero faces. A chest opens the lock-pick
	 * (pending action 11), anyone else turns round and talks (its script, gear[5]); an event cell
	 * there or under the hero becomes StageScreen's pending action (buildings, recruit point...),
	 * except type 12, the save point: save screen 13, or 16 where its p1 is 0 (saving refused).
	 */
	public final void handleCityAction(Game game) {
		StageScreen s = game.stage;
		if (s.isBattleStage() || s.dialog.scriptId != 0) {
			return;
		}
		int fx = stats[1];
		int fy = stats[2];
		switch (stats[9]) {
			case 0: fy++; break;
			case 1: fx--; break;
			case 2: fy--; break;
			default: fx++; break;
		}
		for (int i = 1; i < scene.unitCount; i++) {
			Command u = scene.units[i];
			if (u == null || u == this || u.stats[5] == 0 || u.stageId != stageId || u.stats[1] != fx || u.stats[2] != fy) {
				continue;
			}
			s.targetIndex = i;
			if (template(u.stats[0])[T_CLASS] == 3) {
				s.setPendingAction(11, u.gear[3] & 255, u.gear[4] & 255, u.gear[5] & 255);
				return;
			}
			u.stats[9] = u.pos[3] = (stats[9] + 2) & 3;
			if (u.gear[5] != 0) {
				s.dialog.startScript(u.gear[5] & 255);
			}
			return;
		}
		int[][] ev = s.stageEvents.data;
		for (int k = 0; k < 2; k++) {
			for (int i = 0; ev != null && i < s.stageEvents.rowCount; i++) {
				if (ev[i][0] == fx && ev[i][1] == fy) {
					if (ev[i][2] == 12) {
						game.setScreenState((short) (ev[i][3] != 0 ? 13 : 16));
					} else if (ev[i][2] == 13) {
						// the special shop: its buy list, filled as the building shops fill theirs
						game.trade.setupLeft(s.army.special, bag, 999999, getGold(), getPrestige(), Army.cities[s.currentCityIndex()][3]);
						Game.setMenuState(91);
						Game.screenState = 25;
					} else {
						// a chest cell is no unit: nothing to remove once it is opened
						if (ev[i][2] == 11) s.targetIndex = 0;
						s.setPendingAction(ev[i][2], ev[i][3], ev[i][4], ev[i][5]);
					}
					return;
				}
			}
			fx = stats[1];
			fy = stats[2];
		}
	}

	// ---- quest log ----

	/** Adds a quest to the log: 0 when added, 1 when already there or the log is full. */
	public static int addQuest(int questId) {
		for (int i = 0; i < questCount; i++) {
			if (questIds[i] == questId) return 1;
		}
		if (questCount >= maxQuests) return 1;
		questIds[questCount++] = questId;
		return 0;
	}

	public static void removeQuest(int questId) {
		for (int i = 0; i < questCount; i++) {
			if (questIds[i] == questId) {
				for (int j = i + 1; j < questCount; j++) {
					questIds[j - 1] = questIds[j];
				}
				questIds[--questCount] = 0;
				return;
			}
		}
	}

	/** Log slot of the quest given by giverId (mission column 1), or -1. */
	public final int findQuest(int giverId) {
		for (int i = 0; i < questCount; i++) {
			if (stage.taskList.data[questIds[i]][1] == giverId) return i;
		}
		return -1;
	}
}

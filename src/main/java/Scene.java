import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A scene: the map with every NPC of the game (StageScreen.stageScene), or one battle
 * (StageScreen.battleScene). A unit's index in units is also its id; index 0 is never used, so 0
 * means "no unit". Scripts and quests name units by their type (person id, stats[0]).
 */
final class Scene
{
	// Unit-type table, see names/Scene.md: [0] look, [1] class (1 soldier, 2 townsperson, 3 chest,
	// 5 general), [2] attack, [3] defence, [4] HP, [5] battle range, [6] ticks per battle cell,
	// [7] exp reward, [8] 1 = playable, [9]/[10] promotions, [11] promotion exp, [12] soldier kind,
	// [13] MP, [14] level, [15] soldiers led.
	public static int[][] unitTemplates = loadTemplates();
	/** Battle orders [side][squad 1..3]: 0 attack, 1 hold, 2 follow the leader, 3 fall back. */
	public static int[][] commands = new int[2][4];
	/** The battle command menu is open; StageScreen stops the battle while it is. */
	public static boolean paused = false;
	/** Skill in battle quick slot 1..6, and its cooldown ticks. */
	public static int[] quickSkills = new int[7];
	public static int[] quickCooldowns = new int[7];
	/** Type whose battle range and speed the next player-side addUnit takes. */
	public static int spawnType = 0;

	private static SpriteSheet[] looks = new SpriteSheet[64];
	private static SpriteSheet marks;
	private static Random random = new Random();
	private static final int[][] STEPS = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}}; // facing 0 down, 1 left, 2 up, 3 right

	public Command hero;
	public Command[] units;
	public int unitCount;
	public Command enemyLeader;
	public int tick;
	public int nameId;
	public SpriteSheet[] npcSprites = looks;
	public Shot[] shots = new Shot[12];

	private StageScreen stage;
	private boolean battle;
	private int[] index = new int[256];
	// battle state per unit index
	private int[] squad;
	private int[] cool;
	private int[] next;
	private int[] range;
	private int[] speed;
	private boolean[] attached;
	private int[] order;
	private int[] lastOrders = new int[4];
	private int aiStyle;
	private Command focus;
	// map state
	private int lastX = -1;
	private int lastY = -1;
	private int bumped;

	/** Loads /db/UnitDef.dat; a missing or short table gives 64 plain rows. */
	private static int[][] loadTemplates()
	{
		int[][] t = DataTable.loadTable("/db/UnitDef.dat");
		if(t.length < 64 || t[0].length < 16)
		{
			int[][] d = new int[64][16];
			for(int i = 0; i < 64; i++)
			{
				for(int j = 0; i < t.length && j < t[i].length && j < 16; j++) d[i][j] = t[i][j];
				if(d[i][4] == 0) d[i] = new int[]{0, 1, 5, 2, 40, 1, 6, 5, 0, 0, 0, 0, 0, 10, 1, 0};
			}
			t = d;
		}
		return t;
	}

	static int[] template(int type)
	{
		return unitTemplates[type < 0 || type >= unitTemplates.length ? 0 : type];
	}

	/** Whether the force (stats[18]) of units of this type is saved: the generals. */
	public static boolean isPlayable(int type)
	{
		return template(type)[8] == 1;
	}

	/** Stats [3..32] but presence [5], facing [9] and (skip) from one unit to another. */
	private static void copyStats(Command from, Command to, int skip)
	{
		for(int i = 3; i < to.stats.length; i++)
		{
			if(i != 5 && i != 9 && i != skip) to.stats[i] = from.stats[i];
		}
		for(int i = 0; i < to.members.length; i++) System.arraycopy(from.members[i], 0, to.members[i], 0, to.members[i].length);
		for(int i = 0; i < to.unitSlots.length; i++) System.arraycopy(from.unitSlots[i], 0, to.unitSlots[i], 0, to.unitSlots[i].length);
	}

	/** The battle hero takes the army's character and roster, and shares its belongings. */
	public static void applyFormation(Command army, Command battleHero)
	{
		copyStats(army, battleHero, 5);
		battleHero.bag = army.bag;
		battleHero.skills = army.skills;
		battleHero.equipment = army.equipment;
		battleHero.statusFlags = army.statusFlags;
		battleHero.members[1][0] = battleHero.stats[0];
	}

	/** After a won battle the map hero takes back what the battle hero has become. */
	public static void copyFormation(Command battleHero, Command mapHero)
	{
		copyStats(battleHero, mapHero, 30);
		mapHero.members[1][0] = mapHero.stats[0];
	}

	/** A campaign army gets a copy of the hero (its own equipment too), so the campaign may change it. */
	public static void storeFormation(Command hero, Command army)
	{
		copyStats(hero, army, 5);
		army.bag = hero.bag;
		army.skills = hero.skills;
		army.statusFlags = hero.statusFlags;
		if(hero.equipment != null)
		{
			army.equipment = new Troop();
			army.equipment.setCapacity(6);
			army.equipment.addAll(hero.equipment);
		}
	}

	public final void setup(StageScreen stage, int capacity)
	{
		this.stage = stage;
		units = new Command[capacity];
		unitCount = 1;
		battle = stage.isBattleStage();
		squad = new int[capacity];
		cool = new int[capacity];
		next = new int[capacity];
		range = new int[capacity];
		speed = new int[capacity];
		attached = new boolean[capacity];
		tick = 0;
	}

	// ---------------------------------------------------------------- sprites

	private static SpriteSheet look(int n)
	{
		if(n < 0 || n >= looks.length) n = 0;
		if(looks[n] == null)
		{
			looks[n] = new SpriteSheet(Draw.loadImage("/anim/unit" + n + ".png"), "/anim/unit" + n + ".sprite");
		}
		return looks[n];
	}

	/** Gives unit u its sprite, markers and mover when it has none. */
	private void attach(Command u)
	{
		if(marks == null) marks = new SpriteSheet(Draw.loadImage("/anim/mark.png"), "/anim/mark.sprite");
		if(u.sprite == null) u.sprite = new Walker(look(template(u.stats[0])[0]));
		if(u.gauge == null) u.gauge = new Walker(marks);
		if(u.bubble == null)
		{
			u.bubble = new Walker(marks);
			u.bubble.visible = false;
		}
		if(u.cue == null)
		{
			u.cue = new Walker(marks);
			u.cue.visible = false;
		}
		if(u.movement == null) u.movement = new Mover(u);
		place(u);
	}

	// ---------------------------------------------------------------- map

	/** Adds the NPCs of a /sence/DNpc file (8 columns, see names/Scene.md) as units of a stage. */
	public final void loadNpcs(int stageId, String path)
	{
		DataTable t = new DataTable();
		int rows = t.loadFile(path, 1);
		for(int r = 0; r < rows && unitCount < units.length; r++)
		{
			int[] row = t.data[r];
			byte[] h = new byte[7];
			for(int c = 0; c < 7 && c < row.length; c++) h[c] = (byte)row[c];
			Command u = new Command(stage, this);
			u.init(stageId, unitCount, h);
			if(row.length > 7 && row[7] > 0) u.stats[18] = row[7];
			u.kind = h[4] == 2 ? 1 : 0;
			units[unitCount++] = u;
		}
	}

	public final void finish()
	{
		npcSprites = looks;
		if(battle)
		{
			hero = units[1];
			for(int i = 1; i < unitCount && enemyLeader == null; i++)
			{
				if(units[i].kind == 1) enemyLeader = units[i];
			}
			if(enemyLeader == null) enemyLeader = hero;
			return;
		}
		findHero();
		if(hero == null && unitCount < units.length)
		{
			Command u = new Command(stage, this);
			u.init(1, unitCount, new byte[]{Command.HERO, 1, 1, 0, 0, 0, 0});
			units[unitCount++] = u;
			hero = u;
		}
		look(template(Command.HERO)[0]);
		look(5);
	}

	private void findHero()
	{
		hero = null;
		for(int i = 1; i < unitCount && hero == null; i++)
		{
			if(units[i] != null && units[i].stats[0] == Command.HERO) hero = units[i];
		}
	}

	public final void buildIndex()
	{
		for(int i = 0; i < index.length; i++) index[i] = 0;
		for(int i = unitCount - 1; i > 0; i--)
		{
			if(units[i] != null && units[i].stats[0] >= 0 && units[i].stats[0] < 256) index[units[i].stats[0]] = i;
		}
	}

	/** Index of the first unit of this type (person id), 0 when there is none. */
	public final int findUnitIndex(int type)
	{
		if(type >= 0 && type < 256)
		{
			int i = index[type];
			if(i > 0 && i < unitCount && units[i] != null && units[i].stats[0] == type) return i;
		}
		for(int i = 1; i < unitCount; i++)
		{
			if(units[i] != null && units[i].stats[0] == type) return i;
		}
		return 0;
	}

	/** Stage change: walks and script orders end. */
	public final void resetUnits()
	{
		for(int i = 1; i < unitCount; i++)
		{
			if(units[i] != null) units[i].walkOrder[0] = 0;
		}
		if(stage.dialog != null) stage.dialog.pendingWalks = 0;
		bumped = 0;
	}

	public final void placeUnits()
	{
		for(int i = 1; i < unitCount; i++)
		{
			Command u = units[i];
			if(u != null && (u.stageId == stage.stageId || battle)) place(u);
		}
		if(hero != null)
		{
			lastX = hero.stats[1];
			lastY = hero.stats[2];
		}
	}

	/** Pixel position and sprite of a unit from its cell. */
	private void place(Command u)
	{
		u.pos[1] = u.stats[1] * StageScreen.tileWidth + StageScreen.halfTileWidth;
		u.pos[2] = (u.stats[2] + 1) * StageScreen.tileHeight - 2;
		if(u.sprite != null) u.sprite.setPosition(u.pos[1], u.pos[2]);
	}

	public final void refreshGrid()
	{
		short[][] grid = stage.objectGrid;
		if(grid == null) return;
		for(int y = 0; y < grid.length; y++)
		{
			for(int x = 0; x < grid[y].length; x++) grid[y][x] = 0;
		}
		for(int i = 1; i < unitCount; i++)
		{
			Command u = units[i];
			if(u == null || u.stats[5] == 0 || (battle ? u == hero || !u.isAlive() : u.stageId != stage.stageId)) continue;
			int x = u.stats[1];
			int y = u.stats[2];
			if(y >= 0 && y < grid.length && x >= 0 && x < grid[y].length && grid[y][x] == 0) grid[y][x] = (short)i;
		}
	}

	/** Sprites and markers for the units of a stage, standing the way they face. */
	public final void loadStageUnits(int stageId)
	{
		for(int i = 1; i < unitCount; i++)
		{
			Command u = units[i];
			if(u == null || (u.stageId != stageId && u != hero)) continue;
			attach(u);
			u.pos[3] = u.stats[9];
			u.sprite.setAnimation(u.stats[9] & 3);
		}
	}

	private boolean moving(Command u)
	{
		return u.pos[1] != u.stats[1] * StageScreen.tileWidth + StageScreen.halfTileWidth
			|| u.pos[2] != (u.stats[2] + 1) * StageScreen.tileHeight - 2;
	}

	/** Moves the pixel position toward the cell by at most s pixels. */
	private void glide(Command u, int s)
	{
		int tx = u.stats[1] * StageScreen.tileWidth + StageScreen.halfTileWidth;
		int ty = (u.stats[2] + 1) * StageScreen.tileHeight - 2;
		u.pos[1] += Math.max(-s, Math.min(s, tx - u.pos[1]));
		u.pos[2] += Math.max(-s, Math.min(s, ty - u.pos[2]));
		if(u.sprite != null) u.sprite.setPosition(u.pos[1], u.pos[2]);
	}

	/** Whether a unit may step onto cell (x, y) of the current map. */
	private boolean free(int x, int y)
	{
		short[][] grid = stage.objectGrid;
		if(grid == null || y < 0 || y >= grid.length || x < 0 || x >= grid[y].length || grid[y][x] != 0) return false;
		if(battle) return hero == null || !hero.isAlive() || hero.stats[1] != x || hero.stats[2] != y;
		byte[][][] layers = stage.tileLayers;
		return layers == null || y >= layers[3].length || x >= layers[3][y].length || (layers[3][y][x] & 0xff) != 16;
	}

	/** Moves unit i one cell to (x, y), keeping the grid up to date. */
	private void stepTo(int i, int x, int y)
	{
		Command u = units[i];
		short[][] grid = stage.objectGrid;
		int oy = u.stats[2];
		int ox = u.stats[1];
		if(oy >= 0 && oy < grid.length && ox >= 0 && ox < grid[oy].length && grid[oy][ox] == i) grid[oy][ox] = 0;
		u.stats[1] = x;
		u.stats[2] = y;
		if(!(battle && u == hero)) grid[y][x] = (short)i;
	}

	/** One step of unit i toward (tx, ty): along the longer axis first; false when blocked. */
	private boolean stepToward(int i, int tx, int ty)
	{
		Command u = units[i];
		int dx = tx > u.stats[1] ? 1 : tx < u.stats[1] ? -1 : 0;
		int dy = ty > u.stats[2] ? 1 : ty < u.stats[2] ? -1 : 0;
		boolean xFirst = Math.abs(tx - u.stats[1]) >= Math.abs(ty - u.stats[2]);
		for(int k = 0; k < 2; k++, xFirst = !xFirst)
		{
			int nx = u.stats[1] + (xFirst ? dx : 0);
			int ny = u.stats[2] + (xFirst ? 0 : dy);
			if((nx != u.stats[1] || ny != u.stats[2]) && free(nx, ny))
			{
				face(u, nx - u.stats[1], ny - u.stats[2]);
				stepTo(i, nx, ny);
				return true;
			}
		}
		return false;
	}

	private void face(Command u, int dx, int dy)
	{
		int f = dy > 0 ? 0 : dy < 0 ? 2 : dx < 0 ? 1 : 3;
		u.stats[9] = f;
		u.pos[3] = f;
	}

	/** Map tick: the hero by the keys, script walks, wandering NPCs, animations. */
	public final void updateStage()
	{
		int h = hero == null ? 0 : hero.id;
		if(h > 0 && !moving(hero) && hero.walkOrder[0] == 0 && stage.dialog.scriptId <= 0)
		{
			int d = keyDirection();
			if(d < 0) bumped = 0;
			if(d >= 0)
			{
				face(hero, STEPS[d][0], STEPS[d][1]);
				int nx = hero.stats[1] + STEPS[d][0];
				int ny = hero.stats[2] + STEPS[d][1];
				if(free(nx, ny))
				{
					stepTo(h, nx, ny);
					bumped = 0;
				}
				else
				{
					bump(nx, ny);
				}
			}
		}
		for(int i = 1; i < unitCount; i++)
		{
			Command u = units[i];
			if(u == null || u.stats[5] == 0 || u.stageId != stage.stageId || u.sprite == null) continue;
			if(!moving(u))
			{
				if(u.walkOrder[0] == 8)
				{
					// a walk by an offset becomes a walk to the cell it names
					u.walkOrder[0] = 7;
					u.walkOrder[2] = u.stats[1] + (byte)u.walkOrder[2];
					u.walkOrder[3] = u.stats[2] + (byte)u.walkOrder[3];
				}
				if(u.walkOrder[0] == 7 && ((u.stats[1] == u.walkOrder[2] && u.stats[2] == u.walkOrder[3]) || !stepToward(i, u.walkOrder[2], u.walkOrder[3])))
				{
					endOrder(u);
				}
				else if(u.walkOrder[0] == 0 && u != hero && u.gear[4] == 1 && random.nextInt(60) == 0)
				{
					wander(i, 2);
				}
			}
			glide(u, 4);
			animate(u, moving(u) ? 4 + (u.stats[9] & 3) : u.stats[9] & 3);
			if(u.stats[30] > 0 && u.gauge != null) u.gauge.update();
		}
	}

	/** Facing of the held direction key, -1 for none. */
	private static int keyDirection()
	{
		return Game.downPressed != 0 ? 0 : Game.leftPressed != 0 ? 1 : Game.upPressed != 0 ? 2 : Game.rightPressed != 0 ? 3 : -1;
	}

	/** A script walk ended (or cannot go on): the script may continue. */
	private void endOrder(Command u)
	{
		u.walkOrder[0] = 0;
		if(stage.dialog.pendingWalks > 0) stage.dialog.pendingWalks--;
	}

	/** The hero walked into cell (x, y): a chest there opens the lock-pick. */
	private void bump(int x, int y)
	{
		short[][] grid = stage.objectGrid;
		if(grid == null || y < 0 || y >= grid.length || x < 0 || x >= grid[y].length) return;
		int i = grid[y][x];
		if(i <= 0 || i == bumped) return;
		bumped = i;
		Command u = units[i];
		if(template(u.stats[0])[Command.T_CLASS] == 3)
		{
			stage.targetIndex = i;
			stage.setPendingAction(11, u.gear[3] & 255, u.gear[4] & 255, u.gear[5] & 255);
		}
	}

	/** A random step of unit i that keeps it within r cells of the cell it was placed on. */
	private void wander(int i, int r)
	{
		Command u = units[i];
		int[] s = STEPS[random.nextInt(4)];
		int nx = u.stats[1] + s[0];
		int ny = u.stats[2] + s[1];
		if(Math.abs(nx - u.gear[1]) <= r && Math.abs(ny - u.gear[2]) <= r && free(nx, ny) && eventAt(nx, ny) < 0)
		{
			face(u, s[0], s[1]);
			stepTo(i, nx, ny);
		}
	}

	private void animate(Command u, int a)
	{
		if(u.sprite.getAnimation() != a || !u.sprite.visible) u.sprite.setAnimation(a);
		u.sprite.update();
	}

	/** Row of the step-on event (not a save point, type 12) at cell (x, y) of the current stage, or -1. */
	private int eventAt(int x, int y)
	{
		DataTable ev = stage.stageEvents;
		if(ev == null || ev.data == null) return -1;
		for(int i = 0; i < ev.rowCount; i++)
		{
			int[] r = ev.data[i];
			if(r.length >= 6 && r[0] == x && r[1] == y && r[2] != 12) return i;
		}
		return -1;
	}

	/** The hero has arrived on a new cell: its event, if any, becomes StageScreen's pending action. */
	public final void updateTriggers()
	{
		if(hero == null || moving(hero) || (hero.stats[1] == lastX && hero.stats[2] == lastY)) return;
		lastX = hero.stats[1];
		lastY = hero.stats[2];
		int e = eventAt(lastX, lastY);
		if(e >= 0)
		{
			int[] r = stage.stageEvents.data[e];
			// a chest cell is no unit: nothing to remove once it is opened
			if(r[2] == 11) stage.targetIndex = 0;
			stage.setPendingAction(r[2], r[3], r[4], r[5]);
		}
	}

	public final void stopUnit(int i)
	{
		if(i <= 0 || i >= unitCount || units[i] == null) return;
		Command u = units[i];
		if(u.walkOrder[0] != 0) endOrder(u);
		place(u);
	}

	/** Puts unit i on stage stageId at cell (x, y). */
	public final void moveUnit(int i, int stageId, int x, int y)
	{
		if(i <= 0 || i >= unitCount || units[i] == null) return;
		Command u = units[i];
		short[][] grid = stage.objectGrid;
		if(grid != null && u.stats[2] >= 0 && u.stats[2] < grid.length && u.stats[1] >= 0 && u.stats[1] < grid[0].length
			&& grid[u.stats[2]][u.stats[1]] == i) grid[u.stats[2]][u.stats[1]] = 0;
		u.stageId = stageId;
		u.stats[1] = x;
		u.stats[2] = y;
		place(u);
		if(u == hero)
		{
			lastX = x;
			lastY = y;
		}
		if(stageId == stage.stageId) refreshGrid();
	}

	/** World map: roaming armies take a step now and then, often toward the hero. */
	public final void updateWanderers()
	{
		for(int i = 1; i < unitCount; i++)
		{
			Command u = units[i];
			if(u == null || u == hero || u.stats[5] == 0 || u.stageId != stage.stageId || u.gear[4] != 2 || moving(u)) continue;
			if(random.nextInt(40) != 0) continue;
			if(hero != null && random.nextInt(2) == 0 && Math.abs(hero.stats[1] - u.stats[1]) + Math.abs(hero.stats[2] - u.stats[2]) < 6)
			{
				if(eventAt(u.stats[1] + sign(hero.stats[1] - u.stats[1]), u.stats[2]) < 0) stepToward(i, hero.stats[1], hero.stats[2]);
			}
			else
			{
				wander(i, 4);
			}
		}
	}

	private static int sign(int v)
	{
		return v > 0 ? 1 : v < 0 ? -1 : 0;
	}

	/** World map: a roaming army of another force next to the hero starts a battle. */
	public final void updateEncounters()
	{
		if(hero == null || moving(hero) || stage.dialog.scriptId > 0 || StageScreen.resultState > 1) return;
		for(int i = 1; i < unitCount; i++)
		{
			Command u = units[i];
			if(u == null || u == hero || !u.isAlive() || u.stageId != stage.stageId || u.gear[4] != 2
				|| u.stats[18] == hero.stats[18] || moving(u)) continue;
			if(Math.abs(hero.stats[1] - u.stats[1]) + Math.abs(hero.stats[2] - u.stats[2]) == 1)
			{
				stage.targetIndex = i;
				stage.startBattleWithCommands(stage.battleStageId(), hero, u);
				return;
			}
		}
	}

	/** 1 soldier, 2 townsperson, 3 chest, 5 general/hero (0 for no unit). */
	public final int getKind(int i)
	{
		return i <= 0 || i >= unitCount || units[i] == null ? 0 : template(units[i].stats[0])[Command.T_CLASS];
	}

	/** 1 for a person (drawn with a shadow), 0 for an object. */
	public final int personFlag(int i)
	{
		int k = getKind(i);
		return k == 3 || k == 0 ? 0 : 1;
	}

	public final void removeUnit(int i)
	{
		if(i <= 0 || i >= unitCount || units[i] == null) return;
		units[i].stats[5] = 0;
		refreshGrid();
	}

	/** Script 32: unit i is back, healed, on its cell. */
	public final void refreshUnit(int i)
	{
		if(i <= 0 || i >= unitCount || units[i] == null) return;
		Command u = units[i];
		u.stats[5] = 1;
		u.stats[6] = u.stats[7];
		attach(u);
		u.sprite.setAnimation(u.stats[9] & 3);
		refreshGrid();
	}

	public final void refresh()
	{
		if(hero != null) hero.update();
		refreshGrid();
	}

	/** Leaving a building: the hero steps back off the door cell. */
	public final void returnTo(int stageId)
	{
		if(hero == null || hero.stageId != stage.stageId) return;
		int d = (hero.stats[9] + 2) & 3;
		int nx = hero.stats[1] + STEPS[d][0];
		int ny = hero.stats[2] + STEPS[d][1];
		if(free(nx, ny) && eventAt(nx, ny) < 0)
		{
			stepTo(hero.id, nx, ny);
			lastX = nx;
			lastY = ny;
		}
	}

	// ---------------------------------------------------------------- save and load

	/** Game's load rebuilt units[1..unitCount-1]: their ids, and no units past them. */
	public final void finishLoad()
	{
		for(int i = 1; i < units.length; i++)
		{
			if(i >= unitCount)
			{
				units[i] = null;
			}
			else if(units[i] != null)
			{
				units[i].id = i;
				units[i].kind = units[i].gear[4] == 2 ? 1 : 0;
			}
		}
	}

	public final void rebuild()
	{
		findHero();
		buildIndex();
		refreshGrid();
	}

	// ---------------------------------------------------------------- battle

	/** Adds n units of a type at cell (x, y) or the nearest free one; index of the first, 0 when full. */
	public final int addUnit(int type, int stageId, int x, int y, int side, int n)
	{
		int first = 0;
		int w = stage.mapColumns;
		for(int k = 0; k < n && unitCount < units.length; k++)
		{
			int cell = -1;
			for(int r = 0; r < w + 7 && cell < 0; r++)
			{
				for(int dy = -r; dy <= r && cell < 0; dy++)
				{
					for(int dx = -r; dx <= r && cell < 0; dx++)
					{
						int cx = Math.max(0, Math.min(w - 1, x)) + dx;
						int cy = Math.max(0, Math.min(6, y)) + dy;
						if(cx >= 0 && cx < w && cy >= 0 && cy < 7 && unitAt(cx, cy) == 0) cell = cy * w + cx;
					}
				}
			}
			if(cell < 0) break;
			int i = unitCount++;
			Command u = new Command(stage, this);
			u.init(stageId, i, new byte[]{(byte)type, (byte)(cell % w), (byte)(cell / w), (byte)(side == 0 ? 3 : 1), 0, 0, 0});
			u.kind = side;
			units[i] = u;
			int[] t = template(side == 0 && spawnType > 0 ? spawnType : type);
			range[i] = Math.max(1, t[5]);
			speed[i] = Math.max(3, t[6]);
			attached[i] = true;
			attach(u);
			if(first == 0) first = i;
		}
		return first;
	}

	private int unitAt(int x, int y)
	{
		for(int i = 1; i < unitCount; i++)
		{
			if(units[i] != null && units[i].isAlive() && units[i].stats[1] == x && units[i].stats[2] == y) return i;
		}
		return 0;
	}

	/** The enemy leader picks a way to fight: 0 all attack, 1 the centre holds, 2 the wings guard him. */
	public final void initAi()
	{
		aiStyle = random.nextInt(3);
	}

	/** Enemy orders, every 20 ticks: by the leader's style; all guard him when he is badly hurt. */
	private void ai()
	{
		Command l = enemyLeader;
		boolean hurt = l != null && l.stats[6] * 3 < l.stats[7];
		for(int s = 1; s < 4; s++)
		{
			commands[1][s] = hurt ? 2 : aiStyle == 1 && s == 2 && tick < 200 ? 1 : aiStyle == 2 && s != 2 ? 2 : 0;
		}
	}

	/** Squads by row: rows 0-2, 3-4, 5-6; every squad attacks. */
	public final void initOrders()
	{
		for(int i = 1; i < unitCount; i++)
		{
			if(units[i] != null) squad[i] = 1 + units[i].stats[2] * 3 / 7;
		}
		for(int s = 0; s < 4; s++) commands[0][s] = lastOrders[s] = 0;
	}

	/** Pixel positions and facing: the player's side looks right, the enemy's left. */
	public final void arrangeUnits()
	{
		for(int i = 1; i < unitCount; i++)
		{
			Command u = units[i];
			if(u == null) continue;
			face(u, u.kind == 0 ? 1 : -1, 0);
			place(u);
			u.sprite.mirror = u.kind == 1;
			u.sprite.setAnimation(8);
		}
	}

	/** Unit i acts on its squad's order instead of following the hero. */
	public final void detachUnit(int i)
	{
		if(i > 0 && i < unitCount) attached[i] = false;
	}

	/** Update order: front units first. Indices are not changed (unit i pairs with roster row i). */
	public final void sortUnits()
	{
		order = new int[unitCount - 1];
		for(int i = 1; i < unitCount; i++)
		{
			int key = front(i);
			int j = i - 1;
			while(j > 0 && front(order[j - 1]) < key)
			{
				order[j] = order[j - 1];
				j--;
			}
			order[j] = i;
		}
	}

	private int front(int i)
	{
		Command u = units[i];
		return u == null ? -1 : u.kind == 0 ? u.stats[1] : stage.mapColumns - u.stats[1];
	}

	public final void focusOn(Command u)
	{
		focus = u;
	}

	public final void beginBattle()
	{
		tick = 0;
		paused = false;
		for(int i = 0; i < 7; i++) quickCooldowns[i] = quickSkills[i] = 0;
		SkillTable sk = hero == null ? null : hero.skills;
		for(int i = 1, n = 1; sk != null && i < sk.skills.length && n < 7; i++)
		{
			if(sk.getLevel(i) > 0) quickSkills[n++] = i;
		}
		for(int i = 0; i < shots.length; i++) shots[i] = null;
		for(int i = 1; i < unitCount; i++)
		{
			cool[i] = random.nextInt(12);
			next[i] = random.nextInt(6);
		}
		if(order == null) sortUnits();
	}

	/** Nearest living unit of the other side (the hero too), 0 when none is left. */
	private int nearestFoe(Command u)
	{
		int best = 0;
		int bestD = 9999;
		for(int i = 1; i < unitCount; i++)
		{
			Command f = units[i];
			if(f == null || f.kind == u.kind || !f.isAlive()) continue;
			int d = Math.abs(f.stats[1] - u.stats[1]) * 2 + Math.abs(f.stats[2] - u.stats[2]) * 3;
			if(d < bestD)
			{
				bestD = d;
				best = i;
			}
		}
		return best;
	}

	private boolean inRange(int i, int f)
	{
		Command u = units[i];
		Command t = units[f];
		int dx = Math.abs(t.stats[1] - u.stats[1]);
		int dy = Math.abs(t.stats[2] - u.stats[2]);
		return range[i] <= 1 ? dx + dy == 1 || (dx == 1 && dy == 1) : dx + dy <= range[i];
	}

	/** One battle tick: the hero by the keys, the others by their squad's order. */
	public final void updateUnits()
	{
		for(int s = 1; s < 4; s++)
		{
			if(commands[0][s] != lastOrders[s])
			{
				lastOrders[s] = commands[0][s];
				for(int i = 1; i < unitCount; i++)
				{
					Command u = units[i];
					if(u != null && u.kind == 0 && u != hero && squad[i] == s && u.isAlive()) u.bubble.setAnimation(0);
				}
			}
		}
		if(order == null) sortUnits();
		if(tick % 20 == 1) ai();
		for(int k = 0; k < order.length; k++)
		{
			int i = order[k];
			Command u = units[i];
			if(u == null || !u.isAlive()) continue;
			if(cool[i] > 0) cool[i]--;
			if(next[i] > 0) next[i]--;
			if(u == hero)
			{
				heroTick(i);
				continue;
			}
			int f = nearestFoe(u);
			if(f == 0) continue;
			int o = attached[i] ? 2 : commands[u.kind][squad[i]];
			if(o != 3 && inRange(i, f))
			{
				if(cool[i] == 0) strike(i, f);
				continue;
			}
			if(next[i] > 0) continue;
			next[i] = speed[i];
			Command t = units[f];
			Command lead = u.kind == 0 ? hero : enemyLeader;
			switch(o)
			{
				case 0:
					stepToward(i, t.stats[1], t.stats[2]);
					break;
				case 2:
					if(lead != null && lead != u && lead.isAlive()
						&& Math.abs(lead.stats[1] - u.stats[1]) + Math.abs(lead.stats[2] - u.stats[2]) > 2)
					{
						stepToward(i, lead.stats[1], lead.stats[2]);
					}
					else if(Math.abs(t.stats[1] - u.stats[1]) < 4)
					{
						stepToward(i, t.stats[1], t.stats[2]);
					}
					break;
				case 3:
					stepToward(i, u.kind == 0 ? 0 : stage.mapColumns - 1, u.stats[2]);
					break;
			}
		}
		if(hero != null && tick % 10 == 0 && hero.isAlive() && hero.stats[12] < hero.stats[13]) hero.stats[12]++;
	}

	/** The hero moves with the direction keys and strikes with fire, or by itself when idle. */
	private void heroTick(int i)
	{
		int d = keyDirection();
		if(d >= 0 && next[i] == 0)
		{
			next[i] = 3;
			int nx = hero.stats[1] + STEPS[d][0];
			int ny = hero.stats[2] + STEPS[d][1];
			if((d & 1) == 1) face(hero, STEPS[d][0], 0);
			if(free(nx, ny)) stepTo(i, nx, ny);
			return;
		}
		int f = nearestFoe(hero);
		if(f > 0 && cool[i] == 0 && inRange(i, f) && (d < 0 || Game.firePressed != 0))
		{
			Game.firePressed = 0;
			strike(i, f);
		}
	}

	/** Unit i strikes unit f, in melee or with a shot. */
	private void strike(int i, int f)
	{
		Command u = units[i];
		Command t = units[f];
		cool[i] = template(u.stats[0])[Command.T_CLASS] == 5 ? 8 : 12;
		if(t.stats[1] != u.stats[1]) face(u, t.stats[1] - u.stats[1], 0);
		u.sprite.setAnimation(10);
		int dmg = Math.max(1, u.stats[8] - t.stats[10] / 2) + random.nextInt(3) - 1;
		if(dmg < 1) dmg = 1;
		if(Math.abs(t.stats[1] - u.stats[1]) + Math.abs(t.stats[2] - u.stats[2]) > 1)
		{
			for(int s = 0; s < shots.length; s++)
			{
				if(shots[s] == null) shots[s] = new Shot();
				if(!shots[s].active)
				{
					shots[s].launch(u, t, dmg);
					return;
				}
			}
		}
		hit(u, t, dmg);
	}

	/** t loses dmg HP; a kill gives experience to the striker (and half of it to the hero). */
	private void hit(Command u, Command t, int dmg)
	{
		if(!t.isAlive()) return;
		t.damage(dmg);
		t.pos[13] = 1;
		t.pos[14] = dmg;
		t.pos[15] = 0;
		if(t.cue != null) t.cue.setAnimation(1);
		if(!t.isAlive())
		{
			int exp = template(t.stats[0])[7];
			if(u == hero)
			{
				hero.addExp(exp);
			}
			else
			{
				u.stats[15] += exp;
				if(u.kind == 0 && hero != null) hero.addExp((exp + 1) / 2);
			}
			refreshGrid();
		}
	}

	/** Floating numbers rise, quick-slot cooldowns run out, bubbles and cues play. */
	public final void updateEffects()
	{
		for(int i = 0; i < 7; i++)
		{
			if(quickCooldowns[i] > 0) quickCooldowns[i]--;
		}
		for(int i = 1; i < unitCount; i++)
		{
			Command u = units[i];
			if(u == null) continue;
			if(u.pos[13] == 1 && (u.pos[15] += 2) > 24) u.pos[13] = 0;
			u.bubble.setPosition(u.pos[1], u.pos[2] - 50);
			u.bubble.update();
			u.cue.setPosition(u.pos[1], u.pos[2] - 20);
			u.cue.update();
		}
	}

	public final void updateProjectiles()
	{
		for(int s = 0; s < shots.length; s++)
		{
			Shot p = shots[s];
			if(p != null && p.active && p.fly()) hit(p.owner, p.target, p.damage);
		}
	}

	/** Sprites glide to their cells and show standing, walking, striking or falling. */
	public final void updateVisuals()
	{
		for(int i = 1; i < unitCount; i++)
		{
			Command u = units[i];
			if(u == null) continue;
			// enemies look left: only sideways facings turn the sprite
			if((u.stats[9] & 1) == 1) u.sprite.mirror = u.stats[9] == 1;
			glide(u, 8);
			int a = u.sprite.getAnimation();
			if(!u.isAlive())
			{
				if(a != 11) u.sprite.setAnimation(11);
			}
			else if(a == 10 && cool[i] > 4)
			{
				// the strike plays on
			}
			else if(moving(u) ? a != 9 : a != 8)
			{
				u.sprite.setAnimation(moving(u) ? 9 : 8);
			}
			u.sprite.update();
		}
	}

	/** Script 15: puts its unit on a cell at once. */
	static final class Mover
	{
		private final Command unit;

		Mover(Command unit)
		{
			this.unit = unit;
		}

		public final void moveTo(int x, int y)
		{
			unit.scene.moveUnit(unit.id, unit.stageId, x, y);
		}

		/** Offsets are script bytes: values above 127 are negative. */
		public final void moveBy(int dx, int dy)
		{
			moveTo(unit.stats[1] + (byte)dx, unit.stats[2] + (byte)dy);
		}
	}

	/** A shot in flight from one unit to another; it keeps its last four points as a trail. */
	static final class Shot
	{
		public boolean active;
		Command owner;
		Command target;
		int damage;
		private int x0, y0, x1, y1, step, steps;
		private int[][] trail = new int[4][4];
		private int count;

		final void launch(Command from, Command to, int dmg)
		{
			owner = from;
			target = to;
			damage = dmg;
			x0 = from.pos[1];
			y0 = from.pos[2] - 24;
			x1 = to.pos[1];
			y1 = to.pos[2] - 24;
			steps = Math.max(2, Math.abs(x1 - x0) / 10);
			step = 0;
			count = 0;
			active = true;
		}

		/** One tick of flight; true when it arrives. */
		final boolean fly()
		{
			if(++step < steps) return false;
			active = false;
			return true;
		}

		/** Adds the present point to the trail (called as it is painted). */
		public final void update()
		{
			for(int k = trail.length - 1; k > 0; k--) System.arraycopy(trail[k - 1], 0, trail[k], 0, 4);
			trail[0][0] = x0 + (x1 - x0) * step / steps;
			trail[0][1] = y0 + (y1 - y0) * step / steps;
			trail[0][2] = 20 * step * (steps - step) / (steps * steps / 4 + 1);
			trail[0][3] = owner.kind;
			if(count < trail.length) count++;
		}

		public final int trailLength()
		{
			return count;
		}

		public final int xAt(int i)
		{
			return trail[i][0];
		}

		public final int yAt(int i)
		{
			return trail[i][1];
		}

		public final int heightAt(int i)
		{
			return trail[i][2];
		}

		public final int sideAt(int i)
		{
			return trail[i][3];
		}

		public final void draw(Graphics g, int ox, int oy)
		{
			g.setColor(owner.kind == 0 ? 0xFFFFFF : 0xFFC040);
			for(int k = 1; k < count; k++)
			{
				g.drawLine(trail[k - 1][0] - ox, trail[k - 1][1] - trail[k - 1][2] - oy, trail[k][0] - ox, trail[k][1] - trail[k][2] - oy);
			}
		}
	}
}

/*
 * Runs the stage screen, where the hero walks a tile map, and the side-view battle screen, and
 * switches between them. updateGame is the per-frame step and paint the per-frame draw; both
 * branch on isBattleStage, which reads the definition row of the current stageId. enterStage and
 * loadStage load a stage's map, events and tileset. startBattle swaps currentScene to a new battle
 * scene with its own tile size and grid. When a battle result is found, updateGame copies the
 * outcome back to stageScene's hero and calls loadStage(previousStageId) to return. The static
 * resultState, phase, lootItems, expGained and resultTimer carry that outcome from updateGame to
 * drawWorld and drawOverlay, and pendingAction carries a request from setPendingAction to the next
 * non-battle updateGame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StageScreen
{
	private Game game;
	Draw display;
	private MusicManager music;
	/**
	 * Camera top-left in map pixels. updateScroll moves it half the remaining distance toward
	 * targetScrollX/Y on each call, and the screen shake adds its offsets here directly.
	 */
	private int scrollX = 0;
	private int scrollY = 0;
	/**
	 * Camera goal, set by centerCamera or centerOnUnit and clamped there to the map edges.
	 */
	private int targetScrollX = 0;
	private int targetScrollY = 0;
	/**
	 * Viewport as x, y, width, height; the constructor replaces the default size with
	 * Game.screenWidth and Game.screenHeight.
	 */
	private int[] viewport = {0,0,240,320};
	/**
	 * Tile range overlapping the viewport: first column, first row, end column and end row, the
	 * ends exclusive. updateScroll fills it, and every tile and sprite loop in drawMap and
	 * drawWorld iterates over it.
	 */
	private int[] viewBounds = {0,0,0,0};
	// Sub systems
	public Scene stageScene;
	/**
	 * Built new by each startBattle and set to null by enterStage and loadStage, so it holds only
	 * the latest battle.
	 */
	private Scene battleScene;
	/**
	 * Points at stageScene or battleScene; most reads and updates go through it, so the same calls
	 * serve both modes.
	 */
	public Scene currentScene;
	public DataTable stageEvents;
	public DialogBox dialog;
	public MissionTable taskList;
	public EffectPool effects;
	public Army army;
	public LockPickGame lockPick;
	
	/**
	 * Item id that case 11 of updateGame counts in the hero's bag and removes one of.
	 */
	private static int keyItemId = 89;
	
	// Constants
	// Map specs
	public static int tileWidth = 24;
	/**
	 * Derived once from the initial value of 24. enterStage, loadStage and startBattle later
	 * assign all four tile sizes together, because battles use 40 by 12 tiles and stages use 24 by
	 * 24.
	 */
	public static int halfTileWidth = tileWidth >> 1;
	public static int tileHeight = 24;
	public static int halfTileHeight = tileHeight >> 1;
	/**
	 * Indexed [layer][row][column], four layers. Layer 0 is drawn first. Layers 1 and 2 are drawn
	 * under the sprites, or over them where layer 3 holds 1. On stage 1, a layer 3 value from 2 to
	 * 15 is also a city index for the labels. Readers mask with 0xff, and 0 means no tile.
	 */
	public byte[][][] tileLayers;
	/**
	 * Unit index per cell; a value above 0 is an index into currentScene.units. The sprite loops
	 * draw units in row order, so units lower on the screen overlap those above them.
	 */
	public short[][] objectGrid;
	public int mapColumns = 0;
	public int mapRows = 0;
	/**
	 * Map size in pixels (columns or rows times tile size); centerCamera clamps the camera with
	 * these.
	 */
	public int mapPixelWidth;
	public int mapPixelHeight;
	/**
	 * Entry n holds the tileset x and y of tile number n. Entry 0 is never filled, which matches a
	 * tile byte of 0 meaning empty.
	 */
	private int[][] tileSourceRects;
	private Image tileset;
	private Image overlayImage;
	
	/**
	 * Row 0, column 0 is the countdown that startShake sets to 10. While it is positive, each
	 * drawMap or drawWorld call adds row [count] to the scroll and decrements it, using rows 10
	 * down to 1. updateScroll then eases the camera back toward its target.
	 */
	private int[][] shakeOffsets = 
	{
		{0,0},{-2,-2},{0,4},{2,-2},{2,-2},{0,4},{-2,-2},{-2,-2},
		{0,4},{2,-2},{2,-2},{0,4},{-2,-2},
	};
	/**
	 * Element 0 is the countdown that startFlash sets to 20. Elements 20 down to 1 are fill
	 * colours, alternating black and red in pairs, used one per frame. While it counts, drawMap
	 * fills the screen instead of drawing the tiles.
	 */
	private int[] flashColors =
	{
		0x000000,0xff0000,0xff0000,0x000000,0x000000,0xff0000,
		0xff0000,0x000000,0x000000,0xff0000,0xff0000,0x000000,
		0x000000,0xff0000,0xff0000,0x000000,0x000000,0xff0000,
		0xff0000,0x000000,0x000000,
	};
	/**
	 * 0 means no fade. Otherwise paint draws fade step fadeFrames, then advances it and stops
	 * after step 20.
	 */
	public int fadeFrames = 0;
	public int stageCount;	// number of stage definitions
	public int stageId;
	/**
	 * Stage that startBattle left, which updateGame reloads once the battle result has been
	 * handled.
	 */
	private int previousStageId;
	/**
	 * Frames left for the city name banner in drawMap; stage entry sets it to 30.
	 */
	private int nameBannerTimer = 0;

	/**
	 * startBattle sets 1, and updateGame sets 2, 3 or 4 when it finds a result. drawWorld,
	 * drawOverlay and updateGame all test it, and anything above 1 freezes battle updates.
	 */
	public static int resultState = 0;
	/**
	 * Gold that the next non-battle updateGame adds to the hero before clearing it to 0.
	 */
	public static int pendingGold = 0;
	/**
	 * Set to 0 by stage loads, 1 by startBattleWithCommands and 2 by startCampaign. In a battle
	 * stage, a value above 1 selects the rule where killing the enemy leader wins.
	 */
	public static int phase = 0;
	/**
	 * Item ids won in the last battle. Ten slots, and drawOverlay stops at the first 0.
	 */
	private static int[] lootItems = new int[10];
	private static int expGained = 0;
	public static int resultTimer = 0; // result message displayed ticks
	/**
	 * Slot 0 is the pending flag, slot 1 the action type and slots 2 to 4 its arguments. Only one
	 * action is held at a time, so a second setPendingAction before the next update replaces the
	 * first.
	 */
	private int[] pendingAction = {0,0,0,0,0,0,0};
	/**
	 * Index in stageScene.units of the opponent of the current battle. After a phase-1 win it is
	 * removed or has stats[5] set to 0.
	 */
	public int targetIndex = 0;
	/**
	 * Value passed to applyTaskEffects with goal types 0 and 4 after a battle; startCampaign sets
	 * it to 29.
	 */
	public int campaignEnemyKind = 0;
	private int[][] stageDefs;
	public int[][] historyEntries;
	/**
	 * One row per recruit menu choice, holding the unit count and the gold price; row 0 is the
	 * choice that recruits nothing.
	 */
	private int[][] recruitCosts = {{0,0},{0,0},{0,0},{0,0}};
	/**
	 * Highest selectable recruit choice, 2 or 3, which startRecruit sets from the number of
	 * recruits available.
	 */
	public int recruitLastChoice = 0;
	public int recruitChoice = 0;
	private int recruitUnitKind = 0;
	private int recruitType = 0;
	public int speechTimer = 0;
	private Walker walker;
	/**
	 * Added to scrollY to give the vertical camera for battle sprites in drawWorld; startBattle
	 * sets it to screenHeight-153.
	 */
	private int hudOffsetY = 100;
	/**
	 * Read from enemyCommands.members[0][0] before reserve is called; after a phase-1 win it is
	 * added to the hero's exp and to each member's exp.
	 */
	private int expBonus;
	// loot tables for captured generals
	private int[][] lootTables = 
	{
		{10,11,12,20,21,22,35,36,44,45,46,56,64,72},
		{13,11,12,25,21,22,37,36,49,45,46,57,65,73},
	};
	// where item icon is drawn
	private int[][] hudPositions = {{0,0},{41,23},{61,23},{81,23},{101,23},{121,23},{141,23}};
	// status bar source rectangles
	private int[][] barRects = {{0,0,82,7},{0,7,79,7},{0,14,62,5}};
	// positions of drawing the fill on bars
	private int[][] barFillPositions = {{22,3},{22,11},{22,20}};
	// positions where text is drawn on recruit screen
	private int[][] recruitTextPositions = {{10,40},{10,80},{10,120},{10,160}};
	
	/**
	 * Builds the stage scene once. It loads the stage definitions and history table, loads NPC
	 * files for each of the first 16 definitions whose column 1 is 1, then creates the dialog,
	 * mission, effect and lock-pick helpers and equips the starting gear. The stage table must
	 * have at least 16 rows.
	 */
	StageScreen(Game game, Draw display,MusicManager music)
	{
		this.display = display;
		this.music = music;
		this.stageId = 0;
		this.game = game;
		
		// The screen size comes from Game at run time, replacing the 240 by 320 default.
		viewport[0]=0;
		viewport[1]=0;
		viewport[2]=Game.screenWidth;
		viewport[3]=Game.screenHeight;
		
		army = new Army();
		army.init();
		stageDefs = DataTable.loadTable("/db/SenceDef.dat");
		this.stageCount = stageDefs.length;
		historyEntries = DataTable.loadTable("/db/history.dat");
		
		stageScene = new Scene();
		battleScene = new Scene();
		stageScene.setup(this,400);
		for(int i=0;i<16;i++)
		{
			if(stageDefs[i][1]==1) // load sprite that related to stage
			{
				stageScene.loadNpcs(i,"/sence/DNpc."+stageDefs[i][5]);
			}
		}
		// finish and buildIndex run only after every NPC file has been loaded into the scene.
		stageScene.finish();
		stageScene.buildIndex();
		currentScene = stageScene;
		
		this.dialog = new DialogBox();
		this.dialog.start(this.display);
		this.taskList = new MissionTable();
		this.taskList.attach(this.display);
		this.effects = new EffectPool();
		this.lockPick = new LockPickGame(this, this.display);
		
		// Comes last because setupItems works on stageScene.hero, which exists only after the
		// scene is built.
		this.setupItems();
	}
	
	/**
	 * Cuts the tileset into tile-sized cells, numbered from 1 in row-major order. Example: a 96 by
	 * 48 image with 24 px tiles gives 4 columns and 2 rows, so entries 1 to 8, and entry 6 (row 1,
	 * column 1) is (24,24). Pixels beyond a whole tile are ignored by the integer division. With
	 * no tileset, the previous table is kept.
	 */
	private void buildTileRects()
	{
		if(tileset==null)
		{
			 return;
		}
		int columns = tileset.getWidth()/tileWidth;
		int rows = tileset.getHeight()/tileHeight;
		tileSourceRects = null;
		tileSourceRects = new int[columns*rows+1][2];
		int index = 0;
		for(int i=0;i<rows;i++)
		{
			for(int j=0;j<columns;j++)
			{
				// Incremented before the write, so numbering starts at 1 and entry 0 stays (0,0).
				++index; 
				tileSourceRects[index][0] = j*tileWidth;
				tileSourceRects[index][1] = i*tileHeight;
			}
		}
	}
	
	/**
	 * Reads map file DMap.<mapId>. Two header bytes give the column and row counts, 0 to 255 each.
	 * Then come four layers, each of rows times columns bytes, one row at a time. Example: a
	 * header of 20 and 15 is followed by 4*15*20 = 1200 bytes. Any exception ends the load and is
	 * ignored.
	 */
	private void loadMap(int mapId)
	{
		byte[] header = new byte[2];
		try
		{
			// The leading slash makes the path absolute.
			DataInputStream reader = new DataInputStream(StageScreen.class.getResourceAsStream("/sence/DMap."+mapId));	
			reader.readFully(header);
			// Masking reads the header bytes as unsigned, so a byte of 200 gives 200 columns
			// rather than -56.
			mapColumns = header[0] & 0xff;
			mapRows = header[1] & 0xff;
			byte[] rowBytes = new byte[mapColumns];
			// The old arrays are dropped before Game.releaseResources runs and before the new
			// arrays are allocated.
			tileLayers = null;
			objectGrid = null;
			Game.releaseResources();		
			tileLayers = new byte[4][mapRows][mapColumns];
			objectGrid = new short[mapRows][mapColumns];
			// Uses the current tileWidth and tileHeight, so callers must set the tile size before
			// calling loadMap.
			mapPixelWidth = mapColumns*tileWidth;
			mapPixelHeight = mapRows*tileHeight;
			for(int k=0;k<4;k++) 
			{
				for(int i=0;i<mapRows;i++)
				{
					reader.readFully(rowBytes);
					for(int j=0;j<mapColumns;j++)
					{
						tileLayers[k][i][j] = rowBytes[j];
					}
				}
			}
			reader.close();
			return;
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Replaces the event table with a new one loaded from DEvt.<stageId>, passing 1 to loadFile.
	 */
	private void loadEvents(int stageId)
	{
		stageEvents = null;
		stageEvents = new DataTable();
		this.stageEvents.loadFile("/sence/DEvt."+stageId,1);
	}
	
	/**
	 * Moves the hero's game into another stage during play; updateGame's move action calls it. It
	 * reloads the map, events and tileset, resets and refills the stage scene, starts any opening
	 * script, refreshes mission markers and picks the music track.
	 */
	public final void enterStage(int stageId)
	{
		if(this.stageScene==null) return;
		
		currentScene = stageScene;
		battleScene = null;
		Game.releaseResources();
		
		this.stageId = stageId;
		phase = 0;
		// The tile size is reset to 24 before loadMap, because loadMap multiplies by it and a
		// battle leaves it at 40 by 12.
		tileWidth = 24;
		halfTileWidth = 12;
		tileHeight = 24;
		halfTileHeight = 12;
		// Stage definition columns used here: 4 is the map file, 2 the scene name id, and 6 the
		// tileset image number, where 0 or less loads no image.
		loadMap(stageDefs[stageId][4]);
		currentScene.nameId = stageDefs[stageId][2];
		this.loadEvents(stageId);
		
		tileset = null;
		Game.releaseResources();
		if(stageDefs[stageId][6]>0)
		{
			tileset = Draw.loadImage("/sence/img"+stageDefs[stageId][6]+".g");
		}
		overlayImage = null;
		this.buildTileRects();
		// The scene is reset, refilled and re-gridded in this order before the stage's own units
		// are loaded.
		currentScene.resetUnits();
		currentScene.placeUnits();
		currentScene.refreshGrid();
		currentScene.loadStageUnits(this.stageId);
		int scriptId;
		// firstOption picks a script for the new stage; a result above 0 starts it at once, and 0
		// or less starts none.
		if((scriptId=this.dialog.firstOption(this))>0)
		{
			this.dialog.startScript(scriptId);
		}
		this.updateTaskStates();
		
		// centerCamera only sets the target; the scroll then eases toward it in updateScroll while
		// drawing.
		for(int i=0;i<10;i++)
		{
			this.centerCamera();
		}
		// Stage 1 plays track 1 and all other stages play track 0.
		if(stageId==1)
		{
			this.music.playTrack(1);
		}
		else
		{
			this.music.playTrack(0);
		}
		// Also starts the 30-frame name banner drawn by drawMap.
		this.display.slideOffset = -40;
		this.nameBannerTimer = 30;
	}
	
	/**
	 * Does the same as enterStage, but also clears the display's battle and event data first and
	 * places a Walker on the stage. updateGame calls it to return from a battle to
	 * previousStageId.
	 */
	public final void loadStage(int stageId)
	{
		if(this.stageScene==null) return;
		
		currentScene = stageScene;
		battleScene = null;
		tileset = null;
		this.display.clearBattle();
		Game.releaseResources();
		this.display.clearEvents();
		
		this.stageId = stageId;
		phase = 0;
		tileWidth = 24;
		halfTileWidth = 12;
		tileHeight = 24;
		halfTileHeight = 12;
		loadMap(stageDefs[stageId][4]);
		currentScene.nameId = stageDefs[stageId][2];
		this.loadEvents(stageId);
		
		if(stageDefs[stageId][6]>0)
		{
			tileset = Draw.loadImage("/sence/img"+stageDefs[stageId][6]+".g");
		}
		overlayImage = null;
		this.buildTileRects();
		currentScene.resetUnits();
		currentScene.placeUnits();
		currentScene.refreshGrid();
		currentScene.loadStageUnits(this.stageId);
		// The walker uses NPC sprite set 5 and starts at (52,96) with animation 5.
		walker = new Walker(currentScene.npcSprites[5]);
		this.walker.setPosition(52,96);
		this.walker.setAnimation(5);
		int scriptId;
		if((scriptId=this.dialog.firstOption(this))>0)
		{
			this.dialog.startScript(scriptId);
		}
		this.updateTaskStates();
		for(int i=0;i<10;i++)
		{
			this.centerCamera();
		}
		if(stageId==1)
		{
			this.music.playTrack(1);
		}
		else
		{
			this.music.playTrack(0);
		}
		this.display.slideOffset = -40;
		this.nameBannerTimer = 30;
	}

	/**
	 * Replaces the current scene with a new battle scene for the given stage. It loads the battle
	 * background, places the player and enemy commands on a 7-row grid, and resets the skill
	 * commands and camera. It returns without doing anything when currentScene is null or the
	 * stage id equals the current one.
	 */
	private void startBattle(int stageId,Command playerCommands,Command enemyCommands)
	{
		if(currentScene==null)
		{
			return;
		}
		if(stageId==this.stageId)
		{
			return;
		}
		// Saved before stageId changes, so updateGame can return here through loadStage.
		previousStageId = this.stageId;
		this.stageId = stageId;
		resultState = 1;
		stageScene.refreshGrid();
		
		// release stage resources
		display.freeStageImages();
		tileset = null;
		Game.releaseResources();
		display.loadBattleImages();
		
		// No map file is read for battles. The tileset image becomes the background that drawWorld
		// repeats across the width.
		if(stageDefs[stageId][6]>0)
		{
			tileset = Draw.loadImage("/sence/img"+stageDefs[stageId][6]+".g");
		}
		overlayImage = null;
		// Battle cells are 40 by 12 px, so halfTileHeight becomes 6. The grid has 7 rows and takes
		// its column count from definition column 7; for example, 30 columns give a 1200 by 84 px
		// map.
		tileWidth = 40;
		halfTileWidth = 20;
		tileHeight = 12;
		halfTileHeight = tileHeight>>1;
		mapColumns = stageDefs[stageId][7];
		mapRows = 7;
		objectGrid = new short[mapRows][mapColumns];
		mapPixelWidth = mapColumns*tileWidth;
		mapPixelHeight = mapRows*tileHeight;
		
		// create scene
		battleScene = null;
		battleScene = new Scene();
		battleScene.setup(this,200);
		currentScene = battleScene;
		currentScene.tick = 0;
		// addUnit runs with Scene.spawnType at 16 for the first player member and at the member's
		// own kind for each later one.
		Scene.spawnType = 16;
		
		// create player commands
		expBonus = enemyCommands.members[0][0];
		// Player member rows 1 to members[0][0] hold kind, x and y in columns 0 to 2. Columns 3 to
		// 5 are copied into stats 15, 6 and 7 of the new unit.
		for(int i=1;i<=playerCommands.members[0][0];i++)
		{
			if(i>1) Scene.spawnType = playerCommands.members[i][0];
			int unitIndex = currentScene.addUnit(playerCommands.members[i][0],stageId,playerCommands.members[i][1],
											playerCommands.members[i][2],0,1);
			// A returned index of 0 means no unit was added, so no stats are copied.
			if(unitIndex!=0)
			{
				currentScene.units[unitIndex].stats[15] = playerCommands.members[i][3];
				currentScene.units[unitIndex].stats[6] = playerCommands.members[i][4];
				currentScene.units[unitIndex].stats[7] = playerCommands.members[i][5];
			}
		}
		
		// create opposition commands
		enemyCommands.reserve(Game.randomBelow(4)+1);
		// reserve receives randomBelow(4)+1 before the enemy rows are read. Enemy x values are
		// offsets from the right side. Example: 30 columns and a slot width of 5 give a base of
		// 24, so an enemy with offset 2 stands in column 26.
		int enemyBaseX = mapColumns-enemyCommands.unitSlots[0].length-1;
		for(int i=1;i<=enemyCommands.members[0][0];i++)
		{
			currentScene.addUnit(enemyCommands.members[i][0],stageId,
									enemyBaseX+enemyCommands.members[i][1],
									enemyCommands.members[i][2],1,1);
		}
		// Setup order: finish the unit list, apply the player formation to the hero, start AI and
		// orders, arrange, then detach every unit except the hero.
		currentScene.finish();
		Scene.applyFormation(playerCommands,currentScene.hero);
		currentScene.initAi();
		currentScene.initOrders();
		currentScene.arrangeUnits();
		for(int i=1;i<currentScene.unitCount;i++)
		{
			if(currentScene.units[i].id!=currentScene.hero.id)
			{
				currentScene.detachUnit(i);
			}
		}
		currentScene.refreshGrid();
		currentScene.sortUnits();
		currentScene.focusOn(currentScene.hero);
		currentScene.beginBattle();
		// Both rows of Scene.commands are cleared, so no skill selection from an earlier battle
		// remains. drawWorld reads commands[0][1..3] for the paused menu cursors.
		for(int i=0;i<Scene.commands[0].length;i++)
		{
			Scene.commands[0][i] = 0;
			Scene.commands[1][i] = 0;
		}
		// Example: on a 320 px screen this gives 167, which drawWorld adds to scrollY when drawing
		// sprites.
		hudOffsetY = Game.screenHeight-57-96;
		for(int i=0;i<10;i++)
		{
			this.centerCamera();
		}
		
		this.music.playTrack(2);
		this.effects.clear();
		this.display.slideOffset = -40;
		// A value of 1 starts paint's 20-step fade.
		this.fadeFrames = 1;
	}
	/**
	 * Phase 1 selects the rule where defeating every enemy wins, and the loot and member
	 * bookkeeping in updateGame.
	 */
	public final void startBattleWithCommands(int stageId,Command playerCommands,Command enemyCommands)
	{
		phase = 1;
		this.startBattle(stageId,playerCommands,enemyCommands);
	}
	
	/**
	 * Starts a one-on-one battle. The player side is a one-member command built from the hero's
	 * formation; the enemy command comes from a fixed header whose first byte is set to 29. phase
	 * ends at 2, targetIndex at 2 and campaignEnemyKind at 29.
	 */
	public final void startCampaign(int stageId,int commandersId)
	{
		final byte[] playerHeader = {5,1,1,0,0,0,0};
		final byte[] enemyHeader = {45,1,1,0,0,0,0};
		enemyHeader[0] = 29;
		phase = 3;
		phase = 2;
		Command playerCommands = new Command(this, currentScene);
		playerCommands.init(stageId, 1, playerHeader);
		Scene.storeFormation(currentScene.hero,playerCommands);
		// With a count of 1, the player loop in startBattle adds only member row 1.
		playerCommands.members[0][0]=1;
		playerCommands.equipment.values[5][0] = 0;
		Command enemyCommands = new Command(this, currentScene);
		enemyCommands.init(stageId, 2, enemyHeader);
		targetIndex = 2;
		campaignEnemyKind = 29;
		this.startBattle(stageId, playerCommands, enemyCommands);
		// phase keeps its value through startBattle, including an early return, so screenState 21
		// is set after every call.
		if(phase==2) 
		{
			Game.screenState = 21;
		}
	}
	
	/**
	 * Reads definition column 3 for the current stageId. After startBattle that is the battle
	 * stage, so this is how updateGame and paint tell the two modes apart.
	 */
	public final boolean isBattleStage()
	{
		if(stageDefs[stageId][3] == 1) // battle stage
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Clears slots 0 to 4; slots 5 and 6 are left as they are.
	 */
	private void clearPendingAction()
	{
		this.pendingAction[0] = 0;
		this.pendingAction[1] = 0;
		this.pendingAction[2] = 0;
		this.pendingAction[3] = 0;
		this.pendingAction[4] = 0;
	}
	
	/**
	 * Stores one request that the next non-battle updateGame runs and then clears.
	 */
	public final void setPendingAction(int type,int arg1,int arg2,int arg3)
	{
		this.pendingAction[0] = 1;
		this.pendingAction[1] = type;
		this.pendingAction[2] = arg1;
		this.pendingAction[3] = arg2;
		this.pendingAction[4] = arg3;
	}
	
	/**
	 * Starting gear: six worn items, then stats 20 to 23 set to 4. update is called after all of
	 * these changes.
	 */
	private void setupItems()
	{
		this.stageScene.hero.wear(10);
		this.stageScene.hero.wear(20);
		this.stageScene.hero.wear(35);
		this.stageScene.hero.wear(44);
		this.stageScene.hero.wear(64);
		this.stageScene.hero.wear(80);
		this.stageScene.hero.stats[20] = 4;
		this.stageScene.hero.stats[21] = 4;
		this.stageScene.hero.stats[22] = 4;
		this.stageScene.hero.stats[23] = 4;
		this.stageScene.hero.update();
	}
	
	/**
	 * Fills the recruit menu. Type 1 recruits kind 16 at 100 gold, capped by the city's
	 * soldierCount; other types recruit kind 38 at 120 gold, capped by warriorCount. Either cap is
	 * lowered to the hero's free slots (members[0][1] - members[0][0]). It then switches
	 * Game.screenState to 32.
	 */
	public final void startRecruit(int type)
	{
		int cost;
		int maxAmount;
		if(type == 1)
		{
			this.recruitUnitKind = 16;
			cost = 100;
			maxAmount = Army.soldierCount(stageId);
		}
		else
		{
			this.recruitUnitKind = 38;
			cost = 120;
			maxAmount = Army.warriorCount(stageId);
		}
		if((this.currentScene.hero.members[0][1]-this.currentScene.hero.members[0][0])<maxAmount)
		{
			maxAmount = this.currentScene.hero.members[0][1]-this.currentScene.hero.members[0][0];
		}
		// Example: 3 free slots give the choices none, 1 for 100 and 3 for 300, and last choice 2.
		// A cap of 12 gives none, 1 for 100, 5 for 500 and 12 for 1200, and last choice 3. In the
		// first case row 3 keeps old values, but drawRecruitPanel does not show it.
		if(maxAmount<=5)
		{
			this.recruitLastChoice = 2;
			this.recruitCosts[0][0] = 0;
			this.recruitCosts[0][1] = 0;
			this.recruitCosts[1][0] = 1;
			this.recruitCosts[1][1] = cost;
			this.recruitCosts[2][0] = maxAmount;
			this.recruitCosts[2][1] = cost*maxAmount;
		}
		else
		{
			this.recruitLastChoice = 3;
			this.recruitCosts[0][0] = 0;
			this.recruitCosts[0][1] = 0;
			this.recruitCosts[1][0] = 1;
			this.recruitCosts[1][1] = cost;
			this.recruitCosts[2][0] = 5;
			this.recruitCosts[2][1] = cost*5;
			this.recruitCosts[3][0] = maxAmount;
			this.recruitCosts[3][1] = cost*maxAmount;
		}
		this.recruitType = type;
		this.recruitChoice = 0;
		Game.screenState = 32;
	}
	
	/**
	 * Runs the selected recruit choice, unless it is 0. The gold check compares the hero's gold
	 * with the whole price before any unit is added. On success it adds that many units, lowers
	 * the city's pool and spends the gold, then leaves for screen 21 (type 1) or 25.
	 */
	public final void confirmRecruit()
	{
		if(this.recruitChoice>0)
		{
			// Example: choosing 5 for 500 with 450 gold shows the message and returns, so the
			// screen state stays on the recruit panel.
			if(this.currentScene.hero.getGold()<this.recruitCosts[this.recruitChoice][1]) // not enough gold
			{
				this.display.showMessage("tiền của ngươi không đủ ！");
				return;
			}
			if(this.recruitType == 1)
			{
				for(int i=0;i<this.recruitCosts[this.recruitChoice][0];i++)
				{
					this.currentScene.hero.recruitUnit(this.recruitUnitKind);
				}
				// City column 13 is the soldier pool for type 1 and column 14 the pool for other
				// types; both are clamped at 0 after the subtraction.
				Army.cities[stageId][13]-=this.recruitCosts[this.recruitChoice][0];
				if(Army.cities[stageId][13]<0) Army.cities[stageId][13] = 0;
				this.currentScene.hero.spendGold(this.recruitCosts[this.recruitChoice][1]);
				this.display.showMessage("chiêu mộ thành công");
			}
			else
			{
				for(int i=0;i<this.recruitCosts[this.recruitChoice][0];i++)
				{
					this.currentScene.hero.recruitUnit(this.recruitUnitKind);
				}
				Army.cities[stageId][14]-=this.recruitCosts[this.recruitChoice][0];
				if(Army.cities[stageId][14]<0) Army.cities[stageId][14] = 0;
				this.currentScene.hero.spendGold(this.recruitCosts[this.recruitChoice][1]);
				this.display.showMessage("chiêu mộ thành công");
			}
		}
		if(this.recruitType == 1)
		{
			Game.screenState = 21;
		}
		else
		{
			Game.screenState = 25;
		}
	}
	
	/**
	 * Builds one text from the city's name, the unit named by city column 4, and a comma-separated
	 * name for each living unit of the current scene. A unit is listed only if its stats[5] is not
	 * 0 and its faction stats[18] equals the city's faction in column 2. Index 0 is skipped.
	 */
	public final String describeStage(int cityIndex)
	{
		int factionId = Army.cities[cityIndex][2];
		String result="";
		result = this.display.cityNames[cityIndex];
		result = result+"thành đích Thái thú là";
		result+=this.display.unitNames[Army.cities[cityIndex][4]];
		result+=". vốn thế lực võ tướng có";
		for(int i=1;i<this.currentScene.unitCount;i++)
		{
			if(this.currentScene.units[i]!=null && this.currentScene.units[i].isAlive()
			   && this.currentScene.units[i].stats[5]!=0 && this.currentScene.units[i].stats[18] == factionId)
			{
				result += ","+this.display.unitNames[this.currentScene.units[i].stats[0]];
			}
		}
		return result;
	}
	
	public final String getObjective(int cityIndex)
	{
		String obj = "";
		// Picks one fixed line by the city's faction value, 1 to 9; any other value returns the
		// empty string.
		switch(Army.cities[cityIndex][2])
		{
			case 1:
				obj = "Mục tiêu của chúng ta là khôi phục Hán thất , bây giờ ta phải chiêu binh mãi mã!";
			break;
			case 2:
				obj = "Mục tiêu của chúng ta là thống nhất thiên hạ , bây gi ta phải đánh chiếm thành trì!";
			break;
			case 3:
				obj = "Mục tiêu của chúng ta là đánh chậm thắng chắc, bây giờ ta nên dưởng tinh thần thôi.";
			break;
			case 4:
				obj = "Mục tiêu của chúng ta là khôi phục Hán thất , bây giờ ta phải chờ đợi thời cơ!";
			break;
			case 5:
				obj="mục tiêu của chúng ta là đánh chậm thắng chắc, bây giờ ta chỉ nên giữ vững ổn định.";
			break;
			case 6:
				obj="mục tiêu của chúng ta là đánh chập thắng chắc  , bây giờ phương châm là chiêu binh mãi mã";
			break;
			case 7:
				obj="Mục tiêu của chúng ta là đạt được ngôi vị hoàng đế nên phải tìm kiếm chư hầu!";
			break;
			case 8:
				obj="Mục tiêu của chúng ta là cố giử lấy Ích Châu , bây giờ ta phải Tỉnh dưỡng tinh thần!";
			break;
			case 9:
				obj="Mục tiêu của ta là chu du tự tại nên giờ ta nên cướp của kẻ giàu chia cho người nghèo!";
			break;
		}
		return obj;
	}
	
	/**
	 * Maps the stage to a city row. Stage 1 and ids beyond the cities table give row 0, and any
	 * other stage id is used as the row itself.
	 */
	public final int currentCityIndex()
	{
		if(this.stageId==1) return 0;
		if(this.stageId >= Army.cities.length) 
		{
			return 0;
		}
		return this.stageId; 
	}
	
	public final String getStageName()
	{
		int id = this.currentCityIndex();
		// City column 3 indexes the item name table.
		return this.display.itemNames[Army.cities[id][3]];
	}
	
	/**
	 * Returns 26 on stage 1, 29 while Game.screenState is 25, and 28 otherwise.
	 */
	public final int battleStageId()
	{
		if(this.stageId == 1)
		{
			return 26;
		}
		if(Game.screenState == 25) return 29;
		return 28;
	}
	
	/**
	 * Updates every active quest whose goal type equals flag, then refreshes the unit markers.
	 * data[q][8] is progress and data[q][7] the goal. Type 0 adds 1 on a matching target. Types 2,
	 * 4 and 5 complete on a match. Types 1, 6 and 7 set progress from bag count, unit-kind count
	 * or a game flag, ignoring value, and mark the quest claimed while it is short of the goal.
	 */
	public final void applyTaskEffects(int flag,int value)
	{
		for(int i=0;i<Command.questCount;i++)
		{
			int questId = Command.questIds[i];
			if(this.taskList.getGoalType(questId)==flag)
			{
				switch(flag)
				{
				// Example: a quest with target 29, goal 3 and progress 2, called with (0,29),
				// reaches 3 and is completed. The completion test runs even when value did not
				// match.
				case 0:
					if(this.taskList.getGoalTarget(questId)==value)
					{
						this.taskList.addProgress(questId, 1);
					}
					if(this.taskList.data[questId][8]>=this.taskList.data[questId][7])
					{
						this.taskList.markCompleted(questId);
					}
					break;
				case 1:
					int missionValue = this.taskList.getGoalTarget(questId);
					this.taskList.setProgress(questId, this.stageScene.hero.bag.countOf(missionValue));
					if(this.taskList.data[questId][8]>=this.taskList.data[questId][7])
					{
						this.taskList.markCompleted(questId);
					}
					else
					{
						this.taskList.markClaimed(questId);
					}
					break;
				case 2:
					if(this.taskList.getGoalTarget(questId)==value)
					{
						this.taskList.setProgress(questId, 1);
						this.taskList.markCompleted(questId);
					}
					break;
				case 4:
					if(this.taskList.getGoalTarget(questId)==value)
					{
						this.taskList.setProgress(questId, 1);
						this.taskList.markCompleted(questId);
					}
					break;
				case 5:
					if(this.taskList.getGoalTarget(questId)==value)
					{
						this.taskList.setProgress(questId, 1);
						this.taskList.markCompleted(questId);
					}
					break;
				case 6:
					missionValue = this.taskList.getGoalTarget(questId);
					this.taskList.setProgress(questId, this.currentScene.hero.countKind(missionValue));
					if(this.taskList.data[questId][8]>=this.taskList.data[questId][7])
					{
						this.taskList.markCompleted(questId);
					}
					else
					{
						this.taskList.markClaimed(questId);
					}
					break;
				case 7:
					missionValue = this.taskList.getGoalTarget(questId);
					this.taskList.setProgress(questId,this.game.flags[missionValue]);
					if(this.taskList.data[questId][8]>=this.taskList.data[questId][7])
					{
						this.taskList.markCompleted(questId);
					}
					else
					{
						this.taskList.markClaimed(questId);
					}
					break;
				}
			}
		}
		// Markers are refreshed after every call, so a change in progress shows on the next
		// drawMap.
		this.updateUnitMarkers();
	}
	
	/**
	 * Sets mission markers in stats[30]. The first pass resets to 0 the unit named in column 1 of
	 * rows 1 onward, skipping a row whose unit equals the one before. The second pass sets 2 on
	 * the units of rows whose column 3 is 1. The second pass runs after the first, so the 2 is
	 * kept. Indexes come from stageScene and are written into currentScene, which is the same
	 * scene in enterStage and loadStage.
	 */
	public final void updateTaskStates()
	{
		int lastTargetId = 0;
		for(int i=1;i<this.taskList.rowCount;i++)
		{
			int targetId;
			if((targetId=this.taskList.data[i][1])!=lastTargetId)
			{
				lastTargetId = targetId;
				int unitIndex;
				if((unitIndex=this.stageScene.findUnitIndex(lastTargetId))>0)
				{
					this.currentScene.units[unitIndex].stats[30] = 0;
				}
			}
		}
		for(int i=this.taskList.rowCount-1;i>0;i--)
		{
			if(this.taskList.data[i][3] == 1)
			{
				int targetId = this.taskList.data[i][1];
				int unitIndex;
				if((unitIndex=this.stageScene.findUnitIndex(targetId))>0)
				{
					this.currentScene.units[unitIndex].stats[30] = 2;
				}
			}
		}
	}
	
	/**
	 * For each active quest, the unit named in data[q][2] gets marker 3 while progress is below
	 * the goal and 4 once it is reached. drawMap plays stats[30] as that unit's gauge animation.
	 */
	public final void updateUnitMarkers()
	{
		for(int i=0;i<Command.questCount;i++)
		{
			int questId = Command.questIds[i];
			int unitIndex;
			if((unitIndex=this.stageScene.findUnitIndex(this.taskList.data[questId][2]))!=0)
			{
				if(this.taskList.data[questId][8]<this.taskList.data[questId][7])
				{
					this.stageScene.units[unitIndex].stats[30] = 3;
				}
				else
				{
					this.stageScene.units[unitIndex].stats[30] = 4;
				}
			}
		}
	}
	
	/**
	 * Eases the scroll halfway to the target each call. The shift rounds toward negative infinity:
	 * from 0 toward 100 the values run 50, 75, 87, 93, 96, 98, 99 and then stop, since 1>>1 is 0.
	 * From 100 toward 0 they reach 0. It then turns the scroll into the visible tile range.
	 */
	private void updateScroll()
	{
		if(this.scrollX!=this.targetScrollX || this.scrollY!=this.targetScrollY)
		{
			this.scrollX+=(this.targetScrollX-this.scrollX)>>1;
			this.scrollY+=(this.targetScrollY-this.scrollY)>>1;
		}
		viewBounds[0] = this.scrollX/tileWidth;
		if(viewBounds[0]<0)
		{
			viewBounds[0] = 0;
		}
		viewBounds[1] = this.scrollY/tileHeight;
		if(viewBounds[1]<0)
		{
			viewBounds[1] = 0;
		}
		// The end tile is rounded up to cover a partly visible tile. Example: scrollX 30 with a
		// 240 px view and 24 px tiles gives 270/24 = 11, remainder 6, so columns 1 up to 12,
		// capped at mapColumns.
		viewBounds[2] = (this.scrollX+viewport[2])/tileWidth;
		if((this.scrollX+viewport[2])%tileWidth!=0)
		{
			viewBounds[2]++;
		}
		if(viewBounds[2]>this.mapColumns)
		{
			viewBounds[2] = this.mapColumns;
		}
		viewBounds[3] = (this.scrollY+viewport[3])/tileHeight;
		if((this.scrollY+viewport[3])%tileHeight!=0)
		{
			viewBounds[3]++;
		}
		if(viewBounds[3]>this.mapRows)
		{
			viewBounds[3] = this.mapRows;
		}
	}

	/**
	 * Aims the camera so the hero's pixel position, pos[1] and pos[2], is at the screen centre,
	 * then clamps it to the map. Example: a 480 px wide map, a 240 px view and hero x 460 give
	 * 340, clamped to 240. The right and bottom clamps run last, so on a map smaller than the view
	 * the target ends up negative.
	 */
	public final void centerCamera()
	{
		this.targetScrollX = this.currentScene.hero.pos[1]-(this.viewport[2]>>1);
		this.targetScrollY = this.currentScene.hero.pos[2]-(this.viewport[3]>>1);
		if(this.targetScrollX<this.viewport[0])
		{
			this.targetScrollX = this.viewport[0];
		}
		if((this.targetScrollX+this.viewport[2])>this.mapPixelWidth)
		{
			this.targetScrollX = this.mapPixelWidth-this.viewport[2];
		}
		if(this.targetScrollY<this.viewport[1])
		{
			this.targetScrollY = this.viewport[1];
		}
		if((this.targetScrollY+this.viewport[3])>(this.mapPixelHeight))
		{
			this.targetScrollY = this.mapPixelHeight-this.viewport[3];
		}
	}
	
	/**
	 * Same clamp as centerCamera, aimed at units[unitIndex] of the current scene.
	 */
	public final void centerOnUnit(int unitIndex)
	{
		this.targetScrollX = this.currentScene.units[unitIndex].pos[1]-(this.viewport[2]>>1);
		this.targetScrollY = this.currentScene.units[unitIndex].pos[2]-(this.viewport[3]>>1);
		if(this.targetScrollX<this.viewport[0])
		{
			this.targetScrollX = this.viewport[0];
		}
		if((this.targetScrollX+this.viewport[2])>this.mapPixelWidth)
		{
			this.targetScrollX = this.mapPixelWidth-this.viewport[2];
		}
		if(this.targetScrollY<this.viewport[1])
		{
			this.targetScrollY = this.viewport[1];
		}
		if((this.targetScrollY+this.viewport[3])>(this.mapPixelHeight))
		{
			this.targetScrollY = this.mapPixelHeight-this.viewport[3];
		}
	}
	
	/**
	 * One frame of game logic. In a battle stage it checks for a result, handles it, or advances
	 * units and effects. On other stages it runs the pending action, history events and autosave
	 * checks.
	 */
	public final void updateGame()
	{
		if(this.isBattleStage())
		{
			// While paused nothing advances, including the tick the result checks depend on.
			if(Scene.paused) return; // not process in paused game
			// Phase above 1 wins when the enemy leader's stats[6] falls to 0 or below and loses
			// with state 4 when the hero's does. Checks run only when tick%20 is 1. Once a result
			// is set, the return before tick++ keeps tick on that value, so the next frame handles
			// the result.
			if(phase>1)
			{
				if(this.currentScene.tick%20==1)
				{
					if(resultState>1) // battle is end
					{
						for(int i=0;i<StageScreen.lootItems.length;i++) StageScreen.lootItems[i] = 0;
						StageScreen.expGained = 0;
						StageScreen.resultTimer = 30;
						if(resultState==2) // player won
						{
							// The battle hero's stats 6 and 12 are copied back to the stage hero,
							// win or lose.
							this.stageScene.hero.stats[6] = this.battleScene.hero.stats[6];
							this.stageScene.hero.stats[12] = this.battleScene.hero.stats[12];
							int leaderIndex = this.battleScene.enemyLeader.stats[0];
							// Exp comes from column 7 of the enemy leader's unit template. A loss
							// below gives a fifth, so 250 becomes 50, and also sets stats[5] to 1
							// and stats[6] to 10.
							this.stageScene.hero.addExp(Scene.unitTemplates[leaderIndex][7]);
							StageScreen.expGained = Scene.unitTemplates[leaderIndex][7];
							if(phase==2)
							{
								this.applyTaskEffects(0,this.campaignEnemyKind);
								this.applyTaskEffects(4, this.campaignEnemyKind);
							}
							else if(phase==3)
							{
								this.applyTaskEffects(0, this.campaignEnemyKind);
								this.applyTaskEffects(4, this.campaignEnemyKind);
							}
						}
						else
						{
							this.stageScene.hero.stats[6] = this.battleScene.hero.stats[6];
							this.stageScene.hero.stats[12] = this.battleScene.hero.stats[12];
							int leaderIndex = this.battleScene.enemyLeader.stats[0];
							this.stageScene.hero.addExp(Scene.unitTemplates[leaderIndex][7]/5);
							StageScreen.expGained = Scene.unitTemplates[leaderIndex][7]/5;
							this.stageScene.hero.stats[5] = 1;
							this.stageScene.hero.stats[6] = 10;
							if(phase==2)
							{
								this.applyTaskEffects(4, this.campaignEnemyKind);
							}
							else if(phase==3)
							{
								this.applyTaskEffects(4, this.campaignEnemyKind);
							}
						}
						// Returns to the stage the battle started from; loadStage also resets
						// phase to 0.
						this.game.showLoading((short)25);
						Draw.loadProgress = 50;
						this.loadStage(this.previousStageId);
					}
					else
					{
						// check if the enemy leader is dead
						if(this.currentScene.enemyLeader.stats[6]<=0)
						{
							resultState = 2; // player won
							this.startShake();
						}
						else
						// check if our player die or lost battle
						if(this.currentScene.hero.stats[6]<=0)
						{
							resultState = 4; // player lost
							this.startShake();
						}
					}
				}
			}
			else
			{
				if(this.currentScene.tick%20==1)
				{
					if(resultState>1) // battle is end
					{
						for(int i=0;i<StageScreen.lootItems.length;i++) StageScreen.lootItems[i] = 0;
						StageScreen.expGained = 0;
						StageScreen.resultTimer = 30;
						// survivalChance is read before the outcome is known; only the win path
						// uses it.
						int survivalChance = this.stageScene.hero.survivalChance();
						if(resultState==2)
						{
							// player won
							StageScreen.expGained = this.battleScene.hero.getExp()-this.stageScene.hero.getExp();
							Scene.copyFormation(this.battleScene.hero,this.stageScene.hero);
							this.stageScene.hero.addExp(this.expBonus);
							StageScreen.expGained+=this.expBonus;
							// Member rows 2 onward take exp (stats[15] plus the bonus) and health
							// (stats[6]) from battleScene.units with the same index.
							int entryCount = this.stageScene.hero.members[0][0];
							for(int i=2;i<=entryCount;i++)
							{
								this.stageScene.hero.members[i][3] = this.battleScene.units[i].stats[15];
								this.stageScene.hero.members[i][3]+= this.expBonus;
								this.stageScene.hero.members[i][4] = this.battleScene.units[i].stats[6];
								// A member at zero or less survives with 10 with a chance of
								// survivalChance in 100. Otherwise its column 0 is set to 0.
								if(this.stageScene.hero.members[i][4] <= 0)
								{
									// Example: with survivalChance 30, a roll of 25 revives the
									// member at 10, and a roll of 70 sets its column 0 to 0.
									if(Game.randomBelow(100)<survivalChance)
									{
										this.stageScene.hero.members[i][4] = 10;
									}
									else
									{
										this.stageScene.hero.members[i][0] = 0;
									}
								}
							}
							// update runs after all member rows have changed.
							this.stageScene.hero.update();
							// If the target is still alive, it is removed and loot comes from
							// table row 1 (13, 11, 12, 25 and so on), with one extra roll per 8 of
							// its members. Otherwise its stats[5] becomes 0 and loot comes from
							// row 0, with one extra roll per 5 members.
							if(this.stageScene.units[this.targetIndex].isAlive())
							{
								this.stageScene.removeUnit(this.targetIndex);
								int lootCount = 0;
								// Only items that bag.addUnit accepts (result 0 or more) go into
								// lootItems. The lootCount>9 check keeps the list within its 10
								// slots. Example: 20 members on the row 1 path give 1 + 20/8 = 3
								// rolls.
								int loot = this.lootTables[1][Game.randomBelow(lootTables[1].length)];
								if(this.stageScene.hero.bag.addUnit(loot, 1)>=0)
								{
									lootItems[lootCount++] = loot;
								}
								for(int i=0;i<this.stageScene.units[this.targetIndex].members[0][0]/8;i++)
								{
									if(lootCount>9) break;
									loot = this.lootTables[1][Game.randomBelow(lootTables[1].length)];
									if(this.stageScene.hero.bag.addUnit(loot, 1)>=0)
									{
										lootItems[lootCount++] = loot;
									}
								}
							}
							else
							{
								this.stageScene.units[this.targetIndex].stats[5] = 0;
								int lootCount = 0;
								int loot = this.lootTables[0][Game.randomBelow(lootTables[0].length)];
								if(this.stageScene.hero.bag.addUnit(loot, 1)>=0)
								{
									lootItems[lootCount++] = loot;
								}
								for(int i=0;i<this.stageScene.units[this.targetIndex].members[0][0]/5;i++)
								{
									if(lootCount>9) break;
									loot = this.lootTables[0][Game.randomBelow(lootTables[0].length)];
									if(this.stageScene.hero.bag.addUnit(loot, 1)>=0)
									{
										lootItems[lootCount++] = loot;
									}
								}
							}
							// Order matters: kill progress is counted, the stage is reloaded, and
							// then item-count quests (type 1) are checked against the bag after
							// the return. A loss in this mode goes to screen state 34 instead.
							this.applyTaskEffects(0, this.campaignEnemyKind);
							Game.totalVisits++;
							this.loadStage(this.previousStageId);
							this.applyTaskEffects(1, 0);
						}
						else
						{
							// player lost
							this.game.setScreenState((short)34);
						}
					}
					else
					{
						// check if all enemies are dead
						int aliveCount = 0;
						// Counts units of kind 1 with stats[5] above 0, index 0 included. When
						// none remain the player wins.
						for(int i=0;i<this.currentScene.unitCount;i++)
						{
							if(this.currentScene.units[i]!=null && this.currentScene.units[i].kind==1 
									&& this.currentScene.units[i].stats[5]>0)
							{
								aliveCount++;
							}
						}
						if(aliveCount==0)
						{
							resultState = 2; // player won
							this.startShake();
						}
						else
						// check if our player die or lost battle
						if(this.currentScene.hero.stats[6]<=0)
						{
							// This mode uses state 3 for a loss, and drawOverlay shows the escape
							// text for it instead of the exp text used for state 4.
							resultState = 3; // player lost
							this.startShake();
						}
					}
				}
			}
			// While a result is pending, no units, effects or projectiles move.
			if(resultState>1) return; // no interact gameplay
			this.currentScene.tick++;
			this.currentScene.updateUnits();
			this.currentScene.updateEffects();
			this.currentScene.updateProjectiles();
			this.currentScene.updateVisuals();
			// Ages both effect pools, from slot 1 on. Column 0 is the effect type, column 5 the
			// frames left, and a type of 0 frees the slot. Types 1 to 3 only count down. Type 4
			// also moves x (column 1) by column 9.
			EffectPool effectPool = this.effects;
			for(int i=0;i<2;i++)
			{
				for(int j=1;j<effectPool.slots[0].length;j++)
				{
					if(effectPool.slots[i][j][0] != 0)
					{
						switch(effectPool.slots[i][j][0])
						{
							case 1:
							case 2:
							case 3:
								effectPool.slots[i][j][5]--;
								if(effectPool.slots[i][j][5]<=0)
								{
									effectPool.slots[i][j][0] = 0;
								}
							break;
							case 4:
								effectPool.slots[i][j][5]--;
								if(effectPool.slots[i][j][5]<=0)
								{
									effectPool.slots[i][j][0] = 0;
									break;
								}
								effectPool.slots[i][j][1]+=effectPool.slots[i][j][9];
							break;
							// Type 5 moves x by column 9, and moves y (column 2) up by column 10
							// while more than 7 frames remain, then down. Example: 12 frames with
							// step 2 give 4 steps up and 7 down, then the slot is freed.
							case 5:
								effectPool.slots[i][j][5]--;
								if(effectPool.slots[i][j][5]<=0)
								{
									effectPool.slots[i][j][0] = 0;
									break;
								}
								effectPool.slots[i][j][1]+=effectPool.slots[i][j][9];
								if(effectPool.slots[i][j][5]>7)
								{
									effectPool.slots[i][j][2]-=effectPool.slots[i][j][10];
								} 
								else
								{
									effectPool.slots[i][j][2]+=effectPool.slots[i][j][10];
								}
							break;
						}
					}
				}
			}
			return;
		}
		else
		{
			// Gold queued by other code is added here, on the stage side only.
			if(pendingGold>0)
			{
				this.currentScene.hero.addGold(pendingGold);
				pendingGold = 0;
			}
			this.currentScene.updateStage();
			this.currentScene.updateTriggers();
			// Runs the pending action at most once per frame and clears its flag afterward, unless
			// a case returns early through break with the flag still set.
			if(this.pendingAction[0]!=0)
			{
				switch(this.pendingAction[1])
				{
					case 1: // move to stage
						// Moves to stage 1 count in inputHandler.counts[1], capped at 99. Once
						// that count is 3 or more while counts[2] is below 2, the move is
						// cancelled and screen state 37 is shown instead.
						if(this.pendingAction[2]==1)
						{
							if(this.game.inputHandler.counts[1]<99)
							{
								this.game.inputHandler.counts[1]++;
							}
							if(this.game.inputHandler.counts[1]>=3 && this.game.inputHandler.counts[2]<2)
							{
								this.pendingAction[0] = 0;
								this.game.setScreenState((short)37);
								break;
							}
						}
						// Moves the hero to slot 3 and 4 of the stage in slot 2, enters that
						// stage, then reports goal type 5 with the destination. Slot 2 still holds
						// the destination after the flag is cleared.
						this.fadeFrames = 1;
						this.currentScene.moveUnit(this.currentScene.hero.id, this.pendingAction[2], this.pendingAction[3],this.pendingAction[4]);
						this.currentScene.hero.pos[3] = this.currentScene.hero.stats[9];
						this.enterStage(this.pendingAction[2]);
						this.pendingAction[0] = 0;
						this.applyTaskEffects(5,this.pendingAction[2]);
					break;
					case 2: // open dialog
						this.dialog.startScript(this.pendingAction[2]);
						this.pendingAction[0] = 0;
					break;
					// Cases 4 to 8 are alike. Each swaps in its own portrait, sets a menu state
					// from 2 to 6, switches to screen state 25 and starts a script of its own kind
					// if one is available. The number and place of the passHour calls differ
					// between cases.
					case 4:
						this.display.portraitImage = null;
						Game.releaseResources();
						this.display.portraitImage = Draw.loadImage("/pic/ss1.png");
						Game.setMenuState(2);
						this.clearPendingAction();
						Game.screenState = 25;
						// scriptId is declared in case 4 and reused by the cases after it, as a
						// switch body shares one scope.
						int scriptId;
						if((scriptId=this.dialog.firstOptionKind(this,1))>0)
						{
							this.dialog.startScript(scriptId);
						}
						Input.passHour();
					break;
					case 5:
						this.display.portraitImage = null;
						Game.releaseResources();
						this.display.portraitImage = Draw.loadImage("/pic/ss2.png");
						Game.setMenuState(3);
						this.clearPendingAction();
						Game.screenState = 25;
						Input.passHour();
						if((scriptId=this.dialog.firstOptionKind(this,4))>0)
						{
							this.dialog.startScript(scriptId);
						}
						Input.passHour();
					break;
					case 6:
						this.display.portraitImage = null;
						Game.releaseResources();
						this.display.portraitImage = Draw.loadImage("/pic/ss3.png");
						Game.setMenuState(4);
						this.clearPendingAction();
						Game.screenState = 25;
						Input.passHour();
						if((scriptId=this.dialog.firstOptionKind(this,2))>0)
						{
							this.dialog.startScript(scriptId);
						}
					break;
					case 7:
						this.display.portraitImage = null;
						Game.releaseResources();
						this.display.portraitImage = Draw.loadImage("/pic/ss4.png");
						Game.setMenuState(5);
						this.clearPendingAction();
						Game.screenState = 25;
						Input.passHour();
						if((scriptId=this.dialog.firstOptionKind(this, 6))>0)
						{
							this.dialog.startScript(scriptId);
						}
					break;
					case 8:
						this.display.portraitImage = null;
						Game.releaseResources();
						this.display.portraitImage = Draw.loadImage("/pic/ss5.png");
						Game.setMenuState(6);
						this.clearPendingAction();
						Game.screenState = 25;
						Input.passHour();
						if((scriptId=this.dialog.firstOptionKind(this,3))>0)
						{
							this.dialog.startScript(scriptId);
						}
					break;
					case 9: // recruit point
						// Three refusals, each shown through script 19 with replaced text: the
						// hero's force is not the city's faction, the city has no soldiers, or all
						// member slots are used. The first of these to hold is shown. Otherwise an
						// hour passes and the soldier recruit menu opens.
						if(this.currentScene.hero.getForce()!=Army.cities[this.stageId][2])
						{
							this.dialog.startScript(19);
							this.dialog.textOverrides[1] = "người không thể ở nơi này chiêu binh , mộ binh điểm chỉ mở ra ở đúng chổ thôi! ( Việt hoá bởi MINHTAM đó nghe!) ";
							this.clearPendingAction();
							this.currentScene.stopUnit(this.currentScene.hero.id);
							break;
						}
						if(Army.soldierCount(this.stageId)<=0)
						{
							this.dialog.startScript(19);
							this.dialog.textOverrides[1] = "Không có binh lính, tháng sau tới lại nghe!";
							this.clearPendingAction();
							this.currentScene.stopUnit(this.currentScene.hero.id);
							break;
						}
						if(this.currentScene.hero.members[0][0]==this.currentScene.hero.members[0][1])
						{
							this.dialog.startScript(19);
							this.dialog.textOverrides[1] = "Lính của ngươi đã đạt cấp cao nhất rồi kìa!";
							this.clearPendingAction();
							this.currentScene.stopUnit(this.currentScene.hero.id);
							break;
						}
						this.clearPendingAction();
						Input.passHour();
						this.startRecruit(1); // start recruit
					break;
					// Refused with script 19 when the hero's force is not the city's faction.
					// Otherwise it opens menu state 8 with portrait ss0 on screen 25.
					case 10:
						if(this.currentScene.hero.getForce()!=Army.cities[this.stageId][2])
						{
							this.dialog.startScript(19);
							this.dialog.textOverrides[1] = "Không có nhiệm vụ, Minhtam đẹp trai không cho vào đó!";
							this.clearPendingAction();
							break;
						}
						this.display.portraitImage = null;
						Game.releaseResources();
						this.display.portraitImage = Draw.loadImage("/pic/ss0.png");
						Game.setMenuState(8);
						this.clearPendingAction();
						Game.screenState = 25;
						Input.passHour();
					break;
					case 11: // needs a key
						// Without a key the action is dropped. With one, the lock-pick game is set
						// up with the three arguments and one key is taken from the bag when the
						// game starts.
						if(this.currentScene.hero.bag.countOf(StageScreen.keyItemId)<=0)
						{
							this.display.showMessage("Không có chìa khóa!");
							this.clearPendingAction();
							break;
						}
						this.lockPick.reset(this.pendingAction[2],this.pendingAction[3],this.pendingAction[4]);
						Game.screenState = 30;
						Input.passHour();
						this.currentScene.hero.bag.removeUnit(StageScreen.keyItemId, 1);
						this.clearPendingAction();
					break;
				}
			}
			// Wanderers and encounters are updated only on stage 1.
			if(!this.isBattleStage() && this.stageId==1)
			{
				this.currentScene.updateWanderers();
				this.currentScene.updateEncounters();
			}
			for(int i=0;i<this.historyEntries.length;i++)
			{
				// This fires the first unshown entry whose column 1 equals the year and whose
				// column 2 is at most the month. Column 3 is set so it fires only once, and the
				// break limits it to one per frame.
				if(this.historyEntries[i][3]<=0 && this.historyEntries[i][1]==Input.year
					&& this.historyEntries[i][2]<=Input.month)
				{
					this.historyEntries[i][3] = 1;
					this.dialog.startScript(28);
					this.dialog.textOverrides[1] = this.display.eventTexts[this.historyEntries[i][6]];
					break;
				}
			}
			// Every 42 stage frames, the bag limits are checked in the order 1, 2, 4, 5, 6. The
			// else-if chain saves at most once per check, on the first limit that returns above 0.
			// Exceptions are printed and the game goes on.
			this.game.frameCounter++;
			if(this.game.frameCounter>=42)
			{
				this.game.frameCounter = 0;
				try
				{
					if(this.game.bag.checkLimit(1,this.currentScene.hero.getGold())>0) this.game.saveProgress();
					else if(this.game.bag.checkLimit(2,Game.scrollCount)>0) this.game.saveProgress();
					else if(this.game.bag.checkLimit(4,Game.totalVisits)>0) this.game.saveProgress();
					else if(this.game.bag.checkLimit(5,Game.keyCount)>0) this.game.saveProgress();
					else if(this.game.bag.checkLimit(6,Game.gemCount)>0) this.game.saveProgress();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		// Battle paths all return earlier, so this check and the monthly army reset run only on
		// stage frames.
		this.applyTaskEffects(6, 0); // check mission complete
		if(Input.newMonth) // reinitialize army data if requested
		{
			this.army.init();
			Input.newMonth = false;
		}
	}
	
	/**
	 * Starts a 10-frame shake only when none is running, so repeated calls do not restart it.
	 */
	public final void startShake()
	{
		if(this.shakeOffsets[0][0]==0)
		{
			this.shakeOffsets[0][0] = 10;
		}
	}
	
	/**
	 * Starts a 20-frame flash only when none is running.
	 */
	public final void startFlash()
	{
		if(this.flashColors[0]==0)
		{
			this.flashColors[0] = 20;
		}
	}
	
	// draws hint panel for current page
	private void drawHint(Graphics g,int index)
	{
		// Shows one tutorial hint. Cases 1 and 2 depend on flags[7] being 0 or less or exactly 1,
		// so at most one of them draws; cases 3 and 4 do the same with flags[8]. The panel type is
		// set only when the panel is inactive or of another type, and the panel is reset every
		// frame it is drawn.
		switch(index)
		{
		case 1:
			if(this.game.flags[7] <= 0)
			{
				if(!this.display.hintPanel.active || this.display.hintPanel.getType()!=1)
				{
					this.display.hintPanel.setType(1);
				}
				this.display.hintPanel.reset();// reset hint state
				this.display.hintPanel.setPosition(10,Game.screenHeight-10);
				this.display.hintPanel.draw(g, 0, 0);
				this.display.drawHintText(g, "Ấn phím trái để mở menu trò chơi!");
				return;
			}
		break;
		case 2:
			if(this.game.flags[7]==1)
			{
				if(!this.display.hintPanel.active || this.display.hintPanel.getType()!=3)
				{
					this.display.hintPanel.setType(3);
				}
				this.display.hintPanel.reset();// reset hint state
				this.display.hintPanel.setPosition(Game.screenWidth-10,Game.screenHeight-10);
				this.display.hintPanel.draw(g, 0, 0);
				this.display.drawHintText(g, "Ấn phím phải để mở bản đồ thế giới!");
				return;
			}
		break;
		case 3:
			if(this.game.flags[8] <= 0)
			{
				if(!this.display.hintPanel.active || this.display.hintPanel.getType()!=1)
				{
					this.display.hintPanel.setType(1);
				}
				this.display.hintPanel.reset();// reset hint state
				this.display.hintPanel.setPosition(20,Game.screenHeight-20);
				this.display.hintPanel.draw(g, 0, 0);
				this.display.drawHintText(g, "Ấn phím trái để mở menu nhân vật, cũng để tạm dừng nữa! ");
				
				return;
			}
		break;
		case 4:
			if(this.game.flags[8]==1)
			{
				if(!this.display.hintPanel.active || this.display.hintPanel.getType()!=0)
				{
					this.display.hintPanel.setType(0);
				}
				this.display.hintPanel.reset();// reset hint state
				this.display.hintPanel.setPosition(70,80);
				this.display.hintPanel.draw(g, 0, 0);
				this.display.drawHintText(g, "Ấn các phím số để điều chỉnh quân...");
			}
		break;
		}
	}
	
	/**
	 * Battle stages draw the battle view and hints 3 and 4. Other stages draw the map, the date
	 * box, the result overlay and the dialog, plus hints 1 and 2 when no script is open. The fade
	 * runs in both modes.
	 */
	public final void paint(Graphics g)
	{	
		if(this.isBattleStage())
		{
			this.drawWorld(g);
			this.drawHint(g, 3);
			this.drawHint(g, 4);
		}
		else
		{
			this.drawMap(g);
			// The date box is centred at the bottom; year, month and day are drawn 2, 38 and 65 px
			// from its left edge.
			int startX = (Game.screenWidth-this.display.dateBackdrop.getWidth())/2;
			int startY = Game.screenHeight-this.display.dateBackdrop.getHeight();
			g.drawImage(this.display.dateBackdrop, startX, startY, 0);
			Draw.drawNumber(g, this.display.digitFont, startX+2, startY+5, Input.year, 0);
			Draw.drawNumber(g, this.display.digitFont, startX+38, startY+5, Input.month, 0);
			Draw.drawNumber(g, this.display.digitFont, startX+65, startY+5, Input.day, 0);
			this.drawOverlay(g);
			this.dialog.paint(g);
			if(this.dialog.scriptId==0) // dialog not opened
			{
				this.drawHint(g, 1);
				this.drawHint(g, 2);
			}
		}
		if(this.fadeFrames>0) // fade after a stage change
		{
			Draw.drawFade(g, this.fadeFrames);
			this.fadeFrames++;
			// The step advances after each draw, so the fade covers steps 1 to 20 and then stops.
			if(this.fadeFrames>20)
			{
				this.fadeFrames = 0;
			}
		}
	}
	
	/**
	 * Draws the stage in three passes over viewBounds: ground tiles, sprites with their labels,
	 * then top tiles and city labels. The status bars, name banner and speech image follow.
	 * updateScroll runs first so the tile range matches this frame's camera.
	 */
	public final void drawMap(Graphics g)
	{
		this.updateScroll();
		// Screen clearing depends on definition column 7 being above 0.
		if(this.stageDefs[this.stageId][7]>0)
		{
			g.setColor(0x000000); // clear screen
			g.fillRect(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
		}
		// draw map
		if(this.shakeOffsets[0][0]>0)
		{
			// The shake offset is applied after viewBounds is computed, so the shifted frame still
			// draws the tile range from before the shift.
			int index = this.shakeOffsets[0][0];
			this.scrollX+=this.shakeOffsets[index][0];
			this.scrollY+=this.shakeOffsets[index][1];
			this.shakeOffsets[0][0]--;
		}
		// During a flash the colour fill replaces the ground pass for that frame; sprites and top
		// tiles are still drawn over it.
		if(this.flashColors[0]>0)
		{
			int index = this.flashColors[0];
			g.setColor(this.flashColors[index]);
			g.fillRect(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
			this.flashColors[0]--;
		}
		else
		{
			for(int i=viewBounds[1];i<viewBounds[3];i++)
			{
				int drawY = i*(tileHeight)-this.scrollY;
				for(int j=viewBounds[0];j<viewBounds[2];j++)	// draw floor
				{
					int drawX = j*(tileWidth)-this.scrollX;
					int tileIndex;
					if((tileIndex=(this.tileLayers[0][i][j] & 0xff))>0)
					{
						g.drawRegion(this.tileset,this.tileSourceRects[tileIndex][0],this.tileSourceRects[tileIndex][1],
								   tileWidth,tileHeight,0,drawX,drawY,Graphics.TOP|Graphics.LEFT);
					}
					if((this.tileLayers[3][i][j] & 0xff)!=1) // cells marked 1 draw these layers over sprites
					{
						if((tileIndex=(this.tileLayers[1][i][j] & 0xff))>0)
						{
							g.drawRegion(this.tileset,this.tileSourceRects[tileIndex][0],this.tileSourceRects[tileIndex][1],
								   tileWidth,tileHeight,0,drawX,drawY,Graphics.TOP|Graphics.LEFT);
						}
						if((tileIndex=(this.tileLayers[2][i][j] & 0xff))>0)
						{
							g.drawRegion(this.tileset,this.tileSourceRects[tileIndex][0],this.tileSourceRects[tileIndex][1],
							   tileWidth,tileHeight,0,drawX,drawY,Graphics.TOP|Graphics.LEFT);
						}
					}
				}
			}
		}
		// draw sprites :D
		for(int i=viewBounds[1];i<viewBounds[3];i++)
		{
			// Only non-zero grid cells whose unit has stats[5] not 0 and is visible are drawn.
			for(int j=viewBounds[0];j<viewBounds[2];j++)
			{
				int id;
				if((id=this.objectGrid[i][j])>0 && this.currentScene.units[id].stats[5]!=0)
				{
					if(this.currentScene.units[id].isVisible())
					{
						// Units for which personFlag returns 1 get a shadow under the sprite.
						if(this.currentScene.personFlag(id)==1)
						{
							g.drawImage(this.display.shadowImage, this.currentScene.units[id].sprite.anchorX-this.scrollX, this.currentScene.units[id].sprite.anchorY-this.scrollY, Graphics.VCENTER|Graphics.HCENTER);
						}
						this.currentScene.units[id].sprite.draw(g,this.scrollX,this.scrollY);
						// Only units of kind 5 or 2 get the faction icon, name and mission marker.
						int unitClass = this.currentScene.getKind(id);
						if(unitClass!=5 && unitClass!=2)
						{
							continue;
						}
						
						// Faction icons form a strip of 16 px cells, so faction f is at x = f*16.
						Draw.drawImageRegion(g,this.display.forceIcons,this.currentScene.units[id].stats[18]<<4,0,
								      16,16,this.currentScene.units[id].pos[1]-this.display.lineHeight-16-this.scrollX,
								      this.currentScene.units[id].pos[2]-60-this.scrollY);
						int color;
						// Colours are ARGB: cyan for the hero, red for enemies and white for
						// others.
						if(id==this.currentScene.hero.id)
						{
							color = 0xFF16EFE7;
						}
						else if(this.currentScene.units[id].isEnemy())
						{
							color = 0xFFF64A4A;
						}
						else
						{
							color = 0xFFFEFEFE;
						}
						Draw.drawText(g, this.display.unitNames[this.currentScene.units[id].stats[0]], 
							this.currentScene.units[id].pos[1]-this.display.lineHeight-this.scrollX, 
							this.currentScene.units[id].pos[2]-60-this.scrollY,color,Graphics.HCENTER);
						if(this.currentScene.units[id].stats[30]>0) // mission marker
						{
							// The animation is set only when the marker changed or the gauge is
							// hidden, so a running animation is not restarted every frame.
							if(this.currentScene.units[id].gauge.getAnimation()!=this.currentScene.units[id].stats[30] 
							   || !this.currentScene.units[id].gauge.visible)
							{
								this.currentScene.units[id].gauge.setAnimation(this.currentScene.units[id].stats[30]);
							}
							if(this.currentScene.units[id].gauge.visible)
							{
								this.currentScene.units[id].gauge.reset();
								this.currentScene.units[id].gauge.setPosition(this.currentScene.units[id].pos[1],
																		  this.currentScene.units[id].pos[2]-45);
								this.currentScene.units[id].gauge.draw(g, this.scrollX, this.scrollY);
							}
						}
					}
				}
			}
		}
		// draw top of tiles
		for(int i=viewBounds[1];i<viewBounds[3];i++)
		{
			int drawY = i*(tileHeight)-this.scrollY;
			for(int j=viewBounds[0];j<viewBounds[2];j++)
			{
				int drawX = j*(tileWidth)-this.scrollX;
				int mask;
			// Cells whose layer 3 is 1 draw layers 1 and 2 here, over the sprites. On stage 1,
			// other cells with a layer 3 value from 2 to 15 get that city's name and faction icon.
			if((mask = (this.tileLayers[3][i][j] & 0xff))!=1)
			{
				if(this.stageId==1 && mask>1 && mask<16) // city label on the world stage
				{
					Draw.drawText(g, this.display.cityNames[mask], drawX, drawY-70, 0xFFFFFFFF,Graphics.HCENTER);
					Draw.drawImageRegion(g,this.display.forceIcons,(Army.cities[mask][2]<<4),0,
								     16,16,drawX- 18,drawY-67);
				}
			}
			else
			{
				int tileIndex;
				if((tileIndex=(this.tileLayers[1][i][j] & 0xff))>0)
				{
					g.drawRegion(this.tileset,this.tileSourceRects[tileIndex][0],this.tileSourceRects[tileIndex][1],
						   tileWidth,tileHeight,0,drawX,drawY,Graphics.TOP|Graphics.LEFT);
				}
				if((tileIndex=(this.tileLayers[2][i][j] & 0xff))>0)
				{
					g.drawRegion(this.tileset,this.tileSourceRects[tileIndex][0],this.tileSourceRects[tileIndex][1],
					   tileWidth,tileHeight,0,drawX,drawY,Graphics.TOP|Graphics.LEFT);
				}
			}
			}
		}
		// The status bars read from the current scene's hero.
		this.drawStatusBars(g, 0, 0);
		if(this.nameBannerTimer>0)
		{
			this.nameBannerTimer--;
			this.display.drawCursor(g,(Game.screenWidth-100)/2, 10, 100, 35);
			Draw.drawText(g, this.display.cityNames[this.stageId], (Game.screenWidth-100)/2+25, 15, 0xFFFFFFFF,Graphics.HCENTER);
		}
		if(this.speechTimer>0)
		{
			// The speech image slides up 4 px per frame as speechTimer counts down. Example: a
			// timer of 10 draws it 40 px below its final spot.
			g.drawImage(this.display.speechImage, Game.screenWidth/2, Game.screenHeight/2-120+(this.speechTimer<<2),
					    Graphics.VCENTER|Graphics.HCENTER);
			this.speechTimer--;
		}
	}
	
	/**
	 * Draws a battle frame. The background image is repeated across the width, then units are
	 * drawn by grid cell, then projectiles, effects and cues. The status bars, bottom panel,
	 * minimap, quick skills, the paused skill menu and the result banner come last.
	 */
	public final void drawWorld(Graphics g)
	{
		// cameraY is taken before updateScroll and the shake, so sprites use the scroll from
		// before this frame's easing.
		int cameraY = this.scrollY+this.hudOffsetY;
		// camera processing here
		this.updateScroll();
		// draw map
		if(this.shakeOffsets[0][0]>0)
		{
			int index = this.shakeOffsets[0][0];
			this.scrollX+=this.shakeOffsets[index][0];
			this.scrollY+=this.shakeOffsets[index][1];
			this.shakeOffsets[0][0]--;
		}
		if(this.flashColors[0]>0)
		{
			int index = this.flashColors[0];
			g.setColor(this.flashColors[index]);
			g.fillRect(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
			this.flashColors[0]--;
		}
		else // draw background
		{
			// Repeats the image across the screen starting at -scrollX. Copies that lie wholly to
			// the left are skipped, and the loop stops once a copy would start past the right
			// edge. Example: a 240 px image with scrollX 300 skips -300 and draws at -60 and 180.
			int backWidth = tileset.getWidth();
			int drawX = -this.scrollX;
			while(true)
			{
				if(drawX+backWidth>=0)
				{
					if(drawX>Game.screenWidth) break;
					g.drawImage(tileset,drawX,0,0);
				}
				drawX+=backWidth;
			}
		}
		// draw sprites :D
		for(int i=viewBounds[1];i<viewBounds[3];i++)
		{
			for(int j=viewBounds[0];j<viewBounds[2];j++)
			{
				int id;
				if((id=this.objectGrid[i][j])>0)
				{
					if(this.currentScene.units[id].stats[5]==0) continue;
					// In a battle the shadow is anchored at its bottom centre, unlike the stage
					// view.
					g.drawImage(this.display.shadowImage, this.currentScene.units[id].sprite.anchorX-this.scrollX, this.currentScene.units[id].sprite.anchorY-cameraY, Graphics.BOTTOM|Graphics.HCENTER);
					this.currentScene.units[id].sprite.draw(g,this.scrollX,cameraY);
					// Units of kind 1 get the marker image 50 px above their anchor.
					if(this.currentScene.units[id].kind==1)
					{
						g.drawImage(this.display.markerImage, 	  this.currentScene.units[id].sprite.anchorX-this.scrollX,
													 this.currentScene.units[id].sprite.anchorY-cameraY-50,
													 Graphics.VCENTER|Graphics.HCENTER);
					}
					if(this.currentScene.units[id].bubble.visible) // need draw bubble
					{
						this.currentScene.units[id].bubble.draw(g, this.scrollX,cameraY);
					}
					// A damage number is shown while pos[13] is 1 and pos[14] is above 0, raised
					// by pos[15]. Enemies use the enemy font and allies the ally font.
					if(this.currentScene.units[id].pos[13]==1 && this.currentScene.units[id].pos[14]>0)
					{
						if(this.currentScene.units[id].kind==1)
						{
							Draw.drawNumber(g, this.display.enemyDigitFont, this.currentScene.units[id].pos[1]-this.scrollX,	
											  this.currentScene.units[id].pos[2]-this.currentScene.units[id].pos[15]-cameraY,																  this.currentScene.units[id].pos[14], 0);
						}
						else
						{
							Draw.drawNumber(g, this.display.allyDigitFont, this.currentScene.units[id].pos[1]-this.scrollX,	
											  this.currentScene.units[id].pos[2]-this.currentScene.units[id].pos[15]-cameraY,																  this.currentScene.units[id].pos[14], 0);
						}
					}
				}
				// The hero is drawn when the loop reaches its own cell, stats[1] and stats[2], so
				// it layers with the units in the same row order.
				if(j==this.currentScene.hero.stats[1] && i==this.currentScene.hero.stats[2]) // meet hero
				{
					g.drawImage(this.display.shadowImage, this.currentScene.hero.sprite.anchorX-this.scrollX, 
							    this.currentScene.hero.sprite.anchorY-cameraY, Graphics.VCENTER|Graphics.HCENTER);
					this.currentScene.hero.sprite.draw(g,this.scrollX,cameraY);
					if(this.currentScene.hero.bubble.visible) // need draw bubble
					{
						this.currentScene.hero.bubble.draw(g, this.scrollX,cameraY);
					}
					if(this.currentScene.hero.pos[13]==1 && this.currentScene.hero.pos[14]>0)
					{
						Draw.drawNumber(g, this.display.allyDigitFont, this.currentScene.hero.pos[1]-this.scrollX,	
										  this.currentScene.hero.pos[2]-this.currentScene.hero.pos[15]-cameraY,																  this.currentScene.hero.pos[14], 0);
					}
				}
			}
		}
		// draw projectiles and effects
		for(int i=0;i<this.currentScene.shots.length;i++)
		{
			if(this.currentScene.shots[i]==null) continue;
			if(this.currentScene.shots[i].active)
			{
				// Shots are advanced here in the draw pass. Each shot with a trail adds an effect
				// at its first trail point to pool 0.
				this.currentScene.shots[i].update();
				if(this.currentScene.shots[i].trailLength()>0)
				{
					this.effects.add(0, 1, this.currentScene.shots[i].xAt(0)
							    , this.currentScene.shots[i].yAt(0), 
							    this.currentScene.shots[i].heightAt(0), this.currentScene.shots[i].sideAt(0)
							    , this.currentScene.hero.id, 2, 1);
				}
				this.currentScene.shots[i].draw(g, this.scrollX, cameraY);
			}
		}
		this.effects.draw(g, this.scrollX, cameraY);
		for(int i=1;i<this.currentScene.unitCount;i++)
		{
			if(this.currentScene.units[i]!=null && this.currentScene.units[i].cue.visible)
			{
				this.currentScene.units[i].cue.draw(g, this.scrollX, cameraY);
			}
		}
		this.drawStatusBars(g, 0, 0);
		g.drawImage(this.display.hudPanel[5], 0, Game.screenHeight, Graphics.BOTTOM|Graphics.LEFT);
		// The minimap gives each grid cell 2 px, offset from x 8 and from the panel top plus 2.
		// Example: column 3, row 10 goes to x 16, y baseY+22. The hero's dot is drawn last so it
		// lies on top.
		int baseY = Game.screenHeight-57+2;
		for(int i=0;i<this.mapRows;i++)
		{
			for(int j=0;j<this.mapColumns;j++)
			{
				int id;
				if((id=this.objectGrid[i][j])>0) // draw unit markers on the minimap
				{
					// Kind 0 units of getKind 5 use the ally dot and others the neutral dot. Kind
					// 1 units of getKind 5 use the alternate ally dot and others the enemy dot.
					if(this.currentScene.units[id].kind==0)
					{
						if(this.currentScene.getKind(id)==5)
						{
							g.drawImage(this.display.minimapAlly,8+(j<<1)+2,baseY+(i<<1)+2,Graphics.VCENTER|Graphics.HCENTER);
						}
						else
						{
							g.drawImage(this.display.minimapNeutral,8+(j<<1)+2,baseY+(i<<1)+2,Graphics.VCENTER|Graphics.HCENTER);
						}
					}
					if(this.currentScene.units[id].kind==1)
					{
						if(this.currentScene.getKind(id)==5)
						{
							g.drawImage(this.display.minimapAllyAlt,8+(j<<1)+2,baseY+(i<<1)+2,Graphics.VCENTER|Graphics.HCENTER);
						}
						else
						{
							g.drawImage(this.display.minimapEnemy,8+(j<<1)+2,baseY+(i<<1)+2,Graphics.VCENTER|Graphics.HCENTER);
						}
					}
				}
			}
		}
		g.drawImage(this.display.minimapAlly,8+(this.currentScene.hero.stats[1]<<1)+2,baseY+(this.currentScene.hero.stats[2]<<1)+2,Graphics.VCENTER|Graphics.HCENTER);
		baseY = Game.screenHeight-57;
		// Quick slots 1 to 6 show their skill icon, with slotIcons[0] drawn over it while that
		// slot is cooling down.
		for(int i=1;i<7;i++) // draw items on the bottom
		{
			if(Scene.quickSkills[i]>0)
			{
				g.drawImage(this.display.slotIcons[Scene.quickSkills[i]],hudPositions[i][0],baseY+hudPositions[i][1],
						Graphics.TOP|Graphics.LEFT);
				if(Scene.quickCooldowns[i]>0)
				{
					g.drawImage(this.display.slotIcons[0],hudPositions[i][0],baseY+hudPositions[i][1],
							Graphics.TOP|Graphics.LEFT);
				}
			}
		}
		if(this.currentScene.hero.statusFlags[2]>0)
		{
			g.drawImage(this.display.alertIcon,3, 10,Graphics.TOP|Graphics.LEFT);
		}
		if(Scene.paused) // draw skill menu
		{
			g.drawImage(this.display.hudPanel[6],0,0,Graphics.TOP|Graphics.LEFT);
			// The three cursors sit in columns at x 26, 63 and 100, and move down 31 px per step
			// of commands[0][1..3].
			g.drawImage(this.display.hudPanel[7],26,31+(Scene.commands[0][1]*31),Graphics.TOP|Graphics.LEFT);
			g.drawImage(this.display.hudPanel[7],63,31+(Scene.commands[0][2]*31),Graphics.TOP|Graphics.LEFT);
			g.drawImage(this.display.hudPanel[7],100,31+(Scene.commands[0][3]*31),Graphics.TOP|Graphics.LEFT);
		}
		if(this.resultState==2)
		{
			g.drawImage(this.display.winBanner,Game.screenWidth/2,Game.screenHeight/2-30,Graphics.VCENTER|Graphics.HCENTER);
		}
		if(this.resultState==3 || this.resultState==4)
		{
			g.drawImage(this.display.loseBanner,Game.screenWidth/2,Game.screenHeight/2-30,Graphics.VCENTER|Graphics.HCENTER);
		}
	}
	
	/**
	 * Draws the stage-side result panel for as long as resultState is not 0, over a
	 * half-transparent black layer. A win lists the exp and each loot item, 20 px apart. Both
	 * losses show a text, and state 4 also shows the exp.
	 */
	public final void drawOverlay(Graphics g)
	{
		if(StageScreen.resultState==0) return;
		this.display.drawPanel(g, 0, 0, Game.screenWidth, Game.screenHeight, 0x80000000);
		if(StageScreen.resultState==2)
		{
			g.setColor(0xffffff);
			g.drawImage(this.display.winBanner, Game.screenWidth, 0, Graphics.TOP|Graphics.RIGHT);
			Draw.drawText(g, "kinh nghiệm :", 20, 30, 0xFF27EF00, Graphics.HCENTER);
			Draw.drawNumber(g, this.display.expDigitFont, 70, 30, StageScreen.expGained,Graphics.HCENTER);
			Draw.drawText(g, "chiến lợi phẩm :", 20, 50, 0xFFEF7300, Graphics.HCENTER);
			for(int i=0;i<StageScreen.lootItems.length;i++)
			{
				if(StageScreen.lootItems[i]==0) break;
				this.display.drawItemIcon(g, StageScreen.lootItems[i], 20, 70+i*20);
				Draw.drawText(g, this.display.itemNames[StageScreen.lootItems[i]], 50, 70+i*20,0xFFFFFFFF,Graphics.HCENTER);
			}
			// resultTimer loses one per frame from 30, and the prompt to continue appears once it
			// reaches 0.
			if(StageScreen.resultTimer>0) StageScreen.resultTimer--;
			if(StageScreen.resultTimer==0)
			{
				Draw.drawText(g, "xác nhận kiện tiếp tục ...", 80, Game.screenHeight-20,0xFFFFFFFF,Graphics.HCENTER);
			}
		}
		if(StageScreen.resultState==3)
		{
			g.setColor(0xffffff);
			g.drawImage(this.display.loseBanner, Game.screenWidth, 0, Graphics.TOP|Graphics.RIGHT);
			this.display.drawWrappedText(g,
					                 "Dù ngươi thua, nhưng mà ngươi đã chạy thoát rồi, đợi truy binh đi khỏi là có thể chính đốn đội hình, rồi đi tiếp được rồi!", 
					                 20, 40, Game.screenWidth-40, Game.screenHeight-50, 0, 0xFFEF7300, Graphics.HCENTER);
			if(StageScreen.resultTimer>0) StageScreen.resultTimer--;
			if(StageScreen.resultTimer==0)
			{
				Draw.drawText(g, "xác nhận kiện tiếp tục ...", 80, Game.screenHeight-20,0xFFFFFFFF,Graphics.HCENTER);
			}
		}
		if(this.resultState==4) // player lost
		{
			g.setColor(0xffffff);
			g.drawImage(this.display.loseBanner, Game.screenWidth, 0, Graphics.TOP|Graphics.RIGHT);
			Draw.drawText(g, "kinh nghiệm :", 20, 30, 0xFF27EF00, Graphics.HCENTER);
			Draw.drawNumber(g, this.display.expDigitFont, 70, 30, StageScreen.expGained,Graphics.HCENTER);
			this.display.drawWrappedText(g,
                    "Ngươi thua rồi, nhưng mà cũng được chút kinh nghiệm đó! Cố gắng thêm nghe!", 
                    20, 60, Game.screenWidth-40, Game.screenHeight-50, 0, 0xFFEF7300, Graphics.HCENTER);
			if(StageScreen.resultTimer>0) StageScreen.resultTimer--;
			if(StageScreen.resultTimer==0)
			{
				Draw.drawText(g, "xác nhận kiện tiếp tục ...", 80, Game.screenHeight-20,0xFFFFFFFF,Graphics.HCENTER);
			}
		}
	}
	
	private void drawStatusBars(Graphics g,int posX,int posY)
	{
		// draw background
		g.drawImage(this.display.statusBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
		// Fill width is current times full width over the maximum, with integer division. Example:
		// 30 of 120 on the 82px bar gives 20px. stats[7], stats[13] and maxExp() must not be 0.
		int fillSize = this.currentScene.hero.stats[6]*this.barRects[0][2]/this.currentScene.hero.stats[7];
		Draw.drawImageRegion(g, this.display.barImage, 
				this.barRects[0][0], this.barRects[0][1],
				fillSize,
				this.barRects[0][3],posX+this.barFillPositions[0][0],posY+this.barFillPositions[0][1]);
		
		// The second bar is stats[12] over stats[13], and the third is exp (stats[15]) over
		// maxExp.
		fillSize = this.currentScene.hero.stats[12]*this.barRects[1][2]/this.currentScene.hero.stats[13];
		Draw.drawImageRegion(g, this.display.barImage, 
				this.barRects[1][0], this.barRects[1][1],
				fillSize,
				this.barRects[1][3],posX+this.barFillPositions[1][0],posY+this.barFillPositions[1][1]);
		
		fillSize = this.currentScene.hero.stats[15]*this.barRects[2][2]/this.currentScene.hero.maxExp();
		Draw.drawImageRegion(g, this.display.barImage, 
				this.barRects[2][0], this.barRects[2][1],
				fillSize,
				this.barRects[2][3],posX+this.barFillPositions[2][0],posY+this.barFillPositions[2][1]);
		
		// While stats[31] is above 0, the icon shows on 4 of every 8 frames.
		if(this.currentScene.hero.stats[31]>0 && Game.frameTick%8<4)
		{
			g.drawImage(this.display.blinkIcon, 1, 1, Graphics.TOP|Graphics.LEFT);
		}
	}
	
	/**
	 * Draws the recruit menu: the highlight and cursor at recruitChoice, the choice that recruits
	 * nothing, the rows from recruitCosts, and row 3 only when recruitLastChoice is above 2.
	 */
	public final void drawRecruitPanel(Graphics g)
	{
		int width = Game.screenWidth;
		int height = Game.screenHeight;
		this.display.drawPanel(g, 0, 0, width, height,0xFF29292C);
		Draw.drawText(g,"chiêu mộ", (Game.screenWidth-(display.lineHeight*2))/2,8, 0xFF27EF00, Graphics.HCENTER);
		g.setColor(0x182E6C);
		// recruitChoice must stay within 0..recruitLastChoice, because it indexes the text positions.
		g.fillRect(0+this.recruitTextPositions[this.recruitChoice][0], 0+this.recruitTextPositions[this.recruitChoice][1], width-20, 20);		
		Draw.drawText(g,"Để ta suy nghĩ thêm một chút!", 0+this.recruitTextPositions[0][0], 
											 0+this.recruitTextPositions[0][1], 0xFFFFFFFF, Graphics.HCENTER);
		Draw.drawText(g,"chiêu mộ"+String.valueOf(this.recruitCosts[1][0])+"người , cần"+
						String.valueOf(this.recruitCosts[1][1])+"quan.", 0+this.recruitTextPositions[1][0], 
						0+this.recruitTextPositions[1][1], 0xFFFFFFFF, Graphics.HCENTER);
		Draw.drawText(g,"chiêu mộ"+String.valueOf(this.recruitCosts[2][0])+"người , cần"+
						String.valueOf(this.recruitCosts[2][1])+"quan.", 0+this.recruitTextPositions[2][0], 
						0+this.recruitTextPositions[2][1], 0xFFFFFFFF, Graphics.HCENTER);
		if(this.recruitLastChoice>2)
		{
			Draw.drawText(g,"chiêu mộ"+String.valueOf(this.recruitCosts[3][0])+"người , cần"+
					String.valueOf(this.recruitCosts[3][1])+"quan.", 0+this.recruitTextPositions[3][0], 
					0+this.recruitTextPositions[3][1], 0xFFFFFFFF, Graphics.HCENTER);
		}
		this.display.drawCursor(g,0+this.recruitTextPositions[this.recruitChoice][0], 0+this.recruitTextPositions[this.recruitChoice][1], width-20, 20);
	}
	
	/**
	 * Marks the hero on the centred world map. On stage 1 the mark comes from the hero's tile, and
	 * elsewhere from city columns 9 and 10. The value plus 2 is scaled by 3/2, so x 10 lands 18 px
	 * from the map's left edge.
	 */
	public final void drawWorldMap(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		Draw.drawText(g, "Bản đồ thế giới", 5, 5, 0xFFFFFFFF, Graphics.HCENTER);
		g.setColor(0x0596E9);
		g.drawLine(0, 25, Game.screenWidth, 25);
		int x,y;
		if(this.stageId==1)
		{
			x = this.currentScene.hero.stats[1]+2;
			y = this.currentScene.hero.stats[2]+2;
		}
		else
		{
			x = Army.cities[this.stageId][9]+2;
			y = Army.cities[this.stageId][10]+2;
		}
		int atX = (Game.screenWidth-this.display.worldMap.getWidth())/2;
		int atY = (Game.screenHeight-this.display.worldMap.getHeight())/2;
		g.drawImage(this.display.worldMap, atX, atY, Graphics.TOP|Graphics.LEFT);
		g.drawImage(this.display.markerImage, (x*3)/2+atX, (y*3)/2+atY, Graphics.VCENTER|Graphics.HCENTER);
	}
}

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class Game extends FullCanvas implements Runnable {
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public int pendingAction = 0;
	private volatile Thread gameThread = null;

	private GTS gameState2;
	private Draw dataStore;

	private MusicManager listMenu;

	public static int cursorX = 0;
	private int itemIndex = 0;
	public static int currentPage = 0;

	public static int currentMenu = 0;
	public static short screenState = 1;

	public static int battleTimer = 0;
	private static int activeStage = 0;

	public static int selectedSlot = 0;
	public static int cursorRow = 0;

	private static int entryIndex = 0;
	private static int activePanel = 0;

	private int counters[] = new int[12];

	private static String[] labels = new String[3];
	public byte flags[] = new byte[10];

	public static int coins = 0;
	private static int bestScore = 0;
	public static int cursorX2 = 0;
	public static int coins2 = 0;
	public static int hints = 0;
	private static int bestTime = 0;

	public Bag inventory;

	public static int listX = 0x48;
	public static int itemId = 0x58;

	private static InfoBar audioPlayer;

	private Image avatar;

	private byte[] extraData = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

	private static byte lastPhase = 0;
	private static byte commandType = 0;

	private static String[] answers;
	private static String[] codeIds = { "00", "01", "06", "15", "03" };
	private static String lastMessage;

	private static String buildTag = "101";

	private int[][] buttonPos = { { 0xF, 180 }, { 0xF, 200 }, { 0xF, 220 } };
	private int[] fontSizesA = { 8, 20, 16, 16, 16, 16 };
	private int[] fontSizesB = { 8, 20, 16, 16, 16, 16 };
	private int[] levelThresholds = { 50, 90, 130 };

	public StageScreen game;
	public StateBuffers inputHandler;
	public BattleField menuController;

	private int dialogIndex = 0;
	/**
	 * Index 0 is the header store and 4 the temp store; loading uses dialogIndex + 1, so dialog
	 * rows 0 to 2 map to the three save stores.
	 */
	private String[] recordStoreNames = new String[] { "GTSSG_HEAD", "GTSSG_SAVE1", "GTSSG_SAVE2", "GTSSG_SAVE3", "GTSSG_TEMP" };

	private void drawBoard(Graphics graphics) {
		int xpos1 = listX;

		graphics.setColor(-14079700);
		graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		graphics.setColor(-3228243);
		graphics.drawRect(1, 1, Game.screenWidth - 2, Game.screenHeight - 2);

		dataStore.drawValue(graphics, dataStore.font, Game.screenWidth - 0x32, 5, game.currentScene.sceneData.tileDefs[0][0], game.currentScene.sceneData.tileDefs[0][1]);

		graphics.setColor(-16777216);
		graphics.fillRect(3, 250, Game.screenWidth - 6, 67);

		graphics.setColor(-3228243);
		graphics.drawRect(3, 250, Game.screenWidth - 6, 67);

		graphics.setColor(-3228243);

		// The grid is 8 by 8 cells of 20 pixels. With listX at 72 it spans x 80 to 240 and y 20 to
		// 160.
		for (int xpos = 20; xpos <= 160; xpos += 20) {
			graphics.drawLine(xpos1 + 8, xpos, xpos1 + 8 + 160, xpos);
		}
		for (int ypos = xpos1 + 8; ypos <= xpos1 + 8 + 160; ypos += 20) {
			graphics.drawLine(ypos, 20, ypos, 160);
		}
		for (int ypos2 = 0; ypos2 < game.currentScene.sceneData.tileLayout.length; ypos2++) {
			for (int ypos5 = 0; ypos5 < game.currentScene.sceneData.tileLayout[0].length; ypos5++) {
				int tileId;
				// The cursor cell is at cursorRow, selectedSlot. When battleTimer is 1311 it is
				// also filled, and the cell at activePanel, entryIndex gets a second frame.
				if ((ypos2 == cursorRow) && (ypos5 == selectedSlot)) {
					if (battleTimer == 1311) {
						graphics.setColor(-10138448);
						graphics.fillRect(xpos1 + 8 + ypos5 * 20 + 1, 20 + ypos2 * 20 + 1, 22, 22);
					}

					dataStore.drawFrame(graphics, xpos1 + 8 + ypos5 * 20, 20 + ypos2 * 20, 20, 20);
				}

				if ((battleTimer == 1311) && (ypos2 == activePanel) && (ypos5 == entryIndex)) {
					dataStore.drawFrame(graphics, xpos1 + 8 + ypos5 * 20, 20 + ypos2 * 20, 20, 20);
				}

				// Tile id 0 marks an empty cell. Other ids index tileDefs, whose row 0 is the
				// header.
				if ((tileId = game.currentScene.sceneData.tileLayout[ypos2][ypos5]) != 0) {
					int tileType = game.currentScene.sceneData.tileDefs[tileId][0];
					// Anchor 33 places the image's bottom centre at the cell's centre x and 18
					// pixels below the cell top.
					graphics.drawImage(dataStore.tileImages[tileType], xpos1 + 8 + 11 + ypos5 * 20, 38 + ypos2 * 20, 33);

					// Type 5 tiles show no count.
					if (tileType != 5) {

						dataStore.drawCount(graphics, xpos1 + 8 + ypos5 * 20, 38 + ypos2 * 20, game.currentScene.sceneData.tileDefs[tileId][4], game.currentScene.sceneData.tileDefs[tileId][5]);

					}

					if (game.currentScene.sceneData.isFlagged(tileId)) {
						graphics.drawImage(dataStore.marker, xpos1 + 8 + 11 + ypos5 * 20, 38 + ypos2 * 20, 17);
					}
				}
			}
		}
		if (labels[0] != null) {
			Draw.drawText(graphics, labels[0], buttonPos[0][0], buttonPos[0][1], -1, 1);

		}
		if (labels[1] != null) {
			Draw.drawText(graphics, labels[1], buttonPos[1][0], buttonPos[1][1], -16410903, 1);
		}
		if (labels[2] != null) {
			Draw.drawText(graphics, labels[2], buttonPos[2][0], buttonPos[2][1], -1105408, 1);
		}
	}

	private void drawShop(Graphics graphics) {
		int xpos1 = listX;

		graphics.setColor(-14079700);
		graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		graphics.setColor(-3228243);
		graphics.drawRect(1, 1, Game.screenWidth - 2, Game.screenHeight - 2);

		if (menuController.leftFirst) {
			dataStore.drawIcon(graphics, 10, xpos1 + 3, 3);
		} else {
			dataStore.drawIcon(graphics, 11, xpos1 + 3, 3);
		}
		// The backdrop is 6 rows of 10 slots, 16 pixels apart, from listX + 8 and y 20.
		for (int xpos = 0; xpos < 6; xpos++) {
			for (int xpos3 = 0; xpos3 < 10; xpos3++) {
				if (menuController.leftFirst) {
					graphics.drawImage(dataStore.cursorTile, xpos1 + fontSizesA[0] + fontSizesA[4] * xpos3, 0 + fontSizesA[1] + fontSizesA[4] * xpos, 0);
				} else {
					graphics.drawImage(dataStore.cursorTile, xpos1 + fontSizesB[0] + fontSizesB[4] * xpos3, 0 + fontSizesB[1] + fontSizesB[4] * xpos, 0);
				}
			}
		}
		if (menuController.leftFirst) {
			Draw.drawNumber(graphics, dataStore.font, xpos1 + 120, 5, menuController.balance, 1);
		} else {
			Draw.drawNumber(graphics, dataStore.font, xpos1 + 120, 5, menuController.balance, 1);
		}
		Draw.drawNumber(graphics, dataStore.font, xpos1 + 50, 5, menuController.maxRight, 0);

		if (menuController.leftFirst) {
			int xpos = 0;

			for (xpos = 0; xpos < menuController.sides[0].size; xpos++) {
				// Item n goes to column n % 10 and row n / 10. For item 23 with listX 72 that is x
				// = 72 + 8 + 3 * 16 = 128 and y = 20 + 2 * 16 = 52.
				int ypos5 = xpos1 + fontSizesA[0] + xpos % 10 * fontSizesA[4];
				int ypos6 = 0 + fontSizesA[1] + xpos / 10 * fontSizesA[5];
				int ypos7 = menuController.sides[0].idAt(xpos);

				dataStore.drawItem(graphics, ypos7, ypos5 + 2, ypos6 + 2);
				if (ItemList.contains(ypos7)) {
					Draw.drawNumber(graphics, dataStore.font, (ypos5 + 0), (ypos6 + 15), menuController.sides[0].countOf(ypos7), 0);
				}
			}
		} else {
			int xpos = 0;

			for (xpos = 0; xpos < menuController.sides[1].size; xpos++) {
				int ypos5 = xpos1 + fontSizesB[0] + xpos % 10 * fontSizesB[4];
				int ypos6 = 0 + fontSizesB[1] + xpos / 10 * fontSizesB[5];
				int ypos7 = menuController.sides[1].idAt(xpos);

				dataStore.drawItem(graphics, ypos7, ypos5 + 2, ypos6 + 2);
				if (ItemList.contains(ypos7)) {
					Draw.drawNumber(graphics, dataStore.font, (ypos5 + 0), (ypos6 + 15), menuController.sides[1].countOf(ypos7), 0);
				}
			}
		}
		if (menuController.leftFirst) {
			int xpos = 0;

			xpos = xpos1 + fontSizesA[0] + selectedSlot * fontSizesA[4];

			int ypos = 0 + fontSizesA[1] + cursorRow * fontSizesA[5];

			dataStore.drawFrame(graphics, xpos, ypos, fontSizesA[2], fontSizesA[3]);
		} else {
			int xpos = 0;

			xpos = xpos1 + fontSizesB[0] + selectedSlot * fontSizesB[4];

			int ypos = 0 + fontSizesB[1] + cursorRow * fontSizesB[5];

			dataStore.drawFrame(graphics, xpos, ypos, fontSizesB[2], fontSizesB[3]);
		}

		// The dark panel covers the bottom 70 pixels whenever at least one label is set.
		if ((labels[0] != null) || (labels[1] != null) || (labels[2] != null)) {
			dataStore.fillArea(graphics, 0, Game.screenHeight - 70, Game.screenWidth, 70, -15192468);
		}
		if (labels[0] != null) {
			Draw.drawText(graphics, labels[0], buttonPos[0][0], buttonPos[0][1], -1, 1);
		}
		if (labels[1] != null) {
			Draw.drawText(graphics, labels[1], buttonPos[1][0], buttonPos[1][1], -16410903, 1);
		}
		if (labels[2] != null) {
			Draw.drawText(graphics, labels[2], buttonPos[2][0], buttonPos[2][1], -1105408, 1);
		}
	}

	private void drawStatusBar(Graphics graphics) {
		// This centres an 80-pixel region. On a 240-wide screen xpos is 80, so the key icons sit
		// at x 60 and 175.
		int xpos = (Game.screenWidth - 80) / 2;
		int ypos = Game.screenHeight - 30;

		graphics.drawImage(dataStore.background, 0, 0, 20);

		dataStore.drawLeftKey(graphics, xpos - 20, ypos + 5);
		dataStore.drawRightKey(graphics, xpos + 95, ypos + 5);

		// Center the current menu label
		xpos = (Game.screenWidth - mainMenuLabels[itemIndex].length() * dataStore.charWidth) / 2;

		Draw.drawText(graphics, mainMenuLabels[itemIndex], xpos, ypos, -1, 0);
	}

	private void drawSaveSlots(Graphics g) {
		dataStore.fillArea(g, 0, 0, Game.screenWidth, Game.screenHeight, -14079700);

		// The width is four characters, used to centre the title.
		final int n = dataStore.charWidth << 2;

		Draw.drawText(g, "Lựa chọn!", (Game.screenWidth - n) / 2, 10, -14160128, 1);

		// The slots are 150 pixels wide. On a 240-wide screen they start at x 45, at the y values
		// in levelThresholds (50, 90, 130).
		final int x = (Game.screenWidth - 150) / 2;
		for (int i = 0; i < 3; ++i) {
			if (i == dialogIndex) {
				dataStore.fillArea(g, x, levelThresholds[i], 150, 30, -15192468);
			} else {
				dataStore.fillArea(g, x, levelThresholds[i], 150, 30, -16777216);
			}

			// A value of 0 or less in column 1 marks an empty slot. Otherwise columns 0 and 2 are
			// shown.
			if (inputHandler.grid[i][1] <= 0) {
				Draw.drawText(g, "Không có lưu trữ!", x + 10, levelThresholds[i] + 5, -986896, 1);
			} else {


				Draw.drawText(g, "tự số :", x + 5, levelThresholds[i] + 5, -986896, 1);
				Draw.drawNumber(g, dataStore.digits, x + 40, levelThresholds[i] + 7, inputHandler.grid[i][0], 0);

				Draw.drawText(g, "Cấp:", x + 75, levelThresholds[i] + 5, -986896, 1);
				Draw.drawNumber(g, dataStore.digits, x + 110, levelThresholds[i] + 7, inputHandler.grid[i][2], 0);
			}
		}
	}

	private void drawPage(Graphics g, int page) {
		dataStore.fillArea(g, 0, 0, Game.screenWidth, Game.screenHeight, -14079700);

		dataStore.drawIcon(g, 9, 5, Game.screenHeight - 20);
		dataStore.drawIcon(g, 5, Game.screenWidth - 30, Game.screenHeight - 20);

		if (page <= 0) {
			if (InfoBar.getMode() == 0) {
				dataStore.drawWrapped(g, disclaimerText, 5, 20, Game.screenWidth - 10, Game.screenHeight, 0, -1, 1);
				Draw.drawText(g, "đã gởi ：", 5, Game.screenHeight - 30, -1, 1);
				Draw.drawNumber(g, dataStore.font, 85, Game.screenHeight - 27, inputHandler.counts[2], 0);
			} else {
				dataStore.drawWrapped(g, shopMessages[0], 5, 20, Game.screenWidth - 10, Game.screenHeight, 0, -1, 1);
			}

		} else {
			int x = (Game.screenWidth - 100) / 2;
			Draw.drawImageRegion(g, avatar, 0, 3 * 7, 4 * 25, 71, x, 3);
			// The frame moves 14 pixels per page over the avatar strip: page 1 at y 3, page 2 at y
			// 17.
			dataStore.drawFrame(g, x, page * (7 * 2) - 14 + 3, 4 * 25, 15);

			dataStore.drawWrapped(g, shopMessages[page], 5, 25 * 3, Game.screenWidth - 10, Game.screenHeight, 0, -1, 1);
		}
	}

	private void drawGameOver(Graphics g) {
		g.setColor(-12234169);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		dataStore.drawWrapped(g, "Haha... Chết rồi kìa! Muốn hồi sinh lại không?( tại chỗ này luôn đó!)", 5, 30, Game.screenWidth - 10, 300, 0, -1, 1);

		Draw.drawText(g, "Hồi sinh thạch có:", 5, 120, -1063680, 1);
		Draw.drawNumber(g, dataStore.digits, 5 + dataStore.charWidth * 6, 120, game.stageScene.sceneData.entries.getValue(itemId), 0);
	}

	private static byte checkPair(String answer1, String answer2) {
		lastPhase = 3;
		return lastPhase;
	}

	/**
	 * Returns 2 on failure and 3 on success. index must be 0 to 4, since it indexes codeIds
	 * outside the try.
	 */
	private static byte fetchCode(int index) {
		if (audioPlayer == null) {
			return 2;
		}
		try {
			switch (InfoBar.getMode()) {
			case 0:
				answers = InfoBar.loadRecords(2);
				break;
			case 1:
				answers = audioPlayer.loadRecords(index, 216);
				break;
			// In other modes answers keeps the value from an earlier call, so success depends on
			// earlier state.
			default:
				break;
			}
		} catch (Exception exception) {
			return 2;
		}

		if (answers == null) {
			return 2;
		}
		lastMessage = codeIds[index];
		return 3;
	}

	/**
	 * Returns null until fetchCode has set answers. lastMessage also comes from that call.
	 */
	private static String buildRequest(String extra) {
		String separator = "";
		String buildVersion = "Z600";

		if (audioPlayer == null) {
			return null;
		}
		if (answers == null) {
			return null;
		}
		// With an empty separator the fields are joined directly.
		String request = answers[0] + separator + "216" + separator + buildTag + separator + buildVersion + separator;

		request = request + InfoBar.getFirstField() + separator + InfoBar.getSecond() + separator + InfoBar.getFourth() + separator;
		request = request + InfoBar.getThird() + separator + InfoBar.getFifth() + separator + lastMessage + separator + extra + separator + buildVersion;
		return request;
	}

	private void startGame(int level) {

		// Assets are released and a collection is requested before the new BattleField and
		// StageScreen are allocated.
		dataStore.release();
		System.gc();
		menuController = new BattleField();
		// Level 0 starts a new game. It clears the flags and always starts at stage 1.
		if (level == 0) {
			cursorX = 0;
			activeStage = 0;
			setMenuKind((short) 21);
			for (int i = 0; i < flags.length; ++i) {
				flags[i] = 0;
			}
			game = null;
			game = new StageScreen(this, dataStore, listMenu);
			Draw.transitionDelay = 30;
			game.startStage(1);
			Draw.transitionDelay = 50;
		}
		if (level == 1) {
			cursorX = 0;
			setMenuKind((short) 21);
			game = null;
			Draw.transitionDelay = 10;
			game = new StageScreen(this, dataStore, listMenu);
			Draw.transitionDelay = 20;

			// Restore the chosen save slot from its record store
			int slot = dialogIndex + 1;
			if (slot > 0) {
				byte[] rewardData = new byte[7];
				try {
					RecordStore rs;

					// Opening with create set to true makes an empty store when none exists. Its
					// record count is then 0, nothing is read, and the stage starts from the
					// stageId the new StageScreen holds.
					if ((rs = RecordStore.openRecordStore(recordStoreNames[slot], true)).getNumRecords() > 0) {
						byte[] records = rs.getRecord(1);
						ByteArrayInputStream bis = new ByteArrayInputStream(records);
						DataInputStream dis = new DataInputStream(bis);

						// The read order below must match the order the save was written in, field
						// for field. A field added or moved on one side shifts every later value.
						game.currentScene.commandTotal = dis.readShort();
						// The loop starts at 1, so slot 0 is not stored. Each stored command takes
						// 10 bytes: param 5, the kind, seven setup bytes, then the extra byte.
						for (int i = 1; i < game.currentScene.commandTotal; ++i) {

							byte savedParam = dis.readByte();
							byte kind = dis.readByte();
							rewardData[0] = dis.readByte();
							rewardData[1] = dis.readByte();
							rewardData[2] = dis.readByte();
							rewardData[3] = dis.readByte();
							rewardData[4] = dis.readByte();
							rewardData[5] = dis.readByte();
							rewardData[6] = dis.readByte();
							byte savedExtra = dis.readByte();
							game.currentScene.commands[i] = new Command(game, game.currentScene);
							game.currentScene.commands[i].setup(kind, i, rewardData);
							game.currentScene.commands[i].params[5] = savedParam;
							// The extra byte is always read to keep the stream aligned, but it is
							// applied only to flagged commands.
							if (Scene.isFlagged(game.currentScene.commands[i].params[0])) {
								game.currentScene.commands[i].params[18] = savedExtra;
							}
						}
						// The commands must all be rebuilt before the scene data that follows is
						// read into the scene.
						game.currentScene.finishLoad();
						game.currentScene.rebuild();
						dataStore.texts[5] = dis.readUTF();

						game.currentScene.sceneData.cameraX = dis.readShort();
						game.currentScene.sceneData.cameraY = dis.readShort();
						for (int i = 0; i < game.currentScene.sceneData.stats.length; ++i) {
							game.currentScene.sceneData.stats[i] = dis.readInt();
						}
						for (int i = 0; i < game.currentScene.sceneData.gates.length; ++i) {
							game.currentScene.sceneData.gates[i] = dis.readShort();
						}
						for (int i = 0; i < game.currentScene.sceneData.timers.length; ++i) {
							game.currentScene.sceneData.timers[i] = dis.readShort();
						}
						// Row 0 is a header whose first value is the number of tile definitions.
						// The loop reads rows 0 to that count inclusive, so row 0 is read again in
						// full.
						game.currentScene.sceneData.tileDefs[0][0] = dis.readShort();
						for (int i = 0; i <= game.currentScene.sceneData.tileDefs[0][0]; ++i) {
							for (int j = 0; j < 6; ++j) {
								game.currentScene.sceneData.tileDefs[i][j] = dis.readShort();
							}
						}
						for (int i = 0; i < game.currentScene.sceneData.tileLayout.length; ++i) {
							for (int j = 0; j < game.currentScene.sceneData.tileLayout[0].length; ++j) {
								game.currentScene.sceneData.tileLayout[i][j] = dis.readByte();
							}
						}
						game.currentScene.sceneData.overlay.size = dis.readShort();
						// Exactly 6 overlay rows are always read, whatever the stored size is.
						for (int i = 0; i < 6; ++i) {
							for (int j = 0; j < game.currentScene.sceneData.overlay.cells[0].length; ++j) {
								game.currentScene.sceneData.overlay.cells[i][j] = dis.readShort();
							}
						}
						game.currentScene.sceneData.entries.size = dis.readShort();
						// Unlike the overlay, only the first size entry rows are stored.
						for (int i = 0; i < game.currentScene.sceneData.entries.size; ++i) {
							for (int j = 0; j < game.currentScene.sceneData.entries.entries[0].length; ++j) {
								game.currentScene.sceneData.entries.entries[i][j] = dis.readShort();
							}
						}
						for (int i = 0; i < game.currentScene.sceneData.rules.rules.length; ++i) {
							game.currentScene.sceneData.rules.rules[i][10] = dis.readByte();
						}
						for (int i = 0; i < Command.commandCodes.length; ++i) {
							Command.commandCodes[i] = dis.readShort();
						}
						Command.commandCount = dis.readShort();
						game.unusedIndex = dis.readByte();
						game.stageId = dis.readByte();
						for (int i = 0; i < game.taskList.data.length; ++i) {
							game.taskList.data[i][3] = dis.readByte();
							game.taskList.data[i][8] = dis.readByte();
						}
						for (int i = 0; i < game.stageEvents.data.length; ++i) {
							game.stageEvents.data[i][1] = dis.readByte();
						}
						for (int i = 0; i < game.historyEntries.length; ++i) {
							game.historyEntries[i][3] = dis.readByte();
						}
						for (int i = 0; i < Army.units.length; ++i) {
							for (int j = 0; j < Army.units[0].length; ++j) {
								Army.units[i][j] = dis.readShort();
							}
						}

						Input.selectX = dis.readShort();
						Input.selectY = dis.readShort();
						Input.pressX = dis.readShort();
						Input.pressY = dis.readShort();
						Input.holdTime = dis.readShort();
						for (int i = 0; i < 10; ++i) {
							flags[i] = dis.readByte();
						}
						for (int i = 0; i < inventory.items.length; ++i) {
							inventory.items[i][1] = dis.readByte();
						}
						for (int i = 0; i < extraData.length; ++i) {
							extraData[i] = dis.readByte();
						}

						coins = dis.readInt();

						bestScore = dis.readInt();

						cursorX2 = dis.readInt();

						coins2 = dis.readInt();

						hints = dis.readInt();

						bestTime = dis.readInt();

						// Any exception while reading is swallowed. The fields read so far stay
						// set and the stage below still starts.
						bis.close();
						dis.close();
					}

					rs.closeRecordStore();
				} catch (Exception exception) {
				}
			}
			// The delay is lowered only while the stage starts and then set back to 50.
			Draw.transitionDelay = 30;
			game.startStage(game.stageId);
			Draw.transitionDelay = 50;
		}
	}
}

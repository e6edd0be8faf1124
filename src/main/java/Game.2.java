import com.nokia.mid.ui.FullCanvas;

final class Game extends FullCanvas implements Runnable {

	public static int width = 320;
	private int frameDelay = 50;
	public int pendingAction = 0;
	private volatile Thread gameThread = null;
	private GTS app;
	private Draw drawer;
	private MusicManager musicPlayer;
	public static int tickCount = 0;
	private int cachedStage = 0;
	public static int arena = 0;
	public static int direcY = 0;
	public static int flagNumber = 0;
	public static int tickCounter = 0;
	public static int curRecord = 0;
	public static short gamePage = 1;
	public static int stateTimer = 0;
	private static int catchedCharging = 0;
	public static int catchRate = 0;
	public static int recruitCursor = 0;
	private static int cachedLevel = 0;
	private static int cachedscene = 0;
	private static int lockCodeNum = 0;
	private int[] missionWrappedXS = new int[12];
	private static String[] lockCodeArr = new String[3];
	public static int coins1;
	public static int coins2;
	public Bag playerBag;
	public static int giftItemId = 88;
	private static InfoBar infoBar;
	private static byte currentAction = 0;
	private static byte servicePairState = 0;
	private static byte purchaseItem = 0;
	private static String[] pairCodes;
	private static String needCachedGame = "";
	private long tpf = 0L;
	private int newAchievement = 0;
	private int[][] menuPositions = { { 15, 180 }, { 15, 200 }, { 15, 220 } };
	private short prevGamePage = 21;
	private int loadTicks = 0;
	public GameState currentStage;
	public StateBuffers inputHandler;

	protected final void keyReleased(int i) {
		if (i == 0) {
			return;
		}
		switch (getGameAction(i)) {
			case 6 :
				flagNumber = 0;
				break;

			case 1 :
				direcY = 0;
				break;

			case 2 :
				tickCounter = 0;
				break;

			case 5 :
				curRecord = 0;
				break;

			case 8 :
				arena = 0;
				break;
		}

		switch (i) {
			default :
				return;

			case 50 : // '2'
			case 116 : // 't'
				direcY = 0;
				return;

			case 52 : // '4'
			case 102 : // 'f'
				tickCounter = 0;
				return;

			case 54 : // '6'
			case 104 : // 'h'
				curRecord = 0;
				return;

			case 56 : // '8'
			case 98 : // 'b'
				flagNumber = 0;
				return;

			case 53 : // '5'
			case 103 : // 'g'
				arena = 0;
				break;
		}
	}

	protected final void keyRepeated(int i) {
	}

	public final void setScreenState(short s) {
		int k = 0;
		switch (s) {
			default :
				break;

			case 1 :
			case 0 :
				tickCount = 0;
				break;

			case 2 :
				currentStage = null;
				System.gc();
				drawer.resetScreen();
				musicPlayer.playTrack(0);
				tickCount = 0;
				cachedStage = 0;
				break;

			case 4 :
			case 5 :
			case 8 :
				drawer.refresh();
				break;

			case 25 :
				resetLevel(1);

				drawer.missionTitles = new String[MissionTable.capacity];
				for (; k < MissionTable.missionCount; k++) {
					currentStage.taskList.loadMission(MissionTable.missionIds[k]);
					drawer.missionTitles[k] = currentStage.taskList.title;
				}

				break;

		}
		gamePage = s;
	}

	public static void resetLevel(int level) {
		stateTimer = level;
		catchedCharging = 0;
		catchRate = 0;
		recruitCursor = 0;
		cachedLevel = 0;
		cachedscene = 0;
		lockCodeNum = 0;
		lockCodeArr[0] = null;
		lockCodeArr[1] = null;
		lockCodeArr[2] = null;
	}

	private void refreshSelection() {
		if (MissionTable.missionCount <= 0) {
			currentStage.taskList.summary = null;

			return;
		}
		if (MissionTable.missionIds[recruitCursor] > 0) {
			currentStage.taskList.loadMission(MissionTable.missionIds[recruitCursor]);
		}else{
			currentStage.taskList.summary = null;
		}
	}

	final synchronized void startThread() {
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	public final void pause() {
		pendingAction = 2;
		musicPlayer.stop();
		curRecord = 0;
		tickCounter = 0;
		direcY = 0;
		flagNumber = 0;
		arena = 0;
	}

	public final void resume() {
		if (pendingAction == 2) {
			pendingAction = 1;
			if (gamePage == 38 || gamePage == 36 || gamePage == 37) {
				pendingAction = 0;
			}

			try {
				Thread.sleep(100L);
				musicPlayer.playTrack(musicPlayer.currentTrack);
			} catch (Exception e) {
			}
		}
	}

	protected final void hideNotify() {
		pause();
	}

	protected final void showNotify() {
		resume();
	}

	public final void run() {

		Thread t = Thread.currentThread();

		try {
			while (t == gameThread) {

				long beginTime = System.currentTimeMillis();
				tickCount++;

				// a pending purchase is checked against the service and its reward granted
				if (currentAction == 1) {
					switch (purchaseItem) {
						case 1 :
							setScreenState((short) 21);
							if (InfoBar.getStatus() == 0) {
								if (3 == queryService(1)) {
									needCachedGame = buildRequest("01");
									short j = inputHandler.counts[2];
									for (int i = j; i < 2; i++) {
										servicePairState = checkPair(pairCodes[1], needCachedGame);
										if (servicePairState == 3) {
											inputHandler.counts[2]++;
											saveProgress();
										}
									}

									if (inputHandler.counts[2] >= 2) {
										currentAction = 2;
										currentStage.currentScene.player.stats[17] += 2000;
										inputHandler.counts[0] += 4;
										saveProgress();
									} else {
										currentAction = 2;
										servicePairState = 2;
									}
								} else {
									currentAction = 2;
									servicePairState = 2;
								}
							} else if (3 == queryService(1)) {
								servicePairState = checkPair(pairCodes[1], pairCodes[0]);
								currentAction = 2;
								if (servicePairState == 3) {
									currentStage.currentScene.player.stats[17] += 2000;
									inputHandler.counts[2] = 2;
									inputHandler.counts[0] += 4;
									saveProgress();
								}
							} else {
								currentAction = 2;
								servicePairState = 2;
							}
							break;

						case 2 :
							if (3 == queryService(2)) {
								if (InfoBar.getStatus() == 0) {
									needCachedGame = buildRequest("02");
									servicePairState = checkPair(pairCodes[1], needCachedGame);
								} else {
									servicePairState = checkPair(pairCodes[1], pairCodes[0]);
								}
								currentAction = 2;
								if (servicePairState == 3) {
									currentStage.currentScene.player.stats[17] += 9000;
									inputHandler.counts[0] += 2;
									saveProgress();
								}
							} else {
								currentAction = 2;
								servicePairState = 2;
							}
							break;

						case 3 :
							if (3 == queryService(3)) {
								if (InfoBar.getStatus() == 0) {
									needCachedGame = buildRequest("03");
									servicePairState = checkPair(pairCodes[1], needCachedGame);
								} else {
									servicePairState = checkPair(pairCodes[1], pairCodes[0]);
								}
								currentAction = 2;
								if (servicePairState == 3) {
									currentStage.currentScene.player.stats[31] += 4;
									currentStage.currentScene.player.stats[32] += 4;
									inputHandler.counts[0] += 2;
									saveProgress();
								}
							} else {
								currentAction = 2;
								servicePairState = 2;
							}
							break;

						case 4 :
							if (3 == queryService(4)) {
								if (InfoBar.getStatus() == 0) {
									needCachedGame = buildRequest("04");
									servicePairState = checkPair(pairCodes[1], needCachedGame);
								} else {
									servicePairState = checkPair(pairCodes[1], pairCodes[0]);
								}
								currentAction = 2;
								if (servicePairState == 3) {
									currentStage.stageScene.player.inventory.add(giftItemId, 4);
									inputHandler.counts[0] += 2;
									saveProgress();
								}
							} else {
								currentAction = 2;
								servicePairState = 2;
							}
							break;

					}
				}

				if (pendingAction <= 0) {
					switch (gamePage) {
						case 20 :
							if (loadTicks < Draw.loadProgress) {
								loadTicks++;
							}
							if (loadTicks >= 50 && Draw.loadProgress >= 50) {
								gamePage = prevGamePage;
							}
							break;

						case 21 :
							try {
								if (currentStage.dialog.focusUnit > 0) {
									currentStage.centerOnUnit(currentStage.dialog.focusUnit);
								} else {
									currentStage.centerCamera();
								}
								switch (currentStage.dialog.step(currentStage, this)) {
									case 1 :
										setScreenState((short) 17);
										break;

									case 2 :
										currentStage.startBattleWithCommands(currentStage.getRecordCode(), currentStage.currentScene.player,
												currentStage.currentScene.members[currentStage.recruitSlot]);
										break;

									default :
										break;
								}
								if (currentStage.dialog.scriptId > 0) {
									break;
								}
								if (!currentStage.isSafeStage()) {
									// unlock achievements whose conditions are now met
									newAchievement = 0;
									int unlocked;
									if (playerBag != null && currentStage.taskList != null) {
										if (inputHandler.flags[6] != 1 && playerBag.slots[5][1] > 0) {
											inputHandler.flags[6] = 1;
											newAchievement = 6;
										}
										if (inputHandler.flags[7] != 1 && playerBag.slots[8][1] > 0) {
											inputHandler.flags[7] = 1;
											newAchievement = 7;
										}
										if (inputHandler.flags[1] != 1 && playerBag.slots[14][1] > 0) {
											inputHandler.flags[1] = 1;
											newAchievement = 1;
										}
										if (inputHandler.flags[2] != 1 && playerBag.slots[19][1] > 0) {
											inputHandler.flags[2] = 1;
											newAchievement = 2;
										}
										if (inputHandler.flags[3] != 1 && currentStage.taskList.missionStates[28][3] == 4) {
											inputHandler.flags[3] = 1;
											newAchievement = 3;
										}
										if (inputHandler.flags[4] != 1 && currentStage.taskList.missionStates[43][3] == 4) {
											inputHandler.flags[4] = 1;
											newAchievement = 4;
										}
										if (inputHandler.flags[5] != 1 && currentStage.taskList.missionStates[48][3] == 4) {
											inputHandler.flags[5] = 1;
											newAchievement = 5;
										}
										if (newAchievement > 0) {
											saveProgress();
											unlocked = 1;
										} else {
											unlocked = 0;
										}
									} else {
										unlocked = 0;
									}
									if (unlocked == 1) {
										gamePage = 23;
										break;
									}
								}
								currentStage.updateGame();
								if (currentStage.stageId == 1) {
									Input.update();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						case 25 :
							try {
								if (currentStage.dialog.step(currentStage, this) == 1) {
									setScreenState((short) 17);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						case 30 :
							switch (currentStage.recruitPanel.update()) {
								case 1 :
									gamePage = 21;
									drawer.showMessage("m\u1edf kh\u00f3a th\u1ea5t b\u1ea1i \uff01");
									break;

								case 2 :
									drawer.showMessage("m\u1edf ra m\u1ed9t thanh kh\u00f3a");
									break;

								case 3 :
									gamePage = 21;
									drawer.showMessage("m\u1edf kh\u00f3a th\u00e0nh c\u00f4ng");
									currentStage.currentScene.player.inventory.add(currentStage.recruitPanel.itemId, currentStage.recruitPanel.amount);
									currentStage.currentScene.updateSlot(currentStage.recruitSlot);
									Draw.addLog((new StringBuffer()).append("l\u1ea5y \u0111\u01b0\u1ee3c").append(currentStage.recruitPanel.amount)
											.append("c\u00e1").append(drawer.itemNames[currentStage.recruitPanel.itemId]).toString());
									currentStage.applyTaskEffects(1, 0);
									coins2++;
									break;
							}

							break;

					}
				}
				repaint();
				tpf = System.currentTimeMillis() - beginTime;
				if (tpf < frameDelay) {
					synchronized (this) {
						wait(frameDelay - tpf);
					}
				} else {
					Thread.yield();
				}

			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
	}

	public static void collectGarbage() {
		System.gc();
	}
}

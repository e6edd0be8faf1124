import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws whichever screen screenState selects; the static state fields are shared with
 * other classes, which switch screens by changing them.
 */
final class Game
  extends FullCanvas
  implements Runnable
{
  /**
   * Default canvas size. The fixed layout tables below assume these values, and every centred box
   * is placed by subtracting its size from them.
   */
  public static int screenWidth = 240;
  
  public static int screenWidth2 = 320;
  
  public int pendingAction = 0;
  /**
   * Volatile so that a change made on one thread is seen by the thread running the loop.
   */
  private volatile Thread gameThread = null;
  private Draw dataStore;
  private MusicManager listMenu;
  public static int cursorX = 0;
  public static int currentPage = 0;
  public static int menuIndex = 0;
  public static short screenState = 1;
  public static int battleTimer = 0;
  private static int activeStage = 0;
  public static int cursorRow = 0;
  /**
   * Slots 1 to 10 carry the forging step: item, level, bonus, material, amount needed, amount
   * owned, extra material, extra needed, extra owned, progress.
   */
  private int[] counters = new int[12];
  private static String[] labels = new String [3];
  public byte[] flags = new byte[10];
  public static int coins2;
  public Bag inventory;
  private static InfoBar audioPlayer;
  private String gameCenterUrl;
  private Image avatar;
  private byte[] extraData = new byte[8];
  private static byte busyFlag = 0;
  private static byte lastPhase = 0;
  private static byte commandType = 0;
  private static String[] codeIds = { "00", "01", "06", "15", "03" };
  private int cooldown = 0;
  private int frameCounter = 0;
  /**
   * Rows are { x, y, width, height }.
   */
  private int[][] buttonBounds = { { 40, 79, 42, 16 }, { 40, 97, 42, 16 }, { 40, 115, 42, 16 }, { 40, 133, 42, 16 } };
  /**
   * Offsets inside the forging box: item icon, level bar, material needed, material owned, extra
   * needed, extra owned.
   */
  private int[][] boxCoords = { { 40, 32 }, { 120, 32 }, { 40, 57 }, { 40, 83 }, { 100, 57 }, { 100, 83 } };
  /**
   * { x, y, width, height } of the forging progress area, relative to the box.
   */
  private int[] barRect = { 13, 29, 215, 73 };
  /**
   * One row origin per list line, so the task list can show at most five entries.
   */
  private int[][] listRects2 = { { 10, 5 }, { 10, 25 }, { 10, 45 }, { 10, 65 }, { 10, 85 } };
  /**
   * Positions of the task summary, hint, reward and progress lines.
   */
  private int[][] detailPositions = { { 15, 115 }, { 15, 170 }, { 15, 190 }, { 15, 210 } };
  private int[] fontSizesB = { 8, 20, 16, 16, 16, 16 };
  private int animTick = 0;
  public StageScreen game;
  private String[] levelTitles = { "", "cấp Sức khoẻ", "cấp Nhanh nhẹn", "cấp trí lực", "cấp mị lực" };
  
  /**
   * Draws the screen for screenState, then the send-status overlay, the cursor and, last, the
   * pause screen, which covers everything else.
   */
  protected final void paint(Graphics graphics)
  {
    switch (screenState)
    {
    case 0: 
      graphics.setColor(-12234169);
      graphics.fillRect(0, 0, screenWidth, screenWidth2);
      // Anchor 3 is HCENTER | VCENTER, so the image is centred on the given point.
      graphics.drawImage(dataStore.titleImage, screenWidth / 2, screenWidth2 / 2, 3);
      drawLeftSoftKey(graphics);
      drawRightSoftKey(graphics);
      break;
    case 1: 
      // Splash timing follows cursorX: below 30 shows the intro image, 30 to 45 the logo, and
      // above 45 moves to the title screen.
      if (cursorX < 30)
      {
        graphics.setColor(-27136);
        graphics.fillRect(0, 0, screenWidth, screenWidth2);
        graphics.drawImage(dataStore.introImage, screenWidth / 2, screenWidth2 / 2, 3);
      }
      else if ((cursorX >= 30) && (cursorX <= 40))
      {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, screenWidth, screenWidth2);
        graphics.drawImage(dataStore.logoImage, screenWidth / 2, screenWidth2 / 2, 3);
      }
      else if ((cursorX > 40) && (cursorX <= 45))
      {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, screenWidth, screenWidth2);
        graphics.drawImage(dataStore.logoImage, screenWidth / 2, screenWidth2 / 2, 3);
      }
      else if (cursorX > 45)
      {
        // The state change happens during paint, so the title screen first appears on the next
        // repaint.
        setScreenState((short) 0);
      }
      break;
    case 2: 
      drawStatusBar(graphics);
      break;
    case 17: 
      graphics.setColor(-12234169);
      graphics.fillRect(0, 0, screenWidth, screenWidth2);
      graphics.drawImage(null, screenWidth / 2, screenWidth2 / 2, 3);
      drawLeftSoftKey(graphics);
      break;
    case 33: 
      dataStore.drawMessage(graphics, "Vào mobileforum nghe!");
      break;
    case 6: 
    case 7: 
      dataStore.drawBox(graphics, 0, 0, screenWidth, screenWidth2, -12234169);
      dataStore.drawLeftArrow(graphics, 30, 103);
      dataStore.drawLevelBar(graphics, 60, 100, listMenu.volume);
      dataStore.drawRightArrow(graphics, 100, 103);
      drawRightSoftKey(graphics);
      break;
    case 99: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenWidth2);
      Draw.drawNumber(graphics, this.dataStore.digitFont, 1, 1, this.game.currentScene.stageData.iconIds[1], 0);
      Draw.drawNumber(graphics, this.dataStore.digitFont, 50, 1, this.game.currentScene.stageData.iconIds[2], 0);
      Draw.drawNumber(graphics, this.dataStore.digitFont, 1, 20, this.game.currentScene.stageData.values[1], 0);
      Draw.drawNumber(graphics, this.dataStore.digitFont, 50, 20, this.game.currentScene.stageData.values[2], 0);
      Draw.drawNumber(graphics, this.dataStore.digitFont, 1, 40, this.game.currentScene.stageData.values[8], 0);
      Draw.drawNumber(graphics, this.dataStore.digitFont, 50, 40, this.game.currentScene.stageData.values[0], 0);
      break;
    case 30: 
      this.game.recruitPanel.draw(graphics);
      break;
    case 32: 
      this.game.drawRecruitPanel(graphics);
      break;
    case 31: 
      if (this.game.isSafeStage()) {
        this.game.drawWorld(graphics);
      } else {
        this.game.drawMap(graphics);
      }
      dataStore.drawNotice(graphics, Draw.buttonLabels);
      break;
    case 21: 
      this.game.paint(graphics);
      this.inventory.draw(graphics);
      if ((!this.game.isSafeStage()) && (this.game.dialog.scriptId == 0))
      {
        drawLeftSoftKey(graphics);
        drawRightSoftKey(graphics);
      }
      break;
    case 22: 
      this.game.drawWorldMap(graphics);
      drawRightSoftKey(graphics);
      break;
    case 25: 
      // Here battleTimer selects the sub-screen. Every branch falls through to the shared dialog
      // and soft-key drawing after the switch.
      switch (battleTimer)
      {
      case 4: 
        drawSplash(graphics);
        Draw.drawText(graphics, "Tiệm rèn", 50, 10, -1084672, 1);
        if (this.game.dialog.scriptId == 0) {
          drawDialog(graphics, battleTimer);
        }
        break;
      case 5: 
        drawSplash(graphics);
        Draw.drawText(graphics, "võ quán", 50, 10, -1084672, 1);
        if (this.game.dialog.scriptId == 0) {
          drawDialog(graphics, battleTimer);
        }
        this.game.drawOverlay(graphics);
        break;
      case 12: 
        drawBag(graphics, 1);
        break;
      case 11: 
        drawItemGrid(graphics, 1);
        break;
      case 21: 
      case 22: 
        drawShop(graphics);
        break;
      case 241: 
        drawSplash(graphics);
        Draw.drawText(graphics, "cửa hàng", 50, 10, -1084672, 1);
        dataStore.drawNotice(graphics, "tiền của ngài không đủ để đầu tư!");
        break;
      case 2: 
        drawSplash(graphics);
        Draw.drawText(graphics, "cửa hàng", 50, 10, -1084672, 1);
        if (this.game.dialog.scriptId == 0) {
          drawDialog(graphics, battleTimer);
        }
        break;
      case 24: 
        drawSplash(graphics);
        Draw.drawText(graphics, "cửa hàng", 50, 10, -1084672, 1);
        if (this.game.dialog.scriptId == 0) {
          this.dataStore.drawMessage(graphics, "Ngài có muốn đầu tư nâng cấp?");
        }
        break;
      case 242: 
        drawSplash(graphics);
        Draw.drawText(graphics, "cửa hàng", 50, 10, -1084672, 1);
        this.dataStore.drawNotice(graphics, "Đã là giàu nhất rồi đó!");
        break;
      case 243: 
        drawSplash(graphics);
        Draw.drawText(graphics, "cửa hàng", 50, 10, -1084672, 1);
        this.dataStore.drawNotice(graphics, "Đồ phồn vinh của thành đã tăng lên!");
        break;
      case 6: 
        drawSplash(graphics);
        Draw.drawText(graphics, "mã phòng", 50, 10, -1084672, 1);
        if (this.game.dialog.scriptId == 0) {
          drawDialog(graphics, battleTimer);
        }
        break;
      case 8: 
        drawSplash(graphics);
        Draw.drawText(graphics, "Quan phủ", 50, 10, -1084672, 1);
        if (this.game.dialog.scriptId == 0) {
          drawDialog(graphics, battleTimer);
        }
        break;
      case 122: 
        drawBag(graphics, 0);
        dataStore.drawMessage(graphics, Draw.buttonLabels);
        break;
      case 121: 
        drawBag(graphics, 0);
        dataStore.drawMessage(graphics, Draw.buttonLabels);
        break;
      case 123: 
        drawBag(graphics, 0);
        drawDialog(graphics, battleTimer);
        break;
      case 124: 
        drawBag(graphics, 0);
        drawDialog(graphics, battleTimer);
        break;
      case 125: 
        drawBag(graphics, 0);
        drawDialog(graphics, battleTimer);
        break;
      case 126: 
        drawBag(graphics, 0);
        drawDialog(graphics, battleTimer);
        break;
      case 61: 
      case 62: 
        drawShop(graphics);
        break;
      case 151: 
        drawMainMenu(graphics);
        dataStore.drawMessage(graphics, Draw.buttonLabels);
        break;
      case 112: 
        drawItemGrid(graphics, 0);
        dataStore.drawMessage(graphics, Draw.buttonLabels);
        break;
      case 211: 
      case 221: 
        drawShop(graphics);
        dataStore.drawMessage(graphics, "Giao dịch nghe?");
        break;
      case 611: 
      case 621: 
        drawShop(graphics);
        dataStore.drawMessage(graphics, "Giao dịch nghe?");
        break;
      case 612: 
      case 622: 
        drawShop(graphics);
        dataStore.drawMessage(graphics, "Huỷ giao dịch lần này?");
        break;
      case 911: 
        drawShop(graphics);
        dataStore.drawMessage(graphics, "Giao dịch nghe?");
        break;
      case 912: 
        drawShop(graphics);
        dataStore.drawMessage(graphics, "Huỷ giao dịch lần này?");
        break;
      case 212: 
      case 222: 
        drawShop(graphics);
        dataStore.drawMessage(graphics, "Huỷ giao dịch lần này?");
        break;
      case 3: 
        drawSplash(graphics);
        Draw.drawText(graphics, "tửu quán", 50, 10, -1084672, 1);
        if (this.game.dialog.scriptId == 0) {
          drawDialog(graphics, battleTimer);
        }
        break;
      case 322: 
        drawSplash(graphics);
        Draw.drawText(graphics, "tửu quán", 50, 10, -1084672, 1);
        dataStore.drawNotice(graphics, "Nhiệm vụ đã đầy... Lo hoàn thành nhiệm vụ đi...");
        break;
      case 321: 
        drawSplash(graphics);
        Draw.drawText(graphics, "tửu quán", 50, 10, -1084672, 1);
        dataStore.drawNotice(graphics, "xin lỗi , ngươi ở đây tửu quán đã có một cái nhiệm vụ liễu , hoàn thành trước không thể tiếp nhận nhiệm vụ mới");
        break;
      case 13: 
        drawBoard(graphics);
        break;
      case 14: 
        graphics.setColor(-14079700);
        graphics.fillRect(0, 0, screenWidth, screenWidth2);
        graphics.setColor(-3228243);
        graphics.drawRect(1, 1, screenWidth - 2, screenWidth2 - 2);
        // Box outlines are drawn for all five rows, whether or not they are used.
        for (int i = 0; i < listRects2.length; i++)
        {
          graphics.setColor(-3228243);
          graphics.drawRect(listRects2[i][0], listRects2[i][1], screenWidth -  20, 20);
        }
        graphics.setColor(-16777216);
        graphics.fillRect(10, 110, screenWidth -  20, 125);
        graphics.setColor(-3228243);
        graphics.drawRect(10, 110, screenWidth -  20, 125);
        // Command.count must not exceed listRects2.length (5), or the lookup goes out of bounds.
        for (int i = 0; i < Command.count; i++) {
          Draw.drawText(graphics, this.dataStore.menuItems[i], listRects2[i][0] + 10, listRects2[i][1] + 1, -1, 0);
        }
        // cursorRow must stay in 0..4 here, because it indexes both listRects2 and
        // Command.indexes.
        dataStore.drawSelection(graphics, listRects2[cursorRow][0], listRects2[cursorRow][1], screenWidth - 20, 20);
        if (this.game.taskList.summary != null)
        {
          dataStore.drawWrapped(graphics, this.game.taskList.summary, this.detailPositions[0][0], this.detailPositions[0][1], screenWidth - 30, 80, 0, -1, 0);
          Draw.drawText(graphics, this.game.taskList.hint, this.detailPositions[1][0], this.detailPositions[1][1], -16410903, 0);
          Draw.drawText(graphics, this.game.taskList.reward, this.detailPositions[2][0], this.detailPositions[2][1], -14160128, 0);
          // Maps the visible row to the task table row. Columns 8 and 7 of that row feed the
          // progress bar.
          int i = Command.indexes[cursorRow];
          Draw.drawText(graphics, "Tiến độ:", this.detailPositions[3][0], this.detailPositions[3][1], -16740086, 0);
          dataStore.drawBar(graphics, this.dataStore.barImage, this.detailPositions[3][0] + 60, this.detailPositions[3][1] + 4, this.game.taskList.rows[i][8], this.game.taskList.rows[i][7]);
        }
        break;
      case 411: 
      case 421: 
        drawShop(graphics);
        dataStore.drawMessage(graphics, "Giao dịch nghe?");
        break;
      case 412: 
      case 422: 
        drawShop(graphics);
        dataStore.drawMessage(graphics, "Huỷ giao dịch lần này?");
        break;
      case 15: 
        drawMainMenu(graphics);
        break;
      // Forging animation. It reads the counters that sub-state 1243 stored, so it must come after
      // that step.
      case 1245: 
        drawBag(graphics, 0);
        // forging progress; once full, the result is applied and the bag view returns
        this.counters[10] += 2;
        // If counters[10] is still above 100 on entry, the result is applied on the very first
        // frame.
        if (this.counters[10] > 100)
        {
          this.game.currentScene.stageData.table.applyPurchase(this.counters[1]);
          this.game.currentScene.stageData.table.addItem(this.counters[8], this.counters[4]);
          // Zero or less in counters[9] means the recipe has no second material.
          if (this.counters[9] > 0) {
            this.game.currentScene.stageData.table.addItem(this.counters[9], this.counters[6]);
          }
          // Back to the bag view, so the result is applied only once.
          battleTimer = 12;
        }
        else
        {
          // Centred 240x150 box. At 240x320 this gives x = 0 and y = 85.
          int i = (screenWidth - 240) / 2;
          int j = (screenWidth2 - 150) / 2;
          dataStore.drawBox(graphics, i, j, 240, 150, -14079700);
          dataStore.drawSpriteAt(graphics, 4, i + 60, j + 6);
          dataStore.drawSpriteAt(graphics, 34, i + 60 + 25, j + 6);
          dataStore.drawFrame(graphics, i + 4, j + 120, 49, 4, 0);
          dataStore.drawFrame(graphics, i + 116, j + 120, 49, 5, 0);
          graphics.setColor(-16777216);
          graphics.fillRect(i + barRect[0], j + barRect[1], barRect[2], barRect[3]);
          graphics.setColor(-1);
          graphics.drawRect(i + barRect[0], j + barRect[1], barRect[2], barRect[3]);
          dataStore.cursorSprite.clear();
          dataStore.cursorSprite.add(i + barRect[0] + 110, j + barRect[1] + 50);
          dataStore.cursorSprite.draw(graphics, 0, 0);
          // The gauge is 100 pixels wide and its value is the progress counter, so 100 means full.
          Draw.drawGauge(graphics, i + barRect[0] + 55, j + barRect[1] + barRect[3] - 10, 100, 10, this.counters[10], -1063680);
        }
        break;
      case 1: 
        {
          this.game.drawMap(graphics);
          // At 240x320 the 120x200 box sits at (60, 60).
          int x = (screenWidth - 120) / 2;
          int y = (screenWidth2 - 200) / 2;
          // Clears every highlight flag and then sets only the active one. activeStage must be in
          // 0..7.
          for (int k = 0; k < 8; k++) {
            menuSlots[k][2] = 0;
          }
          menuSlots[activeStage][2] = 1;
          dataStore.drawBox(graphics, x, y, 120, 200, -14079700);
          for (int k = 0; k < 8; k++)
          {
            dataStore.drawFrame(graphics, x + menuSlots[k][0], y + menuSlots[k][1], 80, 0, menuSlots[k][2]);
            dataStore.drawSpriteAt(graphics, menuSlots[k][3], x + menuSlots[k][0] + 15, y + menuSlots[k][1] + 3);
            dataStore.drawSpriteAt(graphics, menuSlots[k][4], x + menuSlots[k][0] + 40, y + menuSlots[k][1] + 3);
          }
          // Row 8 of menuSlots holds the avatar position, so the table needs at least nine rows.
          Draw.drawImageRegion(graphics, avatar, 0, 0, 100, 21, x + menuSlots[8][0], y + menuSlots[8][1]);
          int selected = activeStage;
          dataStore.drawSelection(graphics, x + menuSlots[selected][0], y + menuSlots[selected][1], 80, 20);
          break;
        }
      case 41: 
      case 42: 
        drawShop(graphics);
        break;
      case 91: 
        drawShop(graphics);
        break;
      case 131: 
        drawBoard(graphics);
        drawDialog(graphics, battleTimer);
        break;
      case 831: 
        drawSplash(graphics);
        Draw.drawText(graphics, "Quan phủ", 50, 10, -1084672, 1);
        dataStore.drawNotice(graphics, "xin lỗi , ngươi ở đây tửu quán đã có một cái nhiệm vụ liễu , hoàn thành trước không thể tiếp nhận nhiệm vụ mới");
        break;
      case 832: 
        drawSplash(graphics);
        Draw.drawText(graphics, "Quan phủ", 50, 10, -1084672, 1);
        dataStore.drawNotice(graphics, "Nhiệm vụ đã đầy... Lo hoàn thành nhiệm vụ đi...");
        break;
      case 1231: 
      case 1232: 
      case 1241: 
      case 1242: 
      case 1251: 
      case 1261: 
        drawBag(graphics, 0);
        dataStore.drawMessage(graphics, Draw.buttonLabels);
        break;
      case 1243: 
        {
          drawBag(graphics, 0);
          int x = (screenWidth - 170) / 2;
          int y = (screenWidth2 - 150) / 2;
          dataStore.drawBox(graphics, x, y, 170, 150, -14079700);
          dataStore.drawSpriteAt(graphics, 4, x + 60, y + 6);
          dataStore.drawSpriteAt(graphics, 34, x + 60 + 25, y + 6);
          dataStore.drawSpriteAt(graphics, 44, x + 10, y + 33);
          dataStore.drawSpriteAt(graphics, 46, x + 10, y + 59);
          dataStore.drawSpriteAt(graphics, 47, x + 10, y + 86);
          dataStore.drawSpriteAt(graphics, 45, x + 85, y + 33);
          dataStore.drawFrame(graphics, x + 4, y + 120, 49, 4, 0);
          dataStore.drawFrame(graphics, x + 116, y + 120, 49, 5, 0);
          // work out the forging cost and remember it for the confirm step
          int item = this.counters[1];
          int level;
          this.counters[2] = level = this.game.currentScene.stageData.table.rows[item][3];
          int bonus;
          // A random 1 or 2, drawn again on every repaint, so the shown bonus can change between
          // frames.
          this.counters[3] = bonus = this.game.currentScene.stageData.random.nextInt(2) + 1;
          int material;
          this.counters[8] = material = this.game.currentScene.stageData.table.rows[item][10];
          int materialNeeded;
          // The amount needed grows with level. For example, a base of 3 at level 2 needs 3 * 3 =
          // 9.
          this.counters[4] = materialNeeded = this.game.currentScene.stageData.table.rows[item][11] * (level + 1);
          int materialOwned;
          this.counters[5] = materialOwned = this.game.currentScene.stageData.table.countOf(material);
          int extraMaterial;
          this.counters[9] = extraMaterial = this.game.currentScene.stageData.table.rows[item][12];
          int extraNeeded;
          this.counters[6] = extraNeeded = this.game.currentScene.stageData.table.rows[item][13] * (level + 1);
          int extraOwned;
          this.counters[7] = extraOwned = this.game.currentScene.stageData.table.countOf(extraMaterial);
          dataStore.drawItemIcon(graphics, this.game.currentScene.stageData.table.iconOf(item), x + boxCoords[0][0], y + boxCoords[0][1]);
          dataStore.drawBar(graphics, this.dataStore.digitFont, x + boxCoords[1][0], y + boxCoords[1][1], level, bonus);
          dataStore.drawItemIcon(graphics, material, x + boxCoords[2][0], y + boxCoords[2][1]);
          Draw.drawNumber(graphics, this.dataStore.digitFont, x + boxCoords[2][0] + 20, y + boxCoords[2][1], materialNeeded, 0);
          dataStore.drawItemIcon(graphics, material, x + boxCoords[3][0], y + boxCoords[3][1]);
          Draw.drawNumber(graphics, this.dataStore.digitFont, x + boxCoords[3][0] + 20, y + boxCoords[3][1], materialOwned, 0);
          // This break leaves only the inner switch, so the dialog and soft keys are still drawn
          // when no extra material is needed.
          if (extraMaterial <= 0) {
            break;
          }
          dataStore.drawItemIcon(graphics, extraMaterial, x + boxCoords[4][0], y + boxCoords[4][1]);
          Draw.drawNumber(graphics, this.dataStore.digitFont, x + boxCoords[4][0] + 20, y + boxCoords[4][1], extraNeeded, 0);
          dataStore.drawItemIcon(graphics, extraMaterial, x + boxCoords[5][0], y + boxCoords[5][1]);
          Draw.drawNumber(graphics, this.dataStore.digitFont, x + boxCoords[5][0] + 20, y + boxCoords[5][1], extraOwned, 0);
          break;
        }
      case 1311: 
        drawBoard(graphics);
        break;
      case 1312: 
        drawBoard(graphics);
        drawDialog(graphics, battleTimer);
        break;
      case 1313: 
        drawBoard(graphics);
        dataStore.drawMessage(graphics, Draw.buttonLabels);
        break;
      }
      // Drawn after every sub-screen so the dialog and soft keys stay on top.
      game.dialog.paint(graphics);
      drawLeftSoftKey(graphics);
      drawRightSoftKey(graphics);
      
      break;
    case 23: 
      this.game.paint(graphics);
      // frameCounter must stay within endingMessages.
      this.dataStore.drawCaption(graphics, this.endingMessages[this.frameCounter]);
      break;
    case 4: 
    case 8: 
      this.dataStore.drawBox(graphics, 0, 0, screenWidth, screenWidth2, -12234169);
      this.dataStore.drawPanel(graphics, this.dataStore.panelSkin, 10, 10, screenWidth - 20, screenWidth2 - 30, 1, -1, 1);
      
      
      drawRightSoftKey(graphics);
      break;
    case 20: 
      graphics.setColor(-12234169);
      graphics.fillRect(0, 0, screenWidth, screenWidth2);
      // Centred as if the title were four characters wide (charWidth << 2).
      Draw.drawText(graphics, "trò chơi đề kỳ", (screenWidth - (this.dataStore.charWidth << 2)) / 2, 5, -14160128, 1);
      
      this.dataStore.drawWrapped(graphics, Draw.headerText, 5, 30, screenWidth - 10, screenWidth2, 0, -1, 1);
      
      // A 150-pixel loading line, x = 45 at width 240. Each animTick moves 3 pixels, so 50 ticks
      // fill it.
      int i = (screenWidth - 150) / 2;
      int j = screenWidth2 - 50;
      graphics.setColor(0);
      graphics.drawLine(i + 1, j + 1, i + 150, j + 1);
      graphics.setColor(-8405);
      graphics.drawLine(i + 1, j + 1, i + this.animTick * 3, j + 1);
      graphics.drawImage(this.dataStore.markerImage, i + this.animTick * 3, j + 1, 3);
      
      break;
    case 5: 
      this.dataStore.drawBox(graphics, 0, 0, screenWidth, screenWidth2, -12234169);
      this.dataStore.drawPanel(graphics, this.dataStore.altSkin, 10, 10, screenWidth - 20, screenWidth2 - 30, 1, -1, 1);
      
      
      drawRightSoftKey(graphics);
      break;
    case 36: 
      graphics.setColor(-12234169);
      graphics.fillRect(0, 0, screenWidth, screenWidth2);
      Draw.drawText(graphics, "mua đạo cụ sống lại thạch", 5, 5, -1, 1);
      
      
      dataStore.drawWrapped(graphics, shopMessages[3], 5, 30, screenWidth - 10, 300, 0, -1, 1);
      
      dataStore.drawFrame(graphics, 2, screenWidth2 - 20, 40, 9, 0);
      dataStore.drawFrame(graphics, screenWidth - 42, screenWidth2 - 20, 40, 5, 0);
      break;
    case 34: 
      drawGameOver(graphics);
      drawLeftSoftKey(graphics);
      drawRightSoftKey(graphics);
      break;
    case 35: 
      drawGameOver(graphics);
      dataStore.drawMessage(graphics, "Không có hồi sinh thạch! Mua trong của hàng không?");
      break;
    case 37: 
      drawPage(graphics, 0);
      break;
    case 38: 
      // Page 0 belongs to state 37, so this state shows pages from 1 upward.
      drawPage(graphics, this.cooldown + 1);
      break;
    case 10: 
      dataStore.drawBox(graphics, 0, 0, screenWidth, screenWidth2, -12234169);
      break;
    case 18: 
      this.game.drawMap(graphics);
      dataStore.drawMessage(graphics, "Trở về menu chính không?");
      drawLeftSoftKey(graphics);
      drawRightSoftKey(graphics);
      break;
    case 19: 
      drawStatusBar(graphics);
      dataStore.drawMessage(graphics, "Không chơi nữa à!... Thoát luôn nghe!");
      drawLeftSoftKey(graphics);
      drawRightSoftKey(graphics);
      break;
    case 11: 
    case 13: 
      drawSaveSlots(graphics);
      drawRightSoftKey(graphics);
      break;
    case 14: 
      drawSaveSlots(graphics);
      dataStore.drawMessage(graphics, "Đã có lưu trữ, lưu đè?");
      drawLeftSoftKey(graphics);
      drawRightSoftKey(graphics);
      break;
    case 15: 
      drawSaveSlots(graphics);
      dataStore.drawNotice(graphics, "Lưu thành công!");
      break;
    case 12: 
      drawSaveSlots(graphics);
      dataStore.drawNotice(graphics, "Không có lưu trữ, không thể tải lại!");
      break;
    case 16: 
      drawSaveSlots(graphics);
      dataStore.drawNotice(graphics, "Tại đây không thể lưu trữ!");
    }
    // The overlay is drawn over any screen. 1 means sending is in progress and 2 means a result is
    // ready.
    if (busyFlag == 1) {
      dataStore.drawCaption(graphics, "đang gởi tin nhắn , xin chờ một chút ...");
    } else if (busyFlag == 2) {
      // A result text is shown only when lastPhase is 3. Any other phase shows the failure notice.
      if (lastPhase == 3) {
        dataStore.drawNotice(graphics, purchaseResults[commandType]);
      } else {
        dataStore.drawNotice(graphics, "Gửi thất bại!");
      }
    }
    dataStore.drawCursor(graphics);
    // Drawn last, so while an action is pending the pause screen hides the frame drawn above it.
    if (pendingAction > 0)
    {
      graphics.setColor(-12234169);
      graphics.fillRect(0, 0, screenWidth, screenWidth2);
      Draw.drawText(graphics, "trò chơi tạm ngừng", (screenWidth - (dataStore.charWidth << 2)) / 2, screenWidth2 / 2 - dataStore.lineHeight, -986896, 1);
      
      drawLeftSoftKey(graphics);
    }
  }
}

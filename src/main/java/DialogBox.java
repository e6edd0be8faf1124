/*
 * Runs scripted dialogue scenes. A table of script entries decides which script may start, and the
 * chosen script's rows then run one command per row: they show text, captions, portraits, choices
 * and effects, and they change units, the hero, tasks and stages. The caller first calls start,
 * then picks an entry with one of the firstOption methods and passes it to startScript. Each
 * frame, step advances the script until a row has to wait for a key, a delay, unit walks, a choice
 * or a playing effect. onKey releases those waits, and paint draws what the current row shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each row of this table, loaded from spt.dat by start, describes one script. Column 1 holds its
 * state: 0 not run, 1 started, other values written by the script's ending commands. Columns 4 to
 * 6 hold the start condition read by checkCondition.
 */
final class DialogBox
  extends DataTable {

  /**
   * Row of the running script in this table; 0 or less means no script is running, and step, onKey
   * and paint then do nothing.
   */
  public int scriptId = 0;
  private Draw display;
  private static String scriptDir = "/script/";
  private static String dlgExtension = ".dlg";
  /**
   * Index into display.dialogueLines of the text shown by a caption, text line or choice prompt.
   */
  private int textIndex;
  private String speakerName;
  private Image[] images;
  private SpriteSheet[] faceSprites;
  private Walker[] faces;
  private SpriteSheet[] effectSprites;
  private Walker[] effects;
  /**
   * Row of the script table to run next; startScript sets it to 1, so row 0 is never run as a
   * command.
   */
  private int pc = 0;
  /**
   * Rows of the running script: column 0 is the command and columns 1 to 5 are its arguments.
   */
  private DataTable script = null;
  /**
   * Frames since the current line was loaded; paint holds portraits and images back until this
   * passes 5.
   */
  private int frameCount = 0;
  /**
   * 0 draws portraits and images at the left edge, 1 at the right edge.
   */
  private int mirrored = 0;
  private int faceSlot;
  private int faceAnim;
  private int imageSlot;
  /**
   * Frames left before the next command runs, counted down once per step.
   */
  private int waitFrames = 0;
  /**
   * Set to 1 by text lines and command 6, and cleared only by a confirm key in onKey.
   */
  private int waitInput = 0;
  /**
   * talking is 1 while a text or image line is shown and showTitle is 1 while a caption is shown;
   * paint checks showTitle first.
   */
  private int talking = 0;
  private int showTitle = 0;
  /**
   * Count of walks started by commands 7 and 8 that have not ended; step runs no commands while it
   * is above 0.
   */
  public int pendingWalks = 0;
  /**
   * Effect slot set by command 38. While it is above 0, step waits for visible effects to finish,
   * and paint draws effects when no caption, text or choice is shown.
   */
  private int activeEffect = 0;
  public int selectedActor = 0;
  public int defaultTaskId = 0;
  /**
   * 1 while a choice list is open; onKey then moves the cursor and confirms.
   */
  private int choosing = 0;
  /**
   * Row 0 holds the 1-based cursor and the option count. Rows 1 to 8 hold each option's target
   * script row and text index, so a choice command can list at most 8 options.
   */
  private int[][] choices = {
    { 0, 0 },
    { 0, 0 },
    { 0, 0 },
    { 0, 0 },
    { 0, 0 },
    { 0, 0 },
    { 0, 0 },
    { 0, 0 },
    { 0, 0 }
  };
  /**
   * Replacement texts by text index, copied into display.dialogueLines when a command 14 line uses
   * that index.
   */
  public String[] textOverrides = new String[30];
  /**
   * Speaker used by command 14 when its speaker id is 0, and picture id used by command 35 when
   * its picture id is 0.
   */
  public int defaultSpeaker;

  /**
   * Loads the script index into this table and makes an empty script table; startScript and step
   * depend on the display and script set here.
   */
  public final void start(Draw display) {
    this.display = display;
    loadFile(scriptDir + "spt.dat", 1);
    scriptId = 0;
    script = new DataTable();
  }

  /**
   * Returns the first filtered row whose column 1 is not above 0, whose id is nonzero and whose
   * condition holds, or 0 if there is none. Example: filtered rows {4,1}, {7,0}, {9,0}, where 7
   * fails its condition and 9 meets it, return 9.
   */
  public final int firstOption(StageScreen stage) {
    filterUnlocked(2, 0, 0);
    if (filteredCount <= 0) return 0;
    for (int i = 0; i < filteredCount; i++) {
      if (filtered[i][1] > 0) continue;
      int option = filtered[i][0];
      if (option != 0 && checkCondition(stage, option) == 1) return option;
    }
    return 0;
  }

  /**
   * Same search as firstOption, but over the rows filterByColumn matches with tile as the value; 0
   * means none qualifies.
   */
  public final int firstOptionAt(StageScreen stage, int tile) {
    filterByColumn(2, 1, 0, 3, tile, 0, 1);
    if (filteredCount <= 0) return 0;
    for (int i = 0; i < filteredCount; i++) {
      if (filtered[i][1] > 0) continue;
      int option = filtered[i][0];
      if (option != 0 && checkCondition(stage, option) == 1) return option;
    }
    return 0;
  }

  /**
   * Same search as firstOptionAt, with kind as the matched value instead of a tile.
   */
  public final int firstOptionKind(StageScreen stage, int kind) {
    filterByColumn(2, 2, 0, 3, kind, 0, 1);
    if (filteredCount <= 0) return 0;
    for (int i = 0; i < filteredCount; i++) {
      if (filtered[i][1] > 0) continue;
      int option = filtered[i][0];
      if (option != 0 && checkCondition(stage, option) == 1) return option;
    }
    return 0;
  }

  /**
   * Returns 1 when entry id's condition holds, else 0. Column 4 picks the kind: 0 none; 1 the
   * current stage equals column 5; 2 the entries in columns 5 and 6 both have state 2; 3 the hero
   * carries at least column 6 of item column 5; 4 the tasks in columns 5 and 6 are completed.
   * Unknown kinds fail, and in kinds 2 and 4 a reference of 0 counts as met.
   */
  private int checkCondition(StageScreen stage, int id) {
    if (data[id][4] == 0) return 1;
    boolean firstDone = true;
    boolean secondDone = true;
    switch (data[id][4]) {
      case 1:
        if (data[id][5] == stage.stageId) return 1;
        break;
      case 2:
        // Example: column 5 = 12 and column 6 = 0 means only entry 12 must be in state 2.
        if (data[id][5] > 0
            && data[data[id][5]][1] != 2) firstDone = false;
        if (data[id][6] > 0
            && data[data[id][6]][1] != 2) secondDone = false;
        if (firstDone && secondDone) return 1;
        break;
      case 3:
        if (stage.currentScene.hero.bag.countOf(data[id][5]) >= data[id][6]) return 1;
        break;
      case 4:
        if (data[id][5] > 0) {
          firstDone = stage.taskList.isCompleted(data[id][5]);
        }
        if (data[id][6] > 0) {
          secondDone = stage.taskList.isCompleted(data[id][6]);
        }
        if (firstDone && secondDone) return 1;
        break;
    }
    return 0;
  }

  /**
   * Does nothing if id is not positive or its state is above 0; otherwise marks it 1 so it is not
   * offered or started again until a command resets it. It then loads id.spt and id's dialogue
   * text, shows the dialog screen and clears the wait and display flags left by any earlier
   * script.
   */
  public final void startScript(int id) {
    if (id <= 0 || data[id][1] > 0) return;
    data[id][1] = 1;
    script.loadFile(scriptDir + id + ".spt", 1);
    scriptId = id;
    pc = 1;
    Draw.loadText(scriptDir + id + dlgExtension);
    display.showScreen(Draw.screenDialog);

    selectedActor = 0;
    waitFrames = 0;
    waitInput = 0;
    talking = 0;
    showTitle = 0;
    pendingWalks = 0;
    activeEffect = 0;
    selectedActor = 0;
    choosing = 0;
    textIndex = 0;
  }

  /**
   * Every call restarts frameCount and clears the face and image slots, so captions and choices
   * draw no portrait. Commands 3, 13 and 14 then set the speaker, side and portrait or image from
   * the row at pc.
   */
  private void loadLine() {
    // Text lines set textIndex only when column 5 is positive. A line with 0 keeps the previous
    // text.
    if (scriptId <= 0 || pc >= script.data.length) return;
    frameCount = 0;
    if (script.data[pc][5] > 0) {
      textIndex = script.data[pc][5];
    }

    faceSlot = 0;
    faceAnim = 0;
    imageSlot = 0;

    if (script.data[pc][0] == 3) {
      int id = script.data[pc][1];
      if (id == 0) {
        speakerName = null;
      } else {
        speakerName = display.speakerNames[id];
      }
      if (script.data[pc][3] == 0) {
        mirrored = 0;
      } else {
        mirrored = 1;
      }
      faceSlot = script.data[pc][2];
      faceAnim = script.data[pc][4];
      // Starts the face animation only if command 36 has put a walker into that slot.
      if (faceSlot > 0 && faces != null && faces[faceSlot] != null) {
        faces[faceSlot].setAnimation(faceAnim);
      }
    }

    if (script.data[pc][0] == 13) {
      int id = script.data[pc][1];
      if (id == 0) {
        speakerName = null;
      } else {
        speakerName = display.speakerNames[id];
      }
      if (script.data[pc][3] == 0) {
        mirrored = 0;
      } else {
        mirrored = 1;
      }
      imageSlot = script.data[pc][2];
    }

    if (script.data[pc][0] == 14) {
      int id = script.data[pc][1];
      // A speaker id of 0 falls back to defaultSpeaker; if that is also 0, no name is shown.
      if (id == 0) {
        id = defaultSpeaker;
      }
      if (id == 0) {
        speakerName = null;
      } else {
        speakerName = display.speakerNames[id];
      }
      if (script.data[pc][3] == 0) {
        mirrored = 0;
      } else {
        mirrored = 1;
      }
      imageSlot = script.data[pc][2];
      int index = script.data[pc][5];
      // Reads textOverrides at column 5 whether or not it is positive, so that index must be below
      // 30.
      if (textOverrides[index] != null) {
        display.dialogueLines[index] = textOverrides[index];
      }
    }

  }

  /**
   * Loads /pic/picId.gts into the slot only once; a filled slot keeps its picture until
   * clearAssets empties it.
   */
  private void loadImage(int slot, int picId) {
    if (images[slot] != null) return;
    images[slot] = Draw.loadImage("/pic/" + picId + ".gts");
  }

  /**
   * Empties every slot but keeps the arrays and their lengths, so later load commands can refill
   * the same slots without a new command 40.
   */
  private void clearAssets() {
    if (effects != null) {
      for (int i = 0; i < effects.length; i++) {
        effects[i] = null;
      }
    }
    if (effectSprites != null) {
      for (int i = 0; i < effectSprites.length; i++) {
        effectSprites[i] = null;
      }
    }
    if (faces != null) {
      for (int i = 0; i < faces.length; i++) {
        faces[i] = null;
      }
    }
    if (faceSprites != null) {
      for (int i = 0; i < faceSprites.length; i++) {
        faceSprites[i] = null;
      }
    }
    if (images != null) {
      for (int i = 0; i < images.length; i++) {
        images[i] = null;
      }
    }
  }

  /**
   * Runs the script for one frame. Returns 0 while it continues or after it ends normally, 2 when
   * command 21 ends it and 1 when command 23 aborts it. Key, walk and choice waits are checked
   * first, then playing effects, then the frame delay; commands run only when none of these holds.
   */
  public final int step(StageScreen stage, Game game) {
    if (scriptId <= 0) return 0;
    // A pc past the last row ends the script without changing its state entry.
    if (pc > script.rowCount) {
      scriptId = 0;
      pc = 1;
      return 0;
    }
    frameCount++;
    // Holds the script while a line waits for a key, units are still moving or a choice is open.
    // The map does not update while a script runs, so the scene is moved here; Scene lowers
    // pendingWalks when each walk ends.
    if (pendingWalks > 0) stage.currentScene.updateStage();
    if (waitInput <= 0 && pendingWalks <= 0 && choosing <= 0) {
      // play effects
      if (activeEffect > 0 && effects != null) {
        // activeCount counts the effects still visible after their update.
        int activeCount = 0;
        for (int i = 0; i < effects.length; i++) {
          if (effects[i] == null || effects[i].visible == false) continue;
          effects[i].update();
          activeCount++;
        }
        // The script stays here until every effect has become invisible.
        if (activeCount > 0) return 0;
      }
      if (waitFrames > 0) {
        waitFrames--;
        return 0;
      }
      // Runs one command per call; only a walk command with nonzero column 4 lets the next row run
      // in the same frame. Example: a command 7 row with column 4 = 1, then a command 8 row with
      // column 4 = 0, starts both walks in one step and leaves pendingWalks at 2.
      while (true) {
        boolean moving = false;
        switch (script.data[pc][0]) {
          case 1: // end script
            // Column 1 becomes this script's new state, which decides whether checkCondition and
            // startScript accept it later.
            data[scriptId][1] = script.data[pc][1];
            showTitle = 0;
            talking = 0;
            scriptId = 0;
            stage.updateTaskStates();
            stage.updateUnitMarkers();
            break;
          case 2: // show caption
            showTitle = 1;
            talking = 0;
            choosing = 0;
            loadLine();
            // The caption stays 15 frames unless column 1 gives a positive count.
            waitFrames = 15;
            if (script.data[pc][1] > 0)
              waitFrames = script.data[pc][1];
            break;
          case 3: // showText
            talking = 1;
            showTitle = 0;
            choosing = 0;
            loadLine();
            waitInput = 1;
            break;
          case 4: // hideText
            showTitle = 0;
            talking = 0;
            activeEffect = 0;
            choosing = 0;
            break;
          case 5: // delay
            waitFrames = script.data[pc][1];
            break;
          case 6: // waitInput
            waitInput = 1;
            break;
          case 7: // unit command 7
            // Gives the unit named by column 1 walk order 7 with columns 2 and 3 as its arguments.
            int index = stage.currentScene.findUnitIndex(script.data[pc][1]);
            stage.currentScene.units[index].walkOrder[0] = 7;
            stage.currentScene.units[index].walkOrder[2] = script.data[pc][2];
            stage.currentScene.units[index].walkOrder[3] = script.data[pc][3];
            moving = script.data[pc][4] != 0;
            pendingWalks++;
            break;
          case 8: // unit command 8
            index = stage.currentScene.findUnitIndex(script.data[pc][1]);
            stage.currentScene.units[index].walkOrder[0] = 8;
            stage.currentScene.units[index].walkOrder[2] = script.data[pc][2];
            stage.currentScene.units[index].walkOrder[3] = script.data[pc][3];
            moving = script.data[pc][4] != 0;
            pendingWalks++;
            break;
          case 9: // goToLine
            // Subtracts one because pc is incremented after the switch: a target of 12 sets pc to
            // 11, and row 12 runs next.
            pc = script.data[pc][1] - 1;
            break;
          case 10: // addChoices
            choosing = 1;
            showTitle = 0;
            talking = 0;
            // The cursor starts on the first option; column 1 is the option count.
            choices[0][0] = 1;
            choices[0][1] = script.data[pc][1];
            loadLine();
            // Each following row is one option, with its target row in column 1 and its text index
            // in column 5. pc ends on the last option row, so the pc++ below moves past the list,
            // and onKey later replaces pc with the chosen target.
            for (int i = 1; i <= choices[0][1]; i++) {
              pc++;
              choices[i][0] = script.data[pc][1];
              choices[i][1] = script.data[pc][5];
            }
            break;
          case 12: // setDate (year, month, day; 0 keeps)
            Input.setDate(script.data[pc][1], script.data[pc][2], script.data[pc][3]);
            break;
          case 13: // showImage
            talking = 1;
            showTitle = 0;
            choosing = 0;
            loadLine();
            waitInput = 1;
            break;
          case 14: // showText via names
            talking = 1;
            showTitle = 0;
            choosing = 0;
            loadLine();
            waitInput = 1;
            break;
          case 15: // moveUnits
            index = stage.currentScene.findUnitIndex(script.data[pc][1]);
            int target = stage.currentScene.findUnitIndex(script.data[pc][2]);
            // Column 1 names a unit moved to columns 3 and 4, and column 2 a unit moved by that
            // amount; a 0 in either column skips that unit.
            if (script.data[pc][1] > 0) {
              stage.currentScene.units[index].movement.moveTo(script.data[pc][3], script.data[pc][4]);
            }
            if (script.data[pc][2] > 0) {
              stage.currentScene.units[target].movement.moveBy(script.data[pc][3], script.data[pc][4]);
            }
            break;
          case 16: // skill level
            // Column 10 of skill row column 1 rises by column 2 and falls by column 3.
            stage.currentScene.hero.skills.skills[script.data[pc][1]][10] += script.data[pc][2];
            stage.currentScene.hero.skills.skills[script.data[pc][1]][10] -= script.data[pc][3];
            stage.currentScene.refresh();
            break;
          case 17: // setValue
            index = stage.currentScene.findUnitIndex(script.data[pc][1]);
            // The value is column 3, multiplied by column 4 when that is positive; for example, 5
            // and 4 store 20 into stat column 2.
            int value = script.data[pc][3];
            if (script.data[pc][4] > 0) {
              value *= script.data[pc][4];
            }
            stage.currentScene.units[index].stats[script.data[pc][2]] = value;
            break;
          case 18: // addGold
            if (script.data[pc][1] > 0) {
              stage.currentScene.hero.addGold(script.data[pc][1]);
            }
            break;
          case 19: // give item, points
            if (script.data[pc][1] > 0) {
              stage.currentScene.hero.addItem(script.data[pc][1]);
            }
            if (script.data[pc][2] > 0) {
              stage.currentScene.hero.addAttributePoints(script.data[pc][2]);
            }
            if (script.data[pc][3] > 0) {
              stage.currentScene.hero.addSkillPoints(script.data[pc][3]);
            }
            if (script.data[pc][4] > 0) {
              stage.currentScene.hero.addLevel(script.data[pc][4]);
            }
            break;
          case 20: // statTest
            int stat = script.data[pc][1];
            int check = script.data[pc][3];
            // Column 2 picks the test against column 3: 0 equal, 1 greater, 2 less. On success it
            // jumps to row column 4, less one for the increment below; other modes never jump.
            switch (script.data[pc][2]) {
              case 0:
                if (stage.currentScene.hero.stats[stat] == check) {
                  pc = script.data[pc][4] - 1;
                }
                break;
              case 1:
                if (stage.currentScene.hero.stats[stat] > check) {
                  pc = script.data[pc][4] - 1;
                }
                break;
              case 2:
                if (stage.currentScene.hero.stats[stat] < check) {
                  pc = script.data[pc][4] - 1;
                }
                break;
            }
            break;
          case 21: // end script with result 2
            // Returns before the pc++ below, with assets cleared and the script's state set from
            // column 1.
            data[scriptId][1] = script.data[pc][1];
            showTitle = 0;
            talking = 0;
            choosing = 0;
            scriptId = 0;
            clearAssets();
            activeEffect = 0;
            return 2;
          case 22: // compare stat 17
            // Compares stat 17 with column 2 times 10, further multiplied by column 3 when that is
            // positive; for example, 5 and 3 give 150.
            value = script.data[pc][2] * 10;
            if (script.data[pc][3] > 0) {
              value *= script.data[pc][3];
            }
            switch (script.data[pc][1]) {
              case 0:
                if (stage.currentScene.hero.stats[17] == value) {
                  pc = script.data[pc][4] - 1;
                }
                break;
              case 1:
                if (stage.currentScene.hero.stats[17] > value) {
                  pc = script.data[pc][4] - 1;
                }
                break;
              case 2:
                if (stage.currentScene.hero.stats[17] < value) {
                  pc = script.data[pc][4] - 1;
                }
                break;
            }
            break;
          case 23: // abort script with result 1
            showTitle = 0;
            talking = 0;
            // State 0 lets startScript run this script again.
            data[scriptId][1] = 0;
            scriptId = 0;
            clearAssets();
            activeEffect = 0;
            return 1;
          case 24: // setScript
            // Sets the state of script entry column 1 to column 2, which can enable or block
            // another script.
            data[script.data[pc][1]][1] = script.data[pc][2];
            break;
          case 25: // setTask
            stage.taskList.setStatus(script.data[pc][1], script.data[pc][2]);
            break;
          case 26: // changeHP
            // The amount is column 3 times 10, times column 4 when positive. Column 1 names the
            // unit healed and column 2 the unit damaged; 0 skips either one.
            value = script.data[pc][3] * 10;
            if (script.data[pc][4] > 0) {
              value *= script.data[pc][4];
            }
            if (script.data[pc][1] > 0) {
              index = stage.currentScene.findUnitIndex(script.data[pc][1]);
              stage.currentScene.units[index].heal(value);
            }
            if (script.data[pc][2] > 0) {
              index = stage.currentScene.findUnitIndex(script.data[pc][2]);
              stage.currentScene.units[index].damage(value);
            }
            break;
          case 27: // setTaskActor
            int taskId = script.data[pc][1];
            // A task id of 0 falls back to defaultTaskId.
            if (taskId == 0) {
              taskId = defaultTaskId;
            }
            int actorId = stage.currentScene.findUnitIndex(script.data[pc][2]);
            // A unit index of 0 is replaced by the hero's id.
            if (actorId == 0) {
              actorId = stage.currentScene.hero.id;
            }
            stage.taskList.applyRewards(taskId, stage.currentScene.units[actorId]);
            break;
          case 28: // startTask
            taskId = script.data[pc][1];
            if (taskId == 0) {
              taskId = defaultTaskId;
            }
            // The task is marked claimed only when Command.addQuest returns 0.
            if (taskId != 0 && Command.addQuest(taskId) == 0) {
              stage.taskList.markClaimed(taskId);
            }
            break;
          case 29: // finishTask
            taskId = script.data[pc][1];
            if (taskId == 0) {
              taskId = defaultTaskId;
            }
            if (taskId != 0) {
              Command.removeQuest(taskId);
              stage.taskList.advance(taskId);
            }
            break;
          case 30: // highlightOption
            if (script.data[pc][1] == 1) {
              // Column 1 = 1 flashes the stage and column 2 = 1 shakes it; both can start from one
              // row.
              stage.startFlash();
            }
            if (script.data[pc][2] == 1) {
              stage.startShake();
            }
            break;
          case 31: // selectActor
            selectedActor = stage.currentScene.findUnitIndex(script.data[pc][1]);
            break;
          case 32: // refreshUnit
            index = stage.currentScene.findUnitIndex(script.data[pc][1]);
            stage.currentScene.refreshUnit(index);
            break;
          case 33: // setFrame
            index = stage.currentScene.findUnitIndex(script.data[pc][1]);
            int frame = script.data[pc][3];
            int row = script.data[pc][2];

            // Slot 8 takes the row. Slots 0 and 17 both take the frame, and the sprite shows
            // Command.poseFrames[row][frame].
            stage.currentScene.units[index].slots[8] = row;
            stage.currentScene.units[index].slots[0] = frame;
            stage.currentScene.units[index].slots[17] = frame;
            stage.currentScene.units[index].sprite.setFrame(Command.poseFrames[row][frame]);
            break;
          case 34: // removeActor
            index = stage.currentScene.findUnitIndex(script.data[pc][1]);
            stage.currentScene.removeUnit(index);
            break;
          case 35: // loadImage
            // A picture id of 0 loads defaultSpeaker's picture into slot column 1.
            if (script.data[pc][2] == 0) {
              loadImage(script.data[pc][1], defaultSpeaker);
            } else {
              loadImage(script.data[pc][1], script.data[pc][2]);
            }
            break;
          case 36: // loadWalker
            // The wait starts with the next step, so the script pauses for column 3 frames after
            // loading.
            waitFrames = script.data[pc][3];
            int slot = script.data[pc][1];
            int picId = script.data[pc][2];
            // The slot must lie in 1 to the face count given to command 40. The sheet is loaded
            // once per slot, but every call makes a fresh walker.
            if (slot > 0 && slot < faceSprites.length) {
              if (faceSprites[slot] == null) {
                Image pic = Draw.loadImage(
                        "/anim/face" + picId + ".png");
                faceSprites[slot] = new SpriteSheet(pic, 
                        "/anim/face" + picId + ".sprite");
              }
              faces[slot] = new Walker(faceSprites[slot]);
            }
            break;
          case 37: // loadEffect
            slot = script.data[pc][1];
            int effectSlot = script.data[pc][2];
            picId = script.data[pc][3];
            if (slot > 0 && slot < effectSprites.length
                    && effectSlot > 0 && effectSlot < effects.length) {
              if (effectSprites[slot] == null) {
                Image pic = Draw.loadImage(
                        "/anim/effect" + picId + ".png");
                effectSprites[slot] = new SpriteSheet(pic,
                        "/anim/effect" + picId + ".sprite");
              }
              effects[effectSlot] = new Walker(effectSprites[slot]);
              // The effect stays off screen until command 38 positions and plays it.
              effects[effectSlot].setPosition(-800, -800);
            }
            break;
          case 38: // playEffect
            if (script.data[pc][1] > 0 && script.data[pc][1] < effects.length) {
              activeEffect = script.data[pc][1];
              // Columns 3 and 4 both 0 centre the effect; otherwise they are tile coordinates, so
              // 3 and 2 give 3 * tileWidth and 2 * tileHeight.
              if (script.data[pc][3] == 0
                      && script.data[pc][4] == 0) {
                effects[activeEffect].setPosition(Game.screenWidth / 2,
                        Game.screenHeight / 2);
              } else {
                effects[activeEffect].setPosition(script.data[pc][3]
                        * StageScreen.tileWidth, script.data[pc][4] * StageScreen.tileHeight);
              }
              effects[activeEffect].setAnimation(script.data[pc][2]);
            }
            break;
          case 39: // clearAssets
            clearAssets();
            activeEffect = 0;
            break;
          case 40: // createAssets
            // Each array gets count + 1 entries, so slots 1 to count are valid; any earlier assets
            // are dropped first. A count of 0 leaves that array null.
            int imageCount = script.data[pc][1];
            int faceCount = script.data[pc][2];
            int effectSheetCount = script.data[pc][3];
            int effectCount = script.data[pc][4];
            images = null;
            faceSprites = null;
            faces = null;
            effectSprites = null;
            effects = null;
            if (imageCount > 0) {
              images = new Image[imageCount + 1];
            }
            if (faceCount > 0) {
              faceSprites = new SpriteSheet[faceCount + 1];
            }
            if (faceCount > 0) {
              faces = new Walker[faceCount + 1];
            }
            if (effectSheetCount > 0) {
              effectSprites = new SpriteSheet[effectSheetCount + 1];
            }
            if (effectCount > 0) {
              effects = new Walker[effectCount + 1];
            }
            break;
          case 41: // enterScene
            // Column 4 serves both as the script's new state and as the last argument to moveUnit.
            data[scriptId][1] = script.data[pc][4];
            game.stage.currentScene.moveUnit(game.stage.currentScene.hero.id,
                    script.data[pc][1], script.data[pc][2], script.data[pc][3]);
            // Copies the facing, stats[9], into pos[3] before the stage switch.
            game.stage.currentScene.hero.pos[3] = game.stage.currentScene.hero.stats[9];
            game.stage.fadeFrames = 1;
            game.stage.enterStage(script.data[pc][1]);
            break;
          case 42: // spawnUnit
            game.stage.currentScene.moveUnit(game.stage.currentScene.findUnitIndex(script.data[pc][1]),
                    script.data[pc][2], script.data[pc][3], script.data[pc][4]);
            break;
          case 43: // addUnit
            // Recruits unit column 1 as many times as column 2; a count of 0 or less recruits
            // none.
            for (int i = 0; i < script.data[pc][2]; i++) {
              game.stage.currentScene.hero.recruitUnit(script.data[pc][1]);
            }
            break;
          case 44: // adjust slot values
            // Player slot rows run from 2 up to members[0][0] inclusive.
            for (int i = 2; i <= game.stage.currentScene.hero.members[0][0]; i++) {
              game.stage.currentScene.hero.members[i][3] += script.data[pc][1];
            }
            break;
          case 45: // healArmy
            game.stage.currentScene.hero.healArmy();
            break;
        }
        // Runs after every command except 21 and 23, which return first.
        pc++;
        if (moving == false) {
          return 0;
        }
      }
    } else {
      return 0;
    }
  }

  /**
   * Returns 0 when no script runs and 1 otherwise. Keys 1 and 2 move the choice cursor within 1 to
   * the option count; keys 3 to 5 confirm.
   */
  public final int onKey(int keyCode) {
    if (scriptId <= 0) return 0;
    switch (keyCode) {
      case 1: // previous choice
        if (choosing > 0 && choices[0][0] > 1) {
          choices[0][0]--;
        }
        break;
      case 2: // next choice
        if (choosing > 0 && choices[0][0] < choices[0][1]) {
          choices[0][0]++;
        }
        break;
      case 3:
      case 4:
      case 5: // confirm
        // Input waits are released only when completeLine() reports 1.
        if (waitInput > 0 && display.completeLine() == 1) {
          waitInput = 0;
        }
        if (choosing > 0) {
          choosing = 0;
          // Jumps straight to the chosen option's target row; step runs that row next without the
          // minus one used by jump commands.
          pc = choices[choices[0][0]][0];
        }
        break;
    }
    return 1;
  }

  /**
   * Draws at most one layer per frame, by priority: caption, then a text line with its portrait or
   * image, then the choice list, then effects.
   */
  public final void paint(Graphics graphics) {
    if (scriptId <= 0) return;
    if (showTitle > 0) {
      // The caption box is centred vertically, 60 pixels high, with a 5 pixel margin on each side.
      int x = 5;
      int w = Game.screenWidth - 10;
      int h = 60;
      int y = (Game.screenHeight - h) / 2;
      display.drawWrappedText(graphics, display.dialogueLines[textIndex],
              x, y, w, h, 2, -1, 1);
    } else if (talking > 0) {
      // The text box fills the bottom 68 pixels, and y is its top edge, where portraits are
      // placed.
      int boxHeight = 68;
      int y = Game.screenHeight - boxHeight;
      display.drawSpeaker(graphics, speakerName, display.dialogueLines[textIndex],
              boxHeight);
      // The portrait is held back until the line has been shown for 6 frames; a slot with no walker
      // (never loaded, or cleared by command 39) draws none.
      if (faceSlot > 0 && faces != null && faces[faceSlot] != null && frameCount > 5) {
        faces[faceSlot].reset();
        if (mirrored == 0) {
          faces[faceSlot].setPosition(0, y);
          faces[faceSlot].draw(graphics, 0, 0);
        } else {
          faces[faceSlot].setPosition(Game.screenWidth, y);
          faces[faceSlot].draw(graphics, 0, 0);
        }
      }
      // In MIDP Graphics, anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, so the picture stands
      // on the text box at the left or right screen edge.
      if (imageSlot > 0 && images[imageSlot] != null && frameCount > 5) {
        if (mirrored == 0) {
          graphics.drawImage(images[imageSlot], 0, Game.screenHeight
                  - boxHeight, 36);
        } else {
          graphics.drawImage(images[imageSlot], Game.screenWidth, Game.screenHeight
                  - boxHeight, 40);
        }
      }
    } else if (choosing > 0) {
      int width = Game.screenWidth;
      // Rows are stacked upward from the bottom of the screen. With 3 choices, the first row
      // starts 3 * rowHeight above screenHeight.
      int top = Game.screenHeight - choices[0][1] * display.rowHeight;
      // The choice panel covers the bottom 130 pixels, and each option is drawn 10 pixels above
      // its row position.
      display.drawPanel(graphics, 0,
              Game.screenHeight - 130, width, 130, 0xE0182E6C);
      for (int i = 1; i <= choices[0][1]; i++) {
        Draw.drawText(graphics, display.dialogueLines[choices[i][1]],
                20, top + display.rowHeight * (i - 1) - 10, -15663344, 1);
      }
      // The cursor box is as wide as the selected option's text and one row high.
      display.drawCursor(graphics, 20, top + display.rowHeight
     * (choices[0][0] - 1) - 10, display.textWidth(display.dialogueLines[choices[choices[0][0]][1]]),
              display.rowHeight);
      top = Game.screenHeight - 130;
      // The prompt comes from the choice command's own text index and is drawn 8 pixels below the
      // panel's top.
      display.drawWrappedText(graphics, display.dialogueLines[textIndex],
              20, top + 8, width - 40, 100, 0, -1, 1);
    } else if (activeEffect > 0 && effects != null) {
      // Only effects that are loaded and still visible are drawn.
      for (int i = 0; i < effects.length; i++) {
        if (effects[i] == null || effects[i].visible == false) continue;
        effects[i].draw(graphics, 0, 0);
      }
    }
  }

}

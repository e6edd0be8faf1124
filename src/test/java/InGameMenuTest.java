import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void explore() throws Exception {
        Command h = Host.newGame();
        System.out.println("stats " + java.util.Arrays.toString(h.stats));
        System.out.println("members n=" + h.members[0][0] + " lim=" + h.members[0][1]);
        for (int i = 1; i <= h.members[0][0]; i++) System.out.println(" m" + i + " " + java.util.Arrays.toString(h.members[i]));
        for (int y = 0; y < 7; y++) System.out.println(java.util.Arrays.toString(h.unitSlots[y]));
        System.out.println("bag " + h.bag.count);
        for (int i = 0; i < h.bag.count; i++) System.out.println(" b" + i + " " + java.util.Arrays.toString(h.bag.values[i]));
        for (int i = 0; i < 6; i++) System.out.println(" e" + i + " " + java.util.Arrays.toString(h.equipment.values[i]));
        System.out.println("quests " + Command.questCount);
        Host.press(Host.LEFT_SOFT);
        System.out.println("screen " + Game.screenState + " menu " + Game.menuState);
        Host.paint();
    }
}

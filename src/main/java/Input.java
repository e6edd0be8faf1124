/**
 * The in-game calendar: counterA year, counterB month 1..12, counterC day 1..30, hour 0..11,
 * tick frames into the hour. Time runs on the world map (update) and when a place is entered
 * (consume); a new month sets needsRedraw, on which the shops and recruits are restocked.
 */
final class Input {

    public static int counterA = 184;
    public static int counterB = 1;
    public static int counterC = 1;
    public static int hour;
    public static int tick;
    public static boolean needsRedraw;

    /** One world-map frame; 5 frames make an hour. */
    public static void update() {
        if (++tick >= 5) {
            tick = 0;
            consume();
        }
    }

    /** One hour passes. */
    public static void consume() {
        if (++hour < 12) return;
        hour = 0;
        if (++counterC <= 30) return;
        counterC = 1;
        needsRedraw = true;
        if (++counterB <= 12) return;
        counterB = 1;
        counterA++;
    }

    /** Script command 12: sets the date; 0 keeps a field. */
    public static void setDate(int year, int month, int day) {
        if (year > 0) counterA = year;
        if (month > 0) counterB = month;
        if (day > 0) counterC = day;
    }
}

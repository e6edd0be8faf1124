/**
 * The in-game calendar: year, month 1..12, day 1..30, hour 0..11,
 * tick frames into the hour. Time runs on the world map (update) and when a place is entered
 * (passHour); a new month sets newMonth, on which the shops and recruits are restocked.
 */
final class Input {

    public static int year = 184;
    public static int month = 1;
    public static int day = 1;
    public static int hour;
    public static int tick;
    public static boolean newMonth;

    /** One world-map frame; 5 frames make an hour. */
    public static void update() {
        if (++tick >= 5) {
            tick = 0;
            passHour();
        }
    }

    /** One hour passes. */
    public static void passHour() {
        if (++hour < 12) return;
        hour = 0;
        if (++day <= 30) return;
        day = 1;
        newMonth = true;
        if (++month <= 12) return;
        month = 1;
        year++;
    }

    /** Script command 12: sets the date; 0 keeps a field. */
    public static void setDate(int year, int month, int day) {
        if (year > 0) Input.year = year;
        if (month > 0) Input.month = month;
        if (day > 0) Input.day = day;
    }
}

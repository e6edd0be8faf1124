/**
 * Stand-in for the SMS billing helper the game was built with. It is not a billing service:
 * it has no codes, so every purchase request fails ("Gửi thất bại!"). codes is plain data
 * that only tests set; nothing in the game sets it.
 */
final class InfoBar {

    /** The service codes; null = unpaid. */
    public static String[] codes;

    /** 0: the game builds the request itself (buildRequest). */
    public static int getMode() {
        return 0;
    }

    public static String[] loadRecords(int n) {
        return codes;
    }

    public String[] loadRecords(int index, int n) {
        return codes;
    }

    public static String getFirstField() {
        return "";
    }

    public static String getSecond() {
        return "";
    }

    public static String getThird() {
        return "";
    }

    public static String getFourth() {
        return "";
    }

    public static String getFifth() {
        return "";
    }
}

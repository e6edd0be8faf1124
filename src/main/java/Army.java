/**
 * The shops of the cities (instance: one general store per city, the smithy, the stable and the
 * special shop) and the static city table, row = stage id: [2] faction, [3] specialty item,
 * [4] governor, [5] general-store row of /db/ShopDef.dat, [6] investment cost / 100,
 * [7] prosperity 0..10, [9]/[10] world-map x/y, [11]/[12] soldiers/warriors per month,
 * [13]/[14] soldiers/warriors for hire.
 */
final class Army {

    /** The city table; mutated in play (prosperity, recruit stocks) and saved whole. */
    public static int[][] cities;

    public Troop[] stores;
    public Troop smithy = stock();
    public Troop stable = stock();
    public Troop special = stock();

    Army() {
        cities = DataTable.loadTable("/db/CityDef.dat");
        stores = new Troop[cities.length];
        for (int i = 0; i < stores.length; i++) stores[i] = stock();
    }

    private static Troop stock() {
        Troop t = new Troop();
        t.setCapacity(60);
        return t;
    }

    /** Monthly restock: shops refilled, the specialty and the recruits grow with prosperity. */
    public final void init() {
        int[][] shops = DataTable.loadTable("/db/ShopDef.dat");
        fill(smithy, shops[0]);
        fill(stable, shops[1]);
        fill(special, shops[2]);
        for (int i = 0; i < cities.length; i++) {
            int[] c = cities[i];
            if (c[1] == 0) continue;
            fill(stores[i], shops[c[5]]);
            stores[i].addUnit(c[3], 1 + c[7] / 2);
            c[13] = c[11] + c[7];
            c[14] = c[12] + c[7] / 2;
        }
    }

    private static void fill(Troop t, int[] pairs) {
        t.clear();
        for (int i = 0; i + 1 < pairs.length && pairs[i] > 0; i += 2) t.addUnit(pairs[i], pairs[i + 1]);
    }

    /**
     * Gold for one prosperity level of the city (column 6 × 100). It does not depend on the level,
     * as Game checks it before raising the level and charges it after.
     */
    public static int upgradeCost(int city) {
        return cities[city][6] * 100;
    }

    public static int soldierCount(int city) {
        return cities[city][13];
    }

    public static int warriorCount(int city) {
        return cities[city][14];
    }
}

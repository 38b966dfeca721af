package app.golf;

public final class Upgrades {

    /** Player's gold coin balance for upgrade purchases. */
    public static int coins = 0;

    public static int savedCoins;

    /** Current level of each upgrade (0 = not owned, 1+ = owned). */
    public static int[] upgradeLevels;

    /** Gold coin cost for each of the 6 purchasable upgrades. */
    public final int[] upgradeCosts = {11, 5, 20, 10, 10, 15};

    /** True if the player tried to buy an upgrade they already own. */
    public boolean alreadyOwned;

    /** True if the player tried to buy with insufficient coins. */
    public boolean insufficientFunds;

    /** Set to true immediately after a successful purchase. */
    public static boolean showingNote;

    public Upgrades() {
        // upgradeLevels is static, so every new Upgrades instance resets the levels shared by all
        // instances.
        upgradeLevels = new int[]{0, 0, 0, 0, 0, 0};
        alreadyOwned = false;
        showingNote = false;
    }

    /**
     * Attempt to purchase an upgrade by its ID (99–104).
     *
     * @param id upgrade ID (99–104)
     */
    public final void purchaseUpgrade(int id) {
        // Ids 99 to 104 map to slots 0 to 5; anything outside that range indexes out of bounds.
        int slot = id - 99;
        if (upgradeLevels[slot] > 0) {
            GameCanvas.panelFlags = 4;
            alreadyOwned = true;
        } else if (!insufficientFunds) {
            if (coins >= upgradeCosts[slot]) {
                coins -= upgradeCosts[slot];
                ++upgradeLevels[slot];
                showingNote = true;
            } else {
                GameCanvas.panelFlags = 4;
                insufficientFunds = true;
            }
        }
    }
}

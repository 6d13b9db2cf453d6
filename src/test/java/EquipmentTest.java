/*
 * Checks the bag screen and the equipment screen reached from the battle, in name order on one
 * game started in startBattle. test1 fills the bag that test2 then equips from, so the two tests
 * share bag and hero state.
 */
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The bag and the equipment screen, opened from the battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EquipmentTest {
    /**
     * Starts a new game and plays the stage 1 tutorial so both tests begin idle in the battle,
     * state 8.
     */
    @BeforeClass
    public static void startBattle() {
        GameHost.toMainMenu();
        GameHost.newGame();
        GameHost.playTutorial();
    }

    @Test
    public void test1TheBagListsItsItemsWithAWindowThatFollowsTheCursor() {
        // Adding the seven items with ids 9 to 15 gives bag cursor positions 0 to 6; the cursor
        // wraps at both ends while only five rows are shown at once.
        for (int id = 9; id <= 15; ++id) {
            GameCanvas.addToBag(id);
        }
        GameHost.key(-7);
        GameHost.set("menuCursor", Integer.valueOf(2));
        GameHost.key(-5);
        Assert.assertEquals(11, GameHost.state());
        Assert.assertEquals(5, GameHost.get("visibleItemCount"));
        GameHost.paint();
        GameHost.key(-1);
        Assert.assertEquals(6, GameHost.get("bagCursor"));
        GameHost.paint();
        GameHost.key(-2);
        Assert.assertEquals(0, GameHost.get("bagCursor"));
        // Key 56 moves the cursor forward as -2 does.
        GameHost.key(56);
        Assert.assertEquals(1, GameHost.get("bagCursor"));
        GameHost.key(-7);
        Assert.assertEquals(10, GameHost.state());
        GameHost.key(-7);
        Assert.assertEquals(8, GameHost.state());
    }

    @Test
    public void test2EquippingSwapsTheItemWithTheBagAndChangesTheStats() {
        // After -3, the two -4 presses bring the cursor back to 1, cycling over the two heroes, so
        // hero 1 is the one edited; slot 0 holds the weapon.
        GameHost.key(-6);
        Assert.assertEquals(9, GameHost.state());
        GameHost.paint();
        GameHost.key(-3);
        Assert.assertEquals(1, GameHost.get("menuCursor"));
        GameHost.key(-4);
        GameHost.key(-4);
        Assert.assertEquals(1, GameHost.get("menuCursor"));
        GameHost.key(-1);
        Assert.assertEquals(1, GameHost.get("equipSlot"));
        GameHost.paint();
        GameHost.key(-2);
        Assert.assertEquals(0, GameHost.get("equipSlot"));
        final Hero hero = GameCanvas.heroes[1];
        final int attack = hero.attack;
        final int old = hero.weaponId;
        final int count = GameConfig.bagCount;
        GameHost.key(-5);
        // The list holds only slot 0 items whose owner is hero 1's id 2 or 0.
        final java.util.Vector list = (java.util.Vector) GameHost.get("equipList");
        Assert.assertEquals(3, list.size());
        for (int i = 0; i < list.size(); ++i) {
            final Item item = (Item) list.elementAt(i);
            Assert.assertEquals(0, item.slot);
            Assert.assertTrue(item.owner == 0 || item.owner == 2);
        }
        GameHost.paint();
        GameHost.key(-2);
        GameHost.key(-2);
        final Item chosen = (Item) list.elementAt(2);
        Assert.assertEquals(15, chosen.id);
        // Equipping swaps bag and hero: the old weapon fills the last bag slot, item 15 leaves the
        // bag, and attack changes by the difference of the two bonuses.
        GameHost.key(-5);
        Assert.assertEquals(Boolean.TRUE, GameHost.get("equipDoneOpen"));
        GameHost.paint();
        Assert.assertEquals(15, hero.weaponId);
        Assert.assertEquals(attack - GameCanvas.itemTable.getItem(old).attackBonus + chosen.attackBonus, hero.attack);
        Assert.assertEquals(count, GameConfig.bagCount);
        Assert.assertEquals(old, GameConfig.bag[count - 1]);
        for (int i = 0; i < GameConfig.bagCount; ++i) {
            Assert.assertNotEquals(15, GameConfig.bag[i]);
        }
        GameHost.key(-5);
        // With the bag emptied the list opens empty, and confirming on it leaves the weapon as it
        // is.
        GameConfig.bagCount = 0;
        GameHost.key(-5);
        GameHost.paint();
        Assert.assertEquals(0, list.size());
        GameHost.key(-5);
        Assert.assertEquals(15, hero.weaponId);
        GameHost.key(-7);
        Assert.assertEquals(Boolean.FALSE, GameHost.get("equipListOpen"));
        GameHost.key(-7);
        Assert.assertEquals(8, GameHost.state());
        Assert.assertNotNull(hero.sprite);
    }
}

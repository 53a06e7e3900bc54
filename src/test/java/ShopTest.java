import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest
{
  @Test
  public void theExitOpensTheShopWhereMoneyBuysAndBackStartsTheNextLevel() throws Exception
  {
    Phone.newGame();
    Phone.play();
    // Walking right takes the money (x 96) and reaches the exit (x 280).
    Phone.hold(Phone.RIGHT);
    // Holding right walks over the money and on to the exit.
    Phone.waitFor("the shop", () -> Phone.state() == 120, 20000);
    Phone.release(Phone.RIGHT);
    assertEquals(1, MainScreen.levelNumber);
    assertEquals(1, MainScreen.money);
    // The upgrades of weapons 0 and 2 are disabled (no beam, slot 2 locked): the first enabled
    // item is the upgrade of slot 1 (taken on the way), and left steps over 0 to the armour.
    assertEquals(1, MainScreen.menuSelect);
    Phone.press(Phone.LEFT);
    // Left skips the disabled item 0 and wraps to the armour, item 5.
    Phone.waitFor("the armour", () -> MainScreen.menuSelect == 5, 2000);
    assertEquals(1, MainScreen.menuCosts[5]);
    Phone.press(Phone.FIRE);
    // The purchase goes back to the first enabled item, which no money is left for.
    Phone.waitFor("the armour bought", () -> MainScreen.armourLevel == 1 && MainScreen.menuSelect == 1, 2000);
    assertEquals(0, MainScreen.money);
    // The next armour level costs the price plus one step.
    assertEquals(2, MainScreen.menuCosts[5]);
    // With no money left, fire buys nothing; armour stays 1.
    Phone.press(Phone.FIRE);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.play();
    assertEquals(1, MainScreen.levelNumber);
    assertEquals(1, MainScreen.armourLevel);
    // The shop leaves the lives as they were.
    assertEquals(4, MainScreen.lifeCount);
  }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest
{
  @Test
  public void playerWalksJumpsShootsSwitchesWeaponTakesItemsAndTheEnemyFightsBack() throws Exception
  {
    Phone.newGame();
    Phone.press(Phone.SOFT_LEFT);
    // Level 1: player at x 48, money (kind 92) at x 96, weapon slot 1 (kind 97) at x 128, enemy at x 200.
    Phone.hold(Phone.RIGHT);
    // x 136 is past the money at 96 and the slot at 128.
    Phone.waitFor("the walk over both items", () -> MainScreen.posX[0] >= 136, 5000);
    Phone.release(Phone.RIGHT);
    assertEquals("money", 1, MainScreen.money);
    // -1 is a locked slot; 0 is unlocked at level 0.
    assertEquals("weapon slot 1 unlocked", 0, MainScreen.weaponLevels[1]);
    Phone.hold(Phone.UP);
    // y falls as the player rises; 90 is well above the ground at 128.
    Phone.waitFor("the jump", () -> MainScreen.posY[0] < 90, 3000);
    Phone.release(Phone.UP);
    // state 0 is standing.
    Phone.waitFor("the landing", () -> MainScreen.posY[0] == 128 && MainScreen.state[0] == 0, 3000);

    Phone.waitFor("the enemy to move", () -> MainScreen.posX[1] != 200, 10000);
    Phone.waitFor("the enemy to shoot the player", () -> MainScreen.hitPoints[0] < 100, 20000);
    // Face the enemy and fire weapon slot 0 until it dies (kind 3 becomes 2, then 0).
    long end = System.currentTimeMillis() + 30000;
    // Kind 3 is the live enemy; the deadline ends the loop if it never dies.
    while (MainScreen.kind[1] == 3 && System.currentTimeMillis() < end) {
      boolean left = MainScreen.posX[1] < MainScreen.posX[0];
      // A direction press turns the player only when it faces away.
      if (left != MainScreen.facingLeft[0]) {
        Phone.press(left ? Phone.LEFT : Phone.RIGHT);
      }
      Phone.press(Phone.FIRE);
    }
    assertEquals("the enemy died", 0, MainScreen.hitPoints[1]);

    // The digit 7 steps to the next unlocked slot.
    Phone.press('7');
    assertEquals(1, MainScreen.weaponSlot);
    // Slot 1 starts with 20 ammo, so less means a shot went off.
    Phone.pressUntil(Phone.FIRE, "a weapon-2 shot", () -> MainScreen.weaponAmmo[1] < 20);
    // With its ammo spent, the slot's shot is refused and costs no energy either.
    MainScreen.weaponAmmo[1] = 0;
    Phone.waitFor("full energy", () -> MainScreen.weaponEnergy == 200, 15000);
    Phone.hold(Phone.FIRE);
    int energy = 200;
    // Samples every 5 ms for 500 ms, so a brief dip in energy is caught.
    for (long end2 = System.currentTimeMillis() + 500; System.currentTimeMillis() < end2; Phone.pause(5)) {
      energy = Math.min(energy, MainScreen.weaponEnergy);
    }
    Phone.release(Phone.FIRE);
    assertEquals("energy through a refused shot", 200, energy);
    Phone.press('7');
    // Slot 2 is locked, so the step wraps to slot 0.
    assertEquals("slot 2 is locked, so back to slot 0", 0, MainScreen.weaponSlot);

    // The strip of health, lives, weapon ammo and money is what the top 16 rows show.
    int[] strip = new int[128 * 16];
    // getRGB gives ARGB; the alpha is masked off in the check below.
    MainScreen.stripImage.getRGB(strip, 0, 128, 0, 0, 128, 16);
    // Waits for a repaint, since the screen may lag the strip image.
    Phone.waitFor("the status strip on screen", () -> {
      for (int i = 0; i < strip.length; i++) {
        if ((strip[i] & 0xffffff) != Phone.screen(i % 128, i / 128)) {
          return false;
        }
      }
      return true;
    }, 3000);
    // 5 lives less difficulty 1 gives 4.
    assertEquals("lives, 5 less the normal difficulty", 4, MainScreen.lifeCount);
  }
}

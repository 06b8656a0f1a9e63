/*
 * Asking for zero colours in normal mode must give an empty array.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RandomColors2Test {

  @Test
  public void noColorsAskedForGiveAnEmptyList() {
    assertEquals(0, new RandomColors2().pickColors(RandomColors2.MODE_NORMAL, 0).length);
  }
}

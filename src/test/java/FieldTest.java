/*
 * Checks the field geometry that play relies on. GameArea records a trail from an edge point,
 * through its turns, to a closing point, and splits the field's outline into two polygons along
 * it. RegionFinder turns each polygon into rectangles, and the tests measure their areas and probe
 * single pixels. addRegions adds a side to the filled ground, and setBorder makes the other side
 * the new wall. The field runs over x 0..479 and y 28..799: GameArea is given the last pixel and
 * RegionFinder one past it, so 772 rows make a column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * GameArea and RegionFinder on the field of a 28 pixel top bar, fed as updatePlayer and run() feed
 * them.
 */
public class FieldTest {
  /**
   * JUnit builds a new FieldTest for each test, so the area, the finder and the four vectors start
   * empty every time.
   */
  private final GameArea area = new GameArea();
  private final RegionFinder finder = new RegionFinder();
  private final Vector polygonA = new Vector();
  private final Vector polygonB = new Vector();
  private final Vector regionsA = new Vector();
  private final Vector regionsB = new Vector();

  public FieldTest() {
    area.setBounds(0, 28, 479, 799);
    finder.setBounds(0, 28, 480, 800);
  }

  // a trail from the first point through the turns to the last, then both sides of the cut
  private void cut(int... points) {
    // Point 1 opens the trail at the first pair, and setInside makes the following head moves and
    // turns count as trail.
    area.addPoint(1, points[0], points[1]);
    area.setInside(true);
    // Only the middle pairs are turns. A straight cut of four values skips the loop; cut(160, 799,
    // 160, 700, 0, 700) runs it once with i = 2 for the turn at (160, 700). The head is moved onto
    // each turn before the turn is added.
    for (int i = 2; i < points.length - 2; i += 2) {
      area.updateHead(points[i], points[i + 1]);
      area.addTurn(points[i], points[i + 1]);
    }
    area.addPoint(2, points[points.length - 2], points[points.length - 1]);
    // splitArea needs the closing point 2 first; each polygon is then turned into its own list of
    // rectangles.
    area.splitArea(polygonA, polygonB);
    RegionFinder.buildRegions(polygonA, regionsA);
    RegionFinder.buildRegions(polygonB, regionsB);
  }

  private static boolean covers(Vector regions, int x, int y) {
    // A one-pixel rectangle, so this asks whether the pixel (x, y) lies in any of the regions.
    return RegionFinder.contains(regions, new Rect(x, y, x + 1, y + 1));
  }

  @Test
  public void straightCutSplitsTheFieldIntoTwoSidesSharingTheTrail() {
    cut(160, 799, 160, 28);
    assertEquals(4, polygonA.size());
    assertEquals(4, polygonB.size());
    // x 0 to 160 and x 160 to 479, both 772 rows high
    int left = 161 * 772;
    int right = 320 * 772;
    assertEquals(Math.min(left, right), Math.min(RegionFinder.area(regionsA), RegionFinder.area(regionsB)));
    assertEquals(Math.max(left, right), Math.max(RegionFinder.area(regionsA), RegionFinder.area(regionsB)));
    // Which vector holds which side depends on splitArea, so the sides are told apart by area.
    Vector small = RegionFinder.area(regionsA) == left ? regionsA : regionsB;
    Vector large = small == regionsA ? regionsB : regionsA;
    assertTrue(covers(small, 0, 28) && covers(small, 160, 500) && !covers(small, 161, 500));
    assertTrue(covers(large, 479, 799) && covers(large, 160, 500) && !covers(large, 159, 500));
  }

  @Test
  public void cutWithTurnsFillsOnlyNewGroundAndBecomesTheBorder() {
    // Up from the bottom edge to y 700, then left to the wall, which cuts off the corner x 0..160,
    // y 700..799.
    cut(160, 799, 160, 700, 0, 700);
    Vector corner = RegionFinder.area(regionsA) < RegionFinder.area(regionsB) ? regionsA : regionsB;
    Vector rest = corner == regionsA ? regionsB : regionsA;
    assertEquals(161 * 100, RegionFinder.area(corner));
    // The rest is rows 28..700 at full width (row 700 being the shared trail) plus rows 701..799
    // right of column 159, 320 wide.
    assertEquals(673 * 480 + 99 * 320, RegionFinder.area(rest));
    finder.addRegions(corner);
    area.setBorder(corner == regionsA ? polygonB : polygonA);
    assertEquals(16100, finder.getFilledArea());
    assertTrue(finder.isFilled(80, 750) && finder.isFilled(160, 700) && !finder.isFilled(161, 699));
    // a second cut whose side takes in the first: the pixels already filled count once
    area.clearTrail();
    // A full-height cut at x 300 whose left side holds the first corner; the side containing (100,
    // 100) is taken as the new fill.
    cut(300, 28, 300, 799);
    finder.addRegions(covers(regionsA, 100, 100) ? regionsA : regionsB);
    // 301 * 772 = 232372, so the corner's 16100 pixels are counted once and not added again.
    assertEquals("all of x 0 to 300", 301 * 772, finder.getFilledArea());
  }

  @Test
  public void cellStatesFollowTheWalkAcrossTheField() {
    // Each answer depends on the previous call as well as the pixel: the same walk in another
    // order gives other states, and reset clears this memory.
    assertEquals("the edge", 1, finder.getCellState(160, 799));
    assertEquals("the free area", 0, finder.getCellState(160, 798));
    assertEquals(0, finder.getCellState(100, 700));
    assertEquals("back on safe ground", -1, finder.getCellState(0, 700));
    assertEquals(1, finder.getCellState(0, 600));
    // An anonymous Vector whose initializer adds the same rectangle the turning cut fills.
    finder.addRegions(new Vector() {
      {
        addElement(new Rect(0, 700, 161, 800));
      }
    });
    assertEquals("filled ground", 1, finder.getCellState(80, 750));
    assertEquals(0, finder.getCellState(80, 600));
    finder.reset();
    assertEquals("reset forgets the last state", 1, finder.getCellState(479, 500));
    assertFalse(finder.isFilled(80, 750));
  }

  @Test
  public void enemiesTouchingOneWallOrACornerCountItsHits() {
    // A 16 by 16 box one pixel in from the top and left walls touches nothing.
    assertEquals("a box inside", 0, area.countBorderHits(new Rect(1, 29, 17, 45)));
    Rect top = new Rect(200, 28, 216, 44);
    assertEquals(1, area.countBorderHits(top));
    assertTrue(area.isHorizontalHit(top));
    // The box's right edge at 480 is one past column 479, so it meets the right wall, which is not
    // horizontal.
    Rect right = new Rect(464, 400, 480, 416);
    assertEquals(1, area.countBorderHits(right));
    assertFalse(area.isHorizontalHit(right));
    assertEquals("a corner", 2, area.countBorderHits(new Rect(0, 784, 16, 800)));
    cut(160, 799, 160, 28);
    area.setBorder(polygonB);
    Rect atTrail = new Rect(160, 400, 176, 416);
    Rect beyond = new Rect(140, 400, 156, 416);
    // Which of the two boxes lies on the new border's side depends on the polygon splitArea put in
    // polygonB, so their hits are summed and must total exactly one.
    assertEquals("the new border", 1, area.countBorderHits(atTrail) + area.countBorderHits(beyond));
  }

  @Test
  public void trailIsActiveInsideAndCrossingOrTouchingItIsSeen() {
    area.addPoint(1, 300, 799);
    area.updateHead(300, 799);
    // With the player not yet inside, moving the head on the edge makes no trail segment.
    assertNull("on the edge", area.getActiveSegment());
    area.setInside(true);
    area.updateHead(300, 700);
    assertNotNull(area.getActiveSegment());
    // The segment runs down x 300 from 799 to 700, so a box spanning x 290..306 meets it and one
    // at 310..326 does not.
    assertTrue(area.trailIntersects(new Rect(290, 750, 306, 766)));
    assertFalse(area.trailIntersects(new Rect(310, 750, 326, 766)));
    // a turn to the left does not cross; turning back down does
    area.addTurn(300, 700);
    assertFalse(area.hitsTrail(298, 700));
    // A second turn at the same point heads back down, so the pixel two below the turn lies on the
    // first segment.
    area.addTurn(300, 700);
    assertTrue(area.hitsTrail(300, 702));
    area.cancelTrail();
    assertNull(area.getActiveSegment());
    assertFalse(area.trailIntersects(new Rect(290, 750, 306, 766)));
    // the tick that closes a trail may step into the free area: the next one starts where it closed
    area.clearTrail();
    area.updateHead(300, 799);
    area.setInside(true);
    area.updateHead(300, 797);
    // The segment starts at the last edge point, 799, even though the first head position reported
    // inside is two pixels in.
    assertEquals(799, area.getActiveSegment().y1);
  }
}

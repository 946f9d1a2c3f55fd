/**
 * One horizontal or vertical piece of the border or of the trail, from (x1, y1) to (x2, y2), both
 * ends included.
 */
final class Segment {
  int x1;
  int y1;
  int x2;
  int y2;

  Segment(int x1, int y1, int x2, int y2) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  boolean isHorizontal() {
    return y1 == y2;
  }

  boolean contains(int x, int y) {
    return x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2);
  }

  /**
   * True when a pixel of the segment lies in the box; the box's right and bottom are exclusive.
   */
  boolean touches(Rect r) {
    return Math.min(x1, x2) < r.right && Math.max(x1, x2) >= r.left && Math.min(y1, y2) < r.bottom
        && Math.max(y1, y2) >= r.top;
  }
}

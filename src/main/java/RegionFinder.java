import java.util.Vector;

/**
 * The filled ground, as Rects that do not overlap, and the state of a field cell for the player.
 */
final class RegionFinder {
  // the filled Rects in the order they were added
  public Vector regions = new Vector();
  private Rect bounds = new Rect(0, 0, 0, 0);
  // what getCellState found on its last call, 0 free or 1 not
  private int lastState = 1;

  void reset() {
    regions.removeAllElements();
    lastState = 1;
  }

  void setBounds(int left, int top, int right, int bottom) {
    bounds = new Rect(left, top, right, bottom);
  }

  /**
   * Adds the parts of the Rects that are not filled yet, so no pixel counts twice.
   */
  void addRegions(Vector add) {
    Vector pieces = new Vector();
    for (int i = 0; i < add.size(); i++) {
      pieces.addElement(add.elementAt(i));
    }
    for (int j = 0; j < regions.size(); j++) {
      Rect cut = (Rect) regions.elementAt(j);
      Vector rest = new Vector();
      for (int i = 0; i < pieces.size(); i++) {
        subtract((Rect) pieces.elementAt(i), cut, rest);
      }
      pieces = rest;
    }
    for (int i = 0; i < pieces.size(); i++) {
      regions.addElement(pieces.elementAt(i));
    }
  }

  // adds to out the parts of r outside cut: the rows above and below it, then its sides
  private static void subtract(Rect r, Rect cut, Vector out) {
    if (cut.left >= r.right || cut.right <= r.left || cut.top >= r.bottom || cut.bottom <= r.top) {
      out.addElement(r);
      return;
    }
    int top = Math.max(r.top, cut.top);
    int bottom = Math.min(r.bottom, cut.bottom);
    if (r.top < top) {
      out.addElement(new Rect(r.left, r.top, r.right, top));
    }
    if (bottom < r.bottom) {
      out.addElement(new Rect(r.left, bottom, r.right, r.bottom));
    }
    if (r.left < cut.left) {
      out.addElement(new Rect(r.left, top, cut.left, bottom));
    }
    if (cut.right < r.right) {
      out.addElement(new Rect(cut.right, top, r.right, bottom));
    }
  }

  int getFilledArea() {
    return area(regions);
  }

  boolean isFilled(int x, int y) {
    for (int i = regions.size() - 1; i >= 0; i--) {
      if (((Rect) regions.elementAt(i)).contains(x, y)) {
        return true;
      }
    }
    return false;
  }

  /**
   * 0 for a free cell: inside the bounds, off their edge lines, and not filled. Otherwise 1, or -1
   * on the first call after a 0, when the player is back on safe ground.
   */
  int getCellState(int x, int y) {
    int state = (x > bounds.left && x < bounds.right - 1 && y > bounds.top && y < bounds.bottom - 1 && !isFilled(x, y)) ? 0 : 1;
    int result = (state == 1 && lastState == 0) ? -1 : state;
    lastState = state;
    return result;
  }

  static int area(Vector regions) {
    int sum = 0;
    for (int i = regions.size() - 1; i >= 0; i--) {
      sum += ((Rect) regions.elementAt(i)).area();
    }
    return sum;
  }

  /**
   * True when the middle of the box lies in one of the regions, so a box counts on one side only.
   */
  static boolean contains(Vector regions, Rect box) {
    int x = (box.left + box.right) / 2;
    int y = (box.top + box.bottom) / 2;
    for (int i = regions.size() - 1; i >= 0; i--) {
      if (((Rect) regions.elementAt(i)).contains(x, y)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Empties regions, then covers the polygon, a closed loop of Segments, with Rects, its edge lines
   * included. Between two rows with corners the vertical Segments that span the band pair up
   * into its spans; a row with corners takes the spans of the bands above and below it.
   */
  static void buildRegions(Vector polygon, Vector regions) {
    regions.removeAllElements();
    Vector rows = new Vector();
    for (int i = 0; i < polygon.size(); i++) {
      insertSorted(rows, ((Segment) polygon.elementAt(i)).y1, true);
    }
    int[] above = new int[0];
    for (int i = 0; i < rows.size(); i++) {
      int y = ((Integer) rows.elementAt(i)).intValue();
      int[] below = new int[0];
      if (i + 1 < rows.size()) {
        int next = ((Integer) rows.elementAt(i + 1)).intValue();
        below = spans(polygon, y, next);
        addSpans(regions, below, y + 1, next);
      }
      addSpans(regions, union(above, below), y, y + 1);
      above = below;
    }
  }

  // x ranges, as pairs, of the band between rows top and bottom
  private static int[] spans(Vector polygon, int top, int bottom) {
    Vector xs = new Vector();
    for (int i = 0; i < polygon.size(); i++) {
      Segment s = (Segment) polygon.elementAt(i);
      if (!s.isHorizontal() && Math.min(s.y1, s.y2) <= top && Math.max(s.y1, s.y2) >= bottom) {
        insertSorted(xs, s.x1, false);
      }
    }
    int[] result = new int[xs.size() & ~1];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((Integer) xs.elementAt(i)).intValue();
    }
    return result;
  }

  // both lists of ranges as one, ranges that overlap or touch joined
  private static int[] union(int[] a, int[] b) {
    int[] all = new int[a.length + b.length];
    System.arraycopy(a, 0, all, 0, a.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    // sorts the ranges by their start
    for (int i = 2; i < all.length; i += 2) {
      for (int j = i; j > 0 && all[j - 2] > all[j]; j -= 2) {
        int start = all[j];
        int end = all[j + 1];
        all[j] = all[j - 2];
        all[j + 1] = all[j - 1];
        all[j - 2] = start;
        all[j - 1] = end;
      }
    }
    int n = 0;
    for (int i = 0; i < all.length; i += 2) {
      if (n > 0 && all[i] <= all[n - 1] + 1) {
        all[n - 1] = Math.max(all[n - 1], all[i + 1]);
      } else {
        all[n++] = all[i];
        all[n++] = all[i + 1];
      }
    }
    int[] joined = new int[n];
    System.arraycopy(all, 0, joined, 0, n);
    return joined;
  }

  private static void addSpans(Vector regions, int[] spans, int top, int bottom) {
    if (top < bottom) {
      for (int i = 0; i < spans.length; i += 2) {
        regions.addElement(new Rect(spans[i], top, spans[i + 1] + 1, bottom));
      }
    }
  }

  // keeps v sorted; with once, a value already there is not added again
  private static void insertSorted(Vector v, int value, boolean once) {
    int i = 0;
    while (i < v.size() && ((Integer) v.elementAt(i)).intValue() < value) {
      i++;
    }
    if (!once || i == v.size() || ((Integer) v.elementAt(i)).intValue() != value) {
      v.insertElementAt(new Integer(value), i);
    }
  }
}

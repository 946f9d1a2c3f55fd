import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The border of the free area, a closed loop of Segments, and the trail the player draws through
 * it. Points are pixels, both ends of a line included, the ones the player walks on.
 */
final class GameArea {
  private Vector border = new Vector();
  // int[] {x, y}: the start on the border, the turns, and last the head that follows the player
  private Vector trail = new Vector();
  private boolean inside;
  private boolean crossed;
  private Segment active = new Segment(0, 0, 0, 0);

  void setBounds(int left, int top, int right, int bottom) {
    Vector loop = new Vector();
    loop.addElement(new int[] { left, top });
    loop.addElement(new int[] { right, top });
    loop.addElement(new int[] { right, bottom });
    loop.addElement(new int[] { left, bottom });
    toSegments(loop, border);
  }

  /**
   * Kind 1 starts a trail at (x, y), kind 2 ends it there.
   */
  void addPoint(int kind, int x, int y) {
    if (kind == 1) {
      trail.removeAllElements();
      trail.addElement(new int[] { x, y });
      trail.addElement(new int[] { x, y });
    } else {
      updateHead(x, y);
    }
  }

  /**
   * The head stays at the turn and a new head goes on from there. A turn where the last one is
   * adds nothing.
   */
  void addTurn(int x, int y) {
    int n = trail.size();
    if (n < 2) {
      return;
    }
    updateHead(x, y);
    int[] last = (int[]) trail.elementAt(n - 2);
    if (last[0] != x || last[1] != y) {
      trail.addElement(new int[] { x, y });
    }
  }

  /**
   * With no trail, as on the tick that closed the last one, a new one starts at (x, y): the player
   * stands on safe ground there and may step into the free area on that same tick.
   */
  void updateHead(int x, int y) {
    if (trail.size() == 0) {
      addPoint(1, x, y);
    }
    int[] head = (int[]) trail.lastElement();
    head[0] = x;
    head[1] = y;
  }

  void clearTrail() {
    trail.removeAllElements();
    inside = false;
  }

  void cancelTrail() {
    clearTrail();
  }

  void setInside(boolean b) {
    inside = b;
  }

  void setCrossed(boolean b) {
    crossed = b;
  }

  boolean isCrossed() {
    return crossed;
  }

  // the trail exists only while the player is in the free area
  Segment getActiveSegment() {
    int n = trail.size();
    if (!inside || n < 2) {
      return null;
    }
    setSegment(active, n - 2);
    return active;
  }

  private void setSegment(Segment s, int i) {
    int[] a = (int[]) trail.elementAt(i);
    int[] b = (int[]) trail.elementAt(i + 1);
    s.x1 = a[0];
    s.y1 = a[1];
    s.x2 = b[0];
    s.y2 = b[1];
  }

  /**
   * The segment being drawn always holds the player, so only the ones before it count.
   */
  boolean hitsTrail(int x, int y) {
    Segment s = new Segment(0, 0, 0, 0);
    for (int i = trail.size() - 3; i >= 0; i--) {
      setSegment(s, i);
      if (s.contains(x, y)) {
        return true;
      }
    }
    return false;
  }

  boolean trailIntersects(Rect r) {
    if (!inside) {
      return false;
    }
    Segment s = new Segment(0, 0, 0, 0);
    for (int i = trail.size() - 2; i >= 0; i--) {
      setSegment(s, i);
      if (s.touches(r)) {
        return true;
      }
    }
    return false;
  }

  int countBorderHits(Rect r) {
    int hits = 0;
    for (int i = border.size() - 1; i >= 0; i--) {
      if (((Segment) border.elementAt(i)).touches(r)) {
        hits++;
      }
    }
    return hits;
  }

  boolean isHorizontalHit(Rect r) {
    for (int i = border.size() - 1; i >= 0; i--) {
      Segment s = (Segment) border.elementAt(i);
      if (s.touches(r)) {
        return s.isHorizontal();
      }
    }
    return false;
  }

  /**
   * Cuts the border along the trail into the two closed polygons on either side, as Segments.
   * polygonA runs along the trail and on along the border from its end; polygonB runs the trail
   * backwards and on along the border from its start.
   */
  void splitArea(Vector polygonA, Vector polygonB) {
    Vector loop = new Vector();
    for (int i = 0; i < border.size(); i++) {
      Segment s = (Segment) border.elementAt(i);
      loop.addElement(new int[] { s.x1, s.y1 });
    }
    Vector path = new Vector();
    for (int i = 0; i < trail.size(); i++) {
      int[] p = (int[]) trail.elementAt(i);
      path.addElement(new int[] { p[0], p[1] });
    }
    int[] start = (int[]) path.firstElement();
    int[] end = (int[]) path.lastElement();
    int iStart = snap(start);
    int iEnd = snap(end);
    Vector a = new Vector();
    Vector b = new Vector();
    for (int i = 0; i < path.size(); i++) {
      a.addElement(path.elementAt(i));
      b.insertElementAt(path.elementAt(i), 0);
    }
    walk(loop, end, iEnd, start, iStart, a);
    walk(loop, start, iStart, end, iEnd, b);
    toSegments(a, polygonA);
    toSegments(b, polygonB);
  }

  /**
   * Moves p onto the nearest border segment, where the trail meets it, and returns that segment's
   * index. An end that stands a pixel past the border comes back onto it.
   */
  private int snap(int[] p) {
    int best = 0;
    int bestDist = Integer.MAX_VALUE;
    int bx = p[0];
    int by = p[1];
    for (int i = 0; i < border.size(); i++) {
      Segment s = (Segment) border.elementAt(i);
      int cx = Math.max(Math.min(s.x1, s.x2), Math.min(p[0], Math.max(s.x1, s.x2)));
      int cy = Math.max(Math.min(s.y1, s.y2), Math.min(p[1], Math.max(s.y1, s.y2)));
      int dist = Math.abs(cx - p[0]) + Math.abs(cy - p[1]);
      if (dist < bestDist) {
        bestDist = dist;
        best = i;
        bx = cx;
        by = cy;
      }
    }
    p[0] = bx;
    p[1] = by;
    return best;
  }

  /**
   * Adds the border corners met going on from p, on segment i, to q, on segment j. Nothing when q
   * lies ahead of p on the same segment; the whole loop when it lies behind.
   */
  private static void walk(Vector loop, int[] p, int i, int[] q, int j, Vector out) {
    int[] c = (int[]) loop.elementAt(i);
    if (i == j && Math.abs(q[0] - c[0]) + Math.abs(q[1] - c[1]) >= Math.abs(p[0] - c[0]) + Math.abs(p[1] - c[1])) {
      return;
    }
    int k = i;
    do {
      k = (k + 1) % loop.size();
      out.addElement(loop.elementAt(k));
    } while (k != j);
  }

  /**
   * Turns a closed loop of points into Segments, leaving out repeated points and the middle one
   * of three on a line.
   */
  private static void toSegments(Vector points, Vector out) {
    boolean changed = true;
    while (changed && points.size() > 2) {
      changed = false;
      for (int i = 0; i < points.size() && points.size() > 2; i++) {
        int n = points.size();
        int[] prev = (int[]) points.elementAt((i + n - 1) % n);
        int[] p = (int[]) points.elementAt(i);
        int[] next = (int[]) points.elementAt((i + 1) % n);
        if ((prev[0] == p[0] && p[0] == next[0]) || (prev[1] == p[1] && p[1] == next[1])) {
          points.removeElementAt(i--);
          changed = true;
        }
      }
    }
    out.removeAllElements();
    for (int i = 0; i < points.size(); i++) {
      int[] p = (int[]) points.elementAt(i);
      int[] next = (int[]) points.elementAt((i + 1) % points.size());
      out.addElement(new Segment(p[0], p[1], next[0], next[1]));
    }
  }

  // the new border of the free area; the Segments are kept, not the Vector
  void setBorder(Vector polygon) {
    border.removeAllElements();
    for (int i = 0; i < polygon.size(); i++) {
      border.addElement(polygon.elementAt(i));
    }
  }

  void drawBorder(Graphics g) {
    for (int i = border.size() - 1; i >= 0; i--) {
      Segment s = (Segment) border.elementAt(i);
      g.drawLine(s.x1, s.y1, s.x2, s.y2);
    }
  }

  void drawTrail(Graphics g) {
    if (!inside) {
      return;
    }
    for (int i = trail.size() - 2; i >= 0; i--) {
      int[] a = (int[]) trail.elementAt(i);
      int[] b = (int[]) trail.elementAt(i + 1);
      g.drawLine(a[0], a[1], b[0], b[1]);
    }
  }
}

/**
 * A rectangle of pixels. Right and bottom are exclusive, so Rect(0, 28, 480, 800) covers the field
 * below a 28 pixel top bar.
 */
final class Rect {
  public int left;
  public int top;
  public int right;
  public int bottom;

  Rect(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  int area() {
    return (right - left) * (bottom - top);
  }

  boolean contains(int x, int y) {
    return x >= left && x < right && y >= top && y < bottom;
  }
}

/**
 * Mutable integer rectangle of x, y, width and height; the copy constructor copies another Rect's
 * four fields.
 */
public class Rect
{
    public int x=0;
    public int y=0;
    public int width=0;
    public int height=0;
    public Rect(Rect template)
    {
        x=template.x;
        y=template.y;
        width=template.width;
        height=template.height;
    }

    public Rect(int x, int y, int width, int height)
    {
        this.x=x;
        this.y=y;
        this.width=width;
        this.height=height;
    }
}

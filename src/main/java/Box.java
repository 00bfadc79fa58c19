/**
 * Plain mutable record of an integer position, size, depth and layer; the copy constructor copies
 * all six fields, while the five-argument constructor leaves layer at its default of 0.
 */
public class Box
{
    public int x=0;
    public int y=0;
    public int width=0;
    public int height=0;
    public int depth=0;
    public int layer=0;

    public Box() {
    }

    public Box(Box template) {
        this.x = template.x;
        this.y = template.y;
        this.height = template.height;
        this.width = template.width;
        this.depth = template.depth;
        this.layer = template.layer;
    }

    public Box(int x, int y, int width, int height, int depth)
    {
        this.x=x;
        this.y=y;
        this.height=height;
        this.width=width;
        this.depth=depth;

    }
}

/**
 * Mutable record of seven integers for one effect or shot; GameThread fills one reused instance
 * and queues copies made with the copy constructor, so later edits to that instance never reach
 * queued entries.
 */
public class Effect
{
    public int x=0;
    public int y=0;
    public int width=0;
    public int index=0;
    public int count=0;
    public int type=0;
    public int id=0;

    public Effect() {
    }

    public Effect(int x, int y, int width, int index, int count, int type, int id) {
        this.x = x;
        this.y = y;
        this.width=width;
        this.index = index;
        this.count = count;
        this.id = id;
        this.type = type;
    }

    public Effect(Effect template) {
        this.x = template.x;
        this.y = template.y;
        this.width=template.width;
        this.index = template.index;
        this.count = template.count;
        this.type = template.type;
        this.id = template.id;
    }
}

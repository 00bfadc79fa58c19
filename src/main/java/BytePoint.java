/**
 * Byte-sized x,y point with a deleteFlag that starts false.
 */
public class BytePoint
{
    public byte x;
    public byte y;
    public boolean deleteFlag=false;

    public BytePoint(byte x, byte y) {
        this.x = x;
        this.y = y;
    }
}

/**
 * Mutable record of a byte type with integer index and count.
 */
public class Tile
{
    public byte type=0;
    public int index=0;
    public int count=0;
}

/*
 * Plain holder for short x/y, an int array and visibility.
 */
package unnamed;

public final class Position {
    public short x,y;
    public int values[];
    public boolean visible;
    public Position(){

    }
    public Position(int value){
        x=(short)value;
    }
}

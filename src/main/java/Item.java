/**
 * One record of the item table /bin/temp.bin.
 */
public final class Item {
    public int id;
    public String name;
    public String description;
    /**
     * 0 weapon, 1 armour.
     */
    public byte slot;
    /**
     * 0 fits any hero, else the id of the only hero it fits.
     */
    public byte owner;
    public int attackBonus;
    public int defenseBonus;
    /**
     * 0..4; sets the name's colour and the number of marks in lists.
     */
    public byte quality;
}

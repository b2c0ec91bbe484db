// text banks: chunk A holds a u16 byte length per text id, chunk B the UTF-8 texts one after another
public final class TextBank
{

    /**
     * four banks, numbered 0 to 3.
     */
    private static String banks[][] = new String[4][];

    public static final void load(int bank, byte lengths[], byte texts[])
    {
        banks[bank] = null;
        if(lengths == null)
            return;
        String list[] = new String[lengths.length / 2];
        int pos = 0;
        for(int i = 0; i < list.length; i++)
        {
            // little endian; texts lie back to back, so pos is the sum of earlier lengths.
            int len = (lengths[2 * i] & 0xff) | (lengths[2 * i + 1] & 0xff) << 8;
            try
            {
                list[i] = new String(texts, pos, len, "UTF-8");
            }
            catch(Exception exception)
            {
                // a text that fails to decode becomes "", and pos still advances past it.
                list[i] = "";
            }
            pos += len;
        }

        banks[bank] = list;
    }

    public static final String get(int bank, int id)
    {
        String list[] = banks[bank];
        // an unloaded bank or out of range id gives "".
        if(list == null || id < 0 || id >= list.length)
            return "";
        return list[id];
    }

    public static final void unload(int bank)
    {
        banks[bank] = null;
    }
}

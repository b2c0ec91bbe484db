/*
 * records each new non zero state while the phone starts, until state 6 or 40 seconds, and expects
 * the order 1, 2, 4, 6, ending on selection 7 with "Sound?" drawn.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class IntroTest
{
    @Test
    public void splashCreditsAndLoadingComeInTurn() throws Exception
    {
        Phone.start();
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 40000;
        while(System.currentTimeMillis() < end && (seen.isEmpty() || seen.get(seen.size() - 1) != 6))
        {
            int s = Phone.state();
            // only changes of state are recorded, so repeats in a row count once.
            if(s != 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != s))
                seen.add(s);
            Thread.sleep(10);
        }
        assertEquals(List.of(1, 2, 4, 6), seen);
        assertEquals(7, Phone.get("menuSelection"));
        assertEquals("Sound?", Phone.text(0, 28));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
    @Test
    public void firstStartAsksSoundAndDifficultyThenPlays() throws Exception
    {
        Phone phone = Phone.start(Temp.dir());
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.frames(4);
        phone.press(Phone.SOFT_LEFT);          // sound: yes
        phone.press(Phone.SOFT_RIGHT);         // difficulty: hard
        assertEquals(2, phone.getInt("Game", "difficulty"));
        assertNotNull(phone.get("Game", "instance"));
        phone.quit();
    }
}

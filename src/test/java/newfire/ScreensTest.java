package newfire;

import org.junit.Test;

import static org.junit.Assert.*;
import static newfire.Play.*;

public class ScreensTest {
    @Test
    public void startsInTheEmulatorWithOneCanvas() {
        assertNotNull(canvas);
        assertNotNull(GroundFire.instance);
        toMenu();
    }
}

/*
 * Stand-in for the MultiME container's FakeDisplay: it hands each screen on to the device's
 * Display of the MIDlet.
 */
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class FakeDisplay
{
    private final Display display;

    private FakeDisplay(Display display)
    {
        this.display = display;
    }

    public static FakeDisplay getDisplay(FakeMIDlet midlet)
    {
        return new FakeDisplay(Display.getDisplay(midlet));
    }

    public void setCurrent(Displayable d)
    {
        display.setCurrent(d);
    }
}

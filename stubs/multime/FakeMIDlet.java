/*
 * Stand-in for the MultiME container's FakeMIDlet. The container is not served by any registry;
 * here each hosted app runs as one ordinary MIDlet on the device, so this class is the MIDlet
 * itself, and notifyDestroyed and platformRequest come from MIDlet.
 */
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet
{
}

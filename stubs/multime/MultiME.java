/*
 * Stand-in for the MultiME container, which runs here as one MIDlet on the device: record stores
 * and resources are the MIDlet's own, and the container adds no commands of its own.
 */
package multime;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.log.Logger;

public class MultiME
{
    /** Registers a hosted class; with one MIDlet on the device this is only logged. */
    public static void classLoaded(String midlet)
    {
        Logger.info("MultiME class loaded: " + midlet);
    }

    public static RecordStore openRecordStore(String name, boolean create, String midlet)
        throws RecordStoreException
    {
        return RecordStore.openRecordStore(name, create);
    }

    public static InputStream getResourceAsStream(Class cls, String name, String midlet)
    {
        return cls.getResourceAsStream(name);
    }

    public static boolean previewCommandAction(FakeMIDlet midlet, Command c, Displayable d)
    {
        return false;
    }
}

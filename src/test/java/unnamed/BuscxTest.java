/*
 * Drives the buscx MIDlet end to end inside a headless MicroEmulator. Each test starts the MIDlet
 * with an in-memory or file-backed record store, then walks its screens by pressing soft keys by
 * their label and waiting for screen titles. Every action that touches a screen goes through
 * onDevice, which queues it on the display's serial event thread and waits for it, so the test
 * thread only reads state after the device has applied it. Emulator messages and log lines are
 * collected into one shared list, so tests can see that a key reached the device by waiting for
 * text it produced. The last tests call the MIDlet's static helpers directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;
import org.microemu.log.Logger;

/** Runs the MIDlet in MicroEmulator, headless, and works it through its soft keys. */
public class BuscxTest
{
    /**
     * Written by the static listeners below and scanned by waitForMessage from the test thread,
     * hence the synchronized wrapper. It is only cleared in containerHooksRegisterTheClassAgain,
     * so text from an earlier test can still be present during a later wait.
     */
    private static final java.util.List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    static {
        // Both the message listener and the log appender feed the same list; registering them in a
        // static block adds them once per class load, not once per test.
        Message.addListener((level, title, text, e) -> messages.add(text));
        Logger.addAppender(event -> messages.add(event.getMessage()));
    }

    private static MIDlet start(String rms) throws Exception
    {
        // Each call launches a fresh MIDlet. Tests pass "memory" for a blank start, and "file" to
        // keep records from one start to the next; with the system class loader the app's class is
        // the buscx the test compiled against, which the instanceof check relies on.
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "unnamed.buscx"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet instanceof buscx);
        return midlet;
    }

    private static Displayable current()
    {
        // May be null right after start, or still the previous screen until queued events have
        // run.
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits for the screen titled title, as the device shows screens one event after another. */
    private static Displayable waitFor(String title) throws Exception
    {
        // Polls every 10 ms for up to five seconds; on timeout the assertEquals below fails and
        // reports the title actually shown, or null when no screen is set.
        long end = System.currentTimeMillis() + 5000;
        Displayable d = current();
        while ((d == null || !title.equals(d.getTitle())) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            d = current();
        }
        assertEquals(title, d == null ? null : d.getTitle());
        return d;
    }

    private static void waitForMessage(String part) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // The synchronized list's iterator is not locked by itself, so the loop holds the
            // list's monitor while appenders may be adding.
            synchronized (messages) {
                for (String m : messages)
                    if (m != null && m.contains(part))
                        return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message with " + part);
    }

    private static DisplayAccess displayAccess()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static java.util.List<String> keys()
    {
        java.util.List<String> labels = new ArrayList<String>();
        // Reads the labels of the soft keys on the device's current UI; used for key counts and
        // for the error text in press.
        for (Object ui : displayAccess().getCurrentUI().getCommandsUI())
            labels.add(((CommandUI) ui).getCommand().getLabel());
        return labels;
    }

    /**
     * Runs action on the device's event thread, where the device delivers key presses: screens
     * repainted from another thread race the emulator's paint queue.
     */
    private static void onDevice(Runnable action) throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // One-element array so the lambda can hand a failure back. countDown sits in finally so it
        // runs even when the action throws, and the latch's await makes the value in failure[0]
        // visible to this thread.
        Throwable[] failure = new Throwable[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        // Fails when the event thread has not run the action within five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    /** Presses the soft key labelled label on the current screen. */
    private static void press(String label) throws Exception
    {
        DisplayAccess access = displayAccess();
        // Matches on label only, so the first command with that label wins. The screen is read
        // before queuing, so the command goes to the screen shown when the key was looked up.
        for (Object ui : access.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                Displayable screen = access.getCurrent();
                onDevice(() -> access.commandAction(c, screen));
                return;
            }
        }
        throw new AssertionError("no key " + label + " in " + keys());
    }

    private static void pick(Choice choice, int index) throws Exception
    {
        // setSelectedIndex with true moves the single selection on exclusive and implicit choices,
        // but adds to the selection on a multiple choice.
        onDevice(() -> choice.setSelectedIndex(index, true));
    }

    private static void type(Form form, int item, String text) throws Exception
    {
        // Assumes the item at that index is a TextField; a failed cast comes back through onDevice
        // as an AssertionError.
        onDevice(() -> ((TextField) form.get(item)).setString(text));
    }

    private static void select(List list, int row) throws Exception
    {
        pick(list, row);
        // Setting the selection fires no command, so the implicit list's SELECT_COMMAND is sent
        // explicitly, as the device does when the select key is pressed.
        onDevice(() -> displayAccess().commandAction(List.SELECT_COMMAND, list));
    }

    private static Form chooseCity(int province, int city, String title) throws Exception
    {
        // The city screen's title embeds the chosen province string; picking index 0, shown as
        // 直辖市, waits for 掌上公交(直辖市).
        Form provinces = (Form) waitFor("掌上公交");
        ChoiceGroup choice = (ChoiceGroup) provinces.get(0);
        pick(choice, province);
        press("城市");
        Form cities = (Form) waitFor("掌上公交(" + choice.getString(province) + ")");
        pick((ChoiceGroup) cities.get(0), city);
        press("确定");
        return (Form) waitFor(title);
    }

    private static Form beijing() throws Exception
    {
        // A memory store means no saved city, so the province form appears and the first
        // municipality, 北京, is taken.
        start("memory");
        return chooseCity(0, 0, "掌上公交-北京");
    }

    private static void mode(Form query, int index) throws Exception
    {
        // Item 0 of the query form is the mode choice: 0 route name, 1 station, 2 station to
        // station, as the labels asserted in queryModeSetsLabelsAndTheSecondField show.
        ChoiceGroup modes = (ChoiceGroup) query.get(0);
        onDevice(() -> {
            modes.setSelectedIndex(index, true);
            // Changing the selection from code does not reach the form's item listener, so
            // notifyStateChanged is called to make the MIDlet react as it would to a user's
            // choice.
            modes.notifyStateChanged();
        });
    }

    private static java.util.List<String> query(Form query, String first, String second) throws Exception
    {
        type(query, 1, first);
        if (second != null)
            type(query, 2, second);
        press("查询");
        // Takes the city from the form title, e.g. 掌上公交-北京 gives 北京, to build the result list's
        // title.
        String city = query.getTitle().substring("掌上公交-".length());
        List list = (List) waitFor("掌上公交查询结果(" + city + ")");
        java.util.List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++)
            rows.add(list.getString(i).split("　")[0]);
        return rows;
    }

    private static String savedCity() throws Exception
    {
        // Opened without create, so this throws if the MIDlet never saved. Exactly one record is
        // expected, since choosing another city overwrites record 1 rather than adding one.
        RecordStore store = RecordStore.openRecordStore("pocketbus", false);
        assertEquals(1, store.getNumRecords());
        // Not closed: the device shares one open store with the MIDlet.
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
    }

    private static void delete(File f)
    {
        // listFiles returns null for plain files and for missing paths, which ends the recursion;
        // a failed delete is ignored.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }

    @Test
    public void firstStartShowsProvinces() throws Exception
    {
        start("memory");
        Form provinces = (Form) waitFor("掌上公交");
        ChoiceGroup choice = (ChoiceGroup) provinces.get(0);
        // 28 entries, with the municipalities group first and 西藏 last.
        assertEquals(28, choice.size());
        assertEquals("直辖市", choice.getString(0));
        assertEquals("西藏", choice.getString(27));
        assertTrue(keys().containsAll(java.util.Arrays.asList("城市", "退出")));
    }

    @Test
    public void savedCityOpensItsQueryFormAtOnce() throws Exception
    {
        // Clears the emulator's file storage under the home directory, so the first start finds no
        // saved city.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        start("file");
        chooseCity(1, 0, "掌上公交-济南");
        // The second start reads the saved city from the same files and opens its query form
        // without the province form.
        start("file");
        Form query = (Form) waitFor("掌上公交-济南");
        assertEquals("请输入线路名", ((TextField) query.get(1)).getLabel());
        assertEquals(7, keys().size());
    }

    @Test
    public void everyProvinceListsItsCitiesAndGoesBack() throws Exception
    {
        start("memory");
        for (int p = 0; p < 28; p++) {
            Form provinces = (Form) waitFor("掌上公交");
            ChoiceGroup choice = (ChoiceGroup) provinces.get(0);
            pick(choice, p);
            press("城市");
            Form cities = (Form) waitFor("掌上公交(" + choice.getString(p) + ")");
            // Index 0 holds four municipalities; every other province lists one city, and each
            // city form has exactly the two keys checked below.
            assertEquals(p == 0 ? 4 : 1, ((ChoiceGroup) cities.get(0)).size());
            assertEquals(2, keys().size());
            assertTrue(keys().containsAll(java.util.Arrays.asList("确定", "返回")));
            press("返回");
        }
        waitFor("掌上公交");
    }

    @Test
    public void choosingACitySavesItAndOverwritesRecordOne() throws Exception
    {
        Form query = beijing();
        // The record holds the city name and a number, 北京,1 and after switching 上海,2; the
        // single-record check in savedCity shows the second save replaced the first.
        assertEquals("北京,1", savedCity());
        // A new query form has the three-entry mode choice and one text field.
        assertEquals(3, ((ChoiceGroup) query.get(0)).size());
        assertEquals(2, query.size());
        press("切换城市");
        chooseCity(0, 1, "掌上公交-上海");
        assertEquals("上海,2", savedCity());
    }

    @Test
    public void queryModeSetsLabelsAndTheSecondField() throws Exception
    {
        Form query = beijing();
        TextField field = (TextField) query.get(1);
        // Mode 2 adds a second field, selecting it again adds no third one, and mode 0 removes it.
        mode(query, 1);
        assertEquals("请输入站点名", field.getLabel());
        assertEquals(2, query.size());
        mode(query, 2);
        assertEquals("开始站点名", field.getLabel());
        assertEquals(3, query.size());
        assertEquals("终点站点名", query.get(2).getLabel());
        mode(query, 2);
        assertEquals(3, query.size());
        mode(query, 0);
        assertEquals("请输入线路名", field.getLabel());
        assertEquals(2, query.size());
    }

    @Test
    public void routeQueryMatchesWholeDigitGroupsInBothFiles() throws Exception
    {
        Form query = beijing();
        // 1 must match as a whole digit group: 1路, 特1路 and 夜1路 are found but not 300路快, while the
        // text 路快 still finds 300路快.
        assertEquals(java.util.Arrays.asList("1路", "特1路", "夜1路"), query(query, "1", null));
        press("返回");
        assertEquals(java.util.Arrays.asList("300路快"), query((Form) waitFor("掌上公交-北京"), "路快", null));
    }

    @Test
    public void stationQuerySearchesStopsInBothFiles() throws Exception
    {
        Form query = beijing();
        mode(query, 1);
        assertEquals(java.util.Arrays.asList("1路", "夜1路"), query(query, "天安门东", null));
        // A new start with a memory store begins at the province form again.
        start("memory");
        query = chooseCity(0, 1, "掌上公交-上海");
        mode(query, 1);
        assertEquals(java.util.Arrays.asList("1路", "12路", "夜12路"), query(query, "人民广场", null));
    }

    @Test
    public void stationToStationQueryNeedsBothStops() throws Exception
    {
        Form query = beijing();
        mode(query, 2);
        // Only routes passing both stations are listed.
        assertEquals(java.util.Arrays.asList("300路快"), query(query, "中关村", "四惠站"));
    }

    @Test
    public void secondFileOnlyForCodesBelowFive() throws Exception
    {
        start("memory");
        Form query = chooseCity(1, 0, "掌上公交-济南");
        // A query with no match shows one apology row instead of results.
        assertEquals(java.util.Arrays.asList("对不起,没有找到,请重新查询"), query(query, "99", null));
    }

    @Test
    public void inputChecksAlertAndDoNotSearch() throws Exception
    {
        Form query = beijing();
        // Each row is mode, first field, second field or null, and the expected alert text: empty
        // input, spaces and line breaks in either field must each raise an alert.
        String[][] cases = {
            {"0", "", null, "请输入查询内容！"},
            {"0", "1 ", null, "请不要输入空格或回车换行！"},
            {"1", "天安门\n", null, "请不要输入空格或回车换行！"},
            {"2", "中关村", "", "请输入终站点名称！"},
            {"2", "中关村", "四惠 站", "请不要输入空格或回车换行！"},
            {"2", "中关村", "四惠\n站", "请不要输入空格或回车换行！"},
        };
        for (String[] c : cases) {
            Form form = (Form) waitFor("掌上公交-北京");
            mode(form, Integer.parseInt(c[0]));
            int items = form.size();
            type(form, 1, c[1]);
            if (c[2] != null)
                type(form, 2, c[2]);
            press("查询");
            Alert alert = (Alert) waitFor("提示");
            assertEquals(c[3], alert.getString());
            // An unchanged item count shows the failed check left the form as it was.
            assertEquals(items, form.size());
            // Puts the form back directly so the next case starts from the query form.
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(form);
        }
    }

    @Test
    public void resultsDetailsAndTheWayBack() throws Exception
    {
        Form query = beijing();
        query(query, "1", null);
        // After a successful query the form holds a third item; 重新查询 below brings it back to two.
        assertEquals(3, query.size());
        assertEquals(java.util.Arrays.asList("返回", "查看"), keys());
        press("查看");
        Form details = (Form) waitFor("北京1路公交路线");
        String text = ((StringItem) details.get(0)).getText();
        // Detail text starts with service hours and fare, then the route's end stops.
        assertTrue(text.startsWith("5:00-23:00 票价2元\n老山公交场站-八王坟西"));
        press("返回");
        List list = (List) waitFor("掌上公交查询结果(北京)");
        select(list, 2);
        waitFor("北京夜1路公交路线");
        press("重新查询");
        waitFor("掌上公交-北京");
        assertEquals(2, query.size());
        assertEquals(java.util.Arrays.asList("对不起,没有找到,请重新查询"), query(query, "7", null));
        // A no-match list offers only 返回; selecting its only row is tried before pressing 返回
        // there.
        assertEquals(java.util.Arrays.asList("返回"), keys());
        select((List) current(), 0);
        press("返回");
        waitFor("掌上公交-北京");
        assertEquals(2, query.size());
    }

    @Test
    public void helpAndAboutGoBackToTheQueryForm() throws Exception
    {
        beijing();
        press("帮助说明");
        Form help = (Form) waitFor("掌上公交 - 帮助说明");
        assertTrue(((StringItem) help.get(0)).getText().contains("北京航空航天大学"));
        press("返回");
        waitFor("掌上公交-北京");
        press("关于...");
        waitFor("关于掌上公交");
        press("返回");
        waitFor("掌上公交-北京");
    }

    @Test
    public void homepageAndRecommendedAppsReachTheDevice() throws Exception
    {
        beijing();
        press("访问主页");
        // The homepage key's request reaches the device and shows up in the collected messages.
        waitForMessage("http://wap.transit-app.example/");
        press("手机必备");
        List apps = (List) waitFor("手机必备软件");
        // Two recommended apps; each can be opened by 下载 on the selection or by selecting its row.
        assertEquals(2, apps.size());
        pick(apps, 1);
        press("下载");
        waitForMessage("http://wap.360.cn/partner/zsgj.wml");
        select(apps, 0);
        waitForMessage("http://down2.uc.cn/");
        press("返回");
        waitFor("掌上公交-北京");
    }

    @Test
    public void exitClosesTheMIDletFromBothForms() throws Exception
    {
        MIDlet midlet = start("memory");
        waitFor("掌上公交");
        press("退出");
        // After 退出 the MIDlet is no longer the current one on the device.
        assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
        beijing();
        midlet = MIDletBridge.getCurrentMIDlet();
        press("切换城市");
        waitFor("掌上公交");
        chooseCity(0, 0, "掌上公交-北京");
        press("退出");
        assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
    }

    @Test
    public void textRules()
    {
        // split keeps empty fields between and after delimiters, and an empty string gives one
        // empty field. checknum gives 1 for all-digit text, empty included. renum keeps digit
        // groups joined by commas, so K11 gives ,11 and 夜班 gives an empty string.
        assertArrayEquals(new String[] {"a", "", "b", ""}, buscx.split("a||b|", "|"));
        assertArrayEquals(new String[] {""}, buscx.split("", ","));
        assertEquals(1, buscx.checknum("123"));
        assertEquals(0, buscx.checknum("12a"));
        assertEquals(1, buscx.checknum(""));
        assertEquals(",11", buscx.renum("K11"));
        assertEquals("11,211", buscx.renum("11/211路"));
        assertEquals("", buscx.renum("夜班"));
    }

    @Test
    public void containerHooksRegisterTheClassAgain()
    {
        // Cleared first so only the message logged by these two calls can satisfy the check; the
        // expected text is what MultiME.classLoaded logs for buscx.
        messages.clear();
        buscx.staticClinitSuperClone();
        buscx.staticSuperCleaningRoutine();
        assertTrue(messages.contains("MultiME class loaded: buscx"));
    }
}

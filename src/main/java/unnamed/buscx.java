/*
 * Runs a bus-route lookup on the MultiME midlet host, with a province screen, a city screen, a
 * query form, a result list and a detail form. The user picks a province, then a city. The city's
 * name and code are saved as record 1 of a record store, so that startApp can open the query form
 * directly on a later run. A query reads the city's UTF-8 resource file (plus an "a1" file for low
 * city codes) line by line. Each line is split on "|", and matches go into three parallel vectors
 * that feed the result list and the detail form. commandAction drives every screen change and
 * itemStateChanged adds or removes the second text field.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class buscx  extends FakeMIDlet implements ItemStateListener, CommandListener
{
	
    /**
     * Reassigned from FakeDisplay.getDisplay(this) before most screen changes; the constructor
     * sets it first, so MsgBox and viewCmd can use it without refetching.
     */
    private FakeDisplay display;
    private Form fmMain;
    /**
     * Province screen, built once in the constructor and reused by both "change city" and the city
     * screen's back command, so its selection survives.
     */
    private Form fmMainsheng;
    /**
     * Query form, rebuilt from scratch both in startApp (saved city) and on city commit; handlers
     * that return here rely on it being non-null by then.
     */
    private Form fmMain2;
    private Command cmExit;
    private Command cmExitsheng;
    private Command cmExit2;
    private Command commit;
    private Command commitsheng;
    private Command com2cx;
    private Command com2about;
    private Command com2help;
    private Command com2hcity;
    private Command com2go;
    private Command com360;
    private Command comxia;
    private Command comtuijian;
    private Command xiafh;
    private Command backlCmd;
    private Command viewCmd;
    private Command backlCmd2;
    private Command backlCmd3;
    private Command chongCmd;
    private List list;
    private List listbb;
    private ChoiceGroup cgcity;
    private ChoiceGroup cgsheng;
    private ChoiceGroup cgbus;
    private int choiceGroupIndex;
    /**
     * Index of cx1 in fmMain2, always 1 because cgbus is appended first.
     */
    private int cxindex;
    /**
     * Index of the optional end-stop field cx2 in fmMain2, or 0 when it is absent; 0 works as the
     * marker because cgbus and cx1 hold indices 0 and 1.
     */
    private int cxindex2=0;
    private int commitindex;
    private String thcity;
    private String thsheng;
    private String sheng[];
    private String sheng2[];
    private String city[];
    private String city2[];
    /**
     * City code from the province file, used to build resource names and parsed as an int to
     * decide whether the "a1" file is also searched.
     */
    private String thcitypy;
    private String thshengpy;
    /**
     * Codes parallel to cgcity's entries, so the selected index of cgcity picks the city code.
     */
    public Vector ci;
    /**
     * Codes parallel to cgsheng's entries, so the selected index picks the province's resource
     * file.
     */
    public Vector sh;
    private TextField cx1;
    private TextField cx2;
    /**
     * rs, rs1 and rs2 are parallel: entry i holds fields 0, 1 and 2 of the i-th matching line, and
     * list row i shows rs and rs1 of that same i.
     */
    public Vector rs;
    public Vector rs1;
    public Vector rs2;
    public int tn = 0;
	private Form tb;

    static final String REC_STORE = "pocketbus";
    /**
     * Holds one record at index 1; stays null when opening fails, which startApp's second try
     * turns into showing the province screen.
     */
    private RecordStore rsm = null;

	/**
	 * Progress line appended to fmMain2 while a query runs; addcxit keeps its index so the back
	 * and re-query commands can delete it.
	 */
	private StringItem cxit;
	private int addcxit;

    /**
     * Tells the MultiME host that this class was loaded; staticClinitSuperClone repeats the same
     * call.
     */
    static
    {
        MultiME.classLoaded("buscx");
    }

	/**
	 * Builds only the province screen; its command listener is attached later in startApp or
	 * commandAction, before it is shown.
	 */
	public buscx( )
    {
        display = FakeDisplay.getDisplay(this);
	    cgsheng = new ChoiceGroup("请选择省份", Choice.EXCLUSIVE);
	    // Entries are comma-separated "name|code" pairs; for example "直辖市|s1" shows "直辖市" and
	    // stores "s1", and "/bus/s1.txt" then lists that province's cities.
	    String shengStr = "直辖市|s1,山东|s2,江苏|s3,浙江|s4,广东|s5,四川|s6,福建|s7,湖南|s8,湖北|s9,河南|s10,河北|s11,安徽|s12,山西|s13,内蒙古|s14,黑龙江|s15,吉林|s16,辽宁|s17,江西|s18,陕西|s19,云南|s20,甘肃|s21,广西|s22,贵州|s23,宁夏|s24,青海|s25,新疆|s26,海南|s27,西藏|s28";

	    shengStr = shengStr.trim();
	    sheng2 = split(shengStr, ",");
	    
	    sh = new Vector();
	    // Each pair is split on "|" so that sh and cgsheng grow in step; an entry without "|"
	    // would throw on sheng[1].
	    for (int i = 0; i < sheng2.length; i++)
	    {
	      sheng = split(sheng2[i], "|");
	      sh.addElement(sheng[1]);
	      cgsheng.append(sheng[0], null);
	    }
	    commitsheng = new Command("城市", Command.SCREEN, 1);
	    cmExitsheng = new Command("退出", Command.EXIT, -1);
	    fmMainsheng = new Form("掌上公交");
	    choiceGroupIndex = fmMainsheng.append(cgsheng);
	    fmMainsheng.addCommand(commitsheng);
	    fmMainsheng.addCommand(cmExitsheng);
  
    }

    /**
     * Chooses the first screen: the query form when record 1 exists, otherwise the province
     * screen; each failure path also falls back to the province screen.
     */
    public void startApp()
    {
    	   
        // The record store is created when missing; if opening still fails, rsm stays null and the
        // next block's getNumRecords throws, so its catch shows the province screen again.
        try {
	        rsm = MultiME.openRecordStore ( REC_STORE, true, "buscx");
	    } catch ( Exception e ) {
	        fmMainsheng.setCommandListener(this);
	        display.setCurrent(fmMainsheng);
	    }
	    
	    try {
	      if (rsm.getNumRecords() > 0) {
            // Record 1 holds one writeUTF string "cityName,cityCode", written by the commit
            // handler.
            byte[] by = rsm.getRecord(1);
	        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(by));
	        String gs = dis.readUTF();
	      	
	        String gy[] = split(gs, ",");
	        // The new fmMain2 has no end-stop field yet, so the index marker must be reset, or
	        // itemStateChanged would delete a wrong item.
	        cxindex2=0;
	        
	        thcity = gy[0];
	        thcitypy = gy[1];
	        // Same form as the commit handler builds, minus the record write; the two copies must
	        // be kept matching.
	        fmMain2 = new Form("掌上公交-" + thcity);
	        cgbus = new ChoiceGroup("请选择查询方式 (" + thcity + ")", Choice.EXCLUSIVE);
	        cgbus.append("线路查询", null);
	        cgbus.append("站点查询", null);
	        cgbus.append("站到站查询", null);
	        cx1 = new TextField("请输入线路名", "", 50, TextField.ANY);
	        com2cx = new Command("查询", Command.BACK, 1);
	        com2hcity = new Command("切换城市", Command.EXIT, 2);
	        com2help = new Command("帮助说明", Command.EXIT, 3);
	        com2go = new Command("访问主页", Command.EXIT, 4);
	        comtuijian = new Command("手机必备", Command.EXIT, 5);
	        com2about = new Command("关于...", Command.EXIT, 6);
	        cmExit2 = new Command("退出", Command.EXIT, 7);
	        
	        choiceGroupIndex = fmMain2.append(cgbus);
	        cxindex = fmMain2.append(cx1);
	        fmMain2.addCommand(com2cx);
	        fmMain2.addCommand(com2hcity);
	        fmMain2.addCommand(com2about);
	        fmMain2.addCommand(com2help);
	        fmMain2.addCommand(com2go);
	        fmMain2.addCommand(comtuijian);
	        fmMain2.addCommand(cmExit2);
	        
	        display = FakeDisplay.getDisplay(this);
	        fmMain2.setCommandListener(this);
	        fmMain2.setItemStateListener(this);
	        display.setCurrent(fmMain2);
	      }
	      else {
	        fmMainsheng.setCommandListener(this);
	        display.setCurrent(fmMainsheng);
	      }
	    }
	    catch (Exception e) {
	        // Any failure reading or parsing the saved record, such as a record without a comma,
	        // lands here and starts at province selection instead.
	        fmMainsheng.setCommandListener(this);
	        display.setCurrent(fmMainsheng);
	    }   
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    /**
     * Two if chains run in turn: the first handles navigation and setup, and the second handles
     * download, query, view, back and list selection. A command matches at most one branch in
     * total because each branch compares against a distinct field.
     */
    public void commandAction(Command c, Displayable d)
    {
       // When the host consumes the command, no handler below runs.
       if (MultiME.previewCommandAction(this, c, d))
          return;


      if (c == cmExitsheng)
      {
        try
        {
          // rsm may be null if opening failed; the empty catch lets exit proceed either way.
          rsm.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        destroyApp(true);
        notifyDestroyed();
      }
      else if (c == cmExit2)
      {
        try
        {
          rsm.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        destroyApp(true);
        notifyDestroyed();
      }
      else if (c == cmExit)
      {
        // Back from the city screen to the retained province screen, whose selection is unchanged.
        display = FakeDisplay.getDisplay(this);
        fmMainsheng.setCommandListener(this);
        display.setCurrent(fmMainsheng);
      }
      else if (c == commitsheng) {
        // Same index is used for the label and for sh, since sh and cgsheng were filled in step.
        int cpaa = cgsheng.getSelectedIndex();
        thsheng = cgsheng.getString(cgsheng.getSelectedIndex());
        thshengpy = (String)sh.elementAt(cpaa);
          
     	cgcity = new ChoiceGroup("请选择" + thsheng + "城市", Choice.EXCLUSIVE);
		
		// read
		String read = "";
		// For example province code "s1" reads "/bus/s1.txt", a comma-separated list of
		// "cityName|cityCode".
		String filename = "/bus/" + thshengpy +".txt";
		InputStream is = null;
		try
		{
			is = MultiME.getResourceAsStream(this.getClass(), filename, "buscx");
		    // On a missing resource or read error the stack trace is printed and read stays "", so
		    // split yields one empty entry and the loop below throws on city[1].
		    byte[] bs = readAll(is);
		    is.close();
		    read = new String(bs,"UTF-8");
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		} 
		finally {
			is = null;
		}
		// Trimmed first so a trailing newline does not become part of the last city code.
		city2 = split(read.trim(), ",");
		ci = new Vector();
		for (int i = 0; i < city2.length; i++)
		{
		  city = split(city2[i], "|");
		  ci.addElement(city[1]);
		  cgcity.append(city[0], null);
		}
		
        commit = new Command("确定", Command.SCREEN, 1);
        cmExit = new Command("返回", Command.EXIT, -1);
        fmMain = new Form("掌上公交(" + thsheng + ")");
        choiceGroupIndex = fmMain.append(cgcity);
        fmMain.addCommand(commit);
        fmMain.addCommand(cmExit);

        display = FakeDisplay.getDisplay(this);

        fmMain.setCommandListener(this);
        fmMain.setItemStateListener(this);

        display.setCurrent(fmMain);
      }      
      else if (c == commit) {   
        // fmMain2 is rebuilt below without cx2, so the marker must be cleared to match.
        cxindex2=0;    	  
        int cpa = cgcity.getSelectedIndex();
        thcity = cgcity.getString(cgcity.getSelectedIndex());
        thcitypy = (String)ci.elementAt(cpa);
        // For example city "A" with code "3" is stored as "A,3"; startApp splits it back on the
        // comma.
        String ab = thcity + "," + thcitypy;
        byte[] rec;
        
        try {
          ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
          DataOutputStream dataOut = new DataOutputStream(outputBytes);
          dataOut.writeUTF(ab);
          rec = outputBytes.toByteArray();
          // The first save adds record 1 and later saves overwrite it, so the store never grows
          // past one record; write errors are ignored and the query form still opens.
          if (rsm.getNumRecords() == 0)
            rsm.addRecord(rec, 0, rec.length);
          else
            rsm.setRecord(1, rec, 0, rec.length);
        }
        catch (Exception e)
        {
        }

        fmMain2 = new Form("掌上公交-" + thcity);
        cgbus = new ChoiceGroup("请选择查询方式 (" + thcity + ")", Choice.EXCLUSIVE);
        cgbus.append("线路查询", null);
        cgbus.append("站点查询", null);
        cgbus.append("站到站查询", null);
        cx1 = new TextField("请输入线路名", "", 50, TextField.ANY);
        com2cx = new Command("查询", Command.BACK, 1);
        com2hcity = new Command("切换城市", Command.EXIT, 2);
        com2help = new Command("帮助说明", Command.EXIT, 3);
        com2go = new Command("访问主页", Command.EXIT, 4);
        comtuijian = new Command("手机必备", Command.EXIT, 5);
        com2about = new Command("关于...", Command.EXIT, 6);
        cmExit2 = new Command("退出", Command.EXIT, 7);
        
        choiceGroupIndex = fmMain2.append(cgbus);
        cxindex = fmMain2.append(cx1);
        fmMain2.addCommand(com2cx);
        fmMain2.addCommand(com2hcity);
        fmMain2.addCommand(com2about);
        fmMain2.addCommand(com2help);
        fmMain2.addCommand(com2go);
        fmMain2.addCommand(comtuijian);
        fmMain2.addCommand(cmExit2);
        
        display = FakeDisplay.getDisplay(this);
        fmMain2.setCommandListener(this);
        fmMain2.setItemStateListener(this);
        display.setCurrent(fmMain2);

      }
      else if (c == com2help)
      {
        Form f = new Form("掌上公交 - 帮助说明");
        backlCmd3 = new Command("返回", Command.BACK, 1);
        StringItem shelpsm = new StringItem("掌上公交 - 帮助说明", "<1>. 线路查询请输入数字即可，如11\n<2>. 站点查询最好不要带城市名，如北京航空航天大学，只输入航空航天大学即可，输入也不能太简如北航\n<3>. 站到站查询同<2>\n<4>. 当城市的数据大于500K或公交线路大于2000条(如北京、上海)，查询过程中会稍有些慢\n<5>. 所有支持java的手机均可使用掌上公交\n<6>. 使用全免费，数据都在程序中，查询过程不费流量\n掌上公交网站：www.transit-app.example", Item.PLAIN);
        f.addCommand(backlCmd3);
        f.append(shelpsm);
        display = FakeDisplay.getDisplay(this);
        f.setCommandListener(this);
        display.setCurrent(f);
      } 
      else if (c == com2go)
      {
        try
        {
          platformRequest("http://wap.transit-app.example/");
        }
        catch (ConnectionNotFoundException e)
        {
          e.printStackTrace();
        }
      } 
      else if (c == com2about)
      {
        Form f = new Form("关于掌上公交");
        backlCmd3 = new Command("返回", Command.BACK, 1);
        StringItem shelpsm = new StringItem("关于掌上公交", "掌上公交,手机上最好的公交查询软件,掌上公交让您出门更容易．掌上公交支持路线查询、站点查询、站到站查询。\n可查询全国300多个地级市的公交路线,所有支持java的手机均可使用。\n使用完全免费，数据都在程序中，查询过程不费流量。\n\n如果您使用得好,请帮宣传一下,谢谢您的支持．(掌上公交)", Item.PLAIN);
        StringItem i2 = new StringItem("", "www.transit-app.example", Item.HYPERLINK);
        f.append(shelpsm);
        f.append(i2);
        f.addCommand(backlCmd3);
        display = FakeDisplay.getDisplay(this);
        f.setCommandListener(this);
        display.setCurrent(f);
      } 
      else if (c == com2hcity)
      {
        // Goes back without rereading the province file; commitsheng rebuilds the city screen from
        // the current selection.
        display = FakeDisplay.getDisplay(this);
        fmMainsheng.setCommandListener(this);
        display.setCurrent(fmMainsheng);
      } 
      else if (c == comtuijian)
      {
        // List rows are matched by index in gourl, so row order must match its branches.
        String[] list1 = { "UCWEB:最好用的手机浏览器", "360手机卫士:手机安全及隐私保护" };
        this.listbb = new List("手机必备软件", List.IMPLICIT, list1, null);
        com360 = new Command("360手机卫士", Command.ITEM, 1);
        comxia = new Command("下载", Command.ITEM, 1);
        xiafh = new Command("返回", Command.BACK, 1);
        listbb.addCommand(comxia);
        listbb.addCommand(xiafh);
        display = FakeDisplay.getDisplay(this);
        listbb.setCommandListener(this);
        display.setCurrent(listbb);
      }

      
      // Separate chain; comxia fires from the recommended list, com2cx from the query form.
      if (c == comxia)
        gourl(listbb.getSelectedIndex());
      else if (c == com2cx) {
        String cxbus;
        String cxntent;
        // The mode is chosen by comparing the selected label text, so these strings must match the
        // ones appended to cgbus.
        cxbus = cgbus.getString(cgbus.getSelectedIndex());
        cxntent = cx1.getString();
        
      	// Checks run on the untrimmed text, so a leading or trailing space is rejected too, and
      	// each rejection returns before the progress line is added.
      	if (cxntent.length() < 1)
	    {
	      MsgBox("请输入查询内容！","提示");
	      return;
	    }

	    if (cxntent.indexOf(" ") != -1)
	    {
	      MsgBox("请不要输入空格或回车换行！","提示");
	      return;
	    }

	    if (cxntent.indexOf("\n") != -1)
	    {
	      MsgBox("请不要输入空格或回车换行！","提示");
	      return;
	    }

	    // Fresh vectors per query, so results from an earlier query never mix in.
	    rs = new Vector();
	    rs1 = new Vector();
	    rs2 = new Vector();
        
	    String cxfname = "/bus/" + this.thcitypy +".txt";
    	// Throws NumberFormatException for a non-numeric city code; nothing in this method catches
    	// it.
    	int cxnum = Integer.parseInt(this.thcitypy);
    	String cxstr = "";
        InputStream is;        
     
        if (cxbus.equals("线路查询")) {
             	
           	// Added before the scan so the user sees progress; it stays on fmMain2 until backlCmd
           	// or chongCmd deletes it.
           	cxit = new StringItem("", "稍等，正在查询..", Item.PLAIN);
			addcxit =fmMain2.append(cxit);
			cxntent = cx1.getString().trim();

		is = null;
	    try
	    {
	    	int c2=0;
	    	is = MultiME.getResourceAsStream(this.getClass(), cxfname, "buscx");
                byte[] bs = readAll(is);
	        is.close();
	    	cxstr = new String(bs,"UTF-8");
	        // Each line is "field0|field1|field2": field 0 is matched by line queries, field 2 by
	        // stop queries, and field 1 is shown next to field 0 in the list.
	        String line[] = split(cxstr, "\n");
	        for (String temp: line)
	        {
	           temp = temp.trim();
	           String recs[] = split(temp, "|");
	              
                   // A query of only digits is compared as a whole number against the numbers in
                   // field 0, so "1" does not match route "11"; any other query is a plain
                   // substring test.
                   if(checknum(cxntent)==1)
	            {		           
	              String resnum = recs[0];
	              // For example field 0 "K12x3" gives ",12,3", whose split parts "", "12" and "3"
	              // are each compared with the query; a name holding the same number twice adds
	              // the line twice.
	              resnum =renum(resnum);
	              if(!resnum.equals("")){
	                String gg[] = split(resnum, ",");
                     	  for(int ui =0; ui < gg.length; ui++) {
	                    if(gg[ui].equals(cxntent)) {
	                    rs.addElement(recs[0]);
	                    rs1.addElement(recs[1]);
	                    rs2.addElement(recs[2]);
                            }
                         }
	              }
	            }
	            else{
	            // A line too short to have three fields throws on recs[1] or recs[2], and the
	            // catch below ends this file's scan; matches found before it are kept.
	            if (recs[0].indexOf(cxntent) != -1)
	            {
	              rs.addElement(recs[0]);
	              rs1.addElement(recs[1]);
	              rs2.addElement(recs[2]);
	            }
	            }
	            // The three checks cycle the text every 100 lines: 0 gives six dots, 100 two, 200
	            // four, then 300 repeats six.
	            if (c2 % 300 == 100) {
	              cxit.setText("稍等，正在查询..");
	            }
		    if (c2 % 300 == 200) {
	              cxit.setText("稍等，正在查询....");
	            }
	            if (c2 % 300 == 0) {
	              cxit.setText("稍等，正在查询......");
	            }
	          
	            c2++;
	        }
	    }
	    catch (Exception ex) {
	    	ex.printStackTrace();
	    } finally {
	    	is = null;
	    }
	    // For city codes below 5, a second file "<code>a1.txt" is scanned with the same rules, and
	    // its matches are appended after the first file's.
	    if (cxnum < 5)
	    {
	      String cxfnamea1;
	      cxfnamea1="/bus/" + this.thcitypy + "a1.txt";
	      is = null;
	      try
	      {
		int c2=0;    
	      	is = MultiME.getResourceAsStream(this.getClass(),cxfnamea1, "buscx");
                byte[] bs = readAll(is);
	        is.close();
	      	cxstr = new String(bs,"UTF-8");
	        String line[] = split(cxstr, "\n");
	        for (String temp: line)
	        {
	          temp = temp.trim();
	          String recs[] = split(temp, "|");
	          if(checknum(cxntent)==1)
	            {		           
	              String resnum = recs[0];
	              resnum =renum(resnum);
	              if(!resnum.equals("")){
	                String gg[] = split(resnum, ",");
                     	  for(int ui =0; ui < gg.length; ui++) {
	                    if(gg[ui].equals(cxntent)) {
	                    rs.addElement(recs[0]);
	                    rs1.addElement(recs[1]);
	                    rs2.addElement(recs[2]);
                            }
                         }
	              }
	            } 
	            else {
	          if (recs[0].indexOf(cxntent) != -1)
	          {
	            rs.addElement(recs[0]);
	            rs1.addElement(recs[1]);
	            rs2.addElement(recs[2]);
	          }
	            }
	          if (c2 % 300 == 100) {
	            cxit.setText("稍等，正在查询..");
	          }
	          if (c2 % 300 == 200) {
	            cxit.setText("稍等，正在查询....");
	          }
	          if (c2 % 300 == 0) {
	            cxit.setText("稍等，正在查询......");
	          }
	          
	          c2++;
	        }
	      }
	      catch (Exception ex) {
	    	  ex.printStackTrace();
	      } finally {
	      	is = null;
	      }
	    }
          }
	    else if (cxbus.equals("站点查询"))
	    {
	    	cxit = new StringItem("", "稍等，正在查询..", Item.PLAIN);
			addcxit = fmMain2.append(cxit);
			// Stop mode matches the trimmed query as a substring of field 2.
			cxntent = cx1.getString().trim();

			is = null;
		    try
		    {
			  int c2=0;
		      is = MultiME.getResourceAsStream(this.getClass(), cxfname, "buscx");
	          byte[] bs = readAll(is);
		      is.close();
		      cxstr = new String(bs,"UTF-8");
		      String line[] = split(cxstr, "\n");
		      for (String temp: line)
		      {
		        temp = temp.trim();
		        String recs[] = split(temp, "|");
		        if (recs[2].indexOf(cxntent) != -1)
		        {
		          rs.addElement(recs[0]);
		          rs1.addElement(recs[1]);
		          rs2.addElement(recs[2]);
		        }
		        if (c2 % 300 == 100) {
		        	cxit.setText("稍等，正在查询..");
		        }
		        if (c2 % 300 == 200) {
		        	cxit.setText("稍等，正在查询....");
		        }
		        if (c2 % 300 == 0) {
		        	cxit.setText("稍等，正在查询......");
		        }
		        
		        c2++;
		      }
		    }
		    catch (Exception ex) {
		    	ex.printStackTrace();
		    } finally {
		    	is = null;
		    }
		    
		    // Same second-file rule as line queries.
		    if (cxnum < 5)
		    {
			  String cxfnamea1;
			  cxfnamea1="/bus/" + this.thcitypy + "a1.txt";
			  is = null;
			  try
			  {
                  int c2=0;
			      is = MultiME.getResourceAsStream(this.getClass(), cxfnamea1, "buscx");
		          byte[] bs = readAll(is);
			      is.close();
			      cxstr = new String(bs, "UTF-8");
			      String line[] = split(cxstr, "\n");
			      for (String temp: line)
			      {
			          temp = temp.trim();
			          String recs[] = split(temp, "|");
			          if (recs[2].indexOf(cxntent) != -1)
			          {
			            rs.addElement(recs[0]);
			            rs1.addElement(recs[1]);
			            rs2.addElement(recs[2]);
			          }
			          if (c2 % 300 == 100) {
			        	cxit.setText("稍等，正在查询..");
			          }
			          if (c2 % 300 == 200) {
			        	cxit.setText("稍等，正在查询....");
			          }
			          if (c2 % 300 == 0) {
			        	cxit.setText("稍等，正在查询......");
			          }
			          
			          c2++;
			      }
			  }
			  catch (Exception ex){
			       	ex.printStackTrace();
			  } finally {
			  	is = null;
			  }
		    }
		     //站点查询
	    }
        else if (cxbus.equals("站到站查询"))
        {
	    	// cx2 exists here because choosing this mode in itemStateChanged appends it; its
	    	// checks run before the progress line is added, so an early return leaves fmMain2
	    	// unchanged.
	    	String lz = cx2.getString().trim();
	        if (lz.length() < 1)
		    {
		      MsgBox("请输入终站点名称！", "提示");
		      return;
		    }

		    if (lz.indexOf(" ") != -1)
		    {
		      MsgBox("请不要输入空格或回车换行！", "提示");
		      return;
		    }

		    if (lz.indexOf("\n") != -1)
		    {
		      MsgBox("请不要输入空格或回车换行！", "提示");
		      return;
		    }
	    	
	    	cxit = new StringItem("", "稍等，正在查询..", Item.PLAIN);
			addcxit = fmMain2.append(cxit);
        	String lq = cx1.getString().trim();

			is = null;
		    try
		    {
			  int c2=0;
		      is = MultiME.getResourceAsStream(this.getClass(), cxfname, "buscx");
	          byte[] bs = readAll(is);
		      is.close();
		      cxstr = new String(bs, "UTF-8");
		      String line[] = split(cxstr, "\n");
		      for (String temp : line)
		      {
		        temp = temp.trim();
		        String recs[] = split(temp, "|");
		        // Both stop names must appear somewhere in field 2, in either order; their order
		        // along the route is not checked.
		        if ((recs[2].indexOf(lq) != -1) && (recs[2].indexOf(lz) != -1))
		        {
		          rs.addElement(recs[0]);
		          rs1.addElement(recs[1]);
		          rs2.addElement(recs[2]);
		        }
		        if (c2 % 300 == 100) {
		      	  cxit.setText("稍等，正在查询..");
		        }
		        if (c2 % 300 == 200) {
		      	  cxit.setText("稍等，正在查询....");
		        }
		        if (c2 % 300 == 0) {
		      	  cxit.setText("稍等，正在查询......");
		        }
		        
		        c2++;
		      }
		    }
		    catch (Exception ex){
		    	ex.printStackTrace();
		    } finally {
		    	is = null;
		    }
            if (cxnum < 5)
		    {
			  String cxfnamea1;
			  cxfnamea1="/bus/" + this.thcitypy + "a1.txt";
			  is = null;
			  try
			  {
                  int c2=0;
			      is = MultiME.getResourceAsStream(this.getClass(), cxfnamea1, "buscx");
		          byte[] bs = readAll(is);
			      is.close();
			      cxstr = new String(bs,"UTF-8");
			      String line[] = split(cxstr, "\n");
			      for (String temp: line)
			      {
			        temp = temp.trim();
			        String recs[] = split(temp, "|");
			        if ((recs[2].indexOf(lq) != -1) && (recs[2].indexOf(lz) != -1))
			        {
			          rs.addElement(recs[0]);
			          rs1.addElement(recs[1]);
			          rs2.addElement(recs[2]);
			        }
			        if (c2 % 300 == 100) {
			      	  cxit.setText("稍等，正在查询..");
			        }
			        if (c2 % 300 == 200) {
			      	  cxit.setText("稍等，正在查询....");
			        }
			        if (c2 % 300 == 0) {
				      	  cxit.setText("稍等，正在查询......");
				    }
			        
			        c2++;
			      }
			    }
				catch (Exception ex) {
			    	ex.printStackTrace();
				} finally {
					is = null; 
				}
		    }
	        
           //站到站
        }
		cxit.setText("稍等，正在查询........");
		list = new List("掌上公交查询结果(" + thcity + ")", List.IMPLICIT);
		
		// Local count that hides the tn field; the field is not changed here.
		int tn = rs.size();
		for (int ii = 0; ii < tn; ii++)
		{
		  // A full-width space separates field 0 and field 1 in each row.
		  String bname = rs.elementAt(ii).toString() + "　" + rs1.elementAt(ii).toString();
		  list.append(bname, null);
		}
		viewCmd = new Command("查看", Command.SCREEN, 1);
		backlCmd = new Command("返回", Command.BACK, -1);
		list.addCommand(backlCmd);
		// With no match the list gets one placeholder row and no view command; the SELECT_COMMAND
		// branch checks rs.size() so that row opens nothing.
		if (tn == 0) {
		  list.append("对不起,没有找到,请重新查询", null);
		}
		else {
		  list.addCommand(viewCmd);
		}
		display = FakeDisplay.getDisplay(this);
		list.setCommandListener(this);
		display.setCurrent(list);
      }
      else if (c == viewCmd) {
        // Row index equals vector index because the list was filled from rs in order; the
        // placeholder row never reaches here, since viewCmd is only added when tn > 0.
        int il = list.getSelectedIndex();

        backlCmd2 = new Command("返回", Command.BACK, -1);
        chongCmd = new Command("重新查询", Command.SCREEN, 1);
        // The same detail form is built in the SELECT_COMMAND branch; changes must be made in both
        // places.
        String tl = thcity + rs.elementAt(il).toString() + "公交路线";
        String st = rs1.elementAt(il).toString() + "\n" + rs2.elementAt(il).toString() + "\n(掌上公交www.transit-app.example)";
        tb = new Form(tl);
        StringItem busp = new StringItem(tl, st, Item.PLAIN);

        tb.append(busp);

        tb.addCommand(backlCmd2);
        tb.addCommand(chongCmd);
        tb.setCommandListener(this);
        display.setCurrent(tb);
      }
      else if (c == backlCmd) {
        // Removes the progress line added by the query, so repeated queries do not stack progress
        // lines.
        fmMain2.delete(addcxit);
        display = FakeDisplay.getDisplay(this);
        fmMain2.setCommandListener(this);
        fmMain2.setItemStateListener(this);
        display.setCurrent(fmMain2);
    }
      else if (c == backlCmd3) {
        display = FakeDisplay.getDisplay(this);
        fmMain2.setCommandListener(this);
        fmMain2.setItemStateListener(this);
        display.setCurrent(fmMain2);
      }
      else if (c == backlCmd2) {
        display = FakeDisplay.getDisplay(this);
        list.setCommandListener(this);
        display.setCurrent(list);
      }
      else if ((c == chongCmd) || (c == xiafh)) {
        if (c == chongCmd) {
          fmMain2.delete(addcxit);
        }

        display = FakeDisplay.getDisplay(this);
        fmMain2.setCommandListener(this);
        fmMain2.setItemStateListener(this);
        display.setCurrent(fmMain2);
      }
      else if(c == List.SELECT_COMMAND) {
        // Implicit lists fire SELECT_COMMAND, and d tells whether the result list or the
        // recommended-apps list sent it. The "not found" row has no route behind it.
        if ( d.equals(list) && rs.size() > 0){
           // Same detail build as the viewCmd branch.
           int il = list.getSelectedIndex();
       
           backlCmd2 = new Command("返回", Command.BACK, -1);
           chongCmd = new Command("重新查询", Command.SCREEN, 1);
           String tl = thcity + rs.elementAt(il).toString() + "公交路线";
           String st = rs1.elementAt(il).toString() + "\n" + rs2.elementAt(il).toString() + "\n(掌上公交www.transit-app.example)";
           tb = new Form(tl);
           StringItem busp = new StringItem(tl, st, Item.PLAIN);

           tb.append(busp);

           tb.addCommand(backlCmd2);
           tb.addCommand(chongCmd);
           tb.setCommandListener(this);
           display.setCurrent(tb);

        }
        // A selection in the recommended list opens the link for that row, like the download
        // command.
        if ( d.equals(listbb)){
           gourl(listbb.getSelectedIndex());
        }
      }
    }

    /**
     * Index 0 and 1 select the links for the two recommended-list rows; any other index leaves url
     * null and passes it to platformRequest unchanged.
     */
    public void gourl(int aa)
    {
      String url = null;

      if (aa == 0) {
        url = "http://down2.uc.cn/?f=YOUR_PARTNER_ID&url=&title=";
      }
      if (aa == 1) {
        url = "http://wap.360.cn/partner/zsgj.wml";
      }
      try {
        platformRequest(url);
      }
      catch (ConnectionNotFoundException ce) {
        ce.printStackTrace();
      }
    }

    /**
     * fmMain also sends its city ChoiceGroup here, but city names match none of the three labels,
     * so nothing changes; a TextField change fails the cast and is ignored by the catch.
     */
    public void itemStateChanged(Item item)
    {
        try
        {
          ChoiceGroup cc = (ChoiceGroup)item;
          String abpx = cc.getString(cc.getSelectedIndex());
          if (abpx.equals("线路查询")) {
            cx1.setLabel("请输入线路名");
            // Leaving stop-to-stop mode removes cx2 and resets the marker so it can be appended
            // again later.
            if (this.cxindex2 != 0) {
              fmMain2.delete(cxindex2);
              cxindex2 = 0;
            }
          } else if (abpx.equals("站点查询")) {
            cx1.setLabel("请输入站点名");
            if (this.cxindex2 != 0) {
              fmMain2.delete(cxindex2);
              cxindex2 = 0;
            }
          } else if (abpx.equals("站到站查询")) {
            cx1.setLabel("开始站点名");
            // The marker keeps a second field from being appended when the mode is reselected; the
            // append index is at least 2.
            if (this.cxindex2 == 0) {
              cx2 = new TextField("终点站点名", "", 50, TextField.ANY);
              cxindex2 = fmMain2.append(cx2);
            }
          }
        }
        catch (ClassCastException ce) {
        }
    }

    /**
     * The message stays until the user dismisses it.
     */
    void MsgBox(String s, String st)
    {
      // The alert goes to the current display, so it shows over whichever screen raised it.
      Alert alert = new Alert(st);
      alert.setType(AlertType.CONFIRMATION);
      alert.setTimeout(Alert.FOREVER);
      alert.setString(s);
      display.setCurrent(alert);
    }

    /**
     * Reads the stream to its end. available() may report less than the whole resource, and
     * one read() may return less than it asks for.
     */
    static byte[] readAll(InputStream is) throws IOException
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = is.read(buf)) != -1) {
        bytes.write(buf, 0, n);
      }
      return bytes.toByteArray();
    }

    /**
     * Splits on every occurrence of the separator and keeps empty pieces. For example "a|b|c" on
     * "|" yields "a", "b", "c", while "" yields one empty string and "a," yields "a" and "".
     */
    public static String[] split(String original, String separator) {
      Vector nodes = new Vector();

      // Each piece is the text between head and the next separator; head then moves past the
      // separator.
      int index = original.indexOf(separator);
      int head = 0;
      while ((index < original.length()) && (index != -1)) {
        nodes.addElement(original.substring(head, index));
        head = index + separator.length();
        index = original.indexOf(separator, index + separator.length());
      }

      // For one-character separators, head + 1 - 1 is just head, so this adds the text after the
      // last separator, or the whole string when none was found.
      nodes.addElement(original.substring(head + 1 - separator.length()));

      String[] result = new String[nodes.size()];

      for (int i = 0; i < nodes.size(); i++) {
        result[i] = ((String)nodes.elementAt(i));
      }
      return result;
    }

    /**
     * Returns 1 when every character is a digit and 0 at the first non-digit; an empty string
     * returns 1, but callers only pass text already checked to be non-empty.
     */
    public static int checknum(String s)
    {
        int yh = 1;
        for (int si = 0; si < s.length(); si++) {
            char nums = s.charAt(si);
	       if (!Character.isDigit(nums))
                {
                yh = 0;
                break;
                }
        }
        return yh;
    }

//提取字符串中的数字，连续的数字相连，被其他字符隔开处以逗号分隔
    public static String renum(String olre) 
    {
            String nanum="";
            // offset is 1 while the previous character was a digit (or at the start) and 0
            // otherwise; a digit after a non-digit starts a new comma-separated number. For
            // example "12a3" gives "12,3", and "x5" gives ",5" because the leading non-digit
            // clears offset.
            int offset=1;
            for (int si = 0; si < olre.length(); si++) {
            char nums = olre.charAt(si);
            if (Character.isDigit(nums))
            {
            String curnum=String.valueOf(nums);
            if (offset==1)
              nanum=nanum+curnum;
            else
              nanum=nanum+","+curnum;
              offset=1;
            }
            else 
           offset=0;
        }
        return nanum;
    }

    /**
     * Repeats the static initializer's notification to the host.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("buscx");
    }

    /**
     * Empty; nothing static needs clearing.
     */
    public static void staticSuperCleaningRoutine()
    {
    }
}

/*
 * Drives a serial link to one of two kinds of device, chosen by setdevice before openPort: device
 * 0 at 115200 baud and device 1 at 57600 baud. Received chunks arrive as message 257 on a handler
 * built by openPort and go to the matching decoder instance. Finished frames go to the FCWSIF
 * context through callback, and every partial buffer also goes to rawcallback. Configuration runs
 * on worker threads that send a command, poll a flag or decoder state set by the receive handler,
 * check the reply text in cmdString, and report the outcome as a string through errorcallback. A
 * one-second timer counts down a watchdog that accepted frames reset, and the many getters forward
 * to whichever decoder deviceflag selects.
 */
package com.pelledor.lib.fcws;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The serial port and receive handler live in static fields, so a second instance calling openPort
 * closes and replaces the port opened by the first.
 */
public class FCWSSetting extends Handler {

    /**
     * Working copy of the frame just completed; it is cleared again after each frame is handled.
     */
    private String CompleteDataString = "";
    /**
     * Last accepted frame or command reply. For device 0 it is comma-separated hex from bytesHex,
     * and for device 1 it is UTF-8 text. The worker threads read replies from here.
     */
    private String cmdString = "";

    /**
     * Defaults to 0. Any value other than 0 or 1 makes openPort fail and makes the getters return
     * their empty defaults.
     */
    private  int deviceflag;
	private  Context mContext;
	private static SerialPortControl mSPC = null ;
	private static Handler uartDataRecvHandler = null;
	/**
	 * Running byte count handed to and returned by ADASdecode.dataReceive for device 0; it is set
	 * back to 0 each time a frame completes.
	 */
	public static int totalcount = 0;

 public  FCWSIF fcwsif;


    /**
     * The context must implement FCWSIF, or this cast throws ClassCastException.
     */
    public FCWSSetting(Context context) {
        mContext = context;
        fcwsif = (FCWSIF)context;
    }

 /**
  * Returns true only when the port opens at the baud rate deviceflag selects; on any failure the
  * watchdog timer started here is stopped again.
  */
 public boolean openPort(String com)
 {
    // Creating the receive handler is what creates mSPC, so write must not be called before
    // openPort. A port and timer from an earlier openPort are closed first.
    closePort();
    createRxHandler();
    // A daemon timer, so it does not keep the process alive. Its first tick runs at once and the
    // rest run every 1000 ms.
    timer = new Timer(true);
    timer.schedule(new MyDetectTask(), 0, 1000);

		    if (mSPC != null)
		    {
		     if(deviceflag==0)
		     {
		         	// A non-null result from SerialPortControl.openPort counts as success, and
		         	// only then is read called.
		         	if(mSPC.openPort(com, 115200, 8, 1, "None")!= null)
				{
              			mSPC.read();
               			return true;
			}
		     }
		     else if(deviceflag==1)
		     {
		         	if(mSPC.openPort(com, 57600, 8, 1, "None")!= null)
				{
              			mSPC.read();
               			return true;
			}		      
		     }
		    }
         stop();
         return false;
}


public static void write(byte[] wrdata) {
		mSPC.write(wrdata);
}


/**
 * Works even before any openPort, because mSPC is checked for null; it also cancels the watchdog
 * timer.
 */
public void closePort() {
		if (mSPC != null) {
			mSPC.closePort();
		}
                stop();
}

/**
 * Returns the last accepted frame or reply in the form described at cmdString.
 */
public String getCmdData() {
		return cmdString;
}

/**
 * Replaces the static handler and builds a new SerialPortControl tied to it. The previous mSPC
 * reference is dropped, so closePort has to run first, as openPort does.
 */
private void createRxHandler() {
		uartDataRecvHandler = new Handler() {
                     

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// serial data received
				case 257:
					byte[] buffer = (byte[]) msg.obj;
					int size = msg.arg1;
									
				  if (deviceflag==0)
                                  {

                                  // cmdflag is false for the normal stream kept in totaldata.
                                  // setThread sets it true so that replies are read from cmddata
                                  // instead.
                                  if(ADASdecode.cmdflag==false)
                                  {     
                                        // dataReceive takes the running count and returns the new
                                        // one; ADASFlag true marks a complete frame.
                                        totalcount=ADASdecode.dataReceive(buffer, size,totalcount);
                                        fcwsif.rawcallback(bytesHex(ADASdecode.totaldata));
                                        if(ADASdecode.ADASFlag==true)
                                        {
                                            CompleteDataString=bytesHex(ADASdecode.totaldata);
                                            totalcount=0;	 
	                                // bytesHex puts commas between pairs, so a two-character match
	                                // can only be a whole byte. Each test therefore asks whether
	                                // some byte equals E0, 0E, E1 or 0B. For example,
	                                // "7E,E0,0E,E1,0B" passes. A frame that fails neither calls
	                                // callback nor resets the watchdog.
	                                if((CompleteDataString.indexOf("E0")!=-1)&&(CompleteDataString.indexOf("0E")!=-1)&&(CompleteDataString.indexOf("E1")!=-1)&&(CompleteDataString.indexOf("0B")!=-1))
	                                {    if (!(cmdString.equals(CompleteDataString)))
                                             {
                                                 cmdString = CompleteDataString;
                                                 fcwsif.callback(ADASdecode.totaldata);
			                  }
                                            TIME_RESET();
                                            CompleteDataString="";
               			         }         	                                 
                                        
                                        }
                                      }
                            		  else
                            		  {
                                          // In command mode the reply replaces cmdString without
                                          // the byte checks and without callback, so setThread can
                                          // inspect it.
                                          totalcount=ADASdecode.dataReceive(buffer, size,totalcount);
                                          fcwsif.rawcallback(bytesHex(ADASdecode.cmddata));

                                       if(ADASdecode.ADASFlag==true)
                                        {
                                            CompleteDataString=bytesHex(ADASdecode.cmddata);
                                            totalcount=0;	
                                            cmdString = CompleteDataString;
                                            TIME_RESET();
                                            CompleteDataString="";
				        }
                            		  }

                              }
                                else if(deviceflag==1)
			        {
                                       // Device 1 bytes accumulate in neolecdecode.list, and every
                                       // non-empty state is reported raw, not only complete
                                       // frames.
                                       neolecdecode.dataReceive(buffer, size);
                                       if(!neolecdecode.list.isEmpty())
                                       {   
                                           byte[] total_data=get(neolecdecode.list);
                                           fcwsif.rawcallback(bytesHex(total_data));
                                       if(neolecdecode.fcwsDataFlag==true)
                                         { 
                                             // The list is cleared only when the head check
                                             // passes; otherwise bytes keep accumulating for the
                                             // next chunk.
                                             if( neolecdecode.checkFcwsHead(total_data))
                                             {
                                              neolecdecode.list.clear();
                                              CompleteDataString=byteArrayToAscii(total_data);
                                              cmdString = CompleteDataString;
                                              // Replies such as "$AS_BOX_STOP_REPORT" or
                                              // "$AS_PARA=..." raise cmdback, which writeThread
                                              // and readThread poll; any other accepted frame
                                              // lowers it.
                                              if(CompleteDataString.contains("BOX")||CompleteDataString.contains("PARA"))
                                               cmdback = true;
                                              else cmdback = false; 
                                              neolecdecode.fcwsDataFlag=false;
                                              fcwsif.callback(total_data);
                                              TIME_RESET();
                                              CompleteDataString="";
                                              }
                                       }
                                       }

				}

				}

				super.handleMessage(msg);

			}
		};

		if (uartDataRecvHandler != null) {
			// Data received by mSPC is delivered to this handler, which ties reception to the
			// decoders above.
			mSPC = new SerialPortControl(mContext, uartDataRecvHandler);
		}

}

/**
 * Copies the list into a byte array of the same length. Each element must unbox as a Byte; an
 * exception stops the copy and leaves the remaining positions at 0.
 */
private byte[] get(ArrayList list)
{

        byte [] temp = new byte[list.size()];
	try
	{
		for (int i = 0; i < list.size(); i++)
		{
			temp[i] = (byte) list.get(i);
		}
	}catch(Exception e){}
	return temp;
}


/**
 * Decodes the bytes as UTF-8 and returns "" if that encoding is reported unsupported.
 */
private String byteArrayToAscii(byte[] b)
{
		String fec = "";

		try
		{
			fec = new String(b, "UTF-8");
		}catch (UnsupportedEncodingException e){}

		return fec;
}
    	/*
	* hexEncode
	*
	* 将字节数组转换为十六进制字符串
	*
	*/
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte is masked with 0xFF, then its high and low nibbles index hexArray. For example, -1
     * becomes 255, which gives "FF". The pairs are joined with commas and the last pair gets none,
     * so {0x7E,0x02,0xA0} gives "7E,02,A0". The array needs at least one byte, because the last
     * pair is read from length minus 2.
     */
    public String bytesHex(byte[] decBytes){
         char[] hexChars = new char[decBytes.length * 2];  

        for ( int j = 0; j < decBytes.length; j++ ) {        

            int v = decBytes[j] & 0xFF;        

            hexChars[j * 2] = hexArray[v >>> 4];        

            hexChars[j * 2 + 1] = hexArray[v & 0x0F];       

        }
        String out="";        
        for(int i=0;i<hexChars.length-2;i+=2)
         {
            out=out+new String(hexChars, i, 2)+",";
         }
        out=out+new String(hexChars, hexChars.length - 2, 2);

         return out;  
    }

 /**
  * Must be called before openPort, because the baud rate and the receive branch read it; it also
  * chooses the decoder that the getters use.
  */
 public void setdevice(int Device)
 {
     deviceflag=Device;

 }

  /**
   * Every value other than 0 goes to neolecdecode here, whereas the getters return defaults for
   * values other than 0 and 1.
   */
  public boolean decodedata(byte[] data){

       if(deviceflag==0)
          return ADASdecode.decode(data);
       else  
         return neolecdecode.decode(data);

 }


 /**
  * Always acts on the neolecdecode instance, whatever deviceflag holds.
  */
 public void reset_km(){
   
     neolecdecode.reset_km();
 
 }




  /**
   * These fields share their names with their types, so in expressions such as ADASdecode.cmdflag
   * Java resolves the name to the field. Every decoder access in this class therefore goes through
   * this instance's own decoders.
   */
  ADASdecode ADASdecode=new ADASdecode();
  neolecdecode neolecdecode=new neolecdecode();

  /**
   * Starts the two-step device 0 set sequence on a new thread, with 500 passed on to
   * ADASdecode.settime. The result comes back through errorcallback as "cmd timeout", "set error"
   * or "set done".
   */
  public void setFTperiod(){
         setflg=true;
       setThread set=new setThread(500);
	 set.start(); 
  }

 /**
  * Sends the stop command without waiting for any reply; Sendstart below does the same with the
  * start command.
  */
 public void Sendstop(){
         neolecdecode.Sendcmd( stopcmd);
	
   }
  public void Sendstart(){
          neolecdecode.Sendcmd(startcmd);
	
   }

   

   /**
    * The result arrives through errorcallback as "cmd timeout", "stop error", "read error", "write
    * error", "set error" or "set done".
    */
   public void setpara(neolecdecode.parameter para)
   {
  
        writeflag=true;
        writeThread wt=new writeThread(para);
	wt.start();
   }


    /**
     * The result arrives through errorcallback, and "read done" means get() now holds the values
     * read.
     */
    public void readpara(){
        readflag=true;
	 readThread read=new readThread();
	 read.start();
   }

        /**
         * Returns the parameter set that readThread fills through neolecdecode.cmddecode.
         */
        public neolecdecode.parameter get()
        {
                 neolecdecode.r.logout();
                return neolecdecode.get();
        }


    private Timer timer;
    private boolean cmdback=false;
    private boolean readflag=false;
    private boolean writeflag=false;
    public boolean setflg=false;
    /**
     * Poll counter shared by all three worker threads; each wait loop resets it to 0 first.
     */
    private int count=0;
    /**
     * Watchdog ticks left. At one tick per second, 120 ticks are roughly two minutes without an
     * accepted frame.
     */
    private int TIME_OUT=120;
   
    /**
     * Sends fulltime, then settime(time), checking the device 0 reply after each; one successful
     * pass clears setflg and ends the loop.
     */
    private class setThread extends Thread {   
         
         private int time;
         setThread(int time_set){
     
          time=time_set;
         }

	public void run() {   
            super.run();   
             while (setflg) {   
               
               // Set before sending so that the reply is collected in cmddata, not handled as a
               // normal frame.
               ADASdecode.cmdflag=true;
               ADASdecode.Sendcmd(fulltime);
               count=0;
               // Waits for ADASFlag at most 6 sleeps of 200 ms, about 1.2 s: count reaches 6,
               // which is over 5, and the loop breaks.
               while(ADASdecode.ADASFlag==false)
               {

                 try {
                       Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                     count++;
                  if(count>5)  break;

               }

                if(ADASdecode.ADASFlag==false)
                {
                    ADASdecode.cmdflag=false;
                    fcwsif.errorcallback("cmd timeout");
                    return;
                }
                else if(!(cmdString.contains("7E,02,A0,00")))
                {
                   ADASdecode.cmdflag=false;
                   fcwsif.errorcallback("set error");
                   return;
               }
               else
               {  
                  // The second reply also goes into cmddata and cmdString; after it the normal
                  // frame branch takes over again.
                  ADASdecode.Sendcmd(ADASdecode.settime(time));
                  count=0;
                  // The second wait is shorter, at most 6 sleeps of 100 ms, about 0.6 s.
                  while(ADASdecode.ADASFlag==false)
                   {

                     try {
                           Thread.sleep(100);
                          } catch (InterruptedException e) {
                          }
                     count++;
                     if(count>5)  break;

                   }
                     // Cleared before the result check, so normal frame handling resumes on every
                     // outcome of the second step.
                     ADASdecode.cmdflag=false;

                     if(ADASdecode.ADASFlag==false)
                     {
                       fcwsif.errorcallback("cmd timeout");
                       return;
                     }
                     else if(cmdString.contains("7E,02,A0,01"))
                     {
                          fcwsif.errorcallback("set error");

                     }
                     else
                     {
                         fcwsif.errorcallback("set done");
                     }

               setflg=false;
              }

             }

        }
   }


   /**
    * Sends stop, reads the current parameters, merges in newpara and writes them, then reads them
    * back to compare and finally sends start. Each step needs a reply that raises cmdback and
    * contains the expected text.
    */
   private class writeThread extends Thread {

          private final neolecdecode.parameter newpara;

          writeThread( neolecdecode.parameter input_s){

          newpara=input_s;

        }
   

	public void run() { 

	    super.run();

            while (writeflag) {

                // Stopping comes first so that the next BOX or PARA frame can be taken as the
                // reply to this command.
                neolecdecode.Sendcmd(stopcmd);
                count=0;
                // At most 6 sleeps of 200 ms, about 1.2 s, before "cmd timeout".
                while(cmdback==false)
                {  
                   try {
                           Thread.sleep(200);
                       } catch (InterruptedException e) {
                        }
                    count++;
                    if(count>5)  break;
                  } 


                  if(cmdback==false)
                  {
                     fcwsif.errorcallback("cmd timeout");
                     return;
                  }
                    else
                    {cmdback = false;
                     if(!(cmdString.contains("$AS_BOX_STOP_REPORT")))
                     { 
                           writeflag=false;
                           fcwsif.errorcallback("stop error");
                           return ;
                     }
                    }


                   // Each command is sent after a 150 ms pause that follows the previous reply.
                   try {Thread.sleep(150);
                       } catch (InterruptedException e) { }
                 
                    neolecdecode.Sendcmd( readcmd);

                    count=0; 
                    while(cmdback==false)
                    {  
                        try {
                           Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                        count++;
                        if(count>5)  break;
                    }  

                    if(cmdback==false)
                    {
                        fcwsif.errorcallback("cmd timeout");
                        // Once the stop has been confirmed, every failure path sends startcmd
                        // before returning.
                        neolecdecode.Sendcmd( startcmd);
                        return;
                    }

                    else
                    {cmdback = false;
                       if(!(cmdString.contains("$AS_PARA=")))
                       {
                          writeflag=false;
                          fcwsif.errorcallback("read error");
                          neolecdecode.Sendcmd( startcmd);

                          return ;
                        }
                    }

                    // updat combines newpara with the current parameter reply held in cmdString.
                    // cm is its hex text, and it is appended after writecmd and compared against
                    // the read-back later.
                    byte data[]=neolecdecode.updat(newpara,cmdString);
                    String cm=neolecdecode.bytesHex(data, 0, data.length);

                  try { Thread.sleep(150);
                    } catch (InterruptedException e) {

                        }

                  neolecdecode.Sendcmd( writecmd+cm);

                    count=0;
                    // The write gets the longest wait, 6 sleeps of 500 ms, about 3 s.
                    while(cmdback==false)
                    {  
                       try {
                          Thread.sleep(500);
                            } catch (InterruptedException e) {
                             }

                      count++;
                     if(count>5)  break;

                    }

                    if(cmdback==false)
                    {
                        fcwsif.errorcallback("cmd timeout");        
                        neolecdecode.Sendcmd( startcmd);
                        return;
                    }

                    else
                    {cmdback = false;
                       if(!(cmdString.contains("$AS_BOX_WR_FINISH")))
                       {
                           writeflag=false;
			   fcwsif.errorcallback("write error");
			   neolecdecode.Sendcmd( startcmd);

                           return ;
                       }
                    }

                   try {Thread.sleep(150);
                       } catch (InterruptedException e) {
                         }

                     neolecdecode.Sendcmd( readcmd);

                   count=0;
                  while(cmdback==false)
                  {
                      try {
                          Thread.sleep(200);
                           } catch (InterruptedException e) {
                            }
                      count++;
                      if(count>5)  break;

                 }

                    if(cmdback==false)
                    {
                       fcwsif.errorcallback("cmd timeout");
                       neolecdecode.Sendcmd( startcmd);
                       return;
                    }
                    else
                    {cmdback = false;
                     	// Splits on '=', CR or LF: "$AS_PARA=ABCD\r\n" gives ["$AS_PARA", "ABCD"],
                     	// because trailing empty strings are dropped. item[1] is therefore the
                     	// payload compared with cm.
                     	String[] item =cmdString.split("=|\n|\r");
		        if(item.length > 1 && item[1].equals(cm))
                        	fcwsif.errorcallback("set done");
                     	else 
                        	 fcwsif.errorcallback("set error");
                    }

                   // Sent after both "set done" and "set error".
                   neolecdecode.Sendcmd( startcmd);
                   writeflag=false;
               }   
       	  }
    }


   /**
    * Sends stop, then reads the parameters and decodes them with cmddecode, then sends start; each
    * reply has to raise cmdback.
    */
   private class readThread extends Thread {   

	public void run() {  
            super.run();   

           while (readflag) {

                  neolecdecode.Sendcmd( stopcmd);
                   count=0;
                    while(cmdback==false)
                    { 
                      try {
                          Thread.sleep(200);
                         } catch (InterruptedException e) {
                         }

                      count++;
                     if(count>5)  break;

                    }                    

                   if(cmdback==false)
                   {  
                      fcwsif.errorcallback("cmd timeout");
                      return;
                   }

                   else
                   {cmdback = false;
                     if(!(cmdString.contains("$AS_BOX_STOP_REPORT")))
                     {
                       readflag=false;
                       fcwsif.errorcallback("stop error");
                       return ;
                     }
                   }

                  try {Thread.sleep(150);
                      } catch (InterruptedException e) { }


                   neolecdecode.Sendcmd(readcmd);

		  count=0;
                  while(cmdback==false)
                  {
                    try {
                           Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    count++;
                   if(count>5)  break;

                  }

                  if(cmdback==false)
                  {
                    fcwsif.errorcallback("cmd timeout");
                    neolecdecode.Sendcmd( startcmd);
                     return;
                   }

                   else
                   {
                    cmdback = false;
                    if(!(cmdString.contains("$AS_PARA=")))
                    {
                      readflag=false;
                      fcwsif.errorcallback("read error");
                      neolecdecode.Sendcmd( startcmd);
                      return ;
                    }
                   }

                 
                  // Parses the "$AS_PARA=" reply into the parameter set that get() returns.
                  neolecdecode.cmddecode(cmdString);
                  neolecdecode.Sendcmd(startcmd);

                  // Lowered again so that a later read or write waits for a fresh reply.
                  cmdback=false;
                  readflag=false;
                  fcwsif.errorcallback("read done");
         }
     }
 }

  
    /**
     * Like the getters below, this reads decoder 0 or decoder 1 by deviceflag and returns "" or
     * false for any other value.
     */
    public String getTimeIndicator(){

        if(deviceflag==0) return ADASdecode.getTimeIndicator();
        else if(deviceflag==1) return neolecdecode.getTimeIndicator();
        else return "";

    }

    public String getSoundtype(){
       if(deviceflag==0)
           return ADASdecode.getSoundtype();
       else if(deviceflag==1)
           return neolecdecode.getSoundtype();
       else
           return "";
           
    }

    public boolean getZeroSpeed(){
       if(deviceflag==0)
          return ADASdecode.getZeroSpeed();
       else if(deviceflag==1)
          return neolecdecode.getZeroSpeed();
       else
          return false;
}   


   public String getHeadwayMeasurement(){

        if(deviceflag==0)
            return ADASdecode.getHeadwayMeasurement();
        else if(deviceflag==1)
            return neolecdecode.getHeadwayMeasurement();
         else
            return "";
    }
    public boolean getHeadwayValid(){

       if(deviceflag==0)
          return ADASdecode.getHeadwayValid();
       else if(deviceflag==1)
          return neolecdecode.getHeadwayValid();
       else 
          return false;
    }

  public String getErrorcode(){
   if(deviceflag==0)
      return ADASdecode.getErrorcode();
   else if(deviceflag==1)
      return neolecdecode.getErrorcode();
   else
      return "";
  }

  public boolean getErrorvalid(){

   if(deviceflag==0)
      return ADASdecode.getErrorvalid();
   else if(deviceflag==1)
       return  neolecdecode.getErrorvalid();
   else
       return false;

  }

  public boolean getMaintenance(){

   if(deviceflag==0)
      return ADASdecode.getMaintenance();
   else if(deviceflag==1)
      return neolecdecode.getMaintenance();
   else
      return false;

  }

  public boolean getFailSafe(){

    if(deviceflag==0)
      return ADASdecode.getFailSafe();
    else if(deviceflag==1)
      return neolecdecode.getFailSafe();
    else
    return false;

  }


   public boolean getFCW(){
    
    if(deviceflag==0)
        return ADASdecode.getFCW();
    else if(deviceflag==1)
        return neolecdecode.getFCW();
    else
        return false;
     
  }

   public boolean getLDWleft(){
    
    if(deviceflag==0)
        return ADASdecode.getLDWleft();
    else if(deviceflag==1)
        return neolecdecode.getLDWleft();
    else
        return false;
     
  }


 public boolean getLDWright(){
    
    if(deviceflag==0)
        return ADASdecode.getLDWright();
    else if(deviceflag==1)
        return neolecdecode.getLDWright();
    else
        return false;
     
  }


  public boolean getLDWoff(){

   if(deviceflag==0)
          return ADASdecode.getLDWoff();
   else if(deviceflag==1)
          return neolecdecode.getLDWoff();
   else
         return false;
     
  }


  public boolean getTSR(){

     if(deviceflag==0)
         return  ADASdecode.getTSR();
      else  if(deviceflag==1)
         return neolecdecode.getTSR();
      else
        return false;
  }


  public boolean getTamperAlert(){

     if(deviceflag==0)
         return  ADASdecode.getTamperAlert();
     else if(deviceflag==1)
         return neolecdecode.getTamperAlert();
     else
        return false;

  }


  public boolean getPed_DZ(){

    if(deviceflag==0)
         return  ADASdecode.getPed_DZ();
     else if(deviceflag==1)
         return neolecdecode.getPed_DZ();
     else
        return false;

  }

 public boolean getPed_FCW(){
    if(deviceflag==0)
         return  ADASdecode.getPed_FCW();
     else if(deviceflag==1)
         return neolecdecode.getPed_FCW();
     else
        
        return false;
  }


 public String getTSRLevel(){
     if(deviceflag==0)   return ADASdecode.getTSRLevel();
     else if(deviceflag==1)
         return neolecdecode.getTSRLevel();
     else
        return "";

 }


 public boolean getHWrepeatable(){

     if(deviceflag==0)
            return ADASdecode.getHWrepeatable();
     else if(deviceflag==1)
            return neolecdecode.getHWrepeatable();
     else
            return false;

 }

  public String getHWLevel(){
     if(deviceflag==0)
         return ADASdecode.getHWLevel();
     else if(deviceflag==1)
         return neolecdecode.getHWLevel();
     else
        return "";

 }

  public boolean getHighBeam(){
     if(deviceflag==0)
         return ADASdecode.getHighBeam();
     else if(deviceflag==1)
         return neolecdecode.getHighBeam();
     else
        return false;

 }

 public boolean getLowBeam(){
     if(deviceflag==0)
         return ADASdecode.getLowBeam();
     else if(deviceflag==1)
         return neolecdecode.getLowBeam();
     else
        return false;

 }


  public boolean getWipers(){
     if(deviceflag==0)
         return ADASdecode.getWipers();
     else if(deviceflag==1)
         return neolecdecode.getWipers();
     else
        return false;

 }

  public boolean getRsignal(){
     if(deviceflag==0)
         return ADASdecode.getRsignal();
     else  if(deviceflag==1)
         return neolecdecode.getRsignal();
     else
        return false;

 }

    public boolean getLsignal(){
     if(deviceflag==0)
         return ADASdecode.getLsignal();
     else if(deviceflag==1)
         return neolecdecode.getLsignal();    
     else
        return false;

 }

public boolean getBrakes(){
    if(deviceflag==0)
        return  ADASdecode.getBrakes();
    else if(deviceflag==1)
        return neolecdecode.getBrakes();
    else return false;
 }

public boolean getSpeeedab(){
  if(deviceflag==0)
       return ADASdecode.getSpeeedab();
   else  if(deviceflag==1) 
       return neolecdecode.getSpeeedab();
   else
       return false;
  }
   public boolean getHighBeamab(){
  if(deviceflag==0)
       return ADASdecode.getHighBeamab();
   else  if(deviceflag==1) 
       return neolecdecode.getHighBeamab();
    else
       return false;
  }
   public boolean getLowBeamab(){
   if(deviceflag==0)
       return ADASdecode.getLowBeamab();
    else  if(deviceflag==1)
       return neolecdecode.getLowBeamab();
    else
       return false; 

  }
  public boolean getWipersab(){
   if(deviceflag==0)
      return ADASdecode.getWipersab();
  else  if(deviceflag==1)
       return neolecdecode.getWipersab();
  else
       return false; 
  }


  
  public String getSpeed(){
     if(deviceflag==0)
         return  ADASdecode.getSpeed();
     else if(deviceflag==1)
         return neolecdecode.getSpeed();
     else
         return "";

 }

/**
 * This getter and several below read only neolecdecode, so they return false or "" when deviceflag
 * is 0.
 */
public boolean getHMW_C(){
     if(deviceflag==1)
         return neolecdecode.getHMW_C();
     else
         return false;

}

public boolean getHMW_L(){
   if(deviceflag==1)
       return neolecdecode.getHMW_L();
   else
       return false;


}

 public boolean getHMW_F(){
 if(deviceflag==1)
        return neolecdecode.getHMW_F(); 
 else
        return false;
}

 public boolean getfollow_timeout(){
  if(deviceflag==1)  
      return  neolecdecode.getfollow_timeout();
  else
      return false;
}

 public boolean getdanger_follow(){
 if(deviceflag==1)
     return neolecdecode.getdanger_follow();
 else
     return false;

}

  public boolean getAcceleration(){
 if(deviceflag==1)
    return neolecdecode.getAcceleration();
 else
    return false;

}

  public boolean getDeceleration(){
  if(deviceflag==1)
    return neolecdecode.getDeceleration();
  else
    return false;

}

  public boolean getFCW_C(){
  if(deviceflag==1)
      return neolecdecode.getFCW_C();
  else
      return false;

}

  public boolean getFCW_L(){
  if(deviceflag==1)
      return neolecdecode.getFCW_L();    
  else
      return false;
}

  public boolean getFCW_F(){
  if(deviceflag==1)
      return neolecdecode.getFCW_F(); 
  else
      return false;

}

  /**
   * Unlike its neighbours, this one is answered by both decoders.
   */
  public boolean getUFCW(){
     if(deviceflag==0)
        return ADASdecode.getUFCW();
   else if(deviceflag==1)
      return neolecdecode.getUFCW();
   else
      return false;
  }

   public boolean getLC(){

   if(deviceflag==1)
       return neolecdecode.getLC();
   else
       return false;

  }

   public boolean getLDWxN(){

   if(deviceflag==1)
      return  neolecdecode.getLDWxN();
   else
      return  false;

  }

    /**
     * Returns "" unless device 1 is selected.
     */
    public String getDuration(){

   if(deviceflag==1)
       return neolecdecode.getDuration();
   else
       return "";

  }
   public String getMinimum(){
   if(deviceflag==1)
      return  neolecdecode.getMinimum();
   else
       return "";

  }
        public String getMax_Speed(){
   if(deviceflag==1)
       return neolecdecode.getMax_Speed();
   else
       return "";

  }
    public String getone_km(){
   if(deviceflag==1)
       return neolecdecode.getone_km();
   else
       return "";
  }

   /**
    * This getter and the others like it down to getPed_FCW_999 exist only for device 1.
    */
   public String getErrorcode_999(){
   if(deviceflag==1)
       return neolecdecode.getErrorcode_999();
   else
       return  "";

  }

   public boolean getErrorvalid_999(){
  if(deviceflag==1) 
      return  neolecdecode.getErrorvalid_999();
   else 
      return  false;

  }

   public boolean getMaintenance_999(){
  if(deviceflag==1) 
      return neolecdecode.getMaintenance_999();
   else
      return false;
  }

   public boolean getFailSafe_999(){
  if(deviceflag==1) 
       return neolecdecode.getFailSafe_999();
   else
       return false;     

  }

   public boolean getLDWleft_999(){
  if(deviceflag==1) 
      return neolecdecode.getLDWleft_999();
   else
      return false;

  }

   public boolean getLDWright_999(){
  if(deviceflag==1) 
       return neolecdecode.getLDWright_999();
   else
       return false;

  }

   public boolean getTamperAlert_999(){
  if(deviceflag==1) 
        return neolecdecode.getTamperAlert_999();
   else
       return false;

  }

     public boolean getPed_FCW_999(){
  if(deviceflag==1) 
       return neolecdecode.getPed_FCW_999();
   else
       return false;

  }




   /**
    * Runs on the timer thread. Starting from 120 with the first tick at delay 0, the 120th tick,
    * about 119 s after a reset, brings TIME_OUT to 0 and fires. It then refills, so the error
    * repeats about every 120 s while no frame is accepted.
    */
   private class MyDetectTask extends TimerTask { 
        @Override
        public void run() {
         if(--TIME_OUT<1){
           TIME_RESET();
           fcwsif.errorcallback("timeout error");
          }
        }
    }
 
  /**
   * Called when the receive handler accepts a frame or a command reply, which pushes the timeout
   * back to 120 ticks.
   */
  private  void TIME_RESET(){

        TIME_OUT=120;
 
   }
  /**
   * cancel discards the scheduled MyDetectTask, and setting the field to null lets stop run again
   * without effect.
   */
  private void stop() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Text commands for device 1, sent through neolecdecode.Sendcmd; writecmd gets the hex
     * parameter text appended after it.
     */
    public static String stopcmd="$AS_STOP_REPORT&";
    public static String startcmd="$AS_START_REPORT&";
    public static String readcmd="$AS_PARA_READ&";
    public static String writecmd="$AS_PARA_WRITE=&";

    /**
     * Command text for device 0, written as space-separated hex pairs; setThread sends fulltime
     * first.
     */
    public static String fulltime="7E 02 11 00 04 00 00 00 00 00 00 00 00 00 00 00 00 00 00 7E 03";
    public static String eventtirgger="7E 02 11 00 04 FF F0 00 00 00 00 00 00 00 00 00 00 00 00 7E 03";
   
        

}

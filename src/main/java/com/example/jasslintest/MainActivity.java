/*
 * Demo screen that lets the user pick a COM port and a parser mode from two spinners. START opens
 * the port through Jasslin, and the screen then shows the decoded values. Jasslin is created in
 * onStart and the port is closed in onStop. A Runnable on the main Handler runs every 600 ms,
 * starting one second after onStart. It polls one frame from Jasslin's queue and decodes it; on
 * success it refreshes the text views and appends the raw hex log. btnFlag records whether the
 * port is open and decides what the button does.
 */
package com.example.jasslintest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 此Class為demo結果呈現的MainActivity
 */
public class MainActivity extends Activity{
	//解封包Class的宣告
	private Jasslin jasslin = null;
	/**
	 * All of these are set in initText, which onCreate calls right after setContentView; none is
	 * usable before that.
	 */
	private TextView tView,TVbusno,TVdatetime,TVdriverid,TVgps,TVpin,TVspeed,TVrpm,tErrortext,tTime,TVtitle;
	private Button strbtn;
	private Spinner spinner,spinner2;
	//判斷按鈕的狀態
	boolean btnFlag = false;
	//宣告UART阜號
	private String spinnerCom = "COM1";
	/**
	 * The chosen mode as text from Factorylist; btnStartClick parses it into the int passed to
	 * DCRModeSwitch.
	 */
	private String spinnerFactory = "";

	/**
	 * Spinner positions index these arrays, so the ComPort and JasslinFactory resource arrays must
	 * list their entries in the same order and have no more of them.
	 */
	public static final String[] list ={ "COM1","COM2" ,"COM3" ,"COM4" ,"COM5" ,"COM6","COM7","COM8"};
	public static final String[] Factorylist = { "1" , "2" , "3" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		initText();
		TVbusno.setText("Bus No = >  NULL");
		TVdatetime.setText("Date Time =>  NULL");
		TVdriverid.setText("Driver ID =>  NULL");
		TVgps.setText("GPS =>  NULL");
		TVpin.setText("PIN =>  NULL");
		TVspeed.setText("SPEED =>  NULL");
		TVrpm.setText("RPM =>  NULL");
	}

	@Override
	protected void onStart() {
		super.onStart();
		//解封包Class的宣告
		jasslin = new Jasslin(this);
		// Each start builds a new Jasslin, which replaces the shared serial control; the poll loop
		// begins after one second, and the spinners are wired after that.
		handler.postDelayed(MainTime,1000);
		listListenEvent();
		listListenEvent2();
	}

	@Override
	protected void onStop(){
		super.onStop();
		//解封包關閉UART
		if(jasslin != null) jasslin.closePort();
		// Returns the button to its idle state so the next click opens the port again; removing
		// MainTime stops polling until onStart posts it again.
		strbtn.setText("START");
		btnFlag = false;
		handler.removeCallbacks(MainTime);
	}

	/**
	 * 初始化介面及元件的值
	 */
	public void initText(){
		tView = findViewById(R.id.textv);
		TVbusno = findViewById(R.id.textView);
		TVdatetime = findViewById(R.id.textView2);
		TVdriverid = findViewById(R.id.textView3);
		TVgps = findViewById(R.id.textView4);
		TVpin = findViewById(R.id.textView5);
		TVspeed = findViewById(R.id.textView6);
		TVrpm = findViewById(R.id.textView7);
		strbtn = findViewById(R.id.button);
		tErrortext = findViewById(R.id.textError);
		TVtitle = findViewById(R.id.textTitle);
		spinner = findViewById(R.id.spinner1);
		spinner2 = findViewById(R.id.spinner2);
	}
	/**
	 * 按鈕的listen event
	 * 執行開始/停止的動作
	 * @param v
	 */
	public void btnStartClick(View v){
		// A true btnFlag means the port is open, so this click closes it and clears the log view.
		if(btnFlag){
			//解封包關閉UART
			jasslin.closePort();
			strbtn.setText("START");
			btnFlag = false;
			tView.setText("");
		}
		else{
			// The mode must be set before openPort, which picks the baud rate and start-up bytes
			// from it; btnFlag becomes true only when the open succeeds.
			Toast.makeText(this, spinnerCom, Toast.LENGTH_LONG).show();
			Log.d("devuser","com:"+spinnerCom);
			//切換解封包的動作順序
			jasslin.DCRModeSwitch(Integer.parseInt(spinnerFactory));
			//解封包開啟對用UART
			if(jasslin.openPort(spinnerCom)){
				strbtn.setText("STOP");
				btnFlag = true;
			}
			else Toast.makeText(this, spinnerCom + " open failed", Toast.LENGTH_LONG).show();
		}
	}

	//=========== Show Jasslin Data ===========
	private void showLog() {
		String currentDateandTime;
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		currentDateandTime = sdf.format(new Date());
		// Appends the hex bytes received since the last clear; MainTime clears them right after
		// this call.
		tView.append(currentDateandTime + " = > " + jasslin.getJasslinBottomOriginalData() + ", " + "\n");
		final Layout layout = tView.getLayout();
		if (layout != null){
			// This is the distance from the visible bottom to the last line's bottom, and a
			// positive value scrolls just far enough to show that line. E.g. last line bottom
			// 1200, scroll 800 and height 300 scroll by 100.
			int scrollAmount = layout.getLineBottom(tView.getLineCount() - 1) - tView.getScrollY() - tView.getHeight();
			if(scrollAmount > 0)
			{
				tView.scrollBy(0, scrollAmount);
			}
			else
			{
				// Otherwise the text fits in the view, so the view returns to the top.
				tView.scrollTo(0, 0);
			}
		}
		// Caps the log at 10000 characters by clearing it entirely.
		if( tView.length() > 10000){
			tView.setText("");
		}
	}
	//VIEW UI
	Handler handler = new Handler();

	Runnable MainTime = new Runnable() {
		@Override
		public void run() {
			String currentDateandTime;
			SimpleDateFormat sdf = new SimpleDateFormat("HH  :  mm   :   ss");
			currentDateandTime = sdf.format(new Date());
			TVtitle.setText("Jasslin" + "        "+ currentDateandTime);
			// Takes at most one frame per tick; null means the queue is empty.
			Object s = jasslin.queue().poll();
			if(s != null){
				// Fields refresh only when the parser accepts the frame; a rejected frame leaves
				// the earlier values and the hex log in place.
				if(jasslin.inputJasslinData((byte[]) s)){
					TVbusno.setText("BusNo =>"+jasslin.getBusNo());
					TVgps.setText("GPS =>"+jasslin.getGPSLat()+","+jasslin.getGPSLong());
					TVdriverid.setText("DriverID => "+jasslin.getDriverID());
					TVdatetime.setText("DateTime =>"+jasslin.getDateTime());
					TVpin.setText("Pin =>"+jasslin.getPin());
					TVspeed.setText("Speed =>"+jasslin.getSpeed());
					TVrpm.setText("RPM =>"+jasslin.getRPM());
					showLog();
					jasslin.clearJasslinBottomOriginalData();
				}
			}
			// Reposts itself, so the loop continues until onStop removes it.
			handler.postDelayed(this,600);
		}
	};

	/**
	 * Function of COM listener
	 */
	private void listListenEvent(){
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				MainActivity.this,R.array.ComPort,android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

				// The position maps through list, e.g. the third entry selects "COM3".
				spinnerCom = list[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	private void listListenEvent2(){
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				MainActivity.this,R.array.JasslinFactory,android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(adapter);
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

				spinnerFactory = Factorylist[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
}

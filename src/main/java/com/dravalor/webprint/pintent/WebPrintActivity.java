/*
 * Shows a web page in a WebView and prints it as a raster image on a receipt printer reached over
 * WiFi or Bluetooth. Printing captures the page as a bitmap, scales it to a width picked from the
 * saved paper-width and resolution settings, trims blank rows at the bottom, and splits it into
 * strips that fit a 3400-byte buffer; a background task then calls printMethods, which sends the
 * strips or the single bitmap. Settings come from three text files under external storage and are
 * reread when the settings screen returns or before the next print. While a page loads, a worker
 * thread posts every 700 ms to a static handler that copies the WebView's progress into the
 * progress bar through the shared static fields.
 */
package com.dravalor.webprint.pintent;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dravalor.jpos.printer.ESCPOSPrinter;
import com.dravalor.webprint.port.BluetoothConnectMenu;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class WebPrintActivity extends CommonPrintActivity {
	
    public static final int DRAVALOR_SETTINGS_ACTIVITY = 1;
    
	private final int limitBuffer = 3400;	// limitation bytes of command buffer
	
	/**
	 * Static so that the static barHandler can reach the view and the bar; each onCreate
	 * overwrites them with the current activity's views.
	 */
	private static WebView webView;
	private static ProgressBar progressBar;
	/**
	 * Written by barHandler and read by the LooperThread loop, which stops once this reaches 100.
	 */
	private static int progval = 0;
	private BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * Each file holds plain text that loadSettingFile reads with a single read call.
	 */
	private static final String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "//temp";
	private static final String fileName = dir + "//BTWebPrinter";
	private static final String configWidthFileName = dir + "//ConfigWebWidth";
	private static final String configDpiFileName = dir + "//ConfigWebDpi";
	
	/**
	 * Stays null until the history file yields at least one character; an address containing a dot
	 * is printed over WiFi, any other over Bluetooth.
	 */
	private String lastConnAddr;
	private String lastConfig;
	private final String TAG = "WebPrint";
	protected Bitmap webBitmap;
	protected Bitmap[] divWebBitmap;
	private Context context;
	private int language = 0;
	private EditText urlTextField;
	private int printingwidth = 576;
	/**
	 * currentWidth is an index 0 to 2 into a width table and currentDPI (0 or 1) picks which
	 * table; both default to the middle 576-pixel entry of the second table.
	 */
	private int currentWidth = 1;
	private int currentDPI = 1;
	/**
	 * Set to 1 whenever the settings screen is opened, so the next print rereads the setting files
	 * first.
	 */
	private int setupVal = 0;
	private int realWidth = printingwidth;
	private Button printButton;
	private Button settingButton;
	private Button backButton;
	private Button forwardButton;
	private InputMethodManager imm;
	private String printUrl;
	private CheckBox chkPrintArea;
	private BluetoothTask bluetoothTask;
	/**
	 * Keeps every WiFi task started, so that onPause can cancel all of them, not just the latest.
	 */
	private Vector<WiFiTask> wifiTasks;
	private Thread looperThread;

	private static final int REQUEST_ENABLE_BT = 2;
	
	private void bluetoothSetup() {
		// Bluetooth 이용 가능설정 //
		// 블루투스지원을 하는 단말만 설정가능합니다. 
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the device has no Bluetooth, and nothing is requested.
		if (mBluetoothAdapter != null) {
    		if (!mBluetoothAdapter.isEnabled()) {
    			// 장치가 블루투스를 지원하고, 현재 꺼져있는 경우.
		        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        // The answer arrives in onActivityResult under REQUEST_ENABLE_BT, which falls into
		        // its default case and is ignored.
		        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
	}
	
	// Load the settings from files.
	private void loadSettingFile() {
        // Each file gets one read of at most 128 characters into this shared buffer; when a file
        // is missing, the matching field keeps its previous value.
        char buf[] = new char[128];
        try {
            // Load the connection address history file.
            FileReader fReader = new FileReader(fileName);
            int readCount = fReader.read(buf);
            if ( readCount > 0 ) {
                lastConnAddr = new String(buf, 0, readCount);
            }
            fReader.close();
        }
        catch (FileNotFoundException e) {
            Log.i(TAG, "Connection history not exists.");
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            // Load the paper width file.
            FileReader fReader = new FileReader(configWidthFileName);
            int readCount = fReader.read(buf);
            if (readCount > 0) {
                lastConfig = new String(buf, 0, readCount);
                // Maps the stored width text to an index: "384" to 0, "576" to 1, "832" to 2, and
                // any other text to 1.
                if (lastConfig.compareTo("384") == 0)
                    currentWidth = 0;
                else if (lastConfig.compareTo("576") == 0)
                    currentWidth = 1;
                else if (lastConfig.compareTo("832") == 0)
                    currentWidth = 2;
                else
                    currentWidth = 1;
            }
            fReader.close();
        }
        catch (FileNotFoundException e) {
            Log.i(TAG, "Connection history not exists.");
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            // Load the print resolution setting file.
            FileReader fReader = new FileReader(configDpiFileName);
            int readCount = fReader.read(buf);
            if (readCount > 0) {
                lastConfig = new String(buf, 0, readCount);
                // Only "0" selects the first width table; "1" or any other text selects the
                // second.
                if (lastConfig.compareTo("0") == 0)
                    currentDPI = 0;
                else if (lastConfig.compareTo("1") == 0)
                    currentDPI = 1;
                else
                    currentDPI = 1;
            }
            fReader.close();
        }
        catch (FileNotFoundException e) {
            Log.i(TAG, "Connection history not exists.");
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Set the layout
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webprint);

		context = getApplicationContext();
		
		// Initiation
        progressBar = findViewById(R.id.progressBarWeb);
        progressBar.setMax(100);
		
		// Initiation - Button
		webView = findViewById(R.id.printWebView);
		webView.setWebViewClient(new MyWebClient());
		chkPrintArea = findViewById(R.id.checkArea);
		printButton = findViewById(R.id.ButtonPrint);
		settingButton = findViewById(R.id.ButtonSetting);
		backButton = findViewById(R.id.btnBack);
		forwardButton = findViewById(R.id.btnForward);
		
		// Language
		Locale lc = Locale.getDefault();
		// Only the exact locale string ko_KR gets Korean labels; every other locale gets English.
		if (lc.toString().compareTo("ko_KR") == 0) {
			language = 0;
		} else {
			language = 1;
		}
		
		loadSettingFile();
		bluetoothSetup();
		
		// Language Display
		chkPrintArea.setChecked(true);
		if(language == 0) {
			chkPrintArea.setText("전체 인쇄");
			printButton.setText("인쇄");
		}
		else{
			chkPrintArea.setText("Print All Area");
			printButton.setText("Print");
		}
		
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		Log.i(TAG,"appCachePath "+appCachePath);
		
		webView.getSettings().setAppCachePath(appCachePath);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheMaxSize(1024*1024*8);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		// URL TextField
		urlTextField = findViewById(R.id.urlText);
        urlTextField.setOnKeyListener(new View.OnKeyListener(){
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	         
		            // Enter or D-pad center on key down loads the typed text and returns true to
		            // consume the key; every other key returns false so the field handles it
		            // normally.
		            switch(event.getAction()){
		            case KeyEvent.ACTION_DOWN:
			            switch(keyCode){
				            case KeyEvent.KEYCODE_DPAD_CENTER:
				            case KeyEvent.KEYCODE_ENTER:
				            	webView.loadUrl(urlTextField.getText().toString());
				            	return true;
			            }
		            	
		            }
		            
		            return false;
		        }
	    });
        
		// Settings (Config) button
        settingButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	setupVal = 1;
		    	Intent setupIntent = new Intent(context, BluetoothConnectMenu.class);
		        startActivityForResult(setupIntent, DRAVALOR_SETTINGS_ACTIVITY);
		    }
		});
        
		// Print button
        printButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {

			    // The settings screen may have changed the files since they were last read, so
			    // they are reloaded once before this print.
			    if (setupVal == 1) {
					// Load the settings from files.
                    loadSettingFile();
                    setupVal = 0;
				}
				
				// With no printer address saved, the settings screen opens instead, and nothing is
				// captured.
				if (lastConnAddr == null) { // No address 
			    	setupVal = 1;
                    Intent setupIntent = new Intent(context, BluetoothConnectMenu.class);
            		startActivityForResult(setupIntent, DRAVALOR_SETTINGS_ACTIVITY);
			    } else {
					// Capture the page
					if(chkPrintArea.isChecked() == true) {
						webBitmap = getBitmapLDPI();		// LDPI
					} else {
						webBitmap = getBitmapHDPI();		// HDPI
					}

					// Configure Width
					switch(currentDPI){
						case 0: // LDPI
							switch (currentWidth) {
								case 0:
									realWidth = 340;
									break;
								case 1:
									realWidth = 512;
									break;
								case 2:
									realWidth = 736;
									break;
							}
							break;

						case 1: // HDPI
							switch (currentWidth) {
								case 0:
									realWidth = 384;
									break;
								case 1:
									realWidth = 576;
									break;
								case 2:
									realWidth = 832;
									break;
							}
							break;
					}

					// Resize bitmap
					webBitmap = resizeBitmap(webBitmap, realWidth);

					// remove white space
					webBitmap = removeWhiteSpaceBitmap(webBitmap);

					// divide the bitmap
			        divWebBitmap = makeDivideBitmap(webBitmap);

			        // Print
                    if(lastConnAddr.indexOf('.') >= 0) { // WiFi Printing
						// The task is kept in wifiTasks before it starts, so that onPause can
						// cancel it.
						WiFiTask wifiTask = new WiFiTask();
						if (wifiTasks == null)
							wifiTasks = new Vector<WiFiTask>();
						wifiTasks.add(wifiTask);
						wifiTask.execute(lastConnAddr, "WebPrint");
                    }
					else { // Bluetooth printing
						bluetoothTask = new BluetoothTask();
						bluetoothTask.execute(lastConnAddr, "WebPrint");
                    }
                }
		    }
		});
        
		// Back Button
        backButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(webView.canGoBack() == true){
		    		webView.goBack();
		    	}
		    }
		});
        
		// Forward Button
        forwardButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(webView.canGoForward() == true){
		    		webView.goForward();
		    	}
		    }
		});
		
		// Print data via URL
		Intent intent = getIntent();
		// Another application can open this activity with a URI whose printURL query parameter
		// names the page to show; without a URI the fixed start address is loaded.
		Uri dataUri = intent.getData();

		if (dataUri == null) {
			urlTextField.setText(loadAddress());
			webView.loadUrl(urlTextField.getText().toString());
		}
		else {
		    printUrl = dataUri.getQueryParameter("printURL");
		    // Only http and https addresses are accepted; otherwise whatever text the field
		    // already holds is loaded.
		    if(printUrl != null && isWebUrl(printUrl)){
		        urlTextField.setText(printUrl);
		        webView.loadUrl(printUrl);
		    }else{
		        webView.loadUrl(urlTextField.getText().toString());
		    }
		}
		
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

		// On a first run with no saved address, the settings screen opens right after the page
		// starts loading.
		if (lastConnAddr == null) {
	    	setupVal = 1;
            Intent setupIntent = new Intent(WebPrintActivity.this, BluetoothConnectMenu.class);
    		startActivityForResult(setupIntent, DRAVALOR_SETTINGS_ACTIVITY);
	    }
    }
    
    @Override
    protected void onPause() {
    	
    	// cancel(true) interrupts running tasks, so a print in progress is stopped when the
    	// activity leaves the foreground.
    	if(bluetoothTask != null) {
			bluetoothTask.cancel(true);
			bluetoothTask = null;
		}

		if(wifiTasks != null) {
			Iterator<WiFiTask> iterator = wifiTasks.iterator();
			while (iterator.hasNext()) {
				WiFiTask task = iterator.next();
				task.cancel(true);
			}
			wifiTasks = null;
		}

        super.onPause();
    }
    
	// Called when the settings activity is closed.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the settings button and the settings menu item use this request code, so returning
        // from either reloads the files.
        switch (requestCode) {
        case DRAVALOR_SETTINGS_ACTIVITY :
    		loadSettingFile();
            break;
        default :
            break;
        }
    }
    
    /**
     * Runs the same capture, scale, trim, split and send sequence as the print button, for the
     * menu's print item.
     */
    public void prints() {
    	if (setupVal == 1) { // Setup screen.
	    	loadSettingFile();
	    	setupVal = 0;
    	}
		if (lastConnAddr == null) { // No address
	    	setupVal = 1;
            Intent setupIntent = new Intent(context, BluetoothConnectMenu.class);
    		startActivityForResult(setupIntent, DRAVALOR_SETTINGS_ACTIVITY);
		} else {

			// Capture the page
			if(chkPrintArea.isChecked() == true) {
				webBitmap = getBitmapLDPI();		// LDPI
			} else {
				webBitmap = getBitmapHDPI();		// HDPI
			}

			// Configure Width
			switch(currentDPI){
				case 0: // LDPI
					switch (currentWidth) {
						case 0:
							realWidth = 340;
							break;
						case 1:
							realWidth = 512;
							break;
						case 2:
							realWidth = 736;
							break;
					}
					break;

				case 1: // HDPI
					switch (currentWidth) {
						case 0:
							realWidth = 384;
							break;
						case 1:
							realWidth = 576;
							break;
						case 2:
							realWidth = 832;
							break;
					}
					break;
			}

			// Resize bitmap
			webBitmap = resizeBitmap(webBitmap, realWidth);

			// remove white space
			webBitmap = removeWhiteSpaceBitmap(webBitmap);

			// divide the bitmap
	        divWebBitmap = makeDivideBitmap(webBitmap);

	        // Print
            if(lastConnAddr.indexOf('.') >= 0) { // WiFi Printing
				WiFiTask wifiTask = new WiFiTask();
				if (wifiTasks == null)
					wifiTasks = new Vector<WiFiTask>();
				wifiTasks.add(wifiTask);
				wifiTask.execute(lastConnAddr, "WebPrint");
            }
			else { // Bluetooth printing
				bluetoothTask = new BluetoothTask();
				bluetoothTask.execute(lastConnAddr, "WebPrint");
            }
        }
    }
    
    // Remove the white space of the bitmap.
    private Bitmap removeWhiteSpaceBitmap(Bitmap bitmap) {
    	// Scans rows from the bottom up, and each row from right to left, for the first pixel that
    	// is not pure white. For example, on a 1000-row bitmap whose lowest content is at row 900,
    	// the result keeps rows 0 to 947.
    	boolean bCheck = false;
    	
    	int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
		for(int i=height-1; i >= 0; i--){
			for(int u=width-1; u >= 0; u--){
				if(bitmap.getPixel(u, i) != Color.WHITE){
					Log.i(TAG,"Black Found at "+i);
					bCheck = true;
					// Keeps 48 rows below the last content when that fits; content within 48 rows
					// of the bottom (for example row 980 of 1000) leaves the bitmap uncropped.
					if(i+48 <= height) {
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, i+48);
					}
					break;
				}
			}
			if(bCheck == true)
				break;
        }
		
    	// A page with no non-white pixel yields null, so makeDivideBitmap returns null and
    	// printMethods prints nothing.
    	if(bCheck != true){
    		bitmap = null;
        }
		
		return bitmap;
    }
    
    // Capture the Bitmap (HDPI).
    protected Bitmap getBitmapHDPI(){
    	
		// The drawing cache covers only the part of the page currently visible in the view.
		webView.setDrawingCacheEnabled(true);
		Bitmap bmp = Bitmap.createBitmap(webView.getDrawingCache(true));
		
		Log.i(TAG,"Bitmap HDPI"+bmp.getWidth()+" "+bmp.getHeight());
		
		webView.setDrawingCacheEnabled(false);
		
		return bmp;
	}
    
	// Capture the Bitmap (LDPI).
	protected Bitmap getBitmapLDPI(){
		
		// capturePicture records the whole page content, not just the visible part, so this bitmap
		// can be much taller than the screen.
		Picture pic = webView.capturePicture();
		Log.i(TAG,"w "+pic.getWidth()+" h "+pic.getHeight());
		
		PictureDrawable pictureDrawable = new PictureDrawable(pic);
		Bitmap bmp = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawPicture(pictureDrawable.getPicture());
		
		Log.i(TAG,"BitmapLDPI "+bmp.getWidth()+" "+bmp.getHeight());

		return bmp;
	}
	
	// Resize the bitmap.
	private Bitmap resizeBitmap(Bitmap bitmap, double limitWidth) {
		// Scales both sides by limitWidth / width, preserving the aspect ratio. For example,
		// 1080x2000 to 576 gives a factor of 0.5333 and 576x1066 after truncation.
		double width = bitmap.getWidth();
		double height;
		
		if(width == limitWidth) {
            // No resizing needed!
		}
		else {
			height = bitmap.getHeight();
			double increaseRatio;
			// For widening, 1 + (limit - width) / width equals limit / width, so both branches
			// apply the same factor; for example, 480 to 576 gives 1 + 0.2 = 1.2.
			if( width < limitWidth ) {
				increaseRatio = (limitWidth - width) / width;
				int changeWidth = (int)(width * (1.0 + increaseRatio));
                int changeHeight = (int)(height * (1.0 + increaseRatio));
				Log.i(TAG,"width "+width+"  increase ratio "+increaseRatio+" limit width "+limitWidth);
				Log.i(TAG,"Changed "+changeWidth+" , "+changeHeight);
            	// Filtering is off, so pixels are copied without smoothing and black-on-white
            	// edges stay sharp.
            	bitmap = Bitmap.createScaledBitmap(bitmap, changeWidth, changeHeight, false);
			}
			else {
				increaseRatio = (limitWidth / width);	
				int changeWidth = (int)(width * increaseRatio);
                int changeHeight = (int)(height * increaseRatio);
				Log.i(TAG,"width "+width+"  increase ratio "+increaseRatio+" limit width "+limitWidth);
				Log.i(TAG,"Changed "+changeWidth+" , "+changeHeight);
				bitmap = Bitmap.createScaledBitmap(bitmap, changeWidth, changeHeight, false);
			}
			
		}

		return bitmap;
	}
	
	// Divide the bitmap.
	private Bitmap[] makeDivideBitmap(Bitmap bitmap) {
		// A blank page leaves nothing to divide.
		if (bitmap == null)
			return null;

		// Print Bitmap
		Bitmap bm;
		int divideCounts;
		int bufferedHeight = 0;
		int yPosition = 0;
		
		// BMP width, height
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		// Bytes per row: one bit per pixel, so width / 8, plus one when that quotient is not a
		// multiple of 8. For example, 576 gives 72, 832 gives 104, and 340 gives 42 raised to 43.
		int m_width = (width / 8);
		if(m_width % 8 > 0)
			m_width+=1;
		int totalBufferSize = m_width * height;
		
		// Example for 576x1000: 72 bytes per row and 72000 bytes in total; strips of 3400 / 72 =
		// 47 rows hold 3384 bytes. 72000 / 3384 is 21 with a remainder, so there are 22 strips: 21
		// of 47 rows and a last one of 1000 - 987 = 13 rows.
		if(totalBufferSize > limitBuffer) { 
			bufferedHeight = (limitBuffer / m_width);
			
			int AvailableBufferSize = bufferedHeight * m_width;
			
			divideCounts = totalBufferSize / AvailableBufferSize;
			
			if(totalBufferSize % AvailableBufferSize > 0)
				divideCounts+=1;
			
			Bitmap[] bitmaps = new Bitmap[divideCounts];
			
			// Every strip but the last is cut at full height, moving yPosition down by
			// bufferedHeight each time.
			for(int i=0; i < divideCounts - 1; i++) {
				bm = Bitmap.createBitmap(bitmap, 0, yPosition, width, bufferedHeight);
				bitmaps[i] = bm;
				Log.i(TAG,"bm "+bm.getWidth()+" x "+bm.getHeight());
				yPosition = yPosition + bufferedHeight;
			}
			
			// The last strip takes whatever rows remain, which is at most bufferedHeight.
			bufferedHeight = height - yPosition;
			bitmaps[divideCounts-1] = Bitmap.createBitmap(bitmap, 0, yPosition, width, bufferedHeight);
			
			return bitmaps;
		} else {
			// Null here means the image fits in one buffer (for example 576x47 is 3384 bytes), and
			// printMethods then sends webBitmap whole.
			return null;
		}
	}

	@Override
	protected void printMethods(String data, ESCPOSPrinter printer) throws IOException {
		// Strips are sent top to bottom, then the paper is fed four lines and cut. With no strips
		// the whole bitmap is sent instead, and a null bitmap from a blank page sends nothing.
		if (divWebBitmap != null) {
			for(int i=0; i < divWebBitmap.length; i++) {
				printer.printBitmap(divWebBitmap[i], 0, 0);
			}
			printer.lineFeed(4);
			printer.cutPaper();
			
			Log.i(TAG,"Divided Bitmap printed.");
		}
		else if(webBitmap != null ) {
			printer.printBitmap(webBitmap, 0, 0);
			printer.lineFeed(4);
			printer.cutPaper();
			
			Log.i(TAG,"One Bitmap printed.");
		}
    }

	// Accept only web addresses for pages requested by other applications.
	private static boolean isWebUrl(String url) {
		// Uri.parse does not check the text, so a missing or non-web scheme rejects the address.
		String scheme = Uri.parse(url).getScheme();
		return scheme != null
				&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	// Load the profile.
	protected String loadAddress() {
       // Returns a fixed start page, shown when the activity is opened without a URI.
       return "http://www.webprint.example";
	}
	
	// Store the profile.
	protected void saveAddress(String connAddr) {
       // Writes connAddr under the key addr in the private preferences file pref; commit writes
       // synchronously.
       SharedPreferences pref = context.getSharedPreferences("pref", MODE_PRIVATE);
       SharedPreferences.Editor editor = pref.edit();
       editor.putString("addr", connAddr);
       editor.commit();
	}
	
	// Create the menu items.
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
	
	// Called when a menu item is selected.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Unlike the settings button, this path does not set setupVal, but onActivityResult still
	    // reloads the files when the screen closes.
	    switch (item.getItemId()) {
	    case R.id.menu_setprinter: // Settings
	        Intent setupIntent = new Intent(context, BluetoothConnectMenu.class);
            startActivityForResult(setupIntent, DRAVALOR_SETTINGS_ACTIVITY);
	        break;
	    case R.id.menu_print: // Printing Start
	    	// Hide keyboard
	    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(urlTextField.getWindowToken(), 0);
	        
	    	// start printing.
	    	prints();
	        
	        break;
	    }
	    
	    // Every item, handled or not, is passed on to the superclass, whose return value is used.
	    return super.onOptionsItemSelected(item);
	}
    
	// Progress Bar Operation
    class LooperThread extends Thread {
	    /**
	     * Posts to barHandler every 700 ms, and the handler reads the WebView progress on the main
	     * thread. The loop ends once progval reaches 100, or when a new page start interrupts it.
	     */
	    public void run() {
	    	// Resetting to 0 keeps the previous page's 100 from ending the loop before the handler
	    	// has read the new progress.
	    	progval = 0;
	    	
	    	while(progval < 100){
	    		barHandler.sendMessage(barHandler.obtainMessage());
	    		
	    		// Interval.
			    try {
			    	// An interrupt from onPageStarted lands in this sleep and ends the thread, so
			    	// only one poller runs at a time.
			    	Thread.sleep(700);
			    }catch(InterruptedException e){
			    	return;
			    }
			    
	    	}
	    }
    }
    
	// Progress Bar Handler
	private static Handler barHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			
			// Runs on the handler's thread and copies the WebView's 0 to 100 progress into
			// progval, which is the only thing that stops the poll loop.
			progval = webView.getProgress();
			
        	progressBar.setProgress(progval);
		}
	};

	// WebView Client
    class MyWebClient extends WebViewClient {
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	
			// Loads every link in this same WebView and returns true, so navigation never leaves
			// the activity.
			view.loadUrl(url);
	    	
	    	Log.i(TAG,"shouldOverrideUrlLoading "+url);
			return true;
	    }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			urlTextField.setText(url);
			progressBar.setProgress(0);
			
			// Stops any poller still running from the previous page before starting a new one.
			if (looperThread != null) {
				if (looperThread.isAlive() == true) {
						looperThread.interrupt();
                    looperThread = null;
				}
			}
			// LooperThread is passed as a Runnable, so its run method executes on this new thread.
			looperThread = new Thread(new LooperThread());
			looperThread.start();

			Log.i(TAG, "onPageStarted " + url);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(TAG,"onPageFinished "+url);
			
			// Scrolls the loaded page down by 100 pixels, which also changes what the visible-area
			// capture prints.
			webView.scrollTo(0, 100);
			
			// Hides the keyboard left open from typing in the address field.
			imm.hideSoftInputFromWindow(urlTextField.getWindowToken(), 0);
			
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
				Log.e(TAG, errorCode+":"+description+" "+failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
    	
    }


}

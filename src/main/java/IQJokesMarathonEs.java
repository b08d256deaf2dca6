import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class IQJokesMarathonEs extends MIDlet implements CommandListener
{
	/***
	 * 
	 * LOCALIZATION BLOCK
	 * 
	 ***/
	public static final String APPLICATION_NAME=      "IQ Jokes Marathon";
	public static final String SEMICOLUMN=            ";";
	public static final String STRING_SITENAME=       "www.jokes-vendor.example";
	public static final String LANGUAGE=              "es";

	/**
	 * Changing this name starts a new store and loses the saved trial and registration state.
	 */
	public static final String RECORDSTORE_NAME=      "IQJM0004"; 
	public static int recId=                          -1;
	public static int VALUE_UNKNOWN=                  -1;

	public static int NUMBER_OF_JOKES=                113;
	public static int TRIAL_NUMBER_OF_JOKES =          6;

	/**
	 * Trial uses equal the number of trial jokes.
	 */
	public static final int TRIAL_NUMBER_OF_USES=      TRIAL_NUMBER_OF_JOKES;
	public static final String LABEL_EXIT=             "Salida";
	public static final String LABEL_UNLOCK=           "Abrir";  
	public static final String LABEL_APPLY=            "Aplicar";
	public static final String LABEL_RESET=            "Restaurar";
	public static final String LABEL_PUBLIC_CODE=      "Código de petición:";
	public static final String LABEL_PRIVATE_CODE=     "Código privato:";
	public static final String MSG_TRIAL_OVER=         "\u00a1Período de prueba encima! Para obtener acceso a más de 100 Bromas, por favor vaya a www.jokes-vendor.example y comprar el código privato!";
	public static final String MSG_REG_OK=             "\u00a1Gracias por registrar este aplicación! \u00a1Esperamos que disfrutes de ella!";
	public static final String TITLE_REG_OK=           "Registro con éxito";
	public static final String MSG_REG_NOT_OK=         "Datos incorrectos, ve por favor a www.jokes-vendor.example y compre el código privato!";
	public static final String MSG_SMS_LEN=            "El número total de caracteres:";
	public static final String MSG_SMS_WAIT=           "Por favor, espere ... Tratar de enviar!";
	public static final String MSG_SMS_WARNING=        "\n\t\u00a1Atención! Esta le enviará uno o más mensajes SMS y su operador de telefonía móvil puede cobrar por este servicio.";
	public static final String MAIN_BK_FILENAME=       "/logo.png";

	public static final String LABEL_NEXT=             "Siguiente";
	public static final String LABEL_SMS=              "SMS";
	public static final String LABEL_SEND=             "Envia";
	public static final String LABEL_PHONENUMBER=      "Mensaje para:";
	public static final String LABEL_SMS_YES=          "Broma enviado!";
	public static final String LABEL_SMS_NO=           "El teléfono no permite esta aplicación para enviar SMS!";

	// labels for the font sizes
	public static final String LABEL_FONT_S=           "Pequeños Escritura";
	public static final String LABEL_FONT_N=           "Normal Escritura";
	public static final String LABEL_FONT_L=           "Grande Escritura";
	// end lang block


	// app specific	
	private Display display;
	private Form form;	  
	private Image logoImage;
	private ImageItem logoItem;

	// joke fonts
	private Font smallFont;
	private Font normalFont;
	private Font largeFont;

	private Font currentFont;

	// form commands 
	private Command exitCommand;
	private int currentScreen = 0;
	private Command nextCommand;
	private Command smsCommand;
	private Command enterCodeCommand;

	private Command smallFontCommand;		
	private Command normalFontCommand;		
	private Command largeFontCommand;		

	// jokes screen form items
	private StringItem jokeItem;
	// secondary index that will be used to replace the joke StringItem on screen
	// when font size is changed
	private int jokeItemIndex = VALUE_UNKNOWN; 

	// form items
	private TextField phoneField;

	// sms screen form commands
	private Command sendCommand;

	// form items
	private Command resetCommand;
	private Command registerCommand;

	// enter license code screen form fields
	private TextField requestCodeField;
	private TextField privateCodeField;

	// flag used for removing the enterCodeCommand when the app is registered	 
	// app state variables
	// 0 - unregistered
	// 1 - registered
	private static int registrationState = VALUE_UNKNOWN;
	/**
	 * -1 means not yet loaded. saveSettings fills in defaults for any value still at -1.
	 */
	private static int trialUsesLeft = VALUE_UNKNOWN;
	private static int requestCode = VALUE_UNKNOWN;

	// flag used for exit in the case of a unregistered app after the trial uses are all consumed
	private static boolean trialExpired = false;
	// end app specific

	//app internal data
	private boolean settingsLoaded = false;
	private int jokeCount = NUMBER_OF_JOKES;
	private RecordStore recordStore=null;
	private RecordEnumeration recordEnum= null;

	private Random random = new Random(System.currentTimeMillis());
	private int lastJoke=0;
	
	/**
     * The constructor.
     */
    public IQJokesMarathonEs() { 
    }

    /**
     * Instantiates the components of the main Form
     */
    private void init()
    {
    	
    	// instantiate the commands. all labels are set in the global section of the file
    	exitCommand = new Command(LABEL_EXIT,Command.EXIT,1);
    	nextCommand = new Command(LABEL_NEXT,Command.OK,2);
    	smsCommand = new Command(LABEL_SMS,Command.OK,3);
    	enterCodeCommand = new Command(LABEL_UNLOCK,Command.OK,4);
    	smallFontCommand = new Command(LABEL_FONT_S,Command.OK,5);
    	normalFontCommand = new Command(LABEL_FONT_N,Command.OK,6);
    	largeFontCommand = new Command(LABEL_FONT_L,Command.OK,7);
   	    	
    	// create the form and it's items	
    	try
    	{
    		logoImage = Image.createImage(MAIN_BK_FILENAME);
    	}
    	catch(IOException e) { e.printStackTrace(); }
   
    	// If the logo failed to load, logoImage is null and the item shows no image.
    	logoItem = new ImageItem("", logoImage, ImageItem.LAYOUT_CENTER, STRING_SITENAME);
    	
    	// for the joke
    	// no label, no text
    	jokeItem = new StringItem(null,null);
    	
    	// get the fonts
    	smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	normalFont =  Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    	largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    	
    }

    /**
     * Shows the Form depending on the passed screen id
     */
    private void showScreen(int screen){
    
    try
    {
    	// On the first call form is still null, and the exception is ignored.
    	form.deleteAll();
    }
    catch (Exception e) {} // if there is nothing to delete nothing bad happens
    form=null;
    // A new Form per screen drops the commands of the previous screen.
    form = new Form(APPLICATION_NAME);
    form.append(logoItem);
    currentScreen = screen;
    switch (screen){
        case 1:

    		form.addCommand(smsCommand);
    		form.addCommand(nextCommand);
    		
    		form.addCommand(smallFontCommand);
    		form.addCommand(normalFontCommand);
    		form.addCommand(largeFontCommand);
    	    
    	    // jokeItem is reused across forms, so the chosen font is applied again. A null font
    	    // leaves the default.
    	    jokeItem.setFont(currentFont);
    		// The index is kept for setJokeFont.
    		jokeItemIndex = form.append(jokeItem);
    		if(registrationState!=1)
    		{	
    			form.addCommand(enterCodeCommand);
    			// jokeCount is set here too because registration can change while the app runs,
    			// and checkCode then calls showScreen(1).
    			jokeCount = TRIAL_NUMBER_OF_JOKES;
    		}
    		else
    		{	
    			jokeCount = NUMBER_OF_JOKES;
    		}
    		break;
        case 2:
            //set the message screen form's elements
    		phoneField = new TextField(LABEL_PHONENUMBER,null,256,TextField.PHONENUMBER);
    		
    		sendCommand = new Command(LABEL_SEND,Command.OK,2); 
    		
    		form.append(phoneField);
    		form.append(MSG_SMS_LEN + jokeItem.getText().length());
    		form.append(MSG_SMS_WARNING);
    		form.addCommand(sendCommand);
    		break;
        case 3:
        		// unlock part screen gui
        		resetCommand = new Command(LABEL_RESET,Command.OK,3);
        		registerCommand = new Command(LABEL_UNLOCK,Command.OK,2);

        	    //builds the form's items
        		requestCodeField = new TextField(LABEL_PUBLIC_CODE,Integer.toString(requestCode),10,TextField.ANY);
        		privateCodeField = new TextField(LABEL_PRIVATE_CODE,"",10,TextField.DECIMAL);
        		
        		form.append(requestCodeField);
        		form.append(privateCodeField);
        		form.addCommand(resetCommand);
        		form.addCommand(registerCommand);
        		
        		// end unlock part of screen gui   
        		break;
    
    }
    
    form.addCommand(exitCommand);
    
    display.setCurrent(form);
	// The listener must be set on each new form.
	form.setCommandListener(this);
    
    }
    
    /**
	 * gets a random joke from the selection
	 */
	private void pickJoke()
	{
		
		int tempRand = 0;
		
	// this could also be implemented with a do-while
		while((tempRand = (Math.abs(random.nextInt()))%jokeCount) +1 == lastJoke)
		{// repeat until the number differs from the last one
			
		}
		String tempString = Integer.toString(tempRand+1);
		
	    lastJoke = tempRand +1;
	    jokeItem.setLabel(tempString);
		jokeItem.setText(readResource(tempString));
	}
	
	/**
	 * loads the text of the joke from the resource with the given name
	 */
	private String readResource(String jokeNumberString)
	{
		//loads an input stream
		InputStream inputStream = this.getClass().getResourceAsStream(jokeNumberString);
		 try
		 {
		             StringBuffer buffer = new StringBuffer();
		             int ch;		           
		             
		             // Each byte becomes one char, so joke resources are read as single-byte text.
		             while( (ch = inputStream.read())!=-1)
		             			    {
		             				buffer.append((char)ch);
		             			    }
		             	inputStream.close();
		             	return buffer.toString();

		}
		catch(Exception e)
		{
			System.out.println("Unable to create stream");
			// Any failure, including a missing resource, gives null as the joke text.
			return null;
		}
		           
	}
	
	private void setJokeFont(int sizeCode)
	{
		// Deleting by the stored index and appending again keeps the same index only because the
		// joke is the last item on screen 1.
		form.delete(jokeItemIndex);
		
		switch (sizeCode)
		{
			case 1:
				jokeItem.setFont(smallFont);
				break;
			case 2:
				jokeItem.setFont(normalFont);
				break;
			case 3:
				jokeItem.setFont(largeFont);
				break;
		}
		
		// The chosen font is kept so that the next showScreen(1) applies it to the joke item
		// again.
		currentFont = jokeItem.getFont();
		form.append(jokeItem);
		
	}
	
	/**
	 * sends an sms
	 */
	private void sendSms()
	{
        
        form.deleteAll();
        
		
        form.append(MSG_SMS_WAIT);
		
		//MessageConnection holds reference to open J2ME connection
		MessageConnection conn = null;
		try 
		{
			//setup recipient sms
			String addr = "sms://" + phoneField.getString();
			//get message string from message box
			String messageString = jokeItem.getText();
			
			
			try 
			{
				conn = (MessageConnection) Connector.open(addr);
				//Create text message
				TextMessage txtmessage = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				//add string to message
			
				txtmessage.setPayloadText(messageString);
				
				conn.send(txtmessage);
			} 
			
			catch (IOException e) 
			{
				System.out.println("Eroare la trimitere SMS");
				// Rethrown so the outer catch shows the failure alert. The finally block closes
				// the connection first.
				throw e;
			} 
			finally 
			{
				try 
				{
					//close connection
					if(conn != null)
					{
						conn.close();
					}
				} 
				catch (IOException ee) 
				{
					ee.printStackTrace();
				}
			}
		} 
		
	    catch (Exception e) 
		{	    
			// The jokes form is made current before the alert, so dismissing the alert returns to
			// it.
			showScreen(1);
			showAlert(LABEL_SMS_NO);
			return;
		}
		showScreen(1);
		//now show a confirmation that the SMS has been sent
		showAlert(LABEL_SMS_YES);
	}
		
	/**
	 * displays an alert screen with the passed message
	 */
	private void showAlert(String messageString)
	{
		Alert  tempAlert = new Alert(APPLICATION_NAME,messageString,null,AlertType.INFO);
		// FOREVER keeps the alert until the user dismisses it.
		tempAlert.setTimeout(Alert.FOREVER);
		display.setCurrent(tempAlert);
	}
	
	// management related methods
	
	 public static void genPubKey()
	    {
		 Random random = new Random(System.currentTimeMillis());
		 
		 int tempRequestCode = Math.abs(1 + random.nextInt());
		 
		 requestCode = tempRequestCode;
	     } 

	    public final void saveSettings()
		
		{
			// sets the request code if it doesn't have a correct value,
			// the setting have never saved so we must save them now
			if(requestCode==VALUE_UNKNOWN)
			{
				genPubKey();
			}
				
			// sets the trial uses if no value has been read
			if(trialUsesLeft==VALUE_UNKNOWN)
			{
				trialUsesLeft = TRIAL_NUMBER_OF_USES;
			}
			
			//writes the registration state if the application has just begun
			if(registrationState == VALUE_UNKNOWN)
			{
				registrationState =  0; // unregistered
			}
	
			
			// The record format is "requestCode;trialUses;state;", for example "12345;6;0;". The
			// trailing semicolon is required because loadSettings reads every field up to the next
			// semicolon.
			String recordString = requestCode + SEMICOLUMN + trialUsesLeft + SEMICOLUMN + registrationState + SEMICOLUMN;
					
			try {
				    recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME,true);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					// writeUTF adds a length prefix that loadSettings reads back with readUTF.
					dos.writeUTF(recordString);
					
					//now I get a byte array from the ByteOutputStream
					byte[] dbData = baos.toByteArray();
					
					//tries to get the id of the existing record
					try
					{
						recordEnum = recordStore.enumerateRecords(null,null,false);
					   // Only the first record is ever used. It is overwritten if present,
					   // otherwise added.
					   recId = recordEnum.nextRecordId();
					}
					catch(Exception e)
					{
						//if fails to retrive the first ocurence of a record, using the -1 
						//value of the int, a new record will be added to the set
						recId = VALUE_UNKNOWN;
					}
					
					//if it has a value, setRecord, else, addRecord!!!
					if(recId != VALUE_UNKNOWN)
					{	
						recordStore.setRecord(recId, dbData , 0, dbData.length);
					}
					else
					{
						recordStore.addRecord(dbData, 0, dbData.length);
	
					}
					// clean-up
					recordStore.closeRecordStore();
	
				} 
				catch (Exception tempExcpt) {		    
					System.out.println("nu am reusit sa scriu in bd" + tempExcpt.toString());
			}
		}
	    
		public final void loadSettings() {
	
			System.out.println("READING SETTINGS");
			boolean readOK = false;
			String recordString=null;
			
			try {
	            // opens the recordStore
	
						recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
						// The store is meant to hold one record. If it holds more, it is closed,
						// since deletion needs a closed store, then deleted and rebuilt from the
						// current values.
						if (recordStore.getNumRecords() > 1) 
						{
							// more than one record, reset the database
							recordStore.closeRecordStore();
							RecordStore.deleteRecordStore(RECORDSTORE_NAME);
		
							System.out.println("WriteSettings1");
	                    
							saveSettings();
							return;
						}
		
						recordEnum = recordStore.enumerateRecords(null, null, false);

						// On an empty store this throws, and the catch below writes fresh
						// settings.
						recId = recordEnum.nextRecordId();
			
						System.out.println("Citit RECID=" + recId);
		            
						ByteArrayInputStream bais = null;
						DataInputStream dis = null;
						byte[] buf =recordStore.getRecord(recId);
		
						bais = new ByteArrayInputStream(buf);
		
						dis = new DataInputStream(bais);
		
						//this will check if the catches the end of file exception
						
					try 
					{
						recordString = dis.readUTF();
						// marks the record as read
						readOK = true;  
		
					} 
					catch (EOFException e1) {
						// An empty record leaves every value at -1. The next saveSettings replaces
						// them with defaults.
						recordStore.closeRecordStore();
		
					}
		            
					// parsing the RecordString into separate string fields
					if(readOK)
					{
						System.out.println("String din bd: " + recordString);	           
						int start = 0;
						// Each field runs from start up to the next semicolon. With "12345;6;0;"
						// the fields are "12345", "6" and "0". A record missing a semicolon makes
						// substring throw, and the outer catch then rewrites the settings.
						int end = recordString.indexOf(SEMICOLUMN);
						String requestCodeString = recordString.substring(start, end);
						start = end + 1;
						end = recordString.indexOf(SEMICOLUMN, start);
						String trialUsesString = recordString.substring(start, end);
						start = end + 1;
						end = recordString.indexOf(SEMICOLUMN, start);
						String registrationStateString = recordString.substring(start, end);
						
						//maps the read-in-recordStore values to the static
						// object members
						requestCode = Integer.parseInt(requestCodeString);	
						trialUsesLeft = Integer.parseInt(trialUsesString);
						registrationState = Integer.parseInt(registrationStateString);
						
					}
		
				}
				catch( Exception e2)
				{
				//db doesn't exist, create it for the first time
				System.out.println("WriteSettings2");
				saveSettings();
		
				}
	    }
			
	    
	    /**
	     * verifies the private code against the code computed from the
	     * session's public key and proceeds to the main screen in the
	     * case the two codes match
	     */
	    public final void checkCode()
	    {
	        	int x,y,z;

	        	x=y=z=(int)requestCode;
	        	// Worked example: a request code of 4096 gives 4096>>4 = 256, 4096>>6 = 64 and
	        	// 4096>>8 = 16, so the expected private code is 256 - 64 + 16 = 208. For any
	        	// non-negative request code the result is never negative.
	        	z=(x>>4)-(y>>6)+(z>>8);

	    		String z1 = Integer.toString(z);
	    		
	    		// The match is an exact string comparison, so leading zeros or spaces in the
	    		// entered code make it fail.
	    		if(z1.compareTo(privateCodeField.getString())==0)
	        	{	      		
	        		
	        		//sets the new registration state
	        		registrationState = 1; //registered
	        		// Saved at once, so registration persists even without a normal exit.
	        		saveSettings();
	        		showScreen(1);
	        		showAlert(MSG_REG_OK);
	        	}
	        	else
	        	{
	        		showAlert(MSG_REG_NOT_OK);
	        	}
	
	    }
	    

		/**
		 * consumes one trial use of an unregistered app and shows the
		 * registration screen when no trial uses are left
		 * @return true if the trial has expired
		 */
	    private boolean checkTrial()
	    {
	    
		    
		    // A registered app never consumes trial uses.
		    if(registrationState==1)
		    {
		    	return false;
		    }
		    
		    
		    // no value read, start a fresh trial
		    if (trialUsesLeft == -1) 
		    {
		    	trialUsesLeft = TRIAL_NUMBER_OF_USES;
		    }
		    
		    // sets trial as expired
		    if (trialUsesLeft==0)
		    {
		    	// The registration form is made current first, so the alert returns to it once
		    	// dismissed.
		    	showScreen(3);
		    	trialExpired = true;
		    	showAlert(MSG_TRIAL_OVER);
				return true; 
		    }
		        	
		    else
		    {
		    	// The decrement is held in memory only. It is persisted when saveSettings runs, on
		    	// exit or on registration.
		    	trialUsesLeft -= 1;
		    	return false;
		    }
		    
	    }
	    
	// end MIDlet flow calls
	    
	    /**
	     * called by the environment in order to start
	     * the application
	     */
    public void startApp() {
        
    	// load the app settings once per application lifecycle
    	if(!settingsLoaded)
    	{
    		// startApp runs again on every Next and on resume, so settings are loaded only the
    		// first time.
    		loadSettings();
    		settingsLoaded = true;
    	}
    	
    	display = Display.getDisplay(this);
    	// The commands are recreated on each start. showScreen attaches these new objects, so the
    	// comparisons in commandAction still match.
    	init();
        
        // set number of jokes
        if(registrationState!=1)
        {	
        	jokeCount = TRIAL_NUMBER_OF_JOKES;
        }
        else
        {	
        	jokeCount = NUMBER_OF_JOKES;
        }
        
    	// A joke is picked before the trial check, so every start and every Next consumes one
    	// trial use.
    	pickJoke();
    	System.gc();
    	
    	// checks if trial has expired and shows the main screen 
    	// or the registration one in case of a trial expiration    
    	if(!checkTrial())
    	{
    		showScreen(1);
    	}
    }

    /**
     * Called by the environment in order to pause the application
     */
    public void pauseApp() { 
    	
    }

    /**
     * Saves the settings and exits the application
     */
    public void exitApp() { 
    	
    	// saves app statics
    	saveSettings();
    	
    	destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called by the environment in order to destroy the app instance
     */
    public void destroyApp(boolean unconditional) 
    {		
    }
    
    
    
    /**
     * Handles the commands issued on the current form
     */
    public void commandAction(Command c, Displayable s)
	{
		if (c == exitCommand)
		{			
			// Exit on the SMS or unlock screen returns to the jokes, unless the trial has expired,
			// in which case it quits.
			if (currentScreen!=1 && trialExpired==false)
			{
				showScreen(1);
			}
			else
			{
				exitApp();
			}	
			
		}
		
		else if (c == nextCommand)
		{
			// restarting picks a new joke and shows the first screen again
			startApp();
            
		}
		else if (c == enterCodeCommand)
		{
			showScreen(3);
		}
		
		else if (c == smsCommand)
		{
			showScreen(2);
		}
		else if (c == registerCommand)
		{
            checkCode( );
		}
		else if (c == resetCommand)
		{
			privateCodeField.setString("");
		}
		else if (c == sendCommand)
		{
			// sends in its own thread, so the event thread can show the wait message
			new Thread()
			{
				public void run()
				{
					// Opening an SMS connection can block on a permission prompt, so it must not
					// run on the event thread.
					sendSms( );
				}
			}.start();
		}
		else if (c == largeFontCommand)
		{
			// Size codes: 1 small, 2 normal, 3 large.
			setJokeFont(3);
		}
		else if (c == normalFontCommand)
		{
			setJokeFont(2);
		}
		else if (c == smallFontCommand)
		{
			setJokeFont(1);
		}	
		
	}

}

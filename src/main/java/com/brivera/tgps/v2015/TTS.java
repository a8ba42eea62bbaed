/*
 * Speaks text through the platform TextToSpeech engine. BeginSpeakingThreadX creates the engine,
 * and once the engine reports success a background thread polls SpeakString every second and
 * speaks whatever it holds. Other code talks to that thread only through SpeakString: setting a
 * non-empty string queues it, and EndSpeakingX sets null, which makes the thread stop and shut the
 * engine down. CheckDataX and ActivityResultX work as a pair: the first asks the engine whether
 * its voice data is present, and the second, called from the activity's result callback, opens the
 * install screen if it is not.
 */
package com.brivera.tgps.v2015;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

// Based on the generic android.speech.tts.TextToSpeech

public class TTS {
	/**
	 * Volatile because UI code writes it and the speech thread reads it. Null means stop, and a
	 * zero-length string means idle.
	 */
	public static volatile String SpeakString = null;
	public static String ESpeakString = new String("");
	public static void EndSpeakingX( Activity a ){
		SpeakString = null;
	}
	public static void BeginSpeakingThreadX( Activity a  ) {
		// Setting the idle value before the engine starts keeps the loop alive on its first poll,
		// even if EndSpeakingX ran earlier and left null behind.
		SpeakString = ESpeakString;

		class TtsInitListener implements TextToSpeech.OnInitListener{
			Activity u = null;
			TextToSpeech ts = null;

			public TtsInitListener( Activity x ){
				u = x;
			}

			public void BeginSpeakingThread() {
				try{
					ts = new TextToSpeech( u , this );
					}
					catch ( Throwable e  ){
				}
				
			}

			// Sets the language in the Text-To-Speech and starts the speaking loop

			public void onInit(int status) {
				if ( status == TextToSpeech.SUCCESS ) {

					class SpeechLoop implements Runnable {
						Activity u = null;
						public SpeechLoop( Activity x ){
							u = x;
						}
						public void run(){
                            try{
                                Locale lu = Func.lu2;
								if ( lu == null ) lu = Locale.getDefault();

                                int lg = ts.isLanguageAvailable( lu );
                                // Any result other than one of the three availability codes falls
                                // back to Locale.US.
                                if ( lg != TextToSpeech.LANG_AVAILABLE && lg != TextToSpeech.LANG_COUNTRY_AVAILABLE && lg != TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE )
                                    ts.setLanguage( Locale.US );
                                else
                                    ts.setLanguage( lu );

                                ts.setSpeechRate(0.6f);

                                while ( true ){
                                    // Poll once a second
                                    try{
                                        Thread.sleep(1000);
                                    }
                                    catch( Throwable e ){}

                                    // Read once, so an end or a new text set meanwhile is not lost
                                    String now = SpeakString;
                                    if( now == null ){
                                        ts.stop();
                                        ts.shutdown();
                                        ts = null;
                                        return;
                                    }

                                    if ( now.length() == 0 ) continue;

                                    try{
										String j = new String(now);
                                        // QUEUE_FLUSH drops anything still being spoken, so a
                                        // newer text cuts off the older one.
                                        ts.speak(j, TextToSpeech.QUEUE_FLUSH, null);
                                        // This is a reference comparison, so the slot is reset to
                                        // idle only if no caller replaced the text while it was
                                        // being spoken. A newer text therefore waits for the next
                                        // poll instead of being wiped.
                                        if (SpeakString == now) SpeakString = ESpeakString;
                                    }
                                    catch ( Throwable e ){}
                                }

                            }catch ( Throwable e ){}

						};
					}; //SpeechLoop

					Thread th = new Thread( new SpeechLoop( u ) );
					th.start();

				}

			}
		};


		new TtsInitListener( a ).BeginSpeakingThread();
	}



	// Check that required TTS data exist
	public static void CheckDataX( Activity a ){

		// Helper for class escaping
		class CheckDataHelper {
			public void CheckData( Activity a ){
				
				Intent checkIntent = new Intent();
		        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		        // The result comes back to the activity with request code 1; ActivityResultX looks
		        // only at the result code.
		        a.startActivityForResult(checkIntent, 1);
			}
		}// CheckDataHelper
		
		new CheckDataHelper().CheckData( a ); 		
	}
	
	// Must be called by activity with the result of the data check; installs the TTS data if missing
	public static void ActivityResultX( Activity aa, int requestCode, int resultCode, Intent data ){
			
	// Helper for class escaping
	class ActivityResultHelper {
		public void ActivityResult( Activity aa, int requestCode, int resultCode, Intent data  ){
			
			if ( resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS ){
				
				Intent installIntent = new Intent();
		        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		        aa.startActivity(installIntent);
			}

		}
	}// ActivityResultHelper
		new ActivityResultHelper().ActivityResult( aa, requestCode, resultCode, data );	

	}

}

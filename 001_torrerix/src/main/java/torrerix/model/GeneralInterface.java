package torrerix.model;

/** Implemented on the environment that should be able to be interacted by Lua scripts.
 * 
 * @see GraphicsInterface
 *
 */
public interface GeneralInterface {

	/** Called after setting new Properties or others that must reflect in a repaint */
	void Repaint();
	
	/** App must change to Landscape */
	void SetLandscape();
	
	/** App must change to Portrait */
	void SetPortrait();
	
	/** App must stop or resume a "sleep" state
	 * 
	 * @param isSleep True or false to start or stop a "sleep" state
	 */
	void StopSleep(boolean isSleep);
	
	/** Calls a function or custom action from the environment
	 * 
	 * @param theFunction Function to be called
	 * @param theData Array of objects to be pased to the function
	 */
	void SendAction(String theFunction, String[] theData);
	
	/** Plays an audio file defined in Properties or other string format
	 * 
	 * @param theAudio Name of the file from Properties or other string "audio*" format
	 * @param theLeft Left sound channel (0 to 1)
	 * @param theRight Right sound channel (0 to 1)
	 */
	void PlayAudio(String theAudio, double theLeft, double theRight);
	
	/** App must vibrate for given time
	 * 
	 * @param theSeconds Number of seconds
	 */
	void Vibrate(double theSeconds);
	
	/** Set if accelerometer updates the Lua Model
	 * 
	 * @param isOn true or false
	 */
	void SetAccelerometerModelOn(boolean isOn);

	/** Set if orientation updates the Lua Model
	 * 
	 * @param isOn true or false
	 */
	void SetOrientationModelOn(boolean isOn);

	/** Returns the current DPI to be used by Lua scripts
	 * 
	 * @return DPI
	 */
	double GetDpi();
	
	/** Returns the current general operation time in seconds to be used by Lua scripts
	 * 
	 * @return Seconds
	 */
	double GetSeconds();
	
	/** Closes the environment for the App to exit */
	void Close();
}

package com.ixtanor.talkingpuppies.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixtanor.talkingpuppies.conf.Consts;
import com.ixtanor.talkingpuppies.util.ExtAudioRecorder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.pielot.openal.Buffer;
import org.pielot.openal.SoundEnv;
import org.pielot.openal.Source;

/**
 * The GestureDetector.OnGestureListener methods at the bottom are not the ones the detector calls;
 * initApplication gives the detector its own SimpleOnGestureListener.
 */
public class TalkingPuppiesView extends View implements GestureDetector.OnGestureListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{		
	/**
	 * Set by onVisibilityChanged; while false, onDraw does not reschedule drawRunner, so the frame
	 * loop stops.
	 */
	public boolean visible = true;
	/**
	 * Only one player exists at a time; createPlayer releases the previous one before building a
	 * new one.
	 */
	private MediaPlayer mp;
	
	/**
	 * Index into Consts.appAnimationFrames[currentAnimation]; drawPattern advances it and wraps it
	 * to 0 after the last entry.
	 */
	private int currentFrame = 0;
	public int currentAnimation = 0;
	
	/**
	 * Counts completed passes of the current animation; runAnimationNo does not reset it, so
	 * callers that need a fresh count set it to 0 themselves.
	 */
	private int currentRepeat = 0;
	/**
	 * Holds the talk animation (2, 3, 15 or 16) that just finished a recorded playback, so the
	 * delayed runnable in drawPattern and then onCompletion can chain a reply; -1 means nothing is
	 * pending.
	 */
	private int preserveCurrentAnim = -1;
	private int previousAnim = -1;
	
	/**
	 * Decoded one step ahead by prepareBitmap and drawn on the following onDraw.
	 */
	private Bitmap animationBitmap = null;
	private Paint paint = new Paint();
	
	private ExtAudioRecorder recorder;
	private final String FILE_NAME = "sound.wav";
	/**
	 * Built in initApplication inside the app's files directory, so context.deleteFile(FILE_NAME)
	 * in stopRecording addresses the same file.
	 */
	private String PATH_NAME;
	private GestureDetector gestureDetector;
	
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Range 0..1, from the integer "volume" preference read as a percent: the default 50 gives
	 * 0.5.
	 */
	private float volume = 0.5f;
	
	private boolean isRecording = false;
	private Date startRecordingTime = null;
	/**
	 * Number of passes the talk animation plays after a recording; -1 disables the check, and
	 * since currentRepeat never goes below 0 it never matches.
	 */
	private int animTalkRepeats = -1;
	
	
	/**
	 * All six regions are fractions of the view size computed in onSizeChanged; they stay null
	 * until the first layout.
	 */
	private Rect rAnimHead1;
	private Rect rAnimHead2;
	private Rect rAnim3;
	private Rect rAnim4;
	private Rect rAnim5;
	private Rect rAnim6;
	
	private boolean isBetween22PMand6AM = false;
	private Context context;
	
	
	private final Handler checkSoundHandler = new Handler();
	/**
	 * Polls the recorder every 100 ms while recording; it stops once the peak amplitude is
	 * non-zero but below 500, or after 15000 ms. A reading of 320 stops it, while a reading of 0
	 * keeps polling until the time limit.
	 */
	private Runnable checkSoundRunnable = new Runnable() {	
		@Override
		public void run() {
			if (isRecording) {
				int soundHeardValue = recorder.getMaxAmplitude();
				if ((soundHeardValue > 0 && soundHeardValue < 500 || recordingMilis() > 15000) ) {
					stopRecording(currentAnimation);
				} else {
					checkSoundHandler.postDelayed(this, 100);
				}
			}
		}
	};
	
	/**
	 * Only invalidates; onDraw then posts it again, which is what keeps the frame loop running.
	 */
	private final Runnable drawRunner = new Runnable() {
		
		@Override
		public void run() {
			invalidate();
		}
	};
			
	public TalkingPuppiesView(Context context) {
		super(context);
		this.context = context;
		
		initApplication();
		// Only this constructor decodes a frame up front; the other two get their first bitmap
		// from the runAnimationNo call that initApplication schedules.
		try { prepareBitmap(); } catch (IOException e1) { e1.printStackTrace(); }
	}
	
	public TalkingPuppiesView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.context = context;
	    initApplication();
	}

	public TalkingPuppiesView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    this.context = context;
	    initApplication();
	}
	
	private OnAnimationChangedListener onAnimationChangedListener = null;
	public void setOnAnimationChangedListener(OnAnimationChangedListener onAnimationChangedListener)
	{
		this.onAnimationChangedListener = onAnimationChangedListener;
	}
	
	public interface OnAnimationChangedListener
	{
		public void OnAnimationChanged(int animationNumber);
	}
	
	private OnShowAdvListener onShowAdvListener = null;
	public void setOnShowAdvListener(OnShowAdvListener onShowAdvListener)
	{
		this.onShowAdvListener = onShowAdvListener;
	}
	
	public interface OnShowAdvListener
	{
		public void OnShowAdv(int animationNumber);
	}
	
	/**
	 * Reads the volume and night flag, schedules the start animation (day: idle 0 silently after 2
	 * s; night: animation 13 with sound 30 after 100 ms), and builds the gesture detector.
	 */
	private void initApplication()
	{	
		// first settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.volume = prefs.getInt("volume", 50) * 0.01f;
		this.isBetween22PMand6AM = Consts.isBetween22PMand6AM();		
		
		// start animation
		if (!isBetween22PMand6AM)
		{
			// after 2s from the beginning of application
			new Handler().postDelayed(new Runnable() {					
				@Override
				public void run() {
					runAnimationNo(0, 0, -1, 0);				
				}
			}, 2000);
		}
		else
		{
			new Handler().postDelayed(new Runnable() {					
				@Override
				public void run() {
					runAnimationNo(13, 0, 30, 0);
				}
			}, 100);
		}
		
		
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(128, 128, 255, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(10f);
        
        PATH_NAME = context.getFilesDir() + File.separator + FILE_NAME;
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        	@Override
        	public boolean onSingleTapConfirmed(MotionEvent e) {
        		// Per the GestureDetector contract this receives the down event of the tap, so
        		// e.getAction() is ACTION_DOWN, which proccessTap requires.
        		proccessTap((int)e.getX(), (int)e.getY(), e.getAction());
        		return super.onSingleTapConfirmed(e);
        	}
        	@Override
        	public boolean onDoubleTap(MotionEvent e) {
        		return false;
        	}
		});
	}
	
	/**
	 * Returns the milliseconds spent decoding, which onDraw subtracts from the frame delay. It
	 * also reapplies the volume to the player on every frame, so a changed volume takes effect on
	 * the next frame.
	 */
	private long prepareBitmap() throws IOException
	{
		long milisStart = Calendar.getInstance().getTimeInMillis();
		
		if(mp!=null) mp.setVolume(this.volume, this.volume);
		
		String frameImage;
		
		InputStream is = null;
		try
		{
			// The frame table holds image numbers: an entry of 12 opens "12.jpg" from internal
			// storage through openFileInput, not from assets.
			frameImage = String.format(Locale.getDefault(), "%d.jpg", Consts.appAnimationFrames[currentAnimation][currentFrame]);
			if (frameImage != null && frameImage.length() != 0)
			{
				is = context.openFileInput(frameImage);
				animationBitmap = BitmapFactory.decodeStream(is);
			}
			else
			{
				return 0;
			}
		}
		catch(Exception e)
		{
			// A missing file or an out-of-range index lands here, and the previously decoded
			// bitmap stays in place.
			e.printStackTrace();
		}
		finally
		{
			if(is != null)
				try
				{
					is.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
		}
		
		long milisEnd = Calendar.getInstance().getTimeInMillis();
		return milisEnd - milisStart;
	}
	
	/**
	 * Only defers to View; the visibility handling lives in onVisibilityChanged(int) below, which
	 * has a different signature from View's callback and runs only when it is called explicitly.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Stops an ongoing take when the view leaves the window; clearing isRecording makes the
		// next poll of checkSoundRunnable do nothing.
		if (isRecording) {
			recorder.stop();
			recorder.reset();
			isRecording = false;
		}
	}
	
	/**
	 * Showing restarts the draw loop, rereads volume and night flag, and returns to the idle
	 * animation for the current time of day; hiding stops the loop, the silence polling and any
	 * playing sound.
	 */
	public void onVisibilityChanged(int visibility)
	{
		try {
			this.visible = visibility == View.VISIBLE;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (visible)
			{			
				post(drawRunner);
				this.volume = prefs.getInt("volume", 50) * 0.01f;
				this.isBetween22PMand6AM = Consts.isBetween22PMand6AM();
				if (mp!=null) mp.setVolume(volume, volume); 
				// A recording that went on while hidden is polled again.
				if (isRecording) checkSoundHandler.postDelayed(checkSoundRunnable, 100);
				runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);			
			}
			else
			{
				removeCallbacks(drawRunner);
				checkSoundHandler.removeCallbacks(checkSoundRunnable);
				if (mp!= null && mp.isPlaying()) mp.stop();
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Hit regions scale with the view. For a 1000 x 800 view, rAnimHead1 is (246, 119, 493, 408),
	 * because 0.149 * 800 = 119.2 truncates to 119.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{	
		screenWidth = w;
		screenHeight = h;
		
		rAnimHead1 = new Rect((int)(0.246*screenWidth), (int)(0.149*screenHeight), (int)(0.493*screenWidth), (int)(0.510*screenHeight));
		rAnimHead2 = new Rect((int)(0.483*screenWidth), (int)(0.517*screenHeight), (int)(0.750*screenWidth), (int)(0.845*screenHeight));
		
		rAnim3 = new Rect((int)(0.503*screenWidth), (int)(0.142*screenHeight), (int)(0.721*screenWidth), (int)(0.506*screenHeight));
		rAnim4 = new Rect((int)(0.758*screenWidth), (int)(0.537*screenHeight), (int)(0.977*screenWidth), (int)(0.844*screenHeight));
		rAnim5 = new Rect((int)(0.060*screenWidth), (int)(0.120*screenHeight), (int)(0.238*screenWidth), (int)(0.519*screenHeight));
		rAnim6 = new Rect((int)(0.076*screenWidth), (int)(0.531*screenHeight), (int)(0.475*screenWidth), (int)(0.850*screenHeight));
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * The pending drawRunner is cancelled first so at most one loop is scheduled. The frame time
	 * is read before drawPattern advances the frame: for a 100 ms frame and a 30 ms decode the
	 * next draw comes in 70 ms, and a 120 ms decode gives 0.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		removeCallbacks(drawRunner);		
		
		int milisToInvoke = 0;		
		try
		{
			milisToInvoke = Consts.appAnimationTimes[currentAnimation][currentFrame];
			long milis = drawPattern(canvas);
			
			milisToInvoke = milis > milisToInvoke ? 0 : milisToInvoke-(int)milis;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (visible)
		{
			postDelayed(drawRunner, milisToInvoke);
		}
	}
	
	/**
	 * Draws the bitmap decoded on the previous call, advances the frame, handles pass counting
	 * when the frame wraps, then decodes the next frame.
	 */
	private long drawPattern(Canvas canvas)
	{	
		long milis = 0;
		// Captured before any runAnimationNo call below, which replaces animationBitmap; this draw
		// still shows the frame that was due.
		Bitmap b = animationBitmap;
		
		Rect r = new Rect(0, 0, screenWidth, screenHeight);
		int framesLimit = Consts.appAnimationFrames[currentAnimation].length - 1;
		
		Log.e("Anim-frame-repeat: ", currentAnimation+"-"+currentFrame+"-"+currentRepeat+"   "+String.valueOf(Consts.appAnimationFrames[currentAnimation][currentFrame]));
		
		if (currentFrame < framesLimit) currentFrame++;
		else currentFrame = 0;
		
		if (currentFrame == 0) {
			Log.e("CURR_REPEAT VS TALKRPT ", String.valueOf(currentRepeat)+" "+String.valueOf(animTalkRepeats));
			// End of a recorded playback: switch to idle now, then after 500 ms replay the same
			// talk animation with a random sound (1–4 for 2 or 15, 9–12 for 3 or 16); that sound's
			// completion lets onCompletion chain the other talk animation.
			if (currentRepeat == animTalkRepeats) {
				animTalkRepeats = -1;				
				preserveCurrentAnim = currentAnimation;
				runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
				new Handler().postDelayed(new Runnable() {					
					@Override
					public void run() {
						Random r = new Random();						
						if (!isBetween22PMand6AM) {
							if (preserveCurrentAnim == 2) {								
								runAnimationNo(2, 0, r.nextInt(4)+1, 0);
							} else if (preserveCurrentAnim == 3) {
								runAnimationNo(3, 0, r.nextInt(4)+9, 0);
							}
						} else {
							if (preserveCurrentAnim == 15) {								
								runAnimationNo(15, 0, r.nextInt(4)+1, 0);
							} else if (preserveCurrentAnim == 16) {
								runAnimationNo(16, 0, r.nextInt(4)+9, 0);
							}
						}
						
					}
				}, 500);
				
			}
			// A negative entry in Consts.appAnimationRepeats means loop forever. When the talk
			// branch above has just switched to idle, this check already uses the idle animation's
			// limit.
			if (currentRepeat >= Consts.appAnimationRepeats[currentAnimation] && Consts.appAnimationRepeats[currentAnimation] >= 0)
			{			
				runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
				currentRepeat = 0;
			}
			else
			{
				currentRepeat++;
			}
		}
		
		if(b != null) canvas.drawBitmap(b, null, r, null);
		
		try
		{
			milis = prepareBitmap();
		}
		catch (IOException e2)
		{			
			e2.printStackTrace();
		}
		return milis;
	}
	
	/**
	 * Returns the idle animation for the current time of day.
	 * @return 0 by day, 17 between 22 PM and 6 AM
	 */
	private int primaryAnimationForSpecificDayTime()
	{
		if(!isBetween22PMand6AM) return 0;
		
		return 17;
	}
	
	/**
	 * soundNo -1 means stop the current sound and start none. For sound 17, "dzwiek17" plus the
	 * language suffix is used if that name is listed in the asset root, otherwise "dzwiek17.mp3".
	 * The frame loop restarts after soundStartDelayMilis, and the listener hears about the change
	 * last.
	 */
	private void runAnimationNo(int animationNumber, int frame, int soundNo, int soundStartDelayMilis)
	{
		try {
			if (soundNo != -1) {
				
				String soundFileNameWithLanguagePrefix = String.format(Locale.getDefault(), "dzwiek%d%s.mp3", soundNo, Consts.getLanguageSuffix());
				String soundFileNameWithOutLanguagePrefix = String.format(Locale.getDefault(), "dzwiek%d.mp3", soundNo);
				if(Arrays.asList(getResources().getAssets().list("")).contains(soundFileNameWithLanguagePrefix))
				{
					createPlayer(soundFileNameWithLanguagePrefix, soundStartDelayMilis);
				}
				else
				{
					createPlayer(soundFileNameWithOutLanguagePrefix, soundStartDelayMilis);
				}
				
			} else {
				if (mp != null && mp.isPlaying()) {
					mp.stop();
				}
			}
			
			currentFrame = frame;
			previousAnim = currentAnimation;
			currentAnimation = animationNumber;
			
			removeCallbacks(drawRunner);		
			prepareBitmap();		
		} catch (IOException e) {
			e.printStackTrace();
		}
		postDelayed(drawRunner, soundStartDelayMilis);
		
		// if some listeners are set, inform them bout this change
		if(onAnimationChangedListener != null) onAnimationChangedListener.OnAnimationChanged(animationNumber);
	}
	
	/**
	 * Always returns true so the view keeps receiving the rest of each gesture. A lift during a
	 * stroke animation (5, 6, 13, 19, 20) returns to idle and stops any sound one second later;
	 * every other event except a move goes to the gesture detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{	
		Log.e("EVENT ACTION:", event.toString());
		if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			proccessMove((int)event.getX(), (int)event.getY(), event.getAction());
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (currentAnimation == 5 || currentAnimation == 6 || currentAnimation == 13|| currentAnimation == 19 || currentAnimation == 20) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mp!=null && mp.isPlaying()) mp.stop(); 
					}
				}, 1000);
				
				runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
				currentRepeat = 0;
			} else gestureDetector.onTouchEvent(event);	
		} else gestureDetector.onTouchEvent(event);		
		
		return true;
	}
	
	/**
	 * Acts only during idle (0 or 17) or animation 13. Side regions start a talk animation with
	 * sound 18–20 or 21–23. Head regions stop playback and, 50 ms later, start recording with
	 * listening animation 1 or 4 (night 14 or 18).
	 */
	private void proccessTap(int x, int y, int action)
	{
		Random r = new Random();
		int recordingStartDelayMilis = 50;
		if ((currentAnimation == 0 || currentAnimation == 17 || currentAnimation == 13) && action == MotionEvent.ACTION_DOWN) {			
			if (rAnim5.contains(x, y)) {
				if (!isBetween22PMand6AM) {
					runAnimationNo(2, 0, r.nextInt(3)+18, 0);
				} else {
					runAnimationNo(15, 0, r.nextInt(3)+18, 0);
				}
				
			}
			if (rAnim6.contains(x, y)) {
				if (!isBetween22PMand6AM) {
					runAnimationNo(3, 0, r.nextInt(3)+21, 0);
				} else {
					runAnimationNo(16, 0, r.nextInt(3)+21, 0);
				}
			}
			if (rAnimHead1.contains(x, y)) {
				if (mp != null && mp.isPlaying()) mp.stop();
				
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						int jumpIntoVoiceTalk = 1;
						if(isBetween22PMand6AM) jumpIntoVoiceTalk = 14;
						startRecordingWithAnimNo(jumpIntoVoiceTalk);
					}
				}, recordingStartDelayMilis);
			}
			if (rAnimHead2.contains(x, y)) {
				if (mp != null && mp.isPlaying()) mp.stop();
				
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						int jumpIntoVoiceTalk = 4;
						if(isBetween22PMand6AM) jumpIntoVoiceTalk = 18;
						startRecordingWithAnimNo(jumpIntoVoiceTalk);
					}
				}, recordingStartDelayMilis);
			}			
		}
	}
	
	/**
	 * Dragging into rAnim3 or rAnim4 starts a stroke animation with sound 17. The state check then
	 * blocks further moves until the finger lifts and onTouchEvent returns to idle.
	 */
	private void proccessMove(int x, int y, int action)
	{
		if ((currentAnimation == 0 || currentAnimation == 17 || currentAnimation == 13) && MotionEvent.ACTION_MOVE == action) {			
			if (rAnim3.contains(x, y)) {
				if (!isBetween22PMand6AM) {
					runAnimationNo(5, 0, 17, 0);
				} else {
					runAnimationNo(19, 0, 17, 0);
				}
			} else if (rAnim4.contains(x, y)) {
				if (!isBetween22PMand6AM) {
					runAnimationNo(6, 0, 17, 0);
				} else {
					runAnimationNo(20, 0, 17, 0);
				}
			}
		}
	}
	
	/**
	 * Any sound stops first. Buttons 2, 3, 4, 6, 7 and 8 start animations 9, 11, 12, 7, 10 and 8,
	 * and all of these make onCompletion fire OnShowAdv. Button 5 returns to idle, and other
	 * numbers only stop the sound.
	 */
	public void onButtonPressed(int buttonNumber)
	{	
		Log.e("Clicked Button:", String.valueOf(buttonNumber));
		if (mp!=null && mp.isPlaying()) mp.stop();
		switch (buttonNumber) {
		
				case 2: {
					runAnimationNo(9, 0, 26, 0);
					break;
				}
				case 3: {
					runAnimationNo(11, 0, 28, 0);
					break;
				}
				case 4: {
					runAnimationNo(12, 0, 29, 0);
					break;
				}
				case 5: {
					runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
					break;
				}				
				case 6: {
					runAnimationNo(7, 0, 24, 0);
					break;
				}
				case 7: {
					runAnimationNo(10, 0, 27, 0);
					break;
				}
				case 8: {
					runAnimationNo(8, 0, 25, 0);
					break;
				}
				default: break;
		}
	}
		
	/**
	 * The first silence poll comes after 1000 ms instead of 100 ms, so the take always gets a
	 * short lead before quiet can end it. If an IllegalStateException is thrown, isRecording stays
	 * false and no polling starts.
	 */
	private void startRecordingWithAnimNo(int animationNo) {
		try {
			recorder = ExtAudioRecorder.getInstanse(false);
			recorder.setOutputFile(PATH_NAME);
			recorder.prepare();
			recorder.start();
			
			this.isRecording = true;
			startRecordingTime = new Date();		
			runAnimationNo(animationNo, 0, -1, 0);				
			checkSoundHandler.postDelayed(checkSoundRunnable, 1000);
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * The caller passes the listening animation: by day 1 leads to talk animation 2 and anything
	 * else to 3; at night 14 leads to 15 and anything else to 16.
	 */
	private void stopRecording(int currentAnimationNo) {
		Date currentTime = new Date();
		long milisSound = currentTime.getTime() - startRecordingTime.getTime();
		
		recorder.stop();
		recorder.reset();
		
		this.isRecording = false;		
		startRecordingTime = null;
		
		try {
			SoundEnv env = SoundEnv.getInstance(context);			
			Buffer buf = env.addBuffer("sound");		
			Source snd = env.addSource(buf);		
			
			// The take is replayed at 1.5 times pitch and 1.3 gain before the recorded file is
			// deleted.
			snd.setPitch(1.5f);
			snd.setGain(1.3f);
			snd.play(false);
						
			context.deleteFile(FILE_NAME);
			
			int animationToLauch;
			if(!isBetween22PMand6AM)
			{
				animationToLauch = currentAnimationNo == 1 ? 2 : 3;
			}
			else
			{
				animationToLauch = currentAnimationNo == 14 ? 15 : 16;
			}
			
			int initFrameNumber = ((int)(milisSound - 200.0 * Math.floor(milisSound / (200 * Consts.appAnimationFrames[animationToLauch].length)))) / 200;			
			int frameRpts = (int) Math.floor(initFrameNumber / Consts.appAnimationFrames[animationToLauch].length);
			currentRepeat = 0;  
			// The talk loop ends on the wrap where currentRepeat equals this. For a 4500 ms take
			// and a 10-frame animation, 200 * 10 = 2000 and the long division 4500 / 2000 gives 2.
			// initFrameNumber is (4500 - 4000) / 200 = 2 and frameRpts is 2 / 10 = 0, so
			// animTalkRepeats = 2 - 0 + 1 = 3.
			animTalkRepeats = (int) Math.ceil(milisSound / (200 * Consts.appAnimationFrames[animationToLauch].length)) - frameRpts + 1; 
						
			Log.e("==== REPEATS:", String.valueOf(animTalkRepeats));
			runAnimationNo(animationToLauch, 0, -1, 0);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{	
			e.printStackTrace();
		}		
	}
	
	/**
	 * Returns -1 while no take is running, so the 15000 ms limit in checkSoundRunnable cannot
	 * trigger then.
	 */
	public long recordingMilis()
	{
		if (startRecordingTime == null) return -1;
		
		Date currentTime = new Date();
		return currentTime.getTime() - startRecordingTime.getTime();
	}
	 
	/**
	 * The descriptor's offset and length pass only the asset's byte range to the player.
	 * Preparation is asynchronous and begins after startDelayMilis; onPrepared then starts
	 * playback.
	 */
	public void createPlayer(String filename, int startDelayMilis) {
		try {
			if (mp != null) mp.release();
			mp = new MediaPlayer(); 
			mp.setOnPreparedListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
			AssetFileDescriptor afd = context.getAssets().openFd(filename);
			if (mp != null && afd != null) {
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mp.setVolume(volume, volume);
				
				Log.e("Prepare", "prepare");
				new Handler().postDelayed(new Runnable() {					
					@Override
					public void run() {
						mp.prepareAsync();						
					}
				}, startDelayMilis);
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts the player given by the callback, which shadows the field of the same name.
		mp.start();	
	}

	@Override
	public void onCompletion(MediaPlayer mp) {		
		// Only the button animations 7–12 trigger the ad listener.
		if (currentAnimation >= 7 && currentAnimation <=12) {
			onShowAdvListener.OnShowAdv(currentAnimation);
		}
		
		Random r = new Random();		
		// Each branch clears preserveCurrentAnim, so a recorded playback gets exactly one reply
		// from the other talk animation: after 2 comes 3 with sound 5–8, after 3 comes 2 with
		// sound 13–16 (night 15 and 16 likewise). Otherwise animation 13 repeats with sound 32,
		// and anything else returns to idle when its sound ends.
		if (preserveCurrentAnim == 2) {
			runAnimationNo(3, 0, r.nextInt(4)+5, 0);	
			preserveCurrentAnim = -1;
		} else if (preserveCurrentAnim == 3) {
			runAnimationNo(2, 0, r.nextInt(4)+13, 0);
			preserveCurrentAnim = -1;
		} else if (preserveCurrentAnim == 15) {
			runAnimationNo(16, 0, r.nextInt(4)+5, 0);	
			preserveCurrentAnim = -1;
		} else if (preserveCurrentAnim == 16) {
			runAnimationNo(15, 0, r.nextInt(4)+13, 0);
			preserveCurrentAnim = -1;
		} else if (currentAnimation == 13) {
			runAnimationNo(13, 0, 32, 0);	
			preserveCurrentAnim = -1;
		} else {
			runAnimationNo(primaryAnimationForSpecificDayTime(), 0, -1, 0);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("error","Error");
		// Returning false makes MediaPlayer call onCompletion, so a failed sound still moves the
		// animation on.
		return false;
	}
	
	
	/*** GESTURE DETECTOR METHODS ***/
	
	@Override
	public boolean onDown(MotionEvent e) {
		// These OnGestureListener callbacks belong to the view itself and are not registered with
		// the detector built in initApplication, so taps reach proccessTap through that detector's
		// own listener instead.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}

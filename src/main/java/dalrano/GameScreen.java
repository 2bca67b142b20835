/*
 * Runs every screen of the game from one static state code. handleKey turns raw key codes into
 * numeric-pad codes: in play (state 6) it queues them on the repaint thread, and in the other
 * states it sends them to moveDown, moveUp, activateMenuItem or the level selectors. handleAction
 * turns queued keys into player actions on the shared Stage. render draws by state and, in play,
 * steps the Stage, scrolls the camera through movePlayer and lays the HUD over it through
 * drawState. Loading is spread over frames: each render in state 5 does one step that builds the
 * SceneRenderer and Stage, which the later states need.
 */
package dalrano;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

	/**
	 * Taken from InduMIDlet.menu in the constructor; supplies the clock and the repaint thread
	 * used throughout.
	 */
	private GameCanvas screen;
	private final InduMIDlet midlet;
	public Stage stage;
	public SceneRenderer runner;

	/**
	 * All of these images are replaced together in loadResources and are set to null together if
	 * any one load throws IOException.
	 */
	private Image base = null;
	private Image ball = null;
	private Image icon = null;
	private Image barFrame = null;
	private Image barFill = null;
	private Image coinIcon = null;
	private Image badge = null;
	private SpriteFrames endCap = null;
	/**
	 * Number drawn beside the coin icon; drawState moves it one unit per frame toward the live
	 * value, so it counts up and down instead of jumping.
	 */
	private int displayedValue = 0;
	public static GameScreen current;
	public int tickCounter = 0;
	public int maxSpeed = 80;
	public int bumpCount = 0;
	public int hitCount = 0;
	public int missCount = 0;
	public int cooldownCount = 0;
	/**
	 * Frames the level banner has been shown in play; the banner stops after 30, and leaving the
	 * loading screen resets it.
	 */
	public int readyFrames = 0;
	/**
	 * Raised by updatePaddle and lowered by cooldown; above 4 it puts the player entity in aiState
	 * 5.
	 */
	public int heat = 0;
	public int pendingCount = 0;
	private final int startIndex = 4;
	/**
	 * Text records for the menu entries, indexed the same way as the menuCursor cases in
	 * activateMenuItem.
	 */
	private byte menuLabels[][];
	public int menuCursor = 0;
	public int selectedAction = 0;
	private int menuSize = 6;
	/**
	 * Entries the cursor may stop on. At least one must stay true, or the do-while loops in moveUp
	 * and moveDown never end.
	 */
	private boolean menuEnabled[];
	public static int score = 0;
	public static int spareCount = 0;
	// Paso actual de la pantalla de carga
	public static int loadStep = 0;

	/** Game state variables */
	public static int currentLevel = 0;
	/**
	 * Highlighted row of the level picker, kept within 0 and OptionsStore.unlockedLevel by the two
	 * selectors.
	 */
	public static int levelCursor = 0;
	/**
	 * Must match the length of levelModes and levelLimits, which are indexed by currentLevel.
	 */
	public static int levelCount = 8;
	// Desplazamiento horizontal de la bola. Indica la distancia, en pixels
	// con respecto al centro.
	public static int ballOffset = 0;
	/**
	 * Pixels added to ballOffset on each drawn frame; the sign gives the direction and the size is
	 * paddleStep at the last bounce.
	 */
	public static int ballSpeed = 0;
	/**
	 * Set when the player presses toward an end while the ball is within 6 pixels of it; the next
	 * bounce at that end consumes the flag instead of counting a miss.
	 */
	private static boolean rightHit = false;
	private static boolean leftHit = false;

	final int maxRounds = 9;
	/**
	 * Size of the ball's step, kept between 3 and 9 (7 while bonusArmed); a change takes effect
	 * only at the next bounce.
	 */
	private int paddleStep = 3;
	public boolean pendingRedraw = false;

	/**
	 * 1 main menu, 4 quit prompt, 5 loading, 6 play, 9 level picker, 10 level text pages, 11 final
	 * screen; the other codes (2, 7, 12) are prompts whose keys are handled in moveDown, moveUp
	 * and activateMenuItem.
	 */
	public static int state = 1;
	
	/**
	 * 12 marks a finished run, which freezes input and blinks the clock; 13 shows a blinking
	 * message in the non-bar modes; drawLoading resets it to 0.
	 */
	public static int subState = 0;
	/**
	 * True while drawLoading still has steps to do; fire on the loading screen does nothing until
	 * it turns false.
	 */
	public boolean loading = true;
	public boolean resultShown = false;
	/**
	 * While set, lowers the paddleStep cap from 9 to 7 and the target velocity cap by 2.
	 */
	public boolean bonusArmed=false;
	
	/**
	 * Set each frame by the drawPage call in render; moveDown reads it to choose between turning
	 * the page and leaving the pages.
	 */
	public static boolean lastPage=false;

	/**
	 * Set when a bar-mode level ends, and read by handleKey to pick the next screen.
	 */
	public static boolean failed=false;

	/**
	 * Two-frame icon; frame 1 is shown while the player entity is in aiState 5.
	 */
	private final SpriteFrames powerIcon;

	// Modo de cada nivel (0 = barra con bola)
	public static int[] levelModes = new int[]{1,0,1,1,0,1,1,0};
	// Distancia a recorrer en cada nivel
	public static final int[] levelLimits = new int[]{ 10000,  30900, 10000,  10000,  20000,  10000,  50000,  10000}; 

	/**
	 * Registers itself as current and clears the static score counters; loadResources must run
	 * before play, because it sets up the images, the menu and the clock.
	 */
	public GameScreen(InduMIDlet midlet) {
		current = this;
		this.midlet = midlet;
		this.screen = InduMIDlet.menu;
		this.score = 0;
		this.selectedAction = 0;
		this.spareCount = 0;
		this.loadStep = 0;

		powerIcon = new SpriteFrames("pow", 2, 0, 0, 1, 33, 10, false, null);
	}

	/**
	 * With newGame it goes straight to loading currentLevel (state 5); otherwise it opens the
	 * level picker on the highest unlocked level (state 9). Either way the ball, the hit flags,
	 * the clock and the score are reset first.
	 */
	public final void loadResources(boolean newGame) {
		this.resultShown = false;
		this.bonusArmed=false;
		this.ballOffset=0;
		this.ballSpeed=this.paddleStep;
		rightHit=false;
		leftHit=false;

		// The clock is stopped at 0:00 and only starts again when play begins in activateMenuItem.
		screen.clock.setTime(0,0,true);
		screen.clock.active = false;
		subState = 0;

		if(!newGame) {
			this.levelCursor = OptionsStore.unlockedLevel;
			this.state = 9;
		} else {
			this.state = 5;
		}

		this.loading = true;
		this.score = 0;
		displayedValue = 0;
		loadStep = 0;
		this.readyFrames = 0;

		try{
			base = Image.createImage("/dalrano/png/m30.png");
			ball = Image.createImage("/dalrano/png/m32.png");
			barFrame = Image.createImage("/dalrano/png/m10.png");
			barFill = Image.createImage("/dalrano/png/m11.png");
			icon = Image.createImage("/dalrano/png/m0.png");
			coinIcon = Image.createImage("/dalrano/png/m2.png");
			badge = Image.createImage("/dalrano/png/m3.png");
				
			endCap = new SpriteFrames("m31", 2,0,0,2, 14, 14, false, null);

		} catch(IOException e){
			// Si no puede cargar, dejar las imagenes a null
			base = null;
			ball = null;
			endCap = null;
			barFrame = null;
			barFill = null;
			coinIcon = null;
			badge = null;
			icon = null;
		}

		// Opciones del menu principal
		menuLabels  = new byte[menuSize][];
		menuLabels[0] = InduMIDlet.texts.getRecord((short)0);
		menuLabels[1] = InduMIDlet.texts.getRecord((short) 33);
		// The label shows the current sound setting, and drawState reloads it each frame so a
		// toggle shows at once.
		menuLabels[2] = InduMIDlet.texts.getRecord(OptionsStore.sound ? (short) 4 : (short) 9);
		menuLabels[3] = InduMIDlet.texts.getRecord(OptionsStore.vibration ? (short) 5 : (short) 10);
		menuLabels[4] = InduMIDlet.texts.getRecord((short) 42);
		menuLabels[5] = InduMIDlet.texts.getRecord((short) 7);
		menuEnabled  = new boolean[menuSize];
		for (byte i = 0; i < menuSize; i++) {
			menuEnabled[i] = true;
		}
		// Entries 1 and 3 are disabled, so the cursor cycles 0, 2, 4, 5.
		menuEnabled[2] = true;
		menuEnabled[3] = false;
		menuEnabled[1] = false;

	} // loadResources

	/**
	 * Called for KEY_NUM6 (right); each state gives it its own meaning, and states not listed
	 * ignore it.
	 */
	private final void moveDown() {
		switch (state) {

			//PANTALLA DE INICIO
		case 1: {
			// Skips disabled entries, for example from 2 it passes 3 and stops on 4, and from 5 it
			// wraps to 0.
			do {
				if (++menuCursor == menuSize) {
					menuCursor = 0;
				}
			} while (!menuEnabled[menuCursor]);
		}
		break;

		case 4:
			midlet.quit();
			currentLevel = 0;
			break;


		case 7: 
			midlet.startGame();
			break;

		case 9:
			this.activateMenuItem();
			break;

		case 10:
			// Leaving the last page saves a higher score, then either loads the next level or,
			// after the last of levelCount levels, shows the final screen.
			if (lastPage) {
				GameCanvas.page = 0;
				if(score>OptionsStore.highScore){
					OptionsStore.writeInt(OptionsStore.highScoreRecord, score);
					OptionsStore.highScore=score;
					midlet.newHighScore= true;
				}
				if(currentLevel<levelCount-1) {

					currentLevel++;
					// The unlocked level is stored only when it grows, so replaying an earlier
					// level never lowers it.
					if(currentLevel>OptionsStore.unlockedLevel) {
						OptionsStore.writeInt(OptionsStore.unlockedLevelRecord, currentLevel);
						OptionsStore.unlockedLevel=currentLevel;
					}
					// Going back to state 5 with loadStep 0 makes drawLoading rebuild the renderer
					// and stage for the new level.
					loading = true;
					loadStep = 0;
					state = 5;

				} else {
					state = 11;
				}
			} else {
				// lastPage is set by drawPage during render. Until it is set, moving right
				// turns the page instead of continuing.
				GameCanvas.page++;
			}
			break;

		case 11:
			midlet.startGame();
			break;

		case 12:
			midlet.restartLevel();
			break;
		} // switch
	} // moveDown

	/**
	 * Called for KEY_NUM4 (left); mostly steps back to the main menu.
	 */
	private final void moveUp() {
		switch(state){

		case 7: 
			state = 1;
			break;

		case 4:
			state = 1;
			break;

		case 2:
			selectedAction = 0;	
			// The high score is stored before startGame so a new record is not lost.
			if(score>OptionsStore.highScore){
				OptionsStore.writeInt(OptionsStore.highScoreRecord, score);
				OptionsStore.highScore=score;
				midlet.newHighScore= true;
			}
			midlet.startGame();
			break;

		case 12:
			state = 1;
			break;

		case 10: {
			if(GameCanvas.page>0) GameCanvas.page--;
			break;
		}

		case 1: {
			do {
				// The backward twin of the moveDown cursor loop, for example from 0 it wraps to 5.
				if (--menuCursor < 0) {
					menuCursor = menuSize - 1;
				}
			} while (!menuEnabled[menuCursor]);
			break;
		}
		}
	} // moveUp

	/**
	 * Called for fire in every menu state, and for right in the level picker.
	 */
	private final void activateMenuItem() {

		switch (state) {
		case 2:
			midlet.restartLevel();
			break;

		case 5: {
			// Fire is ignored until drawLoading has finished; then play starts with the clock
			// running and the level banner shown again.
			if (!loading) {
				screen.backgroundImage = null;
				state = 6;
				readyFrames=0;
				screen.clock.active=true;
			}
			break;
		}

		case 9:
			// Loads whichever level is highlighted, restarting the step-by-step load.
			loading = true;
			loadStep = 0;
			currentLevel = levelCursor;
			state = 5;
			break;

		case 1: {
			switch(menuCursor){
			case 0:
				// Also resumes play after pause, which only moved the game to state 1, so the
				// clock and the repaint thread are restarted here.
				this.state = 6;
				screen.clock.active=true;
				InduMIDlet.menu.repaintThread.suspended = false;
				InduMIDlet.menu.repaintThread.delay = 30;
				break;
			case 1:
				this.state = 12;
				break;
			case 2:
				// Flips the stored flag; drawState picks up the new label text on its next frame.
				OptionsStore.writeFlag(OptionsStore.soundRecord, !OptionsStore.sound);
				break;
			case 3:
				OptionsStore.writeFlag(OptionsStore.vibrationRecord, !OptionsStore.vibration);
				break;
			case 4:
				this.state = 7;
				break;
			case 5:
				this.state = 4;
				break;
			}
			break;
		}

		} // switch
	} // activateMenuItem

	/**
	 * Only the level picker reacts; for example with unlockedLevel 3, moving up from row 0 goes to
	 * row 3.
	 */
	public final void selectPreviousLevel() {

		switch (state) {
		case 9:{
			// The level cursor wraps within 0 and OptionsStore.unlockedLevel, the highest unlocked one.
			if((levelCursor-1)<0){
				this.levelCursor=OptionsStore.unlockedLevel;	  			
			}else{
				levelCursor--;
			}
			break;
		}
		}

	}

	public final void selectNextLevel() {

		switch (state) {
		case 9: {
			
			// With unlockedLevel 3, moving down from row 3 makes levelCursor 4, which wraps to 0.
			if((++levelCursor)>OptionsStore.unlockedLevel ){
				levelCursor=0;
			}
			break;
		}
		}
	}

	/**
	 * -6 and -7 are treated as the two soft keys and -5 as fire; every other code goes through the
	 * canvas game-action mapping.
	 */
	public final void handleKey(int key) {
		final int RightKey=-7;
		final int LeftKey = -6;
		final int fireKey = -5;
		// Salvo las teclas de menu, las acciones de juego se traducen a las teclas 2, 4, 5, 6 y 8
		if( key != LeftKey  && key != RightKey ) {
			if (Canvas.LEFT == InduMIDlet.menu.mapKey(key))
				key = Canvas.KEY_NUM4;
			else if (Canvas.RIGHT == InduMIDlet.menu.mapKey(key))
				key = Canvas.KEY_NUM6;
			else if (Canvas.DOWN == InduMIDlet.menu.mapKey(key))
				key = Canvas.KEY_NUM8;
			else if (Canvas.UP == InduMIDlet.menu.mapKey(key))
				key = Canvas.KEY_NUM2;
			else if (Canvas.FIRE == InduMIDlet.menu.mapKey(key))
				key = Canvas.KEY_NUM5;
		}

		// In play, non-soft keys are queued on the repaint thread, except after a finished run
		// (subState 12) where only fire counts: a failed run goes to the level pages, otherwise to
		// state 2. Either soft key pauses.
		if(state==6) {
				if((key != LeftKey && key != RightKey)) {
					if (subState != 12)
						screen.repaintThread.pendingCommand = key;
					else if (key == Canvas.KEY_NUM5) {
						if (failed) {
							this.state = 10;
							this.lastPage = false;
							GameCanvas.page = 0;
						} else
							this.state = 2;
					}
				} else {
					pause();
				}
		} else { // Las teclas de menu equivalen a 4, 6 y 5
			if (key == LeftKey)
				key = Canvas.KEY_NUM4;
			else if (key == RightKey)
				key = Canvas.KEY_NUM6;
			else if (key == fireKey)
				key = Canvas.KEY_NUM5;
			// The menu states share one key table; a state not listed ignores keys.
			switch (state) {
			case 1:
			case 4:
			case 7:
			case 5:
			case 10:
			case 12:
			case 11:
			case 2:
			case 9:{

				if (key == Canvas.KEY_NUM6) 
					moveDown();					
				else if (key == Canvas.KEY_NUM4) 
					moveUp();					
				else if (key == Canvas.KEY_NUM2)
					selectPreviousLevel(); 			// controlar nivel
				else if (key == Canvas.KEY_NUM8) 
					selectNextLevel(); 				// controlar nivel
				else if (key == Canvas.KEY_NUM5) 
					activateMenuItem();
			}
			}
		}
	}

	/**
	 * Clears the queued key and puts the player entity back to aiState 0, except that aiState 5
	 * (overheated) is kept.
	 */
	public final void resetPlayerAction(int key) {
		this.screen.repaintThread.pendingCommand = 0;
		if(stage!=null
				&& stage.aiState[0] != 5
				) {
			stage.aiState[0] = 0; 
		}
	}

	/**
	 * Only acts while the player entity's mode is 2. In bar levels (mode 0) keys change speed
	 * steps and hit the ball; in other levels they set aiState codes.
	 */
	public final void handleAction(int key) {//maneja las acciones q hacen el juego
		if(stage!=null && stage.mode[0] == 2  ) {

			switch(key){	
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM5: {
				// In non-bar levels, keys 2 and 5 feed updatePaddle unless the run has finished.
				if (GameScreen.levelModes[GameScreen.currentLevel] != 0) {
					if(subState!=12) updatePaddle(0);
					resetPlayerAction(key);
					break;
				}
				// levelProgress indexes Stage.stepValues and stops at 4; the bonus is armed only
				// when the current speed is still below the step being left.
				if (!this.bonusArmed && Stage.levelProgress < 4) {
					if(stage.velY[0]<Stage.stepValues[Stage.levelProgress]){
						this.bonusArmed=true;
					}
					this.paddleStep = 4;
					Stage.levelProgress++;
				}
				resetPlayerAction(key);
			}
			break;
			case Canvas.KEY_NUM4:{
				if (GameScreen.levelModes[GameScreen.currentLevel] == 0) {
					// The bar's ends are 44 pixels from the centre here, so for example ballOffset
					// -40 gives 4 < 6 and counts as a left hit.
					if(44+ballOffset<6){
						leftHit=true;
						if(subState!=12) updatePaddle(0);
					}
					resetPlayerAction(key);
					break;
				}
				// Non-bar levels use key 4 for aiState 4, key 6 for aiState 3 and key 8 for
				// aiState 2.
				this.stage.aiState[0] = 4;
			}
			break;
			case Canvas.KEY_NUM6:{
				if (GameScreen.levelModes[GameScreen.currentLevel] == 0) {
					if(44-ballOffset<6){
						rightHit=true;
						if(subState!=12) updatePaddle(0);
					}
					resetPlayerAction(key);
					break;
				}
				this.stage.aiState[0] = 3;
			}			
			break;
			case Canvas.KEY_NUM8:{
				if (GameScreen.levelModes[GameScreen.currentLevel] != 0) {
					this.stage.aiState[0] = 2;
					break;
				}
				// Key 8 in bar levels drops one speed step and disarms the bonus.
				if (Stage.levelProgress > 0) {
					Stage.levelProgress--;
				}				
				this.bonusArmed=false;
				resetPlayerAction(key);
			}
			break;				
			}
		}
	}

	/**
	 * Heat grows only from below 4, by 7, so from 0 one press gives 7. In non-bar levels that
	 * overheats: the spawn at the entity happens once, on entry to aiState 5. In bar levels each
	 * call raises the target velocity by one up to the current step cap, and paddleStep by one up
	 * to maxStep.
	 */
	private final void updatePaddle(int neonId) {
		final int acceleration = 7;
		final int maxHeat =4;
		final int maxStep = this.bonusArmed ? 7 : 9;
		if(heat<maxHeat)this.heat+=acceleration;
		if(GameScreen.levelModes[GameScreen.currentLevel] != 0){
			if(this.heat>maxHeat){
				if(stage.aiState[neonId] != 5) 
					stage.spawn(3,stage.laneX[neonId], stage.posY[neonId]+5,0);
				stage.aiState[neonId] = 5;
			} else{
				stage.aiState[neonId] = 0;
			}
		}else{
			int max = !this.bonusArmed?Stage.stepValues[Stage.levelProgress]:Stage.stepValues[Stage.levelProgress]-2;
			if(Stage.targetVel[0] < max){
				Stage.targetVel[0]++;
			}
		}

		if( GameScreen.levelModes[GameScreen.currentLevel] == 0 &&paddleStep < maxStep) {
			paddleStep++;
		}

	} // updatePaddle

	/**
	 * Undoes one unit of updatePaddle. In bar levels it runs on each missed bounce; in other
	 * levels render calls it each frame while heat is positive.
	 */
	private final void cooldown(){
		final int neonId= 0;
		final int step = 3;

		this.heat--;	
		if(GameScreen.levelModes[GameScreen.currentLevel] == 0) {
			if(this.paddleStep>step)this.paddleStep--;	
			// When the speed has fallen back to the previous step's value, the step is lost and
			// the bonus disarmed.
			if( Stage.levelProgress>0 && this.stage.velY[neonId] == Stage.stepValues[Stage.levelProgress-1]){
				Stage.levelProgress--;
				this.bonusArmed=false;
			}
			if (paddleStep < (step + 1) ) {
				stage.aiState[neonId] = 0;
			}
			// The floor is the previous step's value, or the stage's initial speed on the first
			// step.
			final int max = (Stage.levelProgress>0)?Stage.stepValues[Stage.levelProgress-1]:Stage.speedByKind[0]/*velocidad inicial*/;
			if(Stage.targetVel[neonId] > max) Stage.targetVel[neonId]--;
		} 
	}

	/**
	 * Pinta la barra con sus topes y la bola que rebota entre ellos.
	 */
	private final void drawBumpers(Graphics g) {
		final int baseHeight = base.getHeight();
		final int baseWidth = base.getWidth();
		final int ballWidth= ball.getWidth();
		final int xPos = 88;
		final int yPos = 208;
		final int inset = 2;
		// For a base 20 high and 80 wide, barY = 208 - 40 = 168 and barX = 88 - 40 = 48.
		final int barY = yPos - (baseHeight << 1);
		final int barX = xPos - (baseWidth >> 1);

		// Shifts the whole bar 20 pixels up; the matching translate at the end must stay, since
		// the same Graphics draws the rest of the frame.
		g.translate(0, -20);
		// Base
		g.drawImage(this.base, barX, barY, Graphics.TOP | Graphics.LEFT);

		// Frame 1 of the end cap shows a hit waiting to be used at that end.
		if(this.leftHit){
			endCap.draw(g, 1, barX+inset, barY+inset, 0, 0);
		}else{ 
			endCap.draw(g, 0, barX+inset, barY+inset, 0, 0);
		}
		if(this.rightHit){
			endCap.draw(g, 1, xPos+(baseWidth >> 1)-inset, barY+inset, 0, 32);
		}else{
			endCap.draw(g, 0, xPos+(baseWidth >> 1)-inset, barY+inset, 0, 32);
		}
		// The ball is drawn before it moves, so the picture lags the position by one step, and the
		// ball only moves on frames where this runs.
		g.drawImage(ball, xPos - (ballWidth >> 1) + ballOffset, barY + 5, Graphics.TOP | Graphics.LEFT);
		this.ballOffset += ballSpeed;
		// With a base 80 wide the limit is 40: offset 39 plus speed 3 gives 42, which is clamped
		// to 40 and reversed to -paddleStep. A pending hit is used up here, and a bounce without
		// one calls cooldown.
		if(Math.abs(this.ballOffset) > (baseWidth >> 1)) {
			if(ballOffset > 0) {

				if(rightHit) rightHit=false;
				else cooldown();
				this.ballOffset =  (baseWidth >> 1);
				this.ballSpeed = -paddleStep;
			} else {

				if(leftHit) leftHit=false;
				else cooldown();
				this.ballOffset = -(baseWidth >> 1);
				this.ballSpeed = paddleStep;
			}
		}
		g.translate(0, 20);
	}// drawBumpers
	
	/**
	 * Mueve la entidad jugador hacia su linea jugable (depende del modo del nivel)
	 * para no perder contacto con la camara
	 */
	public final void movePlayer(){
		// The player's screen y is stage y plus scroll; the camera follows at velY while the
		// player is above the play line (139, or 104 in bar levels) and backs off 1 pixel while
		// below it.
		final int neonId = 0;

		final int velY = stage.velY[neonId];
		int posY = stage.posY[neonId]+stage.scrollY;
		final int outLimit = (levelModes[currentLevel] != 0)?139:104;

		boolean canMove = true;

		int plus = 0;
		if( posY < outLimit){
			plus = velY;
		}else if(posY>outLimit){
			plus = -1;			
		} else canMove = false;
		
		// Condicion de bloqueo
		if(this.stage.collided
				|| (this.runner.scrollOffset +plus < 0)
				)
			canMove = false;

		if(canMove ) {
			runner.scrollOffset += plus;
			stage.scrollY+=plus;
			// baseY wraps back to 10 instead of growing past the screen height.
			if(runner.baseY>240-plus+10){
				runner.baseY=10;
			}else{
				runner.baseY+=plus;
			}		

			// Passing levelLimits ends a bar level: the clock stops and subState 12 freezes input.
			// failed is set when the clock is under the level's time, for example with a 1:30
			// limit, finishing at 1:29 sets failed.
			if(levelModes[currentLevel]==0 && this.runner.scrollOffset>levelLimits[currentLevel]){
				InduMIDlet.menu.clock.active=false;
				subState=12;
				if(screen.clock.minutes<Stage.levelMinutes[currentLevel]
				                                   || (screen.clock.minutes==Stage.levelMinutes[currentLevel]
				                                                                        && screen.clock.seconds<Stage.levelSeconds[currentLevel]))
					failed=true;
				else failed=false;
			}
		}
	}

	/**
	 * Each frame draws one screen by state; the play branch also advances the game, so the game
	 * only runs while frames are drawn.
	 */
	public final void render(Graphics g) {

		if(state == 10) {
			InduMIDlet.menu.drawIntro(g, 2);
			GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)52), 86, 5, (byte) 32, GameCanvas.thirdFont);
			GameCanvas.drawText(g, GameCanvas.toDigits(1989+currentLevel,4), 90, 5, (byte) 0, GameCanvas.thirdFont);
			
			// Text record 53+currentLevel holds the level's pages; GameCanvas.page selects which
			// one is drawn.
			lastPage=
				GameCanvas.drawPage(g, InduMIDlet.texts.getRecord((short)(53+currentLevel)) , 57, 6, 20,17, (byte) 17, GameCanvas.mainFont);
			// The back hint appears only after the first page, matching moveUp, which stops at
			// page 0.
			if(GameCanvas.page>0) GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)13), 5,203, (byte) 2, GameCanvas.mainFont);
			GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)14), 171, 203, (byte) 34, GameCanvas.mainFont);
		} else if (state == 5) {
			drawLoading(g);
		} else if (state == 11) {
			InduMIDlet.menu.drawIntro(g, 2);
			GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)35), 88, 5, (byte) 16, GameCanvas.thirdFont);
			GameCanvas.page = 0;
			GameCanvas.drawPage(g, InduMIDlet.texts.records[31],69,6, 25, 17, (byte) 16, GameCanvas.mainFont);
			GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)7), 171, 203, (byte) 34, GameCanvas.mainFont);	
		} else if(state == 9) {
			try{
				//Variables locales
				final int lineGap	= 4;
				final int lineHeight	= GameCanvas.mainFont.frameHeight + lineGap;
				// With a main font 12 high (lineHeight 16) and a title font 16 high: (208 - 128 -
				// 16 - 5) / 3 = 19, so totalHeight is 54 and rows sit at y 49, 65, ... 161.
				final int newGap		= (208 - lineHeight * levelCount - GameCanvas.thirdFont.frameHeight - 5) / 3;
				final int totalHeight	= (newGap << 1) + GameCanvas.thirdFont.frameHeight;
				
				final byte levelName[] = InduMIDlet.texts.getRecord((short)16);
				final byte levelNumber[] = new byte [] {100, 0};
				InduMIDlet.menu.drawIntro(g,0);
				GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)17), 88, newGap , (byte) 16, GameCanvas.thirdFont);
				for(int i = 0; i < levelCount; i++) {
					int posY = totalHeight + i * lineHeight - 5;
					SpriteFrames font = GameCanvas.mainFont;
					// The second byte is the 1-based level number appended to the level label.
					levelNumber[1] = (byte) (i+1);
					byte levelNumberText[] = GameCanvas.joinBytes( levelName, levelNumber,false);
					if(i==levelCursor) font = GameCanvas.secondFont;
					// Rows past the highest unlocked level show text record 45 instead of a
					// number.
					if(i<(OptionsStore.unlockedLevel)+1) GameCanvas.drawText(g, levelNumberText , 88, posY , (byte) 16, font);
					else GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)45), 88, posY, (byte) 16, GameCanvas.mainFont);
				}
				GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)19), 171, 203, (byte) 34, GameCanvas.mainFont);	
			} catch(RuntimeException ex){
			}
		} else {

			try{
				// Draw actual level and track
				if(state == 6 || state == 2) {

					if(heat>0 && GameScreen.levelModes[currentLevel] != 0	 ) 
						cooldown();
					stage.update();
					movePlayer();
				}
			} catch(RuntimeException ex){
			}

			try{
				runner.render(g);

			} catch (RuntimeException ex){
			}

			// Mode 1 levels paint entities; every other mode paints the car.
			if( levelModes[currentLevel] == 1) {
				stage.paintEntities(g);
			} else {
				stage.paintCar(g);
			}

			if( GameScreen.levelModes[currentLevel] == 0 ) {

				
				if( state == 6 ) {
					drawBumpers(g);
				
					if(subState==12 && GameCanvas.tick)
						GameCanvas.drawTitle(g, true);

					
				}
			}
			drawState(g);
		}
	} // render
	
	/**
	 * Each call does one load step and widens the bar: steps 0 to 4 give widths 27 to 135, inside
	 * the 136-wide frame. The order matters, since steps 2 and 3 reset objects built in steps 0
	 * and 1.
	 */
	private final void drawLoading(Graphics g) {
		// Runs every loading frame, so a new level always starts with no finish and no failure.
		subState = 0;
		this.failed=false;
		//Pinta el texto mientras carga
		InduMIDlet.menu.drawIntro(g, 3);
		byte[] tmpbytes = InduMIDlet.texts.getRecord((short)35);
		GameCanvas.drawText(g, tmpbytes, 88, 52 , (byte) 16, GameCanvas.thirdFont);

		if(this.loading) {
			g.setColor(0x333333);
			g.fillRect(20, 100, 27 * (loadStep + 1), 8);

			g.setColor(0xFFFFFF);
			g.drawRect(20, 100, 136, 8);

			try {
				GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short) 44), 88, 156 , (byte) 16, GameCanvas.mainFont);
			} catch(RuntimeException ex){
				System.out.println("falla pintado cargando");
				ex.printStackTrace();
			}

			System.out.println("estadocarga = "+loadStep);
			switch(loadStep) {
			case 0:
				runner = new SceneRenderer();
				break;
			case 1:
				stage = new Stage( midlet );
				break;
			case 2:
				runner.reset();
				break;
			case 3:
				stage.reset();
				break;
			case 4:
				loading = false;
				break;
			} // switch

			System.out.println("case "+loadStep+" ejecutado");
			loadStep++;
		} else {
			// Once loading is done the title blinks until fire starts play.
			if(GameCanvas.tick){
				GameCanvas.drawTitle(g, true);
			}
		}
	} // drawLoading(g)


	/**
	 * Draws the text and HUD for the current state on top of what render has already drawn.
	 */
	private final void drawState(Graphics g){
		switch(state) {
		case 1: { // Menu
			byte str[] = new byte[0];
			
			menuLabels[2] = InduMIDlet.texts.getRecord(OptionsStore.sound ? (short) 4 : (short) 9);
			menuLabels[3] = InduMIDlet.texts.getRecord(OptionsStore.vibration ? (short) 5 : (short) 10);
			str = GameCanvas.joinBytes(menuLabels[menuCursor],str,true);
			
			GameCanvas.drawText(g, str, 88, 208 - 74, (byte) 17, GameCanvas.mainFont);

			GameCanvas.drawText( g, InduMIDlet.texts.getRecord((short)11), 88, 208 - 104, (byte) 17, GameCanvas.thirdFont);
			break;
		}

		case 4: {
			GameCanvas.drawText( g, InduMIDlet.texts.records[18], 88, 104, (byte) 17, GameCanvas.thirdFont);
			GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)20), 5, 203, (byte) 2, GameCanvas.mainFont);
			GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)19), 171, 203, (byte) 34, GameCanvas.mainFont);
			break;
		}

		case 12: {
			GameCanvas.drawText(g, InduMIDlet.texts.records[33], 88, 104, (byte) 17, GameCanvas.thirdFont);
			GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)20), 5, 203, (byte) 2, GameCanvas.mainFont);
			GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)19), 171, 203, (byte) 34, GameCanvas.mainFont);
			break;

		}
		case 7: {
			GameCanvas.drawText(g, InduMIDlet.texts.records[43], 88, 104, (byte) 17, GameCanvas.thirdFont);
			GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)20), 5, 203, (byte) 2, GameCanvas.mainFont);
			GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)19), 171, 203, (byte) 34, GameCanvas.mainFont);
			break;
		}
		case 2: {

			GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)12),88, 52, (byte) 17, GameCanvas.thirdFont);
			GameCanvas.drawText( g, InduMIDlet.texts.getRecord((short)20), 5, 203, (byte) 2, GameCanvas.mainFont);

			if (GameCanvas.tick) {
				GameCanvas.drawTitle(g, true);
			}
			resultShown = true;

			break;
		}


		case 6: {
			g.setColor(0);
			// Valor mostrado junto al icono, con una ligera oscilacion
			int levelValue = levelModes[currentLevel]==0 ? stage.velY[0]*3 : stage.velY[0]<<1;
			if (levelValue != 0) {
				levelValue += (InduMIDlet.random.nextInt() >>> 1) % 3 - 1;
			}
			if (displayedValue < levelValue) {
				displayedValue++;
			} else if (displayedValue > levelValue) {
				displayedValue--;
			}

			if( levelModes[currentLevel]==0){
				g.drawImage(icon, 2, 1, Graphics.TOP | Graphics.LEFT);
				GameCanvas.drawText(g, GameCanvas.toDigits(Stage.levelProgress+1, 0), 2 + icon.getWidth(), icon.getHeight() >> 1, (byte) 34, GameCanvas.thirdFont);
				// 6 is the floor the fill is measured from on the first step.
				final int minVel = Stage.levelProgress > 0 ? Stage.stepValues[Stage.levelProgress-1] : 6;
				// posFixed carries 10 fractional bits; >> 6 turns the excess over minVel into
				// sixteenths, and 48 sixteenths (3 whole units) fill the bar. With minVel 6,
				// posFixed 7680 and a 40-pixel fill: (7680 - 6144) >> 6 = 24, then 24 * 40 / 48 + 1
				// = 21 pixels.
				final int fillWidth = ((stage.posFixed[0] - (minVel << 10)) >> 6) * barFill.getWidth() / 48 + 1;
				g.drawImage(barFrame, 8 + icon.getWidth(), 8, Graphics.TOP | Graphics.LEFT);
				// The clip shows only the first fillWidth pixels of the fill image; it is reset to
				// the full 176 by 208 screen right after.
				g.setClip(8 + icon.getWidth(), 0, fillWidth, 208);
				g.drawImage(barFill, 9 + icon.getWidth(), 9, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 208);

				// Barra de distancia recorrida
				g.setColor(9991339);
				g.fillRect(10, 198, 40, 5);
				// For example scrollOffset 15450 on a 30900 limit gives 20 of 40 pixels; overshoot
				// past the limit is capped.
				int progress = runner.scrollOffset * 40 / levelLimits[currentLevel];
				if (progress > 40) {
					progress = 40;
				}
				g.setColor(0xFF0000);
				g.fillRect(10, 198, progress, 5);
				g.setColor(0xFFFFFF);
				g.drawRect(10, 198, 40, 5);

				// Tiempo objetivo del nivel
				final byte separator[] = new byte[]{54};
				// Shows the level's time limit, the one movePlayer compares the clock with.
				GameCanvas.drawText(g, GameCanvas.joinBytes(GameCanvas.toDigits(Stage.levelMinutes[currentLevel], 2),
						GameCanvas.joinBytes(separator, GameCanvas.toDigits(Stage.levelSeconds[currentLevel], 2), false), false),
						143, 77, (byte) 0, GameCanvas.mainFont);
			} else {
				g.setColor(0xFFFFFF);
				g.fillRect(14, 6, 30, 5);
				g.setColor(0);
				// Energy is drawn at one pixel per 8 units, so 240 fills the 30-pixel bar.
				g.fillRect(14, 6, stage.energy >> 3, 5);
				g.setColor(0xFF0000);
				int frame = 0;
				if (stage.aiState[0] == 5) {
					frame = 1;
				}
				powerIcon.draw(g, frame, 13, 5, 0, 0);
				// The level banner stays up for the first 30 frames of play.
				if( readyFrames < 30) {
					readyFrames++;
					final byte tmp[] = new byte[]{100, (byte) (currentLevel+1)};
					GameCanvas.drawText( g, GameCanvas.joinBytes( InduMIDlet.texts.getRecord((short)16), tmp,false),
							88, 52, (byte) 17, GameCanvas.thirdFont);
				}
				if( subState == 13 && GameCanvas.tick) {
					GameCanvas.drawText( g, InduMIDlet.texts.getRecord((short)50), 88, 104, (byte) 17, GameCanvas.thirdFont);
				}
				GameCanvas.drawText(g, GameCanvas.toDigits(Stage.chaseCount, 2), 5, 206, (byte) 2, GameCanvas.thirdFont);
			}

			g.drawImage(coinIcon, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
			GameCanvas.drawText(g, GameCanvas.toDigits(displayedValue, 2), 171 - coinIcon.getWidth(), 206, (byte) 34, GameCanvas.thirdFont);

			// Tiempo transcurrido
			final int minutes = screen.clock.minutes;
			final int seconds = screen.clock.seconds;
			final byte separator[] = new byte[]{54};
			final byte clockText[] = GameCanvas.joinBytes(GameCanvas.toDigits(minutes, 2),
					GameCanvas.joinBytes(separator, GameCanvas.toDigits(seconds, 2), false), false);
			if (levelModes[currentLevel] == 0) {
				g.drawImage(badge, 139, 69, Graphics.TOP | Graphics.RIGHT);
			} else {
				GameCanvas.drawText(g, InduMIDlet.texts.getRecord((short)51), 139, 67, (byte) 32, GameCanvas.secondFont);
			}
			// After a finished run the clock is skipped on tick frames, so it blinks.
			if (subState == 12 && GameCanvas.tick) {
				break;
			}
			GameCanvas.drawText(g, clockText, 143, 67, (byte) 0, GameCanvas.mainFont);
			break;
		}

		} // switch
	}    

	/**
	 * Pausing stops the clock and returns to the main menu; menu entry 0 resumes from there.
	 */
	private final void pause(){
		state = 1;
		screen.clock.active=false;
	}

}// class GameScreen

/*
 * Runs the whole game on one full-screen canvas as a state machine driven by the shared static
 * field state. The game thread repaints about every 46 ms and waits in serviceRepaints, and paint
 * sends play (state 3) to renderGame and every other screen to renderState. Each of these draws
 * and advances game logic in the same pass: logo, menu, level setup, score upload, info pages,
 * banners and game over. Key handlers only set the held flags and latches that the next frame
 * reads. initGame must run before the first frame, and the logo state calls loadImages before
 * anything uses images, arrays, messages or the sprite lists.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.DisplayManager;

/**
 * The canvas is its own game-loop Runnable and the listener for the nickname form's commands;
 * because every field is static, all instances share one game state.
 */
public final class RocketBoyCanvas extends FullCanvas implements Runnable, CommandListener
{

    //Text drawing globals
    public static final StringBuffer [] messages = new StringBuffer[20]; 

    //High score form
    private static NicknameForm nameScreen;
    /**
     * Created once in initGame and reused for every upload; state 4 polls its finished flag and
     * then reads the static response.
     */
    private static ScoreSubmitter scoreSubmitter;

    /**
     * Persisted as the last record after the five score entries, passed to the nickname form and
     * replaced by what the player enters there.
     */
    public static String playerName;

    /**
     * Needed only by the menu's exit option, which calls exit on it after saving the high scores.
     */
    public static Startup midlet;

    //Graphics
    public static Graphics graphics = null;

    //Game thread
    private static Thread gameThread;
    /**
     * The game loop keeps running while this is true; stopGame clears it so the loop ends after
     * the frame in progress.
     */
    public static boolean running = false;

    //PNG loader
    public static PngLoader resources;

    //resolution info
    public static int width;
    /**
     * Both dimensions are read from the canvas in initGame and again on the logo screen, and every
     * layout position is derived from them.
     */
    public static int height;

    /**
     * Set whenever the parts drawn only once (side borders, ammo bar, banners, info pages) must be
     * painted again; each renderer draws them and clears the flag, so a change that forgets to set
     * it leaves stale static art on screen.
     */
    public static boolean redraw;

    //Input state
    public static boolean leftHeld = false;
    /**
     * The held flags mirror key state between keyPressed and keyReleased; numeric keys also set
     * them, with the corner keys 1, 3, 7 and 9 setting two directions at once.
     */
    public static boolean rightHeld = false;
    public static boolean upHeld = false;
    public static boolean fireHeld = false;
    public static boolean downHeld = false;
    /**
     * Set once a fire press has been acted on and cleared only when fire is released, so a held
     * key triggers one menu choice or page turn rather than one per frame.
     */
    public static boolean fireLatch = false;

    //Timing
    public static long frameStart;
    /**
     * Written by the run loop after each paint; the logo screen compares it with startTime to
     * leave after two seconds.
     */
    public static long frameTime;
    public static long startTime;
    public static long fpsWindowStart;
    /**
     * Counts frames in the current one-second window and restarts at zero when the window rolls
     * over.
     */
    public static int framesThisSecond;

    //Game states: 0 logo, 1 menu, 2 level setup, 3 gameplay, 4 score upload, 5 info screens, 6 level start, 7 level complete, 8 game over
    public static byte state;

    /**
     * While true the menu offers option 0, which resumes play without rebuilding the level; it is
     * set by level setup and cleared when a crash ends the game or when the score is checked.
     */
    public static boolean gameInProgress;

    //Randomizer
    public static Random random;

    //Menu globals
    public static byte minOption;
    public static byte selectedOption;
    /**
     * The menu selection is clamped between minOption and this value, so 3 is the last option,
     * which saves and exits.
     */
    public static byte maxOption;
    public static boolean menuLeftLatch = false;
    /**
     * The two menu latches make a held direction move the selection by a single step; each clears
     * once neither of its keys is held.
     */
    public static boolean menuRightLatch = false;
    /**
     * Ring of the last four numeric keys pressed; keyHistoryIndex wraps from 3 back to 0, and
     * pressing star on the menu resets it to 0.
     */
    public static byte [] keyHistory = new byte[4];
    public static byte keyHistoryIndex;

    //If this is > 0, we've crashed
    public static int crashTimer;

    //High scores
    public static int [] highScoreValues;
    /**
     * Row (0 to 4) of the newest table entry, which blinks on the menu; checkHighScore sets it to
     * 10 when the score does not place, so no row matches and nothing blinks.
     */
    public static int newScoreSlot;
    public static String [] highScoreNames;

    //Frame counter for blinking the new high score entry
    public static int blinkTimer;
    //Title image
    public static Image titleImage;

    //Menu images
    public static Image menuImage;
    public static Image faderImage;

    //Layout variables
    public static int [] obstacleY;
    /**
     * Obstacle positions for 16 sprites; y is in world coordinates, while x is a screen position
     * because the view scrolls only vertically.
     */
    public static int [] obstacleX;
    /**
     * The five aliens of the current formation, in world coordinates; spawnEnemies rewrites all
     * five at once.
     */
    public static int [] enemyY;
    public static int [] enemyX;

    //If this is > 0, we have a transition screen of some sort
    public static int stateTimer;

    //We fire afterburners for this many frames
    public static int boostTimer;

    //Fiddly variables for afterburner flame
    public static int flameVelocity;
    /**
     * flameVelocity climbs by one per frame up to 8 and is added to this offset; when the offset
     * passes 0 it is reset to 0 with velocity -6. Traced from a reset: -5, -9, -12, -14, -15, -15,
     * -14, -12, -9, -5, 0, then 6 triggers the next reset, so the flame bobs up to 15 px over a
     * 12-frame cycle.
     */
    public static int flameOffset;

    /**
     * Counts 3 down to 0 and restarts, so waveOffset advances and the player frame is reselected
     * every fourth gameplay frame.
     */
    public static byte animTick;
    /**
     * In the menu this counts down from 400 and the title shows while it exceeds 150; in play it
     * counts up from 0 to 100 and drives alien frames, laser timing and the lives icon blink.
     */
    public static int animCounter;

    /**
     * Source offsets into the player sheet images[0], in 24-px cells; drawing shifts the sheet by
     * these inside a 24x24 clip.
     */
    public static int frameOffsetX;
    public static int frameOffsetY;
    /**
     * Takes the values 10, 20, 30 and 0 in turn, stepping every fourth frame, and shifts the
     * falling-wall sheet images[6] sideways to animate it.
     */
    public static int waveOffset;
    /**
     * playerX is a screen x; playerY is a world y where 0 is the top of the level and 4944 its
     * end.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Keeps the player drawn height - 124 px from the top of the screen; for height 208 the player
     * sits 84 px down with most of the view below.
     */
    public static int cameraY;

    /**
     * The tunnel is 112 px wide and centred: for width 128, leftEdge is 8 and rightEdge is 120.
     */
    public static int rightEdge;
    public static int leftEdge;
    /**
     * Lives left; losing a life when already at 0 drives this to -1, which is clamped back to 0
     * and starts the crash.
     */
    public static int lives;
    /**
     * Ammo doubles as hit points: each hit takes one, an alien kill returns one up to the cap of
     * 6, and running out costs a life and refills it.
     */
    public static int ammo;
    /**
     * Derived from scoreDigits only by updateScoreDigits, so during play it lags behind the digits
     * until that runs.
     */
    public static int score;

    //Color
    public static int colorR;
    /**
     * The darker tunnel and menu strips subtract up to 30 from each colour component, and MIDP
     * setColor throws for values below 0, so any colour set here needs every component at least
     * 30.
     */
    public static int colorG;
    public static int colorB;

    /**
     * Positive playerVelY moves down the tunnel; gravity pulls it toward 13 and thrust toward -16.
     */
    public static int playerVelX;
    public static int playerVelY;

    /**
     * Cycles 6 down to 0; gravity is applied only on even values (6, 4, 2, 0), so on four frames
     * in seven.
     */
    public static int flickerTimer;
    /**
     * While positive the player shows the hit frame and damagePlayer refuses damage, giving a
     * short invulnerable window.
     */
    public static int hitFlashTimer;

    /**
     * Raw key codes compared in keyPressed during play; a value of 0 switches that check off.
     */
    public static int softKeyLeft = -6;
    public static int softKeyRight = -7;

    //Images
    public static Image [] images;
    /**
     * Sheet of 8x8 glyphs 16 to a row, which also holds the border edge tiles, ammo icons, lives
     * icon and lives digits.
     */
    public static Image fontImage;
    public static Image numberImage;
    /**
     * Sheet for all effect sprites; each SpriteMover supplies its own frame offsets and size.
     */
    public static Image effectsImage;

    //Sprite manager
    public static ObjectList entities;
    /**
     * Both lists hold sprites that are updated and drawn once per gameplay frame and emptied by
     * clearEntities.
     */
    public static ObjectList effects;

    /**
     * One-based level number; the visual theme cycles every four levels through 1 + (level-1) % 4,
     * so level 5 looks like level 1.
     */
    public static byte level;
    public static boolean newGame;
    /**
     * Six decimal digits with index 0 the hundred-thousands and 5 the units; addScore keeps each
     * at 9 or below by carrying.
     */
    public static int [] scoreDigits;
    /**
     * Six-character text of the digits, rebuilt by updateScoreDigits and passed on with the
     * upload.
     */
    public static String scoreString;

    /**
     * Only seeds the randomizer from the clock and selects the logo state; nothing is loaded here,
     * so initGame must be called before the first frame.
     */
    public RocketBoyCanvas() throws IOException
    {
        gameInProgress = false;
        state = 0;
        maxOption = 3;
        redraw = true;
        startTime = System.currentTimeMillis();
        random = new Random(startTime);
        graphics = null;
        gameThread = null;
    }

    /**
     * All per-frame work happens inside paint because run waits in serviceRepaints; the Graphics
     * is kept in a static so the static drawing helpers can use it.
     */
    public final void paint(Graphics g)
    {
        graphics = g;

        if(state == 3)
            renderGame();
        else
        renderState();
    }

    /**
     * Order matters: the dimensions and the PngLoader are needed before any image loads, and the
     * high-score table must exist before the loop starts. The static null check configures the
     * submitter only on the first call.
     */
    public final synchronized void initGame()
    {
        width = getWidth();
        height = getHeight();

        resources = new PngLoader("/pal");

        if(scoreSubmitter == null) 
        {
            scoreSubmitter = new ScoreSubmitter();
            ScoreSubmitter.setClientId(1);
            ScoreSubmitter.setClientPassword("CLIENT_PASSWORD");
            ScoreSubmitter.setGameId(22);
        }

        loadHighScores();
        startThread();
    }

    //Starts or restarts the thread
    public final void startThread()
    {
        // A thread is created only while gameThread is null, so repeated calls never start a
        // second loop.
        if(gameThread == null)
        {
            gameThread = new Thread(this);
            running = true;
            redraw = true;
            gameThread.start();
        }
    }            

    //Thread handling
    public final void run()
    {
        // game loop
        fpsWindowStart = System.currentTimeMillis();

        int sleepTime;

        while(running)
        {
            frameStart = System.currentTimeMillis();
            // serviceRepaints blocks until paint returns, so the measured time covers all game
            // logic and drawing for the frame.
            repaint();
            serviceRepaints();
            frameTime = System.currentTimeMillis();

            if(frameTime - fpsWindowStart > 1000)
            {
                fpsWindowStart = System.currentTimeMillis();
                framesThisSecond = 0;
            }
            else
                framesThisSecond++;

            // Pads each frame to about 46 ms: a 10 ms frame sleeps 36 ms, while a frame taking 44
            // ms or more sleeps only 2 ms so other threads still get a turn.
            if(frameTime - frameStart < 44)
                sleepTime = 46 - (int) (frameTime - frameStart);
            else sleepTime = 2;
            try
            {
                Thread.sleep(sleepTime);
            }
            catch(InterruptedException ignore) {}
        }

    }

    /**
     * Handles every state except gameplay; each case draws, polls the held flags and may change
     * state, and the new state takes effect on the next frame.
     */
    public final void renderState()
    {                              
        //Paint extra screens
        switch(state)
        {
            //Logo screen
            case 0:
                {
                    // The logo screen repaints entirely each frame and loads its image each time;
                    // a failed load is ignored and leaves the screen white.
                    width = getWidth();
                    height = getHeight();
                    graphics.setColor(255,255,255);
                    graphics.fillRect(0,0,width,height);
                    graphics.setColor(0,0,0); 
                    try
                    {
                        graphics.drawImage(Image.createImage("/lg"),(width>>1) - 36,(height>>1) - 22,0);
                    }
                    catch(IOException e) {}
                    // startTime was taken in the constructor, so the logo stays for two seconds
                    // from construction; loadImages must come before resetToMenu because the menu
                    // draws the loaded images on its next frame.
                    if(frameTime - startTime > 2000)
                    {
                        loadImages();
                        resetToMenu();
                    }
                    break;
                }

            //Menu
            case 1:
                {                       
                    int halfWidth = width>>1;
                    graphics.setClip(0,0,width,height);

                    // The black borders with white lines are drawn only when redraw is set; the
                    // rest of the menu is painted every frame.
                    if(redraw)
                    {
                        //Draw border
                        graphics.setColor(0,0,0);
                        graphics.fillRect(0,0,24,height);
                        graphics.fillRect(width-24,0,24,height);

                        //Draw white edge lines
                        graphics.setColor(255,255,255);
                        graphics.drawLine(22,0,22,height);
                        graphics.drawLine(width-22,0,width-22,height);

                        redraw = false;
                    }

                    //Background fill
                    graphics.setColor(colorR,colorG,colorB);
                    // The fill spans x 33 to width-31, and the two darker strips cover the gaps up
                    // to the 24-px borders on each side.
                    graphics.fillRect(33,0,width-64,height);
                    graphics.setColor(colorR-20,colorG-20,colorB-20);

                    graphics.fillRect(24,0,9,height);
                    graphics.fillRect(width-32,0,8,height);

                    // Runs 400 down to 0 and around: the title shows while the counter is above
                    // 150, and the high-score table shows for the last 150 frames.
                    if(animCounter > 0)animCounter--;else animCounter = 400;
                    // The table's newest row is hidden while blinkTimer is 15 or more, that is 10
                    // frames out of each 25.
                    if(blinkTimer > 0) blinkTimer--; else blinkTimer = 24;

                    //Draw title
                    if(animCounter > 150)
                    {
                        graphics.setClip(halfWidth-64,0,128,48);
                        graphics.drawImage(titleImage,halfWidth-64,0,Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {

                        graphics.setClip(0,0,width,height);
                        drawHighScores();
                        // Keeping redraw set while the table shows makes the borders repaint on
                        // every frame of that phase.
                        redraw = true;
                    }

                    graphics.setClip(0,0,width,height);

                    //Draw menu
                    graphics.drawImage(menuImage,(width>>1) - 48,(70),Graphics.TOP | Graphics.LEFT);
                    // menuImage holds three option cells 31 px apart; the fader is laid over each
                    // cell that is not selected, so with option 0 selected all three are dimmed.
                    if(selectedOption != 1)graphics.drawImage(faderImage,(width>>1) - 46,(72),Graphics.TOP | Graphics.LEFT);
                    if(selectedOption != 2)graphics.drawImage(faderImage,(width>>1) - 15,(72),Graphics.TOP | Graphics.LEFT);
                    if(selectedOption != 3)graphics.drawImage(faderImage,(width>>1) + 16,(72),Graphics.TOP | Graphics.LEFT);

                    // Shows the hint for the current option at y 108 from messages 7 to 10; option
                    // 0 has a hint only while a game is in progress.
                    switch(selectedOption)
                    {
                        case 0:                                 

                            if(gameInProgress)
                            {
                                drawText(messages[7].toString(),-1,108);
                            }
                            break;

                        case 1:                
                            drawText(messages[8].toString(),-1,108);
                            break;                       

                        case 2:                
                            drawText(messages[9].toString(),-1,108);
                            break;

                        default:                
                            drawText(messages[10].toString(),-1,108);
                            break;                       
                    }

                    //Checks for leftish movement keys
                    if(upHeld || leftHeld)
                    {
                        // Only the first frame of a held press moves the selection, and never
                        // below minOption.
                        if(!menuLeftLatch)
                        {
                            if(selectedOption > minOption)         
                                selectedOption--;
                            menuLeftLatch = true;
                        }
                    }
                    else 
                        menuLeftLatch = false;

                    //Checks for rightish movement keys
                    if(downHeld || rightHeld)
                    {
                        if(!menuRightLatch)
                        {
                            if(selectedOption < maxOption)         
                                selectedOption++;
                            menuRightLatch = true;
                        }
                    }
                    else
                        menuRightLatch = false;

                    if(fireHeld && !fireLatch)
                    {
                        fireLatch = true;              

                        switch(selectedOption)
                        {
                            // Continue goes straight back to play, keeping the level, positions
                            // and entities, and only restores the level colours that the menu
                            // replaced.
                            case 0:
                                {            
                                    System.gc();
                                    redraw = true;
                                    setLevelColors();
                                    state = 3;
                                    break;
                                }           

                            case 1:

                                {
                                    // New game starts level setup at level 1; newGame makes setup
                                    // reset the score digits and lives.
                                    level = 1;
                                    newGame = true;
                                    selectedOption = 0;
                                    state = 2;
                                    redraw = true;
                                    break;
                                }

                            case 2:
                                {
                                    // Info pages start at page 0, reusing selectedOption as the
                                    // page index.
                                    state = 5;
                                    redraw = true;
                                    selectedOption = 0;
                                    animCounter = 0;
                                    break;
                                }

                            default:
                                {
                                    // Scores are saved before exit so the table and player name
                                    // persist.
                                    saveHighScores();
                                    midlet.exit();
                                    break;
                                }
                        }
                    }
                }
                break;                                                                             

            //Gameplay Initialization
            case 2:
                {
                    // Setup runs for a single frame: it clears old sprites, builds the level and
                    // leaves for state 3.
                    clearEntities();
                    System.gc();
                    animTick = 0;
                    gameInProgress = true;
                    state = 3;

                    // Score and lives are reset only for a new game; between levels they carry
                    // over.
                    if(newGame)
                    {
                        for(int i = 6;--i >= 0;)
                            scoreDigits[i] = 0;
                        lives = 3;                        
                    }
                    newGame = false;

                    //Choose player sprite
                    images[2] = resources.loadImage("/pr" + (1 + (level-1)%4));


                    //Select initial player sprite mirror state and initial positioning.
                    frameOffsetX = 0;
                    frameOffsetY = 0;                                                   
                    // The player starts centred at the top of the world, with the camera set by
                    // the same formula renderGame uses.
                    playerX = (width>>1) - 12;
                    playerY = 0;
                    cameraY = playerY - (height - 124);
                    playerVelX = 0;
                    playerVelY = 0;
                    flickerTimer = 0;
                    hitFlashTimer = 0;
                    rightEdge = (width>>1) + 56;
                    leftEdge = (width>>1) - 56;
                    crashTimer = 0;
                    ammo = 6;
                    waveOffset = 0;
                    setLevelColors();

                    for (int i = 0; i < 16; i++)
                    {
                        // Shifting left then unsigned right clears the sign bit, giving a
                        // non-negative random; it picks one of height/16 rows and snaps to 16 px,
                        // so height 128 gives y 0 to 112.
                        obstacleY[i] = (random.nextInt()<<1>>>1) % (height>>4)<<4;
                        // The random offset stays below rightEdge - leftEdge - 32 = 80, so a 32-px
                        // obstacle starts fully inside the tunnel.
                        obstacleX[i] = leftEdge + ((random.nextInt()<<1>>>1) % (rightEdge - (leftEdge+32)));
                    }

                    // Places the first alien formation just below the view.
                    spawnEnemies();
                    int centerX = (width>>1) - 12;
                    int i;

                    for (i = 0; i < 12;i++)
                        entities.add(new Enemy(centerX,200+((((random.nextInt()<<1)>>>1)%(287))<<4),(byte) 1,5) );

                    // Later levels add more: 8 type-0 at random x from level 2, 12 type-2 from y
                    // 400 from level 3, and 12 type-3 from level 4, giving 12, 20, 32 and 44 in
                    // total.
                    if(level > 1)
                        for (i = 0; i < 8;i++)
                            entities.add(new Enemy(leftEdge + (((random.nextInt()<<1)>>>1)%(rightEdge - (leftEdge+32))),200+((((random.nextInt()<<1)>>>1)%(287))<<4),(byte) 0, 3) );
                    if(level > 2)
                        for (i = 0; i < 12;i++)
                            entities.add(new Enemy(centerX,400+((((random.nextInt()<<1)>>>1)%(281))<<4),(byte) 2, 8) );
                    if (level > 3)
                        for (i = 0; i < 12;i++)
                            entities.add(new Enemy(centerX,200+((((random.nextInt()<<1)>>>1)%(287))<<4),(byte) 3, 10) );                
                    redraw = true;
                    // With stateTimer at 100 the first gameplay frame switches to the level-start
                    // banner (state 6), which counts it down before play resumes.
                    stateTimer = 100;

                    // Directions held while leaving the menu are cleared so they do not carry into
                    // play; fireHeld is left as it is.
                    leftHeld = false;
                    rightHeld = false;
                    upHeld = false;
                    downHeld = false;


                    break;             
                }       

            //Upload score
            case 4:  
                // Waits until the submitter finishes, then stores its response as the name of the
                // new entry, cut to six characters to fit the table.
                if(scoreSubmitter.finished)
                {
                    highScoreNames[newScoreSlot] = ScoreSubmitter.response;
                    if(highScoreNames[newScoreSlot].length() > 6)
                        highScoreNames[newScoreSlot] = highScoreNames[newScoreSlot].substring(0,6);

                    saveHighScores();
                    resetToMenu();
                    break;
                }

                graphics.setClip(0,0,width,height);

                // While waiting, the menu counter keeps running and effects still animate under
                // the UPLOADING caption.
                if(animCounter > 0) animCounter--; else animCounter = 400;
                //Draw effects
                drawEffects();
                drawText("UPLOADING",-1,72);
                break;                       

                //Info screens
            case 5:
                // Each page is drawn once; redraw is set again only when fire turns the page.
                if(redraw)
                {
                    int i = 0;
                    graphics.setColor(255,255,255);
                    graphics.setClip(0,0,width,height);   
                    // The white band spans y 23 to 80, with edge tiles from the font sheet along
                    // its top and bottom, one per 16-px column; the width is rounded down to a
                    // multiple of 16, so 130 gives 128.
                    graphics.fillRect(0,23,(width>>4)<<4,57);
                    for(i = width>>4;--i >= 0;)
                    {
                        graphics.setClip(i<<4,16,16,7);
                        graphics.drawImage(fontImage,(i<<4) - 48,16,Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(i<<4,80,16,7);
                        graphics.drawImage(fontImage,(i<<4) - 64,80,Graphics.TOP | Graphics.LEFT);                
                    }

                    // Each page shows an icon cut from a sprite sheet in a framed box and wraps
                    // one of messages 2 onward starting at (32, 28).
                    switch(selectedOption)
                    {
                        case 0:   
                            graphics.setClip(3,24,24,24);
                            graphics.drawImage(images[0],3,24,Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0,0,width,height);
                            graphics.setColor(0,0,0);
                            graphics.drawRect(1,22,28,28);
                            graphics.setClip(7,48,16,16);
                            graphics.drawImage(effectsImage,7,48,Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(7,64,16,16);
                            graphics.drawImage(effectsImage,-24-13,64,Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(7,64,16,16); 
                            graphics.drawImage(effectsImage, -24-1,48,Graphics.TOP | Graphics.LEFT);  
                            drawWrappedText(32,28,2);
                            break;

                        case 1:
                            graphics.setClip(3,24,24,24);
                            graphics.drawImage(images[5],3,24,Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0,0,width,height);
                            graphics.setColor(0,0,0);
                            graphics.drawRect(1,22,28,28);
                            drawWrappedText(32,28,3);
                            break;

                        case 2:                            
                            graphics.setClip(8,24,16,16);
                            graphics.drawImage(effectsImage,-8,8,Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0,0,width,height);
                            graphics.setColor(0,0,0);
                            graphics.drawRect(1,22,28,28);
                            drawWrappedText(32,28,4);                         
                            break;    

                        case 3:        
                            graphics.setClip(3,24,13,12);
                            graphics.drawImage(images[7],3,24,Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(15,31,13,12);
                            graphics.drawImage(images[7],15,31,Graphics.TOP | Graphics.LEFT);  
                            graphics.setClip(0,0,width,height);
                            graphics.setColor(0,0,0);
                            graphics.drawRect(1,22,28,28);
                            drawWrappedText(32,28,5);   
                            break;        

                        case 4:     
                            graphics.setClip(3,24,32,32);
                            graphics.drawImage(images[1],3,24,Graphics.TOP | Graphics.LEFT);
                            graphics.setClip(0,0,width,height);
                            graphics.setColor(0,0,0);
                            graphics.drawRect(1,22,28,28);
                            drawWrappedText(32,28,6);   
                            break;                                                                                                            

                        default:
                            break;
                    }

                    redraw = false;
                }

                // Each fire press advances one page; once the index reaches 4 the menu returns.
                if(fireHeld && !fireLatch)
                {
                    selectedOption++;
                    fireLatch = true;
                    if(selectedOption == 4)
                        resetToMenu();
                    else redraw = true;
                    break;
                }
                break;               

            //Game over
            case 8:   
                // Game over shows a dark blue screen with a centred banner carrying messages[19].
                if(redraw)
                {
                    graphics.setClip(0,0,width,height);
                    int menuY = (height>>1)-32;
                    graphics.setColor(0,0,64);
                    graphics.fillRect(0,0,width,height);
                    drawBorderBand(menuY);
                    drawWrappedText(8,menuY + 4,19);
                }
                // Up checks the score against the table, which leads to name entry or back to the
                // menu; down saves and returns without checking.
                if(upHeld)
                    checkHighScore();
                if(downHeld)
                {
                    saveHighScores();
                    resetToMenu();
                    break;
                }
                break;

            //Level complete
            case 7:
                // The level-complete banner is drawn once, over the last gameplay frame.
                if(redraw)
                {
                    int menuY = 16;
                    drawBorderBand(menuY);
                    drawWrappedText(8,menuY + 4,12);
                    redraw = false;
                }

                // Fire skips the rest of the wait.
                if(fireHeld && !fireLatch)
                {
                    stateTimer = 0;                           
                }
                if(stateTimer > 0)
                {
                    stateTimer--;
                    break;
                }

                else
                {
                    // The level was already incremented by renderGame, so setup builds the next
                    // level.
                    redraw = true;
                    state = 2;
                    break;
                }

            //Level start  
            case 6:
                // Level start shows two banners: help text from messages[11] at the bottom and, at
                // the top, the title for the level's theme from messages 15 to 18 beside a crop of
                // the player sheet.
                if(redraw)
                {
                    //Bottom banner
                    int menuY = height-32;
                    drawBorderBand(menuY);

                    drawWrappedText(8,menuY + 4,11);

                    //Top banner with player sprite
                    menuY = 16;                       
                    drawBorderBand(menuY);
                    graphics.setClip(4,0,24,24);
                    // The 24x24 clip with the sheet drawn at (-68, -24) shows the cell whose
                    // top-left is (72, 24) in images[0].
                    graphics.drawImage(images[0],-68,-24,Graphics.TOP | Graphics.LEFT);

                    drawWrappedText(8,menuY,14 + (1 + (level-1)%4));
                    redraw = false;                         
                }

                if(fireHeld && !fireLatch)
                    stateTimer = 0;                           

                // Counts the banner down; 100 frames at about 46 ms is roughly 4.6 s unless fire
                // skips it.
                if(stateTimer > 0)
                {
                    stateTimer--;
                    break;
                }

                else 
                {
                    redraw = true;
                    state = 3;
                    break;
                }

            default:
                break;
        }
    }

    //Main game rendering
    public final void renderGame()
    {
        // One pass per frame both draws and simulates: static walls and ammo bar, tunnel,
        // parallax, obstacles, boundaries, player, input and physics, aliens and sprites, gates
        // and lasers, falling walls, then movement, flame and the score and lives display.
        graphics.setClip(0,0,width,height);

        //Draw walls
        if(redraw)
        {
            graphics.setColor(0,0,0);
            graphics.fillRect(0,0,leftEdge,height);
            graphics.fillRect(rightEdge,0,width - rightEdge,height);
            graphics.setColor(255,255,255);
            graphics.drawLine(leftEdge-2,0,leftEdge-2,height);
            graphics.drawLine(rightEdge+1,0,rightEdge+1,height);

            int i;

            //Draw ammo left
            for(i = 0; i < 6;i++)
            {
                graphics.setClip(0,24 + (i<<3),8,8);
                // Slot i is lit when i >= 6 - ammo, so ammo fills from the bottom: with ammo 4,
                // slots 2 to 5 are lit.
                if(i >= (6-ammo))
                    graphics.drawImage(fontImage,0,24 + (i<<3),Graphics.TOP | Graphics.LEFT);
                else 
                    graphics.drawImage(fontImage,-24,24 + (i<<3),Graphics.TOP | Graphics.LEFT);
            }

            redraw = false;
        }

        graphics.setClip(0,0,width,height);

        //Tunnel background
        graphics.setColor(colorR,colorG,colorB);
        // Tunnel interior, with 16-px darker strips just inside each wall.
        graphics.fillRect(leftEdge + 16,0,rightEdge-leftEdge-32,height);
        graphics.setColor(colorR-23,colorG-23,colorB-23);
        graphics.fillRect(leftEdge,0,16,height);
        graphics.fillRect(rightEdge-16,0,16,height);

        //Tile animation
        if(animTick > 0)
            animTick--;
        else
        {
            animTick = 3;

            //Wave animation
            waveOffset += 10;
            if(waveOffset > 30) waveOffset = 0;
        }

        animCounter++;
        if(animCounter > 100) animCounter = 0;

        //First: offset camera
        cameraY = playerY - (height - 124);

        // Clamps the view so it never scrolls past the world bottom at 5000.
        if(cameraY > 5000 - height)cameraY = 5000 - height; 

        graphics.setClip(leftEdge,0,rightEdge-leftEdge,height);

        graphics.setColor(colorR-30,colorG-30,colorB-30);

        //3D objects        
        int i;
        i = 0;

        // Two outline rectangles scroll at a quarter of the camera speed for parallax, each
        // wrapping with its own period; for height 128 the first wraps every 191 px, so cameraY
        // 400 gives 100 % 191 = 100 and a top at y 28.
        int hillHeight = height + (4<<4) - 1;
        int hillOffset = (cameraY>>2) % hillHeight;        
        int currentWorldY = height - hillOffset;
        graphics.drawRect(16,currentWorldY,5<<4,4<<4);

        hillHeight = height + 64 + (5<<4) - 1;
        hillOffset = (cameraY>>2) % hillHeight;        
        currentWorldY = 64 + height - hillOffset;
        graphics.drawRect((width>>1)-16,currentWorldY,4<<4,5<<4);

        //Draw falling obstacles
        for(i = 0; i < 16;i++)
        {
            //Scroll obstacles with the player's vertical speed until the map end is reached
            if(cameraY < 5000 - height)
                obstacleY[i] += playerVelY>>1;

            currentWorldY = obstacleY[i] - cameraY;

            graphics.setClip(obstacleX[i],currentWorldY,32,32);

            // Obstacles are kept while their screen y is within -48 to height+32; outside that
            // band they are recycled at a random 16-px-aligned x, just below the view when falling
            // or about a screen above it otherwise.
            if(currentWorldY <= height + 32 && currentWorldY >= -3*16)
            {
                // The sheet holds three 32-px frames, and obstacle i uses frame i % 3.
                graphics.drawImage(images[2],obstacleX[i] - (i%3 << 5),currentWorldY,Graphics.TOP | Graphics.LEFT);                        
            }
            else
            {
                //Get random 2D position in window
                obstacleX[i] = leftEdge + (((((random.nextInt()<<1)>>>1)%(rightEdge - (leftEdge+32)))>>4)<<4);

                //Respawn below or above the screen depending on direction
                if(playerVelY > 0)
                    obstacleY[i] = cameraY + height + ((((random.nextInt()<<1)>>>1)%(64) ));
                else                
                    obstacleY[i] = cameraY - height + (-31) + (((((random.nextInt()<<1)>>>1)%(height)>>4)<<4));
            }                           
        }

        int currentWorldHeight;

        //Draw map walls: if we can see the boundary
        currentWorldHeight = 4968;

        // The bottom boundary row sits at world y 4968 and is drawn only once its screen y is
        // inside the view.
        currentWorldY = currentWorldHeight - cameraY;

        if(currentWorldY <= height)
        {
            graphics.setClip(leftEdge,0,rightEdge-leftEdge,height);

            // Four 32-px tiles from leftEdge-8 cover 128 px, more than the 112-px tunnel, and the
            // clip trims the excess.
            for(i = 0; i < 4; i++)
                graphics.drawImage(images[1],leftEdge-8 + (i<<5),currentWorldY,Graphics.TOP | Graphics.LEFT);
        }

        //Draw map walls: if we can see the boundary
        currentWorldHeight = -32;

        currentWorldY = currentWorldHeight - cameraY;

        // The top boundary at world -32 is visible only while cameraY is 0 or less.
        if(currentWorldY >= -32)
        {
            graphics.setClip(leftEdge,0,rightEdge-leftEdge,height);

            for(i = 0; i < 4; i++)
                graphics.drawImage(images[1],leftEdge-8 + (i<<5),currentWorldY,Graphics.TOP | Graphics.LEFT);
        }

        //Draw player sprite ship: only if visible
        currentWorldY = playerY - cameraY;

        if(currentWorldY <= height)
        {
            graphics.setClip(playerX,currentWorldY,24,24);
            graphics.drawImage(images[0],playerX-frameOffsetX,currentWorldY-frameOffsetY,Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0,0,width,height);

        //Flicker engine sprite 
        if(flickerTimer > 0)
        {
            flickerTimer--;
        }
        else
            flickerTimer = 6;

        //Check state transition    
        //Draw crash screen
        if(crashTimer > 0)
        {
            //Draw border
            int menuY = 16;
            // While crashing, the crash banner shows every frame and the player sinks until
            // velocity reaches 6 or 7; when crashTimer runs out the game-over screen takes over,
            // with gameInProgress cleared so the menu drops Continue.
            drawBorderBand(menuY);
            drawWrappedText(8,menuY,13);

            if(playerVelY < 6)playerVelY+=2;

            crashTimer--;
            if(crashTimer == 0)
            {
                redraw = true;
                gameInProgress = false;
                state = 8;                            
            }
        }

        //Check input: if above crash                             
        else if(fireHeld)
        {
            // Thrust: each frame with fire held lowers velocity by one down to -16, grows the
            // boost up to 10 and adds an exhaust sprite at a random 0 to 7 px offset below the
            // player.
            if(playerVelY > -16) playerVelY--;

            if(boostTimer < 10)boostTimer++;

            //Add exhaust effect
            effects.add(new SpriteMover(playerX + ((((random.nextInt()<<1)>>>1)%(8))),playerY + 24,(byte) 0));
        }

        else 
        {
            // Without thrust, gravity adds one on even flickerTimer frames up to 13.
            if(flickerTimer % 2 == 0 && playerVelY < 13)
                playerVelY++;                                

            // Passing 4944 ends the level: stateTimer 100 and state 7 show the level-complete
            // banner, whose end triggers setup of the incremented level. This check runs only
            // while fire is not held.
            if(playerY > 4944)
            {
                playerY = 4944;
                playerVelY = 0;
                level++;                            
                stateTimer = 100;
                redraw = true;
                state = 7;
            }
        }

        //Draw aliens: if we can see them, keeping track of any collisions
        try
        {
            // Each of the five aliens cycles through four 13-px frames, offset by its index so
            // they animate out of step.
            for(i = 0; i < 5; i++)
            {
                //Draw alien sprite ship
                currentWorldY = enemyY[i] - cameraY;                           

                graphics.setClip(enemyX[i],currentWorldY,13,12);

                graphics.drawImage(images[7],enemyX[i] - ((i+animCounter)%4)*13,currentWorldY,Graphics.TOP | Graphics.LEFT);

                // Overlap test between 20-px boxes: a player at y 100 touches any alien from y 80
                // to 120. A touch destroys the alien with an explosion, 200 points via the
                // hundreds digit and one ammo back, and parks it at x -32.
                if((playerY+20) >= enemyY[i] && playerY <= (enemyY[i]+20) && (playerX+20) >= enemyX[i] && playerX <= (enemyX[i]+20))
                {
                    //Explosion
                    effects.add(new SpriteMover(enemyX[i],enemyY[i],(byte) 1) );

                    //Add score
                    addScore(0,0,0,2,0,0);

                    ammo++;
                    if(ammo > 6) ammo = 6;

                    enemyX[i] = -32;
                    // The ammo bar is drawn only on redraw frames, so the refill needs this to
                    // show.
                    redraw = true;
                }
            }

            //Check if we need to respawn the aliens
            currentWorldY = enemyY[4] - cameraY;

            // A new formation is placed below the view once alien 4 has scrolled more than a
            // screen height above it.
            if(currentWorldY < -height)
            {
                spawnEnemies();
            }

            drawEntities();

            drawEffects();
        }
        catch(Exception e){}

        // Horizontal velocity is rebuilt each frame; only the wall slaps below add to it.
        playerVelX=0;

        //Select player animation frame
        if(hitFlashTimer > 0) 
        {
            // Frame choice by priority: hit flash, then crash, then on every fourth frame the
            // normal frames, 48 or 72 alternating while falling without thrust, 0 while falling
            // with thrust and 24 while rising.
            hitFlashTimer--;
            frameOffsetX = 0;
            frameOffsetY = 24;
        }
        else if(crashTimer > 0)
        {
            frameOffsetX = 0;
            frameOffsetY = 24;                          
        }
        else if(animTick == 1)
        {
            frameOffsetY = 0;

            if(playerVelY > 0 && !fireHeld)
            {
                if(playerY % 5 == 0)
                    frameOffsetX = 48;
                else
                    frameOffsetX = 72;
            }
            else
            {
                if(playerVelY > 0)
                    frameOffsetX = 0;
                else frameOffsetX = 24; 
            }
        }

        // The gate scrolls up as the camera descends and wraps every height+64 px: for height 128
        // and cameraY 200, 200 % 192 = 8 puts the gate at y 120.
        int gateY = height - cameraY % (height + 64);

        graphics.setClip(leftEdge,gateY,16,26);
        graphics.drawImage(images[4],leftEdge,gateY,Graphics.TOP | Graphics.LEFT);
        graphics.setClip(rightEdge-16,gateY,16,26);
        graphics.drawImage(images[4],rightEdge-1-31,gateY,Graphics.TOP | Graphics.LEFT);
        //Laser rendering 
        if(animCounter < 50)
        {
            // The laser is on while animCounter is below 50, about half of each 101-frame cycle;
            // the beam covers rows gateY+9 to gateY+16.
            graphics.setClip(0,0,width,height);
            graphics.setColor(254,0,0);

            graphics.drawLine(leftEdge + 16, gateY + 9,rightEdge - 16,gateY + 9);
            graphics.drawLine(leftEdge + 16, gateY + 16,rightEdge - 16,gateY + 16);
            graphics.setColor(254,254,64);

            graphics.drawLine(leftEdge + 16, gateY + 10,rightEdge - 16,gateY + 10);
            graphics.drawLine(leftEdge + 16, gateY + 15,rightEdge - 16,gateY + 15);
            graphics.setColor(255,255,255);
            graphics.fillRect(leftEdge + 16,gateY + 11,(rightEdge - 16) - (leftEdge+16),4);

            //Laser Y and boundaries
            if((playerY-cameraY+20)>=(gateY+9) && (playerY-cameraY<=(gateY+9+8)) )
            {
                //Laser hit
                effects.add(new SpriteMover(playerX - 8,playerY + 24,(byte) 3));
                // The hit test compares the player's 20-px height, in screen space, with rows
                // gateY+9 to gateY+17; damage applies only outside a crash, and the 6-frame flash
                // that follows blocks repeat hits.
                if(crashTimer == 0)
                {
                    damagePlayer(10);
                    hitFlashTimer = 6;
                }
            }
        }

        //Draw falling walls 
        gateY = height-cameraY%((height<<1) + height-1);
        // Falling walls also wrap by camera position, but with periods 3*height-1 on the left and
        // 2*height+95 on the right, 383 and 351 for height 128, so they drift out of step.
        graphics.setClip(leftEdge,gateY,5<<1,32);
        graphics.drawImage(images[6],leftEdge - waveOffset,gateY,Graphics.TOP | Graphics.LEFT);
        //Slap
        if((playerY-cameraY + 20) >= gateY && (playerY-cameraY <= (gateY+20)))
        {
            // The left wall pushes the player right by adding 2; the right wall subtracts 2.
            playerVelX+=2;
            frameOffsetY = 24;
            frameOffsetX = 48;
        }

        gateY = height-cameraY%((height<<1) + 3*32-1);
        graphics.setClip(rightEdge - (5<<1),gateY,5<<1,32);
        graphics.drawImage(images[6],rightEdge - (5<<1) - waveOffset,gateY,Graphics.TOP | Graphics.LEFT);
        //Slap
        if((playerY-cameraY+20)>=gateY && (playerY-cameraY<=(gateY+20)) )
        {
            playerVelX-=2;
            // The right wall changes the frame only if no hit frame was already chosen this frame.
            if(frameOffsetY == 0)
            {
                frameOffsetY = 24;
                frameOffsetX = 24;
            }
        }

        // Position is integrated only after all of this frame's collisions.
        playerY+=playerVelY;
        playerX+=playerVelX;

        //Keep player inside the tunnel
        if(playerX < leftEdge+8)
        {
            // The player is clamped between leftEdge+8 and rightEdge-32, with the horizontal
            // velocity flipped on contact.
            playerX = leftEdge+8;
            if(playerVelX < 0) playerVelX = -playerVelX;
        }

        if(playerX > rightEdge-32)
        {
            playerX = rightEdge-32;
            if(playerVelX > 0) playerVelX = -playerVelX;
        }

        //Horizontal movement damping
        if(playerVelX > 0) playerVelX--;
        else if(playerVelX < 0) playerVelX++;

        // The top of the world stops the player and removes any upward speed.
        if(playerY < 0)
        {
            playerY = 0;
            playerVelY = 0;                            
        }

        //End boost
        if(boostTimer > 0  && playerVelY >= 0) boostTimer--;
        // boostTimer drains only while the player is not rising; while it is positive the flame is
        // drawn 32 px below the player's top, bobbing by flameOffset.
        if(boostTimer > 0)
        {
            if(flameVelocity < 8) 
                flameVelocity++;
            flameOffset+= flameVelocity;

            if(flameOffset > 0)
            {
                flameOffset = 0;                           
                flameVelocity = -6;
            }

            currentWorldY = playerY - cameraY + 32 + flameOffset;
            graphics.setClip(playerX + 5,currentWorldY,15,24);
            graphics.drawImage(images[11],playerX + 5,currentWorldY,Graphics.TOP | Graphics.LEFT);
        }

        //Check next level
        if(stateTimer > 0 && state == 3)
        {
            // Only a stateTimer set by level setup while still in state 3 sends play to the
            // level-start banner; the level-complete path has already set state 7 and is not
            // caught here. The return skips the score and lives display for this frame.
            state = 6;
            redraw = true;
            return;                        
        }

        // Digits scoreDigits[4] down to [0] are drawn right to left from the rightmost cell, 10 px
        // apart, each 12-px cell picked by digit×12 in numberImage.
        int scoreX = (width>>1) + 25;
        int scoreY = height-16;
        for(i = 5;--i >= 0;)
        {
            //Draw score
            graphics.setClip(scoreX,scoreY,12,16);
            graphics.drawImage(numberImage,scoreX-(scoreDigits[i]*12),scoreY,Graphics.TOP | Graphics.LEFT);
            scoreX-=10;
        }

        //Draw lives                      
        graphics.setClip(5,13,16,8);
        graphics.drawImage(fontImage,-25-25-25,-11,Graphics.TOP | Graphics.LEFT);
        graphics.setClip(5,5,16,8);

        // The lives icon switches frame for 5 out of every 25 frames.
        if((animCounter%25) < 5)     
            graphics.drawImage(fontImage,-107,-19,Graphics.TOP | Graphics.LEFT);
        else
            graphics.drawImage(fontImage,-91,-19,Graphics.TOP | Graphics.LEFT);

        graphics.setClip(9,22,8,8);
        // The lives count comes from a row of digit glyphs 8 px apart, shifted by lives×8.
        graphics.drawImage(fontImage,9-(lives<<3),14,Graphics.TOP | Graphics.LEFT);
    } 

    /**
     * Empties the sprite lists and lets the loop stop after the current frame.
     */
    public final void stopGame()
    {
        clearEntities();   
        System.gc();
        running = false;
    }

    public final void keyPressed(int key)
    {
        if(state == 3)
        {
            // Either soft key during play returns to the menu, where gameInProgress still offers
            // Continue.
            if(softKeyLeft != 0 && key == softKeyLeft)
            {
                resetToMenu();
            }
            if(softKeyRight != 0 && key == softKeyRight)
            {
                resetToMenu();
            }                            
        }

        if(state == 1)
        {
            // Star on the menu restarts the key history at slot 0.
            if(key == KEY_STAR)                   
                keyHistoryIndex = 0;
        }

        // Game actions and the numeric keypad both feed the same held flags.
        int gameAction = getGameAction(key);

        switch(gameAction)
        {
            case LEFT:
                leftHeld = true;
                break;

            case RIGHT:
                rightHeld = true;
                break;

            case UP:
                upHeld = true;
                break;

            case DOWN:
                downHeld = true;
                break;

            case FIRE:
                fireHeld = true;
                break;
        }

        if(key == KEY_NUM1)
        {
            leftHeld = true;
            upHeld = true;
            // Each numeric press is recorded in the four-entry ring, wrapping after slot 3.
            keyHistory[keyHistoryIndex] = 1;
            keyHistoryIndex++;
            if(keyHistoryIndex > 3)
                keyHistoryIndex = 0;
        }

        if(key == KEY_NUM2)
        {
            upHeld = true;
            keyHistory[keyHistoryIndex] = 2;
            keyHistoryIndex++;
            if(keyHistoryIndex > 3)
                keyHistoryIndex = 0;
        }                

        if(key == KEY_NUM3)
        {
            rightHeld = true;
            upHeld = true;
            keyHistory[keyHistoryIndex] = 3;
            keyHistoryIndex++;
            if(keyHistoryIndex > 3)
                keyHistoryIndex = 0;
        }                

        if(key == KEY_NUM4)
        {
            leftHeld = true;
            keyHistory[keyHistoryIndex] = 4;
            keyHistoryIndex++;
            if(keyHistoryIndex > 3)
                keyHistoryIndex = 0;
        }                

        if(key == KEY_NUM5)
        {
            fireHeld = true;
            keyHistory[keyHistoryIndex] = 5;
            keyHistoryIndex++;
            if(keyHistoryIndex > 3)
                keyHistoryIndex = 0;
        }                

        if(key == KEY_NUM6)
        {
            rightHeld = true;
            keyHistory[keyHistoryIndex] = 6;
            keyHistoryIndex++;
            if(keyHistoryIndex > 3)
                keyHistoryIndex = 0;
        }                            

        if(key == KEY_NUM7)
        {
            leftHeld = true;
            downHeld = true;
            keyHistory[keyHistoryIndex] = 7;
            keyHistoryIndex++;
            if(keyHistoryIndex > 3)
                keyHistoryIndex = 0;
        }                

        if(key == KEY_NUM8)
        {
            downHeld = true;
            keyHistory[keyHistoryIndex] = 8;
            keyHistoryIndex++;
            if(keyHistoryIndex > 3)
                keyHistoryIndex = 0;
        }                

        if(key == KEY_NUM9)
        {
            rightHeld = true;
            downHeld = true;
            keyHistory[keyHistoryIndex] = 9;
            keyHistoryIndex++;
            if(keyHistoryIndex > 3)
                keyHistoryIndex = 0;
        }

    }

    public final void keyReleased(int key)
    {
        // Release mirrors keyPressed; releasing star during play also returns to the menu.
        int gameAction = getGameAction(key);

        if(key == KEY_STAR && state == 3)
        {
            resetToMenu();
        }

        switch(gameAction)
        {
            case LEFT:
                leftHeld = false;
                break;

            case RIGHT:
                rightHeld = false;
                break;

            case UP:
                upHeld = false;
                break;

            case DOWN:
                downHeld = false;
                break;

            case FIRE:
                fireHeld = false;
                // Clearing fireLatch on release is what lets the next fire press count.
                fireLatch = false;
                break;
        }

        if(key == KEY_NUM1)
        {
            leftHeld = false;
            upHeld = false;
        }

        if(key == KEY_NUM2)
        {
            upHeld = false;
        }                

        if(key == KEY_NUM3)
        {
            rightHeld = false;
            upHeld = false;
        }                

        if(key == KEY_NUM4)
        {
            leftHeld = false;
        }                

        if(key == KEY_NUM5)
        {
            fireHeld = false;
            fireLatch = false;
        }                

        if(key == KEY_NUM6)
        {
            rightHeld = false;
        }                            

        if(key == KEY_NUM7)
        {
            leftHeld = false;
            downHeld = false;
        }                

        if(key == KEY_NUM8)
        {
            downHeld = false;
        }                

        if(key == KEY_NUM9)
        {
            rightHeld = false;
            downHeld = false;
        }

    }

    public final void hideNotify()
    {
    }                   

    public final void showNotify()
    {
    }

    public final void pauseGame()
    {
        // Pausing during play drops to the menu; if fire is still down it is latched, so the menu,
        // whose selection now rests on Continue, does not resume at once.
        redraw = true;
        if(state == 3)
        {
            resetToMenu();
            if(fireHeld) fireLatch = true;
        }
    }

    public static final void clearEntities()
    {
        // Used before level setup and at shutdown; gc follows to reclaim the dropped sprites.
        effects.clear();
        entities.clear();
        System.gc();
    }

    //Draws supplied text right to left; x == -1 centres it horizontally
    public static final void drawText(String string, int x, int y)
    {
        // Draws from the last character leftward, 8 px each. With x of -1 the last character
        // starts at width/2 + (length-1)*4 - 4: for width 128 and four characters it starts at 72
        // and the first at 48, spanning 48 to 80 around the centre 64. Otherwise the text starts 8
        // px right of x.
        int length = string.length();
        int charX, i;
        char glyph, character;
        //Calculate initial X position
        if(x==-1) 
            charX = (width>>1) + ((length-1)<<2) - 4;
        else charX = x + (length<<3);

        for(i = length;--i >= 0;)
        {
            //Draw any relevant message character
            if((character = string.charAt(i)) != '\n' && character != ' ')
            {
                // Codes above 64 drop 33 and others drop 32, so 'A' (65) maps to 32 and '0' (48)
                // to 16; the sheet cell is column index & 15 and row index >> 4, 8 px each,
                // putting 'A' at (0, 16).
                if(character > 64)
                    glyph = (char) (character - 33);
                else glyph = (char) (character - 32);

                //Draw character at initial x,y position
                graphics.setClip(charX,y,8,8);
                graphics.drawImage(fontImage,charX-((glyph&0x0f)<<3),y-((glyph>>4)<<3),Graphics.TOP | Graphics.LEFT);
            }

            //Decrement X
            charX -= 8; 
        }
    }

    //Loads high scores from persistent memory
    public static final void loadHighScores()
    {
        // Record layout is five pairs of int score and UTF name followed by the UTF player name;
        // saveHighScores writes the same order, so both must change together. Exceptions are
        // swallowed, and entries not reached keep their array defaults.
        RecordStorage storage = new RecordStorage("RocketBoy");

        //Prepare arrays
        highScoreValues = new int[5];
        highScoreNames = new String[5];
        newScoreSlot = 0;

        try
        {
            //Load records
            if(storage.load())
            {
                //Read in scores
                for(int i = 0; i < 5; i++)
                {
                    highScoreValues[i] = storage.input.readInt();
                    // Names are lowercased on load and uppercased when drawn.
                    highScoreNames[i] = storage.input.readUTF().toLowerCase();
                }     

                playerName = storage.input.readUTF();
            }

            //Prepare saved records, in the event of nothing existing
            else
            {                                                          
                // With no stored record, five default entries of 1000 and an empty player name are
                // written and saved at once.
                for(int i = 0; i < 5; i++)
                {
                    highScoreValues[i] = 1000;
                    highScoreNames[i] = "pix";
                    storage.output.writeInt(1000);
                    storage.output.writeUTF("pix");
                }          

                playerName = "";
                storage.output.writeUTF(playerName);
                storage.save();
            }
        }
        catch(Exception e) {}
    }

    public static final void saveHighScores()
    {
        // Each save writes the whole table afresh through a new RecordStorage, in the layout
        // loadHighScores reads.
        RecordStorage storage = new RecordStorage("RocketBoy");

        try
        {
            //Write scores back to file
            for(int i = 0; i < 5; i++)
            {
                storage.output.writeInt(highScoreValues[i]);
                storage.output.writeUTF(highScoreNames[i]);
            }
            storage.output.writeUTF(playerName);
            storage.save();
        }
        catch(Exception e){}
    }                        

    //Draw high score table
    public static final void drawHighScores()
    {
        // Title from messages[1] at y 3, then rows 8 px apart from y 12, drawn from row 4 up to
        // row 0.
        drawText(messages[1].toString(),-1,3);

        for(int i = 5;--i >= 0;)
        {
            //Blink based on blinkTimer
            if(i!= newScoreSlot || blinkTimer < 15)
            {
                //Display score with correct number of zeros
                String writeNumber = Integer.toString(highScoreValues[i]);

                // Scores are padded to seven digits, so 1000 becomes "0001000", then joined to the
                // name with "...".
                while(writeNumber.length()<7)
                    writeNumber = "0" + writeNumber;

                //Write score out to screen
                writeNumber += "..." + highScoreNames[i];
                writeNumber = writeNumber.toUpperCase();

                drawText(writeNumber,-1,12+(i<<3));
            }
        }
    }

    //See if we get to place anywhere
    public final void checkHighScore()
    {
        // updateScoreDigits must run first because score is derived only there.
        newScoreSlot = 10;
        boolean entered = false;
        gameInProgress = false;
        updateScoreDigits();

        int slot;
        // Scanning every row from the bottom up leaves the highest row the score reaches: with
        // values 5000, 3000, 2000, 1000, 1000 a score of 2500 passes rows 4, 3 and 2, so the slot
        // is 2.
        for(slot = 4; slot >= 0;slot--)
            if(score >= highScoreValues[slot])
            {
                entered = true;
                newScoreSlot = slot;
            }

        //If the slot is within range
        if(entered)
        {
            //Offset all lower high score values
            for(slot = 3;slot >= newScoreSlot;slot--)
            {
                // Rows from 3 down to the slot move down one, so row 4 drops off the table.
                highScoreValues[slot+1] = highScoreValues[slot];
                highScoreNames[slot+1] = highScoreNames[slot];
            }

            //Store high score value
            highScoreValues[newScoreSlot] = score;

            //Get name from user
            highScoreNames[newScoreSlot] = "";
            // The form's OK command returns through commandAction, which starts the upload; state
            // 4 meanwhile waits on the submitter.
            nameScreen = new NicknameForm(playerName);

            nameScreen.setCommandListener(this);
            DisplayManager.show(nameScreen);

            //Pass control to form
            state = 4;
        }
        else
        {
            // No place: save and return to the menu, with newScoreSlot 10 so no row blinks.
            saveHighScores();
            resetToMenu();
        }

    }       

    //global images
    public final void loadImages()
    {
        //Control key storage
        keyHistory = new byte[4];

        //Initialize global images
        images = new Image[12];

        //Load images for menu
        titleImage = resources.loadImage("/tit");
        // The images, the obstacle, alien and score arrays, both sprite lists and messages 1 to 19
        // are all created here and used everywhere else, so this must run before the menu or play;
        // each message is read by its own call to readStringResource.
        menuImage = resources.loadImage("/mnu");
        faderImage = resources.loadImage("/fader");

        images[0] = resources.loadImage("/rocket");
        images[1] = resources.loadImage("/tile");
        // This slot is reloaded per level theme during setup.
        images[2] = resources.loadImage("/pr1");
        images[3] = resources.loadImage("/a1");
        images[4] = resources.loadImage("/a2");
        images[5] = resources.loadImage("/a3");
        images[6] = resources.loadImage("/a4");
        images[7] = resources.loadImage("/a5");
        images[8] = resources.loadImage("/a6");
        images[10] = resources.loadImage("/a7");
        images[11] = resources.loadImage("/a8");

        effectsImage = resources.loadImage("/fx");
        numberImage = resources.loadImage("/nr");
        fontImage = resources.loadImage("/ft");

        obstacleY = new int[16];
        obstacleX = new int[16];
        enemyY = new int[5];
        enemyX = new int[5];
        scoreDigits = new int[6];    

        entities = new ObjectList();  
        effects = new ObjectList();

        //High level text
        for(int i = 1; i < 20; i++)
            messages[i] = new StringBuffer(readStringResource("/loc",i));
    } 

    //Return to the main menu
    public static final void resetToMenu()
    {
        // Continue (option 0) is offered only while a game is in progress; animCounter starts at
        // 300 so the title shows for 150 frames before the table, and the grey menu colour
        // replaces the level colour.
        System.gc();
        animCounter = 300;
        blinkTimer = 12;

        if(gameInProgress)
            minOption = 0;
        else minOption = 1;

        selectedOption = minOption;
        state = 1;
        System.gc();
        redraw = true;

        //Menu background color
        colorR = 182;
        colorG = 182;
        colorB = 182;
    }

    //Draw the enemies
    public static final void drawEntities()
    {
        // Walks the list from the end so a removal at i leaves the lower indices still to be
        // visited in place. Each enemy is updated before being culled or drawn, and only those
        // with a screen y from -24 to height-1 are drawn.
        for(int i = entities.size; --i >= 0;)
        {
            Enemy enemy = (Enemy)entities.get(i);

            if(enemy != null)
            {
                enemy.update();

                int x = enemy.posX;
                int y = enemy.posY - cameraY;

                if(enemy.done)
                    entities.remove(i);                     
                else if(y >= -24 && y < height)
                {
                    graphics.setClip(x,y,enemy.width,enemy.height);
                    graphics.drawImage(images[enemy.imageIndex],x - enemy.frame,y - enemy.offsetY,Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public static final void drawEffects()
    {
        int i, x,y;
        for(i = effects.size; --i >= 0;)
        {
            SpriteMover sprite = (SpriteMover)effects.get(i);

            //If it's finished, remove it
            if(sprite != null)
            {
                sprite.update();

                // Finished effects are removed in the frame they end, without being drawn.
                if(sprite.finished)
                    effects.remove(i);
                else
                {
                    x = sprite.posX;
                    y = sprite.posY - cameraY;

                    if(y >= -24 && y <  height)
                    {
                        graphics.setClip(x,y,sprite.width,sprite.height);
                        graphics.drawImage(effectsImage,x - sprite.frameX,y - sprite.frameY,Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    public static final void updateScoreDigits()
    {
        //Update score
        score = scoreDigits[5] + (scoreDigits[4]*10)+(scoreDigits[3]*100)+(scoreDigits[2]*1000)+(scoreDigits[1]*10000)+(scoreDigits[0]*100000);
        // Digits 0, 0, 1, 2, 0, 0 give a score of 1200 and the string "001200".
        scoreString = Integer.toString(scoreDigits[0]) + Integer.toString(scoreDigits[1]) + Integer.toString(scoreDigits[2]) + Integer.toString(scoreDigits[3]) + Integer.toString(scoreDigits[4]) + Integer.toString(scoreDigits[5]);   
    }

    //Add any combination of score changes
    public static final void addScore(int scoreChange0,int scoreChange1,int scoreChange2,int scoreChange3,int scoreChange4,int scoreChange5)
    {
        scoreDigits[5]+= scoreChange5;
        scoreDigits[4]+= scoreChange4;
        scoreDigits[3]+= scoreChange3;
        scoreDigits[2]+= scoreChange2;
        scoreDigits[1]+= scoreChange1;
        scoreDigits[0]+= scoreChange0;

        // Carries run from the units digit upward, so a hundreds digit of 9 plus 2 becomes 1 and
        // adds one to the thousands.
        for(int i = 6; --i >= 0;)
            while(scoreDigits[i] > 9)
            {
                scoreDigits[i]-=10;
                scoreDigits[i-1]++;
            } 
    }

    //Set background color based on level number    
    public final void setLevelColors()
    {
        // Level 6 gives 1 + 5 % 4 = 2, the second theme.
        switch((1 + (level-1)%4))
        {
            case 1:
                colorR = 182;
                colorG = 182;
                colorB = 182;
                break;
            case 2:
                colorR= 190;
                colorG = 229;
                colorB = 236;
                break;
            case 3:
                colorR = 249;
                colorG = 210;
                colorB = 141;
                break;
            case 4:
                colorR = 150;
                colorG = 184;
                colorB = 194;
                break;
            default:
                break;
        }
    }

    //Respawn alien enemies 
    public final void spawnEnemies()

    {
        // Picks one of three five-alien formations, always placed just below the view so it
        // scrolls in from the bottom.
        int xC = 0;
        int yC = 0;

        //Pick formation
        int formation = (random.nextInt()<<1>>>1) % (3);

        switch(formation)
        {
            //Horizontally symmetrical alien encounter
            case 0:
                // Offsets below rightEdge - leftEdge - 72 = 40 leave room for the formation's
                // width.
                int xRand = leftEdge + (((random.nextInt()<<1)>>>1)%(rightEdge - (leftEdge+72)));
                int yRand = cameraY + height + 8;                                    
                enemyY[0] = yRand;
                enemyX[0] = xRand;

                xC = 10;
                yC = 14;

                // The V uses x steps of 10 and y offsets 0, 10, 14, 10, 0, since (14 >> 1) + 3 =
                // 10.
                enemyY[1] = yRand + (yC>>1)+3;
                enemyX[1] = xRand + (xC);
                enemyY[2] = yRand + yC;
                enemyX[2] = xRand + (xC<<1);
                enemyY[3] = yRand + (yC>>1)+3;
                enemyX[3] = xRand + (3*xC);
                enemyY[4] = yRand;
                enemyX[4] = xRand + (xC<<2);                                        
                break;

            case 1:
                //Square formation with one alien in the middle
                xRand = leftEdge + (((random.nextInt()<<1)>>>1)%(rightEdge - (leftEdge+72)));
                yRand = cameraY + height + 8;                                    
                enemyY[0] = yRand + 0;
                enemyX[0] = xRand + 0;

                // Square with corners 16 px apart and alien 4 at the centre, 8 px in from each
                // side.
                xC = 16;
                yC = 16;

                enemyY[1] = yRand + yC;
                enemyX[1] = xRand;
                enemyY[2] = yRand + yC;
                enemyX[2] = xRand + xC;
                enemyY[3] = yRand + 0;
                enemyX[3] = xRand + xC;
                enemyY[4] = yRand + (yC>>1);
                enemyX[4] = xRand + (xC>>1);                                        
                break;

            // The default label shares the column case; the pick is always 0 to 2.
            default:


            case 2:
                //Vertical column
                xRand = leftEdge + ((((random.nextInt()<<1))>>>1)%(rightEdge - (leftEdge+32)));
                for (int i = 0; i < 5; i++)
                {
                    // Column of five aliens 16 px apart, starting 16 px below the view at a random
                    // x up to 79 px in.
                    enemyY[i] = cameraY + height + ((0+i)<<4)+16;
                    enemyX[i] = xRand;
                }

                break;                        
        }
    }

    //Damage the player: costs ammo, and a life when ammo runs out
    public static final void damagePlayer(int damage)
    {
        // Ignored during a crash or hit flash. Each hit takes one ammo; reaching 0 refills to 6
        // and costs a life, and losing a life at 0 lives starts the 60-frame crash with ammo shown
        // empty. From a new game with 3 lives, the fourth time ammo runs out triggers the crash.
        if(crashTimer == 0 && hitFlashTimer == 0)
        {
            ammo--;
            if(ammo == 0)
            {
                ammo = 6;
                lives--;
                if(lives < 0)

                {
                    lives = 0;
                    ammo = 0;
                    crashTimer = 60;
                }

                effects.add(new SpriteMover(playerX - 4 + (((random.nextInt()<<1)>>>1)%(8)),(playerY-8),(byte) 6) );

            }
            else
            {
                effects.add(new SpriteMover(playerX - 4 + (((random.nextInt()<<1)>>>1)%(8)),(playerY-8),(byte) 7) );
                effects.add(new SpriteMover(playerX - 4 + (((random.nextInt()<<1)>>>1)%(8)),(playerY-9),(byte) 7) );
            }

            redraw = true;
            // The 2-frame flash blocks further damage meanwhile; the laser raises it to 6 after
            // calling this.
            hitFlashTimer = 2;

            // Every hit knocks the player upward at a speed of at least 6 and adds boost.
            if(playerVelY > -6) playerVelY = -6;
            if(boostTimer < 10)boostTimer++;
        }
    }

    public final void commandAction(Command c, Displayable s) 
    {
        // Only the OK command is handled; showing this canvas again resumes painting, and
        // submitScore gets the name, the table score and the digit string.
        if(c == NicknameForm.okCommand)
        {                        
            DisplayManager.show(this);
            playerName = NicknameForm.nicknameField.getString();

            nameScreen = null;
            ScoreSubmitter.submitScore(playerName,highScoreValues[newScoreSlot],scoreString);
            scoreSubmitter.restart(); 
            // State 4 then waits until the submitter reports finished.
            state = 4;
        }

    }

    //Draws a message with word wrapping
    public static final void drawWrappedText(int screenX, int screenY,int index)
    {
        // Draws messages[index] left to right from (screenX, screenY). At each space it measures
        // the coming word, counting the space, and if it would pass width-4 it pushes charX to
        // width so the wrap fires. A line wraps once charX passes width-12, moving down 8 px, and
        // rows below y 48 restart at x 8 instead of screenX.
        int next = 0;
        char glyph = 0;
        char character = 0;
        int length,charX,i;
        int charY, wordLength;
        //Calculate initial X position
        charX = screenX;
        charY = screenY;
        length = messages[index].length();

        //Draw message
        for(i = 0; i < length;i++)
        {
            character = messages[index].charAt(i);
            //Draw any relevant message character
            if(character != '\n' && character != ' ')
            {
                if(character > 64)
                    glyph = (char) (character - 33);
                else glyph = (char) (character - 32);

                //Draw character at initial x,y position
                graphics.setClip(charX,charY,8,8);
                graphics.drawImage(fontImage,charX-((glyph&0x0f)<<3),charY-((glyph>>4)<<3),Graphics.TOP | Graphics.LEFT);
            }

            //Move to the next word, and offset accordingly
            else
            {                         
                //Just in case we passed a newline character while drawing
                if(charX > width-24) charX = width;

                if(character == ' ')
                {
                    wordLength = 1;
                    for(next = i+1; next < length; next++)
                    {
                        if(messages[index].charAt(next) == ' ')
                            break;
                        else
                            wordLength++;
                    }

                    // For width 128, at charX 96 a space before a six-letter word gives wordLength
                    // 7, and 96 + 56 = 152 exceeds 124, so the word moves to the next line.
                    if(charX+(wordLength<<3) > width - 4) charX = width;
                }

            }

            //Increment X
            charX+=8; 

            //If we have reached boundary, then wrap
            if(charX > width-12)
            {
                charY+=8;
                // Info-page text starting at (32, 28) uses rows 28, 36 and 44 beside the icon,
                // then row 52 starts at x 8 under it.
                if(charY > 48)

                    charX = 8;

                else charX = screenX;

            }
        }
    }

    public static final void drawBorderBand(int y)
    {
        // Draws a 30-px band at y: a 16-px white fill from y+7, plus edge tiles from the font
        // sheet, source x 48 above and 64 below, in each 16-px column.
        int i;
        graphics.setColor(255,255,255);
        graphics.setClip(0,0,width,height);

        graphics.fillRect(0,y + 7,(width>>4)<<4,16);
        for(i = width>>4;--i >= 0;)
        {
            graphics.setClip(i<<4,y,16,7);
            graphics.drawImage(fontImage,(i<<4) - 48,y,Graphics.TOP | Graphics.LEFT);
            graphics.setClip(i<<4,y + 23,16,7);
            graphics.drawImage(fontImage,(i<<4) - 64,y + 23,Graphics.TOP | Graphics.LEFT);                
        }
    }

    public final String readStringResource(String input, int index)

    {
        // Returns entry number index, counted from 1, where entries end at a newline or '|', and
        // carriage returns and NUL characters are dropped.
        StringBuffer in = null;

        InputStream is = null; 

        InputStreamReader isr = null; 

        boolean read = false, copy = false; 

        int entry = 1; 
        int character = 0;       
        try 
        { 
            if((is = this.getClass().getResourceAsStream(input))==null)
                throw(new Exception("File Does Not Exist")); 

            try 
            { 
                // Spellings of the UTF-8 name are tried in turn, then the platform default,
                // because InputStreamReader throws for an unsupported encoding name.
                isr = new InputStreamReader(is,"UTF8"); 
            } 
            catch (Exception ene) 
            { 
                try 
                { 
                    isr = new InputStreamReader(is,"UTF-8"); 
                } 
                catch (Exception ene1) 
                { 
                    try 
                    { 
                        isr = new InputStreamReader(is,"utf-8"); 
                    } 
                    catch (Exception ene2) 
                    { 
                        try 
                        { 
                            isr = new InputStreamReader(is,"utf8"); 
                        } 
                        catch (Exception ene3) 
                        { 
                            isr = new InputStreamReader(is); 
                        } 
                    } 
                } 
            } 

            in = new StringBuffer(); 
            // Traced for index 3: index becomes 2, the first separator moves entry to 2, the
            // second matches it and starts copying, and the third ends the copy, so the third
            // entry is returned; index 1 copies from the start.
            index--;
            if(index == 0) copy = true;
            // The loop stops once read is set; one further character is consumed but not kept.
            while ((character = isr.read()) > -1 && !read)
            { 
                //end of line or separator
                if(character == '\n' || character == '|') 
                {
                    if(copy)
                        read = true;

                    else if(entry == index)
                        copy = true;

                    entry++;
                }
                else if (copy && character != '\r' && character != '\0') 
                {
                    in.append((char)character); 
                }
            }
            isr.close(); 
        } 
        catch (Exception e) 
        {
            System.out.println(e);
        } 
        return in.toString();  
    }                  

}

/*
 * Runs a Processing sketch that plays a short game as a chain of levels: title pages, two dialogue
 * cut scenes, three timing levels and credits, where each level holds the one that follows it and
 * the credits hold none. setup loads the shared images and sounds and builds the chain from its
 * end. draw then draws the current level once per frame and asks it for its status; on WIN it
 * moves to the next level, and on LOSE it restarts the level after a one-second pause. A key press
 * either starts a level whose canRun is false or goes to its act method, and releases go to act as
 * well. In the timing levels the agent's arm bounces up and down until a key event makes it slide
 * right toward the bouncer's arm, and the hit counts only when the agent's vertical center lands
 * inside the bouncer's box.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * The Waves class is the sketch that owns all levels. It chains the levels together, advances the
 * current one every frame and forwards key input to it.
 */
public class Waves extends PApplet {
    /**
     * The level that draw and the key handlers work on. It becomes null once the credits are won,
     * because the credits have no next level, and from then on draw and the key handlers do
     * nothing.
     */
    Level currentLevel;
    /**
     * Outside setup these fields are not read; draw reaches each level through getNextLevel.
     */
    CreditsLevel credits;
    GameLevel3 levelThree;
    GameLevel2 levelTwo;
    GameLevel levelOne;
    TitleLevel title;
    AgentNeptune agentNeptune;

    /** The possible states of a level. */
    enum LevelStatus {
        WIN,
        LOSE,
        /**
         * Every level is built and restarted in this state, and draw only draws a level while it
         * holds.
         */
        IN_PROGRESS
    }

    /**
     * Frame counter passed to drawLevelFrame. It runs 0 to frames - 1 (0..39) and advances only on
     * frames where the level is drawn. Inside the level classes the inherited Level.currentFrame
     * hides it.
     */
    int currentFrame = 0;
    /**
     * While true, act receives nothing from keyPressed or keyReleased; the starting press in
     * keyPressed is not gated by it.
     */
    static boolean acting = false;
    /**
     * Last value returned by checkWin in draw.
     */
    private LevelStatus currentStatus;
    Minim minim;
    /**
     * Collision sound, played by the game levels' checkWin on a hit and reached there as
     * Waves.audioPlayer. It is loaded after the levels are built, which works because checkWin
     * first runs in draw, after setup.
     */
    static AudioPlayer audioPlayer;
    AudioPlayer musicBox;
    /**
     * Game level backgrounds, shared by the three game levels. They must be loaded before those
     * levels are constructed, because the constructors add these references to their background
     * lists.
     */
    static PImage insideBg1;
    static PImage insideBg2;
    static PImage insideBg3;
    /**
     * Agent picture shared by both cut scenes, which copy the reference in their constructors.
     */
    static PImage agentImg;
    /**
     * Target frame rate and also the length of the frame counter's cycle.
     */
    int frames = 40;

    /** Loads the shared images and sounds and builds the level chain, last level first. */
    public void setup()
    {
        background(175);
        // Images come first because the level constructors below copy these static references;
        // building the levels earlier would add null entries.
        insideBg1 = loadImage("background1.png");
        insideBg2 = loadImage("background2.png");
        insideBg3 = loadImage("background3.png");
        agentImg = loadImage("Agent.png");
        // Built from last to first because each constructor takes the level that follows it. The
        // resulting order is title, cut scene one, cut scene two, levels one to three, then
        // credits. height and width are 800 and 1280 here because settings runs before setup.
        credits = new CreditsLevel(height, width, null);
        levelThree = new GameLevel3(height, width, credits);
        levelTwo = new GameLevel2(height, width, levelThree);
        levelOne = new GameLevel(height, width, levelTwo);
        Level cutSceneTwo = new CutSceneLevel2(height, width, levelOne);
        Level cutSceneOne = new CutSceneLevel(height, width, cutSceneTwo);
        title = new TitleLevel(height, width, cutSceneOne);
        currentLevel = title;
        currentStatus = title.getLevelStatus();
        frameRate(frames);
        minim = new Minim(this);
        audioPlayer = minim.loadFile("Collision.mp3");
        musicBox = minim.loadFile("CrestingWave.mp3");
        // loop() repeats the track until it is stopped.
        musicBox.loop();
        // Default text style for level text. CutSceneLevel.speak later sets fill to 250, and
        // Processing keeps that style across frames for all later text.
        fill(230);
        textSize(32.0F);
    }

    /** Draws the current level and moves on to the next one or restarts it depending on its status. */
    public void draw()
    {
        // checkWin runs every frame, even after a level has left IN_PROGRESS, so a status set by
        // act is handled on the next frame.
        if (currentLevel != null) {
            if (currentLevel.getLevelStatus() == LevelStatus.IN_PROGRESS) {
                currentLevel.drawLevelFrame(currentFrame);
                // With frames at 40, the counter wraps from 39 to 0.
                currentFrame = (currentFrame + 1) % frames;
            }
            currentStatus = currentLevel.checkWin();
            // The finished level is left as it is and the frame counter is not reset. After the
            // credits, getNextLevel gives null.
            if (currentStatus == LevelStatus.WIN) {
                currentLevel = currentLevel.getNextLevel();
            } else if (currentStatus == LevelStatus.LOSE) {
                // delay blocks the sketch for 1000 ms with the losing frame still shown. restart
                // then rebuilds the level with canRun false, so the next key press only starts it
                // again.
                delay(1000);
                currentLevel.restart();
            }
        }
    }

    /** The first key press starts a level that is not running yet; later presses (except ESC) act. */
    public void keyPressed()
    {
        if (currentLevel != null) {
            // A level whose canRun is false takes its first press as startLevel only, with no act
            // call. Title and credits set canRun true when built, so all their presses go to act.
            // Cut scenes and game levels need one press to start.
            if (currentLevel.getLevelStatus() == LevelStatus.IN_PROGRESS && !currentLevel.isCanRun()) {
                currentLevel.startLevel();
            } else if (key != ESC && !acting) {
                currentLevel.act(true);
            }
        }
    }

    /**
     * Forwards every release, except ESC, as act(false). There is no startLevel branch here, so
     * the release of the press that started a game level reaches act with canRun already true.
     * That makes the agent leave its bounce and slide right, and starts the bouncer sliding left.
     * Title, credits and the cut scenes ignore act(false).
     */
    public void keyReleased()
    {
        if (key != ESC && !acting && currentLevel != null) {
            currentLevel.act(false);
        }
    }

    /** The smaller bouncer arm used in the last game level. */
    class AgentBouncer extends Bouncer {
        /**
         * These fields hide the Bouncer fields of the same name. Every Bouncer method that reads
         * them (move, drawMe, act, getYPos) is overridden here, so the copies set below are the
         * ones used. Removing an override would read the Bouncer copies, which the no-argument
         * constructor leaves at Java defaults.
         */
        protected boolean canActLeftRight = false;
        protected boolean canActUpDown;
        protected PImage theBouncer;
        protected int initWidth;
        protected int yOffset;
        protected int imgHeight;

        /**
         * x is the level width: at 1280 the arm starts at xPos 1080, and its hit box spans y 300
         * to 550, from getYPos (250 + 50) and charHeight 250.
         */
        AgentBouncer(int x, int stepY, boolean canActUpDown)
        {
            // The no-argument Bouncer constructor sets nothing and loads no image, so every value
            // is set here.
            super();
            charHeight = 250;
            charWidth = 950;
            initWidth = 200;
            imgHeight = 250;
            yOffset = 50;
            this.stepY = stepY;
            stepX = 20;
            xPos = x - initWidth;
            yPos = 250;
            isRight = false;
            isUp = false;
            this.canActUpDown = canActUpDown;
            theBouncer = Waves.this.loadImage("ArmAB.png");
        }

        @Override
        public void drawMe()
        {
            // Drawn at 950 by 250 from xPos; contact uses xPos, getYPos and charHeight, not the
            // image size.
            Waves.this.image(theBouncer, xPos, yPos, charWidth, imgHeight);
        }

        @Override
        public void move(int boundsCheckY, int boundsCheckX)
        {
            // Sideways motion starts only after act, which also stops the vertical motion, so the
            // arm slides left at the height it had then.
            if (canActLeftRight) {
                moveLeftRight(boundsCheckX);
            }
            if (canActUpDown) {
                moveUpDown(boundsCheckY);
            }
        }

        @Override
        public void act(boolean keyPress)
        {
            // Any key event, press or release, switches the arm from vertical to horizontal
            // motion. Nothing here sets the flags back; restart builds a new arm instead.
            canActLeftRight = true;
            canActUpDown = false;
        }

        @Override
        public int getYPos()
        {
            // The hit box top sits yOffset (50) below the drawn position, and checkWin compares
            // the agent's center against this value.
            return yPos + yOffset;
        }
    }

    /** The player's arm. It bounces up and down until a key is pressed, then moves sideways. */
    class AgentNeptune extends Character {
        private boolean isPaused = false;
        private PImage neptuneHimself;
        private int imgWidth;
        private int xOffset;

        /**
         * The hit box is 190 by 250 at (xPos, yPos), starting at (0, 150) and moving up and right.
         */
        AgentNeptune(int stepY)
        {
            super();
            charHeight = 250;
            charWidth = 190;
            imgWidth = 950;
            xPos = 0;
            // xOffset is 950 - 190 = 760. drawMe places the 950-wide image 760 left of xPos, so
            // its right 190 pixels cover the hit box.
            xOffset = imgWidth - charWidth;
            this.stepY = stepY;
            stepX = 25;
            yPos = 150;
            isRight = true;
            isUp = true;
            neptuneHimself = Waves.this.loadImage("Arm.png");
        }

        /**
         * checkWin reads this so that no contact is judged before the player has acted.
         */
        public boolean isHasActed()
        {
            return hasActed;
        }

        @Override
        public void act(boolean keyPress)
        {
            // The first call also sets hasActed, so after it move only takes the horizontal
            // branch.
            setPaused(keyPress);
            hasActed = true;
        }

        private void setPaused(boolean paused)
        {
            isPaused = paused;
        }

        @Override
        public void move(int boundsCheckY, int boundsCheckX)
        {
            // Before the first act the arm bounces between the top and bottom of the level. After
            // it, only the horizontal step runs, so its height stays where act caught it.
            if (!hasActed) {
                if (!isPaused) {
                    moveUpDown(boundsCheckY);
                }
            } else {
                keyAction(boundsCheckX);
            }
        }

        @Override
        public void drawMe()
        {
            Waves.this.image(neptuneHimself, xPos - xOffset, yPos, imgWidth, charHeight);
        }

        private void keyAction(int boundsCheckX)
        {
            moveLeftRight(boundsCheckX);
        }
    }

    /** The bouncer's arm, placed at the right edge of the level. */
    class Bouncer extends Character {
        /**
         * canActLeftRight starts false, so the arm holds its x until act.
         */
        protected boolean canActLeftRight = false;
        protected boolean canActUpDown;
        protected PImage theBouncer;
        protected int initWidth;
        protected int yOffset;
        protected int imgHeight;

        /**
         * Leaves every field at its Java default and loads no image; AgentBouncer calls it and
         * sets its own values.
         */
        @Deprecated
        Bouncer()
        {
            super();
        }

        /**
         * x is the level width: at 1280 the arm starts at xPos 980 (1280 - 300), and its hit box
         * spans y 300 to 600. canActUpDown decides whether it bounces before act: GameLevel passes
         * false with stepY 0, and GameLevel2 passes true with stepY 20.
         */
        Bouncer(int x, int stepY, boolean canActUpDown)
        {
            super();
            charHeight = 300;
            charWidth = 1260;
            initWidth = 300;
            imgHeight = 400;
            yOffset = 50;
            this.stepY = stepY;
            stepX = 20;
            xPos = x - initWidth;
            yPos = 250;
            isRight = false;
            // isUp false makes a vertical bouncer first move down, turning once yPos passes
            // levelHeight - 300 (500 at 800).
            isUp = false;
            this.canActUpDown = canActUpDown;
            theBouncer = Waves.this.loadImage("ArmB.png");
        }

        @Override
        public void move(int boundsCheckY, int boundsCheckX)
        {
            if (canActLeftRight) {
                moveLeftRight(boundsCheckX);
            }
            if (canActUpDown) {
                moveUpDown(boundsCheckY);
            }
        }

        @Override
        public void drawMe()
        {
            // Drawn 1260 by 400 from xPos, wider than the screen; for contact only its left edge
            // at xPos matters.
            Waves.this.image(theBouncer, xPos, yPos, charWidth, imgHeight);
        }

        @Override
        public void act(boolean keyPress)
        {
            // Press or release alike starts the slide left and ends any vertical motion, for the
            // rest of this bouncer's life.
            canActLeftRight = true;
            canActUpDown = false;
        }

        @Override
        public int getYPos()
        {
            // checkWin uses this offset top together with charHeight as the span the agent's
            // center must hit.
            return yPos + yOffset;
        }
    }

    /** Base class for everything that moves around a game level. */
    abstract class Character {
        /**
         * xPos, yPos, charWidth and charHeight form the hit box that checkWin tests; stepX and
         * stepY are pixels moved per frame.
         */
        protected int charHeight;
        protected int charWidth;
        protected int stepY;
        protected int stepX;
        protected int xPos;
        protected int yPos;
        protected boolean hasActed = false;
        /**
         * Current direction flags, flipped by the resolve methods below.
         */
        protected boolean isRight;
        protected boolean isUp;

        public int getXPos()
        {
            return xPos;
        }

        public int getYPos()
        {
            return yPos;
        }

        public int getXCenter()
        {
            // Integer division: a charWidth of 190 gives xPos + 95.
            return xPos + charWidth / 2;
        }

        public int getYCenter()
        {
            // The game levels test this center (yPos + 125 for the agent) against the bouncer's
            // span.
            return yPos + charHeight / 2;
        }

        public abstract void move(int boundsCheckY, int boundsCheckX);

        public abstract void drawMe();

        public int getHeight()
        {
            return charHeight;
        }

        public int getWidth()
        {
            return charWidth;
        }

        protected void moveUp()
        {
            yPos -= stepY;
        }

        protected void moveDown()
        {
            yPos += stepY;
        }

        protected void moveLeft()
        {
            xPos -= stepX;
        }

        protected void moveRight()
        {
            xPos += stepX;
        }

        public abstract void act(boolean keyPress);

        /** Reverses the vertical direction when the character leaves the bounds. */
        protected void resolveDirectionUpDown(int boundsCheck)
        {
            // The test runs after the step, so a character can overshoot by one step before
            // turning. The agent starts at yPos 150 with stepY 15 and reaches 0 after ten steps,
            // which is not below 0. It then steps to -15 and only then turns down.
            if (isUp && yPos < 0 || !isUp && yPos > boundsCheck - charHeight) {
                isUp = !isUp;
            }
        }

        /** Reverses the horizontal direction when the character leaves the bounds. */
        protected void resolveLeftRightDirection(int boundsCheck)
        {
            // Same overshoot as the vertical case. The right limit is boundsCheck - charWidth, so
            // it is the hit box's right edge that meets the level edge.
            if (!isRight && xPos < 0 || isRight && xPos > boundsCheck - charWidth) {
                isRight = !isRight;
            }
        }

        protected void moveLeftRight(int boundsCheckX)
        {
            // Step first, then check, so a flip takes effect on the next call.
            if (isRight) {
                moveRight();
            } else {
                moveLeft();
            }
            resolveLeftRightDirection(boundsCheckX);
        }

        protected void moveUpDown(int boundsCheckY)
        {
            if (isUp) {
                moveUp();
            } else {
                moveDown();
            }
            resolveDirectionUpDown(boundsCheckY);
        }
    }

    /** Shows the credit pages one per key press. */
    class CreditsLevel extends Level {
        /**
         * Set once the page index would pass the last page; after that the next press wins.
         */
        private boolean canWin;

        CreditsLevel(int levelHeight, int levelWidth, Level nextLevel)
        {
            super(levelHeight, levelWidth, nextLevel);
            background.add(Waves.this.loadImage("Credits1.png"));
            background.add(Waves.this.loadImage("Credits2.png"));
            background.add(Waves.this.loadImage("Credits3.png"));
            background.add(Waves.this.loadImage("Credits4.png"));
            // canRun true lets keyPressed send every press straight to act, with no start press.
            canRun = true;
            canWin = false;
        }

        @Override
        public void act(boolean keyPress)
        {
            // Only presses count; releases do nothing. With four pages, presses one to three show
            // pages 2 to 4. Press four finds index 4 out of range, steps back to 3 and sets
            // canWin, and press five sets WIN.
            if (keyPress) {
                if (!canWin) {
                    currentFrame++;
                    if (currentFrame >= background.size()) {
                        currentFrame--;
                        canWin = true;
                    }
                } else {
                    status = LevelStatus.WIN;
                }
            }
        }

        @Override
        public LevelStatus checkWin()
        {
            return status;
        }

        @Override
        public void drawLevelFrame(int frameNumber)
        {
            // The page changes only in act, never from the frame number.
            handleBackground(frameNumber);
        }

        @Override
        public void restart()
        {
            // Resets status only; canWin and the page index stay as they were.
            status = LevelStatus.IN_PROGRESS;
        }
    }

    /** The first cut scene: the agent talks and then walks off the screen. */
    class CutSceneLevel extends Level {
        PImage agentNeptune;
        int agentXPos;
        int agentHeight;
        int agentWidth;
        /**
         * Counts presses after the start press and selects the line drawn in drawLevelFrame.
         */
        int keyPressCount;
        int eventCount;

        CutSceneLevel(int levelHeight, int levelWidth, Level nextLevel)
        {
            super(levelHeight, levelWidth, nextLevel);
            agentNeptune = Waves.agentImg;
            background.add(Waves.this.loadImage("bouncerBg1.png"));
            // canRun false means the first key press only starts the scene, so the dialogue begins
            // with the second press.
            canRun = false;
            agentXPos = 0;
            agentHeight = 500;
            agentWidth = 200;
            keyPressCount = 0;
            eventCount = 2;
        }

        @Override
        public void drawLevelFrame(int frameNumber)
        {
            handleBackground(frameNumber);
            // The agent stands on the bottom edge: y = levelHeight - 500 = 300 at 800.
            Waves.this.image(agentNeptune, agentXPos, levelHeight - agentHeight, agentWidth, agentHeight);
            if (keyPressCount == 1) {
                speak("Sounds like a whole lot of mumbo-jumbo\u2026");
            } else if (keyPressCount == 2) {
                speak("Well, here goes nothing.");
            } else if (keyPressCount >= 3) {
                moveAgent();
            }
        }

        private void moveAgent()
        {
            agentXPos += 15;
        }

        private void speak(String text)
        {
            // Sets the style itself. The fill of 250 stays in effect for text drawn later by other
            // levels.
            Waves.this.fill(250);
            Waves.this.textSize(32.0F);
            // Text sits 25 pixels right of the agent image. Its y is agentHeight - 85 = 415, not
            // derived from levelHeight.
            Waves.this.text(text, agentXPos + agentWidth + 25, agentHeight - 85);
        }

        @Override
        public void act(boolean keyPress)
        {
            if (keyPress) {
                keyPressCount++;
            }
        }

        @Override
        public void restart()
        {
            // Only status is reset; agentXPos and keyPressCount keep their values.
            status = LevelStatus.IN_PROGRESS;
        }

        @Override
        public LevelStatus checkWin()
        {
            // The scene ends once the agent's left edge passes the level width. Walking 15 per
            // frame from 0, that is 1290 after 86 frames at width 1280.
            if (agentXPos > levelWidth) {
                status = LevelStatus.WIN;
            }
            return status;
        }
    }

    /** The second cut scene: the dialogue between the agent and the bouncer. */
    class CutSceneLevel2 extends Level {
        PImage agentNeptune;
        PImage bouncer;
        int agentXPos;
        int agentHeight;
        int agentWidth;
        int keyPressCount;
        int eventCount;
        int bouncerHeight;
        int bouncerWidth;
        int bouncerXPos;

        CutSceneLevel2(int levelHeight, int levelWidth, Level nextLevel)
        {
            super(levelHeight, levelWidth, nextLevel);
            bouncer = Waves.this.loadImage("BouncerMan.png");
            agentNeptune = Waves.agentImg;
            background.add(Waves.this.loadImage("insideBg1.png"));
            background.add(Waves.this.loadImage("insideBg2.png"));
            background.add(Waves.this.loadImage("insideBg3.png"));
            canRun = false;
            agentXPos = 0;
            agentHeight = 500;
            agentWidth = 200;
            bouncerHeight = 600;
            bouncerWidth = 333;
            // Bouncer figure placed 25 pixels from the right edge: 1280 - 333 - 25 = 922.
            bouncerXPos = levelWidth - bouncerWidth - 25;
            keyPressCount = 0;
            eventCount = 2;
        }

        @Override
        public void drawLevelFrame(int frameNumber)
        {
            handleBackground(frameNumber);
            Waves.this.image(agentNeptune, agentXPos, levelHeight - agentHeight, agentWidth, agentHeight);
            Waves.this.image(bouncer, bouncerXPos, levelHeight - bouncerHeight, bouncerWidth, bouncerHeight);
            // Presses one to seven alternate bouncer and agent lines, starting with the bouncer;
            // from eight on the agent walks.
            if (keyPressCount == 1) {
                bouncerSpeak("Who are you?");
            } else if (keyPressCount == 2) {
                speak("Agent-- I mean, Brother Neptune.");
            } else if (keyPressCount == 3) {
                bouncerSpeak("...");
            } else if (keyPressCount == 4) {
                speak("...I am not with the FBI.");
            } else if (keyPressCount == 5) {
                bouncerSpeak("What's your business here?");
            } else if (keyPressCount == 6) {
                speak("Um... I am here to do a crime?");
            } else if (keyPressCount == 7) {
                bouncerSpeak("Approach to present the Order Greeting.");
            } else if (keyPressCount >= 8) {
                moveAgent();
            }
        }

        private void moveAgent()
        {
            agentXPos += 15;
        }

        private void speak(String text)
        {
            // Uses the current fill and text size, which are 250 and 32 as left by
            // CutSceneLevel.speak when the chain runs in order.
            Waves.this.text(text, agentXPos + agentWidth + 25, agentHeight - 85);
        }

        private void bouncerSpeak(String text)
        {
            // Text x is 275 left of the bouncer (647 at width 1280), and y is bouncerHeight - 400
            // = 200.
            Waves.this.text(text, bouncerXPos - 275, bouncerHeight - 400);
        }

        @Override
        public void act(boolean keyPress)
        {
            if (keyPress) {
                keyPressCount++;
            }
        }

        @Override
        public void restart()
        {
            status = LevelStatus.IN_PROGRESS;
        }

        @Override
        public LevelStatus checkWin()
        {
            // The scene ends when the agent nears the bouncer rather than the screen edge. The
            // limit is 1280 - 333 - 250 = 697, passed at 705 after 47 steps.
            if (agentXPos > levelWidth - bouncerWidth - 250) {
                status = LevelStatus.WIN;
            }
            return status;
        }

        /** Cycles the background images every ten frames. */
        @Override
        public void handleBackground(int frameNumber)
        {
            // The current image is drawn before the index advances, so a change at frame counts 0,
            // 10, 20 and 30 shows on the following frame. The modulo keeps the index within the
            // three images.
            super.handleBackground(frameNumber);
            if (frameNumber % 10 == 0) {
                currentFrame = (currentFrame + 1) % background.size();
            }
        }
    }

    /** The first game level: the bouncer stands still. */
    class GameLevel extends Level {
        /**
         * Agent first, bouncer second. restart replaces the list, and handleCharacters and act
         * walk it in that order each time.
         */
        ArrayList<Character> characters = new ArrayList<>();
        private AgentNeptune agentNeptune;
        private Bouncer bouncer;
        /**
         * Two lines of bouncer speech drawn above the bouncer every frame; act clears them and
         * checkWin sets them.
         */
        private String bouncerText;
        private String bouncerText2;
        /**
         * Counts losses across restarts, since restart does not reset it. From the second loss on,
         * checkWin adds a second line.
         */
        private int loseCount;
        /**
         * Set by checkWin on a hit. It stops all movement, and the next act call then ends the
         * level; restart leaves it as it is.
         */
        private boolean canWin = false;
        private int bouncerTextX;
        private int bouncerTextY;

        GameLevel(int screenHeight, int screenWidth, Level nextLevel)
        {
            super(screenHeight, screenWidth, nextLevel);
            bouncerText = "";
            bouncerText2 = "";
            loseCount = 0;
            // Images loaded at the start of setup; the same image objects are shared by all three
            // game levels.
            background.add(Waves.insideBg1);
            background.add(Waves.insideBg2);
            background.add(Waves.insideBg3);
            // restart builds the characters, which load images through the sketch, so this
            // constructor runs inside setup.
            restart();
        }

        @Override
        public void restart()
        {
            // Builds a fresh agent and bouncer, so every try starts from the same positions. The
            // speech text and loseCount survive, so the losing line stays drawn until the next
            // act.
            characters = new ArrayList<>();
            agentNeptune = new AgentNeptune(15);
            // stepY 0 with vertical motion off: this bouncer waits at y 250 and only slides left
            // after act.
            bouncer = new Bouncer(levelWidth, 0, false);
            characters.add(agentNeptune);
            characters.add(bouncer);
            // The speech anchor is taken from the bouncer's starting position (980, 300), not its
            // current one, so the text stays put while the arm slides.
            bouncerTextX = bouncer.getXPos();
            bouncerTextY = bouncer.getYPos();
            canRun = false;
            status = LevelStatus.IN_PROGRESS;
        }

        public ArrayList<Character> getCharacters()
        {
            return characters;
        }

        public AgentNeptune getAgent()
        {
            return agentNeptune;
        }

        @Override
        public void drawLevelFrame(int frameNumber)
        {
            handleBackground(frameNumber);
            handleCharacters();
            // Text x is 980 - 250 = 730, and the two lines sit at y 235 and 275.
            Waves.this.text(bouncerText, bouncerTextX - 250, bouncerTextY - 65);
            Waves.this.text(bouncerText2, bouncerTextX - 250, bouncerTextY - 25);
        }

        private void handleCharacters()
        {
            for (Character character : characters) {
                // Once canWin is set, characters are still drawn but no longer moved, which holds
                // the hit in place.
                if (!canWin) {
                    character.move(levelHeight, levelWidth);
                }
                character.drawMe();
            }
        }

        @Override
        public void act(boolean keyPress)
        {
            // Before startLevel, key events do nothing here, though the characters already move in
            // drawLevelFrame.
            if (canRun) {
                if (!canWin) {
                    bouncerText = "";
                    bouncerText2 = "";
                    for (Character character : characters) {
                        // Every character gets the same event: the agent starts its slide right
                        // and the bouncer its slide left.
                        character.act(keyPress);
                    }
                    return;
                }
                // Reached on any act call after a hit, press or release.
                status = LevelStatus.WIN;
            }
        }

        /** Once the agent reaches the bouncer, the level is won if the agent's center is within the bouncer. */
        @Override
        public LevelStatus checkWin()
        {
            // The x test compares the agent's right edge with the bouncer's left edge. The agent
            // starts at x 0 and moves +25 per frame, while the bouncer moves -20 from 980. The gap
            // of 980 - 190 = 790 closes at 45 per frame, so contact comes on the 18th frame.
            if (agentNeptune.isHasActed() && agentNeptune.getXPos() + agentNeptune.getWidth() >= bouncer.getXPos()) {
                // A hit needs the agent's center strictly inside (300, 600). With the center at
                // yPos + 125, the agent's yPos must lie between 176 and 474.
                if (agentNeptune.getYCenter() > bouncer.getYPos()
                        && agentNeptune.getYCenter() < bouncer.getYPos() + bouncer.getHeight()) {
                    bouncerText = "Hmm...";
                    bouncerText2 = "Let's see if you can handle this.";
                    canWin = true;
                    Waves.audioPlayer.play();
                } else {
                    // A miss sets LOSE at once; draw then pauses and calls restart.
                    status = LevelStatus.LOSE;
                    loseCount++;
                    bouncerText = "Let's pretend that didn't happen...";
                    if (loseCount > 1) {
                        bouncerText2 = "Again.";
                    }
                }
            }
            return status;
        }

        @Override
        public void handleBackground(int frameNumber)
        {
            super.handleBackground(frameNumber);
            if (frameNumber % 10 == 0) {
                currentFrame = (currentFrame + 1) % background.size();
            }
        }
    }

    /** The second game level: the bouncer moves up and down. */
    class GameLevel2 extends Level {
        ArrayList<Character> characters = new ArrayList<>();
        private AgentNeptune agentNeptune;
        private Bouncer bouncer;
        private String bouncerText;
        private String bouncerText2;
        private int loseCount;
        private boolean canWin = false;
        private int bouncerTextX;
        private int bouncerTextY;

        GameLevel2(int screenHeight, int screenWidth, Level nextLevel)
        {
            super(screenHeight, screenWidth, nextLevel);
            bouncerText = "";
            bouncerText2 = "";
            loseCount = 0;
            background.add(Waves.insideBg1);
            background.add(Waves.insideBg2);
            background.add(Waves.insideBg3);
            restart();
        }

        @Override
        public void restart()
        {
            characters = new ArrayList<>();
            agentNeptune = new AgentNeptune(15);
            // stepY 20 with vertical motion on: the bouncer moves down from y 250, turning past
            // 500 and below 0, until act stops it.
            bouncer = new Bouncer(levelWidth, 20, true);
            characters.add(agentNeptune);
            characters.add(bouncer);
            bouncerTextX = bouncer.getXPos();
            bouncerTextY = bouncer.getYPos();
            canRun = false;
            status = LevelStatus.IN_PROGRESS;
        }

        public ArrayList<Character> getCharacters()
        {
            return characters;
        }

        public AgentNeptune getAgent()
        {
            return agentNeptune;
        }

        @Override
        public void drawLevelFrame(int frameNumber)
        {
            handleBackground(frameNumber);
            handleCharacters();
            Waves.this.text(bouncerText, bouncerTextX - 250, bouncerTextY - 65);
            Waves.this.text(bouncerText2, bouncerTextX - 250, bouncerTextY - 25);
        }

        private void handleCharacters()
        {
            for (Character character : characters) {
                if (!canWin) {
                    character.move(levelHeight, levelWidth);
                }
                character.drawMe();
            }
        }

        @Override
        public void act(boolean keyPress)
        {
            if (canRun) {
                if (!canWin) {
                    bouncerText = "";
                    bouncerText2 = "";
                    for (Character character : characters) {
                        character.act(keyPress);
                    }
                    return;
                }
                status = LevelStatus.WIN;
            }
        }

        @Override
        public LevelStatus checkWin()
        {
            // Same test as GameLevel. The bouncer's span keeps moving until act fixes its height,
            // so the player's timing has to match both arms.
            if (agentNeptune.isHasActed() && agentNeptune.getXPos() + agentNeptune.getWidth() >= bouncer.getXPos()) {
                if (agentNeptune.getYCenter() > bouncer.getYPos()
                        && agentNeptune.getYCenter() < bouncer.getYPos() + bouncer.getHeight()) {
                    bouncerText = "Alright. You're in!";
                    bouncerText2 = "But can you face... yourself?";
                    canWin = true;
                    Waves.audioPlayer.play();
                } else {
                    // Unlike GameLevel, no speech is set on a miss.
                    status = LevelStatus.LOSE;
                    loseCount++;
                }
            }
            return status;
        }

        @Override
        public void handleBackground(int frameNumber)
        {
            super.handleBackground(frameNumber);
            if (frameNumber % 10 == 0) {
                currentFrame = (currentFrame + 1) % background.size();
            }
        }
    }

    /** The third game level: a faster, smaller bouncer. */
    class GameLevel3 extends Level {
        ArrayList<Character> characters = new ArrayList<>();
        private AgentNeptune agentNeptune;
        private AgentBouncer bouncer;
        private String bouncerText;
        private String bouncerText2;
        private int loseCount;
        private boolean canWin = false;
        private int bouncerTextX;
        private int bouncerTextY;

        GameLevel3(int screenHeight, int screenWidth, Level nextLevel)
        {
            super(screenHeight, screenWidth, nextLevel);
            bouncerText = "";
            bouncerText2 = "";
            loseCount = 0;
            background.add(Waves.insideBg1);
            background.add(Waves.insideBg2);
            background.add(Waves.insideBg3);
            restart();
        }

        @Override
        public void restart()
        {
            characters = new ArrayList<>();
            agentNeptune = new AgentNeptune(15);
            // AgentBouncer with stepY 35. Its hit span is 250 tall instead of 300, and it starts
            // at x 1080.
            bouncer = new AgentBouncer(levelWidth, 35, true);
            characters.add(agentNeptune);
            characters.add(bouncer);
            bouncerTextX = bouncer.getXPos();
            bouncerTextY = bouncer.getYPos();
            canRun = false;
            status = LevelStatus.IN_PROGRESS;
        }

        public ArrayList<Character> getCharacters()
        {
            return characters;
        }

        public AgentNeptune getAgent()
        {
            return agentNeptune;
        }

        @Override
        public void drawLevelFrame(int frameNumber)
        {
            handleBackground(frameNumber);
            handleCharacters();
            // Shifted to bouncerTextX - 350 = 730, the same x as in the other levels, because this
            // bouncer starts 100 pixels further right.
            Waves.this.text(bouncerText, bouncerTextX - 350, bouncerTextY - 65);
            Waves.this.text(bouncerText2, bouncerTextX - 350, bouncerTextY - 25);
        }

        private void handleCharacters()
        {
            for (Character character : characters) {
                if (!canWin) {
                    character.move(levelHeight, levelWidth);
                }
                character.drawMe();
            }
        }

        @Override
        public void act(boolean keyPress)
        {
            if (canRun) {
                if (!canWin) {
                    bouncerText = "";
                    bouncerText2 = "";
                    for (Character character : characters) {
                        character.act(keyPress);
                    }
                    return;
                }
                status = LevelStatus.WIN;
            }
        }

        @Override
        public LevelStatus checkWin()
        {
            // With the bouncer at 1080 and the agent at 0, contact needs 190 + 25n >= 1080 - 20n,
            // which first holds on the 20th frame (45n >= 890).
            if (agentNeptune.isHasActed() && agentNeptune.getXPos() + agentNeptune.getWidth() >= bouncer.getXPos()) {
                if (agentNeptune.getYCenter() > bouncer.getYPos()
                        && agentNeptune.getYCenter() < bouncer.getYPos() + bouncer.getHeight()) {
                    bouncerText = "You may learn our secrets...";
                    bouncerText2 = "Welcome to the Order.";
                    canWin = true;
                    Waves.audioPlayer.play();
                } else {
                    status = LevelStatus.LOSE;
                    loseCount++;
                }
            }
            return status;
        }

        @Override
        public void handleBackground(int frameNumber)
        {
            super.handleBackground(frameNumber);
            if (frameNumber % 10 == 0) {
                currentFrame = (currentFrame + 1) % background.size();
            }
        }
    }

    /** Base class of all levels; each level knows the level that follows it. */
    abstract class Level {
        /**
         * Read by draw through getLevelStatus and checkWin; WIN moves the chain on, and LOSE leads
         * to restart.
         */
        protected LevelStatus status;
        protected Level nextLevel = null;
        protected int levelHeight;
        protected int levelWidth;
        protected ArrayList<PImage> background = new ArrayList<>();
        /**
         * Index into background, not the sketch's frame counter, which this field hides inside
         * every level.
         */
        protected int currentFrame = 0;
        /**
         * When false, keyPressed calls startLevel instead of passing the press to act.
         */
        protected boolean canRun;
        protected int timerOffset;

        Level(int levelHeight, int levelWidth, Level nextLevel)
        {
            this.levelHeight = levelHeight;
            this.levelWidth = levelWidth;
            // Every level begins IN_PROGRESS, so draw draws it on its first frame.
            status = LevelStatus.IN_PROGRESS;
            this.nextLevel = nextLevel;
        }

        public LevelStatus getLevelStatus()
        {
            return status;
        }

        public boolean isCanRun()
        {
            return canRun;
        }

        public abstract void drawLevelFrame(int frameNumber);

        public abstract void act(boolean keyPress);

        public abstract void restart();

        public abstract LevelStatus checkWin();

        protected void handleBackground(int frameNumber)
        {
            // Needs an image at index currentFrame; every level here adds its images in its
            // constructor, before the first draw.
            Waves.this.background(background.get(currentFrame));
        }

        public void setLevelStatus(LevelStatus status)
        {
            this.status = status;
        }

        public Level getNextLevel()
        {
            return nextLevel;
        }

        public void startLevel()
        {
            // Called by keyPressed on the first press of a level with canRun false. It also
            // records the sketch time in milliseconds.
            canRun = true;
            timerOffset = Waves.this.millis();
        }
    }

    /** Shows the title pages one per key press. */
    class TitleLevel extends Level {
        private boolean canWin;

        TitleLevel(int levelHeight, int levelWidth, Level nextLevel)
        {
            // Three pages: presses one and two move to pages 2 and 3, press three sets canWin, and
            // press four wins.
            super(levelHeight, levelWidth, nextLevel);
            background.add(Waves.this.loadImage("Title.png"));
            background.add(Waves.this.loadImage("Title2.png"));
            background.add(Waves.this.loadImage("Title3.png"));
            canRun = true;
            canWin = false;
        }

        @Override
        public void act(boolean keyPress)
        {
            if (keyPress) {
                if (!canWin) {
                    currentFrame++;
                    if (currentFrame >= background.size()) {
                        currentFrame--;
                        canWin = true;
                    }
                } else {
                    status = LevelStatus.WIN;
                }
            }
        }

        @Override
        public LevelStatus checkWin()
        {
            return status;
        }

        @Override
        public void drawLevelFrame(int frameNumber)
        {
            handleBackground(frameNumber);
        }

        @Override
        public void restart()
        {
            // Resets status only; canWin and the page index are kept.
            status = LevelStatus.IN_PROGRESS;
        }
    }

    public void settings()
    {
        // Processing calls this before setup, so width and height are 1280 and 800 when setup
        // builds the levels.
        size(1280, 800);
    }

    public static void main(String[] passedArgs)
    {
        // PApplet.main starts the sketch class named by the first argument; any command-line
        // arguments follow it.
        String[] appletArgs = {"Waves"};
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}

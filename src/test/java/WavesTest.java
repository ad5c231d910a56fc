/*
 * Plays the Waves sketch through its real entry points. The @BeforeAll method starts the sketch
 * once with its loop stopped and waits for setup() to finish. After that, each test points
 * currentLevel at a level, sends keys with press() or a bare keyPressed(), and advances the game
 * one frame at a time with explicit draw() calls. All tests share the one static sketch, so the
 * level objects and their frames, text and characters persist from one test to the next. Only the
 * setup check is pinned to run first.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;

/**
 * Plays the game through the sketch as main() starts it: keys through keyPressed()/keyReleased(),
 * frames through draw(), called here one at a time while the sketch's own loop is stopped.
 * Needs a display (xvfb-run) and a sound line (stubs/asound.conf, set by the pom).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WavesTest {
    static Waves sketch;

    @BeforeAll
    static void startSketch() throws InterruptedException
    {
        sketch = new Waves();
        // Stopping the loop before runSketch keeps the animation thread from calling draw() while
        // the tests call it themselves; setup() still runs, and frameCount becomes positive once
        // it has.
        sketch.noLoop();
        PApplet.runSketch(new String[] {"Waves"}, sketch);
        // Polls every 100 ms, up to 600 times, so setup() gets about 60 seconds before the
        // assertion below fails.
        for (int i = 0; i < 600 && sketch.frameCount == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(sketch.frameCount > 0, "setup() did not finish");
    }

    /** One key stroke: pressed, then let go. */
    static void press()
    {
        sketch.keyPressed();
        sketch.keyReleased();
    }

    /** Draws frames until the current level changes; fails after the given count. */
    static void drawUntilLevelChanges(int maxFrames)
    {
        // The level is compared by identity, so any reassignment of currentLevel ends the loop,
        // including one to null.
        Waves.Level level = sketch.currentLevel;
        for (int i = 0; i < maxFrames && sketch.currentLevel == level; i++) {
            sketch.draw();
        }
        // Reached with the same level only when every one of maxFrames draws left currentLevel
        // unchanged.
        assertNotSame(level, sketch.currentLevel, "level not left after " + maxFrames + " frames");
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException
    {
        // getDeclaredField looks only at the runtime class's own declarations, so it throws
        // NoSuchFieldException for a field declared in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    @Order(1)
    void setupLoadsFilesAndChainsLevels()
    {
        assertNotNull(Waves.audioPlayer);
        assertNotNull(sketch.musicBox);
        assertEquals(1280, Waves.insideBg1.width);
        // The title level is the one a fresh sketch starts on.
        assertSame(sketch.title, sketch.currentLevel);
        // The chain followed here is title, two cut scenes, levels one to three, then credits,
        // whose next level is null.
        Waves.Level cutSceneOne = sketch.title.getNextLevel();
        Waves.Level cutSceneTwo = cutSceneOne.getNextLevel();
        assertTrue(cutSceneOne instanceof Waves.CutSceneLevel);
        assertTrue(cutSceneTwo instanceof Waves.CutSceneLevel2);
        assertSame(sketch.levelOne, cutSceneTwo.getNextLevel());
        assertSame(sketch.levelTwo, sketch.levelOne.getNextLevel());
        assertSame(sketch.levelThree, sketch.levelTwo.getNextLevel());
        assertSame(sketch.credits, sketch.levelThree.getNextLevel());
        assertNull(sketch.credits.getNextLevel());
    }

    /** Shows one page a press; the press after the last page stays on it, the next wins and draw() moves on. */
    static void turnPages(Waves.Level level, int pages)
    {
        // With pages = 3, the first two presses and draws give currentFrame 1 and 2. The third
        // press leaves it at 2 and the level still IN_PROGRESS, and the fourth press wins so that
        // draw() moves on.
        sketch.currentLevel = level;
        for (int page = 1; page < pages; page++) {
            press();
            sketch.draw();
            assertEquals(page, level.currentFrame);
        }
        press();
        assertEquals(pages - 1, level.currentFrame);
        assertEquals(Waves.LevelStatus.IN_PROGRESS, level.getLevelStatus());
        press();
        sketch.draw();
        assertSame(level.getNextLevel(), sketch.currentLevel);
    }

    @Test
    void titlePagesThenFirstCutScene()
    {
        turnPages(sketch.title, 3);
    }

    @Test
    void firstCutSceneTalksThenWalksOff()
    {
        Waves.CutSceneLevel scene = (Waves.CutSceneLevel) sketch.title.getNextLevel();
        sketch.currentLevel = scene;
        // The first press only lets the scene run, so after three presses keyPressCount is 2, and
        // the five draws must not have moved the agent yet.
        press();
        assertTrue(scene.isCanRun());
        press();
        press();
        for (int i = 0; i < 5; i++) {
            sketch.draw();
        }
        assertEquals(2, scene.keyPressCount);
        assertEquals(0, scene.agentXPos);
        // This press starts the walk; the agent must pass the right edge of the window within 200
        // frames.
        press();
        drawUntilLevelChanges(200);
        assertTrue(scene.agentXPos > sketch.width);
        assertSame(scene.getNextLevel(), sketch.currentLevel);
    }

    @Test
    void secondCutSceneTalksThenWalksToBouncer()
    {
        // The second cut scene is reached by following the chain from the title rather than
        // through a field of the sketch.
        Waves.CutSceneLevel2 scene = (Waves.CutSceneLevel2) sketch.title.getNextLevel().getNextLevel();
        sketch.currentLevel = scene;
        // One press lets the scene run, then seven presses each show a line and are drawn, after
        // which the agent still stands at x = 0.
        press();
        for (int line = 1; line <= 7; line++) {
            press();
            sketch.draw();
        }
        assertEquals(0, scene.agentXPos);
        press();
        drawUntilLevelChanges(200);
        // Unlike the first scene, the agent stops short of the bouncer, left of the window width
        // minus the bouncer's width.
        assertTrue(scene.agentXPos > 0 && scene.agentXPos < sketch.width - scene.bouncerWidth);
        assertSame(sketch.levelOne, sketch.currentLevel);
    }

    /** Whether the agent's centre is within the bouncer's arm height, the level's win rule. */
    static boolean onTarget(List<Waves.Character> characters)
    {
        Waves.Character agent = characters.get(0);
        Waves.Character bouncer = characters.get(1);
        // Both comparisons are strict, so a centre exactly on the bouncer's top or bottom edge
        // counts as off target.
        return agent.getYCenter() > bouncer.getYPos() && agent.getYCenter() < bouncer.getYPos() + bouncer.getHeight();
    }

    /**
     * Starts the current level with a key that stays down, draws frames until the agent's arm is on
     * or off target, then presses another key and draws until the arm reaches the bouncer.
     */
    static void startAndSend(boolean onTarget)
    {
        List<Waves.Character> characters = currentCharacters();
        // keyPressed() without keyReleased() leaves the key held, which starts the level.
        sketch.keyPressed();
        assertTrue(sketch.currentLevel.isCanRun());
        // The arm moves on every draw; up to 200 frames are drawn waiting for its centre to enter
        // or leave the bouncer's span.
        for (int i = 0; i < 200 && onTarget(characters) != onTarget; i++) {
            sketch.draw();
        }
        assertEquals(onTarget, onTarget(characters));
        press();
        Waves.Character agent = characters.get(0);
        // Drawing stops after 100 frames, when the level restarts with a new character list after
        // a loss, or when the agent's right edge reaches the bouncer's left edge.
        for (int i = 0; i < 100 && characters == currentCharacters()
                && agent.getXPos() + agent.getWidth() < characters.get(1).getXPos(); i++) {
            sketch.draw();
        }
    }

    static List<Waves.Character> currentCharacters()
    {
        Waves.Level level = sketch.currentLevel;
        // Each game level class has its own getCharacters(); any other current level fails the
        // final cast with ClassCastException.
        if (level instanceof Waves.GameLevel) {
            return ((Waves.GameLevel) level).getCharacters();
        }
        if (level instanceof Waves.GameLevel2) {
            return ((Waves.GameLevel2) level).getCharacters();
        }
        return ((Waves.GameLevel3) level).getCharacters();
    }

    /** A miss loses: draw() restarts the level with a fresh arm, to be started again. */
    static void miss(Waves.Level level) throws ReflectiveOperationException
    {
        sketch.currentLevel = level;
        List<Waves.Character> characters = currentCharacters();
        startAndSend(false);
        // The loss is read from the sketch's private currentStatus, not from the level's own
        // status.
        assertEquals(Waves.LevelStatus.LOSE, field(sketch, "currentStatus"));
        // A restart builds a new character list, so the old list is no longer the current one.
        assertNotSame(characters, currentCharacters());
        assertFalse(level.isCanRun());
        assertSame(level, sketch.currentLevel);
    }

    /** A hit gives the bouncer's lines; the next press wins and draw() moves on to the next level. */
    static void hit(Waves.Level level) throws ReflectiveOperationException
    {
        startAndSend(true);
        assertEquals(Waves.LevelStatus.IN_PROGRESS, level.getLevelStatus());
        // The bouncer's reply must be set while the level is still IN_PROGRESS; only the next
        // press turns it into a WIN.
        assertFalse(((String) field(level, "bouncerText")).isEmpty());
        press();
        assertEquals(Waves.LevelStatus.WIN, level.getLevelStatus());
        sketch.draw();
        assertSame(level.getNextLevel(), sketch.currentLevel);
    }

    @Test
    void levelOneMissesThenGreets() throws ReflectiveOperationException
    {
        miss(sketch.levelOne);
        // The second bouncer line stays empty after one miss and reads "Again." after the second.
        assertEquals("", field(sketch.levelOne, "bouncerText2"));
        miss(sketch.levelOne);
        assertEquals("Again.", field(sketch.levelOne, "bouncerText2"));
        hit(sketch.levelOne);
    }

    @Test
    void levelTwoBouncerMovesAndIsGreeted() throws ReflectiveOperationException
    {
        Waves.Character bouncer = sketch.levelTwo.getCharacters().get(1);
        // Read before any draw, so the single draw() below must move the bouncer vertically.
        int bouncerY = bouncer.getYPos();
        sketch.currentLevel = sketch.levelTwo;
        sketch.draw();
        assertNotEquals(bouncerY, bouncer.getYPos());
        miss(sketch.levelTwo);
        hit(sketch.levelTwo);
    }

    @Test
    void levelThreeSmallerBouncerIsGreeted() throws ReflectiveOperationException
    {
        // Level three's bouncer is an AgentBouncer rather than a plain Character.
        assertTrue(sketch.levelThree.getCharacters().get(1) instanceof Waves.AgentBouncer);
        miss(sketch.levelThree);
        hit(sketch.levelThree);
    }

    @Test
    void creditPagesEndTheGame()
    {
        // Credits have four pages and a null next level, so finishing them sets currentLevel to
        // null, and draw() with no level keeps it null.
        turnPages(sketch.credits, 4);
        assertNull(sketch.currentLevel);
        sketch.draw();
        assertNull(sketch.currentLevel);
    }

    @Test
    void armTurnsAtTheTopAndBottomOfTheWindow()
    {
        Waves.Character agent = sketch.levelOne.getCharacters().get(0);
        int top = agent.getYPos();
        int bottom = top;
        // move() is called directly, without draw(), recording the highest and lowest y the agent
        // reaches.
        for (int i = 0; i < 100; i++) {
            agent.move(sketch.height, sketch.width);
            top = Math.min(top, agent.getYPos());
            bottom = Math.max(bottom, agent.getYPos());
        }
        // The agent overshoots the top by at most 15 pixels before turning, and its bottom edge
        // passes the window height by at most 15 before turning back.
        assertTrue(top < 0 && top >= -15, "top " + top);
        assertTrue(bottom + agent.getHeight() > sketch.height && bottom + agent.getHeight() <= sketch.height + 15);
    }
}

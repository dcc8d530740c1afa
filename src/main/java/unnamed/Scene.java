/*
 * Loads and runs one scene of the game. loadAnimations reads the animation bank, filtered by the
 * tile map's flag words. loadScene reads the chosen scene's actors after any foe actors that
 * DemonSpace supplies. drawScene rebuilds a depth-sorted draw list each frame, renders it and
 * advances animation frames, and updateActors moves and updates scene actors and projectiles until
 * a script starts. Static fields hold state shared by every Scene instance: the tile map, the
 * per-scene save shorts that save and load write and read, and the shared image array with its
 * load flags. The constructor must run before loadScene, which reads saveData, and animations must
 * be loaded before resetActorAnimations.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene 
{
	public static TileMap tileMap = null;

    private String[] names = null;

    public static int sceneId = 0;

    public static int entryActor = 0;

    public static int entryFacing = 0;

    public Animation[] animations = null;

    public Animation mainAnimation = null;

    public Animation overlayAnimation = null;

    public Animation hudAnimation = null;

    public Animation titleAnimation = null;

    public Animation pauseAnimation = null;

    public Animation winAnimation = null;

    public Animation loseAnimation = null;

    public Animation deathAnimation = null;

    public Animation introAnimation = null;

    public Animation outroAnimation = null;

    public Animation cursorAnimation = null;

    public Animation coinAnimation = null;

    public Animation doorAnimation = null;

    public Animation keyAnimation = null;

    public Animation exitAnimation = null;
    
    public Animation bonusAnimation = null;

    public Actor effect = null;

    public Actor skillUpEffect = null;
    
    public Actor boss = null;

    public Actor[] actors = null;

    /**
     * Fixed pool of 50 projectile slots; updateActors nulls a slot once its projectile is no
     * longer done, which frees it for reuse.
     */
    public Actor[] projectiles = new Actor[50];

    public Actor[] enemies = null;

    public Actor[] items = new Actor[100];

    public Actor[] particles = new Actor[30];

    /**
     * Rebuilt by every drawScene call and sized 200, so the actors of all groups that pass the
     * on-screen test in one frame must total at most 200.
     */
    public Actor[] drawList = null;

    /**
     * Filled by loadScene with int[3] entries {posX, posY, animState}, one for each loaded actor
     * with animId 4 that lies inside the map's pixel bounds.
     */
    public static Vector demonActors = null;

    /**
     * Foe actors plus scene actors from the last loadScene; only actors[0..actorCount-1] are drawn
     * and updated.
     */
    public int actorCount = 0;

    public int spawnCount = 0;

    /**
     * Number of filled entries at the front of drawList.
     */
    public int drawCount = 0;

    /**
     * Count, from the last drawScene, of drawn actors whose animId is in 6..38.
     */
    public int visibleCount = 0;

    // Static Members------------------------------------------------------------------

    public static short[] saveData = null;

    /**
     * Reset to 0 by every loadScene call.
     */
    public static short chestIndex = 0;

    /**
     * Copied from saveData at the scene's index each time loadScene runs.
     */
    public static int chestMask = 0;

    public static int saveSlot = 0;

    public static Image[] images = null;

    /**
     * One entry per image in /res.png; loadImages reads only the images whose entry is nonzero.
     */
    public static short[] loadFlags = null;

    // Functions-----------------------------------------------------------------------

    public Scene(TileMap inRef, String[] inStrings)
    {
        super();
        tileMap = inRef;
        names = inStrings;
        // tileMap and saveData are static, so constructing a Scene resets the save state that every
        // user of Scene shares.
        saveData = new short[139];
        int i = 0 ;
        for (i = 0; i < saveData.length; i++)
        {
        	saveData[i] = 0;
        }
    }

    /**
     * Reads resource /a: an unsigned short count, then for each animation a short byte length
     * followed by that many bytes. An entry is built only when its flag bit is set and its slot is
     * empty; every other entry is skipped by its length. Any exception is printed and ends the
     * load, and the slots filled so far stay in place.
     */
    public final void loadAnimations()
    {
        try
        {
	    	int i = 0 ;
	    	DataInputStream data = null ;
	    	long flags = -1 ; 
	    	int j = -1 ;
	    	short length = 0 ;
	    	
        	data = new DataInputStream(this.getClass().getResourceAsStream("/a"));
        	int count = data.readUnsignedShort();

	        // An existing array is reused, and entries that are already filled are kept as they
	        // are; their bytes are skipped.
	        if (animations == null)
	        {
	            animations = new Animation[count];
	        }

	        for (i = 0; i < count; i++)
	        {
	        	// Animations 0..63 are enabled by the low flag word, the rest by the high one
	        	flags = (i < 64) ? tileMap.flagsLow : tileMap.flagsHigh;
	        	// Bit index within the chosen word; for example, animation 70 uses bit 6 of
	        	// flagsHigh.
	        	j = (i < 64) ? i : i - 64;
	        	length = data.readShort();
	            if ((flags & (1L << j)) != 0)
	            {
	                if (animations[i] == null)
	                {
	                    // The Animation constructor must consume exactly length bytes, or every
	                    // later entry is read from the wrong offset.
	                    animations[i] = new Animation(data,names);
	                }
	                else
	                {
	                    data.skip(length);
	                }
	            }
	            else
	            {
	                data.skip(length);
	            }
	        }
	        data.close();
	        data = null ;
        }
        catch(Exception e)
        {
        	System.out.println("Scene::loadSceneAnimation() " + e);
        }
    }

    /**
     * Reads scene inIndex from resource /s: an unsigned short count, count int offsets, then the
     * scene blocks. Each block starts with an unsigned short actor count, followed by actor
     * records that Actor.load reads. Existing actors and drawList arrays are reused, so actors
     * must already be large enough for the new actorCount. Exceptions are printed and end the
     * load.
     */
    public final void loadScene(int inIndex)
    {
        try
        {
	        chestMask = saveData[inIndex];
	        chestIndex = 0;

	        DataInputStream data = null ;
	        DataInputStream foeData = null ;
	        int tableOffset[] = null ;
	        int i = 0 ; 
	        data = new DataInputStream(this.getClass().getResourceAsStream("/s"));
	        
        	int count = data.readUnsignedShort();
            tableOffset = new int[count];
            for (i = 0; i < count; i++) 
            {
                tableOffset[i] = data.readInt();
            }
            if (inIndex > 0) 
            {
                // Offsets count from the end of the table, and entry inIndex - 1 is where scene
                // inIndex starts. For example, offsets {120, 300} put scene 1 at 120 bytes and
                // scene 2 at 300 bytes past the table, while scene 0 needs no skip.
                data.skip(tableOffset[(inIndex - 1)]);
            }
            
	        int foeCount = 0 ;

	        // A null foeData stream means there are no foe actors, so foeCount stays 0.
	        foeData = DemonSpace.instance.buildFoeData(null);
	        if (foeData != null)
	        {
	            foeCount = foeData.readUnsignedShort();
	        }

	        // Foe actors take indices 0 to foeCount - 1 and scene actors follow. For example, 3 foes and
	        // 10 scene actors give actorCount 13.
	        actorCount = foeCount + data.readUnsignedShort();

	        if (actors == null)
	        {
	            actors = new Actor[actorCount];
	        }
	        if (drawList == null)
	        {
	            drawList = new Actor[200];
	        }

	        // Recreated on every load, so entries from the previous scene are dropped.
	        demonActors = new Vector();

	        new Vector();
	        for (i = 0; i < actorCount; i++)
	        {
	            // Actor objects are created once and reloaded in place on later loads.
	            if (actors[i] == null)
	            {
	                actors[i] = new Actor(this);
	            }

	            if (i < foeCount)
	            {
	                actors[i].load(foeData, i);
	            }
	            else
	            {
	                actors[i].load(data, i);
	            }

	            // Only loaded actors with animId 4 whose position lies inside the map, edges
	            // included, are recorded; for example, a posX equal to TileMap.mapPixelWidth still
	            // counts.
	            if ((actors[i].animId == 4) && (actors[i].done) && (actors[i].posX >= 0) && (actors[i].posX <= TileMap.mapPixelWidth) && (actors[i].posY >= 0) && (actors[i].posY <= TileMap.mapPixelHeight))
	            {
	            	int[] demonActor = null;

	                demonActor = new int[3];
	                demonActor[0] = actors[i].posX;
	                demonActor[1] = actors[i].posY;
	                demonActor[2] = actors[i].animState;

	                demonActors.addElement(demonActor);
	            }
	        }
	        data.close();
            data = null ;
            tableOffset = null ;
        }
        catch(Exception e)
        {
        	System.out.println("Scene::loadDemonActors() " + e);
        }
    }

    /**
     * Turns loadFlags into the list of image indices to read from /res.png in two passes: first
     * count the nonzero flags, then record their indices. For example, loadFlags {0, 1, 0, 2}
     * gives loadList {1, 3}. loadFlags must be set before this runs.
     */
    public static void loadImages()
    {
        int imageCount = 0;

        int i = 0 ;
        for (i = 0; i < loadFlags.length; i++)
        {
            if (loadFlags[i] != 0)
            {
                imageCount++;
            }
        }

        short[] loadList = new short[imageCount];
        int imageIndex = 0;
        for (i = 0; i < loadFlags.length; i++)
        {
            if (loadFlags[i] != 0)
            {
                loadList[(imageIndex++)] = ((short) i);
            }
        }

        images = GraphicsUtils.readImages("/res.png", loadList);
    }

    /**
     * Inserts inActor by insertion sort: it finds index i, shifts entries i..drawCount-1 up one
     * slot and stores the actor at i. A layer-8 actor passes entries on lower layers and entries
     * with a smaller posY. Any other actor passes only entries that are not on layer 8 and have a
     * smaller posY, so it stops at the first layer-8 entry. An equal posY inserts before the
     * existing entry.
     */
    private void addToDrawList(Actor inActor)
    {
        int i = 0;
        while (i < drawCount)
        {
            if (inActor.layer == 8)
            {
                if (inActor.layer > drawList[i].layer) 
                {
                    i++;
                    continue;
                }
                if (inActor.posY > drawList[i].posY) 
                {
                    i++;
                	continue;
                }
            }
            else if ((drawList[i].layer != 8) && (inActor.posY > drawList[i].posY))
            {
                i++;
            	continue;
            }
            break;
        }

        // Example: with entries at y 10, y 30 and a layer-8 entry, a non-8 actor at y 50 passes 10
        // and 30 and stops at index 2, and the layer-8 entry moves to index 3.
        for (int j = drawCount; j > i; j--)
        {
            drawList[j] = drawList[(j - 1)];
        }
        
        drawList[i] = inActor;
        drawCount += 1;
    }

    /**
     * Runs once per frame in three steps: rebuild drawList from every actor group that is loaded,
     * visible and on screen; draw the list in order; then, when inActive is true, advance
     * animation frames. effect is advanced even when inActive is false.
     */
    public final void drawScene(Graphics inGraphics, boolean inActive)
    {
    	int i = 0 ;
    	
        drawCount = 0;
        visibleCount = 0;
        for (i = 0; i < actorCount; i++)
        {
        	Actor actor = null;

            actor = actors[i];
            // On-screen test against a 240 by 320 camera window, using the actor's box offsets.
            // For example, with cameraX 100, posX 90 and boxRight 8 the right edge is 98, so the
            // actor is off screen. enabled is written here even for actors that are then not
            // drawn.
            actor.enabled = ((actor.posX + actor.boxRight >= TileMap.cameraX) && (actor.posX + actor.boxLeft <= TileMap.cameraX + 240) && (actor.posY + actor.boxBottom >= TileMap.cameraY) && (actor.posY + actor.boxTop <= TileMap.cameraY + 320));

            if ((actor != null) && (actor.done) && (actor.enabled))
            {
                // An actor with animId 2 in animState 4 is drawn only while Script.data[args[4]]
                // is positive.
                if ((actor.visible) && ((actor.animId != 2) || ((actor.animState != 4) || (Script.data[actor.args[4]] > 0)))) 
                {
                    addToDrawList(actor);

                    if ((actor.animId >= 6) && 
                        (actor.animId < 39))
                    {
                        visibleCount++;
                    }
                }
            }
        }

        for (i = 0; i < projectiles.length; i++)
        {
            Actor actor = null;

            actor = projectiles[i];
            if ((actor != null) && (actor.visible) && (actor.done))
            {
                actor.enabled = ((actor.posX + actor.boxRight >= TileMap.cameraX) && (actor.posX + actor.boxLeft <= TileMap.cameraX + 240) && (actor.posY + actor.boxBottom >= TileMap.cameraY) && (actor.posY + actor.boxTop <= TileMap.cameraY + 320));

                if (actor.enabled) 
                {
                    addToDrawList(actor);
                }
            }
        }

        if (enemies != null)
        {
            for (i = 0; i < enemies.length; i++)
            {
            	Actor actor = null;

                actor = enemies[i];
                if ((actor != null) && (actor.visible) && (actor.done))
                {
                    actor.enabled = ((actor.posX + actor.boxRight >= TileMap.cameraX) && (actor.posX + actor.boxLeft <= TileMap.cameraX + 240) && (actor.posY + actor.boxBottom >= TileMap.cameraY) && (actor.posY + actor.boxTop <= TileMap.cameraY + 320));

                    if (actor.enabled) 
                    {
                        addToDrawList(actor);
                    }
                }
            }
        }

        if (items != null)
        {
            for (i = 0; i < items.length; i++)
            {
            	Actor actor = null;

                actor = items[i];
                if ((actor != null) && (actor.visible) && (actor.done))
                {
                    actor.enabled = ((actor.posX + actor.boxRight >= TileMap.cameraX) && (actor.posX + actor.boxLeft <= TileMap.cameraX + 240) && (actor.posY + actor.boxBottom >= TileMap.cameraY) && (actor.posY + actor.boxTop <= TileMap.cameraY + 320));

                    if (actor.enabled) 
                    {
                        addToDrawList(actor);
                    }
                }
            }
        }

        if (particles != null)
        {
            for (i = 0; i < particles.length; i++)
            {
            	Actor actor = null;

                actor = particles[i];
                if ((actor != null) && (actor.visible) && (actor.done))
                {
                    actor.enabled = ((actor.posX + actor.boxRight >= TileMap.cameraX) && (actor.posX + actor.boxLeft <= TileMap.cameraX + 240) && (actor.posY + actor.boxBottom >= TileMap.cameraY) && (actor.posY + actor.boxTop <= TileMap.cameraY + 320));

                    if (actor.enabled) 
                    {
                        addToDrawList(actor);
                    }
                }
            }
        }

        for (i = 0; i < drawCount; i++)
        {
        	Actor actor = null;

            actor = drawList[i];
            if (actor.visible)
            {
                // The aim line is drawn before the actor, so the actor's sprite covers it.
                if (actor.behavior != null)
                {
                    actor.behavior.drawAimLine(inGraphics);
                }
                actor.render(inGraphics);
            }
        }

        // Advances frames for loaded actors, enemies, items and particles; projectile frames are
        // not advanced in this block.
        if (inActive)
        {
            for (i = 0; i < actorCount; i++)
            {
            	Actor actor = null;
	
	            actor = actors[i];
	            if ((actor != null) && (actor.done)) 
	            {
	                actor.advanceFrame();
	            }
            }

            if (enemies != null)
            {
                for (i = 0; i < enemies.length; i++)
                {
                	Actor actor = null;

	                actor = enemies[i];
	                if ((actor != null) && (actor.done)) 
	                {
	                    actor.advanceFrame();
	                }
                }
            }

            if (items != null)
            {
                for (i = 0; i < items.length; i++)
                {
                	Actor actor = null;

	                actor = items[i];
	                if ((actor != null) && (actor.done)) 
	                {
	                    actor.advanceFrame();
	                }
                }
            }

            if (particles != null)
            {
                for (i = 0; i < particles.length; i++)
                {
                	Actor actor = null;

	                actor = particles[i];
	                if ((actor != null) && (actor.done)) 
	                {
	                    actor.advanceFrame();
	                }
                }
            }

        }

        if (effect != null) 
        {
            effect.advanceFrame();
        }
    }

    /**
     * Calls behavior.drawSprites for every loaded actor whose animId is in 6..38, the same range
     * that visibleCount counts; such actors need a non-null behavior.
     */
    public final void drawEffects(Graphics inGraphics)
    {
    	int i = 0 ;
    	
        for (i = 0; i < actorCount; i++)
        {
        	Actor actor = null;

            actor = actors[i];
            if ((actor.done) && 
                (actor.animId >= 6) && 
                (actor.animId < 39))
            {
                actor.behavior.drawSprites(inGraphics);
            }
        }
    }

    /**
     * Picks the same actors as drawEffects but calls behavior.drawEffects on each.
     */
    public final void drawLabels(Graphics inGraphics)
    {
    	int i = 0 ;
    	
        for (i = 0; i < actorCount; i++)
        {
        	Actor actor = null;

            actor = actors[i];
            if ((actor.done) && 
               (actor.animId >= 6) && 
               (actor.animId < 39))
            {
                actor.behavior.drawEffects(inGraphics);
            }
        }
    }

    /**
     * Draws at the trigger position of each occupied projectile slot, whether or not that
     * projectile is done; for example, a trigger posX of 4736 shifts to pixel 18.
     */
    public final void drawProjectiles(Graphics inGraphics)
    {
    	Actor actor = null;
    	int i = 0 ;
    	
        for (i = 0; i < projectiles.length; i++)
        {
            actor = projectiles[i];
            if (actor != null)
            {
                // Trigger position is stored in 8.8 fixed point
                GameLogic.drawPlayer(inGraphics, actor.trigger.posX >> 8, actor.trigger.posY >> 8);
            }
        }
    }

    /**
     * For each scene actor with a walker, draws at the walker's host position when the host is
     * loaded and the walker is enabled. The coordinates are used as they are, without the shift
     * applied in drawProjectiles.
     */
    public final void drawSprites(Graphics inGraphics)
    {
    	int i = 0 ;
    	
        for (i = 0; i < actorCount; i++)
        {
        	Actor actor = null;

            actor = actors[i];
            if ((actor != null) && (actor.walker != null))
            {
                int x = actor.walker.host.posX;
                int y = actor.walker.host.posY;
                if ((actor.walker.host.done) && (actor.walker.enabled))
                {
                    GameLogic.drawPlayer(inGraphics, x, y);
                }
            }
        }
    }

    /**
     * Clears three static Actor flags, then moves and updates loaded scene actors from the highest
     * index down, then projectiles in slot order. The method returns as soon as any update sets
     * Actor.scriptStarted, so the remaining actors, the projectiles and the bonus check wait for a
     * later call.
     */
    public final void updateActors()
    {
    	int i = 0 ;
    	
        Actor.scriptStarted = false;
        Actor.bonusPending = false;
        Actor.teleportLock = false;

        // Update Actors Within Scene
        for (i = actorCount - 1; i >= 0; i--)
        {
        	Actor actor = actors[i];
            if (actor.done) 
            {
                actor.move();
                actor.update();

                if (Actor.scriptStarted)
                {
                    return;
                }
            }
        }

        // Update Projectiles
        for (i = 0; i < projectiles.length; i++)
        {
        	Actor actor = null;

	        actor = projectiles[i];
	        if (actor != null)
	        {
	            if (actor.done)
	            {
	                actor.move();
	                actor.update();
	
	                if (Actor.scriptStarted)
	                {
	                    return;
	                }
	            }
	            else 
	            {
	                // Remove Finished Projectile
	                projectiles[i] = null;
	            }
	        }
        }

        // Update Bonus Pending
        if (Actor.bonusPending)
        {
            // A pending bonus starts script 0 and switches the game to state 4.
            Script.setScript(0);
            Game.instance.setState((byte) 4);
        }
    }

    /**
     * Writes a short count, each saveData short, saveSlot as one byte (only its low 8 bits are
     * kept) and 8 zero bytes; load reads the same layout back.
     */
    public static void save(DataOutputStream stream) throws IOException
    {
    	int i = 0 ;
    	
        stream.writeShort(saveData.length);
        for (i = 0; i < saveData.length; i++)
        {
        	stream.writeShort(saveData[i]);
        }

        stream.write(saveSlot);
        byte[] pad = new byte[8];
        stream.write(pad);
        pad = null ;
    }

    /**
     * Mirrors save. saveData is replaced by an array of the stored length, which need not be 139,
     * and saveSlot becomes -1 if the stream ends before its byte.
     */
    public static void load(DataInputStream data) throws IOException
    {
    	int i = 0 ;
    	
        short length = data.readShort();

        saveData = new short[length];
        for (i = 0; i < saveData.length; i++)
        {
        	saveData[i] = data.readShort();
        }

        saveSlot = data.read();
        data.skipBytes(8);
    }

    /**
     * Rebinds each scene actor's sprite to the loaded animation for its animId, restarts its
     * current animState and advances one frame; animations must already hold those ids.
     */
    public final void resetActorAnimations()
    {
    	int i = 0 ;
    	
        for (i = 0; i < actorCount; i++)
        {
        	Actor actor = null;

            actor = actors[i];
            actor.sprite = animations[actor.animId];
            actor.setAnim(actor.animState, true);
            actor.advanceFrame();
        }
    }

    /**
     * Releases and clears every loaded animation and nulls the named animation fields. The shared
     * images are cleared only inside the branch taken when animations is set.
     */
    public final void release()
    {
    	int i = 0 ;
    	
        if (animations != null)
        {
            for (i = 0; i < animations.length; i++)
            {
                if (animations[i] != null)
                {
                    animations[i].release();
                    animations[i] = null;
                }
            }
            animations = null;
            if (images != null)
            {
                for (i = 0; i < images.length; i++) 
                {
                    images[i] = null;
                }
                images = null;
            }
        }
        mainAnimation = null;
        overlayAnimation = null;
        hudAnimation = null;
        titleAnimation = null;
        pauseAnimation = null;
        winAnimation = null;
        loseAnimation = null;
        deathAnimation = null;
        introAnimation = null;
        outroAnimation = null;
        cursorAnimation = null;
        coinAnimation = null;
        doorAnimation = null;
        keyAnimation = null;
        exitAnimation = null;
    }

    /**
     * Releases every actor held in Actor.actorCache, actors, drawList, enemies, items, particles
     * and projectiles. actors, drawList and enemies become null, so the next loadScene allocates
     * actors and drawList again. The fixed item, particle and projectile arrays are kept with
     * empty slots.
     */
    public final void releaseActors()
    {
    	int i = 0 ;
    	
        if (Actor.actorCache != null)
        {
            for (i = 0; i < Actor.actorCache.length; i++)
            {
                if (Actor.actorCache[i] != null)
                {
                    Actor.actorCache[i].release();
                    Actor.actorCache[i] = null;
                }
            }
        }

        if (actors != null)
        {
            for (i = 0; i < actors.length; i++)
            {
                if (actors[i] != null)
                {
                    actors[i].release();
                    actors[i] = null;
                }
            }
            actors = null;
        }

        if (drawList != null)
        {
            for (i = 0; i < drawList.length; i++)
            {
                if (drawList[i] != null)
                {
                     drawList[i].release();
                     drawList[i] = null;
                }
            }
            drawList = null;
        }

        if (enemies != null)
        {
            for (i = 0; i < enemies.length; i++)
            {
                if (enemies[i] != null)
                {
                    enemies[i].release();
                    enemies[i] = null;
                }
            }
            enemies = null;
        }

        if (items != null)
        {
            for (i = 0; i < items.length; i++)
            {
                if (items[i] != null)
                {
                    items[i].release();
                    items[i] = null;
                }
            }
        }

        if (particles != null)
        {
            for (i = 0; i < particles.length; i++)
            {
                if (particles[i] != null)
                {
                     particles[i].release();
                     particles[i] = null;
                }
            }
        }

        if (projectiles != null)
        {
            for (i = 0; i < projectiles.length; i++)
            {
                if (projectiles[i] != null)
                {
                    projectiles[i].release();
                    projectiles[i] = null;
                }
            }
        }
    }
}

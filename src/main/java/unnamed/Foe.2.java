package unnamed;

// Enemy actor: per-frame update, skill waves, movement and the poison tick.
// The remaining members of this class are declared in its other parts.
// Positions and speeds are 16.16 fixed point.
public final class Foe
{

  private static Foe instance = null;
  private Actor body = null;
  private Actor[] sprites = null;
  public short direction2 = -1;
  private int state = 0;
  private int health = 0;
  private int attackCooldown = 0;
  private int speed = 0;
  private int moveCount = 0;
  private int cooldown3 = 0;
  public int animFrame = 0; // which animation frame to draw
  private byte direction = -1; //Direction looking.
  private int posX = 0; //position x
  private int posY = 0; //at ground level
  private int posZ = 0; //in air
  private int lastX = 0; //last position examined
  private int lastY = 0;
  private int lastZ = 0;
  private int homeX = 0;
  private int homeY = 0;
  public int mode = 0;
  public int subState = 0;
  public int countdown2 = 0;
  private int lastDir2 = 0;
  private int action = 0;
  private int moveFailCount = 0; //used to know when the movement failed
  private int attackRange = 0;
  private int moveBuffer = 0;
  private int elapsed = 0;
  private int speedAttack = 0;
  private int countdown = 0;
  private int sprintStart = -1;
  private int idleTimer = 0;
  private int actionTimer = 0;
  private int counterAB = 0;
  private long elapsedTime = 0L;
  private static byte ammo = 0;
  private static byte sharedCount2 = 0;
  private static byte sharedCount3 = 0;
  private static boolean diveReady = false;
  private boolean attackReady = false;
  private boolean criticalHit = false;
  private boolean finished = false;
  private boolean isMoving = false;
  private boolean walkActive = false;
  private boolean awaitingInput = false;
  private boolean canAct = true;
  private boolean isAttacking = false;
  private int minX = 0;
  private int maxX = 0;
  private int minY = 0;
  private int flashCount = 0;
  private int targetX = 0;
  private int targetY = 0;
  private int recoverTimer = 0;
  private int stunTicks = 0;
  private int[][] damageNumbers = new int[5][3];
  private int counterT = 0;
  private int respawnTimer = 0;
  private int counterAL = 0;
  private int counterW = 0;
  private int counterX = 0;
  private boolean canRespawn = true;
  private int counterZ = 0;
  private int pushTicks = 0;
  private int pushX = 0;
  private int pushY = 0;
  private int currentStage = 0;
  private int counterAH = 0;
  private int freeze3 = 0;
  private int counterAD = 0;
  private int shotCount = 0;
  private int timer3 = 0;
  private int ability = 0; //The current ability or ability executing.

  //Used for moving projectiles
  private byte[] activeFlags = null;
  private byte[] timer2 = null;
  private int[] partX = null;
  private int[] partY = null;
  private int[] anchors = null;
  private int[] partVelY = null;
  private int anchorX = 0;
  private int anchorY = 0;
  private int anchorX2 = 0;
  private int anchorY2 = 0;
  private int[] angles = null;
  private boolean[] doneFlags = null;
  private int starFrame = 0;
  private int counterAAE = 0;
  private boolean[] active = new boolean[20];

  private Actor effectA = null;
  private Actor aura = null;
  private Actor effectC = null;

  public final void update()
  {
    // test records which stage of the frame was reached, for the exception message below.
    int test = 0;
    try
    { 

      if(stunTicks > 0)
        stunTicks--;
      if(counterX > 0)
        counterX--;
      if(counterAB > 0)
        counterAB--;
      for(int i = 0; i < damageNumbers.length; i++)
      {
        if(damageNumbers[i][0] > 0)
          damageNumbers[i][0]--;      
      }

      if(recoverTimer > 0)
      {
        recoverTimer--;

        if(recoverTimer <= 0)
          canAct = true;
      }
      test = 1;

      if(counterAL > 0)
      {
        counterAL--;
        // counterAL starts at 12 on respawn, so movement is reset on each of the last 8 frames.
        if(counterAL <= 8)
          resetMovement();
      }
      test = 2;

      if(counterAD >= 0)
      {
        // With a test of >= 0 the counter also steps from 0 to -1 and then stays idle.
        counterAD--;
        if(counterAD > 0 && counterAD < 9)
        {
          // For a non-negative inBossMode this is -1, 0 or 1, so the camera pans by -5, 0 or 5. It
          // happens only on the 8 frames while counterAD is 1 to 8.
          int foo = (MainCanvas.inBossMode % 3) - 1;
          TileMap.panCamera(foo*5);
        }
      }
      test = 3;

      if(counterT > 0)
      {
        counterT--;
        if(counterT == 0)
          onTurnEnd(false);

      }
      test = 4;

      // Damage over time: every 10 frames while the counter runs
      if(isAttacking)
      {
        // startInvulnerable sets counterW to 60, so damage lands at 60, 50, 40, 30, 20 and 10: six
        // hits, each a quarter of gameStats[1].
        if(counterW % 10 == 0)
        {
          cooldown3 = Game.gameStats[1] / 4;
          health -= cooldown3;
          stunTicks = 5;
          addWaypoint(false, cooldown3, 0);
        }

        // Health is clamped at 0 so the death branch below sees exactly zero.
        if(health <= 0)
        {
          health = 0;
          elapsed = 0;
        }
        counterW--;

        if(counterW <= 0)
          isAttacking = false;
      }
      try
      {
        test = 5;

        if(ability > 0)
        {
          if(active[0] || active[1] || active[2])
          {
            for(int i = 0; i < shotCount; i++)
            {
              if(timer2[i] == 1)
              {
                partX[i] += anchors[i];
                partY[i] += partVelY[i];
                int foo = partX[i];
                int foo2 = partY[i];

                if(activeFlags[i] > 0 && overlapsPlayer(foo, foo2, 11 << 16, 11 << 16))
                {
                  // Type 2 shots pass through the player and keep travelling. Every other type
                  // ends on contact, whether or not damage lands.
                  if(ability != 2)
                    timer2[i] = 0;

                  if(isPlayerVulnerable())
                  {
                    Game.takeDamage(attackCooldown);
                    // Clearing the flag lets each shot deal damage at most once.
                    activeFlags[i] = 0;
                  }
                }

                if(ability == 2) //shots travel out, turn around, and vanish on the way back
                {
                  if(doneFlags[i] == false)
                  {
                    int foo3 = Math.abs(partX[i] - anchorX);
                    int foo4 = Math.abs(partY[i] - anchorY);

                    // Outbound shots turn once they are angles[i] from anchorX/anchorY. On the way
                    // back the distance is measured from anchorX2/anchorY2.
                    foo4 = approxDistance(foo3, foo4);

                    if(foo4 >= angles[i])
                    {
                      doneFlags[i] = true;
                      anchors[i] = -anchors[i];
                      partVelY[i] = -partVelY[i]; //turn around 180
                    }
                  }
                  else 
                  {
                    int foo3 = Math.abs(partX[i] - anchorX2);
                    int foo4 = Math.abs(partY[i] - anchorY2);

                    foo4 = approxDistance(foo3, foo4);
                    if(foo4 >= angles[i])
                      timer2[i] = 0;
                  }
                }
                else
                {
                  if(Actor.overlapsView(foo >> 16, foo2 >> 16, 11, 11, 20) == false)
                    timer2[i] = 0;
                }
              }
            }

            if(timer3 == 1)
            {
              boolean done = true;
              for(int i = 0; i < shotCount; i++)
              {
                if(timer2[i] == 1)
                {
                  done = false;
                  break;
                }
              }

              // The skill ends only when timer3 is 1 and no shot in the wave is still live. Ending
              // type 2 also marks the attack finished.
              if(done)
              {
                timer3 = 0;
                active[ability - 1] = false;

                if(ability == 2)
                  finished = true;
              }
            }
          }

          if(active[3])
          {
            // This skill uses only slot 0.
            for(int i = 0; i <= 0; i++)
            {
              if(timer2[i] == 1)
              {
                partX[i] += anchors[i];
                partY[i] += partVelY[i];

                starFrame++;

                // wobble sideways to the direction of travel
                if(Math.abs(anchors[i]) >= Math.abs(partVelY[i]))
                  partY[i] += ((((starFrame / 3) %3)-1) << 2) << 16;
                else
                  partX[i] += ((((starFrame / 3) %3)-1) << 2) << 16;

                // The 22 by 24 hit box is centred on the shot horizontally and sits entirely above
                // it.
                int foo = partX[i] - (11 << 16);
                int foo2 = partY[i] - (24 << 16);

                if(overlapsPlayer(foo, foo2, 22 << 16, 24 << 16))
                {
                  if(isPlayerVulnerable())
                  {
                    Game.takeDamage(attackCooldown);
                    timer2[i] = 0;
                    counterAAE = 7;
                    effectA.setAnim(0, true);
                  }
                }

                if(Actor.overlapsView(foo >> 16, foo2  >> 16, 22, 24, 20) == false)
                  timer2[i] = 0;
              }
            }

            if(timer3 == 1)
            {
              boolean done = true;
              for(int i = 0; i <= 0; i++)
              {
                if(timer2[i] == 1)
                {
                  done = false;
                  break;
                }
              }

              if(done)
              {
                timer3 = 0;
                active[3] = false;
              }
            }
          }

          if(active[4])
            updateRandomWave();

          if(active[5])
            updateMovingShots();

          if(active[6])
            runWave2();
          
          if(active[7])
            updateTargetedWave();

          if(active[8])
            updateDropWave();

          if(active[9])
            updateSweepWave();

          if(active[10])
            updateChaserWave();

          if(active[11])
            updateRingWave();

          if(active[12])
            updateParticles();

          if(active[13])
          {
            if(timer3 > 0)
            {
              // With timer3 counting down, the heal of 100 (damage -100) fires when timer3 is 17.
              if(20 - timer3 == 3)
              {
                int damage = -100;
                adjustHealth(damage, 0);
              }

              timer3--;
              if(timer3 <= 0 || body.animFinished)
              {
                if(instance == this)
                  instance = null;
                timer3 = 0;
                finished = true;
                active[13] = false;
              }
            }
          }

          if(active[14])
            updateStrike();

          if(active[15])
            arrangeSummons();

          if(active[16])
          {
            if(timer3 > 0)
            {
              // This hits when timer3 is 2.
              if(12 - timer3 == 10)
                Game.takeDamage(attackCooldown); //inflict the blow near the end.

              active[ability - 1] =  false;
              timer3--;
              if(timer3 <= 0)
                finished = true;
            }
          }

          if(active[17])
            updateMove();

          if(active[18])
            updateBurst();

          if(active[19])
            updateFinish();
        }
      }
      catch(Exception e)
      {
        System.out.println("Foe::runWave() " + e);
      }

      if(mode == 4)
      {
        if(canRespawn)
        {
          respawnTimer++;
          // This test is for equality, so the respawn runs once, on frame 500 after the foe enters
          // mode 4. It puts the foe back at home, on the ground, with a fresh aura effect.
          if(respawnTimer == 500)
          {
            posX = homeX;
            posY = homeY;
            posZ = 0;
            if(aura == null)
              aura = new Actor();
            aura.sprite = Skill.getEffect(14);
            aura.done = true;
            aura.setAnim(0, true);

            counterAL = 12;
          }
        }

        // In mode 4 only state 38 goes on to the rest of the frame; every other state stops here.
        if(state != 38)
          return;
      }

      if(health > 0)
      {
        test = 6;

        countdown++;
        if(freeze3 > 0)
          freeze3--;
        
        if(Actor.isOnScreen(body, 20) || (state >= 23 && state < 38))
        {
          test = 7;

          if(counterAH > 0)
          {
            // counterAH counts down to a stage transition that fires early once the foe comes
            // within 60 pixels of the player. The y test point is raised by twice currentStage.
            counterAH--;

            if(counterAH <= 0 || isNearPlayer(posX, posY - (currentStage << 1), 60 << 16))
            {
              test = 8;

              countdown = 0;
              elapsed = 0;
              counterAH = 0;
              freeze3 = 100;

              // The countdown, elapsed and freeze3 reset before the path search, so the new stage
              // starts with a 100-frame freeze3.
              findNextPath2();
            }
          }
          else
          {
            test = 9;
            updateMovement();
          }
        }

        test = 10;
        updateAi();
        
        test = 11;
        handleStateInput();
      }
      else if(counterT == 0)
      {
        if(state == 38)
        {
          if(subState == 1)
          {
            // ammo is static, so a defeat in state 38 takes it from the count shared by every Foe.
            ammo--;
            body.setAnim(1, false);

            subState = 2;
          }
          else if(subState == 2 && body.animFinished)
          {
            mode = 4;
            body.visible = false;
          }
        }
        else
        {
          // In any other state death waits 5 frames, after which counterT reaching 0 calls
          // onTurnEnd.
          counterT = 5; 
        }
      }

      //Copy the position to the sprite
      body.posX = posX >> 16;
      body.posY = posY >> 16;
      body.posZ = posZ >> 16;
    }
    catch(Exception e)
    {
      System.out.println("Foe.run() :: actor_id = " + state + " test = " + test + "  " + e);
    }
  }

  private void updateMovement()
  {
    int dy = 0;
    int dx = 0;

    // This snapshot is used below to tell whether the foe moved and whether it crossed its target
    // point.
    lastX = posX;
    lastY = posY;
    lastZ = posZ;

    // Directions: 0 up, 1 down, 2 left, 3 right. Each frame adds speed times 15000 on that axis.
    switch(direction)
    {
    case 0: dy = -speed; break;
    case 1: dy = speed; break;
    case 2: dx = -speed; break;
    case 3: dx = speed; break;
    }

    if(state == 29 || state == 30)
    {
      if(subState == 1)
      {
        // 3932160 is 60 << 16, so a 60-pixel flight height. The foe rises and falls 540000 units
        // per frame, a little over 8 pixels.
        posZ -= 540000;
        if(posZ <= 0)
        {
          posZ = 0;
          subState = 2;
        }
      }
      else if(subState == 3)
      {
        posZ += 540000;
        if(posZ >= 3932160)
        {
          posZ = 3932160;
          subState = 0;
          diveReady = true;
        }
      }
      else if(subState == 0)
      {
        posX += dx * 15000;
        posY += dy * 15000;

        if(countdown >= speedAttack && diveReady)
        {
          diveReady = false;
          subState = 1;
        }
      }
    }
    else if(state == 38)
    {
      if(mode == 2)
      {
        if(subState == 0)
        {
          posZ -= 30 << 16;

          if(posZ <= 0)
          {
            posZ = 0;
            subState = 1;
          }
        }
      }
      else if(mode == 4)
      {
        if(++respawnTimer >= 500)
        {
          resetMovement();
          subState = 0;
          posZ = 60 << 16;
        }
      }
    }
    else if(state == 35)
    {
      if(subState == 4) //wait 5 seconds
      {
        // This pause uses wall-clock time, 5000 ms, not a frame count.
        long currentTime = System.currentTimeMillis();
        long duration = currentTime - elapsedTime;

        if(duration >= 5000)
        {
          subState = 1;
          body.setAnim(animFrame, false);
        }
      }
      else if(subState == 1)
      {
        if(subState != 3 && recoverTimer <= 0)
        {
          posX += dx * 15000;
          posY += dy * 15000;
        }
      }
      else if(subState == 2)
      {
        posZ += 12 << 16;
        if(posZ >= 3932160)
        {
          posZ = 3932160;
          subState = 3;
        }
      }
      else if(subState == 3)
      {
        if(mode != 3)
        {
          posX += dx * 15000;
          posY += dy * 15000;

          if(ammo <= 0)
            subState = 0;
        }
      }
      else if(subState == 0)
      {
        posZ -= 24 << 16;
        if(posZ <= 0)
        {
          posZ = 0;
          elapsedTime = System.currentTimeMillis();
          subState = 4;

          body.setAnim(12, false);
        }
      }
    }
    else
    {
      if( !((state == 8 || state == 12 || 
      state == 15 || state == 16) && mode == 3) && (recoverTimer <= 0))
      {
        posX += dx * 15000;
        posY += dy * 15000;
      }
    }

    // Push is applied on top of the normal move and stops when pushTicks runs out.
    if(pushTicks > 0)
    {
      pushTicks--;
      if(pushTicks <= 0)
        pushTicks = 0;

      posX += pushX;
      posY += pushY;
    }
    
    if(mode == 3)
    {      
      idleTimer--;
      // Only the first frame of an attack sets awaitingInput.
      if(elapsed++ == 0)
        awaitingInput = true;
      // A negative sprintStart means no sprint is pending.
      if(sprintStart >= 0 && elapsed >= sprintStart)
      {
        isMoving = true;
        sprintStart = -1;
        if(effectC == null)
          effectC = new Actor();
        effectC.sprite = Skill.getEffect(7);
        effectC.setAnim(0, true);
      }
      else if(elapsed >= attackRange)
      {
        isMoving = false;

        if(finished == false)
        {
          headingToward(true);

          if(action == 0) //Melee. only do damage on the final hit
          {
            finished = true;
            if(Actor.collides(body, Actor.player, 10) && isPlayerVulnerable())
              Game.takeDamage(attackCooldown);

            // A critical hit resets elapsed and finished, so the melee swing runs once more and
            // can hit a second time.
            if(criticalHit)   //one extra strike.
            {
              criticalHit = false;
              finished = false;
              elapsed = 0;
            }
          }
          else if(action == 3)
          {
            if(idleTimer <= 0)
              updateMode();
          }
          else if(action == 2)
          {
            finished = true;
            findNextPath2();
          }
          else if(action == 4 || action == 5)
          {
            if(idleTimer <= 0)
              updateMode();
          }
        }
        else
        {
          if(state == 29 || state == 30)
            subState = 3;

          else if(state == 35)
          {
            if(subState == 1)
            {
              body.setAnim(10, false);
              subState = 2;
            }
          }

          if(action == 1)
          {
            //Wait till attack is finished.
            if(elapsed >= speedAttack - (speedAttack >> 2))
              resetState3();
          }
          else if(action == 4)
          {
            // Here countdown is kept across the reset.
            int now = countdown;

            resetState3();
            countdown = now;
          }
          else if(action == 2)
          {
            if(elapsed >= 36)
            {
              walkActive = false;
              resetState3();
              lastDir2 = 2;
            }
          }
          else if(elapsed >= attackRange + moveBuffer)
          {
            resetState3();
            if(action != 0)
              if(lastDir2 == 3)
              {
                countdown2 = speedAttack - 14;
                attackReady = false;
              }

            findDestPath();
          }
        }
      }
    }

    // During the state 35 pause the crossing, bounds and stall checks are skipped.
    if(state == 35)
      if(subState == 4)
        return;

    if(posX != lastX || posY != lastY || posZ != lastZ) //moved this frame
    {
      // Stop on the target point when crossing it this frame
      int overshoot = 0;
      // When the target is crossed this frame the foe snaps onto it, and the distance past it
      // becomes overshoot.
      if( ((lastX < targetX) && (posX >= targetX)) || ((lastX > targetX) && (posX <= targetX)))
      {
        if(dx != 0)
          overshoot = Math.abs((posX - targetX)/dx);
        posX = targetX;

        if(tryStartEscape() == false)
          stepTowardDest();
      }
      else if( ((lastY > targetY) && (posY <= targetY)) || ((lastY < targetY) && (posY >= targetY)))
      {
        if(dy != 0) //Prevent divide zero.
          overshoot = Math.abs((posY - targetY)/dy);

        posY = targetY;
        if(tryStartEscape() == false)
          stepTowardDest();
      }

      if(posX < 0)
        posX = 0;
      else if(posY < 0)
        posY = 0;
      else if(posX >= TileMap.mapWidth * (TileMap.tileWidth << 16))
        posX = TileMap.mapWidth * (TileMap.tileWidth << 16) - 1;
      else if(posY >= TileMap.mapHeight * (TileMap.tileWidth << 16))
        posY = TileMap.mapHeight * (TileMap.tileWidth << 16) - 1;
      if(posZ < 0)
        posZ = 0;

      moveFailCount++;
      runIntoMap2();
      if(overshoot > 0)
      {
        // Overshoot is taken off moveFailCount, and update() then runs a whole second frame of
        // timers, waves and movement within this call.
        moveFailCount -= overshoot >> 16;
        // Because this re-enters update(), every timer in it ticks twice on such a frame.
        update();
      }
    }
    else //did not move: after 20 frames pick a new path
    {
      // A move clears any stall count. Then the count falls by one per still frame, so a new path
      // is picked after 21 frames without movement, though never during an attack.
      if(moveFailCount > 0)
        moveFailCount  = 0;
      moveFailCount--;

      if(moveFailCount < -20 && mode != 3)
      {
        moveFailCount = 0;
        findNextPath2();
      }

      runIntoObject2(posX, posY, posZ);//check to see if actors in this space.
    }
  }
  
  public final void startInvulnerable()
  {
    // While damage over time is running, a second call does not restart the 60-frame count.
    if(isAttacking)
      return;
    
    isAttacking = true;
    counterZ = 0;
    counterW = 60;
  }

}

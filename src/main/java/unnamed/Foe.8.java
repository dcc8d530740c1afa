package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds an Actor body, picks its animation from state and several timers and flags, draws two
 * ranked effect strips and keeps per-part arrays sized by allocate.
 */
public final class Foe {
    private Actor body = null;
    private int state = 0;
    private int attackCooldown = 0;
    private int animTick = 0;
    private int attackDelay = 0;
    public int animFrame2 = 0;
    private byte direction3 = 0;
    /**
     * posX, posY and posZ carry 16 fraction bits, as the drawing code shifts them by 16.
     */
    private int posX = 0;
    private int posY = 0;
    private int posZ = 0;
    private int cooldown4 = 0;
    public int mode = 0;
    public int chaseTimer = 0;
    public int attackPhase = 0;
    private int idleTimer = 0;
    private int action2 = 0;
    private int elapsed = 0;
    private boolean alerted = false;
    private boolean awaitingInput = false;
    private boolean ready = true;
    private int rank = 0;
    private int facing = 0;
    private int impactSide = 0;
    private int airHeight = 0;
    private int attackTimer = 0;
    private int hitKind = 0;
    private int chargeProgress = 0;
    private int chargeMax = 0;
    private int partCount = 0;
    private int spawnCount = 0;
    private int timer = 0;
    private int abilityId = 0;
    private byte[] activeFlags = null;
    private byte[] active = null;
    /**
     * Parallel arrays, all of length partCount after allocate.
     */
    private int[] partX = null;
    private int[] partY = null;
    private int[] heights = null;
    private int[] anchors = null;
    private int[] partVelY = null;
    private int[] accel = null;
    private int anchorX = 0;
    private int anchorY = 0;
    private int anchor2X = 0;
    private int anchor2Y = 0;
    private int[] angles = null;
    private boolean[] doneFlags = null;
    private int[] delays = null;
    private int[] damages = null;
    /**
     * Fixed at 20 slots and cleared by allocate.
     */
    private boolean[] active2 = new boolean[20];
    /**
     * Shared by every instance; both images must be loaded before drawing at a rank above 4.
     */
    private static Image arcImage = null;
    private static Image burstImage = null;
    private int animFrame = 0;

    /**
     * Draws one strip of arcImage centered on the position, with the strip chosen by rank and the
     * rotation by facing. Ranks of 4 and below, and facings outside 0 to 3, draw nothing.
     */
    private void drawLeftImage(Graphics graphics) {
        if (rank > 4) {
            // This local shadows the mode field; the switch is on facing.
            int mode = facing;
            byte[] offsets;
            // Width comes from index 10 - rank and source x from index 7 - rank. Rank 5 reads
            // entries 5 and 2, and rank 7 reads entries 3 and 0, so only ranks 5 to 7 stay inside
            // the table.
            byte w = (offsets = new byte[]{55, 0, 55, 44, 55, 44})[8 - rank + 2];
            int imgH = arcImage.getHeight();
            // Positions carry 16 fraction bits; the shift gives whole pixels and the camera offset
            // makes them screen-relative.
            int drawX = (posX >> 16) - Playfield.cameraX;
            // Subtraction binds tighter than the shift, so this is (posY - posZ) >> 16. airHeight
            // is shifted by 15, not 16, so each unit lifts the sprite twice as far as the same
            // amount in posY would.
            int drawY = (posY - posZ >> 16) - (airHeight >> 15) - Playfield.cameraY;
            byte srcX = offsets[8 - rank - 1];
            switch (mode) {
                case 0:
                    // In the rotated facings the image height becomes the on-screen width, so x is
                    // centered with imgH and y with w.
                    GraphicsUtils.drawImageRegion(graphics, arcImage, srcX, 0, w, imgH, 6, drawX - (imgH >> 1), drawY - (w >> 1), 20);
                    return;
                case 1:
                    GraphicsUtils.drawImageRegion(graphics, arcImage, srcX, 0, w, imgH, 5, drawX - (imgH >> 1), drawY - (w >> 1), 20);
                    return;
                case 2:
                    {
                        int clipX = drawX - (w >> 1);
                        int clipY = drawY - (imgH >> 1);
                        // The clip stays set after this returns, so later drawing on the same
                        // Graphics is limited to this rectangle until it is reset. Drawing the
                        // whole image shifted left by srcX shows only the strip starting at srcX;
                        // anchor 20 is TOP | LEFT.
                        graphics.setClip(clipX, clipY, w, imgH);
                        graphics.drawImage(arcImage, clipX - srcX, clipY, 20);
                        return;
                    }
                case 3:
                    GraphicsUtils.drawImageRegion(graphics, arcImage, srcX, 0, w, imgH, 2, drawX - (w >> 1), drawY - (imgH >> 1), 20);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same layout as drawLeftImage, but the strip bounds come from a table of start columns in
     * burstImage.
     */
    private void drawRightImage(Graphics graphics) {
        if (rank > 4) {
            int mode = facing;
            short[] offsets;
            // Entries are start columns of consecutive strips in burstImage, so the width is the
            // next start minus this one. Rank 5 reads entries 3 and 2, giving 297 - 175 = 122
            // pixels starting at x 175. Rank 7 gives 74 - 0 = 74 starting at x 0. Only ranks 5 to
            // 7 stay inside the table.
            int w = (offsets = new short[]{0, 74, 175, 297})[8 - rank] - offsets[8 - rank - 1];
            int imgH = burstImage.getHeight();
            int drawX = (posX >> 16) - Playfield.cameraX;
            int drawY = (posY - posZ >> 16) - (airHeight >> 15) - Playfield.cameraY;
            short srcX = offsets[8 - rank - 1];
            switch (mode) {
                case 0:
                    GraphicsUtils.drawImageRegion(graphics, burstImage, srcX, 0, w, imgH, 6, drawX - (imgH >> 1), drawY - (w >> 1), 20);
                    return;
                case 1:
                    GraphicsUtils.drawImageRegion(graphics, burstImage, srcX, 0, w, imgH, 5, drawX - (imgH >> 1), drawY - (w >> 1), 20);
                    return;
                case 2:
                    {
                        int clipX = drawX - (w >> 1);
                        int clipY = drawY - (imgH >> 1);
                        graphics.setClip(clipX, clipY, w, imgH);
                        graphics.drawImage(burstImage, clipX - srcX, clipY, 20);
                        return;
                    }
                case 3:
                    GraphicsUtils.drawImageRegion(graphics, burstImage, srcX, 0, w, imgH, 2, drawX - (w >> 1), drawY - (imgH >> 1), 20);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Picks the body's animation for the current state. Only one branch runs, in this priority:
     * mode 3, then positive rank, then positive attackTimer, otherwise the ready start.
     */
    private void handleStateInput() {
        if (mode == 3) {
            if (awaitingInput) {
                switch (state) {
                    case 6:
                    case 7:
                        awaitingInput = false;
                        // State 7 selects the second block of 14 animations: state 7 with
                        // animFrame2 2 gives 14 + 4 + 2 = 20.
                        body.setAnim((state - 6) * 14 + 4 + animFrame2, false);
                        return;
                    case 8:
                    case 9:
                        awaitingInput = false;
                        // Subtraction binds before the shift: state 9 with direction3 1 gives (1
                        // << 1) + 6 + 1 = 9.
                        body.setAnim((state - 8 << 1) + 6 + direction3, false);
                        return;
                    case 10:
                        awaitingInput = false;
                        body.setAnim(8 + direction3, false);
                        return;
                    case 11:
                    case 12:
                        if (abilityId == 4) {
                            awaitingInput = false;
                            body.setAnim(2 + direction3, false);
                            return;
                        }
                        if (abilityId == 6) {
                            awaitingInput = false;
                            body.setAnim(4 + direction3, false);
                            return;
                        }
                        break;
                    case 13:
                    case 14:
                        if (action2 == 2) {
                            awaitingInput = false;
                            alerted = true;
                            body.setAnim(2 + direction3, false);
                            return;
                        }
                        break;
                    case 15:
                    case 16:
                        if (action2 == 0) {
                            // chaseTimer serves as a phase counter here. At elapsed 1 animFrame is
                            // set; at 8 the body is shown and phase 1 starts; each finished
                            // animation then advances the phase. The elapsed tests come first, so
                            // on those two ticks the phase checks are skipped.
                            if (elapsed == 1) {
                                animFrame = 1;
                                return;
                            }
                            if (elapsed == 8) {
                                chaseTimer = 1;
                                body.visible = true;
                                body.setAnim(0, true);
                                return;
                            }
                            if (chaseTimer == 1) {
                                if (body.animFinished) {
                                    body.setAnim(3, false);
                                    chaseTimer = 2;
                                    return;
                                }
                                break;
                            }
                            if (chaseTimer == 2 && body.animFinished) {
                                chaseTimer = 0;
                                body.visible = false;
                                // The sign flip uses the value set at elapsed 1: if nothing
                                // changed it since, animFrame ends at -1.
                                animFrame = -animFrame;
                                awaitingInput = false;
                                return;
                            }
                            break;
                        }
                        // Same sequence as above, starting animation 1 instead of 0 when action2
                        // is not 0.
                        if (elapsed == 1) {
                            animFrame = 1;
                            return;
                        }
                        if (elapsed == 8) {
                            chaseTimer = 1;
                            body.visible = true;
                            body.setAnim(1, true);
                            return;
                        }
                        if (chaseTimer == 1) {
                            if (body.animFinished) {
                                body.setAnim(3, false);
                                chaseTimer = 2;
                                return;
                            }
                            break;
                        }
                        if (chaseTimer == 2 && body.animFinished) {
                            chaseTimer = 0;
                            body.visible = false;
                            animFrame = -animFrame;
                            awaitingInput = false;
                            return;
                        }
                        break;
                    case 17:
                    case 18:
                        if (action2 == 2) {
                            awaitingInput = false;
                            body.setAnim(2 + direction3, false);
                            return;
                        }
                        if (action2 == 1) {
                            // Thresholds are eighths of chargeMax, rounded down, and are tested
                            // from the highest so the first match wins. With chargeMax 40 they are
                            // 35, 30, 20 and 10. Only the top band clears awaitingInput; the lower
                            // bands pick a frame again on every call.
                            if (chargeProgress >= chargeMax * 7 >> 3) {
                                awaitingInput = false;
                                body.setAnim(4 + direction3 * 3, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax * 6 >> 3) {
                                body.setAnim(4 + direction3 * 3 + 1, false);
                                return;
                            }
                            // chargeMax << 2 >> 3 is half and << 1 >> 3 is a quarter. The quarter
                            // and three-quarter bands share one frame, so the charge frames rise
                            // and then fall back.
                            if (chargeProgress >= chargeMax << 2 >> 3) {
                                body.setAnim(4 + direction3 * 3 + 2, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax << 1 >> 3) {
                                body.setAnim(4 + direction3 * 3 + 1, false);
                                return;
                            }
                            body.setAnim(4 + direction3 * 3, false);
                            return;
                        }
                        break;
                    case 19:
                    case 20:
                        if (action2 == 2) {
                            awaitingInput = false;
                            body.setAnim(20 + animFrame2, false);
                            return;
                        }
                        if (action2 == 0) {
                            awaitingInput = false;
                            body.setAnim(16 + animFrame2, false);
                            return;
                        }
                        break;
                    case 21:
                    case 22:
                        if (action2 == 2) {
                            awaitingInput = false;
                            body.setAnim(2, false);
                            return;
                        }
                        if (action2 == 1) {
                            if (chargeProgress >= chargeMax * 7 >> 3) {
                                awaitingInput = false;
                                body.setAnim(7, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax * 6 >> 3) {
                                body.setAnim(6, false);
                                return;
                            }
                            // This state uses a five-eighths band where states 17 and 18 use half;
                            // with chargeMax 40 the bands start at 35, 30, 25 and 10.
                            if (chargeProgress >= chargeMax * 5 >> 3) {
                                body.setAnim(5, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax << 1 >> 3) {
                                body.setAnim(4, false);
                                return;
                            }
                            body.setAnim(3, false);
                            return;
                        }
                        break;
                    case 23:
                    case 24:
                        if (action2 == 0) {
                            awaitingInput = false;
                            body.setAnim(4 + animFrame2, false);
                            return;
                        }
                        if (action2 == 1) {
                            if (chargeProgress >= chargeMax * 7 >> 3) {
                                awaitingInput = false;
                                body.setAnim(19, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax * 6 >> 3) {
                                body.setAnim(18, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax * 5 >> 3) {
                                body.setAnim(17, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax << 1 >> 3) {
                                body.setAnim(16, false);
                                return;
                            }
                            body.setAnim(15, false);
                            return;
                        }
                        if (action2 == 3) {
                            awaitingInput = false;
                            body.setAnim(8 + animFrame2, false);
                            return;
                        }
                        if (action2 == 2) {
                            awaitingInput = false;
                            body.setAnim(13, false);
                            return;
                        }
                        break;
                    case 25:
                    case 26:
                        if (action2 == 0) {
                            awaitingInput = false;
                            body.setAnim(4 + direction3, false);
                            return;
                        }
                        if (action2 == 3) {
                            if (abilityId == 8) {
                                awaitingInput = false;
                                body.setAnim(10 + direction3, false);
                                return;
                            }
                            if (abilityId == 9) {
                                awaitingInput = false;
                                body.setAnim(6 + direction3, false);
                                return;
                            }
                            break;
                        }
                        if (action2 == 2) {
                            awaitingInput = false;
                            body.setAnim(8 + direction3, false);
                            return;
                        }
                        break;
                    case 27:
                    case 28:
                        if (action2 == 3) {
                            awaitingInput = false;
                            body.setAnim(2, false);
                            return;
                        }
                        if (action2 == 4) {
                            awaitingInput = false;
                            body.setAnim(3, false);
                            return;
                        }
                        break;
                    case 29:
                    case 30:
                        if (action2 == 3) {
                            awaitingInput = false;
                            body.setAnim(1, false);
                            return;
                        }
                        if (action2 == 5) {
                            // action2 5 returns with awaitingInput still set, so this state keeps
                            // waiting without changing the animation.
                            return;
                        }
                        break;
                    case 31:
                    case 32:
                        if (action2 == 0) {
                            awaitingInput = false;
                            body.setAnim(13 + animFrame2, false);
                            return;
                        }
                        if (action2 == 3) {
                            awaitingInput = false;
                            body.setAnim(5 + animFrame2, false);
                            return;
                        }
                        if (action2 == 1) {
                            if (chargeProgress >= chargeMax * 7 >> 3) {
                                // The top band keeps showing frame 22, and only a charge exactly
                                // equal to chargeMax clears awaitingInput; any other value in this
                                // band keeps waiting.
                                if (chargeProgress == chargeMax) {
                                    awaitingInput = false;
                                }
                                body.setAnim(22, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax * 6 >> 3) {
                                body.setAnim(21, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax * 5 >> 3) {
                                body.setAnim(20, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax << 1 >> 3) {
                                body.setAnim(19, false);
                                return;
                            }
                            body.setAnim(18, false);
                            return;
                        }
                        break;
                    case 33:
                        if (action2 == 3) {
                            awaitingInput = false;
                            body.setAnim(10, false);
                            return;
                        }
                        break;
                    case 35:
                        if (action2 == 3) {
                            awaitingInput = false;
                            if (chaseTimer == 1) {
                                body.setAnim(9, false);
                                return;
                            }
                            body.setAnim(11, false);
                            return;
                        }
                        break;
                    case 36:
                    case 37:
                        if (action2 == 3) {
                            awaitingInput = false;
                            body.setAnim(state - 36, false);
                        }
                        break;
                    default:
                        break;
                }
                // When mode is 3 none of the other branches run, even if awaitingInput is false
                // and nothing is selected.
                return;
            }
        } else if (rank > 0) {
            // A positive rank other than 6 selects nothing here.
            if (rank == 6) {
                switch (state) {
                    case 6:
                    case 7:
                        body.setAnim((state - 6) * 14 + 8 + impactSide, false);
                        return;
                    case 8:
                    case 9:
                        // impactSide 3 picks the second animation of each pair; states 13, 14, 17
                        // and 18 use the opposite order.
                        body.setAnim((state - 8 << 1) + 24 + (impactSide == 3 ? 1 : 0), false);
                        return;
                    case 10:
                        body.setAnim(26 + (impactSide == 3 ? 1 : 0), false);
                        return;
                    case 11:
                    case 12:
                        body.setAnim(22 + (impactSide == 3 ? 1 : 0), false);
                        return;
                    case 13:
                    case 14:
                        body.setAnim(8 + (impactSide == 3 ? 0 : 1), false);
                        return;
                    case 17:
                    case 18:
                        body.setAnim(14 + (impactSide == 3 ? 0 : 1), false);
                        return;
                    case 19:
                    case 20:
                        // States 19 and 20 keep the current animation.
                        return;
                    case 27:
                    case 28:
                        body.setAnim(1, false);
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (attackTimer > 0) {
            // hitKind is 1-based and each direction has two kinds, so the offset is direction3 * 2
            // + hitKind - 1.
            if (hitKind != 0) {
                switch (state) {
                    case 6:
                    case 7:
                        body.setAnim((state - 6) * 14 + 12, false);
                        break;
                    case 8:
                    case 9:
                        // State 9 with direction3 1 and hitKind 2 gives (1 << 2) + 12 + 2 + 1 =
                        // 19.
                        body.setAnim((state - 8 << 2) + 12 + (direction3 << 1) + hitKind - 1, false);
                        break;
                    case 10:
                        body.setAnim(16 + (direction3 << 1) + hitKind - 1, false);
                        break;
                    case 11:
                    case 12:
                        body.setAnim(20 + direction3, false);
                        break;
                    case 13:
                    case 14:
                        body.setAnim(6 + direction3, false);
                        break;
                    case 15:
                    case 16:
                        // Only shadow values 2 and 3 pick animation 0.
                        if (body.behavior.shadow != 2 && body.behavior.shadow != 3) {
                            body.setAnim(1, false);
                            break;
                        }
                        body.setAnim(0, false);
                        break;
                    case 17:
                    case 18:
                        body.setAnim(10 + (direction3 << 1) + hitKind - 1, false);
                        break;
                    case 20:
                        body.setAnim(24, false);
                        break;
                    case 21:
                    case 22:
                        body.setAnim(8 + (direction3 << 1) + hitKind - 1, false);
                        break;
                    case 23:
                    case 24:
                        body.setAnim(14, false);
                        break;
                    case 25:
                    case 26:
                        body.setAnim(0 + direction3, false);
                        break;
                    case 31:
                    case 32:
                        body.setAnim(12, false);
                        break;
                    default:
                        break;
                }
                // This runs for every state, including unlisted ones, so each hit selects at most
                // once. While attackTimer stays positive, later calls select nothing until hitKind
                // is set again.
                hitKind = 0;
                return;
            }
        } else {
            // ready works as a one-shot latch: each state starts its animation once and then
            // leaves it alone until ready is set true again.
            switch (state) {
                case 6:
                case 7:
                    if (ready) {
                        ready = false;
                        body.setAnim((state - 6) * 14 + animFrame2, false);
                        return;
                    }
                    break;
                case 8:
                case 9:
                    if (ready) {
                        ready = false;
                        body.setAnim((state - 8 << 1) + direction3, false);
                        return;
                    }
                    break;
                case 10:
                    if (ready) {
                        ready = false;
                        body.setAnim(2 + direction3, false);
                        return;
                    }
                    break;
                case 11:
                case 12:
                    // attackPhase 1 to 14 runs seven frames forward and then back, so phases 6 and
                    // 9 both give frame offset 5. direction3 picks a block of seven frames. This
                    // runs on every call and neither reads nor clears ready.
                    if (attackPhase > 0 && attackPhase <= 14) {
                        if (attackPhase > 7) {
                            body.setAnim(6 + direction3 * 7 + (14 - attackPhase), false);
                            return;
                        }
                        body.setAnim(6 + direction3 * 7 + (attackPhase - 1), false);
                        return;
                    }
                    if (ready) {
                        ready = false;
                        body.setAnim(direction3, false);
                        return;
                    }
                    break;
                case 13:
                case 14:
                    if (ready) {
                        ready = false;
                        body.setAnim(direction3, false);
                        return;
                    }
                    break;
                case 15:
                case 16:
                    if (ready) {
                        ready = false;
                        if (body.behavior.shadow != 2 && body.behavior.shadow != 3) {
                            body.setAnim(1, false);
                            return;
                        }
                        body.setAnim(0, false);
                        return;
                    }
                    break;
                case 17:
                case 18:
                    if (ready) {
                        ready = false;
                        body.setAnim(direction3, false);
                        return;
                    }
                    break;
                case 19:
                case 20:
                    if (ready) {
                        ready = false;
                        body.setAnim(12 + animFrame2, false);
                        return;
                    }
                    break;
                case 21:
                case 22:
                    if (ready) {
                        ready = false;
                        body.setAnim(direction3, false);
                        return;
                    }
                    break;
                case 23:
                case 24:
                    if (ready) {
                        ready = false;
                        body.setAnim(animFrame2, false);
                        return;
                    }
                    break;
                case 25:
                case 26:
                    if (ready) {
                        ready = false;
                        body.setAnim(2 + direction3, false);
                        return;
                    }
                    break;
                case 27:
                    if (ready) {
                        ready = false;
                        body.setAnim(0, false);
                        return;
                    }
                    break;
                case 29:
                case 30:
                    if (ready) {
                        ready = false;
                        body.setAnim(0, false);
                        return;
                    }
                    break;
                case 31:
                case 32:
                    if (ready) {
                        ready = false;
                        body.setAnim(0 + animFrame2, false);
                        return;
                    }
                    break;
                case 33:
                    if (ready) {
                        ready = false;
                        body.setAnim(4 + animFrame2, false);
                        return;
                    }
                    break;
                case 35:
                    if (ready) {
                        ready = false;
                        if (chaseTimer == 3) {
                            body.setAnim(10, false);
                            return;
                        }
                        if (chaseTimer == 4) {
                            // chaseTimer 4 sets ready back, so the start is retried on the next
                            // call instead of being used up.
                            ready = true;
                            return;
                        }
                        body.setAnim(0 + animFrame2, false);
                        return;
                    }
                    break;
                case 36:
                case 37:
                    // During attackPhase 3 to 12 the start is held back and ready stays set for
                    // later.
                    if (attackPhase > 2 && attackPhase <= 12 || !ready) {
                        break;
                    }
                    ready = false;
                    body.setAnim(state - 36, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every per-part array is replaced by a new one of length count, so earlier part state is
     * dropped. A count of 0 gives empty arrays; a negative count throws
     * NegativeArraySizeException.
     */
    private void allocate(int count, int type) {
        this.partCount = count;
        this.abilityId = type;
        spawnCount = 0;
        timer = 0;
        activeFlags = new byte[this.partCount];
        active = new byte[this.partCount];
        partX = new int[this.partCount];
        partY = new int[this.partCount];
        heights = new int[this.partCount];
        anchors = new int[this.partCount];
        partVelY = new int[this.partCount];
        accel = new int[this.partCount];
        for (int i = 0; i < this.partCount; i++) {
            active[i] = 0;
            activeFlags[i] = 1;
        }
        // active2 always has 20 slots, independent of count.
        for (int i = 0; i < 20; i++) {
            active2[i] = false;
        }
        // Type 2 also gets angle and done arrays, and type 5 gets delay and damage arrays. Any
        // other type leaves those four arrays as they were.
        if (this.abilityId == 2) {
            anchorX = 0;
            anchorY = 0;
            anchor2X = 0;
            anchor2Y = 0;
            angles = new int[this.partCount];
            doneFlags = new boolean[this.partCount];
            for (int i = 0; i < this.partCount; i++) {
                doneFlags[i] = false;
            }
        } else if (this.abilityId == 5) {
            delays = new int[this.partCount];
            damages = new int[this.partCount];
        }
        releaseResources();
    }
}

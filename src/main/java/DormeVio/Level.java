/*
 * Holds one level's whole state in static fields and runs its loading, simulation and software
 * rendering. startLevel allocates scratch buffers and division tables, then loadLevelData parses
 * sectors, portals, objects, actors and lights, and loadObjects, loadPalettes and
 * loadWeaponSprites add the assets; unloadLevel drops them all again. Each frame the caller moves
 * the view with updateCamera, and tracePortals walks the portals from the camera's sector,
 * recording a clipped screen window per visible sector in portalBounds. renderScene then draws
 * those sectors back to front into renderSurface, followed by the held weapon and the fade.
 * updateEffects moves shots, particles and debris in the effects table, and traceProjectile
 * resolves their hits on actors and walls. Weapons, ammo and progress are written to Storage.data
 * by saveState and read back by loadState.
 */
package DormeVio;

import java.util.Random;

/**
 * Every member is static, so only one level is live at a time; startLevel and reloadLevel rebuild
 * the state and unloadLevel clears the references.
 */
public final class Level {
    /**
     * Palette for each of the nine first-person weapon frames, indexed like weaponFrames;
     * renderScene scales the chosen one by the player's light into tintedPalette before drawing.
     */
    private static int[][] weaponPalettes;
    /**
     * Run-length coded palette indices for each weapon frame, filled by loadWeaponSprites from the
     * resources fp0 to fp8 and decoded row by row in renderScene.
     */
    private static byte[][] weaponFrames;
    /**
     * Ticks since the last point of health came back; updatePlayer restores one point when it
     * reaches 17, and a hit on the player in traceProjectile lowers it by 80 and then raises it to
     * at least 80.
     */
    private static short regenTick;
    /**
     * Plane normals in 16.16 fixed point, three ints per plane; wall entries hold the offset of a
     * normal already multiplied by three, so normals[n], [n + 1] and [n + 2] are its x, y and z.
     */
    static int[] planeNormals;
    /**
     * Frame ids per effect-slot kind; addEffectSlot sets a slot's life to the list length plus one
     * and drawSprites shows entry life - 1. When ageEffectSlots runs before drawing, as in
     * playIntro, a new kind 0 slot is first drawn at life 4 and plays frames 6, 5, 4, 3.
     */
    private static final int[][] effectFrames;
    /**
     * Object model per object type 0 to 49, loaded by loadObjects only for types flagged in
     * objectTypeUsed; the other entries stay null.
     */
    static ObjectModel[] modelDefs;
    /**
     * Level objects in file order; each sector owns the run from its firstSprite up to lastSprite,
     * and the index also forms the sprite part of the sort keys drawWorld builds.
     */
    static LevelObject[] sprites;
    /**
     * Portals between sectors; a side value of 999 has no sector behind it, and the visited flag
     * keeps tracePortals from crossing a portal twice in one frame.
     */
    static Portal[] portals;
    /**
     * Sector geometry indexed by sector number: vertices, triangles, wall planes, portal list and
     * the range of sprites it owns.
     */
    static Sector[] sectors;
    /**
     * Shared animation data per actor type 0 to 7; startLevel loads an entry only for types
     * flagged in actorTypeUsed.
     */
    static ActorModel[] actorModels;
    /**
     * Actors of the level; index 0 is the player, whose position drives the camera, and the others
     * come from the level file or are brought back by spawnActor.
     */
    static Actor[] actors;
    /**
     * Light level 0 to 255 for the primitive about to be rasterized; drawWorld, drawSprites and
     * drawSprite set it before their draw calls.
     */
    static int shadeLevel;
    private static byte textureCount;
    /**
     * Reserve rounds per weapon slot, filled by pickUpWeapon and drawn on by fireWeapon when the
     * loaded count runs out.
     */
    static byte[] ammoLeft;
    /**
     * Rounds currently loaded per weapon slot; fireWeapon takes one per shot and reloads from
     * ammoLeft when this reaches zero.
     */
    static byte[] ammoUsed;
    /**
     * Added to weapon 6's frame number while it cools down, indexed by fireCooldown 0 to 4, so the
     * frame drawn is 6, 7 or 8.
     */
    private static byte[] meleeFrameOffsets;
    /**
     * x, y pairs for weapon 0 indexed by fireCooldown 0 to 6 (its reload time is 6), used in place
     * of the base pose and sway.
     */
    private static short[] baseWeaponOffsets;
    /**
     * x, y pairs for weapon 6 indexed by fireCooldown 0 to 4.
     */
    private static short[] meleeOffsets;
    /**
     * Height above an actor's position, per type, of the point drawSprites projects to decide
     * whether the crosshair lies above or below the head.
     */
    private static byte[] headHeights;
    /**
     * Per-actor crosshair marks from the last drawn frame: 1 head below the centre row, 2 above, 3
     * level; updateCamera reads and clears them.
     */
    private static byte[] aimMarks;
    static boolean showBossBar;
    /**
     * Weapon change countdown; fireWeapon and switchWeapon are blocked while it is nonzero, and
     * finishSwitch swaps the weapon as it passes 4.
     */
    private static byte switchTimer;
    /**
     * Slot chosen by switchWeapon and applied to currentWeapon by finishSwitch.
     */
    private static int pendingWeapon;
    /**
     * 65536 / i for i from 1 to 1280; entry 0 stays 0, so a zero speed in updateEffects yields a
     * zero direction.
     */
    static int[] reciprocals;
    /**
     * Six unsigned bytes per HUD tile from resource cu; the first four are passed to
     * PalettedImage.extractFrame to cut each tile out of /u0.
     */
    static short[][] frameRects;
    /**
     * Cooldown in ticks after each shot, per weapon 0 to 6.
     */
    private static byte[] reloadTimes;
    /**
     * Frame buffer 360 pixels wide, allocated as 209520 ints (582 rows); the full-screen passes
     * touch the first 208080 (578 rows).
     */
    static int[] renderSurface;
    /**
     * 262144 / i, so a pair of clip weights built from it sums to about 2^18 and the clipper
     * interpolates with a shift of 18.
     */
    static int[] clipReciprocals;
    /**
     * Arena wave number 0 to 5, computed by updateTimers as (elapsed seconds / 30) mod 6.
     */
    private static short currentWave;
    /**
     * Write position in portalBounds, advanced by 5 for each record tracePortals adds and reset to
     * 0 by renderScene.
     */
    private static int outputIndex;
    /**
     * Records of five ints from tracePortals: extents up, down, left and right of the screen
     * centre (180, 290) and the sector behind the portal; 200 ints hold 40 records.
     */
    static int[] portalBounds;
    /**
     * Set by fireWeapon for firearms; while set, drawWorld and drawSprites brighten surfaces near
     * flashX, flashY and updateActorLight gives the player full light.
     */
    static boolean muzzleFlash;
    private static boolean bridgeLowered;
    /**
     * Clip output vertices; the clipper writes here from vertexScratch, and pool[0] is the fan
     * apex of every polygon drawn.
     */
    static Vertex[] vertexPool;
    /**
     * Six-int parameter block for Projector.spawnParticle and spawnEffect; drawWorld also reuses
     * it as the distance array it sorts.
     */
    private static int[] primitiveParams;
    static int[] sortScratch;
    /**
     * Clip input vertices; the first three take a triangle's corners before
     * Portal.clipFrustum, and tracePortals uses all four for a portal.
     */
    private static Vertex[] vertexScratch;
    static int textureId;
    /**
     * Doubles as the spawn position passed with primitiveParams and as the sort-key array in
     * drawWorld; sized 65 plus actors plus sprites so every drawable entry fits.
     */
    private static int[] sortKeys;
    /**
     * Face order read by drawSprites and drawSprite: entry f holds the index of the face drawn at
     * step f.
     */
    static int[] faceOrder;
    static byte killCount;
    /**
     * Health given on spawn per actor type 0 to 7; type 5 also switches state when it falls under
     * a quarter of its value.
     */
    static final short[] maxHealth;
    private static int lightCount;
    /**
     * Point lights, three shorts per light in whole units, read by updateActorLight.
     */
    private static short[] lightPositions;
    /**
     * Free-look toggle; when set, updateCamera skips the automatic pitch toward marked enemies.
     */
    static boolean cameraFree;
    /**
     * Object types referenced by the level, set while loading and dropped by clearTempBuffers once
     * loading ends.
     */
    private static boolean[] objectTypeUsed;
    /**
     * Textures referenced by sectors, objects or actors; loadPalettes loads only these.
     */
    private static boolean[] textureUsed;
    /**
     * Actor types present in the level; startLevel loads one animation set for each.
     */
    private static boolean[] actorTypeUsed;
    /**
     * Arena spawn interval for waves 0, 2 and 4, in updateTimers calls; lowered by 5 each time the
     * elapsed time passes nextWaveTime.
     */
    private static byte spawnIntervalA;
    /**
     * Spawn interval for waves 1, 3 and 5, lowered the same way.
     */
    private static byte spawnIntervalB;
    /**
     * Cap on reserve rounds per weapon slot.
     */
    private static byte[] maxAmmo;
    /**
     * Magazine size per slot: the most rounds one reload moves from ammoLeft into ammoUsed.
     */
    private static byte[] ammoCost;
    /**
     * View-space coordinates written by the Projector transforms, three ints per vertex; 414 ints
     * hold 138 vertices.
     */
    static int[] projected;
    /**
     * Countdown to the next arena spawn.
     */
    private static byte spawnTimer;
    private static boolean panReverse;
    /**
     * Wrapped lines for each message of the level, filled by loadMessages.
     */
    static String[][] messages;
    public static Random random = new Random();
    /**
     * Elapsed seconds at which the spawn intervals next shrink; starts at 180 and moves on by 60.
     */
    private static short nextWaveTime;
    /**
     * Wave of the last arena drop; a kill only drops a pickup when the current wave differs from
     * it.
     */
    private static byte lastDropWave;
    static byte phase;
    /**
     * First sort key used for sprites; smaller keys are actor indices.
     */
    private static int spriteBase;
    /**
     * Reused object record through which drawSprites draws debris effects with an object model.
     */
    private static LevelObject tempSprite;
    /**
     * Index of the first sprite of type 33 to 36, which is drawn centred on the camera; -1 when
     * the level has none.
     */
    private static byte centredIndex;
    static short spriteCount;
    static int focal;
    static int scaleFactor;
    /**
     * Top height in whole units of each lift sprite (type 20), its loaded z plus 300; a lift at
     * rest sits 300 below it.
     */
    private static short[] liftHeights;
    /**
     * Per-sector state: 1 for a sector whose lift rests at the bottom, 0 while a lift moves;
     * negative values are never changed by the lift code and are checked by checkGoal
     * and tracePortals.
     */
    static byte[] sectorFlags;
    static int[][] texturePalettes;
    /**
     * Weapon palette scaled by the player's light; 128 entries.
     */
    private static int[] tintedPalette;
    static int[] hudPalette;
    /**
     * Clip planes for the full view; the third component of planes 1 to 4 is the screen extent up,
     * down, left and right, matching cameraSpecial.
     */
    private static int[][] skyPlanes;
    /**
     * Per level, x, y points in whole units where a hint appears, paired with hintFlags.
     */
    private static short[][] hintPositions;
    /**
     * Full-screen extents (up, down, left, right of the centre) for the first tracePortals call of
     * a frame.
     */
    static final int[] cameraSpecial;
    private static byte[] levelFlags;
    /**
     * Spread added to shots, grown by recoilSteps per shot up to 20 and lowered by one per
     * recoverAim call.
     */
    static byte recoil;
    private static byte[] recoilSteps;
    /**
     * Reload countdown set to 20 by fireWeapon; it blocks firing and switching.
     */
    static byte reloadTimer;
    // successor vertex indices used while clipping polygons with up to nine corners
    static final int[] nextIndex = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 2, 0,
            1, 2, 0, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 1, 2, 3, 4, 0, 1, 2, 3, 4, 1, 2, 3, 4, 5, 0, 1, 2, 3, 1, 2, 3,
            4, 5, 6, 0, 1, 2, 1, 2, 3, 4, 5, 6, 7, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 0};
    /**
     * Step into handPositions, advanced by 2 and wrapped after 8, so successive spawns use pairs
     * 2, 4, 6, 8, 0.
     */
    private static byte animPos;
    /**
     * Three x, y spawn points for the larger arena enemies, picked by animPos mod 3.
     */
    private static short[] ringPositions;
    /**
     * Five x, y spawn points for the small arena enemies.
     */
    private static short[] handPositions;
    /**
     * Holds the sector the camera is in; updateCamera copies the player's sector here and
     * renderScene starts and ends with it.
     */
    static int cameraSector;
    private static byte centredSector;
    static short sectorCount;
    /**
     * Weapon sway angle in degrees, advanced by 6 per advanceBob call.
     */
    private static short bobPhase;
    /**
     * Pitch velocity in degrees per frame, built up by pitchUp and pitchDown and decayed by
     * updateCamera.
     */
    private static int pitchSpeed;
    private static int yawSpeed;
    /**
     * Pitch in degrees held between 180 and 359 by updateCamera; 270 is the rest value it drifts
     * back to.
     */
    static int tilt;
    /**
     * Yaw in degrees 0 to 359.
     */
    static int heading;
    /**
     * Eye position in 16.16 fixed point.
     */
    static int[] cameraPos;
    /**
     * 50 records of 12 ints: 0 to 2 position and 3 to 5 velocity in 16.16, 6 remaining life (0 is
     * free), 7 sector, 8 speed or step count in the low byte and the owner actor in bits 8 to 15,
     * 9 kind, 10 damage and impact type (spin for debris), 11 colour.
     */
    static int[][] effects;
    /**
     * First sort key used for effects, 15 past the first effect-slot key.
     */
    private static int effectBase;
    private static int[] muzzleColors;
    /**
     * Ticks left before the next shot; also indexes the weapon 0 and weapon 6 poses.
     */
    private static byte fireCooldown;
    /**
     * Player weapon damage, packed into bits 8 to 15 of the shot's damage field.
     */
    private static byte[] weaponDamage;
    /**
     * Damage table for enemy shots, picked from by fireSideGun and fireForward.
     */
    private static byte[] shotDamage;
    private static byte[] weaponSpeeds;
    private static byte[] weaponSizes;
    /**
     * Number of effects with nonzero life; the scans in drawWorld stop after this many.
     */
    static short liveEffects;
    /**
     * Set for levels 8, 9 and 12; drawWorld then draws the camera-centred model in every sector
     * pass.
     */
    private static boolean centredInAllSectors;
    /**
     * 1 for weapon slots the player holds; loadState always sets slot 0.
     */
    private static byte[] unlocked;
    private static byte selectedSlot;
    /**
     * Base x, y pose per weapon on the 0 to 256 scale renderScene maps onto the screen.
     */
    private static short[] cameraBases;
    /**
     * Weapon kick offsets set by fireWeapon (x within ±30, y within ±40) and eased back to 0 by
     * recoverAim.
     */
    private static byte swayX;
    private static byte swayY;
    /**
     * First sort key used for effect slots.
     */
    private static int effectSlotBase;
    /**
     * 15 short frame animations of 6 ints: x, y, z in 16.16, kind, remaining life, sector.
     */
    private static int[][] effectSlots;
    /**
     * Number of effect slots with positive life.
     */
    private static short activeSlots;
    /**
     * Set whenever a hint or the level 5 event shows a message.
     */
    static boolean messageShown;
    /**
     * Texture coordinate pairs for sector triangles, scaled by 128/100 from the file.
     */
    private static short[] tileData;
    private static byte[][] hintFlags;
    /**
     * Palette indices per texture, loaded only for used textures.
     */
    static byte[][] texturePixels;
    /**
     * HUD tile images cut from resource /u0.
     */
    static byte[][] tilePixels;
    /**
     * Set by turnLeft and turnRight in each frame a turn is held; updateCamera clears it and
     * decays yawSpeed faster when it is not set.
     */
    static boolean yawHeld;
    private static boolean pitchHeld;
    static short actorCount;
    /**
     * Scratch direction vector in 16.16 handed to the spawn calls.
     */
    static int[] tempVector;
    /**
     * Set by the face* movement calls; updateCamera consumes it each frame to advance the head
     * bob.
     */
    private static boolean bobPending;
    private static byte bobOffset;
    private static byte bobStep;
    static int currentWeapon;
    /**
     * Width, height and a third header value per weapon frame; only the first nine of the 27 rows
     * are filled.
     */
    private static short[][] weaponFrameSizes;
    /**
     * Screen fade level; 255 means none and lower values darken the frame in renderScene.
     */
    static short fade;
    /**
     * Left edge where the weapon was last drawn.
     */
    static short iconX;
    /**
     * Player x at the last shot, the centre of the muzzle light together with flashY.
     */
    private static int flashX;
    static short iconY;
    private static int flashY;
    /**
     * Set while the weapon drawn this frame shows a muzzle flash; LizardCanvas then draws the
     * weapon's flash icon at iconX, iconY and clears the flag after each frame.
     */
    static boolean iconVisible;
    /**
     * Distance in pixels of the four crosshair dots from the centre, set by updateView.
     */
    static int crosshairSize = 4;
    /**
     * Actors, objects and effects collected for drawing in the last frame, for the debug display.
     */
    static int objectCount;
    /**
     * Actor cursor the game loop advances by one each frame, wrapping to 1, or to 0 when the player
     * is the only actor.
     */
    static int current;

    static {
        // Focal length in pixels, shared by the clip planes, portal clipping and the crosshair
        // projection.
        focal = 360;
        scaleFactor = 23592960;
        cameraSpecial = new int[]{290, 291, 180, 181};
        // Full-view planes; the side planes' third components are the half-screen extents, 290 up,
        // 291 down, 180 left and 181 right of the centre.
        skyPlanes = new int[][]{{0, 0, focal}, {0, -focal, 290}, {0, focal, 291}, {focal, 0, 180}, {-focal, 0, 181}};
        cameraSector = 0;
        centredSector = -1;
        outputIndex = 0;
        effectFrames = new int[][]{{3, 4, 5, 6}, {7, 8}, {0, 1, 2}, {1, 2}, {0, 1}, {0, 2}, {12, 11, 10, 9}};
        currentWeapon = 0;
        selectedSlot = 0;
        pendingWeapon = 0;
        muzzleFlash = false;
        // These weapon tables are all indexed by weapon 0 to 6.
        reloadTimes = new byte[]{6, 5, 5, 2, 3, 4, 5};
        unlocked = new byte[]{1, 0, 0, 0, 0, 0, 0};
        ammoUsed = new byte[]{0, 0, 0, 0, 0, 0, 0};
        ammoLeft = new byte[]{0, 0, 0, 0, 0, 0, 0};
        ammoCost = new byte[]{0, 9, 5, 30, 30, 10, 0};
        maxAmmo = new byte[]{0, 72, 50, 120, 120, 50, 0};
        recoilSteps = new byte[]{0, 2, 4, 5, 6, 7, 0};
        fireCooldown = 0;
        swayX = 0;
        swayY = 0;
        recoil = 0;
        cameraBases = new short[]{128, 256, 160, 256, 128, 256, 128, 256, 128, 256, 128, 256, 128, 256};
        baseWeaponOffsets = new short[]{128, 128, 150, 180, 200, 200, 220, 220, 256, 240, 0, 130, 70, 130};
        meleeOffsets = new short[]{128, 256, 64, 200, 0, 256, 230, 256, 256, 256};
        meleeFrameOffsets = new byte[]{0, 2, 2, 2, 1};
        bobOffset = 0;
        bobStep = 4;
        bobPhase = 0;
        cameraFree = false;
        weaponSpeeds = new byte[]{8, 10, 10, 11, 11, 11, 8};
        muzzleColors = new int[]{0, 16776960, 16776960, 16776960, 16776960, 255, 0};
        weaponSizes = new byte[]{2, 5, 7, 6, 8, 8, 2};
        weaponDamage = new byte[]{20, 10, 30, 20, 30, 60, 127};
        shotDamage = new byte[]{0, 22, 20, 30, 10, 5, 30};
        // Indexed by actor type 0 to 7; type 0 is the player.
        maxHealth = new short[]{100, 52, 150, 100, 80, 2000, 100, 2500};
        headHeights = new byte[]{0, 0, 30, 0, 0, 0, 0, 0};
        fade = 255;
        killCount = 0;
        // Per level, pairs of (active flag, message id); resetLevelState sets every active flag
        // back to 1.
        hintFlags = new byte[][]{{1, 3, 1, 4, 1, 5, 1, 7}, {1, 0}, {1, 1}, {1, 1, 1, 2, 1, 3, 1, 4}, {1, 1}, {1, 0, 1, 1},
                {0}, {0}, {0}, {1, 1}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        // Per level, the matching x, y pairs in whole units.
        hintPositions = new short[][]{{-8819, 1140, -9054, 204, -5442, -5340, -1943, 59}, {-740, -1471}, {3226, 6936},
                {1643, 3441, 3146, 3441, 7074, -469, 1800, 2400}, {2528, -6436}, {-1349, -6730, 3760, -492}, {0}, {0},
                {0}, {-5899, -874}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        messageShown = false;
        regenTick = 0;
        lastDropWave = 0;
        animPos = 0;
        currentWave = 0;
        spawnTimer = 0;
        spawnIntervalA = 50;
        spawnIntervalB = 30;
        handPositions = new short[]{-2898, 1500, -900, 4037, 900, 4039, 5285, -1500, 2700, -4014};
        ringPositions = new short[]{2100, -1800, 3600, 0, 0, 1500};
        panReverse = false;
        yawSpeed = 0;
        pitchSpeed = 0;
        yawHeld = false;
        pitchHeld = false;
    }

    /**
     * Claims the first free effect slot (life zero or below) for a short frame animation and drops
     * the request once 15 are active. The search has no bound of its own and relies on activeSlots
     * matching the live slots, so a count under 15 leaves a free entry.
     */
    public static final void addEffectSlot(int x, int y, int z, byte kind, short sector) {
        if (activeSlots >= 15) {
            return;
        }
        int[][] slots = effectSlots;
        int slot = 0;
        activeSlots++;
        while (true) {
            if (slots[slot][4] <= 0) {
                slots[slot][0] = x;
                slots[slot][1] = y;
                slots[slot][2] = z;
                slots[slot][3] = kind;
                // Life is the frame count plus one; ageEffectSlots frees the slot when it reaches
                // zero.
                slots[slot][4] = effectFrames[kind].length + 1;
                slots[slot][5] = sector;
                return;
            }
            slot++;
        }
    }

    /**
     * Advances every effect by one tick: counts its life down, then moves it by its kind in fx[9].
     * Kinds at or below -2000 are debris that bounces and settles, kinds 1 to 4 are drifting or
     * falling particles, and the remaining kinds are shots traced with traceProjectile.
     */
    public static final void updateEffects() {
        int[][] all = effects;
        // All 50 records are visited because live ones are not packed together.
        for (int e = 49; e >= 0; e--) {
            int[] fx;
            if ((fx = all[e])[6] != 0) {
                fx[6]--;
                // Life reaching zero frees the record, which keeps liveEffects equal to the number
                // of nonzero lives.
                if (fx[6] == 0) {
                    liveEffects--;
                } else if (fx[9] <= -2000) {
                    // debris falls, bounces off the sector walls and finally settles
                    if (fx[8] != 0) {
                        int[] normals = planeNormals;
                        int sector = fx[7];
                        // Direction times speed gives the velocity in 16.16; gravity lowers only
                        // the z that feeds the new direction, by 16 units, while the length is
                        // taken before gravity.
                        int velocityX = fx[3] * fx[8];
                        int velocityY = fx[4] * fx[8];
                        int velocityZ = fx[5] * fx[8];
                        int dx = velocityX >> 16;
                        int dy = velocityY >> 16;
                        int dz = velocityZ >> 16;
                        int fallZ = velocityZ - 1048576;
                        // Integer square root by trying bits from 32768 down: the result is the
                        // largest value whose square does not exceed lengthSq, so 50 gives 7.
                        int lengthSq = dx * dx + dy * dy + dz * dz;
                        int speed = 0;
                        int bit = 65536;
                        while ((bit >>= 1) > 0) {
                            if ((speed + bit) * (speed + bit) <= lengthSq) {
                                speed += bit;
                            }
                        }
                        // The speed is capped at 100 and used to normalise: reciprocals[speed] is
                        // 65536 / speed, so velocity times it shifted by 16 is a 16.16 unit
                        // direction. Speed 0 reads entry 0, which is 0, and stops the piece.
                        if (speed > 100) {
                            speed = 100;
                        }
                        int inverse = reciprocals[speed];
                        fx[3] = (int) ((long) velocityX * inverse >> 16);
                        fx[4] = (int) ((long) velocityY * inverse >> 16);
                        fx[5] = (int) ((long) fallZ * inverse >> 16);
                        if (speed > 100) {
                            fx[8] = 100;
                        } else {
                            fx[8] = speed;
                        }
                        // The next position is one step of the new speed along the new direction.
                        int step = fx[8];
                        int nextX = fx[0] + fx[3] * step;
                        int nextY = fx[1] + fx[4] * step;
                        int nextZ = fx[2] + fx[5] * step;
                        Sector model = sectors[sector];
                        int[] walls = model.walls;
                        short[] vertices = model.vertices;
                        // Each wall is a (normal offset, vertex offset) pair. A negative signed
                        // distance means the next point is behind the plane; it is pushed back
                        // onto it along the normal, the direction is reflected as d - 2(n.d)n, and
                        // the speed halves, so a piece at 40 hitting two walls in one tick leaves
                        // at 10.
                        for (int w = walls.length - 2; w >= 0; w -= 2) {
                            int normal = walls[w];
                            int vertex = walls[w + 1];
                            long distance;
                            if ((distance = (long) ((nextX >> 16) - vertices[vertex]) * normals[normal]
                                    + (long) ((nextY >> 16) - vertices[vertex + 1]) * normals[normal + 1]
                                    + (long) ((nextZ >> 16) - vertices[vertex + 2]) * normals[normal + 2]) < 0L) {
                                nextX = (int) (nextX + -(distance >> 16) * normals[normal]);
                                nextY = (int) (nextY + -(distance >> 16) * normals[normal + 1]);
                                nextZ = (int) (nextZ + -(distance >> 16) * normals[normal + 2]);
                                long bounce = (long) normals[normal] * fx[3] + (long) normals[normal + 1] * fx[4]
                                        + (long) normals[normal + 2] * fx[5] >> 16 << 1;
                                fx[3] = (int) (fx[3] - (normals[normal] * bounce >> 16));
                                fx[4] = (int) (fx[4] - (normals[normal + 1] * bounce >> 16));
                                fx[5] = (int) (fx[5] - (normals[normal + 2] * bounce >> 16));
                                fx[8] >>= 1;
                            }
                        }
                        // Below a speed of 3 the piece comes to rest: its current position is
                        // pushed out of any wall it touches, settleParticle places it, and speed 0
                        // keeps this branch from running for it again.
                        if (fx[8] < 3) {
                            int[] restNormals = planeNormals;
                            Sector restModel = sectors[fx[7]];
                            int[] restWalls = restModel.walls;
                            short[] restVertices = restModel.vertices;
                            for (int w = restWalls.length - 2; w >= 0; w -= 2) {
                                int normal = restWalls[w];
                                int vertex = restWalls[w + 1];
                                long distance;
                                if ((distance = (long) ((fx[0] >> 16) - restVertices[vertex]) * restNormals[normal]
                                        + (long) ((fx[1] >> 16) - restVertices[vertex + 1]) * restNormals[normal + 1]
                                        + (long) ((fx[2] >> 16) - restVertices[vertex + 2]) * restNormals[normal + 2]) <= 0L) {
                                    fx[0] = (int) (fx[0] + (-distance * restNormals[normal] >> 16));
                                    fx[1] = (int) (fx[1] + (-distance * restNormals[normal + 1] >> 16));
                                    fx[2] = (int) (fx[2] + (-distance * restNormals[normal + 2] >> 16));
                                }
                            }
                            Projector.settleParticle(fx);
                            fx[8] = 0;
                        } else {
                            fx[0] = nextX;
                            fx[1] = nextY;
                            fx[2] = nextZ;
                            // On levels 8 to 12 a moving piece is given one tick of life when
                            // settleParticle returns false, so the next update frees it.
                            if (LizardCanvas.gameMode > 7 && LizardCanvas.gameMode < 13 && !Projector.settleParticle(fx)) {
                                fx[6] = 1;
                            }
                        }
                    }
                } else {
                    int[] normals = planeNormals;
                    Vertex[] pool = vertexPool;
                    int kind;
                    if ((kind = fx[9]) > 0) {
                        // Kind 3 rises 8 units and kind 4 sinks 16 units per tick without touching
                        // walls; higher kinds stay put. continue also skips the velocity step at
                        // the end.
                        if (kind > 2) {
                            if (fx[9] == 3) {
                                fx[2] += 524288;
                            }
                            if (fx[9] == 4) {
                                fx[2] -= 1048576;
                            }
                            continue;
                        }
                        // Kind 2 darkens each tick: red and green lose 20 down to 0 and blue is
                        // dropped, so 0xFFA050 becomes 0xEB8C00; it also falls twice as fast as
                        // kind 1.
                        if (kind == 2) {
                            int red;
                            if ((red = (fx[11] >> 16 & 0xff) - 20) < 0) {
                                red = 0;
                            }
                            int green;
                            if ((green = (fx[11] >> 8 & 0xff) - 20) < 0) {
                                green = 0;
                            }
                            fx[11] = red << 16 | green << 8;
                            fx[5] -= 524288;
                        }
                        // Kinds 1 and 2 gain 8 units of downward velocity per tick and are pushed
                        // back out of any wall plane they reach, without bouncing.
                        fx[5] -= 524288;
                        Sector model = sectors[fx[7]];
                        int[] walls = model.walls;
                        short[] vertices = model.vertices;
                        for (int w = walls.length - 2; w >= 0; w -= 2) {
                            int normal = walls[w];
                            int vertex = walls[w + 1];
                            long distance;
                            if ((distance = (long) ((fx[0] >> 16) - vertices[vertex]) * normals[normal]
                                    + (long) ((fx[1] >> 16) - vertices[vertex + 1]) * normals[normal + 1]
                                    + (long) ((fx[2] >> 16) - vertices[vertex + 2]) * normals[normal + 2]) <= 0L) {
                                fx[0] = (int) (fx[0] + (-distance * normals[normal] >> 16));
                                fx[1] = (int) (fx[1] + (-distance * normals[normal + 1] >> 16));
                                fx[2] = (int) (fx[2] + (-distance * normals[normal + 2] >> 16));
                            }
                        }
                    }
                    // Shots: the low byte of fx[8] is a shift or step count and bits 8 to 15 name
                    // the firing actor, which traceProjectile reads to skip it.
                    if (kind <= 0 || kind == -1024) {
                        int shotKind = fx[9];
                        int steps = fx[8] & 0xff;
                        // Kind -1 leaves a motionless trail particle every tick, green 70 to 240
                        // over full blue.
                        if (shotKind == -1) {
                            int[] params = primitiveParams;
                            int[] position = sortKeys;
                            tempVector[0] = 0;
                            tempVector[1] = 0;
                            tempVector[2] = 0;
                            position[0] = fx[0];
                            position[1] = fx[1];
                            position[2] = fx[2];
                            params[0] = 3;
                            params[1] = fx[7];
                            params[2] = Math.abs(random.nextInt() & 1) + 4;
                            params[3] = 3;
                            params[4] = 3;
                            int green;
                            if ((green = Math.abs(random.nextInt() & 0xff) + 70) > 240) {
                                green = 240;
                            }
                            params[5] = green << 8 | 0xff;
                            Projector.spawnParticle(position, tempVector, params);
                        }
                        // Kind -8 leaves a red-to-yellow trail particle with green held at 128 or
                        // more.
                        if (shotKind == -8) {
                            int[] params = primitiveParams;
                            int[] position = sortKeys;
                            tempVector[0] = 0;
                            tempVector[1] = 0;
                            tempVector[2] = 0;
                            position[0] = fx[0];
                            position[1] = fx[1];
                            position[2] = fx[2];
                            params[0] = 5;
                            params[1] = fx[7];
                            params[2] = Math.abs(random.nextInt() & 1) + 4;
                            params[3] = 4;
                            params[4] = 3;
                            int green;
                            if ((green = Math.abs(random.nextInt() & 0xff)) < 128) {
                                green = 128;
                            }
                            params[5] = 0xff0000 | green << 8;
                            Projector.spawnParticle(position, tempVector, params);
                        }
                        boolean advance;
                        // Kind -2 covers speed times direction in one step: smoke at the start, a
                        // trace over the whole step, the move, five smoke puffs within 31 units,
                        // and then aimGrenade bends the direction down. It skips the common
                        // velocity step below.
                        if (shotKind == -2) {
                            spawnSmoke(fx[0], fx[1], fx[2], fx[7], 5);
                            Vertex start = pool[0];
                            start.worldX = fx[0] >> 16;
                            start.worldY = fx[1] >> 16;
                            start.worldZ = fx[2] >> 16;
                            start.camX = fx[3];
                            start.camY = fx[4];
                            start.camZ = fx[5];
                            Vertex end = pool[1];
                            end.worldX = fx[0] + fx[3] * steps >> 16;
                            end.worldY = fx[1] + fx[4] * steps >> 16;
                            end.worldZ = fx[2] + fx[5] * steps >> 16;
                            Vertex hit = pool[2];
                            hit.worldX = 0;
                            hit.worldY = 0;
                            hit.worldZ = 0;
                            traceProjectile(fx, pool);
                            fx[0] += fx[3] * steps;
                            fx[1] += fx[4] * steps;
                            fx[2] += fx[5] * steps;
                            for (int p = 0; p < 5; p++) {
                                spawnSmoke(fx[0] + ((random.nextInt() & 0x1f) << 16), fx[1] + ((random.nextInt() & 0x1f) << 16),
                                        fx[2] + ((random.nextInt() & 0x1f) << 16), fx[7], 2);
                            }
                            aimGrenade(fx);
                            advance = false;
                        } else {
                            // Other shots trace one velocity step; the segment ends are whole
                            // units and the start vertex carries the velocity shifted right by the
                            // low byte of fx[8].
                            Vertex start = pool[0];
                            start.worldX = fx[0] >> 16;
                            start.worldY = fx[1] >> 16;
                            start.worldZ = fx[2] >> 16;
                            start.camX = fx[3] >> steps;
                            start.camY = fx[4] >> steps;
                            start.camZ = fx[5] >> steps;
                            Vertex end = pool[1];
                            end.worldX = fx[0] + fx[3] >> 16;
                            end.worldY = fx[1] + fx[4] >> 16;
                            end.worldZ = fx[2] + fx[5] >> 16;
                            Vertex hit = pool[2];
                            hit.worldX = 0;
                            hit.worldY = 0;
                            hit.worldZ = 0;
                            advance = true;
                        }
                        if (!advance) {
                            continue;
                        }
                        // The trace runs before the move, so a hit is found on the stretch the
                        // shot is about to cover; a hit sets fx[6] to 0, which frees the record.
                        traceProjectile(fx, pool);
                    }
                    // Kinds 1 and 2 and ordinary shots all move by their velocity here.
                    fx[0] += fx[3];
                    fx[1] += fx[4];
                    fx[2] += fx[5];
                }
            }
        }
    }

    /**
     * Counts down the life of each live effect slot; a slot that reaches zero is released and not
     * counted, and the index stays put so the next pass steps over it. The loop stops once
     * activeSlots live slots have been seen, so it relies on that count matching the table.
     */
    public static final void ageEffectSlots() {
        int[][] slots = effectSlots;
        int counted = 0;
        int slot = 0;
        while (counted < activeSlots) {
            if (slots[slot][4] <= 0) {
                slot++;
                continue;
            }
            slots[slot][4]--;
            if (slots[slot][4] <= 0) {
                activeSlots--;
                continue;
            }
            counted++;
            slot++;
        }
    }

    /**
     * Tests a shot's segment, segment[0] to segment[1], against the actors in the shot's sector,
     * then follows portals into the next sector until something is hit, a wall stops it, or the
     * far side is 999. Coordinates are whole units for the actor tests and 16.16 for the portal
     * and wall tests, so they are shifted back and forth each round. An actor hit applies damage
     * by actor type and may kill or break up the actor.
     */
    private static void traceProjectile(int[] shot, Vertex[] segment) {
        boolean hitActor = false;
        Actor[] all = actors;
        Vertex target = segment[2];
        Vertex start = segment[0];
        Vertex end = segment[1];
        // Bits 8 to 15 of shot[8] name the shooter, who is never tested.
        int owner = shot[8] >> 8 & 0xff;
        int sector = shot[7];
        int portal = -1;
        int victim = 0;
        int radius;
        // Grenades use the low byte of shot[8] as the radius itself; other shots use 1 shifted
        // left by it, so a value of 3 gives radius 8.
        if (shot[9] == -2) {
            radius = shot[8] & 0xff;
        } else {
            radius = 1 << (shot[8] & 0xff);
        }
        while (sector != 999) {
            // Every active, living actor in the sector is tested; when several are crossed, victim
            // ends as the highest index hit, not the nearest.
            for (int a = 0; a < actorCount; a++) {
                if (all[a].sector == sector && !all[a].dead && owner != a && all[a].active) {
                    Actor actor = all[a];
                    target.worldX = actor.posX >> 16;
                    target.worldY = actor.posY >> 16;
                    target.worldZ = actor.posZ >> 16;
                    target.radius = radius;
                    if (actor.type == 7) {
                        // the large enemy is tested against several body parts
                        for (int part = 0; part < 6; part++) {
                            // The part offsets come from a row of Projector.bossOffsets chosen by
                            // animation frame: frames up to 9 use row 0, frames 21 on use row 12,
                            // and frames 10 to 20 rows 1 to 11; each row holds six (y, z) pairs
                            // at the actor's position, and x is the actor's.
                            if (actor.animFrame <= 9) {
                                target.worldY = Projector.bossOffsets[0][part << 1];
                                target.worldX = actor.posX >> 16;
                                target.worldZ = Projector.bossOffsets[0][(part << 1) + 1];
                            } else if (actor.animFrame >= 21) {
                                target.worldY = Projector.bossOffsets[12][part << 1];
                                target.worldX = actor.posX >> 16;
                                target.worldZ = Projector.bossOffsets[12][(part << 1) + 1];
                            } else {
                                target.worldY = Projector.bossOffsets[actor.animFrame - 9][part << 1];
                                target.worldX = actor.posX >> 16;
                                target.worldZ = Projector.bossOffsets[actor.animFrame - 9][(part << 1) + 1];
                            }
                            // Frames 21 on use hit radius entry 7, earlier frames entry 3.
                            if (Projector.intersects(target, Projector.hitRadii[actor.animFrame >= 21 ? 7 : 3], start, end)) {
                                hitActor = true;
                                victim = a;
                            }
                        }
                        // The large actor skips the generic test below.
                        continue;
                    }
                    if (Projector.intersects(target, Projector.hitRadii[actor.type], start, end)) {
                        hitActor = true;
                        victim = a;
                    }
                }
            }
            // On a hit the segment end, converted to 16.16, is the impact point for seven
            // particles with red 70 to 240 thrown at random elevations 180 to 270.
            if (hitActor) {
                end.worldX <<= 16;
                end.worldY <<= 16;
                end.worldZ <<= 16;
                for (int p = 0; p < 7; p++) {
                    int hitX = end.worldX;
                    int hitY = end.worldY;
                    int hitZ = end.worldZ;
                    Projector.anglesToVector(tempVector, Math.abs(random.nextInt() % 91) + 180, Math.abs(random.nextInt() % 360));
                    int[] params = primitiveParams;
                    int[] position;
                    (position = sortKeys)[0] = hitX;
                    position[1] = hitY;
                    position[2] = hitZ;
                    params[0] = 1;
                    params[1] = sector;
                    params[2] = Math.abs(random.nextInt() & 1) + 4;
                    params[3] = 5;
                    params[4] = 3;
                    int red;
                    if ((red = Math.abs(random.nextInt() & 0xff) + 70) > 240) {
                        red = 240;
                    }
                    params[5] = red << 16;
                    Projector.spawnParticle(position, tempVector, params);
                }
                // Impact type 4 in the low byte of shot[10] adds a kind 0 slot, and a hit on the
                // player (victim 0) adds a kind 2 slot.
                if ((shot[10] & 0xff) == 4) {
                    addEffectSlot(end.worldX, end.worldY, end.worldZ, (byte) 0, (short) sector);
                }
                if (victim == 0) {
                    addEffectSlot(end.worldX, end.worldY, end.worldZ, (byte) 2, (short) sector);
                }
                // The shot is spent and its record freed.
                liveEffects--;
                shot[6] = 0;
                Actor actor = all[victim];
                Vertex impact = end;
                // Damage comes from bits 8 to 15 of shot[10]; on difficulty 2 non-player targets
                // take a flat 5 more, and every other case adds 1 to 16, so a base of 30 hits for
                // 31 to 46.
                int damage = shot[10] >> 8 & 0xff;
                if (Ai.difficulty == 2 && actor.type != 0) {
                    damage += 5;
                } else {
                    damage += Math.abs(random.nextInt() & 0xf) + 1;
                }
                switch (actor.type) {
                    // The player takes a quarter of the damage on difficulty 0 and half on
                    // difficulty 1, but never under 6, so 40 on difficulty 0 becomes 10; god mode
                    // takes nothing.
                    case 0:
                        LizardCanvas.playHurt();
                        if (!MenuScreen.showHints) {
                            if (Ai.difficulty == 0) {
                                damage >>= 2;
                            }
                            if (Ai.difficulty == 1) {
                                damage >>= 1;
                            }
                            if (damage < 6) {
                                damage = 6;
                            }
                            // Health is floored at 0 and killActor runs only when it went below 0.
                            actor.health -= damage;
                            if (actor.health < 0) {
                                actor.health = 0;
                                killActor(actor);
                            }
                            // Each hit lowers regenTick by 80; when that leaves it under 80 it is
                            // set to 80 and the method returns here.
                            if ((regenTick -= 80) < 80) {
                                regenTick = 80;
                                return;
                            }
                        }
                        break;
                    // Type 1 is sent toward the player on difficulty 1 or 2 when not yet alerted.
                    case 1:
                        if (Ai.difficulty > 0 && !actor.alerted) {
                            alertActor(actor);
                        }
                        actor.health -= damage;
                        if (actor.health <= 0) {
                            killCount++;
                            // In arena mode a kill drops at most one pickup per wave: the type is
                            // lastDropWave + 25 and the current wave is then remembered, so with
                            // lastDropWave 0 a kill in wave 2 tries type 25. Both values start at
                            // 0, so kills in the first wave drop nothing.
                            if (LizardCanvas.timeTrial && lastDropWave != currentWave && dropPickup(lastDropWave + 25, actor)) {
                                lastDropWave = (byte) currentWave;
                            }
                            // Every normal kill here sets state 4 with frame -1; explodeActor then
                            // replaces the body with debris when health is low enough.
                            actor.dead = true;
                            actor.state = 4;
                            actor.frame = -1;
                            explodeActor(actor);
                            return;
                        }
                        break;
                    case 2:
                        // Type 2 is alerted only by the player's own shots, owner 0.
                        if ((shot[8] >> 8 & 0xff) == 0) {
                            alertActor(actor);
                        }
                        actor.health -= damage;
                        if (actor.health <= 0) {
                            if (LizardCanvas.timeTrial && lastDropWave != currentWave && dropPickup(lastDropWave + 25, actor)) {
                                lastDropWave = (byte) currentWave;
                            }
                            killCount++;
                            actor.dead = true;
                            actor.state = 4;
                            actor.frame = -1;
                            explodeActor(actor);
                            return;
                        }
                        break;
                    // Type 3 is marked dead with no kill count, state change or debris.
                    case 3:
                        actor.health -= damage;
                        if (actor.health <= 0) {
                            actor.dead = true;
                            return;
                        }
                        break;
                    case 4:
                        actor.health -= damage;
                        if (actor.health <= 0) {
                            actor.dead = true;
                            explodeActor(actor);
                            return;
                        }
                        break;
                    // On level 5 type 5 cannot be hurt: each hit removes 1, and when health mod 8
                    // reaches 1, seven hits from 2000, message 0 is shown and health refills.
                    case 5:
                        if (LizardCanvas.gameMode == 5) {
                            actor.health--;
                            if ((actor.health & 7) == 1) {
                                MenuScreen.showMessage((byte) 0);
                                messageShown = true;
                                LizardCanvas.hintVisible = false;
                                actor.health = maxHealth[actor.type];
                            }
                            return;
                        }
                        // Elsewhere type 5 ignores hits in states 4 and 7, and in state 5 below
                        // 200 health only weapon 6 hurts it. Falling under a quarter of max health
                        // (500) outside state 5 switches it to state 4, and going below 0 in state
                        // 5 kills it with state 6.
                        if (actor.state != 4 && actor.state != 7) {
                            if (actor.health < 200 && actor.state == 5 && currentWeapon != 6) {
                                break;
                            }
                            actor.health -= damage;
                            if (actor.health < maxHealth[5] >> 2 && actor.state != 5) {
                                actor.frame = -1;
                                actor.state = 4;
                            }
                            if (actor.health < 0 && actor.state == 5) {
                                actor.dead = true;
                                actor.state = 6;
                                actor.frame = -1;
                                return;
                            }
                            break;
                        }
                        return;
                    // Type 6 is alerted on every hit, the killing one included.
                    case 6:
                        actor.health -= damage;
                        if (actor.health <= 0) {
                            killCount++;
                            if (LizardCanvas.timeTrial && lastDropWave != currentWave && dropPickup(lastDropWave + 25, actor)) {
                                lastDropWave = (byte) currentWave;
                            }
                            actor.dead = true;
                            actor.state = 4;
                            actor.frame = -1;
                            explodeActor(actor);
                        }
                        alertActor(actor);
                        return;
                    case 7:
                        actor.health -= damage;
                        if (actor.health <= 0) {
                            actor.dead = true;
                            actor.state = 4;
                            actor.frame = -1;
                            explodeActor(actor);
                        }
                        // Type 7 sheds a debris piece whenever its remaining health is a multiple
                        // of 4.
                        if ((actor.health & 3) == 0) {
                            spawnDebris(impact.worldX, impact.worldY, impact.worldZ, actor.sector, false);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // No actor hit: switch to 16.16 and look for a portal the segment crosses, passing the
            // previous portal so the shot does not go back through it.
            start.worldX <<= 16;
            start.worldY <<= 16;
            start.worldZ <<= 16;
            end.worldX <<= 16;
            end.worldY <<= 16;
            end.worldZ <<= 16;
            if ((portal = Projector.findPortal(sector, start, end, portal)) == -1) {
                // No portal crossed: the shot stays in this sector. A wall hit adds seven sparks
                // and an impact slot (kind 0 for impact type 4, else kind 1) and frees the shot;
                // without one it flies on next tick.
                shot[7] = sector;
                if (Projector.findWall(sector, start, end) != -1) {
                    for (int p = 0; p < 7; p++) {
                        int hitX = end.worldX;
                        int hitY = end.worldY;
                        int hitZ = end.worldZ;
                        Projector.anglesToVector(tempVector, Math.abs(random.nextInt() % 91) + 180, Math.abs(random.nextInt() % 360));
                        int[] params = primitiveParams;
                        int[] position;
                        (position = sortKeys)[0] = hitX;
                        position[1] = hitY;
                        position[2] = hitZ;
                        params[0] = 2;
                        params[1] = sector;
                        params[2] = Math.abs(random.nextInt() % 2) + 4;
                        params[3] = 10;
                        params[4] = 2;
                        int green;
                        if ((green = Math.abs(random.nextInt() & 0xff) + 100) > 255) {
                            green = 255;
                        }
                        params[5] = 0xff0000 | green << 8;
                        Projector.spawnParticle(position, tempVector, params);
                    }
                    addEffectSlot(end.worldX, end.worldY, end.worldZ, (byte) ((shot[10] & 0xff) == 4 ? 0 : 1), (short) sector);
                    liveEffects--;
                    shot[6] = 0;
                    return;
                }
                return;
            }
            // Continue in the sector on the other side and return the segment to whole units for
            // the actor tests.
            if (portals[portal].frontSector == sector) {
                sector = portals[portal].backSector;
            } else {
                sector = portals[portal].frontSector;
            }
            start.worldX >>= 16;
            start.worldY >>= 16;
            start.worldZ >>= 16;
            end.worldX >>= 16;
            end.worldY >>= 16;
            end.worldZ >>= 16;
        }
    }

    /**
     * Brings an actor of the given type in at (x, y, z): the first slot from index 1 that has that
     * type and is inactive or below -55 health is reset and turned toward the player, so index 0,
     * the player, is never used. With no such slot an actor of that type the player cannot see is
     * moved there with full health; false means neither was found.
     */
    private static boolean spawnActor(int type, int x, int y, int z) {
        Actor[] all = actors;
        int index = 1;
        Actor actor;
        while (true) {
            if (index >= actorCount) {
                // no free slot: move an actor of this type that the player cannot see
                for (int other = 1; other < actorCount; other++) {
                    Actor candidate;
                    if ((candidate = all[other]).type == type && !Ai.canSee(candidate, actors[0])) {
                        candidate.health = maxHealth[type];
                        candidate.posX = x;
                        candidate.posY = y;
                        candidate.posZ = z;
                        tempVector[0] = 0;
                        tempVector[1] = 0;
                        tempVector[2] = 0;
                        candidate.velocity[0] = 0;
                        candidate.velocity[1] = 0;
                        candidate.velocity[2] = 0;
                        Projector.placeActor(candidate);
                        return true;
                    }
                }
                return false;
            }
            // Health under -55 also counts as free; decayCorpse keeps lowering a dead actor's
            // health.
            if ((!(actor = all[index]).active || actor.health < -55) && actor.type == type) {
                break;
            }
            index++;
        }
        actor.dead = false;
        actor.active = true;
        actor.health = maxHealth[type];
        actor.state = 0;
        actor.frame = 0;
        actor.animFrame = 0;
        actor.awake = true;
        actor.dormant = false;
        actor.posX = x;
        actor.posY = y;
        actor.posZ = z;
        tempVector[0] = 0;
        tempVector[1] = 0;
        tempVector[2] = 0;
        actor.velocity[0] = 0;
        actor.velocity[1] = 0;
        actor.velocity[2] = 0;
        Projector.placeActor(actor);
        // Turns the actor toward the player, then clears its move vector.
        Ai.steerTo(actor, actors[0].posX, actors[0].posY, 40, 10);
        actor.move[0] = 0;
        actor.move[1] = 0;
        return true;
    }

    /**
     * Updates the view once per frame: follows the living player's eye with head bob and automatic
     * pitch, or sinks and tilts after death, then applies and decays the turn velocities and keeps
     * the angles in range.
     */
    static final void updateCamera() {
        Actor player;
        if (!(player = actors[0]).dead) {
            if (!Dialog.visible) {
                cameraSector = player.sector;
                cameraPos[0] = player.posX;
                cameraPos[1] = player.posY;
                // The eye sits 35 units (2293760 in 16.16) above the player's position.
                cameraPos[2] = player.posZ + 2293760;
                // While moving, the bob offset steps by bobStep and bounces off 0 and 16: from 12
                // with step 4 it reaches 16, the step flips to -4 and the offset is pulled back to
                // 8. When still, it sinks back to 0.
                if (bobPending) {
                    bobOffset += bobStep;
                    if (16 <= bobOffset || bobOffset <= 0) {
                        bobStep = (byte) -bobStep;
                        bobOffset += bobStep << 1;
                    }
                    bobPending = false;
                } else {
                    if (bobStep < 0) {
                        bobStep = (byte) -bobStep;
                    }
                    if (bobOffset > 0) {
                        bobOffset -= bobStep;
                    }
                    if (bobOffset < 0) {
                        bobOffset = 0;
                    }
                }
                // The bob offset is in whole units.
                cameraPos[2] += bobOffset << 16;
                boolean aimed;
                if (!cameraFree) {
                    // tilt towards the nearest enemy marked during the last frame
                    Actor[] all;
                    Actor self = (all = actors)[0];
                    int nearest = 0;
                    byte mark = 0;
                    boolean found = false;
                    // Each marked living actor is compared by Manhattan distance and the nearest
                    // one's mark decides: 1 adds a degree to tilt, 2 takes one, 3 holds it. Every
                    // mark is cleared, so only the last drawn frame counts.
                    for (int a = 1; a < actorCount; a++) {
                        if (!all[a].dead && aimMarks[a] > 0) {
                            Actor other;
                            int distance = Math.abs((other = all[a]).posX - self.posX) + Math.abs(other.posY - self.posY)
                                    + Math.abs(other.posZ - self.posZ);
                            if (!found) {
                                nearest = distance;
                                mark = aimMarks[a];
                                found = true;
                            } else if (distance < nearest) {
                                nearest = distance;
                                mark = aimMarks[a];
                            }
                        }
                        aimMarks[a] = 0;
                    }
                    if (mark == 1) {
                        tilt++;
                    }
                    if (mark == 2) {
                        tilt--;
                    }
                    aimed = found;
                } else {
                    aimed = true;
                }
                // With nothing marked and free look off, tilt eases toward 270 by 2 per frame
                // without overshooting.
                if (!aimed) {
                    if (tilt < 270 && (tilt += 2) > 270) {
                        tilt = 270;
                    }
                    if (tilt > 270 && (tilt -= 2) < 270) {
                        tilt = 270;
                    }
                }
            }
        } else {
            // After death the eye sinks 2 units per frame toward the body and the view tilts 5
            // degrees per frame, held at 180 by the clamp below.
            if (cameraPos[2] > player.posZ) {
                cameraPos[2] -= 131072;
            }
            tilt -= 5;
        }
        // Turn velocities lose 1 per frame while the key is held and 8 once it is released,
        // stopping at 0, so a released yawSpeed of 20 goes 12, 4, 0.
        if (yawSpeed > 0) {
            if (yawHeld) {
                yawSpeed--;
            } else if ((yawSpeed -= 8) < 0) {
                yawSpeed = 0;
            }
        }
        if (yawSpeed < 0) {
            if (yawHeld) {
                yawSpeed++;
            } else if ((yawSpeed += 8) > 0) {
                yawSpeed = 0;
            }
        }
        if (pitchSpeed > 0) {
            if (pitchHeld) {
                pitchSpeed--;
            } else if ((pitchSpeed -= 8) < 0) {
                pitchSpeed = 0;
            }
        }
        if (pitchSpeed < 0) {
            if (pitchHeld) {
                pitchSpeed++;
            } else if ((pitchSpeed += 8) > 0) {
                pitchSpeed = 0;
            }
        }
        // During a dialog the view does not turn.
        if (!Dialog.visible) {
            heading += yawSpeed;
            tilt += pitchSpeed;
        }
        // Heading wraps once, enough for any step under 360; tilt is clamped to 180 to 359
        // instead.
        if (heading < 0) {
            heading += 360;
        }
        if (heading >= 360) {
            heading -= 360;
        }
        if (tilt >= 360) {
            tilt = 359;
        }
        if (tilt < 180) {
            tilt = 180;
        }
        // The held flags last one frame, so input must call turnLeft, turnRight, pitchUp or
        // pitchDown again before the next update.
        yawHeld = false;
        pitchHeld = false;
    }

    /**
     * Free look switches only while the player is alive; the drag values are reset either way.
     */
    static void toggleFreeLook() {
        if (actors != null && !actors[0].dead) {
            cameraFree = !cameraFree;
        }
        LizardCanvas.reservedX = 0;
        LizardCanvas.reservedY = 0;
    }

    /**
     * Starts a weapon change when no reload or switch is running. A negative slot cycles to the
     * next unlocked slot; any other value steps until it reaches that slot without checking that
     * it is unlocked. Either search stops after 12 steps. The change takes effect when
     * finishSwitch brings switchTimer from 8 down to 4.
     */
    public static final void switchWeapon(byte slot) {
        if (reloadTimer == 0 && switchTimer == 0) {
            switchTimer = 8;
            int tries = 0;
            if (slot < 0) {
                do {
                    if (++selectedSlot > 6) {
                        selectedSlot = 0;
                    }
                } while (unlocked[selectedSlot] != 1 && ++tries != 12);
            } else {
                do {
                    if (++selectedSlot > 6) {
                        selectedSlot = 0;
                    }
                } while (selectedSlot != slot && ++tries != 12);
            }
            pendingWeapon = selectedSlot;
        }
    }

    /**
     * Scales each channel to 53/256 of its value and adds a fixed amount per channel, so black
     * becomes (45, 29, 8) and white (98, 82, 61). Only the first 208080 pixels, 578 rows, change.
     */
    static final void tintScreen() {
        int[] pixels = renderSurface;
        int index = 208080;
        while (--index >= 0) {
            int color = pixels[index];
            pixels[index] = (color >> 16 & 0xff) * 53 + 11607 >> 8 << 16 | (color >> 8 & 0xff) * 53 + 7632 >> 8 << 8
                    | (color & 0xff) * 53 + 2279 >> 8;
        }
    }

    /**
     * Throws one debris piece in a random direction with elevation 180 to 270 and heading 0 to
     * 359. params[0] carries -2000 to -2002 at random, or -2002 when heavy, the range
     * updateEffects moves as bouncing debris and drawSprites draws as object models 1 to 3. Speed
     * 100, a random spin and white colour go with it.
     */
    public static final void spawnDebris(int x, int y, int z, int sector, boolean heavy) {
        Projector.anglesToVector(tempVector, Math.abs(random.nextInt() % 91) + 180, Math.abs(random.nextInt() % 360));
        int[] params = primitiveParams;
        int[] position;
        (position = sortKeys)[0] = x;
        position[1] = y;
        position[2] = z;
        params[0] = -2000 - Math.abs(random.nextInt() % 3);
        if (heavy) {
            params[0] = -2002;
        }
        params[1] = sector;
        params[2] = 100;
        params[3] = 400;
        params[4] = Math.abs(random.nextInt() % 359);
        params[5] = 16777215;
        Projector.spawnEffect(position, tempVector, params);
    }

    /**
     * Spawns a motionless kind 4 particle of the given size, coloured red 0 to 160 over full
     * green.
     */
    private static void spawnSmoke(int x, int y, int z, int sector, int size) {
        int[] params = primitiveParams;
        int[] position = sortKeys;
        tempVector[0] = 0;
        tempVector[1] = 0;
        tempVector[2] = 0;
        position[0] = x;
        position[1] = y;
        position[2] = z;
        params[0] = 4;
        params[1] = sector;
        params[2] = Math.abs(random.nextInt() & 1) + 4;
        params[3] = size;
        params[4] = 3;
        int red;
        if ((red = Math.abs(random.nextInt() & 0xff)) > 160) {
            red = 160;
        }
        params[5] = red << 16 | 0xff00;
        Projector.spawnParticle(position, tempVector, params);
    }

    /**
     * Shows the first hidden sprite of the given pickup type at the actor's position and sector,
     * with types 30 and up replaced by 24. Nothing drops for actors in sectors 11, 12, 13, 16 or
     * 18, the sectors updateTimers pushes actors through. Returns whether a sprite was shown.
     */
    private static boolean dropPickup(int type, Actor actor) {
        if (type >= 30) {
            type = 24;
        }
        LevelObject[] all = sprites;
        for (int i = 0; i < spriteCount; i++) {
            if (all[i].type == type && !all[i].visible && actor.sector != 18 && actor.sector != 16 && actor.sector != 13
                    && actor.sector != 12 && actor.sector != 11) {
                all[i].visible = true;
                all[i].posX = actor.posX;
                all[i].posY = actor.posY;
                all[i].posZ = actor.posZ;
                all[i].sector = actor.sector;
                return true;
            }
        }
        return false;
    }

    /**
     * Darkens rows firstRow to firstRow + rowCount - 1 toward a fixed tint: red becomes (r + 198)
     * / 2, green (g + 103) / 2 and blue (b + 1) / 2, so black turns (99, 51, 0) and white (226,
     * 179, 128).
     */
    static final void dimRows(int firstRow, int rowCount) {
        int end = (firstRow + rowCount) * 360;
        int[] pixels = renderSurface;
        for (int i = firstRow * 360; i < end; i++) {
            int color = pixels[i];
            pixels[i] = ((color & 0xff0000) + 12976128 >> 17 << 16) + ((color & 0xff00) + 26368 >> 9 << 8)
                    + ((color & 0xff) + 1 >> 1);
        }
    }

    /**
     * Drops one or two animation frames per actor type: 7 for types 1 and 6, 7 and 9 for type 2, 5
     * for type 3 and 9 for type 5. Actors hold the same arrays as their type's ActorModel
     * through bindActorModels, so nulling an entry on either side clears it for both.
     */
    private static void clearSpriteCache() {
        for (int a = 0; a < actorCount; a++) {
            switch (actors[a].type) {
                case 1:
                    actors[a].frameVertices[7] = null;
                    actors[a].frameNormals[7] = null;
                    break;
                case 2:
                    actors[a].frameVertices[7] = null;
                    actors[a].frameNormals[7] = null;
                    actors[a].frameVertices[9] = null;
                    actors[a].frameNormals[9] = null;
                    break;
                case 3:
                    actors[a].frameVertices[5] = null;
                    actors[a].frameNormals[5] = null;
                    break;
                case 5:
                    actors[a].frameVertices[9] = null;
                    actors[a].frameNormals[9] = null;
                    break;
                case 6:
                    actors[a].frameVertices[7] = null;
                    actors[a].frameNormals[7] = null;
                    break;
                default:
                    break;
            }
        }
        if (actorTypeUsed[1]) {
            actorModels[1].frameVertices[7] = null;
            actorModels[1].frameNormals[7] = null;
        }
        if (actorTypeUsed[2]) {
            actorModels[2].frameVertices[7] = null;
            actorModels[2].frameNormals[7] = null;
            actorModels[2].frameVertices[9] = null;
            actorModels[2].frameNormals[9] = null;
        }
        if (actorTypeUsed[3]) {
            actorModels[3].frameVertices[5] = null;
            actorModels[3].frameNormals[5] = null;
        }
        if (actorTypeUsed[5]) {
            actorModels[5].frameVertices[9] = null;
            actorModels[5].frameNormals[9] = null;
        }
        if (actorTypeUsed[6]) {
            actorModels[6].frameVertices[7] = null;
            actorModels[6].frameNormals[7] = null;
        }
    }

    /**
     * Releases every per-level buffer and table, reporting progress to the loader in steps of ten,
     * then asks the runtime to collect garbage. Level data read after this and before the next
     * startLevel throws on the null references.
     */
    public static final void unloadLevel() {
        renderSurface = null;
        MenuScreen.canvas.setProgress(10);
        clearTempBuffers();
        MenuScreen.canvas.setProgress(20);
        faceOrder = null;
        sortScratch = null;
        sortKeys = null;
        primitiveParams = null;
        portalBounds = null;
        vertexScratch = null;
        vertexPool = null;
        reciprocals = null;
        clipReciprocals = null;
        projected = null;
        cameraPos = null;
        tempVector = null;
        effects = null;
        effectSlots = null;
        aimMarks = null;
        tintedPalette = null;
        MenuScreen.canvas.setProgress(30);
        levelFlags = null;
        tileData = null;
        sectorFlags = null;
        liftHeights = null;
        planeNormals = null;
        sectors = null;
        lightPositions = null;
        MenuScreen.canvas.setProgress(40);
        modelDefs = null;
        sprites = null;
        MenuScreen.canvas.setProgress(50);
        actorModels = null;
        actors = null;
        MenuScreen.canvas.setProgress(60);
        Dialog.release();
        MenuScreen.canvas.setProgress(70);
        texturePixels = null;
        texturePalettes = null;
        hudPalette = null;
        tilePixels = null;
        frameRects = null;
        MenuScreen.canvas.setProgress(80);
        tempSprite = null;
        messages = null;
        MenuScreen.canvas.setProgress(90);
        Dialog.release();
        MenuScreen.canvas.setProgress(100);
        MenuScreen.canvas.setProgress(101);
        System.gc();
    }

    /**
     * The used-flags only matter while resources load; startLevel clears them once loading is
     * done.
     */
    private static void clearTempBuffers() {
        textureUsed = null;
        objectTypeUsed = null;
        actorTypeUsed = null;
    }

    /**
     * Drives arena spawning and conveyor sectors. The wave is (seconds / 30) mod 6, so 95 seconds
     * is wave 3 and the cycle repeats every three minutes. Each time elapsed seconds pass
     * nextWaveTime both spawn intervals shrink by 5, down to 0. When spawnTimer runs out the wave
     * picks the next interval and spawns one small enemy in waves 0 and 1, plus a type 6 in waves
     * 2 and 3, plus a type 2 in waves 4 and 5.
     */
    public static final void updateTimers() {
        int seconds;
        currentWave = (short) ((seconds = LizardCanvas.elapsedMillis / 1000) / 30 % 6);
        if (seconds > nextWaveTime) {
            nextWaveTime += 60;
            spawnIntervalA -= 5;
            spawnIntervalB -= 5;
            if (spawnIntervalA < 0) {
                spawnIntervalA = 0;
            }
            if (spawnIntervalB < 0) {
                spawnIntervalB = 0;
            }
        }
        if (--spawnTimer <= 0) {
            switch (currentWave) {
                case 0:
                    {
                        spawnTimer = spawnIntervalA;
                        if ((animPos += 2) > 9) {
                            animPos = 0;
                        }
                        // Small enemies appear at the next of five points at height 58 units; the
                        // larger ones share one of three points at 980 units.
                        spawnActor(1, handPositions[animPos] << 16, handPositions[animPos + 1] << 16, 3801088);
                        break;
                    }
                case 1:
                    {
                        spawnTimer = spawnIntervalB;
                        if ((animPos += 2) > 9) {
                            animPos = 0;
                        }
                        spawnActor(1, handPositions[animPos] << 16, handPositions[animPos + 1] << 16, 3801088);
                        break;
                    }
                case 2:
                    {
                        spawnTimer = spawnIntervalA;
                        if ((animPos += 2) > 9) {
                            animPos = 0;
                        }
                        spawnActor(1, handPositions[animPos] << 16, handPositions[animPos + 1] << 16, 3801088);
                        spawnActor(6, ringPositions[animPos % 3 << 1] << 16, ringPositions[(animPos % 3 << 1) + 1] << 16, 64225280);
                        break;
                    }
                case 3:
                    {
                        spawnTimer = spawnIntervalB;
                        if ((animPos += 2) > 9) {
                            animPos = 0;
                        }
                        spawnActor(1, handPositions[animPos] << 16, handPositions[animPos + 1] << 16, 3801088);
                        spawnActor(6, ringPositions[animPos % 3 << 1] << 16, ringPositions[(animPos % 3 << 1) + 1] << 16, 64225280);
                        break;
                    }
                case 4:
                    {
                        spawnTimer = spawnIntervalA;
                        if ((animPos += 2) > 9) {
                            animPos = 0;
                        }
                        spawnActor(1, handPositions[animPos] << 16, handPositions[animPos + 1] << 16, 3801088);
                        spawnActor(6, ringPositions[animPos % 3 << 1] << 16, ringPositions[(animPos % 3 << 1) + 1] << 16, 64225280);
                        spawnActor(2, ringPositions[animPos % 3 << 1] << 16, ringPositions[(animPos % 3 << 1) + 1] << 16, 64225280);
                        break;
                    }
                case 5:
                    {
                        spawnTimer = spawnIntervalB;
                        if ((animPos += 2) > 9) {
                            animPos = 0;
                        }
                        spawnActor(1, handPositions[animPos] << 16, handPositions[animPos + 1] << 16, 3801088);
                        spawnActor(6, ringPositions[animPos % 3 << 1] << 16, ringPositions[(animPos % 3 << 1) + 1] << 16, 64225280);
                        spawnActor(2, ringPositions[animPos % 3 << 1] << 16, ringPositions[(animPos % 3 << 1) + 1] << 16, 64225280);
                        break;
                    }
                default:
                    break;
            }
        }
        // Actors in sectors 11 and 12, 13, 16 and 18 have their move set to one unit along -y, +x,
        // -x and +y respectively on every call.
        for (Actor a : actors) {
            switch (a.sector) {
                case 11:
                case 12:
                    a.move[0] = 0;
                    a.move[1] = -65536;
                    break;
                case 13:
                    a.move[0] = 65536;
                    a.move[1] = 0;
                    break;
                case 16:
                    a.move[0] = -65536;
                    a.move[1] = 0;
                    break;
                case 18:
                    a.move[0] = 0;
                    a.move[1] = 65536;
                    break;
                default:
                    break;
            }
        }
    }

    // walks the portals of a sector, clips each one against the view and records the visible screen bounds
    public static final void tracePortals(int[] screenBounds, int sectorIndex) {
        // Each call gets its own bounds array because it recurses into the next sector with this
        // portal's clipped window.
        int[] bounds = new int[4];
        int portalIndex = sectors[sectorIndex].portalCount;
        int[] out = portalBounds;
        while (--portalIndex >= 0) {
            Portal portal = portals[sectors[sectorIndex].portals[portalIndex]];
            short nextSector;
            // A portal already crossed this frame is skipped; renderScene clears the flags.
            if (portal.visited) {
                nextSector = -1;
            } else {
                Vertex[] clipIn = vertexScratch;
                Vertex[] clipOut = vertexPool;
                int[] eye = cameraPos;
                // Corners are taken in the order 3, 1, 0, 2 so they run around the portal's edge
                // for clipping.
                clipIn[0] = portal.corners[3];
                clipIn[1] = portal.corners[1];
                clipIn[2] = portal.corners[0];
                clipIn[3] = portal.corners[2];
                int distance;
                // The portal is axis-aligned along axis 1, 2 or 3. Only when the eye is below the
                // largest corner coordinate on both other axes is the distance along the portal's
                // axis measured; otherwise it counts as far (9830401). Within 150 units (9830400
                // in 16.16) the portal is not clipped and keeps the parent window.
                switch (distance = portal.axis) {
                    case 1:
                        if (Math.max(clipIn[0].worldY, Math.max(clipIn[1].worldY, clipIn[2].worldY)) > eye[1]
                                && Math.max(clipIn[0].worldZ, Math.max(clipIn[1].worldZ, clipIn[2].worldZ)) > eye[2]) {
                            distance = Math.abs(eye[distance - 1] - clipIn[0].worldX);
                            break;
                        }
                        distance = 9830401;
                        break;
                    case 2:
                        if (Math.max(clipIn[0].worldX, Math.max(clipIn[1].worldX, clipIn[2].worldX)) > eye[0]
                                && Math.max(clipIn[0].worldZ, Math.max(clipIn[1].worldZ, clipIn[2].worldZ)) > eye[2]) {
                            distance = Math.abs(eye[distance - 1] - clipIn[0].worldY);
                            break;
                        }
                        distance = 9830401;
                        break;
                    case 3:
                        if (Math.max(clipIn[0].worldY, Math.max(clipIn[1].worldY, clipIn[2].worldY)) > eye[1]
                                && Math.max(clipIn[0].worldX, Math.max(clipIn[1].worldX, clipIn[2].worldX)) > eye[0]) {
                            distance = Math.abs(eye[distance - 1] - clipIn[0].worldZ);
                            break;
                        }
                        distance = 9830401;
                        break;
                    default:
                        break;
                }
                // Far enough: the corners go to view space and are clipped against the window's
                // left and right planes, then Portal handles the two vertical ones.
                if (distance > 9830400) {
                    for (int v = 3; v >= 0; v--) {
                        Projector.transform(clipIn[v]);
                    }
                    int far = screenBounds[2];
                    int[] inverse = clipReciprocals;
                    int count = 0;
                    int[] next = nextIndex;
                    int focalLength = focal;
                    // A corner is inside the left plane when camX * focal + camZ * left extent is
                    // at least 0. An edge that changes sign gets a new corner: with sides 30 and
                    // -10 the weights are 10 and 30 times 262144 / 40, so the new point lies three
                    // quarters of the way along the edge.
                    for (int edge = 0; edge < 4; edge++) {
                        Vertex from = clipIn[edge];
                        Vertex to = clipIn[next[edge + 36]];
                        int fromSide = (int) ((long) from.camX * focalLength + (long) from.camZ * far >> 24);
                        int toSide = (int) ((long) to.camX * focalLength + (long) to.camZ * far >> 24);
                        Vertex dest = clipOut[count];
                        if (fromSide >= 0) {
                            dest.camX = from.camX;
                            dest.camY = from.camY;
                            dest.camZ = from.camZ;
                            dest.texU = from.texU;
                            dest.texV = from.texV;
                            count++;
                            dest = clipOut[count];
                        }
                        long fromWeight;
                        long toWeight;
                        if (toSide - fromSide > 0) {
                            fromWeight = toSide * inverse[toSide - fromSide];
                            toWeight = -fromSide * inverse[toSide - fromSide];
                        } else {
                            fromWeight = -toSide * inverse[fromSide - toSide];
                            toWeight = fromSide * inverse[fromSide - toSide];
                        }
                        if (fromSide > 0 && toSide < 0 || toSide > 0 && fromSide < 0) {
                            dest.camX = (int) (from.camX * fromWeight + to.camX * toWeight >> 18);
                            dest.camY = (int) (from.camY * fromWeight + to.camY * toWeight >> 18);
                            dest.camZ = (int) (from.camZ * fromWeight + to.camZ * toWeight >> 18);
                            dest.texU = (short) (int) (from.texU * fromWeight + to.texU * toWeight >> 18);
                            dest.texV = (short) (int) (from.texV * fromWeight + to.texV * toWeight >> 18);
                            count++;
                        }
                    }
                    int sideCount = count;
                    if (count == 0) {
                        nextSector = -1;
                    } else {
                        int near = screenBounds[3];
                        int clipped = 0;
                        // nextIndex from row count * 9 gives each corner's successor with
                        // wrap-around, so for four corners 1, 2, 3, 0.
                        int base = sideCount * 9;
                        for (int edge = 0; edge < sideCount; edge++) {
                            Vertex from = clipOut[edge];
                            Vertex to = clipOut[next[base + edge]];
                            // Right plane: inside when -camX * focal + camZ * right extent is at
                            // least 0; the result goes back into clipIn.
                            int fromSide = (int) ((long) from.camX * -focalLength + (long) from.camZ * near >> 24);
                            int toSide = (int) ((long) to.camX * -focalLength + (long) to.camZ * near >> 24);
                            Vertex dest = clipIn[clipped];
                            if (fromSide >= 0) {
                                dest.camX = from.camX;
                                dest.camY = from.camY;
                                dest.camZ = from.camZ;
                                dest.texU = from.texU;
                                dest.texV = from.texV;
                                clipped++;
                                dest = clipIn[clipped];
                            }
                            long fromWeight;
                            long toWeight;
                            if (toSide - fromSide > 0) {
                                fromWeight = toSide * inverse[toSide - fromSide];
                                toWeight = -fromSide * inverse[toSide - fromSide];
                            } else {
                                fromWeight = -toSide * inverse[fromSide - toSide];
                                toWeight = fromSide * inverse[fromSide - toSide];
                            }
                            if (fromSide > 0 && toSide < 0 || toSide > 0 && fromSide < 0) {
                                dest.camX = (int) (from.camX * fromWeight + to.camX * toWeight >> 18);
                                dest.camY = (int) (from.camY * fromWeight + to.camY * toWeight >> 18);
                                dest.camZ = (int) (from.camZ * fromWeight + to.camZ * toWeight >> 18);
                                dest.texU = (short) (int) (from.texU * fromWeight + to.texU * toWeight >> 18);
                                dest.texV = (short) (int) (from.texV * fromWeight + to.texV * toWeight >> 18);
                                clipped++;
                            }
                        }
                        if (clipped == 0) {
                            nextSector = -1;
                        } else {
                            int remaining;
                            // The other two planes use the window's down and up extents; an empty
                            // result at any stage means the sector behind is not visible through
                            // this portal.
                            if ((remaining = Portal.clipPlaneNeg(clipOut, clipIn, screenBounds[1], clipped)) == 0) {
                                nextSector = -1;
                            } else {
                                int visible;
                                if ((visible = Portal.clipPlanePos(clipIn, clipOut, screenBounds[0], remaining)) == 0) {
                                    nextSector = -1;
                                } else {
                                    // The clipped polygon is projected and its screen box turned
                                    // into extents from the centre (180, 290); a box from x 100 to
                                    // 250 gives left 81 and right 71.
                                    for (int v = visible - 1; v >= 0; v--) {
                                        Projector.project(clipIn[v]);
                                    }
                                    short maxY = clipIn[0].screenY;
                                    short minY = clipIn[0].screenY;
                                    short maxX = clipIn[0].screenX;
                                    short minX = clipIn[0].screenX;
                                    for (int v = visible - 1; v > 0; v--) {
                                        if (maxX < clipIn[v].screenX) {
                                            maxX = clipIn[v].screenX;
                                        }
                                        if (minX > clipIn[v].screenX) {
                                            minX = clipIn[v].screenX;
                                        }
                                        if (maxY < clipIn[v].screenY) {
                                            maxY = clipIn[v].screenY;
                                        }
                                        if (minY > clipIn[v].screenY) {
                                            minY = clipIn[v].screenY;
                                        }
                                    }
                                    out[outputIndex] = 290 - minY;
                                    out[outputIndex + 1] = maxY - 290 + 1;
                                    out[outputIndex + 2] = 180 - minX + 1;
                                    out[outputIndex + 3] = maxX - 180 + 1;
                                    // The record names the sector on the other side from the one
                                    // being traced, and the portal is marked crossed.
                                    if (portal.frontSector == sectorIndex) {
                                        out[outputIndex + 4] = portal.backSector;
                                        outputIndex += 5;
                                        portal.visited = true;
                                        nextSector = portal.backSector;
                                    } else {
                                        out[outputIndex + 4] = portal.frontSector;
                                        outputIndex += 5;
                                        portal.visited = true;
                                        nextSector = portal.frontSector;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // the camera is close to the portal: keep the parent bounds
                    portal.visited = true;
                    out[outputIndex] = screenBounds[0];
                    out[outputIndex + 1] = screenBounds[1];
                    out[outputIndex + 2] = screenBounds[2];
                    out[outputIndex + 3] = screenBounds[3];
                    if (portal.frontSector == sectorIndex) {
                        out[outputIndex + 4] = portal.backSector;
                        outputIndex += 5;
                        nextSector = portal.backSector;
                    } else {
                        out[outputIndex + 4] = portal.frontSector;
                        outputIndex += 5;
                        nextSector = portal.frontSector;
                    }
                }
            }
            if (nextSector >= 0) {
                // When the sector behind holds a resting lift (flag 1) or has a negative flag, its
                // first two portals are marked crossed so the walk does not continue through them.
                if (nextSector < 999 && (sectorFlags[nextSector] == 1 || sectorFlags[nextSector] < 0)) {
                    portals[sectors[nextSector].portals[0]].visited = true;
                    portals[sectors[nextSector].portals[1]].visited = true;
                }
                int last = outputIndex - 5;
                bounds[0] = out[last];
                bounds[1] = out[last + 1];
                bounds[2] = out[last + 2];
                bounds[3] = out[last + 3];
                // A far side of 999 is recorded as -1 and not followed.
                if (out[last + 4] == 999) {
                    out[last + 4] = -1;
                    continue;
                }
                // Recurses with the new window; the visited flags bound the depth, and
                // portalBounds holds at most 40 records.
                tracePortals(bounds, nextSector);
            }
        }
    }

    public static final void renderScene(int[] bounds) {
        // Plane 0 keeps points in front of the eye and planes 1 to 4 are the top, bottom, left and
        // right sides, whose third component each record overwrites.
        int[][] planes = {{0, 0, 1}, {0, -focal, 0}, {0, focal, 0}, {focal, 0, 0}, {-focal, 0, 0}};
        Portal[] all = portals;
        // Clear the portal flags so the next tracePortals walk starts fresh.
        for (int i = portals.length - 1; i >= 0; i--) {
            all[i].visited = false;
        }
        // On level 10 in sector 0 the camera-centred model is drawn first, behind everything else.
        if (LizardCanvas.gameMode == 10 && cameraSector == 0) {
            drawSprite(sprites[centredIndex], skyPlanes);
        }
        // Records run from last to first and the camera's own sector is drawn last with the full
        // view, so sectors found deeper in the portal walk are painted before the nearer ones.
        for (int i = outputIndex - 5; i >= 0; i -= 5) {
            planes[1][2] = bounds[i];
            planes[2][2] = bounds[i + 1];
            planes[3][2] = bounds[i + 2];
            planes[4][2] = bounds[i + 3];
            drawWorld(bounds[i + 4], planes);
        }
        drawWorld(cameraSector, skyPlanes);
        // The records are used up; tracePortals writes from 0 again next frame.
        outputIndex = 0;
        if (LizardCanvas.gameMode != 0 && !Dialog.visible && !actors[0].dead) {
            // draw the held weapon
            int frame = currentWeapon;
            // Poses are on a 0 to 256 scale: cameraBases plus sway, except weapons 0 and 6 whose
            // pose follows fireCooldown; weapon 6 also shifts its frame by meleeFrameOffsets.
            short baseX = cameraBases[currentWeapon << 1];
            short baseY = cameraBases[(currentWeapon << 1) + 1];
            int offsetX = baseX + swayX;
            int offsetY = baseY + swayY;
            if (currentWeapon == 0) {
                offsetX = baseWeaponOffsets[fireCooldown << 1];
                offsetY = baseWeaponOffsets[(fireCooldown << 1) + 1];
            }
            if (currentWeapon == 6) {
                frame += meleeFrameOffsets[fireCooldown];
                offsetX = meleeOffsets[fireCooldown << 1];
                offsetY = meleeOffsets[(fireCooldown << 1) + 1];
            }
            int lift;
            // While switching, the weapon drops and rises: lift is |4 - switchTimer| * 64, so 256
            // at timer 8, 0 (lowest) at 4 when the weapon is swapped, and back up as the timer
            // runs to 0. Otherwise the bob lowers it by four times the bob offset.
            if (switchTimer > 0) {
                lift = Math.abs(4 - switchTimer) << 6;
            } else {
                lift = offsetY - (bobOffset << 2);
            }
            // Idle sway follows a curve from bobPhase: x uses twice and y three times the angle,
            // each moving ±12 around 13.
            int swingX = bobPhase << 1;
            int swingY = bobPhase * 3;
            if (swingX >= 360) {
                swingX -= 360;
            }
            // 3 * bobPhase reaches at most 1062, so up to two wraps are needed.
            if (swingY >= 360 && (swingY -= 360) >= 360) {
                swingY -= 360;
            }
            int posX = offsetX + (13 + (Projector.sinTable[swingX] * 12 >> 16));
            int posY = lift - (13 + (Projector.cosTable[swingY] * 12 >> 16));
            if (posX < 0) {
                posX = 0;
            }
            if (posX > 256) {
                posX = 256;
            }
            if (posY < 0) {
                posY = 0;
            }
            if (posY > 256) {
                posY = 256;
            }
            int[] pixels = renderSurface;
            int width = weaponFrameSizes[frame][0];
            int height = weaponFrameSizes[frame][1];
            int fullWidth = width;
            // posX 0 to 256 maps the left edge from 0 to 360 - width; posY 256 raises the frame
            // fully and 0 pushes it down to row 578.
            int top = 580 - (posY * height >> 8) - 2;
            int left;
            iconX = (short) (left = posX * (360 - width) >> 8);
            iconY = (short) top;
            iconVisible = muzzleFlash;
            // Only frames that overlap the 360 by 580 area are drawn.
            if (left < 360 && left + width >= 0 && top < 580 && top + height >= 0) {
                int[] palette = weaponPalettes[frame];
                byte[] data = weaponFrames[frame];
                int[] tinted = tintedPalette;
                short light = actors[0].light;
                int length = palette.length;
                // Each palette entry's colour channels are scaled by the player's light out of 256
                // with alpha kept, so the weapon darkens in unlit places.
                for (int c = 0; c < length; c++) {
                    int entry = palette[c];
                    tinted[c] = (entry & ~0xffffff) + ((entry >> 16 & 0xff) * light >> 8 << 16)
                            + ((entry >> 8 & 0xff) * light >> 8 << 8) + ((entry & 0xff) * light >> 8);
                }
                int skipX = 0;
                int skipY = 0;
                int stride = 360 - width;
                // Left and top overflow are skipped by starting the loops at skipX and skipY;
                // right and bottom overflow shrink width and height.
                if (left < 0) {
                    skipX = -left;
                    stride -= left;
                    left = 0;
                }
                if (top < 0) {
                    skipY = -top;
                    top = 0;
                }
                if (left + width > 360) {
                    width = 360 - left;
                    stride = 360 - width;
                }
                if (top + height > 580) {
                    height = 580 - top;
                }
                // run-length decoded: a negative byte gives the length of a run of the following colour
                int src = 0;
                int run = 0;
                int color = 0;
                int dst = top * 360 + left;
                // A negative byte -n is followed by a palette index and covers n + 1 pixels, so
                // -3, 5 paints four pixels of entry 5; a byte of 0 or more is one pixel. Colour 0
                // is transparent: a transparent run is skipped at once, and one that passes the
                // row end carries its remainder into the next row.
                for (int row = skipY; row < height; row++) {
                    for (int col = skipX; col < width; col++) {
                        if (run == 0) {
                            byte code;
                            if ((code = data[src]) < 0) {
                                run = -code;
                                src++;
                            }
                            color = tinted[data[src]];
                            src++;
                            if (color == 0 && run > 0) {
                                if (col + run < fullWidth) {
                                    dst += run + 1;
                                    col += run;
                                    run = 0;
                                    continue;
                                }
                                run = run - (fullWidth - col) + 1;
                                dst += fullWidth - col;
                                break;
                            }
                        } else {
                            if (color == 0 && run > 0 && col + run <= fullWidth) {
                                dst += run;
                                col += run - 1;
                                run = 0;
                                continue;
                            }
                            run--;
                        }
                        if (color != 0) {
                            pixels[dst] = color;
                        }
                        dst++;
                    }
                    dst += stride;
                }
            }
        }
        // A fade below 255 scales green and blue by fade / 256, so 128 turns (200, 100, 50) into
        // (100, 50, 25). When the player is dead red is kept as it is and the fade does not
        // recover; otherwise it climbs by 1 per frame back to 255.
        if (fade != 255) {
            short level;
            if ((level = fade) > 255) {
                level = 255;
                fade = 255;
            }
            if (level < 0) {
                level = 0;
                fade = 0;
            }
            int index = 208080;
            int[] pixels = renderSurface;
            short redLevel = level;
            int shift = 8;
            if (actors[0].dead) {
                redLevel = 1;
                shift = 0;
            }
            while (--index >= 0) {
                int color = pixels[index];
                pixels[index] = (color >> 16 & 0xff) * redLevel >> shift << 16 | (color >> 8 & 0xff) * level >> 8 << 8
                        | (color & 0xff) * level >> 8;
            }
            if (shift != 0 && fade < 255) {
                fade++;
            }
        }
    }

    /**
     * Draws the count entries drawWorld collected, from last to first. A key's range says what it
     * is: below spriteBase an actor index, then sprites, then the 15 effect slots, then effects;
     * with 10 actors and 40 sprites the ranges are 0 to 9, 10 to 49, 50 to 64 and 65 to 114.
     */
    private static final void drawSprites(int[][] planes, int count) {
        int[][] slots = effectSlots;
        int[][] fx = effects;
        int[][] frames = effectFrames;
        LevelObject[] all = sprites;
        int[] transformed = projected;
        Vertex[] scratch = vertexScratch;
        Vertex[] pool = vertexPool;
        Vertex first = scratch[0];
        Vertex second = scratch[1];
        Vertex third = scratch[2];
        Vertex apex = pool[0];
        int[] keys = sortKeys;
        int[] depths = faceOrder;
        int spriteStart = spriteBase;
        int slotStart = effectSlotBase;
        int effectStart = effectBase;
        boolean fullBright = false;
        int cosYaw = Projector.cosTable[heading];
        int sinYaw = Projector.sinTable[heading];
        int cosPitch = Projector.cosTable[tilt];
        int sinPitch = Projector.sinTable[tilt];
        for (int k = count - 1; k >= 0; k--) {
            int index;
            short[] faceData;
            int faceCount;
            boolean isActor;
            if (keys[k] >= effectStart) {
                index = keys[k] - effectStart;
                // Effects above kind -2000 are billboards, drawn only with a nonzero colour.
                if (fx[index][9] > -2000) {
                    if (fx[index][11] != 0) {
                        TriangleRasterizer.fillHighlight(fx[index], planes);
                    }
                    continue;
                }
                // Debris is drawn with an object model: kind -2000 uses model 1, -2001 model 2 and
                // -2002 model 3, spun by fx[10].
                LevelObject temp;
                (temp = tempSprite).type = (byte) (-fx[index][9] - 2000 + 1);
                temp.faces = modelDefs[temp.type].faces;
                temp.vertices = modelDefs[temp.type].vertices;
                faceData = temp.faces;
                faceCount = modelDefs[temp.type].faces.length >> 4;
                temp.posX = fx[index][0];
                temp.posY = fx[index][1];
                temp.posZ = fx[index][2];
                temp.spin = fx[index][10];
                Projector.transformObject(temp);
                isActor = false;
            } else {
                if (keys[k] >= slotStart) {
                    int slot = keys[k] - slotStart;
                    TriangleRasterizer.blendSprite(frames[slots[slot][3]][slots[slot][4] - 1], slots[slot][0], slots[slot][1], slots[slot][2], planes);
                    continue;
                }
                if (keys[k] >= spriteStart) {
                    index = keys[k] - spriteStart;
                    LevelObject sprite;
                    // Types 33 to 36 are the camera-centred model, drawn by drawSprite instead.
                    if ((sprite = all[index]).type > 32 && sprite.type < 37) {
                        continue;
                    }
                    fullBright = sprite.fullBright;
                    faceData = sprite.faces;
                    faceCount = sprite.faces.length >> 4;
                    ObjectModel def = modelDefs[sprite.type];
                    // The offset from sprite to eye is turned by heading and then tilt into view
                    // space, so the sprite's centre can be tested against the clip planes with the
                    // model's cull margins before its model is transformed.
                    int rotX = (int) ((long) (cameraPos[0] - sprite.posX) * Projector.cosTable[heading]
                            - (long) (cameraPos[1] - sprite.posY) * Projector.sinTable[heading] >> 16);
                    int rotY = (int) ((long) (cameraPos[0] - sprite.posX) * Projector.sinTable[heading]
                            + (long) (cameraPos[1] - sprite.posY) * Projector.cosTable[heading] >> 16);
                    int depth = (int) ((long) (cameraPos[2] - sprite.posZ) * Projector.cosTable[tilt]
                            - (long) rotY * Projector.sinTable[tilt] >> 16);
                    int height = (int) ((long) (cameraPos[2] - sprite.posZ) * Projector.sinTable[tilt]
                            + (long) rotY * Projector.cosTable[tilt] >> 16);
                    int viewX = rotX >> 16;
                    int viewY = height >> 16;
                    int viewDepth = depth >> 16;
                    // skip objects whose bounding radius lies outside the clip planes
                    if (!((long) viewDepth * planes[0][2] > 0L
                            && (long) viewY * planes[1][1] + (long) viewDepth * planes[1][2] > -def.cullRadiusY
                            && (long) viewY * planes[2][1] + (long) viewDepth * planes[2][2] > -def.cullRadiusY
                            && (long) viewX * planes[3][0] + (long) viewDepth * planes[3][2] > -def.cullRadiusX
                            && (long) viewX * planes[4][0] + (long) viewDepth * planes[4][2] > -def.cullRadiusX)) {
                        continue;
                    }
                    Projector.transformObject(sprite);
                    shadeLevel = sprite.light;
                    // Muzzle light falls with squared distance: falloff is d^2 / 4096 capped at
                    // 255 and 255 - falloff is added, so a sprite 64 units away gains 254 and one
                    // past about 1021 units gains nothing.
                    if (muzzleFlash) {
                        int dx = flashX - sprite.posX >> 16;
                        int dy = flashY - sprite.posY >> 16;
                        int falloff;
                        if ((falloff = (int) (65536L * (dx * dx + dy * dy) >> 28)) > 255) {
                            falloff = 255;
                        }
                        if ((shadeLevel += 255 - falloff) > 255) {
                            shadeLevel = 255;
                        }
                    }
                    isActor = false;
                } else {
                    // Keys below spriteBase are actor indices.
                    index = keys[k];
                    faceData = actors[index].faces;
                    faceCount = actors[index].faces.length >> 4;
                    Projector.transformActor(actors[index]);
                    fullBright = false;
                    isActor = true;
                }
            }
            // The model's vertices go to view space in projected; faces are then visited in the
            // order faceOrder gives.
            Projector.sortFaces(faceData, transformed);
            for (int f = faceCount - 1; f >= 0; f--) {
                int o = depths[f] << 4;
                // The normal in entries 13 to 15 is turned by yaw and then pitch and written back
                // in place before the back-face test.
                short normalX = faceData[o + 13];
                short normalY = faceData[o + 14];
                short normalZ = faceData[o + 15];
                faceData[o + 13] = (short) (normalX * cosYaw - normalY * sinYaw >> 16);
                faceData[o + 14] = (short) (normalX * sinYaw + normalY * cosYaw >> 16);
                faceData[o + 15] = (short) (normalZ * cosPitch - faceData[o + 14] * sinPitch >> 16);
                faceData[o + 14] = (short) (normalZ * sinPitch + faceData[o + 14] * cosPitch >> 16);
                int v = faceData[o];
                // back-face test
                if ((long) faceData[o + 13] * transformed[v] + (long) faceData[o + 14] * transformed[v + 1]
                        + (long) faceData[o + 15] * transformed[v + 2] > 0L) {
                    // The face's three vertex offsets pick view coordinates, then six entries give
                    // their texture u and v; the texture index follows at entry 9.
                    first.camX = transformed[v];
                    v++;
                    first.camY = transformed[v];
                    v++;
                    first.camZ = transformed[v];
                    int v2 = faceData[o + 1];
                    second.camX = transformed[v2];
                    v2++;
                    second.camY = transformed[v2];
                    v2++;
                    second.camZ = transformed[v2];
                    int v3 = faceData[o + 2];
                    third.camX = transformed[v3];
                    v3++;
                    third.camY = transformed[v3];
                    v3++;
                    third.camZ = transformed[v3];
                    o += 3;
                    first.texU = faceData[o];
                    o++;
                    first.texV = faceData[o];
                    o++;
                    second.texU = faceData[o];
                    o++;
                    second.texV = faceData[o];
                    o++;
                    third.texU = faceData[o];
                    o++;
                    third.texV = faceData[o];
                    o++;
                    // Clipping writes the polygon to pool and returns its corner count; n corners
                    // are drawn as a fan of n - 2 triangles from pool[0], so four corners give (0,
                    // 2, 3) and (0, 1, 2).
                    int points = Portal.clipFrustum(pool, scratch, planes);
                    int last = points - 1;
                    if (points != 0) {
                        // Texture indices of 50 and above are drawn flat; after that full-bright
                        // objects are textured, actors shaded and other objects lit.
                        if ((textureId = faceData[o]) >= 50) {
                            last--;
                            while (--last >= 0) {
                                TriangleRasterizer.drawFlatTriangle(apex, pool[last + 1], pool[last + 2]);
                            }
                            continue;
                        }
                        if (fullBright) {
                            last--;
                            while (--last >= 0) {
                                TriangleRasterizer.drawTriangle(apex, pool[last + 1], pool[last + 2]);
                            }
                            continue;
                        }
                        if (isActor) {
                            last--;
                            while (--last >= 0) {
                                TriangleRasterizer.drawTexturedTriangle256(apex, pool[last + 1], pool[last + 2]);
                            }
                            continue;
                        }
                        last--;
                        while (--last >= 0) {
                            TriangleRasterizer.drawTexturedTriangle(apex, pool[last + 1], pool[last + 2]);
                        }
                    }
                }
            }
            if (isActor) {
                int actorIndex = index;
                Actor actor;
                // if the actor covers the crosshair, note whether its head is above or below the view centre
                if (TriangleRasterizer.blitCallCount256 != 0 && ((actor = actors[actorIndex]).type != 4 && actor.type != 7)) {
                    Vertex head;
                    (head = new Vertex()).worldX = actor.posX;
                    head.worldY = actor.posY;
                    head.worldZ = actor.posZ + (headHeights[actor.type] << 16);
                    Projector.transform(head);
                    // Only for a head point in front of the eye: the crosshair row is 290, a head
                    // at least 5 pixels below gives mark 1, 5 above gives 2, and anything between
                    // gives 3. Types 4 and 7 are never marked.
                    if (head.camZ > 0) {
                        head.screenX = (short) (int) (180L + (long) head.camX * focal / head.camZ);
                        head.screenY = (short) (int) (290L - (long) head.camY * focal / head.camZ);
                        aimMarks[actorIndex] = 3;
                        if (head.screenY - 5 >= 290) {
                            aimMarks[actorIndex] = 1;
                        }
                        if (head.screenY + 5 <= 290) {
                            aimMarks[actorIndex] = 2;
                        }
                    }
                }
            }
            // The crosshair count is reset after each entry, so the next one starts from 0.
            TriangleRasterizer.blitCallCount256 = 0;
        }
    }

    /**
     * Draws a model centred on the eye: every face is drawn with no back-face test and a fixed
     * light of 256, textured, or flat when its texture index is 50 or more.
     */
    private static void drawSprite(LevelObject sprite, int[][] planes) {
        int[] transformed = projected;
        int[] depths = faceOrder;
        short[] faceData = sprite.faces;
        int faceCount = sprite.faces.length >> 4;
        Vertex[] scratch;
        Vertex first = (scratch = vertexScratch)[0];
        Vertex second = scratch[1];
        Vertex third = scratch[2];
        Vertex[] pool = vertexPool;
        shadeLevel = 256;
        sprite.posX = cameraPos[0];
        sprite.posY = cameraPos[1];
        sprite.posZ = cameraPos[2];
        Projector.transformObject(sprite);
        Projector.sortFaces(faceData, transformed);
        for (int f = faceCount - 1; f >= 0; f--) {
            int o = depths[f] << 4;
            int v = faceData[o];
            first.camX = transformed[v];
            v++;
            first.camY = transformed[v];
            v++;
            first.camZ = transformed[v];
            int v2 = faceData[o + 1];
            second.camX = transformed[v2];
            v2++;
            second.camY = transformed[v2];
            v2++;
            second.camZ = transformed[v2];
            int v3 = faceData[o + 2];
            third.camX = transformed[v3];
            v3++;
            third.camY = transformed[v3];
            v3++;
            third.camZ = transformed[v3];
            o += 3;
            first.texU = faceData[o];
            o++;
            first.texV = faceData[o];
            o++;
            second.texU = faceData[o];
            o++;
            second.texV = faceData[o];
            o++;
            third.texU = faceData[o];
            o++;
            third.texV = faceData[o];
            o++;
            textureId = faceData[o];
            int points = Portal.clipFrustum(pool, scratch, planes);
            int last = points - 1;
            if (points > 0) {
                if (textureId >= 50) {
                    last--;
                    while (--last >= 0) {
                        TriangleRasterizer.drawFlatTriangle(pool[0], pool[last + 1], pool[last + 2]);
                    }
                    continue;
                }
                last--;
                while (--last >= 0) {
                    TriangleRasterizer.drawTriangle(pool[0], pool[last + 1], pool[last + 2]);
                }
            }
        }
    }

    /**
     * Draws one sector with the given planes: its triangles first, then its actors, objects,
     * effect slots and effects, sorted by distance and handed to drawSprites. The up and down
     * extents are held to 290 and the left to 180; the right is used as passed.
     */
    private static final void drawWorld(int sector, int[][] planes) {
        if (planes[1][2] > 290) {
            planes[1][2] = 290;
        }
        if (planes[2][2] > 290) {
            planes[2][2] = 290;
        }
        if (planes[3][2] > 180) {
            planes[3][2] = 180;
        }
        // The camera-centred model is drawn in the pass for centredSector, or in every
        // pass on centredInAllSectors levels, except where renderScene already drew it on level 10.
        if ((LizardCanvas.gameMode != 10 || cameraSector != 0) && (sector == centredSector || centredInAllSectors)) {
            drawSprite(sprites[centredIndex], planes);
        }
        // Triangles are seven shorts: three vertex offsets, three offsets into tileData, and shade
        // << 8 | texture.
        short[] vertices = sectors[sector].vertices;
        short[] triangles = sectors[sector].triangles;
        int triangleEnd = sectors[sector].triangleCount * 7;
        Vertex[] scratch = vertexScratch;
        Vertex[] pool = vertexPool;
        Vertex first = scratch[0];
        Vertex second = scratch[1];
        Vertex third = scratch[2];
        Vertex apex = pool[0];
        short[] uv = tileData;
        Projector.transformSector(vertices, sectors[sector].vertexCount);
        int[] transformed = projected;
        int flashCellX = flashX >> 16;
        int flashCellY = flashY >> 16;
        for (int t = 0; t < triangleEnd; t += 7) {
            int v = triangles[t];
            first.camX = transformed[v];
            v++;
            first.camY = transformed[v];
            v++;
            first.camZ = transformed[v];
            int v2 = triangles[t + 1];
            second.camX = transformed[v2];
            v2++;
            second.camY = transformed[v2];
            v2++;
            second.camZ = transformed[v2];
            int v3 = triangles[t + 2];
            third.camX = transformed[v3];
            v3++;
            third.camY = transformed[v3];
            v3++;
            third.camZ = transformed[v3];
            int tex = triangles[t + 3];
            first.texU = uv[tex];
            tex++;
            first.texV = uv[tex];
            int tex2 = triangles[t + 4];
            second.texU = uv[tex2];
            tex2++;
            second.texV = uv[tex2];
            int tex3 = triangles[t + 5];
            third.texU = uv[tex3];
            tex3++;
            third.texV = uv[tex3];
            int points;
            if ((points = Portal.clipFrustum(pool, scratch, planes)) > 0) {
                // Shade comes from the triangle's high byte; the muzzle light adds by the first
                // vertex's x, y distance as in drawSprites, and on level 4 sprites 0 and 13 add
                // light through addSpriteLight.
                shadeLevel = triangles[t + 6] >> 8 & 0xff;
                if (muzzleFlash) {
                    int dx = flashCellX - vertices[triangles[t]];
                    int dy = flashCellY - vertices[triangles[t] + 1];
                    int base = shadeLevel;
                    int falloff;
                    if ((falloff = (int) (65536L * (dx * dx + dy * dy) >> 28)) > 255) {
                        falloff = 255;
                    }
                    int lit;
                    if ((lit = base + (255 - falloff)) > 255) {
                        lit = 255;
                    }
                    shadeLevel = lit;
                }
                if (LizardCanvas.gameMode == 4) {
                    shadeLevel = addSpriteLight(vertices, triangles, t, shadeLevel, sprites[0]);
                    shadeLevel = addSpriteLight(vertices, triangles, t, shadeLevel, sprites[13]);
                }
            }
            int last = points - 1;
            if (points > 0) {
                // Texture indices under 50 are textured, higher ones flat.
                if ((textureId = triangles[t + 6] & 0xff) < 50) {
                    last--;
                    while (--last >= 0) {
                        TriangleRasterizer.drawTriangle(apex, pool[last + 1], pool[last + 2]);
                    }
                    continue;
                }
                last--;
                while (--last >= 0) {
                    TriangleRasterizer.drawFlatTriangle(apex, pool[last + 1], pool[last + 2]);
                }
            }
        }
        // collect actors, objects and effects of this sector and draw them back to front
        int[] keys = sortKeys;
        int[] distances = primitiveParams;
        int eyeX = cameraPos[0];
        int eyeY = cameraPos[1];
        int eyeZ = cameraPos[2];
        int spriteStart = spriteBase;
        int count = 0;
        int[][] slots = effectSlots;
        int[][] fx = effects;
        int seenSlots = 0;
        int slot = 0;
        // Actors are collected from index 1, so the player is never drawn; distances are Manhattan
        // sums in 16.16.
        for (int a = actorCount - 1; a > 0; a--) {
            Actor actor;
            if ((actor = actors[a]).active && sector == actor.sector) {
                keys[count] = a;
                distances[count] = Math.abs(actor.posX - eyeX) + Math.abs(actor.posY - eyeY) + Math.abs(actor.posZ - eyeZ);
                count++;
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            LevelObject sprite;
            if ((sprite = sprites[i]).visible && sprite.sector == sector) {
                keys[count] = i + spriteStart;
                distances[count] = Math.abs(sprite.posX - eyeX) + Math.abs(sprite.posY - eyeY) + Math.abs(sprite.posZ - eyeZ);
                count++;
            }
        }
        int base = spriteStart + spriteCount;
        // The slot and effect scans skip empty entries and stop after the live counts.
        while (seenSlots < activeSlots) {
            if (slots[slot][4] == 0) {
                slot++;
                continue;
            }
            if (slots[slot][5] == sector) {
                keys[count] = slot + base;
                distances[count] = Math.abs(slots[slot][0] - eyeX) + Math.abs(slots[slot][1] - eyeY) + Math.abs(slots[slot][2] - eyeZ);
                count++;
            }
            seenSlots++;
            slot++;
        }
        base += 15;
        int seenEffects = 0;
        int effect = 0;
        while (seenEffects < liveEffects) {
            if (fx[effect][6] == 0) {
                effect++;
                continue;
            }
            if (fx[effect][7] == sector) {
                keys[count] = effect + base;
                distances[count] = Math.abs(fx[effect][0] - eyeX) + Math.abs(fx[effect][1] - eyeY) + Math.abs(fx[effect][2] - eyeZ);
                count++;
            }
            seenEffects++;
            effect++;
        }
        objectCount += count;
        // Sorting reorders distances and keys together over entries 0 to count - 1.
        Projector.sortByDistance(distances, keys, 0, count - 1);
        drawSprites(planes, count);
    }

    /**
     * Returns to the menu: unloads the level, starts level 0 when a restart is pending, and shows
     * screen 15.
     */
    static final void leaveLevel() {
        MenuScreen.transitioning = true;
        MenuScreen.fadeStep = 0;
        unloadLevel();
        LizardCanvas.stopSounds();
        if (LizardCanvas.levelLoaded) {
            startLevel(0);
        }
        MenuScreen.menuState = 15;
        MenuScreen.transitioning = false;
        LizardCanvas.playMenuMusic();
        LizardCanvas.resetKeys();
    }

    /**
     * Plays a blocking intro on the loaded scene: every frame adds five kind 0 slots in sector 19,
     * renders, and blends toward white. blend starts at -100 and rises by 7, so blending starts on
     * the 16th frame and reaches white on the 52nd, about four seconds at 77 ms per frame; only
     * then are the menu shown and the game paused again.
     */
    static final void playIntro() {
        MenuScreen.menuActive = false;
        LizardCanvas.idle = false;
        int[] pixels = renderSurface;
        int blend = -100;
        while (true) {
            long frameStart = System.currentTimeMillis();
            for (int i = 0; i < 5; i++) {
                // Points lie at x -1200 plus Projector.randomInt(2400) and y 13000 plus
                // Projector.randomInt(1500), at z -850 units.
                int y = 13000 + Projector.randomInt(1500) << 16;
                addEffectSlot(-1200 + Projector.randomInt(2400) << 16, y, -55705600, (byte) 0, (short) 19);
            }
            ageEffectSlots();
            updateCamera();
            tracePortals(cameraSpecial, cameraSector);
            renderScene(portalBounds);
            int index = 208080;
            // The white term uses blend before it is clamped; at 257 it is 65535, which still
            // gives 255 per channel because the pixel's weight is then 0.
            int whiteRed = blend * 255;
            int whiteGreen = blend * 255;
            int whiteBlue = blend * 255;
            if (blend > 255) {
                blend = 255;
            }
            if (blend >= 0) {
                // fade towards white
                while (--index >= 0) {
                    int color = pixels[index];
                    pixels[index] = (color >> 16 & 0xff) * (255 - blend) + whiteRed >> 8 << 16
                            | (color >> 8 & 0xff) * (255 - blend) + whiteGreen >> 8 << 8 | (color & 0xff) * (255 - blend) + whiteBlue >> 8;
                }
            }
            if (blend == 255) {
                MenuScreen.menuActive = true;
                LizardCanvas.idle = true;
                return;
            }
            blend += 7;
            NET_Lizard.canvas.repaint();
            NET_Lizard.canvas.serviceRepaints();
            long elapsed;
            // Sleeps for the rest of a 77 ms frame.
            if ((elapsed = System.currentTimeMillis() - frameStart) < 77L) {
                try {
                    Thread.sleep(77L - elapsed);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Picks up weapon sprites (types 24 to 29) within 290 units of the player by Manhattan
     * distance: every sprite in arena mode, otherwise only those of the player's sector.
     */
    public static final void updateBonuses() {
        Actor player;
        int x = (player = actors[0]).posX;
        int y = player.posY;
        int z = player.posZ;
        short last = sectors[player.sector].lastSprite;
        LevelObject[] all = sprites;
        if (LizardCanvas.timeTrial) {
            for (int i = 0; i < spriteCount; i++) {
                LevelObject sprite;
                if ((sprite = all[i]).visible && sprite.type > 23 && sprite.type < 30
                        && Math.abs(sprite.posX - x) + Math.abs(sprite.posY - y) + Math.abs(sprite.posZ - z) < 19005440) {
                    pickUpWeapon(sprite);
                }
            }
            return;
        }
        for (int i = sectors[player.sector].firstSprite; i < last; i++) {
            LevelObject sprite;
            if ((sprite = all[i]).visible && sprite.type > 23 && sprite.type < 30
                    && Math.abs(sprite.posX - x) + Math.abs(sprite.posY - y) + Math.abs(sprite.posZ - z) < 19005440) {
                pickUpWeapon(sprite);
            }
        }
    }

    /**
     * Counts a dead actor's health down by one per call and deactivates it at -600; spawnActor may
     * reuse it once it is below -55.
     */
    static void decayCorpse(Actor actor) {
        if (actor.dead && actor.health > -600) {
            actor.health--;
            if (actor.health <= -600) {
                actor.active = false;
            }
        }
    }

    /**
     * Records the time of death, marks the actor dead, leaves free look, and drops any remaining
     * positive health to 0.
     */
    private static void killActor(Actor actor) {
        LizardCanvas.finishMillis = LizardCanvas.elapsedMillis;
        actor.dead = true;
        cameraFree = false;
        if (actor.health > 0) {
            actor.health = 0;
        }
    }

    /**
     * Breaks a dead actor into debris and effect slots and deactivates it once its health is far
     * enough below zero (-10 for type 1, -50 for type 2, -40 for types 4 and 6); otherwise the
     * body stays. Types 0 and 5 never break up and type 7 always does.
     */
    private static void explodeActor(Actor actor) {
        switch (actor.type) {
            case 0:
                return;
            case 1:
                if (actor.health < -10) {
                    // Type 1 gives three or four light pieces plus one heavy piece, and one or two
                    // kind 2 slots.
                    int pieces = Math.abs(random.nextInt() & 1) + 3;
                    actor.active = false;
                    for (int i = 0; i < pieces; i++) {
                        spawnDebris(actor.posX, actor.posY, actor.posZ, actor.sector, false);
                    }
                    spawnDebris(actor.posX, actor.posY, actor.posZ, actor.sector, true);
                    if (Math.abs(random.nextInt() & 1) == 1) {
                        addEffectSlot(actor.posX, actor.posY, actor.posZ + 524288, (byte) 2, actor.sector);
                    }
                    addEffectSlot(actor.posX, actor.posY, actor.posZ, (byte) 2, actor.sector);
                    return;
                }
                break;
            case 2:
                if (actor.health < -50) {
                    actor.active = false;
                    for (int i = 0; i < 8; i++) {
                        spawnDebris(actor.posX, actor.posY, actor.posZ, actor.sector, true);
                    }
                    addEffectSlot(actor.posX, actor.posY, actor.posZ + 1048576, (byte) 2, actor.sector);
                    addEffectSlot(actor.posX, actor.posY + 1048576, actor.posZ, (byte) 2, actor.sector);
                    addEffectSlot(actor.posX + 1048576, actor.posY, actor.posZ, (byte) 2, actor.sector);
                    addEffectSlot(actor.posX, actor.posY, actor.posZ, (byte) 2, actor.sector);
                    return;
                }
                break;
            case 4:
                if (actor.health < -40) {
                    actor.active = false;
                    for (int i = 0; i < 3; i++) {
                        spawnDebris(actor.posX, actor.posY, actor.posZ, actor.sector, true);
                    }
                    for (int i = 0; i < 3; i++) {
                        spawnDebris(actor.posX, actor.posY, actor.posZ, actor.sector, false);
                    }
                    addEffectSlot(actor.posX, actor.posY, actor.posZ, (byte) 2, actor.sector);
                    addEffectSlot(actor.posX, actor.posY, actor.posZ + 1048576, (byte) 2, actor.sector);
                    return;
                }
                break;
            case 5:
                return;
            case 6:
                if (actor.health < -40) {
                    actor.active = false;
                    for (int i = 0; i < 6; i++) {
                        spawnDebris(actor.posX, actor.posY, actor.posZ, actor.sector, true);
                    }
                    addEffectSlot(actor.posX, actor.posY, actor.posZ, (byte) 2, actor.sector);
                    addEffectSlot(actor.posX, actor.posY, actor.posZ + 1048576, (byte) 2, actor.sector);
                    return;
                }
                break;
            case 7:
                actor.active = false;
                for (int i = 0; i < 5; i++) {
                    // Type 7 asks for ten slots; addEffectSlot drops any beyond 15 active.
                    addEffectSlot(actor.posX, actor.posY, actor.posZ + (i * 150 << 16), (byte) 2, actor.sector);
                    addEffectSlot(actor.posX, actor.posY, actor.posZ + (i * 100 << 16), (byte) 2, actor.sector);
                    spawnDebris(actor.posX, actor.posY, actor.posZ, actor.sector, true);
                    spawnDebris(actor.posX, actor.posY, actor.posZ, actor.sector, true);
                    spawnDebris(actor.posX, actor.posY, actor.posZ, actor.sector, true);
                    spawnDebris(actor.posX, actor.posY, actor.posZ, actor.sector, true);
                    spawnDebris(actor.posX, actor.posY, actor.posZ, actor.sector, false);
                    spawnDebris(actor.posX, actor.posY, actor.posZ, actor.sector, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the player's light from the level's point lights: each adds 255 - d^2 / 16384 with d in
     * whole units, so one 128 units away adds 254 and one past about 2043 adds nothing, and the
     * sum is capped at 255. A muzzle flash gives 255 outright.
     */
    public static final void updateActorLight() {
        int end = lightCount * 3;
        Actor player = actors[0];
        short[] lights = lightPositions;
        int x = actors[0].posX >> 16;
        int y = actors[0].posY >> 16;
        int z = actors[0].posZ >> 16;
        if (muzzleFlash) {
            player.light = 255;
            return;
        }
        player.light = 0;
        for (int i = 0; i < end; i += 3) {
            int dx = x - lights[i];
            int dy = y - lights[i + 1];
            int dz = z - lights[i + 2];
            int falloff;
            if ((falloff = (int) (65536L * (dx * dx + dy * dy + dz * dz) >> 30)) > 255) {
                falloff = 255;
            }
            player.light += 255 - falloff;
            if (player.light > 255) {
                player.light = 255;
                break;
            }
            // Within the loop a total under 20 becomes 30.
            if (player.light < 20) {
                player.light = 30;
            }
        }
        if (player.light < 0) {
            player.light = 0;
        }
        // Level 4 adds lights at sprites 0 and 13 with the steeper x, y falloff d^2 / 4096.
        if (LizardCanvas.gameMode == 4) {
            int dx = x - (sprites[0].posX >> 16);
            int dy = y - (sprites[0].posY >> 16);
            int falloff;
            if ((falloff = (int) (65536L * (dx * dx + dy * dy) >> 28)) > 255) {
                falloff = 255;
            }
            player.light += 255 - falloff;
            if (player.light > 255) {
                player.light = 255;
            }
            if (player.light < 20) {
                player.light = 20;
            }
            int dx2 = x - (sprites[13].posX >> 16);
            int dy2 = y - (sprites[13].posY >> 16);
            int falloff2;
            if ((falloff2 = (int) (65536L * (dx2 * dx2 + dy2 * dy2) >> 28)) > 255) {
                falloff2 = 255;
            }
            player.light += 255 - falloff2;
            if (player.light > 255) {
                player.light = 255;
            }
            if (player.light < 20) {
                player.light = 30;
            }
        }
    }

    /**
     * Loads weapon frames 0 to 8 from fp0 to fp8: palette, frame bytes, and three header values
     * each.
     */
    private static void loadWeaponSprites() {
        weaponFrames = new byte[9][];
        weaponPalettes = new int[9][];
        weaponFrameSizes = new short[27][3];
        for (int i = 0; i < 9; i++) {
            byte[] data = Storage.instance.readResource("fp" + i, -1);
            weaponPalettes[i] = PalettedImage.readPalette(data);
            weaponFrames[i] = PalettedImage.extractFrame(data, false, 0, 0, 0, 0);
            weaponFrameSizes[i][0] = (short) PalettedImage.readHeader(data, (byte) 0);
            weaponFrameSizes[i][1] = (short) PalettedImage.readHeader(data, (byte) 1);
            weaponFrameSizes[i][2] = (short) PalettedImage.readHeader(data, (byte) 2);
        }
    }

    /**
     * Reads resource cu as six unsigned bytes per tile into frameRects and returns the tile count;
     * trailing bytes short of six are ignored.
     */
    private static final int loadTileCount() {
        byte[] data;
        int count;
        short result = (short) (count = (data = Storage.instance.readResource("cu", -1)).length / 6);
        frameRects = new short[count][6];
        for (int i = 0; i < count; i++) {
            int offset = i * 6;
            for (int k = 0; k < 6; k++) {
                frameRects[i][k] = (short) data[offset + k];
                if (frameRects[i][k] < 0) {
                    frameRects[i][k] += 256;
                }
            }
        }
        return result;
    }

    /**
     * Parses the level resource (lvl or, in arena mode, dm) into the per-level tables. Values are
     * two-byte fields read through Projector.toShort with a cursor that starts at -2 and moves
     * before each read; a few tables are single bytes. The order is flags, eye position and
     * angles, plane normals, texture coordinates, sectors, portals, sprites, actors and lights,
     * and the layout is fixed, so a change in one section shifts every later one.
     */
    private static void loadLevelData(int level) {
        // In demo mode past level 1 the demo ends instead.
        if (LizardCanvas.autoAdvance && LizardCanvas.gameMode > 1) {
            LizardCanvas.canSelect = false;
            Sound.endDemo();
            return;
        }
        int pos = -2;
        byte[] data;
        if (!LizardCanvas.timeTrial) {
            data = Storage.instance.readResource("lvl" + level, -1);
        } else {
            data = Storage.instance.readResource("dm" + level, -1);
        }
        pos += 2;
        int flagCount;
        if ((flagCount = Projector.toShort(data[0], data[1])) != 0) {
            levelFlags = new byte[flagCount];
        }
        for (int i = 0; i < flagCount; i++) {
            pos += 2;
            levelFlags[i] = (byte) Projector.toShort(data[pos], data[pos + 1]);
        }
        pos += 2;
        // Positions are whole units in the file and 16.16 in memory.
        cameraPos[0] = Projector.toShort(data[pos], data[pos + 1]) << 16;
        pos += 2;
        cameraPos[1] = Projector.toShort(data[pos], data[pos + 1]) << 16;
        pos += 2;
        cameraPos[2] = Projector.toShort(data[pos], data[pos + 1]) << 16;
        pos += 2;
        tilt = Projector.toShort(data[pos], data[pos + 1]);
        pos += 2;
        // Angles over 361 are negative 16-bit values. Heading turns the other way: h becomes 360 -
        // h and a negative h becomes -h, so 90 gives 270. Tilt becomes 270 - |t|, so 30 and -30
        // both give 240.
        if ((heading = Projector.toShort(data[pos], data[pos + 1])) > 361) {
            heading -= 65536;
        }
        if (tilt > 361) {
            tilt -= 65536;
        }
        if (heading < 0) {
            heading = -heading;
        } else {
            heading = 360 - heading;
        }
        if (heading == 360) {
            heading = 0;
        }
        if (tilt < 0) {
            tilt = 270 + tilt;
        } else {
            tilt = 270 - tilt;
        }
        if (tilt == 360) {
            tilt = 0;
        }
        pos += 2;
        sectorCount = (short) Projector.toShort(data[pos], data[pos + 1]);
        pos += 2;
        int normalCount;
        planeNormals = new int[normalCount = Projector.toShort(data[pos], data[pos + 1])];
        for (int i = 0; i < normalCount; i += 3) {
            pos += 2;
            // Normals are stored in ten-thousandths and become 16.16, so 10000 becomes 65536.
            planeNormals[i] = (int) (65536 * Projector.toShort(data[pos], data[pos + 1]) / 10000L);
            pos += 2;
            planeNormals[i + 1] = (int) (65536 * Projector.toShort(data[pos], data[pos + 1]) / 10000L);
            pos += 2;
            planeNormals[i + 2] = (int) (65536 * Projector.toShort(data[pos], data[pos + 1]) / 10000L);
        }
        pos += 2;
        int uvCount;
        tileData = new short[uvCount = Projector.toShort(data[pos], data[pos + 1])];
        for (int i = 0; i < uvCount; i += 2) {
            pos += 2;
            // Texture coordinates are scaled by 128/100.
            tileData[i] = (short) (int) (128 * Projector.toShort(data[pos], data[pos + 1]) / 100L);
            pos += 2;
            tileData[i + 1] = (short) (int) (128 * Projector.toShort(data[pos], data[pos + 1]) / 100L);
        }
        sectors = new Sector[sectorCount];
        sectorFlags = new byte[sectorCount];
        for (int i = 0; i < sectorCount; i++) {
            sectors[i] = new Sector();
        }
        for (int s = 0; s < sectorCount; s++) {
            pos += 2;
            sectors[s].boundX1 = Projector.toShort(data[pos], data[pos + 1]) << 16;
            pos += 2;
            sectors[s].boundY1 = Projector.toShort(data[pos], data[pos + 1]) << 16;
            pos += 2;
            sectors[s].boundZ1 = Projector.toShort(data[pos], data[pos + 1]) << 16;
            pos += 2;
            sectors[s].boundX2 = Projector.toShort(data[pos], data[pos + 1]) << 16;
            pos += 2;
            sectors[s].boundY2 = Projector.toShort(data[pos], data[pos + 1]) << 16;
            pos += 2;
            sectors[s].boundZ2 = Projector.toShort(data[pos], data[pos + 1]) << 16;
            pos += 2;
            // Per sector: bounds, counts, vertices, triangle corners, walls, triangle texture
            // coordinates, then one byte of texture and one of shade per triangle.
            int vertexCount = Projector.toShort(data[pos], data[pos + 1]);
            pos += 2;
            int triangleCount = Projector.toShort(data[pos], data[pos + 1]);
            sectors[s].vertices = new short[vertexCount * 3];
            sectors[s].vertexCount = vertexCount;
            sectors[s].triangles = new short[triangleCount * 7];
            sectors[s].triangleCount = triangleCount;
            for (int v = 0; v < vertexCount; v++) {
                pos += 2;
                sectors[s].vertices[v * 3] = (short) Projector.toShort(data[pos], data[pos + 1]);
                pos += 2;
                sectors[s].vertices[v * 3 + 1] = (short) Projector.toShort(data[pos], data[pos + 1]);
                pos += 2;
                sectors[s].vertices[v * 3 + 2] = (short) Projector.toShort(data[pos], data[pos + 1]);
            }
            short[] triangleData = sectors[s].triangles;
            for (int t = 0; t < triangleCount; t++) {
                int o = t * 7;
                pos += 2;
                // Vertex indices are stored multiplied by 3, ready to index a vertex's x in
                // vertices or projected.
                sectors[s].triangles[o] = (short) (Projector.toShort(data[pos], data[pos + 1]) * 3);
                pos += 2;
                sectors[s].triangles[o + 1] = (short) (Projector.toShort(data[pos], data[pos + 1]) * 3);
                pos += 2;
                sectors[s].triangles[o + 2] = (short) (Projector.toShort(data[pos], data[pos + 1]) * 3);
            }
            pos += 2;
            int wallCount = Projector.toShort(data[pos], data[pos + 1]);
            sectors[s].walls = new int[wallCount << 1];
            for (int w = 0; w < wallCount; w++) {
                pos += 2;
                // A wall pairs a normal offset (times 3) with the first vertex offset of a
                // triangle on its plane; updateEffects measures signed distance from that vertex.
                sectors[s].walls[w << 1] = Projector.toShort(data[pos], data[pos + 1]) * 3;
                pos += 2;
                sectors[s].walls[(w << 1) + 1] = triangleData[Projector.toShort(data[pos], data[pos + 1]) * 7];
            }
            for (int t = 0; t < triangleCount; t++) {
                int o = t * 7;
                pos += 2;
                // Texture coordinate indices are doubled to index tileData pairs.
                sectors[s].triangles[o + 3] = (short) (Projector.toShort(data[pos], data[pos + 1]) << 1);
                pos += 2;
                sectors[s].triangles[o + 4] = (short) (Projector.toShort(data[pos], data[pos + 1]) << 1);
                pos += 2;
                sectors[s].triangles[o + 5] = (short) (Projector.toShort(data[pos], data[pos + 1]) << 1);
            }
            // From here the fields are single bytes, so the cursor moves by one; textures are read
            // unsigned and those under 50 are marked used.
            pos++;
            for (int t = 0; t < triangleCount; t++) {
                pos++;
                int texture;
                if ((texture = data[pos]) < 0) {
                    texture += 256;
                }
                sectors[s].triangles[t * 7 + 6] = (short) texture;
                if (sectors[s].triangles[t * 7 + 6] < 50) {
                    textureUsed[sectors[s].triangles[t * 7 + 6]] = true;
                }
            }
            for (int t = 0; t < triangleCount; t++) {
                pos++;
                int shade;
                // Shade keeps the low eight bits of the value at the cursor, raised to at least
                // 70, and is packed above the texture; pos-- then restores the two-byte stride.
                if ((shade = Projector.toShort(data[pos], data[pos + 1]) & 0xff) < 70) {
                    shade = 70;
                }
                int texture = sectors[s].triangles[t * 7 + 6] & 0xff;
                sectors[s].triangles[t * 7 + 6] = (short) (shade << 8 | texture);
            }
            pos--;
        }
        pos += 2;
        int portalCount;
        portals = new Portal[portalCount = Projector.toShort(data[pos], data[pos + 1])];
        for (int p = 0; p < portalCount; p++) {
            portals[p] = new Portal();
            portals[p].corners[0] = new Vertex();
            portals[p].corners[1] = new Vertex();
            portals[p].corners[2] = new Vertex();
            portals[p].corners[3] = new Vertex();
        }
        for (int p = 0; p < portalCount; p++) {
            for (int c = 0; c < 4; c++) {
                pos += 2;
                portals[p].corners[c].worldX = Projector.toShort(data[pos], data[pos + 1]) << 16;
                pos += 2;
                portals[p].corners[c].worldY = Projector.toShort(data[pos], data[pos + 1]) << 16;
                pos += 2;
                portals[p].corners[c].worldZ = Projector.toShort(data[pos], data[pos + 1]) << 16;
            }
            pos += 2;
            int normalX = (int) (65536 * Projector.toShort(data[pos], data[pos + 1]) / 10000L);
            pos += 2;
            int normalY = (int) (65536 * Projector.toShort(data[pos], data[pos + 1]) / 10000L);
            pos += 2;
            int normalZ = (int) (65536 * Projector.toShort(data[pos], data[pos + 1]) / 10000L);
            pos += 2;
            // Sector numbers are stored one higher than the index.
            portals[p].frontSector = (short) (Projector.toShort(data[pos], data[pos + 1]) - 1);
            pos += 2;
            portals[p].backSector = (short) (Projector.toShort(data[pos], data[pos + 1]) - 1);
            // The first nonzero normal component sets the portal's axis, which tracePortals uses
            // for its distance check.
            if (normalX != 0) {
                portals[p].axis = 1;
            } else if (normalY != 0) {
                portals[p].axis = 2;
            } else if (normalZ != 0) {
                portals[p].axis = 3;
            }
        }
        // Each portal joins the lists of the sectors on both sides, skipping sides of 999 or more;
        // the lists are trimmed to their counts further down.
        for (int p = 0; p < portalCount; p++) {
            if (portals[p].frontSector < 999) {
                sectors[portals[p].frontSector].portals[sectors[portals[p].frontSector].portalCount] = (byte) p;
                sectors[portals[p].frontSector].portalCount++;
            }
            if (portals[p].backSector < 999) {
                sectors[portals[p].backSector].portals[sectors[portals[p].backSector].portalCount] = (byte) p;
                sectors[portals[p].backSector].portalCount++;
            }
        }
        pos += 2;
        sprites = new LevelObject[spriteCount = (short) Projector.toShort(data[pos], data[pos + 1])];
        liftHeights = new short[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            sprites[i] = new LevelObject();
        }
        int next = 0;
        for (int s = 0; s < sectorCount; s++) {
            pos += 2;
            int inSector = Projector.toShort(data[pos], data[pos + 1]);
            sectors[s].firstSprite = (short) next;
            sectors[s].lastSprite = (short) (next + inSector);
            for (int k = 0; k < inSector; k++) {
                sprites[next].sector = (short) s;
                pos += 2;
                sprites[next].posX = Projector.toShort(data[pos], data[pos + 1]) << 16;
                pos += 2;
                sprites[next].posY = Projector.toShort(data[pos], data[pos + 1]) << 16;
                pos += 2;
                sprites[next].posZ = Projector.toShort(data[pos], data[pos + 1]) << 16;
                pos += 2;
                sprites[next].yaw = Projector.toShort(data[pos], data[pos + 1]);
                pos += 2;
                sprites[next].spin = (short) Projector.toShort(data[pos], data[pos + 1]);
                // Both angles are folded into 0 to 359, and yaw is reversed the same way as the
                // heading.
                if (sprites[next].spin > 360) {
                    sprites[next].spin = 65536 - sprites[next].spin;
                }
                if (sprites[next].yaw > 360) {
                    sprites[next].yaw = 65536 - sprites[next].yaw;
                }
                if (sprites[next].spin < 0) {
                    sprites[next].spin = 360 + sprites[next].spin;
                }
                if (sprites[next].yaw < 0) {
                    sprites[next].yaw = 360 + sprites[next].yaw;
                } else {
                    sprites[next].yaw = 360 - sprites[next].yaw;
                }
                if (sprites[next].yaw == 360) {
                    sprites[next].yaw = 0;
                }
                pos += 2;
                sprites[next].type = (byte) Projector.toShort(data[pos], data[pos + 1]);
                // types above 50 start hidden
                if (sprites[next].type > 50) {
                    sprites[next].type -= 50;
                    sprites[next].visible = false;
                }
                // Type 20 is a lift: its sector's flag becomes 1 and its top height is its z plus
                // 300 units.
                if (sprites[next].type == 20) {
                    sectorFlags[s] = 1;
                    liftHeights[next] = (short) ((sprites[next].posZ >> 16) + 300);
                }
                objectTypeUsed[sprites[next].type] = true;
                pos += 2;
                // Light is an unsigned byte, forced to 255 for types 14 and 15 and raised to at
                // least 70.
                sprites[next].light = (short) Projector.toShort(data[pos], data[pos + 1]);
                if (sprites[next].type == 14 || sprites[next].type == 15) {
                    sprites[next].light = 255;
                }
                if (sprites[next].light < 0) {
                    sprites[next].light += 256;
                }
                sprites[next].light &= 0xff;
                if (sprites[next].light < 70) {
                    sprites[next].light = 70;
                }
                pos += 2;
                next++;
            }
        }
        // The first sprite of type 33 to 36 becomes the camera-centred model, and its sector is
        // kept for drawWorld.
        centredSector = -1;
        centredIndex = -1;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].type > 32 && sprites[i].type < 37) {
                centredSector = (byte) sprites[i].sector;
                centredIndex = (byte) i;
                break;
            }
        }
        // shrink the portal lists to their real size
        for (int i = 0; i < sectors.length; i++) {
            byte[] oldPortals = sectors[i].portals;
            sectors[i].portals = null;
            int portalTotal = sectors[i].portalCount;
            sectors[i].portals = new byte[portalTotal];
            for (int k = 0; k < portalTotal; k++) {
                sectors[i].portals[k] = oldPortals[k];
            }
        }
        pos += 2;
        // One more actor than the file lists: index 0 is the player, placed at the eye position.
        aimMarks = new byte[actorCount = (short) (Projector.toShort(data[pos], data[pos + 1]) + 1)];
        actors = new Actor[actorCount];
        for (int i = 0; i < actorCount; i++) {
            actors[i] = new Actor();
            actors[i].index = (byte) i;
        }
        int actorIndex = 1;
        actors[0].posX = cameraPos[0];
        actors[0].posY = cameraPos[1];
        actors[0].posZ = cameraPos[2];
        for (int s = 0; s < sectorCount; s++) {
            pos += 2;
            int inSector = Projector.toShort(data[pos], data[pos + 1]);
            for (int k = 0; k < inSector; k++) {
                pos += 2;
                actors[actorIndex].posX = Projector.toShort(data[pos], data[pos + 1]) << 16;
                pos += 2;
                actors[actorIndex].posY = Projector.toShort(data[pos], data[pos + 1]) << 16;
                pos += 2;
                actors[actorIndex].posZ = Projector.toShort(data[pos], data[pos + 1]) << 16;
                pos += 2;
                actors[actorIndex].type = (byte) Projector.toShort(data[pos], data[pos + 1]);
                int type;
                // offsets of 10, 20 and 30 mark dormant, inactive and already dead actors
                if ((type = actors[actorIndex].type) > 30) {
                    actors[actorIndex].dormant = true;
                    actors[actorIndex].active = false;
                    actors[actorIndex].dead = true;
                    actors[actorIndex].health = 0;
                    type -= 30;
                } else if (type > 20) {
                    type -= 20;
                    actors[actorIndex].dormant = true;
                    actors[actorIndex].active = false;
                } else if (type > 10) {
                    type -= 10;
                    actors[actorIndex].dormant = true;
                }
                actors[actorIndex].type = (byte) type;
                // The plain type marks its animation set for loading.
                actorTypeUsed[type] = true;
                pos += 2;
                int angle;
                // The facing angle is converted like the heading, and facing and lookDir start as
                // (-sin, -cos) of it in 16.16.
                if ((angle = Projector.toShort(data[pos], data[pos + 1])) > 360) {
                    angle -= 65536;
                }
                int facingAngle;
                if (angle < 0) {
                    facingAngle = -angle;
                } else {
                    facingAngle = 360 - angle;
                }
                if (facingAngle == 360) {
                    facingAngle = 0;
                }
                actors[actorIndex].facing[0] = -Projector.sinTable[facingAngle];
                actors[actorIndex].facing[1] = -Projector.cosTable[facingAngle];
                actors[actorIndex].lookDir[0] = -Projector.sinTable[facingAngle];
                actors[actorIndex].lookDir[1] = -Projector.cosTable[facingAngle];
                actors[actorIndex].sector = (short) s;
                actorIndex++;
            }
        }
        // Every actor, dead ones included, starts at full health for its type; this replaces the 0
        // set for the +30 types above.
        for (int i = 0; i < actors.length; i++) {
            actors[i].health = maxHealth[actors[i].type];
        }
        pos += 2;
        byte lights;
        // The light count is read as a byte.
        lightCount = lights = (byte) Projector.toShort(data[pos], data[pos + 1]);
        lightPositions = new short[lights * 3];
        for (int i = 0; i < lights; i++) {
            pos += 2;
            lightPositions[i * 3] = (short) Projector.toShort(data[pos], data[pos + 1]);
            pos += 2;
            lightPositions[i * 3 + 1] = (short) Projector.toShort(data[pos], data[pos + 1]);
            pos += 2;
            lightPositions[i * 3 + 2] = (short) Projector.toShort(data[pos], data[pos + 1]);
        }
        cameraSector = 0;
        // Actors are placed and initialised from last to first; the player's sector becomes the
        // camera sector and the eye moves to 35 units above the player's placed position.
        for (int i = actorCount - 1; i >= 0; i--) {
            Projector.placeActor(actors[i]);
            Projector.initActor(actors[i]);
            if (i == 0) {
                cameraSector = actors[i].sector;
                Projector.anglesToVector(actors[i].lookDir, tilt, heading);
                cameraPos[0] = actors[0].posX;
                cameraPos[1] = actors[0].posY;
                cameraPos[2] = actors[0].posZ + 2293760;
            }
        }
        actors[0].sector = (short) cameraSector;
    }

    /**
     * Loads a level from scratch: fixed buffers and division tables, level data, sounds, object
     * models, animation sets for the actor types present, dialog, weapon images, textures and
     * messages, reporting progress as it goes. Level 0 skips the forced object types, dialog,
     * weapon images, HUD tiles and messages. God mode then fills every weapon.
     */
    public static final void startLevel(int level) {
        if (level != 8 && level != 9 && level != 12) {
            centredInAllSectors = false;
        } else {
            centredInAllSectors = true;
        }
        if (level != 7 && level != 11 && level != 15) {
            showBossBar = false;
        } else {
            showBossBar = true;
        }
        if (level != 0) {
            LizardCanvas.stopSounds();
        }
        LizardCanvas.gameMode = (byte) level;
        // 360 wide; 209520 ints leave two rows beyond the 580 the weapon drawing uses.
        renderSurface = new int[209520];
        MenuScreen.canvas.setProgress(10);
        allocateFlags();
        MenuScreen.canvas.setProgress(15);
        faceOrder = new int[138];
        sortScratch = new int[138];
        portalBounds = new int[200];
        vertexScratch = new Vertex[10];
        vertexPool = new Vertex[10];
        for (int i = 0; i < 10; i++) {
            vertexScratch[i] = new Vertex();
            vertexPool[i] = new Vertex();
        }
        // reciprocals gives 65536 / i up to 1280 and clipReciprocals 262144 / i up to 50399; index
        // 0 of both stays 0.
        reciprocals = new int[1281];
        for (int i = 1; i < 1281; i++) {
            reciprocals[i] = 65536 / i;
        }
        clipReciprocals = new int[50400];
        for (int i = 1; i < 50400; i++) {
            clipReciprocals[i] = 262144 / i;
        }
        projected = new int[414];
        cameraPos = new int[3];
        tempVector = new int[3];
        // 50 effects and 15 effect slots, the 65 entries sortKeys and primitiveParams reserve on
        // top of actors and sprites.
        effects = new int[50][12];
        effectSlots = new int[15][6];
        tintedPalette = new int[128];
        MenuScreen.canvas.setProgress(25);
        loadLevelData(level);
        MenuScreen.canvas.setProgress(40);
        LizardCanvas.playLevelTrack(level);
        // Sized after loadLevelData because actorCount and spriteCount come from it.
        sortKeys = new int[65 + actorCount + spriteCount];
        primitiveParams = new int[65 + actorCount + spriteCount];
        if (level != 0) {
            initObjectFlags();
        }
        loadObjects();
        MenuScreen.canvas.setProgress(50);
        actorModels = new ActorModel[8];
        // Each actor type present loads resource un<type>: counts from byte 12, vertices for every
        // frame, face corners, signed-byte normals per frame, texture coordinates scaled by
        // 256/1000, per-face coordinate indices and a texture per face, 16 shorts per face.
        for (int type = 0; type < 8; type++) {
            if (actorTypeUsed[type]) {
                int pos = -2;
                byte[] data = Storage.instance.readResource("un" + type, -1);
                actorModels[type] = new ActorModel();
                ActorModel set = actorModels[type];
                // skip the header fields in front of the counts
                pos += 14;
                int vertexCount = Projector.toShort(data[pos], data[pos + 1]);
                pos += 2;
                int faceCount = Projector.toShort(data[pos], data[pos + 1]);
                pos += 2;
                int uvCount = Projector.toShort(data[pos], data[pos + 1]);
                pos += 2;
                int frameCount = Projector.toShort(data[pos], data[pos + 1]);
                set.frameVertices = new short[frameCount][];
                set.frameNormals = new byte[frameCount][];
                set.vertexCount = vertexCount;
                for (int f = 0; f < frameCount; f++) {
                    set.frameNormals[f] = new byte[faceCount * 3];
                    set.frameVertices[f] = new short[vertexCount * 3];
                }
                set.faces = new short[faceCount << 4];
                int uvLength;
                short[] uvs = new short[uvLength = uvCount << 1];
                for (int f = 0; f < frameCount; f++) {
                    for (int v = 0; v < vertexCount; v++) {
                        pos += 2;
                        set.frameVertices[f][v * 3] = (short) Projector.toShort(data[pos], data[pos + 1]);
                        pos += 2;
                        set.frameVertices[f][v * 3 + 1] = (short) Projector.toShort(data[pos], data[pos + 1]);
                        pos += 2;
                        set.frameVertices[f][v * 3 + 2] = (short) Projector.toShort(data[pos], data[pos + 1]);
                    }
                }
                int faceEnd = faceCount << 4;
                for (int o = 0; o < faceEnd; o += 16) {
                    pos += 2;
                    set.faces[o] = (short) (Projector.toShort(data[pos], data[pos + 1]) * 3);
                    pos += 2;
                    set.faces[o + 1] = (short) (Projector.toShort(data[pos], data[pos + 1]) * 3);
                    pos += 2;
                    set.faces[o + 2] = (short) (Projector.toShort(data[pos], data[pos + 1]) * 3);
                }
                int normalLength = faceCount * 3;
                // Normals are single bytes, so the cursor moves by one here and pos-- afterwards
                // returns to the two-byte stride.
                pos++;
                for (int f = 0; f < frameCount; f++) {
                    for (int n = 0; n < normalLength; n += 3) {
                        pos++;
                        set.frameNormals[f][n] = data[pos];
                        pos++;
                        set.frameNormals[f][n + 1] = data[pos];
                        pos++;
                        set.frameNormals[f][n + 2] = data[pos];
                    }
                }
                pos--;
                for (int u = 0; u < uvLength; u += 2) {
                    pos += 2;
                    uvs[u] = (short) (int) (256L * Projector.toShort(data[pos], data[pos + 1]) / 1000L);
                    pos += 2;
                    uvs[u + 1] = (short) (int) (256L * Projector.toShort(data[pos], data[pos + 1]) / 1000L);
                }
                for (int o = 0; o < faceEnd; o += 16) {
                    pos += 2;
                    // One index per corner gives both u and v from the uvs pairs.
                    set.faces[o + 3] = uvs[Projector.toShort(data[pos], data[pos + 1]) << 1];
                    set.faces[o + 4] = uvs[(Projector.toShort(data[pos], data[pos + 1]) << 1) + 1];
                    pos += 2;
                    set.faces[o + 5] = uvs[Projector.toShort(data[pos], data[pos + 1]) << 1];
                    set.faces[o + 6] = uvs[(Projector.toShort(data[pos], data[pos + 1]) << 1) + 1];
                    pos += 2;
                    set.faces[o + 7] = uvs[Projector.toShort(data[pos], data[pos + 1]) << 1];
                    set.faces[o + 8] = uvs[(Projector.toShort(data[pos], data[pos + 1]) << 1) + 1];
                }
                for (int o = 0; o < faceEnd; o += 16) {
                    pos += 2;
                    set.faces[o + 9] = (byte) Projector.toShort(data[pos], data[pos + 1]);
                    textureUsed[set.faces[o + 9]] = true;
                }
            }
        }
        // Binding must come before clearSpriteCache, which writes into each actor's frame arrays.
        bindActorModels();
        MenuScreen.canvas.setProgress(60);
        clearSpriteCache();
        MenuScreen.canvas.setProgress(62);
        if (!LizardCanvas.timeTrial) {
            if (level != 0) {
                Dialog.load(level);
            }
        } else {
            Dialog.load(0);
        }
        MenuScreen.canvas.setProgress(70);
        resetLevelState(level);
        if (level != 0) {
            loadWeaponSprites();
        }
        loadPalettes(level);
        MenuScreen.canvas.setProgress(90);
        // The used-flags are no longer needed once textures are loaded.
        clearTempBuffers();
        if (level != 0) {
            loadMessages(level);
        }
        MenuScreen.canvas.setProgress(100);
        // God mode gives every weapon a full magazine and reserve.
        if (MenuScreen.showHints) {
            for (int i = 1; i < 7; i++) {
                ammoUsed[i] = ammoCost[i];
                ammoLeft[i] = maxAmmo[i];
                unlocked[i] = 1;
            }
        }
        System.gc();
        LizardCanvas.hintVisible = false;
        LizardCanvas.dialogPending = false;
        LizardCanvas.mapShown = false;
        MenuScreen.canvas.setProgress(101);
    }

    /**
     * Actors from index 1 take their type's arrays by reference, so all actors of one type share
     * one set of frames and faces.
     */
    private static void bindActorModels() {
        for (int i = 1; i < actors.length; i++) {
            actors[i].frameNormals = actorModels[actors[i].type].frameNormals;
            actors[i].frameVertices = actorModels[actors[i].type].frameVertices;
            actors[i].faces = actorModels[actors[i].type].faces;
        }
    }

    /**
     * Sizes match the texture (51), object type (50) and actor type (8) ranges.
     */
    private static void allocateFlags() {
        textureUsed = new boolean[51];
        objectTypeUsed = new boolean[50];
        actorTypeUsed = new boolean[8];
    }

    /**
     * Object models 1 to 3 are always loaded since debris effects are drawn with them, and
     * tempSprite is the record they are drawn through.
     */
    private static void initObjectFlags() {
        objectTypeUsed[1] = true;
        objectTypeUsed[2] = true;
        objectTypeUsed[3] = true;
        tempSprite = new LevelObject();
    }

    /**
     * Messages for level n are entry n - 1 of the tg string table, each wrapped to 270 pixels in
     * font 0.
     */
    private static void loadMessages(int level) {
        level--;
        String[] lines;
        messages = new String[(lines = Storage.instance.readTable("tg")[level]).length][];
        for (int i = 0; i < lines.length; i++) {
            messages[i] = Storage.wrapText(lines[i], LizardCanvas.fonts[0], 270, true);
        }
    }

    /**
     * Loads an ObjectModel for each used object type from o/o<type>, then binds every sprite to
     * its type's model and to flags from the oi table. Faces use 16 shorts: three vertex offsets,
     * six texture coordinates, the texture index at 9 and a signed-byte normal at 10 to 12.
     */
    private static final void loadObjects() {
        modelDefs = new ObjectModel[50];
        for (int type = 0; type < 50; type++) {
            if (objectTypeUsed[type]) {
                int pos = -2;
                byte[] data = Storage.instance.readResource("o/o" + type, -1);
                modelDefs[type] = new ObjectModel();
                pos += 2;
                modelDefs[type].maxX = Projector.toShort(data[pos], data[pos + 1]) << 16;
                pos += 2;
                modelDefs[type].maxY = Projector.toShort(data[pos], data[pos + 1]) << 16;
                pos += 2;
                modelDefs[type].maxZ = Projector.toShort(data[pos], data[pos + 1]) << 16;
                pos += 2;
                modelDefs[type].minX = Projector.toShort(data[pos], data[pos + 1]) << 16;
                pos += 2;
                modelDefs[type].minY = Projector.toShort(data[pos], data[pos + 1]) << 16;
                pos += 2;
                modelDefs[type].minZ = Projector.toShort(data[pos], data[pos + 1]) << 16;
                // The cull radius is the integer square root of the squared max extents, scaled to
                // the clip-plane units: by 5760 sideways and by 1160 vertically.
                int extentX = modelDefs[type].maxX >> 16;
                int extentY = modelDefs[type].maxY >> 16;
                int extentZ = modelDefs[type].maxZ >> 16;
                int lengthSq = extentX * extentX + extentY * extentY + extentZ * extentZ;
                int bit = 65536;
                int radius = 0;
                while ((bit >>= 1) > 0) {
                    if ((radius + bit) * (radius + bit) <= lengthSq) {
                        radius += bit;
                    }
                }
                modelDefs[type].cullRadiusX = (radius << 3) * 360 << 1;
                modelDefs[type].cullRadiusY = (radius << 1) * 580;
                // skip the remaining header fields in front of the counts
                pos += 10;
                int vertexCount = Projector.toShort(data[pos], data[pos + 1]);
                pos += 2;
                int faceCount = Projector.toShort(data[pos], data[pos + 1]);
                pos += 2;
                int uvCount = Projector.toShort(data[pos], data[pos + 1]);
                modelDefs[type].vertexCount = vertexCount;
                modelDefs[type].vertices = new short[vertexCount * 3];
                modelDefs[type].faces = new short[faceCount << 4];
                int uvLength;
                int[] uvs = new int[uvLength = uvCount << 1];
                for (int v = 0; v < vertexCount; v++) {
                    pos += 2;
                    modelDefs[type].vertices[v * 3] = (short) Projector.toShort(data[pos], data[pos + 1]);
                    pos += 2;
                    modelDefs[type].vertices[v * 3 + 1] = (short) Projector.toShort(data[pos], data[pos + 1]);
                    pos += 2;
                    modelDefs[type].vertices[v * 3 + 2] = (short) Projector.toShort(data[pos], data[pos + 1]);
                }
                for (int f = 0; f < faceCount; f++) {
                    pos += 2;
                    modelDefs[type].faces[f << 4] = (short) (Projector.toShort(data[pos], data[pos + 1]) * 3);
                    pos += 2;
                    modelDefs[type].faces[(f << 4) + 1] = (short) (Projector.toShort(data[pos], data[pos + 1]) * 3);
                    pos += 2;
                    modelDefs[type].faces[(f << 4) + 2] = (short) (Projector.toShort(data[pos], data[pos + 1]) * 3);
                }
                for (int f = 0; f < faceCount; f++) {
                    pos += 2;
                    // Normals go from ten-thousandths to 16.16 and then to a byte scaled by 127,
                    // so 10000 becomes 127.
                    int normalX = (int) (65536 * Projector.toShort(data[pos], data[pos + 1]) / 10000L);
                    modelDefs[type].faces[(f << 4) + 10] = (byte) (int) (normalX * 127L >> 16);
                    pos += 2;
                    int normalY = (int) (65536 * Projector.toShort(data[pos], data[pos + 1]) / 10000L);
                    modelDefs[type].faces[(f << 4) + 11] = (byte) (int) (normalY * 127L >> 16);
                    pos += 2;
                    int normalZ = (int) (65536 * Projector.toShort(data[pos], data[pos + 1]) / 10000L);
                    modelDefs[type].faces[(f << 4) + 12] = (byte) (int) (normalZ * 127L >> 16);
                }
                for (int u = 0; u < uvLength; u += 2) {
                    pos += 2;
                    uvs[u] = (int) (128 * Projector.toShort(data[pos], data[pos + 1]) / 100L);
                    pos += 2;
                    uvs[u + 1] = (int) (128 * Projector.toShort(data[pos], data[pos + 1]) / 100L);
                }
                for (int f = 0; f < faceCount; f++) {
                    pos += 2;
                    modelDefs[type].faces[(f << 4) + 3] = (short) uvs[Projector.toShort(data[pos], data[pos + 1]) << 1];
                    modelDefs[type].faces[(f << 4) + 4] = (short) uvs[(Projector.toShort(data[pos], data[pos + 1]) << 1) + 1];
                    pos += 2;
                    modelDefs[type].faces[(f << 4) + 5] = (short) uvs[Projector.toShort(data[pos], data[pos + 1]) << 1];
                    modelDefs[type].faces[(f << 4) + 6] = (short) uvs[(Projector.toShort(data[pos], data[pos + 1]) << 1) + 1];
                    pos += 2;
                    modelDefs[type].faces[(f << 4) + 7] = (short) uvs[Projector.toShort(data[pos], data[pos + 1]) << 1];
                    modelDefs[type].faces[(f << 4) + 8] = (short) uvs[(Projector.toShort(data[pos], data[pos + 1]) << 1) + 1];
                }
                // Texture indices are one byte per face; those under 50 are marked used.
                pos += 2;
                for (int f = 0; f < faceCount; f++) {
                    modelDefs[type].faces[(f << 4) + 9] = (short) data[pos];
                    if (modelDefs[type].faces[(f << 4) + 9] < 50) {
                        textureUsed[modelDefs[type].faces[(f << 4) + 9]] = true;
                    }
                    pos++;
                }
            }
        }
        // oi holds four bytes per object type: byte 1 full-bright, byte 2 trigger, byte 3 solid.
        byte[] info = Storage.instance.readResource("oi", -1);
        for (int i = 0; i < sprites.length; i++) {
            LevelObject sprite;
            if ((sprite = sprites[i]).type < 120) {
                int o = sprite.type << 2;
                if (info[o + 1] == 1) {
                    sprite.fullBright = true;
                }
                if (info[o + 2] == 1) {
                    sprite.trigger = true;
                }
                if (info[o + 3] == 1) {
                    sprite.solid = true;
                }
                ObjectModel def = modelDefs[sprite.type];
                sprite.vertices = def.vertices;
                sprite.faces = def.faces;
                sprite.maxX = def.maxX;
                sprite.minX = def.minX;
                sprite.maxY = def.maxY;
                sprite.minY = def.minY;
                sprite.maxZ = def.maxZ;
                sprite.minZ = def.minZ;
            }
        }
        // On level 10 every type 9 sprite is also a trigger.
        if (LizardCanvas.gameMode == 10) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i].type == 9) {
                    sprites[i].trigger = true;
                }
            }
        }
    }

    /**
     * Restores settings and progress from Storage.data. On the first run it writes defaults and
     * five name entries and saves instead. Otherwise settings load only when asked, the level
     * comes from byte 17 unless keepLevel is set, and that level's 18-byte block gives the
     * difficulty, unlocked weapons as bits 0 to 6, loaded and reserve rounds, the selected slot
     * and the current weapon.
     */
    static final void loadState(boolean keepLevel, boolean loadSettings) {
        Storage.loadPending = true;
        Storage.restoreData();
        if (LizardCanvas.storageCreated) {
            LizardCanvas.vibrationOn = true;
            LizardCanvas.unlockedLevels = 0;
            LizardCanvas.storageCreated = false;
            MusicPlayer.musicVol = 60;
            LizardCanvas.gameMode = 1;
            LizardCanvas.stepSize = 0;
            // fill the five default name entries
            int offset = 330;
            String name = "Sand Viper";
            int length = "Sand Viper".length();
            for (int entry = 0; entry < 5; entry++) {
                for (int c = 0; c < length; c++) {
                    int ch;
                    // Characters at 848 or above are shifted down by 848 to fit a byte; each entry
                    // takes 12 bytes from offset 330.
                    if ((ch = name.charAt(c)) >= 848) {
                        ch -= 848;
                    }
                    Storage.data[offset + c] = (byte) ch;
                }
                offset += 12;
            }
            LizardCanvas.soundOn = true;
            saveState(false, true);
            return;
        }
        // Settings bytes: 0 volume, 1 sound, 2 smooth turning (0 means on), 11 control scheme, 12
        // help (0 means show), 15 effects, 16 music.
        if (loadSettings) {
            MusicPlayer.musicVol = Storage.data[0];
            if (Storage.data[1] == 1) {
                LizardCanvas.soundOn = true;
            } else {
                LizardCanvas.soundOn = false;
            }
            if (Storage.data[2] == 1) {
                LizardCanvas.smoothTurning = false;
            } else {
                LizardCanvas.smoothTurning = true;
            }
            LizardCanvas.stepSize = Storage.data[11];
            LizardCanvas.sfxEnabled = Storage.data[15] == 1;
            if (Storage.data[12] == 0) {
                LizardCanvas.hintsOn = true;
            } else {
                LizardCanvas.hintsOn = false;
            }
            if (Storage.data[16] == 1) {
                LizardCanvas.vibrationOn = true;
            } else {
                LizardCanvas.vibrationOn = false;
            }
        }
        if (!keepLevel) {
            LizardCanvas.gameMode = Storage.data[17];
        }
        if (LizardCanvas.gameMode == 0) {
            LizardCanvas.gameMode = 1;
        }
        // Byte 18 sets the difficulty, which the per-level block then overrides.
        Ai.difficulty = Storage.data[18];
        LizardCanvas.unlockedLevels = Storage.data[19];
        // each level keeps 18 bytes of progress starting at offset 20
        int offset = 20 + 18 * (LizardCanvas.gameMode - 1);
        int bit = 1;
        Ai.difficulty = Storage.data[offset];
        offset++;
        for (int i = 0; i < 7; i++) {
            if ((Storage.data[offset] & bit) != 0) {
                unlocked[i] = 1;
            } else {
                unlocked[i] = 0;
            }
            bit <<= 1;
        }
        offset++;
        for (int i = 0; i < 7; i++) {
            ammoUsed[i] = Storage.data[offset];
            offset++;
        }
        for (int i = 0; i < 7; i++) {
            ammoLeft[i] = Storage.data[offset];
            offset++;
        }
        // Slot 0 is always available whatever was stored.
        unlocked[0] = 1;
        selectedSlot = Storage.data[offset];
        offset++;
        currentWeapon = Storage.data[offset];
    }

    /**
     * Loads palettes and pixels for every used texture from w/w<index>, flipping each vertically
     * with parameter 8 for textures 0 to 6 and 7 for the rest; a failed load leaves that texture
     * null. For levels other than 0 it also cuts the HUD tiles from /u0 with frameRects and calls
     * MenuScreen.loadFrames.
     */
    private static void loadPalettes(int level) {
        textureCount = 0;
        texturePixels = new byte[51][];
        texturePalettes = new int[51][];
        for (int i = 0; i < 51; i++) {
            if (textureUsed[i]) {
                textureCount++;
                try {
                    byte[] data = Storage.instance.readResource("w/w" + i, -1);
                    texturePalettes[i] = PalettedImage.readPalette(data);
                    texturePixels[i] = PalettedImage.extractFrame(data, false, 0, 0, 0, 0);
                    if (i > 6) {
                        PalettedImage.flipVertical(texturePixels[i], 7);
                    } else {
                        PalettedImage.flipVertical(texturePixels[i], 8);
                    }
                } catch (Exception e) {}
            }
        }
        if (level == 0) {
            return;
        }
        tilePixels = new byte[91][];
        byte[] data = Storage.instance.readResource("/u0", -1);
        int tiles = loadTileCount();
        hudPalette = PalettedImage.readPalette(data);
        for (int i = 0; i < tiles; i++) {
            tilePixels[i] = PalettedImage.extractFrame(data, true, frameRects[i][0], frameRects[i][1], frameRects[i][2], frameRects[i][3]);
        }
        MenuScreen.loadFrames();
    }

    /**
     * The four movement calls set the player's move vector to a 16.16 unit direction from the
     * heading and request a head-bob step; this one moves along (sin, cos) of the heading and the
     * others turn it by 90 degrees.
     */
    static final void faceNorth() {
        actors[0].move[0] = Projector.sinTable[heading];
        actors[0].move[1] = Projector.cosTable[heading];
        bobPending = true;
    }

    static final void faceEast() {
        actors[0].move[0] = Projector.cosTable[heading];
        actors[0].move[1] = -Projector.sinTable[heading];
        bobPending = true;
    }

    static final void faceSouth() {
        actors[0].move[0] = -Projector.cosTable[heading];
        actors[0].move[1] = Projector.sinTable[heading];
        bobPending = true;
    }

    static final void faceWest() {
        actors[0].move[0] = -Projector.sinTable[heading];
        actors[0].move[1] = -Projector.cosTable[heading];
        bobPending = true;
    }

    /**
     * Per-level scripted rules run each frame: teleports when the player reaches a point, barriers
     * made by clamping y, deaths by falling below a height, doors, forced movement, and exits
     * through advanceLevel. Point checks use Manhattan distance in whole units, mostly under 300.
     */
    static final void checkGoal() {
        Actor player = actors[0];
        switch (LizardCanvas.gameMode) {
            case 1:
                // Level 1: only an exit point, at the beacon in the last room.
                if (Math.abs((player.posX >> 16) + 1550) + Math.abs((player.posY >> 16) - 50) < 300) {
                    advanceLevel();
                    return;
                }
                break;
            case 2:
                // Level 2: entering sector 45 moves the player to a fixed point and sets heading
                // 180; a point near (-1200, -1046) sends the player elsewhere.
                if (cameraSector == 45) {
                    tempVector[0] = 0;
                    tempVector[1] = 0;
                    tempVector[2] = 0;
                    player.posX = -100466688;
                    player.posY = -141295616;
                    player.posZ = -16384000;
                    heading = 180;
                    Projector.placeActor(player);
                }
                if (Math.abs((player.posX >> 16) + 1200) + Math.abs((player.posY >> 16) + 1046) < 150) {
                    player.posX = -78643200;
                    player.posY = 147456000;
                    player.posZ = 9830400;
                    Projector.placeActor(player);
                    return;
                }
                break;
            case 3:
                // Level 3: while sector 5 or 18 has flag -1, the player's y is held inside a band.
                if (sectorFlags[5] == -1) {
                    if (player.posY > 371916800) {
                        player.posY = 371916800;
                    }
                    if (player.posY < 270336000) {
                        player.posY = 270336000;
                    }
                }
                if (sectorFlags[18] == -1) {
                    if (player.posY > 706150400) {
                        player.posY = 706150400;
                    }
                    if (player.posY < 604569600) {
                        player.posY = 604569600;
                    }
                    return;
                }
                break;
            case 4:
                // Level 4: until both plates are pressed (see updateBridge), y cannot pass 4075
                // units.
                if (!bridgeLowered) {
                    if (player.posY > 267059200) {
                        player.posY = 267059200;
                    }
                    return;
                }
                break;
            case 5:
                // Level 5: y is capped at -1025 units when sector 53 has flag -1 and the camera is
                // in sector 34; below -1050 units the player dies.
                if (sectorFlags[53] == -1 && cameraSector == 34 && player.posY > -67174400) {
                    player.posY = -67174400;
                }
                if (player.posZ >> 16 < -1050) {
                    killActor(actors[0]);
                    return;
                }
                break;
            case 6:
                {
                    // Level 6: living actors in certain sectors are pushed along +x or -x and face
                    // that way.
                    Actor[] all = actors;
                    for (int i = 1; i < actorCount; i++) {
                        Actor actor;
                        if (!(actor = all[i]).dead && actor.active) {
                            if (actor.sector == 5 || actor.sector == 11 || actor.sector == 27 || actor.sector == 33) {
                                actor.facing[1] = 0;
                                actor.facing[0] = 65536;
                                actor.move[0] = 65536;
                            }
                            if (actor.sector == 44 || actor.sector == 40 || actor.sector == 25) {
                                actor.facing[1] = 0;
                                actor.facing[0] = -65536;
                                actor.move[0] = -65536;
                            }
                        }
                    }
                    return;
                }
            case 7:
                {
                    int x = player.posX >> 16;
                    int y = player.posY >> 16;
                    // Level 7: beyond sector 2 the tilt is forced to 359, sectors 1, 3 and 5 push
                    // the player along y, and once sprite 0 is visible reaching (11, 1) ends the
                    // level.
                    if (cameraSector > 2) {
                        tilt = 359;
                    }
                    if (cameraSector == 5 || cameraSector == 3) {
                        player.move[1] = -65536;
                    }
                    if (cameraSector == 1) {
                        player.move[1] = 65536;
                    }
                    if (sprites[0].visible) {
                        if (Math.abs(x - 11) + Math.abs(y - 1) < 300) {
                            advanceLevel();
                        }
                        return;
                    }
                    break;
                }
            case 8:
                {
                    int x = player.posX >> 16;
                    int y = player.posY >> 16;
                    tempVector[0] = 0;
                    tempVector[1] = 0;
                    tempVector[2] = 0;
                    // Level 8: falling below -600 units kills, and five points teleport the
                    // player.
                    if (player.posZ < -39321600) {
                        killActor(actors[0]);
                    }
                    if (Math.abs(x - 1757) + Math.abs(y - 494) < 300
                            || Math.abs(x + 10050) + Math.abs(y - 484) < 300) {
                        player.posX = -49152000;
                        player.posY = -76349440;
                        Projector.placeActor(player);
                    }
                    if (Math.abs(x - 4457) + Math.abs(y + 1605) < 300) {
                        player.posX = 462028800;
                        player.posY = 474087424;
                        player.posZ = 6422528;
                        Projector.placeActor(player);
                    }
                    if (Math.abs(x - 7050) + Math.abs(y - 3784) < 300) {
                        player.posX = 56164352;
                        player.posY = 82575360;
                        player.posZ = 13959168;
                        Projector.placeActor(player);
                    }
                    if (Math.abs(x + 4650) + Math.abs(y + 115) < 300) {
                        player.posX = -550502400;
                        player.posY = 139853824;
                        player.posZ = 13631488;
                        Projector.placeActor(player);
                    }
                    if (Math.abs(x + 5700) + Math.abs(y + 4165) < 300) {
                        player.posX = -167116800;
                        player.posY = -587530240;
                        player.posZ = 14417920;
                        Projector.placeActor(player);
                        return;
                    }
                    break;
                }
            case 9:
                {
                    int x = player.posX >> 16;
                    int y = player.posY >> 16;
                    tempVector[0] = 0;
                    tempVector[1] = 0;
                    tempVector[2] = 0;
                    // Level 9: the same fall limit, four teleports and an exit near (12217, 399).
                    if (player.posZ < -39321600) {
                        killActor(actors[0]);
                    }
                    if (Math.abs(x + 7574) + Math.abs(y + 968) < 300) {
                        player.posX = -152305664;
                        player.posY = 397213696;
                        player.posZ = 13107200;
                        Projector.placeActor(player);
                    }
                    if (Math.abs(x + 8182) + Math.abs(y - 4599) < 300) {
                        player.posX = 742195200;
                        player.posY = 595132416;
                        player.posZ = 13107200;
                        Projector.placeActor(player);
                    }
                    if (Math.abs(x - 6817) + Math.abs(y - 4863) < 300
                            || Math.abs(x - 4432) + Math.abs(y + 13214) < 300) {
                        player.posX = 466419712;
                        player.posY = -32768000;
                        player.posZ = 13107200;
                        Projector.placeActor(player);
                    }
                    if (Math.abs(x - 6517) + Math.abs(y + 5000) < 300) {
                        player.posX = 289996800;
                        player.posY = -622460928;
                        player.posZ = 13107200;
                        Projector.placeActor(player);
                    }
                    if (Math.abs(x - 12217) + Math.abs(y - 399) < 300) {
                        advanceLevel();
                        return;
                    }
                    break;
                }
            case 10:
                // Level 10: three trigger sprites each start a dialog once when approached;
                // reaching (-1673, 1081) ends the level and falling below -400 units kills.
                if (sprites[51].trigger && Math.abs((player.posX >> 16) + 5432) + Math.abs((player.posY >> 16) - 4508) < 350) {
                    sprites[51].trigger = false;
                    Dialog.visible = true;
                    Dialog.line = -1;
                }
                if (sprites[52].trigger && Math.abs(player.posX - sprites[52].posX >> 16) + Math.abs(player.posY - sprites[52].posY >> 16) < 360) {
                    sprites[52].trigger = false;
                    Dialog.visible = true;
                    Dialog.line = -1;
                }
                if (sprites[64].trigger && Math.abs((player.posX >> 16) - 8497) + Math.abs((player.posY >> 16) + 327) < 360) {
                    sprites[64].trigger = false;
                    Dialog.visible = true;
                    Dialog.line = -1;
                }
                if (Math.abs((player.posX >> 16) + 1673) + Math.abs((player.posY >> 16) - 1081) < 360) {
                    advanceLevel();
                    return;
                }
                if (player.posZ < -26214400) {
                    killActor(actors[0]);
                    return;
                }
                break;
            case 11:
                // Level 11: with sectors 8 and 9 both at flag -1, y cannot go under 125 units.
                if (sectorFlags[8] == -1 && sectorFlags[9] == -1) {
                    if (actors[0].posY < 8192000) {
                        actors[0].posY = 8192000;
                    }
                    return;
                }
                break;
            case 12:
                {
                    int x = player.posX >> 16;
                    int y = player.posY >> 16;
                    tempVector[0] = 0;
                    tempVector[1] = 0;
                    tempVector[2] = 0;
                    // Level 12: two teleports, an exit, and the fall limit of -600 units.
                    if (Math.abs(x + 3890) + Math.abs(y + 5787) < 300) {
                        player.posX = 325255168;
                        player.posY = 72679424;
                        player.posZ = 13107200;
                        Projector.placeActor(player);
                    }
                    if (Math.abs(x + 5236) + Math.abs(y - 1109) < 300) {
                        player.posX = 571015168;
                        player.posY = -310640640;
                        player.posZ = 13107200;
                        Projector.placeActor(player);
                    }
                    if (Math.abs(x - 8713) + Math.abs(y + 2870) < 300) {
                        advanceLevel();
                        return;
                    }
                    if (player.posZ < -39321600) {
                        killActor(actors[0]);
                        return;
                    }
                    break;
                }
            case 13:
                {
                    int x = player.posX >> 16;
                    int y = player.posY >> 16;
                    tempVector[0] = 0;
                    tempVector[1] = 0;
                    tempVector[2] = 0;
                    // Level 13: sector 5 moves the player to a fixed point with heading 180; one
                    // teleport and an exit follow.
                    if (cameraSector == 5) {
                        player.posX = -78643200;
                        player.posY = -149094400;
                        heading = 180;
                        Projector.placeActor(player);
                    }
                    if (Math.abs(x + 1200) + Math.abs(y - 2556) < 300) {
                        player.posX = 39321600;
                        player.posY = 144637952;
                        Projector.placeActor(player);
                    }
                    if (Math.abs(x - 2922) + Math.abs(y - 1478) < 300) {
                        advanceLevel();
                        return;
                    }
                    break;
                }
            case 14:
                {
                    int x = player.posX >> 16;
                    int y = player.posY >> 16;
                    tempVector[0] = 0;
                    tempVector[1] = 0;
                    tempVector[2] = 0;
                    // Level 14: only an exit point.
                    if (Math.abs(x - 6150) + Math.abs(y - 4876) < 300) {
                        advanceLevel();
                        return;
                    }
                    break;
                }
            case 15:
                // Level 15: in sector 29 y is held at 12825 units or more, and once sprite 8 is
                // visible the exit point is live.
                if (cameraSector == 29 && actors[0].posY < 840499200) {
                    actors[0].posY = 840499200;
                }
                if (sprites[8].visible) {
                    if (Math.abs((player.posX >> 16) - 6000) + Math.abs((player.posY >> 16) - 14500) < 300) {
                        advanceLevel();
                        return;
                    }
                    return;
                }
                break;
            case 16:
                // two door wings swing open and shut
                if (sprites[7].light != 0) {
                    sprites[7].yaw -= 10;
                    sprites[8].yaw += 10;
                    if (sprites[7].yaw < 314) {
                        sprites[7].yaw = 314;
                        sprites[8].yaw = 45;
                        sprites[7].light = 0;
                    }
                    return;
                }
                sprites[7].yaw += 10;
                sprites[8].yaw -= 10;
                if (sprites[7].yaw > 359) {
                    sprites[7].yaw = 359;
                    sprites[8].yaw = 0;
                    sprites[7].light = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds light from a sprite to a triangle by the x, y distance from the triangle's centroid,
     * falloff d^2 / 4096, capped at 255. Vertex offsets are already times 3, so +1 reads y.
     */
    private static int addSpriteLight(short[] vertices, short[] triangles, int offset, int shade, LevelObject light) {
        int dx = (light.posX >> 16) - (vertices[triangles[offset]] + vertices[triangles[offset + 1]] + vertices[triangles[offset + 2]]) / 3;
        int dy = (light.posY >> 16) - (vertices[triangles[offset] + 1] + vertices[triangles[offset + 1] + 1] + vertices[triangles[offset + 2] + 1]) / 3;
        int falloff;
        if ((falloff = (int) (65536L * (dx * dx + dy * dy) >> 28)) > 255) {
            falloff = 255;
        }
        int result;
        if ((result = shade + (255 - falloff)) > 255) {
            result = 255;
        }
        return result;
    }

    /**
     * Moves to the next level: completeLevel records the new maximum (up to 15), clears weapons on
     * reaching level 17 and saves progress unless in trial or god mode; then it unloads, loads the
     * level and switches to screen 2. In demo mode it only ends the demo.
     */
    static final void advanceLevel() {
        if (LizardCanvas.autoAdvance && LizardCanvas.gameMode > 0) {
            LizardCanvas.canSelect = false;
            Sound.endDemo();
            return;
        }
        completeLevel();
        MenuScreen.transitioning = true;
        MenuScreen.fadeStep = 0;
        unloadLevel();
        MenuScreen.transitioning = false;
        MenuScreen.menuActive = true;
        MenuScreen.transitioning = true;
        MenuScreen.fadeStep = 0;
        startLevel(LizardCanvas.gameMode);
        MenuScreen.transitioning = false;
        MenuScreen.menuState = 2;
        LizardCanvas.idle = false;
        MenuScreen.menuActive = false;
    }

    /**
     * Per tick: type 9 sprites not yet triggered cycle their light through 252 to 255 and add a
     * kind 6 slot above their top each time it is 252, every fourth tick. Lifts (types 20 and 21)
     * rise 20 units per tick up to their top height while the player is within 450 units in x, y,
     * and otherwise sink to 300 below it, keeping a box 300 units tall.
     */
    public static final void updateLifts() {
        Actor player;
        int x = (player = actors[0]).posX;
        int y = player.posY;
        LevelObject[] all = sprites;
        for (int i = 0; i < spriteCount; i++) {
            LevelObject sprite;
            if ((sprite = all[i]).type == 9 && !sprite.trigger) {
                if (sprite.light < 252) {
                    sprite.light = 252;
                }
                if (sprite.light == 252) {
                    addEffectSlot(sprite.posX, sprite.posY, sprite.posZ + sprite.maxZ + 196608, (byte) 6, sprite.sector);
                }
                sprite.light++;
                if (sprite.light == 256) {
                    sprite.light = 252;
                }
            }
            if (sprite.type == 20 || sprite.type == 21) {
                int dx = sprite.posX - x >> 16;
                int dy = sprite.posY - y >> 16;
                // The sector flag is 0 while a lift moves and 1 once it rests at the bottom;
                // negative flags are never changed and keep the lift sinking.
                if (sectorFlags[sprite.sector] >= 0) {
                    sectorFlags[sprite.sector] = 0;
                }
                if (dx * dx + dy * dy < 202500 && sectorFlags[sprite.sector] >= 0) {
                    sprite.posZ += 1310720;
                    if (sprite.posZ >> 16 > liftHeights[i]) {
                        sprite.posZ = liftHeights[i] << 16;
                        sprite.minZ = sprite.posZ;
                        sprite.maxZ = sprite.posZ + 19660800;
                    } else {
                        sprite.minZ = sprite.posZ;
                        sprite.maxZ = sprite.minZ + 19660800;
                    }
                } else {
                    sprite.posZ -= 1310720;
                    if (sprite.posZ >> 16 < liftHeights[i] - 300) {
                        sprite.posZ = (liftHeights[i] << 16) - 19660800;
                        sprite.minZ = sprite.posZ;
                        sprite.maxZ = sprite.posZ + 19660800;
                        if (sectorFlags[sprite.sector] >= 0) {
                            sectorFlags[sprite.sector] = 1;
                        }
                    } else {
                        sprite.minZ = sprite.posZ;
                        sprite.maxZ = sprite.minZ + 19660800;
                    }
                }
            }
        }
    }

    /**
     * Two floor points at (1650, 3450) and (3150, 3450) count as pressed when the player or a type
     * 23 sprite is within 300 units. Both pressed sets bridgeLowered and raises the lifts to their
     * top; one lets them hover near a quarter of the top height; none sinks them to 300 below the
     * top.
     */
    public static final void updateBridge() {
        Actor player = actors[0];
        LevelObject[] all = sprites;
        int leftPressed = 0;
        int rightPressed = 0;
        if (Math.abs((player.posX >> 16) - 1650) + Math.abs((player.posY >> 16) - 3450) < 300) {
            leftPressed = 1;
        }
        if (Math.abs((player.posX >> 16) - 3150) + Math.abs((player.posY >> 16) - 3450) < 300) {
            rightPressed = 1;
        }
        for (int i = 0; i < spriteCount; i++) {
            LevelObject sprite;
            if ((sprite = all[i]).type == 23) {
                if (Math.abs((sprite.posX >> 16) - 1650) + Math.abs((sprite.posY >> 16) - 3450) < 300) {
                    leftPressed = 1;
                }
                if (Math.abs((sprite.posX >> 16) - 3150) + Math.abs((sprite.posY >> 16) - 3450) < 300) {
                    rightPressed = 1;
                }
            }
        }
        byte pressed;
        if ((pressed = (byte) (leftPressed + rightPressed)) == 2) {
            bridgeLowered = true;
        } else {
            bridgeLowered = false;
        }
        for (int i = 0; i < spriteCount; i++) {
            LevelObject sprite;
            if ((sprite = all[i]).type == 20 || sprite.type == 21) {
                if (sectorFlags[sprite.sector] >= 0) {
                    sectorFlags[sprite.sector] = 0;
                }
                if (pressed != 0 && sectorFlags[sprite.sector] >= 0) {
                    // With one point pressed a lift above a quarter of its top height moves down
                    // and one below it moves up, so with a top of 400 it hovers around 100.
                    if (pressed == 1 && sprite.posZ >> 16 > liftHeights[i] >> 2) {
                        sprite.posZ -= 1310720;
                    } else {
                        sprite.posZ += 1310720;
                        if (pressed == 2 && sprite.posZ >> 16 > liftHeights[i]) {
                            sprite.posZ = liftHeights[i] << 16;
                            sprite.minZ = sprite.posZ;
                            sprite.maxZ = sprite.posZ + 19660800;
                        } else {
                            sprite.minZ = sprite.posZ;
                            sprite.maxZ = sprite.minZ + 19660800;
                        }
                    }
                } else {
                    sprite.posZ -= 1310720;
                    if (sprite.posZ >> 16 < liftHeights[i] - 300) {
                        sprite.posZ = (liftHeights[i] << 16) - 19660800;
                        sprite.minZ = sprite.posZ;
                        sprite.maxZ = sprite.posZ + 19660800;
                    } else if (sprite.posZ >> 16 < liftHeights[i] - 300) {
                        sprite.posZ = (liftHeights[i] << 16) - 19660800;
                        sprite.minZ = sprite.posZ;
                        sprite.maxZ = sprite.posZ + 19660800;
                    } else {
                        sprite.minZ = sprite.posZ;
                        sprite.maxZ = sprite.minZ + 19660800;
                    }
                }
            }
        }
    }

    /**
     * One point of health every 17 calls while alive, up to 100.
     */
    static final void updatePlayer() {
        if (!actors[0].dead && ++regenTick >= 17) {
            regenTick = 0;
            actors[0].health++;
            if (actors[0].health > 100) {
                actors[0].health = 100;
            }
        }
    }

    /**
     * While reloading, switchTimer climbs to 4 and stays there, lowering the weapon; once the
     * reload ends finishSwitch counts it down from 4 without a swap, raising the weapon again.
     */
    static final void tickReload() {
        if (reloadTimer > 0) {
            reloadTimer--;
            if (++switchTimer >= 4) {
                switchTimer = 4;
            }
        }
    }

    /**
     * Resets per-level counters and timers, re-arms every hint of the level and sets the sort-key
     * bases: sprites start after the actors, effect slots after the sprites, effects 15 later.
     */
    private static void resetLevelState(int level) {
        LizardCanvas.shotsFired = 0;
        spawnIntervalA = 50;
        spawnIntervalB = 30;
        spawnTimer = 0;
        animPos = 0;
        currentWave = 0;
        lastDropWave = 0;
        LizardCanvas.elapsedMillis = 0;
        // The spawn intervals first shrink after 180 seconds.
        nextWaveTime = 180;
        if (level != 0) {
            int count = hintFlags[level - 1].length >> 1;
            for (int i = 0; i < count; i++) {
                hintFlags[level - 1][i << 1] = 1;
            }
        }
        phase = 0;
        effectBase = (short) ((effectSlotBase = (short) ((spriteBase = (short) actors.length) + spriteCount)) + 15);
        if (level != 0) {
            Dialog.reset();
        }
        cameraFree = false;
        activeSlots = 0;
        liveEffects = 0;
        tempVector = new int[3];
        reloadTimer = 0;
        switchTimer = 0;
        fade = 255;
        killCount = 0;
        regenTick = 0;
    }

    /**
     * Reloads the current level's data without reloading textures, animation sets, weapon images
     * or messages, then restores weapons and ammo from that level's saved block. Arena mode clears
     * weapons first.
     */
    public static final void reloadLevel(int level) {
        MenuScreen.transitioning = true;
        MenuScreen.fadeStep = 0;
        if (LizardCanvas.timeTrial) {
            resetWeapons();
        }
        sectors = null;
        MenuScreen.canvas.setProgress(10);
        portals = null;
        MenuScreen.canvas.setProgress(20);
        actors = null;
        MenuScreen.canvas.setProgress(40);
        modelDefs = null;
        MenuScreen.canvas.setProgress(50);
        sprites = null;
        MenuScreen.canvas.setProgress(60);
        tempVector = null;
        effectSlots = null;
        tempVector = new int[3];
        effects = new int[50][12];
        effectSlots = new int[15][6];
        allocateFlags();
        MenuScreen.canvas.setProgress(65);
        loadLevelData(level);
        MenuScreen.canvas.setProgress(70);
        initObjectFlags();
        loadObjects();
        MenuScreen.canvas.setProgress(80);
        bindActorModels();
        MenuScreen.canvas.setProgress(90);
        clearSpriteCache();
        resetLevelState(level);
        MenuScreen.canvas.setProgress(100);
        // The difficulty being played stays; a new game has not saved its level block yet.
        byte difficulty = Ai.difficulty;
        loadState(true, false);
        Ai.difficulty = difficulty;
        MenuScreen.canvas.setProgress(101);
        LizardCanvas.gameMode = (byte) level;
        MenuScreen.transitioning = false;
        LizardCanvas.idle = false;
        MenuScreen.menuActive = false;
    }

    /**
     * 6 degrees per call, wrapping at 360.
     */
    static final void advanceBob() {
        if ((bobPhase += 6) >= 360) {
            bobPhase -= 360;
        }
    }

    /**
     * Writes settings and progress into Storage.data and stores it; the per-level block mirrors
     * loadState, the settings also put help at 12 and first-run at 13, and the
     * maximum level is capped at 15.
     */
    static final void saveState(boolean saveLevel, boolean saveSettings) {
        if (saveSettings) {
            Storage.data[0] = (byte) MusicPlayer.musicVol;
            Storage.data[1] = LizardCanvas.soundOn ? (byte) 1 : (byte) 0;
            Storage.data[2] = LizardCanvas.smoothTurning ? (byte) 0 : (byte) 1;
            Storage.data[11] = LizardCanvas.stepSize;
            Storage.data[12] = LizardCanvas.hintsOn ? (byte) 0 : (byte) 1;
            Storage.data[13] = LizardCanvas.storageCreated ? (byte) 0 : (byte) 1;
            if (LizardCanvas.sfxEnabled) {
                Storage.data[15] = 1;
            } else {
                Storage.data[15] = 0;
            }
            if (LizardCanvas.vibrationOn) {
                Storage.data[16] = 1;
            } else {
                Storage.data[16] = 0;
            }
        }
        Storage.data[19] = (byte) LizardCanvas.unlockedLevels;
        if (Storage.data[19] > 15) {
            Storage.data[19] = 15;
        }
        if (saveLevel) {
            Storage.data[17] = LizardCanvas.gameMode;
            Storage.data[18] = Ai.difficulty;
            int bit = 1;
            int offset = 20 + 18 * (LizardCanvas.gameMode - 1);
            Storage.data[offset] = Ai.difficulty;
            offset++;
            Storage.data[offset] = 0;
            for (int i = 0; i < 7; i++) {
                Storage.data[offset] |= unlocked[i] == 0 ? 0 : bit;
                bit <<= 1;
            }
            offset++;
            for (int i = 0; i < 7; i++) {
                Storage.data[offset] = ammoUsed[i];
                offset++;
            }
            for (int i = 0; i < 7; i++) {
                Storage.data[offset] = ammoLeft[i];
                offset++;
            }
            Storage.data[offset] = selectedSlot;
            offset++;
            Storage.data[offset] = (byte) currentWeapon;
        }
        Storage.dirty = true;
        Storage.flushData();
    }

    /**
     * Sweeps the eye along y between -700 and 700 units, 10 per call, reversing at each end, with
     * the heading following as 90 - y * 70 / 700: 20 at +700 and 160 at -700.
     */
    static final void panCamera() {
        if (panReverse) {
            cameraPos[1] += 655360;
            if (cameraPos[1] >= 45875200) {
                cameraPos[1] = 45875200;
                panReverse = !panReverse;
            }
        } else {
            cameraPos[1] -= 655360;
            if (cameraPos[1] <= -45875200) {
                cameraPos[1] = -45875200;
                panReverse = !panReverse;
            }
        }
        if ((heading = -((cameraPos[1] >> 16) * 70 / 700) + 90) < 0) {
            heading += 360;
        }
        if (heading >= 360) {
            heading -= 360;
        }
    }

    /**
     * Stores the player's current position as the actor's target, steers toward it, and clears the
     * move vector and path step.
     */
    private static void alertActor(Actor actor) {
        actor.targetX = actors[0].posX;
        actor.targetY = actors[0].posY;
        Ai.steerTo(actor, actor.targetX, actor.targetY, 50, 10);
        actor.move[0] = 0;
        actor.move[1] = 0;
        actor.pathStep = 0;
    }

    public static final void tickFireCooldown() {
        if (fireCooldown > 0) {
            fireCooldown--;
        }
    }

    /**
     * Fires the current weapon when no cooldown, switch or reload is running; weapons 0 and 6 use
     * no ammo. An empty magazine reloads from the reserve instead of firing: up to ammoCost rounds
     * move over and reloadTimer starts at 20, so weapon 1 with 5 in reserve gets 5 loaded and 0
     * left. A shot sets the cooldown, kicks the weapon pose, grows recoil and spawns the
     * projectile from the eye.
     */
    public static final void fireWeapon() {
        if (fireCooldown == 0 && switchTimer == 0 && reloadTimer == 0) {
            if (currentWeapon != 0 && currentWeapon != 6) {
                int weapon = currentWeapon;
                boolean loaded;
                if (ammoUsed[weapon] == 0) {
                    if (ammoLeft[weapon] == 0) {
                        loaded = false;
                    } else {
                        // reload the magazine from the reserve
                        if (ammoCost[weapon] > ammoLeft[weapon]) {
                            ammoUsed[weapon] = ammoLeft[weapon];
                            ammoLeft[weapon] = 0;
                        } else {
                            ammoLeft[weapon] -= ammoCost[weapon];
                            ammoUsed[weapon] = ammoCost[weapon];
                        }
                        reloadTimer = 20;
                        loaded = false;
                    }
                } else {
                    ammoUsed[weapon]--;
                    loaded = true;
                }
                if (!loaded) {
                    return;
                }
            }
            LizardCanvas.playSfx(currentWeapon);
            fireCooldown = reloadTimes[currentWeapon];
            Projector.anglesToVector(tempVector, tilt, heading);
            Projector.applySpread(tempVector, recoil);
            // The vertical kick is 16 to 31 per shot, clamped at -40; the sideways kick has a
            // random sign and the same size, clamped to ±30.
            if ((swayY += -Math.abs(random.nextInt() & 0xf) - 16) < -40) {
                swayY = -40;
            }
            if (swayY > 40) {
                swayY = 40;
            }
            int sign = 1;
            if ((random.nextInt() & 1) == 0) {
                sign = -1;
            }
            if ((swayX += sign * ((random.nextInt() & 0xf) + 16)) < -30) {
                swayX = -30;
            }
            if (swayX > 30) {
                swayX = 30;
            }
            if ((recoil += recoilSteps[currentWeapon]) > 20) {
                recoil = 20;
            }
            // Shot parameters: kind 0, the player's sector, speed and size per weapon, damage << 8
            // with impact type 3, or 4 for weapon 5, which traceProjectile turns into a kind 0
            // slot at impacts, and the colour.
            int[] params;
            (params = primitiveParams)[0] = 0;
            params[1] = actors[0].sector;
            params[2] = weaponSpeeds[currentWeapon];
            params[3] = weaponSizes[currentWeapon];
            int damage = weaponDamage[currentWeapon] << 8 | 3;
            if (currentWeapon == 5) {
                damage = weaponDamage[currentWeapon] << 8 | 4;
            }
            params[4] = damage;
            params[5] = muzzleColors[currentWeapon];
            Projector.spawnParticle(cameraPos, tempVector, params);
            // Only firearms light the scene; the light centre is the player's x, y.
            if (currentWeapon != 0 && currentWeapon != 6) {
                flashX = actors[0].posX;
                flashY = actors[0].posY;
                muzzleFlash = true;
            }
        }
    }

    /**
     * Enemy shot from 90 units ahead and 68 to one side of the shooter, 30 units up, aimed
     * straight at the target. The unit direction uses the bit-by-bit integer square root with a
     * length of at least 1. Kind -8; bits 8 to 15 carry the shooter's index so traceProjectile
     * skips it.
     */
    public static final void fireSideGun(Actor shooter, Actor target, boolean right) {
        int[] params = primitiveParams;
        int[] origin = sortKeys;
        int side = 68;
        if (!right) {
            side = -68;
        }
        // (-facing[1], facing[0]) is the facing turned 90 degrees; facing is a 16.16 unit vector,
        // so these products are offsets in 16.16.
        origin[0] = 90 * shooter.facing[0] - side * shooter.facing[1] + shooter.posX;
        origin[1] = 90 * shooter.facing[1] + side * shooter.facing[0] + shooter.posY;
        origin[2] = shooter.posZ + 1966080;
        int dx = origin[0] - target.posX >> 16;
        int dy = origin[1] - target.posY >> 16;
        int dz = origin[2] - target.posZ >> 16;
        int lengthSq = dx * dx + dy * dy + dz * dz;
        int length = 0;
        int bit = 65536;
        while ((bit >>= 1) > 0) {
            if ((length + bit) * (length + bit) <= lengthSq) {
                length += bit;
            }
        }
        if (length == 0) {
            length = 1;
        }
        tempVector[0] = (-dx << 16) / length;
        tempVector[1] = (-dy << 16) / length;
        tempVector[2] = (-dz << 16) / length;
        params[0] = -8;
        params[1] = shooter.sector;
        params[2] = shooter.index << 8 | 8;
        params[3] = 32;
        params[4] = shotDamage[2] << 8 | 2;
        params[5] = 16776960;
        Projector.spawnParticle(origin, tempVector, params);
    }

    /**
     * Straight shot along the shooter's facing from 128 units ahead and 10 up, kind -1024, using
     * shotDamage entry 1, or 6 for kind 1 and 5 for kind 2. The sector parameter is the player's
     * sector.
     */
    public static final void fireForward(Actor shooter, byte kind) {
        int[] params = primitiveParams;
        int[] origin = sortKeys;
        tempVector[0] = shooter.facing[0];
        tempVector[1] = shooter.facing[1];
        tempVector[2] = 0;
        origin[0] = shooter.posX + (tempVector[0] << 7);
        origin[1] = shooter.posY + (tempVector[1] << 7);
        origin[2] = shooter.posZ + 655360;
        params[0] = -1024;
        params[1] = actors[0].sector;
        params[2] = shooter.index << 8 | 7;
        params[3] = 2;
        int damageIndex = 1;
        if (kind == 1) {
            damageIndex = 6;
        }
        if (kind == 2) {
            damageIndex = 5;
        }
        params[4] = shotDamage[damageIndex] << 8 | 3;
        params[5] = 0;
        Projector.spawnParticle(origin, tempVector, params);
    }

    /**
     * Grenade from 61 units ahead and 82 up, aimed at a point 150 units above the target; kind -2
     * with 120 in the low byte, the same speed aimGrenade caps at, spawned through spawnEffect
     * like debris.
     */
    public static final void lobGrenade(Actor shooter, Actor target) {
        int[] params = primitiveParams;
        int[] origin;
        (origin = sortKeys)[0] = 61 * shooter.facing[0] + shooter.posX;
        origin[1] = 61 * shooter.facing[1] + shooter.posY;
        origin[2] = shooter.posZ + 5373952;
        int dx = origin[0] - target.posX >> 16;
        int dy = origin[1] - target.posY >> 16;
        int dz = origin[2] - (target.posZ + 9830400) >> 16;
        int lengthSq = dx * dx + dy * dy + dz * dz;
        int length = 0;
        int bit = 65536;
        while ((bit >>= 1) > 0) {
            if ((length + bit) * (length + bit) <= lengthSq) {
                length += bit;
            }
        }
        if (length == 0) {
            length = 1;
        }
        tempVector[0] = (-dx << 16) / length;
        tempVector[1] = (-dy << 16) / length;
        tempVector[2] = (-dz << 16) / length;
        params[0] = -2;
        params[1] = shooter.sector;
        params[2] = shooter.index << 8 | 0x78;
        params[3] = 12;
        params[4] = 3;
        params[5] = 65280;
        Projector.spawnEffect(origin, tempVector, params);
    }

    /**
     * Beam shot from 90 ahead, 80 to one side and 40 units below the shooter's position, aimed at
     * the target; kind -1, which leaves a trail in updateEffects.
     */
    public static final void fireBeam(Actor shooter, Actor target, boolean right) {
        int[] params = primitiveParams;
        int[] origin = sortKeys;
        int side = 80;
        if (!right) {
            side = -80;
        }
        origin[0] = 90 * shooter.facing[0] - side * shooter.facing[1] + shooter.posX;
        origin[1] = 90 * shooter.facing[1] + side * shooter.facing[0] + shooter.posY;
        origin[2] = shooter.posZ - 2621440;
        int dx = origin[0] - target.posX >> 16;
        int dy = origin[1] - target.posY >> 16;
        int dz = origin[2] - target.posZ >> 16;
        int lengthSq = dx * dx + dy * dy + dz * dz;
        int length = 0;
        int bit = 65536;
        while ((bit >>= 1) > 0) {
            if ((length + bit) * (length + bit) <= lengthSq) {
                length += bit;
            }
        }
        if (length == 0) {
            length = 1;
        }
        tempVector[0] = (-dx << 16) / length;
        tempVector[1] = (-dy << 16) / length;
        tempVector[2] = (-dz << 16) / length;
        params[0] = -1;
        params[1] = shooter.sector;
        params[2] = shooter.index << 8 | 7;
        params[3] = 54;
        params[4] = 3;
        params[5] = 255;
        Projector.spawnParticle(origin, tempVector, params);
    }

    /**
     * Eases the weapon kick back toward 0 by 5 per call and lowers recoil by 1.
     */
    public static final void recoverAim() {
        if (swayX > 0 && (swayX -= 5) < 0) {
            swayX = 0;
        }
        if (swayX < 0 && (swayX += 5) > 0) {
            swayX = 0;
        }
        if (swayY > 0 && (swayY -= 5) < 0) {
            swayY = 0;
        }
        if (swayY < 0 && (swayY += 5) > 0) {
            swayY = 0;
        }
        if (recoil > 0) {
            recoil--;
        }
    }

    /**
     * Shows each hint of the current level once, outside dialogs and arena mode, when the player
     * comes within 350 units of its point; resetLevelState re-arms them.
     */
    static void updateTriggers() {
        if (Dialog.visible) {
            return;
        }
        if (LizardCanvas.gameMode - 1 < 0 || LizardCanvas.timeTrial) {
            return;
        }
        int index = LizardCanvas.gameMode - 1;
        int count = hintFlags[index].length >> 1;
        byte[] flags = hintFlags[index];
        short[] positions = hintPositions[index];
        for (int i = 0; i < count; i++) {
            if (flags[i << 1] != 0
                    && Math.abs(positions[i << 1] - (actors[0].posX >> 16)) + Math.abs(positions[(i << 1) + 1] - (actors[0].posY >> 16)) < 350) {
                flags[i << 1] = 0;
                MenuScreen.showMessage(flags[(i << 1) + 1]);
                messageShown = true;
                LizardCanvas.hintVisible = false;
            }
        }
    }

    /**
     * Pauses the game and opens menu screen 18 with an empty message.
     */
    static final void showGameOver() {
        MenuScreen.menuActive = true;
        LizardCanvas.idle = true;
        MenuScreen.menuState = 18;
        MenuScreen.nameInput = "";
    }

    /**
     * Sprite types 24 to 29 map to weapon slots 1 to 6. A new weapon comes with a full magazine
     * and reserve and is switched to; a known one adds four magazines to the reserve, capped, so
     * weapon 2 gains 20 up to 50.
     */
    private static void pickUpWeapon(LevelObject pickup) {
        pickup.visible = false;
        int slot = pickup.type - 23;
        if (unlocked[slot] == 0) {
            unlocked[slot] = 1;
            ammoUsed[slot] = ammoCost[slot];
            ammoLeft[slot] = maxAmmo[slot];
            switchWeapon((byte) slot);
            return;
        }
        int total;
        if ((total = ammoLeft[slot] + (ammoCost[slot] << 2)) > maxAmmo[slot]) {
            total = maxAmmo[slot];
        }
        ammoLeft[slot] = (byte) total;
    }

    /**
     * A switch started at 8 swaps the weapon on the call that brings the timer to 4, when the
     * weapon is lowest; a timer left at 4 by a reload goes on to 0 without a swap.
     */
    static final void finishSwitch() {
        if (switchTimer > 0 && reloadTimer == 0 && --switchTimer == 4) {
            currentWeapon = pendingWeapon;
        }
    }

    /**
     * Weapon pickups (types 24 to 29) and types 8 and 14 turn 5 degrees per call.
     */
    public static final void updateItems() {
        LevelObject[] all = sprites;
        for (int i = 0; i < spriteCount; i++) {
            LevelObject sprite;
            if ((sprite = all[i]).type > 23 && sprite.type < 30 || sprite.type == 8 || sprite.type == 14) {
                sprite.spin += 5;
                if (sprite.spin > 359) {
                    sprite.spin -= 360;
                }
            }
        }
    }

    /**
     * Adds step + 2 to the pitch speed, capped at 5 << step, so step 1 caps at 10.
     */
    static final void pitchUp(int step) {
        pitchHeld = true;
        if ((pitchSpeed += step + 2) > 5 << step) {
            pitchSpeed = 5 << step;
        }
    }

    /**
     * With smooth turning the yaw speed builds by step + 1 down to -(5 << step), and the heading
     * also moves by step unless the cap was just reached; without smooth turning only the heading
     * moves.
     */
    static final void turnLeft(int step) {
        yawHeld = true;
        if (LizardCanvas.smoothTurning) {
            yawSpeed -= step + 1;
        }
        if (yawSpeed < -5 << step) {
            yawSpeed = -5 << step;
            return;
        }
        if ((heading -= step) < 0) {
            heading += 360;
        }
    }

    /**
     * Mirror of turnLeft toward positive heading and speed.
     */
    static final void turnRight(int step) {
        yawHeld = true;
        if (LizardCanvas.smoothTurning) {
            yawSpeed += step + 1;
        }
        if (yawSpeed > 5 << step) {
            yawSpeed = 5 << step;
            return;
        }
        if ((heading += step) > 359) {
            heading -= 360;
        }
    }

    /**
     * Mirror of pitchUp, capped at -(5 << step).
     */
    static final void pitchDown(int step) {
        pitchHeld = true;
        if ((pitchSpeed -= step + 2) < -5 << step) {
            pitchSpeed = -5 << step;
        }
    }

    // turns the grenade velocity into a unit direction plus a speed kept in the low byte of shot[8]
    private static void aimGrenade(int[] shot) {
        // Velocity is direction times speed in whole units with 8 taken from z for gravity; its
        // length becomes the new speed and the direction is renormalised. At speed 10 along x the
        // length is the root of 164, 12, giving direction x 54613 and z -43690.
        int steps = shot[8] & 0xff;
        int dx = shot[3] * steps >> 16;
        int dy = shot[4] * steps >> 16;
        int dz = shot[5] * steps >> 16;
        dz -= 8;
        int lengthSq = dx * dx + dy * dy + dz * dz;
        int length = 0;
        int bit = 65536;
        while ((bit >>= 1) > 0) {
            if ((length + bit) * (length + bit) <= lengthSq) {
                length += bit;
            }
        }
        if (length == 0) {
            length = 1;
        }
        shot[3] = (dx << 16) / length;
        shot[4] = (dy << 16) / length;
        shot[5] = (dz << 16) / length;
        if (length > 120) {
            length = 120;
        }
        // The speed is capped at 120 and stored back under the shooter index in bits 8 to 15.
        shot[8] = (shot[8] >> 8 & 0xff) << 8 | length;
    }

    /**
     * Clears every weapon except slot 0 and selects weapon 0.
     */
    static void resetWeapons() {
        for (int i = 1; i < 7; i++) {
            unlocked[i] = 0;
            ammoUsed[i] = 0;
            ammoLeft[i] = 0;
        }
        currentWeapon = 0;
    }

    /**
     * Player upkeep in arena mode: the upkeep of updatePlayer plus the arena waves and conveyors
     * of updateTimers, which follow the elapsed time.
     */
    static final void updatePlayerTimed() {
        updatePlayer();
        updateTimers();
    }

    /**
     * Weapon timers, once per frame: fire cooldown, reload, weapon switch, and the easing of kick
     * and spread.
     */
    static final void updateBullets() {
        tickFireCooldown();
        tickReload();
        finishSwitch();
        recoverAim();
    }

    /**
     * Lifts and beacons move each frame, except on level 4, whose lifts follow the floor plates in
     * checkBossGoal instead.
     */
    static final void updatePlatforms() {
        if (LizardCanvas.gameMode != 4) {
            updateLifts();
        }
    }

    /**
     * Level 4: the floor plates move the lifts and open the bridge, then the level's rules run.
     */
    static final void checkBossGoal() {
        updateBridge();
        checkGoal();
    }

    /**
     * Once per frame before drawing: the player's light, the weapon sway, and the crosshair, which
     * opens with the shot spread.
     */
    static final void updateView() {
        updateActorLight();
        advanceBob();
        crosshairSize = 4 + recoil;
    }

    /**
     * Draws a frame from the camera's sector: the portal walk, then the sectors it found and the
     * weapon. Rows top to top + rows - 1 are then dimmed, none when rows is 0. The muzzle light of
     * the frame is used up.
     */
    static final void renderScene(int top, int rows) {
        objectCount = 0;
        tracePortals(cameraSpecial, cameraSector);
        renderScene(portalBounds);
        if (rows > 0) {
            dimRows(top, rows);
        }
        muzzleFlash = false;
    }

    /**
     * Starts a change to the previous unlocked slot: switchWeapon with a negative slot, stepping
     * the other way.
     */
    static final void prevWeapon() {
        if (reloadTimer == 0 && switchTimer == 0) {
            switchTimer = 8;
            int tries = 0;
            do {
                if (--selectedSlot < 0) {
                    selectedSlot = 6;
                }
            } while (unlocked[selectedSlot] != 1 && ++tries != 12);
            pendingWeapon = selectedSlot;
        }
    }

    /**
     * On leaving the program: saves the settings when asked, and the weapons of the story level
     * being played (not level 0, arena mode or god mode).
     */
    static final void unload(boolean saveLevel, boolean saveSettings) {
        saveState(saveLevel && LizardCanvas.gameMode > 0 && !LizardCanvas.timeTrial && !MenuScreen.showHints, saveSettings);
    }

    /**
     * Starts the dialog the menu has made visible: unless a message is open and not read to the
     * end, line -1 makes Dialog open the level's next message.
     */
    static final void refresh() {
        if (Dialog.visible && (Dialog.lines == null || Dialog.line >= Dialog.lines.length)) {
            Dialog.line = -1;
        }
    }

    /**
     * Counts the current level as done, before advanceLevel loads the next or leaveLevel returns
     * to the menu: the next level is recorded and unlocked (up to 15), weapons are cleared on
     * reaching level 17, and progress is saved unless in trial or god mode.
     */
    static final void completeLevel() {
        LizardCanvas.gameMode++;
        if (LizardCanvas.unlockedLevels < LizardCanvas.gameMode && LizardCanvas.gameMode < 16) {
            LizardCanvas.unlockedLevels = LizardCanvas.gameMode;
        }
        if (LizardCanvas.gameMode == 17) {
            resetWeapons();
        }
        if (!MenuScreen.showExtras && !MenuScreen.showHints) {
            saveState(true, false);
        }
    }
}

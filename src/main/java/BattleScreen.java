/*
 * Runs one game session as a state machine: queueState records the next screen state, updateState
 * switches to it and runs that state's entry setup, and render, handleInput, handleKeyRelease and
 * tickBattle each branch on the current state. The states cover starting or loading a game,
 * walking the map with random encounters, script-flagged walks, waits, camera pans, dialogs and
 * map loads, a gauge-driven battle loop (charge, command, target, animate, resolve, then defeat or
 * victory), the status, inventory, spell and forge menus, and saving. All of these share the party
 * array, the enemy slots, the item stocks, the forge slots and ScriptInterpreter.sharedRegs. A
 * queued state takes effect only at the next updateState, so code after a queueState call still
 * runs under the old state. releaseAll empties the session, and both places that call it queue
 * state 0 so the session is rebuilt before anything else runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
    /**
     * Current screen state. 0 builds or loads a session, 1 is free walking, 2 is dialog, 3 to 5
     * are the scripted walk, wait and camera pan, and 6 is map loading. 7 to 11 form the battle
     * loop (gauges, command ring, target choice, action animation, resolution). 12 is defeat, 13
     * the battle intro, 14 victory, 15 the ending and 16 the terrain view.
     */
    private int state;
    /**
     * State requested by queueState. updateState copies it into state and then sets it to -1, so a
     * negative value means no switch is waiting. Only the last request made before an update takes
     * effect.
     */
    private int pendingState;
    /**
     * State that was current before the last switch. Entering state 1 reads it so that the map
     * name banner appears only when arriving from loading (state 6).
     */
    private int previousState;
    /**
     * Set by every queueState call. updateState runs the entry code of the new state only while
     * this is true.
     */
    private boolean stateDirty = true;
    GameView host;
    /**
     * Set on entering state 2 and cleared when a session starts. While true, the map is painted
     * beneath the dialog box.
     */
    private boolean mapUnderDialog = false;
    private boolean anyLevelUp = false;
    /**
     * Signed terrain-cost tallies: steps with facing 0 add to A and facing 2 subtract from it,
     * while facings 1 and 3 do the same to B. Walking back and forth therefore cancels out, and
     * only net travel in one direction brings an encounter closer (see stepMove).
     */
    private int stepCostA = 0;
    private int stepCostB = 0;
    /**
     * Tally magnitude at which a random battle starts. It is drawn from 300..400 here and drawn
     * again after every encounter.
     */
    private int encounterThreshold = MainCanvas.randomRange(300, 400);
    /**
     * Frame counter shared by the intro wipe, the state 10 action animation and the state 11
     * blink. Each of those states resets it on entry.
     */
    private int animTime = 0;
    private int animSubTick = 0;
    /**
     * Current height of the growing panel on the defeat, intro and result screens. Each screen
     * starts it at 10 and grows it every frame until it reaches that screen's own target height.
     */
    private int panelHeight = 0;
    private int mapNameTimer = 0;
    private boolean showMapName = false;
    /**
     * (x, y) offset pairs from the main-menu hub at (120, 160) for items 0..3, placed above,
     * right, below and left of it. Item i reads entries 2i and 2i+1.
     */
    private int[] menuOffsets = {0, -30, 39, 0, 0, 30, -39, 0};
    private boolean detailedStatus = true;
    /**
     * Current frame of the sparkle drawn by drawCursorAnim, or -1 when idle. Victory and using a
     * medicine set it to 0. While it is 0 or more, the result screen hides its exp figures and its
     * prompt.
     */
    private int levelUpAnim = -1;
    /**
     * Labels for stat columns 1..4 of Arm_Attr and Dress_Attr, in column order. setDescription
     * indexes it with column - 1.
     */
    private String[] statLabels = {"\u653b\u51fb\u529b", "\u6cd5\u529b", "\u9632\u5fa1\u529b", "\u62b5\u6297\u529b"};
    private String description = "";
    /**
     * Bounce shared by the list scroll arrows and the battle target cursor. bounceOffset moves by
     * bounceStep on each drawn frame, and the step flips once the offset leaves 0..bounceRange.
     * With a range of 5 the offset swings between -1 and 6.
     */
    private int bounceRange = 5;
    private int bounceOffset = 0;
    private int bounceStep = 1;
    private boolean itemEnabled = false;
    /**
     * Marquee position of the description line, in steps of 4 pixels. setDescription resets it to
     * 0 whenever the text changes.
     */
    private int scrollTextOffset = 0;
    // enemy pools for each region of the world map
    private int[] enemiesArea0 = {0, 1, 2, 3, 8};
    private int[] enemiesArea1 = {3, 8, 4, 9, 5, 12};
    private int[] enemiesArea2 = {5, 12, 6, 7, 13, 14};
    private int[] enemiesArea3 = {7, 13, 14, 15, 16};
    private int[] enemiesArea4 = {14, 15, 16, 29};
    private int[] enemiesArea5 = {15, 16, 28, 17, 18};
    private int[] enemiesDefault = {0, 2, 4, 5, 7};
    /**
     * Battle backdrop, drawn from raw image 1 + battleBackground. The battle intro (state 13) sets
     * it to 0.
     */
    private int battleBackground = 0;
    /**
     * Counts 0..3 on each battlefield frame. The acting member's portrait switches to its
     * alternate image while the count is 2 or 3, so it blinks every two frames.
     */
    private int portraitBlink = 0;
    /**
     * Animation lengths in frames for state 10. A physical attack lasts attackFrames, spells last
     * spellFrames, spells that hit a target add flashFrames for the flash, and settleFrames is the
     * pause before resolution starts.
     */
    private int attackFrames = 6;
    private int flashFrames = 15;
    private int spellFrames = 16;
    private int settleFrames = 8;
    /**
     * (x, y) direction pairs for the four command icons, scaled by commandSpacing: up, down, left,
     * right. commandCursor indexes these pairs, so keypad 2 selects icon 0 above the member and
     * keypad 6 selects icon 3 to its right.
     */
    private int[] dx = {0, -1, 0, 1, -1, 0, 1, 0};
    private int commandSpacing = 20;
    /**
     * Full value of a battle time gauge. The first unit whose gauge passes it takes the next turn.
     * Intro and result code also derive starting values from it.
     */
    private static int gaugeMax = 1400;
    private int yOffset = 0;
    /**
     * Four pause-menu labels packed into one string. drawMenuItem cuts item i from character 4i.
     */
    private String menuLabels = "\u7ee7\u7eed\u6e38\u620f\u4fdd\u5b58\u6e38\u620f\u6e38\u620f\u5e2e\u52a9\u56de\u4e3b\u83dc\u5355";
    /**
     * First list index drawn by the list screens. It can be -1 when the unequip entry heads an
     * equipment list.
     */
    private int listTop = 0;
    /**
     * Selected index into listCounts. It is -1 for the unequip entry or when nothing is stocked.
     */
    private int listSelected = 0;
    /**
     * Filled by openList: the first index with a nonzero count, and how many such entries exist
     * (plus one when an unequip entry is added). selectNext and selectPrevious do nothing unless
     * more than one entry exists.
     */
    private int firstAvailable = -1;
    private int availableCount = 0;
    /**
     * Count array behind the open list: one of the six stock arrays, or a member's spell list for
     * types 6..9. An entry is shown only while its count is above 0.
     */
    private int[] listCounts;
    /**
     * Length of listCounts. The list loops and selectNext stop here.
     */
    private int listLength = 10;
    public int visibleRows = 7;
    private boolean showUp;
    private boolean showDown;
    /**
     * Type last passed to openList. Types 0..5 are the stock categories, and 6..9 are the spell
     * list of member type - 6. Values 0..2 allow the -1 unequip entry.
     */
    private int listType = -1;
    private static int digitWidth = 7;
    /**
     * Set by startBattle. When loading finishes, the script is resumed and ticked only if this is
     * set.
     */
    private boolean needRedraw = true;
    TileMap map;
    /**
     * Battle sprite sheet. Walk frames start at member*6, battle poses at 24 + member*4, and enemy
     * poses at 40 + kind*3, where kind is the enemy's stat 13.
     */
    private BinFileLoader battleTileSheet;
    /**
     * Battle interface sheet holding the cursor, gauge markers, digit strips, effect frames,
     * portraits and panel pieces, each picked by a fixed image index.
     */
    private BinFileLoader smallNumSheet;
    /**
     * Four party members. The array index is the member id used by host.itemIndex, actor, the
     * position tables and the save layout. Inactive members stay in the array and are skipped by
     * the isActive() checks.
     */
    private Unit[] party;
    /**
     * Three enemy slots filled on entering state 13. A slot takes part only while isValid(), and
     * counts as still fighting only while !isDone().
     */
    private UnitState[] enemies;
    /**
     * Owned item counts per category, indexed by item id. Each array is sized from the matching
     * GameView name table when a session starts, and is saved and loaded whole.
     */
    private int[] weaponStock;
    private int[] armorStock;
    private int[] accessoryStock;
    private int[] medicineStock;
    private int[] materialStock;
    private int[] blueprintStock;
    /**
     * Forge slots: [0] blueprint, [1] base weapon or armor, [2] and [3] materials, with -1 meaning
     * empty. An item placed here is taken out of stock, and clearForgeSlot puts it back.
     */
    private int[] equipped;
    /**
     * True while a script step (walk, wait, camera pan, dialog or map load) is running. While it
     * is true, input and ticks serve only that step and free walking is suspended.
     */
    private boolean scriptRunning = false;
    /**
     * Map id last passed to startBattle. It is saved, it picks the encounter pool, and it gates
     * the terrain view to stages 0..3.
     */
    private int stageId = 0;
    public int unitSpeed = 2;
    /**
     * Per-unit pixel position and packed cell position (x | y << 16). Index 0 is the leader; the
     * other indices are units placed by scripts.
     */
    public int[] unitX;
    public int[] unitY;
    public int[] unitPos;
    /**
     * Last cell each unit was seen in. Ticks copy unitPos into it when the unit changes cell.
     */
    private int[] lastPos;
    /**
     * Facing 0..3 of each unit. It selects the step in stepDx/stepDy and the sprite in drawUnit.
     */
    private int[] facing;
    private int frameTick = 0;
    private int[] walkFrame;
    /**
     * Packed cell where the scripted walk in state 3 stops. The walk ends only when the unit's
     * cell equals it exactly.
     */
    private int targetPos = 0;
    private int waitTicks = 0;
    private int waitLimit = 0;
    private int targetX = 0;
    private int targetY = 0;
    /**
     * Ticks to hold the camera after entering state 1. It starts at -1, and tickBattle skips the
     * camera update until the count has climbed past 1.
     */
    private int cameraDelay = 0;
    /**
     * Progress of map loading in state 6: 1 loads the map, 2 the objects, 3 the buffer, and 4
     * recentres the camera and may start the area script. The loading screen draws it as a
     * five-part bar.
     */
    private int loadStep = 0;
    public boolean[] unitActive = new boolean[4];
    /**
     * Unit moved by the scripted walk in state 3. Set by setAttackDir (always 0) or setTargetPos.
     */
    private int activeUnit = 0;
    // packed as index | side << 16 (side 0 = party, 1 = enemy)
    private int actor = -1;
    /**
     * Unit receiving the current action, packed like actor. The index is the low 16 bits and side
     * 1 means an enemy.
     */
    private int target = -1;
    /**
     * Screen slot of the target among the units of its side, and the layoutOffset used to place
     * it. The attacker's lunge pose is drawn at that position.
     */
    private int targetSlot = -1;
    private int targetLayout = -1;
    /**
     * 0 means a plain attack. A spell is stored as id + 65536 so that spell 0 stays distinct from
     * the attack, and readers mask it with 0xffff. Party spells index Magic_Attr and enemy spells
     * index NPCMagic_Attr.
     */
    private int magicId = -1;
    private int commandCursor = 0;
    /**
     * Target cursor. In state 9 it is an enemy index; when an enemy acts, onUnitSelect sets it to
     * the party index the enemy picked.
     */
    private int enemyCursor = 0;
    /**
     * Member whose portrait blinks in the bottom panel. Set when a member's gauge fills, and set
     * to -1 while gauges charge.
     */
    private int actingMember = 0;
    /**
     * Enemy kind for the next battle. Every slot filled on entering state 13 uses it, and it also
     * picks the drop.
     */
    private int enemyId = -1;
    /**
     * Drop of the last victory as an item code (category << 16 | index) or -1, plus its quantity.
     * The result screen shows it.
     */
    private int dropItem = -1;
    private int dropAmount = 0;
    /**
     * Set only when a saved game is loaded. The loader then starts the area script of the map's
     * region at step 4.
     */
    private boolean startAreaScript = false;
    /**
     * When false, a lost battle returns to the map (state 1) instead of the defeat screen. It is
     * set back to true after such a loss, and normal encounters set it true.
     */
    private boolean defeatEndsGame = true;
    /**
     * Raw script data blocks of 280 and 380 bytes, saved and loaded one value per byte.
     */
    public byte[] saveSlotA;
    public byte[] saveSlotB;
    /**
     * Number of enemy slots in use. It is set before state 13 and recounted there from the slots
     * that came out valid.
     */
    private int enemyCount = 0;
    /**
     * Battle placement of members. Entries 0 and 1 are the base point, and the pairs that start at
     * layoutOffset(count) give each slot's offset from it. With two members the offset is 4, so
     * slot 0 sits at (176+27, 229-19) = (203, 210) and slot 1 at (149, 248).
     */
    private static int[] partyPositions = {176, 229, 0, 0, 27, -19, -27, 19, 38, -33, 0, 0, -38, 33};
    /**
     * Enemy placement around (106, 174), using the same layout rule. Three enemies use offset 8
     * and stand at (145, 141), (106, 174) and (67, 207).
     */
    private static int[] enemyPositions = {106, 174, 0, 0, 29, -21, -29, 21, 39, -33, 0, 0, -39, 33};

    /**
     * Loads both sprite sheets, builds the tile map and queues state 0, so the first updateState
     * sets up a session. The try block swallows any load exception. The sheets are closed right
     * after loading and are read afterwards only through getCachedImage.
     */
    public BattleScreen(GameView host) {
        this.host = host;
        try {
            battleTileSheet = new BinFileLoader('h', 91, 10);
            smallNumSheet = new BinFileLoader('f', 57, 57);
        } catch (Exception exception) {
        }
        battleTileSheet.close();
        smallNumSheet.close();
        map = new TileMap(this);
        queueState(0, true);
    }

    /**
     * Public way to request a state. It behaves exactly like queueState.
     */
    public final void requestState(int newState) {
        queueState(newState, true);
    }

    /**
     * Records the next state and marks it dirty. The switch and its entry code happen in
     * updateState, so anything after this call still sees the old state.
     */
    private void queueState(int newState, boolean force) {
        stateDirty = true;
        pendingState = newState;
    }

    public final int getState() {
        return state;
    }

    /**
     * Applies a queued state and runs its entry code. Case 0 builds a new session or loads the
     * save, 10 sets up the chosen action, 11 commits it, 13 fills the enemy slots, 14 awards exp
     * and drops, and 15 ends the session. The other states only reset a few counters.
     */
    final void updateState() {
        if (pendingState < 0) {
            return;
        }
        // The state is swapped in before the entry code runs, so calls made from that code (such
        // as startBattle in case 0) can queue the next state without being overwritten.
        previousState = state;
        state = pendingState;
        pendingState = -1;
        if (!stateDirty) {
            return;
        }
        switch (state) {
            case 0: {
                mapUnderDialog = false;
                animTime = 0;
                bounceRange = 5;
                bounceOffset = 0;
                bounceStep = 1;
                yOffset = 0;
                listTop = 0;
                listSelected = 0;
                firstAvailable = -1;
                availableCount = 0;
                listLength = 10;
                // Case 0 rebuilds every session array that releaseAll nulled. It must therefore
                // run before any other state touches inventory, party or unit positions.
                weaponStock = new int[GameView.weaponNames.length];
                armorStock = new int[GameView.armorNames.length];
                accessoryStock = new int[GameView.accessoryNames.length];
                medicineStock = new int[GameView.medicineNames.length];
                materialStock = new int[GameView.materialNames.length];
                blueprintStock = new int[GameView.blueprintNames.length];
                party = new Unit[4];
                for (int i = 0; i < 4; i++) {
                    party[i] = new Unit();
                }
                for (int i = 0; i < party.length; i++) {
                    host.memberCount += party[i].isActive() ? 1 : 0;
                }
                for (int i = 0; i < party.length; i++) {
                    party[i].resetStats();
                }
                // Forge slots start empty.
                equipped = new int[4];
                for (int i = 0; i < 4; i++) {
                    equipped[i] = -1;
                }
                enemies = new UnitState[3];
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = new UnitState();
                }
                for (int i = 0; i < 4; i++) {
                    unitActive[i] = false;
                }
                unitX = new int[4];
                unitY = new int[4];
                unitPos = new int[4];
                lastPos = new int[4];
                walkFrame = new int[4];
                facing = new int[4];
                // Script data blocks have fixed sizes matching the save areas read below.
                saveSlotA = new byte[280];
                saveSlotB = new byte[380];
                // When getContinueAvailable() is false, the session is read back from the save
                // record; otherwise a new game is set up. The area numbers and index layout read
                // here must match the writes in drawPauseMenu.
                if (!host.getContinueAvailable()) {
                    // The first byte of the record is the flag that drawPauseMenu writes as 1.
                    host.hasOldSave = MainCanvas.readFirstByte(1) == 1;
                    // readSaveValue sign-extends only areas whose number ends in hex 2. Area 17
                    // does not, so the stage id comes back unsigned.
                    stageId = readSaveValue(17, 0);
                    // The packed cell is read whole from area 132, which is not sign-extended, and
                    // is unpacked below when the map is entered.
                    unitPos[0] = readSaveValue(132, 0);
                    facing[0] = readSaveValue(193, 0);
                    // Register 0 and registers 1..4 are the script registers kept in the save.
                    ScriptInterpreter.sharedRegs[0] = readSaveValue(34, 0);
                    for (int i = 0; i < 4; i++) {
                        ScriptInterpreter.sharedRegs[i + 1] = readSaveValue(65, i);
                    }
                    for (int i = 0; i < party.length; i++) {
                        // Active flag per member. Active members get clearState before their stats
                        // are overwritten.
                        party[i].setActive(readSaveValue(209, i) == 1);
                        if (party[i].isActive()) {
                            party[i].clearState();
                        }
                    }
                    for (int i = 0; i < party.length; i++) {
                        // Each member stores 17 stats in a row, so stat n of member i sits at
                        // index i*17 + n of area 274. Area 274 ends in hex 2, so a stored 65535
                        // comes back as -1, the value meaning an empty equipment slot.
                        for (byte attr = 0; attr < 17; attr++) {
                            party[i].setStat(attr, readSaveValue(274, i * 17 + attr));
                        }
                    }
                    // Every stock area also ends in hex 2 and is therefore sign-extended.
                    for (int i = 0; i < weaponStock.length; i++) {
                        weaponStock[i] = readSaveValue(2450, i);
                    }
                    for (int i = 0; i < armorStock.length; i++) {
                        armorStock[i] = readSaveValue(2770, i);
                    }
                    for (int i = 0; i < accessoryStock.length; i++) {
                        accessoryStock[i] = readSaveValue(3026, i);
                    }
                    for (int i = 0; i < medicineStock.length; i++) {
                        medicineStock[i] = readSaveValue(3186, i);
                    }
                    for (int i = 0; i < materialStock.length; i++) {
                        materialStock[i] = readSaveValue(3346, i);
                    }
                    for (int i = 0; i < blueprintStock.length; i++) {
                        blueprintStock[i] = readSaveValue(3794, i);
                    }
                    // Script data blocks are stored one value per index. The byte cast keeps the
                    // low 8 bits of each value.
                    for (int i = 0; i < saveSlotA.length; i++) {
                        saveSlotA[i] = (byte) readSaveValue(4049, i);
                    }
                    for (int i = 0; i < saveSlotB.length; i++) {
                        saveSlotB[i] = (byte) readSaveValue(8529, i);
                    }
                } else {
                    // New game: stage 4 at a fixed packed cell, with only member 0 active and
                    // every stock emptied.
                    stageId = 4;
                    unitPos[0] = 720915;
                    for (int i = 0; i < party.length; i++) {
                        party[i].clearState();
                        party[i].setActive(i == 0);
                    }
                    for (int i = 0; i < weaponStock.length; i++) {
                        weaponStock[i] = 0;
                    }
                    for (int i = 0; i < armorStock.length; i++) {
                        armorStock[i] = 0;
                    }
                    for (int i = 0; i < accessoryStock.length; i++) {
                        accessoryStock[i] = 0;
                    }
                    for (int i = 0; i < medicineStock.length; i++) {
                        medicineStock[i] = 0;
                    }
                    for (int i = 0; i < materialStock.length; i++) {
                        materialStock[i] = 0;
                    }
                    for (int i = 0; i < blueprintStock.length; i++) {
                        blueprintStock[i] = 0;
                    }
                    // Only member 0 is active at this point, so of the starting kits below only
                    // case 0 is handed out here.
                    for (int i = 0; i < party.length; i++) {
                        if (party[i].isActive()) {
                            party[i].setLevel(i, 1);
                            // starting equipment of each member
                            switch (i) {
                                case 0:
                                    weaponStock[0]++;
                                    armorStock[0]++;
                                    break;
                                case 1:
                                    weaponStock[1]++;
                                    armorStock[1]++;
                                    accessoryStock[1]++;
                                    break;
                                case 2:
                                    weaponStock[5]++;
                                    armorStock[3]++;
                                    accessoryStock[0]++;
                                    break;
                                case 3:
                                    weaponStock[7]++;
                                    armorStock[5]++;
                                    break;
                                case 4:
                                    weaponStock[9]++;
                                    armorStock[6]++;
                                    accessoryStock[3]++;
                                    accessoryStock[4]++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // All script registers start at 0 for a new game.
                    for (int i = 0; i < ScriptInterpreter.sharedRegs.length; i++) {
                        ScriptInterpreter.sharedRegs[i] = 0;
                    }
                }
                // The leader is always shown on the map.
                unitActive[0] = true;
                // memberCount is rebuilt from the active flags, which are final at this point.
                host.memberCount = 0;
                for (int i = 0; i < party.length; i++) {
                    if (party[i].isActive()) {
                        host.memberCount++;
                    }
                }
                // Both paths first select the dialog group of the stage's region.
                int region = stageRegion(stageId);
                map.startDialog(region);
                // Loaded game: enter the saved map at the saved cell. startBattle queues loading
                // (state 6), scriptRunning routes ticks to the loader, and startAreaScript makes
                // the loader start the region's area script at step 4.
                if (!host.getContinueAvailable()) {
                    startBattle(stageId, unitPos[0] & 0xffff, unitPos[0] >> 16);
                    needRedraw = true;
                    scriptRunning = true;
                    map.script.pending = false;
                    startAreaScript = true;
                    return;
                }
                // New game: clears register 0, starts script 25 with pending set, and ticks it
                // once immediately.
                ScriptInterpreter.sharedRegs[0] = 0;
                map.script.start(25);
                map.script.pending = true;
                map.script.tick();
                startAreaScript = false;
                return;
            }
            case 1:
                // The map name banner appears only after a map load, not when returning from
                // menus, dialog or battle.
                if (previousState == 6) {
                    mapNameTimer = 0;
                    showMapName = true;
                }
                // Starting at -1 makes tickBattle skip three ticks before the camera follows the
                // leader again.
                cameraDelay = -1;
                return;
            case 2:
                mapUnderDialog = true;
                return;
            case 3:
            case 4:
            case 5:
                return;
            case 6:
                return;
            case 7:
                // No portrait blinks while the gauges charge.
                actingMember = -1;
                return;
            case 8:
                commandCursor = 0;
                return;
            case 9:
                bounceOffset = 0;
                // Starts the target cursor on the first living enemy. With wrap false and index -1
                // this is a plain forward scan of indices below enemyCount, returning -1 if no
                // enemy lives.
                enemyCursor = nextEnemy(-1, enemyCount, false);
                return;
            case 10: {
                animTime = 0;
                animSubTick = 0;
                // Clears the per-unit fields that state 10 reuses. unitPosIndex (members) and
                // level (enemies) drive the idle frames, while energy and pendingDelta carry the
                // figure drawDamageNumber shows.
                for (int i = 0; i < party.length; i++) {
                    if (party[i].isActive() && !party[i].isBusy()) {
                        party[i].unitPosIndex = 0;
                        party[i].energy = 0;
                    }
                }
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].isValid() && !enemies[i].isDone()) {
                        enemies[i].level = 0;
                        enemies[i].pendingDelta = 0;
                    }
                }
                // actor and target are packed as index | side << 16. Side 0 is the party and side
                // 1 the enemies.
                int actorIndex = actor & 0xffff;
                int actorSide = actor >> 16;
                // A magicId of 0 is a plain attack, and the target's side decides who hits whom.
                // calcDamage receives the target side, so side 1 means a member attacks an enemy.
                if (magicId == 0) {
                    int targetIndex = target & 0xffff;
                    int targetSide = target >> 16;
                    switch (targetSide) {
                        case 0:
                            // Enemy attacks a member. Enemy code 1 plays the lunge. The member's
                            // change is minus the damage after absorbDamage, together with the
                            // attacking enemy's level, and member code 2 plays the hit.
                            enemies[actor & 0xffff].hits = 1;
                            party[targetIndex].applyEffect(
                                    -party[targetIndex].absorbDamage(calcDamage(actor & 0xffff, targetIndex, targetSide)),
                                    (byte) 0, Unit.getUnitStat(enemies[actor & 0xffff].getIndex(), (byte) 1));
                            party[targetIndex].actionCode = 2;
                            return;
                        case 1: {
                            // Member attacks an enemy. The damage is only queued with addDelta and
                            // is applied in state 11; enemy code 2 plays the hit.
                            party[actor & 0xffff].actionCode = 1;
                            UnitState victim = enemies[targetIndex];
                            int damage = calcDamage(actor & 0xffff, targetIndex, targetSide);
                            victim.addDelta(-damage, (byte) 0);
                            enemies[targetIndex].hits = 2;
                            return;
                        }
                        default:
                            return;
                    }
                }
                // Spells. For a party caster, Magic_Attr column 3 is the effect type, column 4 its
                // amount and column 6 the all-members flag. Enemy casters are handled in the side
                // 1 branch and read NPCMagic_Attr instead.
                switch (actorSide) {
                    case 0:
                        // Effects 0..2 are buffs applied with kind 2 and the column 4 amount. The
                        // action code 4 + effect picks the animation, so effect 1 gives code 5. A
                        // column 6 of 0 buffs only the caster; otherwise every living member is
                        // buffed.
                        switch (GameView.Magic_Attr[magicId & 0xffff][3]) {
                            case 0:
                            case 1:
                            case 2:
                                if (GameView.Magic_Attr[magicId & 0xffff][6] == 0) {
                                    party[actorIndex].targetIndex = magicId & 0xffff;
                                    party[actorIndex].hits = 0;
                                    party[actorIndex].applyEffect(GameView.Magic_Attr[magicId & 0xffff][4], (byte) 2, 0);
                                    party[actorIndex].actionCode = 4 + GameView.Magic_Attr[magicId & 0xffff][3];
                                    return;
                                }
                                for (int i = 0; i < party.length; i++) {
                                    if (party[i].isActive() && !party[i].isBusy()) {
                                        party[i].targetIndex = magicId & 0xffff;
                                        party[i].hits = 0;
                                        party[i].applyEffect(GameView.Magic_Attr[magicId & 0xffff][4], (byte) 2, 0);
                                        party[i].actionCode = 4 + GameView.Magic_Attr[magicId & 0xffff][3];
                                    }
                                }
                                return;
                            // Effect 3 attacks one target when column 6 is 0, otherwise every
                            // living enemy. calcMagic is called with side 1 because the caster is
                            // a member. Enemy code 8 plays the spell hit.
                            case 3: {
                                party[actorIndex].actionCode = 7;
                                int targetIndex = target & 0xffff;
                                if (GameView.Magic_Attr[magicId & 0xffff][6] == 0) {
                                    enemies[targetIndex].addDelta(
                                            -calcMagic(actor & 0xffff, targetIndex, actorSide == 0 ? 1 : 0), (byte) 0);
                                    enemies[targetIndex].hits = 8;
                                    return;
                                }
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i].isValid() && !enemies[i].isDone()) {
                                        enemies[i].addDelta(-calcMagic(actor & 0xffff, i, actorSide == 0 ? 1 : 0),
                                                (byte) 0);
                                        enemies[i].hits = 8;
                                    }
                                }
                                return;
                            }
                            // Effect 4 restores: a kind 1 effect of the column 4 amount on the
                            // caster or on every living member, with action code 3.
                            case 4:
                                if (GameView.Magic_Attr[magicId & 0xffff][6] == 0) {
                                    party[actorIndex].applyEffect(GameView.Magic_Attr[magicId & 0xffff][4], (byte) 1, 0);
                                    party[actorIndex].actionCode = 3;
                                    return;
                                }
                                for (int i = 0; i < party.length; i++) {
                                    if (party[i].isActive() && !party[i].isBusy()) {
                                        party[i].applyEffect(GameView.Magic_Attr[magicId & 0xffff][4], (byte) 1, 0);
                                        party[i].actionCode = 3;
                                    }
                                }
                                return;
                            // Effect 5: unless enemy slot 0 holds kind 24, every living enemy gets
                            // a zero change. Otherwise the target, or every living enemy when
                            // column 6 is set, loses its entire energy.
                            case 5: {
                                party[actorIndex].actionCode = 7;
                                int targetIndex = target & 0xffff;
                                if ((enemies[0].getIndex() & 0xffff) != 24) {
                                    for (int i = 0; i < 3; i++) {
                                        if (enemies[i].isValid() && !enemies[i].isDone()) {
                                            enemies[i].addDelta(0, (byte) 0);
                                            enemies[i].hits = 8;
                                        }
                                    }
                                    return;
                                }
                                if (GameView.Magic_Attr[magicId & 0xffff][6] == 0) {
                                    enemies[targetIndex].addDelta(-enemies[targetIndex].energy, (byte) 0);
                                    enemies[targetIndex].hits = 8;
                                    return;
                                }
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i].isValid() && !enemies[i].isDone()) {
                                        enemies[i].addDelta(-enemies[i].energy, (byte) 0);
                                        enemies[i].hits = 8;
                                    }
                                }
                                return;
                            }
                            default:
                                return;
                        }
                    // Enemy spell: enemy code 7 plays the cast. An NPCMagic_Attr column 2 of 0
                    // hits the chosen member; otherwise every living member is hit. Members hit
                    // get code 8.
                    case 1: {
                        enemies[actorIndex].hits = 7;
                        int targetIndex = target & 0xffff;
                        if (GameView.NPCMagic_Attr[magicId & 0xffff][2] == 0) {
                            party[targetIndex].applyEffect(
                                    -calcMagic(actor & 0xffff, targetIndex, actorSide == 0 ? 1 : 0), (byte) 0,
                                    Unit.getUnitStat(enemies[actor & 0xffff].getIndex(), (byte) 1));
                            party[targetIndex].actionCode = 8;
                            return;
                        }
                        for (int i = 0; i < party.length; i++) {
                            if (party[i].isActive() && !party[i].isBusy()) {
                                party[i].applyEffect(-calcMagic(actor & 0xffff, i, actorSide == 0 ? 1 : 0), (byte) 0,
                                        Unit.getUnitStat(enemies[actor & 0xffff].getIndex(), (byte) 1));
                                party[i].actionCode = 8;
                            }
                        }
                        return;
                    }
                    default:
                        return;
                }
            }
            case 11:
                // Commits what state 10 showed. Members coded 2, 3 or 8 apply their pending
                // change, and a member coded 7 calls applyAction with the spell id. Codes 1 and
                // 4..6 apply nothing here, and every code then returns to 0.
                for (int i = 0; i < party.length; i++) {
                    if (party[i].isActive() && !party[i].isBusy()) {
                        switch (party[i].actionCode) {
                            case 2:
                            case 3:
                            case 8:
                                party[i].applyAction(0, -1);
                                break;
                            case 7:
                                party[i].applyAction(1, magicId & 0xffff);
                                break;
                            default:
                                break;
                        }
                        party[i].actionCode = 0;
                    }
                }
                // Same commit for enemies: codes 2 and 8 apply their change, and code 7 applies
                // the spell id.
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].isValid() && !enemies[i].isDone()) {
                        switch (enemies[i].hits) {
                            case 2:
                            case 8:
                                enemies[i].applyAction(0, -1);
                                break;
                            case 7:
                                enemies[i].applyAction(1, magicId & 0xffff);
                                break;
                            default:
                                break;
                        }
                        enemies[i].hits = 0;
                    }
                }
                // animTime restarts so render can count the 8 frames of state 11 before
                // advanceTurn runs.
                animTime = 0;
                animSubTick = 0;
                return;
            case 12:
                // The defeat panel starts at 10 pixels and grows in render.
                panelHeight = 10;
                return;
            case 13: {
                battleBackground = 0;
                // flipped is 0 or 1, and the bit stored in each slot's high half is its inverse.
                int flipped = MainCanvas.randomRange(0, 1) == 0 ? 1 : 0;
                // Extra slots repeat the same kind only when enemyCount allows it; otherwise -1 is
                // passed. For example, enemyCount 2 fills slots 0 and 1 and passes -1 to slot 2.
                int second = enemyCount == 1 ? -1 : enemyId;
                int third = enemyCount <= 2 ? -1 : enemyId;
                // enemyCount is recounted from the slots that reset left valid, so the layout and
                // gauges match what is actually on the field.
                enemyCount = 0;
                enemies[0].reset(enemyId | ((flipped != 0 ? 0 : 1) << 16));
                enemies[1].reset(second | ((flipped != 0 ? 0 : 1) << 16));
                enemies[2].reset(third | ((flipped != 0 ? 0 : 1) << 16));
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].isValid()) {
                        enemyCount++;
                    }
                }
                // memberCount is recounted and each member's damage figure is cleared for the new
                // fight.
                host.memberCount = 0;
                for (int i = 0; i < party.length; i++) {
                    if (party[i].isActive()) {
                        party[i].energy = 0;
                        host.memberCount++;
                    }
                }
                panelHeight = 10;
                animTime = 0;
                animSubTick = 0;
                return;
            }
            case 14: {
                // Exp is twice the sum of stat 11 over every valid enemy slot, and each active
                // member gains the whole amount.
                int exp = 0;
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].isValid()) {
                        exp += Unit.getUnitStat(enemies[i].getIndex(), (byte) 11) << 1;
                    }
                }
                // Level-up loop: the next level costs level*80*12/10, which is level * 96, and the
                // cost is deducted each time. For example, level 3 with 300 exp reaches level 4
                // with 12 left and stops, since 384 > 12. Reaching level 40 zeroes exp. continue
                // outer skips the resets just after the loop, so only members already at 40 have
                // expGained cleared; the others keep it for the result screen.
                outer:
                for (int i = 0; i < party.length; i++) {
                    if (party[i].isActive()) {
                        party[i].targetIndex = -1;
                        party[i].setStat((byte) 2, party[i].getStat((byte) 2) + exp);
                        party[i].expGained = exp;
                        int level = party[i].getStat((byte) 3);
                        if (level < 40) {
                            while (true) {
                                int needed = level * 80 * 12 / 10;
                                if (needed > party[i].getStat((byte) 2)) {
                                    continue outer;
                                }
                                party[i].setStat((byte) 3, level + 1);
                                party[i].levelUp = true;
                                party[i].setSlot(i);
                                if (level + 1 >= 40) {
                                    party[i].setStat((byte) 2, 0);
                                    party[i].expGained = 0;
                                    party[i].energy = 0;
                                    continue outer;
                                }
                                party[i].setStat((byte) 2, party[i].getStat((byte) 2) - needed);
                                level = party[i].getStat((byte) 3);
                            }
                        }
                        party[i].expGained = 0;
                        party[i].energy = 0;
                    }
                }
                // Enemy stat 12 is a fixed drop code (category << 16 | index). A value of -1 means
                // a random drop is rolled instead.
                dropItem = Unit.getUnitStat(enemyId, (byte) 12);
                if (dropItem == -1) {
                    int kind = enemyId & 0xffff;
                    int enemyLevel = Unit.getUnitStat(kind, (byte) 1);
                    int drop;
                    pick: {
                        // The random drop is code 2 (kinds 0, 2, 4 and 5, half of the time) or
                        // code 0; both have category 0 in addItem and so are medicines. The amount
                        // is (level+1)/3 clamped to 1..2, or (level+1)/2 capped at 2, so level 5
                        // gives 2 either way and level 1 gives 1.
                        if (MainCanvas.randomRange(1, enemyLevel) < 1) {
                            drop = -1;
                        } else {
                            switch (kind) {
                                case 0:
                                case 2:
                                case 4:
                                case 5:
                                    if (MainCanvas.randomRange(0, 1) == 1) {
                                        dropAmount = (enemyLevel + 1) / 3;
                                        if (dropAmount < 1) {
                                            dropAmount = 1;
                                        }
                                        if (dropAmount > 2) {
                                            dropAmount = 2;
                                        }
                                        drop = 2;
                                        break pick;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            dropAmount = (enemyLevel + 1) / 2;
                            if (dropAmount > 2) {
                                dropAmount = 2;
                            }
                            drop = 0;
                        }
                    }
                    dropItem = drop;
                } else {
                    dropAmount = MainCanvas.randomRange(1, 1);
                }
                // The result panel grows from 10 pixels, and levelUpAnim 0 starts the sparkle over
                // the members.
                panelHeight = 10;
                animSubTick = 0;
                levelUpAnim = 0;
                anyLevelUp = false;
                // A dropItem of -1 is ignored, because -1 >> 16 is -1 and matches no category.
                addItem(dropItem, dropAmount);
                for (int i = 0; i < party.length; i++) {
                    // anyLevelUp records whether any active member gained a level in this victory.
                    if (party[i].isActive() && party[i].levelUp) {
                        anyLevelUp = true;
                    }
                }
                return;
            }
            case 15:
                // Ending: frees the session, queues state 0 for the next game and hands control to
                // host mode 32.
                host.clearMessage();
                releaseAll();
                queueState(0, true);
                host.requestMode(32);
                return;
            default:
                break;
        }
    }

    /**
     * Item codes are category << 16 | index: 0 medicine, 1 material, 2 weapon, 3 armor, 4
     * accessory, 5 blueprint. For example, code 0x20003 adds to weaponStock[3]. Any other
     * category, including -1, is ignored.
     */
    private void addItem(int item, int count) {
        switch (item >> 16) {
            case 0:
                medicineStock[item & 0xffff] += count;
                return;
            case 1:
                materialStock[item & 0xffff] += count;
                return;
            case 2:
                weaponStock[item & 0xffff] += count;
                return;
            case 3:
                armorStock[item & 0xffff] += count;
                return;
            case 4:
                accessoryStock[item & 0xffff] += count;
                return;
            case 5:
                blueprintStock[item & 0xffff] += count;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current state. The battle, defeat, intro and result screens also read
     * MainCanvas.currentKey here, so choices in states 8, 9, 12, 13 and 14 are taken while
     * rendering rather than in handleInput.
     */
    final void render(Graphics g) {
        switch (state) {
            case 1:
                map.paint(g);
                host.smallBin.getCachedImage(20);
                // Free walking draws image 20 over the map at the bottom left.
                g.drawImage(host.smallBin.currentImage, 4, 308, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                if (mapUnderDialog) {
                    map.paint(g);
                }
                // Unless the dialog entry is special, a backdrop is drawn bottom-aligned at y 327
                // under the dialog text.
                if (!map.dialog.isSpecialEntry()) {
                    host.rawBin.getCachedImage(4);
                    g.drawImage(host.rawBin.currentImage, 0, 327, Graphics.BOTTOM | Graphics.LEFT);
                }
                map.dialog.draw(g);
                break;
            case 3:
            case 4:
            case 5:
                map.paint(g);
                break;
            // Loading screen: a 78-pixel bar starting at x 82 is covered in black for the
            // unfinished fifths. At loadStep 2 the cover starts at x 113 and is 46 pixels wide.
            // The label gets one dot plus one more per step.
            case 6: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                host.smallBin.getCachedImage(92);
                g.drawImage(host.smallBin.currentImage, 120, 140, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0);
                g.fillRect(82 + 78 * loadStep / 5, 138, (5 - loadStep) * 78 / 5, 5);
                host.smallBin.getCachedImage(93);
                g.drawImage(host.smallBin.currentImage, 116, 135, Graphics.TOP | Graphics.LEFT);
                g.setColor(16776960);
                String s = ".";
                for (int i = 0; i < loadStep; i++) {
                    s = new StringBuffer().append(s).append(".").toString();
                }
                g.drawString(new StringBuffer().append("\u8f7d\u5165\u4e2d").append(s).toString(),
                        120 - MainCanvas.smallFont.stringWidth("\u8f7d\u5165\u4e2d") / 2, 155, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 7:
                // Keys 1..3 can use medicine while the gauges charge.
                drawBattlefield(g);
                quickUseKeys();
                break;
            case 8:
                // Command choice: keypad 2, 8, 4 and 6 (and the matching negative codes) set
                // commandCursor to 0..3, and confirm acts on it. 0 attacks via target choice, 1
                // ends the turn, 2 opens the member's spell list (list 6 + member) and 3 opens
                // medicine (list 3) in battle mode 2.
                switch (MainCanvas.currentKey) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        switch (commandCursor) {
                            case 0:
                                queueState(9, true);
                                magicId = 0;
                                break;
                            case 1:
                                party[actor & 0xffff].isEmpty();
                                endTurn();
                                break;
                            case 2:
                                host.itemIndex = actor & 0xffff;
                                host.openItem(6 + (actor & 0xffff), 2);
                                break;
                            case 3:
                                host.itemIndex = actor & 0xffff;
                                host.openItem(3, 2);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        commandCursor = 3;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        commandCursor = 2;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        commandCursor = 1;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        commandCursor = 0;
                        break;
                    default:
                        break;
                }
                drawBattlefield(g);
                break;
            case 9:
                // Target choice: one key group steps backward and the other forward through living
                // enemies, wrapping around. Confirm targets the enemy under the cursor and starts
                // the action.
                switch (MainCanvas.currentKey) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        chooseTarget(0);
                        break;
                    case -4:
                    case -1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM6:
                        enemyCursor = prevEnemy(enemyCursor, enemyCount, true);
                        break;
                    case -3:
                    case -2:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM8:
                        enemyCursor = nextEnemy(enemyCursor, enemyCount, true);
                        break;
                    default:
                        break;
                }
                drawBattlefield(g);
                break;
            case 10:
                // Medicine keys stay live during the action animation.
                quickUseKeys();
                drawBattlefield(g);
                break;
            case 11:
                // Resolution pause: once animTime passes 7, advanceTurn removes the fallen and
                // decides what follows.
                animTime++;
                if (animTime > 7) {
                    advanceTurn();
                }
                drawBattlefield(g);
                break;
            case 12:
                // Defeat: the panel grows by 5 pixels per frame from 10 to 60 before the message
                // appears. Confirm then frees the session, queues state 0 and returns to host mode
                // 1.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawPanelBox(g, panelHeight > 60 ? 60 : panelHeight, 0, 135);
                if (panelHeight < 60) {
                    panelHeight += 5;
                    return;
                }
                g.setColor(16776960);
                g.drawString("\u6e38\u620f\u5931\u8d25...", 120, 152, Graphics.HCENTER | Graphics.TOP);
                switch (MainCanvas.currentKey) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        releaseAll();
                        queueState(0, true);
                        host.requestMode(1);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                drawIntro(g);
                break;
            case 14:
                drawResult(g);
                break;
            case 16:
                map.drawTerrain(g);
                break;
            default:
                break;
        }
        // Map name banner drawn over any state. It is shown for 11 frames after a load and then
        // hides itself.
        if (showMapName) {
            g.setColor(6834720);
            g.fillRect(0, 50, 240, 32);
            drawFrame(g, 0, 50, 240, 32);
            g.setColor(16776960);
            g.drawString(GameView.mapNames[map.getMapId()], 120, 56, Graphics.HCENTER | Graphics.TOP);
            mapNameTimer++;
            if (mapNameTimer > 10) {
                showMapName = false;
                mapNameTimer = 0;
            }
        }
    }

    /**
     * Key press handling. While a script step runs, only the dialog consumes keys; when the dialog
     * reports it has finished, control goes back to the script and to free walking.
     */
    final void handleInput(int keyCode) {
        if (scriptRunning) {
            switch (state) {
                case 2:
                    if (map.dialog.handleKey(keyCode)) {
                        scriptRunning = false;
                        map.script.pending = true;
                        queueState(1, true);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (state) {
            case 1:
                // Movement runs first. Soft key -6 and keypad 5 match no movement case, so they
                // only open the pause menu (mode 33) or host mode 20.
                handleMoveKey(keyCode);
                switch (keyCode) {
                    case -6:
                        // yOffset restarts at 0 so the pause menu slides open again.
                        yOffset = 0;
                        host.menuCursor = 0;
                        host.requestMode(33);
                        break;
                    case Canvas.KEY_NUM5:
                        host.requestMode(20);
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                // Any key code other than 268435455 leaves the terrain view.
                if (keyCode != 268435455) {
                    queueState(1, true);
                }
                break;
            default:
                break;
        }
        // This is checked against the still-current state after the switch. Key 0 opens the
        // terrain view only on stages 0..3; elsewhere it shows a message.
        if (state == 1) {
            switch (MainCanvas.pendingKey) {
                case Canvas.KEY_NUM0:
                    if (stageId >= 0 && stageId <= 3) {
                        queueState(16, true);
                        break;
                    }
                    host.showMessage("\u5f53\u524d\u4e0d\u53ef\u7528\uff01", 10);
                    break;
                default:
                    break;
            }
        }
        // A release of key 0, or any other key code than 268435455, returns to walking.
        if (state == 16) {
            switch (MainCanvas.releasedKey) {
                case Canvas.KEY_NUM0:
                    queueState(1, true);
                    return;
                default:
                    if (keyCode != 268435455) {
                        queueState(1, true);
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Keys 1, 3, 7 and 9 walk diagonally. Each sets the facing, steps only if canMoveTo allows it,
     * recomputes the cell and feeds stepMove. A blocked key still turns the leader and advances
     * the walk frames.
     */
    private void handleMoveKey(int keyCode) {
        // When both key fields hold 268435455, the walk cycle goes back to frame 0.
        if (MainCanvas.currentKey == 268435455 && MainCanvas.pendingKey == 268435455) {
            walkFrame[0] = 0;
            frameTick = 0;
        }
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                facing[0] = 2;
                if (map.canMoveTo(unitX[0], unitY[0], 2)) {
                    unitX[0] += stepDx(0);
                    unitY[0] += stepDy(0);
                    unitPos[0] = map.pixelToCell(unitX[0], unitY[0]);
                    stepMove(2);
                }
                advanceFrame(0);
                return;
            case Canvas.KEY_NUM3:
                facing[0] = 3;
                if (map.canMoveTo(unitX[0], unitY[0], 3)) {
                    unitX[0] += stepDx(0);
                    unitY[0] += stepDy(0);
                    unitPos[0] = map.pixelToCell(unitX[0], unitY[0]);
                    stepMove(3);
                }
                advanceFrame(0);
                return;
            case Canvas.KEY_NUM7:
                facing[0] = 1;
                if (map.canMoveTo(unitX[0], unitY[0], 1)) {
                    unitX[0] += stepDx(0);
                    unitY[0] += stepDy(0);
                    unitPos[0] = map.pixelToCell(unitX[0], unitY[0]);
                    stepMove(1);
                }
                advanceFrame(0);
                return;
            case Canvas.KEY_NUM9:
                facing[0] = 0;
                if (map.canMoveTo(unitX[0], unitY[0], 0)) {
                    unitX[0] += stepDx(0);
                    unitY[0] += stepDy(0);
                    unitPos[0] = map.pixelToCell(unitX[0], unitY[0]);
                    stepMove(0);
                }
                advanceFrame(0);
                break;
            default:
                break;
        }
    }

    // accumulates terrain cost per step and starts a random encounter at the threshold
    private void stepMove(int direction) {
        // Only maps 0..6, 22 and 24 tally steps. The tile under the new cell costs 5 or 15 on maps
        // 0..3, 22 and 24, and 0 or 2 on maps 4..6; other tiles cost 0. Twenty steps one way on
        // cost-15 tiles reach 300, while alternating facings 0 and 2 keeps the tally near 0.
        int mapId = map.getMapId();
        if (mapId >= 0 && mapId <= 6 || mapId == 22 || mapId == 24) {
            int terrain = map.getTileType(map.cellIndex(unitPos[0]));
            int cost = 0;
            if (mapId >= 0 && mapId <= 3 || mapId == 22 || mapId == 24) {
                switch (terrain) {
                    case 2:
                        cost = 5;
                        break;
                    case 3:
                    case 4:
                        cost = 15;
                        break;
                    default:
                        break;
                }
            }
            if (mapId >= 4 && mapId <= 6) {
                switch (terrain) {
                    case 2:
                        cost = 0;
                        break;
                    case 3:
                    case 4:
                        cost = 2;
                        break;
                    default:
                        break;
                }
            }
            switch (direction) {
                case 0:
                    stepCostA += cost;
                    break;
                case 1:
                    stepCostB += cost;
                    break;
                case 2:
                    stepCostA -= cost;
                    break;
                case 3:
                    stepCostB -= cost;
                    break;
                default:
                    break;
            }
            // Either tally reaching the threshold starts an encounter. Both tallies reset, a new
            // threshold is drawn, and the group size depends on how the chosen enemy's level
            // compares with the leader's (stat 3).
            if (Math.abs(stepCostA) >= encounterThreshold || Math.abs(stepCostB) >= encounterThreshold) {
                stepCostA = 0;
                stepCostB = 0;
                encounterThreshold = MainCanvas.randomRange(300, 400);
                defeatEndsGame = true;
                enemyId = pickEncounter(stageId);
                int enemyLevel = Unit.getUnitStat(enemyId, (byte) 1);
                int leaderLevel = party[0].getStat((byte) 3);
                // More than 3 levels above the leader gives 1..memberCount enemies. Above but
                // within 3 gives 1..2 for a lone member, or memberCount..3 otherwise. Anything
                // else draws from the range 3..3.
                if (enemyLevel > leaderLevel + 3) {
                    enemyCount = MainCanvas.randomRange(1, host.memberCount);
                } else if (enemyLevel > leaderLevel) {
                    if (host.memberCount == 1) {
                        enemyCount = MainCanvas.randomRange(1, 2);
                    } else {
                        enemyCount = MainCanvas.randomRange(host.memberCount, 3);
                    }
                } else {
                    enemyCount = MainCanvas.randomRange(3, 3);
                }
                queueState(13, true);
            }
        }
    }

    /**
     * Advances a unit's walk frame on every second call, cycling 0..3. All units share frameTick.
     */
    private void advanceFrame(int index) {
        frameTick++;
        if (frameTick < 2) {
            return;
        }
        frameTick = 0;
        walkFrame[index]++;
        if (walkFrame[index] > 3) {
            walkFrame[index] = 0;
        }
    }

    /**
     * Pixel step by facing. x moves twice as far as y, so with unitSpeed 2 the steps are facing 0
     * (+4, +2), 1 (-4, +2), 2 (-4, -2) and 3 (+4, -2); stepDy supplies the y part.
     */
    private int stepDx(int index) {
        switch (facing[index]) {
            case 0:
                return unitSpeed << 1;
            case 1:
                return -(unitSpeed << 1);
            case 2:
                return -(unitSpeed << 1);
            case 3:
                return unitSpeed << 1;
            default:
                return 0;
        }
    }

    private int stepDy(int index) {
        switch (facing[index]) {
            case 0:
                return unitSpeed;
            case 1:
                return unitSpeed;
            case 2:
                return -unitSpeed;
            case 3:
                return -unitSpeed;
            default:
                return 0;
        }
    }

    /**
     * Per-tick update. While a script step runs, it advances only that step and returns.
     * Otherwise, in state 1, it lets the camera follow the leader once the entry delay is over.
     */
    final void tickBattle() {
        if (scriptRunning) {
            switch (state) {
                case 3:
                    // Scripted walk. The camera follows the leader even when another unit walks,
                    // and the walk ends only when the unit's packed cell equals targetPos exactly.
                    map.updateCamera(unitX[0], unitY[0]);
                    if (lastPos[activeUnit] != unitPos[activeUnit]) {
                        lastPos[activeUnit] = unitPos[activeUnit];
                    }
                    if (targetPos == unitPos[activeUnit]) {
                        walkFrame[activeUnit] = 0;
                        scriptRunning = false;
                        map.script.pending = true;
                        queueState(1, true);
                        return;
                    }
                    unitX[activeUnit] += stepDx(activeUnit);
                    unitY[activeUnit] += stepDy(activeUnit);
                    unitPos[activeUnit] = map.pixelToCell(unitX[activeUnit], unitY[activeUnit]);
                    advanceFrame(activeUnit);
                    return;
                case 4:
                    // Scripted wait: after waitLimit ticks the script resumes and walking returns.
                    if (waitTicks >= waitLimit) {
                        scriptRunning = false;
                        map.script.pending = true;
                        queueState(1, true);
                        return;
                    }
                    waitTicks++;
                    return;
                case 5:
                    // Camera pan. As soon as the map stops moving the script is resumed and
                    // ticked; the state stays 5 until the script queues another.
                    map.updateCamera(targetX, targetY);
                    if (!map.isMoved()) {
                        animTime++;
                        scriptRunning = false;
                        map.script.pending = true;
                        map.script.tick();
                        return;
                    }
                    break;
                case 6:
                    // Loading runs one step per tick, so the loading bar is redrawn between steps.
                    loadStep++;
                    switch (loadStep) {
                        case 1:
                            map.loadMap();
                            break;
                        case 2:
                            map.prepareObjects();
                            break;
                        case 3:
                            map.createBuffer();
                            break;
                        case 4: {
                            // Step 4 recentres the leader. If the leader is outside x 100..140 or
                            // y 140..180 on screen, the view scrolls so it lands at (120, 160).
                            int screenX = map.toScreenX(map.game.unitX[0], false);
                            if (screenX > 140) {
                                map.scrollHorizontal(screenX - 120, false);
                            }
                            if (screenX < 100) {
                                map.scrollHorizontal(screenX - 120, false);
                            }
                            int screenY = map.toScreenY(map.game.unitY[0], false);
                            if (screenY > 180) {
                                map.scrollVertical(screenY - 160, false);
                            }
                            if (screenY < 140) {
                                map.scrollVertical(screenY - 160, false);
                            }
                            // Area script per region (0 runs 40, 1 runs 30, 2 runs 3, 3 runs 33),
                            // started only after a loaded game.
                            if (startAreaScript) {
                                int region = stageRegion(map.getMapId());
                                map.startDialog(region);
                                switch (region) {
                                    case 0:
                                        map.script.start(40);
                                        break;
                                    case 1:
                                        map.script.start(30);
                                        break;
                                    case 2:
                                        map.script.start(3);
                                        break;
                                    case 3:
                                        map.script.start(33);
                                        break;
                                    default:
                                        break;
                                }
                                startAreaScript = false;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // After step 4 loading ends: the script may be resumed, walking returns, and
                    // the viewport is set to the full 240x320 screen and recentred.
                    if (loadStep >= 4) {
                        scriptRunning = false;
                        if (needRedraw) {
                            map.script.pending = true;
                            map.script.tick();
                        }
                        queueState(1, true);
                        map.setViewport(0, 0, 240, 320, 20, 20);
                        map.recenter();
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (state) {
            case 1:
                // Holds the camera while cameraDelay climbs from -1 past 1, then follows the
                // leader on every tick.
                if (cameraDelay <= 1) {
                    cameraDelay++;
                    return;
                }
                map.updateCamera(unitX[0], unitY[0]);
                if (lastPos[0] != unitPos[0]) {
                    lastPos[0] = unitPos[0];
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key releases during free walking go through the same movement handler as presses; nothing
     * else reacts to releases.
     */
    final void handleKeyRelease(int keyCode) {
        if (scriptRunning) {
            return;
        }
        switch (state) {
            case 1:
                handleMoveKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the four-step walk cycle onto three images: 0, 1, 0, 2.
     */
    private static int walkFrameIndex(int frame) {
        switch (frame) {
            case 0:
            case 1:
                return frame;
            case 2:
                return 0;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Draws a unit at most once until map.spriteDrawn[index] is cleared. The image is member*6
     * plus 0 for facings 0 and 1 or 3 for facings 2 and 3, plus the walk image. Facings 0 and 3 go
     * through MainCanvas.drawSprite, and 1 and 2 through drawImage.
     */
    public final void drawUnit(Graphics g, int index) {
        if (!map.spriteDrawn[index]) {
            switch (facing[index]) {
                case 0:
                    battleTileSheet.getCachedImage(0 + index * 6 + walkFrameIndex(walkFrame[index]));
                    MainCanvas.drawSprite(battleTileSheet.currentImage, map.toScreenX(unitX[index], false),
                            map.toScreenY(unitY[index], false), Graphics.HCENTER | Graphics.BOTTOM);
                    break;
                case 1:
                    battleTileSheet.getCachedImage(0 + index * 6 + walkFrameIndex(walkFrame[index]));
                    g.drawImage(battleTileSheet.currentImage, map.toScreenX(unitX[index], false),
                            map.toScreenY(unitY[index], false), Graphics.HCENTER | Graphics.BOTTOM);
                    break;
                case 2:
                    battleTileSheet.getCachedImage(3 + index * 6 + walkFrameIndex(walkFrame[index]));
                    g.drawImage(battleTileSheet.currentImage, map.toScreenX(unitX[index], false),
                            map.toScreenY(unitY[index], false), Graphics.HCENTER | Graphics.BOTTOM);
                    break;
                case 3:
                    battleTileSheet.getCachedImage(3 + index * 6 + walkFrameIndex(walkFrame[index]));
                    MainCanvas.drawSprite(battleTileSheet.currentImage, map.toScreenX(unitX[index], false),
                            map.toScreenY(unitY[index], false), Graphics.HCENTER | Graphics.BOTTOM);
                    break;
                default:
                    break;
            }
            map.spriteDrawn[index] = true;
        }
    }

    /**
     * Main menu. Image 5 is tiled twenty-one times at 12-pixel steps (252 pixels) on two rows,
     * then the hub and its menuSelected overlay are drawn, then four buttons at menuOffsets around
     * (120, 160). The selected button uses image 22 and the others 23, each with label image 63 +
     * i.
     */
    public final void drawMainMenu(Graphics g, int menuSelected) {
        host.smallBin.getCachedImage(5);
        for (int i = 0; i < 21; i++) {
            g.drawImage(host.smallBin.currentImage, 0 + i * 12, 110, Graphics.TOP | Graphics.LEFT);
            g.drawImage(host.smallBin.currentImage, 0 + i * 12, 160, Graphics.TOP | Graphics.LEFT);
        }
        host.smallBin.getCachedImage(21);
        g.drawImage(host.smallBin.currentImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        host.smallBin.getCachedImage(menuSelected + 77);
        g.drawImage(host.smallBin.currentImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        for (int i = 0; i < 4; i++) {
            host.smallBin.getCachedImage(22 + (i == menuSelected ? 0 : 1));
            g.drawImage(host.smallBin.currentImage, 120 + menuOffsets[i << 1], 160 + menuOffsets[(i << 1) + 1], Graphics.HCENTER | Graphics.VCENTER);
            host.smallBin.getCachedImage(i + 63);
            g.drawImage(host.smallBin.currentImage, 120 + menuOffsets[i << 1], 160 + menuOffsets[(i << 1) + 1], Graphics.HCENTER | Graphics.VCENTER);
        }
        host.drawHintIcon();
    }

    /**
     * Reads one key, then draws one of four menu pages: 0 member status, 1 inventory by category,
     * 2 a member's spell list, 3 forge. Leaving page 3 puts everything placed in the forge slots
     * back into stock.
     */
    public final void handleMenuInput(Graphics g, int page) {
        switch (MainCanvas.currentKey) {
            case -7:
                if (page == 3) {
                    clearForgeSlot(0, true);
                }
                host.requestMode(20);
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (page) {
                    case 0:
                        // Confirm on the status page opens the list for the highlighted equipment
                        // row (0 weapon, 1 armor, 2 accessory) in mode 0.
                        if (detailedStatus) {
                            host.openItem(host.menuCursor, 0);
                        }
                        break;
                    case 1:
                        // Only equipment and medicine (categories 0..3) open a detail screen;
                        // materials and blueprints do nothing.
                        if (listSelected >= 0) {
                            switch (host.selectedSlot) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    host.openDetail(host.selectedSlot, listSelected);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 3:
                        // Forge rows: 0 opens the blueprint list, 1 the base item list (armor when
                        // the blueprint's type is 1, weapons otherwise), 2 and 3 the material
                        // list, and 4 forges. Rows 1..3 need a blueprint in slot 0 first.
                        switch (host.menuCursor) {
                            case 0:
                                host.openItem(5, 1);
                                break;
                            case 1:
                                if (equipped[0] >= 0) {
                                    host.openItem(GameView.Book_Attr[equipped[0]][0] == 1 ? 1 : 0, 1);
                                }
                                break;
                            case 2:
                            case 3:
                                if (equipped[0] >= 0) {
                                    host.openItem(4, 1);
                                }
                                break;
                            case 4: {
                                if (equipped[0] < 0) {
                                    host.showMessage("\u5fc5\u987b\u9009\u62e9\u953b\u9020\u7b26\uff01", 10);
                                    break;
                                }
                                // Forging checks that slot 1 holds one of the blueprint's base
                                // items and that every required material sits in slot 2 or 3. It
                                // then consumes the base item and those materials and adds one of
                                // the product; the blueprint stays in slot 0.
                                int bp = equipped[0];
                                String forgedName = "";
                                boolean hasBase = false;
                                boolean hasMaterials = true;
                                switch (GameView.Book_Attr[bp][0]) {
                                    case 0:
                                        forgedName = GameView.weaponNames[GameView.Book_Attr[bp][3]];
                                        break;
                                    case 1:
                                        forgedName = GameView.armorNames[GameView.Book_Attr[bp][3]];
                                        break;
                                    default:
                                        break;
                                }
                                // base items are packed as 4-bit ids (1-based) in attr[1]
                                for (int j = 0; j < 4; j++) {
                                    // For example, attr[1] = 0x32 accepts base item 1 (nibble 2)
                                    // and base item 2 (nibble 3); a zero nibble marks an unused
                                    // entry.
                                    if ((GameView.Book_Attr[bp][1] >> (j << 2) & 0xf) > 0
                                            && equipped[1] == (GameView.Book_Attr[bp][1] >> (j << 2) & 0xf) - 1) {
                                        hasBase = true;
                                        break;
                                    }
                                }
                                if (!hasBase) {
                                    host.showMessage("\u672a\u5907\u9f50\u6240\u9700\u7684\u57fa\u7840\u88c5\u5907\uff01", 10);
                                    break;
                                }
                                // Materials use the two low nibbles of attr[2], and a zero nibble
                                // requires nothing.
                                for (int j = 0; j < 2; j++) {
                                    int need;
                                    if ((GameView.Book_Attr[bp][2] >> (j << 2) & 0xf) > 0
                                            && (need = (GameView.Book_Attr[bp][2] >> (j << 2) & 0xf) - 1) != equipped[2]
                                            && need != equipped[3]) {
                                        hasMaterials = false;
                                    }
                                }
                                if (!hasMaterials) {
                                    host.showMessage("\u672a\u5907\u9f50\u6240\u9700\u7684\u6750\u6599\uff01", 10);
                                    break;
                                }
                                // clearForgeSlot with returnItem false empties a slot without
                                // restocking it, which is how the ingredients are consumed.
                                clearForgeSlot(1, false);
                                for (int j = 0; j < 2; j++) {
                                    if ((GameView.Book_Attr[bp][2] >> (j << 2) & 0xf) > 0) {
                                        int need = (GameView.Book_Attr[bp][2] >> (j << 2) & 0xf) - 1;
                                        for (int s = 0; s < 2; s++) {
                                            // When both required materials are the same, the first
                                            // pass clears slot 2, so the second pass finds slot 3.
                                            if (need == equipped[s + 2]) {
                                                clearForgeSlot(s + 2, false);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // The product goes to the weapon or armor stock according to
                                // blueprint column 0, at the index in column 3.
                                switch (GameView.Book_Attr[bp][0]) {
                                    case 0:
                                        weaponStock[GameView.Book_Attr[bp][3]]++;
                                        break;
                                    case 1:
                                        armorStock[GameView.Book_Attr[bp][3]]++;
                                        break;
                                    default:
                                        break;
                                }
                                host.showMessage(new StringBuffer().append(forgedName).append("\u953b\u9020\u6210\u529f\uff01")
                                        .toString(), 10);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                switch (page) {
                    case 0:
                        // Member switching is blocked while the host locks the member.
                        if (detailedStatus && !host.memberLocked) {
                            host.itemIndex = nextPartyMember(host.itemIndex, party.length, true);
                        }
                        break;
                    case 1:
                        if (!host.inDetail) {
                            // Left and right cycle the five categories with wrap-around and reopen
                            // the list without an unequip entry.
                            host.selectedSlot = MainCanvas.wrapIncrement(host.selectedSlot, 5, true);
                            openList(host.selectedSlot, false);
                        }
                        break;
                    case 2:
                        if (!host.memberLocked) {
                            host.itemIndex = nextPartyMember(host.itemIndex, party.length, true);
                            // Spell lists are type 6 + member, so switching the member reopens
                            // that member's list.
                            openList(host.itemIndex + 6, false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                switch (page) {
                    case 0:
                        if (detailedStatus && !host.memberLocked) {
                            host.itemIndex = prevPartyMember(host.itemIndex, party.length, true);
                        }
                        break;
                    case 1:
                        if (!host.inDetail) {
                            host.selectedSlot = MainCanvas.wrapDecrement(host.selectedSlot, 5, true);
                            openList(host.selectedSlot, false);
                        }
                        break;
                    case 2:
                        if (!host.memberLocked) {
                            host.itemIndex = prevPartyMember(host.itemIndex, party.length, true);
                            openList(host.itemIndex + 6, false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                switch (page) {
                    case 0:
                        if (detailedStatus) {
                            int old = host.menuCursor;
                            // The status page cursor moves over the three equipment rows without
                            // wrapping.
                            host.menuCursor = MainCanvas.wrapIncrement(host.menuCursor, 3, false);
                            if (old != host.menuCursor) {
                            }
                        }
                        break;
                    case 1:
                    case 2: {
                        int old = listSelected;
                        selectNext();
                        if (old != listSelected) {
                        }
                        break;
                    }
                    case 3:
                        // The forge cursor wraps over four slots plus the forge button.
                        host.menuCursor = MainCanvas.wrapIncrement(host.menuCursor, 5, true);
                        break;
                    default:
                        break;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                switch (page) {
                    case 0:
                        if (detailedStatus) {
                            int old = host.menuCursor;
                            host.menuCursor = MainCanvas.wrapDecrement(host.menuCursor, 3, false);
                            if (old != host.menuCursor) {
                            }
                        }
                        break;
                    case 1:
                    case 2: {
                        int old = listSelected;
                        selectPrevious(false);
                        if (old != listSelected) {
                        }
                        break;
                    }
                    case 3:
                        host.menuCursor = MainCanvas.wrapDecrement(host.menuCursor, 5, true);
                        break;
                    default:
                        break;
                }
                break;
            case Canvas.KEY_NUM0:
                switch (page) {
                    case 0:
                        if (detailedStatus) {
                            switch (host.menuCursor) {
                                case 0: {
                                    int old;
                                    // Key 0 unequips the highlighted row and returns the item to
                                    // stock. Stats 13, 14 and 15 hold the weapon, armor and
                                    // accessory ids, with -1 meaning empty.
                                    if ((old = party[host.itemIndex].getStat((byte) 13)) >= 0) {
                                        weaponStock[old]++;
                                    }
                                    party[host.itemIndex].setStat((byte) 13, -1);
                                    break;
                                }
                                case 1: {
                                    int old;
                                    if ((old = party[host.itemIndex].getStat((byte) 14)) >= 0) {
                                        armorStock[old]++;
                                    }
                                    party[host.itemIndex].setStat((byte) 14, -1);
                                    break;
                                }
                                case 2: {
                                    int old;
                                    if ((old = party[host.itemIndex].getStat((byte) 15)) >= 0) {
                                        accessoryStock[old]++;
                                    }
                                    party[host.itemIndex].setStat((byte) 15, -1);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    case 3:
                        // On the forge page, key 0 empties the highlighted slot and returns its
                        // item; slot 0 also empties slots 1..3.
                        clearForgeSlot(host.menuCursor, true);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        switch (page) {
            case 0:
                // An unset member index falls back to member 0 before drawing.
                if (host.itemIndex == -1) {
                    host.itemIndex = 0;
                }
                if (detailedStatus) {
                    drawUnitDetail(g, host.itemIndex, host.menuCursor);
                    return;
                }
                drawUnitSummary(g, host.itemIndex);
                return;
            case 1:
                drawItemPanel(g, host.selectedSlot, false, false);
                return;
            case 2:
                drawShopList(g, host.itemIndex);
                return;
            case 3:
                drawAssignMenu(g, host.menuCursor);
                break;
            default:
                break;
        }
    }

    /**
     * Next active member after index, wrapping to the start. Returns index unchanged when no other
     * member is active; with members 0 and 2 active, index 2 gives 0.
     */
    private int nextPartyMember(int index, int total, boolean wrap) {
        for (int i = index + 1; i < total; i++) {
            if (party[i].isActive()) {
                return i;
            }
        }
        for (int i = 0; i < index; i++) {
            if (party[i].isActive()) {
                return i;
            }
        }
        return index;
    }

    /**
     * Previous active member before index, wrapping to the end. Returns index unchanged when no
     * other member is active.
     */
    private int prevPartyMember(int index, int total, boolean wrap) {
        for (int i = index - 1; i >= 0; i--) {
            if (party[i].isActive()) {
                return i;
            }
        }
        for (int i = total - 1; i > index; i--) {
            if (party[i].isActive()) {
                return i;
            }
        }
        return index;
    }

    /**
     * Next living enemy among indices below total. The wrap-around scan runs only when wrap is
     * true, and index itself is returned when nothing else is found.
     */
    private int nextEnemy(int index, int total, boolean wrap) {
        for (int i = index + 1; i < total; i++) {
            if (enemies[i].isValid() && !enemies[i].isDone()) {
                return i;
            }
        }
        if (wrap) {
            for (int i = 0; i < index; i++) {
                if (enemies[i].isValid() && !enemies[i].isDone()) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Previous living enemy, wrapping to the end. Returns index when no other enemy lives.
     */
    private int prevEnemy(int index, int total, boolean wrap) {
        for (int i = index - 1; i >= 0; i--) {
            if (enemies[i].isValid() && !enemies[i].isDone()) {
                return i;
            }
        }
        for (int i = total - 1; i > index; i--) {
            if (enemies[i].isValid() && !enemies[i].isDone()) {
                return i;
            }
        }
        return index;
    }

    /**
     * Screen for giving one item to a member. Keys cancel, confirm or switch members, then the
     * item, its count and the target member are drawn, followed by either the current equipment
     * (types 0..2) or the member's HP and MP bars (type 3).
     */
    public final void drawEquipPanel(Graphics g, int equipType, int slotIndex) {
        switch (MainCanvas.currentKey) {
            case -7: {
                int[] counts = null;
                switch (equipType) {
                    case 0:
                        counts = weaponStock;
                        break;
                    case 1:
                        counts = armorStock;
                        break;
                    case 2:
                        counts = accessoryStock;
                        break;
                    case 3:
                        counts = medicineStock;
                        break;
                    default:
                        break;
                }
                // Back returns to the previous mode. The flag passed along is whether this item's
                // stock is now 0.
                host.setPendingMode(GameView.previousMode, counts[slotIndex] == 0);
                break;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                int left;
                // equipItem returns the count left or -1 on failure. A successful equip leaves the
                // screen, while a medicine use stays here and plays the sparkle.
                if ((left = equipItem(host.itemIndex, equipType, slotIndex)) != -1 && equipType != 3) {
                    host.showMessage("\u88c5\u5907\u6210\u529f\uff01", 10);
                    host.setPendingMode(GameView.previousMode, left == 0);
                }
                if (left != -1 && equipType == 3) {
                    levelUpAnim = 0;
                }
                break;
            }
            case -4:
            case Canvas.KEY_NUM6:
                if (host.memberCount > 0 && !host.memberLocked) {
                    host.itemIndex = nextPartyMember(host.itemIndex, party.length, true);
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (host.memberCount > 0 && !host.memberLocked) {
                    host.itemIndex = prevPartyMember(host.itemIndex, party.length, true);
                }
                break;
            default:
                break;
        }
        host.rawBin.getCachedImage(2);
        g.drawImage(host.rawBin.currentImage, 0, 0, 0);
        g.setColor(16776960);
        int curSlot = -1;
        int icon = 0;
        int itemCount = 0;
        int elementOff = 0;
        String itemName = "";
        String currentName = "";
        switch (equipType) {
            case 0:
                icon = GameView.Arm_Attr[slotIndex][7];
                itemName = GameView.weaponNames[slotIndex];
                itemCount = weaponStock[slotIndex];
                if ((curSlot = party[host.itemIndex].getStat((byte) 13)) != -1) {
                    currentName = GameView.weaponNames[curSlot];
                }
                elementOff = 15;
                break;
            case 1:
                icon = GameView.Dress_Attr[slotIndex][7];
                itemName = GameView.armorNames[slotIndex];
                itemCount = armorStock[slotIndex];
                if ((curSlot = party[host.itemIndex].getStat((byte) 14)) != -1) {
                    currentName = GameView.armorNames[curSlot];
                }
                elementOff = 15;
                break;
            case 2:
                icon = GameView.Ornament_Attr[slotIndex][7];
                itemName = GameView.accessoryNames[slotIndex];
                itemCount = accessoryStock[slotIndex];
                if ((curSlot = party[host.itemIndex].getStat((byte) 15)) != -1) {
                    currentName = GameView.accessoryNames[curSlot];
                }
                elementOff = 15;
                break;
            case 3:
                icon = GameView.Medicine_Attr[slotIndex][2];
                itemName = GameView.medicineNames[slotIndex];
                itemCount = medicineStock[slotIndex];
                elementOff = 0;
                break;
            default:
                break;
        }
        g.setColor(5517828);
        g.fillRect(5, 9, 230, 40);
        g.setColor(16776960);
        g.drawString(itemName, 20, 17, Graphics.TOP | Graphics.LEFT);
        host.smallBin.getCachedImage(icon + 28);
        // Equipment icons sit 15 pixels further right than medicine icons, leaving room for the
        // longer names.
        g.drawImage(host.smallBin.currentImage, elementOff + 97 + 50, 30, Graphics.VCENTER | Graphics.LEFT);
        drawSmallIcon(0, elementOff + 120 + 50, 27);
        drawNumberStr(itemCount, elementOff + 133 + 50, 25, 0, false, 0);
        String caption = new StringBuffer().append(itemName)
                .append(equipType != 3 ? "\u88c5\u5907\u4e8e" : "\u4f7f\u7528\u4e8e").toString();
        drawTopBar(g, 49, 5);
        g.setColor(16776960);
        g.drawString(caption, 13, 54, Graphics.TOP | Graphics.LEFT);
        switch (equipType) {
            case 0:
            case 1:
            case 2:
                drawPortrait(g, host.itemIndex, 120, 100);
                host.smallBin.getCachedImage(94);
                MainCanvas.drawImageClipped(host.smallBin.currentImage, 108, 150, 0, host.itemIndex * 13, 25, 13);
                g.setColor(16776960);
                g.drawString(new StringBuffer().append("\u5f53\u524d\u88c5\u5907\uff1a")
                        .append(curSlot == -1 ? "\u672a\u88c5\u5907" : currentName).toString(), 120, 170, Graphics.HCENTER | Graphics.TOP);
                break;
            case 3: {
                drawPortrait(g, host.itemIndex, 120, 90);
                drawCursorAnim(g, 120, 139, true);
                host.smallBin.getCachedImage(94);
                MainCanvas.drawImageClipped(host.smallBin.currentImage, 108, 140, 0, host.itemIndex * 13, 25, 13);
                host.smallBin.getCachedImage(69);
                for (int i = 0; i < 2; i++) {
                    MainCanvas.drawImageClipped(host.smallBin.currentImage, 56, 168 + i * 18, 0, i * 13, 33, 13);
                }
                host.smallBin.getCachedImage(68);
                MainCanvas.drawImageClipped(host.smallBin.currentImage, 93, 170, 0, 0, 71, 9);
                g.setColor(4671303);
                // Black covers the missing part of a 65-pixel bar. HP 30 of 120 gives a fill of
                // 16, so the cover starts at x 112 and is 49 pixels wide.
                int hpWidth = party[host.itemIndex].getStat((byte) 11) * 65 / party[host.itemIndex].getStat((byte) 4);
                g.fillRect(hpWidth + 96, 172, 65 - hpWidth, 5);
                MainCanvas.drawImageClipped(host.smallBin.currentImage, 93, 188, 0, 9, 71, 9);
                int mpWidth = party[host.itemIndex].getStat((byte) 12) * 65 / party[host.itemIndex].getStat((byte) 5);
                g.fillRect(mpWidth + 96, 190, 65 - mpWidth, 5);
                drawNumberStr(party[host.itemIndex].getStat((byte) 11), 167, 170, 0, false, 1);
                drawNumberStr(party[host.itemIndex].getStat((byte) 12), 167, 188, 0, false, 1);
                break;
            }
            default:
                break;
        }
        GameView.drawLeftBottomKey(equipType != 3 ? "\u88c5\u5907" : "\u4f7f\u7528", 16776960);
        GameView.drawRightBottomKey("\u8fd4\u56de", 16776960);
    }

    /**
     * Returns unit when it is 0..3 and active, otherwise member 0, so callers always get a usable
     * index.
     */
    public final int validUnit(int unit) {
        if (unit >= 0 && unit <= 3) {
            if (party[unit] != null && party[unit].isActive()) {
                return unit;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Standing image (sheet image member*6), centred at x 120 with its bottom at centerY + 49.
     * Switch arrows appear when more than one member exists and switching is not locked.
     */
    private void drawPortrait(Graphics g, int unit, int centerX, int centerY) {
        battleTileSheet.getCachedImage(0 + unit * 6);
        g.drawImage(battleTileSheet.currentImage, 120, centerY + 49, Graphics.HCENTER | Graphics.BOTTOM);
        if (host.memberCount > 1 && !host.memberLocked) {
            host.smallBin.getCachedImage(71);
            MainCanvas.drawImageClipped(host.smallBin.currentImage, 89, centerY + 26, 0, 0, 19, 13);
            MainCanvas.drawImageClipped(host.smallBin.currentImage, 132, centerY + 26, 19, 0, 19, 13);
        }
    }

    /**
     * Portrait from image 36 + member*2, centred at (x, y). The switch arrows sit 34 pixels left
     * and 17 pixels right of it.
     */
    private void drawPortraitAt(Graphics g, int unit, int x, int y) {
        smallNumSheet.getCachedImage(36 + unit * 2);
        g.drawImage(smallNumSheet.currentImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        if (host.memberCount > 1 && !host.memberLocked) {
            host.smallBin.getCachedImage(71);
            MainCanvas.drawImageClipped(host.smallBin.currentImage, x - 34, y - 5, 0, 0, 19, 13);
            MainCanvas.drawImageClipped(host.smallBin.currentImage, x + 17, y - 5, 19, 0, 19, 13);
        }
    }

    /**
     * Five one-pixel lines in a fixed colour ramp, spanning the screen within xOff margins,
     * forming a bevelled rule.
     */
    public static void drawTopBar(Graphics g, int y, int xOff) {
        g.setColor(5517828);
        g.drawLine(xOff, y, 240 - xOff, y);
        g.setColor(9979648);
        g.drawLine(xOff, y + 1, 240 - xOff, y + 1);
        g.setColor(14192688);
        g.drawLine(xOff, y + 2, 240 - xOff, y + 2);
        g.setColor(16302160);
        g.drawLine(xOff, y + 3, 240 - xOff, y + 3);
        g.setColor(5517828);
        g.drawLine(xOff, y + 4, 240 - xOff, y + 4);
    }

    /**
     * Five nested rectangles in the same colour ramp, each inset by one more pixel.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(5517828);
        g.drawRect(x, y, w, h);
        g.setColor(9979648);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(14192688);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(16302160);
        g.drawRect(x + 3, y + 3, w - 6, h - 6);
        g.setColor(5517828);
        g.drawRect(x + 4, y + 4, w - 8, h - 8);
    }

    /**
     * Full status page: portrait, element, level, exp still needed (level*96 - exp, hidden at
     * level 40), seven stat rows, three equipment rows with the selected one highlighted, and
     * HP/MP bars.
     */
    private void drawUnitDetail(Graphics g, int unit, int selectedItem) {
        host.rawBin.getCachedImage(2);
        g.drawImage(host.rawBin.currentImage, 0, 0, 0);
        drawPortraitAt(g, unit, 55, 37);
        host.smallBin.getCachedImage(94);
        MainCanvas.drawImageClipped(host.smallBin.currentImage, 42, 60, 0, unit * 13, 25, 13);
        host.smallBin.getCachedImage(94);
        MainCanvas.drawImageClipped(host.smallBin.currentImage, 170, 23, 0, 65, 25, 13);
        host.smallBin.getCachedImage(83);
        g.drawImage(host.smallBin.currentImage, 116, 23, Graphics.TOP | Graphics.LEFT);
        host.smallBin.getCachedImage(99 + party[unit].getElement());
        g.drawImage(host.smallBin.currentImage, 157, 28, Graphics.HCENTER | Graphics.VCENTER);
        host.smallBin.getCachedImage(95);
        MainCanvas.drawImageClipped(host.smallBin.currentImage, 176, 22, 0, party[unit].getElement() * 13, 13, 13);
        host.smallBin.getCachedImage(73);
        g.drawImage(host.smallBin.currentImage, 116, 47, Graphics.TOP | Graphics.LEFT);
        int level = party[unit].getStat((byte) 3);
        drawNumberStr(level, 151, 48, 2, true, 1);
        host.smallBin.getCachedImage(84);
        g.drawImage(host.smallBin.currentImage, 116, 71, Graphics.TOP | Graphics.LEFT);
        if (level < 40) {
            drawNumberStr(level * 80 * 12 / 10 - party[unit].getStat((byte) 2), 172, 72, 0, false, 1);
        }
        host.smallBin.getCachedImage(69);
        for (int i = 0; i < 7; i++) {
            MainCanvas.drawImageClipped(host.smallBin.currentImage, 43, 107 + i * 26, 0, i * 13, 33, 13);
        }
        g.setColor(5517828);
        // Highlight rows are 31 pixels apart from y 173, covering equipment rows at 180, 211 and
        // 242.
        g.fillRect(154, 173 + selectedItem * 31, 78, 26);
        host.smallBin.getCachedImage(28);
        g.drawImage(host.smallBin.currentImage, 133, 180, Graphics.HCENTER | Graphics.TOP);
        // Equipment names are 13-pixel strips indexed by item id. Row 65 of image 91 is the strip
        // used for an empty slot in all three rows.
        if (party[unit].getStat((byte) 13) < 0) {
            host.smallBin.getCachedImage(91);
            MainCanvas.drawImageClipped(host.smallBin.currentImage, 160, 180, 0, 65, 49, 13);
        } else {
            host.smallBin.getCachedImage(2);
            MainCanvas.drawImageClipped(host.smallBin.currentImage, 160, 180, 0, 13 * party[unit].getStat((byte) 13), 37, 13);
        }
        host.smallBin.getCachedImage(39);
        g.drawImage(host.smallBin.currentImage, 133, 211, Graphics.HCENTER | Graphics.TOP);
        if (party[unit].getStat((byte) 14) >= 0) {
            host.smallBin.getCachedImage(19);
            MainCanvas.drawImageClipped(host.smallBin.currentImage, 160, 211, 0, 13 * party[unit].getStat((byte) 14), 61, 13);
        } else {
            host.smallBin.getCachedImage(91);
            MainCanvas.drawImageClipped(host.smallBin.currentImage, 160, 211, 0, 65, 49, 13);
        }
        host.smallBin.getCachedImage(42);
        g.drawImage(host.smallBin.currentImage, 133, 242, Graphics.HCENTER | Graphics.TOP);
        host.smallBin.getCachedImage(91);
        MainCanvas.drawImageClipped(host.smallBin.currentImage, 160, 242, 0,
                party[unit].getStat((byte) 15) >= 0 ? 13 * party[unit].getStat((byte) 15) : 65, 49, 13);
        host.smallBin.getCachedImage(68);
        MainCanvas.drawImageClipped(host.smallBin.currentImage, 97, 109, 0, 0, 71, 9);
        g.setColor(4671303);
        int hp;
        // Negative HP and MP are drawn as empty bars.
        if ((hp = party[unit].getStat((byte) 11)) < 0) {
            hp = 0;
        }
        int hpWidth = hp * 65 / party[unit].getStat((byte) 4);
        g.fillRect(hpWidth + 100, 111, 65 - hpWidth, 5);
        MainCanvas.drawImageClipped(host.smallBin.currentImage, 97, 135, 0, 9, 71, 9);
        int mp;
        if ((mp = party[unit].getStat((byte) 12)) < 0) {
            mp = 0;
        }
        int mpWidth = mp * 65 / party[unit].getStat((byte) 5);
        g.fillRect(mpWidth + 100, 137, 65 - mpWidth, 5);
        drawNumberStr(party[unit].getStat((byte) 11), 176, 109, 0, false, 1);
        drawNumberStr(party[unit].getStat((byte) 12), 176, 135, 0, false, 1);
        drawNumberStr(party[unit].getStat((byte) 6), 80, 161, 0, false, 1);
        drawNumberStr(party[unit].getStat((byte) 7), 80, 187, 0, false, 1);
        drawNumberStr(party[unit].getStat((byte) 8), 80, 213, 0, false, 1);
        drawNumberStr(party[unit].getStat((byte) 9), 80, 239, 0, false, 1);
        // Stat 10 is shown divided by 10.
        drawNumberStr(party[unit].getStat((byte) 10) / 10, 80, 265, 0, false, 1);
        host.drawHintIcon();
    }

    /**
     * Compact status: level, element, exp still needed and five stat rows, with no equipment or
     * bars.
     */
    private void drawUnitSummary(Graphics g, int unit) {
        host.rawBin.getCachedImage(2);
        g.drawImage(host.rawBin.currentImage, 0, 0, 0);
        host.smallBin.getCachedImage(73);
        g.drawImage(host.smallBin.currentImage, 27, 10, Graphics.TOP | Graphics.LEFT);
        int level = party[unit].getStat((byte) 3);
        drawNumberStr(level, 63, 11, 2, true, 1);
        host.smallBin.getCachedImage(94);
        MainCanvas.drawImageClipped(host.smallBin.currentImage, 79, 29, 0, 65, 25, 13);
        host.smallBin.getCachedImage(83);
        g.drawImage(host.smallBin.currentImage, 27, 28, Graphics.TOP | Graphics.LEFT);
        host.smallBin.getCachedImage(99 + party[unit].getElement());
        g.drawImage(host.smallBin.currentImage, 69, 34, Graphics.HCENTER | Graphics.VCENTER);
        host.smallBin.getCachedImage(95);
        MainCanvas.drawImageClipped(host.smallBin.currentImage, 85, 28, 0, party[unit].getElement() * 13, 13, 13);
        host.smallBin.getCachedImage(84);
        g.drawImage(host.smallBin.currentImage, 27, 46, Graphics.TOP | Graphics.LEFT);
        if (level < 40) {
            drawNumberStr(level * 80 * 12 / 10 - party[unit].getStat((byte) 2), 79, 47, 0, false, 1);
        }
        host.smallBin.getCachedImage(69);
        for (int i = 0; i < 5; i++) {
            MainCanvas.drawImageClipped(host.smallBin.currentImage, 27, 64 + i * 18, 0, 13 * (i + 2), 33, 13);
        }
        drawNumberStr(party[unit].getStat((byte) 6), 63, 66, 0, false, 1);
        drawNumberStr(party[unit].getStat((byte) 7), 63, 84, 0, false, 1);
        drawNumberStr(party[unit].getStat((byte) 8), 63, 102, 0, false, 1);
        drawNumberStr(party[unit].getStat((byte) 9), 63, 120, 0, false, 1);
        drawNumberStr(party[unit].getStat((byte) 10) / 10, 63, 138, 0, false, 1);
        host.drawHintIcon();
    }

    /**
     * Draws the open list as up to visibleRows stocked entries from listTop. In detail mode,
     * equipment is greyed for members its column 6 mask excludes: -1 allows everyone, otherwise
     * bit n allows member n, so mask 5 allows members 0 and 2. forceEnabled shows every entry as
     * enabled.
     */
    public final void drawItemPanel(Graphics g, int page, boolean showSelection, boolean forceEnabled) {
        host.rawBin.getCachedImage(2);
        g.drawImage(host.rawBin.currentImage, 0, 0, 0);
        host.smallBin.getCachedImage(75);
        g.drawImage(host.smallBin.currentImage, 120, 25, Graphics.HCENTER | Graphics.TOP);
        if (!host.inDetail) {
            host.smallBin.getCachedImage(71);
            MainCanvas.drawImageClipped(host.smallBin.currentImage, 71, 26, 0, 0, 19, 13);
            MainCanvas.drawImageClipped(host.smallBin.currentImage, 150, 26, 19, 0, 19, 13);
        }
        host.smallBin.getCachedImage(70);
        MainCanvas.drawImageClipped(host.smallBin.currentImage, 107, 26, 0, page * 13, 27, 13);
        g.setColor(5517828);
        g.fillRect(5, 274, 230, 39);
        drawTopBar(g, 273, 5);
        int y = 70;
        drawTopBar(g, 55, 5);
        int displayed = 0;
        // Without showSelection, or on pages 3..5, a selection of -1 means nothing is stocked and
        // a message replaces the list. With showSelection on an equipment page, -1 is the unequip
        // entry and the list is drawn.
        if (listSelected < (showSelection && page <= 2 ? -1 : 0)) {
            g.setColor(16776960);
            g.drawString("\u6ca1\u6709\u7269\u54c1\uff01", 120, 65, Graphics.HCENTER | Graphics.TOP);
            host.drawHintIcon();
            return;
        }
        // index -1 is the "unequip" entry
        for (int i = listTop; i < listLength && displayed < visibleRows; i++) {
            if (i < 0 || listCounts[i] > 0) {
                displayed++;
                itemEnabled = true;
                switch (page) {
                    case 0:
                        if (i == -1) {
                            itemEnabled = true;
                            break;
                        }
                        itemEnabled = !host.inDetail || GameView.Arm_Attr[i][6] == -1
                                || (GameView.Arm_Attr[i][6] >> host.itemIndex & 1) > 0;
                        break;
                    case 1:
                        if (i == -1) {
                            itemEnabled = true;
                            break;
                        }
                        itemEnabled = !host.inDetail || GameView.Dress_Attr[i][6] == -1
                                || (GameView.Dress_Attr[i][6] >> host.itemIndex & 1) > 0;
                        break;
                    case 2:
                        if (i == -1) {
                            itemEnabled = true;
                            break;
                        }
                        itemEnabled = !host.inDetail || GameView.Ornament_Attr[i][6] == -1
                                || (GameView.Ornament_Attr[i][6] >> host.itemIndex & 1) > 0;
                        break;
                    default:
                        break;
                }
                if (forceEnabled) {
                    itemEnabled = true;
                }
                // Disabled entries use a dim colour, and the selected row gets a filled bar behind
                // it.
                g.setColor(itemEnabled ? 16776960 : 5723991);
                if (i == listSelected) {
                    g.setColor(5517828);
                    g.fillRect(15, y - 2, 215, 24);
                    g.setColor(itemEnabled ? 16776960 : 10066329);
                }
                int logoOff = 0;
                switch (page) {
                    case 0:
                        if (i == -1) {
                            g.drawString("\u4e0d\u88c5\u5907", 120, y - 5, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        g.drawString(GameView.weaponNames[i], 20, y - 5, Graphics.TOP | Graphics.LEFT);
                        host.smallBin.getCachedImage(28 + GameView.Arm_Attr[i][7]);
                        logoOff = 15;
                        break;
                    case 1:
                        if (i == -1) {
                            g.drawString("\u4e0d\u88c5\u5907", 120, y - 5, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        g.drawString(GameView.armorNames[i], 20, y - 5, Graphics.TOP | Graphics.LEFT);
                        host.smallBin.getCachedImage(28 + GameView.Dress_Attr[i][7]);
                        logoOff = 15;
                        break;
                    case 2:
                        if (i == -1) {
                            g.drawString("\u4e0d\u88c5\u5907", 120, y - 5, Graphics.HCENTER | Graphics.TOP);
                            break;
                        }
                        g.drawString(GameView.accessoryNames[i], 20, y - 5, Graphics.TOP | Graphics.LEFT);
                        host.smallBin.getCachedImage(28 + GameView.Ornament_Attr[i][7]);
                        logoOff = 15;
                        break;
                    case 3:
                        g.drawString(GameView.medicineNames[i], 20, y - 5, Graphics.TOP | Graphics.LEFT);
                        host.smallBin.getCachedImage(28 + GameView.Medicine_Attr[i][2]);
                        logoOff = 0;
                        break;
                    case 4:
                        g.drawString(GameView.materialNames[i], 20, y - 5, Graphics.TOP | Graphics.LEFT);
                        host.smallBin.getCachedImage(28 + GameView.Res_Attr[i][1]);
                        logoOff = 10;
                        break;
                    case 5:
                        g.drawString(GameView.blueprintNames[i], 20, y - 5, Graphics.TOP | Graphics.LEFT);
                        host.smallBin.getCachedImage(28 + GameView.Book_Attr[i][4]);
                        logoOff = 20;
                        break;
                    default:
                        break;
                }
                // The unequip row has no icon and no count.
                if (i >= 0) {
                    g.drawImage(host.smallBin.currentImage, logoOff + 147, y + 12 - 2, Graphics.VCENTER | Graphics.LEFT);
                    drawSmallIcon(0, logoOff + 120 + 50, y + 5);
                    drawNumberStr(listCounts[i], logoOff + 133 + 50, y + 3, 0, false, 0);
                }
                y += 25;
            }
        }
        if (showUp) {
            drawScrollBar(2, 220, 65 - bounceOffset);
        }
        if (showDown) {
            drawScrollBar(3, 220, 260 - bounceRange + bounceOffset);
        }
        // The scroll arrows bounce with the shared bounce counter.
        bounceOffset += bounceStep;
        if (bounceOffset > bounceRange || bounceOffset < 0) {
            bounceStep = -bounceStep;
        }
        if (listSelected >= 0) {
            drawScrollText(g, description, 5, 278, 214, 34, 16776960);
        }
        host.drawHintIcon();
    }

    /**
     * Draws the description in a clip box whose origin is fixed at (5, 278). Text that fits is
     * centred at x 120; longer text scrolls left 4 pixels per call from the right edge. A
     * 300-pixel text in a 214-pixel box restarts after 129 calls.
     */
    private void drawScrollText(Graphics g, String text, int left, int top, int width, int height, int color) {
        g.setColor(color);
        g.setClip(5, 278, width, 34);
        if (MainCanvas.smallFont.stringWidth(text) <= width) {
            g.drawString(text, 120, 280, Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 0, 240, 320);
            return;
        }
        g.drawString(text, width + 5 - (scrollTextOffset << 2), 280, Graphics.TOP | Graphics.LEFT);
        scrollTextOffset++;
        if (scrollTextOffset << 2 > MainCanvas.smallFont.stringWidth(text) + width) {
            scrollTextOffset = 0;
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Spell list of a member, with each spell's element. Spells are shown as usable only when the
     * member meets the level (column 1) and MP (column 5) needs.
     */
    public final void drawShopList(Graphics g, int unit) {
        host.rawBin.getCachedImage(2);
        g.drawImage(host.rawBin.currentImage, 0, 0, 0);
        host.smallBin.getCachedImage(75);
        g.drawImage(host.smallBin.currentImage, 60, 25, Graphics.HCENTER | Graphics.TOP);
        host.smallBin.getCachedImage(79);
        g.drawImage(host.smallBin.currentImage, 60, 26, Graphics.HCENTER | Graphics.TOP);
        drawPortraitAt(g, unit, 150, 31);
        drawTopBar(g, 55, 5);
        g.setColor(5517828);
        g.fillRect(5, 274, 230, 39);
        drawTopBar(g, 273, 5);
        int y = 80;
        int displayed = 0;
        for (int i = listTop; i < listLength && displayed < visibleRows; i++) {
            if (listCounts[i] > 0) {
                displayed++;
                int magic = Unit.getListEntry(unit, i);
                boolean usable = party[unit].getStat((byte) 12) >= GameView.Magic_Attr[magic][5]
                        && party[unit].getStat((byte) 3) >= GameView.Magic_Attr[magic][1];
                g.setColor(usable ? 16776960 : 5723991);
                if (i == listSelected) {
                    g.setColor(5517828);
                    g.fillRect(15, y - 2, 210, 24);
                    g.setColor(usable ? 16776960 : 10066329);
                }
                // Spells above the member's level show a locked label instead of their name.
                if (party[unit].getStat((byte) 3) >= GameView.Magic_Attr[magic][1]) {
                    g.drawString(GameView.magicNames[magic], 20, y - 5, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("\u88ab\u9501\u5b9a", 20, y - 5, Graphics.TOP | Graphics.LEFT);
                }
                g.drawString(new StringBuffer().append("").append(GameView.elementNames[GameView.Magic_Attr[magic][2]])
                        .toString(), 177, y - 5, Graphics.TOP | Graphics.LEFT);
                y += 25;
            }
        }
        if (showUp) {
            drawScrollBar(2, 210, 60 - bounceOffset);
        }
        if (showDown) {
            drawScrollBar(3, 210, 260 - bounceRange + bounceOffset);
        }
        bounceOffset += bounceStep;
        if (bounceOffset > bounceRange || bounceOffset < 0) {
            bounceStep = -bounceStep;
        }
        // The footer shows the selected spell's description, or its required level when the member
        // is below it.
        int requiredLevel = GameView.Magic_Attr[Unit.getListEntry(unit, listSelected)][1];
        if (party[unit].getStat((byte) 3) >= requiredLevel) {
            drawScrollText(g, description, 5, 278, 210, 34, 16776960);
        } else {
            drawScrollText(g, new StringBuffer().append("\u8981\u6c42\u7b49\u7ea7\uff1a").append(requiredLevel).toString(),
                    5, 278, 210, 34, 16776960);
        }
        host.drawHintIcon();
    }

    /**
     * Forge screen: four slots 51 pixels apart from y 50 with an arrow between each, then the
     * forge button (image 85 when selected, 86 otherwise). Slot 1's name and icon follow the
     * blueprint type: armor for type 1, weapon otherwise.
     */
    private void drawAssignMenu(Graphics g, int menuSelected) {
        host.rawBin.getCachedImage(2);
        g.drawImage(host.rawBin.currentImage, 0, 0, 0);
        int y = 50;
        for (int i = 0; i < 4; i++) {
            host.smallBin.getCachedImage(62);
            MainCanvas.drawImageClipped(host.smallBin.currentImage, 63, y, 0, i == menuSelected ? 0 : 27, 154, 27);
            g.setColor(menuSelected == i ? 16316544 : 15782007);
            switch (i) {
                case 0:
                    g.drawString(equipped[i] < 0 ? "\u65e0" : GameView.blueprintNames[equipped[i]], 140, y + 3 - 5, Graphics.HCENTER | Graphics.TOP);
                    host.smallBin.getCachedImage(61);
                    g.drawImage(host.smallBin.currentImage, 20, y + 6, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.drawString(equipped[i] < 0 ? "\u65e0"
                            : GameView.Book_Attr[equipped[0]][0] == 1 ? GameView.armorNames[equipped[i]]
                            : GameView.weaponNames[equipped[i]], 140, y + 3 - 5, Graphics.HCENTER | Graphics.TOP);
                    host.smallBin.getCachedImage(equipped[0] >= 0 && GameView.Book_Attr[equipped[0]][0] == 1 ? 39 : 29);
                    g.drawImage(host.smallBin.currentImage, 20, y + 6, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.drawString(equipped[i] < 0 ? "\u65e0" : GameView.materialNames[equipped[i]], 140, y + 3 - 5, Graphics.HCENTER | Graphics.TOP);
                    host.smallBin.getCachedImage(48);
                    g.drawImage(host.smallBin.currentImage, 20, y + 6, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.drawString(equipped[i] < 0 ? "\u65e0" : GameView.materialNames[equipped[i]], 140, y + 3 - 5, Graphics.HCENTER | Graphics.TOP);
                    host.smallBin.getCachedImage(48);
                    g.drawImage(host.smallBin.currentImage, 20, y + 6, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
            y += 31;
            if (i < 3) {
                host.smallBin.getCachedImage(0);
                g.drawImage(host.smallBin.currentImage, 140, y + 2, Graphics.HCENTER | Graphics.TOP);
            }
            y += 20;
        }
        host.smallBin.getCachedImage(85 + (menuSelected == 4 ? 0 : 1));
        g.drawImage(host.smallBin.currentImage, 140, y, Graphics.HCENTER | Graphics.TOP);
        host.drawHintIcon();
    }

    /**
     * Empties a forge slot, optionally returning its item. Clearing slot 0 first clears slots 1..3
     * with return while the blueprint is still set, because slot 1 needs the blueprint's type to
     * know which stock its base item goes back to.
     */
    private void clearForgeSlot(int slot, boolean returnItem) {
        if (slot >= 0 && slot <= 3) {
            if (equipped[slot] != -1) {
                switch (slot) {
                    case 0:
                        if (equipped[0] != -1 && returnItem) {
                            blueprintStock[equipped[0]]++;
                        }
                        for (int i = 1; i < 4; i++) {
                            clearForgeSlot(i, true);
                        }
                        equipped[slot] = -1;
                        return;
                    case 1:
                        if (returnItem) {
                            if (GameView.Book_Attr[equipped[0]][0] == 1) {
                                armorStock[equipped[slot]]++;
                            } else {
                                weaponStock[equipped[slot]]++;
                            }
                        }
                        equipped[slot] = -1;
                        return;
                    case 2:
                    case 3:
                        if (returnItem) {
                            materialStock[equipped[slot]]++;
                        }
                        equipped[slot] = -1;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // keys 1-3 use the first medicine on the n-th active member
    private void quickUseKeys() {
        // count numbers active members in order. The memberCount guards skip keys 2 and 3 when
        // fewer members exist.
        int count = 0;
        switch (MainCanvas.currentKey) {
            case Canvas.KEY_NUM1:
                for (int i = 0; i < party.length; i++) {
                    if (party[i].isActive()) {
                        equipItem(i, 3, 0);
                        return;
                    }
                }
                return;
            case Canvas.KEY_NUM2:
                if (host.memberCount < 2) {
                    return;
                }
                for (int i = 0; i < party.length; i++) {
                    if (party[i].isActive() && ++count == 2) {
                        equipItem(i, 3, 0);
                        return;
                    }
                }
                return;
            case Canvas.KEY_NUM3:
                if (host.memberCount < 3) {
                    return;
                }
                for (int i = 0; i < party.length; i++) {
                    if (party[i].isActive() && ++count == 3) {
                        equipItem(i, 3, 0);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the cursor's unit as target, with its screen slot and layout, then starts the action
     * (state 10). For side 0 a member targets enemy enemyCursor, stored with side bit 1; for side
     * 1 an enemy targets member enemyCursor. With valid enemies 0 and 2 and the cursor on 2, the
     * slot is 1.
     */
    private void chooseTarget(int side) {
        switch (side) {
            case 0:
                target = enemyCursor + 65536;
                targetSlot = 0;
                targetLayout = layoutOffset(enemyCount);
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].isValid()) {
                        if (i == (target & 0xffff)) {
                            break;
                        }
                        targetSlot++;
                    }
                }
                break;
            case 1:
                target = enemyCursor;
                targetLayout = layoutOffset(host.memberCount);
                targetSlot = 0;
                for (int i = 0; i < party.length; i++) {
                    if (party[i].isActive()) {
                        if (i == (target & 0xffff)) {
                            break;
                        }
                        targetSlot++;
                    }
                }
                break;
            default:
                break;
        }
        queueState(10, true);
    }

    /**
     * Picks an enemy kind for a stage. Stages 22 and 24 use pools 4 and 5, others their region,
     * and region -1 uses the default pool. Each roll above 8 lowers the tier by one, stopping at
     * 0, so earlier pools also appear in later regions.
     */
    private int pickEncounter(int stage) {
        int region;
        switch (stage) {
            case 22:
                region = 4;
                break;
            case 24:
                region = 5;
                break;
            default:
                region = stageRegion(stage);
                break;
        }
        int tier = region;
        if (region > 0) {
            while (MainCanvas.randomRange(0, 10) > 8 && --tier > 0) {
            }
        }
        int[] pool = null;
        switch (tier) {
            case -1:
                pool = enemiesDefault;
                break;
            case 0:
                pool = enemiesArea0;
                break;
            case 1:
                pool = enemiesArea1;
                break;
            case 2:
                pool = enemiesArea2;
                break;
            case 3:
                pool = enemiesArea3;
                break;
            case 4:
                pool = enemiesArea4;
                break;
            case 5:
                pool = enemiesArea5;
                break;
            default:
                break;
        }
        // If even pool[0] is more than 2 levels above the leader, it is used outright. Otherwise
        // pool[0] itself is within leader + 2, so the retry loop below always has an entry that
        // ends it.
        if (Unit.getUnitStat(pool[0], (byte) 1) - 2 > party[0].getStat((byte) 3)) {
            return pool[0];
        }
        int picked;
        for (picked = pool[MainCanvas.randomRange(0, pool.length - 1)];
                Unit.getUnitStat(picked, (byte) 1) > party[0].getStat((byte) 3) + 2;
                picked = pool[MainCanvas.randomRange(0, pool.length - 1)]) {
        }
        return picked;
    }

    /**
     * Battle intro: an 8-frame black wipe sweeping 45 degrees per frame, then a panel growing 10
     * pixels per frame to 110 that shows the enemy's sprite, name, level, element and spell, with
     * a blinking prompt. Keypad 5 starts the battle once the wipe is done.
     */
    private void drawIntro(Graphics g) {
        if (animTime < 8) {
            animSubTick++;
            if (animSubTick > 0) {
                animTime++;
                animSubTick = 0;
            }
            g.setColor(0);
            // The arc is centred on (120, 160) and is large enough to cover the screen at 360
            // degrees.
            g.fillArc(-240, -320, 720, 960, 0, animTime * 360 / 8);
            return;
        }
        switch (MainCanvas.currentKey) {
            case Canvas.KEY_NUM5: {
                // Members with exactly 0 HP come back with 10. Members start with a quarter gauge
                // (350) and enemies at 0, 280 and 560 in slot order, so enemies act one after
                // another.
                for (int i = 0; i < party.length; i++) {
                    if (party[i].isActive()) {
                        party[i].clearState();
                        if (party[i].getStat((byte) 11) == 0) {
                            party[i].setStat((byte) 11, 10);
                        }
                    }
                }
                queueState(7, true);
                for (int i = 0; i < party.length; i++) {
                    if (party[i].isActive()) {
                        party[i].moveCounter = gaugeMax / 4;
                    }
                }
                int count = 0;
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].isValid()) {
                        enemies[i].power = gaugeMax * count / 5;
                        count++;
                    }
                }
                return;
            }
            default: {
                host.rawBin.getCachedImage(1 + battleBackground);
                g.drawImage(host.rawBin.currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawPanelBox(g, 110 > panelHeight ? panelHeight : 110, 0, 105);
                if (panelHeight < 110) {
                    panelHeight += 10;
                    return;
                }
                battleTileSheet.getCachedImage(40 + Unit.getUnitStat(enemyId, (byte) 13) * 3);
                g.drawImage(battleTileSheet.currentImage, 70, 172, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(16776960);
                g.drawString(GameView.enemyNames[enemyId], 90, 112, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("\u7b49\u7ea7\uff1a").append(Unit.getUnitStat(enemyId, (byte) 1))
                        .toString(), 90, 134, Graphics.TOP | Graphics.LEFT);
                host.smallBin.getCachedImage(99 + Unit.getUnitStat(enemyId, (byte) 0));
                g.drawImage(host.smallBin.currentImage, 150, 171, Graphics.HCENTER | Graphics.VCENTER);
                host.smallBin.getCachedImage(95);
                MainCanvas.drawImageClipped(host.smallBin.currentImage, 165, 164, 0,
                        Unit.getUnitStat(enemyId, (byte) 0) * 13, 13, 13);
                g.drawString("\u4e94\u884c\uff1a", 90, 156, Graphics.TOP | Graphics.LEFT);
                int spell = Unit.getUnitStat(enemyId, (byte) 10);
                g.drawString(new StringBuffer().append("\u6cd5\u672f\uff1a")
                        .append(spell == -1 ? "\u65e0" : GameView.skillNames[spell]).toString(), 90, 180, Graphics.TOP | Graphics.LEFT);
                host.smallBin.getCachedImage(7);
                g.drawImage(host.smallBin.currentImage, 120, 280, Graphics.HCENTER | Graphics.BOTTOM);
                // The overlay is drawn while animSubTick is 2 or 3 of its 0..3 cycle, so the
                // prompt blinks every two frames.
                if (animSubTick / 2 > 0) {
                    host.smallBin.getCachedImage(8);
                    g.drawImage(host.smallBin.currentImage, 120, 280, Graphics.HCENTER | Graphics.BOTTOM);
                }
                animSubTick++;
                if (animSubTick / 2 > 1) {
                    animSubTick = 0;
                }
                return;
            }
        }
    }

    /**
     * Name for an item code category << 16 | index. sort 0 uses addItem's category order
     * (medicine, material, weapon, armor, accessory, blueprint), and sort 1 uses addStock's order
     * (weapon, armor, accessory, material, medicine, blueprint). Anything unmatched gets the
     * fallback text.
     */
    private static String getItemName(int type, int sort) {
        if (sort == 0) {
            switch (type >> 16) {
                case 0:
                    return GameView.medicineNames[type & 0xffff];
                case 1:
                    return GameView.materialNames[type & 0xffff];
                case 2:
                    return GameView.weaponNames[type & 0xffff];
                case 3:
                    return GameView.armorNames[type & 0xffff];
                case 4:
                    return GameView.accessoryNames[type & 0xffff];
                case 5:
                    return GameView.blueprintNames[type & 0xffff];
                default:
                    break;
            }
        }
        if (sort == 1) {
            switch (type >> 16) {
                case 0:
                    return GameView.weaponNames[type & 0xffff];
                case 1:
                    return GameView.armorNames[type & 0xffff];
                case 2:
                    return GameView.accessoryNames[type & 0xffff];
                case 3:
                    return GameView.materialNames[type & 0xffff];
                case 4:
                    return GameView.medicineNames[type & 0xffff];
                case 5:
                    return GameView.blueprintNames[type & 0xffff];
                default:
                    break;
            }
        }
        return "\u65e0";
    }

    private void drawResult(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The box is 82 pixels tall, or 104 with a drop line, and sits 20 pixels above centre.
        // With a drop the top is (320-104)/2 - 20 = 88; without one it is 99.
        int dropLine = dropItem > -1 ? 22 : 0;
        int boxHeight = 60 + dropLine + 20 + 2;
        int top = (320 - boxHeight >> 1) - 20;
        drawPanelBox(g, panelHeight > boxHeight ? boxHeight : panelHeight, 0, top);
        if (panelHeight < boxHeight) {
            panelHeight += 10;
            return;
        }
        switch (MainCanvas.currentKey) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Confirm clears the level-up marks and exp figures, releases a waiting script and
                // returns to walking.
                for (int i = 0; i < party.length; i++) {
                    if (party[i].isActive()) {
                        party[i].levelUp = false;
                        party[i].expGained = 0;
                    }
                }
                if (scriptRunning) {
                    scriptRunning = false;
                    map.script.pending = true;
                }
                queueState(1, true);
                return;
            default: {
                top += 15;
                if (dropItem > -1) {
                    g.setColor(16776960);
                    g.drawString(new StringBuffer().append("\u83b7\u5f97").append(dropAmount).append("\u5355\u4f4d")
                            .append(getItemName(dropItem, 0)).toString(), 120, top - 5, Graphics.HCENTER | Graphics.TOP);
                    top += 22;
                }
                int slot = 0;
                g.setColor(16776960);
                for (int i = 0; i < party.length; i++) {
                    if (party[i].isActive()) {
                        // Members share the 226-pixel panel evenly, centred in their columns. With
                        // two members the centres are 63 and 176.
                        int sx = 7 + 226 / (host.memberCount << 1) + 226 / host.memberCount * slot;
                        battleTileSheet.getCachedImage(0 + i * 6);
                        g.drawImage(battleTileSheet.currentImage, sx, top + 20, Graphics.HCENTER | Graphics.VCENTER);
                        drawCursorAnim(g, sx, top + 20 + battleTileSheet.currentImage.getHeight() / 2,
                                slot + 1 == host.memberCount);
                        // While the sparkle runs, exp figures and the prompt are hidden. The
                        // sparkle advances only on the last member, so it moves once per frame.
                        if (levelUpAnim < 0) {
                            if (party[i].levelUp) {
                                host.smallBin.getCachedImage(82);
                                g.drawImage(host.smallBin.currentImage, sx - 20, top + 40, Graphics.TOP | Graphics.LEFT);
                                smallNumSheet.getCachedImage(34);
                                MainCanvas.drawImageClipped(smallNumSheet.currentImage, sx + 8, top + 41, 0, 100, 7, 12);
                            } else {
                                g.drawString(new StringBuffer().append("+").append(party[i].expGained).toString(), sx,
                                        top + 40 - 5, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                        slot++;
                    }
                }
                if (levelUpAnim < 0) {
                    host.smallBin.getCachedImage(7);
                    g.drawImage(host.smallBin.currentImage, 120, 280, Graphics.HCENTER | Graphics.BOTTOM);
                    if (animSubTick / 2 > 0) {
                        host.smallBin.getCachedImage(8);
                        g.drawImage(host.smallBin.currentImage, 120, 280, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
                animSubTick++;
                if (animSubTick / 2 > 1) {
                    animSubTick = 0;
                }
                return;
            }
        }
    }

    /**
     * Tiles a panel: top cap at top, bottom cap at top + height - 7, side pieces every 20 pixels
     * between them, and a 226-pixel fill. With height 60 the sides sit at top+10, top+30 and
     * top+50, the last clipped to 3 pixels.
     */
    public final void drawPanelBox(Graphics g, int height, int unused, int top) {
        smallNumSheet.getCachedImage(53);
        g.drawImage(smallNumSheet.currentImage, 0, top, Graphics.TOP | Graphics.LEFT);
        smallNumSheet.getCachedImage(54);
        g.drawImage(smallNumSheet.currentImage, 0, top + height - 7, Graphics.TOP | Graphics.LEFT);
        smallNumSheet.getCachedImage(55);
        for (int y = top + 10; y < top + height - 7; y += 20) {
            if (y + 20 > top + height - 7) {
                g.setClip(0, y, 240, top + height - 7 - y);
            }
            g.drawImage(smallNumSheet.currentImage, -1, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(smallNumSheet.currentImage, 233, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(6834720);
        g.fillRect(7, top + 10, 226, height - 17);
    }

    /**
     * Draws one battle frame and also advances the battle: idle animation, attack and spell poses,
     * damage numbers, and the time gauges, which in state 7 charge and pick the next actor. It
     * also draws the party panel and, in state 10, counts the frames that lead to state 11.
     */
    private void drawBattlefield(Graphics g) {
        host.rawBin.getCachedImage(1 + battleBackground);
        g.drawImage(host.rawBin.currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int enemyLayout = layoutOffset(enemyCount);
        int slot = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isValid()) {
                if (!enemies[i].isDone()) {
                    // The screen slot counts every valid enemy, fallen ones included, so positions
                    // stay put as enemies fall.
                    int ex = enemyPositions[0] + enemyPositions[(slot << 1) + enemyLayout];
                    int ey = enemyPositions[1] + enemyPositions[(slot << 1) + enemyLayout + 1];
                    // A hits value of 0 means idle: level counts 0..5 and frame = level/3 switches
                    // between two images every 3 frames.
                    if (enemies[i].hits == 0) {
                        enemies[i].level++;
                        enemies[i].level %= 6;
                        enemies[i].frame = enemies[i].level / 3;
                        // blink defeated units while the turn resolves
                        if (state != 11 || enemies[i].energy > 0 || animTime % 2 == 0) {
                            battleTileSheet.getCachedImage(40 + Unit.getUnitStat(enemies[i].getIndex(), (byte) 13) * 3
                                    + enemies[i].frame);
                            g.drawImage(battleTileSheet.currentImage, ex, ey, Graphics.BOTTOM | Graphics.RIGHT);
                            int barX = ex - battleTileSheet.currentImage.getWidth() / 2 - 15;
                            int barY = ey - battleTileSheet.currentImage.getHeight() - 15;
                            smallNumSheet.getCachedImage(52);
                            MainCanvas.drawImageClipped(smallNumSheet.currentImage, barX, barY, 0, 0, 29, 9);
                            // Empty bar width is 23 - 23*energy/max, so energy 30 of 120 leaves 18
                            // pixels black.
                            int empty = 23 - 23 * enemies[i].energy / Unit.getUnitStat(enemies[i].getIndex(), (byte) 2);
                            g.setColor(0);
                            g.fillRect(barX + 29 - 3 - empty, barY + 3, empty, 3);
                        }
                    }
                    switch (state) {
                        case 9:
                            // The target cursor bounces above the enemy in the cursor's slot.
                            if (slot == enemyCursor) {
                                int cx = ex - 20;
                                int cy = ey - 30 + bounceOffset;
                                bounceOffset += bounceStep;
                                if (bounceOffset > bounceRange || bounceOffset < 0) {
                                    bounceStep = -bounceStep;
                                }
                                smallNumSheet.getCachedImage(0);
                                g.drawImage(smallNumSheet.currentImage, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            break;
                        case 10:
                            if (enemies[i].hits != 0) {
                                int kind = Unit.getUnitStat(enemies[i].getIndex(), (byte) 13);
                                switch (enemies[i].hits) {
                                    case 1:
                                        // Code 1 (attacking): for attackFrames the enemy's attack
                                        // image is drawn at the target member's slot, after which
                                        // the enemy is drawn at home again.
                                        if (animTime < attackFrames) {
                                            battleTileSheet.getCachedImage(40 + kind * 3 + 2);
                                            g.drawImage(battleTileSheet.currentImage,
                                                    partyPositions[0] + partyPositions[(targetSlot << 1) + targetLayout] - 15,
                                                    partyPositions[1] + partyPositions[(targetSlot << 1) + targetLayout + 1] - 15,
                                                    Graphics.BOTTOM | Graphics.RIGHT);
                                            break;
                                        }
                                        battleTileSheet.getCachedImage(40 + kind * 3);
                                        g.drawImage(battleTileSheet.currentImage, ex, ey, Graphics.BOTTOM | Graphics.RIGHT);
                                        break;
                                    case 2: {
                                        battleTileSheet.getCachedImage(40 + kind * 3);
                                        // Code 2 (hit): the enemy is pushed 10 or 5 pixels on
                                        // alternate frames until attackFrames, with the icon for
                                        // the attacking member's element against this enemy.
                                        g.drawImage(battleTileSheet.currentImage,
                                                ex - (animTime <= attackFrames ? animTime % 2 * 5 - 10 : 0), ey, Graphics.BOTTOM | Graphics.RIGHT);
                                        int relation;
                                        if ((relation = elementRelation(party[actor & 0xffff].getStat((byte) 1),
                                                Unit.getUnitStat(enemies[i].getIndex(), (byte) 0))) >= 0) {
                                            smallNumSheet.getCachedImage(relation + 30);
                                            g.drawImage(smallNumSheet.currentImage,
                                                    ex - (animTime <= attackFrames ? animTime % 2 * 5 - 10 : 0)
                                                    - battleTileSheet.currentImage.getWidth() - 2,
                                                    ey - battleTileSheet.currentImage.getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
                                        }
                                        break;
                                    }
                                    case 7:
                                        battleTileSheet.getCachedImage(40 + kind * 3);
                                        g.drawImage(battleTileSheet.currentImage, ex, ey, Graphics.BOTTOM | Graphics.RIGHT);
                                        drawEffectA(g, ex + effectOffset(kind), ey);
                                        break;
                                    case 8: {
                                        battleTileSheet.getCachedImage(40 + kind * 3);
                                        // Code 8 (spell hit): the enemy shakes 4..9 frames after
                                        // spellFrames while the spell effect plays, and the spell
                                        // element's relation icon is shown.
                                        int shake = animTime - spellFrames >= 4 && animTime - spellFrames <= 9
                                                ? -(animTime % 2) * 5 - 10 : 0;
                                        g.drawImage(battleTileSheet.currentImage, ex + shake, ey, Graphics.BOTTOM | Graphics.RIGHT);
                                        drawSkillEffect(g, ex + effectOffset(kind), ey);
                                        int relation;
                                        if ((relation = elementRelation(GameView.Magic_Attr[magicId & 0xffff][2],
                                                Unit.getUnitStat(enemies[i].getIndex(), (byte) 0))) >= 0) {
                                            smallNumSheet.getCachedImage(relation + 30);
                                            g.drawImage(smallNumSheet.currentImage,
                                                    ex - (animTime > spellFrames ? animTime % 2 * 5 - 10 : 0)
                                                    - battleTileSheet.currentImage.getWidth() - 20,
                                                    ey - battleTileSheet.currentImage.getHeight() - 20, Graphics.BOTTOM | Graphics.RIGHT);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                switch (enemies[i].hits) {
                                    // Damage figures appear after the hit or spell frames and rise
                                    // 5 pixels per frame.
                                    case 2:
                                        if (animTime > attackFrames) {
                                            drawDamageNumber(enemies[i].pendingDelta, 1, ex,
                                                    ey - 10 - (animTime - attackFrames) * 5);
                                        }
                                        break;
                                    case 8:
                                        if (animTime > spellFrames) {
                                            drawDamageNumber(enemies[i].pendingDelta, 1, ex,
                                                    ey - 10 - (animTime - spellFrames) * 5);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                slot++;
            }
        }
        int partyLayout = layoutOffset(host.memberCount);
        int partySlot = 0;
        for (int i = 0; i < party.length; i++) {
            if (party[i].isActive()) {
                if (!party[i].isBusy()) {
                    // Member slots count active members, busy ones included, matching the slot
                    // count in chooseTarget.
                    int px = partyPositions[0] + partyPositions[(partySlot << 1) + partyLayout];
                    int py = partyPositions[1] + partyPositions[(partySlot << 1) + partyLayout + 1];
                    if (party[i].actionCode == 0) {
                        party[i].unitPosIndex++;
                        party[i].unitPosIndex %= 6;
                        party[i].frame = party[i].unitPosIndex / 3;
                        if (state != 11 || party[i].getStat((byte) 11) > 0 || animTime % 2 == 0) {
                            battleTileSheet.getCachedImage(24 + (i << 2) + party[i].frame);
                            g.drawImage(battleTileSheet.currentImage, px, py, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    }
                    switch (state) {
                        case 8:
                            if (actor >= 0 && (actor & 0xffff) == i) {
                                int cx = px - 20;
                                int cy = py - 20;
                                if (i == 3) {
                                    cx += 10;
                                }
                                for (int c = 0; c < 4; c++) {
                                    // Command icons are image 44 + c, or 48 + c when selected,
                                    // placed by the dx pairs 20 pixels from the member. Member 3's
                                    // ring shifts 10 pixels right.
                                    smallNumSheet.getCachedImage(c + 44 + (commandCursor == c ? 4 : 0));
                                    g.drawImage(smallNumSheet.currentImage, cx + dx[c << 1] * commandSpacing,
                                            cy + dx[(c << 1) + 1] * commandSpacing, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            break;
                        case 10:
                            if (party[i].actionCode != 0) {
                                switch (party[i].actionCode) {
                                    case 1:
                                        if (animTime <= attackFrames) {
                                            // Code 1: until attackFrames the member is drawn at
                                            // the target enemy's slot, using a random pose of the
                                            // two attack images.
                                            battleTileSheet.getCachedImage(24 + (i << 2) + MainCanvas.randomRange(2, 3));
                                            g.drawImage(battleTileSheet.currentImage,
                                                    enemyPositions[0] + enemyPositions[(targetSlot << 1) + targetLayout] + 20,
                                                    enemyPositions[1] + enemyPositions[(targetSlot << 1) + targetLayout + 1] + 10,
                                                    Graphics.BOTTOM | Graphics.RIGHT);
                                            break;
                                        }
                                        battleTileSheet.getCachedImage(24 + (i << 2));
                                        g.drawImage(battleTileSheet.currentImage, px, py, Graphics.BOTTOM | Graphics.RIGHT);
                                        break;
                                    case 2: {
                                        battleTileSheet.getCachedImage(24 + (i << 2));
                                        g.drawImage(battleTileSheet.currentImage,
                                                px + (animTime <= attackFrames ? animTime % 2 * 5 + 10 : 0), py, Graphics.BOTTOM | Graphics.RIGHT);
                                        int relation;
                                        if ((relation = elementRelation(
                                                Unit.getUnitStat(enemies[actor & 0xffff].getIndex(), (byte) 0),
                                                party[i].getStat((byte) 1))) >= 0) {
                                            smallNumSheet.getCachedImage(relation + 30);
                                            g.drawImage(smallNumSheet.currentImage,
                                                    px + (animTime <= attackFrames ? animTime % 2 * 5 + 10 : 0) - 5,
                                                    py - battleTileSheet.currentImage.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
                                        }
                                        break;
                                    }
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        battleTileSheet.getCachedImage(24 + (i << 2));
                                        g.drawImage(battleTileSheet.currentImage, px, py, Graphics.BOTTOM | Graphics.RIGHT);
                                        drawEffectA(g, px, py);
                                        break;
                                    case 8: {
                                        battleTileSheet.getCachedImage(24 + (i << 2));
                                        int shake = animTime - spellFrames >= 4 && animTime - spellFrames <= 9
                                                ? animTime % 2 * 5 + 10 : 0;
                                        g.drawImage(battleTileSheet.currentImage, px + shake, py, Graphics.BOTTOM | Graphics.RIGHT);
                                        drawSkillEffect(g, px, py);
                                        int relation;
                                        if ((relation = elementRelation(GameView.NPCMagic_Attr[magicId & 0xffff][0],
                                                party[i].getStat((byte) 1))) >= 0) {
                                            smallNumSheet.getCachedImage(relation + 30);
                                            g.drawImage(smallNumSheet.currentImage,
                                                    px + (animTime > spellFrames ? animTime % 2 * 5 + 10 : 0) - 5,
                                                    py - battleTileSheet.currentImage.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // Gains from buffs and heals (codes 3..6) use digit style 0;
                                // damage uses style 1 and appears after the spell flash for code
                                // 8.
                                switch (party[i].actionCode) {
                                    case 2:
                                        if (animTime > attackFrames) {
                                            drawDamageNumber(party[i].energy, 1, px, py - 10 - (animTime - attackFrames) * 5);
                                        }
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                        if (animTime > spellFrames) {
                                            drawDamageNumber(party[i].energy, 0, px, py - 10 - (animTime - spellFrames) * 5);
                                        }
                                        break;
                                    case 8:
                                        if (animTime > spellFrames + flashFrames) {
                                            drawDamageNumber(party[i].energy, 1, px,
                                                    py - 10 - (animTime - spellFrames - flashFrames) * 5);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                partySlot++;
            }
        }
        smallNumSheet.getCachedImage(35);
        g.drawImage(smallNumSheet.currentImage, 60, 2, Graphics.HCENTER | Graphics.TOP);
        MainCanvas.drawSprite(smallNumSheet.currentImage, 180, 2, Graphics.HCENTER | Graphics.TOP);
        // time gauges; the first unit to fill its gauge takes the turn
        gauges: {
            for (int i = 0; i < party.length; i++) {
                if (party[i].isActive() && !party[i].isBusy()) {
                    drawCharge(g, i, party[i].moveCounter, 180, 2, 80);
                    if (state == 7) {
                        // Members add (stat 10 * 2)/10 per frame and enemies add stat 8 * 2. With
                        // stat 10 at 50 a member adds 10, so from 350 its gauge passes 1400 on the
                        // 106th frame. Breaking out of the labelled block lets only one unit take
                        // a turn per frame, members first.
                        party[i].moveCounter += (party[i].getStat((byte) 10) << 1) / 10;
                        if (party[i].moveCounter > gaugeMax) {
                            party[i].moveCounter = gaugeMax;
                            onUnitSelect(i, 0);
                            break gauges;
                        }
                    }
                }
            }
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].isValid() && !enemies[i].isDone()) {
                    drawCharge(g, (enemies[i].getIndex() & 0xffff) + 4, enemies[i].power, 60, 2, 80);
                    if (state == 7) {
                        enemies[i].power += Unit.getUnitStat(enemies[i].getIndex(), (byte) 8) << 1;
                        if (enemies[i].power > gaugeMax) {
                            enemies[i].power = gaugeMax;
                            onUnitSelect(i, 1);
                            break gauges;
                        }
                    }
                }
            }
        }
        drawPanelBox(g, 42, 0, 278);
        int shown = 0;
        for (int i = 0; i < party.length; i++) {
            if (party[i].isActive()) {
                if (!party[i].isBusy()) {
                    // Each active member gets a 75-pixel panel column, and x is its right edge at
                    // 7 + n*75 + 65.
                    int x = 7 + shown * 75 + 75 - 10;
                    smallNumSheet.getCachedImage(52);
                    g.drawImage(smallNumSheet.currentImage, x, 312, Graphics.BOTTOM | Graphics.RIGHT);
                    smallNumSheet.getCachedImage(36 + 2 * (i & 0xffff) + (actingMember == i && portraitBlink > 1 ? 1 : 0));
                    g.drawImage(smallNumSheet.currentImage, x - 29, 312, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setColor(0);
                    int hpEmpty = 23 - 23 * party[i].getStat((byte) 11) / party[i].getStat((byte) 4);
                    g.fillRect(x - 3 - hpEmpty, 295, hpEmpty, 3);
                    int mpEmpty;
                    // MP 0 is drawn as a fully black bar without dividing.
                    if (party[i].getStat((byte) 12) == 0) {
                        mpEmpty = 23;
                    } else {
                        mpEmpty = 23 - 23 * party[i].getStat((byte) 12) / party[i].getStat((byte) 5);
                    }
                    g.fillRect(x - 3 - mpEmpty, 306, mpEmpty, 3);
                }
                shown++;
            }
        }
        portraitBlink++;
        portraitBlink %= 4;
        smallNumSheet.getCachedImage(32);
        g.drawImage(smallNumSheet.currentImage, 0, 284, Graphics.BOTTOM | Graphics.LEFT);
        // During the action, animTime advances once per frame. Resolution (state 11) starts once
        // it passes 14 for an attack, 24 for a buff or heal, or 39 for a spell with a target.
        if (state == 10) {
            // The acting unit's own code sets the length: a member's actionCode or an enemy's
            // hits.
            int action = actor >> 16 == 0 ? party[actor & 0xffff].actionCode : enemies[actor & 0xffff].hits;
            animSubTick++;
            if (animSubTick >= 1) {
                animTime++;
                animSubTick = 0;
            }
            switch (action) {
                case 1:
                    if (animTime > attackFrames + settleFrames) {
                        queueState(11, true);
                        return;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    if (animTime > spellFrames + settleFrames) {
                        queueState(11, true);
                    }
                    break;
                case 7:
                    if (animTime > spellFrames + flashFrames + settleFrames) {
                        queueState(11, true);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Horizontal nudge of the spell effect for enemy kinds 4..7, 12, 14 and 15.
     */
    private static int effectOffset(int kind) {
        switch (kind) {
            case 4:
            case 5:
            case 6:
            case 7:
                return -5;
            case 12:
                return -10;
            case 14:
                return -5;
            case 15:
                return -10;
            default:
                return 0;
        }
    }

    /**
     * Draws a number right to left from x - 10, 7 pixels per digit, then a style glyph. Style 0
     * draws a 12-pixel glyph from row 100; style 1 draws a 3-pixel glyph from row 112, 3 pixels
     * lower. For 125 the digits land at x-10, x-17 and x-24 and the glyph at x-31. Negative values
     * are drawn as positive.
     */
    private void drawDamageNumber(int value, int style, int x, int y) {
        x -= 10;
        smallNumSheet.getCachedImage(style + 33);
        if (value < 0) {
            value = -value;
        }
        for (; value / 10 > 0; value /= 10) {
            MainCanvas.drawImageClipped(smallNumSheet.currentImage, x, y, 0, value % 10 * 10, 7, 10);
            x -= 7;
        }
        MainCanvas.drawImageClipped(smallNumSheet.currentImage, x, y, 0, value * 10, 7, 10);
        if (style == 0) {
            MainCanvas.drawImageClipped(smallNumSheet.currentImage, x - 7, y, 0, 100, 7, 12);
            return;
        }
        MainCanvas.drawImageClipped(smallNumSheet.currentImage, x - 7, y + 3, 0, 112, 7, 3);
    }

    /**
     * Sparkle frames: 0 and 1 draw nothing, 2..9 play images 5..8 twice, and 10..14 lift image 9
     * by 3 pixels per frame. It advances only when advance is true and turns itself off after
     * frame 14.
     */
    private void drawCursorAnim(Graphics g, int x, int y, boolean advance) {
        if (levelUpAnim < 0) {
            return;
        }
        if (levelUpAnim > 14) {
            levelUpAnim = -1;
            return;
        }
        int frame;
        switch (frame = levelUpAnim) {
            case 2:
            case 3:
            case 4:
            case 5:
                smallNumSheet.getCachedImage(frame + 5 - 2);
                g.drawImage(smallNumSheet.currentImage, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                smallNumSheet.getCachedImage(frame + 5 - 6);
                g.drawImage(smallNumSheet.currentImage, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                smallNumSheet.getCachedImage(9);
                g.drawImage(smallNumSheet.currentImage, x, y - (frame - 6) * 3, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            default:
                break;
        }
        if (advance) {
            levelUpAnim++;
        }
    }

    /**
     * Same frame sequence as drawCursorAnim, but driven by animTime and drawn 15 pixels left.
     * Nothing shows once animTime passes spellFrames.
     */
    private void drawEffectA(Graphics g, int cx, int cy) {
        if (animTime > spellFrames) {
            return;
        }
        int frame;
        switch (frame = animTime) {
            case 0:
            case 1:
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                smallNumSheet.getCachedImage(frame + 5 - 2);
                g.drawImage(smallNumSheet.currentImage, cx - 15, cy, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            case 6:
            case 7:
            case 8:
            case 9:
                smallNumSheet.getCachedImage(frame + 5 - 6);
                g.drawImage(smallNumSheet.currentImage, cx - 15, cy, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                smallNumSheet.getCachedImage(9);
                g.drawImage(smallNumSheet.currentImage, cx - 15, cy - (frame - 6) * 3, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            default:
                break;
        }
    }

    /**
     * Runs from spellFrames to spellFrames + flashFrames. Offsets 1 and 3 flash the whole screen,
     * and 4..9 play images 10..12 twice, shifted 5 pixels left for enemy casters and 20 pixels
     * otherwise.
     */
    private void drawSkillEffect(Graphics g, int cx, int cy) {
        if (animTime >= spellFrames && animTime <= spellFrames + flashFrames) {
            int frame;
            switch (frame = animTime - spellFrames) {
                case 0:
                case 2:
                    return;
                case 1:
                case 3:
                    g.setColor(8166128);
                    g.fillRect(0, 0, 240, 320);
                    return;
                case 4:
                case 5:
                case 6:
                    smallNumSheet.getCachedImage(frame + 10 - 4);
                    g.drawImage(smallNumSheet.currentImage, cx + (actor >> 16 == 1 ? -5 : -20), cy, Graphics.HCENTER | Graphics.BOTTOM);
                    return;
                case 7:
                case 8:
                case 9:
                    smallNumSheet.getCachedImage(frame + 10 - 7);
                    g.drawImage(smallNumSheet.currentImage, cx + (actor >> 16 == 1 ? -5 : -20), cy, Graphics.HCENTER | Graphics.BOTTOM);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gauge marker at x = right - 35 + value/20, so 0..1400 slides it 70 pixels and 700 sits at
     * right. Icons below 4 are members (image icon + 1); the others are enemy kind icon - 4.
     */
    private void drawCharge(Graphics g, int icon, int value, int right, int y, int width) {
        int x = right - 40 + value / 20 + 5;
        if (icon < 4) {
            smallNumSheet.getCachedImage(icon + 1);
        } else {
            smallNumSheet.getCachedImage(13 + Unit.getUnitStat(icon - 4, (byte) 13));
        }
        g.drawImage(smallNumSheet.currentImage, x, 9, Graphics.HCENTER | Graphics.TOP);
        smallNumSheet.getCachedImage(56);
        g.drawImage(smallNumSheet.currentImage, x, 4, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Start index of the slot offset pairs in the position tables: 1 unit gives 2, 2 give 4, 3
     * give 8, and any other count gives 0.
     */
    private static int layoutOffset(int count) {
        int offset = 0;
        switch (count) {
            case 1:
                offset = 2;
                break;
            case 2:
                offset = 4;
                break;
            case 3:
                offset = 8;
                break;
            default:
                break;
        }
        return offset;
    }

    /**
     * Called when a gauge fills. A member gets the command ring (state 8). An enemy picks a random
     * active, non-busy member, retrying until one fits, casts its spell when it has one and a
     * 0..10 roll is above 5, and starts its action at once.
     */
    private void onUnitSelect(int index, int side) {
        actor = index + (side << 16);
        if (side == 0) {
            party[index].clearTarget();
            actingMember = index;
            queueState(8, true);
        }
        if (side == 1) {
            enemies[index].deactivate();
            do {
                enemyCursor = MainCanvas.randomRange(0, 3);
            } while (!party[enemyCursor].isActive() || party[enemyCursor].isBusy());
            magicId = 0;
            int spell;
            if ((spell = Unit.getUnitStat(enemies[index].getIndex(), (byte) 10)) != -1 && MainCanvas.randomRange(0, 10) > 5) {
                magicId = spell + 65536;
            }
            chooseTarget(1);
        }
    }

    /**
     * Empties the actor's gauge and returns to charging. With side 0 the packed actor equals the
     * member index, so it can index party directly.
     */
    private void endTurn() {
        switch (actor >> 16) {
            case 0:
                party[actor].moveCounter = 0;
                party[actor].deactivate();
                break;
            case 1:
                enemies[actor & 0xffff].power = 0;
                break;
            default:
                break;
        }
        queueState(7, true);
    }

    /**
     * Finishes members at or below 0 on stat 11 and enemies at or below 0 energy, then decides:
     * all members down is a loss, all enemies down is a victory, otherwise the next turn.
     * sharedRegs[6] records the outcome for scripts: 0 for a loss, 1 for a win.
     */
    private void advanceTurn() {
        for (int i = 0; i < party.length; i++) {
            if (party[i].isActive() && !party[i].isBusy() && party[i].getStat((byte) 11) <= 0) {
                party[i].finish(true);
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isValid() && !enemies[i].isDone() && enemies[i].energy <= 0) {
                enemies[i].finish(true);
            }
        }
        boolean partyDown = true;
        boolean enemiesDown = true;
        for (int i = 0; i < party.length; i++) {
            if (party[i].isActive() && !party[i].isBusy()) {
                partyDown = false;
                break;
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isValid() && !enemies[i].isDone()) {
                enemiesDown = false;
            }
        }
        if (partyDown) {
            ScriptInterpreter.sharedRegs[6] = 0;
            // a lost scripted battle returns to the map instead of ending the game
            if (!defeatEndsGame) {
                if (scriptRunning) {
                    scriptRunning = false;
                    map.script.pending = true;
                }
                queueState(1, true);
                defeatEndsGame = true;
                return;
            }
            queueState(12, true);
            return;
        }
        if (enemiesDown) {
            ScriptInterpreter.sharedRegs[6] = 1;
            queueState(14, true);
            return;
        }
        endTurn();
    }

    /**
     * Pause menu: reads a key, then draws. Item 1 writes the whole session to the save record,
     * using the same area numbers and layout that case 0 of updateState reads back.
     */
    public final void drawPauseMenu(Graphics g) {
        switch (MainCanvas.currentKey) {
            case -7:
                host.requestMode(16);
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (host.menuCursor) {
                    case 0:
                        host.requestMode(16);
                        break;
                    case 1:
                        host.hasOldSave = true;
                        if (map.getMapId() != -1) {
                            map.saveObjectStates();
                        }
                        // Flag byte that the loader checks with readFirstByte(1).
                        MainCanvas.writeByte((byte) 1, 1);
                        MainCanvas.writeByte((byte) stageId, 17);
                        MainCanvas.writePackedInt(unitPos[0], 132, 0);
                        MainCanvas.writePackedInt(facing[0], 193, 0);
                        MainCanvas.writePackedInt(ScriptInterpreter.sharedRegs[0], 34, 0);
                        for (int i = 0; i < 4; i++) {
                            MainCanvas.writePackedInt(ScriptInterpreter.sharedRegs[i + 1], 65, i);
                        }
                        for (int i = 0; i < party.length; i++) {
                            MainCanvas.writePackedInt(party[i].isActive() ? 1 : 0, 209, i);
                        }
                        for (int i = 0; i < party.length; i++) {
                            for (byte attr = 0; attr < 17; attr++) {
                                MainCanvas.writePackedInt(party[i].getStatByte(attr), 274, i * 17 + attr);
                            }
                        }
                        for (int i = 0; i < weaponStock.length; i++) {
                            MainCanvas.writePackedInt(weaponStock[i], 2450, i);
                        }
                        for (int i = 0; i < armorStock.length; i++) {
                            MainCanvas.writePackedInt(armorStock[i], 2770, i);
                        }
                        for (int i = 0; i < accessoryStock.length; i++) {
                            MainCanvas.writePackedInt(accessoryStock[i], 3026, i);
                        }
                        for (int i = 0; i < medicineStock.length; i++) {
                            MainCanvas.writePackedInt(medicineStock[i], 3186, i);
                        }
                        for (int i = 0; i < materialStock.length; i++) {
                            MainCanvas.writePackedInt(materialStock[i], 3346, i);
                        }
                        for (int i = 0; i < blueprintStock.length; i++) {
                            MainCanvas.writePackedInt(blueprintStock[i], 3794, i);
                        }
                        for (int i = 0; i < saveSlotA.length; i++) {
                            MainCanvas.writePackedInt(saveSlotA[i], 4049, i);
                        }
                        for (int i = 0; i < saveSlotB.length; i++) {
                            MainCanvas.writePackedInt(saveSlotB[i], 8529, i);
                        }
                        // The message reports whether MainCanvas.saveRecord succeeded.
                        host.showMessage(MainCanvas.saveRecord() ? "\u4fdd\u5b58\u6210\u529f\uff01" : "\u4fdd\u5b58\u5931\u8d25\uff01", 10);
                        break;
                    case 2:
                        host.requestMode(4);
                        break;
                    case 3:
                        host.requestMode(9);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8: {
                int old = host.menuCursor;
                host.menuCursor = MainCanvas.wrapIncrement(host.menuCursor, 4, true);
                if (old != host.menuCursor) {
                }
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                int old = host.menuCursor;
                host.menuCursor = MainCanvas.wrapDecrement(host.menuCursor, 4, true);
                if (old != host.menuCursor) {
                }
                break;
            }
            default:
                break;
        }
        String labels = menuLabels;
        map.paint(g);
        host.smallBin.getCachedImage(62);
        // The menu slides open 3 pixels per frame up to a 25-pixel spacing.
        yOffset += 3;
        if (yOffset > 25) {
            yOffset = 25;
        }
        // Items are drawn from both ends toward the selected one, so the selected item is painted
        // last. With spacing of at most 25, the 27-pixel items overlap by 2 pixels.
        for (int i = 3; i > host.menuCursor; i--) {
            drawMenuItem(g, labels, i, host.menuCursor);
        }
        for (int i = 0; i <= host.menuCursor; i++) {
            drawMenuItem(g, labels, i, host.menuCursor);
        }
        host.drawHintIcon();
    }

    private void drawMenuItem(Graphics g, String text, int i, int selected) {
        MainCanvas.drawImageClipped(host.smallBin.currentImage, 43, 100 + yOffset * i, 0, 0 + (selected == i ? 0 : 27), 154, 27);
        g.setColor(selected == i ? 16316544 : 14727296);
        // When MainCanvas.defaultSpeed is 0, item 3 shows a fixed label instead of its packed one.
        if (i == 3 && MainCanvas.defaultSpeed == 0) {
            g.drawString("\u97f3\u6548 \u5173", 120, 100 + yOffset * i + 3 - 5 + 3, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        // each label is four characters long
        g.drawSubstring(text, i << 2, 4, 120, 100 + yOffset * i + 3 - 5 + 3, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Checks the list's current selection (listSelected, not a passed index) against member
     * itemIndex's bit in the category's column 6 mask. A selection of -1 returns lockItems, and
     * lockUnits or a category above 2 skips the check.
     */
    public final boolean canUseItem(int itemIndex, int equipType, boolean lockItems, boolean lockUnits) {
        int selected = listSelected;
        if (selected < 0) {
            return lockItems;
        }
        if (!lockUnits) {
            switch (equipType) {
                case 0:
                    if (GameView.Arm_Attr[selected][6] != -1 && (GameView.Arm_Attr[selected][6] >> itemIndex & 1) <= 0) {
                        return false;
                    }
                    return true;
                case 1:
                    if (GameView.Dress_Attr[selected][6] != -1 && (GameView.Dress_Attr[selected][6] >> itemIndex & 1) <= 0) {
                        return false;
                    }
                    return true;
                case 2:
                    if (GameView.Ornament_Attr[selected][6] != -1
                            && (GameView.Ornament_Attr[selected][6] >> itemIndex & 1) <= 0) {
                        return false;
                    }
                    return true;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Why the selected spell cannot be cast: 1 means the level is too low, 2 means not enough MP
     * (stat 12 against column 5), and 0 means it can be cast.
     */
    public final int unitStatus(int itemIndex) {
        int magic = Unit.getListEntry(itemIndex, listSelected);
        if (party[itemIndex].getStat((byte) 3) < GameView.Magic_Attr[magic][1]) {
            return 1;
        }
        if (party[itemIndex].getStat((byte) 12) < GameView.Magic_Attr[magic][5]) {
            return 2;
        }
        return 0;
    }

    /**
     * Moves an item between stock and a member. The category picks the stock and stat (13 weapon,
     * 14 armor, 15 accessory, 11 for medicine). A negative slot unequips and returns 0. Otherwise
     * stock must hold one: equipment swaps with what the member had, and medicine is spent if
     * canEquip allows. Returns the count left, or -1 with a message.
     */
    private int equipItem(int unit, int category, int slot) {
        int[] stock = null;
        int statIndex = 0;
        switch (category) {
            case 0:
                stock = weaponStock;
                statIndex = 13;
                break;
            case 1:
                stock = armorStock;
                statIndex = 14;
                break;
            case 2:
                stock = accessoryStock;
                statIndex = 15;
                break;
            case 3:
                stock = medicineStock;
                statIndex = 11;
                break;
            default:
                break;
        }
        if (slot < 0) {
            int old;
            if ((old = party[unit].getStat((byte) statIndex)) != -1) {
                stock[old]++;
            }
            party[unit].setStat((byte) statIndex, -1);
            return 0;
        }
        if (stock[slot] < 1) {
            host.showMessage("\u6570\u91cf\u4e0d\u8db3\uff01", 10);
            return -1;
        }
        switch (category) {
            case 0:
            case 1:
            case 2: {
                if (!canUseItem(unit, category, false, false)) {
                    host.showMessage("\u4e0d\u80fd\u5e94\u7528\u4e8e\u8be5\u89d2\u8272\uff01", 10);
                    return -1;
                }
                int old = party[unit].getStat((byte) statIndex);
                party[unit].setStat((byte) statIndex, slot);
                if (old != -1) {
                    stock[old]++;
                }
                if (slot != -1) {
                    stock[slot]--;
                }
                break;
            }
            case 3:
                if (!party[unit].canEquip(slot)) {
                    host.showMessage("\u4e0d\u80fd\u518d\u7528\u5566\uff01", 10);
                    return -1;
                }
                stock[slot]--;
                break;
            default:
                break;
        }
        return stock[slot];
    }

    /**
     * Confirms the list selection. Mode 0 equips member itemIndex, mode 1 fills forge slots, and
     * mode 2 picks an action in battle. List 3 in battle opens the medicine detail locked to the
     * actor, and lists 6..9 choose a spell.
     */
    public final void confirmListEntry(int listKind, int mode) {
        // An empty selection is ignored outside equipping, on every list except the equipment
        // lists.
        if (listSelected < 0 && mode != 0 && listKind > 2) {
            return;
        }
        switch (listKind) {
            case 0:
                switch (mode) {
                    case 0:
                        equipItem(host.itemIndex, 0, listSelected);
                        break;
                    case 1:
                        // Placing a base item first returns the one already in slot 1 to stock.
                        if (equipped[1] != -1) {
                            weaponStock[equipped[1]]++;
                        }
                        equipped[1] = listSelected;
                        if (listSelected != -1) {
                            weaponStock[listSelected]--;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (mode) {
                    case 0:
                        equipItem(host.itemIndex, 1, listSelected);
                        break;
                    case 1:
                        if (equipped[1] != -1) {
                            armorStock[equipped[1]]++;
                        }
                        equipped[1] = listSelected;
                        if (listSelected != -1) {
                            armorStock[listSelected]--;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (mode) {
                    case 0:
                        equipItem(host.itemIndex, 2, listSelected);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (mode) {
                    case 2:
                        host.openDetail(3, listSelected);
                        host.itemIndex = actor & 0xffff;
                        host.memberLocked = true;
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (mode) {
                    case 1:
                        // Materials go into the slot under the forge cursor, returning whatever
                        // was there.
                        if (equipped[host.menuCursor] != -1) {
                            materialStock[equipped[host.menuCursor]]++;
                        }
                        equipped[host.menuCursor] = listSelected;
                        materialStock[listSelected]--;
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (mode) {
                    case 1:
                        // A new blueprint returns the old blueprint and the base item, since slot
                        // 1's stock depends on the blueprint type.
                        if (equipped[host.menuCursor] != -1) {
                            blueprintStock[equipped[host.menuCursor]]++;
                        }
                        clearForgeSlot(1, true);
                        equipped[host.menuCursor] = listSelected;
                        blueprintStock[listSelected]--;
                        break;
                    default:
                        break;
                }
                return;
            case 6:
            case 7:
            case 8:
            case 9:
                switch (mode) {
                    case 2: {
                        int unit = actor & 0xffff;
                        magicId = Unit.getListEntry(unit, listSelected) + 65536;
                        int nextState;
                        // Non-attack effects pay their MP (column 5) here and play at once with no
                        // target. Effect 3 goes to target choice when it is single-target, or
                        // straight to the action when it hits all. Any other effect does nothing.
                        switch (GameView.Magic_Attr[magicId & 0xffff][3]) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                target = -1;
                                party[unit].setStat((byte) 12,
                                        party[unit].getStat((byte) 12) - GameView.Magic_Attr[magicId & 0xffff][5]);
                                nextState = 10;
                                break;
                            case 3:
                                // single-target attack spells need a target first
                                if (GameView.Magic_Attr[magicId & 0xffff][6] == 0) {
                                    nextState = 9;
                                    break;
                                }
                                nextState = 10;
                                break;
                            default:
                                return;
                        }
                        queueState(nextState, true);
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Damage = (attack*125 - defence*100) * (element bonus + roll 0..10) / 10000, at least 1. A
     * member with stat 6 at 40 against enemy stat 5 at 30, neutral, rolling 5: 2000 * 105 / 10000
     * = 21. side 1 means a member attacks an enemy.
     */
    private int calcDamage(int origin, int target, int side) {
        int attack = side == 1 ? party[origin].getStat((byte) 6)
                : Unit.getUnitStat(enemies[origin].getIndex(), (byte) 4) * 100 / 100;
        int attackElement = side == 1 ? party[origin].getStat((byte) 1)
                : Unit.getUnitStat(enemies[origin].getIndex(), (byte) 0);
        int result;
        if ((result = (attack * 125 - (side == 0 ? party[target].getStat((byte) 7)
                : Unit.getUnitStat(enemies[target].getIndex(), (byte) 5) * 100 / 100) * 100)
                * (elementBonus(attackElement, side == 0 ? party[target].getStat((byte) 1)
                : Unit.getUnitStat(enemies[target].getIndex(), (byte) 0)) + MainCanvas.randomRange(0, 10)) / 10000) < 1) {
            return 1;
        }
        return result;
    }

    /**
     * Returns 0 when the target is one step after the attacker in the cycle, 1 when one step
     * before, and -1 otherwise. The result selects icon 30 + relation.
     */
    private int elementRelation(int attackerElement, int targetElement) {
        int ae = elementIndex(attackerElement);
        int te = elementIndex(targetElement);
        if ((ae + 1) % 5 == te) {
            return 0;
        }
        if ((ae + 4) % 5 == te) {
            return 1;
        }
        return -1;
    }

    /**
     * Percent multiplier from the same test: 140, 60 or 100. Element 1 against element 4 (cycle
     * positions 1 and 2) gives 140.
     */
    private int elementBonus(int attackerElement, int targetElement) {
        int ae = elementIndex(attackerElement);
        int te = elementIndex(targetElement);
        if ((ae + 1) % 5 == te) {
            return 140;
        }
        if ((ae + 4) % 5 == te) {
            return 60;
        }
        return 100;
    }

    // maps an element id onto its position in the five-element cycle
    private static int elementIndex(int element) {
        // For example 0 gives 0, 1 gives 1, 4 gives 2, 2 gives 3 and 3 gives 4.
        if (element == 4) {
            element = 2;
        } else if (element == 2 || element == 3) {
            element++;
        }
        return element;
    }

    /**
     * Spell damage = (power*130 - resist*100) * (bonus - penalty) / 10000, at least 1. The bonus
     * is the caster's element bonus plus a 0..10 roll plus the spell amount; the penalty is 0, 50
     * or 20 by the spell element's relation. Power 50 against enemy stat 7 of 25 (scaled to 30),
     * neutral, roll 4, amount 30: 3500 * 114 / 10000 = 39.
     */
    private int calcMagic(int origin, int target, int side) {
        int power = side == 1 ? party[origin].getStat((byte) 8) : Unit.getUnitStat(enemies[origin].getIndex(), (byte) 6);
        int spellElement = side == 1 ? GameView.Magic_Attr[magicId & 0xffff][2] : GameView.NPCMagic_Attr[magicId & 0xffff][0];
        int attackElement = side == 1 ? party[origin].getStat((byte) 1)
                : Unit.getUnitStat(enemies[origin].getIndex(), (byte) 0) * 120 / 100;
        int resist = side == 0 ? party[target].getStat((byte) 9)
                : Unit.getUnitStat(enemies[target].getIndex(), (byte) 7) * 120 / 100;
        int targetElement = side == 0 ? party[target].getStat((byte) 1)
                : Unit.getUnitStat(enemies[target].getIndex(), (byte) 0);
        int bonus = elementBonus(attackElement, targetElement) + MainCanvas.randomRange(0, 10)
                + (side == 1 ? GameView.Magic_Attr[magicId & 0xffff][4] : GameView.NPCMagic_Attr[magicId & 0xffff][2]);
        int se = elementIndex(spellElement);
        int te = elementIndex(targetElement);
        int result;
        if ((result = (power * 130 - resist * 100) * (bonus - ((se + 1) % 5 == te ? 0 : (se + 4) % 5 == te ? 50 : 20))
                / 10000) < 1) {
            return 1;
        }
        return result;
    }

    /**
     * Binds the list to a count array, selects the first stocked entry and scrolls to it. With
     * hasEmpty on an equipment list (types 0..2), the -1 unequip entry heads the list and is
     * selected. The down arrow shows only when more entries exist than visible rows.
     */
    public final void openList(int type, boolean hasEmpty) {
        availableCount = 0;
        firstAvailable = -1;
        listType = type;
        listSelected = -1;
        switch (type) {
            case 0:
                listCounts = weaponStock;
                break;
            case 1:
                listCounts = armorStock;
                break;
            case 2:
                listCounts = accessoryStock;
                break;
            case 3:
                listCounts = medicineStock;
                break;
            case 4:
                listCounts = materialStock;
                break;
            case 5:
                listCounts = blueprintStock;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                listCounts = party[type - 6].getItemList();
                break;
            default:
                break;
        }
        listLength = listCounts.length;
        for (int i = 0; i < listCounts.length; i++) {
            if (listCounts[i] > 0) {
                availableCount++;
                if (firstAvailable == -1) {
                    firstAvailable = i;
                }
            }
        }
        if (availableCount > 0) {
            listSelected = firstAvailable;
            listTop = listSelected;
        }
        if (hasEmpty && type <= 2) {
            listSelected = -1;
            listTop = -1;
            availableCount++;
        }
        showDown = availableCount > visibleRows;
        showUp = false;
        if (listSelected >= 0) {
            setDescription(type, listSelected);
        }
    }

    /**
     * Builds the footer text for entry i of list type, then restarts its marquee.
     */
    private void setDescription(int type, int i) {
        String temp = "";
        switch (type) {
            case 0:
                // Equipment lists each of columns 1..4 that is above 0 together with its stat
                // label.
                for (int j = 1; j < 5; j++) {
                    if (GameView.Arm_Attr[i][j] > 0) {
                        temp = new StringBuffer().append(temp).append(statLabels[j - 1]).append("+")
                                .append(GameView.Arm_Attr[i][j]).append("  ").toString();
                    }
                }
                break;
            case 1:
                for (int j = 1; j < 5; j++) {
                    if (GameView.Dress_Attr[i][j] > 0) {
                        temp = new StringBuffer().append(temp).append(statLabels[j - 1]).append("+")
                                .append(GameView.Dress_Attr[i][j]).append("  ").toString();
                    }
                }
                break;
            case 2:
                temp = "";
                // Accessories 0..4 have fixed text, and other indices get none.
                switch (i) {
                    case 0:
                        temp = "\u5c5e\u6027\u53d8\u4e3a\u6c34";
                        break;
                    case 1:
                        temp = "\u62b5\u6297\u529b+50";
                        break;
                    case 2:
                        temp = "\u6cd5\u529b+100";
                        break;
                    case 3:
                        temp = "\u53ef\u4f7f\u7528\u6cd5\u672f\uff1a\u52fe\u9b42\u6444\u9b44";
                        break;
                    case 4:
                        temp = "\u53ef\u4f7f\u7528\u6cd5\u672f\uff1a\u4e07\u5ddd\u5954\u6d41";
                        break;
                    default:
                        break;
                }
                break;
            case 3: {
                String prefix = "";
                String life;
                // Medicine columns 0 and 1 each read -1 as a full restore, 0 as nothing, and any
                // other value as a fixed amount.
                switch (GameView.Medicine_Attr[i][0]) {
                    case -1:
                        life = new StringBuffer().append(prefix).append("\u751f\u547d\u52a0\u6ee1 ").toString();
                        break;
                    case 0:
                        life = new StringBuffer().append(prefix).append("").toString();
                        break;
                    default:
                        life = new StringBuffer().append(prefix).append("\u751f\u547d+").append(GameView.Medicine_Attr[i][0])
                                .append(" ").toString();
                        break;
                }
                switch (GameView.Medicine_Attr[i][1]) {
                    case -1:
                        temp = new StringBuffer().append(life).append("\u7075\u6c14\u52a0\u6ee1").toString();
                        break;
                    case 0:
                        temp = new StringBuffer().append(life).append("").toString();
                        break;
                    default:
                        temp = new StringBuffer().append(life).append("\u7075\u6c14+").append(GameView.Medicine_Attr[i][1])
                                .toString();
                        break;
                }
                break;
            }
            case 4:
                temp = GameView.materialNames[i];
                break;
            case 5: {
                String text = "";
                switch (GameView.Book_Attr[i][0]) {
                    case 0: {
                        String head = new StringBuffer().append(text).append("\u953b\u9020")
                                .append(GameView.weaponNames[GameView.Book_Attr[i][3]]).toString();
                        text = new StringBuffer().append(head).append("  \u57fa\u7840\u88c5\u5907\uff1a").toString();
                        int listed = 0;
                        for (int j = 0; j < 4; j++) {
                            // Base items come from the four nibbles of column 1, and materials
                            // below from column 2, each 1-based with 0 unused.
                            if ((GameView.Book_Attr[i][1] >> (j << 2) & 0xf) > 0) {
                                text = new StringBuffer().append(text).append(listed == 0 ? "" : " \u6216 ")
                                        .append(GameView.weaponNames[(GameView.Book_Attr[i][1] >> (j << 2) & 0xf) - 1])
                                        .toString();
                                listed++;
                            }
                        }
                        break;
                    }
                    case 1: {
                        String head = new StringBuffer().append(text).append("\u953b\u9020")
                                .append(GameView.armorNames[GameView.Book_Attr[i][3]]).toString();
                        text = new StringBuffer().append(head).append("  \u57fa\u7840\u88c5\u5907\uff1a").toString();
                        int listed = 0;
                        for (int j = 0; j < 4; j++) {
                            if ((GameView.Book_Attr[i][1] >> (j << 2) & 0xf) > 0) {
                                text = new StringBuffer().append(text).append(listed == 0 ? "" : " \u6216 ")
                                        .append(GameView.armorNames[(GameView.Book_Attr[i][1] >> (j << 2) & 0xf) - 1])
                                        .toString();
                                listed++;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                temp = new StringBuffer().append(text).append("  \u5176\u4ed6\u6750\u6599\uff1a").toString();
                int listed = 0;
                for (int j = 0; j < 4; j++) {
                    if ((GameView.Book_Attr[i][2] >> (j << 2) & 0xf) > 0) {
                        temp = new StringBuffer().append(temp).append(listed == 0 ? "" : " \u548c ")
                                .append(GameView.materialNames[(GameView.Book_Attr[i][2] >> (j << 2) & 0xf) - 1])
                                .toString();
                        listed++;
                    }
                }
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9: {
                // Spell text is built from the effect (column 3), amount (4), all-members flag
                // (6), element (2), required level (1) and MP cost (5).
                int magic = Unit.getListEntry(type - 6, i);
                StringBuffer buffer = new StringBuffer().append("");
                int effect = GameView.Magic_Attr[magic][3];
                int amount = GameView.Magic_Attr[magic][4];
                boolean allMembers = GameView.Magic_Attr[magic][6] == 1;
                String effectText = "";
                switch (effect) {
                    case 0:
                        effectText = new StringBuffer().append(effectText).append("\u63d0\u5347\u653b\u51fb\u529b\uff08")
                                .append(amount).append("%\uff09")
                                .append(allMembers ? "\u5bf9\u6240\u6709\u6210\u5458\u6709\u6548" : "").toString();
                        break;
                    case 1:
                        effectText = new StringBuffer().append(effectText).append("\u63d0\u5347\u9632\u5fa1\u529b\uff08")
                                .append(amount).append("%\uff09")
                                .append(allMembers ? "\u5bf9\u6240\u6709\u6210\u5458\u6709\u6548" : "").toString();
                        break;
                    case 2:
                        effectText = new StringBuffer().append(effectText).append("\u63d0\u5347\u654f\u6377\u5ea6\uff08")
                                .append(amount).append("%\uff09")
                                .append(allMembers ? "\u5bf9\u6240\u6709\u6210\u5458\u6709\u6548" : "").toString();
                        break;
                    case 3:
                        effectText = new StringBuffer().append(effectText)
                                .append(allMembers ? "\u4f7f\u7528\u6cd5\u672f\u653b\u51fb\u6240\u6709\u654c\u4eba"
                                : "\u4f7f\u7528\u6cd5\u672f\u653b\u51fb\u5355\u4e2a\u654c\u4eba").toString();
                        break;
                    case 4:
                        effectText = new StringBuffer().append(effectText).append("\u56de\u590d\u751f\u547d\u529b\uff08")
                                .append(amount).append("\uff09")
                                .append(allMembers ? "\u5bf9\u6240\u6709\u6210\u5458\u6709\u6548" : "").toString();
                        break;
                    case 5:
                        effectText = new StringBuffer().append(effectText).append("\u5bf9\u50f5\u5c38\u5fc5\u6740").toString();
                        break;
                    default:
                        break;
                }
                String withEffect = buffer.append(effectText).toString();
                String withElement = new StringBuffer().append(withEffect).append("    \u5c5e\u6027\uff1a")
                        .append(GameView.elementNames[GameView.Magic_Attr[magic][2]]).toString();
                String withLevel = new StringBuffer().append(withElement).append("    \u8981\u6c42\u7b49\u7ea7\uff1a")
                        .append(GameView.Magic_Attr[magic][1]).toString();
                temp = new StringBuffer().append(withLevel).append("    \u6d88\u8017\u7075\u6c14\uff1a")
                        .append(GameView.Magic_Attr[magic][5]).toString();
                break;
            }
            default:
                break;
        }
        description = temp;
        scrollTextOffset = 0;
    }

    public final void setVisibleRows(int size) {
        visibleRows = size;
    }

    /**
     * Recomputes the arrows. Up shows when a stocked entry lies above listTop, or when addLast
     * places the unequip entry above on an equipment list. Down shows when more than visibleRows
     * entries remain from listTop.
     */
    private void refreshList(boolean addLast) {
        showUp = false;
        for (int i = listTop - 1; i >= 0; i--) {
            if (listCounts[i] > 0) {
                showUp = true;
                break;
            }
        }
        if (addLast && listType <= 2 && listTop >= 0 && !showUp) {
            showUp = true;
        }
        int remaining = 0;
        for (int i = listTop; i < listLength; i++) {
            if (listType <= 2 && i == -1) {
                remaining++;
            } else if (listCounts[i] > 0) {
                remaining++;
            }
        }
        showDown = remaining > visibleRows;
    }

    public final int getSelected() {
        return listSelected;
    }

    /**
     * Moves to the previous stocked entry; with withEmpty on an equipment list it falls to -1 at
     * the top. Scrolls up to keep the selection visible, and does nothing when the list has one
     * entry or fewer.
     */
    public final void selectPrevious(boolean withEmpty) {
        if (availableCount > 1) {
            int old = listSelected;
            for (int i = listSelected - 1; i >= 0; i--) {
                if (listCounts[i] > 0) {
                    listSelected = i;
                    break;
                }
            }
            if (listSelected == old && withEmpty && listType <= 2) {
                listSelected = -1;
            }
            if (listSelected < listTop) {
                listTop = listSelected;
            }
            refreshList(withEmpty);
            if (listSelected >= 0) {
                setDescription(listType, listSelected);
            }
        }
    }

    /**
     * Moves to the next stocked entry and scrolls by one when it leaves the window. With 7 rows,
     * all entries stocked and listTop 0, moving to 7 counts six entries between 1 and 6, so
     * listTop becomes 1.
     */
    public final void selectNext() {
        if (availableCount > 1) {
            for (int i = listSelected + 1; i < listLength; i++) {
                if (listCounts[i] > 0) {
                    listSelected = i;
                    break;
                }
            }
            if (listSelected >= listTop + visibleRows) {
                int count = 0;
                int first = -1;
                for (int i = listTop + 1; i < listSelected && count < visibleRows; i++) {
                    if (listCounts[i] > 0) {
                        if (first == -1) {
                            first = i;
                        }
                        count++;
                    }
                }
                if (count >= visibleRows - 1) {
                    listTop = first;
                }
            }
            refreshList(false);
            setDescription(listType, listSelected);
        }
    }

    /**
     * Source x of the arrow strip: directions 0 and 1 are 7 pixels wide, 2 and 3 are 11 wide from
     * x 14, so down (3) starts at 25.
     */
    private void drawScrollBar(int dir, int x, int y) {
        host.smallBin.getCachedImage(3);
        MainCanvas.drawImageClipped(host.smallBin.currentImage, x, y, dir < 2 ? dir * 7 : 14 + 11 * (dir - 2), 0,
                dir < 2 ? 7 : 11, 11);
    }

    /**
     * Draws a non-negative number right to left with optional leading padding; negative values
     * draw nothing. The glyph for digit d is at row 10 + d*10, so the padding glyph is the 0
     * glyph. For 7 with two digits and padding it draws 0 then 7 and returns 2.
     */
    private int drawNumberStr(int value, int x, int y, int minDigits, boolean pad, int font) {
        if (value < 0) {
            return 0;
        }
        host.smallBin.getCachedImage(font + 89);
        int padded = 0;
        int digits = 1;
        for (int rest = value / 10; rest > 0; rest /= 10) {
            digits++;
        }
        if (pad) {
            for (int i = 0; i < minDigits - digits; i++) {
                MainCanvas.drawImageClipped(host.smallBin.currentImage, x, y, 0, 10, 7, 10);
                x += digitWidth;
                padded++;
            }
        }
        int digitX = x + digitWidth * (digits - 1);
        for (int i = 0; i < digits; i++) {
            MainCanvas.drawImageClipped(host.smallBin.currentImage, digitX, y, 0, 10 + (value + 10) % 10 * 10, 7, 10);
            digitX -= digitWidth;
            value /= 10;
        }
        return digits + padded;
    }

    /**
     * Draws row 0 of digit image 89, the small marker placed before item counts.
     */
    private void drawSmallIcon(int unused, int x, int y) {
        host.smallBin.getCachedImage(89);
        MainCanvas.drawImageClipped(host.smallBin.currentImage, x, y, 0, 0, 7, 10);
    }

    /**
     * Script hook that marks a script step as running.
     */
    public final void setBattleActive(boolean running) {
        scriptRunning = running;
    }

    /**
     * Selects the dialog group and enters dialog (state 2).
     */
    public final void notifyPress(int index) {
        map.dialog.selectGroup(index);
        queueState(2, true);
    }

    // positions are packed as x | y << 16
    public final void setAttackDir(int dir, int steps) {
        // Facings 0 and 2 change y, and 1 and 3 change x. From cell (5, 7), facing 1 with 3 steps
        // gives target (8, 7). State 3 then walks the leader until the leader reaches it.
        activeUnit = 0;
        facing[0] = dir;
        switch (dir) {
            case 0:
                targetPos = (unitPos[0] & 0xffff) + ((unitPos[0] >> 16) + steps << 16);
                break;
            case 1:
                targetPos = (unitPos[0] & 0xffff) + steps + (unitPos[0] >> 16 << 16);
                break;
            case 2:
                targetPos = (unitPos[0] & 0xffff) + ((unitPos[0] >> 16) - steps << 16);
                break;
            case 3:
                targetPos = (unitPos[0] & 0xffff) - steps + (unitPos[0] >> 16 << 16);
                break;
            default:
                break;
        }
        queueState(3, true);
    }

    /**
     * Same target rule as setAttackDir, but for any unit.
     */
    public final void setTargetPos(int unit, int dir, int steps) {
        activeUnit = unit;
        facing[unit] = dir;
        switch (dir) {
            case 0:
                targetPos = (unitPos[unit] & 0xffff) + ((unitPos[unit] >> 16) + steps << 16);
                break;
            case 1:
                targetPos = (unitPos[unit] & 0xffff) + steps + (unitPos[unit] >> 16 << 16);
                break;
            case 2:
                targetPos = (unitPos[unit] & 0xffff) + ((unitPos[unit] >> 16) - steps << 16);
                break;
            case 3:
                targetPos = (unitPos[unit] & 0xffff) - steps + (unitPos[unit] >> 16 << 16);
                break;
            default:
                break;
        }
        queueState(3, true);
    }

    public final void setFacing(int unitIndex, int dir) {
        facing[unitIndex] = dir;
    }

    public final void setLeaderFacing(int dir) {
        facing[0] = dir;
    }

    /**
     * Writes the script's current segment into map cell (dx, dy).
     */
    public final void moveBattle(int dx, int dy) {
        map.setCellData(dx, dy, map.script.segment);
    }

    /**
     * Writes tile row*columns + column into map cell (dx, dy).
     */
    public final void placeBattle(int row, int column, int dx, int dy) {
        map.setCellData(dx, dy, row * map.columns + column);
    }

    /**
     * Adds items by addItem's code and reports the gain.
     */
    public final void gainItems(int itemType, int count) {
        addItem(itemType, count);
        host.showMessage(new StringBuffer().append("\u5f97\u5230").append(count).append("\u5355\u4f4d\u7684")
                .append(getItemName(itemType, 0)).toString(), 10);
    }

    /**
     * Starts a scripted wait of ticks ticks (state 4).
     */
    public final void startWait(int ticks) {
        waitLimit = ticks;
        waitTicks = 0;
        queueState(4, true);
    }

    /**
     * Pans the camera to the cell's centre, the screen position plus (16, 8) that placeUnit also
     * uses.
     */
    public final void startTarget(int mapX, int mapY) {
        targetX = map.cellToScreenX(mapX, mapY) + 16;
        targetY = TileMap.cellToScreenY(mapX, mapY) + 8;
        queueState(5, true);
    }

    /**
     * Groups map ids into GameData sets. The switch is on id + 1, so map 0 is case 1; unknown ids
     * give -1.
     */
    private static int classifyStage(int stageIndex) {
        switch (stageIndex + 1) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 22:
                return 0;
            case 3:
            case 4:
            case 7:
            case 18:
            case 19:
            case 20:
            case 21:
                return 2;
            case 23:
                return 1;
            case 24:
                return 13;
            case 25:
            case 26:
                return 12;
            default:
                return -1;
        }
    }

    /**
     * Enters a map: records it in sharedRegs[5] and stageId, saves the current map's object
     * states, enters the new map at cell (x, y) and queues loading (state 6). Loading only
     * advances while scriptRunning is true.
     */
    public final void startBattle(int mapId, int x, int y) {
        ScriptInterpreter.sharedRegs[5] = mapId;
        stageId = mapId;
        needRedraw = true;
        loadStep = 0;
        if (map.getMapId() != -1) {
            map.saveObjectStates();
        }
        map.enterMap(mapId, x, y);
        queueState(6, true);
    }

    /**
     * Replaces host.gameData only when the new map's group differs from the current one. Dropping
     * the old reference first lets it be collected while the new data loads; if construction
     * throws, gameData stays null.
     */
    public final void openSubScreen(int mapId) {
        int cur = classifyStage(mapId);
        if (classifyStage(map.getMapId()) != cur) {
            try {
                host.gameData = null;
                host.gameData = new GameData(cur);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Selects a dialog group.
     */
    public final void setStage(int groupIndex) {
        map.startDialog(groupIndex);
    }

    /**
     * Records the ending and queues state 15, which frees the session.
     */
    public final void startEnding(int ending) {
        host.endingIndex = ending;
        queueState(15, true);
    }

    /**
     * Places the leader on a cell, both packed and in pixels.
     */
    public final void placeUnit(int mapX, int mapY) {
        unitPos[0] = mapX + (mapY << 16);
        unitX[0] = map.cellToScreenX(mapX, mapY) + 16;
        unitY[0] = TileMap.cellToScreenY(mapX, mapY) + 8;
    }

    /**
     * Starts a dialog script and ticks it at once.
     */
    public final void showScreen(int groupIndex, int dialogIndex) {
        map.startDialog(groupIndex);
        map.script.start(dialogIndex);
        map.script.pending = true;
        map.script.tick();
    }

    /**
     * Scripted battle against a given kind and count; losing it ends the game.
     */
    public final void beginRound(int enemyId, int enemyCount) {
        defeatEndsGame = true;
        this.enemyId = enemyId;
        this.enemyCount = enemyCount;
        queueState(13, true);
    }

    /**
     * Battle from the default pool that can be lost without ending the game. A lone member faces
     * 1..2 enemies, a larger party faces 3.
     */
    public final void startRound() {
        defeatEndsGame = false;
        enemyId = pickEncounter(-1);
        enemyCount = host.memberCount == 1 ? MainCanvas.randomRange(1, 2) : 3;
        queueState(13, true);
    }

    /**
     * Scripted battle with a given kind and count that can be lost without ending the game.
     */
    public final void beginLosableRound(int enemyId, int count) {
        defeatEndsGame = false;
        this.enemyId = enemyId;
        this.enemyCount = count;
        queueState(13, true);
    }

    /**
     * Changes a stock by delta using addStock's own category order (0 weapon, 1 armor, 2
     * accessory, 3 material, 4 medicine, 5 blueprint) and reports -delta as lost.
     */
    public final void addStock(int itemType, int index, int delta) {
        int[] stock = null;
        switch (itemType) {
            case 0:
                stock = weaponStock;
                break;
            case 1:
                stock = armorStock;
                break;
            case 2:
                stock = accessoryStock;
                break;
            case 3:
                stock = materialStock;
                break;
            case 4:
                stock = medicineStock;
                break;
            case 5:
                stock = blueprintStock;
                break;
            default:
                break;
        }
        stock[index] += delta;
        host.showMessage(new StringBuffer().append("\u5931\u53bb").append(-delta).append("\u5355\u4f4d\u7684")
                .append(getItemName(index + (itemType << 16), 1)).toString(), 10);
    }

    /**
     * Adds a member, leveled against the leader's level when level is above 0, and announces it.
     */
    public final void recruitUnit(int unit, int level) {
        party[unit].clearState();
        party[unit].setActive(true);
        if (level > 0) {
            party[unit].setLevel(level, party[0].getStat((byte) 3));
        }
        host.memberCount++;
        host.showMessage(new StringBuffer().append(GameView.partnerNames[unit]).append("\u52a0\u5165\u961f\u4f0d\uff01")
                .toString(), 10);
    }

    /**
     * Adds a member, passing the member's own index and the leader's level to setLevel.
     */
    public final void recruitUnitSingle(int unit) {
        party[unit].clearState();
        party[unit].setActive(true);
        party[unit].setLevel(unit, party[0].getStat((byte) 3));
        host.memberCount++;
        host.showMessage(new StringBuffer().append(GameView.partnerNames[unit]).append("\u52a0\u5165\u961f\u4f0d\uff01")
                .toString(), 10);
    }

    /**
     * Removes a member from the party and lowers memberCount.
     */
    public final void dismissUnit(int unit) {
        party[unit].setActive(false);
        host.showMessage(new StringBuffer().append(GameView.partnerNames[unit]).append("\u79bb\u5f00\u961f\u4f0d\uff01")
                .toString(), 10);
        host.memberCount--;
    }

    /**
     * Shows a scripted unit on a cell, both packed and in pixels.
     */
    public final void setUnitPos(int i, int mapX, int mapY) {
        unitActive[i] = true;
        unitPos[i] = mapX + (mapY << 16);
        unitX[i] = map.cellToScreenX(mapX, mapY) + 16;
        unitY[i] = TileMap.cellToScreenY(mapX, mapY) + 8;
    }

    /**
     * Hides a scripted unit.
     */
    public final void clearUnit(int index) {
        unitActive[index] = false;
    }

    // areas whose id ends in 2 hold signed 16-bit values
    private static int readSaveValue(int areaIndex, int idx) {
        // For example, area 274 (hex 112) returns a stored 65535 as -1, while area 4049 (hex FD1)
        // keeps it as 65535.
        int value = MainCanvas.readPackedInt(areaIndex, idx);
        if ((areaIndex & 0xf) == 2) {
            return (short) value;
        }
        return value;
    }

    /**
     * Region of a map id, switching on id + 1. Returns 0..3, or -1 for ids not listed (including
     * -1 itself). The region picks the dialog group, the area script and the encounter pool.
     */
    private static int stageRegion(int mapId) {
        switch (++mapId) {
            case 1:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
            case 24:
                return 0;
            case 2:
            case 6:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 22:
                return 1;
            case 3:
                return 2;
            case 4:
            case 7:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 25:
            case 26:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Drops the map, cached images and every session array so memory can be reclaimed. Case 0 of
     * updateState must rebuild them before they are used again.
     */
    public final void releaseAll() {
        map.unload();
        map.release();
        battleTileSheet.clearCache();
        listCounts = null;
        weaponStock = null;
        accessoryStock = null;
        medicineStock = null;
        materialStock = null;
        blueprintStock = null;
        equipped = null;
        armorStock = null;
        weaponStock = null;
        for (int i = 0; i < party.length; i++) {
            party[i] = null;
        }
        party = null;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
        }
        enemies = null;
        unitX = null;
        unitY = null;
        unitPos = null;
        lastPos = null;
        walkFrame = null;
        facing = null;
        saveSlotA = null;
        saveSlotB = null;
        System.gc();
    }
}

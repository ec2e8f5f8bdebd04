/*
 * Runs one kart race on a scrolling tile map. setup reads the track and start grid, preload loads
 * images in numbered stages, update advances one tick and returns true when the scene is done, and
 * render draws the current frame. setup walks the road tiles once to build a closed centre line of
 * segments with left and right edge points; updateKart uses the quads between those edges to place
 * each kart on the line, measure its progress and count laps. Per-racer arrays hold fixed-point
 * positions, speeds and headings; update resolves collisions, moves every kart, ranks them and
 * scrolls the map's ring buffer, and render reads the same state. setup must run before preload
 * stages 0, 6 and 7, and every stage must have run before render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the state for up to four racers; racerCount never exceeds 4, the length the constructor
 * gives every per-racer array.
 */
final class RaceScene {

	
	/**
	 * Supplies the screen size, image and level loading, key flags, random numbers, the sin and
	 * sqrt helpers and endRace, which receives the race result.
	 */
	private FontRenderer game;
	
	private int screenWidth;
	
	private int screenHeight;
	
	/**
	 * Per animation frame, a pixel x offset (shifted into fixed point when used) added to a kart's
	 * position to place its dust particles; indexed by animState.
	 */
	private static final short[] animOffsetX = { 25, -5, 0, 20, 0, 0, 15, 2, 0, 10, 8, 0, 0, 15, 0, 0, 30, 25, 0, 30, 25, 0, 30, -5, -5, 30, -5, -5, 30, 0 };
	
	/**
	 * Two world pixel positions: entries 0 and 1 place the first smokeImage draw, entries 2 and 3
	 * the second draw and the white line that runs from it up to y entry 1; x is shifted right by
	 * 49 on track 2 and 32 on track 3.
	 */
	private static final int[] hudOffsets = { 521, 113, 521, 217 };
	
	/**
	 * Four triples of world x, world y and an index into adImages (0 or 1), one per advert drawn
	 * in render.
	 */
	private static final int[] advertPositions = { 430, 224, 0, 564, 224, 1, 430, 410, 1, 564, 410, 0 };
	
	/**
	 * The player's grid slot; forced to 0 in modes 0, 1, 6, 7 and 8. It picks the marker sprite,
	 * the rank used when reporting the result, and the rotation of the finishing order in modes 6
	 * and 7.
	 */
	private int playerIndex;
	
	/**
	 * Game mode from setup; modes 0, 1, 6, 7 and 8 have no opponents, 6 and 7 end early, and the
	 * HUD hides rank in modes 0 and 1 and time in mode 0.
	 */
	private int mode;
	
	/**
	 * trackNumber + 1; it names the tileset variant, map and level files, picks the particle
	 * palette and the prop offsets, and track 3 uses a narrower road.
	 */
	private int trackId;
	
	/**
	 * Always 4; lapCount starts at 1, so the race finishes when lapCount would become 5.
	 */
	private int maxLaps;
	
	private int startTimer;
	
	private int cameraX;
	
	/**
	 * scaleX and scaleY are both 256 and only scale handling factors in setup, where they largely
	 * cancel out.
	 */
	private int scaleX;
	
	private int scaleY;
	
	/**
	 * One sprite sheet per racer, built in preload stage 6 and drawn with the frame in animState.
	 */
	private SpriteSheet[] kartSprites;
	
	/**
	 * Drawn twice as world props in render; its height also caps how far the line above the second
	 * draw can rise.
	 */
	private Image smokeImage;
	
	/**
	 * Always two entries; both hold the same image unless twoAdverts is set.
	 */
	private Image[] adImages;
	
	/**
	 * colorA to colorD form the four-colour dust palette chosen per track in setup and sampled by
	 * spawnParticles.
	 */
	private int colorA;
	
	private int colorB;
	
	private int colorC;
	
	private int colorD;
	
	/**
	 * Capacity of the particle ring buffer; new particles overwrite the oldest once it is full.
	 */
	private int particleCount;
	
	/**
	 * Next particle slot to write, wrapping to 0 at particleCount.
	 */
	private int particleIndex;
	
	private int[] particleColors;
	
	/**
	 * Particle positions and velocities use the same 8.8 fixed point as kart positions;
	 * particleLife is a tick count that update decrements while positive.
	 */
	private int[] particleX;
	
	private int[] particleY;
	
	private int[] particleVelX;
	
	private int[] particleVelY;
	
	private int[] particleLife;
	
	/**
	 * Start facing 0 to 3 from the level file; it picks the road type the start tile stands for,
	 * the axis and sign of the starting grid, the AI heading on the start tile and the wall test
	 * there.
	 */
	private int startFacing;
	
	private int cooldown;
	
	/**
	 * Once set, update runs the finish wind-down and reports a result through endRace; updateKart
	 * also stops starting new crashes on tiles 46 to 53.
	 */
	private boolean raceFinished;
	
	private boolean playerWon;
	
	/**
	 * Set when the human enters tiles 38 to 45; passed to endRace.
	 */
	private boolean offTrack;
	
	/**
	 * Ticks since the finish; karts keep moving while it is below 50 and update returns true once
	 * it passes 125.
	 */
	private int finishTicks;
	
	/**
	 * Number of computer karts: 3 normally, 0 in single-racer modes; racerCount is this plus one.
	 */
	private int extraRacers;
	
	/**
	 * The tile map and its scrolling ring buffer; update edits its scroll and buffer fields
	 * directly and render draws the buffer.
	 */
	private TileMap track;
	
	/**
	 * minutes, seconds and frameTick are the race clock; frameTick counts 20 ticks per second.
	 */
	private int minutes;
	
	private int seconds;
	
	private int frameTick;
	
	/**
	 * The current lap's clock, reset each time the human completes a lap.
	 */
	private int lapMinutes;
	
	private int lapSeconds;
	
	private int lapFrame;
	
	/**
	 * Best lap time; -1 in all three fields means no lap has been completed yet.
	 */
	private int bestLapMinutes;
	
	private int bestLapSeconds;
	
	private int bestLapFrame;
	
	/**
	 * Tileset image handed to the TileMap in setup.
	 */
	private Image trackImage;
	
	/**
	 * Starts at -37 and is held near -36 while the start gauge runs; set to 0 at the start and
	 * then counts race ticks. Its parity paces crash frames, AI top speed is limited while it is
	 * under 200, and collisions crash karts only once it is above 30.
	 */
	private int countdown;
	
	/**
	 * startPhase counts rises and falls of the start gauge; targetPhase is the odd phase after
	 * which the gauge only rises.
	 */
	private int startPhase;
	
	private int targetPhase;
	
	/**
	 * Start gauge value in percent of the screen height; the start succeeds only at minSpeed + 4
	 * or more.
	 */
	private int speed;
	
	/**
	 * minSpeed and maxSpeed bound the green zone of the start gauge; speedThreshold is the gauge's
	 * next turning point.
	 */
	private int minSpeed;
	
	private int maxSpeed;
	
	private int speedThreshold;
	
	/**
	 * Number of centre-line segments; the vertex arrays hold segmentCount + 1 points, the last
	 * equal to the first.
	 */
	private int segmentCount;
	
	/**
	 * Road tile code (54 to 61) of each segment, which decides its direction and edge offsets.
	 */
	private int[] segmentType;
	
	/**
	 * segmentX and segmentY are centre-line vertices in pixels, each at a tile centre (tile * 8 +
	 * 4).
	 */
	private int[] segmentX;
	
	private int[] segmentY;
	
	/**
	 * Pixel length of each segment; summing the earlier ones gives a kart's distance into the lap.
	 */
	private int[] segmentLength;
	
	/**
	 * True when a segment's quad diagonals do not cross; updateKart then swaps the two right-edge
	 * endpoints in its inside test.
	 */
	private boolean[] segmentFlip;
	
	/**
	 * Left and right road edge points per vertex, the centre plus or minus a perpendicular offset;
	 * each segment's quad is formed from vertices i and i + 1.
	 */
	private int[] leftEdgeX;
	
	private int[] leftEdgeY;
	
	private int[] rightEdgeX;
	
	private int[] rightEdgeY;
	
	/**
	 * Number of speed lines, fixed at 15.
	 */
	private final int skidCount;
	
	/**
	 * Speed-line start points and lengths in screen pixels; update scrolls them and render turns
	 * them by the human's heading around the kart.
	 */
	private int[] skidY;
	
	private int[] skidX;
	
	private int[] skidLength;
	
	/**
	 * 0 until the human reaches the middle segment in mode 7, then counts ticks up to the early
	 * finish.
	 */
	private int mode7Timer;
	
	private int racerCount;
	
	/**
	 * racerCount minus disabled karts; shown as the second rank digit.
	 */
	private int activeRacerCount;
	
	/**
	 * marginX and marginY offset kart sprites from their position and widen the screen area in
	 * which a crashing computer kart ends the race.
	 */
	private int marginX;
	
	private int marginY;
	
	/**
	 * Index of the human-controlled kart; setup copies playerIndex into it.
	 */
	private int humanRacer;
	
	/**
	 * Ticks left of the lap flag flash, started at 40 when the human completes a lap.
	 */
	private int finishFlashTimer;
	
	/**
	 * Frame heights of the vertical HUD image strips, set in preload stage 5.
	 */
	private int barHeight;
	
	private int rankDigitHeight;
	
	private int timeDigitHeight;
	
	private int flagHeight;
	
	/**
	 * From setup's teamMatch; selects two different advert images instead of one shown twice.
	 */
	private boolean twoAdverts;
	
	private Image markerImage;
	
	private Image barImage;
	
	private Image rankDigits;
	
	private Image timeDigits;
	
	private Image flagImage;
	
	/**
	 * Per-racer kart numbers from setup; kart number n loads sprite "MT" + (n + 1) and, for the
	 * player, marker "SL" + (n + 1).
	 */
	private int[] kartTypes;
	
	/**
	 * Laps started, from 1; a lap is added only when every segment was passed.
	 */
	private int[] lapCount;
	
	/**
	 * targetX and targetY are the kart's projection onto the centre line in pixels; they pick the
	 * tile used for the sprite frame.
	 */
	private int[] targetX;
	
	private int[] targetY;
	
	/**
	 * 0 while racing for rank; set to 1 when a racer completes its last lap, then it counts up
	 * each tick, blocking steering and braking after 50.
	 */
	private int[] penaltyTicks;
	
	/**
	 * Kart positions in 8.8 fixed point: >> 8 gives pixels and >> 11 gives tile coordinates.
	 */
	private int[] racerFixedX;
	
	private int[] racerFixedY;
	
	/**
	 * Separation push from this tick's collisions in fixed-point units, cleared and rebuilt each
	 * tick.
	 */
	private int[] pushX;
	
	private int[] pushY;
	
	/**
	 * Current sprite frame; 11 is the last crash frame and 18 and 19 hold speed at 70 percent of
	 * top speed.
	 */
	private int[] animState;
	
	/**
	 * -1 while driving normally, 0 to 19 during the crash animation, and -32 up to -2 while
	 * recovering after it.
	 */
	private int[] crashStage;
	
	/**
	 * Segment the kart was last found in; the next search starts there.
	 */
	private int[] lastSegment;
	
	/**
	 * Rating from setup; it lengthens the computer karts' look-ahead and biases their look
	 * direction.
	 */
	private int[] skill;
	
	/**
	 * Current speed; each tick moves the kart by the heading's sine and cosine times this, shifted
	 * right by 8.
	 */
	private int[] speedLevel;
	
	private int[] accel;
	
	/**
	 * Top speed, at most 1792 after setup's caps.
	 */
	private int[] maxSpeedLevel;
	
	/**
	 * Heading in 1024 units per full turn; * 360 >> 10 turns it into degrees.
	 */
	private int[] heading;
	
	private int[] turnRate;
	
	/**
	 * Base look-ahead distance for computer steering, 2048 plus up to 4608 by rating.
	 */
	private int[] steerLimit;
	
	/**
	 * Used only in render, as the racer index list sorted by y.
	 */
	private int[] lapProgress;
	
	private int[] sortedY;
	
	/**
	 * Pixels along the centre line from vertex 0 within the current lap; compared for rank and
	 * collisions.
	 */
	private int[] distanceTravelled;
	
	/**
	 * Per racer and segment, whether the segment was entered during this lap.
	 */
	private boolean[][] segmentPassed;
	
	/**
	 * Per-racer flags passed to endRace; set by crashes and reset when the human is lapped.
	 */
	private boolean[] crashed;
	
	/**
	 * False for disabled karts and for computer karts whose crash animation has ended; such karts
	 * are skipped.
	 */
	private boolean[] racing;
	
	/**
	 * While positive, the kart gains speed faster and may pass its top speed, and speed lines are
	 * drawn for the human.
	 */
	private int[] crashTimer;
	
	/**
	 * Race position from 0 for first, recomputed each tick while the race runs.
	 */
	private int[] racerRank;
	
	/**
	 * Allocates fixed-capacity arrays: 400 particles, 128 segment vertices, 15 speed lines and 4
	 * racers; setup fills them for each race.
	 */
	public RaceScene(FontRenderer game) {
		this.game = game;
		screenWidth = this.game.screenWidth;
		screenHeight = this.game.screenHeight;
		trackId = 0;
		particleCount = 400;
		particleColors = new int[particleCount];
		particleX = new int[particleCount];
		particleY = new int[particleCount];
		particleVelX = new int[particleCount];
		particleVelY = new int[particleCount];
		particleLife = new int[particleCount];
		segmentType = new int[128];
		segmentLength = new int[128];
		segmentX = new int[128];
		segmentY = new int[128];
		segmentFlip = new boolean[128];
		leftEdgeX = new int[128];
		leftEdgeY = new int[128];
		rightEdgeX = new int[128];
		rightEdgeY = new int[128];
		skidCount = 15;
		skidY = new int[skidCount];
		skidX = new int[skidCount];
		skidLength = new int[skidCount];
		racerFixedX = new int[4];
		racerFixedY = new int[4];
		pushX = new int[4];
		pushY = new int[4];
		animState = new int[4];
		crashStage = new int[4];
		lastSegment = new int[4];
		speedLevel = new int[4];
		accel = new int[4];
		maxSpeedLevel = new int[4];
		steerLimit = new int[4];
		heading = new int[4];
		turnRate = new int[4];
		lapProgress = new int[4];
		sortedY = new int[4];
		distanceTravelled = new int[4];
		lapCount = new int[4];
		penaltyTicks = new int[4];
		targetX = new int[4];
		targetY = new int[4];
		crashed = new boolean[4];
		crashTimer = new int[4];
		racing = new boolean[4];
		racerRank = new int[4];
		skill = new int[4];
	}

	/**
	 * Drops the scene's image, sprite sheet and map references; setup and preload must run again
	 * before render, which uses them.
	 */
	public final void unloadImages()
	{
		if(adImages != null)
		{
			adImages = null;
		}
		if(smokeImage != null)
		{
			smokeImage = null;
		}
		if(barImage != null)
		{
			barImage = null;
		}
		if(rankDigits != null)
		{
			rankDigits = null;
		}
		if(timeDigits != null)
		{
			timeDigits = null;
		}
		if(flagImage != null)
		{
			flagImage = null;
		}
		if(kartSprites != null)
		{
			kartSprites = null;
		}
		if(markerImage != null)
		{
			markerImage = null;
		}
		if(trackImage != null)
		{
			trackImage = null;
		}
		if(track != null)
		{
			track = null;
		}
	}
	
	/**
	 * Loads images in stages 0 to 7 so the caller can spread loading over several calls; stages 2
	 * to 4 and other numbers do nothing. It reads twoAdverts, racerCount, kartTypes and
	 * playerIndex, so setup must run first.
	 */
	public final void preload(int stage) 
	{
		switch (stage) 
		{
		case 0:
			adImages = new Image[2];
			if(!twoAdverts)
			{
				adImages[0] = game.loadImage("ADV1");
				adImages[1] = adImages[0];
			}
			else
			{
				adImages[0] = game.loadImage("ADV1");
				adImages[1] = game.loadImage("ADV2");
			}
	        break;
		case 1:
			smokeImage = game.loadImage("SMACHINE");
			break;
	    case 2:
	    	break;
	    case 3:
	    	break;
	    case 4:
	    	break;
	    case 5:
	        barImage = game.loadImage("GUI_FB");
	        // Each HUD image is a vertical strip of equal frames (4 bar, 5 rank, 12 time and 4
	        // flag frames); render shows one frame by clipping to its height and drawing the image
	        // shifted up.
	        barHeight = barImage.getHeight() / 4;
	        rankDigits = game.loadImage("GUI_FSR");
	        rankDigitHeight = rankDigits.getHeight() / 5;
	        timeDigits = game.loadImage("GUI_FST");
	        timeDigitHeight = timeDigits.getHeight() / 12;
	        flagImage = game.loadImage("GUI_FLAGS");
	        flagHeight = flagImage.getHeight() / 4;
	        break;
	    case 6:
	        kartSprites = new SpriteSheet[racerCount];
	        for (int i = 0; i < racerCount; i++) 
	        {
	        	kartSprites[i] = new SpriteSheet(game);
	            // Each sheet is loaded under the "MT1" layout with the image loadImageVariant
	            // returns for the kart's number, e.g. kart number 2 gives "MT3".
	            String sheetName = ("MT" + (kartTypes[i] + 1));
	            kartSprites[i].load("MT1", game.loadImageVariant("MT1", sheetName));
	        }
	        break;
	    case 7:
	    	for (int i = 0; i < racerCount; i++) 
	        {
	            // Only the player's kart gets a marker, drawn above it in render.
	            if (i == playerIndex) 
	            {
	                markerImage = game.loadImage("SL" + (kartTypes[i] + 1));
	            }
	        }
	        break;
		default:
			break;
		}
	}

	/**
	 * Resets all per-race state and builds the track geometry from the map. ratings, kartNumbers
	 * and racerEnabled need an entry for each racer, wear needs three and upgrades three;
	 * playerPos also slides a lone kart back along the grid.
	 */
	public final void setup(int gameMode, int trackNumber, int playerPos, int[] wear, int[] upgrades, int[] kartNumbers, int[] ratings, boolean teamMatch, boolean[] racerEnabled) {
		startTimer = 0;
		cameraX = 0;
		scaleX = 256;
		scaleY = 256;
        twoAdverts = teamMatch;
		extraRacers = 3;
        maxLaps = 4;
        mode = gameMode;
        playerIndex = playerPos;
        // Single-racer modes: the player is racer 0 with no opponents, so racerCount becomes 1.
        switch (mode) {
        	case 0:
            case 1:
            case 6:
            case 7:
            case 8:
            	playerIndex = 0;
            	extraRacers = 0;
                break;
        }
        mode7Timer = 0;
        trackId = (trackNumber + 1);
        particleIndex = 0;
        // Every particle starts dead with life 0; spawnParticles overwrites a slot fully before it
        // moves.
        for (int i = 0; i < particleCount; i++) {
        	particleColors[i] = colorA;
            particleLife[i] = 0;
            particleX[i] = -1;
            particleY[i] = -1;
            particleVelX[i] = -1;
            particleVelY[i] = -1;
        }
        // Resources are named from trackId, e.g. track number 1 loads tileset "TL2" and map "L2".
        trackImage = game.loadImageVariant("TL1", ("TL" + trackId));
        track = new TileMap(game, "L" + trackId, screenWidth, screenHeight, trackImage);
        // Dust palette: track 2 gets its own four colours, every other track shares one set.
        if (trackId != 2) 
        {
        	colorA = 0x2b1605;
            colorB = 0x3c291a;
            colorC = 0x564130;
            colorD = 0x271305;
        } 
        else 
        {
        	colorA = 0x161616;
            colorB = 0x292929;
            colorC = 0x414141;
            colorD = 0x050505;
        }
        // The first increment in update takes this to -36, the value at which the start gauge is
        // checked each tick.
        countdown = -37;
        startPhase = 0;
        // Clears the lowest bit of 5 plus the random value and then adds one, so targetPhase is
        // always odd; e.g. 5 + 2 = 7 becomes 6, then 7.
        targetPhase = 5 + game.random(5) & 0xfe;
        targetPhase++;
        speed = 0;
        minSpeed = 70;
        maxSpeed = 90;
        // First turning point of the gauge, 10 below minSpeed less a random amount, e.g. 70 - 10 -
        // 3 = 57.
        speedThreshold = minSpeed - 10;
        speedThreshold -= game.random(10);
        racerCount = extraRacers + 1;
        kartTypes = kartNumbers;
        // The level's companion file gives the start point in pixels, the start facing and the
        // grid spacing.
        LevelReader levelReader = game.loadData("L" + trackId + "C");
        short x = levelReader.readShort();
        short y = levelReader.readShort();
        startFacing = levelReader.readByte();
        int spacing = levelReader.readByte();
        // The start line is tile 13; during the walk it stands for the road tile that matches the
        // start facing.
        int startTileType = 0;
        if (startFacing == 0) 
        {
        	startTileType = 58;
        }
        if (startFacing == 1) 
        {
        	startTileType = 54;
        }
        if (startFacing == 2) 
        {
        	startTileType = 60;
        }
        if (startFacing == 3) 
        {
        	startTileType = 56;
        }
        segmentCount = 0;
        int tileStartX = x >> 3;
        int tileStartY = y >> 3;
        int tileX = tileStartX;
        int tileY = tileStartY;
        // Vertex 0 is the centre of the start tile, tile * 8 + 4 pixels.
        segmentX[segmentCount] = (tileX << 3) + 4;
        segmentY[segmentCount] = (tileY << 3) + 4;
        // Follow the road tiles from the start line to build the centre line segments
        for (int iterationCount = 0; iterationCount < 4096; iterationCount++) {
            // The current tile and its eight neighbours; codes 54 and up are road tiles the walk
            // may step onto.
            int tl = track.tileAt(tileX - 1, tileY - 1);
            int l = track.tileAt(tileX - 1, tileY);
            int bl = track.tileAt(tileX - 1, tileY + 1);
            int t = track.tileAt(tileX, tileY - 1);
            int cur = track.tileAt(tileX, tileY);
            int b = track.tileAt(tileX, tileY + 1);
            int tr = track.tileAt(tileX + 1, tileY - 1);
            int r = track.tileAt(tileX + 1, tileY);
            int br = track.tileAt(tileX + 1, tileY + 1);
            // The current start tile always counts as the start road type, but a neighbouring
            // start tile stays 13, below 54, for the first three steps, so the walk cannot step
            // back onto it at once; later it can, which closes the loop.
            if (cur == 13) 
            {
                cur = startTileType;
            }
            int prevTileX = tileX;
            int prevTileY = tileY;
            if (iterationCount > 2) {
                if (l == 13) 
                {
                	l = startTileType;
                }
                if (t == 13) 
                {
                	t = startTileType;
                }
                if (b == 13) 
                {
                	b = startTileType;
                }
                if (r == 13) 
                {
                	r = startTileType;
                }
            }
            // Neighbours are tried in a fixed order starting from the right and going clockwise,
            // first match wins; each move is refused when the current tile is one of three listed
            // types. If no neighbour qualifies, the position stays the same.
            if (r >= 54 && (cur != 57 && cur != 58 && cur != 59)) 
            {
            	tileX++;
            } 
            else if (br >= 54 && (cur != 58 && cur != 59 && cur != 60)) 
            {
            	tileX++;
            	tileY++;
            } 
            else if (b >= 54 && (cur != 59 && cur != 60 && cur != 61)) 
            {
            	tileY++;
            }
            else if (bl >= 54 && (cur != 60 && cur != 61 && cur != 54)) 
            {
            	tileX--;
            	tileY++;
            } 
            else if (l >= 54 && (cur != 61 && cur != 54 && cur != 55)) 
            {
            	tileX--;
            } 
            else if (tl >= 54 && (cur != 54 && cur != 55 && cur != 56)) 
            {
            	tileX--;
            	tileY--;
            } 
            else if (t >= 54 && (cur != 57 && cur != 56 && cur != 55)) 
            {
            	tileY--;
            }
            else if (tr >= 54 && (cur != 58 && cur != 57 && cur != 56)) 
            {
            	tileX++;
            	tileY--;
            }
            // A segment ends where the tile code changes: the finished segment takes the old code,
            // and the next vertex is the new tile's centre for 54, 56, 58 and 60, otherwise the
            // centre of the tile just left.
            int newTile = track.tileAt(tileX, tileY);
            if (newTile != cur) {
            	segmentType[segmentCount] = cur;
            	segmentCount++;
                if (newTile == 54 || newTile == 58 || newTile == 60 || newTile == 56) 
                {
                	segmentX[segmentCount] = ((tileX << 3) + 4);
                	segmentY[segmentCount] = ((tileY << 3) + 4);
                } 
                else 
                {
                	segmentX[segmentCount] = ((prevTileX << 3) + 4);
                	segmentY[segmentCount] = ((prevTileY << 3) + 4);
                }
            }
            // Back on the start tile, the last vertex is set equal to vertex 0, so the arrays hold
            // segmentCount + 1 points around a closed loop; the 4096-step cap ends the walk if the
            // start is never reached.
            if (tileX == tileStartX && tileY == tileStartY) 
            {
            	segmentX[segmentCount] = segmentX[0];
            	segmentY[segmentCount] = segmentY[0];
                break;
            }
        }
        // Half the road width in pixels; diagComponent is that times 181/256, about 1/sqrt(2),
        // e.g. 75 gives 53 and 60 gives 42.
        int halfTile = 75;
        if (trackId == 3) 
        {
        	halfTile = 60;
        }
        int diagComponent = halfTile * 181 / 256;
        // A vertex's edge offset is the sum of the perpendicular offsets of the segment arriving
        // (i - 1) and the segment leaving (i); left edge = centre + offset and right edge = centre
        // - offset. E.g. a vertex between a 56 and a 58 segment gets (75, 75) on a default track.
        for (int i = 0; i <= segmentCount; i++) {
            int offsetX = 0;
            int offsetY = 0;
            if (i != 0) {
                switch (segmentType[i - 1]) {
	                case 56:
	                	offsetX = halfTile;
	                	break;
	                case 57:
	                	offsetX = diagComponent;
	                	offsetY = diagComponent;
	                	break;
	                case 58:
	                	offsetY = halfTile;
	                	break;
	                case 59:
	                	offsetX = -diagComponent;
	                	offsetY = diagComponent;
	                	break;
	                case 60:
	                	offsetX = -halfTile;
	                	break;
	                case 61:
	                	offsetX = -diagComponent;
	                	offsetY = -diagComponent;
	                	break;
	                case 54:
	                	offsetY = -halfTile;
	                	break;
	                case 55:
	                	offsetX = diagComponent;
	                	offsetY = -diagComponent;
	                	break;
                }
            }
            if (i != segmentCount) 
            {
                // Pixel length of segment i from its two vertices; the square root is skipped for
                // a zero length.
                int diffX = segmentX[i + 1] - segmentX[i];
                int diffY = segmentY[i + 1] - segmentY[i];
                int len = diffX * diffX + diffY * diffY;
                if (len != 0) 
                {
                	len = FontRenderer.sqrt(len);
                }
                segmentLength[i] = len;
                switch (segmentType[i]) {
	                case 56:
	                	offsetX += halfTile;
	                	break;
	                case 57:
	                	offsetX += diagComponent;
	                	offsetY += diagComponent;
	                	break;
	                case 58:
	                	offsetY += halfTile;
	                	break;
	                case 59:
	                	offsetX -= diagComponent;
	                	offsetY += diagComponent;
	                	break;
	                case 60:
	                	offsetX -= halfTile;
	                	break;
	                case 61:
	                	offsetX -= diagComponent;
	                	offsetY -= diagComponent;
	                	break;
	                case 54:
	                	offsetY -= halfTile;
	                	break;
	                case 55:
	                	offsetX += diagComponent;
	                	offsetY -= diagComponent;
	                	break;
                }
            }
            // The end vertices have only one segment each, so a straight offset is pushed a
            // further diagComponent outward along its axis, e.g. (75, 0) becomes (128, 0).
            if (i == 0 || i == segmentCount) 
            {
                if (offsetX == 0) 
                {
                    if (offsetY < 0) 
                    {
                    	offsetY -= diagComponent;
                    } 
                    else 
                    {
                    	offsetY += diagComponent;
                    }
                } 
                else if (offsetY == 0) 
                {
                    if (offsetX < 0) 
                    {
                    	offsetX -= diagComponent;
                    } 
                    else 
                    {
                    	offsetX += diagComponent;
                    }
                }
            }
            leftEdgeX[i] = (segmentX[i] + offsetX);
            leftEdgeY[i] = (segmentY[i] + offsetY);
            rightEdgeX[i] = (segmentX[i] - offsetX);
            rightEdgeY[i] = (segmentY[i] - offsetY);
        }
        // segmentFlip[i] is false when the diagonals right[i+1] to left[i] and right[i] to
        // left[i+1] properly cross, using the two-orientation segment crossing test, and true
        // otherwise; collinear cases count as not crossing.
        for (int i = 0; i < segmentCount; i++) 
        {
            int rightNextX = rightEdgeX[i + 1];
            int rightNextY = rightEdgeY[i + 1];
            int rightCurX = rightEdgeX[i];
            int rightCurY = rightEdgeY[i];
            int leftCurX = leftEdgeX[i];
            int leftCurY = leftEdgeY[i];
            int leftNextX = leftEdgeX[i + 1];
            int leftNextY = leftEdgeY[i + 1];
            boolean segmentValid;
            if (isCounterClockwise(rightNextX, rightNextY, leftCurX, leftCurY, rightCurX, rightCurY) != isCounterClockwise(rightNextX, rightNextY, leftCurX, leftCurY, leftNextX, leftNextY)) 
            {
                segmentValid = isCounterClockwise(rightCurX, rightCurY, leftNextX, leftNextY, rightNextX, rightNextY) != isCounterClockwise(rightCurX, rightCurY, leftNextX, leftNextY, leftCurX, leftCurY);
            } 
            else 
            {
                segmentValid = false;
            }
            if (segmentValid) 
            {
            	segmentFlip[i] = false;
            } 
            else 
            {
            	segmentFlip[i] = true;
            }
        }
        // Half-width and height offsets for kart sprites, also the margin around the screen used
        // when a computer kart finishes crashing.
        marginX = 60;
        marginY = 34;
        this.cooldown = 0;
        this.minutes = 0;
        this.seconds = 0;
        this.frameTick = 0;
        this.lapMinutes = 0;
        this.lapSeconds = 0;
        this.lapFrame = 0;
        this.bestLapMinutes = -1;
        this.bestLapSeconds = -1;
        this.bestLapFrame = -1;
        this.raceFinished = false;
        this.playerWon = false;
        this.offTrack = false;
        this.finishTicks = 0;
        this.humanRacer = this.playerIndex;
        // Grid: the first slot is 1.5 spacings (e.g. spacing 20 gives 30) along the axis chosen by
        // startFacing and 10 pixels right of the start point; each next kart goes one spacing
        // back, with spacing negated for facings 1 and 3 so that back points the right way.
        int gridOffset = spacing * 3 >> 1;
        int gridX = x;
        int gridY = y;
        gridX += 10;
        if (startFacing <= 1) 
        {
            if (startFacing == 0) 
            {
            	gridY += gridOffset;
            } 
            else 
            {
            	gridY -= gridOffset;
            	spacing = -spacing;
            }
        } 
        else if (startFacing == 2) 
        {
        	gridX += gridOffset;
        } 
        else 
        {
        	gridX -= gridOffset;
        	spacing = -spacing;
        }
        // A lone kart is moved back playerPos slots so it starts where that grid slot would be.
        if (racerCount == 1) 
        {
            for (int j = playerPos; j > 0; j--) 
            {
                if (startFacing <= 1) 
                {
                	gridY -= spacing;
                } 
                else 
                {
                	gridX -= spacing;
                }
            }
        }
        // Per-racer setup: ratings give every kart's base handling, and only the human's factors
        // are adjusted below.
        segmentPassed = new boolean[racerCount][segmentCount];
        activeRacerCount = racerCount;
        for (int k = 0; k < racerCount; k++) 
        {
            crashTimer[k] = 0;
            skill[k] = ratings[k];
            for (int j = 0; j < segmentCount; j++) 
            {
                segmentPassed[k][j] = false;
            }
            speedLevel[k] = 0;
            int accelFactor = ratings[k];
            int maxSpeedFactor = ratings[k];
            int turnFactor = ratings[k];
            if (k == humanRacer) 
            {
                // Only the human's handling comes from the wear and upgrades. Each result is
                // clamped to 0..100 before it is turned into accel, top speed and turn rate.
                turnFactor -= wear[0] / 30;
                turnFactor += upgrades[0] * 10;
                if (turnFactor < 0) 
                {
                	turnFactor = 0;
                }
                if (turnFactor > 100) 
                {
                	turnFactor = 100;
                }
                maxSpeedFactor += upgrades[1] * 11;
                if (wear[0] != 0) 
                {
                	maxSpeedFactor -= 8;
                }
                if (maxSpeedFactor < 0) 
                {
                	maxSpeedFactor = 0;
                }
                if (maxSpeedFactor > 100) 
                {
                	maxSpeedFactor = 100;
                }
                accelFactor += upgrades[2] * 13;
                if (accelFactor < 0) 
                {
                	accelFactor = 0;
                }
                if (accelFactor > 100) 
                {
                	accelFactor = 100;
                }
            }
            // Factors 0 to 100 give accel 6 to 16 and top speed 1344 to 1888 before caps; e.g.
            // factor 50 gives accel 6 + 128 * 10 / 256 = 11 and top speed 1344 + 128 * 544 / 256 =
            // 1616. Turn rate is 8 or 9, and 10 only at 100.
            int kartAccelVal = 0;
            kartAccelVal += scaleX * accelFactor / 100;
            int kartMaxSpeedVal = 0;
            kartMaxSpeedVal += scaleY * maxSpeedFactor / 100;
            accel[k] = 6 + kartAccelVal * 10 / scaleX;
            maxSpeedLevel[k] = 1344 + kartMaxSpeedVal * 544 / scaleY;
            steerLimit[k] = 2048 + 4608 * ratings[k] / 100;
            turnRate[k] = 8 + turnFactor * 2 / 100;
            // Computer karts get a random turn rate, start already moving at a quarter to half of
            // top speed by rating, and then take 90/60 of their accel and turn rate, e.g. accel 11
            // becomes 16.
            if (k != humanRacer) 
            {
                turnRate[k] = 9 + game.random(5);
                speedLevel[k] = (maxSpeedLevel[k] >> 2) + (maxSpeedLevel[k] >> 2) * ratings[k] / 100;
                accel[k] = 90 * accel[k] / 60;
                turnRate[k] = 90 * turnRate[k] / 60;
            }
            // Wear then scales the human's accel and top speed down, never below 20 percent; e.g.
            // wear[1] of 60 gives 70 percent, so a top speed of 1616 becomes 1131.
            if (k == humanRacer) 
            {
                int capAccel = 100 - wear[2] / 4;
                if (capAccel < 20) 
                {
                	capAccel = 20;
                }
                accel[k] = accel[k] * capAccel / 100;
                int capMaxSpeed = 100 - wear[1] / 2;
                if (capMaxSpeed < 20) 
                {
                	capMaxSpeed = 20;
                }
                maxSpeedLevel[k] = maxSpeedLevel[k] * capMaxSpeed / 100;
            }
            // 1792 is also the largest single movement step in updateKart, 7 pixels in the 8.8
            // position format.
            if (maxSpeedLevel[k] > 1792) 
            {
                maxSpeedLevel[k] = 1792;
            }
            animState[k] = 0;
            // Every kart starts with heading 768, whatever the start facing.
            heading[k] = 768;
            racing[k] = true;
            // A disabled kart keeps its grid slot but never moves, and activeRacerCount leaves it
            // out.
            if (!racerEnabled[k]) 
            {
            	racing[k] = false;
            	activeRacerCount--;
            }
            // Positions are stored in 8.8 fixed point; each kart aims at vertex 0 and starts on
            // lap 1.
            racerFixedX[k] = gridX << 8;
            racerFixedY[k] = gridY << 8;
            targetX[k] = segmentX[0];
            targetY[k] = segmentY[0];
            crashed[k] = false;
            crashStage[k] = -1;
            pushX[k] = 0;
            pushY[k] = 0;
            lastSegment[k] = 0;
            lapCount[k] = 1;
            penaltyTicks[k] = 0;
            distanceTravelled[k] = 0;
            if (startFacing <= 1) 
            {
            	gridY -= spacing;
            } 
            else 
            {
            	gridX -= spacing;
            }
        }
        for (int k = 0; k < racerCount; k++) 
        {
            // Every kart starts ranked last among the active karts.
            racerRank[k] = activeRacerCount - 1;
        }
        finishFlashTimer = 0;
        // Speed lines are scattered over a square the size of the larger screen side, each 1/16 to
        // 2/16 of that side long.
        int skidArea = screenWidth;
        if (skidArea < screenHeight) 
        {
        	skidArea = screenHeight;
        }
        for (int k = 0; k < skidCount; k++) 
        {
            int skidWidthVal = skidArea >> 4;
            skidLength[k] = skidWidthVal + game.random(skidWidthVal);
            skidX[k] = game.random(skidArea);
            skidY[k] = game.random(skidArea);
        }
        // The view starts centred on the human's pixel position.
        track.setPosition((racerFixedX[humanRacer] >> 8) - (screenWidth >> 1), (racerFixedY[humanRacer] >> 8) - (screenHeight >> 1));
    }

	/**
	 * Advances one kart by a tick: crash animation, human input or computer steering, speed,
	 * stepped movement with tile checks, finding the kart on the centre line, lap counting and the
	 * sprite frame. Returns false only while the crash animation plays, which tells update not to
	 * move the camera for the human.
	 */
	private boolean updateKart(int kartIndex) {
		if (!racing[kartIndex]) {
            return true;
        }
        // Crash animation: on even countdown ticks the frame goes 2, 5, 8, 11 for stages 0 to 3
        // and stays 11 after, so stage 20 is reached after about 40 ticks.
        if (crashStage[kartIndex] > -1) {
            if ((countdown & 1) == 0) {
                if (crashStage[kartIndex] >= 4) {
                	animState[kartIndex] = 11;
                } 
                else 
                {
                    animState[kartIndex] = (2 + 3 * crashStage[kartIndex]);
                }
                crashStage[kartIndex]++;
                // The human crashing ends the race as a loss; a computer kart's crash also ends it
                // as a loss when the kart is within the screen plus margins, and that kart leaves
                // the race either way.
                if (crashStage[kartIndex] >= 20) 
                {
                    if (kartIndex == humanRacer) 
                    {
                        raceFinished = true;
                        playerWon = false;
                    } 
                    else 
                    {
                        int screenX = racerFixedX[kartIndex] >> 8;
                        int screenY = racerFixedY[kartIndex] >> 8;
                        screenX -= track.scrollX;
                        screenY -= track.scrollY;
                        if (screenX > -marginX && screenY > -marginY && screenX < screenWidth + marginX && screenY < screenHeight + marginY) 
                        {
                            raceFinished = true;
                            playerWon = false;
                        }
                        racing[kartIndex] = false;
                    }
                    // -32 starts the recovery count, which rises by one per tick to -1; below -1
                    // the kart takes no part in collisions and blinks in render.
                    crashStage[kartIndex] = -32;
                    animState[kartIndex] = 11;
                    if (kartIndex == humanRacer && !raceFinished) {
                        track.setPosition(targetX[kartIndex] - (screenWidth >> 1), targetY[kartIndex] - (screenHeight >> 1));
                    }
                }
            }
            return false;
        }
        // Recovery ticks away even while the kart is driving again.
        if (crashStage[kartIndex] < -1) {
        	crashStage[kartIndex]++;
        }
        boolean atWall = false;
        // The human accelerates on its own once the race has started; only steering and braking
        // come from keys.
        int accelerate = 1;
        int oldSpeed = speedLevel[kartIndex];
        boolean turnLeft = false;
        boolean turnRight = false;
        boolean brake = false;
        if (kartIndex == humanRacer) 
        {
            if (countdown < 0) 
            {
            	accelerate = 0;
            }
            turnLeft = game.keyLeft;
            turnRight = game.keyRight;
            if (!turnLeft && game.keyLeftAlt) 
            {
            	turnLeft = true;
            }
            if (!turnRight && game.keyRightAlt) 
            {
            	turnRight = true;
            }
            // While crashTimer is positive the brake key is cleared and ignored.
            if (crashTimer[kartIndex] <= 0) 
            {
            	brake = game.keyDown;
            	if (!brake && game.keyDownAlt) 
            	{
            		brake = true;
            	}
            } 
            else 
            {
            	game.brakeReleased = true;
            	game.keyDown = false;
            	brake = false;
            }
        } 
        else 
        {
            // Computer steering: look ahead of the kart and steer towards the direction of the
            // road tile found there.
            int kartHeading = heading[kartIndex];
            int playerLap = lapCount[humanRacer];
            int playerDistance = distanceTravelled[humanRacer];
            int otherLap = lapCount[kartIndex];
            int otherDistance = distanceTravelled[kartIndex];
            // The look direction is the heading in degrees, turned 20 degrees one way when the
            // human is ahead (more laps, or the same lap and further along) and the other way
            // otherwise, plus up to 20 degrees more by skill.
            kartHeading = kartHeading * 360 >> 10;
            if (playerLap > otherLap || (playerLap == otherLap && playerDistance > otherDistance)) 
            {
            	kartHeading += 20;
            } 
            else 
            {
            	kartHeading -= 20;
            }
            kartHeading += 20 * skill[kartIndex] / 100;
            int hx = FontRenderer.sin(kartHeading);
            int hy = FontRenderer.sin(kartHeading - 90);
            // Look ahead along the current heading to pick the direction to steer towards
            int lineLen = steerLimit[kartIndex];
            // The look distance grows by (20 * skill / 100) << 8, e.g. skill 50 adds 2560; the
            // point is in fixed point and >> 11 turns it into tile coordinates.
            lineLen += 20 * skill[kartIndex] / 100 << 8;
            int lineX = racerFixedX[kartIndex] + (hx * lineLen >> 8) >> 11;
            int lineY = racerFixedY[kartIndex] + (hy * lineLen >> 8) >> 11;
            int lineTile = track.tileAt(lineX, lineY);
            int targetHeading = heading[kartIndex];
            // Tile codes come in runs of eight that share a direction by place in the run: the
            // first of each run gives 256 and each next adds 128, wrapping at 1024, so 5, 18 and
            // 58 all give 768. Tile 13 follows the start facing and any other tile keeps the
            // current heading.
            switch (lineTile) 
            {
	            case 1:
	            case 14:
	            case 22:
	            case 30:
	            case 38:
	            case 46:
	            case 54:
	            	targetHeading = 256;
	            	break;
	            case 2:
	            case 15:
	            case 23:
	            case 31:
	            case 39:
	            case 47:
	            case 55:
	            	targetHeading = 384;
	            	break;
	            case 3:
	            case 16:
	            case 24:
	            case 32:
	            case 40:
	            case 48:
	            case 56:
	            	targetHeading = 512;
	            	break;
	            case 4:
	            case 17:
	            case 25:
	            case 33:
	            case 41:
	            case 49:
	            case 57:
	            	targetHeading = 640;
	            	break;
	            case 5:
	            case 18:
	            case 26:
	            case 34:
	            case 42:
	            case 50:
	            case 58:
	            	targetHeading = 768;
	            	break;
	            case 6:
	            case 19:
	            case 27:
	            case 35:
	            case 43:
	            case 51:
	            case 59:
	            	targetHeading = 896;
	            	break;
	            case 7:
	            case 20:
	            case 28:
	            case 36:
	            case 44:
	            case 52:
	            case 60:
	            	targetHeading = 0;
	            	break;
	            case 8:
	            case 21:
	            case 29:
	            case 37:
	            case 45:
	            case 53:
	            case 61:
	            	targetHeading = 128;
	            	break;
	            case 13:
	            	if (startFacing == 0) 
	            	{
	            		targetHeading = 768;
	            	} 
	            	else if (startFacing == 1) 
	            	{
	            		targetHeading = 256;
	            	} 
	            	else if (startFacing == 2) 
	            	{
	            		targetHeading = 0;
	            	} 
	            	else 
	            	{
	            		targetHeading = 512;
	            	}
	            	break;
	            default:
	            	break;
            }
            
            turnLeft = false;
            turnRight = false;
            accelerate = 0;
            brake = false;
            // Turn the short way round: a difference under 512 turns against its sign, a larger
            // one the other way, so heading 1000 with target 0 turns right and wraps past 1023 to
            // 0.
            int angleDiff = heading[kartIndex] - targetHeading;
            int absDiff = angleDiff;
            if (angleDiff < 0) 
            {
            	absDiff = -absDiff;
            }
            // Within 15 units the computer only accelerates; otherwise it accelerates when under
            // 128 off, brakes when over 256 off, and always accelerates below speed 256.
            if (absDiff > 15) 
            {
                if (absDiff < 512) 
                {
                    if (angleDiff > 0) 
                    {
                    	turnLeft = true;
                    } 
                    else 
                    {
                    	turnRight = true;
                    }
                } 
                else if (angleDiff < 0) 
                {
                	turnLeft = true;
                } 
                else 
                {
                	turnRight = true;
                }
                if (absDiff < 128) 
                {
                	accelerate = 1;
                } 
                else if (absDiff >= 192 && absDiff > 256) 
                {
                	brake = true;
                }
                if (speedLevel[kartIndex] < 256) 
                {
                	accelerate = 1;
                }
            } else {
            	accelerate = 1;
            }
        }
        // Turning above 80 percent of top speed forces braking, for the human as well.
        if (turnLeft || turnRight) {
            if (speedLevel[kartIndex] > maxSpeedLevel[kartIndex] * 80 / 100) {
            	accelerate = 0;
            	brake = true;
            }
        }
        // A kart that has completed its last lap can no longer steer, and from 50 ticks on it
        // brakes to a stop.
        if (penaltyTicks[kartIndex] > 0) {
        	turnLeft = false;
        	turnRight = false;
            penaltyTicks[kartIndex]++;
            if (penaltyTicks[kartIndex] > 50) 
            {
            	accelerate = 0;
            	brake = true;
            }
        }
        // The turn step scales with speed but is at least half the turn rate, and at least 1; e.g.
        // rate 9 at half top speed gives 4, and the floor 9 / 2 is also 4.
        if ((turnLeft || turnRight) && speedLevel[kartIndex] > 0) 
        {
            int turnStep = turnRate[kartIndex] * speedLevel[kartIndex] / maxSpeedLevel[kartIndex];
            int minStep = turnRate[kartIndex] / 2;
            if (minStep < 1) 
            {
            	minStep = 1;
            }
            if (turnStep < minStep) 
            {
            	turnStep = minStep;
            }
            if (turnLeft) 
            {
            	heading[kartIndex] -= turnStep;
            }
            if (turnRight) 
            {
            	heading[kartIndex] += turnStep;
            }
            heading[kartIndex] &= 1023;
        }
        // A positive push from this tick's collisions forces braking.
        if (pushX[kartIndex] > 0 || pushY[kartIndex] > 0) 
        {
        	accelerate = 0;
        	brake = true;
        }
        // While crashTimer is positive speed rises by four times accel, for the human whatever the
        // input, and may reach 5/4 of top speed.
        if (crashTimer[kartIndex] > 0) 
        {
            if (accelerate == 1 || kartIndex == humanRacer) 
            {
            	speedLevel[kartIndex] += (accel[kartIndex] << 2);
            } 
            else if (brake) 
            {
            	speedLevel[kartIndex] -= (accel[kartIndex] << 1);
            }
            if (speedLevel[kartIndex] > maxSpeedLevel[kartIndex] * 5 / 4) 
            {
            	speedLevel[kartIndex] = (maxSpeedLevel[kartIndex] * 5 / 4);
            }
        } 
        else 
        {
            // Frames 18 and 19 hold speed near 70 percent of top speed: a faster kart slows by
            // accel each tick and a slower one is set to that value.
            if (animState[kartIndex] != 18 && animState[kartIndex] != 19) 
            {
                if (accelerate == 1) 
                {
                	speedLevel[kartIndex] += accel[kartIndex];
                } 
                else if (brake) 
                {
                	speedLevel[kartIndex] -= (accel[kartIndex] << 1);
                }
            } 
            else if (speedLevel[kartIndex] > maxSpeedLevel[kartIndex] * 70 / 100) 
            {
            	speedLevel[kartIndex] -= accel[kartIndex];
            } 
            else 
            {
                speedLevel[kartIndex] = (maxSpeedLevel[kartIndex] * 70 / 100);
            }
            int maxSpeed = maxSpeedLevel[kartIndex];
            // Computer karts are held to 6/8 of top speed for the first 200 ticks of the race.
            if (kartIndex != humanRacer && countdown < 200) 
            {
                maxSpeed = maxSpeed * 6 >> 3;
            }
            if (speedLevel[kartIndex] > maxSpeed) 
            {
            	speedLevel[kartIndex] = maxSpeed;
            }
        }
        if (speedLevel[kartIndex] < 0) 
        {
        	speedLevel[kartIndex] = 0;
        }
        // Movement uses the speed from before this tick's change, so a kart that was stopped moves
        // only if pushed.
        if (oldSpeed > 0 || pushX[kartIndex] > 0 || pushY[kartIndex] > 0) 
        {
        	int heading = this.heading[kartIndex];
            int angle = heading * 360 >> 10;
            int hx = FontRenderer.sin(angle);
            int hy = FontRenderer.sin(angle - 90);
            int startPosX = racerFixedX[kartIndex];
            int startPosY = racerFixedY[kartIndex];
            // Dust: frames 18 and 19 replace the move with a fixed one, and the spawn point shifts
            // by the frame's animOffsetX; four calls of three particles each get 1, 1, 2 and 3
            // times the reversed move.
            int moveX = (hx * oldSpeed >> 8) + pushX[kartIndex];
            int moveY = (hy * oldSpeed >> 8) + pushY[kartIndex];
            if (animState[kartIndex] == 18) 
            {
            	moveX = 4096;
            	moveY = 1536;
            } 
            else if (animState[kartIndex] == 19) 
            {
            	moveX = -4096;
            	moveY = -1536;
            }
            startPosX += (animOffsetX[animState[kartIndex]] << 8);
            spawnParticles(startPosX, startPosY, -moveX, -moveY);
            spawnParticles(startPosX, startPosY, -moveX, -moveY);
            spawnParticles(startPosX, startPosY, -moveX << 1, -moveY << 1);
            spawnParticles(startPosX, startPosY, -moveX * 3, -moveY * 3);
            // The move is recomputed because the frame 18 and 19 override above is for the dust
            // only.
            moveX = (hx * oldSpeed >> 8) + pushX[kartIndex];
            moveY = (hy * oldSpeed >> 8) + pushY[kartIndex];
            // atWall is set when the heading is more than 256 units, a quarter turn, from the
            // direction of the tile under the kart, using the same per-run directions as the
            // computer steering; e.g. on tile 58 (768) any heading under 512 counts. It only moves
            // the segment search back by one.
            int tile = track.tileAt(startPosX >> 11, startPosY >> 11);
            switch (tile) 
            {
	            case 1:
	            case 14:
	            case 22:
	            case 30:
	            case 54:
	            	if (heading > 512)
	            	{
	            		atWall = true;
	            	}
	            	break;
	            case 2:
	            case 15:
	            case 23:
	            case 31:
	            case 55:
	            	if (heading < 128 || heading > 640)
	            	{
	            		atWall = true;
	            	} 
	            	break;
            	case 3:
	            case 16:
	            case 24:
	            case 32:
	            case 56:
            		if (heading < 256 || heading > 768)
	            	{
	            		atWall = true;
	            	} 
	            	break;
            	case 4:
	            case 17:
	            case 25:
	            case 33:
	            case 57:
            		if (heading < 384 || heading > 896)
	            	{
	            		atWall = true;
	            	} 
	            	break;
            	case 5:
	            case 18:
	            case 26:
	            case 34:
	            case 58:
            		if (heading < 512)
	            	{
	            		atWall = true;
	            	} 
	            	break;
            	case 6:
	            case 19:
	            case 27:
	            case 35:
	            case 59:
            		if (heading < 640 && heading > 128)
	            	{
	            		atWall = true;
	            	} 
	            	break;
            	case 7:
	            case 20:
	            case 28:
	            case 36:
	            case 60:
            		if (heading < 768 && heading > 256)
	            	{
	            		atWall = true;
	            	} 
	            	break;
            	case 8:
	            case 21:
	            case 29:
	            case 37:
	            case 61:
            		if (heading < 896 && heading > 384)
	            	{
	            		atWall = true;
	            	} 
	            	break;
            	case 13:
            		if (startFacing == 0 && heading < 512)
            		{
            			atWall = true;
            		}
            		if (startFacing == 1 && heading > 512)
            		{
            			atWall = true;
            		}
            		if (startFacing == 2 && heading > 256 && heading < 768)
            		{
            			atWall = true;
            		}
            		if (startFacing == 3 && (heading < 256 || heading > 768))
            		{
            			atWall = true;
            		}
            		break;
            	default:
            		break;
            }
            // Length of the move: components are shifted down by 4 before squaring and the root
            // shifted back, which keeps the squares small.
            int speedPower = FontRenderer.sqrt((moveX >> 4) * (moveX >> 4) + (moveY >> 4) * (moveY >> 4));
            speedPower <<= 4;
            int totalPower = speedPower;
            // Move in steps of at most 1792 so walls are not skipped
            while (speedPower > 0) 
            {
                // Each step moves the fraction step / total of the full move; e.g. a length of
                // 4000 is split into steps of 1792, 1792 and 416.
                int step = speedPower;
                if (speedPower > 1792) 
                {
                	step = 1792;
                }
                moveX = (hx * oldSpeed >> 8) + pushX[kartIndex];
                moveY = (hy * oldSpeed >> 8) + pushY[kartIndex];
                moveX = moveX * step / totalPower;
                moveY = moveY * step / totalPower;
                speedPower -= 1792;
                startPosX = racerFixedX[kartIndex];
                startPosY = racerFixedY[kartIndex];
                // Tiles 38 to 53 at the kart's current position affect it.
                int trackTile = track.tileAt(startPosX >> 11, startPosY >> 11);
                if (trackTile >= 38 && trackTile < 54) 
                {
                	// Tiles 38 to 45 end the race as a loss with offTrack set when the human
                	// reaches them.
                	if (kartIndex == humanRacer && trackTile >= 38 && trackTile <= 45 && !raceFinished) {
                        raceFinished = true;
                        playerWon = false;
                        offTrack = true;
                    }
                	// Tiles 46 to 53 bounce the move: the listed components with the wrong sign
                	// are reversed and cut to 1/16, e.g. -1600 becomes 100.
                	switch (trackTile) 
                	{
                		case 46:
                			if (moveX < 0) 
                			{
                				moveX = -moveX >> 4;
                			}
                			break;
                		case 47:
                			if (moveX < 0) 
                			{
                				moveX = -moveX >> 4;
                			}
	                        if (moveY < 0) 
	                        {
	                        	moveY = -moveY >> 4;
	                        }
	                        break;
                		case 48:
                			if (moveY < 0) 
	                        {
	                        	moveY = -moveY >> 4;
	                        }
	                        break;
                		case 49:
                			if (moveX > 0) 
	                        {
	                        	moveX = -moveX >> 4;
	                        }
	                        if (moveY < 0) 
	                        {
	                        	moveY = -moveY >> 4;
	                        }
	                        break;
                		case 50:
                			if (moveX > 0) 
	                        {
	                        	moveX = -moveX >> 4;
	                        }
	                        break;
                		case 51:
                			if (moveX > 0) 
	                        {
	                        	moveX = -moveX >> 4;
	                        }
	                        if (moveY > 0) 
	                        {
	                        	moveY = -moveY >> 4;
	                        }
	                        break;
                		case 52:
                			if (moveY > 0) 
	                        {
	                        	moveY = -moveY >> 4;
	                        }
	                        break;
                		case 53:
                			if (moveX < 0) 
	                        {
	                        	moveX = -moveX >> 4;
	                        }
	                        if (moveY > 0) 
	                        {
	                        	moveY = -moveY >> 4;
	                        }
	                        break;
                		default:
                			break;
                	}
                    // Tiles 46 to 53 also stop the kart and start a crash, unless the race is
                    // already over.
                    if (trackTile >= 46 && trackTile <= 53) 
                    {
                        if (!raceFinished) 
                        {
                        	crashStage[kartIndex] = 0;
                        	crashed[kartIndex] = true;
                        }
                        speedLevel[kartIndex] = 0;
                    }
                    // Any of tiles 38 to 53 takes an eighth of top speed off a kart going faster
                    // than half of it.
                    int slowdown = maxSpeedLevel[kartIndex] / 2;
                    if (slowdown < 1) 
                    {
                    	slowdown = 1;
                    }
                    if (speedLevel[kartIndex] > slowdown) 
                    {
                        slowdown = maxSpeedLevel[kartIndex] >> 3;
                        if (slowdown < 1) 
                        {
                        	slowdown = 1;
                        }
                        speedLevel[kartIndex] -= slowdown;
                    }
                }
                // The position is stored after each step so the next step's tile check sees where
                // the kart now is.
                startPosX += moveX;
                startPosY += moveY;
                racerFixedX[kartIndex] = startPosX;
                racerFixedY[kartIndex] = startPosY;
            }
            // Find the segment holding the kart: start at lastSegment, one earlier at a wall, and
            // try at most segmentCount segments forward, wrapping to 0.
            int finalX = startPosX >> 8;
            int finalY = startPosY >> 8;
            int segmentIndex = lastSegment[kartIndex];
            if (atWall) 
            {
            	segmentIndex--;
            }
            if (segmentIndex < 0) 
            {
            	segmentIndex = 0;
            }
            for (int i = 0; i < segmentCount; i++) 
            {
                int secondaryEdgeX1;
                int secondaryEdgeY1;
                int secondaryEdgeX2;
                int secondaryEdgeY2;
                if (!segmentFlip[segmentIndex]) 
                {
                	secondaryEdgeX1 = rightEdgeX[segmentIndex + 1];
                	secondaryEdgeY1 = rightEdgeY[segmentIndex + 1];
                	secondaryEdgeX2 = rightEdgeX[segmentIndex];
                	secondaryEdgeY2 = rightEdgeY[segmentIndex];
                } 
                else 
                {
                	secondaryEdgeX1 = rightEdgeX[segmentIndex];
                	secondaryEdgeY1 = rightEdgeY[segmentIndex];
                	secondaryEdgeX2 = rightEdgeX[segmentIndex + 1];
                	secondaryEdgeY2 = rightEdgeY[segmentIndex + 1];
                }
                int primaryEdgeX1 = leftEdgeX[segmentIndex];
                int primaryEdgeY1 = leftEdgeY[segmentIndex];
                int primaryEdgeX2 = leftEdgeX[segmentIndex + 1];
                int primaryEdgeY2 = leftEdgeY[segmentIndex + 1];
                // Cross products of the kart's pixel position against the quad's sides in order:
                // right edge, side from right to left at the start, left edge, and side back to
                // the right at the end.
                int globalEdgeLine = (secondaryEdgeX2 - secondaryEdgeX1) * (finalY - secondaryEdgeY1) - (secondaryEdgeY2 - secondaryEdgeY1) * (finalX - secondaryEdgeX1);
                int edgeLine = (primaryEdgeX1 - secondaryEdgeX2) * (finalY - secondaryEdgeY2) - (primaryEdgeY1 - secondaryEdgeY2) * (finalX - secondaryEdgeX2);
                int nextEdgeLine = (primaryEdgeX2 - primaryEdgeX1) * (finalY - primaryEdgeY1) - (primaryEdgeY2 - primaryEdgeY1) * (finalX - primaryEdgeX1);
                int closingEdgeLine = (secondaryEdgeX1 - primaryEdgeX2) * (finalY - primaryEdgeY2) - (secondaryEdgeY1 - primaryEdgeY2) * (finalX - primaryEdgeX2);
                // The kart is inside this segment when it lies on the same side of all four edges
                if ((edgeLine >= 0 && globalEdgeLine > 0 || edgeLine < 0 && globalEdgeLine < 0)
                        && (nextEdgeLine >= 0 && globalEdgeLine > 0 || nextEdgeLine < 0 && globalEdgeLine < 0)
                        && (closingEdgeLine >= 0 && globalEdgeLine > 0 || closingEdgeLine < 0 && globalEdgeLine < 0)) 
                {
                    // distance is the sum of the earlier segments' lengths plus how far along this
                    // segment the kart's projection lies, always added as a positive amount.
                    int baseX = rightEdgeX[segmentIndex + 1];
                    int baseY = rightEdgeY[segmentIndex + 1];
                    int otherX = rightEdgeX[segmentIndex];
                    int otherY = rightEdgeY[segmentIndex];
                    int distance = 0;
                    for (int s = 0; s < segmentIndex; s++) 
                    {
                        distance += segmentLength[s];
                    }
                    int segmentDirection = segmentType[segmentIndex];
                    // Types 54 and 58 run along x, 56 and 60 along y, and the four diagonal types
                    // are handled in a frame turned 45 degrees using 181/256.
                    if (segmentDirection != 58 && segmentDirection != 54) 
                    {
                        if (segmentDirection != 60 && segmentDirection != 56) 
                        {
                            if (segmentDirection != 57 && segmentDirection != 61) 
                            {
                                if (segmentDirection == 59 || segmentDirection == 55) 
                                {
                                    // In the turned frame u runs along the segment and v across
                                    // it; ratio is how far across the road the kart is, which
                                    // fixes a line through it between the quad's ends, and lerp is
                                    // its fraction along that line in 1/256. The projected point
                                    // is turned back into pixels for targetX and targetY.
                                    int dOtherX = otherX - baseX;
                                    int dOtherY = otherY - baseY;
                                    int dLeftX = primaryEdgeX1 - baseX;
                                    int dLeftY = primaryEdgeY1 - baseY;
                                    int dLeftNextX = primaryEdgeX2 - baseX;
                                    int dLeftNextY = primaryEdgeY2 - baseY;
                                    int dPosX = finalX - baseX;
                                    int dPosY = finalY - baseY;
                                    int otherU = (dOtherX * 181 >> 8) + (dOtherY * 181 >> 8);
                                    int rotLeftX = dLeftX * 181 >> 8;
                                    int rotLeftY = dLeftY * 181 >> 8;
                                    int leftU = rotLeftX + rotLeftY;
                                    int leftV = -rotLeftX + rotLeftY;
                                    int leftNextU = (dLeftNextX * 181 >> 8) + (dLeftNextY * 181 >> 8);
                                    int rotPosX = dPosX * 181 >> 8;
                                    int rotPosY = dPosY * 181 >> 8;
                                    int posU = rotPosX + rotPosY;
                                    int posV = -rotPosX + rotPosY;
                                    int ratio = (posV << 8) / leftV;
                                    int edgeU = leftNextU * ratio >> 8;
                                    int startU = otherU + ((leftU - otherU) * ratio >> 8);
                                    int lerp = edgeU - startU;
                                    if (lerp != 0) 
                                    {
                                    	lerp = (posU - startU << 8) / lerp;
                                    }
                                    int rotCenterX = (segmentX[segmentIndex] - baseX) * 181 >> 8;
                                    int rotCenterY = (segmentY[segmentIndex] - baseY) * 181 >> 8;
                                    int centerU = rotCenterX + rotCenterY;
                                    int centerV = -rotCenterX + rotCenterY;
                                    int nextCenterU = ((segmentX[segmentIndex + 1] - baseX) * 181 >> 8) + ((segmentY[segmentIndex + 1] - baseY) * 181 >> 8);
                                    int along = (nextCenterU - centerU) * lerp >> 8;
                                    int projU = along + centerU;
                                    int backX = projU * 181 >> 8;
                                    int backY = centerV * 181 >> 8;
                                    targetX[kartIndex] = backX - backY + baseX;
                                    targetY[kartIndex] = backX + backY + baseY;
                                    if (along > 0) 
                                    {
                                    	distance += along;
                                    } 
                                    else 
                                    {
                                    	distance -= along;
                                    }
                                }
                            } 
                            else 
                            {
                                // Same as the other diagonal pair, with u = x - y and v = x + y.
                                int dOtherX = otherX - baseX;
                                int dOtherY = otherY - baseY;
                                int dLeftX = primaryEdgeX1 - baseX;
                                int dLeftY = primaryEdgeY1 - baseY;
                                int dLeftNextX = primaryEdgeX2 - baseX;
                                int dLeftNextY = primaryEdgeY2 - baseY;
                                int dPosX = finalX - baseX;
                                int dPosY = finalY - baseY;
                                int otherU = (dOtherX * 181 >> 8) - (dOtherY * 181 >> 8);
                                int rotLeftX = dLeftX * 181 >> 8;
                                int rotLeftY = dLeftY * 181 >> 8;
                                int leftU = rotLeftX - rotLeftY;
                                int leftV = rotLeftX + rotLeftY;
                                int leftNextU = (dLeftNextX * 181 >> 8) - (dLeftNextY * 181 >> 8);
                                int rotPosX = dPosX * 181 >> 8;
                                int rotPosY = dPosY * 181 >> 8;
                                int posU = rotPosX - rotPosY;
                                int posV = rotPosX + rotPosY;
                                int ratio = (posV << 8) / leftV;
                                int edgeU = leftNextU * ratio >> 8;
                                int startU = otherU + ((leftU - otherU) * ratio >> 8);
                                int lerp = edgeU - startU;
                                if (lerp != 0) 
                                {
                                	lerp = (posU - startU << 8) / lerp;
                                }
                                int rotCenterX = (segmentX[segmentIndex] - baseX) * 181 >> 8;
                                int rotCenterY = (segmentY[segmentIndex] - baseY) * 181 >> 8;
                                int centerU = rotCenterX - rotCenterY;
                                int centerV = rotCenterX + rotCenterY;
                                int nextCenterU = ((segmentX[segmentIndex + 1] - baseX) * 181 >> 8) - ((segmentY[segmentIndex + 1] - baseY) * 181 >> 8);
                                int along = (nextCenterU - centerU) * lerp >> 8;
                                int projU = along + centerU;
                                int backX = projU * 181 >> 8;
                                int backY = centerV * 181 >> 8;
                                targetX[kartIndex] = backX + backY + baseX;
                                targetY[kartIndex] = -backX + backY + baseY;
                                if (along > 0) 
                                {
                                	distance += along;
                                } 
                                else 
                                {
                                	distance -= along;
                                }
                            }
                        } 
                        else 
                        {
                            // ratio is the kart's x fraction towards the left edge's far end and
                            // lerp its y fraction between the interpolated edge points, both in
                            // 1/256; the projection keeps the segment's x.
                            int ratio = (finalX - baseX << 8) / (primaryEdgeX2 - baseX);
                            int edgeY = baseY + ((primaryEdgeY2 - baseY) * ratio >> 8);
                            int startY = otherY + ((primaryEdgeY1 - otherY) * ratio >> 8);
                            int lerp = edgeY - startY;
                            if (lerp != 0) 
                            {
                            	lerp = (finalY - startY << 8) / lerp;
                            }
                            int projY = segmentY[segmentIndex] + ((segmentY[segmentIndex + 1] - segmentY[segmentIndex]) * lerp >> 8);
                            targetX[kartIndex] = segmentX[segmentIndex];
                            targetY[kartIndex] = projY;
                            int along = projY - segmentY[segmentIndex];
                            if (along > 0) 
                            {
                            	distance += along;
                            } 
                            else 
                            {
                            	distance -= along;
                            }
                        }
                    } 
                    else 
                    {
                        // ratio is the kart's y fraction towards the left edge's far end and lerp
                        // its x fraction between the interpolated edge points, both in 1/256; the
                        // projection keeps the segment's y.
                        int ratio = (finalY - baseY << 8) / (primaryEdgeY2 - baseY);
                        int edgeX = baseX + ((primaryEdgeX2 - baseX) * ratio >> 8);
                        int startX = otherX + ((primaryEdgeX1 - otherX) * ratio >> 8);
                        int lerp = edgeX - startX;
                        if (lerp != 0) 
                        {
                        	lerp = (finalX - startX << 8) / lerp;
                        }
                        int projX = segmentX[segmentIndex] + ((segmentX[segmentIndex + 1] - segmentX[segmentIndex]) * lerp >> 8);
                        targetX[kartIndex] = projX;
                        targetY[kartIndex] = segmentY[segmentIndex];
                        int along = segmentX[segmentIndex] - projX;
                        if (along > 0) 
                        {
                        	distance += along;
                        } else {
                        	distance -= along;
                        }
                    }
                    distanceTravelled[kartIndex] = distance;
                    // Entering a new segment marks both it and the one left as passed; a lap
                    // counts only on the move from the last segment to segment 0 with every flag
                    // set, and the flags are cleared either way, so a skipped segment or a
                    // backward crossing earns no lap.
                    if (lastSegment[kartIndex] != segmentIndex) 
                    {
                    	segmentPassed[kartIndex][segmentIndex] = true;
                    	segmentPassed[kartIndex][lastSegment[kartIndex]] = true;
                        if (segmentIndex == 0 && lastSegment[kartIndex] == segmentCount - 1) 
                        {
                            boolean lapDone = true;
                            for (int seg = 0; seg < segmentCount; seg++) 
                            {
                                if (!segmentPassed[kartIndex][seg]) 
                                {
                                	lapDone = false;
                                }
                                segmentPassed[kartIndex][seg] = false;
                            }
                            if (lapDone) 
                            {
                            	lapCount[kartIndex]++;
                                if (kartIndex == humanRacer) 
                                {
                                    // The lap flag flashes for 40 ticks; the lap time is compared
                                    // by minutes, then seconds, then frames and kept if strictly
                                    // faster, or if no lap was timed before.
                                    finishFlashTimer = 40;
                                    boolean bestLap = false;
                                    if (bestLapFrame != -1) {
                                        if (bestLapMinutes >= lapMinutes) 
                                        {
                                            if (bestLapMinutes != lapMinutes) 
                                            {
                                            	bestLap = true;
                                            } 
                                            else if (bestLapSeconds >= lapSeconds) 
                                            {
                                                if (bestLapSeconds != lapSeconds) 
                                                {
                                                	bestLap = true;
                                                } 
                                                else if (bestLapFrame > lapFrame) 
                                                {
                                                	bestLap = true;
                                                }
                                            }
                                        }
                                    } 
                                    else 
                                    {
                                    	bestLap = true;
                                    }
                                    if (bestLap) 
                                    {
                                    	bestLapFrame = lapFrame;
                                    	bestLapSeconds = lapSeconds;
                                    	bestLapMinutes = lapMinutes;
                                    }
                                    lapFrame = 0;
                                    lapSeconds = 0;
                                    lapMinutes = 0;
                                    // lapCount starts at 1, so completing lap 4 makes it 5 and
                                    // ends the race as a win; it is held at 4 for the lap display.
                                    if (lapCount[kartIndex] > maxLaps) 
                                    {
                                    	lapCount[kartIndex] = maxLaps;
                                    	penaltyTicks[kartIndex] = 1;
                                    	raceFinished = true;
                                    	playerWon = true;
                                    }
                                } 
                                else if (lapCount[kartIndex] > maxLaps) 
                                {
                                	penaltyTicks[kartIndex] = 1;
                                }
                            }
                        }
                    }
                    lastSegment[kartIndex] = segmentIndex;
                    break;
                }
                segmentIndex++;
                if (segmentIndex >= segmentCount) 
                {
                	segmentIndex = 0;
                }
            }
        }
        // The sprite frame comes from the tile under the centre-line point: that tile's type picks
        // which neighbouring tile chooseAnimation inspects. Only the human's left input is passed
        // as canTurn, and chooseAnimation sets it for computer karts.
        int tilePosX = targetX[kartIndex] >> 3;
        int tilePosY = targetY[kartIndex] >> 3;
        switch (track.tileAt(tilePosX, tilePosY)) 
        {
        	case 13:
        		if (track.tileAt(tilePosX + 1, tilePosY) >= 54) 
        		{
        			animState[kartIndex] = chooseAnimation(kartIndex, tilePosX + 1, tilePosY + 1, false, heading[kartIndex]);
        			break;
        		}
        		animState[kartIndex] = chooseAnimation(kartIndex, tilePosX + 1, tilePosY, false, heading[kartIndex]);
        		break;
        	case 54:
        	case 58:
        		animState[kartIndex] = chooseAnimation(kartIndex, tilePosX, tilePosY + 1, turnLeft, heading[kartIndex]);
        		break;
        	case 60:
	        case 61:
	        case 59:
	        	animState[kartIndex] = chooseAnimation(kartIndex, tilePosX - 1, tilePosY, turnLeft, heading[kartIndex]);
	        	break;
        	case 56:
	        case 57:
	        case 55:
	        	animState[kartIndex] = chooseAnimation(kartIndex, tilePosX + 1, tilePosY, turnLeft, heading[kartIndex]);
	        	break;
	        default:
	        	break;
        }
        return true;
	}
	
	/**
	 * Picks the sprite frame from a tile near the kart, its previous frame and its heading. Tiles
	 * from 30 give frame 19 or the 1/4/23 set, 22 to 29 the 1/4/23 set, 14 to 21 frame 18 or the
	 * 0/3/17 set, 1 to 13 the 0/3/17 set, and 0 gives frame 0; in a set the middle frame is used
	 * within 20 units of 256 (or 768) and a side frame outside that.
	 */
	private int chooseAnimation(int kartIndex, int tileX, int tileY, boolean canTurn, int heading) {
        int tile = track.tileAt(tileX, tileY);
        int newAnim = 0;
        int oldAnim = animState[kartIndex];
        if (kartIndex != humanRacer) 
        {
            canTurn = true;
        }
        if (tile >= 30) 
        {
            // A kart already in the matching set gets 19 when canTurn is set; otherwise its
            // heading picks the frame.
            if (oldAnim == 1 || oldAnim == 4 || oldAnim == 23) 
            {
                if (canTurn) 
                {
                    newAnim = 19;
                } 
                else if (heading < 236) 
                {
                	newAnim = 4;
                } 
                else if (heading > 276) 
                {
                	newAnim = 23;
                } 
                else 
                {
                	newAnim = 1;
                }
            } 
            else 
            {
                newAnim = 19;
            }
        } 
         else if (tile >= 22) 
         {
             if (tile <= 22) 
             {
                 if (heading < 236) 
                 {
                 	newAnim = 4;
                 } 
                 else if (heading > 276) 
                 {
                 	newAnim = 23;
                 } 
                 else 
                 {
                 	newAnim = 1;
                 }
             } 
             else 
             {
            	 newAnim = 1;
             }
         } 
         else if (tile >= 14) 
         {
             // Same choice as above for the 0/3/17 set, with 18 in place of 19 and the band around
             // 768.
             if (oldAnim == 0 || oldAnim == 3 || oldAnim == 17) 
             {
                 if (canTurn) 
                 {
                 	newAnim = 18;
                 } 
                 else if (heading < 748) 
                 {
                 	newAnim = 3;
                 } 
                 else if (heading > 788) 
                 {
                 	newAnim = 17;
                 } 
                 else 
                 {
                 	newAnim = 0;
                 }
             } 
             else 
             {
            	 newAnim = 18;
             }
         } 
         else if (tile >= 1) 
         {
             if (tile == 5) 
             {
                 if (heading < 748) 
                 {
                 	newAnim = 3;
                 } 
                 else if (heading > 788) 
                 {
                 	newAnim = 17;
                 } 
                 else 
                 {
                 	newAnim = 0;
                 }
             } 
             else 
             {
            	 newAnim = 0;
             }
          }
         // Changes between families step through in-between frames three apart, one per call: from
         // 19 towards the 0 set the frames go 22, 25, 28, then 0.
         if ((newAnim == 0 || newAnim == 3 || newAnim == 17) && (oldAnim - 1) % 3 == 0 && oldAnim >= 18) 
         {
             newAnim = oldAnim + 3;
             if (newAnim > 28) 
             {
            	 newAnim = 0;
             }
         } 
         else if ((newAnim == 1 || newAnim == 4 || newAnim == 23) && oldAnim % 3 == 0 && oldAnim >= 18) 
         {
             newAnim = oldAnim + 3;
             if (newAnim > 27) 
             {
                 newAnim = 1;
             }
         } 
         else if (newAnim == 18 && oldAnim != 18 && (oldAnim % 3 == 0 || oldAnim == 17)) 
         {
             if (oldAnim != 17) 
             {
                 newAnim = oldAnim + 3;
             } 
             else 
             {
                 newAnim = 6;
             }
         } 
          else if (newAnim == 19 && oldAnim != 19 && ((oldAnim - 1) % 3 == 0 || oldAnim == 23)) 
          {
              if (oldAnim != 23) 
              {
                  newAnim = oldAnim + 3;
              } 
              else 
              {
                  newAnim = 7;
              }
          }
          return newAnim;
    }


    /**
     * Runs one tick: the start gauge before the race, then the race itself. Returns true when the
     * scene should end: a failed start, the end of the finish wind-down, or any tick that reports
     * a result through endRace at the bottom.
     */
    public final boolean update() {
        countdown++;
        if (countdown < 0) {
            // Start gauge: in even phases speed rises until it passes speedThreshold, then the
            // threshold drops by 10 plus a random amount, not below 0; in odd phases it falls to
            // the threshold, which is then reset to minSpeed - 4 less a random amount. After
            // targetPhase the gauge only rises, and the phase counts up on each tick it is above
            // maxSpeed.
            if (startPhase < targetPhase) {
                if ((startPhase & 1) == 0) {
                    speed += 2;
                    if (speed > speedThreshold) {
                    	startPhase++;
                    	speedThreshold = speedThreshold - (10 + game.random(10));
                        if (speedThreshold < 0) 
                        {
                        	speedThreshold = 0;
                        }
                    }
                } else {
                	speed -= 2;
                    if (speed < speedThreshold) {
                    	speed = speedThreshold;
                    	speedThreshold = minSpeed - 4;
                    	speedThreshold -= game.random(10);
                    	startPhase++;
                    }
                }
            } else {
            	speed += 2;
                if (speed > maxSpeed) 
                {
                	startPhase++;
                }
            }
            // countdown is held at -36 by resetting it to -37 until the action or menu key is
            // pressed or the phase passes targetPhase plus 120 (10 in mode 6).
            if (countdown == -36) 
            {
                int extraPhases = 120;
                if (mode == 6) 
                {
                	extraPhases = 10;
                }

                if (!game.actionKey && !game.menuKey && startPhase <= targetPhase + extraPhases) {
                	countdown = -37;
                } 
                else 
                {
                    // A start with the gauge below minSpeed + 4 fails the race at once.
                    if (speed - 4 < minSpeed) 
                    {
                        game.endRace(true, false, false, false, 0, 0, racerRank, crashed);
                        return true;
                    }
                    // Mode 6 ends on the timeout with the finishing order rotated so the player's
                    // slot is first, e.g. playerIndex 2 gives 2, 3, 0, 1.
                    if (startPhase > targetPhase + extraPhases && mode == 6) {
                        int[] order = new int[4];
                        for (int i = 0; i < 4; i++) 
                        {
                        	order[i] = (i + playerIndex) % 4;
                        }
                        game.endRace(false, false, false, false, 0, 0, order, crashed);
                        return false;
                    }
                    // Race start: countdown begins counting race ticks and the human starts at
                    // half its top speed.
                    countdown = 0;
                    speedLevel[humanRacer] = maxSpeedLevel[humanRacer] >> 1;
                }
            }
        }
        // The race tick runs while the gauge is at or above minSpeed; after the start the gauge no
        // longer changes and is at least minSpeed + 4, so from then on it runs every tick.
        if (speed >= minSpeed) 
        {
            if (finishFlashTimer > 0) 
            {
            	finishFlashTimer--;
            }
            switch (mode) 
            {
            	// Mode 6 reports a finish with the rotated order once 10 race ticks have passed;
            	// mode 7 does the same 50 ticks after the human reaches the middle segment.
            	case 6:
            		if (countdown > 10) 
            		{
            			int[] finishedLap = new int[4];
            			for (int k = 0; k < 4; k++) 
            			{
            				finishedLap[k] = (k + playerIndex) % 4;
            			}
            			game.endRace(false, false, false, true, 0, 0, finishedLap, crashed);
            		}
            		break;
            	case 7:
            		if (mode7Timer == 0) 
            		{
            			if (lastSegment[humanRacer] == segmentCount / 2) 
            			{
            				mode7Timer = 1;
            			}
            		} 
            		else 
            		{
            			mode7Timer++;
            		}
            		if (mode7Timer > 50) 
            		{
            			int[] finished = new int[4];
            			for (int k = 0; k < 4; k++) 
            			{
            				finished[k] = (k + playerIndex) % 4;
            			}
            			game.endRace(false, false, false, true, 0, 0, finished, crashed);
            		}
            		break;
            	default:
            		break;
            }
            if (cooldown > 0) 
            {
            	cooldown--;
            }
            // After the finish every kart keeps moving for 49 more ticks with crashTimer cleared,
            // and update returns true once 125 ticks have passed.
            if (raceFinished) 
            {
            	finishTicks++;
                for (int racer = 0; racer < racerCount; racer++) 
                {
                    crashTimer[racer] = 0;
                }
                if (finishTicks < 50) 
                {
                    for (int racer = 0; racer < racerCount; racer++) 
                    {
                        updateKart(racer);
                    }
                }
                if (finishTicks > 125) 
                {
                    return true;
                }
            } 
            else 
            {
                // Speed lines scroll left by 4 plus the human's speed >> 8 and respawn at the
                // right side of a square 5/4 of the larger screen side.
                if (crashTimer[humanRacer] > 0) 
                {
                    int w = screenWidth;
                    if (w < screenHeight) 
                    {
                    	w = screenHeight;
                    }
                    int range = w + (w >> 2);
                    for (int skid = 0; skid < skidCount; skid++) 
                    {
                        if (skidLength[skid] != -1) 
                        {
                            skidX[skid] -= 4 + (speedLevel[humanRacer] >> 8);
                            if (skidX[skid] < 0) 
                            {
                                int lengthBase = range >> 4;
                                skidLength[skid] = lengthBase + game.random(lengthBase);
                                skidX[skid] = range;
                                skidY[skid] = game.random(range);
                            }
                        }
                    }
                }
                // When a racer's crashTimer runs out, its speed is cut to half its top speed if
                // higher.
                for (int racer = 0; racer < racerCount; racer++) 
                {
                    if (crashTimer[racer] > 0) 
                    {
                    	crashTimer[racer] = crashTimer[racer] - 1;
                        if (crashTimer[racer] <= 0 && speedLevel[racer] > maxSpeedLevel[racer] >> 1) 
                        {
                        	speedLevel[racer] = maxSpeedLevel[racer] >> 1;
                        }
                    }
                }
                // Both clocks run at 20 ticks per second.
                frameTick++;
                if (frameTick >= 20) 
                {
                	frameTick = 0;
                	seconds++;
                    if (seconds > 59) 
                    {
                    	seconds = 0;
                    	minutes++;
                    }
                }
                lapFrame++;
                if (lapFrame >= 20) 
                {
                	lapFrame = 0;
                	lapSeconds++;
                    if (lapSeconds > 59) 
                    {
                    	lapSeconds = 0;
                    	lapMinutes++;
                    }
                }
                // Particles move by their velocity each tick until their life reaches 0.
                for (int particle = 0; particle < particleCount; particle++) 
                {
                    if (particleLife[particle] > 0) 
                    {
                    	particleX[particle] += particleVelX[particle];
                    	particleY[particle] += particleVelY[particle];
                    	particleLife[particle]--;
                    }
                }
                // Push is rebuilt from nothing each tick by the collision pass below.
                for (int racer = 0; racer < racerCount; racer++) 
                {
                	pushX[racer] = 0;
                	pushY[racer] = 0;
                }
                // Each pair is checked once, with other above racer; the first kart must be
                // driving normally, while the second may also be mid-crash, in which case only the
                // first is pushed.
                for (int racer = 0; racer < racerCount; racer++) 
                {
                    if (crashStage[racer] == -1 && racing[racer]) 
                    {
                        int posX = racerFixedX[racer] >> 8;
                        int posY = racerFixedY[racer] >> 8;
                        int racerHeading = heading[racer];
                        int racerSpeed = speedLevel[racer];
                        for (int other = racer + 1; other < racerCount; other++) 
                        {
                            if (crashStage[other] >= -1 && racing[other]) 
                            {
                                int otherX = racerFixedX[other] >> 8;
                                int otherY = racerFixedY[other] >> 8;
                                int dx = otherX - posX;
                                int dy = otherY - posY;
                                // Karts closer than 20 pixels push apart: force = -overlap * 256 /
                                // 20 and the push is half of dx or dy times it; e.g. 10 pixels
                                // apart with dx = 6 gives force 128 and a push of 384.
                                int overlap = FontRenderer.sqrt(dx * dx + dy * dy) - 20;
                                if (overlap < 0) 
                                {
                                    int force = -(overlap << 8) / 20;
                                    int forceX = dx * force;
                                    int forceY = dy * force;
                                    forceX >>= 1;
                                    forceY >>= 1;
                                    pushX[racer] = (pushX[racer] - forceX);
                                    pushY[racer] = (pushY[racer] - forceY);
                                    if (crashStage[other] == -1) 
                                    {
                                    	pushX[other] = (pushX[other] + forceX);
                                    	pushY[other] = (pushY[other] + forceY);
                                    }
                                    // The heading difference is folded into 0 to 512; a difference
                                    // over 184 or a speed gap over 1536 crashes the karts once 30
                                    // ticks have passed, otherwise the kart further along gains 5
                                    // percent speed and the other loses 5 percent.
                                    int headingDiff;
                                    if ((headingDiff = racerHeading - heading[other]) < 0) 
                                    {
                                    	headingDiff = -headingDiff;
                                    }
                                    if (headingDiff > 512) 
                                    {
                                    	headingDiff = 1024 - headingDiff;
                                    }
                                    int speedDiff;
                                    if ((speedDiff = racerSpeed - speedLevel[other]) < 0) 
                                    {
                                    	speedDiff = -speedDiff;
                                    }
                                    if (headingDiff > 184 || speedDiff > 1536) 
                                    {
                                        if (countdown > 30) 
                                        {
                                            // A crash is skipped for the human while its
                                            // crashTimer is positive, and for the second kart when
                                            // it is already crashing.
                                            if (crashTimer[racer] <= 0 || racer != humanRacer) 
                                            {
                                            	crashTimer[racer] = 0;
                                            	crashStage[racer] = 0;
                                            	speedLevel[racer] = 0;
                                            	crashed[racer] = true;
                                            }
                                            if (crashStage[other] == -1 && (crashTimer[other] <= 0 || other != humanRacer)) 
                                            {
                                            	crashTimer[other] = 0;
                                            	crashStage[other] = 0;
                                            	crashed[other] = true;
                                            	speedLevel[other] = 0;
                                            }
                                        }
                                    } 
                                    else if (distanceTravelled[racer] > distanceTravelled[other]) 
                                    {
                                        if (crashStage[other] == -1) 
                                        {
                                        	speedLevel[other] = speedLevel[other] * 95 / 100;
                                        }
                                        speedLevel[racer] = speedLevel[racer] * 105 / 100;
                                    } 
                                    else 
                                    {
                                    	speedLevel[racer] = speedLevel[racer] * 95 / 100;
                                        if (crashStage[other] == -1) 
                                        {
                                        	speedLevel[other] = speedLevel[other] * 105 / 100;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The human's fixed-point position before moving, used to lead the camera.
                int originX = racerFixedX[humanRacer];
                int originY = racerFixedY[humanRacer];
                boolean playerWasUpdated = true;
                // playerWasUpdated goes false while the human's crash animation plays, which holds
                // the camera still.
                for (int i = 0; i < racerCount; i++) 
                {
                    if (!updateKart(i)) 
                    {
                        if (i == humanRacer) 
                        {
                        	playerWasUpdated = false;
                        }
                    }
                }
                if (!raceFinished) 
                {
                    // Each unfinished racer's rank counts the other unfinished racers behind it:
                    // fewer laps, the same lap with less distance, or out of the race while it is
                    // still racing. Racers with penaltyTicks set keep their last rank and count as
                    // ahead of the others.
                    for (int i = 0; i < racerCount; i++) 
                    {
                        if (penaltyTicks[i] == 0) 
                        {
                            int rank = racerCount;
                            int kartLap = lapCount[i];
                            int kartFinish = distanceTravelled[i];
                            for (int other = 0; other < racerCount; other++) 
                            {
                                if (other != i && penaltyTicks[other] == 0) 
                                {
                                    if (lapCount[other] < kartLap) 
                                    {
                                    	rank--;
                                    } 
                                    else if (lapCount[other] == kartLap && distanceTravelled[other] < kartFinish) 
                                    {
                                    	rank--;
                                    } 
                                    else if (!racing[other] && racing[i]) 
                                    {
                                    	rank--;
                                    }
                                }
                            }
                            racerRank[i] = (rank - 1);
                            // A computer kart with more laps than the human that is at least two
                            // laps up, or one lap up and further along, has lapped the human: the
                            // race ends as a loss with only the human's crash flag set.
                            if (i != humanRacer && lapCount[i] > lapCount[humanRacer]) 
                            {
                                boolean finish = false;
                                if (lapCount[i] - 1 != lapCount[humanRacer] || distanceTravelled[i] > distanceTravelled[humanRacer]) 
                                {
                                	finish = true;
                                }
                                if (finish) 
                                {
                                	raceFinished = true;
                                	playerWon = false;
                                    for (int other = 0; other < racerCount; other++) 
                                    {
                                    	crashed[other] = false;
                                    }
                                    crashed[humanRacer] = true;
                                }
                            }
                        }
                    }
                }
                if (playerWasUpdated) 
                {
                    // The camera aims eight times this tick's move ahead of the human and closes
                    // half the gap between that point and the screen centre; e.g. a 2 pixel move
                    // aims 16 pixels ahead, and a 36 pixel gap scrolls 18.
                    int newX = originX + (racerFixedX[humanRacer] - originX << 3);
                    int newY = originY + (racerFixedY[humanRacer] - originY << 3);
                    newX >>= 8;
                    newY >>= 8;
                    newX -= (track.scrollX + (screenWidth >> 1));
                    newY -= (track.scrollY + (screenHeight >> 1));
                    newX >>= 1;
                    newY >>= 1;
                    // Scroll the map towards the player, redrawing the tile columns and rows that come into view
                    if (newX != 0) 
                    {
                        TileMap map = track;
                        // Scroll in steps of at most 8 so each step crosses at most one tile
                        // column and no column goes undrawn; scrollX stays within 0 to mapWidth -
                        // bufferWidth + 7.
                        int steps = newX;
                        if (steps < 0) 
                        {
                        	steps = -steps;
                            while (steps > 0) 
                            {
                                int oldColumn = map.scrollX >> 3;
                                if (steps > 8) 
                                {
                                	steps -= 8;
                                	map.scrollX -= 8;
                                } else {
                                	map.scrollX -= steps;
                                	steps = 0;
                                }
                                if (map.scrollX < 0) 
                                {
                                	map.scrollX = 0;
                                }
                                if (oldColumn != map.scrollX >> 3) 
                                {
                                	// Scrolling left moves the ring buffer's start column back one
                                	// tile, wrapping to the end, and draws the map column now at
                                	// the left of the view into it.
                                	map.bufferX -= 8;
                                    if (map.bufferX < 0) 
                                    {
                                    	map.bufferX = map.bufferWidth - 8;
                                    }
                                    int tileIndex = (map.scrollX >> 3) + map.mapColumns * (map.scrollY >> 3);
                                    for (int row = 0; row < map.bufferHeight; row += 8) 
                                    {
                                        int tile = map.tiles[tileIndex];
                                        int drawY = row + map.bufferY;
                                        if (drawY >= map.bufferHeight) 
                                        {
                                        	drawY -= map.bufferHeight;
                                        }
                                        // Each tile is drawn by clipping to its 8x8 cell and
                                        // shifting the tileset so that the tile's low byte times 8
                                        // gives the source x and its next byte times 8 the source
                                        // y; the target row wraps at bufferHeight.
                                        map.bufferGraphics.setClip(map.bufferX, drawY, 8, 8);
                                        map.bufferGraphics.drawImage(map.tileset, map.bufferX - ((tile & 0xFF) << 3), drawY - (tile >> 5 & 0x7F8), map.anchor);
                                        tileIndex += map.mapColumns;
                                    }
                                }
                            }
                        } 
                        else 
                        {
                            while (steps > 0) 
                            {
                                int oldColumn = map.scrollX >> 3;
                                if (steps > 8) 
                                {
                                	steps -= 8;
                                	map.scrollX += 8;
                                } 
                                else 
                                {
                                	map.scrollX += steps;
                                    steps = 0;
                                }
                                if (map.scrollX - (map.mapWidth - map.bufferWidth + 7) > 0) 
                                {
                                	map.scrollX = map.mapWidth - map.bufferWidth + 7;
                                }
                                if (oldColumn != map.scrollX >> 3) 
                                {
                                    // Scrolling right draws the map column entering at the right
                                    // into the current start column, then advances the start
                                    // column with wrap-around.
                                    int tileIndex = (map.scrollX + map.bufferWidth - 8 >> 3) + map.mapColumns * (map.scrollY >> 3);
                                    for (int row = 0; row < map.bufferHeight; row += 8) 
                                    {
                                        int tile = map.tiles[tileIndex];
                                        int drawY = row + map.bufferY;
                                        if (drawY >= map.bufferHeight) 
                                        {
                                        	drawY -= map.bufferHeight;
                                        }
                                        map.bufferGraphics.setClip(map.bufferX, drawY, 8, 8);
                                        map.bufferGraphics.drawImage(map.tileset, map.bufferX - ((tile & 0xFF) << 3), drawY - (tile >> 5 & 0x7F8), map.anchor);
                                        tileIndex += map.mapColumns;
                                    }
                                    map.bufferX += 8;
                                    if (map.bufferX >= map.bufferWidth) 
                                    {
                                    	map.bufferX = 0;
                                    }
                                }
                            }
                        }
                    }
                    // Vertical scrolling works like the horizontal case with rows, clamping
                    // scrollY to 0 to mapHeight - bufferHeight + 7.
                    if (newY != 0) 
                    {
                        TileMap map = track;
                        int steps = newY;
                        if (steps < 0) 
                        {
                        	steps = -steps;
                            while (steps > 0) 
                            {
                                int oldRow = map.scrollY >> 3;
                                if (steps > 8) 
                                {
                                    steps -= 8;
                                    map.scrollY -= 8;
                                } 
                                else 
                                {
                                	map.scrollY -= steps;
                                	steps = 0;
                                }
                                if (map.scrollY < 0) 
                                {
                                	map.scrollY = 0;
                                }
                                if (oldRow != map.scrollY >> 3) 
                                {
                                	// Scrolling up moves the buffer's start row back one tile and
                                	// draws the map row now at the top into it.
                                	map.bufferY -= 8;
                                    if (map.bufferY < 0) 
                                    {
                                    	map.bufferY = map.bufferHeight - 8;
                                    }
                                    int tileIndex = (map.scrollX >> 3) + map.mapColumns * (map.scrollY >> 3);
                                    for (int column = 0; column < map.bufferWidth; column += 8) 
                                    {
                                        int tile = map.tiles[tileIndex++];
                                        int drawX = column + map.bufferX;
                                        if (drawX >= map.bufferWidth) 
                                        {
                                        	drawX -= map.bufferWidth;
                                        }
                                        map.bufferGraphics.setClip(drawX, map.bufferY, 8, 8);
                                        map.bufferGraphics.drawImage(map.tileset, drawX - ((tile & 0xFF) << 3), map.bufferY - (tile >> 5 & 0x7F8), map.anchor);
                                    }
                                }
                            }
                        } else {
                            while (steps > 0) 
                            {
                                int oldRow = map.scrollY >> 3;
                                if (steps > 8) 
                                {
                                    steps -= 8;
                                    map.scrollY += 8;
                                } 
                                else 
                                {
                                	map.scrollY += steps;
                                	steps = 0;
                                }
                                if (map.scrollY - (map.mapHeight - map.bufferHeight + 7) > 0) 
                                {
                                	map.scrollY = map.mapHeight - map.bufferHeight + 7;
                                }
                                if (oldRow != map.scrollY >> 3) 
                                {
                                    // Scrolling down draws the map row entering at the bottom into
                                    // the current start row, then advances the start row.
                                    int tileIndex = (map.scrollX >> 3) + map.mapColumns * (map.scrollY + map.bufferHeight - 8 >> 3);
                                    for (int column = 0; column < map.bufferWidth; column += 8) 
                                    {
                                        int tile = map.tiles[tileIndex++];
                                        int drawX = column + map.bufferX;
                                        if (drawX >= map.bufferWidth) 
                                        {
                                        	drawX -= map.bufferWidth;
                                        }
                                        map.bufferGraphics.setClip(drawX, map.bufferY, 8, 8);
                                        map.bufferGraphics.drawImage(map.tileset, drawX - ((tile & 0xFF) << 3), map.bufferY - (tile >> 5 & 0x7F8), map.anchor);
                                    }
                                    map.bufferY += 8;
                                    if (map.bufferY >= map.bufferHeight) 
                                    {
                                    	map.bufferY = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A result is reported on every tick that reaches here with raceFinished set.
        if (raceFinished) 
        {
            // For ranks 0 to 2 the reported seconds get 1 plus a random amount added and the
            // hundredths are randomised; otherwise the clock is sent as it is, with hundredths as
            // frameTick * 5.
            if (racerRank[playerIndex] < 3) 
            {
                game.endRace(false, !playerWon, offTrack, playerWon, minutes * 60 + seconds + 1 + game.random(5), (frameTick * 5 + game.random(5) * 5) % 100, racerRank, crashed);
            } 
            else 
            {
                game.endRace(false, !playerWon, offTrack, playerWon, minutes * 60 + seconds, frameTick * 5, racerRank, crashed);
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the map, world props, karts, the player marker, speed lines, the start gauge and the
     * HUD; it needs setup and every preload stage to have run. showGauge lets the caller hide the
     * start gauge.
     */
    public final void render(Graphics g, boolean showGauge) {
        // Draw the wrapped tile buffer in four parts
        TileMap map = track;
        // fineX and fineY are the scroll within a tile; the buffer is a ring starting at bufferX
        // and bufferY, so each of the four pieces is clipped and shifted so the map appears in
        // order, with the visible width and height capped at the buffer size less 8.
        int fineX = map.scrollX & 7;
        int fineY = map.scrollY & 7;
        int clipW = map.bufferWidth - fineX - map.bufferX;
        if (clipW > map.bufferWidth - 8) 
        {
        	clipW = map.bufferWidth - 8;
        }
        int clipH = map.bufferHeight - fineY - map.bufferY;
        if (clipH > map.bufferHeight - 8) 
        {
        	clipH = map.bufferHeight - 8;
        }
        g.setClip(0, 0, clipW, clipH);
        g.drawImage(map.buffer, 0 - fineX - map.bufferX, 0 - fineY - map.bufferY, map.anchor);
        int splitY = map.bufferHeight - 8 - fineY - map.bufferY;
        g.setClip(0, splitY, clipW, map.bufferY + fineY);
        g.drawImage(map.buffer, 0 - fineX - map.bufferX, map.bufferHeight - fineY - map.bufferY, map.anchor);
        int splitX = map.bufferWidth - 8 - fineX - map.bufferX;
        g.setClip(splitX, 0, map.bufferX + fineX, clipH);
        g.drawImage(map.buffer, map.bufferWidth - fineX - map.bufferX, 0 - fineY - map.bufferY, map.anchor);
        g.setClip(splitX, splitY, map.bufferX + fineX, map.bufferY + fineY);
        g.drawImage(map.buffer, map.bufferWidth - fineX - map.bufferX, map.bufferHeight - fineY - map.bufferY, map.anchor);
        int cameraX = track.scrollX;
        int cameraY = track.scrollY;
        // Props sit at world pixel positions and move with the camera; tracks 2 and 3 shift them
        // right by 49 and 32.
        int speedoIconX = hudOffsets[0];
        int speedoIconY = hudOffsets[1];
        if (trackId == 2) 
        {
        	speedoIconX += 49;
        }
        if (trackId == 3) 
        {
        	speedoIconX += 32;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(smokeImage, (speedoIconX - cameraX), (speedoIconY - cameraY) - smokeImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        for (int adIndex = 0; adIndex < 4; adIndex++) 
        {
            int adPosX = advertPositions[adIndex * 3];
            int adPosY = advertPositions[1 + adIndex * 3];
            if (trackId == 2) 
            {
            	adPosX += 49;
            }
            if (trackId == 3) 
            {
            	adPosX += 32;
            }
            // The third number of each advert triple picks adImages[0] or adImages[1].
            g.drawImage(adImages[advertPositions[2 + adIndex * 3]], adPosX - cameraX, adPosY - cameraY, Graphics.TOP | Graphics.LEFT);
        }
        for (int racer = 0; racer < racerCount; racer++) 
        {
        	// lapProgress holds racer indices here and is sorted together with sortedY.
        	lapProgress[racer] = racer;
        	sortedY[racer] = racerFixedY[racer];
        }
        // Sort the karts by y so nearer karts are drawn last
        int count = racerCount;
        // Insertion sort from the back: each entry moves right past smaller y values, giving
        // ascending y, so karts lower on the screen are drawn later and overlap those above.
        for (int i = count - 2; i >= 0; i--) 
        {
            int pos = i;
            int keyY = sortedY[i];
            int keyIndex = lapProgress[i];
            while (pos < count - 1 && keyY > sortedY[pos + 1]) 
            {
            	sortedY[pos] = sortedY[pos + 1];
            	lapProgress[pos] = lapProgress[pos + 1];
                pos++;
            }
            sortedY[pos] = keyY;
            lapProgress[pos] = keyIndex;
        }
        for (int order = 0; order < racerCount; order++) 
        {
            int racer = lapProgress[order];
            if (racing[racer]) 
            {
                // Recovering karts blink: drawn while crashStage & 7 is 0 to 3, e.g. -32 to -29
                // shown and -28 to -25 hidden.
                if (crashStage[racer] >= -1 || (crashStage[racer] & 7) < 4) 
                {
                    int kartX = racerFixedX[racer] >> 8;
                    int kartY = racerFixedY[racer] >> 8;
                    kartX -= cameraX;
                    kartY -= cameraY;
                    int animationIndex;
                    // Frames 18 and 19 sometimes show the frame three on, and moving karts bob up
                    // a pixel at random after the start.
                    if ((animationIndex = animState[racer]) == 18 || animationIndex == 19) 
                    {
                        if (game.random(100) < 10) 
                        {
                            animationIndex += 3;
                        }
                    }
                    if (speedLevel[racer] > 0 && animState[racer] != 11 && countdown > 0 && game.random(100) < 20) 
                    {
                    	kartY--;
                    }
                    kartSprites[racer].draw(g, kartX - (marginX >> 1), kartY - marginY + 6, animationIndex);
                }
            }
        }
        for (int order = 0; order < racerCount; order++) 
        {
            int racer = lapProgress[order];
            if (racer == humanRacer) 
            {
                int kartX = racerFixedX[racer] >> 8;
                int kartY = racerFixedY[racer] >> 8;
                kartX -= cameraX;
                kartY -= cameraY;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(markerImage, kartX, kartY - marginY - markerImage.getHeight() * 3 / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        // While the human's crashTimer is positive, speed lines are drawn with their stored screen
        // points turned by the heading about the kart.
        if (crashTimer[humanRacer] > 0) 
        {
            int angle = heading[humanRacer] * 360 >> 10;
            int kartHeadingSin = FontRenderer.sin(angle);
            int kartHeadingCos = FontRenderer.sin(angle - 90);
            int kartScreenX = (racerFixedX[humanRacer] >> 8) - cameraX;
            int kartScreenY = (racerFixedY[humanRacer] >> 8) - cameraY;
            g.setColor(0xffff80);
            g.setClip(0, 0, screenWidth, screenHeight);
            for (int k = 0; k < skidCount; k++) 
            {
                if (skidLength[k] != -1) 
                {
                    int deltaX = kartHeadingSin * skidLength[k] >> 8;
                    int deltaY = kartHeadingCos * skidLength[k] >> 8;
                    int relX = skidX[k] - kartScreenX;
                    int relY = skidY[k] - kartScreenY;
                    int rotX = kartHeadingSin * relX - kartHeadingCos * relY >> 8;
                    int rotY = kartHeadingCos * relX + kartHeadingSin * relY >> 8;
                    int startX = rotX + kartScreenX;
                    int startY = rotY + kartScreenY;
                    g.drawLine(startX, startY, startX + deltaX, startY + deltaY);
                }
            }
        }
        int machineX = hudOffsets[2];
        int machineY = hudOffsets[3];
        if (trackId == 2) 
        {
        	machineX += 49;
        }
        if (trackId == 3) 
        {
        	machineX += 32;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The line above the second prop rises 4 pixels per gauge point above minSpeed from a base
        // of 13, capped 4 short of the image height; e.g. gauge 80 gives 53.
        int lineLift = 13;
        if (speed - minSpeed > 0) 
        {
        	lineLift = 13 + (speed - minSpeed << 2);
        }
        if (lineLift > smokeImage.getHeight() - 4) 
        {
        	lineLift = smokeImage.getHeight() - 4;
        }
        int machineScreenX = machineX - cameraX;
        int machineScreenY = machineY - cameraY;
        g.setColor(0xffffff);
        g.drawLine(machineScreenX + 2, machineScreenY - lineLift, machineScreenX + 2, hudOffsets[1] - cameraY - lineLift);
        g.drawImage(smokeImage, machineScreenX, machineScreenY - smokeImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        // Start gauge: a 30 pixel bar at (screenWidth - 30) / 4, e.g. 52 on a 240 pixel screen;
        // the target zone spans minSpeed to maxSpeed percent of the screen height, and the fill
        // height is speed percent of it.
        if (countdown < 0 && speed < 100 && showGauge) 
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            int barX = screenWidth - 30 >> 2;
            g.setClip(barX, 0, 30, screenHeight);
            game.fillGradient(g, 0, screenHeight, 0x800000, 0, true);
            g.setClip(0, 0, screenWidth, screenHeight);
            int zoneTop = screenHeight - screenHeight * maxSpeed / 100;
            int zoneBottom = screenHeight - screenHeight * minSpeed / 100;
            g.setClip(barX, zoneTop, 30, zoneBottom - zoneTop);
            game.fillGradient(g, 0, screenHeight, 0x8000, 0, true);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.fillRect(barX, 0, 1, screenHeight);
            g.fillRect(barX + 30 - 1, 1, 1, screenHeight);
            g.fillRect(barX, zoneTop, 30, 1);
            g.fillRect(barX, zoneBottom, 30, 1);
            int fillHeight;
            if ((fillHeight = screenHeight * speed / 100) > 0) 
            {
                g.setClip(barX + 2, screenHeight - fillHeight, 26, fillHeight);
                game.fillGradient(g, 0, screenHeight, 0xff00, 0xff0000, true);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            g.setColor(0xffffff);
            g.fillRect(barX, zoneTop, 30, 1);
            g.fillRect(barX, zoneBottom, 30, 1);
        }
        int lap = lapCount[humanRacer];
        g.setClip(5, 15, barImage.getWidth(), barHeight);
        // The lap bar shows frame lap - 1 of its strip.
        g.drawImage(barImage, 5, 15 - (lap - 1) * barHeight, Graphics.TOP | Graphics.LEFT);
        // The flag shows steadily for the first 24 of its 40 ticks, then alternates 4 ticks off
        // and 4 on; laps 2, 3 and 4 use flag frames 2, 3 and 1, a win uses frame 0, and lap 1
        // shows none.
        if (finishFlashTimer > 0 && ((finishFlashTimer & 7) <= 3 || finishFlashTimer > 16)) {
            int flagFrame = -1;
            if (lap == 2) 
            {
            	flagFrame = 2;
            }
            if (lap == 3) 
            {
            	flagFrame = 3;
            }
            if (lap == 4) 
            {
            	flagFrame = 1;
            }
            if (playerWon) 
            {
            	flagFrame = 0;
            }
            if (flagFrame >= 0) 
            {
                int flagX = 5 + barImage.getWidth();
                int flagY = 15 + (barHeight - flagHeight >> 1);
                g.setClip(flagX, flagY, flagImage.getWidth(), flagHeight);
                g.drawImage(flagImage, flagX, flagY - flagFrame * flagHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Mode 0 shows neither rank nor time, and mode 1 shows time only.
        if (mode != 0) 
        {
            if (mode != 1) 
            {
                // Rank: bar frame racerRank, then rank-strip frame 4 and frame activeRacerCount -
                // 1.
                int rankX = screenWidth - 55;
                g.setClip(rankX, 15, barImage.getWidth(), barHeight);
                g.drawImage(barImage, rankX, 15 - racerRank[humanRacer] * barHeight, Graphics.TOP | Graphics.LEFT);
                rankX += barImage.getWidth() + 2;
                int rankY = 15 + (barHeight - rankDigitHeight);
                g.setClip(rankX, rankY, rankDigits.getWidth(), rankDigitHeight);
                g.drawImage(rankDigits, rankX, rankY - 4 * rankDigitHeight, Graphics.TOP | Graphics.LEFT);
                rankX += rankDigits.getWidth();
                g.setClip(rankX, rankY, rankDigits.getWidth(), rankDigitHeight);
                g.drawImage(rankDigits, rankX, rankY - (activeRacerCount - 1) * rankDigitHeight, Graphics.TOP | Graphics.LEFT);
            }
            // Time: total seconds as up to three digits with the hundreds digit only when
            // non-zero, then frame 10, then hundredths from frameTick * 5; e.g. 125 s with
            // frameTick 7 draws 1, 2, 5, frame 10, 3, 5.
            int timeX = screenWidth - 67;
            g.setClip(timeX, 2, timeDigits.getWidth() << 3, timeDigitHeight);
            int totalSeconds = seconds + minutes * 60;
            int secondUnits = totalSeconds % 10;
            int tensTotal = (totalSeconds - secondUnits) / 10;
            int hundreds = tensTotal / 10;
            int tens = tensTotal % 10;
            if (hundreds != 0) 
            {
                g.drawImage(timeDigits, timeX, 2 - hundreds * timeDigitHeight, Graphics.TOP | Graphics.LEFT);
            }
            timeX += timeDigits.getWidth();
            g.drawImage(timeDigits, timeX, 2 - tens * timeDigitHeight, Graphics.TOP | Graphics.LEFT);
            timeX += timeDigits.getWidth();
            g.drawImage(timeDigits, timeX, 2 - secondUnits * timeDigitHeight, Graphics.TOP | Graphics.LEFT);
            timeX += timeDigits.getWidth();
            g.drawImage(timeDigits, timeX, 2 - 10 * timeDigitHeight, Graphics.TOP | Graphics.LEFT);
            timeX += 4;
            int fractionUnits = frameTick * 5 % 10;
            int fractionTens = (frameTick * 5 - fractionUnits) / 10;
            g.drawImage(timeDigits, timeX, 2 - fractionTens * timeDigitHeight, Graphics.TOP | Graphics.LEFT);
            timeX += timeDigits.getWidth();
            g.drawImage(timeDigits, timeX, 2 - fractionUnits * timeDigitHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Orientation of three points from the sign of a cross product; collinear points give false.
     * setup pairs four calls into a segment crossing test.
     */
    private static boolean isCounterClockwise(int x1, int y1, int x2, int y2, int x3, int y3) {
        if ((y2 - y1) * (x3 - x2) < (y3 - y2) * (x2 - x1)) {
            return true;
        }
        return false;
    }

    /**
     * Writes three particles into the ring buffer at particleIndex, overwriting the oldest;
     * positions and velocities share the kart's fixed point, and spawnParticles is called four
     * times per moving kart per tick.
     */
    private void spawnParticles(int x, int y, int velX, int velY) 
    {
        // Particles start 1536 fixed-point units (6 pixels) above the given y.
        int spawnY = y - 1536;
        int colorA = this.colorA;
        int colorB = this.colorB;
        int colorC = this.colorC;
        int colorD = this.colorD;
        // A single random amount is added to the y velocity for all three particles.
        velY += game.random(256);
        int remaining = 3;
        
        while (remaining > 0) 
        {
            remaining--;
            int pick;
            // The colour is one of the four palette entries, chosen by which quarter of
            // random(256) the pick falls in.
            if ((pick = game.random(256)) < 64) 
            {
            	particleColors[particleIndex] = colorA;
            } 
            else if (pick < 128) 
            {
            	particleColors[particleIndex] = colorB;
            } 
            else if (pick < 192) 
            {
            	particleColors[particleIndex] = colorC;
            } 
            else 
            {
            	particleColors[particleIndex] = colorD;
            }
            // Each particle is scattered by random(4096) - 2048 on each axis, up to 8 pixels
            // either way.
            particleX[particleIndex] = (x + game.random(4096) - 2048);
            particleY[particleIndex] = (spawnY + game.random(4096) - 2048);
            // Velocity is the given one plus a random extra in the same direction, then divided by
            // 4 for x and 3 for y; e.g. velX 400 with an extra of 100 gives 125.
            int spreadX = game.random(velX);
            if (velX > 0) 
            {
                spreadX = velX + spreadX;
            } 
            else 
            {
                spreadX = velX - spreadX;
            }
            particleVelX[particleIndex] = spreadX / 4;
            int spreadY = game.random(velY);
            if (velY > 0) 
            {
            	spreadY = velY + spreadY;
            } 
            else 
            {
            	spreadY = velY - spreadY;
            }
            particleVelY[particleIndex] = spreadY / 3;
            // Life is 5 ticks plus a random amount; update counts it down.
            particleLife[particleIndex] = (5 + game.random(10));
            particleIndex++;
            // The write index wraps at particleCount, so after 400 particles the oldest slot is
            // reused.
            if (particleIndex >= particleCount) 
            {
            	particleIndex = 0;
            }
        }
    }
}

/*
 * Generates a random scene image: a flat sky band above a ground band that fades between two
 * palette colors, decorated with circles, sky-colored holes and stamps. It also places bombs and
 * two worms per player on the scene and animates clouds that drift with the wind around it. layout
 * runs palette choice, buffer setup, decoration, bombs, clouds and then worm placement; worms come
 * after bombs because their placement tests against the bombs. Every change to the scene image
 * goes through fillCircle, drawStamp or drawLineColor, and on a networked server each call is also
 * recorded as a DrawCommand. writeState and readState, or writeOps and readOps, carry these
 * commands so a receiver can repaint the image by replaying them. isOpaque and traceLine find
 * collisions by comparing pixels against the sky color captured in initBuffers.
 */
package com.galsavel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.galsavel.net.Player2;
import com.galsavel.utils.DrawCommand;
import com.galsavel.utils.Rand;
import com.galsavel.utils.SpriteSheet;

public final class Scenery extends Player2 {
    /**
     * Pixel width of the scene image: layout sets it to 300, and readState accepts 1 to 300.
     */
    public int sceneWidth;
    /**
     * layout sets sceneHeight to 128 plus the stamp sheet's height and horizonY to that height, so
     * the ground band below the horizon is 128 pixels tall after layout.
     */
    public int sceneHeight;
    public int horizonY;
    /**
     * Selects a row of both palettes and accentColors, so it must stay below 4, which readState
     * checks.
     */
    protected int paletteIndex;
    /**
     * Each palette holds two RGB triples: the ground color at the horizon and the color at the
     * bottom of the scene, which paintGradient blends between. addSparkles and addGlints also take
     * random colors between the two triples, channel by channel.
     */
    public static final int[][][] palettes = new int[][][]{{{144,112,0},{0,0,0}}, {{132,123,70},{228,193,0}}, {{255,156,0},{176,75,45}}, {{239,239,239},{255,255,255}}};
    /**
     * One packed RGB sky color per palette, used for the background, the fill of the cloud images
     * and the hole-cutting circles and lines of drawCircle and drawLineDefault.
     */
    public static final int[][] accentColors = new int[][]{{13958136},{16447967},{15921649},{8451327}};

    /**
     * The sky color as read back from the scene image after drawing it, so isOpaque compares
     * against the value the image actually stores rather than the requested int.
     */
    private int pixel;
    private Image scenery;
    private Graphics sceneG;
    /**
     * Chooses one of the four cloud color sets in setPalette.
     */
    private int cloudPaletteIndex;
    /**
     * initBuffers sets the world to 13/7 of the scene's width and twice its height, with the scene
     * centered inside it.
     */
    public int worldWidth;
    public int worldHeight;
    /**
     * Offset of the scene inside the world on each axis; cloud coordinates are relative to the
     * scene origin, so horizontally the world spans -scrollX to sceneWidth+scrollX.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Three ARGB colors for the cloud ridge passes; the array is static, so all Scenery objects
     * share it and every setPalette call overwrites it for all of them.
     */
    private static final int cloudColors[] = new int[3];
    /**
     * Three pre-rendered cloud images; each puff picks one of them by index.
     */
    private Image[] cloudImages = new Image[3];
    /**
     * Five puffs of four ints each, laid out by the PUFF_ offsets: x and y relative to the scene
     * origin, a speed value, and an index into cloudImages.
     */
    private int[] puffs = new int[20];
    /**
     * Only element 0 is ever read, by initBuffers and by isOpaque.
     */
    private int[] pixels = new int[300]; //scratch buffer for pixel reads


    /**
     * Position of each field inside a puff's four-int record; update indexes x and y as j+0 and
     * j+1, so those must match these offsets.
     */
    private static final int PUFF_X_OFFSET   = 0;
    private static final int PUFF_Y_OFFSET   = 1;
    private static final int PUFF_SPEED_MULT = 2;
    private static final int PUFF_CLOUD_IDX  = 3;

    //vector of drawCommands that were drawn to the screen since the last network transmission
    protected Vector      recordedOps;
    //vector of drawCommands that have been drawn to the screen, can be sent to new clients
    protected Vector      drawLog;
    /**
     * update sets this every 150 ticks to Rand.nextInt(21) minus 10. In this class only its sign
     * matters, moving the clouds one pixel per tick, and it is sent at the front of every op
     * stream.
     */
    public      int             windSpeed;
    /**
     * Two worms per player, stored at player index times 2 plus the placement pass.
     */
    protected   Worm[]          worms;
    protected   Bomb[]          bombs;
    /**
     * Null whenever no projectile is in flight; update, paint and the wind reroll all check for
     * this.
     */
    protected   Projectile      projectile;

    /**
     * groundStrip is a four-frame strip that paint tiles below the scene; both strips are loaded
     * per palette in loadStrips.
     */
    SpriteSheet groundStrip;
    SpriteSheet swayStrip;

    /**
     * Only a networked server creates the two op vectors. Elsewhere recordedOps stays null, which
     * makes every drawing method skip recording.
     */
    public   Scenery() {
        super();
        if (Game.instance.network == null || !Game.instance.isServer) return;
        drawLog = new Vector();
        recordedOps = new Vector();
    }

    /**
     * Builds a fresh random scene in an order that matters. initBuffers needs the sizes and
     * palette indices, and populate needs the painted gradient and pixel. Worm placement needs the
     * bombs, and initPuffs needs worldWidth and scrollY from initBuffers.
     */
    public final void layout() {
        sceneWidth = 300;
        sceneHeight = 128+Game.instance.app.spriteSheets[3].height;
        horizonY = Game.instance.app.spriteSheets[3].height;

        // The bound of 4 for cloudPaletteIndex matches setPalette's cases and readState's check.
        paletteIndex = Rand.nextInt(palettes.length);
        cloudPaletteIndex = Rand.nextInt(4);
        
        initBuffers();

        populate();

        spawnBombs();

        initPuffs();

        //place the worms randomly in the given areas
        worms = new Worm[Game.instance.players.length*2];
        // Spreads the worms over equal slots. With 2 players there are 4 worms, plantSpacing is 75
        // and slotX takes the values 37, 112, 187 and 262. slotX advances on every placement
        // across both passes, so pass 0 fills the left slots with indices 0 and 2 and pass 1 the
        // right slots with indices 1 and 3.
        int plantSpacing = sceneWidth/(worms.length);
        int slotX = plantSpacing/2;
        int x;
        int y;

        // Half the worm sprite's width and its full height give a box from x-plantWidth to
        // x+plantWidth ending at y, the worm's feet, which is tested against each bomb.
        int plantWidth = Game.instance.app.wormSprites[0].width/2;
        int plantHeight = Game.instance.app.wormSprites[0].height;

        int tries;
        int areaType;
        Worm tmp;

        boolean overlapping;
        for (int h = 0; h < 2; h++) {
            for (int i = 0; i < Game.instance.players.length; i++) {
                // Picks a vertical zone within the 128-pixel ground: case 0 is the horizon plus
                // Rand.nextInt(32), case 1 starts 64 below the horizon plus Rand.nextInt(32), and
                // case 2 is the horizon plus Rand.nextInt(96).
                areaType = Rand.nextInt(3);
                switch(areaType) {
                    case 0:
                        y = horizonY + Rand.nextInt((sceneHeight-horizonY)/4);
                    break;
                    case 1:
                        y = horizonY + (sceneHeight-horizonY)/2 + Rand.nextInt((sceneHeight-horizonY)/4);
                    break;
                    case 2:
                        y = horizonY + Rand.nextInt((sceneHeight-horizonY)*3/4);
                    break;
                    default:
                        y = 0;
                    break;
                }

                //try to set an x value  for the worm that doesn't intersect any bombs within given space
                x = slotX;
                tries = 0;
                // Each overlap moves x at once, and the remaining bombs are tested against the new
                // x. The first five tries jitter x within a third of a spacing around the slot,
                // and later tries pick from the right two thirds of the scene. After 15 tries the
                // worm is placed at the last x even if it still overlaps.
                do {
                    overlapping = false;
                    for (int j = 0; j < bombs.length; j++) {
                        if (bombs[j].intersects(x-plantWidth, y-plantHeight, x+plantWidth, y)) {
                            overlapping = true;
                            if (tries < 5)
                                x = slotX-plantSpacing/3 + Rand.nextInt(plantSpacing*2/3);
                            else
                                x = sceneWidth/3 + Rand.nextInt(sceneWidth*2/3);
                        }
                    }

                    tries++;
                } while (overlapping && tries < 15);

                // attach receives Game.instance.network, which is null when the game has no
                // network.
                worms[i*2+h] = new Worm(i, i*2+h, x, y);
                tmp = worms[i*2+h];
                tmp.attach(Game.instance.network);
                slotX += plantSpacing;
            }
        }
    }

    /**
     * Must run after sceneWidth, sceneHeight, horizonY, paletteIndex and cloudPaletteIndex are
     * set; both layout and readState call it before any drawing.
     */
    protected final void initBuffers() {
        setPalette();

        scenery = Image.createImage(sceneWidth, sceneHeight);
        sceneG = scenery.getGraphics();
        sceneG.setColor(0);
        sceneG.fillRect(0, 0, sceneWidth, sceneHeight);
        // With sceneWidth 300 the world is 557 wide and scrollX is 128, so the scene has 128
        // pixels of world on each side; vertically the world is twice the scene and scrollY is
        // half the scene's height.
        worldWidth = sceneWidth*13/7;
        worldHeight = sceneHeight*2;
        scrollX = (worldWidth-sceneWidth)/2;
        scrollY = (worldHeight-sceneHeight)/2;
        
        //get the background color to look for collisions later
        sceneG.setColor(accentColors[paletteIndex][0]);
        // Drawing one sky pixel and reading it back captures the color exactly as this image
        // stores it. paintGradient then fills the sky with that same value, so isOpaque's equality
        // test holds for untouched sky.
        sceneG.drawLine(0,0,0,0);
        scenery.getRGB(pixels,0, 1, 0, 0, 1, 1);
        pixel = pixels[0];

        // Must follow the capture above, since it fills the sky rows with pixel.
        paintGradient();

        loadStrips();
    }

    /**
     * Decorates the ground in layers, each painting over the last. First come dark blobs, then
     * sparkles or glints, then one sky-colored pattern that cuts holes, then stamps. The pattern
     * is clouds for cases 0 to 2 of Rand.nextInt(7), otherwise ripples, dots, bands or wave lines.
     */
    protected final void populate() {
        addBlobs();

        switch(Rand.nextInt(2)) {
            case 0: addSparkles();
            break;
            case 1: addGlints();
            break;
            default:
            break;
        }

        switch(Rand.nextInt(7)) {
            case 0:
            case 1:
            case 2:
                addClouds();
            break;
            case 3: addRipples();
            break;
            case 4: addDots();
            break;
            case 5: addBands();
            break;
            case 6: addWaveLines();
            break;
            default:
            break;
        }
        
        scatterStamps();
    }

    /**
     * Strip names are a prefix plus paletteIndex, so this must be called again after any change to
     * paletteIndex.
     */
    public final void loadStrips() {
        groundStrip = SpriteSheet.load("ug"+paletteIndex,4,1);
        swayStrip = SpriteSheet.load("sw"+paletteIndex,2,1);
    }

    /**
     * Disposes the projectile, bombs and worms, nulls them, then disposes this object. update and
     * paint index worms and bombs directly, so they must not run afterwards.
     */
    public final void release() {
        if (projectile != null)
            projectile.dispose();
        projectile = null;
        if (bombs != null) {
            for (int i = 0; i < bombs.length; i++)
                bombs[i].dispose();
            bombs = null;
        }
        if (worms != null) {
            for (int i = 0; i < worms.length; i++)
                worms[i].dispose();
            worms = null;
        }
        dispose();
    }

    /**
     * Paints a circle in the sky color, which matches pixel, so isOpaque then reports the area as
     * empty; this is how holes are cut. The added alpha bits do not change the color, since
     * setColor ignores the high byte.
     */
    public final void drawCircle(int x, int y, int r) {
        fillCircle(x, y, r, 0xff000000|accentColors[paletteIndex][0]);
    }

    /**
     * Same sky-colored drawing as drawCircle, so the line reads as empty to isOpaque.
     */
    public final void drawLineDefault(int startX, int startY, int endX, int endY) {
        drawLineColor(startX, startY, endX, endY, 0xff000000|accentColors[paletteIndex][0]);
    }

    /**
     * Once per tick, steps the worms, then the bombs, then any projectile, then may reroll the
     * wind and moves the clouds.
     */
    public final void update() {
        //update the worms' behavior
        for (int i = 0; i < worms.length; i++) {
            worms[i].update();
        }

        //update the bombs' position
        for (int i = 0; i < bombs.length; i++) {
            bombs[i].update();
        }

        if (projectile != null) {
            projectile.update();
        }

        // The wind changes only on ticks divisible by 150 and only while no projectile exists, so
        // it stays fixed while a shot is in flight.
        if (Game.instance.tickCount%150==0 && projectile == null)
            windSpeed = -10 + Rand.nextInt(21);

        if (windSpeed != 0) {
            //scroll the clouds - pick new ones if they've gone off screen
            for (int j = 0; j < puffs.length; j+=4) {
                // Clouds move one pixel per tick whatever the wind's magnitude.
                if (windSpeed > 0)
                    puffs[j+0]++;
                else
                    puffs[j+0]--;
                // Wraps clouds around the world. With the 300-wide scene and 150-wide clouds, the
                // right limit is (300+557)/2 = 428 and the left limit is (300-557)/2 - 150 = -278.
                // A cloud passing 428 restarts at -128-150 = -278, and one passing below -278
                // restarts at 428. Its new y lies above the scene, between -scrollY and about
                // -scrollY/2.
                if (puffs[j+0]>(sceneWidth+worldWidth)/2) {
                    puffs[j+0] = -scrollX-cloudImages[puffs[j+PUFF_CLOUD_IDX]].getWidth();
                    puffs[j+1] = -scrollY+Rand.nextInt(scrollY)/2;
                } else if (puffs[j+0]<(sceneWidth-worldWidth)/2-cloudImages[puffs[j+PUFF_CLOUD_IDX]].getWidth()) {
                    puffs[j+0] = (sceneWidth+worldWidth)/2;
                    puffs[j+1] = -scrollY+Rand.nextInt(scrollY)/2;
                }
            }
        }
    }

    /**
     * Draws back to front: sky fill, clouds, ground strip, scene image, dead worms, bombs, live
     * worms, then the projectile. This puts live worms above the bombs and dead worms below them.
     * A scene point lands on screen at camera.centerX plus its x minus camera.viewX, and likewise
     * for y.
     */
    public final void paint(Graphics g, MapView camera) {
        g.setColor(accentColors[paletteIndex][0]);
        g.fillRect(camera.x, camera.y, camera.width, camera.height);
        for(int j=0;j< puffs.length; j+=4) {
            g.drawImage(cloudImages[puffs[j+PUFF_CLOUD_IDX]],
                        camera.centerX+puffs[j+PUFF_X_OFFSET]-camera.viewX,
                        camera.centerY+puffs[j+PUFF_Y_OFFSET]-camera.viewY,
                        g.TOP|g.LEFT);
        }
        // The ground strip is tiled beneath the scene only when the scene's bottom edge is above
        // the camera's bottom. Tiles run from the scene's left edge to the view width, and the
        // frame (tickCount/10)%4 changes every ten ticks.
        if (camera.centerY-camera.viewY+sceneHeight < camera.height) {
            int stripWidth = groundStrip.width;
            for (int stripX = camera.centerX-camera.viewX; stripX < camera.width; stripX += stripWidth)
                groundStrip.drawFrame(g, stripX, camera.centerY-camera.viewY+sceneHeight, (Game.instance.tickCount/10)%4, 0);
        }
        g.drawImage(scenery, camera.centerX-camera.viewX, camera.centerY-camera.viewY, g.TOP|g.LEFT);
        for (int i = 0; i < worms.length; i++) {
            if (worms[i].dead)
                worms[i].paint(g,camera);
        }
        for (int i = 0; i < bombs.length; i++) {
            bombs[i].render(g, camera);
        }
        for (int i = 0; i < worms.length; i++) {
            if (!worms[i].dead)
                worms[i].paint(g,camera);
        }
        if (projectile != null)
            projectile.render(g, camera);
    }

    /**
     * Renders three cloud images, each half the scene wide and a third of the ground tall (150 by
     * 42 for the 128-pixel ground), then spreads five puffs across the world.
     */
    private void initPuffs() {
        int cloudWidth = sceneWidth/2;
        int cloudHeight = (sceneHeight-horizonY)/3;
        for (int i = 0; i < cloudImages.length; i++) {
            cloudImages[i] = Image.createImage(cloudWidth, cloudHeight);
            Graphics cloudG = cloudImages[i].getGraphics();
            cloudG.setColor(accentColors[paletteIndex][0]);
            cloudG.fillRect(0,0,cloudWidth,cloudHeight);
            drawRidge(cloudG, cloudImages[i].getWidth(), cloudImages[i].getHeight());
        }

        // puffSpacing is the puff count, 20/4 = 5. With the 557-wide world, x starts at
        // 150-278-150 = -278 and steps by (557+150)/5 = 141. That gives -278, -137, 4, 145 and
        // 286, each moved left by Rand.nextInt(27), since 557/20 is 27.
        int puffSpacing = puffs.length/4;
        int x = sceneWidth/2-worldWidth/2-cloudWidth;
        int cloudSpacing = (worldWidth+cloudWidth)/puffSpacing;
        for (int i = 0; i < puffs.length; i+=4) {
            puffs[i+PUFF_X_OFFSET] = x - Rand.nextInt(worldWidth/(4*puffSpacing));
            puffs[i+PUFF_Y_OFFSET] = -scrollY+Rand.nextInt(scrollY)/2;
            puffs[i+PUFF_SPEED_MULT] = 1;
            puffs[i+PUFF_CLOUD_IDX] = Rand.nextInt(cloudImages.length);
            x += cloudSpacing;
        }
    }

    /**
     * Builds up to 20 (x, y, radius) triples left to right across the image, each radius driven by
     * Trig.sin of its position. It then draws them in three passes with the three cloudColors,
     * jittering the later passes so the layers offset each other.
     */
    private void drawRidge(Graphics g, int width, int height) {
        int[] ridgeVertices = new int[60];

        int x = 0;
        int finalX; //the real final x point for the sine table
        int lastX = 0;
        int y;
        int lastY = 0;

        for (int i = 0; i < ridgeVertices.length; i+=3) {
            // Each centre moves right by the previous radius plus a quarter of the new one, so
            // neighbouring circles overlap.
            finalX = x + lastX;
            y = (height*Trig.sin(finalX*180/width))/381+1;
            // The radius is y plus y/16 minus Rand.nextInt(y/8+1), so it stays within about y/16
            // of y.
            lastX = y - (-y/16 + Rand.nextInt(y/8+1));
            x = finalX + lastX/4;
            // Stops once a circle would pass the right edge; an x of 1000 marks that slot
            // offscreen, and later slots stay zero.
            if (x+lastX > width) {
                ridgeVertices[i] = 1000;//end array with a an x value that will be offscreen
                break;
            }
            // Vertical centre falls between 3/8 and 5/8 of the image height.
            lastY = height/2 - height/8 + Rand.nextInt(height/4);
            ridgeVertices[i]=x;
            ridgeVertices[i+1]=lastY;
            ridgeVertices[i+2]=lastX;
        }
        
        
        int xOffset = 0;
        int yOffset = 0;
        int arcOffset = 0;
        // Pass 0 draws the circles as computed; pass 1 shifts each up and left by 1 or 2 pixels;
        // pass 2 shifts by -2 to 0 on each axis and shrinks the radius by 2 to 5.
        for (int j = 0; j < cloudColors.length; j++) {
            g.setColor(cloudColors[j]);
            for (int i = 0; i < ridgeVertices.length; i+=3) {
                xOffset = 0;
                yOffset = 0;
                arcOffset = 0;
                switch(j) {
                    case 0:break;
                    case 1:
                        xOffset = -1-Rand.nextInt(2);
                        yOffset = -1-Rand.nextInt(2);
                    break;
                    case 2:
                        xOffset = -2+Rand.nextInt(3);
                        yOffset = -2+Rand.nextInt(3) ;
                        arcOffset = -2 - Rand.nextInt(4);
                    break;
                    default:break;
                }
                Trig.drawCircle(g,ridgeVertices[i + 0] + xOffset,ridgeVertices[i + 1] + yOffset,ridgeVertices[i + 2] + arcOffset);
            }
        }
    }

    //place a random number of bombs over the ground area
    private void spawnBombs() {
        // Places 4 plus Rand.nextInt(4) bombs at random points in the ground band.
        int count = 4 + Rand.nextInt(4);
        bombs = new Bomb[count];
        for (int i = 0; i < count; i++) {
            bombs[i] = new Bomb(Rand.nextInt(sceneWidth), horizonY + Rand.nextInt(sceneHeight-horizonY));
            bombs[i].attach(Game.instance.network);
        }
    }

    //check if this point intersects the scenery (because pixel is not the same color as sky)
    final boolean isOpaque(int x, int y) {
        // Points outside the scene count as empty. Otherwise the single pixel read into pixels[0]
        // counts as solid unless it equals the stored sky color, so ground, blobs and stamps are
        // solid but sky-colored holes are not.
        if (x < 0 || y < 0 || x >= sceneWidth || y >= sceneHeight) return false;
        scenery.getRGB(pixels, 0, sceneWidth, x, y, 1, 1);
        if (pixels[0] == pixel)
            return false;
        else
            return true;
    }

    /**
     * With a rectangle of {left, top, right, bottom} the test is strictly inside, so points on its
     * edges miss. With null it falls back to isOpaque, which lets traceLine hit either a box or
     * the scenery.
     */
    final boolean insideBox(int x, int y, int[] boundingRect) {
        if (boundingRect != null){
            if ((x > boundingRect[0] && x < boundingRect[2] && y > boundingRect[1] && y < boundingRect[3]))
                return true;
            else
                return false;
        } else
            return isOpaque(x,y);
    }

    //find the first solid point on the line from (startX,startY) towards (endX,endY)
    final boolean traceLine(int startX, int startY, int endX, int endY, int[] boundingRect, int[] output) {
        //if the start position is solid all we really care about is where it is
        if (boundingRect != null){
            // The start is tested first, so a line beginning inside something returns the start
            // itself. output needs at least two elements and gets the contact point only when true
            // is returned.
            if (insideBox(startX, startY, boundingRect)){
                output[0] = startX;
                output[1] = startY;
                return true;
            }
        } else if (isOpaque(startX, startY)){
            output[0] = startX;
            output[1] = startY;
            return true;
        }

        //otherwise we have work to do to find the closest scenery contact point on the line
        int dx = endX-startX;
        // dy is made positive, with its sign kept in yi; dx keeps its sign, which later chooses
        // between stepping right and stepping left.
        int dy = endY-startY;
        int yi = 1;

        //keep dy positive and step y by yi instead
        if (dy < 0) {
            yi = -1;
            dy = -dy;
        }

        int D;
        int adx;
        int ady;
        boolean check_x_values = false;
        //if the slope is steeper than 45 degrees we need to switch the x and y values
        int temp = 0;
        // For steep lines the axes swap: dx then holds the count of y steps, and dy holds the
        // original dx, whose sign picks the x direction in the steep branches.
        if (Math.abs(dx) < Math.abs(dy)) {
            temp = dx;
            dx = dy;
            dy = temp;
            check_x_values = true;
        }
        int x = 0;
        int y = 0;
        //otherwise do vanilla bresenham's algo
        if (!check_x_values) {
            int x2;
            // Shallow, rightward case, using classic Bresenham: one x step per loop and a y step
            // whenever D is positive. Tracing (0,0) to (4,2): D starts at 0, and the points tested
            // are (1,0), (2,1), (3,1) and (4,2). The end point itself is tested, and false comes
            // on the next loop.
            if (0 < dx) {
              D = (2 * dy) - dx;
              x2 = dx;
              do {
                 if (x >= x2) {
                    //we got to the end of the line
                    return false;
                 }
                 //increase x
                 else {
                    if ( D > 0) {
                       //increase y
                       y += yi;
                       D += (-2 * dx);
                    }
                    D += 2 * dy;
                    x++;
                 }
              } while (!insideBox(startX + x,startY + y, boundingRect));

            } else {
                // Shallow, leftward case, which also covers a zero dx. Absolute values drive the
                // error term, and points are tested at startX - x. A zero-length line returns
                // false at once, since x2 is 0.
                adx = Math.abs(dx);
                ady = Math.abs(dy);
                D = (2 * ady) - adx;
                x2 = adx;
                do {
                   if (x >= x2) {
                      //we got to the end of the line
                      return false;
                   }
                   //step x backwards
                   else {
                      if ( D > 0) {
                         //increase y
                         y += yi;
                         D += (2 * (ady - adx));
                      } else {
                          D += 2 * ady;
                      }
                      x++;
                   }
                } while (!insideBox(startX - x,startY + y, boundingRect));
                output[0] = startX - x;
                output[1] = startY + y;
                return true;
            }
        } else {
            //x steps forwards
            if (dy > 0) {
                // Steep, rightward case: y drives the walk until |y| reaches the original |dy|,
                // now held in dx, and x steps whenever D is positive. A hit falls through to the
                // shared output at the end.
                D = (2 * dy) - dx;
                do {
                   if (Math.abs(y) >= dx) {
                      //we got to the end of the line
                      return false;
                   }
                   //step y
                   else {
                      if ( D > 0) {
                         x++;
                         D += (2 * (dy - dx));
                      } else {
                          D += 2 * dy;
                      }
                      y += yi;
                   }
                } while (!insideBox(startX + x,startY + y, boundingRect));
            } else {
             //x steps backwards

                int adxa = Math.abs(dx);
                int adya = Math.abs(dy);
                // Steep, leftward or vertical case. When the original dx is 0, adya is 0, so Da
                // never becomes positive and the walk goes straight up or down. This branch writes
                // its hit inside the loop.
                int Da = (2 * adya) - adxa;
                while (Math.abs(y) < adxa) {
                   if (Da > 0) {
                      x++;
                      Da += (2 * (adya - adxa));
                   } else {
                       Da += 2 * adya;
                   }
                   y += yi;
                   if (insideBox(startX - x,startY + y, boundingRect)) {
                        output[0] = startX - x;
                        output[1] = startY + y;
                        return true;
                   }
                }
                return false;
            }
        }
        // Reached only from the two rightward branches, which leave their loops on a hit.
        output[0] = startX + x;
        output[1] = startY + y;
        return true;
    }

    /**
     * Writes the first three elements; setPalette uses it to fill cloudColors.
     */
    private void setRect(int[] rect, int first, int second, int third) {
        rect[0] = first;
        rect[1] = second;
        rect[2] = third;
    }
    /**
     * Picks one of four fixed sets of three ARGB cloud colors; an index outside 0 to 3 leaves
     * cloudColors as it was.
     */
    private void setPalette() {
        switch(cloudPaletteIndex) {
            case 0:
                setRect(cloudColors, -1, -16728077, -9447437);
            break;
            case 1:
                setRect(cloudColors, -197460, -3815285, -2565212);
            break;
            case 2:
                setRect(cloudColors, -1, -5985875, -6572335);
            break;
            case 3:
                setRect(cloudColors, -197460, -1149116, -2250104);
            break;
            default:
            break;
        }
    }

    /**
     * Draws into the scene image and, on a networked server, records the call, adding one
     * DrawCommand to both recordedOps and drawLog. The method is synchronized so drawing and
     * recording cannot interleave with writeSelected enumerating and resetting the vectors.
     */
    public final synchronized void fillCircle(int x, int y, int r, int color) {
        sceneG.setColor(color);
        sceneG.fillArc(x-r, y-r, 2*r, 2*r, 0, 360);
        if (recordedOps == null) return;
        // A record holds a kind (0 circle, 1 stamp, 2 line) and five int arguments. A circle
        // leaves argFour at 0 and a stamp leaves argFour and argFive at 0, yet writeTo writes all
        // six ints, so each record is 24 bytes.
        DrawCommand dc = new DrawCommand() {
            int kind;
            int argOne;
            int argTwo;
            int argThree;
            int argFour;
            int argFive;
            public final void setCircle(int x, int y, int radius, int color) { this.kind = 0; this.argOne = x; this.argTwo = y; this.argThree = radius; this.argFive = color; }
            public final void setStamp(int x, int y, int stampIndex) { this.kind = 1; this.argOne = x; this.argTwo = y; this.argThree = stampIndex; }
            public final void setLine(int wx, int wy, int wPivotX, int wPivotY, int w4) { this.kind = 2; this.argOne = wx; this.argTwo = wy; this.argThree = wPivotX; this.argFour = wPivotY; this.argFive = w4; }
            // replay calls back into this Scenery's drawing methods, so wherever recordedOps is
            // non-null the replayed call is recorded again.
            public final void replay() {
                switch (kind) {
                    case 0: fillCircle(argOne, argTwo, argThree, argFive); break;
                    case 1: drawStamp(argOne, argTwo, argThree); break;
                    case 2: drawLineColor(argOne, argTwo, argThree, argFour, argFive); break;
                }
            }
            public final void readFrom(DataInputStream in) throws IOException {
                kind = in.readInt();
                argOne = in.readInt();
                argTwo = in.readInt();
                argThree = in.readInt();
                argFour = in.readInt();
                argFive = in.readInt();
            }
            public final void writeTo(DataOutputStream out) throws IOException {
                out.writeInt(kind);
                out.writeInt(argOne);
                out.writeInt(argTwo);
                out.writeInt(argThree);
                out.writeInt(argFour);
                out.writeInt(argFive);
            }
        };
        dc.setCircle(x, y, r, color);
        recordedOps.addElement(dc);
        drawLog.addElement(dc);
    }

    /**
     * Draws frame i of sprite sheet 3 with its bottom centre at (x, y): its left edge is x minus
     * half the sheet width and its top is y minus the sheet height.
     */
    public final synchronized void drawStamp(int x, int y, int i) {
        Game.instance.app.spriteSheets[3].drawFrame(sceneG, x-(Game.instance.app.spriteSheets[3].width>>1), y-Game.instance.app.spriteSheets[3].height, i, 0);
        if (recordedOps == null) return;

        DrawCommand dc = new DrawCommand() {
            int kind;
            int argOne;
            int argTwo;
            int argThree;
            int argFour;
            int argFive;
            public final void setCircle(int x, int y, int radius, int color) { this.kind = 0; this.argOne = x; this.argTwo = y; this.argThree = radius; this.argFive = color; }
            public final void setStamp(int x, int y, int stampIndex) { this.kind = 1; this.argOne = x; this.argTwo = y; this.argThree = stampIndex; }
            public final void setLine(int wx, int wy, int wPivotX, int wPivotY, int w4) { this.kind = 2; this.argOne = wx; this.argTwo = wy; this.argThree = wPivotX; this.argFour = wPivotY; this.argFive = w4; }
            public final void replay() {
                switch (kind) {
                    case 0: fillCircle(argOne, argTwo, argThree, argFive); break;
                    case 1: drawStamp(argOne, argTwo, argThree); break;
                    case 2: drawLineColor(argOne, argTwo, argThree, argFour, argFive); break;
                }
            }
            public final void readFrom(DataInputStream in) throws IOException {
                kind = in.readInt();
                argOne = in.readInt();
                argTwo = in.readInt();
                argThree = in.readInt();
                argFour = in.readInt();
                argFive = in.readInt();
            }
            public final void writeTo(DataOutputStream out) throws IOException {
                out.writeInt(kind);
                out.writeInt(argOne);
                out.writeInt(argTwo);
                out.writeInt(argThree);
                out.writeInt(argFour);
                out.writeInt(argFive);
            }
        };
        dc.setStamp(x, y, i);
        recordedOps.addElement(dc);
        drawLog.addElement(dc);
    }

    /**
     * Same draw-then-record pattern as fillCircle, storing both end points and the color.
     */
    public final synchronized void drawLineColor(int startX, int startY, int endX, int endY, int color) {
        sceneG.setColor(color);
        sceneG.drawLine(startX, startY, endX, endY);
        if (recordedOps == null) return;
        DrawCommand dc = new DrawCommand() {
            int kind;
            int argOne;
            int argTwo;
            int argThree;
            int argFour;
            int argFive;
            public final void setCircle(int x, int y, int radius, int color) { this.kind = 0; this.argOne = x; this.argTwo = y; this.argThree = radius; this.argFive = color; }
            public final void setStamp(int x, int y, int stampIndex) { this.kind = 1; this.argOne = x; this.argTwo = y; this.argThree = stampIndex; }
            public final void setLine(int wx, int wy, int wPivotX, int wPivotY, int w4) { this.kind = 2; this.argOne = wx; this.argTwo = wy; this.argThree = wPivotX; this.argFour = wPivotY; this.argFive = w4; }
            public final void replay() {
                switch (kind) {
                    case 0: fillCircle(argOne, argTwo, argThree, argFive); break;
                    case 1: drawStamp(argOne, argTwo, argThree); break;
                    case 2: drawLineColor(argOne, argTwo, argThree, argFour, argFive); break;
                }
            }
            public final void readFrom(DataInputStream in) throws IOException {
                kind = in.readInt();
                argOne = in.readInt();
                argTwo = in.readInt();
                argThree = in.readInt();
                argFour = in.readInt();
                argFive = in.readInt();
            }
            public final void writeTo(DataOutputStream out) throws IOException {
                out.writeInt(kind);
                out.writeInt(argOne);
                out.writeInt(argTwo);
                out.writeInt(argThree);
                out.writeInt(argFour);
                out.writeInt(argFive);
            }
        };
        dc.setLine(startX, startY, endX, endY, color);
        recordedOps.addElement(dc);
        drawLog.addElement(dc);
    }

    //make a stream to send to whomever requests our scenery
    public final synchronized void writeOps(DataOutputStream out) throws IOException {
        // Sends only the commands recorded since the last delta was written.
        writeSelected(out, false);
    }

    //Send the state of the object.
    public final synchronized void writeSelected(DataOutputStream out, boolean toAllPlayers) throws IOException {
        // Stream layout is windSpeed, the command count, then six ints per command, so three
        // commands make 4+4+72 = 80 bytes; readOps reads exactly this layout.
        out.writeInt(windSpeed);
        // For all players the full drawLog is sent, and it is never cleared. Otherwise recordedOps
        // is sent and then replaced by a new empty vector, so each delta goes out once.
        Vector useMe = toAllPlayers ? drawLog : recordedOps;
        out.writeInt(useMe.size());
        Enumeration e = useMe.elements();
        DrawCommand dc;
        while(e.hasMoreElements()) {
            dc = (DrawCommand)e.nextElement();
            dc.writeTo(out);
        }
        if (!toAllPlayers) recordedOps = new Vector();
    }

    //create scenery from data received from server
    public final void readOps(DataInputStream in) throws IOException {
        // Reads the layout that writeSelected produces. One DrawCommand object is reused for every
        // record and replayed at once, so nothing is kept. A count of zero or below draws nothing.
        windSpeed = in.readInt();
        int count = in.readInt();
        DrawCommand dc = new DrawCommand() {
            int kind;
            int argOne;
            int argTwo;
            int argThree;
            int argFour;
            int argFive;
            public final void setCircle(int x, int y, int radius, int color) { this.kind = 0; this.argOne = x; this.argTwo = y; this.argThree = radius; this.argFive = color; }
            public final void setStamp(int x, int y, int stampIndex) { this.kind = 1; this.argOne = x; this.argTwo = y; this.argThree = stampIndex; }
            public final void setLine(int wx, int wy, int wPivotX, int wPivotY, int w4) { this.kind = 2; this.argOne = wx; this.argTwo = wy; this.argThree = wPivotX; this.argFour = wPivotY; this.argFive = w4; }
            public final void replay() {
                switch (kind) {
                    case 0: fillCircle(argOne, argTwo, argThree, argFive); break;
                    case 1: drawStamp(argOne, argTwo, argThree); break;
                    case 2: drawLineColor(argOne, argTwo, argThree, argFour, argFive); break;
                }
            }
            public final void readFrom(DataInputStream in) throws IOException {
                kind = in.readInt();
                argOne = in.readInt();
                argTwo = in.readInt();
                argThree = in.readInt();
                argFour = in.readInt();
                argFive = in.readInt();
            }
            public final void writeTo(DataOutputStream out) throws IOException {
                out.writeInt(kind);
                out.writeInt(argOne);
                out.writeInt(argTwo);
                out.writeInt(argThree);
                out.writeInt(argFour);
                out.writeInt(argFive);
            }
        };
        for (int h = 0; h < count; h++) {
            dc.readFrom(in);
            dc.replay();
        }
    }

    //scatter pairs of overlapping circles in random colors from the palette range
    private void addSparkles() {
        int redMin, greenMin, blueMin, rang, gang, bang;
        int color;
        // Each channel is the smaller palette value plus Rand.nextInt of the difference between
        // the two. With palette 1, red starts at 132 within a span of 96 and green starts at 123
        // within a span of 70.
        redMin = Math.min(palettes[paletteIndex][0][0],palettes[paletteIndex][1][0]);
        greenMin = Math.min(palettes[paletteIndex][0][1],palettes[paletteIndex][1][1]);
        blueMin = Math.min(palettes[paletteIndex][0][2],palettes[paletteIndex][1][2]);
        rang = Math.abs(palettes[paletteIndex][0][0]-palettes[paletteIndex][1][0]);
        gang = Math.abs(palettes[paletteIndex][0][1]-palettes[paletteIndex][1][1]);
        bang = Math.abs(palettes[paletteIndex][0][2]-palettes[paletteIndex][1][2]);

        for (int i = 0; i < 25; i++) {
            int sectionMinX = Rand.nextInt(sceneWidth);
            int sectionMinY = horizonY+Rand.nextInt(sceneHeight-horizonY);
            int largeRaySize = 5+Rand.nextInt(10);

            // Addition binds tighter than shift, so each channel's whole sum is shifted into
            // place.
            color = (redMin + Rand.nextInt(rang) << 16) + (greenMin + Rand.nextInt(gang) << 8) + (blueMin + Rand.nextInt(bang));
            fillCircle(sectionMinX, sectionMinY, largeRaySize, color);

            // A second circle of the same color, moved right and down by up to 3 pixels and shrunk
            // by up to 4, thickens the first; a radius of zero or less is skipped.
            int smallX = sectionMinX+Rand.nextInt(4);
            int smallY = sectionMinY+Rand.nextInt(4);
            int smallRaySize = largeRaySize - Rand.nextInt(5);
            if (smallRaySize > 0)
                fillCircle(smallX, smallY, smallRaySize, color);
        }
    }

    //scatter pairs of overlapping circles in random colors from the palette range
    private void addGlints() {
        int redMin, greenMin, blueMin, rang, gang, bang;
        int color;
        // Same channel ranges and circle pairs as addSparkles.
        redMin = Math.min(palettes[paletteIndex][0][0],palettes[paletteIndex][1][0]);
        greenMin = Math.min(palettes[paletteIndex][0][1],palettes[paletteIndex][1][1]);
        blueMin = Math.min(palettes[paletteIndex][0][2],palettes[paletteIndex][1][2]);
        rang = Math.abs(palettes[paletteIndex][0][0]-palettes[paletteIndex][1][0]);
        gang = Math.abs(palettes[paletteIndex][0][1]-palettes[paletteIndex][1][1]);
        bang = Math.abs(palettes[paletteIndex][0][2]-palettes[paletteIndex][1][2]);

        for (int i = 0; i < 25; i++) {
            int sectionMinX = Rand.nextInt(sceneWidth);
            int sectionMinY = horizonY+Rand.nextInt(sceneHeight-horizonY);
            int largeRaySize = 5+Rand.nextInt(10);

            color = (redMin + Rand.nextInt(rang) << 16) + (greenMin + Rand.nextInt(gang) << 8) + (blueMin + Rand.nextInt(bang));
            fillCircle(sectionMinX, sectionMinY, largeRaySize, color);

            int smallX = sectionMinX+Rand.nextInt(4);
            int smallY = sectionMinY+Rand.nextInt(4);
            int smallRaySize = largeRaySize - Rand.nextInt(5);
            if (smallRaySize > 0)
                fillCircle(smallX, smallY, smallRaySize, color);
        }
    }

    //a band of circles along the horizon plus clusters at both edges
    private void addClouds() {
        // These circles are sky-colored, so they cut holes. There are 30 within the top sixth of
        // the ground (21 pixels for the 128-pixel ground) and 20 at each side edge. The side
        // circles reach up to 5 pixels beyond the scene and two thirds of the way down the ground.
        for (int i = 0; i < 30; i++){
            drawCircle(Rand.nextInt(sceneWidth), horizonY+Rand.nextInt((sceneHeight-horizonY)/6),10+Rand.nextInt(10));
        }
        for (int i = 0; i < 20; i++){
            drawCircle(Rand.nextInt(sceneWidth/8)-5, horizonY+Rand.nextInt(2*(sceneHeight-horizonY)/3),5+Rand.nextInt(5));
        }
        for (int i = 0; i < 20; i++){
            drawCircle(sceneWidth-Rand.nextInt(sceneWidth/8)+5, horizonY+Rand.nextInt(2*(sceneHeight-horizonY)/3),5+Rand.nextInt(5));
        }
    }

    //a grid of small circles, 8 per row
    private void addRipples() {
        // With the 128-pixel ground and 300-wide scene, rows fall every 16 pixels from the horizon
        // to 80 below it, giving 6 rows. Columns fall every 37 pixels from 0 to 296, giving 9 per
        // row, and radii are 3 plus Rand.nextInt(8).
        for (int j = horizonY; j < horizonY+3*(sceneHeight-horizonY)/4; j+=(sceneHeight-horizonY)/8) {
            for (int i = 0; i <= sceneWidth; i+=sceneWidth/8){
                drawCircle(i, j, Rand.nextInt(sceneWidth/35)+3);
            }
        }
    }

    //fill in an area with various scattered dots
    private void addDots() {
        // Fifty holes anywhere in the top three quarters of the ground, each of radius 3 plus
        // Rand.nextInt(12).
        for (int i = 0; i < 50; i++)
            drawCircle(Rand.nextInt(sceneWidth), horizonY+Rand.nextInt(3*(sceneHeight-horizonY)/4),Rand.nextInt(sceneWidth/25)+3);
    }

    //a sparse grid of small circles, 3 per row
    private void addBands() {
        // Rows every 21 pixels, from 0 to 84 below the horizon (5 rows), and columns at 0, 100,
        // 200 and 300 (4 per row) for the default sizes.
        for (int j = horizonY; j < horizonY+3*(sceneHeight-horizonY)/4; j+=(sceneHeight-horizonY)/6) {
            for (int i = 0; i <= sceneWidth; i+=sceneWidth/3){
                drawCircle(i, j, Rand.nextInt(sceneWidth/35)+3);
            }
        }
    }

    //rows of small circles following a sine wave
    private void addWaveLines() {
        // Rows every 25 pixels, from 0 to 75 below the horizon (4 rows), and columns every 10
        // pixels (31 per row). Each circle is moved by Trig.sin(i*3)/30 and sized 2 plus
        // Rand.nextInt(6).
        for (int j = horizonY; j < horizonY+3*(sceneHeight-horizonY)/4; j+=(sceneHeight-horizonY)/5) {
            for (int i = 0; i <= sceneWidth; i+=sceneWidth/30){
                drawCircle(i, j+Trig.sin(i*3)/30, Rand.nextInt(sceneWidth/50)+2);
            }
        }
    }

    //stacks of shrinking dark circles at random spots on the ground
    private void addBlobs() {
        // Draws Rand.nextInt(20) clusters, possibly none. Each cluster has 3 to 12 dark circles,
        // every one a pixel further right and down, with radius (m - i)/2 for a fresh m from
        // Rand.nextInt(60). Each color channel is 20 plus Rand.nextInt(40).
        int scratchInt;
        scratchInt = Rand.nextInt(20);
        for (int j = 0; j < scratchInt; j++) {
            int minX = Rand.nextInt(sceneWidth);
            int minY = horizonY+Rand.nextInt(sceneHeight-horizonY);
            int depth = 3+Rand.nextInt(10);

            for (int i = 0; i < depth; i++) {
                int m = Rand.nextInt(sceneWidth/5);
                int red = 20+Rand.nextInt(40);
                int gre = 20+Rand.nextInt(40);
                int blu = 20+Rand.nextInt(40);

                int color = (red << 16) + (gre << 8) + blu;

                fillCircle(minX+i, minY+i, (m-i)/2, color);
            }
        }
    }

    //fill the sky with the background color and shade the ground with a vertical gradient between the palette's two colors
    private void paintGradient() {
        int[] row = new int[sceneWidth];
        int vTopColor = 0;
        int vBottomColor = 0;

        for (int y = 0; y < horizonY; y++) {
            // Sky rows are set entirely to pixel; the getRGB read only fills the buffer before it
            // is overwritten.
            scenery.getRGB(row, 0, sceneWidth, 0, y, sceneWidth, 1);
            for (int x = 0; x < sceneWidth; x++)
                row[x] = pixel;
            sceneG.drawRGB(row, 0, sceneWidth, 0, y, sceneWidth, 1, true);
        }
        for (int y = 0; y < sceneHeight-horizonY; y++) {

            scenery.getRGB(row, 0, sceneWidth, 0, horizonY+y, sceneWidth, 1);
            // Weights are in 1/256 steps: the top weight is (groundHeight - y)*256/groundHeight
            // and the bottom weight is y*256/groundHeight. On the 128-pixel ground at y = 64 both
            // weights are 128, so palette 0's red is 144*128>>8 = 72. At y = 0 the row is the pure
            // top color.
            int vInverse = (sceneHeight-horizonY-y)<<8;
            int vDistance = y<<8;

            vTopColor = vInverse/(sceneHeight-horizonY);
            vBottomColor = vDistance/(sceneHeight-horizonY);
            for (int x = 0; x < sceneWidth; x++) {
                // Keeps each pixel's alpha from the row read back and replaces its RGB with the
                // blend.
                row[x] = ((row[x]>>24)&0xff)<<24
                    | (((palettes[paletteIndex][0][0]*vTopColor)>>8)+((palettes[paletteIndex][1][0]*vBottomColor)>>8)) << 16
                    | (((palettes[paletteIndex][0][1]*vTopColor)>>8)+((palettes[paletteIndex][1][1]*vBottomColor)>>8)) << 8
                    | ((palettes[paletteIndex][0][2]*vTopColor)>>8)+((palettes[paletteIndex][1][2]*vBottomColor)>>8);
            }
            sceneG.drawRGB(row, 0, sceneWidth, 0, horizonY+y, sceneWidth, 1, true);
            // Yields every 50 rows so other threads can run during the long fill.
            if (y%50 == 49)
                Thread.yield();
        }
    }

    //pick some plant stamps at random and scatter them around the canvas
    protected final void scatterStamps() {
        // Places 5 plus Rand.nextInt(5) stamps, each a random frame of sprite sheet 3 with its
        // base anywhere in the ground; any stamp pixel not in the sky color counts as solid.
        int count = 5+Rand.nextInt(5);
        for (int h = 0; h < count; h++) {
            drawStamp(Rand.nextInt(sceneWidth),
                      horizonY+Rand.nextInt(sceneHeight-horizonY),
                      Rand.nextInt(Game.instance.app.spriteSheets[3].frameCount));
        }
    }

    //initialize the scrollable scenery
    public final void readState(DataInputStream in) throws IOException {
       // Reads the header that writeState writes, then the full op log. horizonY is not sent but
       // taken from the local sprite sheet, so both ends must load the same sheet. Sizes and
       // indices are checked before any buffer is built, because they size images and index the
       // palette arrays.
       sceneWidth = in.readInt();
       sceneHeight = in.readInt();
       paletteIndex = in.readInt();
       cloudPaletteIndex = in.readInt();
       horizonY = Game.instance.app.spriteSheets[3].height;

       if (sceneWidth <= 0 || sceneWidth > 300
           || sceneHeight <= 0 || sceneHeight > 128+Game.instance.app.spriteSheets[3].height)
           throw new IOException("invalid scenery size");
       if (paletteIndex < 0 || paletteIndex >= palettes.length || paletteIndex >= accentColors.length)
           throw new IOException("invalid palette index");
       if (cloudPaletteIndex < 0 || cloudPaletteIndex >= 4)
           throw new IOException("invalid cloud palette index");
       
       // initBuffers must come before readOps, which draws into sceneG; initPuffs follows because
       // it needs worldWidth and scrollY.
       initBuffers();
       readOps(in);
       initPuffs();
    }

    public final synchronized void writeState(DataOutputStream out) throws IOException {
        // Writes the four header ints readState expects, then windSpeed, the count and the whole
        // drawLog; drawLog exists only on a networked server.
        out.writeInt(sceneWidth);
        out.writeInt(sceneHeight);
        out.writeInt(paletteIndex);
        out.writeInt(cloudPaletteIndex);
        writeSelected(out, true);
    }

    public final void removeProjectile() {
        // Expects a projectile to be present. Clearing the field lets update change the wind
        // again.
        projectile.dispose();
        projectile = null;
    }
}

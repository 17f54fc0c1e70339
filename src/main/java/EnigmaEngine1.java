/*
 * Runs a fixed-rate pixel simulation over a row-major int array copied out of a back image each
 * frame. Each pass of run() first applies any deferred resize, waits while paused, then calls
 * processLoop: the updateMain hook, a copy of the raster into pixels, speed sweeps of updateSand,
 * and a copy back. The frame is then drawn scaled, either to the output Graphics or into the front
 * buffer. The neighbour helpers turn an index into adjacent indices, and select() walks them in a
 * selector order that scrambleSelectors and shiftSelectors can permute.
 */
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;


public class EnigmaEngine1 {

    /**
     * Row-major copy of the back image, index y*width + x; it holds current values only between
     * the two raster copies in processLoop.
     */
    public int[] pixels;
    /**
     * Per-pixel channel values, width*height rows of numchan entries; reallocated, and so zeroed,
     * on every resolution or channel-count change.
     */
    public short[][] chdata;
    public BufferedImage buffer;
    public BufferedImage frontbuffer;
    WritableRaster raster;
    public Graphics bg;
    public Graphics bfg;

    public int width = 0, height = 0;
    public int owidth = 0, oheight = 0;
    public int framerate = 30;
    public int speed = 1;
    public int numchan = 4;


    public Graphics out;

    boolean autoout = false;
    boolean interlace = false;
    boolean autoscramble = true;
    public boolean run = false;
    public boolean pause;
    public boolean paused = false;
    /**
     * Each direction is a single bit, so OR-ing them builds the mask passed as dir to select().
     */
    public final int L = 0b00000001;
    public final int R = 0b00000010;
    public final int U = 0b00000100;
    public final int D = 0b00001000;
    public final int UR = 0b00010000;
    public final int UL = 0b00100000;
    public final int DR = 0b01000000;
    public final int DL = 0b10000000;

    interface EnigmaSelector{
        public int select(int pos);
    }

    /**
     * Parallel to selectors: selectorpts[i] is the direction bit of selectors[i], and every
     * reorder below swaps both arrays together to keep that pairing.
     */
    int[] selectorpts;
    EnigmaSelector[] selectors;


    int twidth, theight;
    int towidth, toheight;
    /**
     * Pending deferred change: 0 none, 1 resolution, 2 output size; a newer request overwrites an
     * older unapplied one.
     */
    int todo = 0;

    int f = 0;

    /**
     * Sentinel colours compared against pixel values; ARBIT in select() means any neighbour.
     */
    public int BLANK = 0xff000000 + 0x00000450;
    public int ARBIT = 0xff000000 + 0x00000027;

    int isc = 2;

    public EnigmaEngine1(){
        setResolutionAct(128, 128);

        //select order
        int[] selectorpts = {L, R, U, D, UR, UL, DR, DL};
        EnigmaSelector[] selectors = {
            new EnigmaSelector(){ public int select(int pos){return left(pos);} },
            new EnigmaSelector(){ public int select(int pos){return right(pos);} },
            new EnigmaSelector(){ public int select(int pos){return up(pos);} },
            new EnigmaSelector(){ public int select(int pos){return down(pos);} },
            new EnigmaSelector(){ public int select(int pos){return UR(pos);} },
            new EnigmaSelector(){ public int select(int pos){return UL(pos);} },
            new EnigmaSelector(){ public int select(int pos){return DR(pos);} },
            new EnigmaSelector(){ public int select(int pos){return DL(pos);} },
        };
        this.selectorpts = selectorpts;
        this.selectors = selectors;
    }

    public void setChannelCount(int s){
        numchan = s;
        // Existing channel data is discarded, not copied.
        chdata = new short[width*height][numchan];
    }
    public void setSpeed(int s){
        speed = s;
    }
    public void setInterlace(boolean i){
        interlace = i;
    }

    public Graphics getBackGraphics(){
        return bg;
    }
    public Graphics getFrontGraphics(){
        return bfg;
    }

    public void setOutput(Graphics g){
        out = g;
        autoout = out != null;
    }

    public void setFramerate(int i) {
        framerate = i;
    }

    public void setResolution(int w, int h){
        twidth = w;
        theight = h;
        todo = 1;
    }
    public void setResolutionAct(int w, int h) {
        width = w;
        height = h;
        buffer = null;
        buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        bg = buffer.getGraphics();
        raster = buffer.getRaster();
        pixels = new int[width*height];
        chdata = new short[width*height][numchan];
        // The output is grown to at least the simulation size, e.g. the constructor's 128x128 with
        // owidth 0 sets the output to 128x128.
        if(width>owidth || height>oheight)setOutputSizeAct(width, height);





    }
    public void setOutputSize(int w, int h){
        towidth = w;
        toheight = h;
        todo = 2;
    }
    public void setOutputSizeAct(int w, int h){
        owidth = w;
        oheight = h;
        frontbuffer = null;
        frontbuffer = new BufferedImage(owidth, oheight, BufferedImage.TYPE_INT_RGB);
        bfg = frontbuffer.getGraphics();
        // Shrinking the output below the resolution also shrinks the resolution to match; once the
        // sizes are equal neither check fires again, so the mutual calls stop.
        if(width>owidth || height>oheight)setResolutionAct(w, h);
    }

    public void toScreen(){
        // Scales the whole width x height buffer to owidth x oheight.
        out.drawImage(buffer, 0, 0, owidth, oheight, 0, 0, width, height, null);
    }
    public void handleFrontBuffer(){
    }
    public void todo(){
        if(todo==1){
            setResolutionAct(twidth, theight);
            todo=0;
        }else if(todo==2){
            setOutputSizeAct(towidth, toheight);
            todo=0;
        }
    }

    public void run() {
        run = true;
        long time = System.currentTimeMillis();
        while(run){
            try{
                todo();
                if(pause){System.out.println("paused");paused = true;}
                while(pause){try{Thread.sleep(1);}catch(Exception e){}}
                // Restarting the timer after a pause stops the loop from trying to catch up on the
                // frames missed while paused.
                if(paused){paused=false;time = System.currentTimeMillis();System.out.println("unpaused");}
                processLoop();
                if(autoout){toScreen();
                }else{
                    bfg.drawImage(buffer, 0, 0, owidth, oheight, 0, 0, width, height, null);
                    handleFrontBuffer();
                }
                // The target time advances by a fixed step instead of being reset, so a slow frame
                // shortens the next wait rather than adding drift; at 30 fps the step is 33 ms and
                // the wait ends once 32 ms have passed.
                time += 1000/framerate;
                while(System.currentTimeMillis() - time < 1000/framerate - 1){
                    try{Thread.sleep(1);}catch(InterruptedException e){}
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public void processLoop(){
        updateMain();
        // updateMain runs on the image before this copy, so its drawing is visible to the sweeps;
        // speed 0 still copies but runs no sweep.
        raster.getDataElements(0, 0, width, height, pixels);
        for(int i = 0; i < speed; i++){
            updateSand();
        }
        raster.setDataElements(0, 0, width, height, pixels);
    }

    public void updateSand(){
        // f drives both the alternating row direction and the interlace offsets.
        f++;
        /** sand*/
        if(interlace){
            // With isc 2 each pass visits every other row, starting one row higher on odd f: for
            // height 128, f=1 starts at 125 and f=2 at 126, going upward.
            for(int y = height - 2 - f%isc; y > 0; y -= isc){
                int v;
                if(y%2==0){
                    v = -isc;
                }else{
                    v = isc;
                }
                if(v > 0){
                    // The x offset f/2%2 flips every two frames, so after four frames every cell
                    // of a 2x2 block has been visited.
                    for(int x = f/isc%isc + 1; x < width; x += isc){
                        processSandParticle(y*width + x);
                    }
                }else{
                    for(int x = width - 1 - f/isc%isc; x > 0; x -= isc){
                        processSandParticle(y*width + x);
                    }
                }
            }
        }else{
            // Bottom and top rows are skipped, so down and up neighbours of a visited row stay
            // inside the array.
            for(int y = height - 2; y > 0; y--){
                int v;
                // Odd f sweeps left to right and even f right to left, so sideways movement does
                // not favour one direction.
                if(f%2==0){
                    v = -1;
                }else{
                    v = 1;
                }
                if(v > 0){
                    for(int x = 0; x < width; x++){
                        processSandParticle(y*width + x);
                    }
                }else{
                    for(int x = width - 1; x > -1; x--){
                        processSandParticle(y*width + x);
                    }
                }
            }
        }
    }


    public void updateMain(){
    }


    /**
     * Empty here, so a sweep only changes pixels where this is overridden.
     */
    public void processSandParticle(int i){}


    /**
     * Index arithmetic only; no edge wrapping is handled, so left of x=0 is the last cell of the
     * previous row.
     */
    public int left(int i){
        return i - 1;
    }
    public int up(int i){
        return i - width;
    }
    public int down(int i){
        return i + width;
    }
    public int right(int i){
        return i + 1;
    }
    public int UL(int i){
        return i - width - 1;
    }
    public int UR(int i){
        return i - width + 1;
    }
    public int DR(int i){
        return i + width + 1;
    }
    public int DL(int i){
        return i + width - 1;
    }

    // first neighbour in an allowed direction holding the searched pixel, or -1
    public int select(int j, int search, int dir){
        int loc = -1;
        if(search==ARBIT){
            return selectors[0].select(j);
        }
        for(int i = 0; i < selectors.length; i++){
            if((dir&selectorpts[i])==selectorpts[i]&&(loc = selectors[i].select(j))>0&&pixels[loc]==search)return loc;
        }
        return -1;
    }

    public void scrambleSelectors(){
        double action = Math.random();

        // In 80% of calls the order is left as it is.
        if(action < 0.8)return;
        int i = (int)(Math.random()*selectors.length);
        int pointer = selectorpts[i];
        EnigmaSelector selector = selectors[i];
        // The two indexes can coincide, in which case the swap changes nothing.
        int index = (int)(Math.random()*selectors.length);
        selectorpts[i] = selectorpts[index];
        selectors[i] = selectors[index];
        selectorpts[index] = pointer;
        selectors[index] = selector;
    }

    public void shiftSelectors(){
        // Rotates both arrays left by one, so the first direction tried moves to the end.
        int pointer = selectorpts[0];
        EnigmaSelector selector = selectors[0];
        for(int i = 1; i < selectors.length; i++){
            selectorpts[i-1] = selectorpts[i];
            selectors[i-1] = selectors[i];
        }
        selectorpts[selectorpts.length-1] = pointer;
        selectors[selectors.length-1] = selector;
    }

    public boolean chance(double d){
        return((Math.random()<d)?true:false);
    }

}

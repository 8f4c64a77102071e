import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    // === CORE INSTANCES ===
    public static Main         instance;
    public static Graphics      g;

    public static int          W;
    public static int          H;

    // === GAME STATE ===
    private static boolean     FIRST         = true;
    public static int          KEY           = -1;
    private static boolean     AUDIO_ON;
    private static boolean     SOUND_ON;
    private static boolean     SOUND_LOADED;

    // === RESOURCE LOADER STATE ===
    public static DataInputStream is;
    public static int          VIS_IDX;
    public static int          _POS;              // Index of the next asset to read from "/images"
    public static int          _B;
    public static int          P_Q;
    public static int          P_R;

    public static int[]        chat_OP       = new int[2];

    // === SHARED BUFFER ===
    // Various uses for loading data (images, fonts, etc.)
    public static final byte[] _RBUF         = new byte[0x1FE7];

    // === IMAGE LOADING STATE ===
    private static boolean             _IMAGE_INCOMPLETE = false;
    private static byte[][]            _OUTFIT       = new byte[48][];
    private static byte[][]            _R;
    private static byte[][]            _O;
    private static int                 _I_CNT;
    private static Image[]             _IMAGE;
    private static byte[]              _IMAGEST;
    private static int                 _IMAGE_CNT;
    private static boolean             _I_FIRST;
    private static int                 _IMG_TYPE;
    private static int                 _IMG_W;
    private static int                 _IMG_H;
    private static int                 _LEN;
    private static boolean             _PREVLOADED;

    // === FONT DATA ===
    private static byte[][] _FGLOBALARRAY;
    private static byte[][] _FONTVAR = new byte[8][];
    private static Font[]   _FONT    = new Font[8];

    // ── Key state flags ───────────────────────────────────────────────────────

    private static long _START;
    private static long _KEYMASK;
    private static long SKS;
    private static long KS;

    // Pointer state
    private static int              _POINTERX;
    private static int              _POINTERY;

    // === GAME STATE VARIABLES ===
    public static int levelData2[][];
    public static int keyStates[];


    // === MUSIC/SOUND ===
    public String MUSIC;
    public int mode;
    private static final TextPager[] _PLAYER = new TextPager[4];
    private static String   _VOLUME_OBJECT;
    public static int          AUDIO_CHANGE;
    private static Thread[]    _THREAD       = new Thread[4];
    public static int          _C;

    private static long[] 		_H 		      = new long[65];
    private static final ActionFlags _J         = new ActionFlags(null);
    
    // === TEXT DISPLAY ===
    private static String      _TMPSTR;
    private static String      _OLD_TMPSTR;

    private static int[] _A_OLD_KEY = new int[2];
    private static int[] _B_OLD_KEY = new int[2];
    private static int[] _C_OLD_KEY = new int[2];
    private static int[] _D_OLD_KEY = new int[2];

    private static int         BAN_CNT;
    
    public static int          CREDIT;
    public static final int[] kills = new int[]{500, 1000, 1000, 2000, 200, 2000, 100, 200, -500, 500, 1000, 100, 1500, 3000, 200, 0};

    public static int _MULTI_TEXT;
    public static final int[] combos = new int[]{1, 1, 1, 3, 2};
    public static byte[] elementalMultipliers = new byte[20];

    
    public static final int getSpriteHeight(int idx)
    {
        int h = _OUTFIT[idx][7] & 0xff;
        // A zero tile height in config byte 5 falls back to the first frame's image, which must be
        // loaded.
        return h == 0 ? getSpriteFrame(idx, 0).getHeight() : h;
    }

    public static final Image getSpriteFrame(int outfitIndex, int frameIndex)
    {
        return _IMAGE[RM_GetSpriteFrameAssetIndex(outfitIndex, frameIndex)];
    }


    // "/outfits" layout:
    //   3 header bytes (skipped)
    //   u16 outfit count, per outfit:
    //     u16 outfit id
    //     u16 config length, config bytes
    //     u16 frame count, one u16 asset index per frame
    //   u16 sequence count, per sequence:
    //     u16 entry count, 3 bytes per entry
    //   u16 asset count, per asset:
    //     5 config bytes (bytes 3..4 hold the key of the image group)
    //
    // Each outfit is stored as: [u16 config length][config][u16 frame count][frame asset indices]
        
    public static final void _LoadOutfits()
    {        
        try
        {
            DataInputStream ss = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
            // Skip 3 bytes
            ss.skipBytes(3);
            
            // Read Outfit Count
            int nCnt  = ss.readUnsignedShort();

            for(int i = 0; i < nCnt; i++)
            {
                int nID = ss.readUnsignedShort();

                int nLEN1  = ss.readUnsignedShort();

                
                // Read Config
                byte[] outfitRawData1 = new byte[nLEN1];
                LoadIntoByteArray(ss, outfitRawData1, 0, nLEN1);
                
                 // Read image count
                int nLEN2  = ss.readUnsignedShort();
                byte[] outfitRawData2 = new byte[nLEN2*2];
                LoadIntoByteArray(ss, outfitRawData2, 0, nLEN2*2);

                // The whole buffer is what the RM_ accessors and drawOutfit index: config byte k
                // sits at index 2+k. The frame count follows the config, then one u16 asset index
                // per frame.
                byte[] OUTFITBuff = new byte[4+nLEN1+nLEN2*2];

                // Ids must be below 48. A larger id throws, the empty catch swallows it, and the
                // remaining outfits, sequences and assets are never loaded.
                _OUTFIT[nID]    = OUTFITBuff;
                OUTFITBuff[0]   = (byte)(nLEN1>>8);
                OUTFITBuff[1]   = (byte)(nLEN1);
                System.arraycopy(outfitRawData1, 0, OUTFITBuff, 2, nLEN1);

                OUTFITBuff[2+nLEN1]    = (byte)(nLEN2>>8);
                OUTFITBuff[2+nLEN1+1]  = (byte)(nLEN2);
                System.arraycopy(outfitRawData2, 0, OUTFITBuff, 4+nLEN1, nLEN2*2);
            }
            
            // Read sequence counter
            _I_CNT      = ss.readUnsignedShort();
            
            // Define sequence arrays
            _O           = new byte[_I_CNT][];

            // Fill sequence arrays
            
            for(int i = 0; i < _I_CNT; i++)
            {

                // Each entry is 3 bytes
                int nLen1  = ss.readUnsignedShort();
                byte arrayImage[] = new byte[nLen1*3];
                LoadIntoByteArray(ss, arrayImage, 0, nLen1*3);
                _O[i]     = arrayImage;

            }

            // Read asset counter
            _IMAGE_CNT    = ss.readUnsignedShort();
            
            _R       = new byte[_IMAGE_CNT][];
            _IMAGEST      = new byte[_IMAGE_CNT];
            _IMAGE        = new Image[_IMAGE_CNT];
            // Fill asset configs
            
            for(int i = 0; i < _IMAGE_CNT; i++)
            {
                byte arrayImage[] = new byte[5];
                LoadIntoByteArray(ss, arrayImage, 0, 5);
                _R[i] = arrayImage;
            }

            ss.close();
        } catch(Exception _ex){
        }
    }
    
    /**
     * Rebuilds the needed flags from the outfits rendered now and drops images no longer needed.
     * Returns how many needed images still have to be decoded, e.g. for a progress count.
     * Rewinding _POS and _I_FIRST makes the next ReadImages pass scan from asset 0.
     */
    public static final int RM_MarkUsedImages()
    {
        // For all visible outfits set the used flag of their frames to 1
        int nCntSet = 0;
        
        for(int n = 0; n < _IMAGE_CNT; n++)
        {
            _IMAGEST[n] = 0;
        }
         
        for(int x = 0; x < 48; x++)
        {
            if(RM_IsOutfitRendered(x))
            {
                int nIL = RM_GetSpriteFrameCount(x);

                // Get all frames that are shown
                for(int y = 0; y < nIL; y++)
                {
                    // Mark this index as used
                    int nAsset     = RM_GetSpriteFrameAssetIndex(x, y);
                    _IMAGEST[nAsset]  = 1;
                }
            }
        }
                
        // Release unused images and count the used ones still to be loaded
        for(int n = 0; n < _IMAGE_CNT; n++)
        {            
            if(_IMAGEST[n] == 0)
            {
                _IMAGE[n] = null;
                continue;
            }
            
            // IS LOADED?
            if(_IMAGE[n] != null)
                continue;

            nCntSet++;
        }

        _POS       = 0;
        _I_FIRST   = true;
        return nCntSet;
    }
   
    /**
     * Decodes at most one needed image per call and returns false, so loading can be spread over
     * several frames. Returns true once every asset is consumed. It then closes the stream and
     * sets it to null, so the next pass reopens "/images" from the start.
     */
    public static final boolean ReadImages()
    {
        // Read assets until one image has been decoded or all assets are done
        for(boolean LOADED = false; _POS < _IMAGE_CNT && !LOADED; LOADED = ReadAsset())
        {
        }

        if(_POS == _IMAGE_CNT)
        {
            try
            {
                is.close();
            }catch(Exception _ex){
            }
            is          = null;
            
            // Store the number of animation frames of each visible outfit
            for(int i = 0; i < 48; i++)
            {
                if(RM_IsOutfitRendered(i))
                {
                    int nIL         = RM_GetSpriteFrameCount(i);
                    if(nIL > 0)
                    {
                        // Get the image of the first frame
                        int nAsset = RM_GetSpriteFrameAssetIndex(i, 0);
                        Image img = _IMAGE[nAsset];
                        // Written at buffer index 8, which drawOutfit reads as the frame count.
                        // The byte cast wraps counts above 255. The first frame's image must be
                        // loaded here, because tiled outfits are counted from its size.
                        _OUTFIT[i][8] = (byte)RM_ComputeFrameCount(_OUTFIT[i], img, nIL);
                    }
                }
            }           
            
            return true;
        }
        return false;
    }
    
    private static boolean ReadAsset()
    {
        boolean LOADED = false;
        try
        {
            if(is == null)
            {
                is      = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                // Skip 5 Bytes
                is.skipBytes(5);
            }
            
            int nID = RM_GetAssetConfigKey(_POS);
            
            if(_POS != 0)
            {
                // Did a new image group start?
                int n = _POS-1;
                if(nID != RM_GetAssetConfigKey(n))
                {
                    // A new group never reuses the buffer left by the previous one.
                    _PREVLOADED     = false;

                    // Skip the data of the previous group if it was not consumed
                    if(_I_FIRST)
                    {
                        int nSafeLen = RM_ReadImageHeader();
                        is.skipBytes(nSafeLen);
                    }
                    _I_FIRST    = true;
                }
            }
           
             // Assets sharing a config key are consecutive in "/images" and share one data block.
             // A later asset of the group can decode from _RBUF only if an earlier one already
             // filled it in this pass.
             boolean _PL = RM_IsPreviousAssetLoaded(nID,  _POS);

            if(_IMAGEST[_POS] == 1)
            {
                // Image is needed and not Loaded
                if(_IMAGE[_POS] == null)
                {
                    _I_FIRST = false;

                    // Load Data
                    _IMAGE[_POS] = RM_ReadPicture(_PL);
                    
                    LOADED = true;
                }
            }            
        }catch(Exception _ex){}
        // _POS advances even when reading throws, so one bad asset cannot stall the loop. Its
        // image stays null.
        _POS++;        
        return LOADED;
    }

    private static boolean RM_IsOutfitRendered(int nOutfitIndex)
    {
        // Outfits inside P_Q..P_R inclusive count as rendered whatever the mask says.
        if( RM_IsOutfitBeingRendered(nOutfitIndex) && ( (RM_GetActorPrepareMask(6, nOutfitIndex, 0) & VIS_IDX ) != 0 || P_Q <= nOutfitIndex && nOutfitIndex <= P_R) )
            return true;
        
        return false;
    }


    // CHECKS WHETHER AN EARLIER ASSET OF THE SAME GROUP HAS ALREADY BEEN LOADED
    private static boolean RM_IsPreviousAssetLoaded(int nConfigKey, int nPos)
    {
        // The group data must still be in the buffer
        if(!_PREVLOADED)
            return false;
        
        if(nPos <= 0)
            return false;
        
        // CHECK if is in same group
        if(nConfigKey != RM_GetAssetConfigKey(nPos-1) )
            return false;
        
        if(_IMAGE[nPos-1] != null)
            return true;
        
        // CHECK PREV
        return RM_IsPreviousAssetLoaded(nConfigKey, nPos-1);
    }


    private static int RM_GetAssetConfigKey(int nAssetIndex)
    {
        byte[] iSET = _R[nAssetIndex];
        
        // Big-endian u16: bytes 0x01 0x02 give key 258.
        return (iSET[3]&0xff)<<8 | iSET[4]&0xff;
    }
    
    private static int RM_GetSpriteFrameCount(int nOutfitIndex)
    {
        byte[] ENT  = _OUTFIT[nOutfitIndex];
        
        int nLEN    = (ENT[0]&0xff)<<8 | ENT[1]&0xff;
        
        return (ENT[nLEN+2]&0xff)<<8 | ENT[nLEN+3]&0xff;
    }


    private static int RM_GetSpriteFrameAssetIndex(int nOutfitIndex, int nFrameIndex)
    {
        byte[] ENT  = _OUTFIT[nOutfitIndex];
        
        int nPOS    = ((ENT[0]&0xff)<<8 | ENT[1]&0xff) + 4 + nFrameIndex*2;
        
        return (ENT[nPOS]&0xff)<<8 | ENT[nPOS+1]&0xff;
    }

    // Reads the header of an image group and returns the length of its data
    private static int RM_ReadImageHeader() throws Exception
    {
        _IMG_TYPE = is.readUnsignedByte();
        if(_IMG_TYPE == 2)
        {
            _IMG_W = is.readUnsignedShort();
            _IMG_H = is.readUnsignedShort();
            // Type 2 has no length field; its data length is width times height, e.g. 16 x 16
            // gives 256 bytes to skip.
            return _IMG_W*_IMG_H;
        }
        return is.readUnsignedShort();
    }

    /**
     * The reuse flag is true only while _RBUF still holds this group's bytes. In that case the
     * type byte and the data are not read again, and the image is decoded from the buffer as it
     * stands.
     */
    private static Image RM_ReadPicture(boolean bReuse) throws Exception
    {
        if(!bReuse)
        {
            _IMG_TYPE = is.readUnsignedByte();
        }
        Object o = null;
        Image img = RM_ReadImageData(bReuse);
        chat_OP[1]++;
        return img;
    }

    // Decodes an image from the shared buffer, reading the data first unless it is still there
    private static final Image RM_ReadImageData(boolean bReuse) throws Exception
    {
        if(!bReuse)
        {
            // The data block must fit in _RBUF (0x1FE7 = 8167 bytes). Nothing else may write _RBUF
            // between two ReadImages calls while a group is half consumed, or the reuse path
            // decodes foreign bytes.
            _LEN = is.readUnsignedShort();
            LoadIntoByteArray(is, _RBUF, 0, _LEN);
            _PREVLOADED = true;
        }
        return createImage(_RBUF, _LEN);
    }

    private static final void drawOutfit(Graphics g, int nOutfit, byte[] oConfig, int nX, int nY, int nTime)
    {
        int x          = nX + oConfig[4];
        int y          = nY + oConfig[5];
        int tileWidth  = oConfig[6]&0xff;
        int tileHeight = oConfig[7]&0xff;
        byte anchor    = oConfig[2];
        int nFrames;
        // A zero count means ReadImages has not filled in byte 8 for this outfit yet.
        if((nFrames = oConfig[8]&0xff) == 0)
        {
            instance.drawFallbackSprite(g, nOutfit, x, y, tileWidth, tileHeight, nTime);
            return;
        }
        
        // Bit 7 of the delay byte multiplies the frame delay by ten
        byte delay = oConfig[3];
        int nDelay;
        if((delay & 0x80) != 0)
            nDelay = (delay & 0x7f)*10;
        else
            nDelay = delay & 0x7f;
        
        // The high bit of the delay byte scales it by ten: 0x85 gives 50, 0x05 gives 5. With delay
        // 50, 3 frames and nTime 120 this selects frame 120/50 % 3 = 2. A zero delay pins frame 0.
        int nFrame     = nDelay > 0 ? nTime/nDelay % nFrames : 0;
        int nTransform = 0;
        if(((oConfig[0]&0xff)<<8 | oConfig[1]&0xff) != 7)
        {
            // Per frame instruction: frame, transform, dx, dy
            int nBase  = 9 + nFrame*4;
            nTransform = oConfig[1+nBase] & ~0xf0;
            x         += oConfig[2+nBase];
            y         += oConfig[3+nBase];
            nFrame     = oConfig[0+nBase];
        }
        
        if(tileWidth == 0)
        {
            Image img = getSpriteFrame(nOutfit, nFrame);
            if(nTransform == 0)
            {
                g.drawImage(img, x, y, anchor);
                return;
            }
            drawTransformedImage(g, img, x, y, anchor, nTransform);
            return;
        }
        
        // Resolve the anchor to the top left corner
        if((anchor & 8) > 0)
            x -= tileWidth;
        else if((anchor & 1) > 0)
            x -= tileWidth/2;
        
        if((anchor & 0x20) > 0)
            y -= tileHeight;
        else if((anchor & 2) > 0)
            y -= tileHeight/2;
        
        // Odd transforms are rotated by 90 degrees
        if(nTransform % 2 == 1)
        {
            int nTmp   = tileWidth;
            tileWidth  = tileHeight;
            tileHeight = nTmp;
        }
        
        Image img;
        // For tiled outfits frame 0 is the whole sheet and nFrame is the tile index. The sheet may
        // have been released by RM_MarkUsedImages.
        if((img = getSpriteFrame(nOutfit, 0)) == null)
        {
            instance.drawFallbackSprite(g, nOutfit, x, y, tileWidth, tileHeight, nTime);
            return;
        }
        drawImageTile(g, x, y, tileWidth, tileHeight, img, nFrame, nTransform);
    }
    
    /**
     * With a config longer than 7 bytes, the frames are the 4-byte instructions after it, e.g.
     * length 15 gives (15-7)/4 = 2. Otherwise a tiled sheet gives columns times rows, e.g. 64x32
     * with 16x16 tiles gives 4*2 = 8. An untiled outfit uses its frame list length.
     */
    private static final int RM_ComputeFrameCount(byte[] oConfig, Image oMyImage, int nSeqKount)
    {
        int nLEN    = (oConfig[0]&0xff)<<8 | oConfig[1]&0xff;
        
        if(nLEN != 7)
            return (nLEN-7)/4;
        
        int tileWidth = oConfig[6]&0xff;
        int tileHeight = oConfig[7]&0xff;
        
        if( tileWidth == 0 )
            return nSeqKount;
        
        int nCol    = oMyImage.getWidth()/tileWidth;
        int nRow    = oMyImage.getHeight()/tileHeight;
        
        return nCol*nRow;
    }
    

     //        BEGIN FONT MANAGEMENT                 //
    //////////////////////////////////////////////////
    
    public static final void loadFonts()
    {
        
        readResourceBytes("/fnt");
        
        int POS = 3;
        // The font count is a signed byte, so it must stay below 128.
        _FGLOBALARRAY = new byte[_RBUF[POS++]][];
        
        // Read all glyph tables
        int nLEN = 0;
        
        for(int x = 0; x < _FGLOBALARRAY.length; x++)
        {
            nLEN        = ((_RBUF[POS++]&0xff)<<8 | (_RBUF[POS++]&0xff) );
            
            _FGLOBALARRAY[x]   = new byte[nLEN];
            
            System.arraycopy(_RBUF, POS, _FGLOBALARRAY[x], 0, nLEN);
            
            POS         += nLEN;
        }
        
        // Load all fonts
        int nT          = _RBUF[POS++];
        
        for(int n = 0; n < nT; n++)
        {
            nLEN        = ((_RBUF[POS++]&0xff)<<8 | (_RBUF[POS++]&0xff) );
            _FONTVAR[n]    = new byte[nLEN];
            // Copy values
            System.arraycopy(_RBUF, POS, _FONTVAR[n], 0, nLEN);

            POS         += nLEN;
        }

        // Create the system fonts (type 0)
        for(int a = 0; a < 8; a++)
            if( _FONTVAR[a][0] == 0 )
            {
                byte aFONT  = _FONTVAR[a][1];
                // One byte packs the Font constants: face in bits 0x60, style in bits 0x07, size
                // in bits 0x18.
                _FONT[a]    = Font.getFont(aFONT&0x60, aFONT&0x07, aFONT&0x18);
            }
    }
    

    
    //////////////////////////////////////////////////
    //        DRAW FONT WITH DIRECT CONSTRUCTS      //
    
    public static final Font getSystemFont()
    {        
        int nSize = 0;
        return Font.getFont     (
                                0, 
                                0,
                                0
                                );
    }
    
    public static final int drawString(int nFNT, String oString, int nX, int nY, int nOpt)
    {
        return drawText(nFNT, g, oString, nX, nY, nOpt);
    }


    public static final int drawText(int nFNT, Graphics g, Object oSTR, int nOff, int nLen, int nX, int nY, int nOpt)
    {
        byte nT = _FONTVAR[nFNT][0];
        if( nT == 0 )
            return _FDrawString(nFNT,g,oSTR,nOff,nLen,nX,nY,nOpt);
        else if( nT == 1 )
            return _IDrawString(nFNT,g,oSTR,nOff,nLen,nX,nY,nOpt);
        else
            return 0;
    }
   
        
    public static final int drawText(int nFNT, Graphics g, String oSTR, int nX, int nY, int nOpt)
    {
        return drawText(nFNT,g,oSTR,0,oSTR.length(),nX,nY,nOpt);
    }


    public static final int getCharacterWidth(int nFNT, char aCHAR)
    {
        byte nT = _FONTVAR[nFNT][0];
        if( nT == 0 )
            return charWidth(nFNT, aCHAR);
        else if( nT == 1 )
            return _IWIDTH(_FONTVAR[nFNT], aCHAR);
        else
            return 0;
    }


    // PROVIDES THE SPACING AFTER A CHARACTER
    public static final int getCharacterKerning(int nFNT, char aCHAR)
    {
        byte nT = _FONTVAR[nFNT][0];
        if( nT == 0 )
            return 0;
        else if( nT == 1 )
            return _IMOVEL(_FONTVAR[nFNT], aCHAR);
        else
            return 0;
    }


    // PROVIDES ANY STRING OR CHAR ARRAY WIDTH
    public static final int measureText(int nFNT, Object oSTR)
    {
        if(oSTR instanceof String)
        {
            return getTextExtentInRange(nFNT, oSTR, 0, ((String)oSTR).length());
        }else{
            // Anything that is not a String must be a char[], or the cast throws.
            return getTextExtentInRange(nFNT, oSTR, 0, ((char[])oSTR).length);
        }
    }
   
    public static final int getTextExtentInRange(int nFNT, Object oSTR, int nOff, int nLen)
    {
        byte nT = _FONTVAR[nFNT][0];
        if( nT == 0 )
        {
            // The guard keeps (nLen-1) from turning into a negative spacing term.
            if( nLen == 0 )
                return 0;

            int ca = 0;
            byte kerning = _FONTVAR[nFNT][5];
            if(oSTR instanceof String)
            {
                ca = _FONT[nFNT].substringWidth((String)oSTR, nOff, nLen) + nLen*_FONTVAR[nFNT][5];
            }else{
                ca = _FONT[nFNT].charsWidth((char[])oSTR, nOff, nLen) + nLen*_FONTVAR[nFNT][5];
            }           
            return ca + ( (nLen-1) * kerning );
        }
        else if( nT == 1 )
        {
            return ComputeTextByteDimension(nFNT, oSTR, nOff, nLen);
        }
        else
        {
            return 0;
        }
    }

    public static final int getFontBaseline(int nFNT)
    {
        byte nT = _FONTVAR[nFNT][0];
        if( nT == 0 )
            return _FONT[nFNT].getBaselinePosition() + _FONTVAR[nFNT][6];
        else if( nT == 1 )
            return _IBASELINE(nFNT);
        else
            return 0;
    }

    public static final int getFontHeight(int nFNT)
    {
        byte nT = _FONTVAR[nFNT][0];
        if( nT == 0 )
            return _FONT[nFNT].getHeight();
        else if( nT == 1 )
            return _IHEIGHT(nFNT);
        else
            return 0;
    }

    // TRUE IF THE STRING HOLDS A CHARACTER THE FONT HAS NO GLYPH FOR (MARKUP CHARACTERS EXCLUDED)
    public static final boolean hasMissingGlyph(String oString, int nFNT)
    {
        int nLen = oString.length();
        for(int i = 0; i < nLen; i++)
        {
            char c;
            // Markup characters are excluded because they are not drawn as glyphs.
            if( (c = oString.charAt(i)) != '{' && c != '}' && c != '|' && c != '_' && _IGLYPH(nFNT, c) == -2 )
                return true;
        }
        return false;
    }

    // DRAWS TEXT WITH A SYSTEM FONT
    private static final int _FDrawString(int nFNT, Graphics g, Object oSTR, int nOff, int nLen, int nX, int nY, int nOpt)
    {
        if( nLen == 0 )
            return 0;
        
        byte[] AA   = _FONTVAR[nFNT];
        g.setColor((AA[2]&0xff)<<16 | (AA[3]&0xff)<<8 | AA[4]&0xff);
        Font font   = _FONT[nFNT];
        g.setFont(font);
        
        // VCENTER is not allowed for text: draw from the top, half the height higher
        if( (nOpt & 2) != 0 )
        {
            // MIDP rejects VCENTER for text, so it is swapped for TOP and the y is raised by half
            // the font height.
            nOpt    = nOpt ^ 2 | 0x10;
            nY     -= getFontHeight(nFNT)/2;
        }
        int y       = nY + AA[6];
        boolean bString = oSTR instanceof String;
        byte kerning;
        if( (kerning = AA[5]) != 0 )
        {
            // Draw char by char to add the spacing
            int nStartX = nX;
            for( ; nLen > 0; nLen-- )
            {
                char c = bString ? ((String)oSTR).charAt(nOff) : ((char[])oSTR)[nOff];
                g.drawChar(c, nX, y, nOpt);
                nX += font.charWidth(c) + kerning;
                nOff++;
            }
            // The spacing after the last char is not part of the width: 3 chars of width 6 with
            // spacing 2 advance 24 and return 22.
            return nX - nStartX - kerning;
        }
        if( bString )
        {
            String s = (String)oSTR;
            g.drawSubstring(s, nOff, nLen, nX, y, nOpt);
            return font.substringWidth(s, nOff, nLen);
        }
        char[] cs = (char[])oSTR;
        g.drawChars(cs, nOff, nLen, nX, y, nOpt);
        return font.charsWidth(cs, nOff, nLen);
    }

    private static final int charWidth(int nFNT, char aCHAR)
    {
        return _FONT[nFNT].charWidth(aCHAR);
    }

    // DRAWS TEXT WITH AN IMAGE FONT
    private static final int _IDrawString(int nFNT, Graphics g, Object oSTR, int nOff, int nLen, int nX, int nY, int nOpt)
    {
        if( nLen == 0 )
            return 0;
        
        byte[] AA       = _FONTVAR[nFNT];
        boolean bString = oSTR instanceof String;
        int y           = nY + AA[3];
        byte nGlyphImg  = AA[7];
        byte nOverImg   = AA[9];
        int nHasOver    = AA[8] != 0 ? 1 : 0;
        int nHeight     = _IHEIGHT(nFNT);
        int nGlyphW     = getSpriteWidth(nGlyphImg);
        byte nOverDY    = AA[6];
        
        if( (nOpt & 8) > 0 )
            nX -= ComputeTextByteDimension(nFNT, oSTR, nOff, nLen);
        else if( (nOpt & 1) > 0 )
            nX -= ComputeTextByteDimension(nFNT, oSTR, nOff, nLen)/2;
        
        if( (nOpt & 0x20) > 0 )
            y -= nHeight;
        else if( (nOpt & 2) > 0 )
            y -= nHeight/2;
        else if( (nOpt & 0x40) > 0 )
            y -= nHeight - AA[4];
        
        int x;
        int nStartX     = x = translateX(0, nX);
        int nMove       = 0;
        for( int i = nOff; i < nOff + nLen; i++ )
        {
            // Each char is shifted by the move of the char before it, so the first char is never
            // shifted.
            int cx      = x + nMove;
            char c      = bString ? ((String)oSTR).charAt(i) : ((char[])oSTR)[i];
            int nGlyph  = _IGLYPH(nFNT, c);
            nMove       = _IMOVEL(AA, c);
            if( nGlyph == -2 )
            {
                // Missing glyph: red box
                g.setColor(16711680);
                g.fillRect(cx, y, nGlyphW, nHeight);
            }
            else if( nGlyph != -1 )
            {
                drawSpriteFrame(g, nGlyphImg, cx, y, nGlyph);
                int nOver;
                if( nHasOver != 0 && (nOver = _IOVERLAY(nFNT, c)) != -1 )
                    drawSpriteFrame(g, nOverImg, cx, y + nOverDY, nOver);
            }
            x = cx + _IWIDTH(AA, c);
            // A trailing char without a glyph keeps its gap in the returned width.
            if( nGlyph == -1 && i == nOff + nLen - 1 )
                x += nMove;
        }
        if( nLen == 0 )
            return 0;
        return x - nStartX;
    }

    // GLYPH FRAME OF A CHARACTER: -1 NONE, -2 MISSING
    private static final int _IGLYPH(int nFNT, char aCHAR)
    {
        if( aCHAR >= '!' && aCHAR <= '\u00ff' )
        {
            byte nTable = _FONTVAR[nFNT][11];
            // The table holds one signed byte per char from '!' (33) to 0xFF, 223 entries. Values
            // are -1 for no glyph and -2 for missing; anything else is a frame index up to 127.
            // Chars below '!' (space included) draw nothing.
            return _FGLOBALARRAY[nTable][aCHAR - 33];
        }
        return -1;
    }

    // OVERLAY FRAME OF A CHARACTER, -1 NONE
    private static final int _IOVERLAY(int nFNT, char aCHAR)
    {
        if( aCHAR >= '!' && aCHAR <= '\u00ff' )
        {
            byte nTable = _FONTVAR[nFNT][11];
            // Overlay frames follow the 223 glyph entries in the same table, so a table with
            // overlays needs 446 bytes.
            return _FGLOBALARRAY[nTable][223 + aCHAR - 33];
        }
        return -1;
    }

    private static final int _IWIDTH(byte[] AA, char aCHAR)
    {
        if( aCHAR >= '!' && aCHAR <= '\u00ff' )
        {
            // Width plus the move from _IMOVEL equals the stored advance: glyph width 8, byte 1 =
            // 1, stored 6 gives width 13 and move -7, so the next glyph starts 6 pixels on.
            if( AA[10] != 0 )
                return AA[12 + aCHAR - 33] - AA[1] + getSpriteWidth(AA[7]);
            return getSpriteWidth(AA[7]);
        }
        return 0;
    }

    private static final int _IMOVEL(byte[] AA, char aCHAR)
    {
        if( aCHAR >= '!' && aCHAR <= '\u00ff' )
            return AA[1] - getSpriteWidth(AA[7]);
        // For chars without a glyph a negative byte 2 means "use the glyph width" as the gap.
        if( AA[2] < 0 )
            return getSpriteWidth(AA[7]);
        return AA[2];
    }

    private static final int ComputeTextByteDimension(int nFNT, Object oSTR, int nOff, int nLen)
    {
        byte[] AA   = _FONTVAR[nFNT];
        if( nLen == 0 )
            return 0;
        
        int nWidth  = 0;
        String s    = null;
        char[] cs   = null;
        if( oSTR instanceof String )
            s = (String)oSTR;
        else
            cs = (char[])oSTR;
        
        // Walking backwards lets '}' skip a whole 3-char markup such as "{x}": i -= 2 lands on '{'
        // and the loop step passes it. '|' takes no width.
        for( int i = nLen - 1; i >= 0; i-- )
        {
            char c;
            if( (c = s != null ? s.charAt(nOff + i) : cs[nOff + i]) != '|' )
            {
                // Markup ending with '}' takes no space
                if( c == '}' )
                {
                    i -= 2;
                }
                else
                {
                    nWidth += _IWIDTH(AA, c);
                    // The move is added for every char but the last, matching how _IDrawString
                    // shifts the following char.
                    if( i < nLen - 1 )
                        nWidth += _IMOVEL(AA, c);
                }
            }
        }
        return nWidth;
    }

    private static final int _IHEIGHT(int nFNT)
    {
        byte[] AA   = _FONTVAR[nFNT];
        return getSpriteHeight(AA[7]) + AA[3] + AA[4];
    }

    private static final int _IBASELINE(int nFNT)
    {
        byte[] AA   = _FONTVAR[nFNT];
        return getSpriteHeight(AA[7]) + AA[3] + _FONTVAR[nFNT][5];
    }

    // RETURN FONT TYPE (0 SYSTEM FONT, 1 IMAGE FONT)
    public static final int getFontType(int fontID)
    {
        return _FONTVAR[fontID][0];
    }

    //        END FONT MANAGEMENT                 //
    //////////////////////////////////////////////////

    public static final int getMovementBits2()
    {
        // Only one direction is reported, checked in the order 1, 6, 2, 5 when several keys are
        // held.
        if(_KEYP(1))
            return 1;
        
        else if(_KEYP(6))
            return 4;
                    
        else if(_KEYP(2))
            return 8;
                    
        else if(_KEYP(5))
            return 2;

        return 0;
    }
    

    public static final int getMovementBits()
    {        
        int nBits = 0;
        if(_KEYP(1))
            nBits = 1;
        else if(_KEYP(6))
            nBits = 4;
        else if(_KEYP(2))
            nBits = 8;
        else if(_KEYP(5))
            nBits = 2;

        return nBits;
    }
    
    
    public static final boolean getActionBits(int iKey)
    {
        // Non-negative keys are checked in SKS, negative keys in KS
        if(iKey >= 0)
            return ((SKS & 1L<<iKey) > 0);
            
        else if((KS & 1L<<-iKey) > 0)
            return true;
        
        return false;
    }
    
    
    public static final boolean _KEYP(int count)
    {
        // The test is "> 0" on a long, so bit 63 reads as not pressed; key indices must stay
        // within 0..62.
        if((_START & (1L<<count)) > 0)
            return true;
        
        return false;
    }
    
    
    public static final void _CKC(int count)
    {
        // Clears a single key bit
        _START &= ~(1L << count);
    }
    
    
    public static final void _CKA( )
    {
        _START = 0;
    }
    
    public static final void _CKS( )
    {
        SKS = 0;
        KS = 0;
    }
    
    
    public static final int getTouchX()
    {
        return _POINTERX;
    }
    
    public static final int getTouchY()
    {
        return _POINTERY;
    }
    
    public static final void _TXYC()
    {
        _POINTERX = 0;
        _POINTERY = 0;
    }
    
    
    public static final int getTouchX2(int I, int J)
    {
        int C   = RM_GetClassSPLITV();
        int X   = getTouchX();
        int Y   = getTouchY();
        
        if( I == X && ( X < Y || C-X < J) )
        {
            return -X;
        }
        return X;
    }
}
